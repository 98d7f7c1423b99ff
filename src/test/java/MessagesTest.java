import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Finishing stage 11 of level 3 opens levels 4 to 6 (branch 56, dialog 19); once every stage
 * is done, the completion message follows a finish (branch 49, dialog 11, screen 35). The stages
 * are unlocked with the stage cheat (key 0) and raced with its quick finish (UP).
 */
public class MessagesTest {
    @Test
    public void unlockAndCompletionMessages() throws Exception {
        // Reading the typed cheat needs the cheat-input boot, not the plain one.
        Game.bootWithCheatInput();
        Game.toMainMenu();
        for (char key : "24437848".toCharArray()) {
            Game.press(key);
        }
        Game.select(2);
        Game.waitFor(29, 3000);
        Game.press(Game.FIRE);
        // Stage 11 of each of levels 1 to 3 is unlocked before stage 11 of level 3 is raced.
        for (int level = 1; level <= 3; level++) {
            unlockAllStagesOf(level);
        }
        raceStage11();
        Game.waitFor(37, 5000);
        assertEquals(19, Game.field(GameMidlet.class, "screen"));
        assertEquals("Levels 4 to 6 are open!", joined());
        // After the message, screen 4 shows; item 0 there leads back to the stage list (29).
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(4, 3000);
        Game.select(0);
        Game.waitFor(29, 3000);
        // The remaining levels are unlocked too, so racing stage 11 of level 9 leaves every stage
        // done.
        for (int level = 4; level <= 9; level++) {
            unlockAllStagesOf(level);
        }
        raceStage11();
        Game.waitFor(35, 5000);
        assertEquals(11, Game.field(GameMidlet.class, "screen"));
        assertEquals("You have finished every stage!", joined());
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(4, 3000);
    }

    /** From the stages of the level before (or the cards of level 1): unlocks `level` up to 11. */
    static void unlockAllStagesOf(int level) throws Exception {
        // Back leaves the stage list for the cards, and DOWN moves to the next level's card.
        if (level > 1) {
            Game.press(Game.RIGHT_SOFT);
            Game.press(Game.DOWN);
        }
        Game.pause(100);
        assertEquals(level, Game.field(ThrillCanvas.class, "level"));
        Game.press(Game.FIRE);
        // Ten presses move the cursor from stage 1 to stage 11.
        for (int stage = 1; stage < 11; stage++) {
            Game.press(Game.DOWN);
        }
        Game.press('0');
        // UP then DOWN leaves the cursor on stage 11 again.
        Game.press(Game.UP);
        Game.press(Game.DOWN);
    }

    static void raceStage11() throws Exception {
        Game.press(Game.FIRE);
        // FIRE on the race screen (26) dismisses the hint; UP is the cheat's quick finish.
        Game.waitFor(26, 5000);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.waitFor(34, 15000);
        Game.press(Game.LEFT_SOFT);
    }

    static String joined() throws Exception {
        String[][] lines = (String[][]) ((Object[]) Game.field(GameMidlet.class, "mainMenu"))[20];
        StringBuilder text = new StringBuilder();
        for (String[] item : lines) {
            // Null items are skipped; lines are trimmed and joined with one space, so padding
            // never shows in the compared text.
            for (int i = 0; item != null && i < item.length; i++) {
                text.append(text.length() == 0 ? "" : " ").append(item[i].trim());
            }
        }
        return text.toString();
    }
}
