/*
 * Implements the player actor as a mode machine: 0 stands, 1 walks in the facing direction, 2
 * plays a timed tile for an owner, 3 walks to a target and 4 holds. onStart turns the pressed key
 * into a requested facing and next mode, and runState applies them on the next tick. Tiles come
 * from a two-row map picked by zone (row 0 standing, row 1 walking) and facing. moveRange, the
 * pixels moved per tick, depends on game flag 57.
 */
package game;

public final class PlayerActor extends Actor {
    /**
     * targetFacing and nextMode use -1 for "no request".
     */
    private short targetFacing;
    private short nextMode;
    private short targetX;
    private short targetY;
    private short homeFacing;
    // tile per zone (row) and facing (column)
    private static short[][] tileMap;
    private static short moveRange;

    public PlayerActor() {
        this.targetFacing = -1;
        this.nextMode = -1;
    }

    public final void initArrays() {
        this.params = new int[2];
        this.params[0] = this.attrs[15];
        this.params[1] = this.attrs[16];
    }

    /**
     * zone must be 0 or 1 and facing 0 to 3, otherwise the array index fails.
     */
    public final short getTile(final short zone, final short facing) {
        return PlayerActor.tileMap[zone][facing];
    }

    /**
     * Returns the first row that contains the tile, so tile 4 maps to zone 1 and tile 0 to zone 0.
     * Unknown tiles give -1.
     */
    public final byte getZone(final short tile) {
        if (tile == -1) {
            return -1;
        }
        for (int i = 0; i < PlayerActor.tileMap.length; ++i) {
            for (int j = 0; j < PlayerActor.tileMap[i].length; ++j) {
                if (tile == PlayerActor.tileMap[i][j]) {
                    return (byte)i;
                }
            }
        }
        return -1;
    }

    public final boolean runState(final short state) {
        // Flag 57 set to 1 gives 20 pixels per tick and 0 gives 6. Any other value keeps the
        // previous range.
        if (GameData.flag(57) == 1) {
            PlayerActor.moveRange = 20;
        }
        else if (GameData.flag(57) == 0) {
            PlayerActor.moveRange = 6;
        }
        switch (state) {
            case 0: {
                // A pending turn re-places the standing tile for the new facing.
                if (this.targetFacing != -1 && this.targetFacing != this.attrs[15]) {
                    this.setFacing(this.targetFacing);
                    this.placeAt((short)0, this.attrs[15]);
                }
                // nextMode 1 switches to mode 1 and shows the zone-1 tile for the current facing.
                if (this.nextMode != -1 && this.nextMode != 0) {
                    switch (this.nextMode) {
                        case 1: {
                            this.setMode((short)1);
                            this.placeAt((short)1, this.attrs[15]);
                            break;
                        }
                    }
                }
                return true;
            }
            case 1: {
                // Mode 1 applies any turn, then moves moveRange pixels per tick toward the facing.
                // nextMode 0 drops back to mode 0.
                if (this.targetFacing != -1 && this.targetFacing != this.attrs[15]) {
                    this.setFacing(this.targetFacing);
                    this.placeAt((short)1, this.attrs[15]);
                }
                if (this.nextMode != -1 && this.nextMode != 1) {
                    switch (this.nextMode) {
                        case 0: {
                            this.setMode((short)0);
                            this.placeAt((short)0, this.attrs[15]);
                            break;
                        }
                    }
                }
                this.moveSteps(this.attrs[15], PlayerActor.moveRange);
                return true;
            }
            // Waits until the animation is idle and at least two ticks have passed since setMode
            // reset frame, then counts delay down. At zero it releases the owner's wait, so owner
            // must be non-null, and if looping is set it returns to standing.
            case 2: {
                if (this.isIdle() && this.frame > 1 && this.delay > 0) {
                    --this.delay;
                    if (this.delay <= 0) {
                        this.owner.waiting = false;
                        if (this.looping) {
                            this.placeAt((short)0, this.attrs[15]);
                            this.setMode((short)0);
                        }
                    }
                }
                return true;
            }
            // Closes the x distance first, then y, one axis per tick, capped at moveRange. For
            // example, from (10, 10) to (30, 5) with range 6 it moves right to 16, 22, 28 and 30,
            // then up by 5. On arrival it releases a holding owner, restores homeFacing and
            // stands.
            case 3: {
                final short x = this.attrs[8];
                final short y = this.attrs[9];
                int dir = -1;
                short distance = 0;
                if (x > this.targetX) {
                    dir = 0;
                    distance = (short)Math.abs(this.targetX - x);
                }
                else if (x < this.targetX) {
                    dir = 1;
                    distance = (short)Math.abs(this.targetX - x);
                }
                else if (y > this.targetY) {
                    dir = 2;
                    distance = (short)Math.abs(this.targetY - y);
                }
                else if (y < this.targetY) {
                    dir = 3;
                    distance = (short)Math.abs(this.targetY - y);
                }
                else if (x == this.targetX && y == this.targetY) {
                    if (this.holding) {
                        this.holding = false;
                        this.owner.waiting = false;
                    }
                    this.setFacing(this.homeFacing);
                    this.placeAt((short)0, this.attrs[15]);
                    this.setMode((short)0);
                    return true;
                }
                // A change of direction re-places the tile using the current zone.
                if (dir != this.attrs[15]) {
                    this.setFacing((short)dir);
                    this.placeAt(this.zone, this.attrs[15]);
                }
                if (PlayerActor.moveRange < distance) {
                    distance = PlayerActor.moveRange;
                }
                this.moveSteps(this.attrs[15], distance);
                return true;
            }
            // Mode 4 keeps the actor ticking without acting. Unknown modes return false.
            case 4: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Only modes 0 and 1 react to input. The first pressed key in the order 1, 2, 4 or 65536, then
     * 8 sets facing 2, 3, 0 or 1 and asks to walk. With no key pressed, nextMode becomes 0 and the
     * current facing is kept, so walking stops.
     */
    public final void onStart() {
        this.nextMode = 0;
        this.targetFacing = this.attrs[15];
        switch (this.attrs[3]) {
            case 0:
            case 1: {
                if (Input.isDown(1)) {
                    this.targetFacing = 2;
                    this.nextMode = 1;
                    return;
                }
                if (Input.isDown(2)) {
                    this.targetFacing = 3;
                    this.nextMode = 1;
                    return;
                }
                if (Input.isDown(4) || Input.isDown(65536)) {
                    this.targetFacing = 0;
                    this.nextMode = 1;
                    return;
                }
                if (Input.isDown(8)) {
                    this.targetFacing = 1;
                    this.nextMode = 1;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Sets the tile before switching to mode 2. setMode resets frame, so mode 2's frame test
     * counts from here.
     */
    public final void attachTo(final Actor owner, final int tile, final int delay, final boolean looping) {
        super.attachTo(owner, tile, delay, looping);
        this.setFrame((short)tile);
        this.setMode((short)2);
    }

    /**
     * Enters mode 3 to walk toward the given target and then face homeFacing.
     */
    public final void initPlacement(final short targetX, final short targetY, final short homeFacing, final short startZone, final boolean holding, final Actor owner) {
        super.initPlacement(targetX, targetY, homeFacing, startZone, holding, owner);
        this.targetX = targetX;
        this.targetY = targetY;
        this.homeFacing = homeFacing;
        this.setMode((short)3);
        // A startZone below 7 starts on the zone-1 tile for the current facing. Otherwise
        // startZone and homeFacing go straight to placeAt and must be valid tileMap indices.
        if (startZone < 7) {
            this.placeAt((short)1, this.attrs[15]);
            return;
        }
        this.placeAt(startZone, homeFacing);
    }

    static {
        // Row 0 holds the standing tiles and row 1 the walking tiles, by facing 0 to 3.
        PlayerActor.tileMap = new short[][] { { 0, 0, 1, 2 }, { 3, 3, 4, 5 } };
        PlayerActor.moveRange = 6;
    }
}
