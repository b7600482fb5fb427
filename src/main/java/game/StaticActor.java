/*
 * Defines an actor with no parameters or behaviour; getTile returns -1, so placeAt never changes
 * its tile, and getZone reports -1.
 */
package game;

public final class StaticActor extends Actor {

    public final void initArrays() {
        this.params = new int[0];
    }

    public StaticActor(final int id) {
    }

    public final boolean runState(final short state) {
        return false;
    }

    public final short getTile(final short zone, final short facing) {
        return -1;
    }

    public final byte getZone(final short tile) {
        return -1;
    }

}
