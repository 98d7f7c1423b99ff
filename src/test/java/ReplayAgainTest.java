/*
 * Races stage 1 to the end and keeps the best score and unlocks, then picks item 1 to watch the
 * replay. The replay must run in phase 2 with input locked and leave the best score, the unlocks
 * and a play count of 1 unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** After a finish, Watch replay (event 26) replays the run locked, and records nothing again. */
public class ReplayAgainTest {
    @Test
    public void theReplayRunsAgainWithoutRecording() throws Exception {
        Game.toMainMenu();
        Game.toRace();
        Game.press(Game.FIRE);
        Game.driveToEnd(8000);
        Game.waitFor(34, 15000);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(4, 3000);
        int best = ((int[][]) Game.field(ThrillCanvas.class, "bestScores"))[0][0];
        // Cloned so the later check compares against the values from before the replay, even if
        // the game writes into the same array.
        int[] unlocked = ((int[]) Game.field(ThrillCanvas.class, "stageUnlocked")).clone();
        Game.select(1);
        Game.waitFor(26, 3000);
        assertEquals(2, Game.field(ThrillCanvas.class, "phase"));
        assertTrue((Boolean) Game.field(ThrillCanvas.class, "locked"));
        Game.waitFor(4, 15000);
        assertEquals(best, ((int[][]) Game.field(ThrillCanvas.class, "bestScores"))[0][0]);
        assertEquals(unlocked[0], ((int[]) Game.field(ThrillCanvas.class, "stageUnlocked"))[0]);
        // The race itself counts as one play, and the replay must not add a second.
        assertEquals(1, ((int[][]) Game.field(ThrillCanvas.class, "playCounts"))[0][0]);
    }
}
