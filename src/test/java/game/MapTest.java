/*
 * Drives the loaded game through Game.tick and canvas key events, checking player movement against
 * solid actors and walls, camera scrolling, sprite sheets read from a stream that delivers in
 * pieces, a scripted actor's route, and an area trigger that starts a battle. Game.load runs once
 * for the class, so actors, vars and the camera are shared by all tests. The player-based tests
 * place the player with setPos before acting. The scripted-walker test counts ticks from wherever
 * the game is when it starts. Results are read from actor attrs and from pixels of Game.screen.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import data.DataParser;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {

    /**
     * Loaded once, so state left by one test carries into the next.
     */
    @BeforeClass
    public static void load() {
        Game.load();
    }

    /** Holds a key of the phone (MicroEmulator's arrow codes: -1 up, -2 down, -3 left, -4 right). */
    private static void hold(int key, int ticks) {
        // The extra tick after keyReleased lets the game handle the release before the caller
        // checks positions.
        GameData.canvas.keyPressed(key);
        Game.ticks(ticks);
        GameData.canvas.keyReleased(key);
        Game.tick();
    }

    /** Whether the screen shows the walkers' skin colour within 12 px of x and 24 px above y. */
    private static boolean drawnAt(int x, int y) {
        return TestDevice.hasColour(Game.screen, 0xf0c8a0, x - 12, y - 24, x + 12, y);
    }

    @Test
    public void playerWalksAndIsStoppedBySolidActorsAndWalls() {
        Actor player = Game.actor(1);
        // attrs[8] and attrs[9] are the position setPos writes. Holding up for 20 ticks must leave
        // x at 120 and stop y between 161 and 179.
        player.setPos((short) 120, (short) 200);
        hold(-1, 20);
        assertEquals(120, player.attrs[8]);
        assertTrue("stopped below the rock at 150: " + player.attrs[9], player.attrs[9] > 160 && player.attrs[9] < 180);

        // The key stays down here. After 3 ticks attrs[7] reads 3 and attrs[15] reads 1, and after
        // hold releases it attrs[7] is back to 0.
        GameData.canvas.keyPressed(-4);
        Game.ticks(3);
        assertEquals(3, player.attrs[7]);
        assertEquals(1, player.attrs[15]);
        hold(-4, 60);
        assertEquals(0, player.attrs[7]);
        assertTrue("stopped by the right wall: " + player.attrs[8], player.attrs[8] >= 460 && player.attrs[8] < 464);
        // The camera has scrolled one 240 px screen width to the right.
        assertEquals(240, Camera.getX());
        // The canvas draws the map and the actors at the camera's offset: the right wall at the edge.
        int wall = TestDevice.pixel(Game.screen, 232, 50);
        // The wall can show either of two greys, so both are accepted.
        assertTrue(wall == 0x6b6b6b || wall == 0x4a4a4a);
        // Screen position is map position minus the camera offset, so the walker's skin colour
        // must appear there.
        assertTrue(drawnAt(player.attrs[8] - Camera.getX(), player.attrs[9] - Camera.getY()));

        player.setPos((short) 100, (short) 300);
        hold(-3, 30);
        assertTrue("stopped by the left wall: " + player.attrs[8], player.attrs[8] >= 16 && player.attrs[8] < 20);
        assertEquals(0, Camera.getX());
        // At y 300 the camera sits 160 px (half the 320 px screen) higher: 300 - 160 = 140.
        assertEquals(300 - 160, Camera.getY());

        // moveToward goes the whole distance on a free line, and stops before the rock on its path
        player.setPos((short) 100, (short) 300);
        // From (100,300), moveToward(0, 20) ends at x 120 and returns 0. moveToward(90, 200) keeps
        // x and moves up, returning -1 when the rock cuts the move short.
        assertEquals(0, player.moveToward(0, 20));
        assertEquals(120, player.attrs[8]);
        assertEquals(-1, player.moveToward(90, 200));
        assertEquals(120, player.attrs[8]);
        assertTrue("stopped below the rock: " + player.attrs[9], player.attrs[9] > 160 && player.attrs[9] < 180);
    }

    /** Frame 0 of a sheet read from the stream, as drawn. */
    private static int[] frame0(InputStream in) {
        Image image = Image.createImage(64, 64);
        // Both streams draw the same frame with the same arguments, so any difference comes from
        // how the sheet was read.
        SpriteSheet.read(new DataInputStream(in)).draw(image.getGraphics(), 0, 0, 0, 20, 0);
        int[] rgb = new int[64 * 64];
        image.getRGB(rgb, 0, 64, 0, 0, 64, 64);
        return rgb;
    }

    @Test
    public void sheetsReadWholeFromAStreamThatDeliversInPieces() throws IOException {
        for (String name : new String[] {"/sprite/walker.bin", "/sprite/bg.bin"}) {
            // The whole resource is read into memory first, so both streams serve identical bytes.
            byte[] bytes = DataParser.readAll(MapTest.class.getResourceAsStream(name));
            // FilterInputStream's read(byte[]) also goes through this method, so every bulk read
            // returns at most 5 bytes. Equal output shows SpriteSheet.read keeps reading until it
            // has everything.
            InputStream pieces = new FilterInputStream(new ByteArrayInputStream(bytes)) {
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 5));
                }
            };
            assertTrue(name, Arrays.equals(frame0(new ByteArrayInputStream(bytes)), frame0(pieces)));
        }
    }

    @Test
    public void scriptedActorWalksItsLoopWaitsAndStartsOver() {
        Actor walker = Game.actor(3);
        List<String> stops = new ArrayList<String>();
        int still = 0;
        int longestWait = 0;
        String last = "";
        for (int i = 0; i < 420; i++) {
            Game.tick();
            String at = walker.attrs[8] + "," + walker.attrs[9];
            // still counts consecutive ticks at the same position. For A, A, A, A it goes 0, 1, 2,
            // 3, so a stop is recorded once, on the fourth identical reading.
            still = at.equals(last) ? still + 1 : 0;
            longestWait = Math.max(longestWait, still);
            if (still == 3) {
                stops.add(at);
            }
            last = at;
        }
        // The first six stops walk the rectangle between x 280..400 and y 120..200 and then repeat
        // its first two corners, so the route loops.
        assertEquals("[280,120, 400,120, 400,200, 280,200, 280,120, 400,120]", stops.subList(0, 6).toString());
        // Some stop must last at least 14 consecutive unchanged ticks.
        assertTrue(longestWait >= 14);
    }

    @Test
    public void areaTriggerStartsTheBattleOnceOnEntering() {
        Actor player = Game.actor(1);
        player.setPos((short) 250, (short) 450);
        Game.tick();
        // At y 450 the player is outside the trigger area, and at y 550 inside it.
        assertNull(BattleScene.instance);
        player.setPos((short) 250, (short) 550);
        Game.tick();
        assertNotNull(BattleScene.instance);

        // Setting var 60 to 3 makes the next tick clear BattleScene.instance, and a further tick
        // does not bring it back.
        GameData.setVar(60, 3);
        Game.tick();
        assertNull(BattleScene.instance);
        Game.tick();
        assertNull(BattleScene.instance);
        player.setPos((short) 250, (short) 450);
        Game.tick();
        player.setPos((short) 250, (short) 550);
        Game.tick();
        // Leaving and re-entering the area after this does not start the battle a second time.
        assertNull("a finished battle does not start again", BattleScene.instance);
    }
}
