/*
 * Boots the game, passes the intro screens and the sound prompt, then checks which main menu
 * entries carry text and that the menu music is playing and cached.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.nokia.mid.sound.Sound;
import org.junit.Test;

/** The main menu keeps items 2, 4, 5, 8, 9, item 4 reads string 6, and the menu music plays. */
public class MainMenuTest {
    @Test
    public void keptItemsAndMusic() throws Exception {
        Game.boot();
        Game.press(Game.FIRE);
        Game.waitFor(20, 3000);
        Game.press(Game.FIRE);
        Game.waitFor(2, 3000);
        Game.press(Game.RIGHT);
        Game.select(4);
        Game.waitFor(0, 3000);
        // Slot 20 of the menu array holds one String[] per entry, and a null slot is an entry with
        // no text, so only the first string of each present entry is compared.
        String[][] lines = (String[][]) ((Object[]) Game.level()[16])[20];
        String[] texts = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            texts[i] = lines[i] == null ? null : lines[i][0];
        }
        assertArrayEquals(new String[] {null, null, "Play", null, "Statistics", "Sound", null, null, "New game", "Exit"}, texts);
        Sound music = (Sound) Game.field(ThrillCanvas.class, "playingSound");
        assertEquals(Sound.PLAYING, music.getState());
        // The playing Sound must be the very object that soundCache holds under key 327681.
        assertEquals(music, ((java.util.Hashtable) Game.field(ThrillCanvas.class, "soundCache")).get(new Integer(327681)));
    }
}
