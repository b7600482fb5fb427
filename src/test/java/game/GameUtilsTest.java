/*
 * Exercises GameUtils' drawing helpers on 240x320 images of the headless device: a blended
 * full-screen polygon, the arc wipe's length in draws, styled text colour and scrolling text. The
 * device is started once for the class before any Image is made, and each test reads results back
 * with TestDevice.pixel.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameUtilsTest {

    /**
     * TestDevice.init is guarded, so calling it from several test classes sets the device up only
     * once.
     */
    @BeforeClass
    public static void device() {
        TestDevice.init();
    }

    /**
     * Gives each test a white 240x320 canvas, the screen size the game uses.
     */
    private static Image white() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        return image;
    }

    @Test
    public void screenPolygonBlendsItsColourOverTheScreen() {
        Image image = white();
        // Alpha 0x80 black over white should blend to about 255 * (1 - 128/255) = 127 (0x7f) per
        // channel, so the test accepts any value from 0x61 to 0x9f.
        GameUtils.fillScreenPolygon(image.getGraphics(), 0, 0, 240, 320, 0x80000000);
        int grey = TestDevice.pixel(image, 120, 160) & 0xff;
        assertTrue("half black over white: " + grey, grey > 0x60 && grey < 0xa0);
        // The polygon covers the whole image, so opposite corners must get the same blended
        // colour.
        assertEquals(TestDevice.pixel(image, 0, 0), TestDevice.pixel(image, 239, 319));
    }

    @Test
    public void arcWipeOpensAndFinishes() {
        Image image = white();
        GameUtils.initArcs(GameUtils.ARC_STATE_OPEN);
        assertFalse(GameUtils.isArcFinished());
        GameUtils.drawArcs(image.getGraphics());
        // pixel drops alpha, so 0 means the first draw has already painted this corner black.
        assertEquals(0, TestDevice.pixel(image, 10, 10));
        int steps = 1;
        // The cap of 100 makes a wipe that never finishes fail on the count instead of looping
        // forever.
        while (!GameUtils.isArcFinished() && steps < 100) {
            GameUtils.drawArcs(image.getGraphics());
            steps++;
        }
        // Counting the first draw, the opening wipe takes exactly 12 drawArcs calls.
        assertEquals(12, steps);
    }

    @Test
    public void textIsDrawnAndScrolls() {
        Image image = Image.createImage(240, 320);
        GameUtils.drawStyledString(image.getGraphics(), "HP 100", 10, 20, 20, 0xff0000, 0);
        // hasColour's end bounds are exclusive, so this searches x 10..59 and y 20..33 for pure
        // red.
        assertTrue(TestDevice.hasColour(image, 0xff0000, 10, 20, 60, 34));

        Image first = Image.createImage(240, 320);
        Image second = Image.createImage(240, 320);
        // The default Graphics colour is black, so both images start out identical.
        first.getGraphics().fillRect(0, 0, 240, 320);
        second.getGraphics().fillRect(0, 0, 240, 320);
        GameUtils.drawScrollingText(first.getGraphics(), "scrolling news", 0, 0, 100, 20, 20);
        GameUtils.drawScrollingText(second.getGraphics(), "scrolling news", 0, 0, 100, 20, 20);
        // Both calls get identical arguments, so different pixels mean the scroll position moved
        // from one call to the next.
        assertNotEquals(column(first), column(second));
    }

    /**
     * Flattens the 100x20 text box column by column into '#' for any non-black pixel and '.' for
     * black, so two frames can be compared as strings.
     */
    private static String column(Image image) {
        StringBuilder s = new StringBuilder();
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 20; y++) {
                s.append(TestDevice.pixel(image, x, y) != 0 ? '#' : '.');
            }
        }
        return s.toString();
    }
}
