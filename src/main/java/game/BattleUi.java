/*
 * Draws the battle's menus and timed panels and turns key presses into commands. buildRegionRects
 * makes the layout groups, and getLayoutAt moves a group to a point. A stack of menu ids with one
 * cursor per id tracks the open menu: setSelection pushes an id and loads list, pollInput reads
 * keys for the top menu and paint draws it. Each timed panel shares tipTick or panelTick, so its
 * reset method must come before its draw method, which is then called once a frame until it
 * returns true.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ui.FontRenderer;

/**
 * The battle's screens: layouts (elements as kind, x, y, w, h), the command, skill and goods menus,
 * tips, markers, the HP/MP list and the result panels.
 */
public final class BattleUi {

    /** The 13 unit slots (0-5 homes, 6-11 approach points, 12 centre); +1..+8 the status marks. */
    public static final int UNIT_SLOTS = 0;
    /** The battle's boxes; element 35 is the status line. */
    public static final int BATTLE_BOXES = 10;
    /**
     * getGroupSize counts 4 frames for this id; it gets the default rectangle.
     */
    public static final int ANIM_CYCLE = 20;
    /** The damage-number frames. */
    public static final int DAMAGE_DIGITS = 30;
    /**
     * These marks fall to the default rectangle, so drawLayout centres their text on x, 8 above y.
     */
    public static final int CRITICAL_MARK = 50;
    public static final int MISS_MARK = 51;
    /** The flashing hint frames. */
    public static final int HINT_FLASH = 52;
    /**
     * Damage ids run from DAMAGE_DIGITS to DAMAGE_DIGITS + 11.
     */
    private static final int FLOAT_FRAMES = 12;
    /**
     * drawLayout gives text only to the first half of these frames, so stepping through them makes
     * the hint blink.
     */
    private static final int HINT_FRAMES = 8;
    /**
     * Indexed by the mark id minus UNIT_SLOTS; entry 0 is never used, and marks 1-4 are drawn red,
     * 5-8 blue.
     */
    private static final String[] MARKS = {null, "\u9632\u2193", "\u653b\u2193", "\u6655", "\u6bd2", "\u653b\u2191", "\u9632\u2191", "\u5f3a", "\u62a4"};
    private static final String[] COMMANDS = {"\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u9003\u8dd1"};
    /**
     * Parallel to COMMANDS: the command cell at cursor i returns COMMAND_CODES[i].
     */
    private static final int[] COMMAND_CODES = {12, 14, 15, 16};

    public static Skill[] skills;
    public static boolean exitRequested;
    /**
     * The open menus, with the top one at stack[depth - 1]; at most 8 can be open.
     */
    private static final int[] stack = new int[8];
    private static int depth;
    /**
     * One cursor per menu id, so menu ids must stay below 32.
     */
    private static final int[] cursors = new int[32];
    private static Hero owner;
    /**
     * Starts empty, so a list menu opened before any load has count 0.
     */
    private static Element[] list = new Element[0];
    private static int tipTick;
    /**
     * Shared by the outcome, reward, level-up and escape panels, so only one of them can run at a
     * time.
     */
    private static int panelTick;
    /** BATTLE_BOXES's boxes, built once for the screens drawn every frame. */
    private static final int[][] boxes = buildRegionRects(BATTLE_BOXES);

    private BattleUi() {
    }

    /**
     * Returns new arrays on every call, which getLayoutAt then changes in place. Ids not matched
     * below get one 60x16 rectangle, 30 left of and 8 above the origin.
     */
    public static int[][] buildRegionRects(int id) {
        if (id == UNIT_SLOTS) {
            // Each slot is a 20x20 square around its centre; slot 0 at 50,110 becomes {0, 40, 100,
            // 20, 20}.
            int[][] centres = {{50, 110}, {38, 150}, {50, 190}, {190, 110}, {202, 150}, {190, 190},
                    {80, 116}, {68, 156}, {80, 196}, {160, 116}, {172, 156}, {160, 196}, {120, 150}};
            int[][] rects = new int[centres.length][];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = new int[] {0, centres[i][0] - 10, centres[i][1] - 10, 20, 20};
            }
            return rects;
        }
        if (id > UNIT_SLOTS && id <= UNIT_SLOTS + 8) {
            // Marks 1-4 sit at x - 30 and marks 5-8 at x + 6, both 44 above the origin.
            return new int[][] {{1, id <= UNIT_SLOTS + 4 ? -30 : 6, -44, 24, 12}};
        }
        if (id == BATTLE_BOXES) {
            int[][] rects = new int[36][];
            // Boxes 0-2 form the left column at x 2 and boxes 3-5 the right column at x 122, with
            // rows 22 apart from y 254; box 4 is {0, 122, 276, 116, 20}.
            for (int i = 0; i < 6; i++) {
                rects[i] = new int[] {0, i < 3 ? 2 : 122, 254 + i % 3 * 22, 116, 20};
            }
            rects[6] = new int[] {0, 60, 196, 120, 48};
            for (int i = 0; i < 4; i++) {
                // A 2x2 grid inside box 6: cell i sits at column i % 2 and row i / 2, so cell 3 is
                // at 120,220.
                rects[7 + i] = new int[] {0, 64 + i % 2 * 56, 200 + i / 2 * 20, 52, 18};
            }
            rects[11] = new int[] {0, 20, 52, 200, 132};
            for (int i = 0; i < 6; i++) {
                // The six visible rows of a list menu, 20 apart inside box 11.
                rects[12 + i] = new int[] {0, 24, 56 + i * 20, 192, 18};
            }
            rects[18] = new int[] {0, 40, 140, 160, 24};
            rects[19] = new int[] {0, 30, 120, 180, 40};
            rects[20] = new int[] {0, 20, 90, 200, 90};
            for (int i = 0; i < 3; i++) {
                rects[21 + i] = new int[] {0, 26, 98 + i * 26, 188, 20};
            }
            rects[24] = new int[] {0, 10, 30, 220, 196};
            for (int i = 0; i < 9; i++) {
                // Level-up rows 25-33 are 20 apart inside box 24.
                rects[25 + i] = new int[] {0, 16, 36 + i * 20, 208, 18};
            }
            rects[34] = new int[] {0, 50, 130, 140, 30};
            rects[35] = new int[] {0, 10, 226, 220, 22};
            return rects;
        }
        // Eight 8-wide digit cells starting 12 left of x; each frame step lifts them 2 pixels, so
        // frame DAMAGE_DIGITS + 5 sits at y - 10.
        if (id >= DAMAGE_DIGITS && id < DAMAGE_DIGITS + FLOAT_FRAMES) {
            int[][] chars = new int[8][];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = new int[] {1, i * 8 - 12, -(id - DAMAGE_DIGITS) * 2, 8, 12};
            }
            return chars;
        }
        return new int[][] {{1, -30, -8, 60, 16}};
    }

    /**
     * The shift is made in place on the fresh arrays, so boxes and earlier results keep their
     * positions.
     */
    public static int[][] getLayoutAt(int id, int x, int y) {
        int[][] rects = buildRegionRects(id);
        for (int i = 0; i < rects.length; i++) {
            rects[i][1] += x;
            rects[i][2] += y;
        }
        return rects;
    }

    /**
     * Every id not listed counts as one frame, including the later damage and hint frame ids.
     */
    public static int getGroupSize(int id) {
        switch (id) {
            case DAMAGE_DIGITS: return FLOAT_FRAMES;
            case HINT_FLASH: return HINT_FRAMES;
            case ANIM_CYCLE: return 4;
        }
        return 1;
    }

    /** Draws a mark or hint layout with its text, its origin at x, y. */
    public static void drawLayout(Graphics g, int id, int x, int y) {
        String text = null;
        int colour = 0xffffff;
        if (id > UNIT_SLOTS && id <= UNIT_SLOTS + 8) {
            text = MARKS[id - UNIT_SLOTS];
            colour = id - UNIT_SLOTS <= 4 ? 0xff6060 : 0x60c0ff;
        } else if (id == CRITICAL_MARK) {
            text = "\u66b4\u51fb!";
            colour = 0xffd800;
        } else if (id == MISS_MARK) {
            text = "MISS";
        } else if (id >= HINT_FLASH && id < HINT_FLASH + HINT_FRAMES / 2) {
            text = "\u63094\u952e\u7ee7\u7eed";
            colour = 0xffff00;
        }
        // Ids without text, such as unit slots, boxes or damage frames, draw nothing here.
        if (text == null) {
            return;
        }
        // The text is anchored at the top centre of the group's first rectangle.
        int[] r = getLayoutAt(id, x, y)[0];
        FontRenderer.drawString(g, text, r[1] + r[3] / 2, r[2], Graphics.HCENTER | Graphics.TOP, colour, 1);
    }

    /** A box of the frame style id (BATTLE_BOXES + n) over rect = {kind, x, y, w, h}. */
    public static void drawFrame(Graphics g, int id, int[] rect) {
        // Style BATTLE_BOXES + 9 gets the darker fill and every other id the standard one.
        g.setColor(id == BATTLE_BOXES + 9 ? 0x102040 : 0x202840);
        g.fillRect(rect[1], rect[2], rect[3], rect[4]);
        g.setColor(0xc0c8e0);
        // The outline is 1 pixel short in width and height so it stays within the fill.
        g.drawRect(rect[1], rect[2], rect[3] - 1, rect[4] - 1);
    }

    public static void drawGlyphText(Graphics g, String s, int x, int y, int type) {
        // Type 1 is drawn green and any other type red.
        FontRenderer.drawString(g, s, x, y, Graphics.HCENTER | Graphics.TOP, type == 1 ? 0x40ff40 : 0xff4040, 1);
    }

    /** 0 marks a target, 1 the unit whose turn it is. */
    public static void drawMarker(Graphics g, byte kind, int x, int y) {
        g.setColor(kind == 0 ? 0xff3030 : 0xffff40);
        // Targets get the triangle tip 34 above y and the active unit 40 above it; the triangle is
        // 10 wide and points down.
        int top = y - (kind == 0 ? 34 : 40);
        g.fillTriangle(x - 5, top, x + 5, top, x, top + 6);
    }

    public static void drawCharacterList(Graphics g, Hero[] players, Hero[] enemies, Hero[] targets) {
        int[][] rects = boxes;
        for (int side = 0; side < 2; side++) {
            Hero[] heroes = side == 0 ? players : enemies;
            // Side 0 fills boxes 0-2 with players and side 1 boxes 3-5 with enemies; at most three
            // per side are shown, and a null array skips its side.
            for (int i = 0; heroes != null && i < heroes.length && i < 3; i++) {
                int[] r = rects[side * 3 + i];
                boolean marked = false;
                for (int t = 0; targets != null && t < targets.length; t++) {
                    // Marked when the same object appears anywhere in targets.
                    marked |= targets[t] == heroes[i];
                }
                drawFrame(g, marked ? BATTLE_BOXES + 9 : BATTLE_BOXES, r);
                if (marked) {
                    g.setColor(0xff3030);
                    g.drawRect(r[1], r[2], r[3] - 1, r[4] - 1);
                }
                // params[3] over params[2] follow HP and params[5] follows MP.
                String text = "HP" + heroes[i].params[3] + "/" + heroes[i].params[2] + " MP" + heroes[i].params[5];
                FontRenderer.drawString(g, text, r[1] + 3, r[2] + 3, Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
            }
        }
    }

    public static void setSkillOwner(Hero hero) {
        owner = hero;
    }

    /** Opens menu n: 6 commands, 25 commands on skills, 7 the owner's skills, 8 battle goods. */
    public static void setSelection(int n) {
        // Reopening the menu on top does nothing, so its cursor is kept.
        if (depth > 0 && stack[depth - 1] == n) {
            return;
        }
        stack[depth++] = n;
        // Menu 25 opens on entry 1 and every other menu on entry 0.
        cursors[n] = n == 25 ? 1 : 0;
        if (n == 7) {
            // setSkillOwner must come first, because this reads owner.
            list = owner.getSkills();
        } else if (n == 8) {
            // Any other menu id keeps whatever list was loaded last.
            list = PlayerData.findOtherGoods((short) 1);
        }
    }

    public static void popState() {
        if (depth > 0) {
            depth--;
        }
    }

    public static void clearStack() {
        depth = 0;
    }

    public static void resetCursor() {
        // Only the skill menu's cursor (menu 7) is reset.
        cursors[7] = 0;
    }

    public static void resetSelection() {
        // Only the goods menu's cursor (menu 8) is reset.
        cursors[8] = 0;
    }

    /**
     * The open menu's keys. The command menus return 12 attack, 14 skills, 15 items or 16 flee; the
     * skill and goods lists hand the choice (null on back) to BattleScene.selectAction and return 1.
     */
    public static int pollInput() {
        if (depth == 0) {
            return 0;
        }
        int menu = stack[depth - 1];
        // Command menus always have four cells in a 2x2 grid: masks 1 and 2 move by 2 there and
        // masks 4 and 8 by 1. Lists move by 1 and ignore masks 4 and 8.
        int count = menu == 6 || menu == 25 ? 4 : list.length;
        int step = menu == 6 || menu == 25 ? 2 : 1;
        int move = 0;
        if (Input.isPressed(1)) {
            move = -step;
        } else if (Input.isPressed(2)) {
            move = step;
        } else if (step == 2 && Input.isPressed(4)) {
            move = -1;
        } else if (step == 2 && Input.isPressed(8)) {
            move = 1;
        }
        if (move != 0) {
            // Clearing Input keeps the same press from being read again next frame.
            Input.clear();
            // Adding count before the modulo keeps the result non-negative: at cursor 1 in a
            // command menu, a move of -2 gives (1 - 2 + 4) % 4 = 3. An empty list holds the cursor
            // at 0.
            cursors[menu] = count == 0 ? 0 : (cursors[menu] + move + count) % count;
        } else if (Input.isPressed(16512)) {
            Input.clear();
            if (step == 2) {
                return COMMAND_CODES[cursors[menu]];
            }
            if (count == 0) {
                return 0;
            }
            Element choice = list[cursors[menu]];
            if (choice instanceof Skill) {
                // A skill the owner cannot afford starts the tip through exitRequested and resets
                // its timer; nothing is selected and 0 is returned.
                if (!owner.canAfford((Skill) choice)) {
                    exitRequested = true;
                    resetTipState();
                    return 0;
                }
                BattleScene.selectAction((Skill) choice);
            } else {
                BattleScene.selectAction((Goods) choice);
            }
            return 1;
        } else if (Input.isPressed(40960) && step == 1) {
            Input.clear();
            BattleScene.selectAction((Skill) null);
            return 1;
        }
        return 0;
    }

    /** The open menu and the not-enough-MP tip. */
    public static void paint(Graphics g) {
        int[][] rects = boxes;
        if (depth > 0) {
            int menu = stack[depth - 1];
            if (menu == 6 || menu == 25) {
                drawFrame(g, BATTLE_BOXES, rects[6]);
                for (int i = 0; i < 4; i++) {
                    int[] r = rects[7 + i];
                    if (cursors[menu] == i) {
                        g.setColor(0x4060a0);
                        g.fillRect(r[1], r[2], r[3], r[4]);
                    }
                    FontRenderer.drawString(g, COMMANDS[i], r[1] + r[3] / 2, r[2] + 3, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
                }
            } else {
                drawFrame(g, BATTLE_BOXES, rects[11]);
                // Scrolls so the cursor stays among the six visible rows: at cursor 8 the rows
                // show entries 3 to 8.
                int first = Math.max(0, cursors[menu] - 5);
                for (int i = 0; i < 6 && first + i < list.length; i++) {
                    int[] r = rects[12 + i];
                    Element item = list[first + i];
                    if (cursors[menu] == first + i) {
                        g.setColor(0x4060a0);
                        g.fillRect(r[1], r[2], r[3], r[4]);
                    }
                    // Skills show property 3 after MP, and goods show their level after x.
                    String right = item instanceof Skill ? "MP" + item.getProperty(3, 0) : "x" + item.level;
                    // Only skills can be greyed out, when the owner cannot afford them.
                    boolean usable = !(item instanceof Skill) || owner.canAfford((Skill) item);
                    FontRenderer.drawString(g, item.getName(), r[1] + 4, r[2] + 3, Graphics.TOP | Graphics.LEFT, usable ? 0xffffff : 0x808080, 0);
                    FontRenderer.drawString(g, right, r[1] + r[3] - 4, r[2] + 3, Graphics.TOP | Graphics.RIGHT, 0xffffff, 0);
                }
                // An empty list shows one placeholder line and skips the description line.
                if (list.length == 0) {
                    FontRenderer.drawString(g, "\u65e0", 120, rects[12][2] + 3, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
                } else {
                    drawFrame(g, BATTLE_BOXES, rects[35]);
                    FontRenderer.drawString(g, list[cursors[menu]].getDescription(), rects[35][1] + 4, rects[35][2] + 5, Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
                }
            }
        }
        if (exitRequested) {
            // exitRequested stays set until drawTip has been up for 20 frames.
            exitRequested = !drawTip(g, "\u9b54\u6cd5\u503c\u4e0d\u8db3!", 20);
        }
    }

    /** Shows the tip; true once it has been up for ticks frames. */
    public static boolean drawTip(Graphics g, String text, int ticks) {
        int[] r = boxes[18];
        drawFrame(g, BATTLE_BOXES, r);
        FontRenderer.drawString(g, text, r[1] + r[3] / 2, r[2] + 5, Graphics.HCENTER | Graphics.TOP, 0xffff00, 0);
        // tipTick keeps counting across tips, so each tip needs resetTipState first to last its
        // full ticks.
        return ++tipTick >= ticks;
    }

    public static void resetTipState() {
        tipTick = 0;
    }

    public static void beginOutcome() {
        panelTick = 0;
    }

    public static boolean drawOutcome(Graphics g, boolean won) {
        int[] r = boxes[19];
        drawFrame(g, BATTLE_BOXES, r);
        FontRenderer.drawString(g, won ? "\u6218\u6597\u80dc\u5229!" : "\u6218\u6597\u5931\u8d25...", 120, r[2] + 13, Graphics.HCENTER | Graphics.TOP, won ? 0xffd800 : 0xff4040, 1);
        // True from the 25th call after beginOutcome.
        return ++panelTick >= 25;
    }

    public static void showRewards() {
        panelTick = 0;
    }

    /**
     * text: gold, exp and the dropped goods. The goods come two to a group, each group ended by
     * "&"; every group gets its own line.
     */
    public static boolean drawRewards(Graphics g, String[] text) {
        int[][] rects = boxes;
        Vector groups = new Vector();
        // Cuts text[2] at each '&', so "A B&C" gives "A B" and "C"; a trailing '&' adds no empty
        // group, since the loop stops at the end of the string.
        for (int at = 0, end; text != null && at < text[2].length(); at = end + 1) {
            end = text[2].indexOf('&', at);
            end = end < 0 ? text[2].length() : end;
            groups.addElement(text[2].substring(at, end));
        }
        // Each group after the first adds a 26-pixel line, and panel and lines move up by half of
        // that to stay centred: three groups add 52 and move up 26.
        int extra = Math.max(0, groups.size() - 1) * 26;
        int[] r = rects[20];
        drawFrame(g, BATTLE_BOXES, new int[] {0, r[1], r[2] - extra / 2, r[3], r[4] + extra});
        String[] labels = {"\u91d1\u94b1 +", "\u7ecf\u9a8c +", "\u7269\u54c1: "};
        // Groups after the first are indented by the width of the third label so they line up
        // under the first group.
        int indent = Fonts.smallFont.stringWidth(labels[2]);
        for (int i = 0; text != null && i < 2 + groups.size(); i++) {
            String s = i < 3 ? labels[i] : "";
            s += i < 2 ? text[i] : (String) groups.elementAt(i - 2);
            FontRenderer.drawString(g, s, rects[21][1] + (i < 3 ? 0 : indent), rects[21][2] - extra / 2 + i * 26, Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
        }
        // Stays up for 60 frames.
        return ++panelTick >= 60;
    }

    public static void showLevelUps() {
        panelTick = 0;
    }

    /**
     * Each levelled hero's stats before (BattleScene.savedStats) and after, one at a time; at the
     * end BattleScene.levelUp is cleared, so the battle can close.
     */
    public static boolean drawLevelUps(Graphics g, Hero[] heroes) {
        if (heroes.length == 0) {
            BattleScene.levelUp = false;
            return true;
        }
        // Each hero gets 60 frames, so panelTick 130 shows heroes[2]; past the end the last hero
        // stays on screen.
        Hero hero = heroes[Math.min(heroes.length - 1, panelTick / 60)];
        // The before values are the savedStats row picked by the hero's params[9].
        int[] before = BattleScene.savedStats[hero.params[9]];
        int[][] rects = boxes;
        drawFrame(g, BATTLE_BOXES, rects[24]);
        FontRenderer.drawString(g, "\u5347\u7ea7!", 120, rects[25][2], Graphics.HCENTER | Graphics.TOP, 0xffd800, 1);
        String[] names = {"\u7b49\u7ea7", "\u751f\u547d", "\u9b54\u6cd5", "\u653b\u51fb", "\u9632\u5fa1", "\u5e78\u8fd0", "\u654f\u6377"};
        // The parameter index shown for each label, in label order.
        int[] index = {8, 2, 4, 6, 7, 12, 13};
        for (int i = 0; i < names.length; i++) {
            int[] r = rects[26 + i];
            FontRenderer.drawString(g, names[i] + "  " + before[index[i]] + " -> " + hero.params[index[i]], r[1] + 20, r[2], Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
        }
        // Runs for 60 frames per hero before levelUp is cleared.
        if (++panelTick < heroes.length * 60) {
            return false;
        }
        BattleScene.levelUp = false;
        return true;
    }

    public static void beginEscape() {
        panelTick = 0;
    }

    public static boolean drawEscape(Graphics g, boolean success) {
        int[] r = boxes[34];
        drawFrame(g, BATTLE_BOXES, r);
        FontRenderer.drawString(g, success ? "\u9003\u8dd1\u6210\u529f!" : "\u9003\u8dd1\u5931\u8d25!", 120, r[2] + 8, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
        // Up for 25 frames; beginEscape must reset the shared counter first.
        return ++panelTick >= 25;
    }
}
