/*
 * Runs the game's MIDlet lifecycle and frame loop, and holds the static helpers the game uses to
 * read data and draw: byte-stream readers over Object[] records, sprite-sheet animation channels,
 * an image cache that turns packed pixel records into in-memory PNGs, a text-menu engine, and
 * outlined text drawing. run() re-queues itself on the display's serial queue each frame, averages
 * recent frame times and passes the mean to updateTick. pauseApp, startApp and destroyApp mainly
 * set flags that the next run() acts on. Sprite sheets, channels, menus and fonts are untyped
 * Object[] records whose slots are read by fixed position, so every method that touches a record
 * must agree on its layout. A menu goes through initMenu, initList, setItem, then layoutMenu (via
 * measureHeight or initFrame), and then pollCommand, handleInput and paintMenu each frame;
 * setupScreen and setMenuState drive that order for the game's screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

	/**
	 * Time of the previous frame in milliseconds; startApp resets it on resume so the paused span
	 * is not counted as one long frame.
	 */
	private long lastTick;
	/**
	 * Next slot of frameTimes to overwrite; it cycles through 0..7.
	 */
	private int frameSlot;
	/**
	 * Raw durations of the last eight frames; frameTimeSum holds their sum with each term capped
	 * at 500.
	 */
	private int[] frameTimes;
	private int frameTimeSum;
	/**
	 * started guards the one-time show-and-queue in startApp; initialized guards the one-time
	 * resource load in run().
	 */
	private boolean started;
	private boolean initialized;
	protected boolean destroyed;
	/**
	 * Set by destroyApp; when true, run() leaves shutdown to destroyApp, which has already
	 * reported phase 3.
	 */
	private boolean unconditionalExit;
	private boolean paused;
	/**
	 * Set by startApp after a pause so the next run() performs the resume steps on the event
	 * thread.
	 */
	private boolean resumePending;

	static GameMidlet instance;

	/**
	 * Channel positions are fixed-point with 10 fraction bits, so fixedOne (1024) is one time
	 * unit, and a rate of fixedOne plays at normal speed.
	 */
	private static int fixedShift = 10;
	private static int fixedOne = 1 << fixedShift;
	/**
	 * Vertical space kept above and below a scrolling list for the arrows. These gaps are shared
	 * by every menu and set to 7 by resetMenu, so a layout made before the first resetMenu keeps
	 * no gap.
	 */
	private static int rowGap;
	private static int colGap;

	/**
	 * Font records built by initFont: [0] Font, [1] text and outline colours, [2] outline flag.
	 * initList installs the first three as a menu's default fonts; disabledFonts draws items whose
	 * state is 1 or 2.
	 */
	public static Object[] menuFonts;
	public static Object[] textFonts;
	public static Object[] titleFonts;
	public static Object[] disabledFonts;

	/**
	 * Font that splitLines measures with; each caller sets it just before the call and splitLines
	 * clears it afterwards.
	 */
	private static Object[] currentSet;
	/**
	 * popupMenu receives input and painting on screens 15 and 23, mainMenu on all other screens.
	 */
	private static Object[] mainMenu;
	private static Object[] extraMenu;
	private static Object[] popupMenu;
	/**
	 * Current screen id set by setScreen; it decides which menu gets input and which soft keys and
	 * commands apply.
	 */
	private static int screen;
	/**
	 * Soft-key presses latched by onEvent and consumed once by mapKey.
	 */
	private static boolean confirmPressed;
	private static boolean choicePressed;
	private static boolean helpPressed;
	private static boolean backPressed;

	/**
	 * 256-entry table for the standard CRC-32 used in the PNG chunks, built on first use.
	 */
	private static int[] crcTable;
	/**
	 * Queued image decodes, five ints per record (cache slot, image offset, type, transform, scale
	 * factor), kept sorted by offset; pendingIndex is the next record decodeNext handles.
	 */
	private static int[] pendingDecodes;
	private static int pendingCount;
	private static int pendingIndex;

	// image cache: decoded images and the keys they were decoded from
	private static Vector imageCache = new Vector(19, 19);
	/**
	 * Parallel to imageCache by slot: reference count from attached sprite sets, record offset (-1
	 * marks a free slot), type and packed params. findCache matches on offset, type and params,
	 * and openSpriteSheet doubles all four arrays together when the cache outgrows them.
	 */
	private static short[] imageRefCounts = new short[19];
	private static int[] imageOffsets = new int[19];
	private static byte[] imageTypes = new byte[19];
	private static short[] imageParams = new short[19];

	/**
	 * Colour tables from loadPalettes, indexed by an image type; loadPalettes sets entry 0 of each
	 * to 0.
	 */
	private static int[][] palettes;
	/**
	 * singleZero and infiniteFrame form the timing tables of the empty sheet that
	 * openSpriteSheet(-1) returns: one frame that starts at 0 and never ends.
	 */
	private static int[] singleZero = new int[1];
	private static int[] infiniteFrame = new int[] { Integer.MAX_VALUE };
	/**
	 * One-frame table of the empty sheet, built on first use and shared by every empty sheet.
	 */
	private static int[][][][] spriteTables;
	private static int[][] emptyEntries = new int[0][];
	/**
	 * Scratch pair used while reading an image entry: [0] cache slot, [1] a second value copied
	 * into the entry, which is always 0 here.
	 */
	private static int[] cacheLookup = new int[2];

	/**
	 * Publishes this MIDlet as the static instance and registers it with the canvas before any
	 * lifecycle call.
	 */
	protected GameMidlet() {
		instance = this;
		ThrillCanvas.setMidlet(this);
	}

	/**
	 * One frame, run on the display's event thread through callSerially. The first call loads
	 * resources and reports phase 2, and a pending resume reports phase 1. Then, unless the game
	 * is paused or destroyed, it advances the game by the mean frame time, flushes keys and
	 * repaints. The finally block queues the next frame, so the loop stops by itself once the game
	 * is paused or destroyed; exceptions are printed and do not end the loop.
	 */
	public void run() {
		try {
			if (!this.initialized) {
				this.frameTimes = new int[8];
				resetTiming();
				ThrillCanvas.loadAppResources();
				setPhase(2);
				this.initialized = true;
			}

			// Resume work is done here rather than in startApp so it runs on the same thread as
			// painting and updates.
			if (this.resumePending) {
				setPhase(1);
				ThrillCanvas.flushKeys(1);
				this.paused = false;
				this.resumePending = false;
				ThrillCanvas.repaintNow();
			}

			if ((!this.paused) && (!this.destroyed)) {
				GameMidlet gm = this;
				long now = System.currentTimeMillis();
				int delta = (int) (now - gm.lastTick);
				gm.lastTick = now;

				// running sum of the last 8 frame times, each capped at 500 ms
				gm.frameTimeSum -= Math.min(gm.frameTimes[gm.frameSlot], 500);
				// Example: right after resetTiming the sum is 320; a 1000 ms frame replaces a 40
				// in its slot, giving 320 - 40 + 500 = 780, so updateTick receives 780 >> 3 = 97.
				gm.frameTimeSum += Math.min(delta, 500);
				// The raw delta is stored and capped again when it leaves the window eight frames
				// later, which keeps the sum consistent.
				gm.frameTimes[gm.frameSlot] = delta;
				// The & 7 wrap works because the buffer has exactly eight slots.
				gm.frameSlot = (gm.frameSlot + 1 & 7);

				// Shifting by 3 divides by the eight slots, giving the mean frame time.
				updateTick(gm.frameTimeSum >> 3);

				ThrillCanvas.flushKeys(2);
				ThrillCanvas.repaintNow();
				ThrillCanvas.flashLights();
			}

			// A host that paints in under a millisecond would make every frame time 0, and the mean
			// above would stop the game clock; a short sleep keeps each frame a few milliseconds long.
			Thread.sleep(20);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Only a live, unpaused game is queued again; startApp queues run() again after a
			// pause.
			if ((!this.destroyed) && (!this.paused)) {
				Display.getDisplay(this).callSerially(this);
			}
		}

		// Conditional destruction finishes here, on the event thread after the last frame, and
		// then tells the platform the MIDlet is done.
		if ((this.destroyed) && (!this.unconditionalExit)) {
			ThrillCanvas.stopPendingSound();
			ThrillCanvas.stopMusic();
			setPhase(3);
			notifyDestroyed();
		}
	}

	/**
	 * Stops audio and marks the MIDlet destroyed; run() acts on the flag on its next pass. When
	 * unconditional, phase 3 is reported at once and run() does not report it again.
	 */
	protected void destroyApp(boolean unconditional) {
		ThrillCanvas.stopPendingSound();
		ThrillCanvas.stopMusic();
		this.unconditionalExit = unconditional;
		this.destroyed = true;
		if (unconditional) {
			setPhase(3);
		}
	}

	/**
	 * A second pause before a resume does nothing; run() clears paused when it performs the
	 * resume.
	 */
	protected void pauseApp() {
		if (!this.paused) {
			ThrillCanvas.stopSound();
			ThrillCanvas.stopPendingSound();
			setPhase(0);

			ThrillCanvas.flushKeys(0);

			this.paused = true;
		}
	}

	/**
	 * The first call shows the canvas and starts the frame loop. Later calls while paused reset
	 * lastTick and request a resume, which run() performs. A call while already running does
	 * nothing.
	 */
	protected void startApp() {
		if ((this.started) && (this.paused)) {
			this.lastTick = System.currentTimeMillis();

			this.resumePending = true;

			if (this.paused) {
				Display.getDisplay(this).callSerially(this);
			}
		} else if (!this.started) {
			ThrillCanvas.show(true);
			Display.getDisplay(this).callSerially(this);
			this.started = true;
		}
	}

	public abstract void paint(Graphics g);

	/**
	 * Receives the mean duration in milliseconds of the last eight frames, each capped at 500.
	 */
	public abstract void updateTick(int tick);

	public abstract void handleKey(int keyCode, int action);

	/**
	 * Receives 2 once resources are loaded, 0 on pause, 1 on resume and 3 before exit.
	 */
	public abstract void setPhase(int phase);

	/**
	 * Seeds all eight slots with 40 ms so the mean starts at 40 instead of climbing from zero;
	 * frameTimes must already be allocated.
	 */
	public final void resetTiming() {
		this.lastTick = System.currentTimeMillis();
		this.frameSlot = 0;
		for (int i = 0; i < 8; i++) {
			this.frameTimes[i] = 40;
		}

		this.frameTimeSum = 320;
	}

	/**
	 * Stores the image as the only frame; for a mutable image a Graphics is also requested and not
	 * kept.
	 */
	private static void setFirstFrame(Image[] images, Image image) {
		images[0] = image;
		if (image.isMutable())
			image.getGraphics();
	}

	public static void initBuffers(Object[] in) {
		in[3] = new int[2];
		in[5] = new boolean[1];
	}

	/**
	 * Wraps a slice of a byte array as a read-mode stream record: [0] DataInputStream over
	 * data[offset..offset+length), [1] the array, [3] {length, offset}, [5] read flag true. Slots
	 * 2 and 4 stay null, and the write helpers skip records in read mode.
	 */
	public static Object[] openStream(byte[] data, int offset, int length) {
		Object[] in = new Object[6];
		initBuffers(in);
		ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
		in[0] = new DataInputStream(bais);
		in[1] = data;
		((int[]) in[3])[0] = length;
		((int[]) in[3])[1] = offset;
		((boolean[]) in[5])[0] = true;
		return in;
	}

	/**
	 * Read records report the length they were opened with, not the bytes left; write records
	 * report the bytes written so far.
	 */
	private static int streamLength(Object[] in) {
		if (((boolean[]) in[5])[0])
			return ((int[]) in[3])[0];
		return ((ByteArrayOutputStream) in[2]).size();
	}

	/**
	 * End of data propagates as the original EOFException, passed unchecked through rethrow; any
	 * other I/O error reads as false.
	 */
	public static final boolean readBool(Object[] in) {
		try {
			return ((DataInputStream) in[0]).readBoolean();
		} catch (EOFException e) {
			throw GameMidlet.<RuntimeException>rethrow(e);
		} catch (IOException e) {
			return false;
		}
	}

	public static final byte readByte(Object[] in) {
		try {
			return ((DataInputStream) in[0]).readByte();
		} catch (EOFException e) {
			throw GameMidlet.<RuntimeException>rethrow(e);
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Declares EOFException so callers can catch the end of data directly; other I/O errors read
	 * as 0.
	 */
	private static int readUnsignedByte(Object[] in) throws EOFException {
		try {
			return ((DataInputStream) in[0]).readUnsignedByte();
		} catch (EOFException e) {
			throw e;
		} catch (IOException e) {
			return 0;
		}
	}

	private static short readShort(Object[] in) throws EOFException {
		try {
			return ((DataInputStream) in[0]).readShort();
		} catch (EOFException e) {
			throw e;
		} catch (IOException e) {
			return 0;
		}
	}

	public static final int readInt(Object[] in) {
		try {
			return ((DataInputStream) in[0]).readInt();
		} catch (EOFException e) {
			throw GameMidlet.<RuntimeException>rethrow(e);
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Ignored on read-mode records; write errors are swallowed.
	 */
	public static final void writeByte(Object[] out, int v) {
		if (!((boolean[]) out[5])[0])
			try {
				((DataOutputStream) out[4]).writeByte(v);
			} catch (IOException e) {
			}
	}

	public static final void writeInt(Object[] out, int v) {
		if (!((boolean[]) out[5])[0])
			try {
				((DataOutputStream) out[4]).writeInt(v);
			} catch (IOException e) {
			}
	}

	/**
	 * Opens sheet setId without decoding its images, which are queued for decodeNext. It then
	 * attaches the sheet at rate fixedOne with speed -2, so setCursor takes the loop count from
	 * the sheet's own flag.
	 */
	public static void initChannel(Object[] channel, int setId) {
		channel[2] = new int[6];
		channel[3] = new boolean[1];
		Object[] set = openSpriteSheet(setId, false);

		Object[] ch = channel;
		ch[2] = new int[6];
		ch[3] = new boolean[1];
		((int[]) ch[2])[4] = fixedOne;
		attachSource(ch, null, set, -2);
	}

	/**
	 * Attaches an already opened set at normal rate with speed 1, which setCursor turns into a
	 * single play-through.
	 */
	public static void bindChannel(Object[] channel, Object[] set) {
		channel[2] = new int[6];
		channel[3] = new boolean[1];
		((int[]) channel[2])[4] = fixedOne;
		attachSource(channel, null, set, 1);
	}

	/**
	 * Moves the channel's image references from its old set to the new one before storing it, so
	 * releaseSet frees only images that no attached set still uses. It also turns on the
	 * reset-on-frame-change flag and rewinds to frame 0.
	 */
	private static void attachSource(Object[] channel, Object[][] sets, Object[] set, int speed) {
		if (channel[1] != null) {
			adjustRefs((Object[]) channel[1], -1);
		}
		channel[0] = null;
		adjustRefs(set, 1);
		channel[1] = set;
		((int[]) channel[2])[2] = speed;
		((boolean[]) channel[3])[0] = true;
		setCursor(channel, 0);
	}

	/**
	 * Moves the channel's position (cursor[1], fixed-point time within frame cursor[0]) by
	 * acceleration scaled by the rate cursor[4]. Leaving the last frame spends one of the
	 * cursor[3] passes. With passes left, or -1 for endless, it wraps to frame 0 and counts
	 * cursor[5]. Otherwise it parks on the final instant of the last frame with cursor[3] at 0,
	 * and later calls return at once.
	 */
	public static final void advance(Object[] channel, int acceleration) {
		if (((int[]) channel[2])[3] == 0) {
			return;
		}
		if (acceleration > 0) {
			// Example: 40 time units at rate 1024 add 40960, which is 40 units in fixed point.
			acceleration *= ((int[]) channel[2])[4];
			if ((acceleration == 0) && (((int[]) channel[2])[4] > 0)) {
				acceleration = 1;
			}
		}
		int fLength = getFrameLength((Object[]) channel[1], ((int[]) channel[2])[0]);

		((int[]) channel[2])[1] += acceleration;

		if (((int[]) channel[2])[1] < 0) {
			((int[]) channel[2])[1] -= Integer.MIN_VALUE;
		}

		// Each pass leaves one whole frame. With the reset flag on, as attachSource leaves it, the
		// remainder is dropped, so at most one frame is crossed per call: frame length 100 and
		// position 250 units end on the next frame at position 0.
		while (((int[]) channel[2])[1] >> fixedShift >= fLength) {
			int fl = fLength << fixedShift;
			((int[]) channel[2])[1] -= fl;

			if (((boolean[]) channel[3])[0]) {
				((int[]) channel[2])[1] = 0;
			}

			int limit = ((int[][][][]) ((Object[]) channel[1])[5]).length;

			if (++((int[]) channel[2])[0] >= limit) {
				if (((int[]) channel[2])[3] > 0) {
					((int[]) channel[2])[3] -= 1;
				}
				if (((int[]) channel[2])[3] != 0) {
					((int[]) channel[2])[0] = 0;
					((int[]) channel[2])[5] += 1;
				} else {
					((int[]) channel[2])[0] = (limit - 1);
					((int[]) channel[2])[1] = (fl - 1);
					return;
				}
			}
			fLength = getFrameLength((Object[]) channel[1], ((int[]) channel[2])[0]);
		}
	}

	/**
	 * Draws the channel's current frame at (x, y) through the canvas's shared draw state, moving
	 * its origin for the drawing and restoring it afterwards. A frame whose only entry is an image
	 * is drawn directly. Otherwise the absolute time picks the frame to draw, wrapping at the
	 * sheet's total duration; image entries of that frame are drawn and other entries only set the
	 * colour.
	 */
	public static final void paintFrame(Object[] channel, int x, int y) {
		Object[] set = (Object[]) channel[1];
		int[][][] level = getLevel(set, ((int[]) channel[2])[0]);

		int[][] levelData = level[0];
		int entries = levelData.length;
		if (entries == 0) {
			return;
		}
		Object[] drawState = ThrillCanvas.getCachedState();

		int frameIndex = ((int[]) channel[2])[0];
		// Absolute time into the animation: the start of the current frame plus the whole units
		// elapsed in it.
		int pos = ((int[]) set[1])[frameIndex] + (((int[]) channel[2])[1] >> fixedShift);

		boolean singleSprite = false;
		int spriteX = 0;
		int spriteY = 0;
		Image[] images = null;
		if ((entries == 1) && (levelData[0][0] == 1)) {
			int[] entryValues = levelData[0];
			singleSprite = true;
			spriteX = entryValues[1];
			spriteY = entryValues[2];
			images = getCachedImages(entryValues[3]);
		}

		if (!singleSprite) {
			int totalWidth = ((int[]) set[3])[1];
			// Example: starts {0, 100, 250} with a total of 400 and pos 420 wrap to 20, which
			// selects frame 0. Sheets with an endless frame have a total of Integer.MAX_VALUE and
			// never wrap.
			if (pos >= totalWidth) {
				pos %= totalWidth;
			}

			// last frame whose start lies at or before pos
			int frame = -1;
			int entryIndex = ((int[]) set[0]).length;
			while (--entryIndex >= 0) {
				if (pos >= ((int[]) set[1])[entryIndex]) {
					frame = entryIndex;
					break;
				}
			}
			int[][][] frameLevel = ((int[][][][]) set[5])[frame];

			Object[] state = ThrillCanvas.getCachedState();
			int baseX = ((int[]) state[1])[0];
			int baseY = ((int[]) state[1])[1];
			ThrillCanvas.setPosition(state, x, y);
			int count = frameLevel[0].length;
			for (int index = 0; index < count; index++) {
				int[] entry = frameLevel[0][index];
				int entryType = entry[0];
				if (entryType == 1) {
					ThrillCanvas.drawSprite(state, getCachedImages(entry[3]), entry[1], entry[2], 0);
				} else {
					((Graphics) state[0]).setColor(entry[1]);
				}
			}
			ThrillCanvas.setPosition(state, baseX, baseY);
			return;
		}

		int baseX = ((int[]) drawState[1])[0];
		int baseY = ((int[]) drawState[1])[1];
		ThrillCanvas.setPosition(drawState, x, y);
		ThrillCanvas.drawSprite(drawState, images, spriteX, spriteY, 0);
		ThrillCanvas.setPosition(drawState, baseX, baseY);
	}

	/**
	 * Puts g into the shared draw state for one paintFrame call, so the frame lands on another
	 * target, then restores the previous Graphics.
	 */
	public static final void paintAt(Object[] channel, Graphics g, int x, int y) {
		Object[] drawState = ThrillCanvas.getCachedState();
		Graphics savedGraphics = (Graphics) drawState[0];
		drawState[0] = g;

		paintFrame(channel, x, y);
		drawState[0] = savedGraphics;
	}

	/**
	 * Jumps to the start of a frame and resets the pass counter. Speed -2 means endless (cursor[3]
	 * = -1) when the sheet's flag in set[4] is set, otherwise one pass; any other speed is itself
	 * the number of passes.
	 */
	public static final void setCursor(Object[] channel, int frame) {
		int[] cursor = (int[]) channel[2];
		cursor[0] = frame;
		cursor[5] = 0;
		if (cursor[2] == -2) {
			if (((boolean[]) ((Object[]) channel[1])[4])[0])
				cursor[3] = -1;
			else
				cursor[3] = 1;
		} else
			cursor[3] = cursor[2];
		cursor[1] = 0;
	}

	/**
	 * Returns the count read from the sheet header into set[3][0].
	 */
	public static final int getItemCount(Object[] channel) {
		return ((int[]) ((Object[]) channel[1])[3])[0];
	}

	/**
	 * Drops the channel's references, then empties every cache slot that no set references and
	 * that holds decoded images, marking its offset -1 so findCache(-1, ...) hands it out again.
	 * Slots whose images are still queued keep their offset.
	 */
	public static final void releaseSet(Object[] channel) {
		if (channel[1] != null) {
			adjustRefs((Object[]) channel[1], -1);

			int limit = imageCache.size();
			while (--limit >= 0)
				if ((imageRefCounts[limit] == 0) && (getCachedImages(limit) != null)) {
					imageCache.setElementAt(null, limit);
					imageOffsets[limit] = -1;
				}
		}
		channel[1] = null;
	}

	/**
	 * Allocates the menu record's working arrays: [22] 44 state ints, [23] 9 flags, [7] the
	 * command result pair and [8] the two soft-key ids. It must run before initList.
	 */
	public static void initMenu(Object[] in) {
		in[22] = new int[44];
		in[23] = new boolean[9];
		in[7] = new int[2];
		in[8] = new int[2];
		((boolean[]) in[23])[8] = false;
	}

	/**
	 * Sets up a menu with room for maxItems items, all empty (type -1), with no selection and no
	 * title. layoutMode 0 gives single-line selectable rows; 1 gives wrapped text laid out in
	 * pages. anchor aligns both the title and the items. Default fonts, style 2 and a 128 by 128
	 * screen area are applied.
	 */
	public static final void initList(Object[] in, int layoutMode, int maxItems, int anchor) {
		int[] state = (int[]) in[22];
		state[21] = layoutMode;
		state[38] = -1;
		state[1] = 0;
		state[0] = 0;
		state[37] = anchor;
		state[27] = anchor;
		in[9] = new int[maxItems];
		for (int i = 0; i < maxItems; i++) {
			((int[]) in[9])[i] = -1;
		}
		in[5] = new String[maxItems];

		in[20] = new String[maxItems][];

		in[15] = new int[maxItems];
		in[14] = new int[maxItems];

		state[26] = maxItems;

		((boolean[]) in[23])[7] = false;

		((int[]) in[8])[0] = -1;
		((int[]) in[8])[1] = -1;

		setFonts(in, menuFonts, textFonts, titleFonts);

		setMenuStyle(in, 2);

		state[18] = 128;
		state[19] = 128;

		int lineH = ThrillCanvas.getLineHeight();
		state[20] = lineH;
	}

	/**
	 * Sets background, title and highlight colours and the drawing flags for a preset style; an
	 * unlisted style changes none of them, and style 2 keeps the previous background colour and
	 * flag 4. When flag 2 (border) is on the padding is 1 by 1, otherwise 2 horizontally and 6
	 * vertically.
	 */
	public static final void setMenuStyle(Object[] in, int style) {
		int[] state = (int[]) in[22];
		boolean[] flags = (boolean[]) in[23];
		switch (style) {
		case 1:
			flags[0] = true;
			state[13] = 16777215;
			flags[3] = false;
			flags[4] = false;
			state[15] = 9486550;
			flags[2] = false;
			flags[5] = true;
			break;
		case 2:
			flags[0] = false;
			flags[3] = true;
			state[15] = 2268136;
			flags[2] = false;
			flags[5] = true;
			break;
		case 3:
			flags[0] = true;
			state[13] = 4432639;
			flags[3] = false;
			flags[4] = true;
			state[14] = 11579584;
			state[15] = 2268136;
			flags[2] = false;
			flags[5] = true;
			break;
		case 4:
			flags[0] = true;
			state[13] = 4432639;
			flags[3] = true;
			flags[4] = true;
			state[14] = 11579584;
			state[15] = 2268136;
			flags[2] = true;
			flags[5] = false;
			break;
		case 5:
			flags[0] = true;
			state[13] = 4432639;
			flags[3] = false;
			flags[4] = true;
			state[14] = 11579584;
			state[15] = 2268136;
			flags[2] = true;
			flags[5] = false;
			break;
		case 8:
			flags[1] = true;
			flags[0] = true;
			state[13] = 4432639;
			flags[3] = false;
			flags[4] = false;
			state[15] = 2268136;
			flags[2] = false;
			flags[5] = true;
			break;
		default:
			break;
		}

		if (flags[2]) {
			state[16] = 1;
			state[17] = 1;
		} else {
			state[16] = 2;
			state[17] = 6;
		}

		state[12] = style;
	}

	/**
	 * The title is shown when either text or image is non-null. alignment (bit 1 centres, bit 4
	 * aligns to the far edge) replaces initList's anchor for the title.
	 */
	public static final void setTitle(Object[] in, String text, Image balloonImage, int alignment) {
		((boolean[]) in[23])[7] = ((text != null) || (balloonImage != null));
		in[0] = text;
		((int[]) in[22])[27] = alignment;
	}

	/**
	 * Fills slot id; an occupied slot is cleared first, which also moves the selection off it.
	 * Types 0 and 5 are selectable, and type 5 is a choice that handleInput cycles. value is
	 * returned in the command when the item is activated. The text is wrapped only by the next
	 * layout.
	 */
	public static final void setItem(Object[] in, int id, int type, String text, int value) {
		if (((int[]) in[9])[id] != -1) {
			removeItem(in, id);
		}
		((int[]) in[9])[id] = type;

		((int[]) in[15])[id] = value;

		((String[]) in[5])[id] = text;
	}

	/**
	 * Clears an item's text, lines and choice labels. If it was selected, the selection moves to
	 * the next selectable item, or to the previous one when that search wrapped past the start.
	 */
	private static void removeItem(Object[] in, int id) {
		int[] state = (int[]) in[22];
		if ((((int[]) in[9])[id] != -1) && (state[38] == id)) {
			state[38] = nextSelectable(in, id);
			if (state[38] < id) {
				state[38] = prevSelectable(in, id);
			}
		}
		((String[]) in[5])[id] = null;
		((String[][]) in[20])[id] = null;
		((int[]) in[9])[id] = -1;
		if (in[21] != null) {
			((String[][]) in[21])[id] = null;
		}
	}

	/**
	 * A null argument keeps the current font, and each font that is set has its line height cached
	 * in state 9, 10 or 11 for layout. in[1] draws the title (and item 0 when flag 8 is set),
	 * in[2] the wrapped text of mode 1, and in[3] the rows of mode 0 and the choice labels.
	 */
	public static final void setFonts(Object[] in, Object[] nonSelectedFont, Object[] selectedFont, Object[] titleFont) {
		if (nonSelectedFont != null) {
			in[1] = nonSelectedFont;

			int unselectedTextSize = lineHeight(nonSelectedFont);
			((int[]) in[22])[9] = unselectedTextSize;
		}

		if (selectedFont != null) {
			in[2] = selectedFont;

			int selectedTextSize = lineHeight(selectedFont);
			((int[]) in[22])[10] = selectedTextSize;
		}

		if (titleFont != null) {
			in[3] = titleFont;

			int titleTextSize = lineHeight(titleFont);
			((int[]) in[22])[11] = titleTextSize;
		}
	}

	/**
	 * Lays the menu out in dry mode, which keeps item texts, and returns the height it needs
	 * within maxH. The unused part of the list area is subtracted, mode 0 keeps only whole rows,
	 * and the border's 8 pixels are added back. Example: maxH 100 with a visible list of 80,
	 * content 50 and rows of 12 gives 48 used and 100 - 32 = 68.
	 */
	public static final int measureHeight(Object[] in, int maxW, int maxH) {
		layoutMenu(in, maxW, maxH, true);
		int[] state = (int[]) in[22];

		int out_maxHeight = Math.min(state[36], state[3]);

		if (state[21] == 0) {
			int rowHeight = state[40];
			out_maxHeight = out_maxHeight / rowHeight * rowHeight;
		}

		int height = state[25] - (state[36] - out_maxHeight);

		if (((boolean[]) in[23])[2]) {
			height += 8;
		}
		return height;
	}

	/**
	 * Computes all geometry into state and the rect table in[10] (x, y, width, height per item):
	 * title size and offset, wrapping of each item, alignment, and whether the list scrolls. A dry
	 * run only measures. A real layout drops the source strings once wrapped, picks the selection
	 * and, in mode 1, builds the page starts.
	 */
	public static final void layoutMenu(Object[] in, int maxW, int maxH, boolean dry) {
		int[] state = (int[]) in[22];
		boolean[] flags = (boolean[]) in[23];
		// The border takes 4 pixels on each side.
		if (flags[2]) {
			maxW -= 8;
			maxH -= 8;
		}

		state[24] = maxW;
		state[25] = maxH;

		state[33] = state[16];

		state[35] = maxW - (state[16] << 1);

		// title area
		if (flags[7]) {
			// Title height is the title font's line height plus 6.
			state[31] = Math.max(state[9], 0) + 6;

			int titleUsedWidth = 0;
			// With flag 3 the title spans the screen width (state 18) instead of the menu width.
			int tempMaxW = flags[3] ? state[18] : state[24];
			int wrapWidth = tempMaxW - 4;
			if ((String) in[0] != null) {
				in[4] = wrapText((String) in[0], (Object[]) in[1], wrapWidth);
			}
			int tempButtonWidth = 0;
			boolean hasLines = false;
			if (in[4] != null) {
				for (int j = 0; j < ((String[]) in[4]).length; j++) {
					tempButtonWidth = Math.max(tempButtonWidth, textWidth((Object[]) in[1], ((String[]) in[4])[j]));
				}
				hasLines = true;
				if (!dry) {
					// The wrapped lines stay in in[4]; dropping the source text makes later
					// layouts reuse them instead of wrapping again.
					in[0] = null;
				}
			}
			if (hasLines) {
				state[32] = Math.min(tempButtonWidth, tempMaxW - 4) + 4;
				titleUsedWidth = state[32];
			} else {
				state[32] = 0;
			}

			state[30] = 0;
			// Example: a title area 128 wide with a title 60 wide is centred at offset (128 - 60)
			// >> 1 = 34.
			if ((state[27] & 1) != 0)
				state[30] = tempMaxW - titleUsedWidth >> 1;
			else if ((state[27] & 4) != 0) {
				state[30] = tempMaxW - titleUsedWidth;
			}
		} else {
			state[31] = 0;
		}

		int startY;
		if (flags[7]) {
			startY = state[31];
			if (flags[3]) {
				startY += state[17];
			}
		} else {
			startY = state[17];
		}

		state[34] = startY;

		// Lists stop one canvas line above the bottom of the screen area; scrollMenuHeight also
		// leaves rowGap above and colGap below for the arrows.
		int screenLimit = state[19] - state[20];
		int maxMenuHeight = Math.min(state[25] - state[34] - state[17], screenLimit - state[34]);
		int scrollMenuHeight = Math.min(state[25] - state[17] - colGap, screenLimit) - state[34] - rowGap;

		boolean hasIcons = false;
		if (state[21] == 0) {
			for (int i = 0; i < state[26]; i++) {
				hasIcons = hasIcons || ((int[]) in[9])[i] == 5;
			}
		}

		in[10] = new int[state[26] << 2];
		in[13] = new int[state[26]];
		in[12] = new int[state[26]];

		if (state[21] == 1)
			in[11] = new int[state[26]];
		if (hasIcons) {
			in[17] = new int[state[26]];
			in[16] = new int[state[26]];
		}

		if (state[21] == 0) {
			// All mode 0 rows share one height: the item font's line height plus 6.
			state[40] = Math.max(0, state[11] + 6);
		}

		int[] rects = (int[]) in[10];
		for (int i = 0; i < state[26]; i++) {
			Object[] itemFont = (Object[]) in[3];
			int itemFontHeight = lineHeight(itemFont);

			((int[]) in[13])[i] = 0;

			int textBlockTotalWidth = 0;
			if (((int[]) in[9])[i] == 5) {
				((int[]) in[17])[i] = 0;
				int choiceMaxW = 0;
				// Choice items keep the width of their widest label plus 4.
				if (((String[][]) in[21])[i] != null) {
					for (int m = 0; m < ((String[][]) in[21])[i].length; m++) {
						String o;
						if ((o = ((String[][]) in[21])[i][m]) != null) {
							choiceMaxW = Math.max(choiceMaxW, textWidth(itemFont, o));
						}
					}
					choiceMaxW += 4;
				}
				((int[]) in[16])[i] = choiceMaxW;
				textBlockTotalWidth = choiceMaxW;
			}
			if (state[21] == 1) {
				((int[]) in[11])[i] = 0;
			}
			String[] strings = ((String[][]) in[20])[i];
			String text = ((String[]) in[5])[i];
			if (text != null) {
				// splitLines reads its font from currentSet, so it is set before each call.
				currentSet = (state[21] == 0 ? itemFont : (Object[]) in[2]);
				if ((flags[8]) && (i == 0)) {
					currentSet = (Object[]) in[1];
				}
				// Only items that still hold source text are wrapped; after a real layout in[5] is
				// null and the lines kept in in[20] are reused.
				strings = splitLines(text, state[35] - 4 - textBlockTotalWidth, 0, 0);
			}
			int textBlockTotalHeight;
			if (strings != null) {
				Object[] measureFont = (Object[]) in[2];
				if (state[21] == 0) {
					measureFont = itemFont;
				}
				int textBlockMaxW = 0;
				for (int j = 0; j < strings.length; j++) {
					textBlockMaxW = Math.max(textBlockMaxW, textWidth(measureFont, strings[j]));
				}
				textBlockMaxW = Math.min(textBlockMaxW, state[35] - textBlockTotalWidth - 4);

				((int[]) in[12])[i] = textBlockMaxW + 4;
				textBlockTotalWidth += ((int[]) in[12])[i];

				int rawHeight;
				if (state[21] == 0) {
					rawHeight = itemFontHeight + 6;
				} else
					rawHeight = state[10] * strings.length + 3 * strings.length;

				textBlockTotalHeight = Math.max(0, rawHeight);

				if (!dry) {
					((String[]) in[5])[i] = null;
				}
				((String[][]) in[20])[i] = strings;
			} else {
				textBlockTotalHeight = 0;
			}

			// A real layout widens choice rows to the full list width.
			if ((!dry) && (((int[]) in[9])[i] == 5)) {
				textBlockTotalWidth = state[35];
			}

			if ((state[21] == 0) && (textBlockTotalHeight > 0)) {
				textBlockTotalHeight = state[40];
			}
			rects[(i << 2) + 2] = textBlockTotalWidth;

			rects[(i << 2) + 3] = textBlockTotalHeight;
		}

		for (int i = 0; i < state[26]; i++) {
			// Bit 1 centres items in the list and bit 4 aligns them to the far edge; otherwise x
			// stays 0.
			if ((state[37] & 1) != 0)
				rects[i << 2] = state[35] - rects[(i << 2) + 2] >> 1;
			else if ((state[37] & 4) != 0)
				rects[i << 2] = state[35] - rects[(i << 2) + 2];
		}

		// lay out once without scrolling; redo with scroll arrows if the items don't fit
		boolean isWidthAdjusted = false;
		do {
			// The second pass uses the scrolling geometry: the list start and height shrink, and
			// the arrow positions in state 5 and 6 are placed in the gaps.
			if (isWidthAdjusted) {
				state[34] = startY + rowGap;
				state[36] = scrollMenuHeight;

				state[5] = state[34] - rowGap + (rowGap >> 1);

				state[6] = state[34] + state[36] + (colGap >> 1);
			} else {
				state[36] = maxMenuHeight;
			}
			// Mode 1 insets the list by 3 pixels top and bottom and uses a page height that is a
			// whole number of line steps. Example: height 60 with 10-pixel lines (step 13) gives
			// 52.
			if (state[21] == 1) {
				state[34] += 3;

				state[36] -= 6;

				state[4] = state[36] / (state[10] + 3) * (state[10] + 3);
			}

			int itemY = 0;
			for (int i = 0; i < state[26]; i++) {
				rects[(i << 2) + 1] = itemY;
				itemY += rects[(i << 2) + 3];

				// Mode 1 rounds each next item's start up to a line step so all lines stay on one
				// grid. Example: with step 13, y 27 becomes 39.
				if ((state[21] == 1) && (itemY != 0)) {
					itemY = ((itemY - 1) / (state[10] + 3) + 1) * (state[10] + 3);
				}
			}

			if (state[26] > 0) {
				// Content height is the bottom of the last slot; with no item slots the previous
				// value is kept.
				state[3] = rects[(state[26] - 1 << 2) + 1] + rects[(state[26] - 1 << 2) + 3];
			}

			if (isWidthAdjusted) {
				isWidthAdjusted = false;
			} else if (state[3] > state[36]) {
				isWidthAdjusted = true;
			} else if (flags[5]) {
				if ((state[21] == 0) && (scrollMenuHeight / state[40] >= 3))
					isWidthAdjusted = true;
				else if ((state[21] == 1) && (scrollMenuHeight / (state[10] + 3) >= 3))
					isWidthAdjusted = true;
			}
		} while (isWidthAdjusted);

		if (dry) {
			return;
		}

		if (state[21] == 0) {
			// Visible rows; when scrolling, the pixels left under the last whole row are split to
			// centre the rows.
			state[39] = state[36] / state[40];

			if (state[36] < state[3]) {
				state[34] += state[36] - state[39] * state[40] >> 1;
			}
		} else if ((state[21] == 1) && (state[36] < state[3])) {
			state[34] += state[36] - state[4] >> 1;
		}

		// Normalises the selection: nextSelectable then prevSelectable lands back on the current
		// item when it is selectable, and gives -1 when nothing can be selected.
		if (state[38] == -1) {
			state[38] = 0;
		}

		state[38] = nextSelectable(in, state[38]);
		if (state[38] != -1) {
			state[38] = prevSelectable(in, state[38]);
		}
		state[1] = 0;

		state[2] = 0;

		if (state[38] != -1) {
			selectItem(in, state[38]);
		}
		// Each page starts where the previous one ended. A text item that would have fewer than
		// in[11][i] of its lines on this page starts the next page at its top, and a page that
		// makes no progress moves on by one full page. Example: page height 60 and items spanning
		// 0..40 and 40..90 give starts 0 and 60.
		if (state[21] == 1) {
			// page start offsets for page-wise scrolling
			Vector temp = new Vector();
			int p = 0;
			int i = 0;
			while (p < state[3]) {
				temp.addElement(new Integer(p));
				int l = p + state[4];
				while ((i < state[26]) && (rects[(i << 2) + 1] + rects[(i << 2) + 3] < l)) {
					i++;
				}
				if (i == state[26])
					break;
				int t = rects[(i << 2) + 1];
				if ((((int[]) in[9])[i] == 1) && ((l - t) / (state[10] + 3) < ((int[]) in[11])[i])) {
					l = t;
				}
				if (l <= p) {
					p += state[4];
				} else {
					p = l;
				}
			}
			in[6] = new int[temp.size()];
			for (i = 0; i < ((int[]) in[6]).length; i++)
				((int[]) in[6])[i] = ((Integer) temp.elementAt(i)).intValue();
		}
	}

	/**
	 * Lays the menu out for real in a frame of the given size and stores its screen position in
	 * state 22 and 23, which paintMenu uses.
	 */
	public static final void initFrame(Object[] in, int x, int y, int maxFrameW, int maxFrameH) {
		((int[]) in[22])[22] = 0;
		((int[]) in[22])[23] = 0;
		layoutMenu(in, maxFrameW, maxFrameH, false);

		((int[]) in[22])[22] = x;
		((int[]) in[22])[23] = y;
	}

	public static final void resetMenu(Object[] in) {
		refreshSoftKeys(in);
		((int[]) in[22])[0] = 0;

		((int[]) in[22])[28] = 2000;
		((int[]) in[22])[29] = 0;

		rowGap = 7;
		colGap = 7;
	}

	/**
	 * Per-frame update, given elapsed time. It applies one pending page step (only when content
	 * overflows), advances the line tickers of the title and the selected item, and returns the
	 * command pair once after handleInput raised it, otherwise null. The returned array is the
	 * menu's own in[7].
	 */
	public static final int[] pollCommand(Object[] in, int time) {
		int[] state = (int[]) in[22];
		boolean[] flags = (boolean[]) in[23];
		// The page index stays within the page table: with three pages, index 2 stays at 2 on
		// another step down.
		if ((state[0] != 0) && (state[3] > state[36])) {
			if (state[0] == 2)
				state[2] = Math.max(0, state[2] - 1);
			else if (state[0] == 1)
				state[2] = Math.min(((int[]) in[6]).length - 1, state[2] + 1);
			state[1] = ((int[]) in[6])[state[2]];
			state[0] = 0;
		}

		if (flags[7]) {
			String[] lines = null;
			if (in[4] != null)
				lines = (String[]) in[4];
			if (lines != null) {
				// scrollBy works on state 7 and 8, so each ticker's timer and line are copied in
				// and out around the call.
				state[7] = state[28];
				state[8] = state[29];

				scrollBy(in, time, lines.length);

				state[29] = state[8];
				state[28] = state[7];
			}
		}

		for (int i = 0; i < state[26]; i++) {
			if ((i == state[38]) && (((String[][]) in[20])[i] != null)) {
				state[7] = state[41];
				state[8] = state[42];

				scrollBy(in, time, ((String[][]) in[20])[i].length);

				state[42] = state[8];
				state[41] = state[7];
			}
		}

		// The pending flag blocks handleInput until the command is collected here.
		if (flags[6]) {
			flags[6] = false;
			return (int[]) in[7];
		}
		return null;
	}

	/**
	 * Paints background, border, title and visible items at (x, y), then the scroll arrows, and
	 * leaves the clip as it found it. Items are clipped to the list area; mode 0 draws only rows
	 * fully inside the visible window, while mode 1 also draws partly visible items.
	 */
	public static final void paintMenuAt(Object[] in, Graphics g, int x, int y) {
		int[] state = (int[]) in[22];
		boolean[] flags = (boolean[]) in[23];
		if (flags[2]) {
			x += 4;
			y += 4;
		}
		int baseClipX = g.getClipX();
		int baseClipY = g.getClipY();
		int baseClipW = g.getClipWidth();
		int baseClipH = g.getClipHeight();

		int titleClipX = 0;
		int titleClipY = 0;
		int titleClipW = 0;
		int titleClipH = 0;
		int paintClipX = x;
		int paintClipY = y;
		int paintClipW = state[24];
		int paintClipH = state[25];
		if (flags[7]) {
			if (flags[3]) {
				titleClipX = 0;
				titleClipY = 0;
				titleClipW = state[18];
			} else {
				titleClipX = x;
				titleClipY = y;
				titleClipW = state[24];
			}
			titleClipH = state[31];
		}
		// The title background takes the title strip out of the area the body background fills.
		if ((flags[7]) && (flags[4])) {
			if (clipVisible(in, titleClipX, titleClipY, titleClipW, titleClipH, g)) {
				g.setColor(state[14]);

				g.fillRect(titleClipX, titleClipY, titleClipW, titleClipH);
			}
			paintClipY += titleClipH;
			paintClipH -= titleClipH;
		}

		if ((flags[0]) && (clipVisible(in, paintClipX, paintClipY, paintClipW, paintClipH, g))) {
			if (flags[1]) {
				ThrillCanvas.drawStats(g);
			} else {
				g.setColor(state[13]);

				// The fill covers the whole 128 by 128 area; clipVisible has already set the clip
				// to the body rectangle.
				g.fillRect(0, 0, 128, 128);
			}
		}

		// The border is four nested outlines around the frame including its 4-pixel inset: three
		// in one fixed colour and the second-innermost in the background colour.
		if (flags[2]) {
			if ((!flags[3]) && (flags[4])) {
				paintClipY -= titleClipH;
				paintClipH += titleClipH;
			}

			paintClipX -= 4;
			paintClipY -= 4;
			paintClipW += 8;
			paintClipH += 8;

			int savedClipX = g.getClipX();
			int savedClipY = g.getClipY();
			int savedClipW = g.getClipWidth();
			int savedClipH = g.getClipHeight();
			g.setClip(paintClipX, paintClipY, paintClipW, paintClipH);

			g.setColor(8234200);
			g.drawRect(paintClipX, paintClipY, paintClipW - 1, paintClipH - 1);
			g.drawRect(paintClipX + 1, paintClipY + 1, paintClipW - 3, paintClipH - 3);
			g.drawRect(paintClipX + 3, paintClipY + 3, paintClipW - 7, paintClipH - 7);

			g.setColor(state[13]);

			g.drawRect(paintClipX + 2, paintClipY + 2, paintClipW - 5, paintClipH - 5);

			g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
		}

		int menuClipY = y;
		if (flags[7]) {
			int titleTextX = titleClipX + state[30];
			if (clipVisible(in, titleTextX, titleClipY, titleClipW, state[31], g))
				paintItemText(in, g, -2, titleTextX, titleClipY, state[32], titleClipH);
			menuClipY += state[31];
		}

		g.setClip(x, menuClipY, state[24], state[25] - state[31]);

		// A list shorter than its area is moved vertically: bit 2 centres it, bit 8 aligns it to
		// the bottom.
		if (state[3] < state[36]) {
			if ((state[37] & 2) != 0) {
				y += state[36] - state[3] >> 1;
			} else if ((state[37] & 8) != 0)
				y += state[36] - state[3];
		}
		int[] rects = (int[]) in[10];
		if (state[21] == 0) {
			for (int i = 0; i < state[26]; i++) {
				int itemClipX = x + state[33] + rects[i << 2];
				int itemClipY = rects[(i << 2) + 1] - state[1];
				int itemClipW = rects[(i << 2) + 2];
				int itemClipH = rects[(i << 2) + 3];

				// state[1] scrolls rows up, and rows partly outside the window are skipped.
				if ((itemClipY >= 0) && (itemClipY + itemClipH <= state[36])) {
					int itemY = itemClipY + (y + state[34]);
					if (clipVisible(in, x + state[33], y + state[34], state[35], state[36], g)) {
						paintItem(in, g, i, itemClipX, itemY, itemClipW, itemClipH, x);
					}
				}
			}
		} else if (state[21] == 1)
			for (int i = 0; i < state[26]; i++) {
				int itemAbsX = state[33] + rects[i << 2];

				int itemAbsY = state[34] + rects[(i << 2) + 1] - state[1];

				int itemAbsW = rects[(i << 2) + 2];

				int itemAbsH = rects[(i << 2) + 3];
				if ((itemAbsY + itemAbsH >= state[34]) && (itemAbsY < state[34] + state[36]) && (clipVisible(in, x + state[33], y + state[34], state[35], state[36], g)))
					paintItem(in, g, i, x + itemAbsX, y + itemAbsY, itemAbsW, itemAbsH, x);
			}

		// scroll arrow above the list
		if (state[3] > state[36] ? state[1] > 0 : false) {
			// The arrow's y comes from state 5, set by the scrolling layout, and is nudged for the
			// border or an inline title. Arrows are small chevrons centred on x 64, drawn white
			// when the canvas cursorRow is above 5.
			int iconClipX = y + state[5];
			if (flags[2]) {
				iconClipX += 2;
			} else if ((in[4] != null) && (!flags[3]))
				iconClipX++;
			g.setClip(baseClipX, baseClipY, baseClipW, baseClipH);
			g.setColor(0);
			if (ThrillCanvas.cursorRow > 5) {
				g.setColor(16777215);
			}
			int iconClipY = iconClipX - 3;
			g.drawLine(59, iconClipY + 5, 64, iconClipY);
			g.drawLine(64, iconClipY, 69, iconClipY + 5);
		}
		// scroll arrow below the list
		if (state[3] > state[36] ? state[1] + state[36] < state[3] : false) {
			int iconClipY = y + state[6];
			g.setClip(baseClipX, baseClipY, baseClipW, baseClipH);

			g.setColor(0);

			if (ThrillCanvas.cursorRow > 5) {
				g.setColor(16777215);
			}

			g.drawLine(59, iconClipY - 5, 64, iconClipY);
			g.drawLine(64, iconClipY, 69, iconClipY - 5);
		}

		g.setClip(baseClipX, baseClipY, baseClipW, baseClipH);
	}

	public static final void paintMenu(Object[] in, Graphics g) {
		paintMenuAt(in, g, ((int[]) in[22])[22], ((int[]) in[22])[23]);
	}

	/**
	 * Turns key events into at most one pending command while no command is waiting. For action 0,
	 * keyToAction's code 50 selects the previous and 56 the next selectable item in mode 0, or
	 * requests a page up or down in mode 1; 52 and 54 step a choice item; 53 activates. Action 3
	 * compares key with the menu's two soft-key ids. The command in in[7] is {1, item value} for
	 * an item, otherwise {0, key}.
	 */
	public static final void handleInput(Object[] in, int key, int action) {
		int[] state = (int[]) in[22];
		boolean[] flags = (boolean[]) in[23];
		int out_menuActionType = -1;

		if (!flags[6]) {
			switch (action) {
			case 0: {
				int mappedKey = ThrillCanvas.keyToAction(key);

				if ((state[21] == 0) && (state[38] != -1) && (((int[]) in[9])[state[38]] == 5) && (((int[]) in[14])[state[38]] != 1)) {
					int[] choices = (int[]) in[18];
					int[] choiceCounts = (int[]) in[19];
					int prevIndex = choices[state[38]];

					if (mappedKey == 52)
						choices[state[38]]--;
					else if (mappedKey == 54) {
						choices[state[38]]++;
					}
					// Wraps the choice both ways. Example: 3 choices at index 0 stepped back give
					// (-1 + 3) % 3 = 2.
					choices[state[38]] = (choices[state[38]] + choiceCounts[state[38]]) % choiceCounts[state[38]];

					if (choices[state[38]] != prevIndex) {
						out_menuActionType = 1;
					}
				}

				if (mappedKey == 53) {
					if (state[21] == 0) {
						// Items with state 1 cannot be changed or activated.
						if ((state[38] != -1) && (((int[]) in[14])[state[38]] != 1)) {
							if (((int[]) in[9])[state[38]] == 0) {
								out_menuActionType = 1;
								break;
							}
							if (((int[]) in[9])[state[38]] == 5) {
								((int[]) in[18])[state[38]] = (((int[]) in[18])[state[38]] + 1) % ((int[]) in[19])[state[38]];

								out_menuActionType = 1;
							}
						}
						break;
					}
					// In mode 1 the activate key acts as the first soft key when one is set.
					if (((int[]) in[8])[0] != -1) {
						out_menuActionType = 0;
						key = ((int[]) in[8])[0];
					}
					break;
				}
				if (mappedKey == 50) {
					if (state[21] == 0) {
						int newItem = prevSelectable(in, state[38]);
						if (newItem != -1) {
							selectItem(in, newItem);
							refreshSoftKeys(in);
						}
						break;
					}
					if (state[21] == 1) {
						state[0] = 2;
					}
					break;
				}
				if (mappedKey == 56) {
					if (state[21] == 0) {
						int newItem = nextSelectable(in, state[38]);
						if (newItem != -1) {
							selectItem(in, newItem);
							refreshSoftKeys(in);
						}
						break;
					}
					if (state[21] == 1) {
						state[0] = 1;
					}
				}
				break;
			}
			case 3:
				if (state[21] == 0) {
					if (key == ((int[]) in[8])[1]) {
						out_menuActionType = 0;
					}
					if ((state[38] != -1) && (((int[]) in[14])[state[38]] != 1) && (key == ((int[]) in[8])[0])) {
						if (((int[]) in[9])[state[38]] == 5) {
							((int[]) in[18])[state[38]] = (((int[]) in[18])[state[38]] + 1) % ((int[]) in[19])[state[38]];
						}
						out_menuActionType = 1;
					}
					break;
				}
				out_menuActionType = 0;
				break;
			default:
				break;
			}
		}
		if (out_menuActionType != -1) {
			flags[6] = true;
			((int[]) in[7])[0] = out_menuActionType;

			if (out_menuActionType == 1) {
				((int[]) in[7])[1] = ((int[]) in[15])[state[38]];
				return;
			}
			((int[]) in[7])[1] = key;
		}
	}

	/**
	 * Selects the first selectable item at or after id, wrapping, and restarts its ticker. If the
	 * content overflows, it scrolls in row units of state 40 so the row sits near the middle of
	 * the window, clamped to the content. Example: with 5 visible rows and row 10 selected from
	 * the top, the top row becomes max(0, 8) = 8, which also equals 10 - 2, so row 10 is third of
	 * five.
	 */
	public static final void selectItem(Object[] in, int id) {
		int[] state = (int[]) in[22];
		state[38] = nextSelectable(in, id - 1);
		if (state[38] == -1) {
			return;
		}
		state[42] = 0;
		state[41] = 2000;
		if (state[3] > state[36]) {
			int topRow = state[1] / state[40];
			int rowCount = state[3] / state[40];
			int itemRow = ((int[]) in[10])[(id << 2) + 1] / state[40];
			// keep the selected row roughly centred in the visible rows
			int a = Math.max(topRow, itemRow - (state[39] >> 1));
			a = Math.min(a, itemRow - (state[39] - 1 >> 1));
			a = Math.max(a, 0);
			a = Math.min(a, rowCount - state[39]);
			state[1] = a * state[40];
			return;
		}
		state[1] = 0;
	}

	/**
	 * Wraps text with the given font record; splitLines holds the break rules.
	 */
	public static String[] wrapText(String text, Object[] font, int width) {
		currentSet = font;
		return splitLines(text, width, 0, 0);
	}

	/**
	 * Ticker step: amount is taken off the timer, and when it drops below zero the line index
	 * moves on, wrapping at lines, and 2000 is added back. Example: timer 100 and amount 150 give
	 * the next line with timer 1950. At most one line advances per call.
	 */
	private static void scrollBy(Object[] in, int amount, int lines) {
		int[] state = (int[]) in[22];
		state[7] -= amount;

		if (state[7] < 0) {
			state[8] += 1;

			if (state[8] >= lines) {
				state[8] = 0;
			}
			state[7] += 2000;
		}
	}

	/**
	 * Draws one item. In mode 1 the clip is cut at the end of the current page so the next page's
	 * lines stay hidden; in mode 0 the selected row gets a highlight bar across the list width.
	 * Text is placed with its indent, or against the far edge when anchor bit 4 is set, and choice
	 * items draw their current label, vertically centred, beside it.
	 */
	private static void paintItem(Object[] in, Graphics g, int item, int ix, int iy, int iw, int ih, int paintX) {
		int[] state = (int[]) in[22];
		if (state[21] == 1) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();

			int scrolledY = iy + state[1];
			int pageEnd = state[3];
			if (state[2] < ((int[]) in[6]).length - 1) {
				pageEnd = ((int[]) in[6])[state[2] + 1];
			}
			g.setClip(clipX, clipY, clipW, Math.min(clipH, pageEnd - (scrolledY - iy)));
		}
		int textW = ((int[]) in[12])[item];
		int indent = ((int[]) in[13])[item];
		if ((state[21] == 1) && (textW > 0))
			indent = 0;
		else if ((state[21] == 0) && (item == state[38])) {
			g.setColor(state[15]);

			g.fillRect(paintX + state[33], iy, state[35], ih);
		}

		int textX = ix + indent;

		if ((state[37] & 4) != 0) {
			if (state[21] == 0) {
				textX = ix + iw - textW - indent;
			} else
				textX = ix;
		}
		paintItemText(in, g, item, textX, iy, textW, ih);
		if (((int[]) in[9])[item] == 5) {
			int choiceW = ((int[]) in[16])[item];
			int choiceGap = ((int[]) in[17])[item];

			int choiceX = ix + iw - choiceW - choiceGap;

			if ((state[37] & 4) != 0)
				choiceX = ix;

			int choice = ((int[]) in[18])[item];
			if (((String[][]) in[21])[item] != null) {
				Object[] font = (Object[]) in[3];
				int fontHeight = lineHeight(font);
				String s;
				if ((s = ((String[][]) in[21])[item][choice]) != null)
					drawText(font, g, s, choiceX + choiceGap + 2, iy + (ih - fontHeight >> 1), 20);
			}
		}
	}

	/**
	 * Makes item 0 use the menu's in[1] font in layout and painting, and clears state 43.
	 */
	public static final void setupDummy(Object[] in) {
		((boolean[]) in[23])[8] = true;
		((int[]) in[22])[43] = 0;
	}

	/**
	 * Draws the title (item -2) or an item's wrapped lines. Mode 1 items draw every line that
	 * meets the clip; the title and mode 0 rows draw one line, vertically centred, chosen by their
	 * ticker.
	 */
	private static void paintItemText(Object[] in, Graphics g, int item, int x, int y, int w, int h) {
		int[] state = (int[]) in[22];
		String[] data;
		if (item == -2)
			data = (String[]) in[4];
		else {
			data = ((String[][]) in[20])[item];
		}
		if (data != null) {
			x += 2;
			int lineHeight = state[10];
			Object[] font = (Object[]) in[2];
			if (item == -2) {
				lineHeight = state[9];
				font = (Object[]) in[1];
			} else if (state[21] == 0) {
				lineHeight = lineHeight(font = (Object[]) in[3]);
				if ((((int[]) in[14])[item] == 1) || (((int[]) in[14])[item] == 2)) {
					// States 1 and 2 draw with the disabled fonts.
					font = disabledFonts;
				}
			}
			if ((item != -2) && (state[21] == 1)) {
				if ((((boolean[]) in[23])[8]) && (item == 0)) {
					font = (Object[]) in[1];
				}
				int lineStep = lineHeight + 3;
				int clipY = g.getClipY();
				int clipH = g.getClipHeight();
				// only the lines inside the clip are drawn
				int first = 0;
				if (y < clipY) {
					first = (clipY - y) / lineStep;
				}
				int rest = clipY + clipH - (y + first * lineStep);
				int last = Math.min(first + (rest == 0 ? 0 : (rest - 1) / lineStep + 1), ((String[][]) in[20])[item].length);
				int indent = 0;
				int indentLines = 0;
				if (state[21] == 1) {
					indent = ((int[]) in[13])[item];
					indentLines = ((int[]) in[11])[item];
				}
				int anchor = state[37];
				for (; first < last; first++) {
					String str = ((String[][]) in[20])[item][first];
					int lineX = x;
					int lineY = y + lineStep * first;
					// The first indentLines lines are shifted by the indent, measured from the far
					// edge when right-aligned.
					if (first < indentLines) {
						if ((anchor & 4) != 0)
							lineX += w - textWidth(font, str) - 2 - indent;
						else
							lineX += indent;
					} else if ((anchor & 1) != 0)
						lineX += (w - textWidth(font, str) >> 1) - 2;
					else if ((anchor & 4) != 0)
						lineX += w - textWidth(font, str) - 2;
					drawText(font, g, str, lineX, lineY, 20);
				}
			} else {
				int textItemYOffset = y + (h - lineHeight >> 1);

				int textItemOffset = 0;
				if (item == -2) {
					textItemOffset = state[29];
				} else if (item == state[38]) {
					textItemOffset = state[42];
				}
				drawText(font, g, data[textItemOffset], x, textItemYOffset, 20);
			}
		}
	}

	/**
	 * Shows the first soft key unless the selected item has state 1, and the second whenever it is
	 * set; mode 1 also returns to the first page, and the item ticker restarts.
	 */
	private static void refreshSoftKeys(Object[] in) {
		int[] state = (int[]) in[22];
		ThrillCanvas.clearSoftKeys();
		int st = 0;
		if ((in[14] != null) && (state[38] < ((int[]) in[14]).length) && (state[38] != -1)) {
			st = ((int[]) in[14])[state[38]];
		}
		if ((((int[]) in[8])[0] != -1) && (st != 1)) {
			ThrillCanvas.setSoftKey(((int[]) in[8])[0], 0);
		}
		if (((int[]) in[8])[1] != -1) {
			ThrillCanvas.setSoftKey(((int[]) in[8])[1], 0);
		}
		if (state[21] == 1) {
			state[1] = 0;
			state[2] = 0;
		}
		state[41] = 2000;
	}

	/**
	 * Returns the first selectable item after firstItem, wrapping and trying each index once, or
	 * -1 for an empty menu or when none is selectable. Passing -1 starts the search at 0.
	 */
	private static int nextSelectable(Object[] in, int firstItem) {
		int count = ((int[]) in[22])[26];
		if (count == 0) {
			return -1;
		}
		int b = count;
		int i = firstItem;
		do {
			i = (i + 1) % count;
			if (b-- <= 0) {
				return -1;
			}
		} while (!isSelectable(in, i));
		return i;
	}

	/**
	 * Searches backwards from lastItem, wrapping; -1 counts as 0, so the search then begins at the
	 * last item.
	 */
	private static int prevSelectable(Object[] in, int lastItem) {
		int count = ((int[]) in[22])[26];
		if (count == 0) {
			return -1;
		}
		if (lastItem == -1) {
			lastItem = 0;
		}
		int b = count;
		int i = lastItem;
		do {
			i = (i + count - 1) % count;
			if (b-- <= 0) {
				return -1;
			}
		} while (!isSelectable(in, i));
		return i;
	}

	private static boolean isSelectable(Object[] in, int index) {
		int itemType = ((int[]) in[9])[index];
		if (itemType != 0 && itemType != 5) {
			return false;
		}
		return true;
	}

	/**
	 * Greedy wrap: adds character widths until a line is wider than maxWidth (2 less for an
	 * outlined font, matching textWidth). It then breaks after the last space, otherwise after the
	 * last '.' or '/', otherwise before the overflowing character. Each break marker starts a new
	 * paragraph and is dropped. An empty string gives one empty line.
	 */
	private static String[] splitLines(String str, int maxWidth, int d, int noTextColor) {
		char[] breakers = { '.', '/' };

		Object[] currentState = currentSet;
		int maxLineW = maxWidth - (((boolean[]) currentState[2])[0] ? 2 : 0);

		int i_start = 0;
		int i_end = 0;
		int l = str.length();
		Vector lines = new Vector();
		if (str.length() == 0)
			lines.addElement(str);
		while (i_end < l) {
			// the text marks line breaks with a literal backslash followed by 'n'
			if ((i_end = str.indexOf("\\n", i_start)) == -1) {
				i_end = l;
			}
			boolean lastLine = false;
			while (!lastLine) {
				int j = i_start;
				int lineStrW = 0;
				int lastSpaceEndIndex = -1;
				// Example: width 20 with 6-pixel characters, space included: "ab cd" reaches 24 at
				// 'c', breaks at the space into "ab" and resumes at "cd", which fits.
				while ((lineStrW <= maxLineW) && (j < i_end)) {
					char aChar = str.charAt(j);
					lineStrW += charWidth(currentSet, aChar);
					j++;

					if (aChar == ' ') {
						lastSpaceEndIndex = j;
					}
				}
				if ((j == i_end) && (lineStrW <= maxLineW)) {
					lastLine = true;
				} else if (lastSpaceEndIndex != -1) {
					// Breaks before the space; the increment below then skips it.
					j = lastSpaceEndIndex - 1;
				} else {
					j--;

					boolean outOfLoop = false;
					for (int k = j; (k > i_start) && (!outOfLoop); k--) {
						char aChar = str.charAt(k);

						int pdi = breakers.length;
						while ((--pdi >= 0) && (!outOfLoop)) {
							if (aChar == breakers[pdi]) {
								// Breaks just after the punctuation; without any, j stays on the
								// overflowing character, which then begins the next line.
								j = k + 1;
								outOfLoop = true;
							}
						}
					}
				}
				lines.addElement(str.substring(i_start, j));

				// After a paragraph's last line, the two-character marker is skipped.
				if ((lastLine) && (j < l)) {
					j += 2;
				} else if (lastSpaceEndIndex != -1) {
					j++;
				}
				i_start = j;
			}
		}

		String[] s_out = new String[lines.size()];
		for (int i = 0; i < s_out.length; i++) {
			s_out[i] = ((String) lines.elementAt(i));
		}
		currentSet = null;
		return s_out;
	}

	/**
	 * Empties every item slot up to the capacity; a menu that initList never set up is left alone.
	 */
	public static final void clearItems(Object[] in) {
		if (in[9] != null) {
			for (int i = 0; i < ((int[]) in[22])[26]; i++)
				removeItem(in, i);
		}
	}

	/**
	 * True when the rectangle overlaps the menu's screen area (state 18 by state 19 from the
	 * origin). In that case the clip is also replaced with the rectangle, so callers rely on this
	 * call for their clipping.
	 */
	private static boolean clipVisible(Object[] in, int x, int y, int visibleWidth, int visibleHeight, Graphics g) {
		if ((x < 0 + ((int[]) in[22])[18]) && (x + visibleWidth > 0) && (y < 0 + ((int[]) in[22])[19]) && (y + visibleHeight > 0)) {
			g.setClip(x, y, visibleWidth, visibleHeight);
			return true;
		}
		return false;
	}

	public static void setScreen(int newScreen) {
		screen = newScreen;
	}

	/**
	 * Scrolls the main menu back to the top and drops a pending page step; the page index is left
	 * as it is.
	 */
	public static void resetMenuScroll() {
		if (mainMenu != null) {
			Object[] menu = mainMenu;
			((int[]) menu[22])[1] = 0;
			((int[]) menu[22])[0] = 0;
		}
	}

	/**
	 * Builds the menu for the current screen in three steps chosen by how far currentScreen is
	 * ahead of oldScreen: equal creates the menu record and its list, one ahead fills items and
	 * fonts, two ahead measures and positions it. Screen 15 uses the popup menu, all others the
	 * main menu.
	 */
	public static void setupScreen(int oldScreen, int currentScreen) {
		if (currentScreen == oldScreen) {
			if (screen == 15) {
				popupMenu = new Object[24];
				initMenu(popupMenu);
			} else {
				mainMenu = new Object[24];
				initMenu(mainMenu);
			}
			if (screen == 6) {
				initList(mainMenu, 1, 9, 1);
				setTitle(mainMenu, ThrillCanvas.getString(6), null, 1);
				return;
			}
			if (screen == 14) {
				initList(mainMenu, 1, 0, 1);
				setTitle(mainMenu, ThrillCanvas.getString(7), null, 1);
				setMenuStyle(mainMenu, 5);
				return;
			}
			if (screen == 15) {
				initList(popupMenu, 1, 2, 1);
				setMenuStyle(popupMenu, 4);
				return;
			}
			if ((screen == 19) || (screen == 20)) {
				initList(mainMenu, 1, 1, 1);
				setMenuStyle(mainMenu, 4);
				return;
			}
			if ((screen == 11) || (screen == 12)) {
				initList(mainMenu, 1, 1, 0);
				setTitle(mainMenu, ThrillCanvas.getString(38), null, 1);
				setMenuStyle(mainMenu, 5);
				return;
			}
			if (screen == 21) {
				return;
			}
		} else if (currentScreen == oldScreen + 1) {
			String optionString = null;
			if (screen == 6) {
				int mostUsedNumber = 0;
				int mostUsedLevelEra = 0;
				int mostUsedLevel = 0;
				int total = ThrillCanvas.getTotalScore();
				setItem(mainMenu, 0, 1, ThrillCanvas.replaceArgs(ThrillCanvas.getString(47), new String[] { "" + total }), 0);

				// totalTicks is in milliseconds. Example: 3725000 gives 3725 s, shown as 1 h, 2
				// min and 5 s.
				int time = ThrillCanvas.totalTicks / 1000;
				int hours = time / 3600;
				int rest = time - hours * 3600;
				int minutes = rest / 60;
				setItem(mainMenu, 1, 1, ThrillCanvas.replaceArgs(ThrillCanvas.getString(46), new String[] { "" + hours, "" + minutes, "" + (rest - minutes * 60) }), 0);

				boolean levelFound = false;
				// Finds the most-played level over the 9 by 11 play counts; the strict comparison
				// keeps the first of equal maxima, and a table of zeros leaves the line empty.
				for (int eraIndex = 0; eraIndex < 9; eraIndex++) {
					for (int levelIndex = 0; levelIndex < 11; levelIndex++) {
						if (ThrillCanvas.playCounts[eraIndex][levelIndex] > mostUsedNumber) {
							mostUsedNumber = ThrillCanvas.playCounts[eraIndex][levelIndex];
							mostUsedLevelEra = eraIndex;
							mostUsedLevel = levelIndex;
							levelFound = true;
						}
					}
				}
				if (levelFound)
					setItem(mainMenu, 2, 1, ThrillCanvas.replaceArgs(ThrillCanvas.getString(50), new String[] { ThrillCanvas.formatLevelName(mostUsedLevelEra, mostUsedLevel) }), 0);
				else {
					setItem(mainMenu, 2, 1, null, 0);
				}
				setItem(mainMenu, 3, 1, ThrillCanvas.replaceArgs(ThrillCanvas.getString(51), new String[] { "" + ThrillCanvas.bestSpeed }), 0);

				setItem(mainMenu, 4, 1, ThrillCanvas.replaceArgs(ThrillCanvas.getString(52), new String[] { "" + (ThrillCanvas.totalDrift >> 12) }), 0);

				setItem(mainMenu, 5, 1, ThrillCanvas.replaceArgs(ThrillCanvas.getString(53), new String[] { Integer.toString(ThrillCanvas.bestCombo * 30 >> 12) }), 0);

				// Shown with two decimals: the halved value split by 100 with a zero pad. Example:
				// 2046 becomes 1023 and reads 10.23.
				setItem(mainMenu, 6, 1, ThrillCanvas.replaceArgs(ThrillCanvas.getString(54), new String[] { (ThrillCanvas.bestDrift >> 1) / 100 + "." + ((ThrillCanvas.bestDrift >> 1) % 100 < 10 ? "0" : "") + (ThrillCanvas.bestDrift >> 1) % 100 }), 0);

				// Example: bestAir 6144 gives 6144 * 100 >> 12 = 150, shown as 1.50.
				setItem(mainMenu, 7, 1, ThrillCanvas.replaceArgs(ThrillCanvas.getString(55), new String[] { (ThrillCanvas.bestAir * 100 >> 12) / 100 + "." + ((ThrillCanvas.bestAir * 100 >> 12) % 100 < 10 ? "0" : "") + (ThrillCanvas.bestAir * 100 >> 12) % 100 }), 0);
				return;
			}
			if (screen == 11) {
				setItem(mainMenu, 0, 1, ThrillCanvas.getString(39), 0);

				setFonts(mainMenu, DCThrillNY.selectedStyle, DCThrillNY.normalStyle, DCThrillNY.normalStyle);
				return;
			}
			if (screen == 12) {
				setItem(mainMenu, 0, 1, ThrillCanvas.getString(40), 0);

				setFonts(mainMenu, DCThrillNY.selectedStyle, DCThrillNY.normalStyle, DCThrillNY.normalStyle);
				return;
			}
			if (screen == 15) {
				setItem(popupMenu, 0, 1, ThrillCanvas.getString(13), 0);

				setItem(popupMenu, 1, 1, ThrillCanvas.getString(9), 0);

				setFonts(popupMenu, DCThrillNY.selectedStyle, DCThrillNY.normalStyle, DCThrillNY.normalStyle);
				setupDummy(popupMenu);
				return;
			}
			if ((screen == 19) || (screen == 20)) {
				if (screen == 19) {
					optionString = ThrillCanvas.getString(34);
				} else if (screen == 20) {
					optionString = ThrillCanvas.getString(35);
				}
				setItem(mainMenu, 0, 1, optionString, 0);

				setFonts(mainMenu, DCThrillNY.selectedStyle, DCThrillNY.normalStyle, DCThrillNY.normalStyle);
				return;
			}
			if (screen == 21) {
				return;
			}
		} else if (currentScreen == oldScreen + 2) {
			if ((screen == 6) || (screen == 11) || (screen == 12)) {
				// Screens 6, 11 and 12 pass isFrame false, so a short menu sits near the top;
				// screens 15, 16, 19 and 20 get centred frames.
				int yOffset = 115 - lineHeight(DCThrillNY.selectedStyle);
				mainMenu = positionDialog(mainMenu, yOffset, false);
				return;
			}
			if (screen != 8) {
				if ((screen != 15) && (screen != 16) && (screen != 19) && (screen != 20)) {
					if (screen == 21) {
						return;
					}
				} else {
					int yOffset = 116 - lineHeight(DCThrillNY.selectedStyle);
					if (screen != 15)
						mainMenu = positionDialog(mainMenu, yOffset, true);
					if ((screen == 15) && (popupMenu != null)) {
						popupMenu = positionDialog(popupMenu, yOffset, true);
					}

					if (screen == 21) {
						if (extraMenu != null) {
							extraMenu = positionDialog(extraMenu, yOffset, true);
						}
						if (popupMenu != null)
							popupMenu = positionDialog(popupMenu, yOffset, true);
					}
				}
			}
		}
	}

	/**
	 * Measures the menu in a frame 108 wide (118 on screen 6) against a height of 115 minus the
	 * selected font's line height, then places it. Shorter menus are centred on y 64 as frames or
	 * put at y 5; full-height ones go to y 7 and are moved up and trimmed if they would overrun.
	 * Example: line height 14 gives 101, and a menu measuring 101 needs 108 of the 110 free
	 * pixels, so it sits at y 7. Null gives null.
	 */
	private static Object[] positionDialog(Object[] in, int yOffset, boolean isFrame) {
		if (in != null) {
			int idealHeight = 115 - lineHeight(DCThrillNY.selectedStyle);
			int frameWidth = 108;
			if (screen == 6) {
				frameWidth = 118;
			}
			int xOffset = 10;
			if (screen == 6) {
				xOffset = 5;
			}
			int frameHeight;
			int frameY;
			if ((frameHeight = measureHeight(in, frameWidth, idealHeight)) < idealHeight) {
				if (isFrame)
					frameY = 64 - (frameHeight >> 1);
				else {
					frameY = 5;
				}
			} else {
				frameY = 7;
				int spaceNeeded = frameHeight + 7;
				int freeSpace = 126 - lineHeight(DCThrillNY.selectedStyle) - 2;

				if (spaceNeeded > freeSpace) {
					frameY = 7 - (spaceNeeded - freeSpace);
					frameY += 6;
					frameHeight -= 6;
				}
			}
			initFrame(in, xOffset, frameY, frameWidth, frameHeight);

			resetMenu(in);
			return in;
		}
		return null;
	}

	/**
	 * Drives the result menu in steps: 0 releases it, 1 creates a titled paged list of up to 9
	 * items, 2 fills its lines from the canvas statistics, and 3 measures it and places it in a
	 * frame 118 wide at x 5.
	 */
	public static void setMenuState(int menuState) {
		if ((menuState == 0) && (mainMenu != null)) {
			clearItems(mainMenu);
			mainMenu = null;
		}

		if (menuState == 1) {
			mainMenu = new Object[24];
			initMenu(mainMenu);

			initList(mainMenu, 1, 9, 1);
			setTitle(mainMenu, ThrillCanvas.getString(12), null, 1);

			setMenuStyle(mainMenu, 5);
		}

		if (menuState == 2) {
			int j = 0;
			setItem(mainMenu, j++, 1, ThrillCanvas.getString(19) + " " + ThrillCanvas.currentScore, 0);

			setItem(mainMenu, j++, 1, ThrillCanvas.getString(60) + " " + ThrillCanvas.lastScore, 0);

			// This extra line appears only when lastScore is higher than currentScore, and it
			// moves the later items down by one.
			if (ThrillCanvas.lastScore > ThrillCanvas.currentScore) {
				setItem(mainMenu, j++, 1, ThrillCanvas.getString(17), 0);
			}
			// Example: a streak of 4096 shows 4096 * 30 >> 12 = 30.
			int a = ThrillCanvas.streak * 30 >> 12;
			String format = ThrillCanvas.getString(53);
			String value = Integer.toString(a);
			String result = ThrillCanvas.replaceArgs(format, new String[] { value });
			setItem(mainMenu, j++, 1, result, 0);

			a = ThrillCanvas.bestSlide >> 1;
			format = ThrillCanvas.getString(54);
			value = a / 100 + "." + (a % 100 < 10 ? "0" : "") + a % 100;
			result = ThrillCanvas.replaceArgs(format, new String[] { value });
			setItem(mainMenu, j++, 1, result, 0);

			a = ThrillCanvas.bestStreak * 100 >> 12;
			format = ThrillCanvas.getString(55);
			value = a / 100 + "." + (a % 100 < 10 ? "0" : "") + a % 100;
			result = ThrillCanvas.replaceArgs(format, new String[] { value });
			setItem(mainMenu, j, 1, result, 0);

			setFonts(mainMenu, DCThrillNY.selectedStyle, DCThrillNY.normalStyle, DCThrillNY.normalStyle);
		}

		if (menuState == 3) {
			int h = 115 - lineHeight(DCThrillNY.selectedStyle);
			int frameHeight;
			int yOffset;
			// Both branches start at y 5. A menu that would overrun the free height moves up by
			// the excess, then 3 pixels back down with 3 pixels less height.
			if ((frameHeight = measureHeight(mainMenu, 118, h)) < h) {
				yOffset = 5;
			} else {
				yOffset = 5;
				int spaceNeeded = frameHeight + 5;
				int freeSpace = 126 - lineHeight(DCThrillNY.selectedStyle) - 2;

				if (spaceNeeded > freeSpace) {
					yOffset = 5 - (spaceNeeded - freeSpace);
					yOffset += 3;
					frameHeight -= 3;
				}
			}
			initFrame(mainMenu, 5, yOffset, 118, frameHeight);
		}
	}

	public static void releaseMain() {
		if (mainMenu != null) {
			clearItems(mainMenu);

			mainMenu = null;
		}
	}

	/**
	 * On screen 15 only the popup is released; on other screens all three menus are. The canvas
	 * message is hidden in both cases.
	 */
	public static void releaseAll() {
		if (screen == 15) {
			if (popupMenu != null) {
				clearItems(popupMenu);

				popupMenu = null;
			}
		} else {
			if (mainMenu != null) {
				clearItems(mainMenu);

				mainMenu = null;
			}
			if (extraMenu != null) {
				clearItems(extraMenu);

				extraMenu = null;
			}
			if (popupMenu != null) {
				clearItems(popupMenu);

				popupMenu = null;
			}
		}

		ThrillCanvas.hideMessage();
	}

	/**
	 * Clears the latched soft-key presses and sets the soft keys the current screen offers.
	 */
	public static void resetFlags() {
		confirmPressed = false;

		choicePressed = false;

		helpPressed = false;

		backPressed = false;

		ThrillCanvas.clearSoftKeys();
		if (screen != 6) {
			if (screen == 22) {
			}
			if (screen == 9) {
				ThrillCanvas.setSoftKey(1, 0);
				ThrillCanvas.setSoftKey(5, 0);
				return;
			}
			if ((screen != 13) && (screen != 14) && (screen != 12)) {
				if (screen == 15) {
					ThrillCanvas.setSoftKey(2, 0);
					ThrillCanvas.setSoftKey(7, 0);
					return;
				}
				if ((screen == 11) || (screen == 12) || (screen == 19) || (screen == 20)) {
					ThrillCanvas.setSoftKey(1, 0);
				}
				return;
			}
			ThrillCanvas.setSoftKey(1, 0);
			return;
		}
		ThrillCanvas.setSoftKey(5, 0);
	}

	/**
	 * Per-frame: turns a latched soft-key press into the screen's command code and clears it. With
	 * nothing latched it passes its argument to the active menu's pollCommand as elapsed time and
	 * returns -1; most screens first hand the same value to renderOverlay.
	 */
	public static int mapKey(int key) {
		if (screen != 6) {
			if (screen == 22) {
			}
			if (screen == 9) {
				if (confirmPressed) {
					confirmPressed = false;
					return 12;
				}
				if (backPressed) {
					backPressed = false;
					return -3;
				}
			} else if (screen == 13) {
				if (confirmPressed) {
					confirmPressed = false;

					return 1;
				}
			} else if (screen == 15) {
				if (choicePressed) {
					choicePressed = false;

					return 34;
				}
				if (helpPressed) {
					helpPressed = false;

					return 35;
				}
			} else if ((screen != 11) && (screen != 12)) {
				if (((screen == 19) || (screen == 20)) && (confirmPressed)) {
					confirmPressed = false;

					return -2;
				}
			} else if (confirmPressed) {
				confirmPressed = false;

				return -2;
			}
		} else if (backPressed) {
			backPressed = false;
			return -3;
		}

		if ((screen != 6) && (screen != 7) && (screen != 13) && (screen != 9) && (screen != 10) && (screen != 24)) {
			ThrillCanvas.renderOverlay(key);
		}

		if ((screen != 23) && (screen != 15)) {
			if (screen == 18) {
			}
			pollCommand(mainMenu, key);
		} else {
			pollCommand(popupMenu, key);
		}
		return -1;
	}

	/**
	 * Draws the canvas stats, then the active menu (the popup on screens 15 and 23), then the
	 * canvas message except on screens 6, 7, 9, 10 and 13.
	 */
	public static void paintScreen(Graphics g) {
		ThrillCanvas.drawStats(g);

		if ((screen != 23) && (screen != 15)) {
			if (screen == 18) {
			}
			paintMenu(mainMenu, g);
		} else {
			paintMenu(popupMenu, g);
		}
		if ((screen != 6) && (screen != 7) && (screen != 13) && (screen != 9) && (screen != 10))
			ThrillCanvas.drawMessage(g);
	}

	/**
	 * Routes input to the active menu and latches soft-key presses for mapKey. Action 3 latches
	 * ids 1, 2, 7 and 5. A press that keyToAction maps to 53, while a soft key is shown, latches
	 * choice on screen 15 and confirm on screens 9, 11, 12, 13, 19 and 20.
	 */
	public static void onEvent(int key, int type) {
		if ((screen != 23) && (screen != 15)) {
			if (screen == 18) {
			}
			handleInput(mainMenu, key, type);
		} else {
			handleInput(popupMenu, key, type);
		}

		if (type == 3) {
			if (key == 1)
				confirmPressed = true;
			if (key == 2) {
				choicePressed = true;

				return;
			}
			if (key == 7) {
				helpPressed = true;

				return;
			}
			if (key == 5) {
				backPressed = true;

				return;
			}
		} else if ((type == 0) && (ThrillCanvas.keyToAction(key) == 53) && (ThrillCanvas.getSoftKeyId() != -1)) {
			if (screen == 15) {
				choicePressed = true;
				return;
			}
			if ((screen != 23) && (screen == 24)) {
			}

			if ((screen == 13) || (screen == 11) || (screen == 12) || (screen == 19) || (screen == 20) || (screen == 9))
				confirmPressed = true;
		}
	}

	/**
	 * Builds a font record. An outline colour of -1 means no outline; otherwise text is drawn
	 * outlined and measures 2 pixels wider and taller.
	 */
	public static void initFont(Object[] in, Font font, int textColor, int outlineColor) {
		in[1] = new int[2];
		in[2] = new boolean[1];
		in[0] = font;
		((int[]) in[1])[0] = textColor;
		((int[]) in[1])[1] = outlineColor;
		((boolean[]) in[2])[0] = (outlineColor != -1);
	}

	public static final int textWidth(Object[] in, String str) {
		return ((Font) in[0]).stringWidth(str) + (((boolean[]) in[2])[0] ? 2 : 0);
	}

	public static final int charWidth(Object[] in, char c) {
		return ((Font) in[0]).charWidth(c);
	}

	public static final int lineHeight(Object[] in) {
		return ((Font) in[0]).getHeight() + (((boolean[]) in[2])[0] ? 2 : 0);
	}

	/**
	 * Draws text with the record's font and colours and restores the caller's colour. With an
	 * outline, the position moves one pixel inward from each anchored edge, so the copies drawn
	 * one pixel up, left, right and down stay inside the anchored box.
	 */
	public static final void drawText(Object[] in, Graphics g, String text, int x, int y, int anchor) {
		g.setFont((Font) in[0]);

		int initialColor = g.getColor();
		if (((boolean[]) in[2])[0]) {
			if ((anchor & 0x4) != 0)
				x++;
			else if ((anchor & 0x8) != 0) {
				x--;
			}
			if ((anchor & 0x10) != 0)
				y++;
			else if ((anchor & 0x20) != 0) {
				y--;
			}

			// outline drawn one pixel around the text
			g.setColor(((int[]) in[1])[1]);

			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x - 1, y, anchor);

			g.drawString(text, x + 1, y, anchor);

			g.drawString(text, x, y + 1, anchor);
		}

		g.setColor(((int[]) in[1])[0]);

		g.drawString(text, x, y, anchor);

		g.setColor(initialColor);
	}

	/**
	 * Reads the palette list record as int ids, one per four bytes, and loads each palette as RGB
	 * triples into opaque ARGB ints. Example: bytes 255, 128, 0 give 0xFFFF8000. An I/O failure
	 * for one palette skips it, and the loop continues with the next.
	 */
	public static void loadPalettes() {
		Object[] paletteList = ThrillCanvas.loadObjects(393219);
		int q = streamLength(paletteList) >> 2;
		palettes = new int[q][];

		for (int i = 0; i < q; i++) {
			try {
				int id = readInt(paletteList);

				Object[] colorList = ThrillCanvas.loadObjects(id);

				int count = streamLength(colorList) / 3;
				palettes[i] = new int[count];
				for (int j = 0; j < count; j++) {
					int r = readUnsignedByte(colorList);
					int g = readUnsignedByte(colorList);
					int b = readUnsignedByte(colorList);

					palettes[i][j] = r << 16 | g << 8 | b | 0xff000000;
				}
				palettes[i][0] = 0;
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Parses sheet record sheetID into a set: [0] frame durations, [1] frame start times, [2]
	 * per-frame reuse map (only with several frames), [3] {item count, total duration}, [4]
	 * endless-loop flag, [5] per-frame entry tables. Image entries become cache slots, reusing any
	 * slot with the same offset, type and params; load decodes new images at once, otherwise they
	 * are queued for decodeNext. Id -1 gives a shared empty one-frame sheet, and an I/O error
	 * gives null.
	 */
	public static Object[] openSpriteSheet(int sheetID, boolean load) {
		if (!load) {
			pendingIndex = 0;
		}
		Object[] in = null;
		try {
			Object[] set = new Object[6];
			set[3] = new int[2];
			set[4] = new boolean[1];
			((int[]) set[3])[1] = Integer.MAX_VALUE;

			if (sheetID == -1) {
				if (spriteTables == null) {
					spriteTables = new int[1][][][];
					int[][][] dummySprite = new int[1][][];
					fillFirst(dummySprite, true);
					spriteTables[0] = dummySprite;
				}
				set[5] = spriteTables;

				set[0] = infiniteFrame;
				set[2] = singleZero;
				set[1] = singleZero;
			} else {
				if (!load) {
					pendingIndex = 0;
				}
				Object[] data = ThrillCanvas.loadObjects(sheetID);
				int bitFlags = readUnsignedByte(data);
				// Flag bit 0x2 selects 16-bit frame durations instead of single bytes.
				boolean frameTimesPreset = (bitFlags & 0x2) == 0;
				int frames = readUnsignedByte(data);
				set[0] = new int[frames];
				set[1] = new int[frames];
				if (frames > 1) {
					set[2] = new int[frames];
				}
				set[5] = new int[frames][][][];

				boolean alwaysClip = readBool(data);
				((boolean[]) set[4])[0] = alwaysClip;
				readBool(data);
				readByte(data);
				readByte(data);
				int mapWidth = readUnsignedByte(data);
				((int[]) set[3])[0] = mapWidth;
				readUnsignedByte(data);
				readUnsignedByte(data);
				for (int i = 0; i < frames; i++) {
					int map_i = readUnsignedByte(data);
					if (frames > 1) {
						((int[]) set[2])[i] = map_i;
					}
					// Frames that reuse another frame get no table of their own here; they are
					// linked once all tables are read.
					if (!isSpecial(set, i)) {
						int[][][] levels = new int[1][][];
						fillFirst(levels, false);
						((int[][][][]) set[5])[i] = levels;
					}
				}
				boolean specialFrameFound = false;
				int anchor = 0;
				for (int i = 0; i < frames; i++) {
					int frameTime;
					if (frameTimesPreset)
						frameTime = readUnsignedByte(data);
					else {
						frameTime = readShort(data) & 0xFFFF;
					}
					// A zero duration means the frame never ends; the total then stays
					// Integer.MAX_VALUE, so paintFrame never wraps.
					if (frameTime == 0) {
						frameTime = Integer.MAX_VALUE;
						specialFrameFound = true;
					}
					((int[]) set[0])[i] = frameTime;
					((int[]) set[1])[i] = anchor;
					// Example: durations 100, 150 and 50 give starts 0, 100 and 250 and a total of
					// 400.
					anchor += frameTime;
				}
				if (!specialFrameFound) {
					int sum = ((int[]) set[1])[frames - 1] + ((int[]) set[0])[frames - 1];
					((int[]) set[3])[1] = sum;
				}
				readBool(data);
				for (int i = 0; i < frames; i++) {
					if (!isSpecial(set, i)) {
						int[][][] dstLevel = ((int[][][][]) set[5])[i];
						readUnsignedByte(data);
						readUnsignedByte(data);
						readUnsignedByte(data);

						short entries = readShort(data);
						if (entries == 0) {
							dstLevel[0] = emptyEntries;
						} else
							dstLevel[0] = new int[entries][];

						for (int j = 0; j < entries; j++) {
							int[] entry;
							int entryType;
							if ((entryType = readUnsignedByte(data)) == 1) {
								entry = new int[5];
								entry[1] = readByte(data);
								entry[2] = readByte(data);

								int a = readUnsignedByte(data);
								// The high nibble plus one is the scale factor (1 to 16, later
								// passed as width << 10, where 1024 means unscaled); the low
								// nibble holds the transform bits, which are forced to 0 for type
								// 253.
								int width = (a >> 4) + 1;
								int height = a & 0xF;

								int imagesOffset = readInt(data);

								int tileID = readUnsignedByte(data);
								cacheLookup[1] = 0;
								int transform = 0;
								if (tileID != 253) {
									transform = height;
								}
								// Example: scale 2 and transform 1 pack to 1 << 8 | 1 = 257;
								// together with offset and type this identifies a cached image.
								int params = width - 1 << 8 | transform;

								int imagesIndex = findCache(imagesOffset, tileID, params);
								if (imagesIndex == -1) {
									// Otherwise a slot freed by releaseSet is reused, or one is
									// appended, doubling the parallel arrays when they are full
									// (19, then 38, ...).
									int slot = findCache(-1, 0, 0);
									if (slot == -1) {
										if ((slot = imageCache.size()) == imageOffsets.length) {
											int[] offsets2 = new int[slot << 1];
											byte[] types2 = new byte[slot << 1];
											short[] refCounts2 = new short[slot << 1];
											short[] params2 = new short[slot << 1];
											System.arraycopy(imageOffsets, 0, offsets2, 0, slot);
											System.arraycopy(imageTypes, 0, types2, 0, slot);
											System.arraycopy(imageRefCounts, 0, refCounts2, 0, slot);
											System.arraycopy(imageParams, 0, params2, 0, slot);
											imageOffsets = offsets2;
											imageTypes = types2;
											imageRefCounts = refCounts2;
											imageParams = params2;
										}

										// New slots start with no references; they are added when
										// a channel attaches the set.
										imageRefCounts[slot] = 0;
									}

									imageOffsets[slot] = imagesOffset;
									imageTypes[slot] = ((byte) tileID);
									imageParams[slot] = ((short) params);
									if (slot == imageCache.size()) {
										imageCache.addElement(null);
									}
									if (load) {
										Image[] loadedImages = decodeImages(imagesOffset, tileID, transform, width << 10);
										imageCache.setElementAt(loadedImages, slot);
									} else {
										// queue for later decoding, kept sorted by image offset
										if (pendingDecodes == null) {
											pendingDecodes = new int[95];
										}
										int index = pendingCount * 5;
										if (index == pendingDecodes.length) {
											int[] grown = new int[pendingDecodes.length << 1];
											System.arraycopy(pendingDecodes, 0, grown, 0, index);

											pendingDecodes = grown;
										}
										pendingDecodes[index] = slot;
										pendingDecodes[(index + 1)] = imagesOffset;
										pendingDecodes[(index + 2)] = tileID;
										pendingDecodes[(index + 3)] = transform;
										pendingDecodes[(index + 4)] = width;
										pendingCount++;
										// Insertion step: the new record is swapped toward the
										// front while its offset is smaller, keeping the queue
										// ordered by offset.
										for (; (index > 0) && (pendingDecodes[(index + 1)] < pendingDecodes[(index + 1 - 5)]); index -= 5) {
											int count = 5;
											int prev = index - 5;
											int cur = index;
											while (--count >= 0) {
												int temp = pendingDecodes[cur];
												pendingDecodes[cur] = pendingDecodes[prev];
												pendingDecodes[prev] = temp;
												cur++;
												prev++;
											}
										}
									}
									cacheLookup[0] = slot;
								} else {
									cacheLookup[0] = imagesIndex;
								}
								entry[3] = cacheLookup[0];
								entry[4] = cacheLookup[1];
							} else {
								int b = readInt(data);
								entry = new int[6];
								entry[2] = readByte(data);
								entry[3] = readByte(data);

								entry[4] = readUnsignedByte(data);
								entry[5] = readUnsignedByte(data);
								entry[1] = b;
							}
							entry[0] = entryType;
							dstLevel[0][j] = entry;
						}
					}
				}
				// Reused frames share the entry table of the frame named by their map entry.
				if (frames > 1) {
					for (int i = 0; i < frames; i++) {
						int dstID = ((int[]) set[2])[i];
						if (isSpecial(set, i))
							((int[][][][]) set[5])[i] = ((int[][][][]) set[5])[dstID];
					}
				}
			}
			in = set;
		} catch (IOException e) {
		}
		return in;
	}

	/**
	 * A 6-byte record describes one image directly (scale nibble, offset, type) and is decoded
	 * with that scale and no transform. Any other record is opened as a sheet with immediate
	 * decoding, and the images of frame 0's first image entry are returned. References are held
	 * only while reading, so a later releaseSet may drop those images from the cache. Id -1 gives
	 * null.
	 */
	private static Image[] loadImages(int id) {
		Image[] images = null;
		if (id != -1) {
			Object[] set;
			if (streamLength(set = ThrillCanvas.loadObjects(id)) == 6) {
				try {
					int width = (readUnsignedByte(set) >> 4) + 1;
					images = decodeImages(readInt(set), readUnsignedByte(set), 0, width << 10);
				} catch (IOException e) {
				}
			} else {
				Object[] sheet = openSpriteSheet(id, true);
				adjustRefs(sheet, 1);
				Image[][] images_ = new Image[1][];
				int[][][] levels = getLevel(sheet, 0);
				int index = 0;
				int imageListLength = images_.length;
				int i_end = levels[0].length;
				for (int i = 0; i < i_end; i++) {
					int[] entry;
					if ((entry = levels[0][i])[0] == 1) {
						if (index < imageListLength) {
							images_[index] = getCachedImages(entry[3]);
						}
						index++;
					}
				}
				images = images_[0];
				adjustRefs(sheet, -1);
			}
		}
		return images;
	}

	/**
	 * Returns the first image that loadImages produces.
	 */
	public static Image loadImage(int id) {
		return loadImages(id)[0];
	}

	public static int getPendingCount() {
		return pendingCount;
	}

	/**
	 * Decodes the next queued record unless its slot already holds images, and stores the result
	 * in the cache. After the last record the queue is discarded and getPendingCount returns 0.
	 */
	public static void decodeNext() {
		int index = pendingIndex * 5;
		int imagesIndex;
		if (getCachedImages(imagesIndex = pendingDecodes[(index++)]) == null) {
			Image[] images = decodeImages(pendingDecodes[(index++)], pendingDecodes[(index++)], pendingDecodes[(index++)], pendingDecodes[index] << 10);

			imageCache.setElementAt(images, imagesIndex);
		}
		if (++pendingIndex == pendingCount) {
			pendingDecodes = null;
			pendingIndex = 0;

			pendingCount = 0;
		}
	}

	// builds a PNG in memory (stored deflate blocks) from the packed image record
	private static Image[] decodeImages(int imagesOffset, int type, int transform, int scale) {
		if (type == 253) {
			Image[] images = new Image[1];
			setFirstFrame(images, ThrillCanvas.loadImage(imagesOffset));
			return images;
		}

		byte[] imgData;
		int imgW = (imgData = ThrillCanvas.loadRecord(imagesOffset))[0] << 8 | imgData[1] & 0xFF;
		int[] colors = null;
		int alphaType;
		int imgDataOffset;
		int imgH;
		if ((type != 254) && (type != 255)) {
			imgDataOffset = 10;
			// Height follows from the record length. Example: 1010 bytes at width 20 give 50 rows.
			imgH = (imgData.length - 10) / imgW;
			colors = palettes[type];
			alphaType = -1;
		} else {
			alphaType = type;
			imgDataOffset = 2;
			// Example: 602 bytes at width 10 give 60 byte rows, so 20 pixel rows for RGB at 3
			// bytes per pixel or 15 for RGBA.
			int rows = (imgData.length - 2) / imgW;
			if (type == 254)
				imgH = rows / 3;
			else
				imgH = rows >> 2;
		}

		boolean flip = (transform & 1) != 0;
		boolean repeat = (transform & 2) != 0;
		boolean indexed = (alphaType == -1) && (imgDataOffset != 0);
		int dstBpp = 4;
		int srcBpp = 4;
		int paletteBytes = 0;
		if (alphaType == -1) {
			dstBpp = 1;
			srcBpp = 1;
			// Palette and transparency chunks: 3 bytes per colour plus length, type and CRC of
			// each chunk and the one alpha byte. Example: 16 colours add 48 + 25 = 73 bytes.
			paletteBytes = 3 * colors.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
		} else if (alphaType == 254) {
			srcBpp = 3;
		}
		int scaledW = imgW * scale >> 10;
		int dstW = scaledW > 0 ? scaledW : 1;
		int scaledH = imgH * scale >> 10;
		int dstH = scaledH > 0 ? scaledH : 1;

		// Largest multiple of the row length (filter byte plus pixels) not above 65531, so every
		// stored block holds whole rows. Example: 100-byte rows (101 with the filter byte) give
		// 65448.
		int deflateSize = 65531 - 65531 % (dstW * dstBpp + 1);
		// Raw zlib payload: each row's pixels plus one filter byte.
		int outgoingByteCount = dstW * dstH * dstBpp + dstH;
		int deflationBlocks = (outgoingByteCount - 1) / deflateSize + 1;
		// Adds the zlib header (2 bytes), the Adler-32 (4 bytes) and a 5-byte header for each
		// stored block.
		int idatLength = outgoingByteCount + 6 + deflationBlocks * 5;
		// The 57 fixed bytes are the signature (8), the header chunk (25), the length, type and
		// CRC of the data chunk (12) and the end chunk (12).
		byte[] png = new byte[idatLength + 57 + paletteBytes];

		// PNG signature, then the header chunk: length 13 at offset 8, its type, then width and
		// height big-endian with their upper two bytes left 0, bit depth 8 and colour type 3
		// (palette) or 6 (RGBA); compression, filter and interlace stay 0.
		png[0] = -119;
		png[1] = 80;
		png[2] = 78;
		png[3] = 71;
		png[4] = 13;
		png[5] = 10;
		png[6] = 26;
		png[7] = 10;
		png[11] = 13;
		png[12] = 73;
		png[13] = 72;
		png[14] = 68;
		png[15] = 82;
		png[18] = ((byte) (dstW >> 8));
		png[19] = ((byte) dstW);
		png[22] = ((byte) (dstH >> 8));
		png[23] = ((byte) dstH);
		png[24] = 8;
		png[25] = ((byte) (alphaType == -1 ? 3 : 6));

		// The CRC covers the chunk type and its 13 data bytes.
		int crc = crc32(png, 12, 17);
		png[29] = ((byte) (crc >> 24));
		png[30] = ((byte) (crc >> 16));
		png[31] = ((byte) (crc >> 8));
		png[32] = ((byte) crc);

		int i = 33;
		if (alphaType == -1) {
			// Palette chunk: the upper two bytes of its length stay 0, followed by the RGB of each
			// colour.
			int plteLength = colors.length * 3;
			png[35] = ((byte) (plteLength >> 8));
			png[36] = ((byte) plteLength);
			png[37] = 80;
			png[38] = 76;
			png[39] = 84;
			png[40] = 69;
			i = 41;
			for (int j = 0; j < colors.length; j++) {
				png[(i++)] = ((byte) (colors[j] >> 16));
				png[(i++)] = ((byte) (colors[j] >> 8));
				png[(i++)] = ((byte) colors[j]);
			}
			crc = crc32(png, i - plteLength - 4, plteLength + 4);
			png[(i++)] = ((byte) (crc >> 24));
			png[(i++)] = ((byte) (crc >>> 16));
			png[(i++)] = ((byte) (crc >>> 8));
			png[(i++)] = ((byte) crc);

			// tRNS chunk making palette entry 0 transparent
			i += 3;
			png[(i++)] = 1;
			png[(i++)] = 116;
			png[(i++)] = 82;
			png[(i++)] = 78;
			png[(i++)] = 83;
			// The single alpha byte is left at 0, and the CRC covers the type and that byte.
			i++;
			crc = crc32(png, i - 5, 5);
			png[(i++)] = ((byte) (crc >> 24));
			png[(i++)] = ((byte) (crc >>> 16));
			png[(i++)] = ((byte) (crc >>> 8));
			png[(i++)] = ((byte) crc);
		}
		// Data chunk length, then its type and the zlib stream header.
		png[(i++)] = ((byte) (idatLength >> 24));
		png[(i++)] = ((byte) (idatLength >> 16));
		png[(i++)] = ((byte) (idatLength >> 8));
		png[(i++)] = ((byte) idatLength);
		int idatStart = i;
		png[(i++)] = 73;
		png[(i++)] = 68;
		png[(i++)] = 65;
		png[(i++)] = 84;

		png[(i++)] = 120;
		png[(i++)] = 1;

		int adler32 = 1;
		int blockSize = deflateSize;
		int row = 0;
		// unscaled, untransformed palette images carry a precomputed adler32 and crc
		boolean simpleCopy = (scale == 1024) && (transform == 0) && (indexed);

		int rowBytes = dstBpp * dstW;
		for (int j = 0; j < deflationBlocks; j++) {
			// Only the last stored block sets the final-block bit; earlier header bytes stay 0.
			// Its size is the remainder. Example: 70000 payload bytes in blocks of 65448 leave
			// 4552.
			if (j == deflationBlocks - 1) {
				png[i] = 1;
				blockSize = (outgoingByteCount - 1) % deflateSize + 1;
			}
			i++;
			// Stored-block length, little-endian, followed by its one's complement.
			png[(i++)] = ((byte) blockSize);
			png[(i++)] = ((byte) (blockSize >> 8));
			int inverted = blockSize ^ 0xFFFF;
			png[(i++)] = ((byte) inverted);
			png[(i++)] = ((byte) (inverted >> 8));
			for (int written = 0; (row < dstH) && (written < blockSize); written += rowBytes, row++) {
				// Each row starts with filter byte 0, left as allocated, which also counts toward
				// the block.
				written++;
				i++;
				// Transform bit value 2 (repeat) reads rows bottom-up; bit value 1 (flip) reads
				// each row right to left.
				int srcRow = repeat ? dstH - row - 1 : row;
				if (scale != 1024) {
					// Nearest-neighbour scaling maps each output row back to its source. Example:
					// scale 2048 reads source row 3 for output rows 6 and 7.
					srcRow = (srcRow << 10) / scale;
				}
				int startPos = srcRow * (imgW * srcBpp) + imgDataOffset;
				// Unscaled palette rows are copied byte for byte, in reverse when flipped.
				if ((alphaType == -1) && (scale == 1024)) {
					if (flip) {
						int pos = startPos + dstW - 1;
						int k = dstW;
						while (--k >= 0)
							png[(i++)] = imgData[(pos--)];
					} else {
						int pos = startPos;
						int k = dstW;
						while (--k >= 0)
							png[(i++)] = imgData[(pos++)];
					}
				} else {
					for (int k = 0; k < dstW; k++) {
						int srcX = flip ? dstW - k - 1 : k;
						if (scale != 1024) {
							srcX = (srcX << 10) / scale;
						}
						int srcPos = startPos + srcX * srcBpp;
						png[(i++)] = imgData[srcPos];
						if (alphaType != -1) {
							png[(i++)] = imgData[(++srcPos)];
							png[(i++)] = imgData[(++srcPos)];
							// RGB sources get an opaque alpha byte.
							png[(i++)] = (alphaType == 255 ? imgData[(++srcPos)] : (byte) -1);
						}
					}
				}
			}
			// Adler-32 runs over each block's bytes as they are written, filter bytes included;
			// the fast path takes the stored value instead.
			if (!simpleCopy) {
				int s1 = adler32 >>> 16;
				int s2 = adler32 & 0xFFFF;
				int adlerIndex = i - blockSize;
				int adlerEnd = blockSize + adlerIndex;
				for (; adlerIndex < adlerEnd; adlerIndex++) {
					s2 = (s2 + (png[adlerIndex] & 0xFF)) % 65521;
					s1 = (s1 + s2) % 65521;
				}
				adler32 = (s1 << 16) + s2;
			}
		}
		if (simpleCopy) {
			// The stored Adler-32 and data-chunk CRC are copied from bytes 2 to 9 of the record;
			// they match only this exact unscaled, untransformed layout.
			png[(i++)] = imgData[2];
			png[(i++)] = imgData[3];
			png[(i++)] = imgData[4];
			png[(i++)] = imgData[5];
			png[(i++)] = imgData[6];
			png[(i++)] = imgData[7];
			png[(i++)] = imgData[8];
			png[i] = imgData[9];
		} else {
			png[(i++)] = ((byte) (adler32 >> 24));
			png[(i++)] = ((byte) (adler32 >>> 16));
			png[(i++)] = ((byte) (adler32 >>> 8));
			png[(i++)] = ((byte) adler32);

			crc = crc32(png, idatStart, i - idatStart);

			png[(i++)] = ((byte) (crc >> 24));
			png[(i++)] = ((byte) (crc >>> 16));
			png[(i++)] = ((byte) (crc >>> 8));
			png[i] = ((byte) crc);
		}
		// Skips past the CRC's last byte and the zero length of the end chunk, whose type and
		// constant CRC follow.
		i += 5;

		png[(i++)] = 73;
		png[(i++)] = 69;
		png[(i++)] = 78;
		png[(i++)] = 68;

		png[(i++)] = -82;
		png[(i++)] = 66;
		png[(i++)] = 96;
		png[i] = -126;
		Image[] images = new Image[1];
		setFirstFrame(images, Image.createImage(png, 0, png.length));
		return images;
	}

	/**
	 * Adds d to the reference count of every image slot used by the set's own frames. Reused
	 * frames are skipped, so a shared table counts once. Counts never go below 0, and a null set
	 * is ignored.
	 */
	private static void adjustRefs(Object[] channel, int d) {
		if (channel != null) {
			int frame = ((int[][][][]) channel[5]).length;
			while (--frame >= 0)
				if (!isSpecial(channel, frame)) {
					int[][] levels = getLevel(channel, frame)[0];
					int index = levels.length;
					while (--index >= 0) {
						int[] entry = levels[index];
						if (entry[0] == 1) {
							int imageIndex = entry[3];
							int count;
							if ((count = imageRefCounts[imageIndex] + d) < 0) {
								count = 0;
							}
							imageRefCounts[imageIndex] = ((short) count);
						}
					}
				}
		}
	}

	/**
	 * Searches from the newest slot down. Offset -1 matches the first free slot found, whatever
	 * its type and params; any other offset also needs type and params to match.
	 */
	private static int findCache(int imagesOffset, int type, int params) {
		int index = imageCache.size();
		while (--index >= 0)
			if ((imageOffsets[index] == imagesOffset) && ((imagesOffset == -1) || ((type == (imageTypes[index] & 0xFF)) && (params == imageParams[index])))) {
				return index;
			}
		return -1;
	}

	/**
	 * Standard table-driven CRC-32 (reflected polynomial, with an all-ones start and final
	 * inversion), as the PNG chunks require.
	 */
	private static int crc32(byte[] in, int offset, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; i++) {
				int c = i;
				for (int k = 0; k < 8; k++) {
					if ((c & 0x1) != 0) {
						c = 0xEDB88320 ^ c >>> 1;
					} else
						c >>>= 1;
					crcTable[i] = c;
				}
			}
		}
		int crc = -1;
		int i_end = length + offset;
		for (int i = offset; i < i_end; i++) {
			crc = crcTable[((crc ^ in[i]) & 0xFF)] ^ crc >>> 8;
		}
		return ~crc;
	}

	private static Image[] getCachedImages(int imagesIndex) {
		return (Image[]) imageCache.elementAt(imagesIndex);
	}

	private static int getFrameLength(Object[] set, int frame) {
		return ((int[]) set[0])[frame];
	}

	private static int[][][] getLevel(Object[] set, int frame) {
		return ((int[][][][]) set[5])[frame];
	}

	// a frame that reuses the data of the frame it points to
	private static boolean isSpecial(Object[] set, int frame) {
		// Only multi-frame sheets have a map, and a map value of 255 marks a frame that has its
		// own data.
		if ((((int[][][][]) set[5]).length > 1) && (((int[]) set[2])[frame] != 255)) {
			return true;
		}
		return false;
	}

	/**
	 * With writeDef the first level becomes the shared empty entry list; otherwise it stays null
	 * until the entries are read.
	 */
	private static void fillFirst(int[][][] array, boolean writeDef) {
		if (writeDef) {
			array[0] = emptyEntries;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
