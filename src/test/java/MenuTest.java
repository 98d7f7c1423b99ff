/*
 * Checks main menu keys: DOWN and UP move between items 2 and 4, item 8 opens a screen with Back
 * on the right soft key, and RIGHT_SOFT returns with Select on the left and a right soft key id of
 * -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** UP and DOWN move, FIRE selects, Back (a priority 2 command) returns through the history. */
public class MenuTest {
    @Test
    public void keysMoveSelectAndGoBack() throws Exception {
        Game.toMainMenu();
        Object[] menu = (Object[]) Game.level()[16];
        assertEquals(2, Game.selected(menu));
        // DOWN lands on 4 and not 3 because entry 3 has no text, as MainMenuTest shows.
        Game.press(Game.DOWN);
        assertEquals(4, Game.selected(menu));
        Game.press(Game.UP);
        assertEquals(2, Game.selected(menu));
        Game.select(8);
        Game.waitFor(3, 3000);
        assertEquals("Back", Game.field(ThrillCanvas.class, "rightLabel"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(0, 3000);
        assertEquals("Select", Game.field(ThrillCanvas.class, "leftLabel"));
        assertEquals(-1, Game.field(ThrillCanvas.class, "rightSoftKeyId"));
    }
}
