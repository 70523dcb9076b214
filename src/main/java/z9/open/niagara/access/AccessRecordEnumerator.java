/*
 * Lists the access records a controller holds, so that SP-Core's record queries can be answered.
 */
package z9.open.niagara.access;

import java.util.Set;

/** Gives the unids of the synced access records of each type. */
public interface AccessRecordEnumerator {

    /** The access record types SP-Core queries. */
    enum RecordType { CRED, CRED_HOLDER, SCHED, PRIV, HOL }

    Set<Integer> syncedUnids(RecordType type);
}
