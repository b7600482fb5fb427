/*
 * Static helpers used across the game. They write and read length-prefixed arrays over Data
 * streams and draw random values from one shared Random. They test geometry on rectangles stored
 * as left/top/right/bottom arrays, and do degree-based trigonometry through lookup tables scaled
 * by 4096. They also draw scrolling text and a four-wedge circular wipe. The scrolling offset and
 * the wipe angles live in static fields shared by every caller. The wipe needs initArcs first,
 * then one drawArcs per frame until isArcFinished reports true.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import ui.FontRenderer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {

    /**
     * The one generator behind randomChance, randomInt, randomRange and randomWeightedIndex.
     */
    private static Random r = new Random();

    /**
     * Pixel offset of the scrolling text, paired with scrollingText; it restarts at 0 whenever a
     * different string is drawn.
     */
    private static int scrollingX = 0;
    private static String scrollingText = "";
    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private GameUtils() {

    }

    /**
     * Writes a presence flag, then an int length and each byte, so null and an empty array stay
     * distinct; readBytes reverses this layout.
     */
    public static final void writeBytes(byte[] b, DataOutputStream dos)
            throws IOException {
        if (b == null) {
            dos.writeBoolean(false);
            return;
        }
        dos.writeBoolean(true);
        int len = b.length;
        dos.writeInt(len);
        for (int i = 0; i < len; i++) {
            dos.writeByte(b[i]);
        }
    }

    /**
     * A false flag gives null; a negative length read from the stream makes the allocation throw.
     */
    public static final byte[] readBytes(DataInputStream dis) throws IOException {
        if (!dis.readBoolean())
            return null;
        byte[] data = new byte[dis.readInt()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dis.readByte();
        }
        return data;
    }

    /**
     * Same layout as writeBytes one level deeper: flag, row count, then each row as an int length
     * plus its bytes; every row must be non-null.
     */
    public static final void writeByteArrays(byte[][] temp,
            DataOutputStream dos) throws IOException {
        if (temp == null) {
            dos.writeBoolean(false);
            return;
        }
        dos.writeBoolean(true);
        dos.writeInt(temp.length);
        for (int i = 0; i < temp.length; i++) {
            dos.writeInt(temp[i].length);
            for (int j = 0; j < temp[i].length; j++) {
                dos.writeByte(temp[i][j]);
            }
        }
    }

    /**
     * Each row is rebuilt with its own length, so ragged arrays round-trip.
     */
    public static final byte[][] readByteArrays(DataInputStream dis)
            throws IOException {
        if (!dis.readBoolean())
            return null;
        byte[][] data = new byte[dis.readInt()][];
        for (int i = 0; i < data.length; i++) {
            data[i] = new byte[dis.readInt()];
            for (int j = 0; j < data[i].length; j++) {
                data[i][j] = dis.readByte();
            }
        }
        return data;
    }

    /**
     * The length goes out as a short, unlike writeBytes; readShorts reads it back as a signed
     * short, so only arrays of up to 32767 entries round-trip.
     */
    public static final void writeShorts(short[] temp, DataOutputStream dos)
            throws IOException {
        if (temp == null) {
            dos.writeBoolean(false);
            return;
        }
        dos.writeBoolean(true);
        int len = temp.length;
        dos.writeShort(len);
        for (int i = 0; i < len; i++) {
            dos.writeShort(temp[i]);
        }
    }

    /**
     * Same short length prefix as writeShorts, with each element written as a full int.
     */
    public static final void writeInts(int[] temp, DataOutputStream dos)
            throws IOException {
        if (temp == null) {
            dos.writeBoolean(false);
            return;
        }
        dos.writeBoolean(true);
        int len = temp.length;
        dos.writeShort(len);
        for (int i = 0; i < len; i++) {
            dos.writeInt(temp[i]);
        }
    }

    public static final short[] readShorts(DataInputStream dis)
            throws IOException {
        if (!dis.readBoolean())
            return null;
        int len = 0;
        short temp[] = new short[len = dis.readShort()];
        for (int i = 0; i < len; i++) {
            temp[i] = dis.readShort();
        }
        return temp;
    }

    public static final int[] readInts(DataInputStream dis) throws IOException {
        if (!dis.readBoolean())
            return null;
        int len = 0;
        int temp[] = new int[len = dis.readShort()];
        for (int i = 0; i < len; i++) {
            temp[i] = dis.readInt();
        }
        return temp;
    }

    /**
     * 将bytes字节数组转换成带符号整数
     * 
     * @param bytes
     *            byte[],字节数组
     * @param from
     *            int，字节数组开始转换的位置
     * @param len
     *            int，被转换的字节数
     * 
     * @return int,带符号整数
     */
    public static final int bytesToInt(byte bytes[], int from, int len) {
        // Builds the value big-endian, with bytes[from] most significant; each byte is shifted 8
        // bits per place and masked to those 8 bits to drop its sign extension. For {0xFF, 0xFE}
        // and len 2 this gives 0xFFFE, which the switch turns into -2.
        int result;
        result = 0;
        for (int i = len - 1; i >= 0; i--) {
            result = result | ((bytes[from + i] << ((len - i - 1) << 3))
                    & (255 << ((len - i - 1) << 3)));
        }
        // Only 1- and 2-byte results are sign-extended here; a 4-byte result is already signed
        // through bit 31, and a 3-byte result stays non-negative.
        switch (len) {
        case 1:
            result = (byte) result;
            break;

        case 2:
            result = (short) result;
            break;
        }
        return result;
    }

    /**
     * 读入单纬布尔数组
     * 
     * @param dis
     *            输入流
     * @return 单纬布尔数组
     */
    public static final boolean[] readBooleans(DataInputStream dis)
            throws IOException {
        // Same flag plus signed-short length layout that writeBooleans produces.
        if (!dis.readBoolean()) {
            return null;
        }
        boolean b[] = new boolean[dis.readShort()];
        for (int i = 0; i < b.length; i++) {
            b[i] = dis.readBoolean();
        }
        return b;
    }

    /**
     * 输出单纬布尔数组
     * 
     * @param bs
     *            待输出的数组
     * @param dos
     *            输出流
     */
    public static final void writeBooleans(boolean[] bs, DataOutputStream dos)
            throws IOException {
        if (bs == null) {
            dos.writeBoolean(false);
            return;
        }
        dos.writeBoolean(true);
        int len = bs.length;
        dos.writeShort(len);
        for (int i = 0; i < len; i++) {
            dos.writeBoolean(bs[i]);
        }
    }

    /**
     * @brief 根据计算几率得出一个布尔值 当numerator>=denominator时，返回true
     * @param numerator
     *            int，几率分子
     * @param denominator
     *            int，几率分母
     * @return chance,boolean，true or false
     */
    public static final boolean randomChance(int numerator, int denominator) {

        if (numerator <= 0) {
            return false;
        }

        // Checked before any modulo, so a positive numerator with a zero or negative denominator
        // returns true without dividing.
        if (numerator >= denominator) {
            return true;
        }

        // Otherwise the remainder spreads over 0..denominator-1 and values below numerator win; 1
        // of 4 wins only on remainder 0, about one draw in four.
        int n = Math.abs(r.nextInt());
        if (n % denominator < numerator) {
            return true;
        }
        return false;
    }

    /** 获取随机数，n为0时返回0 **/
    public static final int randomInt(int n) {
        // For positive n the result lies in 0..n-1; n of 0 short-circuits to avoid dividing by
        // zero.
        return (n == 0) ? 0 : (Math.abs(r.nextInt()) % n);

    }

    /**
     * 在区间中随机出一个值
     * 
     * @param rangeLeft
     *            int,区间左对应值
     * @param rangeRight
     *            int,区间右对应值
     * @return random，int，随机值
     */
    public static final int randomRange(int rangeLeft, int rangeRight) {
        // Half-open: randomRange(3, 6) gives 3, 4 or 5, and equal bounds give rangeLeft because
        // randomInt(0) is 0.
        int range = (rangeRight - rangeLeft);
        int random = randomInt(range) + rangeLeft;
        return random;
    }

    /**
     * 在区间插孔中随机出一个值
     * 
     * @param interval
     *            int[],区间插孔序列
     * @return randPoint，int，随机值区间位置
     */
        
    public static final int randomWeightedIndex(int[] interval){
        if(interval == null){
            return -1;
        }
        int sum = 0;
        for(int i = 0;i < interval.length;i++){
            // Negative weights count as zero in the total.
            sum += interval[i] >= 0 ? interval[i] : 0;
        }
        if(sum <= 0){
            return -1;
        }
        // randPoint falls in 0..sum-1 and entry i owns the slice from startPoint up to startPoint
        // plus its weight. For {2, 0, 3} the sum is 5, and a draw of 3 misses slot 0 ([0,2)) and
        // empty slot 1, landing in slot 2 ([2,5)).
        int randPoint = randomRange(0, sum);
        int startPoint = 0;
        for(int i = 0;i < interval.length;i++){
            // Zero and negative weights own no slice, so they are never returned.
            if(randPoint >= startPoint && randPoint < startPoint + interval[i] && interval[i] != 0){
                return i;
            }
            startPoint += interval[i] >= 0 ? interval[i] : 0;
        }
        return -1;
    }
    

    /**
     * Resolves path from the resource root with a .png suffix; any failure is swallowed and yields
     * null, which callers must check.
     */
    public static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage("/" + path + ".png");
        } catch (Exception exception) {
        }
        return image;
    }

    public static final void drawStyledString(Graphics g, String msg, int x,
            int y, int b, int width, int s) {
        // The color is saved before the renderer call and put back after it, so g keeps the
        // caller's color.
        int color = g.getColor();
        // Only the anchor value 65 shifts y by Fonts.textOffset; other anchors draw at y
        // unchanged.
        if (b == 65) {
            y += Fonts.textOffset;
        }
        FontRenderer.drawString(g, msg, x, y, b, width, s);
        g.setColor(color);
    }

    public static final void fillScreenPolygon(Graphics g, int left, int top,
            int right, int bottom, int color) {
        // Fixed corners cover 0..240 by 0..320; DirectGraphics.fillPolygon takes the color as
        // ARGB, so its top byte sets the alpha.
        int xPoints[] = {0, 240, 240, 0};
        int yPoints[] = {0, 0, 320, 320};
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillPolygon(xPoints, 0, yPoints, 0, 4, color);
    }

    /**
     * Rects are {left, top, right, bottom}: dx goes to slots 0 and 2, dy to slots 1 and 3. Null or
     * unequal arrays leave dest untouched, and both need at least four entries. src and dest may
     * be the same array, since each slot reads only its own source value.
     */
    public static void offsetRect(short[] src, short[] dest, int dx, int dy) {
        if (src == null || dest == null || src.length != dest.length) {
            return;
        }
        dest[0] = (short) (src[0] + dx);
        dest[1] = (short) (src[1] + dy);
        dest[2] = (short) (src[2] + dx);
        dest[3] = (short) (src[3] + dy);
    }

    public static final boolean isPointInRect(int x, int y, int left, int top,
            int right, int bottom) {
        // Edges may come in either order and bounds are inclusive; with left 10 and right 2, x of
        // 5 passes and x of 11 fails.
        if (left > right) {
            if (x > left || x < right) {
                return false;
            }
        } else {
            if (x < left || x > right) {
                return false;
            }
        }
        if (top > bottom) {
            if (y > top || y < bottom) {
                return false;
            }
        } else {
            if (y < top || y > bottom) {
                return false;
            }
        }
        return true;
    }

    public static final boolean isPointInRectArray(int x, int y, int[] p) {
        // p[1] and p[2] are the corner, p[3] and p[4] the width and height; p[0] is not read.
        return isPointInRect(x, y, p[1], p[2], p[1] + p[3], p[2] + p[4]);
    }

    public static final boolean rectsIntersect(short[] src, short[] dest) {
        if (src == null || dest == null) {
            return false;
        }
        // Inclusive overlap test on {left, top, right, bottom} rects, so rects that only share an
        // edge count as intersecting.
        return (src[0] <= dest[2] && dest[0] <= src[2]
                && src[1] <= dest[3] && dest[1] <= src[3]);
    }

    public static final void drawScrollingText(Graphics g, String text, int x,
            int y, int width, int height, int anchor) {
        if (text == null || text == "") {
            return;
        }
        // A new string restarts at offset 0; the same string keeps scrolling from the stored
        // offset across calls.
        if (!scrollingText.equals(text)) {
            scrollingX = 0;
            scrollingText = text;
        }
        // The clip limits drawing to the box, trimmed 3 pixels on the right, so the shifted text
        // is cut at its edges.
        g.setClip(x, y, width - 3, height);
        FontRenderer.drawString(g, text, x - scrollingX, y, Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
        // Advances 6 pixels per call; once the whole text has passed the left edge the offset
        // jumps to -width, so the text re-enters from the box's right side.
        scrollingX += 6;
        if (scrollingX > Fonts.smallFont.stringWidth(text)) {
            scrollingX = -width;
        }
        // The clip is reset to the full 240 by 320 area, not to whatever clip was set before the
        // call.
        g.setClip(0, 0, 240, 320);
    }

    // 近似计算直角三角形的斜边长度
    public final static int approximateHypot(int x, int y) {
        // 取x,y中的较小值
        int absX = (x >= 0) ? x : -x;
        int absY = (y >= 0) ? y : -y;
        int min = absX > absY ? absY : absX;
        // Approximates sqrt(x*x + y*y) as the sum minus min/2 and min/4 plus min/8, about max +
        // 0.375*min, with truncating shifts; for (30, 40) that is 70 - 15 - 7 + 3 = 51 against an
        // exact 50.
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 3);
    }

    /**
     * Indexed by degree and read by tan and angleOf; values rise with the index, which angleOf's
     * binary search relies on.
     */
    private static final int tanTable[] = { 0, 71, 142, 214, 285, 358, 430,
            502, 575, 649, 722, 795, 870, 945, 1020, 1097, 1173, 1251, 1330,
            1410, 1489, 1572, 1654, 1738, 1822, 1908, 1997, 2086, 2177, 2269,
            2364, 2461, 2559, 2659, 2762, 2867, 2975, 3085, 3199, 3316, 3436,
            3559, 3688, 3819, 3955, 4096, 4241, 4392, 4548, 4713, 4881, 5059,
            5243, 5437, 5637, 5850, 6072, 6307, 6555, 6816, 7094, 7391, 7706,
            8039, 8399, 8788, 9203, 9651, 10138, 10666, 11261, 11897, 12611,
            13403, 14296, 15286, 16441, 17749, 19281, 21083, 23233, 25847,
            29146, 33367, 38978, 46811, 58723, 78283, 118062, 236241 };

    /**
     * Indexed by degree from 0 to 90 and read by mulSin and mulCos; the last entry is the 4096
     * that the >> 12 shift divides back out.
     */
    private final static int sineTable[] = { 0, 71, 142, 214, 285, 357, 428,
            499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265,
            1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
            2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632,
            2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183,
            3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616,
            3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872, 3895, 3917,
            3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073,
            4080, 4086, 4090, 4093, 4095, 4096 };

    /**
     * 根据角度先获取该角度的正切值再乘以4096供计算使用，角度为90时抛出异常
     */
    public final static int tan(int deg) {
        int sign = 1;
        // Java % keeps the sign, hence the +180 that folds any input into 0..179. 90 has no table
        // value and throws, while 91..179 mirror to 180 - deg with a negative sign. tan(135)
        // therefore returns -tanTable[45], which is -4096.
        deg %= 180;
        if (deg < 0) {
            deg += 180;
        }
        if (deg == 90) {
            // Written as throw rethrow(...) so the compiler treats this branch as ending, while
            // the checked Exception escapes without a throws clause.
            throw rethrow(new Exception("tan(int angle):angle is unavailable!"));
        } else if (deg > 90) {
            sign = -1;
            deg = 180 - deg;
        }
        return sign * tanTable[deg];
    }

    /**
     * 求sin(angle) * v 角度度为deg角度制 返回值为 sin(angle) * v
     * 
     */
    public static int mulSin(int v, int deg) {
        int sign = 1;
        // Folds deg into 0..359, then 181..359 into 1..179 with a negative sign, then 91..179 onto
        // 180 - deg. For 210 the sign is -1 and deg is 30, and sineTable[30] is 2048, so the
        // result is -(v * 2048) >> 12, half of v negated.
        deg = deg % 360;
        if (deg < 0) {
            deg += 360;
        }
        if ((deg > 180)) {
            sign = -1;
            deg %= 180;
        }
        if (deg > 90) {
            deg = 180 - deg;
        }
        // Multiplication binds before the shift, so the 4096 scale is removed last. The arithmetic
        // shift rounds toward negative infinity, and |v| must stay below 524288 for v times 4096
        // to fit an int.
        return v * sign * sineTable[deg] >> 12;
    }

    /**
     * 求cos(angle) * v角度度为deg角度制 返回值为 cos(angle) * v
     * 
     */
    public static int mulCos(int v, int deg) {
        int sign = 1;
        deg = deg % 360;
        if (deg < 0) {
            deg += 360;
        }
        // The sign is negative strictly between 90 and 270, and the folds below map the angle onto
        // 0..90 so cos(d) is read as sin(90 - d). 120 folds to 60, giving -sineTable[30] scaled,
        // that is -v/2, and 200 folds to 20, giving -(v * sineTable[70]) >> 12.
        if (deg > 90 && deg < 270) {
            sign = -1;
        }
        if (deg >= 270) {
            deg = 360 - deg;
        }
        if (deg >= 180) {
            deg = deg - 180;
        }
        if (deg >= 90) {
            deg = 180 - deg;
        }
        return v * sign * sineTable[90 - deg] >> 12;
    }

    /**
     * 根据相对坐标计算角度
     * 
     * @param x
     *            int 相对x值
     * @param y
     *            int 相对y值
     * @return 绝对角度
     */
    public static final int angleOf(int x, int y) {
        // A zero x cannot be divided by, so the vertical axis is returned directly; the origin
        // gives 90.
        if (x == 0) {
            if (y >= 0) {
                return 90;
            } else {
                return 270;
            }
        } else {
            int absY = y >= 0 ? y : -y;
            int absX = x >= 0 ? x : -x;
            int angle = 0;
            // |y|/|x| scaled by 4096 to match tanTable; |y| must stay below 524288 for the shift
            // to fit an int.
            int ratio = (absY << 12) / absX;
            int left = 0;
            int right = tanTable.length - 1;
            int mid = 0;
            boolean found = false;
            int size = tanTable.length;
            // Binary search for the table index nearest ratio. Since mid always falls strictly
            // between left and right, the loop ends with them adjacent, and the closer one wins,
            // ties going to right. A ratio above the last entry settles on the last index.
            do {
                if (size <= 2) {
                    if ((ratio - tanTable[left]) < (tanTable[right] - ratio)) {
                        mid = left;
                    } else {
                        mid = right;
                    }
                    found = true;
                } else {
                    mid = left + (size >> 1);
                    if (tanTable[mid] == ratio) {
                        found = true;
                    } else if (ratio > tanTable[mid]) {
                        left = mid;
                        size = right - left + 1;
                    } else {
                        right = mid;
                        size = right - left + 1;
                    }
                }
            } while (!found);
            // The search yields a first-quadrant angle that the signs of x and y then place: x =
            // -1, y = 1 finds ratio 4096 at index 45 and maps to 135. The final % 360 keeps 0 on
            // the positive x axis rather than 360.
            angle = mid;
            if (x < 0 || y < 0) {
                if (x < 0 && y >= 0) {
                    angle = 180 - angle;
                } else if (x < 0 && y < 0) {
                    angle += 180;
                } else if (x >= 0 && y < 0) {
                    angle = (360 - angle) % 360;
                }
            }
            return angle;
        }
    }

    final static byte MAX_ARCS = 4;

    final static byte ARC_STATE_FINISH = 0;

    final static byte ARC_STATE_OPEN = -1;

    final static byte ARC_STATE_CLOSE = 1;

    /**
     * Starts as 0, equal to ARC_STATE_FINISH, so drawArcs does nothing and isArcFinished is true
     * until initArcs runs.
     */
    private static byte arcState;

    /**
     * Start angle of each wedge, created on the first initArcs and reused afterwards.
     */
    private static short[] arcAngles;

    public static void initArcs(byte state) {
        if (arcAngles == null) {
            arcAngles = new short[MAX_ARCS];
        }
        arcState = state;
        // OPEN starts the wedges as full quarters and CLOSE at zero width; a FINISH state leaves
        // the stored angles as they were.
        if (arcState == ARC_STATE_OPEN) {
            arcAngles[0] = 0;
            arcAngles[1] = 90;
            arcAngles[2] = 180;
            arcAngles[3] = 270;
        } else if (arcState == ARC_STATE_CLOSE) {
            arcAngles[0] = 90;
            arcAngles[1] = 180;
            arcAngles[2] = 270;
            arcAngles[3] = 360;
        }
    }

    public static boolean isArcFinished() {
        if (arcState == ARC_STATE_FINISH) {
            return true;
        }
        return false;
    }

    public static void drawArcs(Graphics g) {
        if (arcState == ARC_STATE_FINISH) {
            return;
        }
        g.setColor(0);
        int arcR = 40000;
        int r1 = 0;
        int r0 = arcR;
        // 迭代求平方根作为扇形半径
        do {
            r1 = r0;
            r0 = (r0 + arcR / r0) >> 1;
        } while (r0 < r1 && r0 > 0);
        int radius = r0;
        int x0 = 120 - radius;
        int y0 = 160 - radius;
        for (int i = 0; i < arcAngles.length; ++i) {
            // Angles are negated because fillArc measures counter-clockwise; all four wedges share
            // the width 90 - arcAngles[0], so they grow or shrink together.
            g.fillArc(x0, y0, radius * 2, radius * 2, -arcAngles[i],
                    90 - arcAngles[0]);
        }
        for (int i = 0; i < arcAngles.length; ++i) {
            // Every wedge moves 8 degrees per frame. Opening draws widths 90 down to 2 and
            // finishes when the first angle reaches 96. Closing draws widths 0 up to 88 and
            // finishes when it drops to -6, twelve frames each way.
            arcAngles[i] += arcState == ARC_STATE_OPEN ? 8
                    : -8;
        }
        if (arcState == ARC_STATE_OPEN && arcAngles[0] >= 90
                || arcState == ARC_STATE_CLOSE && arcAngles[0] < 0) {
            arcState = ARC_STATE_FINISH;
        }
    }

    public final static String getDateString() {
        // Uses the default time zone; Calendar.MONTH counts from 0, hence the +1, and each part is
        // followed by its Chinese year, month or day marker.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        StringBuffer date = new StringBuffer();
        date.append(year).append("年").append(month).append("月").append(day)
                .append("日");
        return date.toString();
    }

    public final static String getTimeString() {
        // Fixed to GMT+08:00 whatever the device zone. HOUR runs 0..11, so adding 12 for PM gives
        // 0..23; 3:05 PM reads 15时05分, both fields padded to two digits.
        TimeZone zone = TimeZone.getTimeZone("GMT+08:00");
        Calendar calendar = Calendar.getInstance(zone);

        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int am_pm = calendar.get(Calendar.AM_PM);
        StringBuffer time = new StringBuffer();
        hour = am_pm == Calendar.PM ? hour + 12 : hour; // 24小时制
        time.append(hour < 10 ? "0" : "").append(hour).append("时");
        time.append(minute < 10 ? "0" : "").append(minute).append("分");
        return time.toString();
    }

    // 抛出受检异常而无需在方法上声明
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the given Throwable is thrown unchanged; T is
        // inferred as RuntimeException at the call site, and the declared return value is never
        // produced.
        throw (T) thrown;
    }
}
