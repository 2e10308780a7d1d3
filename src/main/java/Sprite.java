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
    static Font F;
    public static int charWidth, lineHeight;
    public static short[] lineOffsets = new short[256];
    static short[] tmp = new short[64];

    public int paletteCount, currentPalette, spacing;
    public byte[] fontMap, widths = {0};
    byte[] data;
    int pos;
    short[] mk = new short[0], mc = mk, mw = mk, mh = mk;
    short[][] fr = new short[0][], an = fr;
    int[][] pal, cache = new int[0][];

    public Sprite() {
    }

    int s() {
        return (short) (data[pos++] << 8 | data[pos++] & 255);
    }

    short[] arr(int n) {
        short[] a = new short[n];
        for (int i = 0; i < n; i++) a[i] = (short) s();
        return a;
    }

    void load(byte[] d, int off) {
        data = d;
        pos = off;
        mk = mc = mw = mh = new short[0];
        fr = an = new short[0][];
        try {
            int n = s(), h = 0;
            mk = new short[n];
            mc = new short[n];
            mw = new short[n];
            mh = new short[n];
            for (int m = 0; m < n; m++) {
                mk[m] = (short) s();
                mc[m] = (short) s();
                if (mk[m] == 0) {
                    mw[m] = (short) s();
                    mh[m] = (short) s();
                } else {
                    if (F == null) F = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    mw[m] = (short) F.charWidth((char) mk[m]);
                    mh[m] = (short) F.getHeight();
                }
                if (mh[m] > h) h = mh[m];
            }
            widths = new byte[] {(byte) h};
            fr = new short[s()][];
            for (int f = 0; f < fr.length; f++) fr[f] = arr(3 * s());
            an = new short[s()][];
            for (int a = 0; a < an.length; a++) an[a] = arr(2 * s());
            pal = new int[s()][s()];
            for (int p = 0; p < pal.length; p++)
                for (int c = 0; c < pal[p].length; c++) pal[p][c] = s() << 16 | s() & 0xffff;
            paletteCount = pal.length;
            cache = new int[paletteCount][];
        } catch (Exception e) {
            ErrorLogger.log(e, "Sprite.load");
        }
    }

    /** Dead code in the game: b's palettes are added after a's. */
    void loadMerged(byte[] a, int offA, byte[] b, int offB, int n) {
        load(a, offA);
        Sprite t = new Sprite();
        t.load(b, offB);
        int[][] p = new int[paletteCount + t.paletteCount][];
        System.arraycopy(pal, 0, p, 0, paletteCount);
        System.arraycopy(t.pal, 0, p, paletteCount, t.paletteCount);
        pal = p;
        paletteCount = p.length;
        cache = new int[paletteCount][];
    }

    /** Caches the colours of modules a..b (b -1 = last) in palette p; they survive releaseData. */
    void buildCache(int p, int a, int b, int c) {
        if (pal == null || p < 0 || p >= paletteCount) return;
        if (b < 0 || b >= mk.length) b = mk.length - 1;
        int[] k = cache[p];
        if (k == null) {
            k = cache[p] = new int[mk.length];
            for (int m = 0; m < k.length; m++) k[m] = 1; // 1 = not cached
        }
        for (int m = a; m <= b; m++) k[m] = pal[p][mc[m]];
    }

    void releaseData() {
        data = null;
        pal = null;
    }

    void release() {
        releaseData();
        cache = new int[paletteCount][];
    }

    void freeCache(int p) {
        if (p >= 0 && p < cache.length) cache[p] = null;
    }

    void setPalette(int p) {
        currentPalette = p;
    }

    int col(int m) {
        int p = currentPalette;
        if (p < 0 || p >= cache.length) p = 0;
        int[] k = cache.length > 0 ? cache[p] : null;
        if (k != null && k[m] != 1) return k[m];
        if (pal != null) return pal[p][mc[m]];
        for (p = 0; p < cache.length; p++)
            if ((k = cache[p]) != null && k[m] != 1) return k[m];
        return 0;
    }

    void drawModule(Graphics g, int m, int x, int y) {
        int c = col(m);
        if (c >>> 24 == 0) return;
        g.setColor(c);
        if (mk[m] != 0) {
            g.setFont(F);
            g.drawChar((char) mk[m], x, y, 20);
        } else {
            g.fillRect(x, y, mw[m], mh[m]);
            g.setColor(c >> 1 & 0x7f7f7f);
            g.drawRect(x, y, mw[m] - 1, mh[m] - 1);
        }
    }

    static int wrap(int i, int n) {
        return (i %= n) < 0 ? i + n : i;
    }

    void drawFrame(Graphics g, int f, int x, int y, int fl, int a, int b) {
        if (fr.length == 0) return;
        short[] p = fr[wrap(f, fr.length)];
        int c = g.getColor();
        for (int i = 0; i < p.length; i += 3) drawModule(g, p[i], x + p[i + 1], y + p[i + 2]);
        g.setColor(c);
    }

    short[] anim(int a) {
        return an.length == 0 ? null : an[wrap(a, an.length)];
    }

    int getFrameCount(int a) {
        short[] s = anim(a);
        return s == null ? 0 : s.length / 2;
    }

    /** Ticks that step k of animation a lasts. */
    int ticks(int a, int k) {
        short[] s = anim(a);
        return s == null || s.length == 0 ? 1 : s[2 * wrap(k, s.length / 2) + 1];
    }

    void drawAnimationFrame(Graphics g, int a, int k, int x, int y, int fl, int p, int q) {
        short[] s = anim(a);
        if (s != null && s.length > 0) drawFrame(g, s[2 * wrap(k, s.length / 2)], x, y, 0, 0, 0);
    }

    /** out = left, top, right, bottom of frame f drawn at (x,y), in 8.8. */
    void getFrameRect(int[] out, int f, int x, int y, int fl, int a, int b) {
        int l = 0, t = 0, r = 0, bt = 0;
        if (fr.length > 0) {
            short[] p = fr[wrap(f, fr.length)];
            for (int i = 0; i < p.length; i += 3) {
                int m = p[i], mx = p[i + 1], my = p[i + 2];
                if (i == 0 || mx < l) l = mx;
                if (i == 0 || my < t) t = my;
                if (i == 0 || mx + mw[m] > r) r = mx + mw[m];
                if (i == 0 || my + mh[m] > bt) bt = my + mh[m];
            }
        }
        out[0] = x + l << 8;
        out[1] = y + t << 8;
        out[2] = x + r << 8;
        out[3] = y + bt << 8;
    }

    /** Draws module m with its top-left corner at (x,y). */
    void drawPiece(Graphics g, int m, int x, int y, int fl) {
        if (m < 0 || m >= mk.length) return;
        int c = g.getColor();
        drawModule(g, m, x, y);
        g.setColor(c);
    }

    // ---- font ----

    int find(char c) {
        byte[] d = fontMap;
        if (d == null) return -1;
        int lo = 0, hi = (d[0] << 8 | d[1] & 255) - 1;
        while (lo <= hi) {
            int md = lo + hi >>> 1, v = (d[2 + 2 * md] & 255) << 8 | d[3 + 2 * md] & 255;
            if (v == c) return md < mk.length ? md : -1;
            if (v < c) lo = md + 1;
            else hi = md - 1;
        }
        return -1;
    }

    int glyph(char c) {
        int g = find(c);
        return g < 0 && c != '?' ? find('?') : g;
    }

    /**
     * Lays s out into buffer L (grown if needed): widths from w per line (the last one repeats),
     * or w1 for all lines when w is null. L[0] = lines, L[2i+1] = offset past line i, L[2i+2] =
     * its width in pixels.
     */
    short[] lay(String s, int[] w, int w1, short[] L) {
        if (s == null) s = "";
        int len = s.length(), n = 0, st = 0;
        lineHeight = widths[0] & 255;
        do {
            int max = w == null ? w1 : w[n < w.length ? n : w.length - 1];
            int x = 0, bk = -1, bw = 0, i = st, end, ew;
            for (;;) {
                if (i >= len) {
                    end = len;
                    ew = x;
                    break;
                }
                char c = s.charAt(i);
                if (c == '\n') {
                    end = i + 1;
                    ew = x;
                    break;
                }
                if (c == 1) {
                    i += 2;
                    continue;
                }
                int g = glyph(c), cw = g < 0 ? 0 : mw[g];
                if (c == ' ') {
                    bk = i + 1;
                    bw = x;
                } else if (i > st && (c >= 0x2e80 || s.charAt(i - 1) >= 0x2e80)) {
                    bk = i;
                    bw = x;
                }
                if (x + cw > max && i > st) {
                    if (bk > st) {
                        end = bk;
                        ew = bw;
                    } else {
                        end = i;
                        ew = x;
                    }
                    break;
                }
                x += cw;
                i++;
            }
            if (2 * n + 3 > L.length) {
                short[] b = new short[L.length * 2];
                System.arraycopy(L, 0, b, 0, L.length);
                L = b;
            }
            L[2 * n + 1] = (short) end;
            L[2 * n + 2] = (short) ew;
            n++;
            st = end;
        } while (st < len);
        L[0] = (short) n;
        return L;
    }

    short[] layoutLine(String s, int maxWidth) {
        return lineOffsets = lay(s, null, maxWidth, lineOffsets);
    }

    short[] layoutText(String s, int[] maxWidths) {
        return lineOffsets = lay(s, maxWidths, 0, lineOffsets);
    }

    /** Measures s (lines split at '\n' only): charWidth = widest line, and lineHeight. */
    void setText(String s) {
        short[] L = tmp = lay(s, null, 32767, tmp);
        charWidth = 0;
        for (int i = 0; i < L[0]; i++)
            if (L[2 * i + 2] > charWidth) charWidth = L[2 * i + 2];
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawTextPage(g, s, tmp = lay(s, null, 32767, tmp), x, y, 0, -1, anchor, 32767);
    }

    void drawLine(Graphics g, String s, short[] L, int x, int y, int first, int count, int anchor) {
        drawTextPage(g, s, L, x, y, first, count, anchor, 32767);
    }

    /** Draws lines first.. of layout L; characters at index limit or later are not drawn. */
    void drawTextPage(Graphics g, String s, short[] L, int x, int y, int first, int count, int anchor, int limit) {
        int n = L[0];
        if (s == null || first >= n) return;
        if (first < 0) first = 0;
        if (count < 0 || first + count > n) count = n - first;
        int pitch = (widths[0] & 255) + spacing, h = count * pitch - spacing;
        if ((anchor & 2) != 0) y -= h / 2;
        else if ((anchor & 96) != 0) y -= h;
        int p0 = currentPalette, c0 = g.getColor(), len = s.length();
        Font f0 = g.getFont();
        for (int l = first; l < first + count; l++) {
            int i = l == 0 ? 0 : L[2 * l - 1], end = L[2 * l + 1], w = L[2 * l + 2];
            int cx = (anchor & 1) != 0 ? x - w / 2 : (anchor & 8) != 0 ? x - w : x;
            for (; i < end && i < limit && i < len; i++) {
                char c = s.charAt(i);
                if (c == 1) {
                    if (++i < len) currentPalette = s.charAt(i) == 255 ? p0 : s.charAt(i);
                } else if (c != '\n') {
                    int m = glyph(c);
                    if (m >= 0) {
                        drawModule(g, m, cx, y);
                        cx += mw[m];
                    }
                }
            }
            y += pitch;
        }
        currentPalette = p0;
        g.setColor(c0);
        g.setFont(f0);
    }

    /** Counts the sep-separated lines of s[from,to); out receives line starts (as many as fit). */
    static int wrapLines(String s, int from, int to, char sep, int[] out) {
        int n = 0;
        if (out != null && out.length > 0) out[0] = from;
        for (int i = from; i < to; i++)
            if (s.charAt(i) == sep && ++n < (out == null ? 0 : out.length)) out[n] = i + 1;
        return n + 1;
    }
}
