/*
 * Runs the real GameMIDlet on the test device and follows its splash: the centred logo and its
 * stars, the sound choice, the pause text, and the handover to the loaded game canvas.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import alveren.LogoCanvas;

/** The start as the host runs it: GameMIDlet's splash, then the game's canvas. */
public class GameMIDletTest {

    private static Image paint(LogoCanvas logo) {
        Image screen = Image.createImage(240, 320);
        logo.paint(screen.getGraphics());
        return screen;
    }

    /** The red pause text, from mid-screen down. */
    private static boolean hasRed(Image screen) {
        return TestDevice.hasColour(screen, 0xff0000, 0, 150, 240, 200);
    }

    @Test
    public void splashShowsTheRatingPausesAndHandsOverToTheGame() throws Exception {
        TestDevice.init();
        GameMIDlet midlet = new GameMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
        Display display = Display.getDisplay(midlet);
        // The splash may not be current at once, so this polls up to 100 times 20 ms.
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
            Thread.sleep(20);
        }
        LogoCanvas logo = (LogoCanvas) display.getCurrent();

        // The logo (40x20 at mid-screen) and five 12 px stars 2 px apart; gplus-star is 4.
        Image screen = paint(logo);
        // Row 170 is scanned inward from both edges to the first non-black pixel; the two margins
        // may differ by at most 4 px.
        int left = 0;
        while (TestDevice.pixel(screen, left, 170) == 0) {
            left++;
        }
        int right = 239;
        while (TestDevice.pixel(screen, right, 170) == 0) {
            right--;
        }
        assertTrue("centred: " + left + " and " + (239 - right), Math.abs(left - (239 - right)) <= 4);
        StringBuilder stars = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Star n's middle is past the 40 px logo and a 2 px gap, then 14 px per star (12 wide,
            // 2 apart), then 6 px in: left + 42 + 14n + 6.
            stars.append(TestDevice.pixel(screen, left + 42 + i * 14 + 6, 170) == 0xffd200 ? '*' : '.');
        }
        assertEquals("****.", stars.toString());

        // Key -6 is the left soft key, which starts with sound; pauseApp then makes the splash
        // paint the red pause text until key 5.
        logo.keyPressed(-6);
        assertFalse("the left soft key plays with sound", SoundPlayer.isMuted());
        midlet.pauseApp();
        assertTrue("the pause text", hasRed(paint(logo)));
        logo.keyPressed(Canvas.KEY_NUM5);
        assertFalse(hasRed(paint(logo)));

        boolean animated = false;
        // Waits up to 10 s for the handover, watching the host window for the animation's 0xdcdcdc
        // at mid-screen.
        for (int i = 0; i < 500 && display.getCurrent() == logo; i++) {
            animated |= (TestDevice.window.getRGB(120, 160) & 0xffffff) == 0xdcdcdc;
            Thread.sleep(20);
        }
        assertTrue("the host showed the logo animation", animated);
        Field frame = LogoCanvas.class.getDeclaredField("frameIndex");
        frame.setAccessible(true);
        // After the handover frameIndex reads 34, and loadGame has built the map and role 0.
        assertEquals("every animation frame ran", 34, frame.getInt(null));
        assertSame(GameData.canvas, display.getCurrent());
        assertNotNull(GameData.map);
        assertNotNull(PlayerData.getRole(0));
    }
}
