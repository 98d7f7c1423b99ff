import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The save in record store "c" brings the progress back on the next start of the game. */
public class SavedProgressTest {
    @Test
    public void progressIsBackOnTheNextStart() throws Exception {
        File home = Files.createTempDirectory("dcthrillny").toFile();
        // A second JVM, so nothing the first start leaves in static fields reaches this one; only
        // the file store is shared.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                SavedProgressTest.class.getName()).inheritIO().start();
        // main exits 0 only after the race is finished; an exception thrown there ends the JVM
        // with 1.
        assertEquals("the first start finished stage 1", 0, first.waitFor());
        // Both runs point user.home at the same temporary folder, where "--rms file" keeps the
        // records.
        System.setProperty("user.home", home.getPath());
        Game.boot("--rms", "file");
        Game.press(Game.FIRE);
        Game.waitFor(20, 3000);
        assertEquals(2, ((int[]) Game.field(ThrillCanvas.class, "stageUnlocked"))[0]);
        assertTrue(((int[][]) Game.field(ThrillCanvas.class, "bestScores"))[0][0] > 0);
        assertTrue(ThrillCanvas.totalTicks > 0);
    }

    /** The first start, in a host of its own: stage 1 is raced to the end, which saves. */
    public static void main(String[] args) throws Exception {
        Game.boot("--rms", "file");
        Game.toMainMenu();
        Game.toRace();
        Game.finishRace();
        // Ends the process even if threads the game started are still running.
        System.exit(0);
    }
}
