/*
 * Implements an edge trigger that watches another actor against this actor's stored rectangle and
 * raises an event once on entry (mode 3) or once on exit (mode 4). armed holds last tick's inside
 * state, so each crossing fires only on the tick it happens.
 */
package game;

public final class ConditionActor extends Actor {

    // whether the watched actor was inside the area on the previous tick
    private boolean armed;

    /**
     * params holds the watched actor id, the trigger mode and the two event arguments, copied from
     * attrs 15 to 18.
     */
    public final void initArrays() {
        this.params = new int[4];
        this.params[0] = this.attrs[15];
        this.params[1] = this.attrs[16];
        this.params[2] = this.attrs[17];
        this.params[3] = this.attrs[18];
    }

    public final boolean runState(final short state) {
        final Actor actor;
        // If the watched actor does not exist, the trigger does nothing and keeps running.
        if ((actor = GameData.getActor(this.params[0])) == null) {
            return true;
        }
        boolean fire = false;
        switch (this.params[1]) {
            case 3: {
                // fires when the actor enters the area
                if (this.collidesWith(actor)) {
                    if (this.armed) {
                        fire = false;
                        break;
                    }
                    fire = true;
                }
                break;
            }
            case 4: {
                // fires when the actor leaves the area
                if (!this.collidesWith(actor)) {
                    if (!this.armed) {
                        fire = false;
                        break;
                    }
                    fire = true;
                }
                break;
            }
        }
        if (fire) {
            GameData.triggerEvent(this.params[2], this.params[3]);
        }
        // armed is updated after the event check on every tick. For example, in mode 3 with the
        // actor outside, then inside, then still inside, it fires only on the second tick. Modes
        // other than 3 and 4 never fire.
        if (this.collidesWith(actor)) {
            this.armed = true;
        }
        else {
            this.armed = false;
        }
        return true;
    }

    public final byte getZone(final short tile) {
        return 0;
    }

    public final short getTile(final short zone, final short facing) {
        return 0;
    }
}
