import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The main menu's Exit (event 6) ends the MIDlet and tells the host so. */
public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Game.toMainMenu();
        // Slot 9 of the main menu is Exit, which raises event 6. The 300 ms pause lets the host
        // tear the MIDlet down.
        Game.moveTo(9);
        Game.keyPressed(Game.FIRE);
        Game.pause(300);
        assertEquals(true, Game.midlet.destroyed);
        assertNull("the host let the MIDlet go", org.microemu.MIDletBridge.getMIDletContext(Game.midlet));
        assertNull(Game.field(ThrillCanvas.class, "playingSound"));
    }
}
