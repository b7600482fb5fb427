/*
 * Sets up a MicroEmulator device without a window so that MIDP Image, Graphics and Font can run in
 * unit tests. init builds an EmulatorContext from J2SE display, font and input parts. It serves
 * resources from the test classpath and records platformRequest URLs in requests. Its display
 * component paints each repaint request into window at once. Common.initParams then loads the
 * default device descriptor. pixel and hasColour read drawn pixels back as 0xRRGGBB for
 * assertions.
 */
package game;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** A headless MicroEmulator device, so that Font, Image and Graphics work in tests. */
public final class TestDevice {

    /** What the host's window shows: each repaint is painted here at once. */
    public static final BufferedImage window = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
    /** The URLs handed to platformRequest. */
    public static final List<String> requests = new Vector<String>();
    /**
     * Set before the setup runs, so later calls return at once, even if that setup threw.
     */
    private static boolean ready;

    public static synchronized void init() {
        if (ready) {
            return;
        }
        ready = true;
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            private final InputMethod input = new J2SEInputMethod();

            private final DisplayComponent component = new DisplayComponent() {
                // Sized to match window and the 240x320 screen the game draws.
                private final MutableImage image = new J2SEMutableImage(240, 320);

                // Listeners are ignored, because repaintRequest paints straight into window
                // instead.
                public void addDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public MutableImage getDisplayImage() {
                    return image;
                }

                // Paints only the requested rectangle of the current displayable, on the calling
                // thread.
                public void repaintRequest(int x, int y, int w, int h) {
                    ((J2SEDeviceDisplay) display).paintDisplayable(window.getGraphics(), x, y, w, h);
                }
            };

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Class.getResourceAsStream resolves a name without a leading slash relative to
                // this class's package, so the slash is added to look from the classpath root.
                return TestDevice.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }

            public boolean platformRequest(String url) {
                // Nothing is opened; the URL is only recorded and reported as handled.
                requests.add(url);
                return true;
            }
        };
        // The instance initializer runs after Common's constructor, so jad already exists when the
        // attribute is put. initParams gets an empty parameter list and the default device
        // descriptor.
        new Common(context) {
            {
                // The jar's manifest gives the splash four stars; initParams reads no jad here.
                jad.getMainAttributes().putValue("gplus-star", "4");
            }
        }.initParams(new ArrayList(), new DeviceEntry("d", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /** Whether a pixel of the colour lies in x0..x1-1, y0..y1-1, clipped to the image. */
    public static boolean hasColour(Image image, int colour, int x0, int y0, int x1, int y1) {
        // Both ranges are clamped to the image, so callers may pass boxes that reach past its
        // edges, such as x - 12 near the left border.
        for (int x = Math.max(0, x0); x < Math.min(image.getWidth(), x1); x++) {
            for (int y = Math.max(0, y0); y < Math.min(image.getHeight(), y1); y++) {
                if (pixel(image, x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads one pixel and drops alpha, so results compare with plain 0xRRGGBB colours and black
     * reads as 0.
     */
    public static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xffffff;
    }
}
