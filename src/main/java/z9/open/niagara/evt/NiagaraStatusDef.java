/*
 * A Niagara door's live status, as the event source reports it.
 */
package z9.open.niagara.evt;

import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/** A door status: the door's Niagara id, its snapshot, mode, tamper state and time (epoch ms). */
public final class NiagaraStatusDef {

    private final String doorNiagaraId;
    private final DoorSnapshot snapshot;
    private final SpCoreProtoData.DoorMode doorMode;
    private final SpCoreProtoEnums.TamperState doorTamper;
    private final long timeMillis;

    public NiagaraStatusDef(String doorNiagaraId, DoorSnapshot snapshot, SpCoreProtoData.DoorMode doorMode,
                            SpCoreProtoEnums.TamperState doorTamper, long timeMillis) {
        this.doorNiagaraId = doorNiagaraId; this.snapshot = snapshot; this.doorMode = doorMode;
        this.doorTamper = doorTamper; this.timeMillis = timeMillis;
    }

    public String getDoorNiagaraId() { return doorNiagaraId; }
    public DoorSnapshot getSnapshot() { return snapshot; }
    public SpCoreProtoData.DoorMode getDoorMode() { return doorMode; }
    public SpCoreProtoEnums.TamperState getDoorTamper() { return doorTamper; }
    public long getTimeMillis() { return timeMillis; }
}
