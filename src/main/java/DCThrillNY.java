/*
 * Runs a J2ME game shell in stages driven by updateTick: one load step per tick until seven have
 * run, then a per-tick screen state machine over one level held as a 17-slot Object array, which
 * paint and handleKey also read. When a screen change is pending in the level's int state,
 * updateTick queues menu updates, setup actions and screen builds and works through them in slices
 * of at most 50 ms per tick. During that work paint shows a progress view and input is ignored.
 * Once the queue is drained the new screen becomes current; otherwise each tick routes screen and
 * menu commands into ThrillCanvas.handleEvent.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCThrillNY extends GameMidlet {
    /**
     * True from the tick after the first updateTick until every load step has run; paint shows the
     * load bar and handleKey and setPhase do nothing while it is set.
     */
    private boolean loading;
    /**
     * Set once loading finishes and never cleared here; until then updateTick does nothing but
     * load work.
     */
    private boolean loaded;
    /**
     * Index of the next switch case in updateTick; steps without a case (2 and 3) still use up a
     * tick.
     */
    private int loadStep;
    private int loadStepCount;

    /**
     * Level built in load step 4 and handed to nextLevel only once all steps have run, so no tick
     * runs a half-loaded level.
     */
    private Object[] pendingLevel;
    /**
     * Level used by paint, handleKey and setPhase; slot 13 holds int state (0 current screen, 1
     * pending screen or -1, 7 queued step total, 8 steps done, 9 menu steps, 10 setup steps), slot
     * 15 booleans (2 busy building, 3 decoding phase), slot 1 a group byte per screen, slot 3
     * built menus per screen, slot 14 the screen state and slot 16 the active menu.
     */
    private Object[] currentLevel;
    /**
     * Level updateTick should run; copied into currentLevel at the start of a loaded tick when the
     * two differ.
     */
    private Object[] nextLevel;
    /**
     * While not -1, paint shows it as the second half of the bar and each loaded tick overwrites
     * it with the level's progress percent; its default value is 0.
     */
    private int transitionProgress;

    /**
     * Text styles filled by initFont in load step 1 and also installed as the inherited menu,
     * text, title and disabled font sets.
     */
    public static Object[] normalStyle;
    public static Object[] selectedStyle;
    public static Object[] disabledStyle;

    /**
     * Chooses one view per frame in priority order: load bar, nothing before a level exists,
     * transition bar, the level's own progress view while a screen change is being built, else the
     * current screen.
     */
    public final void paint(Graphics g) {
        if (loading) {
            // Loading covers the first half of the bar: with 7 steps, step 3 gives 3 * 50 / 7 = 21
            // percent.
            drawProgressBar(g, loadStep * 50 / loadStepCount);
        } else if (currentLevel == null) {
        } else if (transitionProgress != -1) {
            // The transition fills the second half: progress 0 shows 50 and 100 shows 100.
            drawProgressBar(g, 50 + transitionProgress / 2);
        } else if (((boolean[]) currentLevel[15])[2]) {
            // Boolean flag 2 is set while updateTick works through the queued steps of a screen
            // change, so the screen itself is not drawn mid-build.
            ThrillCanvas.drawProgress((Object[]) currentLevel[14], g, ThrillCanvas.getProgressPercent(currentLevel));
        } else {
            ThrillCanvas.drawScreen((Object[]) currentLevel[14], ((int[]) currentLevel[13])[0], g);
            // The active menu, if any, is drawn over the screen.
            if (currentLevel[16] != null) {
                ThrillCanvas.drawState(g, (Object[]) currentLevel[16]);
            }
        }
    }

    /**
     * Draws on a fixed 128 by 128 area: a white clear, a black outline and an orange one-pixel
     * line whose width scales 0 to 100 percent onto 0 to 60 pixels.
     */
    private static void drawProgressBar(Graphics g, int progress) {
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, 128, 128);
        // 50 percent gives 50 * 60 / 100 = 30 pixels; the width is not clamped, so callers keep
        // progress within 0 to 100.
        int barWidth = progress * 60 / 100;
        g.setColor(0);
        // drawRect spans one pixel more than its size, so the outline covers x 32 to 95 and y 61
        // to 65, leaving the fill at x 34 to 93 on row 63 inside it.
        g.drawRect(32, 61, 63, 4);
        g.setColor(0xcc6600);
        g.fillRect(34, 63, barWidth, 1);
    }

    /**
     * Advances the game one tick; before loading ends every call returns right after its load
     * work, and afterwards it either processes a pending screen change or forwards this tick's
     * commands.
     */
    public final void updateTick(int tick) {
        int i;
        if (!loaded) {
            if (loading) {
                // Finishing takes its own tick after step 6, and the level becomes current only on
                // the following tick through the nextLevel check below.
                if (loadStep >= loadStepCount) {
                    loaded = true;
                    loading = false;
                    nextLevel = pendingLevel;
                    ThrillCanvas.stopSound();
                } else {
                    // One loading step per tick
                    switch (loadStep) {
                        case 0:
                            loadPalettes();
                            break;
                        case 1:
                            // MIDP constants: 32 is FACE_MONOSPACE, 1 STYLE_BOLD, 0 STYLE_PLAIN
                            // and 8 SIZE_SMALL.
                            Font boldFont = Font.getFont(32, 1, 8);
                            Font plainFont = Font.getFont(32, 0, 8);
                            normalStyle = new Object[3];
                            initFont(normalStyle, plainFont, 0, -1);
                            selectedStyle = new Object[3];
                            initFont(selectedStyle, boldFont, 0xffffff, 0);
                            disabledStyle = new Object[3];
                            initFont(disabledStyle, boldFont, 0x7f7f7f, 0);
                            menuFonts = selectedStyle;
                            textFonts = normalStyle;
                            titleFonts = selectedStyle;
                            disabledFonts = disabledStyle;
                            break;
                        case 4:
                            // Only the reference to the level initialized here is kept; it is not
                            // run until loading finishes.
                            Object[] level = new Object[17];
                            Object[] screenState = new Object[7];
                            ThrillCanvas.initScreen(screenState);
                            ThrillCanvas.initPlayer(level, 65536, screenState);
                            pendingLevel = level;
                            break;
                        case 5:
                            byte[] record = ThrillCanvas.loadRecord(458753);
                            // Record layout: a signed count byte, then per entry a type byte, a
                            // 4-byte resource id, a 4-byte image id and a flag byte, 10 bytes
                            // each, so a count of 2 reads bytes 1 to 20; a count of zero or less
                            // registers nothing.
                            int count = record[0];
                            int pos = 1;
                            for (; count > 0; count--) {
                                byte resType = record[pos++];
                                int resId = ThrillCanvas.readInt32(record, pos);
                                pos += 4;
                                int imageId = ThrillCanvas.readInt32(record, pos);
                                pos += 4;
                                byte flag = record[pos++];
                                Image image = null;
                                // An image id of -1 registers the entry with a null image;
                                // otherwise the inherited loader is tried first and
                                // ThrillCanvas.loadImage only when that returns null.
                                if (imageId != -1 && (image = loadImage(imageId)) == null) {
                                    image = ThrillCanvas.loadImage(imageId);
                                }
                                ThrillCanvas.putResource(resType, resId, image, flag);
                            }
                            break;
                        case 6:
                            i = 0;
                            // The bound is re-read each pass, so if decodeNext shrinks the pending
                            // count the loop stops before reaching the starting count.
                            while (i < getPendingCount()) {
                                decodeNext();
                                i++;
                            }
                            break;
                    }
                    loadStep++;
                }
            } else {
                // The first call only arms the loader; step 0 runs on the next tick.
                loadStepCount = 7;
                loadStep = 0;
                loading = true;
            }
            return;
        } else if (nextLevel != currentLevel) {
            // Picks up the level published when loading finished.
            currentLevel = nextLevel;
        }
        if (currentLevel != null) {
            Object[] level = currentLevel;
            // A pending screen in int slot 1 starts the change; the while loop repeats if entering
            // a screen sets another one.
            if (((int[]) level[13])[1] != -1) {
                // A screen change is pending
                while (((int[]) level[13])[1] != -1) {
                    if (!((boolean[]) level[15])[2]) {
                        // Group of the current screen, or -1 when no screen is current yet (slot 0
                        // is -1).
                        byte oldGroup = ((int[]) level[13])[0] != -1 ? ((byte[]) level[1])[((int[]) level[13])[0]] : (byte) -1;
                        byte newGroup = ((byte[]) level[1])[((int[]) level[13])[1]];
                        // When a screen is current it is torn down before the new one is queued:
                        // its group's slots are cleared when leaving the group is not a valid
                        // move, a screen without a group has its own slot cleared, then doAction
                        // runs and the active menu, track, checkpoint and soft keys are reset.
                        if (((int[]) level[13])[0] != -1) {
                            if (oldGroup != -1) {
                                if (oldGroup != newGroup && !ThrillCanvas.isValidMove(oldGroup, newGroup)) {
                                    ThrillCanvas.resetScreen((Object[]) level[14], oldGroup);
                                    // Scans every screen from the last down and clears those in
                                    // the old group that have a segment.
                                    for (int j = ((byte[]) level[1]).length - 1; j >= 0; j--) {
                                        if (((byte[]) level[1])[j] == oldGroup && ThrillCanvas.hasSegment(level, j)) {
                                            ThrillCanvas.clearSlot(level, j);
                                        }
                                    }
                                }
                            } else if (ThrillCanvas.hasSegment(level, ((int[]) level[13])[0])) {
                                ThrillCanvas.clearSlot(level, ((int[]) level[13])[0]);
                            }
                            ThrillCanvas.doAction(((int[]) level[13])[0]);
                            level[16] = null;
                            level[9] = null;
                            level[10] = null;
                            ThrillCanvas.clearSoftKeys();
                        }
                        ((int[]) level[13])[9] = 0;
                        // Entering a different group queues every screen of that group that has a
                        // segment and no built menu yet, plus the group's menu item count when
                        // isValidMove rejects the reverse move; staying in the group, or a target
                        // with group -1, queues only the target screen under the same test.
                        if (newGroup != -1 && newGroup != oldGroup) {
                            if (!ThrillCanvas.isValidMove(newGroup, oldGroup)) {
                                ((int[]) level[13])[9] = ThrillCanvas.getMenuItemCount((Object[]) level[14], newGroup);
                            }
                            // Two passes, count then fill, give an exact-size array in ascending
                            // screen order, which the build steps later index directly.
                            int count = 0;
                            for (int k = 0; k < ((byte[]) level[1]).length; k++) {
                                if (((byte[]) level[1])[k] == newGroup && ThrillCanvas.hasSegment(level, k) && ((Object[][]) level[3])[k] == null) {
                                    count++;
                                }
                            }
                            short[] transitions = new short[count];
                            level[12] = transitions;
                            int filled = 0;
                            for (int k = 0; k < ((byte[]) level[1]).length; k++) {
                                if (((byte[]) level[1])[k] == newGroup && ThrillCanvas.hasSegment(level, k) && ((Object[][]) level[3])[k] == null) {
                                    transitions[filled++] = (short) k;
                                }
                            }
                        } else {
                            int nextScreen = ((int[]) level[13])[1];
                            if (!ThrillCanvas.hasSegment(level, nextScreen) || ((Object[][]) level[3])[nextScreen] != null) {
                                level[12] = new short[0];
                            } else {
                                level[12] = new short[]{(short) nextScreen};
                            }
                        }
                        ((int[]) level[13])[10] = ThrillCanvas.getSetupStepCount(((int[]) level[13])[1]);
                        ((int[]) level[13])[7] = ((int[]) level[13])[9] + ((int[]) level[13])[10] + ((short[]) level[12]).length;
                        ((int[]) level[13])[11] = 75;
                        // The total orders the work: menu updates first, then setup actions, then
                        // one build per queued screen; e.g. 3 menu items, 2 setup steps and 4
                        // screens give 9 steps. A total of 0 skips the busy phase and switches
                        // screens in this same tick.
                        if (((int[]) level[13])[7] > 0) {
                            ThrillCanvas.onPause((Object[]) level[14], true);
                            ((int[]) level[13])[8] = 0;
                            ((boolean[]) level[15])[2] = true;
                            ((boolean[]) level[15])[3] = false;
                            ThrillCanvas.clearSoftKeys();
                            // Leaves the while loop so the steps start on the next tick; meanwhile
                            // paint shows the progress view and handleKey returns early.
                            break;
                        }
                    } else {
                        // Runs at least one step per tick, then more until all are done or 50 ms
                        // have passed, keeping each frame short.
                        if (((int[]) level[13])[8] < ((int[]) level[13])[7]) {
                            // Work through the queued steps for at most 50 ms
                            long when = System.currentTimeMillis();
                            int elapsed;
                            do {
                                // In the decoding phase each step is one decodeNext; otherwise the
                                // step index picks the kind of work.
                                if (((boolean[]) level[15])[3]) {
                                    GameMidlet.decodeNext();
                                } else {
                                    int index = ((int[]) level[13])[8];
                                    if (index < ((int[]) level[13])[9]) {
                                        ThrillCanvas.updateMenu((Object[]) level[14], ((byte[]) level[1])[((int[]) level[13])[1]], index);
                                    } else {
                                        // The step index is split into ranges: with 3 menu steps
                                        // and 2 setup steps, index 4 gives action 1 and index 6
                                        // gives build 1, the second queued screen.
                                        int action = index - ((int[]) level[13])[9];
                                        if (action < ((int[]) level[13])[10]) {
                                            ThrillCanvas.handleAction(((int[]) level[13])[1], action);
                                        } else {
                                            int build = action - ((int[]) level[13])[10];
                                            short screenId = ((short[]) level[12])[build];
                                            // A queued screen that is not selectable is skipped
                                            // but still counts as a done step.
                                            if (ThrillCanvas.isSelectable(screenId)) {
                                                byte[] data = (byte[]) level[0];
                                                int src = ((short[]) level[8])[screenId];
                                                // Screen data at its offset from slot 8: item count,
                                                // kind, style and flag bytes, a 4-byte title id, a
                                                // title table, then an alignment byte, two soft key
                                                // and target byte pairs, and the items.
                                                byte itemCount = data[src++];
                                                Vector vector = new Vector();
                                                Image[][] imgBuf = new Image[1][];
                                                Object[][] samples = new Object[1][];
                                                byte kind = data[src++];
                                                byte style = data[src++];
                                                Object[] target = new Object[24];
                                                GameMidlet.initMenu(target);
                                                ThrillCanvas.onKeyAction((Object[]) level[14], screenId, target, 0);
                                                ThrillCanvas.forwardInput(target, kind, itemCount, style);
                                                ThrillCanvas.forwardFlag(target, data[src++]);
                                                int titleId = ThrillCanvas.readInt32(data, src);
                                                src += 4;
                                                String title = ThrillCanvas.getTitle(screenId, titleId, -1);
                                                // parseTable returns the offset after the table it
                                                // reads and leaves any image and samples in the
                                                // one-element holders.
                                                int itemSrc = ThrillCanvas.parseTable(data, src, 1, imgBuf, samples);
                                                Image image = imgBuf[0] == null ? null : imgBuf[0][0];
                                                Object[] samplesArr = samples[0];
                                                byte titleAlignment = data[itemSrc++];
                                                // The title is set only when there is text, samples
                                                // or an image to show.
                                                if (title != null && title.length() != 0 || samplesArr != null || image != null) {
                                                    ThrillCanvas.setMenuTitle(target, title, image, titleAlignment);
                                                }
                                                byte firstSoftKey = data[itemSrc++];
                                                // Targets are read unsigned so 255 means no target;
                                                // each real target is kept with its soft key as a
                                                // pair for the redirect lookup in later ticks, while
                                                // the soft key command is set either way.
                                                int firstTarget = data[itemSrc++] & 255;
                                                if (firstTarget != 255) {
                                                    vector.addElement(new Integer(firstSoftKey));
                                                    vector.addElement(new Integer(firstTarget));
                                                }
                                                ThrillCanvas.setSoftKeyCommand(target, firstSoftKey, 0);
                                                byte secondSoftKey = data[itemSrc++];
                                                int secondTarget = data[itemSrc++] & 255;
                                                if (secondTarget != 255) {
                                                    vector.addElement(new Integer(secondSoftKey));
                                                    vector.addElement(new Integer(secondTarget));
                                                }
                                                ThrillCanvas.setSoftKeyCommand(target, secondSoftKey, 1);
                                                // Each item starts with an opcode byte, and each
                                                // case steps over exactly its item's bytes so the
                                                // next opcode is read at the right offset.
                                                for (int cmd = 0; cmd < itemCount; cmd++) {
                                                    byte opcode = data[itemSrc++];
                                                    switch (opcode) {
                                                        case 0: {
                                                            int textId = ThrillCanvas.readInt32(data, itemSrc);
                                                            itemSrc += 4;
                                                            String text = ThrillCanvas.getTitle(screenId, textId, cmd);
                                                            itemSrc = ThrillCanvas.parseTable(data, itemSrc, 3, imgBuf, samples);
                                                            ThrillCanvas.addText(screenId, target, cmd, opcode, text, ThrillCanvas.toShortValue(data[itemSrc++]));
                                                            break;
                                                        }
                                                        case 1: {
                                                            int textId = ThrillCanvas.readInt32(data, itemSrc);
                                                            itemSrc += 4;
                                                            String text = ThrillCanvas.getTitle(screenId, textId, cmd);
                                                            // An option item reads its option count after the
                                                            // first table, then one 4-byte text id per option,
                                                            // before a table sized by that count.
                                                            int optionSrc = ThrillCanvas.parseTable(data, itemSrc, 4, imgBuf, samples);
                                                            byte optionCount = data[optionSrc++];
                                                            String[] options = new String[optionCount];
                                                            for (int optIdx = 0; optIdx < optionCount; optIdx++) {
                                                                int optionId = ThrillCanvas.readInt32(data, optionSrc);
                                                                optionSrc += 4;
                                                                options[optIdx] = ThrillCanvas.getTitle(screenId, optionId, cmd);
                                                            }
                                                            itemSrc = ThrillCanvas.parseTable(data, optionSrc, optionCount, imgBuf, samples);
                                                            short weight = ThrillCanvas.toShortValue(data[itemSrc++]);
                                                            ThrillCanvas.addOption((Object[]) level[14], screenId, target, cmd, text, options, weight);
                                                            break;
                                                        }
                                                        case 2:
                                                            // Items of kind 2 and 3 add nothing to the menu:
                                                            // their fixed fields are stepped over around their
                                                            // tables.
                                                            itemSrc += 4;
                                                            itemSrc = ThrillCanvas.parseTable(data, itemSrc, 4, imgBuf, samples);
                                                            itemSrc += 3;
                                                            break;
                                                        case 3:
                                                            itemSrc += 9;
                                                            itemSrc = ThrillCanvas.parseTable(data, itemSrc, 3, imgBuf, samples);
                                                            itemSrc += 2;
                                                            break;
                                                        case 4: {
                                                            int textId = ThrillCanvas.readInt32(data, itemSrc);
                                                            itemSrc += 4;
                                                            String text = ThrillCanvas.getTitle(screenId, textId, cmd);
                                                            itemSrc = ThrillCanvas.parseTable(data, itemSrc, 1, imgBuf, samples);
                                                            // Kind 4 is added as kind 1 text with -1 in place of
                                                            // the weight byte, which this item does not carry.
                                                            ThrillCanvas.addText(screenId, target, cmd, 1, text, -1);
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                }
                                                // Hook phase 0 ran before the items and phase 1 runs
                                                // after; the menu is then laid out, given its first
                                                // item and stored in slot 3, which also keeps later
                                                // changes from queueing this screen again.
                                                ThrillCanvas.onKeyAction((Object[]) level[14], screenId, target, 1);
                                                ThrillCanvas.layoutScreen((Object[]) level[14], target);
                                                GameMidlet.selectItem(target, 0);
                                                ((Object[][]) level[3])[screenId] = target;
                                                // Pairs become a short array in slot 4, e.g. soft
                                                // key 2 to target 7 and soft key 5 to target 9 give
                                                // {2, 7, 5, 9}; screens without targets leave their
                                                // slot 4 entry as it was.
                                                if (vector.size() > 0) {
                                                    short[] trackData = new short[vector.size()];
                                                    int t = 0;
                                                    while (t < vector.size()) {
                                                        trackData[t] = (short) ((Integer) vector.elementAt(t)).intValue();
                                                        t++;
                                                    }
                                                    ((short[][]) level[4])[screenId] = trackData;
                                                }
                                            }
                                        }
                                    }
                                }
                                ((int[]) level[13])[8] = ((int[]) level[13])[8] + 1;
                                elapsed = (int) (System.currentTimeMillis() - when);
                            } while (((int[]) level[13])[8] < ((int[]) level[13])[7] && elapsed < 50);
                            // Leaves the screen-change loop for this tick whether or not steps
                            // remain; a finished count is handled on a later tick.
                            break;
                        }
                        int pending;
                        // After the queued steps, pending decodes get a phase of their own with
                        // the same 50 ms slicing; flag 3 stays set once that phase ends, so the
                        // check is not repeated.
                        if (!((boolean[]) level[15])[3] && (pending = GameMidlet.getPendingCount()) > 0) {
                            ((int[]) level[13])[7] = pending;
                            ((int[]) level[13])[8] = 0;
                            ((boolean[]) level[15])[3] = true;
                            break;
                        }
                        // Only when all work is done is the busy flag cleared and execution falls
                        // through to the switch below.
                        ThrillCanvas.onPause((Object[]) level[14], false);
                        ((boolean[]) level[15])[2] = false;
                    }
                    // Switch to the pending screen
                    int previous = ((int[]) level[13])[0];
                    // The pending screen becomes current and slot 1 goes back to -1, so the while
                    // loop ends unless a later call sets a new pending screen.
                    int next = ((int[]) level[13])[1];
                    ((int[]) level[13])[0] = next;
                    ((int[]) level[13])[1] = -1;
                    // Searches slot 11 downward from just below index slot 6 for the new screen id
                    // and stores the match; e.g. slot 6 of 5 with the id at entry 2 sets it to 2,
                    // and no match leaves it unchanged.
                    int itemCount = ((int[]) level[13])[6];
                    while (--itemCount >= 0) {
                        if (((short[]) level[11])[itemCount] == ((int[]) level[13])[0]) {
                            ((int[]) level[13])[6] = itemCount;
                            break;
                        }
                    }
                    int screen = ((int[]) level[13])[0];
                    // Int slots 2 to 5 split screen ids into ranges: ids below slot 2 are menu
                    // screens, the next slot 4 ids are tracks indexed by id minus slot 3, and the
                    // rest are checkpoints indexed by id minus slot 5.
                    if (screen < ((int[]) level[13])[2]) {
                        level[16] = ((Object[][]) level[3])[screen];
                        // Without boolean flag 0 the menu reopens on its remembered selection from
                        // slot 2, read unsigned; with it, on the first item.
                        if (!((boolean[]) level[15])[0]) {
                            GameMidlet.selectItem((Object[]) level[16], ((byte[]) level[2])[((int[]) level[13])[0]] & 0xff);
                        } else {
                            GameMidlet.selectItem((Object[]) level[16], 0);
                        }
                        // Hook phases 2 and 3 bracket resetMenu when a menu screen is entered.
                        ThrillCanvas.onKeyAction((Object[]) level[14], screen, (Object[]) level[16], 2);
                        GameMidlet.resetMenu((Object[]) level[16]);
                        ThrillCanvas.onKeyAction((Object[]) level[14], screen, (Object[]) level[16], 3);
                        ((boolean[]) level[15])[1] = ThrillCanvas.isActionable(screen);
                    } else if (screen < ((int[]) level[13])[2] + ((int[]) level[13])[4]) {
                        // Tracks and checkpoints are decoded on first entry and cached in slots 5
                        // and 6.
                        if (((short[][]) level[5])[screen - ((int[]) level[13])[3]] == null) {
                            ThrillCanvas.decodeTrack(level, screen);
                        }
                        level[9] = ((short[][]) level[5])[screen - ((int[]) level[13])[3]];
                        ((boolean[]) level[15])[1] = ThrillCanvas.isActionable(screen);
                    } else {
                        if (((short[][]) level[6])[screen - ((int[]) level[13])[5]] == null) {
                            ThrillCanvas.decodeCheckpoint(level, screen);
                        }
                        level[10] = ((short[][]) level[6])[screen - ((int[]) level[13])[5]];
                        ((boolean[]) level[15])[1] = false;
                    }
                    // enterState runs after the slot updates, so it sees the new screen's menu,
                    // track or checkpoint.
                    ThrillCanvas.enterState((Object[]) level[14], previous, ((int[]) level[13])[0], (Object[]) level[16]);
                    // A checkpoint fires one of its first two event values: entry 0 when
                    // canHandleAction accepts the new screen, entry 1 otherwise.
                    if (level[10] != null) {
                        if (ThrillCanvas.canHandleAction((Object[]) level[14], ((int[]) level[13])[0])) {
                            ThrillCanvas.handleEvent(level, ((short[]) level[10])[0]);
                        } else {
                            ThrillCanvas.handleEvent(level, ((short[]) level[10])[1]);
                        }
                    }
                }
            } else {
                // With no change pending, the screen state's command for this tick always goes to
                // handleEvent first, then the active menu is polled.
                ThrillCanvas.handleEvent(level, ThrillCanvas.handleCommand((Object[]) level[14], ((int[]) level[13])[0], tick));
                if (level[16] != null) {
                    int[] command = GameMidlet.pollCommand((Object[]) level[16], tick);
                    byte[] selections = (byte[]) level[2];
                    int current = ((int[]) level[13])[0];
                    // The menu's current selection (entry 38 of the int array in its slot 22) is
                    // saved per screen, so re-entering the screen can restore it.
                    selections[current] = (byte) ((int[]) ((Object[]) level[16])[22])[38];
                    if (command != null) {
                        // Command type 1 carries an event directly; type 0 is a soft key looked up
                        // in this screen's redirect pairs.
                        if (command[0] == 1) {
                            ThrillCanvas.handleEvent(level, command[1]);
                        } else if (command[0] == 0) {
                            boolean found = false;
                            short[] redirect = ((short[][]) level[4])[((int[]) level[13])[0]];
                            if (redirect != null) {
                                int pairIndex = 0;
                                // Every pair whose key matches fires, since the scan does not stop
                                // at the first match.
                                while (pairIndex < redirect.length) {
                                    short oldMap = redirect[pairIndex++];
                                    short newMap = redirect[pairIndex++];
                                    if (oldMap == command[1]) {
                                        ThrillCanvas.handleEvent(level, newMap);
                                        found = true;
                                    }
                                }
                            }
                            // An unmatched key whose resource value is 2 falls back to event -3.
                            if (!found && ThrillCanvas.getResourceInt(command[1]) == 2) {
                                ThrillCanvas.handleEvent(level, -3);
                            }
                        }
                    }
                }
            }
            // Refreshed after the tick's work so the next paint shows the current percent.
            if (transitionProgress != -1) {
                transitionProgress = ThrillCanvas.getProgressPercent(currentLevel);
            }
        }
    }

    /**
     * Input is dropped while loading, before a level exists or while a screen change is being
     * built; otherwise the active menu sees the key before the screen state does.
     */
    public final void handleKey(int keyCode, int action) {
        if (loading) {
            return;
        }
        if (currentLevel == null) {
            return;
        }
        if (((boolean[]) currentLevel[15])[2]) {
            return;
        }
        if (currentLevel[16] != null) {
            handleInput((Object[]) currentLevel[16], keyCode, action);
        }
        if (currentLevel[14] != null) {
            ThrillCanvas.onInput((Object[]) currentLevel[14], ((int[]) currentLevel[13])[0], keyCode, action);
        }
    }

    /**
     * Only phase 1 has an effect, asking the screen state for a pending cancel; other phases, and
     * calls made while loading or before a level exists, are ignored.
     */
    public final void setPhase(int phase) {
        if (loading) {
            return;
        }
        if (currentLevel == null) {
            return;
        }
        if (phase == 1) {
            ThrillCanvas.setPendingCancel((Object[]) currentLevel[14]);
        }
    }
}
