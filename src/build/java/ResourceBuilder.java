import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Build-time generator of every data file the game reads at run time (design/resources.md).
 * Usage: java ResourceBuilder outDir. Each file except /FL12 is an archive: u16 LE N = entries + 1,
 * N u32 LE offsets from the data start (the first 0, the last the data length), then the entries
 * back to back. Art is a flat-coloured placeholder from SpriteWriter.
 */
public class ResourceBuilder {
    static File out;
    static int hue;

    /** The six tile colours, sprites 39-44. */
    static final int[] TILE = {0xE02020, 0x20B020, 0x2050E0, 0xE0C020, 0xB020C0, 0x20B0B0};

    /** /d7 puzzles: cols, rows, then the cells row by row; '.' is empty (25), digits are tiles.
     * Each is solvable in exactly levelThresholds[i] moves (6, 7, 7 for 12-14) and holds no
     * initial match; every colour occurs a multiple of three times. */
    static final String[] PUZZLES = {
        "42.1.10100", "43..0.00221211", "441...21.010111202", "541...21.3203.11210031",
        "442...1...112.0200", "5412...03...301..13022", "55.1....0...3210.2002.03031",
        "55..1.3..2.10.3310010211002", "65.....2.....20.2.23024234104113",
        "55.3....1...00.1.1223113021", "64..2...1.0...3323..01102.",
        "65..042...310...101.3.034.02204.", "66..............311..4013.12241.214030",
        "66...3....32....141...233.242203340021",
        "77............1......1..3...4.50.0.1.530442.2533233"};

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "target/classes");
        out.mkdirs();
        // Splash: frames 0 and 1, animation 0 played once.
        arc("d14", s(2, 1, 4, 1, 240, 320));
        // bonusSprite (anims 0, 1; palettes 0-5), two unused, menuSprite (anims 0, 1).
        arc("d12", s(4, 2, 4, 6, 32, 32), blank(), blank(), s(4, 2, 4, 1, 64, 64));
        arc("d1", SpriteWriter.font(4), SpriteWriter.font(4), blank(), SpriteWriter.font(4),
                SpriteWriter.font(4), SpriteWriter.fontMap(), codeTable(), dataA(), dataB(), new byte[362]);
        byte[][] d2 = new byte[21][];
        for (int i = 0; i < 21; i++) d2[i] = blank();           // 7, 8, 10, 17, 19 are never read
        d2[0] = s(1, 1, 1, 1, 240, 320, 0, 0);                   // title background, drawn at 0,0
        d2[1] = s(1, 1, 1, 1, 240, 320, 0, 0);                   // game background, drawn at 0,0
        d2[2] = s(3, 1, 1, 1, 32, 32);                           // tile size (f0, f1), scroller f2
        d2[3] = s(4, 1, 4, 1, 48, 48);                           // loader
        d2[4] = s(2, 1, 1, 1, 64, 32);
        d2[5] = s(3, 1, 1, 1, 64, 32);                           // f0, f(slideFrame+2)
        // UI sheet, frames 0-38. Frames 0-2 (the soft-key bars, drawn at the screen centre) are
        // blank, so that they do not cover the menu row there.
        d2[6] = sheetWithBlankFrames(39, 1, 1, 1, 16, 12, 8, 6, 0, 1, 2);
        d2[9] = s(1, 1, 1, 1, 16, 16);
        // Arrows: f4, f5, anims 0-3. Frame 4 is blank: it is drawn on the "N / M" page counter.
        d2[11] = sheetWithBlankFrames(6, 4, 4, 1, 16, 16, 8, 8, 4);
        d2[12] = s(11, 2, 4, 1, 32, 32);                         // cursor: anims 0, 1, f10
        d2[13] = s(6, 2, 6, 2, 40, 40);                          // 2 palettes, anim 1 of 6
        d2[14] = s(4, 1, 4, 1, 12, 12);                          // bubbles
        d2[15] = s(4, 1, 4, 1, 24, 16);                          // banner
        d2[16] = s(6, 1, 1, 1, 16, 16);                          // counter: frames 0..v (strings 498-505)
        d2[18] = s(2, 1, 1, 1, 24, 16);
        d2[20] = s(11, 1, 1, 1, 96, 24);                         // frames 2-10
        arc("d2", d2);
        byte[][] d3 = new byte[7][];                             // achievement icons, locked icon
        for (int i = 0; i < 7; i++) d3[i] = s(1, 1, 1, 1, 24, 24);
        arc("d3", d3);
        arc("d4", s(7, 1, 1, 1, 24, 24));                        // reward icons f0-6
        byte[][] d5 = {
            s(4, 4, 4, 1, 32, 32), s(4, 4, 4, 1, 32, 32),       // 29, 30: effects, anims 0-3
            s(8, 1, 8, 1, 32, 32), s(13, 1, 13, 1, 32, 32),     // 31: a0 of 8, 32: a0 of 13
            s(10, 1, 4, 1, 24, 24),                             // 33: item icons f0-9
            s(10, 4, 4, 1, 32, 32, 0, 0),                       // 34: cell base f0-9 at the cell corner
            s(8, 1, 8, 1, 24, 24),                              // 35: energy a0 of 8
            s(46, 15, 4, 1, 48, 48),                            // 36: pictures f0-45, anims 0-14
            s(16, 4, 16, 1, 24, 24), s(16, 3, 16, 1, 32, 32, 0, 0), // 37: a0-3 of 16, 38: a0-2 of 16
            null, null, null, null, null, null};
        for (int t = 0; t < 6; t++) d5[10 + t] = SpriteWriter.sheet(TILE[t], 12, 5, 12, 1, 30, 30);
        arc("d5", d5);
        for (int c = 1; c <= 8; c++) {                            // per-city art, streamed
            // #0: board frames f0-9 (f1 is also the hole cell, drawn at the cell corner), #1 overlay,
            // #2 backgrounds f0-1 drawn at 120,0, and f2, the chapter card's picture, blank so
            // that it does not cover the card's text box.
            arc("c" + c, s(10, 1, 1, 1, 32, 32, 0, 0), s(2, 1, 1, 1, 64, 32),
                    sheetWithBlankFrames(3, 1, 1, 1, 240, 320, 120, 0, 2));
            arc("i" + (c - 1), s(1, 1, 1, 1, 48, 48));
        }
        arc("world", s(2, 1, 1, 1, 240, 320), blank(), blank(), blank(),
                s(8, 4, 8, 1, 32, 16), blank(), s(22, 1, 4, 1, 24, 24));
        arc("s", strings());
        byte[][] snd = new byte[31][];
        for (int i = 0; i < 31; i++) snd[i] = i == 0 ? midi(60, 64, 67, 72, 67, 64, 60) : midi(48 + i, 55 + i);
        arc("snd", snd);
        byte[][] d7 = new byte[15][], d8 = new byte[15][], d9 = new byte[64][];
        for (int i = 0; i < 15; i++) {
            String p = PUZZLES[i];
            d7[i] = new byte[p.length()];
            for (int k = 0; k < p.length(); k++) d7[i][k] = (byte) (p.charAt(k) == '.' ? 25 : p.charAt(k) - '0');
            // Difficulty 0 ends when items 0-4 are all collected: one of each, in columns 1-5.
            d8[i] = level(i < 10 ? 5 : 6);
            for (int n = 0; n < 5; n++) d8[i][3 + n + 1 + (i + 2 * n) % 7 * 7] = (byte) n;
        }
        for (int i = 0; i < 64; i++) {
            d9[i] = level(i % 8 < 4 ? 5 : 6);
            if (i % 2 == 1) d9[i][3 + (i * 11 + 5) % 49] = (byte) (5 + i / 2 % 3); // bonus gem x2..x4
            if (i % 4 == 2) d9[i][3 + (i * 17 + 20) % 49] = 20;                   // energy refill
        }
        arc("d7", d7);
        arc("d8", d8);
        arc("d9", d9);
        write("FL12", SpriteWriter.fl12());
    }

    /** A full 7x7 level of plain cells (255) drawing from n colours. */
    static byte[] level(int n) {
        byte[] b = new byte[52];
        java.util.Arrays.fill(b, (byte) 255);
        b[0] = b[1] = 7;
        b[2] = (byte) n;
        return b;
    }

    /** Next distinct colour: hues spaced by the golden ratio. */
    static int col() {
        float h = (hue++ * 0.618034f) % 1f * 6;
        int i = (int) h, u = (int) ((h - i) * 200) + 40;
        int[] c = {240, u, 40, 280 - u};                         // full, rising, low, falling
        int[][] k = {{0, 1, 2}, {3, 0, 2}, {2, 0, 1}, {2, 3, 0}, {1, 2, 0}, {0, 2, 3}};
        return c[k[i][0]] << 16 | c[k[i][1]] << 8 | c[k[i][2]];
    }

    /** A placeholder sheet in the next colour; o = the draw point in the rectangle, else its centre. */
    static byte[] s(int frames, int anims, int animLength, int palettes, int w, int h, int... o) {
        return o.length == 0 ? SpriteWriter.sheet(col(), frames, anims, animLength, palettes, w, h)
                : SpriteWriter.sheet(col(), frames, anims, animLength, palettes, w, h, o[0], o[1]);
    }

    /**
     * A placeholder sheet in the next colour with the draw point at (originX, originY) in the
     * rectangle, whose frames listed in blankFrames draw nothing.
     */
    static byte[] sheetWithBlankFrames(int frames, int anims, int animLength, int palettes, int width, int height,
            int originX, int originY, int... blankFrames) {
        return SpriteWriter.sheet(col(), frames, anims, animLength, palettes, width, height, originX, originY,
                blankFrames);
    }

    /** A small sprite for entries the game never reads. */
    static byte[] blank() {
        return s(1, 1, 1, 1, 8, 8);
    }

    /** Help animation: pages [n][spr, frame, dx, dy]. Three of a colour with one out of line,
     * then the swapped row, each held for six pages. */
    static byte[] codeTable() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int p = 0; p < 12; p++) {
            int[] a = p < 6 ? new int[]{0, -100, 0, 0, 0, 0, 1, 100, 0, 0, 100, 100}
                            : new int[]{0, -100, 0, 0, 0, 0, 0, 100, 0, 1, 100, 100};
            b.write(4);
            for (int i = 0; i < 12; i += 3) {
                b.write(a[i]);
                b.write(0);
                b.write(a[i + 1]);
                b.write(a[i + 2]);
            }
        }
        return b.toByteArray();
    }

    /** Money targets of adventure levels 1..64 at index level+1 (index 0 unused). */
    static byte[] dataA() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < 65; i++) le(b, i == 0 ? 0 : 500 + 100 * (i - 1), 4);
        return b.toByteArray();
    }

    /** Seconds for adventure levels: 120, and 10 more for each later city. */
    static byte[] dataB() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < 65; i++) le(b, i == 0 ? 120 : 120 + (i - 1) / 8 * 10, 4);
        return b.toByteArray();
    }

    /** The string pool and its end-offset table. */
    static byte[][] strings() {
        ByteArrayOutputStream pool = new ByteArrayOutputStream(), idx = new ByteArrayOutputStream();
        le(idx, 518, 2);
        for (int i = 0; i < 518; i++) {
            byte[] t = str(i).getBytes(StandardCharsets.UTF_8);
            pool.write(t, 0, t.length);
            pool.write(0);
            le(idx, pool.size(), 2);
        }
        return new byte[][]{pool.toByteArray(), idx.toByteArray()};
    }

    /** String i is "#i", except 72 (the code's "no label") and those the code parses or splits. */
    static String str(int i) {
        if (i == 72) {
            return "";
        }
        if (i == 509) return "0";                                // bonusLevel2: "$" in front, "," groups
        if (i >= 498 && i <= 505) return "1";                    // counter value, frames 0..1
        if (i >= 151 && i <= 158) return "#" + i + "\uFF0C";     // name before the fullwidth comma
        if (i >= 213 && i <= 227) return "#" + i + "\uFF1A";     // name before the fullwidth colon
        if (i == 109 || i == 110 || i == 113 || i == 114 || i == 116 || i == 117) return "#" + i + " *";
        if (i > 231 && i <= 407 && (i - 231) % 8 == 0) return "*"; // text pages of 7-8 lines
        return "#" + i;
    }

    /** A format 0 MIDI file playing the notes one after another, an eighth note each. */
    static byte[] midi(int... notes) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(0);
        t.write(0xC0);
        t.write(11);                                             // vibraphone
        for (int n : notes) {
            t.write(0);
            t.write(0x90);
            t.write(n);
            t.write(100);
            t.write(48);                                         // 48 ticks later
            t.write(0x90);
            t.write(n);
            t.write(0);
        }
        t.write(0);
        t.write(0xFF);
        t.write(0x2F);
        t.write(0);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("MThd".getBytes(StandardCharsets.US_ASCII), 0, 4);
        be(b, 6, 4);
        be(b, 0, 2);                                             // format 0
        be(b, 1, 2);                                             // one track
        be(b, 96, 2);                                            // ticks per quarter note
        b.write("MTrk".getBytes(StandardCharsets.US_ASCII), 0, 4);
        be(b, t.size(), 4);
        b.write(t.toByteArray(), 0, t.size());
        return b.toByteArray();
    }

    static void le(ByteArrayOutputStream b, int v, int n) {
        for (int i = 0; i < n; i++) b.write(v >> 8 * i);
    }

    static void be(ByteArrayOutputStream b, int v, int n) {
        for (int i = n - 1; i >= 0; i--) b.write(v >> 8 * i);
    }

    /** Writes an archive: u16 LE entries + 1, the u32 LE offsets, the entries back to back. */
    static void arc(String name, byte[]... e) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, e.length + 1, 2);
        int off = 0;
        le(b, 0, 4);
        for (byte[] x : e) {
            if (x == null || x.length == 0) throw new IllegalStateException("empty entry in /" + name);
            le(b, off += x.length, 4);
        }
        for (byte[] x : e) b.write(x, 0, x.length);
        write(name, b.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }
}
