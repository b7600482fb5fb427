/*
 * Plays one model sequence frame by frame and ends after a set number of passes. Animations from
 * create go into a shared live list, where updateAll advances them and drops them once done and
 * drawAll paints them at their stored point. Other instances are advanced by their owner through
 * draw.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An effect: sequence 0 of one model, played loops times. Those made by create are full-screen
 * effects, advanced by updateAll and drawn by MapRenderer.
 */
public final class Animation {

    private static final Vector live = new Vector();
    private final Sprite[] models;
    public short tableIndex;
    public short sequence;
    public short[] frameState = new short[2];
    private int loops;
    private final boolean mirrored;
    private short x;
    private short y;
    private short z;
    private boolean finished;

    public Animation(Sprite[] models, short id, int loops, boolean flag) {
        this.models = models;
        this.tableIndex = id;
        this.loops = loops;
        this.mirrored = flag;
        // A bad id or a null model marks the animation finished at once, so models is never
        // indexed with it.
        this.finished = id < 0 || id >= models.length || models[id] == null;
    }

    public static Animation create(Sprite[] models, short id, short x, short y, short z, int loops, boolean flag) {
        Animation animation = new Animation(models, id, loops, flag);
        animation.x = x;
        animation.y = y;
        animation.z = z;
        live.addElement(animation);
        return animation;
    }

    public static void updateAll() {
        // Walks backwards so that removeElementAt does not skip the next entry.
        for (int i = live.size() - 1; i >= 0; i--) {
            Animation animation = (Animation) live.elementAt(i);
            if (animation.finished || animation.advance()) {
                live.removeElementAt(i);
            }
        }
    }

    static void drawAll(Graphics g) {
        for (int i = 0; i < live.size(); i++) {
            Animation animation = (Animation) live.elementAt(i);
            animation.drawAt(g, animation.x, animation.y, animation.z);
        }
    }

    /** Draws the current frame and advances it; true once the last loop has ended. */
    public final boolean draw(Graphics g, int x, int y, int z) {
        drawAt(g, x, y, z);
        return finished || advance();
    }

    private void drawAt(Graphics g, int x, int y, int z) {
        if (!finished) {
            // z is height: it is taken off y.
            models[tableIndex].drawFrame(g, sequence, frameState[0], x, y - z, mirrored);
        }
    }

    private boolean advance() {
        models[tableIndex].fillFrame(sequence, frameState);
        // fillFrame writes the next frame state; a pass ends when both values are back to 0.
        // Example: loops 2 ends on the second wrap, and loops 0 or 1 ends on the first.
        if (frameState[0] == 0 && frameState[1] == 0 && --loops <= 0) {
            finished = true;
        }
        return finished;
    }

    public final boolean isFinished() {
        return finished;
    }
}
