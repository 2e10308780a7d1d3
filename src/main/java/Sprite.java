import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * A sprite sheet or a font. Data format (written by src/build/java/SpriteWriter.java), every
 * number a big-endian signed 16-bit value:
 *   M, then M modules: kind, colour index, and for kind 0 (flat rectangle) w, h.
 *      Any other kind is a font glyph: the character code, drawn with the platform font
 *      (its size comes from that font at load time).
 *   F, then F frames: P, then P parts (module, dx, dy) placed relative to the draw point.
 *   A, then A animations: K, then K steps (frame, ticks).
 *   N palettes, C colours, then N*C ARGB colours as (high, low) pairs; alpha 0 is not drawn.
 * fontMap (entry 5 of /d1): n, then n character codes in ascending order; the glyph of
 *   character c is the module at c's position. A character missing from it draws as '?'.
 * Text codes: '\n' breaks a line, 0x01 N switches to palette N, 0x01 0xFF restores the palette
 * the drawing started with.
 */
public class Sprite {
    /** A module's colour in cachedColours when the palette's cache does not hold it. */
    static final int NOT_CACHED = 1;
    static Font glyphFont;
    /** Set by setText: the width of the widest line. */
    public static int charWidth;
    public static int lineHeight;
    public static short[] lineOffsets = new short[256];
    static short[] measuredLayout = new short[64];

    public int paletteCount;
    public int currentPalette;
    public int spacing;
    public byte[] fontMap;
    /** widths[0] is the line height: the height of the tallest module. */
    public byte[] widths = {0};
    byte[] data;
    int readPosition;
    short[] moduleKinds = new short[0];
    short[] moduleColours = moduleKinds;
    short[] moduleWidths = moduleKinds;
    short[] moduleHeights = moduleKinds;
    /** Per frame its parts, per animation its steps, as the data holds them. */
    short[][] frames = new short[0][];
    short[][] animations = frames;
    /** The palettes' colours until releaseData; per palette, null or each module's colour. */
    int[][] palettes;
    int[][] cachedColours = new int[0][];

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
                    if (glyphFont == null) {
                        glyphFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    }
                    moduleWidths[module] = (short) glyphFont.charWidth((char) moduleKinds[module]);
                    moduleHeights[module] = (short) glyphFont.getHeight();
                }
                if (moduleHeights[module] > tallest) {
                    tallest = moduleHeights[module];
                }
            }
            widths = new byte[] {(byte) tallest};
            frames = new short[readValue()][];
            for (int frame = 0; frame < frames.length; frame++) {
                frames[frame] = readValues(3 * readValue());
            }
            animations = new short[readValue()][];
            for (int animation = 0; animation < animations.length; animation++) {
                animations[animation] = readValues(2 * readValue());
            }
            palettes = new int[readValue()][readValue()];
            for (int palette = 0; palette < palettes.length; palette++) {
                for (int colour = 0; colour < palettes[palette].length; colour++) {
                    palettes[palette][colour] = readValue() << 16 | readValue() & 0xffff;
                }
            }
            paletteCount = palettes.length;
            cachedColours = new int[paletteCount][];
        } catch (Exception e) {
            ErrorLogger.log(e, "Sprite.load");
        }
    }

    /** Dead code in the game (the branches that call it cannot run): loads the first sheet. */
    void loadMerged(byte[] firstData, int firstOffset, byte[] secondData, int secondOffset, int count) {
        load(firstData, firstOffset);
    }

    /**
     * Caches the colours of modules firstModule..lastModule (lastModule -1 = the last module) in
     * the palette; they survive releaseData.
     */
    void buildCache(int palette, int firstModule, int lastModule, int unused) {
        // After releaseData the cache stays as it is (the world map caches its city sheet again).
        if (palettes == null) {
            return;
        }
        if (lastModule < 0) {
            lastModule = moduleKinds.length - 1;
        }
        int[] colours = cachedColours[palette];
        if (colours == null) {
            colours = new int[moduleKinds.length];
            cachedColours[palette] = colours;
            for (int module = 0; module < colours.length; module++) {
                colours[module] = NOT_CACHED;
            }
        }
        for (int module = firstModule; module <= lastModule; module++) {
            colours[module] = palettes[palette][moduleColours[module]];
        }
    }

    void releaseData() {
        data = null;
        palettes = null;
    }

    void release() {
        releaseData();
        cachedColours = new int[paletteCount][];
    }

    void freeCache(int palette) {
        if (palette >= 0 && palette < cachedColours.length) {
            cachedColours[palette] = null;
        }
    }

    void setPalette(int palette) {
        currentPalette = palette;
    }

    /**
     * The module's colour in the current palette: cached, else from the palettes, else cached in
     * any palette, else 0 (not drawn).
     */
    int colourOf(int module) {
        int palette = currentPalette;
        if (palette < 0 || palette >= cachedColours.length) {
            palette = 0;
        }
        int[] colours = cachedColours.length > 0 ? cachedColours[palette] : null;
        if (colours != null && colours[module] != NOT_CACHED) {
            return colours[module];
        }
        if (palettes != null) {
            return palettes[palette][moduleColours[module]];
        }
        for (palette = 0; palette < cachedColours.length; palette++) {
            colours = cachedColours[palette];
            if (colours != null && colours[module] != NOT_CACHED) {
                return colours[module];
            }
        }
        return 0;
    }

    void drawModule(Graphics g, int module, int x, int y) {
        int colour = colourOf(module);
        if (colour >>> 24 == 0) {
            return;
        }
        g.setColor(colour);
        if (moduleKinds[module] != 0) {
            g.setFont(glyphFont);
            g.drawChar((char) moduleKinds[module], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.fillRect(x, y, moduleWidths[module], moduleHeights[module]);
        }
    }

    /** index modulo count, from 0 to count - 1 also for a negative index. */
    static int wrapIndex(int index, int count) {
        int wrapped = index % count;
        return wrapped < 0 ? wrapped + count : wrapped;
    }

    /** Draws the frame's parts around the draw point (x, y); the last three arguments are not used. */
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
        return steps == null ? 0 : steps.length / 2;
    }

    /** Ticks that the step of the animation lasts. */
    int stepTicks(int animation, int step) {
        short[] steps = animationSteps(animation);
        if (steps == null || steps.length == 0) {
            return 1;
        }
        return steps[2 * wrapIndex(step, steps.length / 2) + 1];
    }

    void drawAnimationFrame(Graphics g, int animation, int step, int x, int y, int flags, int unusedA, int unusedB) {
        short[] steps = animationSteps(animation);
        if (steps != null && steps.length > 0) {
            drawFrame(g, steps[2 * wrapIndex(step, steps.length / 2)], x, y, 0, 0, 0);
        }
    }

    /** bounds = left, top, right, bottom of the frame drawn at (x, y), in 8.8 fixed point. */
    void getFrameRect(int[] bounds, int frame, int x, int y, int flags, int unusedA, int unusedB) {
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
        bounds[0] = x + left << 8;
        bounds[1] = y + top << 8;
        bounds[2] = x + right << 8;
        bounds[3] = y + bottom << 8;
    }

    /** Draws the module with its top-left corner at (x, y). */
    void drawPiece(Graphics g, int module, int x, int y, int flags) {
        int savedColour = g.getColor();
        drawModule(g, module, x, y);
        g.setColor(savedColour);
    }

    // ---- font ----

    /** The character's position in fontMap, which is its glyph's module, or -1. */
    int fontMapIndex(char character) {
        byte[] map = fontMap;
        if (map == null) {
            return -1;
        }
        int low = 0;
        int high = (map[0] << 8 | map[1] & 255) - 1;
        while (low <= high) {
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

    /** The character's glyph module, '?' for a character without one, or -1. */
    int glyphOf(char character) {
        int glyph = fontMapIndex(character);
        return glyph < 0 && character != '?' ? fontMapIndex('?') : glyph;
    }

    /**
     * Lays the text out into layout (grown if needed): line widths from lineWidths per line (the
     * last one repeats), or width for all lines when lineWidths is null. layout[0] = lines,
     * layout[2i+1] = offset past line i, layout[2i+2] = its width in pixels.
     */
    short[] layOut(String text, int[] lineWidths, int width, short[] layout) {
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
                    lineEnd = index + 1;
                    lineWidth = x;
                    break;
                }
                if (character == 1) {
                    index += 2;
                    continue;
                }
                int glyph = glyphOf(character);
                int characterWidth = glyph < 0 ? 0 : moduleWidths[glyph];
                if (character == ' ') {
                    breakAt = index + 1;
                    widthAtBreak = x;
                } else if (index > lineStart && (character >= 0x2e80 || text.charAt(index - 1) >= 0x2e80)) {
                    breakAt = index;
                    widthAtBreak = x;
                }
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

    /** Measures the text (lines split at '\n' only): charWidth = widest line, and lineHeight. */
    void setText(String text) {
        measuredLayout = layOut(text, null, 32767, measuredLayout);
        charWidth = 0;
        for (int line = 0; line < measuredLayout[0]; line++) {
            if (measuredLayout[2 * line + 2] > charWidth) {
                charWidth = measuredLayout[2 * line + 2];
            }
        }
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        measuredLayout = layOut(text, null, 32767, measuredLayout);
        drawTextPage(g, text, measuredLayout, x, y, 0, -1, anchor, 32767);
    }

    void drawLine(Graphics g, String text, short[] layout, int x, int y, int firstLine, int lineCount, int anchor) {
        drawTextPage(g, text, layout, x, y, firstLine, lineCount, anchor, 32767);
    }

    /**
     * Draws lineCount lines (-1 = all) of the layout from firstLine on; characters at index limit
     * or later are not drawn.
     */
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
            int index = line == 0 ? 0 : layout[2 * line - 1];
            int lineEnd = layout[2 * line + 1];
            int lineWidth = layout[2 * line + 2];
            int characterX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                characterX = x - lineWidth / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                characterX = x - lineWidth;
            }
            while (index < lineEnd && index < limit && index < length) {
                char character = text.charAt(index);
                if (character == 1) {
                    index++;
                    if (index < length) {
                        currentPalette = text.charAt(index) == 255 ? startPalette : text.charAt(index);
                    }
                } else if (character != '\n') {
                    int glyph = glyphOf(character);
                    if (glyph >= 0) {
                        drawModule(g, glyph, characterX, y);
                        characterX += moduleWidths[glyph];
                    }
                }
                index++;
            }
            y += pitch;
        }
        currentPalette = startPalette;
        g.setColor(savedColour);
        g.setFont(savedFont);
    }

    /** Counts the lines of text[from, to) split at separator (the game never reads lineStarts). */
    static int wrapLines(String text, int from, int to, char separator, int[] lineStarts) {
        int lines = 1;
        for (int index = from; index < to; index++) {
            if (text.charAt(index) == separator) {
                lines++;
            }
        }
        return lines;
    }
}
