/*
 * Loads equipment names and property rows from the equip data stream into static tables that every
 * instance shares. Each Equipment object is a view over one table index. load must run before
 * fromIndex, because the constructor reads the name table at once. getCostLevel and getKind both
 * read through getProperty.
 */
package game;

import java.io.DataInputStream;

import data.DataParser;

public final class Equipment extends Element {

    private static DataParser parser;
    private static String[][][] names;
    private static short[][][] properties;
    public final int id;
    public final String name;
    public final String description;

    public static void load() {
        try {
            DataInputStream in = GameData.openStream("equip");
            parser = DataParser.parse(in);
            names = (String[][][]) parser.getEntry("equip_name").getValue();
            properties = (short[][][]) parser.getEntry("equip_property").getValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Equipment fromIndex(int index) {
        if (index < 0) {
            return null;
        }
        return new Equipment(index);
    }

    private Equipment(int id) {
        this.id = id;
        // names[id][0][0] holds the name and names[id][1][0] the description; fromIndex screens
        // out negative ids, but an id past the table throws here.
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
        // Only rows 0 to 10 are accepted and other rows give -1; subIndex is not range checked.
        if (index < 0 || index >= 11) {
            return -1;
        }
        return properties[id][index][subIndex];
    }

    public final byte getCostLevel() {
        return (byte) getProperty(5, 0);
    }

    public final int getKind() {
        return getProperty(9, 0);
    }

    public final int getIndex() {
        return id;
    }

}
