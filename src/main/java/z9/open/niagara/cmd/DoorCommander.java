/*
 * Carries out SP-Core door commands on the Niagara door they name.
 */
package z9.open.niagara.cmd;

import z9.spcore.proto.SpCoreProtoData;

/** Sets a Niagara door's mode; a thrown exception answers the command as failed. */
public interface DoorCommander {

    void setDoorMode(String doorNiagaraId, SpCoreProtoData.DoorMode doorMode) throws Exception;
}
