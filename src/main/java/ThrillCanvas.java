/*
 * Runs the game on a fixed 128×128 full-screen Nokia canvas and keeps nearly all game state in
 * static fields shared across its methods. Key events are tracked in a held-key queue and
 * forwarded to the midlet, soft-key labels are drawn over the midlet's own painting, and packed
 * resource files, character-table strings and tone sounds are loaded through a one-file cache. The
 * midlet drives each screen through enterState, handleCommand (which calls advanceGame to run the
 * physics in fixed 20 ms steps), drawScreen and onInput, all sharing a ctx array first filled by
 * initScreen. A run is recorded as two-bit inputs and replayed from an identical start, then
 * scores and unlocks go into 9×11 grids that saveGame writes to record store "c" and updateMenu
 * mode 4 reads back in the same order. setMidlet has to run before anything that loads resources,
 * because loading goes through the single instance's class.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the visible canvas and as the SoundListener of every Sound that createSound builds;
 * the one object lives in instance and the rest is static, so the Object[] parameters (ctx, menu,
 * item) carry per-screen data whose slot meanings are fixed where those arrays are built, for
 * example in initScreen and initPlayer.
 */
public final class ThrillCanvas extends FullCanvas implements SoundListener {
    private static GameMidlet midlet;
    private static boolean skipShowNotify;
    /**
     * Command id shown on the left soft key, or -1 for none; keyPressed ignores the left soft key
     * and paint skips that corner while it is -1. The label, image and priority fields below are
     * copies taken from resourceTable when setSoftKey places the command.
     */
    private static int leftSoftKeyId;
    private static String leftLabel;
    private static Image leftImage;
    private static int leftPriority;
    /**
     * Right-side counterpart of leftSoftKeyId, with the same -1 meaning and the same copied label,
     * image and priority.
     */
    private static int rightSoftKeyId;
    private static String rightLabel;
    private static Image rightImage;
    private static int rightPriority;
    /**
     * Registry filled by putResource: each key is a command id OR'd with a tag in the top byte, 0
     * for the text id, 1<<24 for the label string, 2<<24 for the image and 3<<24 for the priority,
     * so one id owns four distinct keys.
     */
    private static Hashtable resourceTable;
    private static Font menuFont;
    /**
     * True only while repaintNow is inside serviceRepaints; paint draws nothing at any other time.
     */
    private static boolean repainting;
    private static ThrillCanvas instance;
    /**
     * Key codes currently held, in press order; keyQueueSize is the index of the last live entry,
     * so -1 means empty and the count is keyQueueSize + 1.
     */
    private static int[] keyQueue;
    private static int keyQueueSize;
    /**
     * Menu font height plus 6 pixels, set in loadAppResources; menus and hints subtract it to stay
     * clear of the soft-key row.
     */
    private static int lineHeight;
    /**
     * Sounds built ahead of time by preloadSound, keyed by the boxed packed resource id that
     * playSound looks up.
     */
    private static Hashtable soundCache;
    /**
     * Short effect started by playSoundEffect; each new effect stops the one held here first.
     */
    private static Sound pendingSound;
    /**
     * Background track started by playMusic; stopMusic stops it and drops the reference.
     */
    private static Sound playingSound;
    /**
     * Effect switch: 0 silences playSoundEffect; setVibration sets it to 0 or 3.
     */
    private static int soundOn;
    /**
     * Music switch with the same 0 or 3 values, checked by playMusic and read by onKeyAction to
     * show the option's state.
     */
    private static int musicOn;
    private static boolean lightsOn;
    /**
     * Name of the file held in resourceData, so repeated loads of that file skip the stream; only
     * one file is cached at a time, so loading another replaces it.
     */
    private static String loadedResourceName;
    /**
     * Whole contents of the cached file: a 4-byte length slot (left zero after loading), a 4-byte
     * entry count at offset 4, then one 4-byte absolute start offset per entry from offset 8,
     * followed by the entry bytes.
     */
    private static byte[] resourceData;
    private static String[] appStrings;
    /**
     * Characters read once from entry 0 of file l0_0; every byte of a string entry is an index
     * into this table.
     */
    private static char[] charTable;
    private static String resourcePrefix;
    /**
     * Lazily built two-slot drawing context: slot 0 holds the current Graphics and slot 1 an
     * int[2] x/y offset added to background fills.
     */
    private static Object[] cachedState;
    public static int currentState;
    /**
     * Screen id set by setScreen; advanceGame, drawScreen and onInput branch on it rather than on
     * the command they receive.
     */
    private static int currentScreen;
    /**
     * Dialog menu built by startGame and refilled by showHint for in-game hints.
     */
    private static Object[] gameState;
    /**
     * While true, advanceGame only ticks the dialog so the run stays frozen, and onInput routes
     * keys to the dialog.
     */
    private static boolean dialogShown;
    /**
     * Milliseconds since showHint opened the dialog; onInput refuses to close it until this passes
     * 100, so a key still held from before cannot dismiss it at once.
     */
    private static int dialogTimer;
    private static int elapsedTime;
    /**
     * Set by the key sequence in onInput; while true, saveGame writes nothing and the 0 key can
     * unlock levels and stages on the level-select screen.
     */
    private static boolean cheatsEnabled;
    private static boolean cheatFlagA;
    private static boolean cheatFlagB;
    /**
     * Held-input bits for the current screen: 1 left (action 4), 2 right (action 6), 4 up (action
     * 2), 8 down (action 8), 16 fire or confirm, 32 back on screen 30, 64 soft command 9 waiting
     * for advanceGame. setScreen and an open dialog reset it to 0.
     */
    private static int inputFlags;
    /**
     * Per-level, per-stage records indexed [level - 1][stage - 1], the same cell as
     * [selRow][selCol]; saveGame writes them cell by cell together with bestTimes, bestCombos,
     * attempts, playCounts and unlocked.
     */
    private static int[][] bestScores;
    public static int[][] playCounts;
    private static int[][] bestTimes;
    private static int[][] bestCombos;
    private static int[][] attempts;
    /**
     * Cells opened by the end-of-run sweep in advanceGame; loading a save moves the selection to
     * the last unlocked cell in row-major order.
     */
    private static boolean[][] unlocked;
    /**
     * Holds the column picked by the most recent unlock; pathLength is reset to 0 right before
     * each write, so slot 0 is the one written.
     */
    private static int[] recentPath;
    private static int pathLength;
    public static int lastScore;
    private static int lastTime;
    public static int currentScore;
    /**
     * Scratch flag of the unlock sweep, true between finding a cell to open and moving the
     * selection onto it.
     */
    private static boolean pendingFlag;
    /**
     * Mirrors whether the last stage of the last level (stageScores[8][10]) is complete, and is
     * forced false once noSpecial is set.
     */
    private static boolean canSkip;
    private static boolean noSpecial;
    private static boolean hardMode;
    private static boolean inLevel;
    private static boolean pendingAction;
    private static boolean vibrateOption;
    private static boolean pauseRequested;
    private static boolean resumeRequested;
    /**
     * While true, up and down presses on the play screen are ignored and canHandleAction returns
     * true for action 52 without switching screens.
     */
    private static boolean locked;
    /**
     * Set by the restart-into-replay event so the next end of replay returns without recording
     * progress or saving.
     */
    private static boolean abortRequested;
    private static int selIndex;
    private static int selCol;
    public static int selRow;
    /**
     * Row hint shared with the menus; drawLevelSelect draws its arrows white when it is above 5
     * and black otherwise.
     */
    public static int cursorRow;
    private static int selRowNext;
    private static int selColNext;
    private static int hintLevel;
    private static int totalKeyTicks;
    private static int levelTicks;
    private static boolean rightPressed;
    private static boolean leftPressed;
    /**
     * Text ids of the level names, three ids repeated over nine levels; formatLevelName and the
     * stage header pick one by level row.
     */
    private static int[] levelNameIds;
    /**
     * Index of the first counted item, set by getMenuItemCount and used by updateMenu to read the
     * selection relative to it.
     */
    private static int menuStart;
    private static Object[] messageScreen;
    private static Track renderer;
    public static Object[] playState;
    /**
     * Run phase: 0 waits for the first steering key, 1 plays live and records input, 2 replays the
     * recording (4 is read the same way), 3 keeps recording a fixed left input while the finish
     * runs out.
     */
    private static int phase;
    private static int phaseTicks;
    /**
     * Replay buffer of 2250 bytes at two bits per 20 ms step, four steps per byte: 9000 steps, or
     * 180 seconds of input. Writes past the end are dropped and reads past it give left-only
     * input.
     */
    private static byte[] replayBits;
    /**
     * Cursor in 2-bit units shared by writeReplayBit and the replay reader; it is reset to 0
     * before either starts.
     */
    private static int replayBitPos;
    private static boolean steerLeft;
    private static boolean steerRight;
    private static int startX;
    private static int startY;
    /**
     * Race position index at the last three failures, newest first; onGameEvent type 0 fills it
     * with -1.
     */
    private static int[] lastPositions;
    private static boolean lapPending;
    /**
     * One byte per reward; canHandleAction action 65561 opens screen 16 if any entry is 1.
     */
    private static byte[] rewardFlags;
    public static int totalTicks;
    public static int totalDrift;
    private static int idleTicks;
    public static int bestSpeed;
    public static int bestDrift;
    public static int bestCombo;
    public static int bestAir;
    public static int bestStreak;
    public static int streak;
    public static int bestSlide;
    private static int clipW;
    private static int clipH;
    public static int trend;
    private static int bonusState;
    private static int bonusTicks;
    private static int bonusBase;
    private static int bonusAcc;
    /**
     * Level-select view: 0 none yet, 1 the level list, 2 the stage list of the current level;
     * setScreen turns 0 into 1 on entry.
     */
    private static int menuMode = 0;
    private static boolean pendingMenu;
    private static boolean tutorialMode;
    private static Object[] tutorialScreen;
    private static String labelBack;
    private static String labelEasy;
    private static String labelMedium;
    private static String labelHard;
    private static String currentLabel;
    private static int listY;
    private static int listHeight;
    private static int listCount;
    private static String levelPrefix;
    private static String rowText;
    /**
     * Nine prebuilt description panels, one per level, built in updateMenu and freed by
     * clearLabels.
     */
    private static Object[][] levelScreens;
    private static int level;
    /**
     * 1 for each level that can be opened, indexed level - 1; stageUnlocked holds per level the
     * highest stage that may be played, from 1 to 11.
     */
    private static int[] levelUnlocked;
    private static int[] stageUnlocked;
    /**
     * 1 for each completed stage at [level - 1][stage - 1]; stageScores[8][10] marks the final
     * stage of the final level and gates canSkip and the unlock sweep.
     */
    private static int[][] stageScores;
    private static int stage;
    private static boolean stageJustUnlocked;
    private static boolean selectPressed;
    private static boolean backPressed;
    private static boolean nextPressed;
    private static boolean endPending;
    private static boolean cheatTrigger;
    private static boolean stageSelectPressed;
    private static boolean wantsOpen;
    /**
     * Set by setScreen for the level-select screen so its first advanceGame tick lengthens the
     * message display time.
     */
    private static boolean pendingMessage = false;
    private static boolean refreshLevel;

    static {
        phase = 0;
        phaseTicks = 0;
        replayBits = new byte[2250];
        lastPositions = new int[3];
        lapPending = false;
        rewardFlags = new byte[11];
        bonusState = 0;
        bonusTicks = 0;
        bonusBase = 0;
        bonusAcc = 0;
        dialogShown = false;
        cheatsEnabled = false;
        cheatFlagA = false;
        cheatFlagB = false;
        Font.getFont(0, 0, 8);
        // Nine levels by eleven stages; the loops over these grids use the literal bounds 9 and
        // 11.
        bestScores = new int[9][11];
        playCounts = new int[9][11];
        bestTimes = new int[9][11];
        bestCombos = new int[9][11];
        attempts = new int[9][11];
        unlocked = new boolean[9][11];
        recentPath = new int[2];
        lastTime = 0;
        canSkip = false;
        noSpecial = false;
        hardMode = false;
        inLevel = false;
        pendingAction = false;
        // Starts true; initNewGame and a loaded save both overwrite it.
        vibrateOption = true;
        pauseRequested = false;
        resumeRequested = false;
        locked = false;
        abortRequested = false;
        selIndex = 0;
        int[] iArr = new int[]{-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
        totalKeyTicks = 0;
        levelTicks = 0;
        rightPressed = false;
        leftPressed = false;
        int[] iArr1 = new int[]{-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
        int[] iArr2 = new int[]{-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
        levelNameIds = new int[]{24, 25, 26, 24, 25, 26, 24, 25, 26};
        lightsOn = true;
        char[] cArr = new char[]{'#', '\u2212', '-'};
        resourcePrefix = "";
        int[] iArr3 = new int[]{327681, 327682, 327683, 327684, 327685};
    }

    /**
     * Each construction resets the held-key queue to five empty slots, -1 marking it empty.
     */
    public ThrillCanvas() {
        keyQueue = new int[5];
        keyQueueSize = -1;
    }

    /**
     * Stops the music sound but, unlike stopMusic, keeps the reference, which setVibration later
     * resumes; device errors on stop are ignored.
     */
    public static void stopSound() {
        if (playingSound != null) {
            try {
                playingSound.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates and caches a sound for a packed id before first use; -1 means no sound. A failed
     * load leaves nothing cached, so playSound tries again on demand.
     */
    private static void preloadSound(int resId) {
        if (resId != -1) {
            try {
                Sound s = createSound(resId);
                soundCache.put(new Integer(resId), s);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removes every queued copy of the released key by sliding later entries down over them.
     * Example: queue [A, B, A] with size index 2 and A released gives shift 2, leaves [B] and size
     * index 0. Soft keys (codes -6 and -7) send no release to the midlet, since keyPressed reports
     * them only as commands.
     */
    protected final void keyReleased(int keyCode) {
        int shift = 0;
        for (int i = 0; i <= keyQueueSize; i++) {
            if (keyQueue[i] == keyCode) {
                shift++;
            } else {
                keyQueue[i - shift] = keyQueue[i];
            }
        }
        keyQueueSize -= shift;
        if (keyCode != -6 && keyCode != -7) {
            midlet.handleKey(keyCode, 1);
        }
    }

    /**
     * Any failure while pausing is swallowed so the system callback for hiding the canvas always
     * returns.
     */
    protected final void hideNotify() {
        try {
            midlet.pauseApp();
        } catch (Throwable th) {
        }
    }

    /**
     * Splits a packed id: the high 16 bits name file "r" plus that number and the low 16 bits
     * choose the entry. Example: 0x00030002 reads entry 2 of file r3. -1 returns null without
     * touching the cache.
     */
    public static byte[] loadRecord(int packed) {
        byte[] out = null;
        if (packed != -1) {
            int entry = packed & 65535;
            loadResource("r" + (packed >>> 16));
            out = readResourceEntry(entry);
        }
        return out;
    }

    /**
     * Repeats go out as mode 2, while soft keys are reported only on press.
     */
    protected final void keyRepeated(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            midlet.handleKey(keyCode, 2);
        }
    }

    /**
     * Loads one file into resourceData and remembers its name so later requests for it return at
     * once. The first four bytes give the total length counted from the start of the file, so
     * reading resumes at offset 4 until that length is filled. The name is cleared before loading,
     * so after a failure no stale name claims the buffer. Returns false when the resource is
     * missing or reading throws.
     */
    private static boolean loadResource(String filename) {
        boolean loaded = false;
        if (filename.equals(loadedResourceName)) {
            loaded = true;
        } else {
            loadedResourceName = null;
            resourceData = null;
            try {
                resourceData = new byte[4];
                // resourcePrefix is put in front of every file name; it stays empty unless
                // loadAppResources sets it.
                InputStream resourceAsStream = instance.getClass().getResourceAsStream(resourcePrefix + filename);
                if (resourceAsStream != null) {
                    resourceAsStream.read(resourceData, 0, 4);
                    int length = readInt(0);
                    int offset = 4;
                    resourceData = new byte[length];
                    while (offset < length) {
                        offset += resourceAsStream.read(resourceData, offset, length - offset);
                    }
                    resourceAsStream.close();
                    loadedResourceName = filename;
                    loaded = true;
                }
            } catch (Exception e) {
            }
        }
        return loaded;
    }

    /**
     * Returns the priority putResource stored under tag 3<<24; the id must have been registered,
     * since a missing entry cannot be unboxed.
     */
    public static int getResourceInt(int id) {
        return ((Integer) resourceTable.get(new Integer(50331648 | id))).intValue();
    }

    public static void stopPendingSound() {
        stopSoundObject(pendingSound);
        pendingSound = null;
    }

    /**
     * Raising the flag first makes the showNotify that setCurrent triggers skip its call to
     * startApp.
     */
    public static void show(boolean flag) {
        skipShowNotify = true;
        ThrillCanvas canvas = instance;
        Display.getDisplay(GameMidlet.instance).setCurrent(canvas);
    }

    /**
     * Creates the single canvas on first use and records the midlet; must run before
     * loadAppResources and any resource load, which all go through instance.getClass().
     */
    public static void setMidlet(GameMidlet m) {
        if (instance == null) {
            instance = new ThrillCanvas();
        }
        midlet = m;
    }

    /**
     * Fills up to 25 application strings, first from file p as (one-based key byte, UTF string)
     * pairs read until end of file, then from application properties DCHOC-1 to DCHOC-25, which
     * win where present. It then resets the soft keys and builds the command registry, menu font
     * and sound cache, so it must run before setSoftKey, putResource or playSound.
     */
    public static void loadAppResources() {
        appStrings = new String[25];
        if (!"null".equals("null")) {
            resourcePrefix = "null";
        }
        try {
            Class clazz = instance.getClass();
            InputStream props = clazz.getResourceAsStream(resourcePrefix + "p");
            if (props != null) {
                DataInputStream dis = new DataInputStream(props);
                try {
                    while (true) {
                        byte key = dis.readByte();
                        // A key outside 1 to 25 throws and ends the read through the outer catch;
                        // strings read before it are kept.
                        appStrings[key - 1] = dis.readUTF();
                    }
                } catch (EOFException e) {
                    dis.close();
                }
            }
        } catch (Exception e2) {
        }
        for (int i = 1; i <= 25; i++) {
            String prop = GameMidlet.instance.getAppProperty("DCHOC-" + i);
            if (prop != null) {
                appStrings[i - 1] = prop;
            }
        }
        String[] names = new String[]{getString(2)};
        resourceTable = new Hashtable();
        leftSoftKeyId = -1;
        rightSoftKeyId = -1;
        // Bold small monospace font (face 32, style 1, size 8) used for the soft-key labels and
        // the line height.
        menuFont = Font.getFont(32, 1, 8);
        lineHeight = menuFont.getHeight() + 2 + 2 + 2;
        soundCache = new Hashtable();
    }

    /**
     * Builds a Sound from the record's bytes with format type 1 and registers the canvas as its
     * listener.
     */
    private static Sound createSound(int id) {
        Sound sound = new Sound(loadRecord(id), 1);
        sound.setSoundListener(instance);
        return sound;
    }

    /**
     * Records the key as held, growing the queue by one slot when it is full, then reports it: the
     * left and right soft keys (-6 and -7) become the command ids placed by setSoftKey with mode
     * 3, and other keys go out as presses with mode 0. A soft key with no command is only queued.
     */
    protected final void keyPressed(int keyCode) {
        // flushKeys acts only for action 0, so this call keeps the held keys.
        flushKeys(3);
        keyQueueSize++;
        if (keyQueueSize >= keyQueue.length) {
            int[] oldQueue = keyQueue;
            keyQueue = new int[oldQueue.length + 1];
            System.arraycopy(oldQueue, 0, keyQueue, 0, oldQueue.length);
        }
        keyQueue[keyQueueSize] = keyCode;
        if (keyCode == -6) {
            if (leftSoftKeyId != -1) {
                midlet.handleKey(leftSoftKeyId, 3);
            }
        } else if (keyCode == -7) {
            if (rightSoftKeyId != -1) {
                midlet.handleKey(rightSoftKeyId, 3);
            }
        } else {
            midlet.handleKey(keyCode, 0);
        }
    }

    /**
     * Substitutes arguments into a localized template: with one argument the token is %U,
     * otherwise %0U, %1U and so on. Only the first occurrence of each token is replaced. Example:
     * "Stage %U" with {"1"} gives "Stage 1". A null array is caught and the input comes back
     * unchanged.
     */
    public static String replaceArgs(String input, String[] args) {
        try {
            if (args.length == 1) {
                input = replaceToken(input, "%U", args[0]);
            } else {
                for (int i = 0; i < args.length; i++) {
                    input = replaceToken(input, "%" + i + "U", args[i]);
                }
            }
        } catch (Exception e) {
        }
        return input;
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    /**
     * Decodes a localized string: -1 gives null and -2 an empty string. Otherwise the high 16 bits
     * pick file l0_<n> and the low 16 bits the entry, whose bytes index charTable. Example:
     * 0x00010005 decodes entry 5 of l0_1. Any failure returns null.
     */
    public static String getString(int packed) {
        String result = null;
        if (packed == -1) {
            return null;
        } else if (packed == -2) {
            return "";
        } else {
            try {
                // The table is read once from entry 0 of l0_0, after two leading bytes, as a UTF
                // string. Loading it replaces the cached file, so the next file is read from the
                // stream again.
                if (charTable == null) {
                    loadResource("l" + 0 + "_" + 0);
                    byte[] data = readResourceEntry(0);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    dis.readByte();
                    dis.readByte();
                    String table = dis.readUTF();
                    dis.close();
                    charTable = table.toCharArray();
                }
                int idx = packed & 65535;
                int pos = packed >>> 16;
                // Shares the one-file cache with loadRecord, so alternating between string files
                // and record files rereads them each time.
                loadResource("l" + 0 + "_" + pos);
                byte[] data = readResourceEntry(idx);
                StringBuffer sb = new StringBuffer(data.length);
                for (int i = 0; i < data.length; i++) {
                    sb.append(charTable[data[i] & 255]);
                }
                result = sb.toString();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Takes the preloaded sound for the id or builds a new one, sets gain 40 and plays it with the
     * given loop count. Returns null if building failed; later errors are ignored and the built
     * sound is still returned.
     */
    private static Sound playSound(int packed, int loopCount) {
        Sound sound = null;
        try {
            sound = (Sound) soundCache.get(new Integer(packed));
            if (sound == null) {
                sound = createSound(packed);
            }
            sound.setGain(40);
            if (loopCount == 0) {
                loopCount = 0;
            }
            sound.play(loopCount);
        } catch (Exception e) {
        }
        return sound;
    }

    /**
     * Plays a one-shot effect when effects are on, stopping the previously held effect first.
     */
    public static void playSoundEffect(int resId) {
        if (soundOn != 0 && resId != -1) {
            stopPendingSound();
            pendingSound = playSound(resId, 1);
        }
    }

    /**
     * Places command keyId on a soft key using the data putResource registered. Position 1 forces
     * the left side and any value other than 0 or 1 forces the right. With position 0 the priority
     * decides: 0 or 1 prefer the left, higher values prefer the right, and a collision either
     * evicts the occupant or yields. On eviction clearSoftKeys empties both sides first, then a
     * recursive call puts the evicted key on the opposite side.
     */
    public static void setSoftKey(int keyId, int position) {
        String label = (String) resourceTable.get(new Integer(16777216 | keyId));
        Image image = (Image) resourceTable.get(new Integer(33554432 | keyId));
        int priority = ((Integer) resourceTable.get(new Integer(50331648 | keyId))).intValue();
        boolean placeLeft = true;
        int evict = -1;
        // Example for position 0: the left holds priority 1 and the new key has priority 0; since
        // 0 < 1 the old key is evicted, moved right with position 3, and the new key takes the
        // left.
        if (position == 0) {
            // Priorities above 1 take an empty right side or push out a right key with a lower
            // priority; otherwise placeLeft stays true and the left slot is overwritten.
            if (priority != 0 && priority != 1) {
                if (rightSoftKeyId == -1) {
                    placeLeft = false;
                } else if (priority > rightPriority) {
                    evict = rightSoftKeyId;
                    placeLeft = false;
                }
            } else if (leftSoftKeyId != -1) {
                if (priority < leftPriority) {
                    evict = leftSoftKeyId;
                } else {
                    placeLeft = false;
                }
            }
            if (evict != -1) {
                clearSoftKeys();
                if (placeLeft) {
                    setSoftKey(evict, 3);
                } else {
                    setSoftKey(evict, 1);
                }
            }
        } else if (position != 1) {
            placeLeft = false;
        }
        if (placeLeft) {
            leftSoftKeyId = keyId;
            leftImage = image;
            leftLabel = label;
            leftPriority = priority;
        } else {
            rightSoftKeyId = keyId;
            rightImage = image;
            rightLabel = label;
            rightPriority = priority;
        }
    }

    /**
     * Stops a sound if there is one, ignoring device errors.
     */
    private static void stopSoundObject(Sound sound) {
        if (sound != null) {
            try {
                sound.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the music and drops the reference, so a later setVibration has nothing to resume.
     */
    public static void stopMusic() {
        stopSoundObject(playingSound);
        playingSound = null;
    }

    /**
     * Action 0 reports a release for every held key and then empties the queue; other actions do
     * nothing.
     */
    public static void flushKeys(int action) {
        if (action == 0) {
            for (int i = 0; i <= keyQueueSize; i++) {
                midlet.handleKey(keyQueue[i], 1);
            }
            keyQueueSize = -1;
        }
    }

    /**
     * Finds the entry bounds the same way readResourceEntry does, but passes the offset and length
     * in the cached file buffer to GameMidlet.openStream instead of copying the entry here.
     */
    public static Object[] loadObjects(int packed) {
        Object[] objects = null;
        if (packed != -1) {
            loadResource("r" + (packed >>> 16));
            int totalLen = resourceData.length;
            int count = readInt(4);
            int entry = packed & 65535;
            int start = readInt(8 + (entry << 2));
            int len;
            if (entry == count - 1) {
                len = totalLen - start;
            } else {
                len = readInt(8 + (entry << 2) + 4) - start;
            }
            objects = GameMidlet.openStream(resourceData, start, len);
        }
        return objects;
    }

    /**
     * Priorities are left as they were, but they are ignored while both ids are -1.
     */
    public static void clearSoftKeys() {
        leftSoftKeyId = -1;
        leftImage = null;
        leftLabel = null;
        rightSoftKeyId = -1;
        rightImage = null;
        rightLabel = null;
    }

    /**
     * Wraps a copied record in a data stream; -1 gives null.
     */
    public static DataInputStream openStream(int packed) {
        if (packed != -1) {
            return new DataInputStream(new ByteArrayInputStream(loadRecord(packed)));
        }
        return null;
    }

    /**
     * Starts a track when music is on, stopping the previous one; mode is passed through unchanged
     * as the loop count.
     */
    private static void playMusic(int resId, int mode) {
        if (musicOn != 0 && resId != -1) {
            stopMusic();
            playingSound = playSound(resId, mode);
        }
    }

    /**
     * Big-endian 32-bit read from the cached file buffer.
     */
    private static int readInt(int offset) {
        return ((resourceData[offset] & 255) << 24) | ((resourceData[offset + 1] & 255) << 16) | ((resourceData[offset + 2] & 255) << 8) | (resourceData[offset + 3] & 255);
    }

    /**
     * Maps a key to a keypad-digit action code: digits, * and # come back as their character codes
     * (48 to 57, 42, 35). Other keys go through getGameAction, and FIRE, UP, DOWN, LEFT and RIGHT
     * become '5', '2', '8', '4' and '6' (53, 50, 56, 52, 54). Example: the right arrow gives game
     * action 5, which returns 54. Other game actions, code -11111 and failures give 0.
     */
    public static int keyToAction(int keyCode) {
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35) {
            return keyCode;
        }
        int gameAction = 0;
        try {
            if (keyCode != -11111) {
                gameAction = instance.getGameAction(keyCode);
            }
        } catch (Exception e) {
        }
        if (gameAction != 0) {
            int action = 0;
            if (gameAction == 8) {
                action = 53;
            } else if (gameAction == 1) {
                action = 50;
            } else if (gameAction == 6) {
                action = 56;
            } else if (gameAction == 2) {
                action = 52;
            } else if (gameAction == 5) {
                action = 54;
            }
            return action;
        }
        return 0;
    }

    /**
     * Paints synchronously; paint works only while repainting is true, so repaints requested
     * outside this call draw nothing.
     */
    public static void repaintNow() {
        repainting = true;
        instance.repaint();
        instance.serviceRepaints();
        repainting = false;
    }

    public final void soundStateChanged(Sound sound, int state) {
    }

    /**
     * Turns device light 0 on at level 100 when lights are enabled.
     */
    public static void flashLights() {
        if (lightsOn) {
            DeviceControl.setLights(0, 100);
        }
    }

    /**
     * Reads record 1 of an existing store; a missing store or any error gives null. saveGame
     * deletes and recreates the store before adding its one record, so that record has id 1.
     */
    private static byte[] readRecordStore(String name) {
        byte[] result = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            result = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Registers a command: its text id, its decoded label, an optional image and its priority,
     * each under its own tag. The id has to stay below 1<<24, or it would collide with the tag
     * bits.
     */
    public static void putResource(int id, int textId, Image image, int priority) {
        resourceTable.put(new Integer(0 | id), new Integer(textId));
        resourceTable.put(new Integer(16777216 | id), getString(textId));
        if (image != null) {
            resourceTable.put(new Integer(33554432 | id), image);
        }
        resourceTable.put(new Integer(50331648 | id), new Integer(priority));
    }

    /**
     * Copies entry index out of the cached file. Each entry runs from its start offset to the next
     * entry's start, and the last one to the end of the file. Example: count 3, offsets {20, 30,
     * 45} and length 60: entry 1 is 15 bytes from 30 and entry 2 is 15 bytes from 45.
     */
    private static byte[] readResourceEntry(int index) {
        int totalLen = resourceData.length;
        int count = readInt(4);
        int start = readInt(8 + (index << 2));
        int size;
        if (index == count - 1) {
            size = totalLen - start;
        } else {
            size = readInt(8 + (index << 2) + 4) - start;
        }
        byte[] entry = new byte[size];
        System.arraycopy(resourceData, start, entry, 0, size);
        return entry;
    }

    /**
     * Lets the midlet draw the frame, then overlays the soft-key labels in the bottom corners of
     * the 128×128 screen. An image is drawn top-left anchored (20) with its bottom at y 126; a
     * text label is drawn in black at four one-pixel offsets and then in white over them, giving
     * outlined text anchored bottom-left (36) or bottom-right (40).
     */
    public final void paint(Graphics g) {
        if (repainting) {
            midlet.paint(g);
            Graphics canvasGraphics = g;
            g.setClip(0, 0, 128, 128);
            canvasGraphics.setFont(menuFont);
            if (leftSoftKeyId != -1) {
                if (leftImage != null) {
                    canvasGraphics.drawImage(leftImage, 2, 126 - leftImage.getHeight(), 20);
                } else {
                    canvasGraphics.setColor(0);
                    canvasGraphics.drawString(leftLabel, 2, 125, 36);
                    canvasGraphics.drawString(leftLabel, 3, 124, 36);
                    canvasGraphics.drawString(leftLabel, 4, 125, 36);
                    canvasGraphics.drawString(leftLabel, 3, 126, 36);
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawString(leftLabel, 3, 125, 36);
                }
            }
            if (rightSoftKeyId != -1) {
                if (rightImage != null) {
                    canvasGraphics.drawImage(rightImage, 126 - rightImage.getWidth(), 126 - rightImage.getHeight(), 20);
                    // Returning here ends the method early only in form, since the right key is
                    // the last thing drawn.
                    return;
                }
                canvasGraphics.setColor(0);
                canvasGraphics.drawString(rightLabel, 125, 125, 40);
                canvasGraphics.drawString(rightLabel, 126, 124, 40);
                canvasGraphics.drawString(rightLabel, 127, 125, 40);
                canvasGraphics.drawString(rightLabel, 126, 126, 40);
                canvasGraphics.setColor(16777215);
                canvasGraphics.drawString(rightLabel, 126, 125, 40);
            }
        }
    }

    /**
     * Decodes an image from a record's bytes; -1 gives null.
     */
    public static Image loadImage(int resId) {
        Image image = null;
        if (resId != -1) {
            byte[] data;
            image = Image.createImage(data = loadRecord(resId), 0, data.length);
        }
        return image;
    }

    /**
     * Replaces only the first occurrence of from; returns s unchanged when it is absent.
     */
    private static String replaceToken(String s, String from, String to) {
        int pos = s.indexOf(from);
        if (pos >= 0) {
            return s.substring(0, pos) + to + s.substring(pos + from.length());
        }
        return s;
    }

    /**
     * Returns the left soft-key command id only.
     */
    public static int getSoftKeyId() {
        return leftSoftKeyId;
    }

    /**
     * Skips one startApp after show() raised the flag, and otherwise resumes the midlet; failures
     * are swallowed.
     */
    protected final void showNotify() {
        try {
            if (skipShowNotify) {
                skipShowNotify = false;
            } else {
                midlet.startApp();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Creates the shared drawing context once and returns that same array afterwards; its offset
     * starts at 0, 0.
     */
    public static Object[] getCachedState() {
        if (cachedState == null) {
            Object[] state = new Object[2];
            state[1] = new int[2];
            cachedState = state;
        }
        return cachedState;
    }

    /**
     * Sets up the shared ctx: slot 4 holds {countdown in ms, current music id, progress-bar
     * height}, slot 5 {pending cancel, menu seen}, slot 0 the cheat-sequence state and slot 1 a
     * font context. The countdown starts at 3000 and the music id at -1, so the first enterState
     * with a track always starts it.
     */
    public static void initScreen(Object[] ctx) {
        int[] iArr = new int[3];
        ctx[4] = iArr;
        ctx[5] = new boolean[2];
        iArr[0] = 3000;
        iArr[1] = -1;
        preloadSound(327681);
        preloadSound(-1);
        // Cheat state: [0] the eight action codes to match, [1] a ring buffer of recent actions
        // created on first use, [2] the count of actions seen, [3] whether the cheat has fired.
        Object[] state = new Object[4];
        state[2] = new int[1];
        state[3] = new boolean[1];
        ((boolean[]) state[3])[0] = false;
        int[] ids = new int[8];
        state[0] = ids;
        ids[0] = 50;
        ids[1] = 52;
        ids[2] = 52;
        ids[3] = 51;
        ids[4] = 55;
        ids[5] = 56;
        ids[6] = 52;
        ids[7] = 56;
        ctx[0] = state;
        // A failing font setup leaves slot 1 empty rather than stopping the rest of the setup.
        try {
            Object[] fontCtx = new Object[3];
            GameMidlet.initFont(fontCtx, Font.getFont(32, 0, 8), 0, -1);
            ctx[1] = fontCtx;
        } catch (Exception e) {
        }
        ((int[]) ctx[4])[1] = -1;
    }

    /**
     * Marks a cancel so the next handleCommand for command 26 returns 13 at once, and forgets the
     * current music so the next enterState restarts it. The next handleCommand call clears the
     * flag whatever its command.
     */
    public static final void setPendingCancel(Object[] ctx) {
        ((boolean[]) ctx[5])[0] = true;
        ((int[]) ctx[4])[1] = -1;
    }

    /**
     * Advances one frame of the current command and says what comes next: -1 stays, -2 and -3
     * leave, other values name the next state. Commands 19 and 20 count ctx[4][0] down by the
     * elapsed time, and 19 also animates ctx[3]. Example: from 3000 with 50 ms frames the counter
     * is 0 after 60 frames and -50 on the 61st, which returns -2.
     */
    public static final int handleCommand(Object[] ctx, int cmd, int delta) {
        if (((boolean[]) ctx[5])[0]) {
            ((boolean[]) ctx[5])[0] = false;
            if (cmd == 26) {
                return 13;
            }
        }
        switch (cmd) {
            case 19:
                int[] iArr = (int[]) ctx[4];
                iArr[0] = iArr[0] - delta;
                if (((int[]) ctx[4])[0] < 0) {
                    return -2;
                }
                GameMidlet.advance((Object[]) ctx[3], delta);
                return -1;
            case 20:
                int[] iArr2 = (int[]) ctx[4];
                iArr2[0] = iArr2[0] - delta;
                if (((int[]) ctx[4])[0] < 0) {
                    return -2;
                }
                return -1;
            case 23:
            case 24:
            case 25:
            case 27:
            case 28:
            case 65542:
                if (advanceGame(delta) == 2) {
                    return -2;
                }
                return -1;
            // For the play screen, advanceGame's 1 (command 9), 4 (failed attempt) and 2 (run
            // over) become states 13, 16 and 15.
            case 26:
                int e2 = advanceGame(delta);
                if (e2 == 1) {
                    return 13;
                }
                if (e2 == 4) {
                    return 16;
                }
                if (e2 == 2) {
                    return 15;
                }
                return -1;
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 65543:
            case 65544:
            case 65551:
                return advanceGame(delta);
            // A 2 from the screen-30 tick leaves with -2 after clearing wantsOpen; 3 becomes -3.
            case 30:
                int e3 = advanceGame(delta);
                if (e3 == 2) {
                    wantsOpen = false;
                    return -2;
                } else if (e3 == 3) {
                    return -3;
                } else {
                    return -1;
                }
            default:
                return -1;
        }
    }

    /**
     * Draws the frame for a command: the countdown screens clear to white and draw their animation
     * at the centre, screen 20 centres wrapped text, and game commands draw by currentScreen, with
     * the hint dialog over the top when it is open.
     */
    public static final void drawScreen(Object[] ctx, int cmd, Graphics g) {
        Object[] cached = getCachedState();
        cached[0] = g;
        switch (cmd) {
            // The white fill is shifted by the offset stored in the cached context before the
            // animation is drawn at the screen centre.
            case 19:
            case 23:
            case 24:
            case 25:
            case 27:
            case 28:
                ((Graphics) cached[0]).setColor(16777215);
                ((Graphics) cached[0]).fillRect(0 + ((int[]) cached[1])[0], 0 + ((int[]) cached[1])[1], 128, 128);
                GameMidlet.paintFrame((Object[]) ctx[3], 64, 64);
                return;
            case 20:
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 128);
                // Lines are stacked from (128 - n·lh) / 2 with lh + 1 pixels between tops,
                // anchored top-centre (17). Example: three lines of height 12 start at y 46, then
                // 59 and 72.
                int lh = GameMidlet.lineHeight(DCThrillNY.selectedStyle);
                for (int i = 0; i < ((String[]) ctx[2]).length; i++) {
                    GameMidlet.drawText(DCThrillNY.selectedStyle, g, ((String[]) ctx[2])[i], 64, ((128 - (((String[]) ctx[2]).length * lh)) >> 1) + (i * (lh + 1)), 17);
                }
                return;
            case 26:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 65542:
            case 65543:
            case 65544:
            case 65551:
                switch (currentScreen) {
                    case 26:
                        drawPlayfield(g);
                        if (inLevel && !locked) {
                            // Counts the run score up over 5000 ms of the level timer. Example:
                            // lastScore 800 at 2500 ms shows 400. levelTicks is clamped to 5000
                            // once past it, so the product stays bounded.
                            int scoreDraw = (levelTicks * lastScore) / 5000;
                            if (scoreDraw > lastScore) {
                                scoreDraw = lastScore;
                            }
                            if (levelTicks > 5000) {
                                levelTicks = 5000;
                            }
                            String num = "" + scoreDraw;
                            // Centred on the width of four zeros, so the left edge stays put as
                            // digits appear.
                            int x = (128 - GameMidlet.textWidth(DCThrillNY.selectedStyle, "0000")) >> 1;
                            GameMidlet.drawText(DCThrillNY.selectedStyle, g, num, x, 32, 20);
                        }
                        break;
                    case 29:
                        drawLevelSelect(g);
                        break;
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 65544:
                    case 65551:
                        GameMidlet.paintScreen(g);
                        break;
                    case 65542:
                        drawPlayfield(g);
                        break;
                    default:
                        break;
                }
                // The dialog is painted last so it covers the screen beneath.
                if (dialogShown) {
                    GameMidlet.paintMenu(gameState, g);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Prepares a state: state 20 builds the game dialog, the renderer and the wrapped intro text
     * with a 5000 ms countdown, and game screens go through setScreen. Then it picks music: most
     * listed states use one track, state 26 has none, and unlisted states have none. The track
     * only restarts when it differs from the id recorded in ctx[4][1], so moving between states
     * that share it keeps it playing.
     */
    public static final void enterState(Object[] ctx, int arg, int state, Object[] data) {
        switch (state) {
            case 20:
                startGame();
                renderer = new Track();
                ctx[2] = GameMidlet.wrapText(getString(3), DCThrillNY.selectedStyle, 124);
                ((int[]) ctx[4])[0] = 5000;
                break;
            case 26:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 65542:
            case 65543:
            case 65544:
            case 65551:
                setScreen(arg, state);
                break;
            default:
                break;
        }
        int music = -1;
        switch (state) {
            case 0:
            case 1:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 29:
            case 31:
            case 37:
            case 65536:
            case 65537:
            case 65539:
            case 65540:
            case 65541:
            case 65543:
            case 65544:
            case 65545:
            case 65546:
            case 65547:
            case 65548:
            case 65549:
            case 65550:
                music = 327681;
                break;
            case 10:
            case 12:
            case 13:
            case 26:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 65542:
                music = -1;
                if (state != 26) {
                    music = 327681;
                }
                break;
            default:
                break;
        }
        // -1 stops the music, and the recorded id becomes -1 as well.
        if (music == -1) {
            stopMusic();
        } else if (music != ((int[]) ctx[4])[1]) {
            playMusic(music, 0);
        }
        ((int[]) ctx[4])[1] = music;
        ctx[6] = data;
        currentState = state;
    }

    /**
     * Routes one input event. value is 0 for a press, 1 for a release, 2 for a repeat and 3 for a
     * soft-key command, where code is the command id instead of a key code. confirm is true for a
     * fire press or for a command whose registered priority is 0; the priority lookup is reached
     * only for value 3, because && stops it for other values.
     */
    public static final void onInput(Object[] ctx, int mode, int code, int value) {
        int action = keyToAction(code);
        boolean confirm = value == 0 && action == 53 || value == 3 && getResourceInt(code) == 0;
        switch (mode) {
            case 0:
            case 65536:
                // Cheat detection runs only on menus 0 and 65536, and only when application string
                // 16 is present.
                Object[] cheat = (Object[]) ctx[0];
                if (value == 0 && appStrings[15] != null) {
                    if (cheat[1] == null) {
                        cheat[1] = new int[((int[]) cheat[0]).length];
                    }
                    ((int[]) cheat[1])[((int[]) cheat[2])[0] % ((int[]) cheat[0]).length] = action;
                    // The action was just written into the ring buffer at the running count modulo
                    // 8.
                    boolean changed = false;
                    // Compares the buffer from its oldest entry, at (count + 1 + i) mod 8, with
                    // target i; changed turns true at the first mismatch. Example: at the eighth
                    // press the count is 7, so the oldest entry is slot 0 and a full match enables
                    // cheats.
                    for (int i = 0; i < ((int[]) cheat[0]).length && !changed; i++) {
                        if (((int[]) cheat[1])[(((int[]) cheat[2])[0] + i + 1) % ((int[]) cheat[0]).length] != ((int[]) cheat[0])[i]) {
                            changed = true;
                        }
                    }
                    if (!changed) {
                        // Fires once per ctx; later matches change nothing.
                        if (!((boolean[]) cheat[3])[0]) {
                            cheatsEnabled = true;
                            ((boolean[]) cheat[3])[0] = true;
                            System.out.println("smCheatEnabled: " + ((boolean[]) cheat[3])[0]);
                            System.out.println("Cheats enabled");
                        }
                    }
                    int[] iArr = (int[]) cheat[2];
                    iArr[0] = iArr[0] + 1;
                }
                break;
            case 5:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 65542:
            case 65543:
            case 65544:
            case 65551:
                // With a dialog open, game input is dropped; after 100 ms it closes on soft
                // command 1 or fire, and other keys go to the dialog menu.
                if (dialogShown) {
                    inputFlags = 0;
                    if (dialogTimer > 100 && ((value == 3 && code == 1) || (value == 0 && keyToAction(code) == 53))) {
                        dialogShown = false;
                        updateGameSoftKeys();
                        return;
                    }
                    GameMidlet.handleInput(gameState, code, value);
                    return;
                }
                switch (currentScreen) {
                    case 26:
                        // Presses set the held bits and releases clear them; up and down are
                        // ignored while locked, so their bits can neither be set nor cleared then.
                        if (value == 0) {
                            switch (keyToAction(code)) {
                                case 50:
                                    if (!locked) {
                                        inputFlags |= 4;
                                    }
                                    break;
                                case 52:
                                    inputFlags |= 1;
                                    break;
                                case 53:
                                    inputFlags |= 16;
                                    break;
                                case 54:
                                    inputFlags |= 2;
                                    break;
                                case 56:
                                    if (!locked) {
                                        inputFlags |= 8;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Fire during the replay asks advanceGame to end it and lifts the
                            // lock.
                            if ((inputFlags & 16) != 0 && inLevel) {
                                pendingAction = true;
                                locked = false;
                            }
                        }
                        if (value == 1) {
                            switch (keyToAction(code)) {
                                case 50:
                                    if (!locked) {
                                        inputFlags &= -5;
                                    }
                                    break;
                                case 52:
                                    inputFlags &= -2;
                                    break;
                                case 53:
                                    inputFlags &= -17;
                                    break;
                                case 54:
                                    inputFlags &= -3;
                                    break;
                                case 56:
                                    if (!locked) {
                                        inputFlags &= -9;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (value == 3) {
                            // Command 9 is latched in bit 64 and consumed by advanceGame, which
                            // then returns 1.
                            if (code == 9) {
                                inputFlags |= 64;
                                return;
                            }
                            // Command 14 during the replay ends it like fire.
                            if (code == 14) {
                                if (inLevel) {
                                    pendingAction = true;
                                    locked = false;
                                    return;
                                }
                                if (Track.isFinished(playState)) {
                                    return;
                                }
                            }
                        }
                        break;
                    // Level select: commands only raise flags that the next advanceGame tick acts
                    // on, so selection changes happen in the update rather than in this call.
                    case 29: {
                        if (value == 3) {
                            if (code == 0) {
                                selectPressed = true;
                                return;
                            }
                            if (code == 5) {
                                backPressed = true;
                                return;
                            }
                            if (code == 1) {
                                nextPressed = true;
                                return;
                            }
                        } else if (value == 0) {
                            // In the tutorial, keys go to the tutorial panel and fire with a left
                            // soft key shown moves on.
                            if (tutorialMode) {
                                GameMidlet.handleInput(tutorialScreen, code, value);
                                if (action == 53 && leftSoftKeyId != -1) {
                                    nextPressed = true;
                                    return;
                                }
                            } else if (menuMode == 1) {
                                if (action == 53 && leftSoftKeyId != -1) {
                                    selectPressed = true;
                                    return;
                                }
                                if (action != 50 && action != 56) {
                                    if (cheatsEnabled && code == 48) {
                                        cheatTrigger = true;
                                        return;
                                    }
                                } else if (action == 50) {
                                    if (level > 1) {
                                        level--;
                                        refreshMenu();
                                        refreshLevel = true;
                                        return;
                                    }
                                } else if (action == 56 && level < 9) {
                                    level++;
                                    refreshMenu();
                                    refreshLevel = true;
                                    return;
                                }
                            } else if (menuMode == 2) {
                                if (action == 53 && leftSoftKeyId != -1) {
                                    selectPressed = true;
                                    return;
                                }
                                if (action != 50 && action != 56) {
                                    if (cheatsEnabled && code == 48) {
                                        stageSelectPressed = true;
                                    }
                                } else if (action == 50) {
                                    if (stage > 1) {
                                        stage--;
                                        refreshMenu();
                                        refreshLevel = true;
                                        return;
                                    }
                                } else if (action == 56 && stage < 11) {
                                    stage++;
                                    refreshMenu();
                                    refreshLevel = true;
                                    return;
                                }
                            }
                        }
                        return;
                    }
                    case 30: {
                        // A confirm on screen 30 counts only when hintLevel is 0 or below.
                        if (((value == 0 && action == 53) || (value == 3 && (code == 1 || code == 0))) && 0 >= hintLevel) {
                            inputFlags |= 16;
                            return;
                        }
                        if (value == 3 && code == 5) {
                            inputFlags |= 32;
                        }
                        break;
                    }
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 65544:
                    case 65551:
                        // These screens hand the event to GameMidlet.onEvent.
                        GameMidlet.onEvent(code, value);
                        return;
                    case 65542:
                        if ((value == 0 && keyToAction(code) == 53) || (value == 3 && code == 14)) {
                            inputFlags |= 16;
                            return;
                        }
                        break;
                    case 65543:
                        return;
                    default:
                        break;
                }
                return;
            case 19:
            case 20:
                // On countdown screens a confirm zeroes the counter, so the next handleCommand
                // with a positive delta goes below zero and leaves.
                if (confirm) {
                    ((int[]) ctx[4])[0] = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Answers whether a menu action is available, some answers also switching screens: 48 always
     * opens screen 15 and returns false, 49 opens 11 only when skipping is allowed, 52 opens 13
     * unless locked, and 56 opens 19 or 20 after a fresh unlock on levels 3 and 6.
     */
    public static final boolean canHandleAction(Object[] ctx, int action) {
        switch (action) {
            case 38:
                return false;
            case 39:
                return false;
            case 40:
                return true;
            case 41:
                return false;
            case 42:
                return false;
            case 43:
                return false;
            case 44:
                return vibrateOption;
            case 45:
            case 46:
                return false;
            case 47:
                return false;
            case 48:
                GameMidlet.setScreen(15);
                return false;
            case 49:
                if (noSpecial || !canSkip) {
                    return false;
                }
                GameMidlet.setScreen(11);
                return true;
            case 50:
                return false;
            case 51:
                wantsOpen = false;
                clearLabels();
                return false;
            case 52:
                if (locked) {
                    return true;
                }
                GameMidlet.setScreen(13);
                return false;
            case 53:
                // True only on the last stage of a stage list; the pending end is consumed by
                // action 54.
                if (menuMode != 2 || stage != 11) {
                    return false;
                }
                endPending = true;
                return true;
            case 54:
                if (!endPending) {
                    return false;
                }
                if (stageJustUnlocked) {
                    cursorRow = level;
                }
                endPending = false;
                return true;
            case 55:
                if (noSpecial || !canSkip) {
                    return false;
                }
                return true;
            case 56:
                if (!stageJustUnlocked || level >= 9 || stage != 11) {
                    return false;
                }
                if (level == 3) {
                    cursorRow = level;
                    GameMidlet.setScreen(19);
                    return true;
                } else if (level != 6) {
                    return false;
                } else {
                    cursorRow = level;
                    GameMidlet.setScreen(20);
                    return true;
                }
            case 65561:
                // Any reward flag equal to 1 opens screen 16.
                for (int i = 0; i < rewardFlags.length; i++) {
                    if (rewardFlags[i] == 1) {
                        GameMidlet.setScreen(16);
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    public static void drawState(Graphics g, Object[] menuData) {
        GameMidlet.paintMenu(menuData, g);
    }

    /**
     * Returns null to hide certain items of menus 0 and 65536; item 4 of menu 0 shows text 6
     * instead of its own.
     */
    public static String getTitle(int menuId, int textId, int index) {
        if (menuId == 65536) {
            if (index == 0) {
                return null;
            }
            if (index == 6) {
                return null;
            }
        } else if (menuId == 0) {
            if (index == 0) {
                return null;
            }
            if (index == 10) {
                return null;
            }
            if (index == 4) {
                textId = 6;
            }
        }
        return getString(textId);
    }

    /**
     * Action 1 on item kinds 4 and 5 applies the font context in ctx[1]; action 2 sets the option
     * value of slot 0 (kind 2) or slot 1 (kinds 7 and 65538) to 1 when music is on, else 0.
     */
    public static final void onKeyAction(Object[] ctx, int kind, Object[] item, int action) {
        if (action == 0) {
            return;
        }
        if (action != 1) {
            if (action == 2) {
                int flag = 0;
                if (musicOn != 0) {
                    flag = 1;
                }
                switch (kind) {
                    case 2:
                        ((int[]) item[18])[0] = flag;
                        return;
                    case 7:
                    case 65538:
                        ((int[]) item[18])[1] = flag;
                        return;
                    default:
                        return;
                }
            }
            return;
        }
        switch (kind) {
            case 4:
            case 5:
                GameMidlet.setFonts(item, null, (Object[]) ctx[1], (Object[]) ctx[1]);
                return;
            default:
                return;
        }
    }

    /**
     * Modes 5, 6, 11, 12, 13 and 33 are not selectable; all others are.
     */
    public static boolean isSelectable(int mode) {
        if (mode == 5 || mode == 6) {
            return false;
        }
        if (mode == 11 || mode == 12 || mode == 13 || mode == 33) {
            return false;
        }
        return true;
    }

    /**
     * Allowed moves are 0 or 2 to 1, 0 to 6, and 2 to 7, 8 or 9; everything else is refused.
     */
    public static boolean isValidMove(int srcRow, int dstRow) {
        if (dstRow == 1) {
            if (srcRow != 0 && srcRow != 2) {
                return false;
            }
            return true;
        } else if (srcRow == 0) {
            if (dstRow == 6) {
                return true;
            }
            return false;
        } else if (srcRow == 2) {
            if (dstRow != 7 && dstRow != 8 && dstRow != 9) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts items for a menu mode and records in menuStart where the counted items begin; several
     * modes also switch screens as they are counted.
     */
    public static final int getMenuItemCount(Object[] menuData, int mode) {
        int count = 0;
        switch (mode) {
            case 0:
                // One extra leading item appears until the menu has been seen (ctx[5][1]).
                // Example: the first visit gives offset 1 and 4 items, later visits 0 and 3.
                int offset = 0 + (((boolean[]) menuData[5])[1] ? 0 : 1);
                menuStart = offset;
                GameMidlet.setScreen(21);
                return offset + 3;
            case 1:
            case 2:
            case 5:
            case 11:
            case 13:
                count = 0;
                menuStart = 0;
                switch (mode) {
                    case 2:
                        menuStart = 12;
                        return 15;
                    case 5:
                        // Three leading items when vibrateOption is set, plus eight more unless
                        // wantsOpen. Example: vibration on and not open gives 11 items starting at
                        // 3.
                        if (vibrateOption) {
                            count = 3;
                            menuStart = 3;
                        }
                        return count + (wantsOpen ? 0 : 8);
                    case 11:
                        return 12;
                    case 13:
                        GameMidlet.setScreen(6);
                        menuStart = 3;
                        return 3;
                    default:
                        return 0;
                }
            case 3:
                return 4;
            case 4:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Applies the chosen item for a menu mode. Mode 2 runs one loading step per call through
     * onGameEvent, mode 5 builds the level-select texts step by step relative to menuStart, mode
     * 11 restarts the game, and mode 4 loads the saved progress or starts a new game.
     */
    public static final void updateMenu(Object[] menuData, int mode, int sel) {
        switch (mode) {
            case 0:
                if (!((boolean[]) menuData[5])[1]) {
                    ((boolean[]) menuData[5])[1] = true;
                }
                GameMidlet.setupScreen(menuStart, sel);
                return;
            case 1:
            case 2:
            case 5:
            case 11:
            case 13:
                int chosen = sel;
                switch (mode) {
                    case 1:
                        return;
                    case 2:
                        if (chosen == 0) {
                            // Flattens the cell to a track index at 11 per row. Example: row 2,
                            // column 4 gives 26.
                            selIndex = (selRow * 11) + selCol;
                            inLevel = false;
                            abortRequested = false;
                        }
                        onGameEvent(selIndex, chosen, false);
                        GameMidlet.setupScreen(menuStart, chosen);
                        return;
                    case 5:
                        if (vibrateOption) {
                            GameMidlet.setupScreen(0, chosen);
                        }
                        int first = menuStart;
                        // The first item loads the level-select labels and, during the tutorial,
                        // builds a centred tutorial panel.
                        if (chosen == first) {
                            levelPrefix = getString(15);
                            labelBack = getString(22);
                            labelEasy = getString(24);
                            labelMedium = getString(25);
                            labelHard = getString(26);
                            if (tutorialMode) {
                                Object[] menu = new Object[24];
                                GameMidlet.initMenu(menu);
                                tutorialScreen = menu;
                                GameMidlet.initList(menu, 1, 1, 1);
                                GameMidlet.setMenuStyle(tutorialScreen, 4);
                                GameMidlet.setItem(tutorialScreen, 0, 1, getString(33), 0);
                                int maxHeight = 115 - GameMidlet.lineHeight(DCThrillNY.selectedStyle);
                                int h = GameMidlet.measureHeight(tutorialScreen, 108, maxHeight);
                                int top;
                                // A panel shorter than the space is centred on y 64; a taller one
                                // starts at 7 and is moved up and trimmed by 3 when its bottom
                                // would pass the line above the soft keys. Example: with line
                                // height 12 the space is 103, so height 60 gives top 34.
                                if (h < maxHeight) {
                                    top = 64 - (h >> 1);
                                } else {
                                    top = 7;
                                    int bottom = h + 7;
                                    int limit = 126 - GameMidlet.lineHeight(DCThrillNY.selectedStyle) - 2;
                                    if (bottom > limit) {
                                        top = 7 - (bottom - limit);
                                        top += 3;
                                        h -= 3;
                                    }
                                }
                                GameMidlet.initFrame(tutorialScreen, 10, top, 108, h);
                                return;
                            }
                        } else if (chosen == first + 1) {
                            showMessage(labelBack, false);
                            return;
                        } else if (chosen != first + 2 && chosen != first + 3) {
                            if (chosen == first + 4) {
                                GameMidlet.lineHeight(DCThrillNY.selectedStyle);
                                GameMidlet.lineHeight(DCThrillNY.selectedStyle);
                                GameMidlet.lineHeight(DCThrillNY.selectedStyle);
                                // Three stage rows centred in the area between the header and the
                                // soft keys. Example: with both line heights 12, listHeight is 87
                                // and listY is 21 + 43 - 22 = 42.
                                listCount = 3;
                                listHeight = ((125 - GameMidlet.lineHeight(DCThrillNY.selectedStyle)) - 12) - 2 - GameMidlet.lineHeight(DCThrillNY.selectedStyle);
                                listY = 3 + GameMidlet.lineHeight(DCThrillNY.selectedStyle) + 6;
                                listY += listHeight >> 1;
                                listY -= listCount * (GameMidlet.lineHeight(DCThrillNY.normalStyle) + 3) >> 1;
                                return;
                            }
                            if (chosen != first + 5) {
                                if (chosen == first + 6) {
                                    levelScreens = new Object[9][];
                                    for (int j = 0; j < levelScreens.length; j++) {
                                        String difficulty;
                                        // Difficulty cycles easy, medium, hard with j mod 3, while
                                        // the description changes every three levels.
                                        if (j == 0 || j == 3 || j == 6) {
                                            difficulty = labelEasy;
                                        } else if (j == 1 || j == 4 || j == 7) {
                                            difficulty = labelMedium;
                                        } else {
                                            difficulty = labelHard;
                                        }
                                        String title = (j + 1) + ". " + difficulty;
                                        String description;
                                        if (j < 3) {
                                            description = getString(27);
                                        } else if (j < 6) {
                                            description = getString(28);
                                        } else {
                                            description = getString(29);
                                        }
                                        Object[] screen = new Object[24];
                                        GameMidlet.initMenu(screen);
                                        levelScreens[j] = screen;
                                        GameMidlet.initList(levelScreens[j], 1, 2, 1);
                                        GameMidlet.setMenuStyle(levelScreens[j], 4);
                                        GameMidlet.setItem(levelScreens[j], 0, 1, title, 0);
                                        GameMidlet.setItem(levelScreens[j], 1, 1, description, 0);
                                        GameMidlet.setFonts(levelScreens[j], DCThrillNY.selectedStyle, DCThrillNY.normalStyle, DCThrillNY.normalStyle);
                                        GameMidlet.setupDummy(levelScreens[j]);
                                    }
                                    for (int j = 0; j < levelScreens.length; j++) {
                                        int height = GameMidlet.measureHeight(levelScreens[j], 108, 128);
                                        // Each panel is capped at 46 pixels high.
                                        if (height > 46) {
                                            height = 46;
                                        }
                                        GameMidlet.layoutMenu(levelScreens[j], 108, height, false);
                                    }
                                    return;
                                }
                                // Chooses the level the list opens on: one past the current after
                                // a fresh unlock, level 1 after a pending menu request, or else
                                // the highest unlocked level. Example: unlocks {1, 1, 1, 0, ...}
                                // give level 3; setting k to 0 ends the downward scan at the first
                                // hit.
                                if (chosen == first + 7) {
                                    if (stageJustUnlocked) {
                                        stageJustUnlocked = false;
                                        level++;
                                        menuMode = 1;
                                        return;
                                    }
                                    if (pendingMenu) {
                                        pendingMenu = false;
                                        menuMode = 1;
                                        level = 1;
                                        return;
                                    }
                                    if (menuMode != 2 && !noSpecial) {
                                        for (int k = 8; k >= 0; k--) {
                                            if (levelUnlocked[k] == 1) {
                                                menuMode = 1;
                                                level = k + 1;
                                                k = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        return;
                    case 11:
                        // Item 0 rebuilds the game first; every choice then runs loading step
                        // chosen for track 22 with reloading set.
                        if (chosen == 0) {
                            startGame();
                        }
                        cursorRow = 2;
                        onGameEvent(22, chosen, true);
                        return;
                    case 13:
                        GameMidlet.setupScreen(0, chosen);
                        return;
                    default:
                        return;
                }
            case 3:
                if (sel != 0 && sel != 1 && sel == 2) {
                    Object[] channel = new Object[4];
                    GameMidlet.initChannel(channel, 327690);
                    menuData[3] = channel;
                    return;
                }
                break;
            case 4:
                // Save layout, read in the order saveGame and writeState write it: tutorial flag,
                // level, level unlocks, stage unlocks, stage grid, then per cell five ints and an
                // unlocked byte, then four bytes and six ints. A missing or unreadable store
                // starts a new game instead.
                byte[] buf = readRecordStore("c");
                Object[] save = buf != null ? GameMidlet.openStream(buf, 0, buf.length) : null;
                if (save != null) {
                    try {
                        // keeps the IOException handler valid for the reader calls
                        if (false) {
                            throw (IOException) null;
                        }
                        tutorialMode = GameMidlet.readBool(save);
                        level = GameMidlet.readInt(save);
                        int levelCount = GameMidlet.readInt(save);
                        levelUnlocked = new int[levelCount];
                        for (int i = 0; i < levelCount; i++) {
                            levelUnlocked[i] = GameMidlet.readInt(save);
                        }
                        int stageCount = GameMidlet.readInt(save);
                        stageUnlocked = new int[stageCount];
                        for (int i = 0; i < stageCount; i++) {
                            stageUnlocked[i] = GameMidlet.readInt(save);
                        }
                        int rows = GameMidlet.readInt(save);
                        int cols = GameMidlet.readInt(save);
                        stageScores = new int[rows][cols];
                        for (int i = 0; i < rows; i++) {
                            for (int j = 0; j < cols; j++) {
                                stageScores[i][j] = GameMidlet.readInt(save);
                            }
                        }
                        for (int i = 0; i < 9; i++) {
                            for (int j = 0; j < 11; j++) {
                                bestScores[i][j] = GameMidlet.readInt(save);
                                bestTimes[i][j] = GameMidlet.readInt(save);
                                bestCombos[i][j] = GameMidlet.readInt(save);
                                attempts[i][j] = GameMidlet.readInt(save);
                                playCounts[i][j] = GameMidlet.readInt(save);
                                unlocked[i][j] = GameMidlet.readByte(save) == 1;
                                // The last unlocked cell in row-major order becomes the selection
                                // and the cursor row.
                                if (unlocked[i][j]) {
                                    selRow = i;
                                    cursorRow = i;
                                    selRowNext = i;
                                    selCol = j;
                                    selColNext = j;
                                }
                            }
                        }
                        noSpecial = GameMidlet.readByte(save) == 1;
                        vibrateOption = GameMidlet.readByte(save) == 1;
                        hardMode = GameMidlet.readByte(save) == 1;
                        hintLevel = GameMidlet.readByte(save);
                        totalTicks = GameMidlet.readInt(save);
                        totalDrift = GameMidlet.readInt(save);
                        bestSpeed = GameMidlet.readInt(save);
                        bestDrift = GameMidlet.readInt(save);
                        bestCombo = GameMidlet.readInt(save);
                        bestAir = GameMidlet.readInt(save);
                        pendingFlag = false;
                        return;
                    } catch (IOException e) {
                        // Fields read before a failure keep their loaded values; the rest keep
                        // whatever they held.
                        return;
                    }
                }
                initNewGame();
                return;
            default:
                break;
        }
    }

    /**
     * Releases what a finished screen used: sub 0 also clears the menu-seen flag, sub 3 frees the
     * asset set in ctx[3], sub 4 drops the wrapped text, and sub 5 clears the level-select labels
     * unless a stage is being opened.
     */
    public static final void resetScreen(Object[] ctx, int sub) {
        switch (sub) {
            case 0:
                ((boolean[]) ctx[5])[1] = false;
                GameMidlet.releaseAll();
                return;
            case 1:
            case 2:
            case 5:
            case 11:
            case 13:
                switch (sub) {
                    case 1:
                        GameMidlet.releaseAll();
                        return;
                    case 2:
                        Track.clearTrack();
                        GameMidlet.releaseAll();
                        return;
                    case 5:
                        GameMidlet.releaseAll();
                        if (!wantsOpen) {
                            clearLabels();
                        }
                        return;
                    case 11:
                        Track.clearTrack();
                        return;
                    case 13:
                        GameMidlet.releaseAll();
                        return;
                    default:
                        return;
                }
            case 3:
                GameMidlet.releaseSet((Object[]) ctx[3]);
                ctx[3] = null;
                return;
            case 4:
                ctx[2] = null;
                return;
            default:
                return;
        }
    }

    /**
     * Number of setup steps per screen id; handleAction covers the same ids and forwards each
     * step.
     */
    public static int getSetupStepCount(int screen) {
        switch (screen) {
            case 21:
            case 22:
            case 25:
                return 100;
            case 32:
            case 35:
            case 36:
            case 37:
            case 65544:
            case 65554:
                return 3;
            case 34:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * On pause, stops music and effects and forgets the current track so it restarts on resume;
     * the progress-bar height becomes max(4, 5) + 9 = 14. On resume, the midlet's timing is reset.
     * Returns false either way.
     */
    public static final boolean onPause(Object[] ctx, boolean paused) {
        if (paused) {
            stopMusic();
            stopPendingSound();
            ((int[]) ctx[4])[1] = -1;
            int bars = Math.max(4, 5) + 9;
            ((int[]) ctx[4])[2] = bars;
        } else {
            GameMidlet.instance.resetTiming();
        }
        return false;
    }

    /**
     * Runs one setup step of a screen by handing the step number to GameMidlet.
     */
    public static void handleAction(int screen, int step) {
        switch (screen) {
            case 21:
            case 22:
            case 25:
            case 34:
                GameMidlet.setMenuState(step);
                return;
            case 32:
            case 35:
            case 36:
            case 37:
            case 65544:
            case 65554:
                GameMidlet.setupScreen(0, step);
                return;
            default:
                return;
        }
    }

    /**
     * Cleans up after leaving a screen: screen 30 hides the message and, unless a stage is
     * opening, drops the labels.
     */
    public static void doAction(int action) {
        switch (action) {
            case 30:
                if (!wantsOpen) {
                    clearLabels();
                }
                hideMessage();
                return;
            case 32:
            case 35:
            case 36:
            case 37:
            case 65544:
                GameMidlet.releaseAll();
                return;
            case 34:
                GameMidlet.releaseMain();
                return;
            default:
                return;
        }
    }

    /**
     * Switches effects and music together to 3 or 0. Turning off stops both; turning on stops the
     * held music sound and then calls resume on it.
     */
    private static void setVibration(boolean enabled) {
        int val = enabled ? 3 : 0;
        soundOn = val;
        if (val == 0) {
            stopPendingSound();
        }
        musicOn = val;
        if (val == 0) {
            stopMusic();
            return;
        }
        stopSoundObject(playingSound);
        if (musicOn != 0 && playingSound != null) {
            try {
                playingSound.resume();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Filters menu items per menu id; indices not listed for a menu are allowed.
     */
    private static boolean isAllowed(int menuId, int index) {
        switch (menuId) {
            case 0:
                if (index == 7) {
                    return false;
                }
                if (index == 1) {
                    return false;
                }
                if (index == 6) {
                    return false;
                }
                if (index == 3) {
                    return false;
                }
                if (index == 4) {
                    return true;
                }
                if (index == 0) {
                    return false;
                }
                if (index == 10) {
                    return false;
                }
                if (index == 4) {
                    return true;
                }
                break;
            case 1:
                if (index == 2) {
                    return false;
                }
                if (index == 3) {
                    return false;
                }
                break;
            case 2:
                if (index == 0) {
                    return true;
                }
                if (index == 1) {
                    return false;
                }
                if (index == 2) {
                    return false;
                }
                if (index == 3) {
                    return false;
                }
                break;
            case 7:
            case 65538:
                if (index == 0) {
                    return true;
                }
                if (index == 1) {
                    return true;
                }
                if (index == 2) {
                    return false;
                }
                if (index == 3) {
                    return false;
                }
                if (index == 4) {
                    return true;
                }
                break;
            case 65536:
                if (index == 5) {
                    return false;
                }
                if (index == 1) {
                    return false;
                }
                if (index == 4) {
                    return false;
                }
                if (index == 3) {
                    return false;
                }
                if (index == 0) {
                    return false;
                }
                if (index == 6) {
                    return false;
                }
                break;
            case 65537:
                if (index == 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public static void forwardInput(Object[] ctx, int layoutMode, int maxItems, int anchor) {
        GameMidlet.initList(ctx, layoutMode, maxItems, anchor);
    }

    /**
     * An icon replaces the text: the text is passed only when there is no icon.
     */
    public static void setMenuTitle(Object[] item, String text, Image icon, int alignment) {
        GameMidlet.setTitle(item, icon == null ? text : null, icon, alignment);
    }

    /**
     * Stores the command for soft-key slot index in the menu's int[] at slot 8.
     */
    public static final void setSoftKeyCommand(Object[] menuObj, int command, int index) {
        ((int[]) menuObj[8])[index] = command;
    }

    /**
     * Item 0 of menu 33 gets its %U token replaced by 1 before filtering.
     */
    public static void addText(int menuId, Object[] ctx, int index, int textId, String text, int weight) {
        if (menuId == 33 && index == 0) {
            text = replaceArgs(text, new String[]{"1"});
        }
        if (isAllowed(menuId, index)) {
            GameMidlet.setItem(ctx, index, textId, text, weight);
        }
    }

    /**
     * Adds an option item with its choices; the value, count and label arrays are created on first
     * use with one entry per menu item (item[22][26]). A new option starts at choice 0.
     */
    public static final void addOption(Object[] menuObj, int menuId, Object[] item, int index, String text, String[] choices, int weight) {
        if (isAllowed(menuId, index)) {
            GameMidlet.setItem(item, index, 5, text, weight);
            if (item[18] == null) {
                item[18] = new int[((int[]) item[22])[26]];
                item[19] = new int[((int[]) item[22])[26]];
            }
            ((int[]) item[18])[index] = 0;
            ((int[]) item[19])[index] = choices.length;
            if (item[21] == null) {
                item[21] = new String[((int[]) item[22])[26]][];
            }
            ((String[][]) item[21])[index] = choices;
        }
    }

    public static void forwardFlag(Object[] target, int style) {
        GameMidlet.setMenuStyle(target, style);
    }

    /**
     * Frames a menu: styles 4 and 5 get a frame shrunk to their content and centred above the
     * soft-key row; other styles fill the 128×128 screen. The width is the laid-out width [22][24]
     * less the unused gap between [22][35] and the furthest item end, not below [22][32] unless
     * flag 3 is set, plus 8 when flag 2 is set.
     */
    public static final void layoutScreen(Object[] owner, Object[] menu) {
        int containerX = 128;
        int containerY = 128;
        int x = 0;
        int y = 0;
        if (((int[]) menu[22])[12] == 4 || ((int[]) menu[22])[12] == 5) {
            int maxHeight = 128 - lineHeight;
            GameMidlet.layoutMenu(menu, 128, Integer.MAX_VALUE, true);
            int minX = 0;
            if (!((boolean[]) menu[23])[3]) {
                minX = Math.max(0, ((int[]) menu[22])[32]);
            }
            int lastEnd = 0;
            for (int i = 0; i < ((int[]) menu[22])[26]; i++) {
                lastEnd = Math.max(lastEnd, ((int[]) menu[10])[(i << 2) + 2]);
            }
            containerX = Math.max(minX, ((int[]) menu[22])[24] - (((int[]) menu[22])[35] - lastEnd));
            if (((boolean[]) menu[23])[2]) {
                containerX += 8;
            }
            // Height is measured for the chosen width, and both axes are centred: x in 128 pixels,
            // y in the space above the soft-key line.
            containerY = GameMidlet.measureHeight(menu, containerX, maxHeight);
            x = (128 - containerX) >> 1;
            y = (maxHeight - containerY) >> 1;
        }
        GameMidlet.initFrame(menu, x, y, containerX, containerY);
    }

    /**
     * Actions 4, 5, 19, 20 and 65549 are not actionable; all others are.
     */
    public static boolean isActionable(int action) {
        switch (action) {
            case 4:
            case 5:
            case 19:
            case 20:
            case 65549:
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws a loading bar centred on the height in ctx[4][2] (14 after a pause): a 64-pixel
     * outline at x 32 and a fill from x 34 up to 60 pixels long. Example: top is (128 - 14) / 2 +
     * 3 = 60, and 50 percent fills 30 pixels, 1 pixel high.
     */
    public static final void drawProgress(Object[] ctx, Graphics g, int percent) {
        int height = Math.max(4, 5);
        int top = ((128 - ((int[]) ctx[4])[2]) >> 1) + 3;
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 128);
        int width = (percent * 60) / 100;
        g.setColor(0);
        g.drawRect(32, top, 63, height - 1);
        g.setColor(13395456);
        g.fillRect(34, top + 2, width, height - 4);
    }

    /**
     * Runs one frame of the current screen and returns a result for handleCommand. On the play
     * screen it steps the physics in fixed 20 ms steps, records or replays input, runs the phase
     * machine and, when a replay ends, updates records, unlocks and the save; results are 0 go on,
     * 1 command 9, 2 run over and 4 failed attempt. On level select it applies the flags that
     * onInput raised.
     */
    private static int advanceGame(int deltaTime) {
        // A shown dialog freezes everything else; only its timer and menu advance.
        if (dialogShown) {
            dialogTimer += deltaTime;
            GameMidlet.pollCommand(gameState, deltaTime);
            return 0;
        }
        totalKeyTicks += deltaTime;
        if (inLevel) {
            levelTicks += deltaTime;
        }
        switch (currentScreen) {
            case 26: {
                // Steering comes from the held bits: 2 is right, 1 is left.
                rightPressed = (inputFlags & 2) != 0;
                leftPressed = (inputFlags & 1) != 0;
                // With cheats on, holding up or down latches a flag that ends the run on this
                // tick.
                if (cheatsEnabled) {
                    if ((inputFlags & 4) != 0) {
                        cheatFlagA = true;
                    }
                    if ((inputFlags & 8) != 0) {
                        cheatFlagB = true;
                    }
                }
                phaseTicks += deltaTime;
                // Phase 0 waits without stepping; every other phase shares the fixed-step loop
                // below.
                if (phase == 3 || phase == 1 || phase == 2 || phase == 4) {
                    // car slots used here: [2] and [3] x and y per car, [4] angle per car, [5][0]
                    // segment index, [6] the int state, [7] boolean flags, [1] per-car bytes.
                    // [6][34] and [6][35] keep the position from before these steps for the drift
                    // total.
                    Object[] car = playState;
                    ((int[]) car[6])[16] = ((int[]) car[6])[16] + deltaTime;
                    ((int[]) car[6])[34] = ((int[]) car[2])[0];
                    ((int[]) car[6])[35] = ((int[]) car[3])[0];
                    // Accumulated time in [6][16] is spent in 20 ms steps, [6][15] moving 20
                    // further after each. Example: when [16] is 45 past [15], three steps run and
                    // [15] ends 15 past [16].
                    while (((int[]) car[6])[16] > ((int[]) car[6])[15]) {
                        // Live play: the two steering bits are recorded for this step and then
                        // applied.
                        if (phase == 1) {
                            boolean leftFlag = leftPressed;
                            boolean rightFlag = rightPressed;
                            byte bits = 0;
                            if (leftFlag) {
                                bits = 1;
                            }
                            if (rightFlag) {
                                bits |= 2;
                            }
                            writeReplayBit(bits);
                            steerLeft = leftFlag;
                            steerRight = rightFlag;
                        } else if (phase != 2 && phase != 4) {
                            // Run-out phase: records and applies a fixed left input.
                            if (phase == 3) {
                                writeReplayBit((byte) 1);
                                steerLeft = true;
                                steerRight = false;
                            } else {
                                steerLeft = false;
                                steerRight = false;
                            }
                        } else {
                            // replay: two bits per tick, four ticks per byte
                            byte[] bytes = replayBits;
                            int logical = replayBitPos;
                            int byteIndex = logical >> 2;
                            int shift = logical & 3;
                            byte bits;
                            // Past the end of the buffer the replay applies left-only input and
                            // the cursor stops.
                            if (byteIndex < bytes.length) {
                                logical++;
                                int value = bytes[byteIndex] >> (shift << 1);
                                replayBitPos = logical;
                                bits = (byte) (value & 3);
                            } else {
                                bits = 1;
                            }
                            steerLeft = (bits & 1) != 0;
                            steerRight = (bits & 2) != 0;
                        }
                        ((boolean[]) car[7])[3] = steerRight;
                        ((boolean[]) car[7])[4] = steerLeft;
                        ((int[]) car[6])[19] = ((int[]) car[6])[19] + 1;
                        ((int[]) car[6])[20] = ((int[]) car[6])[21];
                        // State 1, set by the crash branches below: each car falls with 448 per
                        // step of gravity, loses [6][2]/1024 of its speed, moves, and turns one
                        // degree per step.
                        if (((int[]) car[6])[18] == 1) {
                            ((int[]) car[6])[7] = ((int[]) car[6])[7] + 448;
                            ((int[]) car[6])[6] = ((int[]) car[6])[6] - ((((int[]) car[6])[2] * ((int[]) car[6])[6]) >> 10);
                            ((int[]) car[6])[7] = ((int[]) car[6])[7] - ((((int[]) car[6])[2] * ((int[]) car[6])[7]) >> 10);
                            Track.updateBest(car);
                            for (int i = 0; i < ((int[]) car[6])[14]; i++) {
                                ((int[]) car[2])[i] += ((int[]) car[6])[6];
                                ((int[]) car[3])[i] += ((int[]) car[6])[7];
                                ((int[]) car[4])[i]++;
                                // Keeps the angle at 360 or below.
                                while (((int[]) car[4])[i] > 360) {
                                    ((int[]) car[4])[i] -= 360;
                                }
                            }
                        } else if (((int[]) car[6])[18] != 2) {
                            // All other states except 2 run the full vehicle physics; wasAirborne
                            // keeps last step's airborne flag to catch a take-off.
                            boolean wasAirborne = ((boolean[]) car[7])[1];
                            // Moves on to later segments while the next track point lies behind:
                            // the vector to it is projected onto the segment direction (-[9], [8])
                            // and a negative result means it was passed. Each move recomputes the
                            // unit normal [8], [9] as (dy, -dx) / length of the new segment.
                            while (true) {
                                int next = ((int[]) car[5])[0] + 1;
                                int dx = (Track.pointX[next] - ((int[]) car[2])[0]) >> 2;
                                int dy = (Track.pointY[next] - ((int[]) car[3])[0]) >> 2;
                                int ahead;
                                // High in the air with [9] < 0, the plain x distance is used
                                // instead of the projection.
                                if (((boolean[]) car[7])[1] && ((int[]) car[6])[9] < 0) {
                                    ahead = dx;
                                } else {
                                    ahead = -((dx * ((int[]) car[6])[9]) >> 12) + ((dy * ((int[]) car[6])[8]) >> 12);
                                }
                                if (ahead >= 0) {
                                    break;
                                }
                                ((int[]) car[5])[0]++;
                                int idx = ((int[]) car[5])[0];
                                int segDx = Track.pointX[idx + 1] - Track.pointX[idx];
                                int segDy = Track.pointY[idx + 1] - Track.pointY[idx];
                                int segLen = Track.hypotFixed(segDx, segDy);
                                ((int[]) car[6])[8] = Track.divFixed(segDy, segLen);
                                ((int[]) car[6])[9] = Track.divFixed(-segDx, segLen);
                            }
                            ((int[]) car[6])[7] = ((int[]) car[6])[7] + 448;
                            int segment = ((int[]) car[5])[0];
                            int ox = (((int[]) car[2])[0] - Track.pointX[segment]) >> 4;
                            int oy = (((int[]) car[3])[0] - Track.pointY[segment]) >> 4;
                            // Signed distance from the segment start along its normal; 0 or less
                            // means ground contact, stored in flag [7][0].
                            int height = ((ox * ((int[]) car[6])[8]) >> 12) + ((oy * ((int[]) car[6])[9]) >> 12);
                            ((boolean[]) car[7])[0] = height <= 0;
                            // Air time: [6][13] counts steps off the ground, 20 ms each. More than
                            // 300 ms in the air while [8] <= 0 and [9] >= 0 crashes the run: state
                            // 1, with every car respawned.
                            if (!((boolean[]) car[7])[0]) {
                                ((int[]) car[6])[13] = ((int[]) car[6])[13] + 1;
                                if (((int[]) car[6])[8] <= 0 && ((int[]) car[6])[9] >= 0 && ((int[]) car[6])[13] * 20 > 300) {
                                    ((int[]) car[6])[18] = 1;
                                    ((int[]) car[6])[19] = 0;
                                    for (int c = 0; c < ((int[]) car[6])[14]; c++) {
                                        Track.spawnCar(car, c, false);
                                        ((byte[]) car[1])[c] = 0;
                                    }
                                }
                            } else {
                                // Touching down after more than 500 ms aloft sets the landing flag
                                // [7][2] for the landing check below.
                                if (((int[]) car[6])[13] * 20 > 500) {
                                    ((boolean[]) car[7])[2] = true;
                                }
                                // Touching a flagged segment crashes the run the same way.
                                if (Track.isFlagged(segment)) {
                                    ((int[]) car[6])[18] = 1;
                                    ((int[]) car[6])[19] = 0;
                                    for (int c = 0; c < ((int[]) car[6])[14]; c++) {
                                        Track.spawnCar(car, c, false);
                                        ((byte[]) car[1])[c] = 0;
                                    }
                                    ((boolean[]) car[7])[0] = false;
                                }
                                // bestCombos keeps the longest air time in ms for this cell, taken
                                // before the counter resets.
                                if (bestCombos[selRow][selCol] < ((int[]) car[6])[13] * 20) {
                                    bestCombos[selRow][selCol] = ((int[]) car[6])[13] * 20;
                                }
                                ((int[]) car[6])[13] = 0;
                            }
                            ((boolean[]) car[7])[1] = height > 1200;
                            // Within 1200 of the ground counts as driving, with the angle easing
                            // toward the next point's heading; above it the car turns to face its
                            // motion.
                            if (!((boolean[]) car[7])[1]) {
                                // Right gives thrust [6][0] on segments with [8] below -1500 and
                                // [6][1] elsewhere; left gives -[6][3] only when [9] < 0.
                                int strength = 0;
                                if (((boolean[]) car[7])[3]) {
                                    strength = ((int[]) car[6])[8] < -1500 ? ((int[]) car[6])[0] : ((int[]) car[6])[1];
                                } else if (((boolean[]) car[7])[4] && ((int[]) car[6])[9] < 0) {
                                    strength = -((int[]) car[6])[3];
                                }
                                // When the velocity along the segment direction (-[9]·vx + [8]·vy)
                                // is not positive and [9] < 0, the car stops: a flagged segment
                                // crashes, otherwise velocity and [6][10] are zeroed and only
                                // positive thrust starts it moving again.
                                if (-((int[]) car[6])[9] * ((int[]) car[6])[6] + ((int[]) car[6])[8] * ((int[]) car[6])[7] <= 0 && ((int[]) car[6])[9] < 0) {
                                    if (Track.isFlagged(segment)) {
                                        ((int[]) car[6])[18] = 1;
                                        ((int[]) car[6])[19] = 0;
                                        for (int c = 0; c < ((int[]) car[6])[14]; c++) {
                                            Track.spawnCar(car, c, false);
                                            ((byte[]) car[1])[c] = 0;
                                        }
                                    } else {
                                        // Track.startRace is called before the reset only when
                                        // [6][10] is above -[6][4].
                                        if (((int[]) car[6])[10] > -((int[]) car[6])[4]) {
                                            Track.startRace(car);
                                        }
                                        ((int[]) car[6])[6] = 0;
                                        ((int[]) car[6])[7] = 0;
                                        ((int[]) car[6])[10] = 0;
                                        if (strength > 0) {
                                            ((int[]) car[6])[6] = ((int[]) car[6])[6] - ((strength * ((int[]) car[6])[9]) >> 6);
                                            ((int[]) car[6])[7] = ((int[]) car[6])[7] + ((strength * ((int[]) car[6])[8]) >> 6);
                                            Track.updateBest(car);
                                        }
                                    }
                                } else {
                                    ((int[]) car[6])[6] = ((int[]) car[6])[6] - ((strength * ((int[]) car[6])[9]) >> 6);
                                    ((int[]) car[6])[7] = ((int[]) car[6])[7] + ((strength * ((int[]) car[6])[8]) >> 6);
                                    Track.updateBest(car);
                                    // Braking below speed 5120 brings the car to a full stop.
                                    if (((int[]) car[6])[10] < 5120 && strength < 0) {
                                        ((int[]) car[6])[6] = 0;
                                        ((int[]) car[6])[7] = 0;
                                        ((int[]) car[6])[10] = 0;
                                    }
                                }
                                ((int[]) car[4])[0] = Track.lerpAngle(Track.pointHeading[((int[]) car[5])[0] + 1], ((int[]) car[4])[0], 1024);
                            } else {
                                int[] angles = (int[]) car[4];
                                int vx = ((int[]) car[6])[6];
                                int vy = ((int[]) car[6])[7];
                                int current = ((int[]) car[4])[0];
                                int speed = Track.hypotFixed(vx, vy);
                                int target;
                                // Below Track.fixedFromInts(5, 10) the angle is held; above it the
                                // target is the velocity heading, turned into degrees with 270
                                // added and wrapped above 360, approached with factor 256.
                                if (speed < Track.fixedFromInts(5, 10)) {
                                    target = current;
                                } else {
                                    int angle = 270 + ((360 * Track.atan2Fixed(Track.divFixed(vx, speed), Track.divFixed(vy, speed), false)) >> 12);
                                    if (angle > 360) {
                                        angle -= 360;
                                    }
                                    target = angle;
                                }
                                angles[0] = Track.lerpAngle(target, ((int[]) car[4])[0], 256);
                            }
                            int pushX = 0;
                            int pushY = 0;
                            if (((boolean[]) car[7])[0]) {
                                // forward here is the velocity along the normal [8], [9].
                                int forward = ((((int[]) car[6])[6] * ((int[]) car[6])[8]) >> 12) + ((((int[]) car[6])[7] * ((int[]) car[6])[9]) >> 12);
                                // On a landing, a normal speed below [6][5] calls Track.startRace,
                                // one below [6][4] drops one of the [6][14] cars when more than
                                // one remains, sets a penalty of 200 and respawns it, and a higher
                                // one clears [6][17]. The landing sound plays in state 2 or when
                                // [17] equals the step counter [19].
                                if (((boolean[]) car[7])[2]) {
                                    if (forward < ((int[]) car[6])[5]) {
                                        Track.startRace(car);
                                    } else if (forward < ((int[]) car[6])[4]) {
                                        if (((int[]) car[6])[14] > 1) {
                                            ((int[]) car[6])[14] = ((int[]) car[6])[14] - 1;
                                            ((int[]) car[6])[23] = 200;
                                            Track.spawnCar(car, ((int[]) car[6])[14], true);
                                            ((int[]) car[6])[17] = ((int[]) car[6])[19];
                                        } else {
                                            ((int[]) car[6])[17] = 0;
                                        }
                                    } else {
                                        ((int[]) car[6])[17] = 0;
                                    }
                                    ((boolean[]) car[7])[2] = false;
                                    if (((int[]) car[6])[18] == 2 || ((int[]) car[6])[17] == ((int[]) car[6])[19]) {
                                        playSoundEffect(327683);
                                    }
                                }
                                ((int[]) car[6])[12] = ((int[]) car[6])[12] - (forward < 0 ? forward >> 4 : 0);
                                // [6][12] grew by a sixteenth of any negative normal speed and now
                                // decays by a sixteenth. Below 1024 a push drives the normal speed
                                // toward 640: at 0 it adds 640 along the normal, at 1000 it
                                // removes 360.
                                if (forward < 1024) {
                                    int bounce = forward - 640;
                                    pushX = 0 - ((bounce * ((int[]) car[6])[8]) >> 12);
                                    pushY = 0 - ((bounce * ((int[]) car[6])[9]) >> 12);
                                }
                            }
                            ((int[]) car[6])[12] = ((int[]) car[6])[12] - (((int[]) car[6])[12] >> 4);
                            ((int[]) car[6])[6] = ((int[]) car[6])[6] - ((((int[]) car[6])[2] * ((int[]) car[6])[6]) >> 10);
                            ((int[]) car[6])[7] = ((int[]) car[6])[7] - ((((int[]) car[6])[2] * ((int[]) car[6])[7]) >> 10);
                            // Drag removes [6][2]/1024 of the velocity, the position moves by it,
                            // and only then is the push added, so the push acts from the next
                            // step.
                            Track.updateBest(car);
                            ((int[]) car[2])[0] += ((int[]) car[6])[6];
                            ((int[]) car[3])[0] += ((int[]) car[6])[7];
                            ((int[]) car[6])[6] = ((int[]) car[6])[6] + pushX;
                            ((int[]) car[6])[7] = ((int[]) car[6])[7] + pushY;
                            // Grounded cars are put back on the track: with [9] < 0 the position
                            // is projected onto the line through points point - 1 and point along
                            // its longer axis, which avoids dividing by a small delta; otherwise a
                            // car below the surface (proj < 0) is pushed out along the normal.
                            if (((boolean[]) car[7])[0]) {
                                int point = ((int[]) car[5])[0];
                                int rx = ((int[]) car[2])[0] - Track.pointX[point];
                                int ry = ((int[]) car[3])[0] - Track.pointY[point];
                                if (((int[]) car[6])[9] < 0) {
                                    int dx = Track.pointX[point] - Track.pointX[point - 1];
                                    int dy = Track.pointY[point] - Track.pointY[point - 1];
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        int t = Track.divFixed(rx, dx);
                                        ((int[]) car[3])[0] = Track.pointY[point] + Track.mulFixed(t, dy);
                                    } else {
                                        int t = Track.divFixed(ry, dy);
                                        ((int[]) car[2])[0] = Track.pointX[point] + Track.mulFixed(t, dx);
                                    }
                                } else {
                                    int proj = ((rx * ((int[]) car[6])[8]) >> 12) + ((ry * ((int[]) car[6])[9]) >> 12);
                                    if (proj < 0) {
                                        ((int[]) car[2])[0] -= (proj * ((int[]) car[6])[8]) >> 12;
                                        ((int[]) car[3])[0] -= (proj * ((int[]) car[6])[9]) >> 12;
                                    }
                                }
                            }
                            // bestStreak records the highest [6][12] of the run.
                            if (((int[]) car[6])[12] > bestStreak) {
                                bestStreak = ((int[]) car[6])[12];
                            }
                            // [6][33] is a 5000 ms multiplier timer lowered by 20 per step; when
                            // it runs out, both multipliers [31] and [32] drop back to 1.
                            if (((int[]) car[6])[33] > 0) {
                                ((int[]) car[6])[33] = ((int[]) car[6])[33] - 20;
                                if (((int[]) car[6])[33] <= 0) {
                                    ((int[]) car[6])[31] = 1;
                                    ((int[]) car[6])[32] = 1;
                                }
                            }
                            // A pending penalty [23] is taken off the target score times the lap,
                            // clamped at 0; it also resets the multipliers and sets [7][7], which
                            // blocks score gain until [12] falls to 500 or less.
                            if (((int[]) car[6])[23] > 0) {
                                ((int[]) car[6])[22] = ((int[]) car[6])[22] - ((int[]) car[6])[23] * Track.getDisplayLap(car);
                                ((int[]) car[6])[23] = 0;
                                ((boolean[]) car[7])[7] = true;
                                ((int[]) car[6])[31] = 1;
                                ((int[]) car[6])[32] = 1;
                                if (((int[]) car[6])[22] < 0) {
                                    ((int[]) car[6])[22] = 0;
                                }
                            } else {
                                // Boost multiplier with hysteresis: reaching BOOST_SPEED raises
                                // [31] once and arms the timer, and [7][5] blocks another raise
                                // until the speed falls to BASE_SPEED.
                                if (((int[]) car[6])[10] >= Track.BOOST_SPEED) {
                                    if (!((boolean[]) car[7])[5]) {
                                        ((int[]) car[6])[31] = ((int[]) car[6])[31] + 1;
                                        ((int[]) car[6])[33] = 5000;
                                        ((boolean[]) car[7])[5] = true;
                                    }
                                } else if (((int[]) car[6])[10] <= Track.BASE_SPEED) {
                                    ((boolean[]) car[7])[5] = false;
                                }
                                // Air multiplier: at least 2000 ms aloft above speed 2048 raises
                                // [32] once per jump, with [7][6] staying set until either
                                // condition lapses.
                                if (!((boolean[]) car[7])[0] && ((int[]) car[6])[13] * 20 >= 2000 && ((int[]) car[6])[10] > 2048) {
                                    if (!((boolean[]) car[7])[6]) {
                                        ((int[]) car[6])[32] = ((int[]) car[6])[32] + 1;
                                        ((int[]) car[6])[33] = 5000;
                                        ((boolean[]) car[7])[6] = true;
                                    }
                                } else {
                                    ((boolean[]) car[7])[6] = false;
                                }
                                // The timer equals 5000 only on the step a multiplier rose, since
                                // each later step lowers it first, so the sound plays once per
                                // raise.
                                if (((int[]) car[6])[33] == 5000) {
                                    playSoundEffect(327685);
                                }
                                // Score gain while [12] is above 500: mulFixed([12], TOP_SPEED) >>
                                // 12, times [24] and the lap.
                                if (((int[]) car[6])[12] > 500) {
                                    if (!((boolean[]) car[7])[7]) {
                                        int deltaScore = (Track.mulFixed(((int[]) car[6])[12], Track.TOP_SPEED) >> 12) * (((int[]) car[6])[24] * Track.getDisplayLap(car));
                                        ((int[]) car[6])[22] = ((int[]) car[6])[22] + deltaScore;
                                    }
                                } else {
                                    ((boolean[]) car[7])[7] = false;
                                }
                            }
                            // The shown score [21] eases toward the target [22] by a quarter of
                            // the gap, at least 1 per step. Example: a gap of 10 moves 2, a gap of
                            // 3 moves 1.
                            if (((int[]) car[6])[22] != ((int[]) car[6])[21]) {
                                int diff = ((int[]) car[6])[22] - ((int[]) car[6])[21];
                                int step = Math.max(1, Math.abs(diff) >> 2);
                                if (diff > 0) {
                                    ((int[]) car[6])[21] = ((int[]) car[6])[21] + step;
                                } else {
                                    ((int[]) car[6])[21] = ((int[]) car[6])[21] - step;
                                }
                            }
                            // On the ground, [6][29] keeps the largest single-step x gain, scaled
                            // by FOV_SCALE into bestSlide; on the first step in the air the
                            // take-off sound plays.
                            if (!((boolean[]) car[7])[1]) {
                                int xNow = ((int[]) car[2])[0];
                                int moved = xNow - ((int[]) car[6])[28];
                                ((int[]) car[6])[28] = xNow;
                                if (moved > ((int[]) car[6])[29]) {
                                    ((int[]) car[6])[29] = moved;
                                    int slide = Track.mulFixed(((int[]) car[6])[29], Track.FOV_SCALE);
                                    if (slide > bestSlide) {
                                        bestSlide = slide;
                                    }
                                }
                            } else if (!wasAirborne) {
                                playSoundEffect(327684);
                            }
                            ((int[]) car[6])[30] = ((int[]) car[6])[30] + (!((boolean[]) car[7])[1] && ((int[]) car[6])[12] <= 500 ? -1 : 1);
                            ((int[]) car[6])[30] = Math.min(((int[]) car[6])[30], 20);
                            ((int[]) car[6])[30] = Math.max(((int[]) car[6])[30], 0);
                            // Within 6 segments of [6][25] a running car enters finish state 3,
                            // [6][3] is multiplied by 5, and a zero score becomes 1.
                            if (((int[]) car[6])[18] == 0 && ((int[]) car[5])[0] > ((int[]) car[6])[25] - 6) {
                                ((int[]) car[6])[19] = 0;
                                ((int[]) car[6])[18] = 3;
                                ((int[]) car[6])[3] = ((int[]) car[6])[3] * 5;
                                if (((int[]) car[6])[21] == 0) {
                                    ((int[]) car[6])[21] = 1;
                                    ((int[]) car[6])[22] = 1;
                                }
                            }
                        }
                        // Step bookkeeping: schedules the next step 20 ms later and, unless
                        // paused, adds 20 to totalTicks; grounded steps add the distance from the
                        // pre-loop position to totalDrift, airborne steps add 20 to idleTicks.
                        Track.resetStartPos(car);
                        ((int[]) car[6])[15] = ((int[]) car[6])[15] + 20;
                        if (!Track.isPaused(playState)) {
                            totalTicks += 20;
                            if (!((boolean[]) playState[7])[1]) {
                                int abs = Math.abs(Track.hypotFixed(((int[]) playState[6])[34] - ((int[]) playState[2])[0], ((int[]) playState[6])[35] - ((int[]) playState[3])[0]));
                                totalDrift += Track.mulFixed(abs, Track.FOV_SCALE);
                                continue;
                            }
                            idleTicks += 20;
                        }
                    }
                }
                // The renderer is updated once per frame with the real frame time, after all
                // physics steps.
                renderer.reset(true);
                renderer.updateCars(deltaTime);
                renderer.stepPosition(deltaTime);
                // During live play a bonus tracker runs: state 0 waits for a positive race
                // distance and stores the score as a base; state 1 sets trend to 2 above 200
                // points gained, 1 above 100, else 0, until the distance drops to 0 or below;
                // state 2 waits 500 ms before rearming.
                if (phase == 1) {
                    switch (bonusState) {
                        case 0:
                            if (Track.getRaceDistance(playState) > 0) {
                                bonusState = 1;
                                bonusTicks = 0;
                                bonusBase = ((int[]) playState[6])[21];
                            }
                            break;
                        case 1: {
                            int gained = ((int[]) playState[6])[21] - bonusBase;
                            trend = gained > 200 ? 2 : gained > 100 ? 1 : 0;
                            if (Track.getRaceDistance(playState) <= 0) {
                                bonusState = 2;
                                bonusTicks = 0;
                            }
                            break;
                        }
                        case 2:
                            if (bonusTicks > 500) {
                                bonusState = 0;
                                bonusTicks = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    bonusTicks += deltaTime;
                    // bonusAcc grows by (100 + gain) × delta / 256 each frame.
                    bonusAcc += (100 + ((int[]) playState[6])[21] - bonusBase) * deltaTime >> 8;
                }
                int result;
                // A paused state during an active race means failure: the assignment to lapPending
                // runs only when the race is active, the segment index is pushed into
                // lastPositions and the result is 2.
                if (Track.isRaceActive(playState) && (lapPending = Track.isPaused(playState))) {
                    int x = ((int[]) playState[5])[0];
                    for (int lp = lastPositions.length - 1; lp > 0; lp--) {
                        lastPositions[lp] = lastPositions[lp - 1];
                    }
                    lastPositions[0] = x;
                    result = 2;
                } else if (phase == 2 && Track.isRaceActive(playState)) {
                    result = 1;
                } else {
                    switch (phase) {
                        case 0:
                            // Phase 0 starts the run on the first steering key, clearing the
                            // per-run records and counting a play for the cell.
                            if (!rightPressed && !leftPressed) {
                                result = 0;
                                break;
                            }
                            streak = 0;
                            bestStreak = 0;
                            bestSlide = 0;
                            playCounts[selRow][selCol]++;
                            phase = 1;
                            phaseTicks = 0;
                            result = 0;
                            break;
                        case 1:
                            // When Track reports the run finished, phase 3 starts and the soft
                            // keys are rebuilt.
                            if (Track.isFinished(playState)) {
                                phase = 3;
                                phaseTicks = 0;
                                updateGameSoftKeys();
                            }
                            result = 0;
                            break;
                        case 3:
                            // After 2000 ms of run-out the shown score snaps to the target and
                            // result 1 starts the replay.
                            if (phaseTicks > 2000) {
                                ((int[]) playState[6])[21] = ((int[]) playState[6])[22];
                                phaseTicks = 0;
                                result = 1;
                                break;
                            }
                            result = 0;
                            break;
                        default:
                            result = 0;
                            break;
                    }
                }
                int action = result;
                // Latched cheat flags or a fire during replay force result 1, but a failure on
                // this frame turns it into 2.
                if (cheatFlagA || cheatFlagB || pendingAction) {
                    pendingAction = false;
                    action = 1;
                }
                if (action == 1 && lapPending) {
                    action = 2;
                }
                lapPending = false;
                switch (action) {
                    case 1:
                        // The first result 1 (not yet inLevel) starts the replay: score and time
                        // are captured unless paused, the play state is rebuilt, and levelTicks
                        // restarts for the score count-up.
                        if (!inLevel) {
                            inLevel = true;
                            lastScore = !Track.isPaused(playState) ? ((int[]) playState[6])[21] : 0;
                            lastTime = !Track.isPaused(playState) ? ((int[]) playState[6])[11] : 0;
                            startReplay();
                            locked = false;
                            updateGameSoftKeys();
                            levelTicks = 0;
                            break;
                        }
                        // The second result 1 ends the replay and leaves the level; abortRequested
                        // skips all bookkeeping.
                        inLevel = false;
                        pauseRequested = false;
                        if (!abortRequested) {
                            menuMode = 1;
                            unlockNextStage();
                            // Outside the stage-select cheat, the stage is marked complete and,
                            // when it was the highest unlocked, the unlock count and the stage
                            // move on by one, up to 11.
                            if (!stageSelectPressed) {
                                stageScores[level - 1][stage - 1] = 1;
                                if (stageUnlocked[level - 1] < 11 && stage == stageUnlocked[level - 1]) {
                                    stageUnlocked[level - 1]++;
                                    stage++;
                                }
                            }
                            // Cheat flags replace the captured score with 100.
                            if (cheatFlagA) {
                                lastScore = 100;
                                cheatFlagA = false;
                            }
                            if (cheatFlagB) {
                                lastScore = 100;
                                cheatFlagB = false;
                            }
                            // currentScore keeps this cell's previous best before it may be
                            // replaced.
                            currentScore = bestScores[selRow][selCol];
                            if (lastScore > currentScore) {
                                bestScores[selRow][selCol] = lastScore;
                            }
                            if (bestTimes[selRow][selCol] < lastTime) {
                                bestTimes[selRow][selCol] = lastTime;
                            }
                            pathLength = 0;
                            // Sweeps the grid in row-major order; allStagesComplete is updated
                            // after each cell, so it can be true only from the second cell on, and
                            // only once the final stage is complete. The first locked cell then
                            // opens the next locked column of selRow, or else column 0 of the next
                            // row, and moves the selection there; the labelled loop ends after
                            // that one unlock.
                            boolean allStagesComplete = false;
                            int row = 0;
                            rows:
                            while (row != 9) {
                                int col = 0;
                                while (true) {
                                    if (col == 11) {
                                        row++;
                                        continue rows;
                                    }
                                    if (allStagesComplete && !unlocked[row][col]) {
                                        pendingFlag = false;
                                        for (int k = 0; k < 11; k++) {
                                            if (!unlocked[selRow][k]) {
                                                unlocked[selRow][k] = true;
                                                selColNext = k;
                                                pendingFlag = true;
                                                break;
                                            }
                                        }
                                        if (!pendingFlag && selRow < 8 && !unlocked[selRow + 1][0]) {
                                            unlocked[selRow + 1][0] = true;
                                            selColNext = 0;
                                            selRowNext = selRow + 1;
                                            pendingFlag = true;
                                        }
                                        recentPath[pathLength++] = selColNext;
                                        if (pendingFlag) {
                                            pendingFlag = false;
                                            selRow = selRowNext;
                                            selCol = selColNext;
                                        }
                                        break;
                                    }
                                    allStagesComplete = stageScores[8][10] != 0;
                                    col++;
                                }
                                break;
                            }
                            // canSkip follows the final stage's completion unless noSpecial is
                            // set.
                            if (!noSpecial) {
                                canSkip = stageScores[8][10] != 0;
                            } else {
                                canSkip = false;
                            }
                            // The run's records feed the all-time bests before saving.
                            if (streak > bestCombo) {
                                bestCombo = streak;
                            }
                            if (bestSlide > bestDrift) {
                                bestDrift = bestSlide;
                            }
                            if (bestStreak > bestAir) {
                                bestAir = bestStreak;
                            }
                            saveGame();
                            return 2;
                        }
                        return 2;
                    case 2:
                        // A failed attempt only increments the cell's attempt count; the caller
                        // receives 4.
                        attempts[selRow][selCol]++;
                        return 4;
                    default:
                        break;
                }
                // elapsedTime runs only while the bonus tracker is active.
                if (bonusState != 0) {
                    elapsedTime += deltaTime;
                }
                // A latched command 9 is consumed here and reported as 1.
                if ((inputFlags & 64) != 0) {
                    inputFlags ^= 64;
                    return 1;
                }
                return 0;
            }
            case 29: {
                int delta = deltaTime;
                // Level-select tick: the deferred refresh and message extension run first, then
                // the flags raised by onInput.
                if (refreshLevel) {
                    refreshMenu();
                    refreshLevel = false;
                }
                if (pendingMessage) {
                    pendingMessage = false;
                    extendMessage();
                }
                if (tutorialMode) {
                    if (nextPressed) {
                        nextPressed = false;
                        tutorialMode = false;
                        refreshLevel = true;
                    }
                } else if (menuMode == 1) {
                    if (selectPressed) {
                        selectPressed = false;
                        refreshLevel = true;
                        // Picks the first stage to show: stage 1 when the next level is already
                        // open, else the highest unlocked stage; the last level uses stage 1 once
                        // noSpecial is set.
                        int selected = level - 1;
                        if (selected < 8) {
                            if (levelUnlocked[selected + 1] != 0) {
                                stage = 1;
                            } else {
                                stage = stageUnlocked[selected];
                            }
                        } else if (selected == 8) {
                            if (noSpecial) {
                                stage = 1;
                            } else {
                                stage = stageUnlocked[selected];
                            }
                        }
                        updateLevelLabel();
                        menuMode = 2;
                    } else {
                        // Back saves progress and returns 8.
                        if (backPressed) {
                            backPressed = false;
                            saveGame();
                            return 8;
                        }
                        // Cheat: opens every level and stage, marks all complete, gives 100 to
                        // cells without a score, sets noSpecial and returns 9.
                        if (cheatTrigger) {
                            cheatTrigger = false;
                            for (int unlockIdx = 0; unlockIdx < 9; unlockIdx++) {
                                levelUnlocked[unlockIdx] = 1;
                            }
                            for (int unlockIdx = 0; unlockIdx < 9; unlockIdx++) {
                                stageUnlocked[unlockIdx] = 11;
                            }
                            for (int unlockIdx = 0; unlockIdx < 9; unlockIdx++) {
                                for (int stageIdx = 0; stageIdx < 11; stageIdx++) {
                                    stageScores[unlockIdx][stageIdx] = 1;
                                    if (bestScores[unlockIdx][stageIdx] == 0) {
                                        bestScores[unlockIdx][stageIdx] = 100;
                                    }
                                }
                            }
                            noSpecial = true;
                            cursorRow = 8;
                            return 9;
                        }
                    }
                } else if (menuMode == 2) {
                    // Select opens the chosen stage: selRow and selCol take the current level and
                    // stage, and the result is 7.
                    if (selectPressed) {
                        selectPressed = false;
                        wantsOpen = true;
                        selRow = level - 1;
                        selCol = stage - 1;
                        return 7;
                    }
                    if (backPressed) {
                        backPressed = false;
                        refreshLevel = true;
                        updateMessage(labelBack);
                        menuMode = 1;
                    } else if (stageSelectPressed) {
                        stageSelectPressed = false;
                        // Stage cheat: the unlock count rises to stage + 1 (11 at most), stages up
                        // to the current one are marked complete with 100 for empty scores, and
                        // the next level may unlock.
                        if (stageUnlocked[level - 1] < stage + 1) {
                            if (stage == 11) {
                                stageUnlocked[level - 1] = stage;
                            } else {
                                stageUnlocked[level - 1] = stage + 1;
                            }
                        }
                        for (int stageIdx = 0; stageIdx < stage; stageIdx++) {
                            stageScores[level - 1][stageIdx] = 1;
                            if (bestScores[level - 1][stageIdx] == 0) {
                                bestScores[level - 1][stageIdx] = 100;
                            }
                        }
                        if (stage == 11) {
                            stageScores[level - 1][10] = 1;
                        }
                        unlockNextStage();
                        if (!noSpecial) {
                            canSkip = stageScores[8][10] != 0;
                        } else {
                            canSkip = false;
                        }
                        return 9;
                    }
                }
                // When no flag was taken, the tutorial panel and message overlay advance and the
                // tick returns -1.
                if (tutorialMode) {
                    GameMidlet.pollCommand(tutorialScreen, delta);
                }
                renderOverlay(delta);
                return -1;
            }
            case 30:
                return 2;
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 65544:
            case 65551:
                // Menu screens take their result from GameMidlet.mapKey.
                return GameMidlet.mapKey(deltaTime);
            case 65542:
                return 2;
            case 65543:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Writes all progress to record store c unless cheats are on. The buffer is set to stream mode
     * (fp[5][0] false), so the bytes come from the ByteArrayOutputStream. The old store is deleted
     * first and the data added to a fresh one, so its only record has id 1, which readRecordStore
     * reads.
     */
    private static void saveGame() {
        if (!cheatsEnabled) {
            Object[] fp = new Object[6];
            GameMidlet.initBuffers(fp);
            fp[2] = new ByteArrayOutputStream();
            fp[4] = new DataOutputStream((ByteArrayOutputStream) fp[2]);
            ((boolean[]) fp[5])[0] = false;
            // writeState runs first so the data starts with the fields updateMenu mode 4 reads
            // first.
            writeState(fp);
            // Per-cell order matches what mode 4 reads back: best score, time, combo, attempts,
            // plays, then the unlocked byte.
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 11; j++) {
                    GameMidlet.writeInt(fp, bestScores[i][j]);
                    GameMidlet.writeInt(fp, bestTimes[i][j]);
                    GameMidlet.writeInt(fp, bestCombos[i][j]);
                    GameMidlet.writeInt(fp, attempts[i][j]);
                    GameMidlet.writeInt(fp, playCounts[i][j]);
                    GameMidlet.writeByte(fp, unlocked[i][j] ? 1 : 0);
                }
            }
            GameMidlet.writeByte(fp, noSpecial ? 1 : 0);
            GameMidlet.writeByte(fp, vibrateOption ? 1 : 0);
            GameMidlet.writeByte(fp, hardMode ? 1 : 0);
            GameMidlet.writeByte(fp, hintLevel);
            GameMidlet.writeInt(fp, totalTicks);
            GameMidlet.writeInt(fp, totalDrift);
            GameMidlet.writeInt(fp, bestSpeed);
            GameMidlet.writeInt(fp, bestDrift);
            GameMidlet.writeInt(fp, bestCombo);
            GameMidlet.writeInt(fp, bestAir);
            String name = "c";
            byte[] data = null;
            if (fp != null) {
                if (((boolean[]) fp[5])[0]) {
                    if (((int[]) fp[3])[1] == 0 && ((int[]) fp[3])[0] == ((byte[]) fp[1]).length) {
                        data = (byte[]) fp[1];
                    } else {
                        data = new byte[((int[]) fp[3])[0]];
                        System.arraycopy(fp[1], ((int[]) fp[3])[1], data, 0, ((int[]) fp[3])[0]);
                    }
                } else {
                    data = ((ByteArrayOutputStream) fp[2]).toByteArray();
                }
            }
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            if (data != null) {
                try {
                    RecordStore rs = RecordStore.openRecordStore(name, true);
                    rs.addRecord(data, 0, data.length);
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Resets progress to a fresh game: tutorial on, level 1 and its stage 1 open, cell (0, 0)
     * unlocked and selected, records cleared, options back to their defaults. It saves at once, so
     * a later load finds this state.
     */
    private static void initNewGame() {
        tutorialMode = true;
        level = 1;
        levelUnlocked = new int[9];
        for (int i = 0; i < levelUnlocked.length; i++) {
            if (i == 0) {
                levelUnlocked[i] = 1;
            } else {
                levelUnlocked[i] = 0;
            }
        }
        stageUnlocked = new int[11];
        for (int i = 0; i < stageUnlocked.length; i++) {
            if (i == 0) {
                stageUnlocked[i] = 1;
            } else {
                stageUnlocked[i] = 0;
            }
        }
        stageScores = new int[9][11];
        for (int i = 0; i < stageScores.length; i++) {
            for (int j = 0; j < stageScores[i].length; j++) {
                stageScores[i][j] = 0;
            }
        }
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 11; j++) {
                bestScores[i][j] = 0;
                bestTimes[i][j] = 0;
                bestCombos[i][j] = 0;
                attempts[i][j] = 0;
                playCounts[i][j] = 0;
                bestTimes[i][j] = 0;
                bestCombos[i][j] = 0;
                attempts[i][j] = 0;
                unlocked[i][j] = false;
            }
        }
        cursorRow = 0;
        noSpecial = false;
        vibrateOption = true;
        hardMode = false;
        unlocked[0][0] = true;
        totalTicks = 0;
        totalDrift = 0;
        bestSpeed = 0;
        bestDrift = 0;
        bestCombo = 0;
        bestAir = 0;
        pendingFlag = true;
        selRowNext = 0;
        selRow = 0;
        selCol = 0;
        hintLevel = 0;
        saveGame();
    }

    /**
     * Builds "row. name - stage-word col", both 1-based. Example: row 0, col 2 gives "1. ", the
     * first level name, " - ", text 15 and " 3".
     */
    public static String formatLevelName(int row, int col) {
        return (row + 1) + ". " + getString(levelNameIds[row]) + " - " + getString(15) + " " + (col + 1);
    }

    /**
     * Switches the active screen and clears held input. The hint dialog survives only when
     * returning to play from state 7 or 65538 without a pause request; soft keys are rebuilt
     * except on screens 35 and 36.
     */
    private static void setScreen(int from, int screen) {
        currentScreen = screen;
        inputFlags = 0;
        if (screen != 26 || (from != 7 && from != 65538) || pauseRequested) {
            dialogShown = false;
        }
        if (screen != 35 && screen != 36) {
            updateGameSoftKeys();
        }
        switch (screen) {
            case 26:
                // Arriving from anywhere else builds a fresh play state at startX, startY, binds
                // it to the renderer and shows the start hint unless replaying.
                if (from != 7 && from != 65538) {
                    Object[] ctx = new Object[8];
                    Track.initState(ctx, startX, startY, Track.pointY[0]);
                    playState = ctx;
                    renderer.bind(playState);
                    updateGameSoftKeys();
                    if (phase != 2) {
                        showHint(getString(20));
                    }
                    trend = 0;
                    return;
                }
                // Returning with the dialog still up shows only command 1.
                if (dialogShown) {
                    clearSoftKeys();
                    setSoftKey(1, 0);
                }
                // After a restart, with pause and resume both requested, the start hint shows
                // again.
                if (pauseRequested && resumeRequested && phase != 2) {
                    resumeRequested = false;
                    showHint(getString(20));
                    return;
                }
                break;
            case 29:
                // Level select opens on the level list, setting an empty level to 1 after
                // noSpecial; flags from earlier visits are cleared and the next tick refreshes the
                // view.
                if (menuMode == 0) {
                    menuMode = 1;
                }
                if (menuMode == 1 && noSpecial) {
                    if (level == -1 || level == 0) {
                        level = 1;
                    }
                } else if (menuMode == 2) {
                    updateLevelLabel();
                }
                selectPressed = false;
                backPressed = false;
                pendingMessage = true;
                wantsOpen = false;
                refreshLevel = true;
                return;
            case 30:
                return;
            case 31:
            case 32:
            case 33:
            case 34:
            case 37:
            case 65544:
            case 65551:
                GameMidlet.resetFlags();
                return;
            // Screens 35 and 36 switch to noSpecial mode and save; 36 also sets hardMode.
            case 35:
                noSpecial = true;
                canSkip = false;
                GameMidlet.resetFlags();
                saveGame();
                return;
            case 36:
                noSpecial = true;
                hardMode = true;
                GameMidlet.resetFlags();
                saveGame();
                break;
            case 65542:
                return;
            case 65543:
                return;
            default:
                break;
        }
    }

    /**
     * Prepares a play session: track tables, menu scroll, the sprite sheet bound to a channel, and
     * the dialog menu with command 1 in its first soft-key slot.
     */
    private static void startGame() {
        Track.initTables();
        GameMidlet.resetMenuScroll();
        GameMidlet.bindChannel(new Object[4], GameMidlet.openSpriteSheet(327688, true));
        Object[] menu = new Object[24];
        GameMidlet.initMenu(menu);
        gameState = menu;
        GameMidlet.initList(menu, 1, 1, 9);
        ((int[]) gameState[8])[0] = 1;
        GameMidlet.setMenuStyle(gameState, 4);
    }

    /**
     * Puts text into the dialog and frames it 116 pixels wide at x 6, at least three normal lines
     * high and otherwise as tall as the text within the screen less two soft-key lines, centred
     * vertically. dialogTimer restarts, so the close delay in onInput counts from here.
     */
    private static void showHint(String text) {
        GameMidlet.setItem(gameState, 0, 1, text, -1);
        GameMidlet.measureHeight(gameState, 96, 96);
        int h = Math.max(GameMidlet.measureHeight(gameState, 116, 128 - (lineHeight << 1)), GameMidlet.lineHeight(DCThrillNY.normalStyle) * 3);
        GameMidlet.initFrame(gameState, 6, (128 - h) >> 1, 116, h);
        GameMidlet.resetMenu(gameState);
        dialogTimer = 0;
        dialogShown = true;
    }

    /**
     * Soft keys for the active screen: on the play screen command 14 while inLevel and not
     * finished, otherwise 9; screen 30 gets 1 and 5; screen 65542 gets 14.
     */
    private static void updateGameSoftKeys() {
        clearSoftKeys();
        switch (currentScreen) {
            case 26:
                if (playState != null) {
                    if (!Track.isFinished(playState) && inLevel) {
                        setSoftKey(14, 0);
                        return;
                    }
                    setSoftKey(9, 0);
                }
                break;
            case 30:
                setSoftKey(1, 0);
                setSoftKey(5, 0);
                return;
            case 65542:
                setSoftKey(14, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Sums the best scores of all 99 cells.
     */
    public static final int getTotalScore() {
        int total = 0;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 11; j++) {
                total += bestScores[i][j];
            }
        }
        return total;
    }

    /**
     * Replaces the message panel with a full-screen title; fitWidth selects style 3 over style 2.
     */
    private static void showMessage(String text, boolean fitWidth) {
        hideMessage();
        Object[] screen = new Object[24];
        GameMidlet.initMenu(screen);
        messageScreen = screen;
        GameMidlet.initList(screen, 0, 0, 1);
        GameMidlet.setTitle(messageScreen, text, (Image) null, 1);
        if (fitWidth) {
            GameMidlet.setMenuStyle(messageScreen, 3);
        } else {
            GameMidlet.setMenuStyle(messageScreen, 2);
        }
        GameMidlet.initFrame(messageScreen, 0, 0, 128, 128);
        GameMidlet.resetMenu(messageScreen);
    }

    /**
     * Creates the panel on first use, then retitles it and lays it out 124 pixels wide.
     */
    private static void updateMessage(String text) {
        if (messageScreen == null) {
            showMessage(text, false);
        }
        GameMidlet.setTitle(messageScreen, text, (Image) null, 1);
        GameMidlet.layoutMenu(messageScreen, 124, 128, false);
    }

    /**
     * Sets the panel's timing slot [22][28] to 2000; used when level select opens and for the
     * stage header.
     */
    private static void extendMessage() {
        if (messageScreen != null) {
            ((int[]) messageScreen[22])[28] = 2000;
        }
    }

    /**
     * Advances the message panel by delta ms when one exists.
     */
    public static void renderOverlay(int delta) {
        if (messageScreen != null) {
            GameMidlet.pollCommand(messageScreen, delta);
        }
    }

    public static void drawMessage(Graphics g) {
        if (messageScreen != null) {
            GameMidlet.paintMenu(messageScreen, g);
        }
    }

    /**
     * Frees the panel's items before dropping the reference.
     */
    public static void hideMessage() {
        if (messageScreen != null) {
            GameMidlet.clearItems(messageScreen);
            messageScreen = null;
        }
    }

    /**
     * ORs two bits into the slot at replayBitPos, so the buffer has to be zeroed before recording,
     * which clearReplay does. Example: position 5 is byte 1, bits 2 and 3. Beyond 9000 steps
     * nothing is written and the cursor stops.
     */
    private static void writeReplayBit(byte bit) {
        int byteIndex = replayBitPos >> 2;
        int shift = replayBitPos & 3;
        if (byteIndex < replayBits.length) {
            replayBits[byteIndex] |= (byte) (bit << (shift << 1));
            replayBitPos++;
        }
    }

    /**
     * Performs one loading step for a track, chosen by eventType: 0 resets the start point and
     * position history, 1 makes the renderer, 2 loads the track, 5 resets the phase and clears the
     * replay, and 6 to 11 pass steps 0 to 5 to the renderer.
     */
    private static void onGameEvent(int track, int eventType, boolean reloading) {
        switch (eventType) {
            case 0:
                startX = 1;
                startY = 1;
                for (int i = 0; i < lastPositions.length; i++) {
                    lastPositions[i] = -1;
                }
                return;
            case 1:
                if (renderer == null) {
                    renderer = new Track();
                    return;
                }
                return;
            case 2:
                Track.loadTrack(track);
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                phase = 0;
                phaseTicks = 0;
                replayBitPos = 0;
                clearReplay();
                resetPlay();
                return;
            default:
                int idx = eventType - 6;
                if (idx < 6) {
                    renderer.handleState(idx, reloading);
                }
                return;
        }
    }

    private static void clearReplay() {
        for (int i = 0; i < replayBits.length; i++) {
            replayBits[i] = 0;
        }
    }

    /**
     * Starts the replay from a fresh play state built at the same start point, so the recorded
     * steps are applied to the same initial state as the live run.
     */
    private static void startReplay() {
        replayBitPos = 0;
        phase = 2;
        phaseTicks = 0;
        Object[] ctx = new Object[8];
        Track.initState(ctx, startX, startY, Track.pointY[0]);
        playState = ctx;
        renderer.bind(playState);
    }

    /**
     * Replay and the other non-live phases draw on black, clipped to the band from y 16 to 112,
     * with an R in the top-left for the upper half of each 1024 ms cycle. Live phases draw full
     * screen with the lap counter.
     */
    private static void drawPlayfield(Graphics g) {
        if (phase != 1 && phase != 0 && phase != 3) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.setClip(0, 16, 128, 96);
            renderer.render(g);
            g.setClip(0, 0, 128, 128);
            if (phase == 2 && (System.currentTimeMillis() & 1023) > 511) {
                GameMidlet.drawText(DCThrillNY.selectedStyle, g, "R", 4, 4, 20);
            }
            return;
        }
        renderer.render(g);
        clipW = 128;
        clipH = 128;
        g.setClip(0, 0, clipW, clipH);
        renderer.drawLapCounter(g);
    }

    /**
     * Resets the bonus tracker and trend before a run.
     */
    private static void resetPlay() {
        trend = 0;
        bonusState = 0;
        bonusTicks = 0;
    }

    public static void drawStats(Graphics g) {
        Track.paintBackdrop(g);
    }

    /**
     * Parses a menu-tree record: byte 0 is the number of link targets, byte 1 is skipped, and that
     * many big-endian shorts follow. After one more skipped byte come three group counts A, B and
     * C, one type byte per item, one big-endian offset short per item, and the initially selected
     * item. Items of groups B and C are decoded at once; group A slots start empty.
     */
    public static void initPlayer(Object[] ctx, int idx, Object[] menuCtx) {
        ctx[13] = new int[12];
        ctx[15] = new boolean[4];
        ((int[]) ctx[13])[0] = -1;
        ((int[]) ctx[13])[1] = -1;
        ctx[14] = menuCtx;
        byte[] data = loadRecord(idx);
        ctx[0] = data;
        int count = data[0] & 255;
        int off = 2;
        ctx[7] = new short[count];
        for (int i = 0; i < count; i++) {
            ((short[]) ctx[7])[i] = (short) (((data[off++] & 255) << 8) | (data[off++] & 255));
        }
        off++;
        // ctx[13] receives [2] A, [3] the first B index (equal to A), [4] B and [5] the first C
        // index (A + B); [6] later counts the history depth.
        int countA = data[off++] & 255;
        ((int[]) ctx[13])[2] = countA;
        ((int[]) ctx[13])[3] = ((int[]) ctx[13])[2];
        ((int[]) ctx[13])[4] = data[off++] & 255;
        ((int[]) ctx[13])[5] = ((int[]) ctx[13])[3] + ((int[]) ctx[13])[4];
        int countC = data[off++] & 255;
        int total = ((int[]) ctx[13])[2] + ((int[]) ctx[13])[4] + countC;
        ctx[1] = new byte[total];
        for (int i = 0; i < total; i++) {
            ((byte[]) ctx[1])[i] = data[off++];
        }
        ctx[8] = new short[total];
        for (int i = 0; i < total; i++) {
            ((short[]) ctx[8])[i] = (short) (((data[off++] & 255) << 8) | (data[off++] & 255));
        }
        ((int[]) ctx[13])[1] = data[off] & 255;
        ctx[3] = new Object[((int[]) ctx[13])[2]][];
        ctx[4] = new short[((int[]) ctx[13])[2]][];
        ctx[5] = new short[((int[]) ctx[13])[4]][];
        ctx[6] = new short[countC][];
        ctx[2] = new byte[((int[]) ctx[13])[2]];
        int seg = ((int[]) ctx[13])[2];
        for (int t = 0; t < ((int[]) ctx[13])[4]; t++) {
            decodeTrack(ctx, seg);
            seg++;
        }
        for (int cp = 0; cp < countC; cp++) {
            decodeCheckpoint(ctx, seg);
            seg++;
        }
        // History of visited items, sized to one entry per item.
        ctx[11] = new short[((int[]) ctx[13])[2] + countC + ((int[]) ctx[13])[4]];
        ((int[]) ctx[13])[6] = 0;
        ((boolean[]) ctx[15])[1] = false;
    }

    /**
     * Only group A indices count as segments.
     */
    public static final boolean hasSegment(Object[] ctx, int index) {
        return index < ((int[]) ctx[13])[2];
    }

    /**
     * Walks rows records of a 4-byte big-endian int and a count byte and returns the offset after
     * them. Example: 3 rows starting at 10 return 25.
     */
    public static int parseTable(byte[] data, int off, int rows, Image[][] img, Object[][] result) {
        img[0] = null;
        result[0] = null;
        int[] positions = new int[rows];
        byte[] count = new byte[rows];
        for (int i = 0; i < rows; i++) {
            positions[i] = readInt32(data, off);
            off += 4;
            count[i] = data[off++];
        }
        return off;
    }

    /**
     * Decodes B item idx: its offset sits at index A + (idx - first B) of the offset table and
     * points to a length byte followed by that many values.
     */
    public static final void decodeTrack(Object[] ctx, int idx) {
        byte[] data = (byte[]) ctx[0];
        int off = ((short[]) ctx[8])[((int[]) ctx[13])[2] + (idx - ((int[]) ctx[13])[3])];
        int n = data[off++] & 255;
        short[] arr = new short[n];
        for (int i = 0; i < n; i++) {
            arr[i] = toShortValue(data[off++]);
        }
        ((short[][]) ctx[5])[idx - ((int[]) ctx[13])[3]] = arr;
    }

    /**
     * Bytes 0 to 254 keep their unsigned value and 255 becomes -1, a none marker.
     */
    public static short toShortValue(byte b) {
        short s = (short) (b & 255);
        if (s == 255) {
            return -1;
        }
        return s;
    }

    /**
     * Big-endian signed read; the top byte needs no mask, since shifting it by 24 pushes its
     * sign-extension bits out.
     */
    public static int readInt32(byte[] buf, int off) {
        return (buf[off++] << 24) | ((buf[off++] & 255) << 16) | ((buf[off++] & 255) << 8) | (buf[off] & 255);
    }

    /**
     * Decodes C item idx as a pair of values from its offset at table index A + B + (idx - first
     * C).
     */
    public static final void decodeCheckpoint(Object[] ctx, int idx) {
        byte[] data = (byte[]) ctx[0];
        int off = ((short[]) ctx[8])[((int[]) ctx[13])[2] + ((int[]) ctx[13])[4] + (idx - ((int[]) ctx[13])[5])];
        short[] pair = new short[2];
        pair[0] = toShortValue(data[off++]);
        pair[1] = toShortValue(data[off]);
        ((short[][]) ctx[6])[idx - ((int[]) ctx[13])[5]] = pair;
    }

    /**
     * Handles a navigation event on the menu tree: -1 does nothing, -2 reruns the first entry of
     * ctx[9], -3 goes back one level, and an index jumps to its link target, recording the item
     * left in history and storing its selection. The event's own action then runs.
     */
    public static final void handleEvent(Object[] ctx, int evt) {
        short prev = -1;
        if (((int[]) ctx[13])[6] > 0) {
            prev = ((short[]) ctx[11])[((int[]) ctx[13])[6] - 1];
        }
        if (evt == -1) {
            return;
        }
        if (evt == -2) {
            if (ctx[9] != null && ((short[]) ctx[9]).length > 0) {
                handleEvent(ctx, ((short[]) ctx[9])[0]);
            }
            return;
        }
        // Going back restores the previous item from history and drops one entry.
        if (evt == -3) {
            ((boolean[]) ctx[15])[0] = false;
            ((int[]) ctx[13])[1] = prev;
            ((int[]) ctx[13])[6] = ((int[]) ctx[13])[6] - 1;
            return;
        }
        if (evt >= 0) {
            short current = ((short[]) ctx[7])[evt];
            // A target of -1 moves nowhere but the event's action still runs.
            if (current != -1) {
                ((boolean[]) ctx[15])[0] = true;
                ((int[]) ctx[13])[1] = current;
                // A group A item remembers the selection of the menu being left, taken from
                // ctx[16].
                if (hasSegment(ctx, ((int[]) ctx[13])[0])) {
                    ((byte[]) ctx[2])[((int[]) ctx[13])[0]] = (byte) ((int[]) ((Object[]) ctx[16])[22])[38];
                }
                // Jumping to the item just before in history counts as going back: that entry is
                // popped instead of a new one pushed.
                if (prev == current) {
                    ((boolean[]) ctx[15])[0] = false;
                    ((int[]) ctx[13])[6] = ((int[]) ctx[13])[6] - 1;
                } else if (((boolean[]) ctx[15])[1]) {
                    // History is recorded only while ctx[15][1] is set.
                    int top = ((int[]) ctx[13])[6];
                    ((int[]) ctx[13])[6] = top + 1;
                    ((short[]) ctx[11])[top] = (short) ((int[]) ctx[13])[0];
                }
            }
            Object[] screenState = (Object[]) ctx[14];
            switch (evt) {
                case -269:
                case 4:
                    // Leaves the level select and, with vibration on, opens screen 7.
                    menuMode = 0;
                    if (vibrateOption) {
                        GameMidlet.setScreen(7);
                    }
                    return;
                case -268:
                case 3:
                    return;
                case -266:
                case 40:
                case 48:
                    updateMessage(getString(-2));
                    return;
                case -263:
                case 26:
                    // Restart into replay: the play state is rebuilt, the run is locked, and the
                    // end of this replay will skip bookkeeping.
                    startReplay();
                    locked = true;
                    abortRequested = true;
                    inLevel = true;
                    return;
                case -262:
                case 22:
                case 34:
                    // Restart: clears the replay, rebuilds the play state at phase 0, and raises
                    // the flags that make setScreen show the start hint again.
                    elapsedTime = 0;
                    pauseRequested = true;
                    replayBitPos = 0;
                    clearReplay();
                    phase = 0;
                    phaseTicks = 0;
                    playState = new Object[8];
                    Track.initState(playState, startX, startY, Track.pointY[0]);
                    renderer.bind(playState);
                    resetPlay();
                    inLevel = false;
                    resumeRequested = true;
                    return;
                case -261:
                case 25:
                    // Back to the stage list, keeping the cursor on the level after a fresh
                    // unlock.
                    if (stageJustUnlocked) {
                        cursorRow = level;
                    }
                    menuMode = 2;
                    abortRequested = false;
                    inLevel = false;
                    return;
                case -257:
                    return;
                case -256:
                    // The chosen stage column comes from the selected index of screenState[6].
                    selCol = ((int[]) ((Object[]) screenState[6])[22])[38];
                    cursorRow = selRow;
                    return;
                case 2:
                    // Points the cursor at the level before the first locked one. Example: unlocks
                    // {1, 1, 0, ...} give 1; with none locked, or only index 0 locked, it is 8.
                    int lastLevel = 0;
                    for (int i = 0; i < 9; i++) {
                        if (levelUnlocked[i] == 0) {
                            lastLevel = i;
                            i = 9;
                        }
                    }
                    if (lastLevel == 0) {
                        lastLevel = 8;
                    } else {
                        lastLevel--;
                    }
                    cursorRow = lastLevel;
                    return;
                case 5:
                    menuMode = 0;
                    return;
                case 6:
                    // Marks the midlet as destroyed.
                    GameMidlet.instance.destroyed = true;
                    return;
                case 7:
                    GameMidlet.setScreen(8);
                    return;
                case 10:
                    return;
                case 11:
                    break;
                case 12:
                    // Shows the stage header for the current level and stage, held longer by
                    // extendMessage.
                    showMessage(level + ". " + getString(levelNameIds[level - 1]) + " - " + getString(15) + " " + stage, true);
                    extendMessage();
                    return;
                case 13:
                    pauseRequested = false;
                    return;
                case 17:
                    ThrillCanvas.stopPendingSound();
                    GameMidlet.setScreen(10);
                    return;
                case 18:
                    return;
                case 19:
                case 37:
                    // Event 37 reads option slot 0 and event 19 slot 1; the value switches all
                    // sound on or off, then a sound is played once.
                    int slot = evt == 37 ? 0 : 1;
                    setVibration(((int[]) ((Object[]) screenState[6])[18])[slot] != 0);
                    playMusic(327682, 1);
                    return;
                case 20:
                case 21:
                case 38:
                case 39:
                case 41:
                    // These events reset all progress and save it.
                    initNewGame();
                    return;
                case 24:
                case 33:
                    return;
                case 27:
                    pendingMenu = true;
                    return;
                case 28:
                    GameMidlet.setScreen(12);
                    break;
                case 29:
                    return;
                case 30:
                    return;
                case 31:
                    return;
                case 32:
                    return;
                case 36:
                    vibrateOption = false;
                    return;
                case 42:
                    GameMidlet.setScreen(2);
                    return;
                case 43:
                    GameMidlet.setScreen(3);
                    return;
                case 44:
                    GameMidlet.setScreen(4);
                    return;
                case 45:
                    GameMidlet.setScreen(5);
                    return;
                case 46:
                    setVibration(true);
                    return;
                case 47:
                    setVibration(false);
                    return;
                default:
                    return;
            }
            // Events 11 and 28 reach here and put the cursor on the selected row.
            cursorRow = selRow;
        }
    }

    /**
     * Frees and empties group A slot slot if it holds a menu.
     */
    public static final void clearSlot(Object[] ctx, int slot) {
        if (((Object[][]) ctx[3])[slot] != null) {
            GameMidlet.clearItems(((Object[][]) ctx[3])[slot]);
            ((Object[][]) ctx[3])[slot] = null;
        }
    }

    /**
     * Returns -1 unless loading (ctx[15][2]). The bar has two parts: the first covers 100 - [11]
     * percent by [8] of [7] steps, the second the last [11] percent. Example: [11] 20, [7] 10, [8]
     * 5 give 40 in the first part and 90 in the second; the first reports 100 only when all steps
     * are done and nothing is pending.
     */
    public static final int getProgressPercent(Object[] ctx) {
        int pct = -1;
        if (((boolean[]) ctx[15])[2]) {
            int base = 100 - ((int[]) ctx[13])[11];
            if (((boolean[]) ctx[15])[3]) {
                pct = base + ((((int[]) ctx[13])[8] * ((int[]) ctx[13])[11]) / ((int[]) ctx[13])[7]);
            } else {
                pct = (((int[]) ctx[13])[8] * base) / ((int[]) ctx[13])[7];
                if ((((int[]) ctx[13])[8] == ((int[]) ctx[13])[7]) && GameMidlet.getPendingCount() == 0) {
                    pct = 100;
                }
            }
        }
        return pct;
    }

    /**
     * Draws img[0] at x, y plus the offset in ctx[1], always top-left anchored.
     */
    public static final void drawSprite(Object[] ctx, Image[] img, int x, int y, int anchor) {
        Image screenImg = img[0];
        int drawX = x + ((int[]) ctx[1])[0];
        int drawY = y + ((int[]) ctx[1])[1];
        ((Graphics) ctx[0]).drawImage(screenImg, drawX, drawY, 20);
    }

    /**
     * Sets the offset that drawSprite adds.
     */
    public static final void setPosition(Object[] ctx, int x, int y) {
        ((int[]) ctx[1])[0] = x;
        ((int[]) ctx[1])[1] = y;
    }

    /**
     * Finds the first locked level and unlocks it, with its stage 1, when the level before it has
     * all 11 stages open and the current stage is 11; stageJustUnlocked then tells the menus to
     * move on. With every level open nothing happens.
     */
    private static void unlockNextStage() {
        int idx = -1;
        for (int i = 0; i < 9; i++) {
            if (levelUnlocked[i] == 0) {
                idx = i;
                i = 9;
            }
        }
        if (idx == -1) {
            return;
        }
        if (stageUnlocked[idx - 1] == 11 && stage == 11) {
            levelUnlocked[idx] = 1;
            stageUnlocked[idx] = 1;
            stageJustUnlocked = true;
        }
    }

    /**
     * Example: level 5 gives "5. " followed by the medium label.
     */
    private static void updateLevelLabel() {
        currentLabel = null;
        if (level == 1 || level == 4 || level == 7) {
            currentLabel = labelEasy;
        } else if (level == 2 || level == 5 || level == 8) {
            currentLabel = labelMedium;
        } else {
            currentLabel = labelHard;
        }
        currentLabel = level + ". " + currentLabel;
        updateMessage(currentLabel);
    }

    /**
     * Drops the cached level-select texts, the message panel and the level panels.
     */
    private static void clearLabels() {
        levelPrefix = null;
        rowText = null;
        labelBack = null;
        labelEasy = null;
        labelMedium = null;
        labelHard = null;
        currentLabel = null;
        hideMessage();
        if (levelScreens != null) {
            for (int i = 0; i < levelScreens.length; i++) {
                GameMidlet.clearItems(levelScreens[i]);
                levelScreens[i] = null;
            }
            levelScreens = null;
        }
    }

    /**
     * Soft keys for level select: in the tutorial only command 1; otherwise command 5, plus
     * command 0 when the level, or on the stage list the stage, is unlocked.
     */
    private static void refreshMenu() {
        clearSoftKeys();
        if (tutorialMode && menuMode == 1) {
            setSoftKey(1, 0);
            return;
        }
        if (menuMode == 1) {
            setSoftKey(5, 0);
            if (levelUnlocked[level - 1] != 0) {
                setSoftKey(0, 0);
            }
        } else {
            setSoftKey(5, 0);
            if (!(stageUnlocked[level - 1] < stage)) {
                setSoftKey(0, 0);
            }
        }
    }

    /**
     * Draws level select unless an unlock cheat is about to run. The stage list shows a window of
     * three stages around the current one, highlighted; locked stages use the disabled style, each
     * name right-aligned to x 56 and its best score at x 76. Up and down arrows appear only when
     * there is somewhere to go.
     */
    private static void drawLevelSelect(Graphics g) {
        if (!cheatTrigger && !stageSelectPressed) {
            Track.paintBackdrop(g);
            if (menuMode == 1) {
                if (tutorialMode) {
                    GameMidlet.paintMenu(tutorialScreen, g);
                } else {
                    GameMidlet.paintMenuAt(levelScreens[level - 1], g, 10, 64 - (((int[]) levelScreens[level - 1][22])[25] >> 1) - 4);
                }
            } else if (menuMode == 2) {
                int y = listY;
                int n = 0;
                for (int i = 0; i < listCount; i++) {
                    // Window start: 1 for stage 1, 9 for stage 11 (11 - (3 - 1)), else stage - 1.
                    // Example: stage 5 shows 4, 5 and 6.
                    if (i == 0) {
                        if (stage == 1) {
                            n = stage;
                        } else if (stage == 11) {
                            n = 11 - (listCount - 1);
                        } else {
                            n = stage - 1;
                        }
                    } else {
                        n++;
                    }
                    if (n == stage) {
                        g.setColor(2268136);
                        g.fillRect(2, y - 3, 124, GameMidlet.lineHeight(DCThrillNY.normalStyle) + 3);
                    }
                    rowText = levelPrefix + " " + n;
                    Object[] fnt;
                    if (stageUnlocked[level - 1] < n) {
                        fnt = DCThrillNY.disabledStyle;
                    } else {
                        fnt = DCThrillNY.normalStyle;
                    }
                    int x = 56 - GameMidlet.textWidth(fnt, rowText);
                    GameMidlet.drawText(fnt, g, rowText, x, y, 0);
                    GameMidlet.drawText(fnt, g, bestScores[level - 1][n - 1] + "", 76, y, 0);
                    y += GameMidlet.lineHeight(DCThrillNY.normalStyle) + 6;
                }
            }
            if (!tutorialMode) {
                drawMessage(g);
                if ((menuMode == 1 && level > 1) || (menuMode == 2 && stage > 1)) {
                    if (cursorRow > 5) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(0);
                    }
                    int arrowBaseY = 12 + GameMidlet.lineHeight(DCThrillNY.selectedStyle);
                    g.drawLine(59, arrowBaseY + 5, 64, arrowBaseY);
                    g.drawLine(64, arrowBaseY, 69, arrowBaseY + 5);
                }
                if ((menuMode == 1 && level < 9) || (menuMode == 2 && stage < 11)) {
                    if (cursorRow > 5) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(0);
                    }
                    int downArrowY = 126 - GameMidlet.lineHeight(DCThrillNY.selectedStyle) - 12;
                    g.drawLine(59, downArrowY - 5, 64, downArrowY);
                    g.drawLine(64, downArrowY, 69, downArrowY - 5);
                }
            }
        }
    }

    /**
     * Writes the head of the save in the order mode 4 reads it; the tutorial flag goes straight to
     * the DataOutputStream in stream mode, and each array length is written before its contents.
     */
    private static Object[] writeState(Object[] fp) {
        if (!((boolean[]) fp[5])[0]) {
            try {
                ((DataOutputStream) fp[4]).writeBoolean(tutorialMode);
            } catch (IOException e) {
            }
        }
        GameMidlet.writeInt(fp, level);
        GameMidlet.writeInt(fp, levelUnlocked.length);
        for (int i = 0; i < levelUnlocked.length; i++) {
            GameMidlet.writeInt(fp, levelUnlocked[i]);
        }
        GameMidlet.writeInt(fp, stageUnlocked.length);
        for (int i = 0; i < stageUnlocked.length; i++) {
            GameMidlet.writeInt(fp, stageUnlocked[i]);
        }
        int rows = stageScores.length;
        int cols = stageScores[0].length;
        GameMidlet.writeInt(fp, rows);
        GameMidlet.writeInt(fp, cols);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                GameMidlet.writeInt(fp, stageScores[i][j]);
            }
        }
        return fp;
    }
}
