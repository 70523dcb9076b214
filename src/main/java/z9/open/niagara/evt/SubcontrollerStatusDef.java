/*
 * A Niagara subcontroller's online status, as the event source reports it.
 */
package z9.open.niagara.evt;

/** A subcontroller status: its Niagara id, whether it is online, and its time (epoch ms). */
public final class SubcontrollerStatusDef {

    private final String niagaraId;
    private final boolean online;
    private final long timeMillis;

    public SubcontrollerStatusDef(String niagaraId, boolean online, long timeMillis) {
        this.niagaraId = niagaraId; this.online = online; this.timeMillis = timeMillis;
    }

    public String getNiagaraId() { return niagaraId; }
    public boolean getOnline() { return online; }
    public long getTimeMillis() { return timeMillis; }
}
