import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * An animated object drawn with a Sprite at (posX>>8, posY>>8). Kinds: -1 actor (one animation,
 * restarted by the game), 1 play an animation once (with a palette, or moving to a target), 2 a
 * text popup that rises, 4 a number moving to a target, 5 a frame moving to a target then held,
 * 0 a burst of n particles. An object is dead (state 0) when it has finished.
 */
public class Sprite2 {
    static Random rnd = new Random();

    public int posX, posY, layer, state = 1, startDelay, scale = 65536;
    public boolean active;
    Sprite spr;
    int type, anim, step, tick, t, pal = -1, frame = -1, sx, sy, tx, ty, steps, life = -1;
    String text;
    int[] parts;

    void init(int k, Sprite s, int x, int y) {
        type = k;
        spr = s;
        posX = sx = x << 8;
        posY = sy = y << 8;
    }

    /** An actor playing one animation (anim 0 until setAnimation). */
    public Sprite2(Sprite s, int x, int y, Object unused) {
        init(-1, s, x, y);
    }

    /** type 1 {anim[, palette]}, 2 {n, ?, 1 = n is a string id}, 4 {n, ?, steps, tx, ty}, 5 {tx, ty, frame, steps, hold}. */
    public Sprite2(int type, int[] p, Sprite s, int x, int y) {
        init(type, s, x, y);
        if (type == 1) {
            anim = p[0];
            if (p.length > 1) pal = p[1];
        } else if (type == 5) {
            frame = p[2];
            moveTo(p[0], p[1], p[3]);
            life = steps + (p[4] > 0 ? p[4] : 0);
        } else {
            text = type == 2 && p[2] == 1 ? GameCanvas.getString(p[0]) : String.valueOf(p[0]);
            pal = s.currentPalette;
            if (type == 4) {
                moveTo(p[3], p[4], p[2]);
                life = steps;
            } else life = 20;
        }
    }

    /** A burst of n particles showing animation a of s. */
    public Sprite2(int type, int n, Sprite s, int a, int x, int y, int unused) {
        init(type, s, x, y);
        anim = a;
        life = 16;
        parts = new int[4 * n];
        for (int i = 0; i < parts.length; i += 4) {
            parts[i + 2] = rnd.nextInt() % 768;
            parts[i + 3] = -256 - (rnd.nextInt() >>> 1) % 768;
        }
    }

    /** Plays animation p[0] in palette p[1] while moving to (tx, ty). */
    public Sprite2(int type, Sprite s, int[] p, int x, int y, int tx, int ty) {
        this(type, p, s, x, y);
        moveTo(tx, ty, 12);
        life = steps;
    }

    void moveTo(int x, int y, int n) {
        tx = x << 8;
        ty = y << 8;
        steps = n > 0 ? n : 1;
    }

    public void setAnimation(int a) {
        anim = a;
        reset();
    }

    public void reset() {
        step = tick = t = 0;
        state = 1;
    }

    public void update() {
        if (state == 0) return;
        if (startDelay > 0) {
            startDelay--;
            return;
        }
        t++;
        int n = spr.getFrameCount(anim);
        if (n == 0 && life < 0) state = 0;
        else if (n > 0 && ++tick >= spr.ticks(anim, step)) {
            tick = 0;
            if (++step >= n) {
                if (life < 0) {
                    step = n - 1;
                    state = 0;
                } else step = 0;
            }
        }
        if (steps > 0) {
            int k = t < steps ? t : steps;
            posX = sx + (tx - sx) * k / steps;
            posY = sy + (ty - sy) * k / steps;
        }
        if (type == 2) posY -= 256;
        if (parts != null)
            for (int i = 0; i < parts.length; i += 4) {
                parts[i] += parts[i + 2];
                parts[i + 1] += parts[i + 3];
                parts[i + 3] += 48;
            }
        if (life >= 0 && t >= life) state = 0;
    }

    public void paint(Graphics g) {
        if (state == 0 || startDelay > 0) return;
        int x = posX >> 8, y = posY >> 8, p = spr.currentPalette;
        if (pal >= 0) spr.setPalette(pal);
        if (text != null) spr.drawString(g, text, x, y, 3);
        else if (frame >= 0) spr.drawFrame(g, frame, x, y, 0, 0, 0);
        else if (parts != null)
            for (int i = 0; i < parts.length; i += 4)
                spr.drawAnimationFrame(g, anim, step, x + (parts[i] >> 8), y + (parts[i + 1] >> 8), 0, 0, 0);
        else spr.drawAnimationFrame(g, anim, step, x, y, 0, 0, 0);
        spr.setPalette(p);
    }

    public boolean isAnimationDone() {
        return state == 0;
    }

    public boolean isAlive() {
        return state != 0;
    }
}
