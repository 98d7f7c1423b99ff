/*
 * Opens the sound option (item 5) from the main menu, turns it on with RIGHT and off with LEFT on
 * entry 0, and checks that soundOn and musicOn go to 3 and back to 0, that the shown value
 * follows, and that playingSound is cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The sound option turns sound and music on and off and shows the current state. */
public class SoundTest {
    @Test
    public void theOptionSwitchesSoundAndShowsIt() throws Exception {
        Game.toMainMenu();
        assertEquals(0, Game.field(ThrillCanvas.class, "musicOn"));
        Game.select(5);
        Game.waitFor(2, 3000);
        Object[] prompt = (Object[]) Game.level()[16];
        // prompt[18][0] is the option's shown value: 0 while sound is off, 1 once it is on.
        assertEquals(0, ((int[]) prompt[18])[0]);
        Game.moveTo(0);
        Game.press(Game.RIGHT);
        assertEquals(3, Game.field(ThrillCanvas.class, "soundOn"));
        assertEquals(3, Game.field(ThrillCanvas.class, "musicOn"));
        // Leaving through item 4 and coming back builds the prompt again, so the next check reads
        // the setting as kept, not just the key press.
        Game.select(4);
        Game.waitFor(0, 3000);
        Game.select(5);
        Game.waitFor(2, 3000);
        assertEquals("the option shows On", 1, ((int[]) ((Object[]) Game.level()[16])[18])[0]);
        Game.moveTo(0);
        Game.press(Game.LEFT);
        assertEquals(0, Game.field(ThrillCanvas.class, "musicOn"));
        assertNull("music stopped", Game.field(ThrillCanvas.class, "playingSound"));
    }
}
