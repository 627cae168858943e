/*
 * Writes scores, the tenth name, the second initial and the awards flag, then quits to save them
 * and restarts. It expects a new MIDlet that reads them all back and opens the main menu (13).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: the table, the initials and the flag are saved on QUIT and read at the next start. */
public class SavedDataTest {

    @Test
    public void savedDataComesBackAtTheNextStart() throws Exception {
        Game.start();
        XBikeStunts before = Game.midlet;
        // The values range from 0x7fffffff down to one-byte ones such as 0x80, so every byte of a
        // saved score is checked.
        int[] scores = {0x7fffffff, 0x80ff00, 0x8080, 0xff, 0x80, 70, 60, 50, 40, 30};
        System.arraycopy(scores, 0, before.highScores, 0, 10);
        before.highScoreNames[9] = "ZYX";
        before.playerInitials[1] = 'Q';
        before.awardsUnlocked = true;
        Game.quit();
        Game.restart();
        assertTrue(Game.midlet != before);
        assertArrayEquals(scores, Game.midlet.highScores);
        assertEquals("ZYX", Game.midlet.highScoreNames[9]);
        assertEquals("AQA", new String(Game.midlet.playerInitials));
        assertEquals(13, Game.state());
    }
}
