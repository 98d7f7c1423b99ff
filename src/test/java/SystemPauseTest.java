/*
 * Pauses the MIDlet through MicroEmulator's MIDletAccess while a race runs, checks the paused flag
 * and that the race time in playState[6][16] stops, then resumes and expects the flag cleared and
 * the race on its pause menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The host pauses the MIDlet: the game stands still; on resume the race is on its pause menu. */
public class SystemPauseTest {
    @Test
    public void pauseStopsTheLoopAndResumeShowsThePauseMenu() throws Exception {
        Game.toMainMenu();
        Game.toRace();
        Game.press(Game.FIRE);
        Game.keyPressed(Game.RIGHT);
        Game.pause(300);
        MIDletAccess host = MIDletBridge.getMIDletAccess(Game.midlet);
        Game.onHost(() -> host.pauseApp());
        assertEquals(true, Game.field(Game.midlet, "paused"));
        int[] values = (int[]) ThrillCanvas.playState[6];
        int time = values[16];
        Game.pause(400);
        // 400 ms passes with RIGHT still held, so a changed value would show the loop still
        // running.
        assertEquals("the race stands still", time, values[16]);
        Game.keyReleased(Game.RIGHT);
        Game.onHost(() -> {
            try {
                host.startApp();
            } catch (Exception e) {
                // startApp declares a checked exception that the lambda cannot throw, so it is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        Game.waitFor(7, 3000);
        assertEquals(false, Game.field(Game.midlet, "paused"));
    }
}
