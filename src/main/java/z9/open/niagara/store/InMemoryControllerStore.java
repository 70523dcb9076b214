/*
 * Keeps SP-Core's access records in memory, by type and unid, and lists them back as the
 * enumerator of the record queries. Privilege doors are resolved to Niagara ids through the
 * door resolver the controller binds.
 */
package z9.open.niagara.store;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.open.niagara.access.AccessRecordEnumerator;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;

/** In-memory {@link ControllerStore} that also enumerates what it holds. Thread-safe. */
public final class InMemoryControllerStore implements ControllerStore, AccessRecordEnumerator {

    private static final Logger log = LoggerFactory.getLogger(InMemoryControllerStore.class);

    private final Map<RecordType, Map<Integer, Object>> records = new EnumMap<>(RecordType.class);
    private volatile DoorResolver resolver;

    public InMemoryControllerStore() {
        for (RecordType type : RecordType.values()) records.put(type, new TreeMap<Integer, Object>());
    }

    public void bindDoorResolver(DoorResolver resolver) { this.resolver = resolver; }

    public synchronized void apply(SpCoreProto.DbChange change) {
        boolean delete = change.getDelete();
        for (SpCoreProtoData.Cred r : change.getCredList()) put(RecordType.CRED, r.getUnid(), r, delete);
        for (SpCoreProtoData.CredHolder r : change.getCredHolderList()) put(RecordType.CRED_HOLDER, r.getUnid(), r, delete);
        for (SpCoreProtoData.Sched r : change.getSchedList()) put(RecordType.SCHED, r.getUnid(), r, delete);
        for (SpCoreProtoData.Priv r : change.getPrivList()) put(RecordType.PRIV, r.getUnid(), r, delete);
        for (SpCoreProtoData.Hol r : change.getHolList()) put(RecordType.HOL, r.getUnid(), r, delete);
    }

    private void put(RecordType type, int unid, Object record, boolean delete) {
        if (delete) records.get(type).remove(unid); else records.get(type).put(unid, record);
    }

    public synchronized Set<Integer> syncedUnids(RecordType type) {
        return new TreeSet<>(records.get(type).keySet());
    }

    /** Niagara ids of a stored privilege's doors; a door the resolver does not know is left out. */
    public List<String> privDoorNiagaraIds(int privUnid) {
        SpCoreProtoData.Priv priv;
        synchronized (this) { priv = (SpCoreProtoData.Priv) records.get(RecordType.PRIV).get(privUnid); }
        List<String> ids = new ArrayList<>();
        if (priv == null) return ids;
        DoorResolver r = resolver;
        for (int doorUnid : priv.getDoorUnidList()) {
            String id = r == null ? null : r.niagaraIdForUnid(doorUnid);
            if (id != null) ids.add(id);
            else log.warn("privilege {} names door unid {} that no Niagara door has -- left out", privUnid, doorUnid);
        }
        return ids;
    }
}
