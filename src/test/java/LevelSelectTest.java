/*
 * Drives level selection from the main menu and reads ThrillCanvas fields after each key: the
 * first FIRE ends tutorial mode, a locked level or stage leaves leftSoftKeyId at -1, and two
 * RIGHT_SOFT presses step back from the stage list (menuMode 2) to menuMode 1 and then out, which
 * must leave record 1 in store "c".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Tutorial once, level cards, locked levels and stages without Select, Back saves. */
public class LevelSelectTest {
    @Test
    public void levelsStagesLocksAndBack() throws Exception {
        Game.toMainMenu();
        Game.select(2);
        Game.waitFor(29, 3000);
        // The first visit starts in tutorial mode, and FIRE dismisses it.
        assertTrue((Boolean) Game.field(ThrillCanvas.class, "tutorialMode"));
        Game.press(Game.FIRE);
        Game.pause(200);
        assertFalse((Boolean) Game.field(ThrillCanvas.class, "tutorialMode"));
        // The test tells an open level from a locked one by leftSoftKeyId: 0 on level 1, -1 on
        // level 2.
        assertEquals(0, Game.field(ThrillCanvas.class, "leftSoftKeyId"));
        Game.press(Game.DOWN);
        Game.pause(200);
        assertEquals(2, Game.field(ThrillCanvas.class, "level"));
        assertEquals("level 2 is locked", -1, Game.field(ThrillCanvas.class, "leftSoftKeyId"));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.pause(200);
        assertEquals("the stage list", 2, Game.field(ThrillCanvas.class, "menuMode"));
        Game.press(Game.DOWN);
        Game.pause(200);
        assertEquals("stage 2 is locked", -1, Game.field(ThrillCanvas.class, "leftSoftKeyId"));
        Game.press(Game.RIGHT_SOFT);
        Game.pause(200);
        assertEquals(1, Game.field(ThrillCanvas.class, "menuMode"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(0, 3000);
        // Passing false makes the call throw rather than create an empty store, so the save must
        // already exist.
        RecordStore store = RecordStore.openRecordStore("c", false);
        assertNotNull(store.getRecord(1));
        store.closeRecordStore();
    }
}
