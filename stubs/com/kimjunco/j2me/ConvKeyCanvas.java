/*
 * Stand-in for the phone maker's canvas library, which no registry serves: a plain MIDP Canvas
 * that hands paint, key presses and pointer releases to the game's own methods.
 */
package com.kimjunco.j2me;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ConvKeyCanvas extends Canvas {

    protected abstract void paigw(Graphics g);

    protected abstract void keyPressgw(int key);

    protected void pointerReleasgw(int x, int y) {
    }

    protected final void paint(Graphics g) {
        paigw(g);
    }

    protected final void keyPressed(int key) {
        keyPressgw(key);
    }

    protected final void pointerReleased(int x, int y) {
        pointerReleasgw(x, y);
    }

    public final void repaigw(int x, int y, int w, int h) {
        repaint(x, y, w, h);
    }
}
