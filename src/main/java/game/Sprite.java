package game;

import javax.microedition.lcdui.Graphics;

/**
 * An actor or effect model: sequences of frames drawn from a SpriteSheet, centred on the point
 * given. Each frame holds its sheet frame, duration in ticks, action, screen effect and param.
 */
public final class Sprite {

    private final SpriteSheet sheet;
    private final short[][][] sequences;

    public Sprite(SpriteSheet sheet, short[][][] sequences) {
        this.sheet = sheet;
        this.sequences = sequences;
    }

    /** Advances state = {frame, tick} by one tick, wrapping to {0, 0} after the last frame. */
    public final void fillFrame(int seq, short[] state) {
        // state[1] counts ticks within the frame. With a duration of 3, ticks 1 and 2 stay and the
        // third moves on; 0 or 1 moves on every tick.
        if (++state[1] < frameTime(seq, state[0])) {
            return;
        }
        state[1] = 0;
        if (++state[0] >= getFrameCount(seq)) {
            state[0] = 0;
        }
    }

    public final int frameTime(int seq, int frame) {
        return sequences[seq][frame][1];
    }

    public final int getFrameCount(int seq) {
        return sequences[seq].length;
    }

    public final int getAction(int seq, int frame) {
        return sequences[seq][frame][2];
    }

    public final int getScreenEffect(int seq, int frame) {
        return sequences[seq][frame][3];
    }

    public final int getParam(int seq, int frame) {
        return sequences[seq][frame][4];
    }

    public final void drawFrame(Graphics g, int seq, int frame, int x, int y, boolean mirrored) {
        int f = sequences[seq][frame][0];
        // Centres the sheet frame: a 32x16 frame at 100, 50 is drawn from 84, 42.
        sheet.draw(g, f, x - sheet.getWidth(f) / 2, y - sheet.getHeight(f) / 2, 20, mirrored ? 2 : 0);
    }

    /** The same, clipped to clip = {x, y, w, h} when it is not null. */
    public final void drawFrame(Graphics g, int seq, int frame, int x, int y, boolean mirrored, int[] clip) {
        if (clip == null) {
            drawFrame(g, seq, frame, x, y, mirrored);
            return;
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        drawFrame(g, seq, frame, x, y, mirrored);
        // The clip goes back to the full 240x320 screen, not to whatever clip was set before.
        g.setClip(0, 0, 240, 320);
    }
}
