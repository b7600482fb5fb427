/*
 * Stand-in for the handset maker's graphics extension, which no registry serves: wraps a MIDP
 * Graphics and fills polygons row by row with a one-row ARGB image, which drawing blends.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only getDirectGraphics is given here. The Nokia UI API's DirectUtils also offers createImage
 * methods, which this stub lacks.
 */
public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
                int top = Integer.MAX_VALUE;
                int bottom = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    top = Math.min(top, ys[i] + yOff);
                    bottom = Math.max(bottom, ys[i] + yOff);
                }
                top = Math.max(top, g.getClipY());
                bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
                int width = g.getClipWidth();
                int[] pixels = new int[width];
                java.util.Arrays.fill(pixels, argb);
                Image row = Image.createRGBImage(pixels, width, 1, true);
                for (int y = top; y < bottom; y++) {
                    // Even-odd rule at the pixel centre: the spans lie between sorted crossings.
                    int[] cross = new int[n];
                    int count = 0;
                    double cy = y + 0.5;
                    for (int i = 0; i < n; i++) {
                        int j = (i + 1) % n;
                        double y0 = ys[i] + yOff, y1 = ys[j] + yOff;
                        if ((y0 <= cy && y1 > cy) || (y1 <= cy && y0 > cy)) {
                            double x0 = xs[i] + xOff, x1 = xs[j] + xOff;
                            cross[count++] = (int) Math.round(x0 + (cy - y0) * (x1 - x0) / (y1 - y0));
                        }
                    }
                    java.util.Arrays.sort(cross, 0, count);
                    for (int k = 0; k + 1 < count; k += 2) {
                        int left = Math.max(cross[k], g.getClipX());
                        int right = Math.min(cross[k + 1], g.getClipX() + g.getClipWidth());
                        if (right <= left) {
                            continue;
                        }
                        g.drawRegion(row, 0, 0, right - left, 1, 0, left, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        };
    }
}
