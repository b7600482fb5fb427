/*
 * Defines an actor with no parameters or behaviour; its runState returns false and its tile and
 * zone lookups always give 0.
 */
package game;

public final class IdleActor extends Actor {

    public final boolean runState(final short state) {
        return false;
    }

    public final byte getZone(final short tile) {
        return 0;
    }

    public final short getTile(final short zone, final short facing) {
        return 0;
    }

    public final void initArrays() {
    }
}
