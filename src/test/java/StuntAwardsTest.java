/*
 * Sets the awards flag and restarts into the main menu, opens the level select (state 10), and
 * checks that BACK and the right soft key lead back with the cursor at -1. It then picks San
 * Francisco, enters the initials and rides a quick race with UP held until state 12 shows a zero
 * score and the Disqualified rating. Fire then returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the level select, and a race in one city until it ends, with its rating. */
public class StuntAwardsTest {

    @Test
    public void aCityRaceEndsWithItsRatingAndReturnsToTheMainMenu() throws Exception {
        Game.start();
        Game.midlet.awardsUnlocked = true;
        Game.quit();
        Game.restart();
        Game.key(Game.FIRE);
        assertEquals(10, Game.state());
        Game.awaitShown("<Chicago>");
        Game.key(Game.LEFT);
        Game.awaitShown("<BACK>");
        Game.key(Game.RIGHT);
        assertEquals(0, Game.cursor());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(13, Game.state());
        assertEquals(-1, Game.cursor());

        // Fire on STUNT AWARDS at -1 opens the level select again, and two DOWN presses move from
        // Chicago to San Francisco.
        Game.key(Game.FIRE, Game.DOWN, Game.DOWN);
        Game.awaitShown("<San Francisco>");
        Game.key(Game.FIRE);
        assertEquals(3, Game.state());
        Game.key(Game.FIRE);
        Game.awaitRace(0);
        StuntCanvas race = Game.screen.race;
        assertTrue(Game.screen.quickRace);
        Game.awaitShown("San Francisco", "Hop until", "You drop", "Get ready!");
        Game.ride();
        Game.press(race, Game.UP);                    // a crash, or a panel with nothing scored
        Game.await("the race ends", new Game.Check() {
            public boolean ok() throws Exception {
                return Game.state() == 12;
            }
        }, 90000);
        Game.awaitShown("Score 0", "Rating 0/18 :", "Disqualified");
        Game.key(Game.FIRE);
        Game.awaitState(13);
    }
}
