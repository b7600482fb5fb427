/*
 * Defines the abstract base for game entities whose state is kept mostly in the shared short array
 * attrs: index 2 holds flags, 3 the mode, 6 the sprite index, 7 the tile, 8 and 9 the position, 10
 * to 13 a trigger rectangle and 15 the facing. Subclasses supply initArrays, getTile, getZone and
 * runState. tick increments the frame counter, runs the script-driven navigate step, then
 * dispatches runState on the current mode. Movement goes through moveSteps, which moves along an
 * axis and checks map cells, other solid actors and the camera view, or through moveToward, which
 * follows an angle. saveState and loadState write and read the same fields in the same order.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Actor
{
    /**
     * Remaining distance for the moveSteps loop. It is static, so every actor shares it, and it
     * only has meaning while one moveSteps call is running.
     */
    private static int stepsLeft;
    public short speed;
    protected short originX;
    protected short originY;
    public short frame;
    /**
     * Animation state that Sprite.fillFrame updates. Element 0 is the frame index passed to
     * drawFrame, and setFrame resets both elements to 0.
     */
    public short[] frameState;
    public short[] attrs;
    public short kind;
    private short probeX;
    private short probeY;
    public int[] params;
    /**
     * Reused buffer that getHitBox returns. Each call overwrites it, so callers must copy it if
     * they need it for longer.
     */
    private short[] boxBuffer;
    private int direction;
    protected int delay;
    protected boolean looping;
    private short[] cellOut;
    /**
     * Tile-map row that placeAt last applied. setStance sets it to -1.
     */
    protected byte zone;
    public byte[][] hitMaps;
    /**
     * pathIndex, waypointX and waypointY are -1 when no navigation script is active, and navigate
     * checks exactly that to decide whether to pick a new script.
     */
    private int pathIndex;
    private int waypointX;
    private int waypointY;
    public int waitCount;
    public boolean waiting;
    protected Actor owner;
    protected boolean holding;
    /**
     * Collision box relative to the actor's position: left and top offsets plus width and height.
     * The default is a 12 by 12 box centred on the point.
     */
    private short boundLeft;
    private short boundTop;
    private short boundWidth;
    private short boundHeight;
    /**
     * Reused [left, top, right, bottom] buffer that hitBoxAt fills. Other actors read it through
     * hitBoxNow, and overlapsActor reads whatever it last held.
     */
    private short[] hitBox;
    private short dataExtra;
    public byte[][] scripts;
    public byte[] data;
    
    public Actor() {
        this.frame = 0;
        this.frameState = new short[2];
        this.boxBuffer = new short[4];
        this.direction = -1;
        this.zone = -1;
        this.pathIndex = -1;
        this.waypointX = -1;
        this.waypointY = -1;
        this.speed = 0;
        this.boundLeft = -6;
        this.boundTop = -6;
        this.boundWidth = 12;
        this.boundHeight = 12;
        this.hitBox = new short[4];
        this.cellOut = new short[2];
    }
    
    /**
     * Looks up flags for the actor's kind in GameData.cellFlags, so the result is shared by all
     * actors of that kind, unlike the per-instance flags in attrs[2].
     */
    public final boolean testCellFlag(final int mask) {
        return (GameData.cellFlags[this.kind] & mask) != 0x0;
    }
    
    /**
     * The mask is narrowed to a short, so only its low 16 bits can be set.
     */
    public final void addFlags(final int mask) {
        this.attrs[2] |= (short)mask;
    }
    
    public final void clearFlags(final int mask) {
        this.attrs[2] &= (short)~mask;
    }
    
    public final boolean hasFlags(final int mask) {
        return (this.attrs[2] & mask) != 0x0;
    }
    
    /**
     * Stores the given array itself, resets the mode to 0 and registers the actor. It copies the
     * start position into originX and originY, then calls initArrays, which in subclasses reads
     * attrs, so attrs must be assigned first. The zone ends up as 0.
     */
    public final void setAttributes(final short[] attrs) {
        this.attrs = attrs;
        this.attrs[3] = 0;
        GameData.register(this);
        this.originX = this.attrs[8];
        this.originY = this.attrs[9];
        this.initArrays();
        this.zone = this.getZone(this.attrs[7]);
        this.zone = 0;
    }
    
    /**
     * Copies attrs 10 to 13 into boxBuffer, so the result reflects the stored rectangle and not
     * the actor's current position.
     */
    public final short[] getHitBox() {
        this.boxBuffer[0] = this.attrs[10];
        this.boxBuffer[1] = this.attrs[11];
        this.boxBuffer[2] = this.attrs[12];
        this.boxBuffer[3] = this.attrs[13];
        return this.boxBuffer;
    }
    
    /**
     * The base class only records owner, delay and looping and ignores tile. PlayerActor's
     * override uses tile to start a timed animation.
     */
    public void attachTo(final Actor owner, final int tile, final int delay, final boolean looping) {
        this.delay = delay;
        this.looping = looping;
        this.owner = owner;
    }
    
    /**
     * The base class keeps only holding and owner. The coordinates, facing and zone are used by
     * overrides.
     */
    public void initPlacement(final short x, final short y, final short facing, final short zone, final boolean holding, final Actor owner) {
        this.holding = holding;
        this.owner = owner;
    }
    
    public final void setDirection(final int direction) {
        if (this.direction != direction) {
            this.direction = direction;
        }
    }
    
    public abstract void initArrays();
    
    public final void setMode(final short mode) {
        this.attrs[3] = mode;
        this.frame = 0;
    }
    
    public final void setFacing(final short facing) {
        this.attrs[15] = facing;
    }
    
    /**
     * Applies the tile only when getTile returns a non-negative value. StaticActor returns -1, so
     * for it this call changes nothing.
     */
    public void placeAt(final short zone, final short facing) {
        final short tile;
        if ((tile = this.getTile(zone, facing)) >= 0) {
            this.zone = (byte)zone;
            this.setFrame(tile);
        }
    }
    
    /**
     * Sets the tile directly and marks the zone as -1 because no tile-map row applies.
     */
    public final void setStance(final short tile) {
        this.zone = -1;
        this.setFrame(tile);
    }
    
    public abstract short getTile(final short zone, final short facing);
    
    public abstract byte getZone(final short tile);
    
    /**
     * Restarts the animation from frame 0, so isIdle is true right after this call.
     */
    public final void setFrame(final short tile) {
        this.attrs[7] = tile;
        this.frameState[1] = (this.frameState[0] = 0);
    }
    
    /**
     * Returns null when attrs[6] is negative or the sprite slot is empty. Any exception is printed
     * and the sprite fetched so far is returned.
     */
    public final Sprite getModel() {
        Sprite sprite = null;
        try {
            short index;
            if ((index = this.attrs[6]) < 0) {
                return null;
            }
            if ((sprite = GameData.sprites[index]) == null) {
                return null;
            }
            return sprite;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return sprite;
        }
    }
    
    public final boolean isIdle() {
        return this.frameState[0] == 0 && this.frameState[1] == 0;
    }
    
    public final void setPos(final short x, final short y) {
        this.attrs[8] = x;
        this.attrs[9] = y;
    }
    
    /**
     * Skipped when instance flag 512 is set, when no tile is set or when no sprite exists.
     * Otherwise the sprite moves frameState on.
     */
    public final void updateAnim() {
        if (this.hasFlags(512)) {
            return;
        }
        short tile;
        if ((tile = this.attrs[7]) < 0) {
            return;
        }
        final Sprite model;
        if ((model = this.getModel()) == null) {
            return;
        }
        model.fillFrame(tile, this.frameState);
    }
    
    /**
     * Negates dy so that angles count upward on screen. The result is split into eight sectors of
     * 45 degrees centred on multiples of 45. The codes are 0 for left, 1 for right, 2 for up and 3
     * for down, the same directions moveSteps uses, and 4 to 7 for the diagonals. It returns -1
     * only when the angle is still outside 0 to 359 after a single subtraction of 360.
     */
    public final short directionTo(final Actor actor) {
        final int dx = actor.attrs[8] - this.attrs[8];
        final int dy = actor.attrs[9] - this.attrs[9];
        int angle;
        if ((angle = GameUtils.angleOf(dx, -dy)) >= 360) {
            angle -= 360;
        }
        if ((angle >= 0 && angle < 23) || (angle >= 338 && angle < 360)) {
            return 1;
        }
        if (angle >= 23 && angle < 68) {
            return 5;
        }
        if (angle >= 68 && angle < 113) {
            return 2;
        }
        if (angle >= 113 && angle < 158) {
            return 4;
        }
        if (angle >= 158 && angle < 203) {
            return 0;
        }
        if (angle >= 203 && angle < 248) {
            return 6;
        }
        if (angle >= 248 && angle < 293) {
            return 3;
        }
        if (angle >= 293 && angle < 338) {
            return 7;
        }
        return -1;
    }
    
    /**
     * Calls the sprite without a null check, so it needs a valid sprite in attrs[6].
     */
    public final int getFrameTime() {
        return this.getModel().frameTime(this.attrs[7], this.frameState[0]);
    }
    
    /**
     * Tests whether the other actor's position point lies inside this actor's stored rectangle
     * (attrs 10 to 13). It does not test box against box.
     */
    public boolean collidesWith(final Actor actor) {
        final short[] hitBox = this.getHitBox();
        return GameUtils.isPointInRect(actor.attrs[8], actor.attrs[9], hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
    }
    
    /**
     * Runs this actor's navigation scripts. With no active script, findSlot chooses one and it
     * runs from the start. Otherwise the active script resumes from the stored waypoint. A
     * non-blocked result starts a wait and stores the next pending waypoint. A blocked result
     * clears pathIndex and releases the claim, so a later call picks a fresh slot.
     */
    public final void navigate() {
        if (this.attrs[5] < 0) {
            return;
        }
        // Navigation is skipped entirely when attrs[5] is negative or the game is paused.
        if (GameData.isPaused()) {
            return;
        }
        if (this.waiting) {
            // waitCount counts down only while it is positive. A count of 0 keeps the actor
            // waiting until other code clears waiting, as PlayerActor does for its owner.
            if (this.waitCount > 0 && --this.waitCount <= 0) {
                this.waiting = false;
            }
            return;
        }
        if (this.pathIndex == -1 && this.waypointX == -1) {
            int pathIndex;
            if ((pathIndex = GameData.findSlot(this)) < 0) {
                return;
            }
            this.pathIndex = pathIndex;
            GameData.runScript(this, this.scripts[pathIndex]);
            GameData.claim(this);
            if (!GameData.isBlocked()) {
                this.waiting = true;
                this.waypointX = GameData.pendingX;
                this.waypointY = GameData.pendingY;
            }
            else {
                this.pathIndex = -1;
                GameData.release(this);
            }
        }
        else {
            // The waypoint is cleared after it is used, so a blocked result leaves all three path
            // fields at -1.
            GameData.runScript(this, this.scripts[this.pathIndex], this.waypointX, this.waypointY);
            this.waypointX = -1;
            this.waypointY = -1;
            if (!GameData.isBlocked()) {
                this.waiting = true;
                this.waypointX = GameData.pendingX;
                this.waypointY = GameData.pendingY;
            }
            else {
                this.pathIndex = -1;
                GameData.release(this);
            }
        }
    }
    
    private short[] hitBoxNow() {
        return this.hitBoxAt(this.attrs[8], this.attrs[9]);
    }
    
    /**
     * Writes the box for a given point into the shared hitBox buffer. For example, with the
     * default bounds at (100, 50) it gives 94, 44, 106, 56. It returns null when both the width
     * and height are non-positive or when the buffer is null.
     */
    private short[] hitBoxAt(final int x, final int y) {
        if (this.boundWidth <= 0 && this.boundHeight <= 0) {
            return null;
        }
        if (this.hitBox == null) {
            return null;
        }
        this.hitBox[0] = (short)(this.boundLeft + x);
        this.hitBox[1] = (short)(this.boundTop + y);
        this.hitBox[2] = (short)(this.hitBox[0] + this.boundWidth);
        this.hitBox[3] = (short)(this.hitBox[1] + this.boundHeight);
        return this.hitBox;
    }
    
    // moves in steps of at most 4 and stops at the first blocked step; returns the distance moved
    public final int moveSteps(final short direction, final int distance) {
        // probeX and probeY test each step, while newX and newY collect only the accepted
        // movement.
        short newX = this.probeX = this.attrs[8];
        short newY = this.probeY = this.attrs[9];
        // For example, a distance of 10 is taken as steps of 4, 4 and 2.
        Actor.stepsLeft = distance;
        int moved = 0;
        while (Actor.stepsLeft > 0) {
            int blocked = 0;
            int step;
            if (Actor.stepsLeft > 4) {
                step = 4;
                Actor.stepsLeft -= 4;
            }
            else {
                step = Actor.stepsLeft;
                Actor.stepsLeft = 0;
            }
            // The probe moves only while it stays at least one step away from the map edge.
            switch (direction) {
                case 0: {
                    if (this.probeX > step) {
                        this.probeX -= step;
                    }
                    break;
                }
                case 1: {
                    if (this.probeX < GameData.map.width() - step) {
                        this.probeX += step;
                    }
                    break;
                }
                case 2: {
                    if (this.probeY > step) {
                        this.probeY -= step;
                    }
                    break;
                }
                case 3: {
                    if (this.probeY < GameData.map.height() - step) {
                        this.probeY += step;
                    }
                    break;
                }
            }
            final short[] box = this.hitBoxAt(this.probeX, this.probeY);
            // A non-zero map cell at the probe point blocks the whole step.
            if (GameData.map.cellAt(this.probeX, this.probeY) != 0 && step > 0) {
                blocked = step;
            }
            // Only other actors whose kind has flag 64 and whose instance has flag 8 block
            // movement, and cameras never do. overlap is the penetration along the moving edge
            // plus one. For example, moving right with this box's right edge at 110 and the
            // other's left edge at 108 gives 3, so a step of 4 advances by 1.
            for (int i = 0; i < GameData.actorCount; ++i) {
                final Actor actor;
                if ((actor = GameData.getActor(GameData.actorIds[i])) != this) {
                    if (actor != null && actor.hitBox != null && actor.testCellFlag(64) && actor.hasFlags(8) && !(actor instanceof Camera)) {
                        final short[] otherBox = actor.hitBoxNow();
                        short overlap = 0;
                        if (GameUtils.rectsIntersect(box, otherBox)) {
                            switch (direction) {
                                case 0: {
                                    overlap = (short)(otherBox[2] - box[0] + 1);
                                    break;
                                }
                                case 1: {
                                    overlap = (short)(box[2] - otherBox[0] + 1);
                                    break;
                                }
                                case 2: {
                                    overlap = (short)(otherBox[3] - box[1] + 1);
                                    break;
                                }
                                case 3: {
                                    overlap = (short)(box[3] - otherBox[1] + 1);
                                    break;
                                }
                            }
                        }
                        if (overlap > blocked) {
                            blocked = overlap;
                        }
                    }
                }
            }
            // The player is also fully blocked when the probe point leaves the camera's view
            // rectangle, which keeps it on screen.
            if (this == GameData.player) {
                final short[] viewRect = Camera.viewRect();
                if (!GameUtils.isPointInRect(this.probeX, this.probeY, viewRect[0], viewRect[1], viewRect[2], viewRect[3]) && step > blocked) {
                    blocked = step;
                }
            }
            // Only the unblocked part of the step is applied to the accepted position.
            final int advance = step - blocked;
            switch (direction) {
                case 0: {
                    newX -= advance;
                    break;
                }
                case 1: {
                    newX += advance;
                    break;
                }
                case 2: {
                    newY -= advance;
                    break;
                }
                case 3: {
                    newY += advance;
                    break;
                }
            }
            moved += advance;
            // Moves the probe back to the accepted position, so the next step starts from where
            // the actor really is.
            this.probeX = newX;
            this.probeY = newY;
            // Any blocking ends the loop after this partial step, even when distance remains.
            if (blocked > 0) {
                Actor.stepsLeft = 0;
            }
        }
        this.attrs[8] = newX;
        this.attrs[9] = newY;
        return moved;
    }
    
    // returns -1 when the path is blocked, 0 otherwise
    public final int moveToward(final int angle, final int distance) {
        int result = 0;
        // dy is negated because screen y grows downward while angles count upward.
        final int dx = GameUtils.mulCos(distance, angle);
        final int dy = -GameUtils.mulSin(distance, angle);
        final short startX = this.attrs[8];
        final short startY = this.attrs[9];
        int x = startX;
        int y = startY;
        int lastX = startX;
        int lastY = startY;
        int steps;
        int stepX;
        int stepY;
        // Moves shorter than 4 on both axes happen in one step. Otherwise the number of steps is
        // the larger axis length divided by 4, using 8-bit fixed point. For example, dx 20 and dy
        // -8 give 5 steps with stepX 4 and stepY -2, since the arithmetic shift rounds down.
        if (Math.abs(dx) < 4 && Math.abs(dy) < 4) {
            steps = 1;
            stepX = dx;
            stepY = dy;
        }
        else {
            steps = (((Math.abs(dx) > Math.abs(dy)) ? Math.abs(dx) : Math.abs(dy)) << 8) / 4 >> 8;
            stepX = (dx << 8) / steps >> 8;
            stepY = (dy << 8) / steps >> 8;
        }
        int i = 0;
        while (i < steps) {
            try {
                // Steps along the larger axis and recomputes the other coordinate from the
                // tangent, scaled by a 12-bit shift, so points stay on the line from the start. At
                // 90 and 270 degrees the other coordinate is left unchanged. Exceptions are
                // printed and the point is still checked.
                if (Math.abs(stepX) >= Math.abs(stepY)) {
                    x += stepX;
                    if (angle != 90 && angle != 270) {
                        y = (-(x - startX) * GameUtils.tan(angle) >> 12) + startY;
                    }
                }
                else {
                    y += stepY;
                    if (angle != 90 && angle != 270) {
                        x = ((-(y - startY) << 16) / GameUtils.tan(angle) >> 4) + startX;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // A non-zero cell or an overlap with a solid actor returns -1 and stops. lastX and
            // lastY keep the last clear point.
            if (GameData.map.cellAt(x, y) == 0) {
                final short[] box = this.hitBoxAt(x, y);
                for (int j = 0; j < GameData.actorCount; ++j) {
                    final Actor actor = GameData.getActor(GameData.actorIds[j]);
                    if (actor != null && actor != this && actor.hitBox != null && actor.testCellFlag(64) && actor.hasFlags(8)
                            && GameUtils.rectsIntersect(box, actor.hitBoxNow())) {
                        result = -1;
                        break;
                    }
                }
                if (result == 0) {
                    lastX = x;
                    lastY = y;
                    ++i;
                    continue;
                }
                break;
            }
            result = -1;
            break;
        }
        // Whatever was covered before a block is kept, because the last clear point is always
        // written back.
        this.setPos((short)lastX, (short)lastY);
        return result;
    }
    
    /**
     * Uses a box computed for the current position. It is false when either box is null.
     */
    public final boolean overlaps(final short[] other) {
        final short[] box = this.hitBoxNow();
        return other != null && box != null && GameUtils.rectsIntersect(box, other);
    }
    
    /**
     * Uses the other actor's hitBox buffer as it was last filled, without recomputing it.
     */
    public final boolean overlapsActor(final Actor actor) {
        return this.overlaps(actor.hitBox);
    }
    
    /**
     * The write order here must match the read order in loadState.
     */
    public void saveState(final DataOutputStream dataOutputStream) throws IOException {
        GameUtils.writeShorts(this.attrs, dataOutputStream);
        GameUtils.writeInts(this.params, dataOutputStream);
        dataOutputStream.writeBoolean(this.waiting);
        dataOutputStream.writeInt(this.waitCount);
        dataOutputStream.writeInt(this.pathIndex);
        dataOutputStream.writeInt(this.waypointX);
        dataOutputStream.writeInt(this.waypointY);
        GameUtils.writeByteArrays(this.scripts, dataOutputStream);
        GameUtils.writeShorts(this.hitBox, dataOutputStream);
        dataOutputStream.writeShort(this.dataExtra);
        Logger.log("actor " + this.attrs[1] + " save.");
    }
    
    /**
     * Replaces the arrays with the ones read from the stream. It neither registers the actor again
     * nor calls initArrays.
     */
    public void loadState(final DataInputStream dataInputStream) throws IOException {
        this.attrs = GameUtils.readShorts(dataInputStream);
        this.params = GameUtils.readInts(dataInputStream);
        this.waiting = dataInputStream.readBoolean();
        this.waitCount = dataInputStream.readInt();
        this.pathIndex = dataInputStream.readInt();
        this.waypointX = dataInputStream.readInt();
        this.waypointY = dataInputStream.readInt();
        this.scripts = GameUtils.readByteArrays(dataInputStream);
        this.hitBox = GameUtils.readShorts(dataInputStream);
        this.dataExtra = dataInputStream.readShort();
        Logger.log("actor " + this.attrs[1] + " parse.");
    }
    
    /**
     * Increments frame before navigation and runState, so states that test frame see the count
     * including this tick.
     */
    public final boolean tick() {
        ++this.frame;
        this.navigate();
        if (this.runState(this.attrs[3])) {
            return true;
        }
        return false;
    }
    
    public abstract boolean runState(final short state);
    
    public void onStart() {
    }
    
    /**
     * Draws the given tile using the frame that fillFrame puts into cellOut. The screen position
     * is the actor's position minus the camera, raised by 60 pixels.
     */
    public final void drawCell(final Graphics graphics, final Sprite sprite, final short tile) {
        sprite.fillFrame(tile, this.cellOut);
        sprite.drawFrame(graphics, tile, this.cellOut[0], this.attrs[8] - Camera.getX(), this.attrs[9] - Camera.getY() - 60, false);
    }
    
    /**
     * Facings 1, 5 and 7, the rightward directions in directionTo, are drawn mirrored. Kind flag
     * 32 selects the drawFrame overload with an extra null argument, and attrs[4] lifts the sprite
     * upward. The animation moves on after each draw.
     */
    public void draw(final Graphics graphics, final int x, final int y) {
        final Sprite model = this.getModel();
        try {
            if (!this.testCellFlag(32)) {
                try {
                    model.drawFrame(graphics, this.attrs[7], this.frameState[0], x, y - this.attrs[4], this.attrs[15] == 1 || this.attrs[15] == 5 || this.attrs[15] == 7);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                model.drawFrame(graphics, this.attrs[7], this.frameState[0], x, y - this.attrs[4], this.attrs[15] == 1 || this.attrs[15] == 5 || this.attrs[15] == 7, null);
            }
            this.updateAnim();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Draws tile 6, frame 0. Unflipped, its x is rect[1] plus rect[3]. Flipped, its x is rect[1]
     * alone. Its y is always rect[2] plus rect[4].
     */
    public final void drawShadow(final Graphics graphics, final int[] rect, final boolean flipped) {
        final Sprite model;
        if ((model = this.getModel()) == null) {
            return;
        }
        if (!flipped) {
            model.drawFrame(graphics, 6, 0, rect[1] + rect[3], rect[2] + rect[4], false);
        }
        else {
            model.drawFrame(graphics, 6, 0, rect[1], rect[2] + rect[4], true);
        }
    }
}
