import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * An animated object drawn with a Sprite at (posX>>8, posY>>8). Kinds: -1 actor (one animation,
 * restarted by the game), 1 play an animation once (with a palette, or moving to a target), 2 a
 * text popup that rises, 4 a number moving to a target, 5 a frame moving to a target then held,
 * 0 a burst of n particles. An object is dead (state 0) when it has finished.
 */
public class Sprite2 {
    static Random random = new Random();

    public int posX;
    public int posY;
    public int layer;
    public int state = 1;
    public int startDelay;

    /** Written by the game and never read. */
    public int scale;

    public boolean active;

    Sprite sprite;
    int kind;
    int animation;
    int animationStep;

    /** Ticks that the current animation step has been shown. */
    int ticksInStep;

    /** Updates since the object started (or was reset). */
    int age;

    /** The palette to draw in, or -1 for the sprite's current one. */
    int palette = -1;

    /** The frame held by kind 5, or -1. */
    int heldFrame = -1;

    /** Start and target of a move, in 8.8 fixed point. */
    int startX;
    int startY;
    int targetX;
    int targetY;

    /** Updates that the move takes; 0 when the object does not move. */
    int moveSteps;

    /** Updates after which the object dies, or -1 to die when its animation ends. */
    int lifetime = -1;

    /** The text of kinds 2 and 4. */
    String text;

    /** Four values a particle: x, y, speed x, speed y, all 8.8 relative to the object. */
    int[] particles;

    void setUp(int kind, Sprite sprite, int x, int y) {
        this.kind = kind;
        this.sprite = sprite;
        startX = x << 8;
        startY = y << 8;
        posX = startX;
        posY = startY;
    }

    /** An actor playing one animation (animation 0 until setAnimation). */
    public Sprite2(Sprite sprite, int x, int y, Object unused) {
        setUp(-1, sprite, x, y);
    }

    /**
     * Kind 1 {animation[, palette]}, 2 {n, ?, 1 = n is a string id}, 4 {n, ?, steps, target x,
     * target y}, 5 {target x, target y, frame, steps, hold}.
     */
    public Sprite2(int kind, int[] parameters, Sprite sprite, int x, int y) {
        setUp(kind, sprite, x, y);
        if (kind == 1) {
            animation = parameters[0];
            if (parameters.length > 1) {
                palette = parameters[1];
            }
        } else if (kind == 5) {
            heldFrame = parameters[2];
            moveTo(parameters[0], parameters[1], parameters[3]);
            lifetime = moveSteps + (parameters[4] > 0 ? parameters[4] : 0);
        } else {
            if (kind == 2 && parameters[2] == 1) {
                text = GameCanvas.getString(parameters[0]);
            } else {
                text = String.valueOf(parameters[0]);
            }
            palette = sprite.currentPalette;
            if (kind == 4) {
                moveTo(parameters[3], parameters[4], parameters[2]);
                lifetime = moveSteps;
            } else {
                lifetime = 20;
            }
        }
    }

    /** A burst of particleCount particles showing the animation of the sprite. */
    public Sprite2(int kind, int particleCount, Sprite sprite, int animation, int x, int y, int unused) {
        setUp(kind, sprite, x, y);
        this.animation = animation;
        lifetime = 16;
        particles = new int[4 * particleCount];
        for (int i = 0; i < particles.length; i += 4) {
            particles[i + 2] = random.nextInt() % 768;
            particles[i + 3] = -256 - (random.nextInt() >>> 1) % 768;
        }
    }

    /** Plays animation parameters[0] in palette parameters[1] while moving to (toX, toY). */
    public Sprite2(int kind, Sprite sprite, int[] parameters, int x, int y, int toX, int toY) {
        this(kind, parameters, sprite, x, y);
        moveTo(toX, toY, 12);
        lifetime = moveSteps;
    }

    void moveTo(int x, int y, int steps) {
        targetX = x << 8;
        targetY = y << 8;
        moveSteps = steps > 0 ? steps : 1;
    }

    public void setAnimation(int animation) {
        this.animation = animation;
        reset();
    }

    public void reset() {
        animationStep = 0;
        ticksInStep = 0;
        age = 0;
        state = 1;
    }

    public void update() {
        if (state == 0) {
            return;
        }
        if (startDelay > 0) {
            startDelay--;
            return;
        }
        age++;
        int stepCount = sprite.getFrameCount(animation);
        if (stepCount == 0 && lifetime < 0) {
            state = 0;
        } else if (stepCount > 0) {
            ticksInStep++;
            if (ticksInStep >= sprite.stepTicks(animation, animationStep)) {
                ticksInStep = 0;
                animationStep++;
                if (animationStep >= stepCount) {
                    if (lifetime < 0) {
                        animationStep = stepCount - 1;
                        state = 0;
                    } else {
                        animationStep = 0;
                    }
                }
            }
        }
        if (moveSteps > 0) {
            int stepsMoved = age < moveSteps ? age : moveSteps;
            posX = startX + (targetX - startX) * stepsMoved / moveSteps;
            posY = startY + (targetY - startY) * stepsMoved / moveSteps;
        }
        if (kind == 2) {
            posY -= 256;
        }
        if (particles != null) {
            for (int i = 0; i < particles.length; i += 4) {
                particles[i] += particles[i + 2];
                particles[i + 1] += particles[i + 3];
                particles[i + 3] += 48;
            }
        }
        if (lifetime >= 0 && age >= lifetime) {
            state = 0;
        }
    }

    public void paint(Graphics g) {
        if (state == 0 || startDelay > 0) {
            return;
        }
        int x = posX >> 8;
        int y = posY >> 8;
        int savedPalette = sprite.currentPalette;
        if (palette >= 0) {
            sprite.setPalette(palette);
        }
        if (text != null) {
            sprite.drawString(g, text, x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else if (heldFrame >= 0) {
            sprite.drawFrame(g, heldFrame, x, y, 0, 0, 0);
        } else if (particles != null) {
            for (int i = 0; i < particles.length; i += 4) {
                int particleX = x + (particles[i] >> 8);
                int particleY = y + (particles[i + 1] >> 8);
                sprite.drawAnimationFrame(g, animation, animationStep, particleX, particleY, 0, 0, 0);
            }
        } else {
            sprite.drawAnimationFrame(g, animation, animationStep, x, y, 0, 0, 0);
        }
        sprite.setPalette(savedPalette);
    }

    public boolean isAnimationDone() {
        return state == 0;
    }

    public boolean isAlive() {
        return state != 0;
    }
}
