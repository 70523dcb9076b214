/*
 * Queues the device-state records bound for SP-Core until the connection has written them.
 */
package z9.open.niagara.evt;

import java.util.ArrayList;
import java.util.List;

import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/** Thread-safe queue of outbound {@link SpCoreProtoData.DevStateRecord}s. */
public final class DevStateUploader {

    private final List<SpCoreProtoData.DevStateRecord> queue = new ArrayList<>();

    public SpCoreProtoData.DevStateRecord reportDoorStatus(int unid, DoorSnapshot snapshot,
            SpCoreProtoData.DoorMode doorMode, SpCoreProtoEnums.TamperState tamper, long time) {
        return queue(SpCoreProtoData.DevStateRecord.newBuilder().setDevUnid(unid).setDateTime(time)
                .setDoorOpen(snapshot.isOpen()).setDoorLocked(snapshot.isLocked())
                .setDoorMode(doorMode).setTamper(tamper).build());
    }

    public SpCoreProtoData.DevStateRecord reportSubcontrollerStatus(int unid, boolean online, long time) {
        return queue(SpCoreProtoData.DevStateRecord.newBuilder().setDevUnid(unid).setDateTime(time)
                .setOnline(online).build());
    }

    private synchronized SpCoreProtoData.DevStateRecord queue(SpCoreProtoData.DevStateRecord record) {
        queue.add(record);
        return record;
    }

    /** A copy of the records not yet sent, oldest first. */
    public synchronized List<SpCoreProtoData.DevStateRecord> pending() { return new ArrayList<>(queue); }

    /** Drops records that have been sent. */
    public synchronized void remove(List<SpCoreProtoData.DevStateRecord> sent) { queue.removeAll(sent); }
}
