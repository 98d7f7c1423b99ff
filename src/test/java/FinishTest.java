/*
 * Drives stage 1 of level 1 to the finish and follows it through the replay and the results,
 * checking the best score, the unlock of stage 2 and the single saved record, then goes on to the
 * stage list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The finish starts the replay, then the results; the next stage unlocks and is saved. */
public class FinishTest {
    @Test
    public void finishReplayResultsUnlockSave() throws Exception {
        Game.toMainMenu();
        Game.toRace();
        Game.press(Game.FIRE);
        // RIGHT stays held until inLevel turns true; the loop has no timeout.
        Game.keyPressed(Game.RIGHT);
        while (!(Boolean) Game.field(ThrillCanvas.class, "inLevel")) {
            Game.pause(20);
        }
        Game.keyReleased(Game.RIGHT);
        assertEquals("the replay runs", 2, Game.field(ThrillCanvas.class, "phase"));
        Game.waitFor(34, 15000);
        int score = ThrillCanvas.lastScore;
        assertTrue(score > 0);
        String[][] lines = (String[][]) ((Object[]) Game.field(GameMidlet.class, "mainMenu"))[20];
        // Best 0 and New record! hold only when no earlier run has finished this stage.
        assertArrayEquals(new String[] {"Best: 0"}, lines[0]);
        assertArrayEquals(new String[] {"Score: " + score}, lines[1]);
        assertArrayEquals(new String[] {"New record!"}, lines[2]);
        assertEquals(score, ((int[][]) Game.field(ThrillCanvas.class, "bestScores"))[0][0]);
        assertEquals(2, ((int[]) Game.field(ThrillCanvas.class, "stageUnlocked"))[0]);
        RecordStore store = RecordStore.openRecordStore("c", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        Game.press(Game.LEFT_SOFT);
        // Screen 4 is the Race over menu; its item 0, Continue, raises event 25, which opens
        // screen 29.
        Game.waitFor(4, 3000);
        Game.select(0);
        Game.waitFor(29, 3000);
        assertEquals("the stage list, on stage 2", 2, Game.field(ThrillCanvas.class, "stage"));
        assertEquals(2, Game.field(ThrillCanvas.class, "menuMode"));
    }
}
