/*
 * Checks the game's rules by calling its methods directly, mostly through reflection, on the
 * running MIDlet's screen or on new StuntCanvas objects: high-score insertion, rating thresholds,
 * stunt combos and their timing, obstacle scoring, stage results and the fixed-point helpers. New
 * canvases share static fields such as screen, stuntMode and stuntResult with the live race, so
 * each helper sets these first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, called on the game's own objects beside the running MIDlet. */
public class RulesTest {

    /**
     * Runs once for the class, so every test has the MIDlet and its GameScreen.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    /**
     * Writes the initials and the screen's private score, then returns what insertScore reports,
     * which is true when the score enters the table.
     */
    private static boolean insert(String initials, int score) throws Exception {
        initials.getChars(0, 3, Game.midlet.playerInitials, 0);
        Game.set(Game.screen, "score", Integer.valueOf(score));
        return ((Boolean) Game.call(Game.screen, "insertScore")).booleanValue();
    }

    @Test
    public void insertScoreGoesBelowEqualScoresAndKeepsTheTableForTooLowOnes() throws Exception {
        XBikeStunts m = Game.midlet;
        // These copies let the finally block restore the shared table for the tests that follow.
        int[] scores = (int[]) m.highScores.clone();
        String[] names = (String[]) m.highScoreNames.clone();
        try {
            assertTrue(insert("ABC", 8500));
            // 8500 falls between 9000 and 8000, at index 2, so rank counts from one and is 3.
            assertEquals(3, Game.get(Game.screen, "rank"));
            assertTrue(insert("DEF", 9000));
            assertEquals("placed below the 9000 already there", 3, Game.get(Game.screen, "rank"));
            assertArrayEquals(new String[] {"PHL", "AME", "DEF", "ABC", "XND", "JAR", "JAD", "AMI", "AAA", "NET"},
                    m.highScoreNames);
            assertArrayEquals(new int[] {10000, 9000, 9000, 8500, 8000, 7000, 6000, 5000, 4000, 3000}, m.highScores);

            int[] table = (int[]) m.highScores.clone();
            // A score equal to the tenth entry, 3000, stays out, and no entry moves.
            assertFalse("equal to the tenth", insert("GHI", 3000));
            assertArrayEquals(table, m.highScores);
            assertEquals("NET", m.highScoreNames[9]);
        } finally {
            // Restores the table, because the MIDlet outlives this test.
            System.arraycopy(scores, 0, m.highScores, 0, 10);
            System.arraycopy(names, 0, m.highScoreNames, 0, 10);
        }
    }

    @Test
    public void rankIndexTakesTheFirstThresholdNotBelowTheScore() throws Exception {
        // Each score maps to the index of the first threshold at or above it: 0 and below give 0,
        // 1 to 300 give 1, 301 gives 2, 13100 gives 17, and 13101 goes past it to 18.
        int[] scores = {-5, 0, 1, 300, 301, 1200, 13100, 13101};
        int[] ranks = {0, 0, 1, 1, 2, 3, 17, 18};
        for (int i = 0; i < scores.length; i++) {
            assertEquals("score " + scores[i], ranks[i], Game.call(Game.screen, "rankIndex", Integer.valueOf(scores[i])));
        }
        assertEquals("God like", XBikeStunts.getRatingName(18));
    }

    /** Presses the keys on a new race at a speed above base, each seen by one frame's check. */
    private static StuntCanvas combo(int stuntTimer, int... keys) throws Exception {
        // screen is static, and 1 is riding, so the key handlers act as in a ride.
        StuntCanvas c = new StuntCanvas(Game.midlet);
        StuntCanvas.screen = 1;
        // A stuntTimer of 2 stands for a speed above base; with 1 the last case expects nothing to
        // be read.
        c.stuntTimer = stuntTimer;
        for (int k : keys) {
            c.keyPressed(k);
            // Runs the frame check after each press, before the key is released.
            Game.call(c, "checkStuntResult");
            c.keyReleased(k);
        }
        return c;
    }

    /** One pass of the race loop, 201 ms after the last combo key; it ends without repainting. */
    private static void laterPass(StuntCanvas c) throws Exception {
        // Puts the pass 201 ms after pendingTime, just past the 200 ms wait; roundOver makes run
        // stop after this one pass.
        c.roundTime = c.pendingTime + 201;
        c.roundOver = true;
        c.run();
    }

    @Test
    public void combosGiveTheirStuntsAndLongerOnesWinOverTheDelayedShortOnes() throws Exception {
        int[][] combos = {
            {Game.DOWN, Game.RIGHT, Game.RIGHT}, {Game.DOWN, Game.RIGHT, Game.UP}, {Game.DOWN, Game.RIGHT, Game.LEFT},
            {Game.DOWN, Game.UP, Game.RIGHT, Game.RIGHT}, {Game.DOWN, Game.LEFT, Game.RIGHT, Game.UP}
        };
        // The results follow the combos by index: DOWN RIGHT RIGHT gives 6, and DOWN LEFT RIGHT UP
        // gives 5.
        int[] results = {6, 7, 8, 4, 5};
        for (int i = 0; i < combos.length; i++) {
            StuntCanvas c = combo(2, combos[i]);
            // Right after the keys the rider is jumping; the stunt is only read on the later pass.
            assertEquals(StuntCanvas.STUNT_JUMP, StuntCanvas.stuntMode);
            laterPass(c);
            assertEquals(results[i], StuntCanvas.stuntResult);
        }

        // DOWN UP begins DOWN UP RIGHT RIGHT, so its result 10 waits until 200 ms pass with no
        // further key; DOWN LEFT RIGHT, which begins combo 5, gives 9 the same way.
        StuntCanvas toboggan = combo(2, Game.DOWN, Game.UP);
        assertEquals("not before 200 ms", 0, StuntCanvas.stuntResult);
        laterPass(toboggan);
        assertEquals(10, StuntCanvas.stuntResult);
        StuntCanvas noFoot = combo(2, Game.DOWN, Game.LEFT, Game.RIGHT);
        assertEquals(0, StuntCanvas.stuntResult);
        laterPass(noFoot);
        assertEquals(9, StuntCanvas.stuntResult);

        combo(1, Game.DOWN, Game.RIGHT, Game.UP);
        assertEquals("at base speed nothing is read", 0, StuntCanvas.stuntResult);
        assertEquals(StuntCanvas.STUNT_AUTO, StuntCanvas.stuntMode);
    }

    /** A pass over an obstacle, then the frame after it. */
    private static int cleared(int wanted, int result, int mode) throws Exception {
        // Runs addScore once while over the obstacle and once for the frame after it, then returns
        // the score.
        StuntCanvas c = new StuntCanvas(Game.midlet);
        c.stuntIndex = wanted;
        StuntCanvas.stuntResult = result;
        StuntCanvas.stuntMode = mode;
        c.overObstacle = true;
        Game.call(c, "addScore");
        c.overObstacle = false;
        Game.call(c, "addScore");
        return c.score;
    }

    @Test
    public void anObstacleScoresOnlyWithTheWantedStunt() throws Exception {
        assertEquals(100, cleared(7, 7, StuntCanvas.STUNT_JUMP));
        assertEquals(0, cleared(7, 6, StuntCanvas.STUNT_JUMP));
        // Wanted stunt 3 is the plain jump, so a result of 0 scores while trick 8 does not.
        assertEquals(100, cleared(3, 0, StuntCanvas.STUNT_JUMP));
        assertEquals("a trick instead of the plain jump", 0, cleared(3, 8, StuntCanvas.STUNT_JUMP));
        assertEquals("a crash cancels it", 0, cleared(7, 7, StuntCanvas.STUNT_CRASH));
    }

    /** The end of a stage: its obstacles done and its 5 s over. */
    private static StuntCanvas stageEnd(int stage, int score) throws Exception {
        // round at maxRounds, with the end delay started and roundTime at 5000, stands for a stage
        // whose obstacles are done and whose 5 s are over.
        StuntCanvas c = new StuntCanvas(Game.midlet);
        c.round = c.maxRounds;
        c.endDelayStarted = true;
        c.roundTime = 5000;
        c.stageIndex = stage;
        c.score = score;
        c.totalScore = 1000;
        assertTrue(((Boolean) Game.call(c, "updateGame")).booleanValue());
        return c;
    }

    @Test
    public void stageResultComparesTheScoreWithTheStageTarget() throws Exception {
        // Stage 0's target is 600, so 600 passes: the total becomes 1000 + 600 = 1600, the stage
        // moves to 1 and the score goes back to 0.
        StuntCanvas at = stageEnd(0, 600);
        assertTrue(at.stagePassed && at.roundOver);
        assertEquals(1, at.stageIndex);
        assertEquals(1600, at.totalScore);
        assertEquals(0, at.score);

        StuntCanvas above = stageEnd(3, 1501);
        assertTrue(above.stagePassed);
        assertEquals(4, above.stageIndex);

        // Stage 1's target is 900, so 899 fails, the stage stays at 1 and the total stays at 1000.
        StuntCanvas below = stageEnd(1, 899);
        assertTrue(below.stageFailed && below.roundOver);
        assertFalse(below.stagePassed);
        assertEquals(1, below.stageIndex);
        assertEquals("not banked", 1000, below.totalScore);

        // The flag is cleared first, so the check shows that passing the last stage sets it; it is
        // cleared again afterwards for the shared MIDlet.
        Game.midlet.awardsUnlocked = false;
        StuntCanvas last = stageEnd(5, 2000);
        assertTrue(last.gameOver && last.stageCleared);
        assertEquals(5, last.stageIndex);
        assertEquals(3000, last.totalScore);
        assertTrue("all tracks mastered", Game.midlet.awardsUnlocked);
        Game.midlet.awardsUnlocked = false;

        StuntCanvas early = new StuntCanvas(Game.midlet);
        early.round = early.maxRounds;
        early.endDelayStarted = true;
        // 4999 ms is one short of 5 s, so even a large score does not end the round.
        early.roundTime = 4999;
        early.score = 5000;
        Game.call(early, "updateGame");
        assertFalse("nothing before 5 s", early.roundOver);
    }

    @Test
    public void fixedPointKeepsSignsAndFractionsAndADivisionByZeroGivesZero() {
        // Values carry 16 fraction bits, so -98304 is -1.5 and 131072 is 2.
        assertEquals(-3 << 16, XBikeStunts.intToFixed(-3));
        assertEquals("-1.5 rounds down", -2, XBikeStunts.fixedToInt(-98304));
        assertEquals(-196608, XBikeStunts.fixedMultiply(-98304, 131072));
        // (100 << 16) squared needs 48 bits before the shift, more than an int holds.
        assertEquals("no overflow before the shift", 10000 << 16, XBikeStunts.fixedMultiply(100 << 16, 100 << 16));
        assertEquals(-98304, XBikeStunts.fixedDivide(-3 << 16, 2 << 16));
        // -1 divided by -4 is 0.25, which is 16384.
        assertEquals(16384, XBikeStunts.fixedDivide(-65536, -262144));
        // A zero divisor gives 0 rather than an exception.
        assertEquals(0, XBikeStunts.fixedDivide(5 << 16, 0));
    }
}
