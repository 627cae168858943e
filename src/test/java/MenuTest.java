/*
 * Walks the start menu's four entries to the right and back round to 0, and checks that UP and
 * DOWN wrap the same way and that the right soft key and key code 49 change nothing. It then sets
 * the awards flag, quits and restarts. This reaches the main menu (13), whose cursor starts at -1
 * on STUNT AWARDS and wraps between -1 and 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the start menu and, once the saved flag is set, the main menu; both wrap. */
public class MenuTest {

    @Test
    public void menusWrapAndTheFlagOpensTheMainMenuOnStuntAwards() throws Exception {
        Game.start();
        String[] entries = {"<TRACK RACE>", "<HIGHSCORE>", "<HELP>", "<QUIT>"};
        for (int i = 0; i < 4; i++) {
            assertEquals(i, Game.cursor());
            Game.awaitShown(entries[i]);
            Game.key(Game.RIGHT);
        }
        assertEquals(0, Game.cursor());
        Game.key(Game.UP);
        assertEquals(3, Game.cursor());
        Game.key(Game.DOWN);
        assertEquals(0, Game.cursor());
        Game.key(Game.SOFT_RIGHT, 49);   // keys with no action here change nothing
        assertEquals(0, Game.state());
        assertEquals(0, Game.cursor());

        // Quitting saves the flag and the restart reads it back, so the next start opens the main
        // menu.
        Game.midlet.awardsUnlocked = true;
        Game.quit();
        Game.restart();
        assertEquals(13, Game.state());
        assertEquals(-1, Game.cursor());
        Game.awaitShown("<STUNT AWARDS>");
        Game.key(Game.LEFT);
        assertEquals(3, Game.cursor());
        Game.key(Game.RIGHT);
        assertEquals(-1, Game.cursor());
        // From -1, two DOWN presses reach 1, and fire there opens HIGHSCORE.
        Game.key(Game.DOWN, Game.DOWN);
        assertEquals(1, Game.cursor());
        Game.key(Game.FIRE);
        assertEquals("the second entry is HIGHSCORE", 1, Game.state());
    }
}
