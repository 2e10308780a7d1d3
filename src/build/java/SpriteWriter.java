import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Build-time writer of placeholder sprites in the format that Sprite.load parses (see the comment
 * at the top of src/main/java/Sprite.java): every number is a big-endian signed 16-bit value.
 */
public final class SpriteWriter {
    /** Characters with a glyph: printable ASCII, U+FF0C and U+FF1A, in ascending order. */
    static final char[] CHARS = chars();

    /** Font colours per palette: white, yellow, light green, red, cyan, orange, magenta, grey. */
    static final int[] FONT_COLOURS = {0xffffff, 0xffff40, 0x80ff80, 0xff4040, 0x40e0ff, 0xffa020, 0xff60ff, 0xa0a0a0};

    private SpriteWriter() {
    }

    private static char[] chars() {
        char[] c = new char[95 + 2];
        for (int i = 0; i < 95; i++) c[i] = (char) (32 + i);
        c[95] = '\uff0c';
        c[96] = '\uff1a';
        return c;
    }

    /** A 16-bit big-endian writer. */
    private static final class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Out s(int v) {
            if (v < -32768 || v > 65535) throw new IllegalArgumentException("16-bit value out of range: " + v);
            try {
                out.writeShort(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Out argb(int c) {
            return s(c >>> 16).s(c & 0xffff);
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }

    /**
     * frames flat w x h rectangles centred on the draw point; anims animations of animLength
     * steps (step k shows frame k % frames, one tick each); palettes palettes derived from color.
     */
    public static byte[] sheet(int color, int frames, int anims, int animLength, int palettes, int w, int h) {
        return sheet(color, frames, anims, animLength, palettes, w, h, w / 2, h / 2);
    }

    /** As above, with the draw point at (ox, oy) inside the rectangle (0, 0 = top-left corner). */
    public static byte[] sheet(int color, int frames, int anims, int animLength, int palettes, int w, int h, int ox, int oy) {
        return sheet(color, frames, anims, animLength, palettes, w, h, ox, oy, new int[0]);
    }

    /**
     * As above, but the frames listed in blankFrames have no parts: they draw nothing and their
     * rectangle is empty, so they hide nothing that the game writes where the real art stands.
     */
    public static byte[] sheet(int color, int frames, int anims, int animLength, int palettes, int w, int h, int ox, int oy,
            int[] blankFrames) {
        frames = Math.max(1, frames);
        palettes = Math.max(1, palettes);
        Out o = new Out();
        o.s(frames);
        for (int i = 0; i < frames; i++) o.s(0).s(i).s(w).s(h);
        o.s(frames);
        for (int i = 0; i < frames; i++) {
            if (isListed(blankFrames, i)) {
                o.s(0);
            } else {
                o.s(1).s(i).s(-ox).s(-oy);
            }
        }
        o.s(anims);
        for (int a = 0; a < anims; a++) {
            o.s(animLength);
            for (int k = 0; k < animLength; k++) o.s(k % frames).s(1);
        }
        o.s(palettes).s(frames);
        for (int p = 0; p < palettes; p++) {
            int c = paletteColour(color, p);
            for (int i = 0; i < frames; i++) o.argb(0xff000000 | shade(c, i));
        }
        return o.bytes();
    }

    /** Whether frameNumbers holds frame. */
    private static boolean isListed(int[] frameNumbers, int frame) {
        for (int listed : frameNumbers) {
            if (listed == frame) {
                return true;
            }
        }
        return false;
    }

    /** Palette p of a sprite: 0 is color, 1 and 2 rotate its channels, 3-5 invert 0-2. */
    static int paletteColour(int color, int p) {
        int c = color & 0xffffff;
        for (int i = 0; i < p % 3; i++) c = (c & 0xff) << 16 | c >> 8;
        if ((p / 3 & 1) != 0) c ^= 0xffffff;
        return c ^ (p / 6) * 0x305070;
    }

    /** Frame i's shade: each channel moved by up to 2 x 14, so neighbouring frames differ. */
    static int shade(int c, int i) {
        int d = (i % 5 - 2) * 14, r = 0;
        for (int s = 16; s >= 0; s -= 8) r = r << 8 | Math.max(0, Math.min(255, (c >> s & 0xff) + d));
        return r;
    }

    /** A font: one glyph per fontMap entry, drawn with the platform font; palette p colours it. */
    public static byte[] font(int palettes) {
        palettes = Math.max(1, palettes);
        Out o = new Out();
        o.s(CHARS.length);
        for (char c : CHARS) o.s(c).s(0);
        o.s(0).s(0);
        o.s(palettes).s(1);
        for (int p = 0; p < palettes; p++) o.argb(0xff000000 | FONT_COLOURS[p % FONT_COLOURS.length]);
        return o.bytes();
    }

    /** The character to glyph table (/d1 entry 5): count, then the characters in ascending order. */
    public static byte[] fontMap() {
        Out o = new Out();
        o.s(CHARS.length);
        for (char c : CHARS) o.s(c);
        return o.bytes();
    }

    /** /FL12: face, style and size of the platform font (Font.FACE_SYSTEM, STYLE_BOLD, SIZE_SMALL). */
    public static byte[] fl12() {
        return new Out().s(0).s(1).s(8).bytes();
    }
}
