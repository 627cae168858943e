/*
 * Rides all six stages with maxRounds at 0, so each ends after its timed delay, and sets the score
 * to each stage's target from stageInfo column 0. It also checks that each stage shows the road
 * image named by stageInfo column 1. After the last stage it expects the well-done state 7, the
 * awards flag, name entry (8), the mastered message (71), the saved flag and total, and then the
 * main menu (13).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 9: clearing all six stages, the table saved, then the main menu on STUNT AWARDS. */
public class MasteredTest {

    @Test
    public void allSixStagesUnlockStuntAwards() throws Exception {
        Game.start();
        StuntCanvas race = Game.startRace();
        race.maxRounds = 0;
        int[] shown = new int[1], road = new int[1];
        for (int stage = 0; stage < 6; stage++) {
            assertEquals(stage, race.stageIndex);
            // Reads the pixel at (1,1) of the offscreen buffer and compares it with the same pixel
            // of the stage's background image.
            XBikeStunts.image_offscreen.getRGB(shown, 0, 1, 1, 1, 1, 1);
            Game.midlet.bgImages[StuntCanvas.stageInfo[stage][1]].getRGB(road, 0, 1, 1, 1, 1, 1);
            assertEquals("the stage's own road is loaded", road[0], shown[0]);
            Game.ride();
            race.score = StuntCanvas.stageInfo[stage][0];
            // Stage index 5 is the last, so no next-level screen (9) follows it.
            if (stage < 5) {
                Game.awaitState(9);
                Game.key(Game.FIRE);
                Game.awaitRace(0);
            }
        }
        Game.awaitState(7);                           // well done
        assertTrue(Game.midlet.awardsUnlocked);
        Game.key(Game.FIRE);
        assertEquals("7900 is a top-ten total", 8, Game.state());
        Game.key(Game.FIRE);
        assertEquals(71, Game.state());
        Game.awaitShown("You managed", "to master", "all tracks!", "Now try to get", "Stunt Awards!");
        RecordStore store = RecordStore.openRecordStore("XBikeStunts", false);
        assertEquals(1, store.getRecord(1)[0]);
        // Bytes 14 and 15 of record 3, high byte first, give the total 7900, the sum of the six
        // targets set above.
        assertEquals(7900, ((store.getRecord(3)[14] & 0xff) << 8) | (store.getRecord(3)[15] & 0xff));
        store.closeRecordStore();
        Game.key(Game.FIRE);
        Game.awaitState(13);
        Game.awaitShown("<STUNT AWARDS>");
    }
}
