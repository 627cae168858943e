import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 7: the pause menu, RESUME, HELP from it, and END GAME back to the start menu; a paused MIDlet rides on. */
public class PauseTest {

    @Test
    public void pauseResumesWhereItStoppedAndEndGameReturnsToTheMenu() throws Exception {
        Game.start();
        final StuntCanvas race = Game.startRace();
        Game.ride();
        Thread.sleep(500);

        Game.press(race, 48);
        Game.awaitState(4);
        assertEquals(2, StuntCanvas.screen);
        Game.awaitShown("<RESUME>");
        long riding = race.roundTime - race.roundStartTime;
        Thread.sleep(1000);
        Game.key(Game.FIRE);                          // RESUME
        Game.awaitRace(1);
        Thread.sleep(200);
        assertTrue("the ride goes on from the pause", race.roundTime - race.roundStartTime - riding < 800);

        MIDletAccess platform = MIDletBridge.getMIDletAccess(Game.midlet);
        platform.pauseApp();                          // as the window does when it is minimised
        platform.startApp();                          // and restored
        assertSame(Game.screen, Game.midlet.game);
        Game.awaitRace(1);

        Game.midlet.display.setCurrent(new Form("call"));   // the race screen is hidden
        Game.awaitState(4);
        Game.key(Game.RIGHT, Game.FIRE);              // HELP
        assertEquals(2, Game.state());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(4, Game.state());
        assertEquals(1, Game.cursor());

        Game.key(Game.RIGHT);
        Game.awaitShown("<END GAME>");
        ShownMidlet.lines.clear();
        Game.key(Game.FIRE);
        Game.awaitState(0);
        assertTrue(ShownMidlet.lines.contains("Loading..."));
        assertEquals(0, Game.cursor());
    }
}
