/*
 * Queues the events bound for SP-Core. Each report numbers its Evt with the next unid and keeps it
 * until the connection has written it and removes it.
 */
package z9.open.niagara.evt;

import java.util.ArrayList;
import java.util.List;

import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/** Thread-safe queue of outbound {@link SpCoreProtoData.Evt}s. */
public final class EvtUploader {

    private final List<SpCoreProtoData.Evt> queue = new ArrayList<>();
    private int nextUnid;

    public EvtUploader(int firstUnid) {
        this.nextUnid = firstUnid;
    }

    public SpCoreProtoData.Evt reportAccessEvent(AccessEventDef event, int doorUnid, long time) {
        return queue(SpCoreProtoData.Evt.newBuilder().setEvtCode(event.getEvtCode()).setDevUnid(doorUnid)
                .setDevName(event.getDoorName()).setCredNum(event.getCredNum()).setDateTime(time));
    }

    public SpCoreProtoData.Evt reportDoorEvent(int unid, String name, SpCoreProtoEnums.EvtCode evtCode, long time) {
        return queue(SpCoreProtoData.Evt.newBuilder().setEvtCode(evtCode).setDevUnid(unid).setDevName(name)
                .setDateTime(time));
    }

    public SpCoreProtoData.Evt reportSubcontrollerEvent(int unid, String name, SpCoreProtoEnums.EvtCode evtCode,
                                                        long time) {
        return reportDoorEvent(unid, name, evtCode, time);
    }

    private synchronized SpCoreProtoData.Evt queue(SpCoreProtoData.Evt.Builder evt) {
        SpCoreProtoData.Evt e = evt.setUnid(nextUnid++).build();
        queue.add(e);
        return e;
    }

    /** A copy of the events not yet sent, oldest first. */
    public synchronized List<SpCoreProtoData.Evt> pending() { return new ArrayList<>(queue); }

    /** Drops events that have been sent. */
    public synchronized void remove(List<SpCoreProtoData.Evt> sent) { queue.removeAll(sent); }
}
