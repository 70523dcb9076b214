/*
 * A Niagara subcontroller (R2R) as the station configures it.
 */
package z9.open.niagara.access;

/** A subcontroller: its Niagara id, name, bus address and serial number. */
public final class SubcontrollerInfo {

    private final String niagaraId;
    private final String name;
    private final int address;
    private final String serialNumber;

    public SubcontrollerInfo(String niagaraId, String name, int address, String serialNumber) {
        this.niagaraId = niagaraId; this.name = name; this.address = address; this.serialNumber = serialNumber;
    }

    public String getNiagaraId() { return niagaraId; }
    public String getName() { return name; }
    public int getAddress() { return address; }
    public String getSerialNumber() { return serialNumber; }
}
