import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files (l0_0, r1..r7) into the folder named by the first argument, in
 * their plainest working form: our own texts, blank placeholder art and empty sounds. The build
 * runs it before the tests; nothing it writes is committed. Every file is one container: the file
 * length, the entry count, then absolute entry offsets.
 */
public class DataFiles {

    // Strings, by id; ids below 61 that the code reads are fixed, the rest are the menus' own.
    static final Map<Integer, String> TEXT = new TreeMap<>();

    static {
        // Pairs of id and text. Ids left out (48 and 56 to 59) are written as empty strings, since
        // strings() fills every id from 1 to 60.
        String[] rows = {
            "1", "Select", "2", "DCThrillNY", "3", "Race across the city. RIGHT drives, LEFT brakes. Keep your wheels on the road!",
            "4", "OK", "5", "Back", "6", "Statistics", "7", "Info", "8", "Menu", "9", "Quit",
            "10", "Skip", "11", "Play", "12", "Results", "13", "Retry", "14", "Sound", "15", "Stage",
            "16", "Off", "17", "New record!", "18", "On", "19", "Best:", "20", "RIGHT drives, LEFT brakes, the soft key pauses.",
            "21", "New game", "22", "Select a level", "23", "Exit", "24", "Easy", "25", "Medium", "26", "Hard",
            "27", "Gentle hills to learn the car.", "28", "Steeper roads and longer jumps.", "29", "Big drops for experts only.",
            "30", "Continue", "31", "Restart", "32", "Quit race", "33", "UP and DOWN choose a level, FIRE opens it.",
            "34", "Levels 4 to 6 are open!", "35", "Levels 7 to 9 are open!", "36", "Watch replay",
            "37", "Erase all progress?", "38", "Well done", "39", "You have finished every stage!", "40", "Game over",
            "41", "Yes", "42", "No", "43", "DCThrillNY", "44", "Paused", "45", "Race over",
            "46", "Play time: %0Uh %1Um %2Us", "47", "Total score: %U", "49", "Start",
            "50", "Most played: %U", "51", "Best speed: %U", "52", "Distance: %U", "53", "Top speed: %U",
            "54", "Longest slide: %U", "55", "Air time: %U s", "60", "Score:",
        };
        // Steps by two, so rows must have an even length or rows[i + 1] overruns.
        for (int i = 0; i < rows.length; i += 2) {
            TEXT.put(Integer.valueOf(rows[i]), rows[i + 1]);
        }
    }

    // Commands of the soft-key table r7#1: id, label string, priority (0 OK, 2 Back, 3 right).
    static final int[][] COMMANDS = {
        {0, 1, 0}, {1, 4, 0}, {2, 13, 0}, {5, 5, 2}, {7, 9, 3}, {9, 8, 3}, {14, 10, 3},
    };

    // Events, raised by the code or by the data, and the screen each one switches to.
    static final int[][] EVENTS = {
        {1, 56}, {5, 29}, {7, 26}, {8, 0}, {13, 7}, {15, 52}, {16, 48}, {21, 0}, {22, 26},
        {25, 29}, {26, 26}, {34, 26}, {35, 29}, {49, 26}, {50, 0}, {51, 31}, {52, 2}, {53, 3},
        {54, 4}, {55, 37}, {56, 49}, {57, 35}, {58, 34}, {59, 32}, {60, 20},
    };
    /**
     * Size of the event target table: every event id in EVENTS must be below it, and it is written
     * as one byte.
     */
    static final int EVENT_COUNT = 61;

    // Screens 0..7 are menus, 8..37 lists, 38..56 branches; groups as the code fixes them. Every
    // list screen left is pushed on the screen history, which has one slot per screen, so unused
    // branches up to 254 give it room for a long session (a finished race pushes three).
    static final int MENUS = 8, LISTS = 30, BRANCHES = 217, FIRST = 19;
    /**
     * Pairs of screen and group. Screens not listed get group -1, written as 255.
     */
    static final int[][] GROUPS = {
        {0, 0}, {2, 0}, {3, 0}, {7, 1}, {4, 2}, {26, 2}, {32, 2}, {34, 2}, {35, 2}, {37, 2},
        {48, 2}, {49, 2}, {52, 2}, {56, 2}, {19, 3}, {20, 4}, {29, 5}, {31, 13},
    };
    /**
     * Pairs of list screen and the event its record raises. These replace the default list
     * records.
     */
    static final int[][] LIST_EVENTS = {{19, 60}, {20, 52}, {35, 54}, {37, 54}};
    static final int[][] BRANCH_EVENTS = {{48, 255, 59}, {49, 57, 54}, {52, 54, 58}, {56, 55, 56}};

    /**
     * args[0] is required. Files point at entries by position, so entry order must hold: the
     * sheets in r5 refer to its entries 11 to 13.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        write(dir, "l0_0", strings());
        // The screen graph is r1's entry 0, so levels 1 and 2 are entries 1 and 2 here, while r2
        // to r5 start with a level at entry 0.
        write(dir, "r1", screens(), levelTracks(0), levelTracks(1));
        write(dir, "r2", levelTracks(2), levelTracks(3));
        write(dir, "r3", levelTracks(4), levelTracks(5));
        write(dir, "r4", levelTracks(6), levelTracks(7));
        // write only reads its entries, so one empty array can fill every silent slot.
        byte[] none = new byte[0];
        // r5: level 9, five silent sounds, a spare, four sprite sheets, then their images
        write(dir, "r5", levelTracks(8), none, none, none, none, none, none,
                sheet(1, 0, 0, new int[][] {}), sheet(3, 8, 0, new int[][] {{-8, 0, 11}}),
                sheet(16, 0, 0, new int[][] {{-6, -7, 12}}), sheet(1, 0, 0, new int[][] {{-40, -20, 13}}),
                png(8, 8, 0xffcc00, 0), png(12, 7, 0xcc0000, 0), png(80, 40, 0x003399, 0xffffff));
        write(dir, "r6", none, none, none, none);
        // Entry 1 is the soft-key table r7#1. Entry 0 stays empty.
        write(dir, "r7", none, commands());
    }

    /**
     * An entry runs to the next offset or to the file end, and empty entries repeat the next
     * offset. For two entries of 3 and 5 bytes: head 16, offsets 16 and 19, length 24.
     */
    static void write(File dir, String name, byte[]... entries) throws IOException {
        int head = 8 + 4 * entries.length;
        int length = head;
        for (byte[] e : entries) {
            length += e.length;
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)));
        out.writeInt(length);
        out.writeInt(entries.length);
        for (byte[] e : entries) {
            out.writeInt(head);
            head += e.length;
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        out.close();
    }

    /** Entry 0 is the character table; every other entry is a string of indices into it. */
    static byte[][] strings() throws IOException {
        // One copy of every character used in TEXT, in order of first use by id. Strings store
        // indices in one byte, so the table cannot pass 256 characters.
        StringBuilder table = new StringBuilder();
        for (String s : TEXT.values()) {
            for (char c : s.toCharArray()) {
                if (table.indexOf(String.valueOf(c)) < 0) {
                    table.append(c);
                }
            }
        }
        // Entry 0 is the table and entries 1 to 60 are ids. A TEXT id of 61 or more is not
        // written.
        byte[][] entries = new byte[61][];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeUTF(table.toString());
        entries[0] = bytes.toByteArray();
        for (int id = 1; id < entries.length; id++) {
            String s = TEXT.getOrDefault(id, "");
            entries[id] = new byte[s.length()];
            for (int i = 0; i < s.length(); i++) {
                // Every character was added to the table above, so indexOf never gives -1 here.
                entries[id][i] = (byte) table.indexOf(s.substring(i, i + 1));
            }
        }
        return entries;
    }

    /**
     * A count byte, then 10 bytes per command: id, label string id, the int -1 and priority. Seven
     * commands give 1 + 70 = 71 bytes.
     */
    static byte[] commands() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(COMMANDS.length);
        for (int[] c : COMMANDS) {
            out.writeByte(c[0]);
            out.writeInt(c[1]);
            out.writeInt(-1);
            out.writeByte(c[2]);
        }
        return bytes.toByteArray();
    }

    /** r1#0: the screen graph. */
    static byte[] screens() throws IOException {
        // 8 + 30 + 217 = 255 screens, so every screen id fits one byte. Records are indexed by
        // screen id, and menus 1, 5 and 6 stay null.
        int total = MENUS + LISTS + BRANCHES;
        byte[][] records = new byte[total][];
        records[0] = menu(43, -1, 255, new Object[] {null, null, item(11, 5), null, item(6, 51), item(14, 52),
                null, null, item(21, 53), item(23, 6)});
        records[2] = menu(14, -1, 255, new Object[] {option(14, 37), null, null, null, item(49, 50)});
        records[3] = menu(37, 5, 255, new Object[] {item(41, 21), item(42, 50)});
        records[4] = menu(45, -1, 255, new Object[] {item(30, 25), item(36, 26)});
        records[7] = menu(44, 5, 255, new Object[] {item(30, 49), option(14, 19), null, null, item(31, 22), item(32, 25)});
        // These are default records. The two loops below must run after this one to replace them.
        for (int s = MENUS; s < total; s++) {
            records[s] = s < MENUS + LISTS ? new byte[] {0} : new byte[] {(byte) 255, (byte) 255};
        }
        for (int[] l : LIST_EVENTS) {
            records[l[0]] = new byte[] {1, (byte) l[1]};
        }
        for (int[] b : BRANCH_EVENTS) {
            records[b[0]] = new byte[] {(byte) b[1], (byte) b[2]};
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is: event count, a zero, a target short per event (-1 for none), a zero, the
        // three group sizes, a group byte per screen, an offset short per screen, FIRST, then the
        // records.
        out.writeByte(EVENT_COUNT);
        out.writeByte(0);
        short[] targets = new short[EVENT_COUNT];
        java.util.Arrays.fill(targets, (short) -1);
        for (int[] e : EVENTS) {
            targets[e[0]] = (short) e[1];
        }
        for (short t : targets) {
            out.writeShort(t);
        }
        out.writeByte(0);
        out.writeByte(MENUS);
        out.writeByte(LISTS);
        out.writeByte(BRANCHES);
        byte[] groups = new byte[total];
        java.util.Arrays.fill(groups, (byte) -1);
        for (int[] g : GROUPS) {
            groups[g[0]] = (byte) g[1];
        }
        out.write(groups);
        // Offsets count from the start of this entry: the bytes so far, plus the offset table,
        // plus the FIRST byte. With 61 events and 255 screens that gives 383 + 510 + 1 = 894 for
        // the first record.
        int offset = bytes.size() + 2 * total + 1;
        for (byte[] r : records) {
            // A null record gets offset 0 and adds no bytes. The loop below writes the records in
            // the same order and skips the same nulls.
            out.writeShort(r == null ? 0 : offset);
            offset += r == null ? 0 : r.length;
        }
        // The screen shown first: Game.boot waits for screen 19.
        out.writeByte(FIRST);
        for (byte[] r : records) {
            if (r != null) {
                out.write(r);
            }
        }
        return bytes.toByteArray();
    }

    /** A list-layout menu on a blue panel; items are item(), option() or null for an empty slot. */
    static byte[] menu(int title, int rightCommand, int rightEvent, Object[] items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The item count includes null slots and must stay below 256.
        out.write(new byte[] {(byte) items.length, 0, 1, 3});
        out.writeInt(title);
        out.write(new byte[5]);
        // rightCommand -1 and rightEvent 255 both come out as the byte 255.
        out.write(new byte[] {1, 0, (byte) 255, (byte) rightCommand, (byte) rightEvent});
        for (Object i : items) {
            // An empty slot is the single byte 5. Real items start with 0 or 1.
            out.write(i == null ? new byte[] {5} : (byte[]) i);
        }
        return bytes.toByteArray();
    }

    /**
     * 21 bytes in all. The event must fit one byte.
     */
    static byte[] item(int text, int event) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeInt(text);
        out.write(new byte[15]);
        out.writeByte(event);
        return bytes.toByteArray();
    }

    /** An Off/On choice. */
    static byte[] option(int text, int event) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(text);
        out.write(new byte[20]);
        out.writeByte(2);
        // 16 and 18 are the ids of Off and On in TEXT.
        out.writeInt(16);
        out.writeInt(18);
        out.write(new byte[10]);
        out.writeByte(event);
        return bytes.toByteArray();
    }

    /**
     * The eleven stages of a level. Nodes are (flags, dx, dy) in steps of 3 pixels; flag 1 is a
     * hazard. Odd stages are plain hills, even ones hold a hazard pit, and later levels are
     * longer and steeper.
     */
    static byte[] levelTracks(int level) throws IOException {
        byte[][] shapes = {track(level, false), track(level, true)};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        // The first shape follows one zero byte and eleven ints: 1 + 44 = 45.
        int start = 1 + 4 * 11;
        for (int s = 0; s < 11; s++) {
            // Even indices (stages 1, 3, ...) share the plain shape, and odd indices share the
            // hazard one.
            int at = start + (s % 2 == 0 ? 0 : shapes[0].length);
            // Each offset counts from the end of its own int, at 5 + 4 * s. At level 0 the plain
            // shape is 19 bytes, so stage 0 stores 45 - 5 = 40 and stage 1 stores 64 - 9 = 55.
            out.writeInt(at - (5 + 4 * s));
        }
        out.write(shapes[0]);
        out.write(shapes[1]);
        return bytes.toByteArray();
    }

    static byte[] track(int level, boolean hazard) throws IOException {
        List<int[]> nodes = new ArrayList<>();
        // Level 0 has 2 hills and level 8 has 10. rise runs from 3 + level to 5 + level, at most
        // 13.
        int hills = 2 + level;
        for (int i = 0; i < hills; i++) {
            int rise = 3 + level + i % 3;
            nodes.add(new int[] {0, 20, rise});
            nodes.add(new int[] {0, 20, -rise});
        }
        if (hazard) {
            nodes.add(new int[] {0, 20, 0});
            nodes.add(new int[] {1, 20, -4});
            nodes.add(new int[] {1, 20, 4});
        }
        nodes.add(new int[] {0, 20, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Level 0 gives 5 plain or 8 hazard nodes: 19 or 28 bytes with the count and the closing
        // short.
        out.writeShort(nodes.size());
        for (int[] n : nodes) {
            out.write(new byte[] {(byte) n[0], (byte) n[1], (byte) n[2]});
        }
        out.writeShort(0);
        return bytes.toByteArray();
    }

    /**
     * A sprite sheet whose frames all share frame 0's entries: each entry is an image record (a
     * whole PNG, type 253) drawn at (dx, dy). Duration 0 holds a frame for ever.
     */
    static byte[] sheet(int frames, int width, int duration, int[][] images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, (byte) frames, 0, 0, 0, 0, (byte) width, 0, 0});
        for (int f = 0; f < frames; f++) {
            // Only frame 0 carries 255. The others carry 0 and reuse frame 0's entries.
            out.writeByte(f == 0 ? 255 : 0);
        }
        for (int f = 0; f < frames; f++) {
            out.writeByte(duration);
        }
        out.write(new byte[] {0, 0, 0, 0});
        out.writeShort(images.length);
        for (int[] i : images) {
            // dx and dy are signed bytes, so they must stay within -128 to 127.
            out.write(new byte[] {1, (byte) i[0], (byte) i[1], 0});
            // The reference is file << 16 | entry: r5 entries 11 to 13, the PNGs written last
            // there.
            out.writeInt((5 << 16) | i[2]);
            out.writeByte(253);
        }
        return bytes.toByteArray();
    }

    /** Blank placeholder art: a filled box with a border. */
    static byte[] png(int w, int h, int fill, int border) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(fill));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(border));
        // drawRect covers width + 1 pixels, so w - 1 keeps the border inside the image.
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
