import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: three initials before a race; LEFT/RIGHT choose, UP/DOWN change, both wrap. */
public class NameEntryTest {

    @Test
    public void initialsWrapAndFireStartsTheRace() throws Exception {
        Game.start();
        Game.key(Game.FIRE);
        assertEquals(3, Game.state());
        Game.key(Game.LEFT, Game.UP);          // from the first letter to the third; A wraps to Z
        Game.key(Game.RIGHT, Game.DOWN);       // back to the first; A to B
        Game.key(Game.RIGHT, Game.UP, Game.UP, Game.DOWN);
        assertEquals("BZZ", new String(Game.midlet.playerInitials));
        Game.key(Game.RIGHT, Game.DOWN);       // Z wraps to A
        assertEquals("BZA", new String(Game.midlet.playerInitials));

        final boolean blink = ((Boolean) Game.get(Game.screen, "blinkOn")).booleanValue();
        Game.await("the chosen letter blinks", new Game.Check() {
            public boolean ok() throws Exception {
                return ((Boolean) Game.get(Game.screen, "blinkOn")).booleanValue() != blink;
            }
        }, 2000);

        Game.key(Game.FIRE);
        Game.awaitRace(0);
        assertEquals(0, Game.screen.race.stageIndex);
    }
}
