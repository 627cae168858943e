import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 8: after the stage's obstacles and 5 s, a score at the target leads to the next city and
 * one below it ends the game, with the congratulations first for a top-ten total.
 */
public class StageResultTest {

    @Test
    public void targetReachedLoadsTheNextCityAndMissedEndsTheGame() throws Exception {
        Game.start();
        StuntCanvas race = Game.startRace();
        race.maxRounds = 0;                           // the stage ends at once, after its 5 s
        Game.ride();
        race.score = 8500;
        Game.awaitState(9);
        Game.awaitShown("Score 8500", "Prepare for", "next level");
        Game.key(Game.FIRE);
        Game.awaitRace(0);
        Game.awaitShown("Stage:  2", "Denver", "Get 900 score");
        assertEquals(8500, race.totalScore);

        Game.ride();                                  // no score: below Denver's 900
        Game.awaitState(5);
        Game.awaitShown("AAA", "You made", "8500", "score and", "the 3rd", "place!");
        assertEquals("AAA", Game.midlet.highScoreNames[2]);
        assertEquals(8500, Game.midlet.highScores[2]);
        Game.key(Game.FIRE);
        assertEquals(6, Game.state());
        Game.awaitShown("<NEW GAME>");
        Game.key(Game.FIRE);
        Game.awaitRace(0);
        Game.awaitShown("Stage:  1", "Chicago");
        assertEquals(0, race.totalScore);
    }
}
