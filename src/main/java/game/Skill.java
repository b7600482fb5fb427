/*
 * Skill records built from static tables that loadTables reads once from the skill data stream: a
 * text table gives each index its name and description, a numeric table holds its property rows.
 * Each instance is keyed by its index into both tables and adds its own learned and active flags
 * and a proficiency counter capped at the shared maxExp. loadTables must run before any Skill is
 * constructed or asked for properties, since both tables start null.
 */
package game;

import data.DataParser;

import java.io.DataInputStream;

public final class Skill extends Element {
    /** 技能索引 */
    public int index;

    /** 技能名称 */
    public final String name;

    /** 技能描述 */
    public final String description;

    /** 是否已学习该技能 */
    private boolean learned;

    /** 是否作为主技能 */
    private boolean active = false;

    /** 技能熟练度 */
    private short exp = 0;

    /** 技能最大熟练度 */
    public static int maxExp = 20;

    /**
     * Kept after loading; the text and property tables are pulled out of it by entry name.
     */
    private static DataParser parser;

    /**
     * 保存数据表中定义的技能名称、描述
     * 
     * <pre>
     *     	names[][][]
     *     	第一层：技能索引
     *     	第二层：0为名称，1为描述
     * </pre>
     */
    private static String[][][] names;

    /**
     * Indexed by skill, then property number, then column; getProperty, getValues and getCostLevel
     * all read from it.
     */
    private static short[][][] properties;

    public Skill(int index) {
        // Name and description take the first string of this skill's text cells, so the tables
        // must be loaded and index must be in range.
        this.index = index;

        // 加载技能文字信息
        name = names[index][0][0];
        description = names[index][1][0];
    }

    public final boolean getLearned() {
        return learned;
    }

    public final void setLearned(boolean learned) {
        this.learned = learned;
    }

    public final boolean getActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    public final int getSkillIndex() {
        return index;
    }

    public final short getProperty(int i, int j) {

        // Property numbers 0..16 are read from the table and any other number gives -1; j is not
        // range-checked.
        if (i >= 0 && i < 17) {
            return properties[index][i][j];
        }

        return -1;
    }

    public static int getCount() {
        // -1 signals that loadTables has not filled the table.
        return properties == null ? -1 : properties.length;
    }

    /**
     * 返回该技能第4项属性的全部值
     * 
     * @param i
     *            未使用
     * @return 属性值数组
     */
    public final short[] getValues(int i) {
        // Returns the stored row itself, so writes into it change the shared table for every Skill
        // with this index.
        return properties[index][4];
    }

    public final byte getCostLevel() {
        // Column 0 of property 6, narrowed to byte.
        return (byte) getProperty(6, 0);
    }

    public final int getKind() {
        // Every skill reports kind 0.
        return 0;
    }

    public final int getIndex() {
        return index;
    }

    public static void loadTables() {
        try {
            DataInputStream dis = GameData.openStream("skill");

            parser = DataParser.parse(dis);

            names = (String[][][]) parser.getEntry("skill_name").getValue();

            properties = (short[][][]) parser.getEntry("skill_property").getValue();
        } catch (Exception e) {
            // A failed load is only printed, leaving any table not yet assigned null.
            e.printStackTrace();
        }
    }

    /**
     * 设置技能熟练度
     * 
     * @param exp
     */
    public final void setExp(short exp) {
        this.exp = exp;

        // Only the upper bound is enforced; a negative value is stored as given.
        if (this.exp >= maxExp) {
            this.exp = (short) maxExp;
        }

    }

    /**
     * 获取技能熟练度
     * 
     * @return 熟练度数值
     */
    public final short getExp() {
        return exp;
    }

    /**
     * 增加技能熟练度
     * 
     * @param exp
     *            增加值
     */
    public final void addExp(short exp) {
        // The sum is compared before it is narrowed to short, so a large gain caps at maxExp.
        if (this.exp + exp >= maxExp) {
            this.exp = (short) maxExp;
        } else {
            this.exp += exp;
        }

    }

}
