/*
 * Pauses a running race with RIGHT_SOFT and checks that the car's x in playState[2] holds still.
 * It resumes with item 0 and expects the same playState object, then pauses again and quits with
 * item 5 to the stage list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The menu key pauses the race; Continue resumes the same race, Quit goes to the stages. */
public class PauseTest {
    @Test
    public void pauseContinueAndQuit() throws Exception {
        Game.toMainMenu();
        Game.toRace();
        Game.press(Game.FIRE);
        Game.keyPressed(Game.RIGHT);
        // RIGHT is held for 400 ms to get the car moving, so an unchanged x proves the pause and
        // not a car at rest.
        Game.pause(400);
        Game.keyReleased(Game.RIGHT);
        Object[] race = ThrillCanvas.playState;
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(7, 3000);
        int x = ((int[]) race[2])[0];
        Game.pause(300);
        assertEquals("the race stands still", x, ((int[]) race[2])[0]);
        Game.select(0);
        Game.waitFor(26, 3000);
        // assertSame rather than assertEquals: Continue must keep the paused race, not build a new
        // one.
        assertSame(race, ThrillCanvas.playState);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(7, 3000);
        Game.select(5);
        Game.waitFor(29, 3000);
        assertEquals(2, Game.field(ThrillCanvas.class, "menuMode"));
        assertFalse((Boolean) Game.field(ThrillCanvas.class, "inLevel"));
    }
}
