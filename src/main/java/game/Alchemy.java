/*
 * Represents one alchemy entry by its index into tables that loadAll reads from the "alchemy" data
 * stream. loadAll must run before any entry is built, because the constructor reads the name and
 * description from those static tables. Properties are stored per entry in slots, and getProperty
 * accepts slots 0 to 3.
 */
package game;

import data.DataParser;
import java.io.DataInputStream;

public final class Alchemy extends Element
{
    private int index;
    private final String name;
    private final String description;
    private static DataParser parser;
    private static String[][][] names;
    private static short[][][] properties;
    
    public Alchemy(final int index) {
        this.index = index;
        this.name = Alchemy.names[index][0][0];
        this.description = Alchemy.names[index][1][0];
    }
    
    /**
     * Errors are printed and the tables keep their previous values, which are null before the
     * first successful load.
     */
    public static void loadAll() {
        try {
            final DataInputStream stream = GameData.openStream("alchemy");
            Alchemy.parser = DataParser.parse(stream);
            Alchemy.names = (String[][][])Alchemy.parser.getEntry("alchemy_name").getValue();
            Alchemy.properties = (short[][][])Alchemy.parser.getEntry("alchemy_property").getValue();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final String getDescription() {
        return this.description;
    }
    
    public final int getIndex() {
        return this.index;
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final int getKind() {
        return 0;
    }
    
    public final short[] getProperties(final int slot) {
        return Alchemy.properties[this.index][slot];
    }
    
    /**
     * A slot outside 0 to 3 returns -1. The field index is not range-checked.
     */
    public final short getProperty(final int slot, final int field) {
        if (slot >= 0 && slot < 4) {
            return Alchemy.properties[this.index][slot][field];
        }
        return -1;
    }
    
    public final byte getCostLevel() {
        return 0;
    }
}
