/*
 * Finishes stage 1 so level 1 has two stages open, then chooses New game (item 8) and confirms
 * with item 0, and checks that unlocks, best score, play time and the tutorial flag are reset in
 * memory and in the first byte of record 1 of store "c".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** New game, confirmed, wipes the progress and saves the fresh game. */
public class NewGameTest {
    @Test
    public void newGameWipesProgressAndSaves() throws Exception {
        Game.toMainMenu();
        Game.toRace();
        Game.finishRace();
        Game.stagesToMainMenu();
        // stageUnlocked[0] reads 2 after the finished race and must drop back to 1 after the wipe.
        assertEquals(2, ((int[]) Game.field(ThrillCanvas.class, "stageUnlocked"))[0]);
        Game.select(8);
        Game.waitFor(3, 3000);
        Game.select(0);
        Game.waitFor(0, 3000);
        assertEquals(1, ((int[]) Game.field(ThrillCanvas.class, "stageUnlocked"))[0]);
        assertEquals(0, ((int[][]) Game.field(ThrillCanvas.class, "bestScores"))[0][0]);
        assertEquals(0, ThrillCanvas.totalTicks);
        assertTrue((Boolean) Game.field(ThrillCanvas.class, "tutorialMode"));
        RecordStore store = RecordStore.openRecordStore("c", false);
        // A first byte of 1 in the record matches tutorialMode being true again.
        assertEquals("the saved game starts with the tutorial again", 1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }
}
