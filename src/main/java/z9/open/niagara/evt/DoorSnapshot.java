/*
 * A door's open and locked state at one moment.
 */
package z9.open.niagara.evt;

/** Whether a door is open and whether it is locked. */
public final class DoorSnapshot {

    private final boolean open;
    private final boolean locked;

    public DoorSnapshot(boolean open, boolean locked) {
        this.open = open; this.locked = locked;
    }

    public boolean isOpen() { return open; }
    public boolean isLocked() { return locked; }
}
