/*
 * Boots the MIDlet and checks the start: the splash animation is loaded, FIRE shows the intro
 * text, and a second FIRE builds the sound prompt with Select on the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The host starts the MIDlet; splash, intro text, then the first menu. */
public class StartTest {
    @Test
    public void splashThenIntroThenTheFirstMenu() throws Exception {
        Game.boot();
        assertNotNull("the splash animation r5#10 is loaded", ((Object[]) Game.level()[14])[3]);
        Game.press(Game.FIRE);
        Game.waitFor(20, 3000);
        String[] lines = (String[]) ((Object[]) Game.level()[14])[2];
        // trim() drops any padding stored around the line.
        assertEquals("Race across the city.", lines[0].trim());
        Game.press(Game.FIRE);
        Game.waitFor(2, 3000);
        assertNotNull("the sound prompt menu is built", Game.level()[16]);
        assertEquals("Select", Game.field(ThrillCanvas.class, "leftLabel"));
    }
}
