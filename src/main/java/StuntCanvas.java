/*
 * Runs a BMX stunt game on a full-screen canvas. run() keeps frames about 50 ms apart, advances
 * loading and input timeouts, asks for a repaint and queues itself again through
 * Display.callSerially; paint() draws whatever the static screen field selects. Each racing frame,
 * drawGame scrolls a fixed-point perspective road with mirrored scenery and one obstacle, steps
 * the rider state machine held in stuntMode, and tests the rider against the obstacle box drawn
 * that frame. Key presses fill a four-slot ring, which checkStuntResult packs into integers and
 * matches against the button sequences listed in STUNT_BTNS. A stage ends when roundOver is set
 * together with gameOver, stagePassed, stageFailed or finishGame; the next run() turns that into a
 * call on game.game and stops the loop.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class StuntCanvas extends FullCanvas implements Runnable {

    /**
     * Shared by paint, run and the key handlers. pause() sets it to 2: paint has no case for 2,
     * and run stops the loop. savedScreen keeps the value to go back to.
     */
    static int screen;	// -1 loading .. 0/1/2...

    /**
     * Number of obstacles in a career stage. updateGame counts each replaced obstacle in round and
     * starts the stage-end check once round equals this value.
     */
    public int maxRounds = 20;

    /**
     * Four slots. [0] is the obstacle type 0..3, drawn as image [0]+9. [1] is the horizontal
     * position 54..154, passed negated to drawObstacle. [2] is the stunt index 3..10 into
     * STUNT_NAMES and STUNT_BTNS. [3] is the depth in 16.16 fixed point, restarting at
     * startDepth<<16.
     */
    public int[] obstacle;

    /**
     * 16.16 fixed-point depth of the roadside scenery. moveScenery advances and wraps it, and
     * startRound resets it.
     */
    public static int sceneryDepth;

    /**
     * Values of stuntMode that updateRider switches on. AUTO coasts and slows down, ACCELERATE
     * speeds up, CRASH plays the fall and stops the road, and JUMP runs the jump arc and any trick
     * animation.
     */
    static final int STUNT_AUTO = 0, STUNT_ACCELERATE = 1, STUNT_CRASH = 2, STUNT_JUMP = 3;

    /**
     * Indexed by stageIndex 0..5. A value of -1 means that stage has no roadside scenery, and
     * moveScenery skips it.
     */
    static final int[] SCENERY_IMAGES = { 15, 13, -1, 14, -1, 13 };

    // score needed, background index, front image index, front image draw y
    public static final int[][] stageInfo = { { 600, 0, 3, 0, 0 },
        { 900, 0, 2, 0, 0 },
        { 1200, 2, -1, 0, 0 },
        { 1500, 0, 1, 0, 0 },
        { 1700, 1, 4, 0, 0 },
        { 2000, 0, 0, 0, 0 }
    };

    /**
     * Image group index passed to game.loadImageGroup and game.drawRoad while screen is -1.
     */
    int loadStep;

    /**
     * stuntResult is 0 when no trick is running. Otherwise it is the stunt index 4..10 whose key
     * sequence matched. updateRider picks the trick animation from it, and addScore compares it
     * with stuntIndex.
     */
    public static int stuntMode, stuntResult;

    /**
     * Indexed by stunt index. Entries 0..2 are empty, so paintAwards shows nothing for them, and
     * randomizeTrack only picks 3..10.
     */
    static final String[] STUNT_NAMES = { "", "", "", "BUNNYHOP", "NO FOOT CAN-CAN", "NO FOOT NO HAND", "CAN-CAN", "TABLETOP", "NO HAND", "NO FOOT", "TOBOGGAN" };

    static final String[] STUNT_SEQ = { "", "", "", "8", "8266", "8462", "866", "862", "864", "846", "82" };

    /**
     * For each stunt index, the handleKey codes (1 UP, 2 DOWN, 3 LEFT, 4 RIGHT) in press order.
     * paintAwards draws one button icon per entry. The packed constants in checkStuntResult encode
     * the same sequences one byte per key; for example 2,1,4,4 is 0x02010404.
     */
    static final int[][] STUNT_BTNS = { new int[0],
new int[0],
new int[0],
new int[] { 2 }, // STUNT_SEQ 8
new int[] { 2, 1, 4, 4 }, // STUNT_SEQ 8266
new int[] { 2, 3, 4, 1 }, // STUNT_SEQ 8462
new int[] { 2, 4, 4 }, // STUNT_SEQ 866
new int[] { 2, 4, 1 }, // STUNT_SEQ 862
new int[] { 2, 4, 3 }, // STUNT_SEQ 864
new int[] { 2, 3, 4 }, // STUNT_SEQ 846
new int[] { 2, 1 } // STUNT_SEQ 82
    };

    Display display;

    XBikeStunts game;

    /**
     * Non-null while a loop is running. startLoop only creates a thread when this is null, and
     * run() clears it each time it stops queuing itself.
     */
    Thread thread;

    /**
     * Read by run() after each frame. When set, the loop stops, and whichever outcome flag is also
     * set decides which game.game method is called.
     */
    boolean roundOver;

    boolean stopped;

    /**
     * Obstacles passed in the current career stage. Quick races never increase it.
     */
    int round;

    /**
     * Intro title for each stage, indexed by stageIndex.
     */
    static final String[] CHAMPIONS = { "Chicago", "Denver", "San Francisco", "New York", "Los Angeles", "Miami" };

    /**
     * Stored by paint so the drawing helpers it calls can use the current Graphics and its
     * DirectGraphics wrapper.
     */
    Graphics g;

    DirectGraphics dg;

    /**
     * Game-clock timestamps compared against roundTime, which run() reloads from
     * game.elapsedMillis() every frame. resume() shifts them forward by the length of a pause.
     */
    long speedTime, trickFrameTime, lastFrameTime, roundTime;

    /**
     * leanLevel is the speed, kept within 2..10 by updateRider; every 50 ms the obstacle and
     * scenery advance (leanLevel/2)/2 depth units. stuntTimer stays within 1..32, rising while
     * accelerating and falling otherwise, and checkStuntResult only reads sequences while it is
     * not 1. score holds this stage's points; totalScore holds the banked points of cleared
     * stages.
     */
    int leanLevel, stuntTimer, stageIndex, score, totalScore;

    String scoreStr;

    /**
     * One flag per handleKey code (0 FIRE, 1 UP, 2 DOWN, 3 LEFT, 4 RIGHT). A press sets its own
     * flag and clears the others, so at most one reads as held.
     */
    int[] keyHeld;
    /**
     * Ring of the last four pressed codes, with -1 marking an empty slot. handleKey writes at
     * keyIndex on press and advances keyIndex on release, so while a key is down its code sits at
     * keyIndex.
     */
    int[] keyHistory;

    /**
     * keyTime is when UP was last pressed; UP must be held 500 ms past it before accelerating.
     * keyLeftTime is when UP was released or a sequence was last recognised; 2000 ms after it,
     * with UP not held, the rider falls back to AUTO.
     */
    long keyTime, keyLeftTime;

    /**
     * True while the obstacle's depth is above -22. drawGame only runs checkCollision while it is
     * set.
     */
    boolean stunt = false;

    /**
     * Screen rectangle of the obstacle sprite drawn by drawObstacle earlier in the same frame,
     * read by checkCollision.
     */
    int obstacleW, obstacleH, obstacleX, obstacleY;

    /**
     * riderX is the horizontal centre of the rider, and bikeY is the top of its sprite.
     * updateRider sets riderWidth and riderHeight from the sprite in use, so the collision box
     * follows the pose drawn.
     */
    int riderX, bikeY, riderWidth, riderHeight;

    long pauseTime;

    /**
     * animPhase steps the riding cycle (0..3) and the crash (0..6). keyHeldCount counts frames
     * since the last press. landingTimer indexes the jump height table (0..63). jumpFrame is the
     * jump pose (0..2).
     */
    int animPhase, keyIndex, keyHeldCount, landingTimer, jumpFrame;

    /**
     * falling marks the descending half of a jump. showJumpFrame draws the plain jump pose instead
     * of a trick animation.
     */
    boolean falling, showJumpFrame;

    /**
     * Frame counter of the running trick animation; it counts up, then back down to 0.
     */
    int blinkCounter;

    /**
     * trickReversing makes the trick animation count back down. stageCleared marks that the last
     * stage was passed. comboStarted is set once DOWN is held and lets the key history survive
     * between frames. trickPending marks a short sequence that is waiting to be committed.
     */
    boolean trickReversing, crashing, stageCleared, comboStarted, trickPending;

    /**
     * Stunt index 9 or 10, matched by the sequences 2,3,4 and 2,1. These are the openings of
     * 2,3,4,1 and 2,1,4,4. The match is held for 200 ms from pendingTime, and run() then commits
     * it only if stuntResult does not already hold 4 or 5.
     */
    int pendingTrick;

    long pendingTime;

    /**
     * Set by checkCollision at the end of a frame. updateRider reads it on the next frame and
     * turns it into a crash unless the rider is in AUTO.
     */
    boolean collided;

    /**
     * Stunt demanded by the coming obstacle. paintAwards copies it from obstacle[2] once per gap,
     * and addScore compares stuntResult with it.
     */
    int stuntIndex;

    /**
     * Set by checkCollision while the rider is above the obstacle and inside its horizontal span,
     * unless the obstacle was hit. It is cleared on landing or crash, and addScore pays out at
     * that point.
     */
    boolean overObstacle;

    /**
     * stuntX is the position paintAwards aims its marker arrow at. updateGame sets it to 65535 on
     * every frame the obstacle moves, which hides the arrow until the next gap.
     */
    int firstStunt, stuntX;

    /**
     * Armed by addScore while the demanded stunt is performed over the obstacle. A collision, a
     * crash, or passing beside the obstacle clears it. If it is still set once overObstacle
     * clears, it pays 100 points.
     */
    boolean stuntEffectEnabled;

    /**
     * Set together with raceEnding by paintAwards or by the end of a crash. It uses wall-clock
     * time, unlike the game-clock timestamps, so resume() does not shift it.
     */
    long raceEndingTime;

    boolean raceEnding = false;

    boolean finishGame = false;

    int screenWidth;
    int screenHeight;

    /**
     * Latch so paintAwards copies the next stunt from obstacle only once per gap. updateGame
     * clears it whenever it places a new obstacle.
     */
    boolean roundEnded = false;

    /**
     * Frame pacing values from run(): frameDelta is the time since the last frame, and sleepTime
     * is the rest of the 50 ms.
     */
    long sleepTime = 0L;
    long frameDelta = 0L;

    /**
     * The screen value to return to after a pause; resume() restores it.
     */
    int savedScreen;

    /**
     * True during the 12 s gap at the start of a round and after each obstacle is replaced. During
     * the gap no obstacle moves or is drawn, and paintAwards announces the next stunt after 5 s.
     */
    boolean betweenObstacles = true;
    /**
     * endDelayStarted marks the 5 s wait after the last round of a stage. The other four flags
     * choose what run() does once roundOver is set.
     */
    boolean endDelayStarted = false;
    boolean stagePassed = false;
    boolean gameOver = false;
    boolean stageFailed = false;

    /**
     * roundStartTime is when the current gap began, and timedRoundStartTime is when the stage-end
     * wait began. obstacleMoveTime and sceneryMoveTime are the last 50 ms movement steps.
     * overlayTime is the last background frame change.
     */
    long roundStartTime, timedRoundStartTime, obstacleMoveTime, sceneryMoveTime, overlayTime;

    /**
     * Projection constants shared by drawScenery, drawObstacle and paintAwards. A depth is offset
     * by startDepth, divided by 10+depthOffset and increased by 1 to give the divisor. Screen
     * positions are measured from x 88 and y 104+horizonOffset, half of the 176 and 208 used
     * elsewhere as screen bounds. trackWidth/2, which is 104, is the road centre in world x.
     */
    int startDepth = -151;
    int eyeHeight = -73;
    int trackWidth = 209;
    int depthOffset = 1;
    int horizonOffset = -11;

    /**
     * Set on a collision. It blocks overObstacle and the payout for the rest of that obstacle, and
     * is cleared only when the next obstacle starts moving.
     */
    boolean hitObstacle = false;
    /**
     * Used in quick races. paintAwards clears it at each gap, and addScore sets it on each payout.
     * Reaching a gap with it still clear, meaning the last stunt was not scored, ends the race. It
     * starts true so the first gap passes.
     */
    boolean awardToggle = true;
    /**
     * Set when a trick is performed over a BUNNYHOP obstacle, which demands a plain jump. It keeps
     * addScore from arming the award until the rider lands or crashes.
     */
    boolean trickUsed = false;

    /**
     * overlayFrame is the background animation frame 0..4 advanced by showAnimation.
     * steerDirection is 0 for none, 1 for right and 2 for left; checkStuntResult sets it each
     * frame, and the rider is drawn with sprite frame 3+steerDirection.
     */
    int overlayFrame = 0;
    int steerDirection = 0;

    /**
     * Puts the canvas on the intro screen at stage 0 with the lowest speed and empty input.
     * startRound does the per-round setup later.
     */
    public StuntCanvas(final XBikeStunts gameInstance) {
        screenWidth = getWidth();
        screenHeight = getHeight();

        game = gameInstance;

        display = gameInstance.display;

        obstacle = new int[4];

        // The starting x is maxX, 104+50 = 154, so the first position randomizeTrack picks must be
        // 143 or lower.
        obstacle[1] = trackWidth / 2 + 50;

        StuntCanvas.screen = 0;

        loadStep = 2;

        stageCleared = false;
        round = 0;
        roundOver = false;
        collided = false;
        stageIndex = 0;
        totalScore = 0;
        score = 0;

        game.resetTimer();

        roundTime = 0L;

        // leanLevel 2 is the speed floor. stuntTimer 1 stops checkStuntResult from reading
        // sequences until the rider has accelerated.
        leanLevel = 2;
        stuntTimer = 1;

        keyHeld = new int[5];
        keyHistory = new int[4];

        for (int i = 0; i < keyHeld.length; i++) {
            keyHeld[i] = 0;
        }
        for (int i = 0; i < keyHistory.length; i++) {
            // After the & 255 in checkStuntResult, -1 becomes 255, a byte that no sequence
            // contains.
            keyHistory[i] = -1;
        }

        comboStarted = false;
        stuntEffectEnabled = false;

        StuntCanvas.stuntMode = STUNT_AUTO;

        StuntCanvas.stuntResult = 0;

        crashing = false;

        awardToggle = true;
    }

    /**
     * Called when a collision or an unfinished trick turns into a crash. It drops speed and the
     * sequence timer to their minimum and restarts the 50 ms movement and overlay timers from the
     * current time.
     */
    private void resetTimers() {
        stuntTimer = 1;
        leanLevel = 2;
        overlayFrame = 0;
        overlayTime = roundTime;
        obstacleMoveTime = roundTime;
        sceneryMoveTime = roundTime;
    }

    /**
     * newRun resets stage progress. Otherwise stageIndex and totalScore carry over. randomizeTrack
     * must run before firstStunt reads obstacle[2].
     */
    public void startRound(final boolean newRun) {
        if (newRun) {
            stageIndex = 0;
            totalScore = 0;
            stageCleared = false;
        }

        awardToggle = true;
        roundEnded = false;
        score = 0;
        roundOver = false;
        trickUsed = false;

        // The rider starts centred horizontally.
        riderX = getWidth() >> 1;

        bikeY = getHeight() - game.getFrameHeight(4) / 6 - 2;

        randomizeTrack();

        // drawing adds startDepth again, so the scenery starts at depth -302.
        sceneryDepth = startDepth << 16;

        firstStunt = obstacle[2];
        stuntX = obstacle[1];
        stuntIndex = firstStunt;

        round = 0;

        // The clock restart and the zeroed timestamps below keep every difference against
        // roundTime measured from the start of this round.
        game.resetTimer();

        roundTime = 0L;
        lastFrameTime = 0L;
        overlayTime = 0L;
        speedTime = 0L;
        trickFrameTime = 0L;
        obstacleMoveTime = 0L;
        sceneryMoveTime = 0L;
        roundStartTime = 0L;
        timedRoundStartTime = 0L;

        // The round opens in a gap, so the first obstacle waits 12 s and its stunt is announced
        // after 5 s.
        betweenObstacles = true;
        endDelayStarted = false;
        stagePassed = false;
        gameOver = false;
        stageFailed = false;

        stuntTimer = 1;
        leanLevel = 2;

        crashing = false;
        stuntEffectEnabled = false;
        collided = false;

        StuntCanvas.stuntMode = STUNT_AUTO;
        StuntCanvas.stuntResult = 0;

        animPhase = 0;
        blinkCounter = 0;
        keyHeldCount = 0;
        keyIndex = 0;

        comboStarted = false;

        for (int i = 0; i < keyHeld.length; i++) {
            keyHeld[i] = 0;
        }
        for (int i = 0; i < keyHistory.length; i++) {
            keyHistory[i] = -1;
        }

        raceEnding = false;
        finishGame = false;
    }

    /**
     * Makes the canvas current if it is not, and starts a loop thread only when none is running,
     * so calling this again does not start a second loop.
     */
    public void startLoop() {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }

        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * DirectGraphics is rebuilt from each Graphics passed in. A paused game (screen 2) matches no
     * case, so nothing is drawn.
     */
    protected void paint(final Graphics g) {
        dg = DirectUtils.getDirectGraphics(g);

        this.g = g;

        switch (StuntCanvas.screen) {
            case -1:
                g.setColor(0,0,0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                game.drawText(g, "Loading...", screenHeight - game.getLineHeight() - 2, 1, 2, false);
                break;

            case 0:
                drawIntro();
                break;

            case 1:
                drawGame();
                break;
        }
    }

    /**
     * Lines are placed around a block seven line heights tall, centred in the 208-pixel height; a
     * line height of 10 gives a base of (208-70)/2 = 69. Quick races show the champion name and
     * messages 10, 11 and 9. Career mode shows the stage number, the champion, the target score
     * from stageInfo and messages 7, 8 and 9.
     */
    private void drawIntro() {
        showAnimation(StuntCanvas.stageInfo[stageIndex][1]);

        if (StuntCanvas.stageInfo[stageIndex][2] != -1) {
            game.drawImageAligned(g, StuntCanvas.stageInfo[stageIndex][2], 0, StuntCanvas.stageInfo[stageIndex][3], false, false);
        }

        final int y = game.getLineHeight(), s = game.getCharWidth();

        if (game.game.quickRace) {
            int counterPos = (208 - (y * 7)) >> 1;
            game.drawText(g, StuntCanvas.CHAMPIONS[stageIndex], counterPos - (y * 2), 0, 0, false);

            counterPos += y + (y >> 1) + (y * 2);
            game.drawText(g, XBikeStunts.getMessage(10), counterPos, 0, 0, false);

            counterPos += y;
            game.drawText(g, XBikeStunts.getMessage(11), counterPos, 0, 0, false);

            // Adds 0..3 random pixels to message 9's y, and again to its x, on every repaint, so
            // the prompt jitters.
            counterPos += y + (((GameScreen.random.nextInt() & 0x0F) >> 2)) + (y + (y >> 1));
            game.drawText(g, XBikeStunts.getMessage(9), counterPos, 1, ((screenWidth - (XBikeStunts.getMessage(9).length() * s)) / 2) + (((GameScreen.random.nextInt() & 0x0F) >> 2)), false);

        } else {
            int counterPos = ((208 - (y * 7)) >> 1) - y;
            game.drawText(g, XBikeStunts.getMessage(5) + ":  " + (stageIndex + 1), counterPos, 0, 0, false);

            counterPos += y;
            game.drawText(g, StuntCanvas.CHAMPIONS[stageIndex], counterPos, 0, 0, false);

            counterPos += y + (y >> 1) + y;
            game.drawText(g, XBikeStunts.getMessage(6) + " " + StuntCanvas.stageInfo[stageIndex][0] + " " + XBikeStunts.getMessage(0), counterPos, 0, 0, false);

            counterPos += y;
            game.drawText(g, XBikeStunts.getMessage(7), counterPos, 0, 0, false);

            counterPos += y;
            game.drawText(g, XBikeStunts.getMessage(8), counterPos, 0, 0, false);

            counterPos += y + (((GameScreen.random.nextInt() & 0x0F) >> 2)) + (y + (y >> 1));
            game.drawText(g, XBikeStunts.getMessage(9), counterPos, 1, ((screenWidth - (XBikeStunts.getMessage(9).length() * s)) / 2) + (((GameScreen.random.nextInt() & 0x0F) >> 2)), false);
        }
    }

    private void drawGame() {
        showAnimation(StuntCanvas.stageInfo[stageIndex][1]);

        if (StuntCanvas.stageInfo[stageIndex][2] != -1) {
            g.drawImage(XBikeStunts.images[StuntCanvas.stageInfo[stageIndex][2]], 0, StuntCanvas.stageInfo[stageIndex][3], 0);
        }

        // addScore runs before updateGame and updateRider, so it sees overObstacle and stuntResult
        // as the previous frame left them.
        addScore();

        moveScenery();

        // Returns true during stage-end handling and while a quick race is ending; paintAwards is
        // then skipped.
        boolean awardShown = updateGame();

        updateRider();

        // drawObstacle set stunt inside updateGame this frame, so the test uses the obstacle box
        // and rider size drawn just now.
        if (this.stunt) {
            checkCollision();
        }

        // The score is placed in a bottom row a quarter of image 20's height tall, the same row
        // paintAwards uses for button icons.
        final int sypos = (game.getImageHeight(20) / 4);
        final int scoreY = (screenHeight - sypos) + ((sypos - game.getLineHeight()) / 2) - 2;

        scoreStr = "" + score;

        game.drawText(g, scoreStr, scoreY, 2, screenWidth - 2, false);

        if (!awardShown) {
            paintAwards();
        }
    }

    /**
     * Shows the next stunt: its name, one button icon per key, and a bouncing arrow over where the
     * obstacle will appear. Within a gap it waits 5 s, then copies stuntIndex and stuntX from
     * obstacle once (guarded by roundEnded). In quick races it first checks whether the previous
     * stunt was scored.
     */
    private void paintAwards() {
        int hold = 22;

        if (betweenObstacles) {
            if ((roundTime - roundStartTime) < 5000) {
                return;
            }
            if (!roundEnded) {
                if (game.game.quickRace) {
                    // No payout since the last gap ends the quick race. awardToggle is set back so
                    // the next frame does not trigger the end again.
                    if (!awardToggle) {
                        awardToggle = true;
                        raceEnding = true;
                        raceEndingTime = System.currentTimeMillis();
                        return;
                    } else {
                        awardToggle = false;
                    }
                }
                if (round <= maxRounds) {
                    stuntIndex = obstacle[2];
                    stuntX = obstacle[1];
                }
                roundEnded = true;
            }
        }

        final String text = STUNT_NAMES[stuntIndex];
        // STUNT_NAMES holds string literals, which are interned, so == matches its empty entries.
        if (text == "") {
            return;
        }

        game.drawText(g, text, 10, 0, 2, false);

        final int iypos = screenHeight - (game.getImageHeight(20) / 4) - 2;

        int num = STUNT_BTNS[this.stuntIndex].length;

        for (int i = 0; i < num; i++) {
            // Each icon sits one icon width plus 2 pixels right of the previous one, and codes
            // 1..4 select frames 0..3.
            game.drawScrolledImage(g, 20, STUNT_BTNS[this.stuntIndex][i] - 1, 4, 2 + (i * 2) + (i * game.getImageWidth(20)), iypos);
        }

        // The arrow only appears during a gap, because updateGame writes this sentinel on every
        // frame the obstacle moves.
        if (stuntX == 65535) {
            return;
        }

        // Cycles 4,3,2,1 as the clock passes in 10 ms steps.
        int bounce = 4 - (int) (game.elapsedMillis() / 10) % 4;
        // Projects stuntX with drawObstacle's formula at a fixed depth of -20 (-1310720 in 16.16).
        // The divisor is -20/11+1, about -0.82. For stuntX 104 the offset is 0, so w is 88 minus
        // half the obstacle image width.
        int w = 88 + (XBikeStunts.fixedDivide(((trackWidth / 2) - stuntX) << 16, XBikeStunts.fixedDivide(-1310720, (10 + depthOffset) << 16) + 65536) >> 16) - (game.getImageWidth(obstacle[0] + 9) / 2);

        game.drawImageAligned(g, 17, w - (game.getImageWidth(17) / 2), hold + bounce, false, false);
    }

    /**
     * Moves the obstacle back to the start depth and picks a type, a stunt and a position. Each
     * differs from the previous obstacle's, so each retry loop ends once a different value comes
     * up.
     */
    void randomizeTrack() {
        obstacle[3] = startDepth << 16;

        int rand = obstacle[0];

        // obstacle starts as new int[4], so on the very first call type 0 cannot be chosen.
        while ((rand == obstacle[0])) {
            rand = Math.abs(GameScreen.random.nextInt()) % 4;
        }

        obstacle[0] = rand;

        int p = 3;
        int newRand = obstacle[2];

        int s = 10;
        while (newRand == obstacle[2]) {
            // 3 + r % 8 gives stunt indices 3..10, never the same index twice in a row.
            newRand = p + (Math.abs(GameScreen.random.nextInt()) % ((s - p) + 1));
        }

        obstacle[2] = newRand;

        final int obstacleImgWidth = game.getImageWidth(rand + 9);

        final int maxX = (trackWidth / 2) + 50;
        final int minX = (trackWidth / 2) - 50;

        // pick a new position at least 10 away from the previous one
        int xPos = obstacle[1];
        while (Math.abs(xPos - obstacle[1]) <= 10) {
            // The range is 54..154, 101 values around the road centre 104.
            xPos = minX + (Math.abs(GameScreen.random.nextInt()) % (Math.abs(maxX - minX) + 1));
        }

        // Keeps the obstacle's left edge, xPos minus its image width, at minX or further right.
        // For example, width 30 with xPos 60 becomes 84. The maxX cap is applied afterwards, so an
        // image wider than 100 ends up at 154.
        if (xPos - obstacleImgWidth < minX) {
            xPos = minX + obstacleImgWidth;
        }
        if (xPos > maxX) {
            xPos = maxX;
        }

        obstacle[1] = xPos;
    }

    /**
     * Stages whose SCENERY_IMAGES entry is -1 have no scenery. Every 50 ms the depth grows by
     * (leanLevel/2)/2: 0.5 at leanLevel 2 or 3, 1.0 at 4 or 5. The scenery stays still while
     * crashing.
     */
    private void moveScenery() {
        final int image = StuntCanvas.SCENERY_IMAGES[stageIndex];
        if (image == -1) {
            return;
        }

        if ((roundTime - sceneryMoveTime) > 50) {
            if (stuntMode != STUNT_CRASH) {
                sceneryDepth = XBikeStunts.fixedAdd(sceneryDepth, XBikeStunts.fixedDivide((leanLevel / 2) << 16, 131072));
            }
            sceneryMoveTime = roundTime;
        }

        // Depth starts at -302 (-151 + -151) and wraps at -20. This is before the projection
        // divisor in drawScenery reaches zero at -(10 + depthOffset) = -11.
        if ((sceneryDepth >> 16) + startDepth >= -20) {
            sceneryDepth = startDepth << 16;
        }

        drawScenery(sceneryDepth, image);
    }

    /**
     * Projects one scenery image at depth distance+startDepth and draws it on both sides of the
     * road, with the right copy mirrored. At depth -302 the divisor is -302/11+1, about -26.5. x
     * is then 104/-26.5, about -3.9, which floors to -4, so imgWidth is 84. y is -73/-26.5, about
     * 2.75, which floors to 2, so the base is 104+2-11 = 95.
     */
    void drawScenery(final int distance, final int image) {

        final int centerX = (trackWidth / 2) << 16;
        final int yy = eyeHeight << 16;

        // perspective divisor from the current depth
        final int newZ = XBikeStunts.fixedDivide(XBikeStunts.fixedAdd(distance, startDepth << 16), (10 + depthOffset) << 16) + 65536;

        final int xx = XBikeStunts.fixedDivide(centerX, newZ);
        final int y = XBikeStunts.fixedDivide(yy, newZ);

        final int maxWidth = game.getImageWidth(image);

        final int imgHeight = game.getImageHeight(image);

        final int w = XBikeStunts.fixedDivide(XBikeStunts.fixedAdd(yy, imgHeight << 16), newZ);

        final int imgWidth = 88 + (xx >> 16);

        final int imgHeightFloor = 104 + (y >> 16) + horizonOffset;

        // Height on screen is the gap between the projected base and top plus imgHeight/20,
        // clamped to 0..imgHeight. For a 40-high image at depth -302, the top projects to 94, so
        // the height is 95-94+2 = 3.
        int newNewHeight = imgHeightFloor - (104 + (w >> 16) + horizonOffset) + imgHeight / 20;

        newNewHeight = (newNewHeight < 0) ? 0 : newNewHeight;
        newNewHeight = (newNewHeight > imgHeight) ? imgHeight : newNewHeight;

        // Width scales by the same fraction as height. 3 of 40 rows of a 20-wide image gives 1.5,
        // which truncates to 1.
        int h = XBikeStunts.fixedMultiply(XBikeStunts.fixedDivide(newNewHeight << 16, imgHeight << 16), maxWidth << 16) >> 16;

        game.drawSprite(dg, image, h, newNewHeight, imgWidth - h, imgHeightFloor - newNewHeight, 0);
        // Its x, 176 - imgWidth, mirrors the left copy about the screen centre.
        game.drawSprite(dg, image, h, newNewHeight, 176 - (imgWidth - h) - h, imgHeightFloor - newNewHeight, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * Same projection as drawScenery, for world x 104+px and 5 pixels lower. The sprite's right
     * edge is placed at the projected x. The rectangle drawn is stored for checkCollision, and
     * stunt is set once the depth passes -22.
     */
    void drawObstacle(final int px, final int distance, final int image) {

        final int centerX = ((trackWidth / 2) + px) << 16;
        final int centerY = eyeHeight << 16;

        final int depth = XBikeStunts.fixedAdd(distance, startDepth << 16);

        final int newZ = XBikeStunts.fixedDivide(depth, (10 + depthOffset) << 16) + 65536;

        final int offsetX = XBikeStunts.fixedDivide(centerX, newZ);
        final int offsetY = XBikeStunts.fixedDivide(centerY, newZ);

        final int maxWidth = game.getImageWidth(image);
        final int maxHeight = game.getImageHeight(image);

        final int bottomY = XBikeStunts.fixedDivide(XBikeStunts.fixedAdd(centerY, maxHeight << 16), newZ);

        final int screenX = 88 + (offsetX >> 16);

        final int topScreenY = 104 + (offsetY >> 16) + horizonOffset + 5;
        final int bottomScreenY = 104 + (bottomY >> 16) + horizonOffset + 5;

        final int height = (topScreenY - bottomScreenY);

        int firstStep = (height < 0) ? 0 : height;
        firstStep = (firstStep > maxHeight) ? maxHeight : firstStep;

        final int sourceWidth = XBikeStunts.fixedMultiply(XBikeStunts.fixedDivide(firstStep << 16, maxHeight << 16), maxWidth << 16) >> 16;

        game.drawSprite(dg, image, sourceWidth, firstStep, screenX - sourceWidth, topScreenY - firstStep, 0);

        obstacleW = sourceWidth;
        obstacleH = firstStep;
        obstacleX = screenX - sourceWidth;
        obstacleY = topScreenY - firstStep;

        if ((depth >> 16) > -22) {
            this.stunt = true;
        } else {
            this.stunt = false;
        }
    }

    /**
     * Sleeps so frames start about 50 ms apart. frameDelta is the time since roundTime was last
     * stored; for example, 30 ms gives a 20 ms sleep.
     */
    public void run() {
        frameDelta = game.elapsedMillis() - roundTime;
        if (frameDelta < 50) {
            sleepTime = (50 - frameDelta);
            XBikeStunts.sleep(sleepTime);
        }

        switch (StuntCanvas.screen) {
            case -1:
                System.gc();
                // Loads the stage's images and road. If memory runs out, the loop stops here for
                // good.
                game.loadImageGroup(loadStep);
                game.drawRoad(loadStep);

                if (game.outOfMemory) {
                    thread = null;
                    return;
                }

                System.gc();

                // Hidden while loading, the race stays paused and resumes at the intro.
                if (StuntCanvas.screen == 2) savedScreen = 0;
                else StuntCanvas.screen = 0;
                game.resetTimer();
                roundTime = 0;
                lastFrameTime = 0;
                break;

            case 1:
                // A quick race ends 3 s of wall-clock time after raceEnding is set.
                if (raceEnding && (System.currentTimeMillis() - raceEndingTime) > 3000) {
                    raceEnding = false;
                    roundOver = finishGame = true;
                }

                // Combos are only tracked once DOWN has been held, since checkStuntResult sets
                // comboStarted then. Every sequence must therefore start with key 2. Otherwise the
                // history is wiped every frame, and it is also wiped after more than 10 frames
                // without a new press.
                if (comboStarted) {
                    keyHeldCount++;
                    if (keyHeldCount > 10) {
                        keyHeldCount = keyIndex = 0;
                        for (int i = 0; i < keyHistory.length; i++) {
                            keyHistory[i] = -1;
                        }
                    }
                } else {
                    for (int i = 0; i < keyHistory.length; i++) {
                        keyHistory[i] = -1;
                    }
                }

                // Commits the short sequence held by trickPending after 200 ms, unless a longer
                // sequence (4 or 5) was matched in the meantime.
                if (trickPending && (roundTime - pendingTime) > 200) {
                    trickPending = false;
                    for (int i = 0; i < keyHistory.length; i++) {
                        keyHistory[i] = -1;
                    }
                    if (StuntCanvas.stuntResult != 4 && StuntCanvas.stuntResult != 5) {
                        StuntCanvas.stuntResult = pendingTrick;
                    }
                }
                break;
        }

        // A pause stops the loop. Clearing thread lets startLoop in resume() create a new one.
        if (StuntCanvas.screen == 2) {
            thread = null;
            game.game.resume();
            System.gc();
            return;
        }

        // Reloaded only after the switch, so the checks above still measure from the previous
        // frame's time.
        roundTime = game.elapsedMillis();

        if (roundOver) {

            if (gameOver) {
                thread = null;
                roundOver = gameOver = false;
                System.gc();
                game.game.checkRecord(totalScore);
                return;

            } else if (stagePassed) {
                thread = null;
                stagePassed = roundOver = false;
                System.gc();
                game.game.showNextStage();
                return;

            } else if (stageFailed) {
                thread = null;
                stageFailed = roundOver = false;
                System.gc();
                // A failed stage's score was never banked, so the current score is added here.
                game.game.submitScore(totalScore + score);
                return;
            } else if (finishGame) {
                thread = null;
                finishGame = roundOver = false;
                System.gc();
                game.game.finishRace(score);
                return;
            }

            // roundOver with no outcome flag just stops the loop.
            roundOver = false;
            thread = null;
            System.gc();
            return;
        }

        if (StuntCanvas.screen != 2) {
            repaint();
        }

        // Display.callSerially runs this Runnable again after pending repaints are serviced, so
        // each frame paints once before the next run.
        display.callSerially(this);
    }

    /**
     * When the pause interrupted a race (savedScreen 1), every game-clock timestamp is moved
     * forward by the paused time so no timer expires because of the pause. For example, a pause at
     * 10000 ms resumed at 25000 ms adds 15000. Any other saved screen is restored as it was.
     */
    void resume() {
        if (savedScreen == 1) {
            savedScreen = StuntCanvas.screen;
            final long elapsed = game.elapsedMillis() - this.pauseTime;

            timedRoundStartTime += elapsed;
            roundStartTime += elapsed;
            speedTime += elapsed;
            lastFrameTime += elapsed;
            trickFrameTime += elapsed;
            overlayTime += elapsed;
            obstacleMoveTime += elapsed;
            sceneryMoveTime += elapsed;
            keyLeftTime += elapsed;

            StuntCanvas.screen = 1;
        } else {
            StuntCanvas.screen = savedScreen;
        }
        startLoop();
    }

    /**
     * Only pauses while loading or racing. The intro and an existing pause are left alone, and
     * nothing happens after an out-of-memory stop.
     */
    protected void hideNotify() {
        if (game.outOfMemory) {
            return;
        }
        if (StuntCanvas.screen == 2 || StuntCanvas.screen == 0) {
            return;
        }

        pause();
    }

    /**
     * Stores the game time for resume() and switches to screen 2, which run() sees on its next
     * frame and stops.
     */
    void pause() {
        savedScreen = StuntCanvas.screen;
        this.pauseTime = roundTime;
        StuntCanvas.screen = 2;
    }

    protected void showNotify() {
    }

    /**
     * Releases are recorded on any screen and advance the key ring. FIRE releases count as code 0
     * even though presses of FIRE in a race are not mapped.
     */
    protected void keyReleased(final int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                handleKey(1, false);
                break;
            case LEFT:
                handleKey(3, false);
                break;
            case RIGHT:
                handleKey(4, false);
                break;
            case DOWN:
                handleKey(2, false);
                break;
            case FIRE:
                handleKey(0, false);
                break;
        }
    }

    /**
     * On the intro, keyCode -6 or FIRE starts a round that keeps stage progress and opens a 12 s
     * gap. During a race the directions feed handleKey.
     */
    protected void keyPressed(final int keyCode) {
        if (StuntCanvas.screen == 0) {
            if (keyCode == -6 || getGameAction(keyCode) == FIRE) {
                startRound(false);
                StuntCanvas.screen = 1;
                roundStartTime = roundTime;
                betweenObstacles = true;
            }
        } else if (StuntCanvas.screen == 1) {
            switch (keyCode) {
                case -7:	// right soft key
                case KEY_NUM0:
                    pause();
                    return;
            }

            switch (getGameAction(keyCode)) {
                case UP:
                    handleKey(1, true);
                    break;
                case LEFT:
                    handleKey(3, true);
                    break;
                case RIGHT:
                    handleKey(4, true);
                    break;
                case DOWN:
                    handleKey(2, true);
                    break;
            }
        }
    }

    /**
     * A press stores its code in the ring, resets the idle count that run() clears the history
     * after, and makes keyHeld one-hot. A release advances the ring slot, wrapping 3 to 0, and
     * clears that key's flag. UP's press and release times drive acceleration and its timeout.
     */
    private void handleKey(final int keyCode, final boolean hold) {
        if (hold) {
            keyHistory[keyIndex] = keyCode;

            keyHeldCount = 0;

            for (int k = 0; k < keyHeld.length; k++) {
                if (k == keyCode) {
                    keyHeld[k] = 1;
                } else {
                    keyHeld[k] = 0;
                }
            }

            if (keyCode == 1) {
                keyTime = roundTime;
            }
        } else {
            keyIndex++;
            if (keyIndex > 3) {
                keyIndex = 0;
            }

            keyHeld[keyCode] = 0;

            if (keyCode == 1) {
                keyLeftTime = roundTime;
            }
        }
    }

    /**
     * Moves and draws the obstacle, handles gaps, and ends the stage. It returns true when
     * paintAwards should be skipped.
     */
    private boolean updateGame() {
        if (gameOver || stagePassed || stageFailed) {
            return true;
        }

        // After maxRounds obstacles (career only, since a quick race never counts rounds), waits 5
        // s. At or above the stageInfo target, stageIndex advances and the round ends through
        // stagePassed, or through gameOver after stage index 5. Below the target it ends through
        // stageFailed. score is banked into totalScore only on success.
        if (round == maxRounds) {

            if (endDelayStarted) {
                if ((roundTime - timedRoundStartTime) < 5000) {
                    return true;
                }

                stageCleared = false;

                if (score >= StuntCanvas.stageInfo[stageIndex][0]) {
                    if (stageIndex < 5) {
                        stageIndex++;
                    } else {
                        stageCleared = true;
                    }

                    totalScore += score;
                    score = 0;

                    if (stageCleared) {
                        game.awardsUnlocked = true;
                        roundOver = gameOver = true;
                    } else {
                        roundOver = stagePassed = true;
                    }
                } else {
                    roundOver = stageFailed = true;
                }

                return true;

            } else {
                endDelayStarted = true;
                timedRoundStartTime = roundTime;
                return true;
            }
        }

        if (betweenObstacles) {
            // For 12 s after the gap starts, no obstacle exists. When the gap ends, the hit from
            // the previous obstacle is forgotten.
            if ((roundTime - roundStartTime) < 12000) {
                return game.game.quickRace ? raceEnding : false;
            } else {
                hitObstacle = false;
                betweenObstacles = false;
            }
        }

        // Hides the paintAwards arrow while the obstacle is on the way.
        stuntX = 65535;
        final int obstacleImg = obstacle[0] + 9;

        // Moves at the same rate as the scenery, and also stops during a crash.
        if ((roundTime - obstacleMoveTime) > 50) {
            if (stuntMode != STUNT_CRASH) {
                obstacle[3] = XBikeStunts.fixedAdd(obstacle[3], XBikeStunts.fixedDivide((leanLevel / 2) << 16, 131072));
            }
            obstacleMoveTime = roundTime;
        }

        // The obstacle is replaced at depth -17, just after it becomes collidable at -22 in
        // drawObstacle. Both limits stay below -11, where the projection divisor would be
        // zero.
        if ((obstacle[3] >> 16) + startDepth >= -17) {

            this.stunt = false;

            randomizeTrack();

            this.roundEnded = false;
            betweenObstacles = true;

            roundStartTime = roundTime;
            if (!game.game.quickRace) {
                // Quick races never increment round, so they never reach the stage-end check and
                // end only through raceEnding.
                round++;
            }

        } else {
            drawObstacle(-obstacle[1], obstacle[3], obstacleImg);
        }

        return game.game.quickRace ? raceEnding : false;
    }

    /**
     * checkStuntResult runs first, so this frame's input can change mode before drawing. A
     * collision from the previous frame then forces a crash unless the rider is in AUTO, where it
     * is ignored. The mode's case then updates speed, timers and pose, and draws the rider.
     */
    private void updateRider() {
        boolean trickDone = false;

        checkStuntResult();

        if (collided) {
            if (stuntMode != STUNT_AUTO) {
                StuntCanvas.stuntMode = STUNT_CRASH;
                stuntEffectEnabled = false;
                trickUsed = false;
                resetTimers();
            }
            collided = false;
        }

        // steerDirection is only non-zero in AUTO or ACCELERATE, and it draws the leaning frame (4
        // or 5 of image 4's six) in place of those modes' own frame.
        if (steerDirection > 0) {
            final int bmxH = (game.getFrameHeight(4) / 6);
            riderWidth = game.getFrameWidth(4);
            riderHeight = bmxH;
            bikeY = 208 - bmxH - 2;

            game.drawFrame(dg, 4, 3 + steerDirection, 6, riderX - (riderWidth >> 1), bikeY);
        }

        switch (StuntCanvas.stuntMode) {
            case STUNT_AUTO: {
                jumpFrame = 0;
                falling = false;

                final int bmxH = (game.getFrameHeight(4) / 6);

                riderWidth = game.getFrameWidth(4);
                riderHeight = bmxH;

                bikeY = 208 - bmxH - 2;

                // decrease speed
                if ((roundTime - speedTime) > 1000) {
                    // speedTime only moves while leanLevel is above 2. At the floor, stuntTimer
                    // therefore drops by one every frame once 1 s has passed.
                    if (leanLevel > 2) {
                        speedTime = roundTime;
                        leanLevel--;
                    }
                    if (stuntTimer > 1) {
                        stuntTimer--;
                    }
                }

                if ((roundTime - lastFrameTime) > 250) {
                    animPhase = (animPhase + 1) % 4;
                    lastFrameTime = roundTime;
                }

                if (steerDirection == 0) {
                    game.drawFrame(dg, 4, animPhase % 4, 6, riderX - (riderWidth >> 1), bikeY);
                }
            }
            break;

            case STUNT_ACCELERATE: {
                jumpFrame = 0;
                falling = false;

                final int bmxH = (game.getFrameHeight(4) / 6);

                riderWidth = game.getFrameWidth(4);
                riderHeight = bmxH;

                bikeY = 208 - bmxH - 2;

                // increase speed
                if ((roundTime - speedTime) > 500) {
                    if (leanLevel < 10) {
                        speedTime = roundTime;
                        leanLevel++;
                    }
                    if (stuntTimer < 32) {
                        stuntTimer++;
                    }
                }

                // Pedalling speeds up with leanLevel: 250/(leanLevel/2) ms per frame, for example
                // 83 ms at 6 and 50 ms at 10.
                int partialDelay = 250;
                if (leanLevel > 2) {
                    partialDelay = 250 / (leanLevel / 2);
                }

                if ((roundTime - lastFrameTime) > partialDelay) {
                    animPhase = (animPhase + 1) % 4;
                    lastFrameTime = roundTime;
                }

                if (steerDirection == 0) {
                    game.drawFrame(dg, 4, animPhase % 4, 6, riderX - (riderWidth >> 1), bikeY);
                }
            }
            break;

            // A crash bleeds speed (3 every 250 ms while above 3) and stuntTimer (3 per frame
            // while above 3). It plays seven 300 ms phases: 0..3 from image 2, then 4..6 from
            // image 3.
            case STUNT_CRASH: {
                overObstacle = false;
                stuntEffectEnabled = false;

                if (stuntTimer > 3) {
                    stuntTimer -= 3;
                }

                if ((roundTime - speedTime) > 250 && leanLevel > 3) {
                    speedTime = roundTime;
                    leanLevel -= 3;
                }

                if ((roundTime - lastFrameTime) > 300) {
                    animPhase = (animPhase + 1) % 7;
                    lastFrameTime = roundTime;
                }

                if (animPhase < 4) {
                    final int r = game.getFrameHeight(2) >> 2;
                    game.drawFrame(dg, 2, animPhase, 4, riderX - game.getFrameWidth(2) / 2, 208 - r - 2);
                    break;
                }

                final int r = game.getFrameHeight(3) / 3;
                game.drawFrame(dg, 3, animPhase - 4, 3, riderX - game.getFrameWidth(3) / 2, 208 - r - 2);

                // Phase 6 is drawn for one frame, then the rider goes back to AUTO. In a quick
                // race, a crash starts the 3 s race end.
                if (animPhase == 6) {
                    animPhase = 0;
                    StuntCanvas.stuntMode = STUNT_AUTO;
                    collided = false;
                    crashing = false;
                    if (game.game.quickRace) {
                        System.out.println("player crashed so exit stunt awards");
                        raceEnding = true;
                        raceEndingTime = System.currentTimeMillis();
                    }
                }
            }
            break;

            case STUNT_JUMP: {
                final int bikeFrameHeight = game.getFrameHeight(0) / 3;
                riderWidth = game.getFrameWidth(0);
                riderHeight = bikeFrameHeight;

                // Every 100 ms the pose rises 0 to 2 while ascending, then falls back. Reaching 0
                // while falling lands the rider in ACCELERATE.
                if ((roundTime - lastFrameTime) > 100) {
                    lastFrameTime = roundTime;

                    if (falling) {
                        if (jumpFrame > 0) {
                            jumpFrame--;
                        } else {
                            // Landing sets keyLeftTime 1 s ahead, so the fall back to AUTO comes 3
                            // s after landing.
                            keyLeftTime = roundTime + 1000;
                            StuntCanvas.stuntMode = STUNT_ACCELERATE;
                            jumpFrame = 0;
                            falling = false;
                            overObstacle = false;
                            trickUsed = false;
                        }
                    } else {
                        if (jumpFrame < 2) {
                            jumpFrame++;
                            if (jumpFrame == 2) {
                                trickFrameTime = roundTime;
                            }
                        }
                    }
                }

                // Height above the ground is the frame height plus 34 (2228224 in 16.16) times the
                // table entry shifted into 16.16.
                final int partialHeight = bikeFrameHeight + XBikeStunts.fixedToInt(XBikeStunts.fixedMultiply(2228224, game.tabData[0][landingTimer] << 10));

                // landingTimer rises 3 per frame, reaching 63 after 21 frames. There the descent
                // starts, and a trick still running (stuntResult not 0) becomes a crash, so tricks
                // must finish before this point.
                if (landingTimer < 63) {
                    landingTimer += 3;
                    if (landingTimer > 63) {
                        landingTimer = 63;
                    }
                } else {
                    falling = true;

                    if (StuntCanvas.stuntResult != 0) {
                        StuntCanvas.stuntMode = STUNT_CRASH;
                        StuntCanvas.stuntResult = 0;
                        trickUsed = false;
                        stuntEffectEnabled = false;
                        resetTimers();
                    }
                }
                bikeY = 208 - partialHeight - 2;

                // Tricks only animate at the top pose. Each stuntResult draws its own image,
                // counting blinkCounter up to its limit and back to 0, which ends the trick.
                if (jumpFrame == 2) {
                    showJumpFrame = false;

                    switch (StuntCanvas.stuntResult) {
                        case 4:
                            if ((roundTime - trickFrameTime) > 100) {
                                trickFrameTime = roundTime;

                                if (trickReversing) {
                                    if (blinkCounter > 0) {
                                        blinkCounter--;
                                    } else {
                                        trickDone = true;
                                    }
                                } else if (blinkCounter < 2) {
                                    blinkCounter++;
                                } else {
                                    trickReversing = true;
                                }
                            }

                            game.drawFrame(dg, 6, blinkCounter, 3, riderX - game.getFrameWidth(6) / 2, bikeY);

                            break;

                        case 5:
                            if ((roundTime - trickFrameTime) > 100) {
                                trickFrameTime = roundTime;

                                if (trickReversing) {
                                    if (blinkCounter > 0) {
                                        blinkCounter--;
                                    } else {
                                        trickDone = true;
                                    }
                                } else if (blinkCounter < 2) {
                                    blinkCounter++;
                                } else {
                                    trickReversing = true;
                                }
                            }

                            game.drawFrame(dg, 7, blinkCounter, 3, riderX - game.getFrameWidth(7) / 2, bikeY);

                            break;

                        case 6:
                            if ((roundTime - trickFrameTime) > 100) {
                                trickFrameTime = roundTime;

                                if (trickReversing) {
                                    if (blinkCounter > 0) {
                                        blinkCounter--;
                                    } else {
                                        trickDone = true;
                                    }
                                } else if (blinkCounter < 2) {
                                    blinkCounter++;
                                } else {
                                    trickReversing = true;
                                }
                            }

                            game.drawFrame(dg, 1, blinkCounter, 3, riderX - game.getFrameWidth(1) / 2, bikeY);

                            break;

                        // The TABLETOP animation counts 0..3 in 80 ms steps and shows frames 0..1
                        // through blinkCounter >> 1.
                        case 7:
                            if ((roundTime - trickFrameTime) > 80) {
                                trickFrameTime = roundTime;

                                if (trickReversing) {
                                    if (blinkCounter > 0) {
                                        blinkCounter--;
                                    } else {
                                        trickDone = true;
                                    }
                                } else if (blinkCounter < 3) {
                                    blinkCounter++;
                                } else {
                                    trickReversing = true;
                                }
                            }

                            game.drawFrame(dg, 9, blinkCounter >> 1, 2, riderX - game.getFrameWidth(9) / 2, bikeY);

                            break;

                        case 8:
                            if ((roundTime - trickFrameTime) > 100) {
                                trickFrameTime = roundTime;

                                if (trickReversing) {
                                    if (blinkCounter > 0) {
                                        blinkCounter--;
                                    } else {
                                        trickDone = true;
                                    }
                                } else if (blinkCounter < 2) {
                                    blinkCounter++;
                                } else {
                                    trickReversing = true;
                                }
                            }

                            game.drawFrame(dg, 8, blinkCounter, 3, riderX - game.getFrameWidth(8) / 2, bikeY);

                            break;

                        case 9:
                            if ((roundTime - trickFrameTime) > 100) {
                                trickFrameTime = roundTime;

                                if (trickReversing) {
                                    if (blinkCounter > 0) {
                                        blinkCounter--;
                                    } else {
                                        trickDone = true;
                                    }
                                } else if (blinkCounter < 2) {
                                    blinkCounter++;
                                } else {
                                    trickReversing = true;
                                }
                            }

                            game.drawFrame(dg, 5, blinkCounter, 3, riderX - game.getFrameWidth(5) / 2, bikeY);

                            break;

                        // The TOBOGGAN animation counts 0..3 in 50 ms steps, using the same
                        // halving as case 7.
                        case 10:
                            if ((roundTime - trickFrameTime) > 50) {
                                trickFrameTime = roundTime;

                                if (trickReversing) {
                                    if (blinkCounter > 0) {
                                        blinkCounter--;
                                    } else {
                                        trickDone = true;
                                    }
                                } else if (blinkCounter < 3) {
                                    blinkCounter++;
                                } else {
                                    trickReversing = true;
                                }
                            }

                            game.drawFrame(dg, 10, blinkCounter >> 1, 2, riderX - game.getFrameWidth(10) / 2, bikeY);

                            break;

                        // A stuntResult with no animation shows the plain jump pose and is reset.
                        default:
                            showJumpFrame = true;
                            StuntCanvas.stuntResult = 0;
                            break;
                    }
                }

                if (showJumpFrame) {
                    game.drawFrame(dg, 0, jumpFrame, 3, riderX - (riderWidth >> 1), bikeY);
                }

                if (trickDone) {
                    showJumpFrame = true;

                    // A trick finished over a BUNNYHOP obstacle, which demands no trick, cancels
                    // the award and the over-obstacle state.
                    if (stuntIndex == 3 && StuntCanvas.stuntResult != 0) {
                        stuntEffectEnabled = false;
                        overObstacle = false;
                    }

                    StuntCanvas.stuntResult = 0;
                }
                break;
            }
        }
    }

    /**
     * Matches the key ring against trick sequences, then handles acceleration, jump start and
     * steering for this frame. Sequences are matched while the last key of the sequence is still
     * held, because the newest code sits at keyIndex until its release.
     */
    private void checkStuntResult() {

        boolean trickFound = false, comboReady = true;
        int lastKey = 0, combo2 = 0, combo3 = 0, combo4 = 0;

        if (stuntTimer != 1) {
            // pack the most recent keys, newest in the lowest byte
            switch (keyIndex) {
                case 0:
                    // For example, with keyIndex 0, history [1,-1,2,4] in press order 2,4,1 gives
                    // combo3 = 1 | 4<<8 | 2<<16 = 132097, so stuntResult becomes 7.
                    combo4 = keyHistory[0] & 255 | (keyHistory[3] & 255) << 8 | (keyHistory[2] & 255) << 16 | (keyHistory[1] & 255) << 24;
                    combo3 = keyHistory[0] & 255 | (keyHistory[3] & 255) << 8 | (keyHistory[2] & 255) << 16;
                    combo2 = keyHistory[0] & 255 | (keyHistory[3] & 255) << 8;
                    lastKey = keyHistory[0] & 255;
                    break;

                case 1:
                    combo4 = keyHistory[1] & 255 | (keyHistory[0] & 255) << 8 | (keyHistory[3] & 255) << 16 | (keyHistory[2] & 255) << 24;
                    combo3 = keyHistory[1] & 255 | (keyHistory[0] & 255) << 8 | (keyHistory[3] & 255) << 16;
                    combo2 = keyHistory[1] & 255 | (keyHistory[0] & 255) << 8;
                    lastKey = keyHistory[1] & 255;
                    break;

                case 2:
                    combo4 = keyHistory[2] & 255 | (keyHistory[1] & 255) << 8 | (keyHistory[0] & 255) << 16 | (keyHistory[3] & 255) << 24;
                    combo3 = keyHistory[2] & 255 | (keyHistory[1] & 255) << 8 | (keyHistory[0] & 255) << 16;
                    combo2 = keyHistory[2] & 255 | (keyHistory[1] & 255) << 8;
                    lastKey = keyHistory[2] & 255;
                    break;

                case 3:
                    combo4 = keyHistory[3] & 255 | (keyHistory[2] & 255) << 8 | (keyHistory[1] & 255) << 16 | (keyHistory[0] & 255) << 24;
                    combo3 = keyHistory[3] & 255 | (keyHistory[2] & 255) << 8 | (keyHistory[1] & 255) << 16;
                    combo2 = keyHistory[3] & 255 | (keyHistory[2] & 255) << 8;
                    lastKey = keyHistory[3] & 255;
                    break;
            }
        } else {
            comboReady = false;
        }

        // In AUTO or ACCELERATE, holding UP for more than 500 ms accelerates (not on a collision
        // frame), and 2 s after keyLeftTime without UP the rider coasts.
        if (StuntCanvas.stuntMode == STUNT_AUTO || StuntCanvas.stuntMode == STUNT_ACCELERATE) {
            if (keyHeld[1] != 0) {
                if ((roundTime - keyTime) > 500 && !collided) {
                    StuntCanvas.stuntMode = STUNT_ACCELERATE;
                    StuntCanvas.stuntResult = 0;
                }
            } else {
                if ((roundTime - keyLeftTime) > 2000) {
                    StuntCanvas.stuntMode = STUNT_AUTO;
                    StuntCanvas.stuntResult = 0;
                }
            }
        }

        if (keyHeld[2] != 0) {
            comboStarted = true;
        }

        if (comboReady) {
            // DOWN as the newest press starts a jump when the rider is on the ground. It resets
            // the jump pose, the trick animation and the height index.
            switch (lastKey) {
                case 2:
                    keyLeftTime = roundTime;
                    if (jumpFrame == 0 && !falling) {
                        StuntCanvas.stuntMode = STUNT_JUMP;
                        StuntCanvas.stuntResult = 0;
                        animPhase = 0;
                        falling = false;
                        jumpFrame = 0;
                        showJumpFrame = true;
                        blinkCounter = 0;
                        trickReversing = false;
                        landingTimer = 0;
                    }
                    break;
            }

            // The four-key sequences are tried first, so 2,1,4,4 and 2,3,4,1 win over their
            // shorter openings.
            switch (combo4) {
                case 33620996:
                    keyLeftTime = roundTime;
                    StuntCanvas.stuntResult = 4;
                    trickFound = true;
                    break;
                case 33752065:
                    keyLeftTime = roundTime;
                    StuntCanvas.stuntResult = 5;
                    trickFound = true;
                    break;
                default:
                    break;
            }

            if (!trickFound) {
                switch (combo3) {
                    case 131844:
                        keyLeftTime = roundTime;
                        trickPending = true;
                        pendingTrick = 9;
                        pendingTime = roundTime;
                        break;
                    case 132097:
                        keyLeftTime = roundTime;
                        StuntCanvas.stuntResult = 7;
                        trickFound = true;
                        break;
                    case 132099:
                        keyLeftTime = roundTime;
                        StuntCanvas.stuntResult = 8;
                        trickFound = true;
                        break;
                    case 132100:
                        keyLeftTime = roundTime;
                        StuntCanvas.stuntResult = 6;
                        trickFound = true;
                        break;
                    default:
                        break;
                }

                switch (combo2) {
                    case 513:
                        keyLeftTime = roundTime;
                        trickPending = true;
                        pendingTrick = 10;
                        pendingTime = roundTime;
                        break;
                }
            }
        }

        // A committed match empties the ring and stops the history from persisting until DOWN is
        // held again, so the same sequence is not matched on the next frame.
        if (trickFound) {
            comboStarted = false;
            for (int i = 0; i < keyHistory.length; i++) {
                keyHistory[i] = -1;
            }
        }

        // Steering moves 3 pixels per frame and stops 3 pixels short of leaving the 0..176 range.
        steerDirection = 0;

        if (StuntCanvas.stuntMode == STUNT_ACCELERATE || StuntCanvas.stuntMode == STUNT_AUTO) {
            if (keyHeld[4] != 0) {
                if ((riderX + (game.getFrameWidth(4) / 2) + 3) < 176) {
                    riderX += 3;
                    steerDirection = 1;
                }
            } else {
                if (keyHeld[3] != 0) {
                    if ((riderX - (game.getFrameWidth(4) / 2) - 3) > 0) {
                        riderX -= 3;
                        steerDirection = 2;
                    }
                }
            }
        }
    }

    /**
     * Tests the rider box against the obstacle box and sorts the result into a hit, riding over
     * the obstacle, or beside it. The rider box is shrunk to 70% in both directions and centred.
     * The obstacle box is shrunk only in height (45875 is 0.7 in 16.16). For example, a 40-wide
     * rider tests as 28 wide, inset by 6.
     */
    private void checkCollision() {
        // check for collision using 70% sized boxes
        boolean collision = true, verticalOverlap = true, rightOverlap = true, leftOverlap = true;

        final int obstacleWidth = obstacleW;

        final int riderBoxWidth = XBikeStunts.fixedToInt(XBikeStunts.fixedMultiply(XBikeStunts.intToFixed(riderWidth), 45875));
        final int obstacleBoxHeight = XBikeStunts.fixedToInt(XBikeStunts.fixedMultiply(XBikeStunts.intToFixed(obstacleH), 45875));
        final int riderBoxHeight = XBikeStunts.fixedToInt(XBikeStunts.fixedMultiply(XBikeStunts.intToFixed(riderHeight), 45875));

        final int riderInsetX = (riderWidth - riderBoxWidth) >> 1;
        final int obstacleInsetY = (obstacleH - obstacleBoxHeight) >> 1;
        final int riderInsetY = (riderHeight - riderBoxHeight) >> 1;

        final int obstacleLeft = obstacleX;
        final int riderLeft = riderX - riderWidth / 2 + riderInsetX;
        final int obstacleRight = obstacleLeft + obstacleWidth;
        final int riderRight = riderLeft + riderBoxWidth;
        final int obstacleTop = obstacleY + obstacleInsetY;
        final int riderTop = bikeY + riderInsetY;
        final int obstacleBottom = obstacleTop + obstacleBoxHeight;
        final int riderBottom = riderTop + riderBoxHeight;

        // An obstacle entirely above the rider's top only rules out a hit. It does not count as
        // the rider being over it.
        if (obstacleBottom < riderTop) {
            collision = false;
        }

        if (obstacleTop > riderBottom) {
            collision = verticalOverlap = false;
        }

        if (obstacleRight < riderLeft) {
            collision = rightOverlap = false;
        }

        if (obstacleLeft > riderRight) {
            collision = leftOverlap = false;
        }

        // A hit flags the crash for the next frame and voids this obstacle's award.
        if (collision) {
            collided = true;
            stuntEffectEnabled = false;
            hitObstacle = true;
        } else if (!verticalOverlap && leftOverlap && rightOverlap) {
            if (!hitObstacle) {
                overObstacle = true;
            }
        } else {
            // Any other miss, such as riding beside the obstacle, disarms a pending award.
            stuntEffectEnabled = false;
        }
    }

    /**
     * Arms the award while the rider is over the obstacle and pays it once overObstacle is
     * cleared. Because this runs early in drawGame, it works on the previous frame's state.
     */
    private void addScore() {
        if (overObstacle) {
            // BUNNYHOP (index 3) needs a jump with no trick, and any trick blocks it until
            // landing.
            if (stuntIndex == 3) {
                if (StuntCanvas.stuntResult == 0) {
                    if (StuntCanvas.stuntMode == STUNT_JUMP && !trickUsed) {
                        stuntEffectEnabled = true;
                    }
                } else {
                    stuntEffectEnabled = false;
                    trickUsed = true;
                }
            } else {
                // Other stunts arm only while the matching trick is still animating over the
                // obstacle, since stuntResult returns to 0 when it ends.
                if (StuntCanvas.stuntResult == stuntIndex) {
                    stuntEffectEnabled = true;
                }
            }

            if (StuntCanvas.stuntMode == STUNT_CRASH) {
                stuntEffectEnabled = false;
            }
        } else if (stuntEffectEnabled && !hitObstacle) {
            // Paid once, after landing. awardToggle is set so the next quick-race gap continues.
            stuntEffectEnabled = false;
            score += 100;
            hitObstacle = false;
            awardToggle = true;
        }
    }

    /**
     * Draws the animated background overlay. Its frame advances faster with speed and freezes
     * during a crash.
     */
    private void showAnimation(final int background) {

        // The interval is 150/(leanLevel/2) ms: 150 at leanLevel 2 or 3, 30 at 10. At 30 it is
        // shorter than a 50 ms frame, so the overlay changes every frame.
        int interval = 150;
        if (leanLevel > 2) {
            interval /= (leanLevel / 2);
        }

        if ((roundTime - overlayTime) > interval) {
            overlayTime = roundTime;
            if (StuntCanvas.stuntMode != STUNT_CRASH) {
                overlayFrame = (overlayFrame + 1) % 5;
            }
        }

        game.drawOverlay(g, background, overlayFrame);
    }

}
