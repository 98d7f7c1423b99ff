import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Main menu item 4 shows the statistics dialog (GameMidlet dialog 6) from the totals; after one
 * race its slide and air-time bests read as that race's results.
 */
public class StatisticsTest {
    @Test
    public void statisticsShowTheTotals() throws Exception {
        Game.toMainMenu();
        Game.toRace();
        Game.finishRace();
        Game.stagesToMainMenu();
        Game.select(4);
        Game.waitFor(31, 3000);
        assertEquals(6, Game.field(GameMidlet.class, "screen"));
        // totalTicks is in milliseconds; 42500 gives "42s", and the test assumes the race takes
        // under a minute.
        int seconds = ThrillCanvas.totalTicks / 1000;
        String[][] lines = (String[][]) ((Object[]) Game.field(GameMidlet.class, "mainMenu"))[20];
        assertEquals("Total score: " + ThrillCanvas.lastScore, String.join(" ", lines[0]));
        assertEquals("Play time: 0h 0m " + seconds + "s", String.join(" ", lines[1]));
        // The single race makes level Easy, stage 1, the most played.
        assertEquals("Most played: 1. Easy - Stage 1", String.join(" ", lines[2]));
        assertEquals("the race's slide", String.join(" ", Game.resultLines[4]), String.join(" ", lines[6]));
        assertEquals("the race's air time", String.join(" ", Game.resultLines[5]), String.join(" ", lines[7]));
        assertEquals("Back", Game.field(ThrillCanvas.class, "rightLabel"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(0, 3000);
    }
}
