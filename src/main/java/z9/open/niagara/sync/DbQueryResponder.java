/*
 * Answers a DbQuery with device and access-record listings. The constructor assigns every
 * subcontroller and door a unid, builds their Dev messages once and indexes them, so every later
 * respond call pages through the same fixed manifest. Access records come from an optional
 * enumerator that may be set after construction. respond only lists their unids, not record
 * bodies. Each section has its own all-flag and pagination window, and its object count is always
 * the full set size, not the page size.
 */
package z9.open.niagara.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.open.niagara.access.AccessRecordEnumerator;
import z9.open.niagara.access.DoorInfo;
import z9.open.niagara.access.SubcontrollerInfo;
import z9.open.niagara.identity.SyncId;
import z9.open.niagara.identity.SyncType;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/**
 * Builds {@link SpCoreProto.DbQueryResp} replies for a DbQuery. Stateless
 * between queries except for the enumerator set by {@link #setEnumerator}.
 *
 * <p>Device sync: each subcontroller and door gets a deterministic unid.
 * Without an enumerator the 5 access record types are not answered. With
 * one, they respond using the enumerator's synced unids.</p>
 *
 * <p>Unid layout (deterministic): unid 1 = the controller, unids
 * 2..N = subcontrollers in configuration order, unids N+1.. = doors in
 * configuration order. {@link #getDoors()} is the door manifest;
 * {@link #doorForUnid} is the reverse index.</p>
 */
public final class DbQueryResponder {

    private static final Logger log = LoggerFactory.getLogger(DbQueryResponder.class);

    /** The controller node's own unid (not individually listed in the manifest). */
    public static final int LOCAL_CONTROLLER_UNID = 1;
    /** First subcontroller unid; the subcontroller block is a contiguous range
     *  starting here, and doors start right after it. */
    public static final int FIRST_SUB_UNID = 2;

    /**
     * The unid of the first subcontroller, which is also the fallback parent unid
     * for doors that resolve to no known subcontroller.
     */
    @Deprecated
    public static final int R2R_UNID = FIRST_SUB_UNID;

    /**
     * Filled only in the constructor; never changed afterwards, so unids and Dev messages are
     * fixed for the life of this responder.
     */
    private final List<SpCoreProtoData.Dev> subDevs = new ArrayList<>();
    // Doors kept separate from subDevs so getDoors() stays the door-only manifest.
    private final List<SpCoreProtoData.Dev> doors  = new ArrayList<>();
    // Sub+door manifest, built once so unids stay stable across respond() calls.
    // The controller itself (unid 1) is not included.
    private final List<SpCoreProtoData.Dev> all = new ArrayList<>();
    /**
     * Insertion order equals unid order, so unidForNiagaraId scans and returns matches lowest unid
     * first.
     */
    private final Map<Integer, DoorInfo> doorByUnid = new LinkedHashMap<>();
    private final Map<Integer, SubcontrollerInfo> subByUnid = new LinkedHashMap<>();
    private final String controllerId;
    /**
     * Not final and may be null. respond copies it to a local once, so all five record sections of
     * one reply use the same reference.
     */
    private AccessRecordEnumerator enumerator;

    public void setEnumerator(AccessRecordEnumerator enumerator) {
        this.enumerator = enumerator;
    }

    /**
     * With no subcontrollers a single synthetic one takes unid 2. For example, two doors then get
     * unids 3 and 4, both with parent 2.
     */
    public DbQueryResponder(List<DoorInfo> doorInfos) {
        // No subcontroller context -> one synthetic R2R at unid 2.
        this(Collections.emptyList(), doorInfos);
    }

    public DbQueryResponder(List<SubcontrollerInfo> subInfos, List<DoorInfo> doorInfos) {
        this(null, subInfos, doorInfos);
    }

    /**
     * @param controllerId Stable identity of this controller (MAC, or a
     *   user-entered name) used to scope R2R/door UUIDs so a second instance
     *   with the same slot paths or station+door names cannot collide in
     *   Flex. {@code null}/blank keeps the unscoped UUIDs.
     * @param subInfos The station's subcontrollers in configuration order, each
     *   assigned a contiguous unid (unid 1 = controller, 2..N = subs). An
     *   empty list falls back to one synthetic {@code "r2r"} at the fallback unid.
     * @param doorInfos The station's doors, in configuration order, each assigned the
     *   next unid. Each door's {@code physicalParentUnid} is the unid of the
     *   subcontroller its {@code subcontrollerNiagaraId} names, or the fallback unid
     *   when that is {@code null} or resolves to no known unid.
     */
    public DbQueryResponder(String controllerId, List<SubcontrollerInfo> subInfos,
                            List<DoorInfo> doorInfos) {
        this.controllerId = controllerId;
        // SyncId degrades a blank controllerId to the unscoped UUID, so warn about it.
        if (controllerId != null && controllerId.trim().isEmpty()) {
            log.warn("controllerId is blank: uploading unscoped R2R/door uuids, which collide "
                    + "in Flex with any other JACE that has the same slot paths or station + door names");
        }
        // Subcontrollers first: a contiguous unid per sub (configuration order),
        // recorded so doors are tagged to the right parent below.
        List<SubcontrollerInfo> subs = subInfos.isEmpty()
                ? Collections.singletonList(new SubcontrollerInfo("r2r", "R2R", 0, null))
                : subInfos;
        // One counter runs across subs and doors, keeping both ranges contiguous. Three subs take
        // 2, 3 and 4, so the first door is 5.
        int unid = FIRST_SUB_UNID;
        Map<String, Integer> subUnidByNiagaraId = new LinkedHashMap<>();
        for (SubcontrollerInfo sub : subs) {
            int subUnid = unid++;
            SpCoreProtoData.Dev dev = buildR2r(controllerId, sub, subUnid, LOCAL_CONTROLLER_UNID);
            subDevs.add(dev);
            all.add(dev);
            subByUnid.put(subUnid, sub);
            // If two subs share a Niagara id, the later put wins, and doors naming that id attach
            // to the later sub's unid.
            subUnidByNiagaraId.put(sub.getNiagaraId(), subUnid);
        }
        // Doors after the subcontrollers, each tagged to its resolved sub's unid; a null/unknown
        // sub falls back to the first subcontroller unid.
        int fallbackParent = FIRST_SUB_UNID;
        for (DoorInfo info : doorInfos) {
            int doorUnid = unid++;
            // A null sub id skips the lookup entirely, so such a door always takes the fallback
            // parent.
            Integer parent = info.getSubcontrollerNiagaraId() == null ? null
                    : subUnidByNiagaraId.get(info.getSubcontrollerNiagaraId());
            int parentUnid = parent != null ? parent : fallbackParent;
            SpCoreProtoData.Dev door = buildDoor(controllerId, info, doorUnid, parentUnid);
            doors.add(door);
            all.add(door);
            doorByUnid.put(doorUnid, info);
        }
    }

    public List<SpCoreProtoData.Dev> getDoors() {
        // Callers get their own list; changes to it never reach the manifest that respond pages
        // through.
        return new ArrayList<>(doors); // snapshot copy
    }

    /** All subcontroller Devs in configuration order, as a snapshot copy. */
    public List<SpCoreProtoData.Dev> getSubcontrollers() {
        return new ArrayList<>(subDevs); // snapshot copy
    }

    /** Subcontroller unid -> its {@link SubcontrollerInfo}, as a snapshot copy. */
    public Map<Integer, SubcontrollerInfo> subcontrollersByUnid() {
        return new LinkedHashMap<>(subByUnid); // snapshot copy
    }

    /** Subcontroller unid for a subcontroller Niagara id, or {@code 0} when no
     *  subcontroller has that id. */
    public int unidForSubcontroller(String niagaraId) {
        // Linear scan in unid order: the first matching sub wins. 0 is safe as the "not found"
        // value because assigned unids start at 2.
        for (Map.Entry<Integer, SubcontrollerInfo> e : subByUnid.entrySet()) {
            if (e.getValue().getNiagaraId().equals(niagaraId)) return e.getKey();
        }
        return 0;
    }

    /** Door info for {@code localUnid}, or null if not a synced door. */
    public DoorInfo doorForUnid(int localUnid) {
        // Returns null for unid 1, for subcontroller unids and for any unid outside the door
        // range.
        return doorByUnid.get(localUnid);
    }

    /** Door unid -> {@link DoorInfo} map, as a snapshot copy of the doors
     *  known at construction time. */
    public Map<Integer, DoorInfo> doorsByUnid() {
        return new LinkedHashMap<>(doorByUnid); // snapshot copy
    }

    /**
     * Returns the local unid assigned to {@code niagaraId}, or 0 if no door exposes
     * that id.
     */
    public int unidForNiagaraId(String niagaraId) {
        // Searches doors only, so a subcontroller's Niagara id returns 0 here; use
        // unidForSubcontroller for those.
        for (Map.Entry<Integer, DoorInfo> e : doorByUnid.entrySet())
            if (e.getValue().getNiagaraId().equals(niagaraId)) return e.getKey();
        return 0;
    }

    public SpCoreProto.SpCoreMessage respond(SpCoreProto.DbQuery query) {
        SpCoreProto.DbQueryResp.Builder resp = SpCoreProto.DbQueryResp.newBuilder().setRequestId(query.getRequestId());

        // Devices: the manifest of all subs + all doors, paged by the request.
        boolean devAll = query.getDevAllPresenceCase()
                == SpCoreProto.DbQuery.DevAllPresenceCase.DEVALL && query.getDevAll();
        if (devAll) {
            int aboveUnid = 0;
            int pageSize = Integer.MAX_VALUE;
            // Without pagination the whole manifest is returned. With pagination but no above-unid
            // cursor, paging starts from the beginning.
            if (query.hasDevPagination()) {
                SpCoreProto.PaginationReq p = query.getDevPagination();
                if (p.getAboveUnidPresenceCase() == SpCoreProto.PaginationReq.AboveUnidPresenceCase.ABOVEUNID) {
                    aboveUnid = p.getAboveUnid();
                }
                // The page size is used as given, so a page size of 0 yields an empty page while
                // the count is still set.
                pageSize = p.getPageSize();
            }

            int added = 0;
            // Because all is in ascending unid order, the filter plus cap yields a contiguous
            // page. Example: unids 2..6, aboveUnid 3, pageSize 2 gives 4 and 5.
            for (SpCoreProtoData.Dev dev : all) {
                if (dev.getUnid() > aboveUnid && added < pageSize) {
                    resp.addDev(dev);
                    added++;
                }
            }
            // The count is the full manifest size, which excludes the controller's own unid 1 and
            // does not depend on the page.
            resp.setDevObjCount(all.size());
        }

        // Access records from the enumerator's synced set.
        AccessRecordEnumerator e = enumerator;
        if (e != null) {
            if (query.getCredAllPresenceCase()
                    == SpCoreProto.DbQuery.CredAllPresenceCase.CREDALL && query.getCredAll()) {
                // The page and the count are both taken from this one set, so they agree within a
                // single reply.
                Set<Integer> u = e.syncedUnids(AccessRecordEnumerator.RecordType.CRED);
                for (int unid : page(u, query.hasCredPagination(), query.getCredPagination()))
                    resp.addCred(SpCoreProtoData.Cred.newBuilder().setUnid(unid).build());
                resp.setCredObjCount(u.size());
            }
            if (query.getCredHolderAllPresenceCase()
                    == SpCoreProto.DbQuery.CredHolderAllPresenceCase.CREDHOLDERALL && query.getCredHolderAll()) {
                Set<Integer> u = e.syncedUnids(AccessRecordEnumerator.RecordType.CRED_HOLDER);
                for (int unid : page(u, query.hasCredHolderPagination(), query.getCredHolderPagination()))
                    resp.addCredHolder(SpCoreProtoData.CredHolder.newBuilder().setUnid(unid).build());
                resp.setCredHolderObjCount(u.size());
            }
            if (query.getSchedAllPresenceCase()
                    == SpCoreProto.DbQuery.SchedAllPresenceCase.SCHEDALL && query.getSchedAll()) {
                Set<Integer> u = e.syncedUnids(AccessRecordEnumerator.RecordType.SCHED);
                for (int unid : page(u, query.hasSchedPagination(), query.getSchedPagination()))
                    resp.addSched(SpCoreProtoData.Sched.newBuilder().setUnid(unid).build());
                resp.setSchedObjCount(u.size());
            }
            if (query.getPrivAllPresenceCase()
                    == SpCoreProto.DbQuery.PrivAllPresenceCase.PRIVALL && query.getPrivAll()) {
                Set<Integer> u = e.syncedUnids(AccessRecordEnumerator.RecordType.PRIV);
                for (int unid : page(u, query.hasPrivPagination(), query.getPrivPagination()))
                    resp.addPriv(SpCoreProtoData.Priv.newBuilder().setUnid(unid).build());
                resp.setPrivObjCount(u.size());
            }
            if (query.getHolAllPresenceCase()
                    == SpCoreProto.DbQuery.HolAllPresenceCase.HOLALL && query.getHolAll()) {
                Set<Integer> u = e.syncedUnids(AccessRecordEnumerator.RecordType.HOL);
                for (int unid : page(u, query.hasHolPagination(), query.getHolPagination()))
                    resp.addHol(SpCoreProtoData.Hol.newBuilder().setUnid(unid).build());
                resp.setHolObjCount(u.size());
            }
        }

        return SpCoreProto.SpCoreMessage.newBuilder()
                .setType(SpCoreProto.SpCoreMessage.Type.DB_QUERY_RESP)
                .setDbQueryResp(resp)
                .build();
    }

    /**
     * Applies the request's pagination window (above-unid cursor + page
     * size) to a synced-set snapshot: ascending unid order,
     * returning only unids above the cursor, capped at the page size.
     */
    private static List<Integer> page(Set<Integer> unids, boolean hasPagination,
                                      SpCoreProto.PaginationReq pagination) {
        // The set's iteration order is not relied on; sorting gives the ascending order that the
        // above-unid cursor needs.
        List<Integer> sorted = new ArrayList<>(unids);
        Collections.sort(sorted);
        // The default cursor of 0 also excludes zero and negative unids when no pagination is
        // sent.
        int aboveUnid = 0;
        int pageSize = Integer.MAX_VALUE;
        if (hasPagination) {
            if (pagination.getAboveUnidPresenceCase()
                    == SpCoreProto.PaginationReq.AboveUnidPresenceCase.ABOVEUNID) {
                aboveUnid = pagination.getAboveUnid();
            }
            pageSize = pagination.getPageSize();
        }
        List<Integer> out = new ArrayList<>();
        for (Integer u : sorted) {
            // Example: unids {9, 3, 7}, aboveUnid 3, pageSize 1 gives [7]. The next request would
            // pass 7 as its cursor to get [9].
            if (u > aboveUnid && out.size() < pageSize) {
                out.add(u);
            }
        }
        return out;
    }

    /**
     * Subcontroller Dev: an R2R I/O controller under {@code parentUnid}.
     */
    private static SpCoreProtoData.Dev buildR2r(String controllerId, SubcontrollerInfo sub, int unid, int parentUnid) {
        // The UUID is scoped by controllerId and the sub's Niagara id. A non-positive address is
        // sent as an empty string.
        return SpCoreProtoData.Dev.newBuilder()
                .setUnid(unid)
                .setUuid(SyncId.forNiagaraObject(SyncType.R2R, controllerId, sub.getNiagaraId()).toString())
                .setName(sub.getName())
                .setDevType(SpCoreProtoEnums.DevType.DevType_IO_CONTROLLER)
                .setDevSubType(SpCoreProtoEnums.DevSubType.DevSubType_IO_CONTROLLER_SUB)
                .setDevMod(SpCoreProtoEnums.DevMod.DevMod_IO_CONTROLLER_NIAGARA_R2R)
                .setDevPlatform(SpCoreProtoEnums.DevPlatform.DevPlatform_Z9_NIAGARA)
                .setAddress(sub.getAddress() > 0 ? String.valueOf(sub.getAddress()) : "")
                .setEnabled(true)
                .setPhysicalParentUnid(parentUnid)
                .setExtController(SpCoreProtoData.Controller.newBuilder()
                        .setControllerConfig(SpCoreProtoData.ControllerConfig.getDefaultInstance()))
                .build();
    }

    /**
     * Doors always get an empty address. Their UUID uses the DOOR type, so a door and a sub with
     * the same Niagara id still get different UUIDs.
     */
    private static SpCoreProtoData.Dev buildDoor(
            String controllerId,
            DoorInfo info,
            int unid,
            int parentUnid
    ) {
        // Door config from the hardware config when present, else the default.
        SpCoreProtoData.DoorConfig doorConfig = info.getHardwareConfig() != null
                ? info.getHardwareConfig().toDoorConfig()
                : SpCoreProtoData.DoorConfig.getDefaultInstance();

        return SpCoreProtoData.Dev.newBuilder()
                .setUnid(unid)
                .setUuid(SyncId.forNiagaraObject(SyncType.DOOR, controllerId, info.getNiagaraId()).toString())
                .setName(info.getName())
                .setDevType(SpCoreProtoEnums.DevType.DevType_DOOR)
                .setDevMod(SpCoreProtoEnums.DevMod.DevMod_DOOR_Z9_NIAGARA)
                .setDevPlatform(SpCoreProtoEnums.DevPlatform.DevPlatform_Z9_NIAGARA)
                .setAddress("")
                .setEnabled(true)
                .setPhysicalParentUnid(parentUnid)
                .setExtDoor(SpCoreProtoData.Door.newBuilder().setDoorConfig(doorConfig))
                .build();
    }
}
