/*
 * Checks Track's 20.12 fixed-point helpers against hand-worked values: multiply and divide, an
 * integer ratio, atan2 as a fraction of a full turn, hypot including the overflow case, and
 * lerpAngle across the 0/360 seam.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Track's 20.12 fixed-point rules that the race physics and the track curves rest on. */
public class TrackMathTest {
    /**
     * 1.0 in 20.12 fixed point, 4096.
     */
    static final int ONE = 1 << 12;

    /** Track's class set-up measures the game's fonts, so the MIDlet is started first. */
    @BeforeClass
    public static void tables() throws Exception {
        Game.boot();
        Track.initTables();
    }

    @Test
    public void multiplyAndDivide() {
        // 1.5 is 6144 and 2 is 8192, and their product 3 is 12288.
        assertEquals(3 * ONE, Track.mulFixed(ONE * 3 / 2, 2 * ONE));
        assertEquals(ONE * 3 / 2, Track.divFixed(3 * ONE, 2 * ONE));
        // 25 out of 100 is a quarter: ONE / 4 = 1024.
        assertEquals(ONE / 4, Track.fixedFromInts(25, 100));
    }

    @Test
    public void atan2GivesAFractionOfATurnInEachQuadrant() {
        assertEquals(0, Track.atan2Fixed(0, 5 * ONE, true));
        // The third argument is the allowed error. With y first, (ONE, 0) is a quarter turn, 1024
        // within 8.
        assertEquals(ONE / 4, Track.atan2Fixed(ONE, 0, true), 8);
        assertEquals(ONE / 2, Track.atan2Fixed(0, -ONE, true), 8);
        assertEquals(ONE * 3 / 4, Track.atan2Fixed(-2 * ONE, 0, true), 8);
        // Equal x and y make an eighth turn, 512, and this case is allowed a wider margin of 40.
        assertEquals(ONE / 8, Track.atan2Fixed(3 * ONE, 3 * ONE, true), 40);
        assertEquals("a zero vector", 0, Track.atan2Fixed(0, 0, true));
    }

    @Test
    public void hypotOfThreeAndFourIsFive() {
        assertEquals(5 * ONE, Track.hypotFixed(3 * ONE, 4 * ONE));
        assertEquals(13 * ONE, Track.hypotFixed(-5 * ONE, 12 * ONE));
        assertEquals(300 * ONE, Track.hypotFixed(180 * ONE, 240 * ONE));
        // 40000 in 20.12 is 163840000, and its square is far past 2^31, so the expected result is
        // 0.
        assertEquals("squares past int overflow give 0", 0, Track.hypotFixed(40000 * ONE, 0));
    }

    @Test
    public void lerpAngleTakesTheShortWayRound() {
        // Across the seam the ends stay 20 degrees apart instead of sweeping the long way: t = 0
        // gives 10, t = ONE gives -10 (that is, 350), and halfway is a multiple of 360.
        assertEquals(-10, Track.lerpAngle(350, 10, ONE));
        assertEquals(10, Track.lerpAngle(350, 10, 0));
        assertEquals(0, Track.lerpAngle(350, 10, ONE / 2) % 360);
        // Without a seam, halfway from 0 to 90 is 45.
        assertEquals(45, Track.lerpAngle(0, 90, ONE / 2));
    }
}
