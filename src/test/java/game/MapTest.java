package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {

    @BeforeClass
    public static void load() {
        Game.load();
    }

    private static void hold(int bit, int ticks) {
        Input.keyDown(bit);
        Game.ticks(ticks);
        Input.keyUp(bit);
        Game.tick();
    }

    @Test
    public void playerWalksAndIsStoppedBySolidActorsAndWalls() {
        Actor player = Game.actor(1);
        player.setPos((short) 120, (short) 200);
        hold(1, 20);
        assertEquals(120, player.attrs[8]);
        assertTrue("stopped below the rock at 150: " + player.attrs[9], player.attrs[9] > 160 && player.attrs[9] < 180);

        Input.keyDown(8);
        Game.ticks(3);
        assertEquals(3, player.attrs[7]);
        assertEquals(1, player.attrs[15]);
        hold(8, 60);
        assertEquals(0, player.attrs[7]);
        assertTrue("stopped by the right wall: " + player.attrs[8], player.attrs[8] >= 460 && player.attrs[8] < 464);
        assertEquals(240, Camera.getX());

        player.setPos((short) 100, (short) 300);
        hold(4, 30);
        assertTrue("stopped by the left wall: " + player.attrs[8], player.attrs[8] >= 16 && player.attrs[8] < 20);
        assertEquals(0, Camera.getX());
        assertEquals(300 - 160, Camera.getY());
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
            still = at.equals(last) ? still + 1 : 0;
            longestWait = Math.max(longestWait, still);
            if (still == 3) {
                stops.add(at);
            }
            last = at;
        }
        assertEquals("[280,120, 400,120, 400,200, 280,200, 280,120, 400,120]", stops.subList(0, 6).toString());
        assertTrue(longestWait >= 14);
    }

    @Test
    public void areaTriggerStartsTheBattleOnceOnEntering() {
        Actor player = Game.actor(1);
        player.setPos((short) 250, (short) 450);
        Game.tick();
        assertNull(BattleScene.instance);
        player.setPos((short) 250, (short) 550);
        Game.tick();
        assertNotNull(BattleScene.instance);

        GameData.setVar(60, 3);
        Game.tick();
        assertNull(BattleScene.instance);
        Game.tick();
        assertNull(BattleScene.instance);
        player.setPos((short) 250, (short) 450);
        Game.tick();
        player.setPos((short) 250, (short) 550);
        Game.tick();
        assertNull("a finished battle does not start again", BattleScene.instance);
    }

    @Test
    public void scriptCommandsKeysAndTheRegistry() {
        Actor walker = Game.actor(3);
        GameData.runScript(walker, new byte[] {0, 4, 0, 50, 0, 7, 0, 2, 0, 9, 0, 0});
        assertEquals(7, GameData.getVar(50));
        assertEquals(9, walker.waitCount);
        assertEquals(10, GameData.pendingX);
        GameData.runScript(walker, new byte[] {0, 4, 0, 50, 0, 7, 0, 2, 0, 9, 0, 0}, 10, 0);
        assertTrue(GameData.isBlocked());
        assertNull(GameData.getActor(99));

        assertEquals(65536, Input.bitOf(Canvas.KEY_NUM4, Canvas.LEFT));
        assertEquals(0, Input.bitOf(Canvas.KEY_NUM2, Canvas.UP));
        assertEquals(4, Input.bitOf(-3, Canvas.LEFT));
        assertEquals(16384, Input.bitOf(-5, Canvas.FIRE));
        assertEquals(32768, Input.bitOf(-7, 0));
        assertEquals(8192, Input.bitOf(Canvas.KEY_POUND, 0));
    }
}
