/*
 * Plays the scene's battle through the canvas's own tick and key path and reads BattleScene's
 * private phase and current unit by reflection to wait for each step. The phases used are 2 for
 * the command menu, 9 for the target, 4 for the action, 13 and 14 for the skill and item lists, 16
 * for fleeing and 1 for a passed turn.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {

    private static final int CONFIRM = 16384;
    private Hero[] party;
    private Hero[] enemies;

    /**
     * Reads a static field, private ones included; any reflection failure becomes an unchecked
     * exception, so the test fails at once.
     */
    private static Object field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int phase() {
        return (Byte) field(BattleScene.class, "phase");
    }

    private static Hero current() {
        return (Hero) field(BattleScene.class, "currentUnit");
    }

    /** Ticks until the battle is in phase p; false if it ends or takes too long. */
    private static boolean until(int p) {
        for (int i = 0; i < 600 && BattleScene.instance != null; i++) {
            if (phase() == p) {
                return true;
            }
            Game.tick();
        }
        return false;
    }

    /** Confirms the list's choice and its target, then waits for the next command. */
    private static void chooseAndAct() {
        // One tick before confirming, as the tests also do after a list opens; a Game.press is
        // seen only by the next tick, because Game.tick clears presses.
        Game.tick();
        Game.press(CONFIRM);
        assertTrue(until(9));
        Game.press(CONFIRM);
        assertTrue(until(4));
        assertTrue(until(2));
    }

    private static void finishBattle() {
        for (int i = 0; i < 3000 && BattleScene.instance != null; i++) {
            if (phase() == 2 || phase() == 9) {
                Game.press(CONFIRM);
            }
            Game.tick();
        }
        assertNull("the battle ended", BattleScene.instance);
    }

    /** Starts the scene's battle again, the party acting first. */
    @Before
    public void start() {
        // The game loads once, in Game's static block, and state left by earlier tests carries
        // over, so the battle is restarted rather than rebuilt.
        Game.load();
        party = PlayerData.getActiveRoles();
        for (int i = 0; i < party.length; i++) {
            // params[1] orders turns: 20, 19 and 18 put the party ahead of the enemies in member
            // order, as the last assertion checks for party[0].
            party[i].params[1] = 20 - i;
        }
        enemies = new Hero[] {(Hero) Game.actor(11), (Hero) Game.actor(12), (Hero) Game.actor(13)};
        for (Hero enemy : enemies) {
            enemy.initArrays();
        }
        trigger();
        Game.tick();
        assertSame(party[0], current());
    }

    /** Enters the trigger's area again: the battle starts; its first turn is the next tick. */
    private void trigger() {
        if (BattleScene.instance != null) {
            // A running battle is ended first: a non-zero variable 60 makes MainCanvas.tick finish
            // it and resume the music.
            GameData.setVar(60, 3);
            Game.tick();
        }
        PlayerData.syncRoleStats(true, true);
        // Variable 40 at 0 leaves the tutorial forms, and flag 8 puts actor 7 back among the
        // actors that MainCanvas.tick runs.
        GameData.setVar(40, 0);
        Game.actor(7).addFlags(8);
        enterTheArea();
        assertNotNull(BattleScene.instance);
    }

    /** The player steps out of the trigger's area and back in. */
    private static void enterTheArea() {
        // The player is placed outside the area at y 450, then inside at y 550, with a tick after
        // each, so the entry is a new one.
        Game.actor(1).setPos((short) 250, (short) 450);
        Game.tick();
        Game.actor(1).setPos((short) 250, (short) 550);
        Game.tick();
    }

    @Test
    public void attacksWinTheBattleWithGoldExpDropsAndLevelUps() {
        int gold = PlayerData.getGold();
        for (Hero enemy : enemies) {
            // params[3] is HP: at one point each, every hit fells an enemy.
            enemy.params[3] = 1;
        }
        assertTrue(until(2));
        Game.press(CONFIRM);
        assertTrue(until(9));
        Game.press(CONFIRM);
        assertTrue(until(4));
        Game.ticks(4);
        assertTrue("the attacker walks to its target", party[0].posX > 100);
        assertTrue(until(2));
        Game.ticks(10);
        assertTrue("a fallen enemy vanishes", enemies[0].hasFlags(256));
        assertTrue(party[0].isAtRest());
        GameData.setScreenMode(4, 3);
        Game.ticks(3);
        assertEquals("a shake that runs out leaves the background where it was", 0, field(BattleScene.class, "shakeOffset"));
        finishBattle();

        // A win sets variables 60 and 30 to 1 and pays 400 gold. Each hero ends with 240 exp in
        // params[10] and level 2 in params[8].
        assertEquals(1, GameData.getVar(60));
        assertEquals(1, GameData.getVar(30));
        assertEquals(gold + 400, PlayerData.getGold());
        for (Hero hero : party) {
            assertEquals(240, hero.params[10]);
            assertEquals(2, hero.params[8]);
        }
        boolean dropped = false;
        for (Goods goods : PlayerData.getGoodsArray()) {
            dropped |= goods.id == 4 || goods.id == 1;
        }
        assertTrue("the boss's table always drops", dropped);
        enterTheArea();
        assertNull(BattleScene.instance);
        assertEquals("the map's music is back", 4, field(SoundPlayer.class, "trackIndex"));
        assertEquals("looped", true, field(SoundPlayer.class, "loop"));
    }

    @Test
    public void skillsNeedTheirMpAndStatusesActOnTurns() {
        assertEquals("an enemy's MP is its scene row's", 10, enemies[0].params[4]);
        assertTrue(until(2));
        // With MP (params[5]) at 0, pressing right and then confirm opens the skill list, phase
        // 13, where confirming cannot start the skill.
        party[0].params[5] = 0;
        Game.press(8);
        Game.tick();
        Game.press(CONFIRM);
        assertTrue(until(13));
        Game.tick();
        Game.press(CONFIRM);
        Game.ticks(3);
        assertEquals("not enough MP: the list stays", 13, phase());
        assertTrue(BattleUi.exitRequested);

        // With 20 MP, two presses down pick the third skill, and the right soft key steps back
        // from the target to the list. Using the skill leaves 16 MP, a cost of 4.
        party[0].params[5] = 20;
        Game.press(2);
        Game.tick();
        Game.press(2);
        Game.tick();
        Game.press(CONFIRM);
        assertTrue(until(9));
        Game.press(32768);
        assertTrue("back returns to the skill list", until(13));
        chooseAndAct();
        assertEquals(16, party[0].params[5]);

        // params[1] at 0 lets the enemies act first in the restarted battle.
        for (Hero hero : party) {
            hero.params[1] = 0;
        }
        trigger();
        // primaryType and primaryValue hold a status and its turns left: type 4 poisons enemy 0
        // for 3 turns, type 3 stuns enemy 1 for 1.
        enemies[0].primaryType = 4;
        enemies[0].primaryValue = 3;
        enemies[1].primaryType = 3;
        enemies[1].primaryValue = 1;
        Game.tick();
        assertSame(enemies[0], current());
        // Max HP 70: 2% is 1.4, cut to 1, taken at the start of the turn, which also counts the
        // poison down from 3 to 2.
        assertEquals("poison takes 2% of max HP", 70 - 1, enemies[0].params[3]);
        assertEquals(2, enemies[0].primaryValue);
        for (int i = 0; i < 600 && current() == enemies[0]; i++) {
            Game.tick();
        }
        assertSame(enemies[1], current());
        assertEquals("the stunned enemy loses its turn", 1, phase());
        assertEquals(0, enemies[1].primaryValue);
        Game.tick();
        assertSame(enemies[2], current());
    }

    @Test
    public void potionsHealFromTheInventoryAndBackKeysReturn() {
        // Two of goods 0 are added. HP healed from 10 to 60 is a 50-point potion, and after one is
        // used the first entry's level reads 1.
        PlayerData.addGoods(Goods.create(0));
        PlayerData.addGoods(Goods.create(0));
        party[0].params[3] = 10;
        assertTrue(until(2));
        Game.press(2);
        Game.tick();
        Game.press(CONFIRM);
        assertTrue(until(14));
        Game.tick();
        Game.press(CONFIRM);
        assertTrue(until(9));
        Game.press(8192);
        assertTrue(until(14));
        chooseAndAct();
        assertEquals(60, party[0].params[3]);
        assertEquals(1, PlayerData.getGoodsArray()[0].level);
    }

    @Test
    public void fleeingEndsTheBattleUnlessTheBattleForbidsIt() {
        for (Hero hero : party) {
            hero.params[3] = hero.params[2] = 30000;
        }
        // attrs[16] at 1 forbids fleeing: down, right and confirm reach phase 16, and the turn
        // passes to phase 1 with the battle still on.
        BattleScene.instance.attrs[16] = 1;
        for (int turn = 0; turn < 6; turn++) {
            assertTrue(until(2));
            Game.press(2);
            Game.tick();
            Game.press(8);
            Game.tick();
            Game.press(CONFIRM);
            assertTrue(until(16));
            assertTrue("the escape fails and the turn passes", until(1));
        }
        BattleScene.instance.attrs[16] = 0;
        for (int turn = 0; turn < 40 && BattleScene.instance != null; turn++) {
            if (until(2)) {
                Game.press(2);
                Game.tick();
                Game.press(8);
                Game.tick();
                Game.press(CONFIRM);
                Game.ticks(40);
            }
        }
        assertNull(BattleScene.instance);
        assertEquals(3, GameData.getVar(60));

        int successes = 0;
        for (int i = 0; i < 20000; i++) {
            successes += GameUtils.randomChance(4, 10) ? 1 : 0;
        }
        // 20000 draws at 4 in 10 expect 8000; the band allows 400 either way.
        assertTrue("4 in 10: " + successes, successes > 7600 && successes < 8400);
    }

    @Test
    public void defeatReturnsToTheMapWithFallenUnitsAtOneHp() {
        // With HP 1 and params[1] 0, the enemies strike first and win. Variables 60 and 30 then
        // read 2, and each fallen hero is left at 1 HP.
        for (Hero hero : party) {
            hero.params[3] = 1;
            hero.params[1] = 0;
        }
        for (int i = 0; i < 3000 && BattleScene.instance != null; i++) {
            Game.tick();
            if (phase() == 2 || phase() == 9) {
                Game.press(CONFIRM);
            }
        }
        assertNull(BattleScene.instance);
        assertEquals(2, GameData.getVar(60));
        assertEquals(2, GameData.getVar(30));
        for (Hero hero : party) {
            assertEquals(1, hero.params[3]);
        }
    }

    @Test
    public void tutorialFormsForceTheAttackAndHoldOnTheHint() {
        // Variable 40 at 1 is the tutorial form: the attack is taken without any key, and
        // MainCanvas.tick shows the hint.
        GameData.setVar(40, 1);
        assertTrue(until(4));
        assertTrue(GameData.canvas.hintVisible);
        for (int i = 0; i < 200 && !party[0].flashing; i++) {
            Game.tick();
        }
        assertTrue(party[0].flashing);
        // The attacker stays flashing while the hint waits; key 4's bit 65536 releases it and
        // hides the hint.
        Game.ticks(30);
        assertTrue("held on the hint", party[0].flashing);
        Game.press(65536);
        Game.tick();
        assertFalse(party[0].flashing);
        assertFalse(GameData.canvas.hintVisible);
        assertTrue(until(2));

        // Variable 40 at 2, with fleeing forbidden, makes the first confirm open the skill list.
        GameData.setVar(40, 2);
        BattleScene.instance.attrs[16] = 1;
        Game.ticks(2);
        Game.press(CONFIRM);
        assertTrue("the menu opened on skills", until(13));
    }

    @Test
    public void damageMissCriticalTurnOrderAndDrops() {
        Hero attacker = party[0];
        Hero target = enemies[0];
        Skill sword = attacker.getWeapon();
        target.params[3] = target.params[2] = 30000;
        target.params[13] = 0;
        attacker.params[12] = 0;
        // the role's level 1 attack 24 and the sword's 4 five times, 剑击's 10, the enemy row's defence 6
        int base = 24 + 4 * 5 + 10 - 6;
        // base is 48, so each hit takes 45 to 47 (48*95/100 and 48*98/100, cut). params[12] and
        // params[13] at 0 rule out criticals and misses.
        for (int i = 0; i < 20; i++) {
            int before = target.params[3];
            target.takeAction(attacker, sword, 4);
            int hurt = before - target.params[3];
            assertTrue("95% to 98% of " + base + ": " + hurt, hurt >= base * 95 / 100 && hurt <= base * 98 / 100);
            assertFalse(target.critical);
        }
        attacker.params[12] = 2000;
        int before = target.params[3];
        target.takeAction(attacker, sword, 4);
        assertTrue(target.critical);
        assertTrue(before - target.params[3] >= base * 95 / 100 * 13 / 10);
        // With the target's params[13] at 2000 the hit misses: takeAction returns false and HP is
        // unchanged.
        target.params[13] = 2000;
        before = target.params[3];
        assertFalse(target.takeAction(attacker, sword, 4));
        assertTrue(target.missed);
        assertEquals(before, target.params[3]);

        target.primaryType = 1;
        attacker.params[12] = 0;
        target.params[13] = 0;
        before = target.params[3];
        target.takeAction(attacker, sword, 4);
        assertTrue("defence down: +30%", before - target.params[3] >= base * 95 / 100 * 13 / 10);
    }
}
