/*
 * Keeps the player's party and inventory as static state shared by the whole game: three active
 * and three reserve hero slots indexed by role id, gold, stacks of goods and equipment, and a list
 * of learned Alchemy entries. loadData fills the role and shop tables that equipRole,
 * getLevelUpValue, getShopItems and getSkillShop read, so it must run first. Goods and equipment
 * stacks keep one object per id and use its level field as the count. save and restore handle the
 * same field sequence, so a saved stream replays into the same state.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import data.DataParser;

public final class PlayerData {

    /**
     * Indexed by role id (the actor's attrs[16]), so only role ids 0 to 2 fit. Through equipRole
     * and unequipRole, a role sits in at most one of this array and reserveSlots.
     */
    private static Hero[] activeSlots = new Hero[3]; // 活动角色队列
    private static Hero[] reserveSlots = new Hero[3]; // 待机角色队列
    private static int gold = 200;
    /**
     * Sum of the positive amounts passed to addGold; spending never lowers it.
     */
    private static int goldEarned = 0;
    private static Vector goods = new Vector();
    private static Vector equipment = new Vector();
    /**
     * Per role id: row 5 column 0 holds the weapon skill id, row 6 the skill ids, row 7 column 0
     * the value passed to levelUpTo, and row 8 the equipment ids, as equipRole reads them.
     */
    private static int[][][] roleProperties;
    /**
     * One table per role id, read as [role][levelIdx][attr][0] by getLevelUpValue.
     */
    private static int[][][][] levelUpTables;
    /**
     * Per shop id: row 0 lists goods ids and row 1 lists equipment ids; getShopItems skips
     * negative entries.
     */
    private static short[][][] shopData;
    /**
     * Indexed by shop id minus 10; row 0 of each entry lists skill ids.
     */
    private static short[][][] skillShopData;
    private static Vector skills = new Vector();

    private PlayerData() {
    }

    /**
     * 还原数据到初始状态
     */
    public static void reset() {
        // Clears both inventories and empties the active slots; reserve slots and learned skills
        // are left as they are.
        goods.removeAllElements();
        equipment.removeAllElements();
        for (int i = 0; i < activeSlots.length; i++) {
            activeSlots[i] = null;
        }
        gold = 500;
    }

    /**
     * 装备角色
     */
    public static void equipRole(PlayerActor role) {
        int roleId;

        if (role == null) {
            return;
        }
        // attrs[16] picks the slot, so it must be 0 to 2 or the array access throws.
        roleId = role.attrs[16];
        // An already active role is left untouched, and a reserved one returns with all its state
        // kept. Only a role in neither array gets a fresh Hero.
        if (activeSlots[roleId] != null) {
            return;
        }
        if (reserveSlots[roleId] != null) {
            activeSlots[roleId] = reserveSlots[roleId];
            reserveSlots[roleId] = null;
            return;
        }
        Hero activeRole = new Hero();
        activeRole.attrs = new short[16];
        activeRole.params = new int[20];
        // params[9] receives the role id before levelUpTo is given the row 7 value.
        activeRole.params[9] = roleId;
        activeRole.levelUpTo(roleProperties[roleId][7][0]);
        // When params[8] is 1 after levelUpTo, params[10] is seeded from levelIdx 0 of this role's
        // level-up table, column 5.
        if (activeRole.params[8] == 1) {
            activeRole.params[10] = getLevelUpValue(activeRole.params[9], activeRole.params[8] - 1, 5);
        }
        activeRole.setWeapon(new Skill(roleProperties[roleId][5][0]));
        // A null entry is added first. The listed skills follow in table order, and negative ids
        // are skipped.
        activeRole.addSkill((Skill) null);
        for (int i = 0; i < roleProperties[roleId][6].length; i++) {
            if (roleProperties[roleId][6][i] >= 0) {
                activeRole.addSkill(new Skill(roleProperties[roleId][6][i]));
            }
        }
        for (int i = 0; i < roleProperties[roleId][8].length; i++) {
            int equipIndex = roleProperties[roleId][8][i];
            // Negative equip ids give null, which equip receives as is.
            activeRole.equip(Equipment.fromIndex(equipIndex));
        }
        // Copies params[2] into params[3] and params[4] into params[5], the same copy
        // syncRoleStats makes with both flags true. It runs after levelUpTo and every equip call.
        activeRole.params[3] = activeRole.params[2];
        activeRole.params[5] = activeRole.params[4];
        activeSlots[roleId] = activeRole;
    }

    /**
     * 卸下角色--> 待机队列
     */
    public static void unequipRole(PlayerActor playerActor) {
        if (playerActor == null) {
            return;
        }
        int idx = playerActor.attrs[16];
        if (activeSlots[idx] == null) {
            return;
        }
        // The same Hero object is moved, so a later equipRole restores its level, skills and
        // equipment unchanged.
        reserveSlots[idx] = activeSlots[idx];
        activeSlots[idx] = null;
    }

    public static int getLevelUpValue(int role, int levelIdx, int attr) {
        // levelIdx is zero-based, and equipRole passes params[8] - 1. None of the three indexes is
        // range checked.
        return levelUpTables[role][levelIdx][attr][0];
    }

    /**
     * 获取激活队列中的对应索引的角色
     */
    public static Hero getRole(int idx) {
        if (idx >= 0 && idx < activeSlots.length) {
            return activeSlots[idx];
        }
        return null;
    }

    /**
     * 获取激活队列中的所有角色
     */
    public static Hero[] getActiveRoles() {
        // Collects the non-null slots in slot order: slots {A, null, C} give [A, C]. With no
        // active hero the result is an empty array, never null.
        Vector roleVector = new Vector();
        for (int i = 0; i < activeSlots.length; i++) {
            Hero role;
            if ((role = activeSlots[i]) != null) {
                roleVector.addElement(role);
            }
        }
        Hero[] roleArray = new Hero[roleVector.size()];
        int j = 0;
        Enumeration roles = roleVector.elements();
        while (roles.hasMoreElements()) {
            roleArray[j] = (Hero) roles.nextElement();
            j++;
        }
        return roleArray;
    }

    public static void syncRoleStats(boolean syncHp, boolean syncMp) {
        Hero role = null;
        // Only active heroes are updated; reserve heroes keep their values.
        for (int i = 0; i < activeSlots.length; i++) {
            if ((role = activeSlots[i]) != null) {
                if (syncHp) {
                    role.params[3] = role.params[2];
                }
                if (syncMp) {
                    role.params[5] = role.params[4];
                }
            }
        }
    }

    public static int getGold() {
        return gold;
    }

    public static void addGold(int amount) {
        // Only positive amounts add to goldEarned. The balance is then floored at 0, so gold 30
        // with addGold(-50) ends at 0 and goldEarned is unchanged.
        gold += amount;
        if (amount > 0) {
            goldEarned += amount;
        }
        if (gold < 0) {
            gold = 0;
        }
    }

    public static void addGoods(Goods item) {
        boolean exists = false;
        if (item == null) {
            return;
        }
        Enumeration e = goods.elements();
        while (e.hasMoreElements()) {
            Goods poolItem = (Goods) e.nextElement();
            // Stacks match by id. A duplicate raises the stored object's level by one and the
            // passed item is dropped, so the passed item's own level is ignored.
            if (poolItem.id == item.id) {
                poolItem.level++;
                exists = true;
                break;
            }
        }
        if (!exists) {
            goods.addElement(item);
        }
    }

    /**
     * index is a goods id, not a position. Only the first entry with that id changes: level 5
     * minus 2 leaves 3, while level 3 minus 5 removes the stack.
     */
    public static void removeGoods(int index, int amount) {
        Enumeration e = goods.elements();
        while (e.hasMoreElements()) {
            Goods poolItem = (Goods) e.nextElement();
            if (poolItem.id != index) {
                continue;
            }
            if (poolItem.level > amount) {
                poolItem.level -= amount;
                break;
            }
            poolItem.level -= amount;
            // Breaking right after removeElement keeps the enumeration from continuing over the
            // changed Vector.
            goods.removeElement(poolItem);
            break;
        }

    }

    public static Goods[] getGoodsArray() {
        Goods[] goodsArray = new Goods[goods.size()];
        for (int i = 0; i < goodsArray.length; i++) {
            goodsArray[i] = (Goods) goods.elementAt(i);
        }
        return goodsArray;
    }

    public static Goods[] findGoodsByKind(short kind) {
        Vector goodsVector = new Vector();
        Enumeration goodsEnum = goods.elements();
        while (goodsEnum.hasMoreElements()) {
            Goods goodsItem = (Goods) goodsEnum.nextElement();
            // Kind here is property row 8, column 0; findOtherGoods returns the complement for the
            // same value.
            if (goodsItem.getProperty(8, 0) == kind) {
                goodsVector.addElement(goodsItem);
            }
        }
        Goods[] result = new Goods[goodsVector.size()];
        int k = 0;
        Enumeration resultEnum = goodsVector.elements();
        while (resultEnum.hasMoreElements()) {
            result[k] = (Goods) resultEnum.nextElement();
            k++;
        }
        return result;
    }

    public static Goods[] findOtherGoods(short exceptKind) {
        Vector goodsVector = new Vector();
        Enumeration goodsEnum = goods.elements();
        while (goodsEnum.hasMoreElements()) {
            Goods goodsItem = (Goods) goodsEnum.nextElement();
            if (goodsItem.getProperty(8, 0) != exceptKind) {
                goodsVector.addElement(goodsItem);
            }
        }
        Goods[] result = new Goods[goodsVector.size()];
        int k = 0;
        Enumeration resultEnum = goodsVector.elements();
        while (resultEnum.hasMoreElements()) {
            result[k] = (Goods) resultEnum.nextElement();
            k++;
        }
        return result;
    }

    public static void addEquipment(Equipment equip) {
        if (equip == null) {
            return;
        }
        boolean found = false;
        Enumeration e = equipment.elements();
        while (e.hasMoreElements()) {
            Equipment invEquip = (Equipment) e.nextElement();
            if (invEquip.id == equip.id) {
                invEquip.level++;
                found = true;
                break;
            }
        }
        if (!found) {
            equipment.addElement(equip);
        }
    }

    public static void removeEquipment(int index, int amount) {
        Enumeration e = equipment.elements();
        while (e.hasMoreElements()) {
            Equipment invEquip = (Equipment) e.nextElement();
            if (invEquip.id != index) {
                continue;
            }
            // Here a shortfall carries over. Level 2 with amount 5 removes this entry, leaves
            // amount 3, and scanning continues for further entries with the same id.
            if (invEquip.level <= amount) {
                amount -= invEquip.level;
                equipment.removeElement(invEquip);
            } else {
                invEquip.level -= amount;
                amount = 0;
            }
            if (amount <= 0) {
                break;
            }
        }
    }

    public static Equipment[] getEquipmentArray() {
        Equipment[] equipArray = new Equipment[equipment.size()];
        for (int i = 0; i < equipArray.length; i++) {
            equipArray[i] = (Equipment) equipment.elementAt(i);
        }
        return equipArray;
    }

    public static Equipment[] findEquipmentByType(byte kind) {
        Vector result = new Vector();
        Enumeration e = equipment.elements();
        while (e.hasMoreElements()) {
            Equipment equip = (Equipment) e.nextElement();
            // Type is equipment property row 7, column 0.
            if (equip.getProperty(7, 0) == kind) {
                result.addElement(equip);
            }
        }
        Equipment[] equipArray = new Equipment[result.size()];
        int k = 0;
        e = result.elements();
        while (e.hasMoreElements()) {
            equipArray[k] = (Equipment) e.nextElement();
            k++;
        }
        return equipArray;
    }

    public static void loadData() {
        try {
            DataInputStream in = GameData.openStream("role");
            DataParser roleParser = DataParser.parse(in);
            // The role_name entry is looked up, but its value is not kept; shop_name below is
            // handled the same way.
            roleParser.getEntry("role_name");
            roleProperties = (int[][][]) roleParser.getEntry("role_property").getValue();
            levelUpTables = new int[3][][][];
            levelUpTables[0] = (int[][][]) roleParser.getEntry("role_levelup_0").getValue();
            levelUpTables[1] = (int[][][]) roleParser.getEntry("role_levelup_1").getValue();
            levelUpTables[2] = (int[][][]) roleParser.getEntry("role_levelup_2").getValue();
            in.close();
            DataInputStream shopStream = GameData.openStream("shop");
            DataParser parser = DataParser.parse(shopStream);
            shopData = (short[][][]) parser.getEntry("shop_data").getValue();
            parser.getEntry("shop_name");
            skillShopData = (short[][][]) parser.getEntry("skillshop_data").getValue();
            System.out.println();
        } catch (Exception ex) {
            // A failure is only printed, so every table after the failing step stays null and
            // later lookups throw NullPointerException.
            ex.printStackTrace();
        }
    }

    public static Skill[] getSkillShop(byte shopId) {
        Vector skillVector = new Vector();
        // Skill shops use ids from 10 up, so shopId 12 reads skillShopData row 2. Every id in the
        // row becomes a Skill.
        short[] skillIds = skillShopData[shopId - 10][0];
        for (int i = 0; i < skillIds.length; i++) {
            skillVector.addElement(new Skill(skillIds[i]));
        }
        Skill[] result = new Skill[skillVector.size()];
        int k = 0;
        Enumeration e = skillVector.elements();
        while (e.hasMoreElements()) {
            result[k] = (Skill) e.nextElement();
            k++;
        }
        return result;
    }

    public static Element[] getShopItems(byte shopId) {
        Vector itemVector = new Vector();
        // Goods come first, then equipment, each in table order. Goods ids {3, -1} and equipment
        // ids {7} give [Goods 3, Equipment 7].
        short[] goodsIds = shopData[shopId][0];
        short[] equipIds = shopData[shopId][1];
        for (int i = 0; i < goodsIds.length; i++) {
            if (goodsIds[i] >= 0) {
                itemVector.addElement(Goods.create(goodsIds[i]));
            }
        }
        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] >= 0) {
                itemVector.addElement(Equipment.fromIndex(equipIds[i]));
            }
        }
        Element[] result = new Element[itemVector.size()];
        int i = 0;
        Enumeration e = itemVector.elements();
        while (e.hasMoreElements()) {
            result[i] = (Element) e.nextElement();
            i++;
        }
        return result;
    }

    public static void addSkill(Alchemy skill) {
        if (skill == null) {
            return;
        }
        boolean found = false;
        Enumeration e = skills.elements();
        while (e.hasMoreElements()) {
            Alchemy invSkill = (Alchemy) e.nextElement();
            // Learned entries are unique by getIndex. Adding a known one changes nothing, because
            // no count is kept.
            if (invSkill.getIndex() == skill.getIndex()) {
                found = true;
                break;
            }
        }
        if (!found) {
            skills.addElement(skill);
        }
    }

    public static Alchemy[] getSkillsArray() {
        Alchemy[] skillArray = new Alchemy[skills.size()];
        for (int i = 0; i < skillArray.length; i++) {
            skillArray[i] = (Alchemy) skills.elementAt(i);
        }
        return skillArray;
    }

    /**
     * The stream layout is: a presence boolean for each of the 3 active and then 3 reserve slots,
     * followed by the hero's own state when true. Next come an int count and (short id, short
     * level) pairs, first for goods and then for equipment. Then an int count and short indexes
     * for skills, and last the gold int.
     */
    public static void save(DataOutputStream out) throws IOException {
        for (int i = 0; i < activeSlots.length; i++) {
            Hero role;
            if ((role = activeSlots[i]) != null) {
                out.writeBoolean(true);
                role.saveState(out);
            } else {
                out.writeBoolean(false);
            }
        }
        for (int i = 0; i < reserveSlots.length; i++) {
            Hero role;
            if ((role = reserveSlots[i]) != null) {
                out.writeBoolean(true);
                role.saveState(out);
            } else {
                out.writeBoolean(false);
            }
        }

        out.writeInt(goods.size());
        Enumeration e = goods.elements();
        while (e.hasMoreElements()) {
            Goods item = (Goods) e.nextElement();
            // writeShort keeps only the low 16 bits of the id and the level.
            out.writeShort(item.id);
            out.writeShort(item.level);
        }

        out.writeInt(equipment.size());
        Enumeration el = equipment.elements();
        while (el.hasMoreElements()) {
            Equipment item = (Equipment) el.nextElement();
            out.writeShort(item.id);
            out.writeShort(item.level);
        }

        out.writeInt(skills.size());
        Enumeration skillElements = skills.elements();
        while (skillElements.hasMoreElements()) {
            Alchemy skill = (Alchemy) skillElements.nextElement();
            out.writeShort(skill.getIndex());
        }

        out.writeInt(gold);
    }

    public static void restore(DataInputStream in) throws IOException {
        int i;
        // Reads in exactly the order save writes. Any difference in slot counts or field order
        // shifts every later value.
        for (i = 0; i < activeSlots.length; i++) {
            if (in.readBoolean()) {
                Hero role = new Hero();
                role.loadState(in);
                activeSlots[i] = role;
            } else {
                activeSlots[i] = null;
            }
        }

        for (i = 0; i < reserveSlots.length; i++) {
            if (in.readBoolean()) {
                Hero role = new Hero();
                role.loadState(in);
                reserveSlots[i] = role;
            } else {
                reserveSlots[i] = null;
            }
        }

        // Each list is cleared before reading, so restore replaces its contents instead of
        // merging. Goods.load and Equipment.load must already have run, because create and
        // fromIndex read their name tables.
        goods.removeAllElements();
        int goodsCount = in.readInt();
        for (i = 0; i < goodsCount; i++) {
            short id = in.readShort();
            short level = in.readShort();
            Goods item = Goods.create(id);
            item.level = level;
            goods.addElement(item);
        }

        equipment.removeAllElements();
        int equipCount = in.readInt();
        for (i = 0; i < equipCount; i++) {
            short id = in.readShort();
            short level = in.readShort();
            Equipment item = Equipment.fromIndex(id);
            item.level = level;
            equipment.addElement(item);
        }

        skills.removeAllElements();
        int skillCount = in.readInt();
        for (i = 0; i < skillCount; i++) {
            short id = in.readShort();
            Alchemy skill = new Alchemy(id);
            skills.addElement(skill);
        }

        gold = in.readInt();
    }

}
