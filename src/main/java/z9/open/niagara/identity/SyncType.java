/*
 * The kinds of synced object that SyncId builds UUIDs for. The name is hashed into name-based
 * UUIDs and the tag fills the high half of synthetic ones.
 */
package z9.open.niagara.identity;

/** Synced object types, each with a distinct tag. */
public enum SyncType {
    R2R(1L),
    DOOR(2L);

    private final long tag;

    SyncType(long tag) {
        this.tag = tag;
    }

    public long tag() { return tag; }
}
