/*
 * Loads forging recipe names and property rows from the forging data stream into static tables,
 * and wraps one recipe index per instance. load must run before the constructor, which reads the
 * name table immediately and accepts any id without a range check.
 */
package game;

import java.io.DataInputStream;

import data.DataParser;

public final class ForgeRecipe extends Element {

    private int id;
    private String name;
    private String description;
    private static DataParser parser;
    private static String[][][] names;
    private static short[][][] properties;

    public ForgeRecipe(int id) {
        this.id = id;
        name = names[id][0][0];
        description = names[id][1][0];
    }

    public static void load() {
        try {
            DataInputStream in = GameData.openStream("forging");
            parser = DataParser.parse(in);
            names = (String[][][]) parser.getEntry("forging_name").getValue();
            properties = (short[][][]) parser.getEntry("forging_property").getValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final String getDescription() {
        return description;
    }

    public final int getIndex() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final int getKind() {
        return 0;
    }

    public final short getProperty(int index, int subIndex) {
        // A recipe has only rows 0 to 3; any other row gives -1.
        if (index < 0 || index >= 4) {
            return -1;
        }
        return properties[id][index][subIndex];
    }

    public final short[] getPropertyRow(int rowIndex) {
        if (rowIndex < 0 || rowIndex >= 4) {
            return null;
        }
        // The returned array is the shared table row itself, not a copy, so writing into it
        // changes that row for every ForgeRecipe with this id.
        return properties[id][rowIndex];
    }

    public final byte getCostLevel() {
        return 0;
    }

}
