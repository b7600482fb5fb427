/*
 * An actor whose step recentres the view on the player each time runState runs and records whether
 * it moved. The position is static, so every Camera instance shares it with getX, getY, isMoving
 * and viewRect.
 */
package game;

/**
 * Keeps the 240x320 view on the player, inside the map.
 */
public final class Camera extends Actor {

    private static int x;
    private static int y;
    private static boolean moving;
    private static final short[] view = new short[4];

    public final void initArrays() {
        this.params = new int[0];
    }

    public final boolean runState(final short state) {
        final int oldX = Camera.x;
        final int oldY = Camera.y;
        if (GameData.player != null) {
            // Centres on the player's attrs 8 and 9, then clamps: on a 400-wide map with player x
            // 380, x = max(0, min(160, 260)) = 160. A map narrower than 240 gives 0.
            Camera.x = Math.max(0, Math.min(GameData.map.width() - 240, GameData.player.attrs[8] - 120));
            Camera.y = Math.max(0, Math.min(GameData.map.height() - 320, GameData.player.attrs[9] - 160));
        }
        // With no player the position stays the same, so moving becomes false.
        Camera.moving = oldX != Camera.x || oldY != Camera.y;
        this.setPos((short)Camera.x, (short)Camera.y);
        return true;
    }

    /**
     * A camera has no tiles or zones; both lookups give -1.
     */
    public final short getTile(final short zone, final short facing) {
        return -1;
    }

    public final byte getZone(final short tile) {
        return -1;
    }

    public static int getX() {
        return Camera.x;
    }

    public static int getY() {
        return Camera.y;
    }

    public static boolean isMoving() {
        return Camera.moving;
    }

    /** The view as left, top, right, bottom. */
    public static short[] viewRect() {
        view[0] = (short)Camera.x;
        view[1] = (short)Camera.y;
        view[2] = (short)(Camera.x + 240);
        view[3] = (short)(Camera.y + 320);
        return view;
    }
}
