package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class DataParserTest {

    private static DataParser parse(String text) throws IOException {
        return DataParser.parse(new DataInputStream(new ByteArrayInputStream(text.getBytes("UTF-8"))));
    }

    private static String failure(String text, String table) {
        try {
            parse(text).getEntry(table);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no failure for " + text);
        return null;
    }

    @Test
    public void tablesKeepTheirTypesRowsCellsAndValues() throws IOException {
        DataParser parser = parse("# comment\n@names string\n剑|一把剑\r\n\n@stats short\n1,2|-3||7\n@big int\n70000\n");
        String[][][] names = (String[][][]) parser.getEntry("names").getValue();
        assertEquals("一把剑", names[0][1][0]);
        short[][][] stats = (short[][][]) parser.getEntry("stats").getValue();
        assertArrayEquals(new short[] {1, 2}, stats[0][0]);
        assertEquals(0, stats[0][2].length);
        assertEquals(7, stats[0][3][0]);
        assertEquals(70000, ((int[][][]) parser.getEntry("big").getValue())[0][0][0]);
    }

    @Test
    public void malformedFilesAndUnknownTablesNameTheFault() {
        assertTrue(failure("@t short\n1|x\n", "t").contains("table t row 0 cell 1"));
        assertTrue(failure("@t short\n70000\n", "t").contains("out of short range"));
        assertTrue(failure("@t float\n1\n", "t").contains("bad table header"));
        assertTrue(failure("1|2\n", "t").contains("line 1"));
        assertTrue(failure("@t int\n1\n", "skill_name").contains("skill_name"));
    }
}
