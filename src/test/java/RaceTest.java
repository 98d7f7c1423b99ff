/*
 * Enters stage 1 of level 1 and checks that the track expands to 39 points and that the renderer
 * holds its car and score sprites. After FIRE clears the hint, RIGHT must move the car more than
 * 40 units with the camera on it, and LEFT must lower the speed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A stage loads its track and car, RIGHT drives, LEFT brakes, the camera follows the car. */
public class RaceTest {
    @Test
    public void rightDrivesLeftBrakesCameraFollows() throws Exception {
        Game.toMainMenu();
        Game.toRace();
        assertTrue("the hint is shown", (Boolean) Game.field(ThrillCanvas.class, "dialogShown"));
        assertEquals("level 1, stage 1: five nodes expand to 39 points", 39, Track.pointX.length);
        Object track = Game.field(ThrillCanvas.class, "renderer");
        assertNotNull("the car sheet r5#9", Game.field(track, "carSprites"));
        assertNotNull("the score icon r5#8", Game.field(track, "lapSprite"));
        Game.press(Game.FIRE);
        assertFalse((Boolean) Game.field(ThrillCanvas.class, "dialogShown"));
        int[] car = (int[]) ThrillCanvas.playState[2];
        int[] values = (int[]) ThrillCanvas.playState[6];
        int start = car[0];
        Game.keyPressed(Game.RIGHT);
        Game.pause(700);
        Game.keyReleased(Game.RIGHT);
        // Positions are 20.12 fixed point, so 40 << 12 is 40 whole units, 163840.
        assertTrue("the car moved right", car[0] > start + (40 << 12));
        // values[26] is compared with the car's x, car[0], to show the camera tracks it.
        assertEquals("the camera is on the car", car[0], values[26]);
        int speed = values[6];
        Game.keyPressed(Game.LEFT);
        Game.pause(300);
        Game.keyReleased(Game.LEFT);
        // The speed in values[6] is sampled after RIGHT is released and must be lower after LEFT
        // is held for 300 ms.
        assertTrue("LEFT slowed the car", values[6] < speed);
    }
}
