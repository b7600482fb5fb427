package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import alveren.LogoCanvas;

/**
 * The start: the publisher's splash, then the game's canvas.
 */
public final class GameMIDlet extends MIDlet {

    protected final void startApp() {
        if (GameData.canvas == null) {
            GameData.canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(new LogoCanvas(this, GameData.canvas));
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
