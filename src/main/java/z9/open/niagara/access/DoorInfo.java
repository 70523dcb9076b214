/*
 * A Niagara door as the station configures it.
 */
package z9.open.niagara.access;

/** A door: its Niagara id, name, the Niagara id of its subcontroller, and its hardware config. */
public final class DoorInfo {

    private final String niagaraId;
    private final String name;
    private final String subcontrollerNiagaraId;
    private final DoorHardwareConfig hardwareConfig;

    public DoorInfo(String niagaraId, String name, String subcontrollerNiagaraId, DoorHardwareConfig hardwareConfig) {
        this.niagaraId = niagaraId; this.name = name;
        this.subcontrollerNiagaraId = subcontrollerNiagaraId; this.hardwareConfig = hardwareConfig;
    }

    public String getNiagaraId() { return niagaraId; }
    public String getName() { return name; }
    public String getSubcontrollerNiagaraId() { return subcontrollerNiagaraId; }
    public DoorHardwareConfig getHardwareConfig() { return hardwareConfig; }
}
