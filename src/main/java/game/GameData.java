/*
 * Static state for the whole game, plus the loaders that fill it. loadScene turns the sprite table
 * file into sheets and models, and the scene table file into the map, the cell flags and the
 * actors. register keeps an id-indexed actor array and a list of the ids in use. runScript steps
 * through an actor's byte script until a command has to wait, leaving the resume point in pendingX
 * and pendingY; findSlot, claim and release track which actors are mid-script.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import data.DataParser;

/**
 * The hub: data files, the scene's actors and map, the game variables, the actors' script runner,
 * events, and the battle's fade and shake.
 */
public final class GameData {

    public static MainCanvas canvas;
    public static Actor player;
    public static MapRenderer map;
    public static short[] cellFlags;
    public static Sprite[] sprites;
    public static Sprite[] effectImages;
    public static int[] actorIds = new int[0];
    public static int actorCount;
    private static Actor[] actors = new Actor[0];
    /**
     * Shared by getVar, setVar and flag; an index outside 0-127 throws.
     */
    private static final int[] vars = new int[128];
    public static int progress;
    public static boolean animating;
    public static int pendingX;
    public static int pendingY;
    private static boolean blocked;
    /**
     * Actors in the middle of a script; findSlot refuses them.
     */
    private static final Vector running = new Vector();
    /**
     * startFade replaces only bits 8 and 16 here.
     */
    public static int screenFlags;
    public static int fadeAlpha;
    public static int fadeStep;
    public static int fadeColor;
    public static int shakeTicks;
    public static int shakeAmount;
    public static boolean shakeFlip;

    private GameData() {
    }

    /** The table file name, from the data folder of the jar. */
    public static DataInputStream openStream(String name) throws IOException {
        return resource("/data/" + name + ".txt");
    }

    /** The whole resource, read into memory and closed, so the loaders that never close their stream hold no handle. */
    private static DataInputStream resource(String path) throws IOException {
        // A missing resource comes back as null and is turned into an IOException, so every loader
        // fails the same way.
        InputStream in = GameData.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        byte[] bytes = DataParser.readAll(in);
        in.close();
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
        // Graphics.drawRegion takes the transform before the destination point; this wrapper moves
        // it to the end.
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /** Loads the effect and actor models, then the scene: the map, the cell flags and the actors. */
    public static void loadScene() throws IOException {
        DataParser parser = DataParser.parse(openStream("sprite"));
        // Cell 0 of a row names the sheet file; an optional cell 1 holds a source sheet index and
        // a number for copyLayoutFrom. The source must come earlier in the table, because later
        // sheets are still null.
        String[][][] sheetRows = (String[][][]) parser.getEntry("sprite_sheet").getValue();
        SpriteSheet[] sheets = new SpriteSheet[sheetRows.length];
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = SpriteSheet.read(resource("/sprite/" + sheetRows[i][0][0]));
            if (sheetRows[i].length > 1) {
                sheets[i].copyLayoutFrom(sheets[Integer.parseInt(sheetRows[i][1][0])], Integer.parseInt(sheetRows[i][1][1]));
            }
        }
        sprites = loadModels(parser, "sprite", sheets);
        effectImages = loadModels(parser, "effect", sheets);
        parser = DataParser.parse(openStream("scene"));
        // The map takes cell 0 of every scene_map row; the cell flags are cell 0 of the first row.
        map = new MapRenderer(rowsOf((short[][][]) parser.getEntry("scene_map").getValue()));
        cellFlags = ((short[][][]) parser.getEntry("scene_cellflags").getValue())[0][0];
        short[][][] rows = (short[][][]) parser.getEntry("scene_actor").getValue();
        // Cleared first, so the registrations made while actors are built start from an empty
        // scene.
        actors = new Actor[0];
        actorIds = new int[0];
        actorCount = 0;
        for (int i = 0; i < rows.length; i++) {
            // Row layout: cell 0 is the actor type, cell 1 the kind, cell 2 the attributes, and
            // each cell from 3 on is one script.
            Actor actor = newActor(rows[i][0][0], rows[i][2]);
            actor.kind = rows[i][1][0];
            actor.scripts = new byte[rows[i].length - 3][];
            for (int s = 0; s < actor.scripts.length; s++) {
                short[] values = rows[i][s + 3];
                // Each short becomes two bytes, high byte first, which matches the 2-byte fields
                // runScript reads.
                actor.scripts[s] = new byte[values.length * 2];
                for (int v = 0; v < values.length; v++) {
                    actor.scripts[s][v * 2] = (byte) (values[v] >> 8);
                    actor.scripts[s][v * 2 + 1] = (byte) values[v];
                }
            }
            // Padded to at least 40 entries, so indexes up to 39 exist even for short rows; the
            // padding is 0.
            short[] attrs = new short[Math.max(40, rows[i][2].length)];
            System.arraycopy(rows[i][2], 0, attrs, 0, rows[i][2].length);
            actor.setAttributes(attrs);
            // With several matches the last one becomes player; with none, player keeps its
            // earlier value.
            if (actor instanceof PlayerActor && attrs[16] == 0) {
                player = actor;
            }
        }
        // Cameras run once only after every actor exists, so the view starts on the player.
        for (int i = 0; i < actorCount; i++) {
            if (actors[actorIds[i]] instanceof Camera) {
                actors[actorIds[i]].runState((short) 0);
            }
        }
    }

    private static Actor newActor(int type, short[] attrs) {
        switch (type) {
            case 0: return new PlayerActor();
            case 1: return new Camera();
            case 2: return new StaticActor(attrs[1]);
            case 3: return new IdleActor();
            case 4: return new ConditionActor();
            case 5: return new BattleScene();
            // Any other type becomes a Hero.
            default: return new Hero();
        }
    }

    private static Sprite[] loadModels(DataParser parser, String name, SpriteSheet[] sheets) {
        short[][][] rows = (short[][][]) parser.getEntry(name + "_model").getValue();
        Sprite[] models = new Sprite[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Cell 0 of model row i picks its sheet, and the model's frames come from the table
            // named prefix_i.
            models[i] = new Sprite(sheets[rows[i][0][0]], (short[][][]) parser.getEntry(name + "_" + i).getValue());
        }
        return models;
    }

    private static short[][] rowsOf(short[][][] table) {
        short[][] cells = new short[table.length][];
        for (int r = 0; r < table.length; r++) {
            // Keeps only cell 0 of each row.
            cells[r] = table[r][0];
        }
        return cells;
    }

    /** Registers the actor under its id, attrs[1]. */
    public static void register(Actor actor) {
        // The array grows to id + 8 when needed. A new id is added to actorIds, while a repeated
        // id only replaces the actor, and a negative id throws.
        int id = actor.attrs[1];
        if (id >= actors.length) {
            Actor[] grown = new Actor[id + 8];
            System.arraycopy(actors, 0, grown, 0, actors.length);
            actors = grown;
        }
        if (actors[id] == null) {
            int[] ids = new int[actorCount + 1];
            System.arraycopy(actorIds, 0, ids, 0, actorCount);
            ids[actorCount++] = id;
            actorIds = ids;
        }
        actors[id] = actor;
    }

    public static Actor getActor(int id) {
        // Out-of-range ids give null instead of throwing.
        return id >= 0 && id < actors.length ? actors[id] : null;
    }

    public static int getVar(int index) {
        return vars[index];
    }

    public static void setVar(int index, int value) {
        vars[index] = value;
    }

    public static int flag(int index) {
        // Reads the same array as getVar.
        return vars[index];
    }

    /** Map scripts wait while a battle is on. */
    public static boolean isPaused() {
        return BattleScene.instance != null;
    }

    /** The script slot the actor runs next: its first script, or -1 while it runs one. */
    public static int findSlot(Actor actor) {
        if (actor.scripts == null || running.contains(actor)) {
            return -1;
        }
        for (int i = 0; i < actor.scripts.length; i++) {
            // Null or empty slots are skipped, so an actor whose scripts are all empty also gets
            // -1.
            if (actor.scripts[i] != null && actor.scripts[i].length > 0) {
                return i;
            }
        }
        return -1;
    }

    public static void claim(Actor actor) {
        // A second claim is ignored, so one release always frees the actor.
        if (!running.contains(actor)) {
            running.addElement(actor);
        }
    }

    public static void release(Actor actor) {
        running.removeElement(actor);
    }

    public static boolean isBlocked() {
        return blocked;
    }

    public static void runScript(Actor actor, byte[] script) {
        runScript(actor, script, 0, 0);
    }

    /**
     * Runs the script from pc. Commands, each value two bytes: 1 x y facing walks there; 2 n waits
     * n ticks; 3 tile delay plays the tile; 4 index value sets a variable; 0 ends. A walk, wait or
     * tile stops the run with the resume point in pendingX; the end reports blocked.
     */
    public static void runScript(Actor actor, byte[] script, int pc, int arg) {
        // Cleared first, so a run that stops on a walk, wait or tile reports false.
        blocked = false;
        // A command code needs two bytes; running off the end, or a single trailing byte, ends the
        // run as blocked.
        while (pc + 2 <= script.length) {
            // Example: a variable set followed by a wait stops with pendingX = 6 + 4 = 10.
            switch (GameUtils.bytesToInt(script, pc, 2)) {
                case 1:
                    actor.waitCount = 0;
                    // Walk: x, y and facing are read, and the run resumes 8 bytes on with arg kept
                    // in pendingY.
                    actor.initPlacement((short) GameUtils.bytesToInt(script, pc + 2, 2), (short) GameUtils.bytesToInt(script, pc + 4, 2),
                            (short) GameUtils.bytesToInt(script, pc + 6, 2), (short) 0, true, actor);
                    pendingX = pc + 8;
                    pendingY = arg;
                    return;
                case 2:
                    // Wait: the ticks go into waitCount, and the run resumes 4 bytes on.
                    actor.waitCount = GameUtils.bytesToInt(script, pc + 2, 2);
                    pendingX = pc + 4;
                    pendingY = arg;
                    return;
                case 3:
                    actor.waitCount = 0;
                    // Tile: the tile and its delay are attached to the actor itself, and the run
                    // resumes 6 bytes on.
                    actor.attachTo(actor, GameUtils.bytesToInt(script, pc + 2, 2), GameUtils.bytesToInt(script, pc + 4, 2), true);
                    pendingX = pc + 6;
                    pendingY = arg;
                    return;
                case 4:
                    setVar(GameUtils.bytesToInt(script, pc + 2, 2), GameUtils.bytesToInt(script, pc + 4, 2));
                    // Setting a variable is the only command that goes on in the same call.
                    pc += 6;
                    break;
                default:
                    // Code 0 and any unknown code end the script.
                    blocked = true;
                    return;
            }
        }
        blocked = true;
    }

    /** Event 1 starts the battle whose BattleScene actor is arg, while that actor has flag 8. */
    public static void triggerEvent(int event, int arg) {
        Actor actor = getActor(arg);
        // Any other event, an unknown id or an actor that is not a battle does nothing.
        if (event == 1 && actor instanceof BattleScene && actor.hasFlags(8)) {
            BattleScene.start((BattleScene) actor);
        }
    }

    /** Flag 8 fades to the colour, 16 back from it, step alpha a frame. */
    public static void startFade(int flag, int step, int colour) {
        // The mask clears bits 8 and 16 before adding flag, so starting 16 while 8 is set leaves
        // only 16.
        screenFlags = (screenFlags & ~24) | flag;
        fadeStep = step;
        fadeColor = colour;
    }

    /** Mode 4 shakes the battle for that many ticks; mode 0 stops it. */
    public static void setScreenMode(int mode, int ticks) {
        if (mode == 4) {
            // The shake strength is fixed at 3.
            shakeAmount = 3;
            shakeTicks = ticks;
        } else {
            // Any mode but 4 stops the shake: amount 0 with one tick left.
            shakeAmount = 0;
            shakeTicks = 1;
        }
    }
}
