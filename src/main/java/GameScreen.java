/*
 * Runs the game's menu and result screens as a state machine held in the int state, drawn
 * full-screen with resources and text supplied by the XBikeStunts object. An entry method sets a
 * starting state, starts a Thread on run(), and makes this canvas current. run() re-queues itself
 * with display.callSerially after every repaint. The loop ends once exitRequested is set, and
 * run() then hands control to the StuntCanvas race. Between ticks, keyPressed moves state and
 * cursor according to the menu shown, and paint and drawFooter choose artwork and text from the
 * same pair. insertScore merges the finished score into the shared high-score arrays on the game
 * object.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each public entry method assigns a new state and starts a thread only while thread is null.
 * While the loop is still running, the state it already holds is left in place.
 */
public class GameScreen extends FullCanvas implements Runnable{
    /**
     * Screen codes handled here: -2 first load, -1 reload, 0 start menu, 1 score list, 2 help, 3
     * name entry, 4 pause, 5 and 8 score tables, 6 end menu, 7 and 71 record screens, 9 stage
     * cleared, 10 level select, 11 and 12 race results, 13 main menu. -3 is the value before any
     * screen is chosen.
     */
    private int state;
    /**
     * Screen to return to from help or the score list, together with prevCursor. paint also checks
     * it for 4 to decide whether to draw the current race stage's artwork behind the menu.
     */
    private int prevState;
    /**
     * Index of the highlighted entry in the current menu. In state 13 the range is -1 to 3, and in
     * state 10 it is 0 to 6.
     */
    private int cursor;
    private int prevCursor;
    /**
     * Set by handleHelpScreen and cleared on any key release, so help scrolls only while the key
     * is held.
     */
    private boolean upHeld;
    private boolean downHeld;
    private String[] menuItems;
    /**
     * Which of the three initials (0 to 2) the name-entry screen is editing.
     */
    private int letterIndex;
    /**
     * When true, drawNameEntry hides the letter being edited. run() flips it every 500 ms in state
     * 3.
     */
    private boolean blinkOn;
    XBikeStunts game;
    StuntCanvas race;
    /**
     * In state 3, the elapsed time of the last blink toggle. In state 2 it is refreshed on every
     * tick.
     */
    private int timer;
    /**
     * Vertical offset of the help text in pixels. It is zero or negative and moves by one line
     * height per paint while a direction is held.
     */
    private int scrollOffset;
    Display display;
    Thread thread;
    private boolean exitRequested;
    /**
     * Shared generator used only for the one-pixel jitter of the centred title and banner images.
     */
    public static Random random;
    private int width;
    private int height;
    private int score;
    private int rank;
    private Image startImage;
    /** true when the race was started from the level-select list */
    boolean quickRace;
    /** level selected in quick-race mode (0-based) */
    private int selectedLevel;
    /** true once the start-up resources have been loaded in run() */
    private boolean initDone;
    /** current animation frame index */
    int frame;
    /** elapsed time when frame was last advanced */
    long lastFrameTime;
    /** set when the score table is reached from the record screen (state 7) */
    boolean recordPending;
    /** score thresholds per rank level (index 0-17) */
    private static int[] rankThresholds;

    static {
        // Shared by every instance. Each (nextInt() & 3) >> 1 draw below yields 0 or 1.
        random = new Random();
        // Eighteen ascending bounds. rankIndex returns the first index whose bound is at least the
        // score, so results run from 0 to 18. drawFooter shows the result over 18.
        rankThresholds = (new int[] {
                0, 300, 800, 1200, 1700, 2200, 2700, 3200,
                3900, 4500, 5200, 6000, 8000, 9000,
                9900, 11500, 13000, 13100
        });
    }

    /**
     * Reads the screen size once and builds the score-list strings before any state is chosen. It
     * also requests image 16 and the splash image.
     */
    public GameScreen(XBikeStunts game) {
        state = -3;
        prevState = -3;
        cursor = -3;
        prevCursor = -3;
        upHeld = false;
        downHeld = false;
        exitRequested = false;
        initDone = false;
        frame = 0;
        recordPending = false;
        this.game = game;
        display = this.game.display;
        width = getWidth();
        height = getHeight();
        buildMenu();
        this.game.loadImage(16);
        try {
            // On failure the splash image stays null, and the state -2 paint skips drawing it.
            startImage = Image.createImage("/xendex_start.jpg");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enters the first-load screen. The repaint is queued before the thread starts so the splash
     * and "Loading" text can appear while run() loads resources. Clearing initDone makes run()
     * load them again.
     */
    public void startGame() {
        display.setCurrent(this);
        state = -2;
        prevState = -3;
        cursor = 0;
        prevCursor = 0;
        game.resetTimer();
        lastFrameTime = game.elapsedMillis();
        exitRequested = false;
        repaint();
        initDone = false;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Returns from the race to the pause menu (state 4) with cursor 0. The same canvas is made
     * current even when the loop was already running.
     */
    public void resume() {
        lastFrameTime = game.elapsedMillis();
        exitRequested = false;
        if (thread == null) {
            state = 4;
            cursor = 0;
            thread = new Thread(this);
            thread.start();
        }
        display.setCurrent(this);
    }

    /**
     * Called with a finished score and stops the race. If the score enters the top ten,
     * insertScore stores it and the rank, and state 5 shows the table. Otherwise state 6 offers
     * the end menu with cursor 0.
     */
    public void submitScore(int i) {
        game.resetTimer();
        lastFrameTime = game.elapsedMillis();
        race.stopped = true;
        exitRequested = false;
        if (thread == null) {
            score = i;
            if (insertScore()) {
                state = 5;
            } else {
                state = 6;
                prevState = -3;
                cursor = 0;
                prevCursor = 0;
            }
            thread = new Thread(this);
            thread.start();
        }
        display.setCurrent(this);
    }

    /**
     * Stops the race and opens the record screen (state 7). The score is stored even when the loop
     * is already running, and the record check is made later, on FIRE in keyPressed.
     */
    public void checkRecord(int i) {
        game.resetTimer();
        lastFrameTime = game.elapsedMillis();
        race.stopped = true;
        exitRequested = false;
        if (thread == null) {
            state = 7;
            cursor = 0;
            thread = new Thread(this);
            thread.start();
        }
        score = i;
        display.setCurrent(this);
    }

    /**
     * Opens the stage-cleared screen (state 9). Its FIRE key makes run() start the next stage.
     */
    public void showNextStage() {
        game.resetTimer();
        lastFrameTime = game.elapsedMillis();
        exitRequested = false;
        if (thread == null) {
            state = 9;
            thread = new Thread(this);
            thread.start();
        }
        display.setCurrent(this);
    }

    /**
     * Records the score and, when no loop is running, chooses state 11 (table over the stage art)
     * if it reached the top ten or state 12 (score and rating) if not. The repeated assignment
     * inside the if has no further effect.
     */
    public void finishRace(int i) {
        game.resetTimer();
        lastFrameTime = game.elapsedMillis();
        exitRequested = false;
        score = i;
        if (thread == null) {
            score = i;
            if (insertScore()) {
                state = 11;
            } else {
                state = 12;
            }
            thread = new Thread(this);
            thread.start();
        }
        display.setCurrent(this);
    }

    /**
     * Runs once per frame. The first call comes on the new thread, and later calls come through
     * callSerially. The 50 ms sleep sets the frame pace. Per-state work runs first, then either
     * the exit hand-off or repaint plus re-queue.
     */
    public void run() {
        XBikeStunts.sleep(50L);
        switch (state) {
            case -2: {
                // Each loader is followed by a check of outOfMemory. On failure the loop stops
                // with thread null and no repaint, and the screen stays on the loading state.
                if (!initDone) {
                    game.loadPalette();
                    if (game.outOfMemory) { thread = null; return; }
                    game.loadTiles();
                    if (game.outOfMemory) { thread = null; return; }
                    game.loadRoadImages();
                    if (game.outOfMemory) { thread = null; return; }
                    game.loadImageGroup(0);
                    game.loadImageGroup(1);
                    game.drawRoad(1);
                    if (game.outOfMemory) { thread = null; return; }
                    initDone = true;
                }
                // Reached straight after a successful load. The splash image is released before gc
                // so its memory can be reclaimed.
                if (initDone) {
                    if (game.awardsUnlocked) {
                        state = 13;
                        cursor = -1;
                    } else {
                        state = 0;
                        cursor = 0;
                    }
                    startImage = null;
                    System.gc();
                    game.resetTimer();
                }
                break;
            }
            // Reload path used after leaving a race or a result screen: it stops the race and
            // redraws the menu resources. timer is zeroed for the menu states.
            case -1: {
                race.stopped = true;
                System.gc();
                game.loadImageGroup(1);
                game.drawRoad(1);
                if (game.outOfMemory) { thread = null; return; }
                System.gc();
                // The menu reached depends on awardsUnlocked. State 13 is the main menu with the extra
                // cursor -1 entry, and state 0 is the start menu without it.
                if (game.awardsUnlocked) {
                    state = 13;
                    cursor = -1;
                } else {
                    state = 0;
                    cursor = 0;
                }
                game.resetTimer();
                lastFrameTime = game.elapsedMillis();
                timer = 0;
                break;
            }
            case 2: {
                // Keeps timer at the current time while help is shown.
                timer = (int) game.elapsedMillis();
                break;
            }
            case 3: {
                // Toggles blinkOn at most once per 500 ms. For example, timer 1000 and elapsed
                // 1501 flip it and move timer to 1501.
                if ((int) game.elapsedMillis() - timer > 500) {
                    timer = (int) game.elapsedMillis();
                    blinkOn = !blinkOn;
                }
                break;
            }
            default:
                break;
        }
        // Clearing thread lets the next entry method start a new loop. Returning without
        // callSerially ends this one, and the branches below pass control to the race. Any other
        // state, such as exit from the menus, simply stops the loop.
        if (exitRequested) {
            thread = null;
            exitRequested = false;
            System.gc();
            // End menu "play again": restarts the round from loadStep 2, the same value used by a
            // fresh non-quick race.
            if (state == 6 && cursor == 0) {
                race.startRound(true);
                StuntCanvas.screen = -1;
                race.loadStep = 2;
                race.startLoop();
            } else if (state == 3) {
                letterIndex = 0;
                // A quick race jumps to the chosen level. With selectedLevel 3, loadStep becomes 5
                // and stageIndex 3, and the total restarts at 0.
                if (quickRace) {
                    if (race == null) {
                        race = new StuntCanvas(game);
                    } else {
                        race.startRound(true);
                    }
                    race.loadStep = selectedLevel + 2;
                    race.stageIndex = selectedLevel;
                    race.totalScore = 0;
                    StuntCanvas.screen = -1;
                    race.startLoop();
                } else {
                    // A normal race creates the StuntCanvas on first use and reuses it afterwards.
                    if (race == null) {
                        race = new StuntCanvas(game);
                    } else {
                        race.loadStep = 2;
                        race.startRound(true);
                    }
                    StuntCanvas.screen = -1;
                    race.startLoop();
                }
            } else if (state == 4 && cursor == 0) {
                race.resume();
            } else if (state == 9) {
                // stageIndex and totalScore are captured before startRound and written back after
                // it, so the stage position and running total carry over whatever startRound
                // changes. loadStep is stageIndex + 2, matching the quick-race mapping.
                int nextStage = race.stageIndex + 2;
                int curStage = race.stageIndex;
                int curTotal = race.totalScore;
                race.startRound(true);
                race.loadStep = nextStage;
                race.stageIndex = curStage;
                race.totalScore = curTotal;
                StuntCanvas.screen = -1;
                race.startLoop();
            }
            return;
        }
        // Keeps the loop alive: each pass repaints, then queues run() again on the event thread.
        repaint();
        display.callSerially(this);
    }

    /** Draws the stage background and, unless it is -1, the front image, used by several states */
    private void drawStageBackground(Graphics g, int frontImage, int background) {
        // Advances the five-frame animation (0 to 4) at most once per 75 ms of elapsed time,
        // independent of how often paint runs.
        if (game.elapsedMillis() - lastFrameTime > 75L) {
            lastFrameTime = game.elapsedMillis();
            frame = (frame + 1) % 5;
        }
        game.drawOverlay(g, background, frame);
        if (frontImage != -1) {
            game.drawImageAligned(g, frontImage, 0, 0, false, false);
        }
    }

    /**
     * Clears to black, then draws by state. The stage cases read StuntCanvas.stageInfo row
     * stageIndex, using column 1 as the background and column 2 as the front image, so race must
     * exist for those states.
     */
    public void paint(Graphics g) {
        int hudFoot, hudTop, cx, cy;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        switch (state) {
            case -2: {
                if (startImage != null) {
                    g.drawImage(startImage, (width  - startImage.getWidth())  / 2,
                            (height - startImage.getHeight()) / 2, 0);
                }
                game.drawText(g, "Loading", height - 31 + (31 - game.getLineHeight()) / 2,
                        0, 0, false);
                break;
            }
            case -1: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, width, height);
                game.drawText(g, "Loading...", height - game.getLineHeight() - 2, 1, 2, false);
                break;
            }
            case 1: {
                drawMenuItems(g);
                break;
            }
            case 11: // fallthrough
            case 0:  // fallthrough
            case 10: // fallthrough
            case 13: {
                // The race stage art replaces the title artwork when coming from the pause menu or
                // showing state 11 results.
                if (this.prevState == 4 || state == 11) {
                    hudFoot = StuntCanvas.stageInfo[race.stageIndex][1];
                    hudTop  = StuntCanvas.stageInfo[race.stageIndex][2];
                    drawStageBackground(g, hudTop, hudFoot);
                } else {
                    drawStageBackground(g, 2, 0);
                    // Subtraction binds before the shift, so this is (width - imageWidth) / 2 plus
                    // 0 or 1. The title image is then drawn 14 pixels above centre.
                    cx = (width  - game.getImageWidth(7)  >> 1) + ((random.nextInt() & 3) >> 1);
                    cy = (height - game.getImageHeight(7) >> 1) + ((random.nextInt() & 3) >> 1);
                    game.drawImageAligned(g, 7, cx, cy - 14, false, false);
                }
                drawFooter(g);
                break;
            }
            case 2: {
                drawHelpText(g);
                break;
            }
            case 3: {
                drawStageBackground(g, 2, 0);
                drawNameEntry(g);
                game.drawImageAligned(g, 8, 0, height - game.getImageHeight(8), true, false);
                break;
            }
            case 71: // fallthrough
            case 6:  // fallthrough
            case 7:  // fallthrough
            case 12: // fallthrough
            case 4: {
                hudFoot = StuntCanvas.stageInfo[race.stageIndex][1];
                hudTop  = StuntCanvas.stageInfo[race.stageIndex][2];
                drawStageBackground(g, hudTop, hudFoot);
                if (state == 6 || state == 12) {
                    cx = (width  - game.getImageWidth(18) >> 1) + ((random.nextInt() & 3) >> 1);
                    // The outer shift halves the centred offset plus 0 to 3, placing the banner
                    // near a quarter of the height. For example, height 208 and image height 40
                    // give (84 + 0..3) >> 1, which is 42 or 43.
                    cy = ((height - game.getImageHeight(18) >> 1)
                              + (random.nextInt() & 3)) >> 1;
                    game.drawImageAligned(g, 18, cx, cy, false, false);
                } else if (state == 7) {
                    cx = (width  - game.getImageWidth(19) >> 1) + ((random.nextInt() & 3) >> 1);
                    cy = ((height - game.getImageHeight(19) >> 1)
                              + (random.nextInt() & 3)) >> 1;
                    game.drawImageAligned(g, 19, cx, cy, false, false);
                }
                drawFooter(g);
                break;
            }
            case 8: {
                hudFoot = StuntCanvas.stageInfo[race.stageIndex][1];
                hudTop  = StuntCanvas.stageInfo[race.stageIndex][2];
                drawStageBackground(g, hudTop, hudFoot);
                drawScoreTable(g, true);
                break;
            }
            case 9: {
                // Uses the previous stageInfo row, so stageIndex must be at least 1 when state 9
                // is painted.
                hudFoot = StuntCanvas.stageInfo[race.stageIndex - 1][1];
                hudTop  = StuntCanvas.stageInfo[race.stageIndex - 1][2];
                drawStageBackground(g, hudTop, hudFoot);
                cx = (width  - game.getImageWidth(19) >> 1) + ((random.nextInt() & 3) >> 1);
                cy = ((height - game.getImageHeight(19) >> 1)
                          + (random.nextInt() & 3)) >> 1;
                game.drawImageAligned(g, 19, cx, cy, false, false);
                drawFooter(g);
                break;
            }
            case 5: {
                hudFoot = StuntCanvas.stageInfo[race.stageIndex][1];
                hudTop  = StuntCanvas.stageInfo[race.stageIndex][2];
                drawStageBackground(g, hudTop, hudFoot);
                drawScoreTable(g, false);
                break;
            }
        }
    }

    /** Draws the congratulations text with the player's initials, score and place */
    private void drawScoreTable(Graphics g, boolean showAll) {
        String suffix;
        int startY;
        int lineHeight = game.getLineHeight();
        String[] rows = XBikeStunts.getCongratsText();
        if (showAll) {
            startY = (height - game.getLineHeight() * rows.length) / 2;
        } else {
            startY = (height - game.getLineHeight() * (rows.length - 1)) / 2;
        }
        suffix = new StringBuffer().append(game.playerInitials[0])
                .append(game.playerInitials[1])
                .append(game.playerInitials[2])
                .toString();
        rows[1] = suffix;
        suffix = Integer.toString(score);
        rows[3] = suffix;
        suffix = new StringBuffer().append("the ").append(Integer.toString(rank)).toString();
        rows[5] = suffix;
        if (rank == 1) {
            suffix = new StringBuffer().append(rows[5]).append("st").toString();
            rows[5] = suffix;
        }
        if (rank == 2) {
            suffix = new StringBuffer().append(rows[5]).append("nd").toString();
            rows[5] = suffix;
        }
        if (rank == 3) {
            suffix = new StringBuffer().append(rows[5]).append("rd").toString();
            rows[5] = suffix;
        }
        if (rank > 3) {
            suffix = new StringBuffer().append(rows[5]).append("th").toString();
            rows[5] = suffix;
        }
        int startRow;
        if (showAll) startRow = 0;
        else         startRow = 1;
        for (int r = startRow; r < rows.length; r++) {
            game.drawText(g, rows[r], startY, 0, 0, false);
            startY += lineHeight;
        }
    }

    /**
     * Adds the current score and initials as an eleventh entry and sorts the lot by descending
     * score. If the entry lands in the first ten places, it writes the tables back to the game and
     * sets rank. The write-back copies only as many entries as the tables hold, so the lowest
     * entry is dropped.
     */
    private boolean insertScore() {
        boolean inserted = false;
        String playerName = new StringBuffer().append(game.playerInitials[0])
                .append(game.playerInitials[1])
                .append(game.playerInitials[2])
                .toString();
        // The saved tables fill the leading slots, and index 10 receives the candidate.
        int[]    scores = new int[11];
        String[] names  = new String[11];
        System.arraycopy(game.highScores, 0, scores, 0, game.highScores.length);
        System.arraycopy(game.highScoreNames, 0, names, 0, game.highScoreNames.length);
        scores[10] = score;
        names[10] = playerName;

        // bubble sort
        int swaps;
        // Repeats passes until one makes no swap. The strict < keeps tied scores in their order,
        // so a new score equal to an older one ranks below it. For example, if the table's tenth
        // score is 500 and the new score is 500, the entry stays at index 10 and is not inserted.
        do {
            swaps = 0;
            for (byte b = 0; b < scores.length - 1; b++) {
                int cur = scores[b];
                int nxt = scores[b + 1];
                String curName = names[b];
                String nxtName = names[b + 1];
                if (cur < nxt) {
                    scores[b] = nxt;      scores[b + 1] = cur;
                    names[b]  = nxtName;  names[b + 1]  = curName;
                    swaps++;
                }
            }
        } while (swaps != 0);

        // find our entry
        for (byte b = 0; b < 10; b++) {
            if (scores[b] == score && names[b].compareTo(playerName) == 0) {
                rank = b + 1;
                inserted = true;
                break;
            }
        }
        if (inserted) {
            System.arraycopy(names,  0, game.highScoreNames, 0, game.highScoreNames.length);
            System.arraycopy(scores, 0, game.highScores,     0, game.highScores.length);
        }
        return inserted;
    }

    /** Draws the 3-character name entry box */
    private void drawNameEntry(Graphics g) {
        game.drawImageAligned(g, 6, 0, 0, true, true);
        // Three characters plus two 3-pixel gaps make up the box width. For example, getCharWidth
        // 7 and width 176 give a box 27 wide starting at x 74, with letters at 74, 84 and 94.
        int boxWidth = game.getCharWidth() * 3 + 6;
        for (int i = 0; i < 3; i++) {
            if (letterIndex != i || !blinkOn) {
                game.drawText(g, new StringBuffer().append(game.playerInitials[i]).toString(),
                        3 + (height - game.getLineHeight() >> 1),
                        1,
                        i * (game.getCharWidth() + 3) + (width - boxWidth >> 1),
                        false);
            }
        }
    }

    /** Draws the bottom strip: background image + footer message text */
    private void drawFooter(Graphics g) {
        game.drawImageAligned(g, 8, 0, height - game.getImageHeight(8), true, false);
        // Places the text 22 pixels above the bottom edge. For example, a height of 208 gives a
        // footerY of 186. Multi-line messages stack upward from there.
        int footerY = height - 7 - 10 - 3 - 2;
        switch (state) {
            case 0:
                switch (cursor) {
                    default: break;
                    // Cursor 1 shows label 2 and cursor 2 shows label 1. In handleStartMenu cursor
                    // 1 opens the score list and cursor 2 opens help.
                    case 0: game.drawText(g, XBikeStunts.getMenuLabel(0), footerY, 0, 0, true); break;
                    case 1: game.drawText(g, XBikeStunts.getMenuLabel(2), footerY, 0, 0, true); break;
                    case 2: game.drawText(g, XBikeStunts.getMenuLabel(1), footerY, 0, 0, true); break;
                    case 3: game.drawText(g, XBikeStunts.getMenuLabel(3), footerY, 0, 0, true); break;
                }
                break;
            case 71:
                // Centres five message lines vertically instead of using the footer line.
                int top = (height - 5 * game.getLineHeight()) / 2;
                game.drawText(g, XBikeStunts.getMessage(12), top, 0, 0, false); top += game.getLineHeight();
                game.drawText(g, XBikeStunts.getMessage(13), top, 0, 0, false); top += game.getLineHeight();
                game.drawText(g, XBikeStunts.getMessage(14), top, 0, 0, false); top += game.getLineHeight();
                game.drawText(g, XBikeStunts.getMessage(15), top, 0, 0, false); top += game.getLineHeight();
                game.drawText(g, XBikeStunts.getMessage(16), top, 0, 0, false);
                break;
            case 6:
                switch (cursor) {
                    default: break;
                    case 0: game.drawText(g, XBikeStunts.getMenuLabel(7), footerY, 0, 0, true); break;
                    case 1: game.drawText(g, XBikeStunts.getMenuLabel(8), footerY, 0, 0, true); break;
                }
                break;
            case 10:
                // Cursor 0 to 5 names the level from CHAMPIONS, and cursor 6 is the back entry.
                if (cursor <= 5) {
                    game.drawText(g, StuntCanvas.CHAMPIONS[cursor], footerY, 0, 0, true);
                } else if (cursor == 6) {
                    game.drawText(g, XBikeStunts.getMenuLabel(4), footerY, 0, 0, true);
                }
                break;
            case 11:
                drawScoreTable(g, true);
                break;
            case 4:
                switch (cursor) {
                    default: break;
                    case 0: game.drawText(g, XBikeStunts.getMenuLabel(5), footerY, 0, 0, true); break;
                    case 1: game.drawText(g, XBikeStunts.getMenuLabel(1), footerY, 0, 0, true); break;
                    case 2: game.drawText(g, XBikeStunts.getMenuLabel(6), footerY, 0, 0, true); break;
                }
                break;
            case 12:
                game.drawText(g,
                        new StringBuffer().append(XBikeStunts.getMessage(1))
                                .append(" ")
                                .append(score)
                                .toString(),
                        footerY - 2 * game.getLineHeight(), 0, 0, false);
                // Example: a score of 1000 first fits under 1200 at index 3, so the line shows
                // 3/18 and the matching rating name.
                int rk = rankIndex(score);
                game.drawText(g,
                        new StringBuffer().append(XBikeStunts.getMessage(2))
                                .append(" ")
                                .append(rk)
                                .append("/")
                                .append(18)
                                .append(" :")
                                .toString(),
                        footerY - game.getLineHeight(), 0, 0, false);
                game.drawText(g, XBikeStunts.getRatingName(rk), footerY, 0, 0, false);
                break;
            case 9:
                game.drawText(g,
                        new StringBuffer().append(XBikeStunts.getMessage(1))
                                .append(" ")
                                .append(race.totalScore)
                                .toString(),
                        footerY - 2 * game.getLineHeight(), 0, 0, false);
                game.drawText(g, XBikeStunts.getMessage(3), footerY - game.getLineHeight(), 0, 0, false);
                game.drawText(g, XBikeStunts.getMessage(4), footerY, 0, 0, false);
                break;
            case 13:
                switch (cursor) {
                    // Same labels as the start menu, plus label 9 for the extra entry at cursor
                    // -1.
                    case -1: game.drawText(g, XBikeStunts.getMenuLabel(9), footerY, 0, 0, true); break;
                    case  0: game.drawText(g, XBikeStunts.getMenuLabel(0), footerY, 0, 0, true); break;
                    case  1: game.drawText(g, XBikeStunts.getMenuLabel(2), footerY, 0, 0, true); break;
                    case  2: game.drawText(g, XBikeStunts.getMenuLabel(1), footerY, 0, 0, true); break;
                    case  3: game.drawText(g, XBikeStunts.getMenuLabel(3), footerY, 0, 0, true); break;
                }
                break;
            default:
                break;
        }
    }

    /** Main menu (state 13) key handling: cursor 0-3 + -1 */
    private void handleMainMenu(int action) {
        if (action == 0) {
            if (cursor == -1) {
                state = 10;
                cursor = 0;
            } else if (cursor == 0) {
                quickRace = false;
                state = 3;
            } else if (cursor == 2) {
                // The return point is saved so handleHelpScreen can restore this menu and entry.
                prevState = state;
                prevCursor = cursor;
                game.resetTimer();
                timer = 0;
                state = 2;
                cursor = 0;
            } else if (cursor == 1) {
                // Rebuilds the strings so the list reflects scores changed since the last build.
                buildMenu();
                prevState = state;
                prevCursor = cursor;
                game.resetTimer();
                timer = 0;
                state = 1;
                cursor = 0;
            } else if (cursor == 3) {
                exitRequested = true;
                // run() sees exitRequested with state 13, which matches no hand-off branch, so the
                // loop simply stops.
                XBikeStunts.exitGame();
            }
        } else if (action == 2 || action == 4) {
            if (cursor > -1) cursor--;
            else             cursor = 3;
        } else if (action == 3 || action == 5) {
            if (cursor < 3) cursor++;
            else            cursor = -1;
        }
    }

    /** Start menu (state 0) key handling: cursor 0-3 */
    private void handleStartMenu(int action) {
        if (action == 0) {
            if (cursor == 0) {
                quickRace = false;
                state = 3;
                timer = (int) game.elapsedMillis();
            } else if (cursor == 2) {
                prevState    = state;
                prevCursor   = cursor;
                timer = (int) game.elapsedMillis();
                state = 2;
                cursor = 0;
            } else if (cursor == 1) {
                buildMenu();
                prevState    = state;
                prevCursor   = cursor;
                game.resetTimer();
                timer = (int) game.elapsedMillis();
                state = 1;
                cursor = 0;
            } else if (cursor == 3) {
                exitRequested = true;
                XBikeStunts.exitGame();
            }
        } else if (action == 2 || action == 4) {
            if (cursor > 0) cursor--;
            else            cursor = 3;
        } else if (action == 3 || action == 5) {
            if (cursor < 3) cursor++;
            else            cursor = 0;
        }
    }

    /** Help screen (state 2) key handling */
    private void handleHelpScreen(int action) {
        // FIRE or the second soft-key action restores the saved screen and resets the animation
        // clock.
        if (action == 0 || action == 1) {
            state    = prevState;
            cursor   = prevCursor;
            lastFrameTime = game.elapsedMillis();
        } else if (action == 4) {
            // These flags only record the held direction. drawHelpText scrolls one line per paint
            // while a flag stays set, and keyReleased clears both.
            upHeld   = true;
            downHeld = false;
        } else if (action == 5) {
            downHeld = true;
            upHeld   = false;
        }
    }

    /** Name entry (state 3) key handling */
    private void handleNameEntry(int action) {
        if (action == 2) {                        // left
            if (letterIndex == 0) letterIndex = 2;
            else                  letterIndex--;
        } else if (action == 3) {                 // right
            if (letterIndex == 2) letterIndex = 0;
            else                  letterIndex++;
        } else if (action == 4) {                 // up
            if (game.playerInitials[letterIndex] == 'A') game.playerInitials[letterIndex] = 'Z';
            else                                         game.playerInitials[letterIndex]--;
        } else if (action == 5) {                 // down
            if (game.playerInitials[letterIndex] == 'Z') game.playerInitials[letterIndex] = 'A';
            else                                         game.playerInitials[letterIndex]++;
        } else if (action == 0) {                 // select / enter
            exitRequested = true;
        }
    }

    /** Pause menu (state 4) key handling */
    private void handlePauseMenu(int action) {
        if (action == 0) {
            if (cursor == 0) {
                exitRequested = true;
            } else if (cursor == 1) {
                prevState = state;
                prevCursor = cursor;
                timer = 0;
                state = 2;
                cursor = 0;
            } else if (cursor == 2) {
                state = -1;
                prevState = -3;
                cursor = 0;
                prevCursor = 0;
                repaint();
            }
        } else if (action == 2 || action == 4) {
            if (cursor > 0) cursor--;
            else            cursor = 2;
        } else if (action == 3 || action == 5) {
            if (cursor < 2) cursor++;
            else            cursor = 0;
        }
    }

    /** End-of-game menu (state 6) key handling */
    private void handleEndMenu(int action) {
        if (action == 0) {
            if (cursor == 0) {
                exitRequested = true;
            } else if (cursor == 1) {
                state = -1;
                prevState = -3;
                cursor = 0;
                prevCursor = 0;
                repaint();
            }
        } else if (action == 2 || action == 4) {
            if (cursor > 0) cursor--;
            else            cursor = 1;
        } else if (action == 3 || action == 5) {
            if (cursor < 1) cursor++;
            else            cursor = 0;
        }
    }

    /**
     * Ignores keys while loading. Each raw key code is tested alongside getGameAction. Because the
     * ifs are not exclusive, a later match overrides an earlier one, and unmatched keys leave
     * action -1.
     */
    public void keyPressed(int i) {
        if (state == -2 || state == -1) return;
        int action = -1;
        if (i == -6 || getGameAction(i) == FIRE) action = 0; // soft left / fire
        if (i == -7)                                            action = 1; // soft right
        if (i == -3 || getGameAction(i) == LEFT) action = 2; // left
        if (i == -4 || getGameAction(i) == RIGHT) action = 3; // right
        if (i == -1 || getGameAction(i) == UP) action = 4; // up
        if (i == -2 || getGameAction(i) == DOWN) action = 5; // down

        if (state == 13) {
            handleMainMenu(action);
        } else if (state == 0) {
            handleStartMenu(action);
        } else if (state == 2) {
            handleHelpScreen(action);
        } else if (state == 1) {
            // The score list checks raw codes rather than action, so either soft key or FIRE
            // returns to the saved screen.
            if (i == -6 || i == -7 || getGameAction(i) == FIRE) {
                state    = prevState;
                cursor   = prevCursor;
            }
            lastFrameTime = game.elapsedMillis();
        } else if (state == 3) {
            handleNameEntry(action);
        } else if (state == 4) {
            handlePauseMenu(action);
        } else if (state == 6) {
            handleEndMenu(action);
        } else if (state == 5) {
            // From the score table after submitScore, FIRE moves to the end menu.
            if (action == 0) {
                state = 6;
                cursor = 0;
                repaint();
            }
        } else if (state == 7) {
            if (action == 0) {
                // Set before the check so that state 8, after saving, goes on to the state 71
                // messages rather than straight back to the menus.
                recordPending = true;
                if (insertScore()) state = 8;
                else { state = 71; }
            }
        } else if (state == 71) {
            if (action == 0) {
                state = -1;
                prevState = -3;
                cursor = 0;
                prevCursor = 0;
            }
        } else if (state == 8) {
            if (action == 0) {
                // Persists the tables that insertScore changed in state 7.
                game.saveHighScores();
                if (recordPending) { recordPending = false; state = 71; }
                else { state = -1; prevState = -3; cursor = 0; prevCursor = 0; }
            }
        } else if (state == 9) {
            if (action == 0) { exitRequested = true; }
        } else if (state == 10) {               // level-select (quick race)
            if (action == 0) {
                // Entries 0 to 5 pick a level and go to name entry in quick-race mode, and entry 6
                // returns to the main menu at cursor -1.
                if (cursor >= 0 && cursor <= 5) {
                    quickRace = true;
                    selectedLevel = cursor;
                    state = 3;
                } else if (cursor == 6) {
                    state = 13;
                    cursor = -1;
                }
            } else if (action == 2 || action == 4) {
                if (cursor > 0) cursor--;
                else            cursor = 6;
            } else if (action == 3 || action == 5) {
                if (cursor < 6) cursor++;
                else            cursor = 0;
            } else if (action == 1) {
                state = 13;
                cursor = -1;
            }
        } else if (state == 11) {
            if (action == 0) state = 12;
        } else if (state == 12) {
            if (action == 0) {
                state = -1;
                prevState = -3;
                cursor = 0;
                prevCursor = 0;
            }
        }
    }

    /**
     * Any release stops help scrolling, whichever key it was.
     */
    public void keyReleased(int i) {
        upHeld   = false;
        downHeld = false;
    }

    /** Returns the 0-based rank index for {@code s} in {@link #rankThresholds} */
    private int rankIndex(int s) {
        for (int i = 0; i < rankThresholds.length; i++) {
            if (s <= rankThresholds[i]) return i;
        }
        return rankThresholds.length;
    }

    /**
     * Scrolls one line per paint while a direction is held. Downward scrolling stops once the
     * offset reaches the text height (lines plus two) minus the screen height, and upward
     * scrolling stops at 0.
     */
    private void drawHelpText(Graphics g) {
        int totalHeight = game.getLineHeight() * (XBikeStunts.getHelpText().length + 2);
        if (downHeld && -scrollOffset < (totalHeight - height)) {
            scrollOffset -= game.getLineHeight();
        }
        if (upHeld && scrollOffset < 0) {
            scrollOffset += game.getLineHeight();
        }
        // The first line sits one line height below the offset. Lines are drawn only when y lies
        // between -lineHeight and 208.
        int y = scrollOffset;
        for (int i = 0; i < XBikeStunts.getHelpText().length; i++) {
            y += game.getLineHeight();
            if (y > -game.getLineHeight() && y < 208) {
                game.drawText(g, XBikeStunts.getHelpText()[i], y, 1, 0, false);
            }
        }
    }

    /** Draws the high-score list menu (state 1) */
    private void drawMenuItems(Graphics g) {
        // Centres the heading, blank line and score rows within 208 pixels. The first row is drawn
        // one line height below the computed start.
        int y = (208 - game.getLineHeight() * (game.highScoreNames.length + 2)) / 2;
        for (int i = 0; i < menuItems.length; i++) {
            y += game.getLineHeight();
            if (y > -game.getLineHeight() && y < 208) {
                game.drawText(g, menuItems[i], y, 0, 0, false);
            }
        }
    }

    /** Builds the high-score display strings */
    private void buildMenu() {
        int count = game.highScoreNames.length;
        menuItems = new String[count + 2];
        menuItems[0] = XBikeStunts.getMenuLabel(10);
        menuItems[1] = " ";
        for (int i = 0; i < count; i++) {
            String pad  = "";
            String rank;
            // Places 1 to 9 get two spaces and 10 upward one, so the names line up.
            if (i > 8) {
                rank = new StringBuffer().append(i + 1).append(" ").toString();
            } else {
                rank = new StringBuffer().append(i + 1).append("  ").toString();
            }
            String scoreStr = Integer.toString(game.highScores[i]);
            // Scores longer than seven digits get no padding. For example, 4500 gets three spaces,
            // so place 1 with name ABC reads "1  ABC   4500".
            int extra = 7 - scoreStr.length();
            for (int j = 0; j < extra; j++) {
                pad = new StringBuffer().append(pad).append(" ").toString();
            }
            scoreStr = new StringBuffer().append(pad).append(scoreStr).toString();
            menuItems[i + 2] = new StringBuffer()
                    .append(rank)
                    .append(game.highScoreNames[i])
                    .append(scoreStr)
                    .toString();
        }
    }
}
