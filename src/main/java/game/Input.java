package game;

import javax.microedition.lcdui.Canvas;

/**
 * Key state fed by the canvas. Bits: 1 up, 2 down, 4 left, 8 right, 16 key 0, 32 key 1, 65536 key
 * 4, 256 key 7, 128 key 5, 16384 fire, 32768 right soft key, 8192 '#'. Presses last one tick.
 */
public final class Input {

    /**
     * down holds the keys held now; pressed holds every key that went down since the last clear,
     * even one already released.
     */
    private static int down;
    private static int pressed;

    private Input() {
    }

    /** The bit of a key code; game actions of the arrow and select keys give the direction bits. */
    static int bitOf(int key, int gameAction) {
        switch (key) {
            case Canvas.KEY_NUM0: return 16;
            case Canvas.KEY_NUM1: return 32;
            case Canvas.KEY_NUM4: return 65536;
            case Canvas.KEY_NUM5: return 128;
            case Canvas.KEY_NUM7: return 256;
            case Canvas.KEY_POUND: return 8192;
            case -7: return 32768;
        }
        // Keys 2, 3, 6, 8, 9 and '*' give no bit, even on a handset that maps them to a game
        // action.
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_STAR) {
            return 0;
        }
        switch (gameAction) {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 4;
            case Canvas.RIGHT: return 8;
            case Canvas.FIRE: return 16384;
        }
        return 0;
    }

    /**
     * The press stays in pressed after keyUp, so a tap shorter than a tick is still seen once.
     */
    static synchronized void keyDown(int bit) {
        down |= bit;
        pressed |= bit;
    }

    static synchronized void keyUp(int bit) {
        down &= ~bit;
    }

    public static boolean isDown(int mask) {
        return (down & mask) != 0;
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean anyPressed() {
        return pressed != 0;
    }

    /**
     * The loop calls this under Input's lock after each tick, so a press lasts exactly one tick.
     */
    public static void clear() {
        pressed = 0;
    }
}
