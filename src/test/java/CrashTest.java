/*
 * Crashes into the hazard on stage 2 of level 1 and checks that Retry builds a fresh race on that
 * same stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** Driving into the hazard of stage 2 crashes; the retry popup restarts the same stage. */
public class CrashTest {
    @Test
    public void aHazardCrashesAndRetryRestarts() throws Exception {
        Game.toMainMenu();
        Game.crashOnStage2();
        Object[] crashed = ThrillCanvas.playState;
        assertEquals(1, ((int[]) crashed[6])[18]);
        // Level 1, stage 2 (indexes 0 and 1) counts one attempt.
        assertEquals(1, ((int[][]) Game.field(ThrillCanvas.class, "attempts"))[0][1]);
        assertEquals("the retry popup", 15, Game.field(GameMidlet.class, "screen"));
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(26, 3000);
        // A new play state object, not the crashed one reused.
        assertNotSame(crashed, ThrillCanvas.playState);
        assertEquals(0, Game.field(ThrillCanvas.class, "phase"));
        assertEquals(1, Game.field(ThrillCanvas.class, "selCol"));
    }
}
