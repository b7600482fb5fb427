/*
 * Loads goods names and property rows from the goods data stream into static tables, and creates
 * Goods objects over one table index. PlayerData keeps these objects as inventory stacks and uses
 * their level field as the count. load must run before create, because the constructor reads the
 * name table.
 */
package game;

import java.io.DataInputStream;

import data.DataParser;

public final class Goods extends Element {

    private static DataParser parser;
    private static String[][][] names;
    private static short[][][] properties;
    public final int id;
    public final String name;
    public final String description;

    public static void load() {
        try {
            DataInputStream in = GameData.openStream("goods");
            parser = DataParser.parse(in);
            names = (String[][][]) parser.getEntry("goods_name").getValue();
            properties = (short[][][]) parser.getEntry("goods_property").getValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Goods create(int index) {
        // Negative indexes give null; getShopItems skips negative ids before it calls here.
        if (index < 0) {
            return null;
        }
        return new Goods(index);
    }

    private Goods(int id) {
        this.id = id;
        this.name = names[id][0][0];
        this.description = names[id][1][0];
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    public final short getProperty(int index, int subIndex) {
        // Rows 0 to 12 are valid and anything else yields -1. getCostLevel reads row 6 and getKind
        // reads row 9, both at column 0.
        if (index < 0 || index >= 13) {
            return -1;
        }
        return properties[id][index][subIndex];
    }

    public final short[] getExtraRow(int rowIndex) {
        return properties[id][4];
    }

    public final byte getCostLevel() {
        return (byte) getProperty(6, 0);
    }

    public final int getKind() {
        return getProperty(9, 0);
    }

    public final int getIndex() {
        return id;
    }

}
