import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 6: riding. The award panel names the stunt wanted at the next obstacle; clearing it with
 * that stunt adds 100, and hitting it while accelerating crashes the rider.
 */
public class RaceTest {
    private StuntCanvas race;

    @Test
    public void theWantedStuntOverAnObstacleScoresAndHittingItCrashes() throws Exception {
        Game.start();
        race = Game.startRace();
        Game.awaitShown("Stage:  1", "Chicago", "Get 600 score", "to complete", "the track", "Get ready!");
        Game.ride();
        // the first obstacle asks for BUNNYHOP, a plain jump: the tricks that play for 100 ms a
        // step can outlast a jump at the emulator's 50 ms frames (the combos are in RulesTest)
        race.obstacle[2] = 3;

        approach();
        Game.awaitShown("BUNNYHOP", "0");
        Game.press(race, Game.DOWN);
        Thread.sleep(80);
        Game.release(race, Game.DOWN);
        Game.await("the rider jumps and lands", new Game.Check() {
            public boolean ok() {
                return StuntCanvas.stuntMode != StuntCanvas.STUNT_JUMP && race.score == 100;
            }
        }, 5000);
        Game.awaitShown("100");

        approach();
        Game.await("the rider hits the obstacle", new Game.Check() {
            public boolean ok() {
                return StuntCanvas.stuntMode == StuntCanvas.STUNT_CRASH;
            }
        }, 5000);
        Game.release(race, Game.UP);
        assertEquals(100, race.score);
    }

    /** Lines up with the next obstacle once the panel names it, then holds UP until it is close. */
    private void approach() throws Exception {
        Game.await("the award panel names the next stunt", new Game.Check() {
            public boolean ok() {
                return race.roundEnded && race.stuntIndex == race.obstacle[2];
            }
        }, 30000);
        // at depth -22 the obstacle's right edge is 16 pixels left of its track position
        int target = race.obstacle[1] - 16 - Game.midlet.getImageWidth(race.obstacle[0] + 9) / 2;
        while (Math.abs(race.riderX - target) > 3) {
            int k = race.riderX < target ? Game.RIGHT : Game.LEFT;
            Game.press(race, k);
            while (Math.abs(race.riderX - target) > 3 && (k == Game.RIGHT) == (race.riderX < target)) {
                Thread.sleep(5);
            }
            Game.release(race, k);
        }
        Game.press(race, Game.UP);
        Game.await("the obstacle comes close", new Game.Check() {
            public boolean ok() {
                return (race.obstacle[3] >> 16) - 151 >= -40;
            }
        }, 30000);
    }
}
