/*
 * Opens HELP from the start menu with two RIGHT presses and fire, then checks that holding DOWN
 * scrolls the text to a negative offset, that a release stops it, that holding UP brings it back
 * to 0 and keeps it there, and that fire returns to the start menu with the cursor still on HELP,
 * entry 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: HELP shows the help text, scrolls while UP or DOWN is held, and fire returns. */
public class HelpTest {

    @Test
    public void helpScrollsWhileAKeyIsHeldAndReturnsToItsEntry() throws Exception {
        Game.start();
        Game.key(Game.RIGHT, Game.RIGHT, Game.FIRE);
        assertEquals(2, Game.state());
        // awaitShown clears the captured lines before it waits, so these lines must be drawn again
        // after the key presses.
        Game.awaitShown("Eeach year the X-Bike", "Controls", "2 - UP - accelerate", "8 - DOWN - jump");

        Game.press(Game.screen, Game.DOWN);
        Game.await("the text scrolls down", new Game.Check() {
            public boolean ok() throws Exception {
                return scroll() <= -30;
            }
        }, 5000);
        Game.release(Game.screen, Game.DOWN);
        int stopped = scroll();
        Thread.sleep(300);
        // The third argument is a tolerance of 10, so a little movement after the release still
        // passes.
        assertEquals("a release stops scrolling", stopped, scroll(), 10);
        Game.press(Game.screen, Game.UP);
        Game.await("the text scrolls back to the top", new Game.Check() {
            public boolean ok() throws Exception {
                return scroll() == 0;
            }
        }, 5000);
        Thread.sleep(200);
        assertEquals("it stops at the top", 0, scroll());
        Game.release(Game.screen, Game.UP);

        Game.key(Game.FIRE);
        assertEquals(0, Game.state());
        assertEquals(2, Game.cursor());
        assertTrue(stopped < 0);
    }

    /**
     * scrollOffset is private, so it is read through reflection; 0 is the top and scrolling down
     * makes it negative.
     */
    private static int scroll() throws Exception {
        return ((Integer) Game.get(Game.screen, "scrollOffset")).intValue();
    }
}
