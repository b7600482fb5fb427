/*
 * Checks the static party state in PlayerData after Game.load: the starting roles and their stats,
 * inventory stacking and filters, hero equipment, levels, branches, skills and goods, and a save
 * and restore round trip. All tests share the same PlayerData, so each test that reads inventory
 * first empties it with clearInventory. The stat checks spell out how each value is summed from
 * level rows and equipment.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayerDataTest {

    @BeforeClass
    public static void load() {
        Game.load();
    }

    /**
     * Removes each entry by its level, which acts as the stack count (two adds of goods 0 give
     * level 2).
     */
    private static void clearInventory() {
        for (Goods goods : PlayerData.getGoodsArray()) {
            PlayerData.removeGoods(goods.id, goods.level);
        }
        for (Equipment equipment : PlayerData.getEquipmentArray()) {
            PlayerData.removeEquipment(equipment.id, equipment.level);
        }
    }

    /**
     * Joins indices with spaces and marks equipment with 'e', for example "3e" or "1 2 7 11".
     */
    private static String ids(Element[] items) {
        StringBuilder s = new StringBuilder();
        for (Element item : items) {
            s.append(item.getIndex()).append(item instanceof Equipment ? "e " : " ");
        }
        return s.toString().trim();
    }

    @Test
    public void newGamePartyIsBuiltFromTheRoleTable() {
        assertEquals(3, PlayerData.getActiveRoles().length);
        Hero hero = PlayerData.getRole(0);
        // params[8] is the level that levelUpTo sets, so the first hero starts at level 1.
        assertEquals(1, hero.params[8]);
        assertEquals(0, hero.getWeapon().getIndex());
        assertEquals("1 2 7 11", ids(hero.getSkills()));
        assertEquals(0, hero.getEquipment((short) 0).id);
        assertEquals(5, hero.getEquipment((short) 2).id);
        // level 1 row: attack 24, defence 10, HP 140; weapon attack 4 counts five times, armour HP 20
        assertEquals(24 + 4 * 5, hero.getAttack());
        // Defence 10 plus armour defence 2 counted five times gives 20.
        assertEquals(10 + 2 * 5, hero.getDefense());
        // HP 140 plus 20 from the armour gives 160, and params[3] starts equal to it.
        assertEquals(160, hero.params[2]);
        assertEquals(hero.params[2], hero.params[3]);
        // MP: the level 1 rows' 23, 56 and 34, with 木杖 +20 and 护身符 +10 on role 1
        assertEquals(23, hero.params[4]);
        // 56 + 20 + 10 = 86 for role 1.
        assertEquals(56 + 20 + 10, PlayerData.getRole(1).params[4]);
        assertEquals(34, PlayerData.getRole(2).params[4]);
        assertEquals(hero.params[4], hero.params[5]);

        PlayerActor actor = (PlayerActor) Game.actor(1);
        // Unequipping actor 1 empties slot 0. Equipping it again brings back the same Hero object,
        // so its stats survive.
        PlayerData.unequipRole(actor);
        assertNull(PlayerData.getRole(0));
        assertEquals(2, PlayerData.getActiveRoles().length);
        PlayerData.equipRole(actor);
        assertSame(hero, PlayerData.getRole(0));

        hero.params[3] = 1;
        hero.params[5] = 0;
        // With (true, false), params[3] is refilled to params[2] while params[5] stays 0.
        PlayerData.syncRoleStats(true, false);
        assertEquals(hero.params[2], hero.params[3]);
        assertEquals(0, hero.params[5]);
    }

    @Test
    public void inventoryStacksClampsAndFilters() {
        clearInventory();
        // Gold stops at 0 and does not go negative.
        PlayerData.addGold(-1000000);
        assertEquals(0, PlayerData.getGold());
        PlayerData.addGold(150);
        assertEquals(150, PlayerData.getGold());

        PlayerData.addGoods(Goods.create(0));
        // A second goods 0 stacks into the first entry as level 2, while goods 5 gets its own
        // entry.
        PlayerData.addGoods(Goods.create(0));
        PlayerData.addGoods(Goods.create(5));
        assertEquals(2, PlayerData.getGoodsArray().length);
        assertEquals(2, PlayerData.getGoodsArray()[0].level);
        // findGoodsByKind(1) yields goods 5. findOtherGoods returns the goods not of the given
        // kind: 0 for kind 1, and 5 for kind 0.
        assertEquals("5", ids(PlayerData.findGoodsByKind((short) 1)));
        assertEquals("0", ids(PlayerData.findOtherGoods((short) 1)));
        assertEquals("5", ids(PlayerData.findOtherGoods((short) 0)));
        PlayerData.removeGoods(0, 1);
        assertEquals(1, PlayerData.getGoodsArray()[0].level);
        // Removing the last unit drops the entry, leaving only goods 5.
        PlayerData.removeGoods(0, 1);
        assertEquals("5", ids(PlayerData.getGoodsArray()));

        PlayerData.addEquipment(Equipment.fromIndex(3));
        PlayerData.addEquipment(Equipment.fromIndex(3));
        assertEquals(2, PlayerData.getEquipmentArray()[0].level);
        assertEquals("3e", ids(PlayerData.findEquipmentByType((byte) 1)));
        // Equipment stacks the same way, and removing the full level of 2 empties the list.
        PlayerData.removeEquipment(3, 2);
        assertEquals(0, PlayerData.getEquipmentArray().length);

        int known = PlayerData.getSkillsArray().length;
        PlayerData.addSkill(new Alchemy(1));
        PlayerData.addSkill(new Alchemy(1));
        // The second identical Alchemy is not added again, so the list grows by one.
        assertEquals(known + 1, PlayerData.getSkillsArray().length);
        // a formula's cells: materials, amounts, product, price
        assertEquals(50, new Alchemy(0).getProperties(3)[0]);
    }

    @Test
    public void heroGrowsByEquipmentLevelsBranchesAndGoods() {
        clearInventory();
        Hero hero = PlayerData.getRole(1);
        int defence = hero.getDefense();
        // Armour 4 adds 4 * 5 defence. Equipping 3 in its place gives 2 * 5 instead and puts 4
        // back in the inventory.
        hero.equip(Equipment.fromIndex(4));
        assertEquals(defence + 4 * 5, hero.getDefense());
        hero.equip(Equipment.fromIndex(3));
        assertEquals(defence + 2 * 5, hero.getDefense());
        assertEquals("4e", ids(PlayerData.getEquipmentArray()));

        // Asking for level 61 leaves the level at 1.
        hero.levelUpTo(61);
        assertEquals(1, hero.params[8]);
        hero.params[10] = 299;
        // computeLevel maps params[10] to a level: 299 gives 2 and 300 gives 3.
        assertEquals(2, hero.computeLevel());
        hero.params[10] = 300;
        assertEquals(3, hero.computeLevel());
        hero.levelUpTo(hero.computeLevel());
        assertEquals(3, hero.params[8]);
        // At level 3 the expected maximum HP is 90 + 14 * 3 + 30 = 162, and the level-up refills
        // params[3] to it.
        assertEquals(90 + 14 * 3 + 30, hero.params[2]);
        assertEquals(hero.params[2], hero.params[3]);

        hero.setBranch((short) 3);
        // On branch 3, 19 points leave branch level 0. The 20th reaches level 1 and teaches skill
        // 9, which starts active.
        hero.addBranchExp((short) 19, true);
        assertEquals(0, hero.getBranchLevel(3, true));
        hero.addBranchExp((short) 1, true);
        assertEquals(1, hero.getBranchLevel(3, true));
        assertEquals("9", ids(hero.getSkillsOfType((byte) 3)));
        assertTrue(hero.getSkillsOfType((byte) 3)[0].getActive());
        // Static, so it lists every skill of type 2, not only this hero's.
        assertEquals("4 5 6 13", ids(Hero.getAllSkillsOfType((byte) 2)));
        Skill learnt = hero.getSkillsOfType((byte) 3)[0];
        learnt.addExp((short) 1);
        assertEquals(1, learnt.getExp());
        // 1 + 32767 would pass Short.MAX_VALUE, yet the result is still Skill.maxExp.
        learnt.addExp((short) 32767);
        assertEquals(Skill.maxExp, learnt.getExp());
        // Resetting branches also removes the skills the hero started with.
        hero.resetBranches();
        assertEquals(0, hero.getSkills().length);
        assertEquals(0, hero.getSkillsOfType((byte) 3).length);

        hero.params[3] = 10;
        hero.applyGoods(Goods.create(0));
        // Goods 0 restores 50 HP (10 to 60), and goods 1 restores half of params[2].
        assertEquals(60, hero.params[3]);
        hero.applyGoods(Goods.create(1));
        assertEquals(60 + hero.params[2] / 2, hero.params[3]);
        PlayerData.addGoods(Goods.create(2));
        hero.params[5] = 0;
        // consumeGoods gives 30 MP and takes the one goods 2 out of the inventory, leaving it
        // empty.
        hero.consumeGoods(Goods.create(2));
        assertEquals(30, hero.params[5]);
        assertEquals(0, PlayerData.getGoodsArray().length);
    }

    @Test
    public void saveThenRestoreGivesTheSameGame() throws Exception {
        clearInventory();
        PlayerData.unequipRole((PlayerActor) Game.actor(4));
        PlayerData.addGoods(Goods.create(3));
        PlayerData.addEquipment(Equipment.fromIndex(6));
        PlayerData.addSkill(new Alchemy(0));
        Hero hero = PlayerData.getRole(0);
        hero.setBranch((short) 0);
        hero.addBranchExp((short) 5, true);
        hero.getSkills()[0].addExp((short) 3);
        // params and gold are copied before saving so the restored values can be compared with
        // them.
        int[] params = hero.params.clone();
        int gold = PlayerData.getGold();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PlayerData.save(new DataOutputStream(bytes));

        // reset clears the state first, so everything checked below comes from the saved bytes.
        PlayerData.reset();
        PlayerData.restore(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Hero back = PlayerData.getRole(0);
        assertArrayEquals(params, back.params);
        assertEquals("1 2 7 11", ids(back.getSkills()));
        assertEquals(3, back.getSkills()[0].getExp());
        assertEquals(5, back.getBranchValue(true));
        assertEquals(0, back.getEquipment((short) 0).id);
        // Role 2 was saved unequipped and stays empty until actor 4 is equipped again.
        assertNull(PlayerData.getRole(2));
        PlayerData.equipRole((PlayerActor) Game.actor(4));
        assertNotNull(PlayerData.getRole(2));
        assertEquals("3", ids(PlayerData.getGoodsArray()));
        assertEquals("6e", ids(PlayerData.getEquipmentArray()));
        assertEquals(1, PlayerData.getSkillsArray().length);
        assertEquals(gold, PlayerData.getGold());
    }
}
