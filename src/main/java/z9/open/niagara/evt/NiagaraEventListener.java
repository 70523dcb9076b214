/*
 * Receives the live Niagara events and statuses that an event source reports.
 */
package z9.open.niagara.evt;

/** Callbacks of a {@link NiagaraEventSource}, called on the source's own threads. */
public interface NiagaraEventListener {

    void onAccessEvent(AccessEventDef event);

    void onDoorStateEvent(NiagaraEventDef event);

    void onDoorStatus(NiagaraStatusDef status);

    void onSubcontrollerStatus(SubcontrollerStatusDef status);

    void onSubcontrollerStateEvent(SubcontrollerEventDef event);
}
