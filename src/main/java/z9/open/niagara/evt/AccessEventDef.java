/*
 * A Niagara access decision at a door, as the event source reports it.
 */
package z9.open.niagara.evt;

import z9.spcore.proto.SpCoreProtoEnums;

/** An access event: the door's Niagara id and name, the event code and the credential number. */
public final class AccessEventDef {

    private final String doorNiagaraId;
    private final String doorName;
    private final SpCoreProtoEnums.EvtCode evtCode;
    private final String credNum;

    public AccessEventDef(String doorNiagaraId, String doorName, SpCoreProtoEnums.EvtCode evtCode, String credNum) {
        this.doorNiagaraId = doorNiagaraId; this.doorName = doorName; this.evtCode = evtCode; this.credNum = credNum;
    }

    public String getDoorNiagaraId() { return doorNiagaraId; }
    public String getDoorName() { return doorName; }
    public SpCoreProtoEnums.EvtCode getEvtCode() { return evtCode; }
    public String getCredNum() { return credNum; }
}
