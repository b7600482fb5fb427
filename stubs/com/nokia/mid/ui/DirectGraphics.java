/*
 * Stand-in for the handset maker's graphics extension, which no registry serves: only the polygon
 * fill the game calls.
 */
package com.nokia.mid.ui;

/**
 * Only fillPolygon here; Nokia's DirectGraphics also declares image, pixel and triangle drawing.
 */
public interface DirectGraphics {

    /** Fills the polygon with an ARGB colour, blended over what is drawn by its alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
