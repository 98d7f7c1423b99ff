/*
 * Checks the game's helpers inside one booted game resting on its main menu, with host calls
 * wrapped in Game.onHost so they run between ticks of the game loop. They read what DataFiles
 * writes, such as strings, container entries, soft-key commands and the two track shapes, and also
 * check key handling, dialog text, text wrapping and a save-and-reload round trip.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, run on the host's event thread of a started game resting on its
 * main menu: data containers and strings, soft keys, keys, text wrapping, tracks and the save.
 */
public class GameRulesTest {
    /**
     * Boots once for the whole class; every test shares that game and its state.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.toMainMenu();
    }

    @Test
    public void stringsComeFromTheCharTableAndTakeArguments() throws Exception {
        String[] text = new String[4];
        Game.onHost(() -> {
            // Id 47 is "Total score: %U" in the DataFiles table; -2 gives an empty string and -1
            // gives null.
            text[0] = ThrillCanvas.getString(47);
            text[1] = ThrillCanvas.getString(-2);
            text[2] = ThrillCanvas.getString(-1);
        });
        assertEquals("Total score: %U", text[0]);
        assertEquals("", text[1]);
        assertNull(text[2]);
        assertEquals("Total score: 12", ThrillCanvas.replaceArgs(text[0], new String[] {"12"}));
        // Numbered tokens %0U to %2U take the argument at that index.
        assertEquals("1h 2m 3s", ThrillCanvas.replaceArgs("%0Uh %1Um %2Us", new String[] {"1", "2", "3"}));
        assertEquals("only the first token", "a %U", ThrillCanvas.replaceArgs("%U %U", new String[] {"a"}));
    }

    @Test
    public void containerEntriesRunToTheNextOffsetOrTheFileEnd() throws Exception {
        byte[][] entries = new byte[3][];
        Game.onHost(() -> {
            // Ids pack file and entry as file << 16 | entry: 327686 is r5 entry 6, an empty entry;
            // 458753 is r7 entry 1, the commands; 327693 is r5 entry 13, the last PNG.
            entries[0] = ThrillCanvas.loadRecord(327686);
            entries[1] = ThrillCanvas.loadRecord(458753);
            entries[2] = ThrillCanvas.loadRecord(327693);
        });
        assertEquals("an empty sound entry", 0, entries[0].length);
        // One count byte plus seven commands of id byte, label int, -1 int and priority byte: 1 +
        // 7 × 10 = 71.
        assertEquals("seven soft-key commands of 10 bytes", 71, entries[1].length);
        assertEquals(7, entries[1][0]);
        byte[] png = entries[2];
        // A PNG starts with 0x89 then P, and ends with the IEND type and its 4-byte CRC, so IEND
        // sits 8 bytes from the end.
        assertEquals("the last entry is a whole PNG", 'P', png[1]);
        assertEquals("IEND", new String(png, png.length - 8, 4, "ASCII"));
    }

    @Test
    public void softKeysArePlacedByPriority() throws Exception {
        Object[] keys = new Object[4];
        Game.onHost(() -> {
            ThrillCanvas.clearSoftKeys();
            // Command 9 has priority 3 and command 5, Back, priority 2, so Back goes left; command
            // 1, OK, priority 0, then takes the left and Back moves right, replacing 9.
            ThrillCanvas.setSoftKey(9, 0);
            ThrillCanvas.setSoftKey(5, 0);
            try {
                keys[0] = Game.field(ThrillCanvas.class, "leftSoftKeyId");
                keys[1] = Game.field(ThrillCanvas.class, "rightSoftKeyId");
                ThrillCanvas.setSoftKey(1, 0);
                keys[2] = Game.field(ThrillCanvas.class, "leftSoftKeyId");
                keys[3] = Game.field(ThrillCanvas.class, "rightSoftKeyId");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertArrayEquals("Back does not evict a higher priority on the right", new Object[] {5, 9, 1, 5}, keys);
    }

    @Test
    public void keysMapToActionsAndReleaseEveryCopy() throws Exception {
        ThrillCanvas canvas = (ThrillCanvas) Game.field(ThrillCanvas.class, "instance");
        int[] actions = new int[7];
        Game.onHost(() -> {
            int[] codes = {Game.FIRE, Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT, '7', 0};
            for (int i = 0; i < codes.length; i++) {
                // Directions and FIRE map to the character codes of keypad 2, 8, 4, 6 and 5; other
                // codes, here 7 and 0, pass through unchanged.
                actions[i] = ThrillCanvas.keyToAction(codes[i]);
            }
        });
        assertArrayEquals(new int[] {53, 50, 56, 52, 54, '7', 0}, actions);
        Object[] queue = new Object[2];
        Game.onHost(() -> {
            canvas.keyPressed(Game.RIGHT);
            canvas.keyPressed(Game.LEFT);
            canvas.keyPressed(Game.RIGHT);
            // RIGHT is queued twice; one release drops both copies.
            canvas.keyReleased(Game.RIGHT);
            try {
                queue[0] = Game.field(ThrillCanvas.class, "keyQueueSize");
                queue[1] = ((int[]) Game.field(ThrillCanvas.class, "keyQueue"))[0];
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Releases LEFT so later tests start with no key held.
            canvas.keyReleased(Game.LEFT);
        });
        assertArrayEquals("LEFT is the one key still held", new Object[] {0, Game.LEFT}, queue);
    }

    @Test
    public void dialog12HoldsItsTextLikeDialog11() throws Exception {
        Object[] text = new Object[1];
        Game.onHost(() -> {
            GameMidlet.setScreen(12);
            try {
                GameMidlet.setupScreen(0, 0);
                GameMidlet.setupScreen(0, 1);
                text[0] = ((String[]) ((Object[]) Game.field(GameMidlet.class, "mainMenu"))[5])[0];
            } catch (Exception e) {
                // The exception is stored rather than thrown, so the assertion reports it instead
                // of the host thread.
                text[0] = e;
            }
            // Moves off dialog 12 before control returns to the shared game.
            GameMidlet.setScreen(21);
        });
        assertEquals("Game over", text[0]);
    }

    @Test
    public void textWrapsAtSpacesAndHardBreaks() throws Exception {
        // The two characters backslash and n mark a hard break.
        String text = "Race across the city. RIGHT drives, LEFT brakes.\\nKeep your wheels on the road!";
        String[] lines = GameMidlet.wrapText(text, DCThrillNY.normalStyle, 60);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, GameMidlet.textWidth(DCThrillNY.normalStyle, line.trim()) <= 60);
            joined.append(line.trim()).append(' ');
        }
        // Rejoining the trimmed lines with spaces must give back the text, so wrapping drops and
        // reorders nothing.
        assertEquals(text.replace("\\n", " ") + " ", joined.toString());
        int keep = 0;
        while (!lines[keep].trim().startsWith("Keep")) {
            keep++;
        }
        assertTrue("the hard break ends the line", lines[keep - 1].trim().endsWith("brakes."));
    }

    @Test
    public void evenStagesHoldAHazardOddStagesNone() throws Exception {
        boolean[] flagged = new boolean[2];
        Game.onHost(() -> {
            for (int stage = 0; stage < 2; stage++) {
                // Index 0 reads the first shape of levelTracks and index 1 the second, whose two
                // nodes with flag 1 form the pit.
                Track.loadTrack(stage);
                for (int i = 0; i < Track.pointX.length; i++) {
                    flagged[stage] |= Track.isFlagged(i);
                }
            }
        });
        assertFalse(flagged[0]);
        assertTrue(flagged[1]);
    }

    @Test
    public void theSaveRestoresProgressAndTotals() throws Exception {
        Method save = ThrillCanvas.class.getDeclaredMethod("saveGame");
        save.setAccessible(true);
        int[][] best = (int[][]) Game.field(ThrillCanvas.class, "bestScores");
        Object[] read = new Object[3];
        Game.onHost(() -> {
            try {
                best[3][4] = 777;
                ((int[]) Game.field(ThrillCanvas.class, "stageUnlocked"))[2] = 5;
                ThrillCanvas.totalTicks = 12345;
                save.invoke(null);
                best[3][4] = 0;
                ThrillCanvas.totalTicks = 0;
                // The zeroed values must come back from the save through this call;
                // stageUnlocked[2] is not zeroed first, so its check shows only that it stays 5.
                ThrillCanvas.updateMenu((Object[]) Game.level()[14], 4, 0);
                read[0] = ((int[][]) Game.field(ThrillCanvas.class, "bestScores"))[3][4];
                read[1] = ((int[]) Game.field(ThrillCanvas.class, "stageUnlocked"))[2];
                read[2] = ThrillCanvas.totalTicks;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertArrayEquals(new Object[] {777, 5, 12345}, read);
    }
}
