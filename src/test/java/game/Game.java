package game;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Test helpers: a loaded new game, and the canvas's loop driven tick by tick with its paint. */
public final class Game {

    static final Image screen;

    static {
        TestDevice.init();
        screen = Image.createImage(240, 320);
        GameData.canvas = new MainCanvas();
        try {
            MainCanvas.loadGame();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // As finishIntro does: the map's music, looped.
        SoundPlayer.playMusic(4, true);
    }

    /**
     * Empty on purpose: calling it only forces the one-time load above.
     */
    static void load() {
    }

    /** One loop tick as the canvas runs it: the tick, the presses forgotten, the canvas's paint. */
    static void tick() {
        MainCanvas.tick();
        Input.clear();
        // Painting every tick runs the same paint path as the game.
        GameData.canvas.paint(screen.getGraphics());
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    /** A key press (the bit of Input) before the next tick. */
    static void press(int bit) {
        // Down and up at once: the bit stays in pressed until the next tick's clear.
        Input.keyDown(bit);
        Input.keyUp(bit);
    }

    static Actor actor(int id) {
        return GameData.getActor(id);
    }
}
