package alveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.kimjunco.j2me.ConvKeyCanvas;

import game.TestDevice;

public class LogoCanvasTest {

    static final class Host implements LogoHost {
        final List<String> calls = new Vector<String>();

        public void startWithSound() {
            calls.add("sound");
        }

        public void startWithoutSound() {
            calls.add("silent");
        }

        public void finishIntro() {
            calls.add("finish");
        }

        public ConvKeyCanvas getCanvas() {
            return null;
        }
    }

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

    private static void waitFor(List<String> calls, String call) throws InterruptedException {
        for (int i = 0; i < 100 && !calls.contains(call); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void softKeysAndCornerTapsReachTheHost() throws Exception {
        Host host = new Host();
        LogoCanvas logo = new LogoCanvas(new Midlet(), host);
        logo.keyPressgw(-6);
        waitFor(host.calls, "finish");
        assertEquals("[sound, finish]", host.calls.toString());

        Host second = new Host();
        LogoCanvas again = new LogoCanvas(new Midlet(), second);
        again.pointerReleasgw(230, 310);
        waitFor(second.calls, "finish");
        assertEquals("[silent, finish]", second.calls.toString());
    }

    @Test
    public void moreGamesPageIsDrawnAndOpened() throws Exception {
        Image screen = Image.createImage(240, 320);
        LogoCanvas.drawMoreGame(screen.getGraphics(), 240, 320);
        assertEquals(0, TestDevice.pixel(screen, 5, 5));
        assertEquals(0x284628, TestDevice.pixel(screen, 120, 160));

        LogoCanvas.openMoreGames(new Midlet());
        for (int i = 0; i < 50 && TestDevice.requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(TestDevice.requests.get(0).startsWith("http://"));
    }
}
