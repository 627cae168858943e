/*
 * Quits from the start menu, then checks that the static instance and the game screen are cleared,
 * that the emulator no longer runs this MIDlet, and that the store holds four records with the
 * initials in the first three bytes of record 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12: QUIT saves and ends the MIDlet. */
public class QuitTest {

    @Test
    public void quitSavesAndEndsTheMidlet() throws Exception {
        Game.start();
        XBikeStunts midlet = Game.midlet;
        Game.quit();
        assertNull(XBikeStunts.instance);
        assertNull(midlet.game);
        assertTrue("the host is back at its launcher", MIDletBridge.getCurrentMIDlet() != midlet);
        RecordStore store = RecordStore.openRecordStore("XBikeStunts", false);
        assertEquals(4, store.getNumRecords());
        assertEquals("PHL", new String(store.getRecord(2), 0, 3));
        store.closeRecordStore();
    }
}
