package ui;

import javax.microedition.lcdui.Graphics;

import game.Fonts;

/**
 * Draws text in the game's small font. Style 0 is plain; any other style adds a black shadow one
 * pixel down and right, so light text stays readable on the battle background.
 */
public final class FontRenderer {

    private FontRenderer() {
    }

    public static void drawString(Graphics g, String s, int x, int y, int anchor, int colour, int style) {
        // A null string draws nothing.
        if (s == null) {
            return;
        }
        g.setFont(Fonts.smallFont);
        // The shadow is drawn first so the coloured text lies on top.
        if (style != 0) {
            g.setColor(0);
            g.drawString(s, x + 1, y + 1, anchor);
        }
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }
}
