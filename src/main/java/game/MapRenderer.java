package game;

import javax.microedition.lcdui.Graphics;

/**
 * The map's cells (an instance: GameData.map) and the battle's sprite list, drawn by y with the
 * live full-screen effects on top.
 */
public final class MapRenderer {

    public static final int CELL = 16;
    private static short[][] spriteList = new short[8][];
    private static int spriteCount;
    private final short[][] cells;

    public MapRenderer(short[][] cells) {
        this.cells = cells;
    }

    public final int width() {
        // Uses row 0, so the map needs at least one row and equal rows.
        return cells[0].length * CELL;
    }

    public final int height() {
        return cells.length * CELL;
    }

    /** 0 for a free cell, else solid; outside the map is solid. */
    public final int cellAt(int x, int y) {
        if (x < 0 || y < 0 || x >= width() || y >= height()) {
            return 1;
        }
        // Returns the stored cell value; any nonzero value counts as solid.
        return cells[y / CELL][x / CELL];
    }

    /** Draws the cells in view, the view's top-left at camX, camY. */
    public final void draw(Graphics g, int camX, int camY) {
        // The last row and column are inclusive, so an unaligned view still fills its edge: camY 8
        // draws rows 0 to 20.
        for (int row = camY / CELL; row <= (camY + 320) / CELL && row < cells.length; row++) {
            for (int col = camX / CELL; col <= (camX + 240) / CELL && col < cells[row].length; col++) {
                g.setColor(cells[row][col] == 0 ? 0x3c7a3c : 0x6b6b6b);
                g.fillRect(col * CELL - camX, row * CELL - camY, CELL, CELL);
                g.setColor(cells[row][col] == 0 ? 0x356d35 : 0x4a4a4a);
                g.drawRect(col * CELL - camX, row * CELL - camY, CELL - 1, CELL - 1);
            }
        }
    }

    public static void clearSprites() {
        spriteCount = 0;
    }

    public static void addSprite(short index, byte kind, short x, short y, short z) {
        if (spriteCount == spriteList.length) {
            // The list starts at 8 and doubles, and it never shrinks.
            short[][] grown = new short[spriteCount * 2][];
            System.arraycopy(spriteList, 0, grown, 0, spriteCount);
            spriteList = grown;
        }
        spriteList[spriteCount++] = new short[] {index, kind, x, y, z};
    }

    /** Draws the sprites from the top of the screen down, then the full-screen effects. */
    public static void drawSprites(Graphics g) {
        // Insertion sort on y (index 3) over the live entries only. It is stable, so sprites with
        // equal y keep the order they were added.
        for (int i = 1; i < spriteCount; i++) {
            for (int j = i; j > 0 && spriteList[j][3] < spriteList[j - 1][3]; j--) {
                short[] swap = spriteList[j];
                spriteList[j] = spriteList[j - 1];
                spriteList[j - 1] = swap;
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            if (spriteList[i][1] == 4) {
                // Only kind 4 is drawn, at y minus z, so height raises a unit without changing its
                // sort place.
                BattleScene.paintUnit(g, spriteList[i][0], spriteList[i][2], spriteList[i][3] - spriteList[i][4]);
            }
        }
        Animation.drawAll(g);
    }

    /**
     * Uses the order left by the last drawSprites.
     */
    public static void drawOverlay(Graphics g) {
        for (int i = 0; i < spriteCount; i++) {
            if (spriteList[i][1] == 4) {
                BattleScene.drawUnitOverlay(g, spriteList[i][0], spriteList[i][2], spriteList[i][3] - spriteList[i][4]);
            }
        }
    }
}
