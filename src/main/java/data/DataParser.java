/*
 * Parses one UTF-8 stream into named tables that getEntry returns afterwards. parse cuts the text
 * into lines and gathers row lines under the most recent header. Each time a new header or the end
 * of input arrives, toTable turns the gathered rows into arrays of the header's type. split does
 * every cut, for lines, cells, values and header words.
 */
package data;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the game's table files: UTF-8 text, one table after another. A table starts with a header
 * line "@name type" (type string, short or int); each following line is a row, its cells split by
 * '|' and the values in a cell by ','. Blank lines and lines starting with '#' are skipped.
 */
public final class DataParser {

    /**
     * Table name to Entry; a later table with the same name replaces the earlier one.
     */
    private final Hashtable entries = new Hashtable();

    /** One table: String[][][], short[][][] or int[][][] by row, cell and value. */
    public static final class Entry {
        private final Object value;

        Entry(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    private DataParser() {
    }

    /** The rest of the stream, however many reads it takes. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    public static DataParser parse(DataInputStream in) throws IOException {
        DataParser parser = new DataParser();
        String[] lines = split(new String(readAll(in), "UTF-8"), '\n');
        String name = null;
        String type = null;
        Vector rows = new Vector();
        // Runs one step past the last line and feeds a synthetic "@", so the final table is stored
        // like any other.
        for (int i = 0; i <= lines.length; i++) {
            String line = i < lines.length ? lines[i].trim() : "@";
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (line.charAt(0) != '@') {
                // Rows before the first header are gathered but then dropped, because name is
                // still null there.
                rows.addElement(split(line, '|'));
                continue;
            }
            if (name != null) {
                // A header with no rows under it stores zero-length arrays.
                parser.entries.put(name, new Entry(toTable(type, rows)));
            }
            // toTable has already copied the rows into arrays, so the Vector can be reused for the
            // next table.
            rows.removeAllElements();
            if (i == lines.length) {
                break;
            }
            // Empty parts are dropped, so "@items  short" gives name items and type short; a
            // header needs both words or header[1] is out of range.
            String[] header = split(line.substring(1).trim(), ' ');
            name = header[0];
            type = header[1];
        }
        return parser;
    }

    public Entry getEntry(String name) {
        return (Entry) entries.get(name);
    }

    /**
     * All three arrays are built for every row, and the one named by type is returned; any type
     * but string or short gives ints.
     */
    private static Object toTable(String type, Vector rows) {
        int count = rows.size();
        String[][][] strings = new String[count][][];
        short[][][] shorts = new short[count][][];
        int[][][] ints = new int[count][][];
        for (int r = 0; r < count; r++) {
            String[] cells = (String[]) rows.elementAt(r);
            strings[r] = new String[cells.length][];
            shorts[r] = new short[cells.length][];
            ints[r] = new int[cells.length][];
            for (int c = 0; c < cells.length; c++) {
                String cell = cells[c].trim();
                // An empty cell becomes a zero-length array, so the row "1||3" has cells of length
                // 1, 0 and 1.
                strings[r][c] = cell.length() == 0 ? new String[0] : split(cell, ',');
                if ("string".equals(type)) {
                    continue;
                }
                shorts[r][c] = new short[strings[r][c].length];
                ints[r][c] = new int[strings[r][c].length];
                for (int v = 0; v < ints[r][c].length; v++) {
                    // A value that is not a number throws NumberFormatException out of parse; the
                    // short is a narrowing cast, so 70000 becomes 4464.
                    ints[r][c][v] = Integer.parseInt(strings[r][c][v].trim());
                    shorts[r][c][v] = (short) ints[r][c][v];
                }
            }
        }
        if ("string".equals(type)) {
            return strings;
        }
        return "short".equals(type) ? (Object) shorts : ints;
    }

    /**
     * Keeps empty parts except when splitting on spaces, so split("a,,b", ',') gives a, empty, b;
     * when splitting lines it strips a trailing carriage return.
     */
    private static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                String part = s.substring(start, i);
                if (separator != ' ' || part.length() > 0) {
                    parts.addElement(separator == '\n' && part.endsWith("\r") ? part.substring(0, part.length() - 1) : part);
                }
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
