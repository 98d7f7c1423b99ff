import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: boots the real MIDlet DCThrillNY from the built classes and data in MicroEmulator's
 * headless host, presses keys on the host's event thread and reads the game's own state.
 */
public class Game {
    /**
     * The key codes the host sends for the soft keys and the navigation keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static DCThrillNY midlet;

    /** The results dialog's lines of the last race that finishRace drove. */
    static String[][] resultLines;

    /**
     * Starts the MIDlet and waits for the splash screen. The host keeps record stores in memory,
     * unless the options say "--rms", "file".
     */
    static void boot(String... options) throws Exception {
        String[] args = new String[options.length + 2];
        // Loads the MIDlet from the test class path. The last argument names the MIDlet class.
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        args[args.length - 1] = "DCThrillNY";
        Thread host = new Thread(() -> org.microemu.app.Headless.main(args));
        // A daemon thread, so the JVM can exit when the tests end.
        host.setDaemon(true);
        host.start();
        // This also sets midlet, which stays null until GameMidlet.instance appears.
        waitFor(19, 10000);
    }

    /** Starts the MIDlet with the app property DCHOC-16 set, which lets the cheat code work. */
    static void bootWithCheatInput() throws Exception {
        java.io.File jad = java.io.File.createTempFile("cheats", ".jad");
        java.nio.file.Files.write(jad.toPath(), "DCHOC-16: 1\n".getBytes("ASCII"));
        boot("--propertiesjad", jad.getPath());
    }

    /** Boots, unless booted already, and goes through splash, intro and sound prompt to the main menu. */
    static void toMainMenu() throws Exception {
        // One MIDlet serves every test in this JVM, so tests share progress and the save.
        if (midlet == null) {
            boot();
        }
        // Splash 19 leads to intro 20, then to the sound prompt 2. Slot 4 there is Start, event
        // 50, which leads to the main menu 0.
        press(FIRE);
        waitFor(20, 3000);
        press(FIRE);
        waitFor(2, 3000);
        select(4);
        waitFor(0, 3000);
    }

    /** Main menu Play, past the first-time tutorial box, level 1, stage 1: the race's hint. */
    static void toRace() throws Exception {
        select(2);
        waitFor(29, 3000);
        // The tutorial box shows only while tutorialMode is set, so one extra FIRE closes it.
        if ((Boolean) field(ThrillCanvas.class, "tutorialMode")) {
            press(FIRE);
            pause(200);
        }
        press(FIRE);
        pause(200);
        press(FIRE);
        waitFor(26, 5000);
        pause(300);
    }

    /** Leaves the stage list for the main menu with Back, twice. */
    static void stagesToMainMenu() throws Exception {
        press(RIGHT_SOFT);
        pause(200);
        press(RIGHT_SOFT);
        waitFor(0, 3000);
    }

    /** From the race's hint: drives stage to the end, past the results, back to the stage list. */
    static void finishRace() throws Exception {
        press(FIRE);
        driveToEnd(8000);
        waitFor(34, 15000);
        // clone copies only the outer array. The line arrays inside stay shared with the game.
        resultLines = ((String[][]) ((Object[]) field(GameMidlet.class, "mainMenu"))[20]).clone();
        press(LEFT_SOFT);
        waitFor(4, 3000);
        select(0);
        waitFor(29, 3000);
    }

    /** From the main menu: finishes stage 1, then drives stage 2 into its hazard: the retry popup. */
    static void crashOnStage2() throws Exception {
        toRace();
        finishRace();
        press(FIRE);
        waitFor(26, 5000);
        press(FIRE);
        driveToEnd(10000);
        waitFor(32, 3000);
    }

    /** Holds RIGHT until the screen changes from the race. */
    static void driveToEnd(long ms) throws Exception {
        keyPressed(RIGHT);
        long end = System.currentTimeMillis() + ms;
        // screen() is -1 during a transition, so any change ends the loop. RIGHT is released even
        // on timeout, and the caller's waitFor reports the miss.
        while (screen() == 26 && System.currentTimeMillis() < end) {
            pause(50);
        }
        keyReleased(RIGHT);
    }

    /** Moves the menu selection to `item` and activates it with FIRE. */
    static void select(int item) throws Exception {
        moveTo(item);
        press(FIRE);
    }

    static void moveTo(int item) throws Exception {
        pause(100);
        Object[] menu = (Object[]) level()[16];
        while (selected(menu) != item) {
            int before = selected(menu);
            press(selected(menu) < item ? DOWN : UP);
            // A press that leaves the selection where it was throws, rather than looping for ever
            // on a slot that cannot be reached.
            if (selected(menu) == before) {
                throw new AssertionError("item " + item + " cannot be selected on screen " + screen());
            }
        }
    }

    static int selected(Object[] menu) {
        return ((int[]) menu[22])[38];
    }

    static void press(int key) throws Exception {
        keyPressed(key);
        keyReleased(key);
    }

    static void keyPressed(int key) throws Exception {
        onHost(() -> display().keyPressed(key));
    }

    static void keyReleased(int key) throws Exception {
        onHost(() -> display().keyReleased(key));
    }

    /** Runs `r` on the host's event thread, between two ticks of the game loop, and waits. */
    static void onHost(Runnable r) throws Exception {
        Object done = new Object();
        boolean[] ran = new boolean[1];
        // The lock is taken before the task is queued, and ran is checked in a loop, so an early
        // notify is not lost. If r throws, ran stays false and this keeps waiting in 5 s steps.
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(() -> {
                r.run();
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            });
            while (!ran[0]) {
                done.wait(5000);
            }
        }
        // Gives the game time to act on the change before the caller reads its state.
        pause(60);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Object[] level() throws Exception {
        Field f = DCThrillNY.class.getDeclaredField("currentLevel");
        f.setAccessible(true);
        return (Object[]) f.get(midlet);
    }

    /** The current screen, or -1 while loading or between screens. */
    static int screen() throws Exception {
        Object[] level = midlet == null ? null : level();
        // A second slot other than -1 means a screen change is under way.
        if (level == null || ((int[]) level[13])[1] != -1) {
            return -1;
        }
        return ((int[]) level[13])[0];
    }

    static void waitFor(int screen, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Read again on each poll, since a new boot replaces GameMidlet.instance.
            midlet = (DCThrillNY) GameMidlet.instance;
            if (screen() == screen) {
                pause(100);
                return;
            }
            pause(20);
        }
        throw new AssertionError("screen " + screen + " not reached; on screen " + screen());
    }

    /** A static field of a class, or a field of an object or of its superclasses. */
    static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f;
        try {
            f = c.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            // Looks only one superclass up. A field declared higher still throws
            // NoSuchFieldException.
            f = c.getSuperclass().getDeclaredField(name);
        }
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static void pause(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
