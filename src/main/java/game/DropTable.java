/*
 * Reads the dropGoods data stream into a static three-level short table; the static getGoodsIds
 * returns the goods id list in row 0 of one drop entry. load must run first, and the instance
 * accessors return fixed constants without touching the table.
 */
package game;

import java.io.DataInputStream;

import data.DataParser;

public final class DropTable extends Element {

    private static DataParser parser;
    private static short[][][] dropProperties;

    public static void load() {
        try {
            DataInputStream in = GameData.openStream("dropGoods");
            parser = DataParser.parse(in);
            dropProperties = (short[][][]) parser.getEntry("dropGoods_property").getValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final short getProperty(int index, int subIndex) {
        return -1;
    }

    /**
     * @return 掉落物品的 ID 列表
     */
    public static short[] getGoodsIds(int index) {
        // A negative index gives null, while an index at or past the table size throws
        // ArrayIndexOutOfBoundsException.
        if (index < 0) {
            return null;
        }
        return dropProperties[index][0];
    }

    public final byte getCostLevel() {
        return 0;
    }

    public final String getName() {
        return "";
    }

    public final String getDescription() {
        return "";
    }

    public final int getKind() {
        return 0;
    }

    public final int getIndex() {
        return 0;
    }

}
