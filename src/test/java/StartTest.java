/*
 * Starts the MIDlet and checks the start menu: state 0 with the cursor on TRACK RACE, and the
 * default table of ten names with scores from 10000 down by 1000.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the host starts the MIDlet, which loads and shows the start menu. */
public class StartTest {

    @Test
    public void startReachesTheStartMenuWithTheDefaultHighScores() throws Exception {
        Game.start();
        assertEquals(0, Game.state());
        assertEquals(0, Game.cursor());
        Game.awaitShown("<TRACK RACE>");
        assertArrayEquals(new String[] {"PHL", "AME", "XND", "JAR", "JAD", "AMI", "AAA", "NET", "SEN", "JOL"},
                Game.midlet.highScoreNames);
        assertArrayEquals(new int[] {10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000},
                Game.midlet.highScores);
    }
}
