/*
 * A Niagara door-state event (opened, closed, forced or held open), as the event source reports it.
 */
package z9.open.niagara.evt;

import z9.spcore.proto.SpCoreProtoEnums;

/** A door event: the door's Niagara id and name, the event code and its time (epoch ms). */
public final class NiagaraEventDef {

    private final String doorNiagaraId;
    private final String doorName;
    private final SpCoreProtoEnums.EvtCode evtCode;
    private final long timeMillis;

    public NiagaraEventDef(String doorNiagaraId, String doorName, SpCoreProtoEnums.EvtCode evtCode, long timeMillis) {
        this.doorNiagaraId = doorNiagaraId; this.doorName = doorName; this.evtCode = evtCode; this.timeMillis = timeMillis;
    }

    public String getDoorNiagaraId() { return doorNiagaraId; }
    public String getDoorName() { return doorName; }
    public SpCoreProtoEnums.EvtCode getEvtCode() { return evtCode; }
    public long getTimeMillis() { return timeMillis; }
}
