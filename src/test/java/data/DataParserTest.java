/*
 * Parses a small text table through DataParser and checks how each table's declared type shapes
 * its values.
 */
package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class DataParserTest {

    private static DataParser parse(String text) throws IOException {
        return DataParser.parse(new DataInputStream(new ByteArrayInputStream(text.getBytes("UTF-8"))));
    }

    @Test
    public void tablesKeepTheirTypesRowsCellsAndValues() throws IOException {
        // '|' splits cells and ',' splits the values in a cell, so '1,2|-3||7' gives {1,2}, {-3},
        // an empty cell and {7}. 70000 is beyond a short, so it needs the int table; the '#' line,
        // the CRLF and the blank line sit among the rows the asserts read.
        DataParser parser = parse("# comment\n@names string\n剑|一把剑\r\n\n@stats short\n1,2|-3||7\n@big int\n70000\n");
        String[][][] names = (String[][][]) parser.getEntry("names").getValue();
        assertEquals("一把剑", names[0][1][0]);
        short[][][] stats = (short[][][]) parser.getEntry("stats").getValue();
        assertArrayEquals(new short[] {1, 2}, stats[0][0]);
        assertEquals(0, stats[0][2].length);
        assertEquals(7, stats[0][3][0]);
        assertEquals(70000, ((int[][][]) parser.getEntry("big").getValue())[0][0][0]);
    }
}
