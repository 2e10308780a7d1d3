/*
 * Parses a sprite sheet or font from a byte array and then draws its frames, animation steps and
 * text. load fills the module, frame, animation and palette tables, which must happen before
 * anything else reads them. drawFrame and drawAnimationFrame draw each part's module at its offset
 * from the draw point. Colours come from colourOf, which prefers per-palette caches, so buildCache
 * must run before releaseData for a palette to stay drawable. Text goes through layOut, which
 * writes a layout array of line ends and widths. drawTextPage reads that array, so both calls must
 * get the same string.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * A sheet or a font. Data (see src/build/java/SpriteWriter.java), as big-endian signed 16-bit values:
 * M modules (kind, colour index, then w, h if kind is 0, a flat rectangle; else kind is a character
 * drawn with the platform font), F frames (P parts: module, dx, dy), A animations (K steps: frame,
 * ticks), N palettes of C ARGB colours as (high, low) pairs; alpha 0 is not drawn. fontMap: n, then
 * n ascending characters; c's glyph is the module at c's position, else '?'. In text, 0x01 N
 * switches to palette N, 0x01 0xFF back to the first one.
 */
public class Sprite {
    /**
     * Shared by every sheet: it is created on the first character module any sheet loads, and
     * drawModule selects it for those modules.
     */
    static Font glyphFont;
    /** Set by measureText: the widest line's width (lines break at '\n' only). */
    public static int measuredWidth;
    /**
     * Every layOut call overwrites this with the tallest module's height.
     */
    public static int lineHeight;
    /**
     * Shared result of layoutLine and layoutText. A layout of n lines uses 2n+1 entries, so these
     * 256 hold up to 127 lines before layOut swaps in a larger array.
     */
    public static short[] lineOffsets = new short[256];
    /**
     * Kept apart from lineOffsets so that measuring or drawString does not overwrite a layout a
     * caller still holds.
     */
    static short[] measuredLayout = new short[64];

    public int paletteCount;
    public int currentPalette;
    public int spacing;
    public byte[] fontMap;
    /** widths[0] is the tallest module's height. */
    public byte[] widths = {0};
    byte[] data;
    int readPosition;
    /**
     * These empty arrays alias each other until load replaces them, so a sheet that never loaded
     * draws and measures nothing.
     */
    short[] moduleKinds = new short[0];
    short[] moduleColours = moduleKinds;
    short[] moduleWidths = moduleKinds;
    short[] moduleHeights = moduleKinds;
    short[][] frames = new short[0][];
    short[][] animations = frames;
    /** Null after releaseData; cachedColours holds, per palette, null or every module's colour. */
    int[][] palettes;
    int[][] cachedColours = new int[0][];

    /**
     * Reads high byte then low byte and sign-extends, so the bytes FF FE give -2.
     */
    int readValue() {
        return (short) (data[readPosition++] << 8 | data[readPosition++] & 255);
    }

    short[] readValues(int count) {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = (short) readValue();
        }
        return values;
    }

    /**
     * If parsing throws (for example on data that is too short), the error is logged. Fields
     * already replaced keep their new contents and later ones keep their old contents.
     */
    void load(byte[] sheetData, int offset) {
        data = sheetData;
        readPosition = offset;
        try {
            int moduleCount = readValue();
            int tallest = 0;
            moduleKinds = new short[moduleCount];
            moduleColours = new short[moduleCount];
            moduleWidths = new short[moduleCount];
            moduleHeights = new short[moduleCount];
            for (int module = 0; module < moduleCount; module++) {
                moduleKinds[module] = (short) readValue();
                moduleColours[module] = (short) readValue();
                if (moduleKinds[module] == 0) {
                    moduleWidths[module] = (short) readValue();
                    moduleHeights[module] = (short) readValue();
                } else {
                    // For a glyph the kind value is the character itself, and its size comes from
                    // the platform font, not from the data.
                    if (glyphFont == null) {
                        glyphFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    }
                    moduleWidths[module] = (short) glyphFont.charWidth((char) moduleKinds[module]);
                    moduleHeights[module] = (short) glyphFont.getHeight();
                }
                tallest = Math.max(tallest, moduleHeights[module]);
            }
            // The tallest height becomes the line height used by text layout.
            widths = new byte[] {(byte) tallest};
            frames = new short[readValue()][];
            for (int frame = 0; frame < frames.length; frame++) {
                // Each frame is stored flat as P triples of module, dx, dy, hence 3 times the part
                // count.
                frames[frame] = readValues(3 * readValue());
            }
            animations = new short[readValue()][];
            for (int animation = 0; animation < animations.length; animation++) {
                animations[animation] = readValues(2 * readValue());
            }
            // Java evaluates the dimensions left to right, so N is read before C, matching the
            // data order.
            palettes = new int[readValue()][readValue()];
            for (int palette = 0; palette < palettes.length; palette++) {
                for (int colour = 0; colour < palettes[palette].length; colour++) {
                    // The low half is masked because readValue sign-extends; high FFFF and low
                    // 8000 give 0xFFFF8000.
                    palettes[palette][colour] = readValue() << 16 | readValue() & 0xffff;
                }
            }
            paletteCount = palettes.length;
            // One empty cache slot per palette; buildCache fills them.
            cachedColours = new int[paletteCount][];
        } catch (Exception e) {
            ErrorLogger.log(e, "Sprite.load");
        }
    }

    /** Loads the first sheet only; its callers never run. */
    void loadMerged(byte[] firstData, int firstOffset, byte[] secondData, int secondOffset, int count) {
        load(firstData, firstOffset);
    }

    /**
     * Caches every module's colour in the palette for after releaseData; the font's lastModule 58
     * is moot, as the font keeps its data.
     */
    void buildCache(int palette, int firstModule, int lastModule, int unused) {
        // The world map caches its city sheet again after releaseData.
        if (palettes == null) {
            return;
        }
        // Every module is cached, whatever firstModule and lastModule say, indexed by module
        // rather than by colour index.
        int[] colours = new int[moduleKinds.length];
        for (int module = 0; module < colours.length; module++) {
            colours[module] = palettes[palette][moduleColours[module]];
        }
        cachedColours[palette] = colours;
    }

    /**
     * Afterwards colours come only from cachedColours, so palettes never cached fall back as
     * colourOf describes.
     */
    void releaseData() {
        data = null;
        palettes = null;
    }

    /**
     * Dropping the caches too means colourOf returns 0 for every module, so nothing of this sheet
     * is drawn until it is loaded again.
     */
    void release() {
        releaseData();
        cachedColours = new int[paletteCount][];
    }

    void freeCache(int palette) {
        cachedColours[palette] = null;
    }

    void setPalette(int palette) {
        currentPalette = palette;
    }

    /** Falls back to any cached palette, then to 0 (not drawn). */
    int colourOf(int module) {
        // A palette outside the cached range, such as 5 on a two-palette sheet, is treated as 0.
        int palette = currentPalette;
        if (palette < 0 || palette >= cachedColours.length) {
            palette = 0;
        }
        int[] colours = cachedColours.length > 0 ? cachedColours[palette] : null;
        if (colours != null) {
            return colours[module];
        }
        if (palettes != null) {
            return palettes[palette][moduleColours[module]];
        }
        for (palette = 0; palette < cachedColours.length; palette++) {
            if (cachedColours[palette] != null) {
                return cachedColours[palette][module];
            }
        }
        return 0;
    }

    void drawModule(Graphics g, int module, int x, int y) {
        int colour = colourOf(module);
        // Alpha 0 skips the module, which also covers colourOf's fallback of 0.
        if (colour >>> 24 == 0) {
            return;
        }
        g.setColor(colour);
        if (moduleKinds[module] != 0) {
            g.setFont(glyphFont);
            g.drawChar((char) moduleKinds[module], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // The rectangle's top-left is at x, y; the frame's part offsets place it relative to
            // the draw point.
            g.fillRect(x, y, moduleWidths[module], moduleHeights[module]);
        }
    }

    /**
     * The result always lies in 0..count-1, so -1 with a count of 4 gives 3. count must be
     * positive, since % by zero throws.
     */
    static int wrapIndex(int index, int count) {
        int wrapped = index % count;
        return wrapped < 0 ? wrapped + count : wrapped;
    }

    /**
     * The frame index wraps, so frame 12 on a 10-frame sheet draws frame 2. The graphics colour is
     * restored afterwards, and flags and the last two arguments are ignored.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        if (frames.length == 0) {
            return;
        }
        short[] parts = frames[wrapIndex(frame, frames.length)];
        int savedColour = g.getColor();
        for (int part = 0; part < parts.length; part += 3) {
            drawModule(g, parts[part], x + parts[part + 1], y + parts[part + 2]);
        }
        g.setColor(savedColour);
    }

    short[] animationSteps(int animation) {
        return animations.length == 0 ? null : animations[wrapIndex(animation, animations.length)];
    }

    int getFrameCount(int animation) {
        short[] steps = animationSteps(animation);
        // Steps are stored as frame, ticks pairs, so the step count is half the array length.
        return steps == null ? 0 : steps.length / 2;
    }

    /** Sprite2 asks only about animations that have steps. */
    int stepTicks(int animation, int step) {
        short[] steps = animationSteps(animation);
        return steps[2 * wrapIndex(step, steps.length / 2) + 1];
    }

    void drawAnimationFrame(Graphics g, int animation, int step, int x, int y, int flags, int unusedA, int unusedB) {
        short[] steps = animationSteps(animation);
        if (steps != null && steps.length > 0) {
            // The step index wraps and only its frame is drawn; timing is left to the caller via
            // stepTicks.
            drawFrame(g, steps[2 * wrapIndex(step, steps.length / 2)], x, y, 0, 0, 0);
        }
    }

    /** bounds = left, top, right, bottom in 8.8 fixed point. */
    void getFrameRect(int[] bounds, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        // The result is the union of the parts' rectangles relative to the draw point. A frame
        // with no parts yields a zero-size box at x, y.
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        short[] parts = frames.length == 0 ? new short[0] : frames[wrapIndex(frame, frames.length)];
        for (int part = 0; part < parts.length; part += 3) {
            int partX = parts[part + 1];
            int partY = parts[part + 2];
            int partRight = partX + moduleWidths[parts[part]];
            int partBottom = partY + moduleHeights[parts[part]];
            left = part == 0 ? partX : Math.min(left, partX);
            top = part == 0 ? partY : Math.min(top, partY);
            right = part == 0 ? partRight : Math.max(right, partRight);
            bottom = part == 0 ? partBottom : Math.max(bottom, partBottom);
        }
        // + binds tighter than <<, so this is (x + left) * 256. A part at -16 on a frame drawn at
        // x 100 gives 84 << 8 = 21504.
        bounds[0] = x + left << 8;
        bounds[1] = y + top << 8;
        bounds[2] = x + right << 8;
        bounds[3] = y + bottom << 8;
    }

    /**
     * Draws one module at x, y, restoring the colour like drawFrame does.
     */
    void drawPiece(Graphics g, int module, int x, int y, int flags) {
        int savedColour = g.getColor();
        drawModule(g, module, x, y);
        g.setColor(savedColour);
    }

    /**
     * Binary search over the 16-bit big-endian characters after the count. It relies on them being
     * ascending, and the position found is the module index. In the map SpriteWriter builds, which
     * starts at space, 'A' (65) lands at 33.
     */
    int fontMapIndex(char character) {
        byte[] map = fontMap;
        if (map == null) {
            return -1;
        }
        int low = 0;
        int high = (map[0] << 8 | map[1] & 255) - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint non-negative.
            int middle = low + high >>> 1;
            int mapped = (map[2 + 2 * middle] & 255) << 8 | map[3 + 2 * middle] & 255;
            if (mapped == character) {
                return middle;
            }
            if (mapped < character) {
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return -1;
    }

    int glyphOf(char character) {
        int glyph = fontMapIndex(character);
        // An unmapped character uses the '?' glyph. The result is -1 only when '?' is unmapped
        // too, and '?' itself is not searched twice.
        return glyph < 0 && character != '?' ? fontMapIndex('?') : glyph;
    }

    /**
     * Fills layout (grown if needed) with the line count, then per line the offset past it and its
     * width; line i is at most lineWidths[i] (the last repeats) or width wide.
     */
    short[] layOut(String text, int[] lineWidths, int width, short[] layout) {
        // Layout runs greedily, one line per pass of the do-while, so empty text still gets one
        // line of width 0.
        if (text == null) {
            text = "";
        }
        int length = text.length();
        int lineCount = 0;
        int lineStart = 0;
        lineHeight = widths[0] & 255;
        do {
            int maxWidth = width;
            if (lineWidths != null) {
                // Past the end of lineWidths, its last entry applies to every further line.
                maxWidth = lineWidths[lineCount < lineWidths.length ? lineCount : lineWidths.length - 1];
            }
            int x = 0;
            int breakAt = -1;
            int widthAtBreak = 0;
            int index = lineStart;
            int lineEnd;
            int lineWidth;
            while (true) {
                if (index >= length) {
                    lineEnd = length;
                    lineWidth = x;
                    break;
                }
                char character = text.charAt(index);
                if (character == '\n') {
                    // The newline belongs to the line it ends, and its width is not counted.
                    lineEnd = index + 1;
                    lineWidth = x;
                    break;
                }
                if (character == 1) {
                    // Skips the control code and its palette byte, which take no width.
                    index += 2;
                    continue;
                }
                int glyph = glyphOf(character);
                int characterWidth = glyph < 0 ? 0 : moduleWidths[glyph];
                // A space is a break point after itself, and the line's width excludes the space.
                // Text of 2.8E80 or above allows a break before or after each character.
                if (character == ' ') {
                    breakAt = index + 1;
                    widthAtBreak = x;
                } else if (index > lineStart && (character >= 0x2e80 || text.charAt(index - 1) >= 0x2e80)) {
                    breakAt = index;
                    widthAtBreak = x;
                }
                // The first character of a line is always placed, even when wider than maxWidth,
                // so each pass moves forward. Example with 6-wide glyphs and maxWidth 20: in "ab
                // cd", 'c' would reach 24, so line one ends at index 3 with width 12.
                if (x + characterWidth > maxWidth && index > lineStart) {
                    if (breakAt > lineStart) {
                        lineEnd = breakAt;
                        lineWidth = widthAtBreak;
                    } else {
                        lineEnd = index;
                        lineWidth = x;
                    }
                    break;
                }
                x += characterWidth;
                index++;
            }
            // Doubles the array before writing the line's pair. The returned array may be new, so
            // callers must keep the result.
            if (2 * lineCount + 3 > layout.length) {
                short[] grown = new short[layout.length * 2];
                System.arraycopy(layout, 0, grown, 0, layout.length);
                layout = grown;
            }
            layout[2 * lineCount + 1] = (short) lineEnd;
            layout[2 * lineCount + 2] = (short) lineWidth;
            lineCount++;
            lineStart = lineEnd;
        } while (lineStart < length);
        layout[0] = (short) lineCount;
        return layout;
    }

    short[] layoutLine(String text, int maxWidth) {
        lineOffsets = layOut(text, null, maxWidth, lineOffsets);
        return lineOffsets;
    }

    short[] layoutText(String text, int[] maxWidths) {
        lineOffsets = layOut(text, maxWidths, 0, lineOffsets);
        return lineOffsets;
    }

    void measureText(String text) {
        // 32767 means lines break only at newlines.
        measuredLayout = layOut(text, null, 32767, measuredLayout);
        measuredWidth = 0;
        for (int line = 0; line < measuredLayout[0]; line++) {
            measuredWidth = Math.max(measuredWidth, measuredLayout[2 * line + 2]);
        }
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        // The same unbounded layout as measureText; all lines are drawn, with no character limit.
        measuredLayout = layOut(text, null, 32767, measuredLayout);
        drawTextPage(g, text, measuredLayout, x, y, 0, -1, anchor, 32767);
    }

    void drawLine(Graphics g, String text, short[] layout, int x, int y, int firstLine, int lineCount, int anchor) {
        drawTextPage(g, text, layout, x, y, firstLine, lineCount, anchor, 32767);
    }

    /** Draws lineCount lines (-1 = all) from firstLine, up to character index limit. */
    void drawTextPage(Graphics g, String text, short[] layout, int x, int y, int firstLine, int lineCount, int anchor,
            int limit) {
        int totalLines = layout[0];
        if (text == null || firstLine >= totalLines) {
            return;
        }
        if (firstLine < 0) {
            firstLine = 0;
        }
        if (lineCount < 0 || firstLine + lineCount > totalLines) {
            lineCount = totalLines - firstLine;
        }
        // Example: 3 lines, a 12-pixel font and spacing 2 give a pitch of 14 and a height of 40,
        // so VCENTER moves y up by 20.
        int pitch = (widths[0] & 255) + spacing;
        int height = lineCount * pitch - spacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        int startPalette = currentPalette;
        int savedColour = g.getColor();
        Font savedFont = g.getFont();
        int length = text.length();
        for (int line = firstLine; line < firstLine + lineCount; line++) {
            // A line starts where the previous one ended, or at 0 for the first line.
            int index = line == 0 ? 0 : layout[2 * line - 1];
            int lineEnd = layout[2 * line + 1];
            int lineWidth = layout[2 * line + 2];
            int characterX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                characterX = x - lineWidth / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                characterX = x - lineWidth;
            }
            // Characters at or past limit are not drawn, but later lines still move y down.
            while (index < lineEnd && index < limit && index < length) {
                char character = text.charAt(index);
                if (character == 1) {
                    index++;
                    if (index < length) {
                        // 0xFF restores the palette current when the call began. Other codes are
                        // used as they stand, and colourOf treats out-of-range palettes as 0.
                        currentPalette = text.charAt(index) == 255 ? startPalette : text.charAt(index);
                    }
                } else if (character != '\n') {
                    int glyph = glyphOf(character);
                    // Characters without a glyph are skipped with no advance, matching their zero
                    // width in layOut.
                    if (glyph >= 0) {
                        drawModule(g, glyph, characterX, y);
                        characterX += moduleWidths[glyph];
                    }
                }
                index++;
            }
            y += pitch;
        }
        // Palette switches last only until the end of this call.
        currentPalette = startPalette;
        g.setColor(savedColour);
        g.setFont(savedFont);
    }

    /** Counts the separator-split lines of text[from, to); lineStarts stays unfilled. */
    static int countLines(String text, int from, int to, char separator, int[] lineStarts) {
        // Returns separators plus one, so an empty range gives 1 and "a|b|c" split on '|' gives 3.
        int lines = 1;
        for (int index = from; index < to; index++) {
            if (text.charAt(index) == separator) {
                lines++;
            }
        }
        return lines;
    }
}
