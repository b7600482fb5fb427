package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import alveren.LogoCanvas;

/**
 * The start: the publisher's splash, then the game's canvas.
 */
public final class GameMIDlet extends MIDlet {

    protected final void startApp() {
        // startApp runs again on every resume, so the canvas and splash are made only on the first
        // start; later calls leave the current screen as it is.
        if (GameData.canvas == null) {
            GameData.canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(new LogoCanvas(this, GameData.canvas));
        }
    }

    /** The host pauses the MIDlet when its window is hidden: the splash pauses with it. */
    protected final void pauseApp() {
        Displayable current = Display.getDisplay(this).getCurrent();
        if (current instanceof LogoCanvas) {
            ((LogoCanvas) current).hideNotify();
        }
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
