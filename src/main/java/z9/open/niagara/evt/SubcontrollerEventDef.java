/*
 * A Niagara subcontroller state event (communication lost or restored), as the event source reports it.
 */
package z9.open.niagara.evt;

import z9.spcore.proto.SpCoreProtoEnums;

/** A subcontroller event: its Niagara id and name, the event code and its time (epoch ms). */
public final class SubcontrollerEventDef {

    private final String niagaraId;
    private final String name;
    private final SpCoreProtoEnums.EvtCode evtCode;
    private final long timeMillis;

    public SubcontrollerEventDef(String niagaraId, String name, SpCoreProtoEnums.EvtCode evtCode, long timeMillis) {
        this.niagaraId = niagaraId; this.name = name; this.evtCode = evtCode; this.timeMillis = timeMillis;
    }

    public String getNiagaraId() { return niagaraId; }
    public String getName() { return name; }
    public SpCoreProtoEnums.EvtCode getEvtCode() { return evtCode; }
    public long getTimeMillis() { return timeMillis; }
}
