/*
 * Builds a race track as a polyline of 20.12 fixed-point points (4096 = 1.0) from a resource
 * stream, and draws a 128x128 map of it with cars and a waving checkered flag. loadTrack reads
 * node offsets, joins them with Hermite curves split by subdivideSpline, adds straight lead-in and
 * run-out points, and fills the static point arrays that initState, render and isFlagged read.
 * Per-race data lives in a shared Object[]: slot 0 holds the Track, slots 1 to 5 per-car arrays,
 * slot 6 an int[36] of race values and slot 7 a boolean[8]. bind attaches a Track to that array,
 * startRace moves the waiting cars into the Track's own arrays through spawnCar, and updateCars
 * then animates them. initTables must run before loadTrack, atan2Fixed or hypotFixed, and
 * loadTrack before initState or render.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class Track {
    /**
     * Car sprite channel, created again on each handleState phase 1; its frame is set with
     * angleToFrame before every car is painted.
     */
    private Object[]  carSprites;
    /**
     * Created once in handleState phase 1, only while still null.
     */
    private Object[]  overlaySprite;
    /**
     * Map offset on screen in 20.12 pixels; render shifts it right by 12 to get whole pixels, and
     * stepPosition moves it toward the target.
     */
    private int       posX, posY;
    /**
     * Target offset computed by reset from the player's speed values.
     */
    private int       targetX, targetY;
    /**
     * Per-time-unit step toward the target, multiplied by delta in stepPosition; zero means the
     * axis stays put.
     */
    private int       velX, velY;
    /**
     * Shared race array given to bind; slot 0 points back at this Track so static helpers such as
     * spawnCar can reach it.
     */
    private Object[]  state;
    /**
     * Sum of every delta passed to updateCars; render uses it as a degree phase for the flag wave.
     */
    private int       timer;
    /**
     * Number of used slots in the car arrays below, set to zero by bind and raised by spawnCar;
     * the arrays hold eight slots.
     */
    private int       carCount;
    /**
     * Launched cars in 20.12 world units, with velocities added per delta and angles in degrees
     * kept by updateCars in the 0 to 359 range.
     */
    private int[]     carX = new int[8];
    private int[]     carY = new int[8];
    private int[]     carVelX = new int[8];
    private int[]     carVelY = new int[8];
    private int[]     carAngle = new int[8];
    private Object[]  lapSprite;
    /**
     * In 20.12, these are 10.0, 8.0 and 28672 / 4096 = 7.0.
     */
    public static final int BOOST_SPEED;
    public static final int BASE_SPEED;
    public static final int TOP_SPEED;
    /**
     * Copied into race slots 0 to 5 by initState, with the last two multiplied by 1024.
     */
    private static int[] handlingParams;
    private static Random random;
    /**
     * 2896 / 4096 is about 0.707; it is the largest input the arcsine table covers and the x
     * threshold at which atan2Fixed switches to the complementary lookup.
     */
    private static int baseAngle;
    /**
     * 25736 / 4096 is about 6.28; each arcsine sum is divided by it so table entries come out as
     * fractions of a full turn.
     */
    private static int tableMultiplier;
    /**
     * 64 entries; index n stands for the input baseAngle * n / 64.
     */
    private static int[]   atanTable;
    /**
     * 180 entries over a full turn, so one index step is 2 degrees; values run from -4096 to 4096.
     */
    private static int     sineSize;
    private static short[] sineTable;
    /**
     * Entry n is floor(16 * sqrt(n)), a root with four fraction bits; hypotFixed scales its
     * lookups from this.
     */
    private static short[] sqrtTable;
    /**
     * (381 << 12) / 25 truncates to 62423, and 16777216 / 62423 gives 268, about 0.0656 in 20.12.
     */
    public static final int FOV_SCALE = divFixed(4096, (381 << 12) / 25);
    private static int     pointCount;
    /**
     * Track points filled by loadTrack and released by clearTrack; Y is stored negated from the
     * stream's sense, headings are in degrees and flag bit 0 marks a point isFlagged reports.
     */
    public static int[]    pointX;
    public static int[]    pointY;
    private static byte[]  pointFlags;
    public static int[]    pointHeading;
    /**
     * loadTrack picks entry track / 11, so each resource holds eleven tracks.
     */
    private static int[] trackResourceIds = {
        65537, 65538, 131072, 131073, 196608,
        196609, 262144, 262145, 327680
    };
    /**
     * Distance between the straight lead-in and run-out points, 30 units in 20.12.
     */
    private static int pointSpacing = 30 << 12;

    static {
        // Random source for the jitter spawnCar adds to a launched car's horizontal speed.
        random = new Random();
        baseAngle = 2896;
        tableMultiplier = 25736;
        BOOST_SPEED = 10 << 12;
        BASE_SPEED = 8 << 12;
        TOP_SPEED = 28672;
        int[][] trackScores = new int[][]{
            {426, 306, 586, 294, 596, 668, 742, 2132, 6040, 4200, 5200},
            {1564, 8918, 4400, 4712, 4258, 12144, 7000, 8046, 4076, 4088, 11050},
            {8192, 2392, 8320, 17016, 2056, 7696, 13976, 5416, 2280, 5368, 4456},
            {12912, 5200, 5752, 11328, 5000, 3520, 22640, 6024, 4432, 4748, 13184},
            {4584, 12672, 7280, 5016, 12136, 3352, 19192, 6176, 8936, 3168, 6616},
            {1508, 5382, 7488, 4548, 22696, 3799, 19648, 6080, 1824, 3168, 6848},
            {4744, 6960, 7144, 5376, 15896, 5304, 2872, 18216, 4184, 752, 7088},
            {3256, 8592, 13000, 10100, 16144, 20100, 9056, 23608, 15856, 7288, 33232},
            {3256, 8592, 13000, 10100, 16144, 20100, 9056, 23608, 15856, 7288, 33232}
        };
        int[][] handlingPresets = new int[][]{{10, 5, 12, 8, -19, -25}, {6, 5, 9, 5, -24, -30}, {15, 8, 16, 9, -14, -20}};
        // Starts out equal to the first row of the presets.
        handlingParams = new int[]{10, 5, 12, 8, -19, -25};
        int[][] mixRatios = new int[][]{{40, 60}, {20, 80}, {65, 35}};
        int[] bonusSteps = new int[]{10000, 20000};
        int[] bonusTiers = new int[]{10000, 20000, 40000};
        int[] primes = new int[]{23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67};
        int[][] skyColors = new int[][]{
            {42186, 11401432},
            {42186, 11401432},
            {42186, 11401432},
            {14960128, 16297728},
            {14960128, 16297728},
            {14960128, 16297728},
            {16619549, 16645986},
            {16619549, 16645986},
            {16619549, 16645986},
            {3256576, 10612224}
        };
        int[][] groundColors = new int[][]{
            {5160695, 15268594},
            {5160695, 15268594},
            {5160695, 15268594},
            {16219736, 16449395},
            {16219736, 16449395},
            {16219736, 16449395},
            {2883956, 11161808},
            {2883956, 11161808},
            {2883956, 11161808}
        };
        int[][][] gradientColors = new int[][][]{
            {{39880, 55469}, {27848, 55469}, {27848, 55469}},
            {{39880, 55469}, {27848, 55469}, {27848, 55469}},
            {{39880, 55469}, {27848, 55469}, {27848, 55469}},
            {{12650752, 16731150}, {12650752, 16731150}, {16751630, 16724736}},
            {{12650752, 16731150}, {12650752, 16731150}, {16751630, 16724736}},
            {{12650752, 16731150}, {12650752, 16731150}, {16751630, 16724736}},
            {{16750848, 16776960}, {16750848, 16776960}, {16750848, 16776960}},
            {{16750848, 16776960}, {16750848, 16776960}, {16750848, 16776960}},
            {{16750848, 16776960}, {16750848, 16776960}, {16750848, 16776960}}
        };
        GameMidlet.lineHeight(DCThrillNY.normalStyle);
        int[][] rewardTiers = new int[][]{{9, 6, 3, 1}, {9, 6, 3, 1}, {9, 6, 3, 1}, {12, 6, 3, 1}, {12, 6, 3, 1}, {12, 6, 3, 1}, {24, 6, 3, 1}, {24, 6, 3, 1}, {24, 6, 3, 1}};
        int[] offsets = new int[]{7, 20, -30, -40};
        int[] percentages = new int[]{50, 60, 70, 0};
        int[] widths = new int[]{320, 305, 290};
    }

    // maps an angle in degrees to one of 16 sprite frames
    private static int angleToFrame(int angle) {
        // The angle is shifted back 11 degrees, about half of a 22.5 degree frame, and frames
        // count down as the angle grows: 0 gives 349 * 16 / 360 = 15, so frame 0; 11 gives frame
        // 15; 90 gives 79 * 16 / 360 = 3, so frame 12. angle + 349 must not be negative or the
        // modulo yields a frame outside 0 to 15.
        return 15 - ((angle + 360 - 11) % 360 << 4) / 360;
    }

    /**
     * Each axis moves only while its velocity points toward its target, and lands exactly on the
     * target when a step would pass it: posX 0, target 10, velX 3, delta 2 gives 6, then 12
     * clamped to 10, after which the axis stops.
     */
    public final void stepPosition(int delta) {
        if(this.velX > 0 && targetX > posX) {
            posX += velX * delta;
            if(targetX < posX) {
                posX = targetX;
            }
        } else if(this.velX < 0 && targetX < posX) {
            posX += velX * delta;
            if(targetX > posX) {
                posX = targetX;
            }
        }

        if(velY > 0 && targetY > posY) {
            posY += velY * delta;
            if(targetY < posY) {
                posY = targetY;
            }
        } else if(velY < 0 && targetY < posY) {
            posY += velY * delta;
            if(targetY > posY) {
                posY = targetY;
            }
        }
    }

    /**
     * Each launched car gains delta >> 2 of Y speed per call before its position moves, so it
     * curves toward larger Y, down the screen, while its angle spins one degree per delta unit;
     * delta 20 adds 5 to the Y speed and 20 degrees to the angle.
     */
    public final void updateCars(int delta) {
        this.timer += delta;

        for(int car = 0; car != this.carCount; ++car) {
            this.carVelY[car] += delta >> 2;
            this.carX[car] += this.carVelX[car] * delta;
            this.carY[car] += this.carVelY[car] * delta;
            this.carAngle[car] += delta;
            this.carAngle[car] %= 360;
        }
    }

    public final void render(Graphics graphics) {
        // World positions are drawn relative to the origin held in race slots 26 and 27, so a
        // point at that origin lands on screenX, screenY.
        int screenX = posX >> 12;
        int screenY = posY >> 12;
        drawBackground(graphics);
        if(ThrillCanvas.cursorRow < 3) {
            graphics.setColor(11246152);
        } else if(ThrillCanvas.cursorRow < 6) {
            graphics.setColor(8888994);
        } else {
            graphics.setColor(16776960);
        }

        // A selRow below 6 replaces whatever color the cursorRow bands chose.
        if(ThrillCanvas.selRow < 6) {
            graphics.setColor(9407332);
        }

        // Car 0's point index, which initState sets to 8, the last lead-in point.
        int startIndex = ((int[]) this.state[5])[0];
        int startX = pointX[startIndex] - ((int[]) this.state[6])[26];
        int startY = pointY[startIndex] - ((int[]) this.state[6])[27];

        // track line ahead of the start point
        int x = startX;
        int y = startY;
        int offset = 0;
        int lineX = 0;
        // Walks forward point by point until a segment end leaves 0 to 127 horizontally; a drawn
        // segment that goes off the left edge is clamped to 0 so the walk continues, so only the
        // right edge or a flagged point off the left ends it.
        while(lineX >= 0 && lineX < 128) {
            offset++;
            int prevX = x;
            int prevY = y;
            x = pointX[startIndex + offset] - ((int[]) this.state[6])[26];
            y = pointY[startIndex + offset] - ((int[]) this.state[6])[27];
            lineX = screenX + (x >> 12);
            // Segments ending on a flagged point are not drawn and skip the clamp.
            if(!isFlagged(startIndex + offset)) {
                graphics.drawLine(lineX, screenY + (y >> 12), screenX + (prevX >> 12), screenY + (prevY >> 12));
                if(lineX < 0) {
                    lineX = 0;
                }
            }
        }

        // track line behind the start point
        offset = 0;
        lineX = 0;
        x = startX;
        y = startY;
        // Mirror of the forward walk; here a drawn segment past the right edge is clamped to 127,
        // so only leaving on the left, or a flagged point off the right, ends it.
        while(lineX >= 0 && lineX < 128) {
            offset--;
            int prevX = x;
            int prevY = y;
            x = pointX[startIndex + offset] - ((int[]) this.state[6])[26];
            y = pointY[startIndex + offset] - ((int[]) this.state[6])[27];
            lineX = screenX + (x >> 12);
            if(!isFlagged(startIndex + offset)) {
                graphics.drawLine(lineX, screenY + (y >> 12), screenX + (prevX >> 12), screenY + (prevY >> 12));
                if(lineX >= 128) {
                    lineX = 127;
                }
            }
        }

        // Draws the cars still waiting in the race arrays; slot 14 holds their count, which
        // startRace brings down to zero as it hands each car to this Track.
        for(int car = 0; car != ((int[]) this.state[6])[14]; car++) {
            Object[] sprites = this.carSprites;
            GameMidlet.setCursor(sprites, angleToFrame(((int[]) this.state[4])[car]));
            GameMidlet.paintAt(sprites, graphics,
                    screenX + (((int[]) this.state[2])[car] - ((int[]) this.state[6])[26] >> 12),
                    screenY + (((int[]) this.state[3])[car] - ((int[]) this.state[6])[27] >> 12));
        }

        // Draws the cars already launched into this Track's own arrays.
        for(int car = 0; car != this.carCount; car++) {
            Object[] sprites = this.carSprites;
            GameMidlet.setCursor(sprites, angleToFrame(this.carAngle[car]));
            GameMidlet.paintAt(sprites, graphics,
                    screenX + (this.carX[car] - ((int[]) this.state[6])[26] >> 12),
                    screenY + (this.carY[car] - ((int[]) this.state[6])[27] >> 12));
        }

        // waving checkered flag
        if(isRaceActive(this.state) && !isPaused(this.state)) {
            // min(128, 128) / 25 is 5, so cells are 5 pixels and the 5 by 4 grid starts at (128 -
            // 25) >> 1 = 51.
            int cell = Math.max(5, Math.min(128, 128) / 25);
            int left = 128 - cell * 5 >> 1;
            for(int column = 0; column != 5; column++) {
                for(int row = 0; row != 4; row++) {
                    graphics.setColor((column + row & 1) == 0 ? 16777215 : 0);
                    int cellX = left + column * cell;
                    int angle;
                    // Each column's phase runs 36 degrees after the previous one, so the offsets
                    // ripple across the flag.
                    if((angle = (this.timer + column * 36) % 360) < 0) {
                        angle += 360;
                    }
                    // With 180 entries this is angle / 2; angle 90 gives index 45, about 4096,
                    // which shifts that cell down one pixel, so cells move between -1 and +1 pixel
                    // around row y 8 + row * 5.
                    int sineIndex = sineSize * angle / 360;
                    graphics.fillRect(cellX, (mulFixed(sineTable[Math.abs(sineIndex)], 4096) >> 12) + 8 + row * cell, cell, cell);
                }
            }
        }
    }

    public static void paintBackdrop(Graphics graphics) {
        drawBackground(graphics);
    }

    private static void drawBackground(Graphics graphics) {
        // Fills the whole 128x128 screen with a color picked from the cursorRow band, and in the
        // last band also from whether currentState is 26.
        if(ThrillCanvas.cursorRow < 3) {
            graphics.setColor(9297663);
        } else if(ThrillCanvas.cursorRow < 6) {
            graphics.setColor(16764533);
        } else if(ThrillCanvas.currentState != 26) {
            graphics.setColor(7301597);
        } else {
            graphics.setColor(4143533);
        }
        graphics.fillRect(0, 0, 128, 128);
    }

    public final void reset(boolean animate) {
        Object[] player = ThrillCanvas.playState;
        // Speeds are capped above only: X at 28672 maps to 0 to 16 pixels left of center, Y at
        // 16384 to 0 to 16 pixels above center; speedX 14336 gives 64 - 8 = 56, stored as 56 <<
        // 12.
        int speedX = Math.min(((int[]) player[6])[6], 28672);
        int speedY = Math.min(((int[]) player[6])[7], 16384);
        this.targetX = 64 - (speedX << 4) / 28672 << 12;
        this.targetY = 64 - (speedY << 4) / 16384 << 12;
        // While paused the map sits 16 pixels higher.
        if(isPaused(this.state)) {
            this.targetY -= 16 << 12;
        }

        // The velocities make the move take 1000 delta units in X and 700 in Y; stepPosition
        // clamps any rounding overshoot at the target.
        if(animate) {
            this.velX = (this.targetX - this.posX) / 1000;
            this.velY = (this.targetY - this.posY) / 700;
            return;
        }

        this.velY = 0;
        this.velX = 0;
        this.posX = this.targetX;
        this.posY = this.targetY;
    }

    /**
     * Must run before render or the static race helpers use this Track; newState[6] must already
     * hold an int array, because reset calls isPaused on it, and it also reads the player's array
     * through ThrillCanvas.playState.
     */
    public final void bind(Object[] newState) {
        this.state = newState;
        this.state[0] = this;
        this.carCount = 0;
        this.timer = 0;
        this.reset(false);
    }

    public final void drawLapCounter(Graphics graphics) {
        Object[] sprite;
        // The sprite frame comes from ThrillCanvas.trend and is painted at (126, 6); the lap
        // number from race slot 21 is drawn to its left, offset by the sprite's getItemCount
        // value, the text width and one space width.
        GameMidlet.setCursor(sprite = this.lapSprite, ThrillCanvas.trend);
        int lapCount = ((int[]) this.state[6])[21];
        GameMidlet.paintAt(sprite, graphics, 126, 6);
        GameMidlet.drawText(DCThrillNY.selectedStyle, graphics, new StringBuffer().append(lapCount).append("").toString(),
                126 - GameMidlet.getItemCount(sprite) - GameMidlet.textWidth(DCThrillNY.selectedStyle, new StringBuffer().append(lapCount).append("").toString())
                - GameMidlet.charWidth(DCThrillNY.selectedStyle, ' '), 6, 0);
    }

    /**
     * Phase 1 builds the car sprites each time and the overlay only once; phase 4, when not
     * reloading, loads the lap sprite once; other phases and cases change nothing.
     */
    public final void handleState(int phase, boolean reloading) {
        switch(phase) {
        case 0: {
            return;
        }

        case 1: {
            Object[] sprites = new Object[4];
            GameMidlet.initChannel(sprites, 327689);
            this.carSprites = sprites;
            if(this.overlaySprite == null) {
                Object[] overlay = new Object[4];
                GameMidlet.bindChannel(overlay, GameMidlet.openSpriteSheet(-1, false));
                this.overlaySprite = overlay;
            }

            return;
        }

        case 2: {
            return;
        }

        case 3: {
            if(!reloading) {
                return;
            }
            break;
        }

        case 4: {
            if(!reloading) {
                if(this.lapSprite == null) {
                    Object[] lap = new Object[4];
                    GameMidlet.bindChannel(lap, GameMidlet.openSpriteSheet(327688, false));
                    this.lapSprite = lap;
                    GameMidlet.bindChannel(new Object[4], GameMidlet.openSpriteSheet(327687, false));
                }
            }
            break;
        }

        default:
            break;
        }
    }

    // 20.12 fixed-point division
    public static final int divFixed(int dividend, int divisor) {
        // Widening to long before the shift keeps large dividends from overflowing; divFixed(1 <<
        // 12, 2 << 12) is 2048, or 0.5, and a zero divisor throws ArithmeticException.
        return (int)(((long)dividend << 12) / divisor);
    }

    // 20.12 fixed-point multiplication
    public static final int mulFixed(int left, int right) {
        // The long product keeps 32-bit overflow out of the intermediate; mulFixed(8192, 6144),
        // 2.0 times 1.5, gives 12288, or 3.0.
        return (int)((long)left * right >> 12);
    }

    public static final int fixedFromInts(int numerator, int denominator) {
        // Turns a ratio of whole numbers into 20.12: fixedFromInts(1, 6) is 682.
        return divFixed(numerator << 12, denominator << 12);
    }

    /**
     * Fills the sine, arcsine and square-root tables that atan2Fixed, hypotFixed and render's flag
     * read; nothing refills them later.
     */
    public static final void initTables() {
        sineSize = 180;
        sineTable = new short[180];
        // (62830 << 12) / 1800000 truncates to 142, about 0.0347 radians, the angle of one 2
        // degree table step.
        int step = (62830 << 12) / (sineSize * 10000);
        int sine = 0;
        int cosine = 4096;

        // Rotation recurrence over the first quarter, indexes 0 to 45: cosine is updated from the
        // old sine, then sine from the new cosine, which keeps the amplitude near 4096 instead of
        // letting it drift.
        for(int n = 0; n <= sineSize / 4; n++) {
            sineTable[n] = (short)sine;
            cosine -= sine * step >> 12;
            sine += cosine * step >> 12;
        }

        // The second quarter mirrors the first and the second half is the first half negated, so
        // the table never depends on more than 46 computed entries.
        for(int n = sineSize / 4 + 1; n < sineSize; n++) {
            // Index 46 copies index 44, and index 90 becomes the negated index 0, which is zero.
            if(n < sineSize / 2) {
                sineTable[n] = sineTable[sineSize / 2 - n];
            } else {
                sineTable[n] = (short)(-sineTable[n - sineSize / 2]);
            }
        }

        // arcsine series, scaled to fractions of a full turn
        atanTable = new int[64];
        for(int n = 0; n < 64; n++) {
            // s runs from 0 up to 2896 * 63 / 64, about 0.696; the terms below are the series
            // coefficients 1/6, 3/40 and 15/336 in 20.12, so entry 0 is 0 and 1024 would be a
            // quarter turn.
            int s = divFixed(mulFixed(baseAngle, n << 12), 64 << 12);
            int s2 = mulFixed(s, s);
            int s3 = mulFixed(s2, s);
            int s5 = mulFixed(s3, s2);
            int s7 = mulFixed(s5, s2);
            int term3 = fixedFromInts(1, 6);
            int term5 = fixedFromInts(3, 40);
            int term7 = fixedFromInts(15, 336);
            atanTable[n] = divFixed(s + mulFixed(term3, s3) + mulFixed(term5, s5) + mulFixed(term7, s7), tableMultiplier);
        }

        sqrtTable = new short[256];
        for(int n = 0; n < 256; n++) {
            int target = n << 8;
            int root = 0;
            // Binary search on bits from 256 down: each bit is kept only if the square stays at
            // most n * 256, so n = 4 gives 32, that is 16 * sqrt(4).
            for(int bit = 256; bit != 0; bit >>= 1) {
                int candidate = root ^ bit;
                root = candidate;
                if(candidate * candidate > target) {
                    root ^= bit;
                }
            }
            sqrtTable[n] = (short)root;
        }
    }

    // returns the angle as a fixed-point fraction of a full turn
    public static final int atan2Fixed(int x, int y, boolean normalize) {
        // Result is a 20.12 fraction of a turn measured from +y toward +x, so (0, 1) gives 0 and
        // (1, 0) gives 1024; without normalize the caller must pass a unit vector, and with it a
        // zero vector returns 0.
        if(normalize) {
            int length;
            if((length = hypotFixed(x, y)) == 0) {
                return 0;
            }

            x = divFixed(x, length);
            y = divFixed(y, length);
        }

        int quadrant;
        // Rotates the vector into the quadrant where both parts are non-negative, adding a quarter
        // turn, 1024, for each quarter it was rotated through.
        if(x >= 0) {
            if(y >= 0) {
                quadrant = 0;
            } else {
                quadrant = fixedFromInts(25, 100);
                int swap = y;
                y = x;
                x = -swap;
            }
        } else if(y < 0) {
            quadrant = fixedFromInts(5, 10);
            x = -x;
            y = -y;
        } else {
            quadrant = fixedFromInts(75, 100);
            int swap = x;
            x = y;
            y = -swap;
        }

        int angle;
        // Beyond baseAngle the table would run out, so the angle is taken as a quarter turn minus
        // the lookup on the other component.
        if(x > baseAngle) {
            int index;
            // divFixed(64, 2896) is 90, so the index is about value * 64 / baseAngle; y = 2896
            // gives 2896 * 90 >> 12 = 63, and the result is clamped to 0 to 63.
            if((index = mulFixed(y, divFixed(64, baseAngle))) < 0) {
                index = 0;
            }

            if(index >= 64) {
                index = 63;
            }

            angle = fixedFromInts(25, 100) - atanTable[index];
        } else {
            int index;
            if((index = mulFixed(x, divFixed(64, baseAngle))) < 0) {
                index = 0;
            }

            if(index >= 64) {
                index = 63;
            }

            angle = atanTable[index];
        }

        return quadrant + angle;
    }

    /**
     * Integer square root of the 20.12 sum x*x + y*y, which carries six fraction bits, then
     * shifted left 6 back to 20.12; a sum that overflowed to a negative gives 0.
     */
    public static final int hypotFixed(int x, int y) {
        int sum;
        int root;
        if((sum = mulFixed(x, x) + mulFixed(y, y)) < 0) {
            root = 0;
        } else if(sum >= 65536) {
            if(sum >= 16777216) {
                int guess;
                if(sum >= 268435456) {
                    if(sum >= 1073741824) {
                        guess = sqrtTable[sum >> 24] << 8;
                    } else {
                        guess = sqrtTable[sum >> 22] << 7;
                    }
                } else if(sum >= 67108864) {
                    guess = sqrtTable[sum >> 20] << 6;
                } else {
                    guess = sqrtTable[sum >> 18] << 5;
                }

                int refined;
                int result = (refined = guess + 1 + sum / guess >> 1) + 1 + sum / refined >> 1;
                if(result * result > sum) {
                    --result;
                }

                root = result;
            } else {
                int guess;
                if(sum >= 1048576) {
                    if(sum >= 4194304) {
                        guess = sqrtTable[sum >> 16] << 4;
                    } else {
                        guess = sqrtTable[sum >> 14] << 3;
                    }
                } else if(sum >= 262144) {
                    guess = sqrtTable[sum >> 12] << 2;
                } else {
                    guess = sqrtTable[sum >> 10] << 1;
                }

                int result = guess + 1 + sum / guess >> 1;
                if(result * result > sum) {
                    --result;
                }

                root = result;
            }
        } else if(sum >= 256) {
            int guess;
            if(sum >= 4096) {
                if(sum >= 16384) {
                    guess = sqrtTable[sum >> 8] + 1;
                } else {
                    guess = (sqrtTable[sum >> 6] >> 1) + 1;
                }
            } else if(sum >= 1024) {
                guess = (sqrtTable[sum >> 4] >> 2) + 1;
            } else {
                guess = (sqrtTable[sum >> 2] >> 3) + 1;
            }

            if(guess * guess > sum) {
                --guess;
            }

            root = guess;
        } else {
            // Below 256 the table gives 16 * sqrt(sum), so shifting right 4 yields the
            // whole-number root.
            root = sqrtTable[sum] >> 4;
        }

        return root << 6;
    }

    /**
     * Cheap distance estimate: the larger magnitude plus half the smaller, so (3, 4) gives 4 + 1 =
     * 5 and (1, 1) gives 1.
     */
    public static final int approxHypot(int x, int y) {
        if(y < 0) {
            y = -y;
        }
        if(x < 0) {
            x = -x;
        }

        int larger;
        if(y < x) {
            larger = x;
        } else {
            larger = y;
            y = x;
        }

        return larger + (y >> 1);
    }

    public static final void loadTrack(int track) {
        try {
            // Resource layout as read here: one skipped byte, a table of four-byte entries of
            // which entry slot gives the bytes to skip to this track's data, then a short segment
            // count, then three bytes per node.
            DataInputStream stream = ThrillCanvas.openStream(trackResourceIds[track / 11]);
            int slot = track % 11;
            stream.read();
            stream.skip(slot << 2);
            stream.skip(stream.readInt());
            short segmentCount;
            int nodeCount;
            // One more node than segments; node 0 sits at the origin and each later node adds
            // signed byte offsets times three units to the previous one.
            int[][] nodes = new int[nodeCount = (segmentCount = stream.readShort()) + 1][2];
            int[][] controlPoints = new int[nodeCount][2];
            int[] nodeFlags = new int[nodeCount];
            nodes[0][0] = 0;
            nodes[0][1] = 0;
            controlPoints[0][0] = 0;
            controlPoints[0][1] = 0;

            for(int node = 1; node < nodeCount; node++) {
                int flags = stream.read();
                // Stored as a signed byte, so bit 0, which isFlagged tests, is kept.
                nodeFlags[node] = (byte)flags;
                int dx = stream.readByte() * 3 << 12;
                int dy = stream.readByte() * 3 << 12;
                nodes[node][0] = nodes[node - 1][0] + dx;
                nodes[node][1] = nodes[node - 1][1] + dy;
            }

            Vector points = new Vector();
            Vector flagList = new Vector();
            int[] segmentLengths = new int[segmentCount];
            int runX = 0;

            // straight lead-in before the first node
            for(int n = 0; n < 9; n++) {
                points.addElement(new int[]{runX, 0});
                flagList.addElement(new Integer(0));
                runX += pointSpacing;
            }

            for(int node = 0; node < nodeCount; node++) {
                nodes[node][0] += runX;
            }

            int[] tangent = new int[]{0, 0};

            // Each inner node's tangent is the vector from its previous to its next node, scaled
            // by the shorter adjacent edge over that span; the first and last nodes keep zero
            // tangents, and each curve starts with the tangent the previous step computed.
            for(int node = 1; node < nodeCount; node++) {
                int[] from = nodes[node - 1];
                int[] to = nodes[node];
                int[] previousTangent = tangent;
                tangent = new int[]{0, 0};
                if(node < nodeCount - 1) {
                    int span = approxHypot(nodes[node + 1][0] - nodes[node - 1][0], nodes[node + 1][1] - nodes[node - 1][1]);
                    int scale = divFixed(Math.min(approxHypot(nodes[node][0] - nodes[node - 1][0], nodes[node][1] - nodes[node - 1][1]),
                            approxHypot(nodes[node + 1][0] - nodes[node][0], nodes[node + 1][1] - nodes[node][1])), span);
                    tangent[0] = mulFixed(nodes[node + 1][0] - nodes[node - 1][0], scale);
                    tangent[1] = mulFixed(nodes[node + 1][1] - nodes[node - 1][1], scale);
                } else {
                    tangent[0] = 0;
                    tangent[1] = 0;
                }

                int[][] curve = subdivideSpline(from, to, previousTangent, tangent);

                // The last point of each curve is left out so the shared node is not stored twice;
                // the next curve starts with it.
                for(int n = 0; n < curve.length - 1; ++n) {
                    points.addElement(curve[n]);
                    flagList.addElement(new Integer(nodeFlags[node]));
                }

                segmentLengths[node - 1] = curve.length - 1;
            }

            // straight run-out after the last node
            int[] last;
            // The run-out holds the Y of the last stored point and steps X by pointSpacing,
            // beginning one spacing past that point.
            int endY = (last = (int[])points.lastElement())[1];
            int endX = last[0] + pointSpacing;

            for(int n = 0; n < 8; n++) {
                points.addElement(new int[]{endX, endY});
                flagList.addElement(new Integer(0));
                endX += pointSpacing;
            }

            Enumeration pointEnum = points.elements();
            pointCount = points.size();
            Enumeration flagEnum = flagList.elements();
            pointX = new int[pointCount];
            pointY = new int[pointCount];
            pointHeading = new int[pointCount];
            pointFlags = new byte[pointCount];
            int index = 0;

            while(pointEnum.hasMoreElements()) {
                int[] point = (int[])pointEnum.nextElement();
                int px = point[0];
                // Y is negated here, so pointY grows in the opposite sense from the stream's
                // offsets.
                int py = -point[1];
                pointX[index] = px;
                pointY[index] = py;
                pointFlags[index] = ((Integer)flagEnum.nextElement()).byteValue();
                if(index > 0) {
                    // Heading in degrees from the previous point, with 0 meaning a move toward
                    // larger X: dx > 0, dy = 0 gives a quarter turn, 90 degrees, minus 90;
                    // pointHeading[0] stays 0.
                    int turn = 360 * atan2Fixed(px - pointX[index - 1], py - pointY[index - 1], true);
                    pointHeading[index] = (turn >> 12) - 90;
                }

                ++index;
            }

            stream.readShort();
            stream.close();
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Cubic Hermite curve in power form, with t in 20.12 from 0 to 4096: t = 0 returns p0 and t =
     * 4096 returns p1, since the coefficients then sum to p1; only the first p0.length entries of
     * out are written.
     */
    private static void hermiteSpline(int t, int[] p0, int[] p1, int[] m0, int[] m1, int[] out) {
        int t2 = mulFixed(t, t);
        int t3 = mulFixed(t2, t);

        for(int n = 0; n < p0.length; ++n) {
            int cubic = 2 * p0[n] - 2 * p1[n] + m0[n] + m1[n];
            int quadratic = -3 * p0[n] + 3 * p1[n] - 2 * m0[n] - m1[n];
            int linear = m0[n];
            int constant = p0[n];
            out[n] = mulFixed(cubic, t3) + mulFixed(quadratic, t2) + mulFixed(linear, t) + constant;
        }
    }

    // splits the curve until segments are short enough and turn gently
    private static int[][] subdivideSpline(int[] from, int[] to, int[] fromTangent, int[] toTangent) {
        // Segments longer than 40 units are split in any case, and segments over 5 units (20480)
        // are also split when they turn more than 5 degrees from the one before.
        int maxLength = 40 << 12;
        // Starts with the two ends and one unevaluated middle point; a null slot marks a point
        // whose parameter is the average of its neighbors' parameters.
        int[][] curve = new int[][]{from, null, to};
        int[] params = new int[]{0, -1, 4096};
        int length;
        int startHeading;
        // The first segment's turn is measured against the heading of the start tangent, or 0 when
        // that tangent is zero.
        if((length = hypotFixed(fromTangent[0], fromTangent[1])) > 0) {
            startHeading = (360 * atan2Fixed(divFixed(fromTangent[0], length), divFixed(fromTangent[1], length), false) >> 12) - 90;
        } else {
            startHeading = 0;
        }

        boolean done;
        do {
            done = true;
            Vector splits = new Vector(curve.length >> 1);
            int previousHeading = startHeading;

            // Each pass evaluates all null slots, then checks every segment against the split
            // rules and records the index of its end point.
            for(int n = 1; n < curve.length; ++n) {
                if(curve[n] == null) {
                    int t = params[n - 1] + params[n + 1] >> 1;
                    int[] point = new int[3];
                    hermiteSpline(t, from, to, fromTangent, toTangent, point);
                    curve[n] = point;
                    params[n] = t;
                }

                int dx = curve[n][0] - curve[n - 1][0];
                int dy = curve[n][1] - curve[n - 1][1];
                int segment = hypotFixed(dx, dy);
                int heading = (360 * atan2Fixed(divFixed(dx, segment), divFixed(dy, segment), false) >> 12) - 90;
                if(segment > maxLength || Math.abs(heading - previousHeading) > 5 && segment > 20480) {
                    splits.addElement(new Integer(n));
                }

                previousHeading = heading;
            }

            if(splits.size() > 0) {
                int[][] grown;
                int[] grownParams = new int[(grown = new int[curve.length + splits.size()][]).length];
                Enumeration splitEnum = splits.elements();
                int inserted = 0;
                int next = ((Integer)splitEnum.nextElement()).intValue();

                // For each recorded index a null slot is left just before that point, between it
                // and its predecessor, so the next pass evaluates it at the midpoint parameter;
                // the loop repeats until a pass records no splits.
                for(int n = 0; n < curve.length; ++n) {
                    if(n == next) {
                        if(splitEnum.hasMoreElements()) {
                            next = ((Integer)splitEnum.nextElement()).intValue();
                        } else {
                            next = -1;
                        }

                        ++inserted;
                    }

                    grown[n + inserted] = curve[n];
                    grownParams[n + inserted] = params[n];
                }

                curve = grown;
                params = grownParams;
                done = false;
            }
        } while(!done);

        return curve;
    }

    public static boolean isFlagged(int index) {
        // Tests bit 0 of the point's flag byte; render leaves segments ending on such points
        // undrawn.
        return (pointFlags[index] & 1) != 0;
    }

    public static void clearTrack() {
        pointX = null;
        pointY = null;
        pointFlags = null;
        pointHeading = null;
    }

    public static void initState(Object[] raceState, int count, int total, int mode) {
        // Race array layout: slot 6 int values, slot 7 flags, slots 1 to 5 per-car arrays;
        // loadTrack must have run, because the start comes from point 8, the last lead-in point.
        raceState[6] = new int[36];
        raceState[7] = new boolean[8];
        ((boolean[]) raceState[7])[3] = false;
        ((boolean[]) raceState[7])[4] = false;
        ((int[]) raceState[6])[31] = 1;
        ((int[]) raceState[6])[32] = 1;
        ((boolean[]) raceState[7])[5] = false;
        ((boolean[]) raceState[7])[6] = false;
        ((boolean[]) raceState[7])[7] = false;
        ((int[]) raceState[6])[33] = 0;
        int startY = pointY[8];
        // With eight run-out points this is the index of the first run-out point.
        int lastIndex = pointCount - 8;
        ((int[]) raceState[6])[25] = lastIndex;
        ((int[]) raceState[6])[24] = total;
        ((int[]) raceState[6])[18] = 0;
        ((int[]) raceState[6])[19] = 0;
        ((int[]) raceState[6])[29] = 122880;
        ((int[]) raceState[6])[16] = 0;
        ((int[]) raceState[6])[15] = 0;
        raceState[1] = new byte[count];
        raceState[2] = new int[count];
        raceState[3] = new int[count];
        raceState[4] = new int[count];
        ((int[]) raceState[6])[6] = 0;
        ((int[]) raceState[6])[7] = 0;
        raceState[5] = new int[count];
        ((int[]) raceState[6])[8] = 0;
        ((int[]) raceState[6])[9] = -4096;
        ((int[]) raceState[6])[10] = 0;
        ((int[]) raceState[6])[11] = 0;
        ((boolean[]) raceState[7])[0] = true;
        ((boolean[]) raceState[7])[1] = false;
        ((int[]) raceState[6])[13] = 0;
        ((boolean[]) raceState[7])[2] = false;
        ((int[]) raceState[6])[30] = 0;

        // Each car takes up to 2 of the remaining total, never below 0: total 5 across 4 cars
        // gives 2, 2, 1, 0; cars line up 20 units (81920) apart behind point 8, each starting at
        // point index 8.
        for(int car = 0; car < count; car++) {
            int share = Math.min(2, total);
            total -= 2;
            ((byte[]) raceState[1])[car] = (byte)Math.max(0, share);
            ((int[]) raceState[2])[car] = -car * 81920 + pointX[8];
            ((int[]) raceState[3])[car] = startY;
            ((int[]) raceState[4])[car] = 0;
            ((int[]) raceState[5])[car] = 8;
        }

        ((int[]) raceState[6])[28] = ((int[]) raceState[2])[0];
        ((int[]) raceState[6])[14] = count;
        // Race slot 18 is 0 here, so the origin is set to car 0's start position.
        resetStartPos(raceState);
        ((int[]) raceState[6])[0] = handlingParams[0];
        ((int[]) raceState[6])[1] = handlingParams[1];
        ((int[]) raceState[6])[2] = handlingParams[2];
        ((int[]) raceState[6])[3] = handlingParams[3];
        ((int[]) raceState[6])[4] = handlingParams[4] << 10;
        ((int[]) raceState[6])[5] = handlingParams[5] << 10;
    }

    public static final int getRaceDistance(Object[] raceState) {
        // Race slot 21 minus race slot 20.
        return ((int[]) raceState[6])[21] - ((int[]) raceState[6])[20];
    }

    public static final int getDisplayLap(Object[] raceState) {
        // Race slots 32 plus 31 minus one, capped at 9; initState sets both to 1, so a new race
        // shows 1.
        return Math.min(((int[]) raceState[6])[32] + ((int[]) raceState[6])[31] - 1, 9);
    }

    /**
     * True once finished, or when race slot 18 is non-zero and slot 19 times 20 exceeds 1500, that
     * is slot 19 of 76 or more.
     */
    public static final boolean isRaceActive(Object[] raceState) {
        if(isFinished(raceState)) {
            return true;
        }
        if(((int[]) raceState[6])[18] != 0 && ((int[]) raceState[6])[19] * 20 > 1500) {
            return true;
        }
        return false;
    }

    public static final boolean isFinished(Object[] raceState) {
        return ((int[]) raceState[6])[18] == 3;
    }

    /**
     * Race slot 18 values 1 and 2 count as paused; startRace sets 2.
     */
    public static final boolean isPaused(Object[] raceState) {
        if(((int[]) raceState[6])[18] != 1 && ((int[]) raceState[6])[18] != 2) {
            return false;
        }
        return true;
    }

    /**
     * The origin follows car 0 only while not paused, so during a pause the map stays fixed.
     */
    public static final void resetStartPos(Object[] raceState) {
        if(!isPaused(raceState)) {
            ((int[]) raceState[6])[26] = ((int[]) raceState[2])[0];
            ((int[]) raceState[6])[27] = ((int[]) raceState[3])[0];
        }
    }

    /**
     * Weight 4096 returns from and 0 returns to; across the wrap, 350 to 10 at weight 2048 moves
     * from to -10 and gives 0; results are not brought back into 0 to 359.
     */
    public static final int lerpAngle(int from, int to, int weight) {
        int inverse = 4096 - weight;
        if(Math.abs(to - from) > 180) {
            if(to > from) {
                to -= 360;
            } else {
                from -= 360;
            }
        }

        return to * inverse + from * weight >> 12;
    }

    public static final void startRace(Object[] raceState) {
        ThrillCanvas.playSoundEffect(327683);

        // Hands the waiting cars to the Track from the highest index down, counting race slot 14
        // to zero so render stops drawing them from the race arrays.
        while(((int[]) raceState[6])[14] > 0) {
            ((int[]) raceState[6])[14] = ((int[]) raceState[6])[14] - 1;
            spawnCar(raceState, ((int[]) raceState[6])[14], true);
        }

        ((int[]) raceState[6])[13] = 0;
        ((int[]) raceState[6])[18] = 2;
        ((int[]) raceState[6])[19] = 0;
    }

    public static final void spawnCar(Object[] raceState, int index, boolean add) {
        // Uses the Track stored by bind and reads the angle from that Track's state; with add
        // false nothing is changed.
        Track track = (Track)raceState[0];
        int x = ((int[]) raceState[2])[index];
        int y = ((int[]) raceState[3])[index];
        int angle = ((int[]) track.state[4])[index];
        if(add) {
            int slot = track.carCount++;
            track.carX[slot] = x;
            track.carY[slot] = y;
            Object[] trackState = track.state;
            // Horizontal speed is half of race slot 6 divided by 20, plus jitter from -99 to 99;
            // vertical speed is half of race slot 7 divided by 20.
            track.carVelX[slot] = (((int[]) trackState[6])[6] / 20 >> 1) + (random.nextInt() >> 5) % 100;
            track.carVelY[slot] = ((int[]) trackState[6])[7] / 20 >> 1;
            track.carAngle[slot] = angle;
        }
    }

    /**
     * Estimates the magnitude of the race speed pair as the larger plus 13/32 of the smaller, so
     * (3, 4) gives 4 + 39 / 32 = 5; race slot 10 stores it, slot 11 keeps the race maximum and
     * ThrillCanvas.streak the overall maximum.
     */
    public static final void updateBest(Object[] raceState) {
        int smaller = Math.abs(((int[]) raceState[6])[6]);
        int larger = Math.abs(((int[]) raceState[6])[7]);
        if(smaller > larger) {
            int swap = larger;
            larger = smaller;
            smaller = swap;
        }

        ((int[]) raceState[6])[10] = larger + (smaller * 13 >> 5);
        if(((int[]) raceState[6])[11] < ((int[]) raceState[6])[10]) {
            ((int[]) raceState[6])[11] = ((int[]) raceState[6])[10];
        }

        if(((int[]) raceState[6])[10] > ThrillCanvas.streak) {
            ThrillCanvas.streak = ((int[]) raceState[6])[10];
        }
    }
}
