/*
 * Creates three system fonts once and derives layout metrics from the small font: its line height,
 * the width of one sample glyph and an offset from the baseline to the middle of a line.
 */
package game;

import javax.microedition.lcdui.Font;

public final class Fonts
{
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final int fontHeight;
    public static final int glyphWidth;
    private static final int baselinePos;
    public static final int textOffset;
    
    static {
        fontHeight = Fonts.smallFont.getHeight() - 1;
        // Width of a single sample character, used as a fixed glyph width.
        glyphWidth = Fonts.smallFont.stringWidth("\u5bbd");
        baselinePos = Fonts.smallFont.getBaselinePosition();
        // For example, a baseline of 12 and a font height of 15 give fontHeight 14 and textOffset
        // 12 - 7 = 5.
        textOffset = Fonts.baselinePos - (Fonts.fontHeight >> 1);
    }
}
