/*
 * Checks two parts of the publisher's splash on the test device. A tap in the bottom-right corner
 * of the 240x320 screen counts as the right soft key and mutes the sound. The more-games page is
 * painted and then opened as a platform request.
 */
package alveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import game.MainCanvas;
import game.SoundPlayer;
import game.TestDevice;

public class LogoCanvasTest {

    /**
     * A MIDlet with empty lifecycle methods, there only to own the splash and the request.
     */
    static final class Midlet extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @BeforeClass
    public static void device() {
        TestDevice.init();
    }

    @Test
    public void theRightCornerTapIsTheRightSoftKeyAndMutes() {
        SoundPlayer.unmute();
        LogoCanvas logo = new LogoCanvas(new Midlet(), new MainCanvas());
        logo.pointerReleased(230, 310);
        assertTrue(SoundPlayer.isMuted());
    }

    @Test
    public void moreGamesPageIsDrawnAndOpened() throws Exception {
        Image screen = Image.createImage(240, 320);
        LogoCanvas.drawMoreGame(screen.getGraphics(), 240, 320);
        assertEquals(0, TestDevice.pixel(screen, 5, 5));
        assertEquals(0x284628, TestDevice.pixel(screen, 120, 160));

        LogoCanvas.openMoreGames(new Midlet());
        // The request arrives on another thread, so this polls up to 50 times 50 ms, about 2.5 s,
        // before reading the first one.
        for (int i = 0; i < 50 && TestDevice.requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("http://wap.gamesite.example/?", TestDevice.requests.get(0));
    }
}
