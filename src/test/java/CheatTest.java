/*
 * Checks the cheat code on a game booted with DCHOC-16 set: seven keys leave cheats off, the
 * eighth turns them on, every level and stage then reads as open, and Back leaves the saved record
 * unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** With DCHOC-16 set, 2 4 4 3 7 8 4 8 on the main menu turns cheats on; nothing is saved. */
public class CheatTest {
    @Test
    public void theCodeUnlocksEverythingAndSavesNothing() throws Exception {
        Game.bootWithCheatInput();
        Game.toMainMenu();
        // Record 1 of store c before any key, compared again after Back.
        byte[] saved = record();
        for (char key : "2443784".toCharArray()) {
            Game.press(key);
        }
        assertFalse((Boolean) Game.field(ThrillCanvas.class, "cheatsEnabled"));
        Game.press('8');
        assertTrue((Boolean) Game.field(ThrillCanvas.class, "cheatsEnabled"));
        Game.select(2);
        Game.waitFor(29, 3000);
        Game.press(Game.FIRE);
        Game.press('0');
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1}, (int[]) Game.field(ThrillCanvas.class, "levelUnlocked"));
        // Eleven is the full stage count of a level, checked here on level 9, index 8.
        assertEquals(11, ((int[]) Game.field(ThrillCanvas.class, "stageUnlocked"))[8]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(0, 3000);
        assertArrayEquals("Back saves, but not while cheats are on", saved, record());
    }

    static byte[] record() throws Exception {
        // Opened with false, so the store must already exist when this runs.
        RecordStore store = RecordStore.openRecordStore("c", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
