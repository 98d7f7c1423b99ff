/*
 * Crashes on stage 2 and checks that the popup lists Retry then Quit, that the soft keys carry the
 * same labels, and that RIGHT_SOFT goes back to the stage list.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A crash opens the retry popup (branch 48, dialog 15): Retry and Quit; Quit leaves. */
public class RetryPopupTest {
    @Test
    public void thePopupOffersRetryAndQuit() throws Exception {
        Game.toMainMenu();
        Game.crashOnStage2();
        // Slot 20 of popupMenu holds one String[] per item, and the first string is the item's
        // text.
        String[][] lines = (String[][]) ((Object[]) Game.field(GameMidlet.class, "popupMenu"))[20];
        assertEquals("Retry", lines[0][0]);
        assertEquals("Quit", lines[1][0]);
        assertEquals("Retry", Game.field(ThrillCanvas.class, "leftLabel"));
        assertEquals("Quit", Game.field(ThrillCanvas.class, "rightLabel"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(29, 3000);
        assertEquals("back on the stage list", 2, Game.field(ThrillCanvas.class, "menuMode"));
    }
}
