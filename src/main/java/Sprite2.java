/*
 * Sprite2 runs one short-lived effect: a looping or one-shot animation, floating text, a number or
 * held frame sliding to a target, or a burst of particles. Positions are kept in 8.8 fixed point.
 * Each tick, update waits out any start delay, then advances the animation step, moves the object
 * along its path, moves the particles and checks the lifetime. paint draws the object at its
 * whole-pixel position in its own palette and puts the sprite's palette back afterwards. isAlive
 * and isAnimationDone both read the same state field and always give opposite answers.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * An object drawn with a Sprite at (posX>>8, posY>>8), dead (state 0) when finished. Kinds: -1 an actor
 * looping one animation, 1 an animation played once, 2 a rising text, 4 a number and 5 a held frame
 * moving to a target, 0 a burst of particles.
 */
public class Sprite2 {
    /**
     * One generator shared by all instances; it is used only for particle speeds.
     */
    static Random random = new Random();

    public int posX;
    public int posY;
    public int layer;
    /**
     * 1 while the object is alive and 0 once it is dead; reset sets it back to 1.
     */
    public int state = 1;
    /**
     * While this is positive, update only counts it down (age stays the same) and paint draws
     * nothing.
     */
    public int startDelay;
    /** Written by the game and never read. */
    public int scale;
    public boolean active;
    Sprite sprite;
    int kind;
    int animation;
    int animationStep;
    int ticksInStep;
    int age;
    /** -1 draws in the sprite's current palette. */
    int palette = -1;
    int heldFrame = -1;
    /** In 8.8 fixed point, as are the particles' x, y, speed x, speed y. */
    int startX;
    int startY;
    int targetX;
    int targetY;
    int moveSteps;
    /** -1: the object dies when its animation ends. */
    int lifetime = -1;
    String text;
    int[] particles;

    void setUp(int kind, Sprite sprite, int x, int y) {
        this.kind = kind;
        this.sprite = sprite;
        // For example, x = 10 is stored as 2560, and paint shifts it back down to 10.
        startX = x << 8;
        startY = y << 8;
        posX = startX;
        posY = startY;
    }

    public Sprite2(Sprite sprite, int x, int y, Object unused) {
        setUp(-1, sprite, x, y);
    }

    /**
     * Kind 1 {animation[, palette]}, 2 {n, ?, 1 = n is a string id}, 4 {n, ?, steps, target x, target y},
     * 5 {target x, target y, frame, steps, hold}.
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
            // A negative hold counts as 0. With 12 steps and a hold of -3, the object lives for 12
            // ticks.
            lifetime = moveSteps + Math.max(parameters[4], 0);
        } else {
            // A type 2 object whose third parameter is 1 looks up a string id. Every other case
            // shows the first parameter as a decimal number.
            text = kind == 2 && parameters[2] == 1 ? GameCanvas.getString(parameters[0])
                    : String.valueOf(parameters[0]);
            palette = sprite.currentPalette;
            if (kind == 4) {
                moveTo(parameters[3], parameters[4], parameters[2]);
                lifetime = moveSteps;
            } else {
                lifetime = 20;
            }
        }
    }

    public Sprite2(int kind, int particleCount, Sprite sprite, int animation, int x, int y, int unused) {
        setUp(kind, sprite, x, y);
        this.animation = animation;
        lifetime = 16;
        // Each particle uses four ints: x, y, speed x and speed y. Its x and y are offsets from
        // posX and posY.
        particles = new int[4 * particleCount];
        for (int i = 0; i < particles.length; i += 4) {
            // Speed x falls between -767 and 767, which is under three pixels per tick either way.
            particles[i + 2] = random.nextInt() % 768;
            // The shift makes the random value non-negative, so speed y falls between -1023 and
            // -256: every particle starts moving upward.
            particles[i + 3] = -256 - (random.nextInt() >>> 1) % 768;
        }
    }

    public Sprite2(int kind, Sprite sprite, int[] parameters, int x, int y, int toX, int toY) {
        this(kind, parameters, sprite, x, y);
        // This replaces any movement and lifetime the delegated constructor set. The object moves
        // for 12 ticks and then dies.
        moveTo(toX, toY, 12);
        lifetime = moveSteps;
    }

    void moveTo(int x, int y, int steps) {
        targetX = x << 8;
        targetY = y << 8;
        moveSteps = steps;
    }

    public void setAnimation(int animation) {
        this.animation = animation;
        reset();
    }

    /**
     * Besides rewinding the animation, this also brings a dead object back to life.
     */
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
        // With no frames and no lifetime there is nothing to play, so the object dies on its first
        // tick.
        if (stepCount == 0 && lifetime < 0) {
            state = 0;
        } else if (stepCount > 0) {
            ticksInStep++;
            if (ticksInStep >= sprite.stepTicks(animation, animationStep)) {
                ticksInStep = 0;
                animationStep++;
                if (animationStep >= stepCount) {
                    // With no lifetime, the animation plays once, stays on its last step and ends.
                    // With a lifetime, it loops until the lifetime runs out.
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
            // The move is linear and holds at the target once age reaches moveSteps. For example,
            // a start of 0, a target of 2560 and 4 steps give 1280 (5 px) at age 2.
            int stepsMoved = Math.min(age, moveSteps);
            posX = startX + (targetX - startX) * stepsMoved / moveSteps;
            posY = startY + (targetY - startY) * stepsMoved / moveSteps;
        }
        if (kind == 2) {
            // Applied after the interpolation, this makes text rise by one pixel every tick.
            posY -= 256;
        }
        if (particles != null) {
            for (int i = 0; i < particles.length; i += 4) {
                particles[i] += particles[i + 2];
                particles[i + 1] += particles[i + 3];
                // Gravity: a speed y of -256 turns downward after six ticks (-256 + 6 * 48 = 32).
                particles[i + 3] += 48;
            }
        }
        // Because age is counted before this check, a lifetime of 20 ends the object on its
        // twentieth counted tick.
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
        // The sprite is shared, so its palette is saved here and restored after drawing.
        int savedPalette = sprite.currentPalette;
        if (palette >= 0) {
            sprite.setPalette(palette);
        }
        // Only one form is drawn, in this order: text first, then the held frame, then the
        // particles, then the plain animation.
        if (text != null) {
            sprite.drawString(g, text, x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else if (heldFrame >= 0) {
            sprite.drawFrame(g, heldFrame, x, y, 0, 0, 0);
        } else if (particles != null) {
            for (int i = 0; i < particles.length; i += 4) {
                // Every particle draws the same animation step at its own whole-pixel offset.
                sprite.drawAnimationFrame(g, animation, animationStep, x + (particles[i] >> 8),
                        y + (particles[i + 1] >> 8), 0, 0, 0);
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
