import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes every data file the game reads into the directory args[0]. Each file
 * except /FL12 is an archive: u16 LE N = entries + 1, N u32 LE offsets from the data start (the
 * first 0, the last the data length), then the entries back to back. Art is flat-coloured
 * placeholders from SpriteWriter.
 */
public class ResourceBuilder {
    /**
     * Set by main before the first writeFile; every file is written directly into this directory.
     */
    static File outputDirectory;

    /**
     * Counts nextColour calls. Adding or moving any placeholder or unusedEntry therefore shifts
     * the colours of every later sheet. The tile sheets use fixed colours and do not advance it.
     */
    static int coloursUsed;

    /** The six tile colours, sprites 39-44. */
    static final int[] TILE_COLOURS = {0xE02020, 0x20B020, 0x2050E0, 0xE0C020, 0xB020C0, 0x20B0B0};

    /**
     * /d7 puzzles: cols, rows, then the cells row by row; '.' is empty (25), digits are tiles.
     * Each is solvable in exactly levelThresholds[i] moves (6, 7, 7 for 12-14) and holds no
     * initial match; every colour occurs a multiple of three times. No board is taller than it is
     * wide, nor more than one column wider than tall: updateDiagonalSweep's diagonals stay on it.
     */
    static final String[] PUZZLES = {
        "43.....1.10100", "43..0.00221211", "441...21.010111202", "541...21.3203.11210031",
        "442...1...112.0200", "5412...03...301..13022", "55.1....0...3210.2002.03031",
        "55..1.3..2.10.3310010211002", "65.....2.....20.2.23024234104113",
        "55.3....1...00.1.1223113021", "65........2...1.0...3323..01102.",
        "65..042...310...101.3.034.02204.", "66..............311..4013.12241.214030",
        "66...3....32....141...233.242203340021",
        "77............1......1..3...4.50.0.1.530442.2533233"};

    public static void main(String[] args) throws IOException {
        // args[0] is required; without it main stops before writing anything.
        outputDirectory = new File(args[0]);
        // The result is not checked: if the directory cannot be made, the first writeFile throws.
        outputDirectory.mkdirs();
        // Splash: frames 0 and 1, animation 0 played once.
        writeArchive("d14", placeholder(2, 1, 4, 1, 240, 320));
        // bonusSprite (anims 0, 1; palettes 0-5), two unused, menuSprite (anims 0, 1).
        writeArchive("d12", placeholder(4, 2, 4, 6, 32, 32), unusedEntry(), unusedEntry(),
                placeholder(4, 2, 4, 1, 64, 64));
        // Entries 0, 1, 3 and 4 are fonts and entry 5 is their map. Entries 6-9 are the help
        // animation, money goals, time limits and 362 zero bytes.
        writeArchive("d1", SpriteWriter.font(), SpriteWriter.font(), unusedEntry(), SpriteWriter.font(),
                SpriteWriter.font(), SpriteWriter.fontMap(), demoAnimation(), storyMoneyGoals(), storyTimeLimits(), new byte[362]);
        byte[][] d2Entries = new byte[21][];
        // Every slot starts as a real sheet, because writeArchive reads each entry's length and
        // would fail on a null. These 21 fillers also advance the colour sequence before the named
        // entries are built.
        for (int entry = 0; entry < 21; entry++) {
            d2Entries[entry] = unusedEntry();                    // 7, 8, 10, 17, 19 are never read
        }
        d2Entries[0] = placeholder(1, 1, 1, 1, 240, 320, 0, 0);  // title background, drawn at 0,0
        d2Entries[1] = placeholder(1, 1, 1, 1, 240, 320, 0, 0);  // game background, drawn at 0,0
        d2Entries[2] = placeholder(3, 1, 1, 1, 32, 32);          // tile size (f0, f1), scroller f2
        d2Entries[3] = placeholder(4, 1, 4, 1, 48, 48);          // introAnimation
        d2Entries[4] = placeholder(2, 1, 1, 1, 64, 32);
        d2Entries[5] = placeholder(3, 1, 1, 1, 64, 32);          // f0, f(slideFrame+2)
        // UI sheet, frames 0-38. Frames 0-2 (the soft-key bars, drawn at the screen centre) are
        // blank, so that they do not cover the menu row there.
        d2Entries[6] = placeholder(39, 1, 1, 1, 16, 12, 8, 6, 0, 1, 2);
        d2Entries[9] = placeholder(1, 1, 1, 1, 16, 16);
        // Arrows: f4, f5, anims 0-3. Frame 4 is blank: it is drawn on the "N / M" page counter.
        d2Entries[11] = placeholder(6, 4, 4, 1, 16, 16, 8, 8, 4);
        d2Entries[12] = placeholder(11, 2, 4, 1, 32, 32);        // cursor: anims 0, 1, f10
        d2Entries[13] = placeholder(6, 2, 6, 2, 40, 40);         // 2 palettes, anim 1 of 6
        d2Entries[14] = placeholder(4, 1, 4, 1, 12, 12);         // bubbles
        d2Entries[15] = placeholder(4, 1, 4, 1, 24, 16);         // banner
        d2Entries[16] = placeholder(6, 1, 1, 1, 16, 16);         // counter: frames 0..v (strings 498-505)
        d2Entries[18] = placeholder(2, 1, 1, 1, 24, 16);
        d2Entries[20] = placeholder(11, 1, 1, 1, 96, 24);        // frames 2-10
        writeArchive("d2", d2Entries);
        byte[][] d3Entries = new byte[7][];                      // achievement icons, locked icon
        for (int entry = 0; entry < 7; entry++) {
            d3Entries[entry] = placeholder(1, 1, 1, 1, 24, 24);
        }
        writeArchive("d3", d3Entries);
        writeArchive("d4", placeholder(7, 1, 1, 1, 24, 24));    // reward icons f0-6
        // Entry i is sprite 29 + i. The six nulls, entries 10-15, must be filled by the tile loop
        // below before writeArchive runs.
        byte[][] d5Entries = {
            placeholder(4, 4, 4, 1, 32, 32),                     // 29, 30: effects, anims 0-3
            placeholder(4, 4, 4, 1, 32, 32),
            placeholder(8, 1, 8, 1, 32, 32),                     // 31: a0 of 8
            placeholder(13, 1, 13, 1, 32, 32),                   // 32: a0 of 13
            placeholder(10, 1, 4, 1, 24, 24),                    // 33: item icons f0-9
            placeholder(10, 4, 4, 1, 32, 32, 0, 0),              // 34: cell base f0-9 at the cell corner
            placeholder(8, 1, 8, 1, 24, 24),                     // 35: energy a0 of 8
            // 36: pictures f0-45, anims 0-14. drawCollectionPage draws the collection's f16-45 at 3
            // below the top of f15 in its box, so their draw point is 3 below their top: they cover f15.
            SpriteWriter.sheet(nextColour(), 46, 15, 4, 1, 48, 48, 24, 24, 16, 3),
            placeholder(16, 4, 16, 1, 24, 24),                   // 37: a0-3 of 16
            placeholder(16, 3, 16, 1, 32, 32, 0, 0),             // 38: a0-2 of 16
            null, null, null, null, null, null};
        for (int tile = 0; tile < 6; tile++) {
            // Colour comes from TILE_COLOURS, not nextColour: 12 frames, five animations of 12
            // steps, 30x30 centred, firstMovedFrame 12 so no frame is moved.
            d5Entries[10 + tile] = SpriteWriter.sheet(TILE_COLOURS[tile], 12, 5, 12, 1, 30, 30, 15, 15, 12, 0);
        }
        writeArchive("d5", d5Entries);
        // Cities 1-8 produce files c1-c8 and i0-i7.
        for (int city = 1; city <= 8; city++) {                   // per-city art, streamed
            // #0: board frames f0-9 (f1 is also the hole cell, drawn at the cell corner), #1 overlay,
            // #2 backgrounds f0-1 drawn at 120,0, and f2, the chapter card's picture, blank so
            // that it does not cover the card's text box.
            writeArchive("c" + city, placeholder(10, 1, 1, 1, 32, 32, 0, 0), placeholder(2, 1, 1, 1, 64, 32),
                    placeholder(3, 1, 1, 1, 240, 320, 120, 0, 2));
            writeArchive("i" + (city - 1), placeholder(1, 1, 1, 1, 48, 48));
        }
        writeArchive("world", placeholder(2, 1, 1, 1, 240, 320), unusedEntry(), unusedEntry(), unusedEntry(),
                placeholder(8, 4, 8, 1, 32, 16), unusedEntry(), placeholder(22, 1, 4, 1, 24, 24));
        writeArchive("s", strings());
        // Sound 0 is a seven-note phrase; sounds 1-30 are two notes seven semitones apart. Sound 1
        // plays 49 and 56, sound 30 plays 78 and 85, all below 128 as a MIDI data byte requires.
        byte[][] sounds = new byte[31][];
        sounds[0] = midi(60, 64, 67, 72, 67, 64, 60);
        for (int sound = 1; sound < 31; sound++) {
            sounds[sound] = midi(48 + sound, 55 + sound);
        }
        writeArchive("snd", sounds);
        byte[][] d7Entries = new byte[15][];
        byte[][] d8Entries = new byte[15][];
        byte[][] d9Entries = new byte[64][];
        for (int level = 0; level < 15; level++) {
            String puzzle = PUZZLES[level];
            d7Entries[level] = new byte[puzzle.length()];
            for (int cell = 0; cell < puzzle.length(); cell++) {
                // '.' becomes 25 and a digit its value, so the leading cols and rows digits become
                // plain numbers. Example: "43.....1.10100" gives 4, 3 and 12 cells, 14 bytes.
                d7Entries[level][cell] = (byte) (puzzle.charAt(cell) == '.' ? 25 : puzzle.charAt(cell) - '0');
            }
            // Difficulty 0 ends when items 0-4 are all collected: one of each, in columns 1-5.
            d8Entries[level] = plainLevel(level < 10 ? 5 : 6);
            for (int item = 0; item < 5; item++) {
                // Index is 3 header bytes + row * 7 + column, with column item + 1 and row (level
                // + 2 * item) % 7. Example: level 0, item 4 gives row 1, column 5, index 15. Each
                // item has its own column, so no item overwrites another.
                d8Entries[level][3 + item + 1 + (level + 2 * item) % 7 * 7] = (byte) item;
            }
        }
        for (int level = 0; level < 64; level++) {
            // The first four of every eight levels draw from five colours, the rest from six.
            d9Entries[level] = plainLevel(level % 8 < 4 ? 5 : 6);
            if (level % 2 == 1) {
                // Only odd levels get a gem, with values cycling 5, 6, 7. Level 1 puts 5 at cell
                // 16 (index 19); level 3 puts 6 at cell 38.
                d9Entries[level][3 + (level * 11 + 5) % 49] = (byte) (5 + level / 2 % 3); // bonus gem x2..x4
            }
            // Levels with level % 4 == 2 are even, so no level gets both a gem and a refill.
            // Example: level 2 sets cell 5, index 8.
            if (level % 4 == 2) {
                d9Entries[level][3 + (level * 17 + 20) % 49] = 20;                         // energy refill
            }
        }
        writeArchive("d7", d7Entries);
        writeArchive("d8", d8Entries);
        writeArchive("d9", d9Entries);
        // Not an archive: just the three values Animator.load reads.
        writeFile("FL12", SpriteWriter.fl12());
    }

    /** A full 7x7 level of plain cells (255) drawing from the given number of colours. */
    static byte[] plainLevel(int colours) {
        // 3 header bytes (cols, rows, colours) plus 49 cells.
        byte[] level = new byte[52];
        Arrays.fill(level, (byte) 255);
        level[0] = 7;
        level[1] = 7;
        level[2] = (byte) colours;
        return level;
    }

    /** Next distinct colour, hues spaced by the golden ratio: the call order fixes every colour. */
    static int nextColour() {
        // hue is in [0, 6): the fractional part of n times 0.618034, scaled to six sectors, so
        // successive colours land far apart.
        float hue = (coloursUsed * 0.618034f) % 1f * 6;
        coloursUsed++;
        int sector = (int) hue;
        // rising runs 40..239 across a sector and 280 - rising falls 240..41, so no channel goes
        // below 40 or above 240.
        int rising = (int) ((hue - sector) * 200) + 40;
        int[] levels = {240, rising, 40, 280 - rising};          // full, rising, low, falling
        int[][] channelLevels = {{0, 1, 2}, {3, 0, 2}, {2, 0, 1}, {2, 3, 0}, {1, 2, 0}, {0, 2, 3}};
        int[] channels = channelLevels[sector];
        // Example: the first call (coloursUsed 0) gives hue 0, sector 0, channels 240, 40, 40,
        // which is 0xF02828.
        return levels[channels[0]] << 16 | levels[channels[1]] << 8 | levels[channels[2]];
    }

    /** A placeholder sheet in the next colour, each frame a rectangle centred on the draw point. */
    static byte[] placeholder(int frames, int anims, int animLength, int palettes, int width, int height) {
        return placeholder(frames, anims, animLength, palettes, width, height, width / 2, height / 2);
    }

    /** The same with the draw point at (originX, originY) in the rectangle; blankFrames draw nothing. */
    static byte[] placeholder(int frames, int anims, int animLength, int palettes, int width, int height,
            int originX, int originY, int... blankFrames) {
        // Passing firstMovedFrame equal to frames means no frame gets the moved draw point.
        return SpriteWriter.sheet(nextColour(), frames, anims, animLength, palettes, width, height, originX, originY,
                frames, 0, blankFrames);
    }

    static byte[] unusedEntry() {
        // This still takes a colour from nextColour, so it shifts all later colours.
        return placeholder(1, 1, 1, 1, 8, 8);
    }

    /**
     * Help animation: pages of [n][sprite, frame, dx, dy]. Three of a colour with one out of line,
     * then the swapped row, each held for six pages.
     */
    static byte[] demoAnimation() throws IOException {
        byte[] outOfLine = {4, 0, 0, -100, 0, 0, 0, 0, 0, 1, 0, 100, 0, 0, 0, 100, 100};
        byte[] swapped = {4, 0, 0, -100, 0, 0, 0, 0, 0, 0, 0, 100, 0, 1, 0, 100, 100};
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // The two pages are identical except for where the single 1 sits. Twelve pages of 17 bytes
        // give 204 bytes, six of each kind.
        for (int page = 0; page < 12; page++) {
            table.write(page < 6 ? outOfLine : swapped);
        }
        return table.toByteArray();
    }

    /** Money targets of adventure levels 1..64 at index level+1 (index 0 unused). */
    static byte[] storyMoneyGoals() {
        ByteArrayOutputStream targets = new ByteArrayOutputStream();
        // Index 0 is 0 so that level n sits at index n: 65 values, 260 bytes.
        writeLittleEndian(targets, 0, 4);
        for (int level = 1; level < 65; level++) {
            // Level 1 needs 500 and each later level 100 more, so level 64 needs 6800.
            writeLittleEndian(targets, 500 + 100 * (level - 1), 4);
        }
        return targets.toByteArray();
    }

    /** Seconds for adventure levels: 120, and 10 more for each later city. */
    static byte[] storyTimeLimits() {
        ByteArrayOutputStream seconds = new ByteArrayOutputStream();
        // Index 0 holds 120 here, unlike the 0 in the money goals.
        writeLittleEndian(seconds, 120, 4);
        for (int level = 1; level < 65; level++) {
            // Eight levels per city: levels 1-8 get 120, 9-16 get 130, 57-64 get 190.
            writeLittleEndian(seconds, 120 + (level - 1) / 8 * 10, 4);
        }
        return seconds.toByteArray();
    }

    /** The string pool and its end-offset table. */
    static byte[][] strings() {
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        ByteArrayOutputStream endOffsets = new ByteArrayOutputStream();
        // The table starts with the string count, followed by one end offset per string.
        writeLittleEndian(endOffsets, 518, 2);
        for (int id = 0; id < 518; id++) {
            byte[] text = text(id).getBytes(StandardCharsets.UTF_8);
            pool.write(text, 0, text.length);
            pool.write(0);
            // Each offset points past the string's NUL. String id runs from the previous end up to
            // this end minus one, so "#0" ends at 3. The 16-bit offsets wrap once the pool reaches
            // 65536 bytes.
            writeLittleEndian(endOffsets, pool.size(), 2);
        }
        // Entry 0 is the pool, entry 1 the offset table.
        return new byte[][] {pool.toByteArray(), endOffsets.toByteArray()};
    }

    /** String id is "#id", except 72 (the code's "no label") and those the code parses or splits. */
    static String text(int id) {
        if (id == 72) {
            return "";
        }
        if (id == 509) {
            return "0";                                          // localeIndex: "$" in front, "," groups
        }
        if (id >= 498 && id <= 505) {
            return "1";                                          // counter value, frames 0..1
        }
        if (id >= 151 && id <= 158) {
            // U+FF0C and U+FF1A are in SpriteWriter.CHARACTERS, so the font has glyphs for both.
            return "#" + id + "\uFF0C";                          // name before the fullwidth comma
        }
        if (id >= 213 && id <= 227) {
            return "#" + id + "\uFF1A";                          // name before the fullwidth colon
        }
        if (id == 109 || id == 110 || id == 113 || id == 114 || id == 116 || id == 117) {
            return "#" + id + " *";
        }
        // Ids 239, 247, ..., 407: 22 strings.
        if (id > 231 && id <= 407 && (id - 231) % 8 == 0) {
            return "*";                                          // text pages of 7-8 lines
        }
        return "#" + id;
    }

    /** A MIDI file playing the notes one after another on a vibraphone, an eighth note each. */
    static byte[] midi(int... notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // At delta 0, a program change on the first channel to program 11.
        track.write(new byte[] {0, (byte) 0xC0, 11});
        // A second 0x90 with velocity 0 ends the note. 48 fits a one-byte delta time, and the next
        // note starts at delta 0.
        for (int note : notes) {
            // Note on, and off 48 ticks later.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x90, (byte) note, 0});
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});                  // end of track
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Format 0, one track, 96 ticks per quarter note.
        file.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'});
        // MIDI chunk lengths are big-endian, unlike the archive's little-endian values.
        new DataOutputStream(file).writeInt(track.size());
        track.writeTo(file);
        return file.toByteArray();
    }

    static void writeLittleEndian(ByteArrayOutputStream out, int value, int byteCount) {
        for (int i = 0; i < byteCount; i++) {
            // Writes the low byte first; write(int) keeps only 8 bits. For example, 518 in two
            // bytes gives 0x06, 0x02, and bits beyond byteCount are dropped.
            out.write(value >> 8 * i);
        }
    }

    static void writeArchive(String name, byte[]... entries) throws IOException {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // N counts the offsets, which is one more than the number of entries.
        writeLittleEndian(archive, entries.length + 1, 2);
        writeLittleEndian(archive, 0, 4);
        int offset = 0;
        for (byte[] entry : entries) {
            // Offsets are cumulative ends: entries of 10 and 4 bytes give 0, 10, 14. A null entry
            // throws here.
            offset += entry.length;
            writeLittleEndian(archive, offset, 4);
        }
        for (byte[] entry : entries) {
            archive.write(entry, 0, entry.length);
        }
        writeFile(name, archive.toByteArray());
    }

    static void writeFile(String name, byte[] data) throws IOException {
        // Replaces any existing file of that name.
        try (FileOutputStream file = new FileOutputStream(new File(outputDirectory, name))) {
            file.write(data);
        }
    }
}
