import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: HIGHSCORE lists BEST PLAYERS and ten rows; fire or a soft key returns. */
public class HighScoreTest {

    @Test
    public void highScoreListShowsTheTableAndReturns() throws Exception {
        Game.start();
        Game.key(Game.RIGHT, Game.FIRE);
        assertEquals(1, Game.state());
        Game.awaitShown("BEST PLAYERS", "1  PHL  10000", "2  AME   9000", "10 JOL   1000");

        Game.key(Game.SOFT_LEFT);
        assertEquals(0, Game.state());
        assertEquals(1, Game.cursor());
    }
}
