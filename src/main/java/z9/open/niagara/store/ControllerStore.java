/*
 * Where the controller keeps the access records that SP-Core sends in database changes.
 */
package z9.open.niagara.store;

import z9.spcore.proto.SpCoreProto;

/** Stores SP-Core's database changes. */
public interface ControllerStore {

    void bindDoorResolver(DoorResolver resolver);

    /** Stores the change's records, or removes them when it is a delete. */
    void apply(SpCoreProto.DbChange change);
}
