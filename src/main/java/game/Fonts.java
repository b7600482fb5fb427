package game;

import javax.microedition.lcdui.Font;

public final class Fonts
{
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font plainFont = Font.getFont(0, 1, 0);
    public static final Font titleFont = Font.getFont(64, 1, 16);
    public static final int fontHeight;
    public static final int glyphWidth;
    private static final int baselinePos;
    public static final int textOffset;
    
    static {
        final int[] array = { 0, 0, 0, 240, 320 };
        fontHeight = Fonts.smallFont.getHeight() - 1;
        glyphWidth = Fonts.smallFont.stringWidth("\u5bbd");
        baselinePos = Fonts.smallFont.getBaselinePosition();
        // Half the adjusted height is taken from the baseline. For example, height 13 and baseline
        // 10 give fontHeight 12 and textOffset 4.
        textOffset = Fonts.baselinePos - (Fonts.fontHeight >> 1);
    }
}
