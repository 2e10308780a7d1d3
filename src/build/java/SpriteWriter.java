import java.io.ByteArrayOutputStream;

/** Writes placeholder sprites in the format Sprite.load parses (see the top of Sprite.java). */
public final class SpriteWriter {
    /** Characters with a glyph: printable ASCII, U+FF0C and U+FF1A, in ascending order. */
    static final char[] CHARACTERS = characters();

    /** Font colours, one per palette: white, yellow, light green, red. */
    static final int[] FONT_COLOURS = {0xffffff, 0xffff40, 0x80ff80, 0xff4040};

    private SpriteWriter() {
    }

    private static char[] characters() {
        char[] characters = new char[95 + 2];
        for (int i = 0; i < 95; i++) {
            // These are 32..126, the 95 printable ASCII characters. The two fullwidth characters
            // come after them because they sort higher, keeping the array ascending for
            // Sprite.fontMapIndex's binary search.
            characters[i] = (char) (32 + i);
        }
        characters[95] = '\uff0c';
        characters[96] = '\uff1a';
        return characters;
    }

    /** Collects big-endian 16-bit values. */
    private static final class ValueWriter {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        ValueWriter value(int value) {
            // High byte first, keeping only 16 bits. Negative values such as -originX arrive as
            // two's complement and Sprite.readValue reads them back signed.
            bytes.write(value >> 8);
            bytes.write(value);
            return this;
        }

        /** An ARGB colour, as its high and its low half. */
        ValueWriter colour(int argb) {
            // >>> keeps the high half unsigned; Sprite.load rejoins the halves as high << 16 | low
            // & 0xffff.
            return value(argb >>> 16).value(argb & 0xffff);
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }

    /**
     * frames flat width x height rectangles, the draw point at (originX, originY) in them; anims
     * animations of animLength steps (step k shows frame k % frames); palettes palettes derived
     * from colour. Frames from firstMovedFrame on have the draw point movedOriginY below their top
     * instead. blankFrames have no parts, so they hide nothing the game draws there.
     */
    public static byte[] sheet(int colour, int frames, int anims, int animLength, int palettes, int width, int height,
            int originX, int originY, int firstMovedFrame, int movedOriginY, int... blankFrames) {
        ValueWriter writer = new ValueWriter();
        writer.value(frames);
        for (int module = 0; module < frames; module++) {
            // One rectangle module per frame, whose colour index equals its number, so frame k
            // shows colour k of the current palette.
            writer.value(0).value(module).value(width).value(height);
        }
        writer.value(frames);
        for (int frame = 0; frame < frames; frame++) {
            if (isListed(blankFrames, frame)) {
                writer.value(0);
            } else {
                // A single part with offset (-originX, -originY), which puts the draw point at
                // originX, originY inside the rectangle.
                writer.value(1).value(frame).value(-originX).value(frame < firstMovedFrame ? -originY : -movedOriginY);
            }
        }
        writer.value(anims);
        for (int animation = 0; animation < anims; animation++) {
            writer.value(animLength);
            for (int step = 0; step < animLength; step++) {
                // One tick per step; frames repeat when animLength exceeds frames, so 4 steps over
                // 2 frames show 0, 1, 0, 1. frames must be nonzero whenever animLength is.
                writer.value(step % frames).value(1);
            }
        }
        // Palette count comes before colours per palette, the order Sprite.load reads its two
        // array sizes.
        writer.value(palettes).value(frames);
        for (int palette = 0; palette < palettes; palette++) {
            int paletteColour = paletteColour(colour, palette);
            for (int frame = 0; frame < frames; frame++) {
                // Alpha is forced to 0xff because Sprite skips colours with alpha 0.
                writer.colour(0xff000000 | shade(paletteColour, frame));
            }
        }
        return writer.toByteArray();
    }

    private static boolean isListed(int[] frameNumbers, int frame) {
        for (int listed : frameNumbers) {
            if (listed == frame) {
                return true;
            }
        }
        return false;
    }

    /** Palette 0 is colour, 1 and 2 rotate its channels, 3-5 invert 0-2. */
    static int paletteColour(int colour, int palette) {
        int rotated = colour & 0xffffff;
        for (int i = 0; i < palette % 3; i++) {
            // Rotates right by one byte: 0x112233 becomes 0x331122.
            rotated = (rotated & 0xff) << 16 | rotated >> 8;
        }
        if (palette >= 3) {
            // Example: palette 4 of 0x112233 rotates to 0x331122, then inverts to 0xCCEEDD.
            rotated ^= 0xffffff;
        }
        return rotated;
    }

    /** Each channel moved by up to 2 x 14, so neighbouring frames differ. */
    static int shade(int colour, int frame) {
        // change is -28, -14, 0, 14, 28 for frames 0-4 and repeats every five frames; frame 2
        // keeps the colour.
        int change = (frame % 5 - 2) * 14;
        int shaded = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int channel = (colour >> shift & 0xff) + change;
            // Each channel is clamped on its own, so a change never carries into a neighbouring
            // channel.
            shaded = shaded << 8 | Math.max(0, Math.min(255, channel));
        }
        return shaded;
    }

    /** A font: one glyph per fontMap entry, drawn with the platform font; palette p colours it. */
    public static byte[] font() {
        ValueWriter writer = new ValueWriter();
        writer.value(CHARACTERS.length);
        for (char character : CHARACTERS) {
            // The kind is the character itself, so Sprite sizes and draws it with the platform
            // font. Colour index 0 means palette p sets every glyph's colour.
            writer.value(character).value(0);
        }
        writer.value(0).value(0);                                // no frames, no animations
        writer.value(FONT_COLOURS.length).value(1);
        for (int colour : FONT_COLOURS) {
            writer.colour(0xff000000 | colour);
        }
        return writer.toByteArray();
    }

    /** /d1 entry 5: the count, then the characters. */
    public static byte[] fontMap() {
        ValueWriter writer = new ValueWriter();
        writer.value(CHARACTERS.length);
        for (char character : CHARACTERS) {
            // The same characters in the same order as font()'s modules, so a character's position
            // is its module number.
            writer.value(character);
        }
        return writer.toByteArray();
    }

    /** /FL12: the platform font's Font.FACE_SYSTEM, STYLE_BOLD, SIZE_SMALL. */
    public static byte[] fl12() {
        return new ValueWriter().value(0).value(1).value(8).toByteArray();
    }
}
