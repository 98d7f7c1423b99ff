import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J14: a crash opens the retry popup (branch 48, dialog 15): Retry and Quit; Quit leaves. */
public class RetryPopupTest {
    @Test
    public void thePopupOffersRetryAndQuit() throws Exception {
        Game.toMainMenu();
        Game.toRace(1);
        Game.finishRace();
        Game.press(Game.FIRE);
        Game.waitFor(26, 5000);
        Game.press(Game.FIRE);
        Game.driveToEnd(10000);
        Game.waitFor(32, 3000);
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
