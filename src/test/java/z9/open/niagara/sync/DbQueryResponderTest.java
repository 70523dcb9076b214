/*
 * DbQueryResponder's unid layout, device paging and record sections.
 */
package z9.open.niagara.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import z9.open.niagara.access.AccessRecordEnumerator;
import z9.open.niagara.access.DoorInfo;
import z9.open.niagara.access.SubcontrollerInfo;
import z9.spcore.proto.SpCoreProto;

class DbQueryResponderTest {

    /**
     * Two subcontrollers and three doors: d1 hangs under s2, d2 names a parent that is not listed
     * and d3 has none, so the tests see both a found parent and the fallback.
     */
    static DbQueryResponder responder() {
        return new DbQueryResponder("aa:bb", Arrays.asList(new SubcontrollerInfo("s1", "S1", 1, null),
                new SubcontrollerInfo("s2", "S2", 0, null)), Arrays.asList(new DoorInfo("d1", "D1", "s2", null),
                new DoorInfo("d2", "D2", "unknown", null), new DoorInfo("d3", "D3", null, null)));
    }

    @Test
    void laysOutUnidsAndParents() {
        // Subcontrollers take unids from 2 in list order (s2 is 3), then the doors follow: d1=4,
        // d2=5, d3=6.
        DbQueryResponder r = responder();
        assertEquals(3, r.unidForSubcontroller("s2"));
        // Each lookup knows only its own kind: a door id asked as a subcontroller, or a
        // subcontroller id asked as a door, gives 0, and unid 3 is no door.
        assertEquals(0, r.unidForSubcontroller("d1"));
        assertEquals(4, r.unidForNiagaraId("d1"));
        assertEquals(0, r.unidForNiagaraId("s1"));
        assertEquals("d3", r.doorForUnid(6).getNiagaraId());
        assertNull(r.doorForUnid(3));
        // d1 finds s2 (3), while d2's unknown parent and d3's null parent both fall back to unid
        // 2.
        assertEquals(3, r.getDoors().get(0).getPhysicalParentUnid());
        assertEquals(2, r.getDoors().get(1).getPhysicalParentUnid());
        assertEquals(2, r.getDoors().get(2).getPhysicalParentUnid());
        assertEquals("", r.getSubcontrollers().get(1).getAddress());
        // Without subcontrollers a synthetic one takes unid 2.
        DbQueryResponder bare = new DbQueryResponder(Collections.singletonList(new DoorInfo("d", "D", null, null)));
        assertEquals(3, bare.unidForNiagaraId("d"));
        assertEquals(2, bare.getDoors().get(0).getPhysicalParentUnid());
    }

    @Test
    void pagesDevicesAboveTheCursorWithTheFullCount() {
        // Five devices hold unids 2 to 6; above 3 with a page of 2 gives 4 and 5, while the object
        // count still reports all five.
        SpCoreProto.DbQueryResp resp = responder().respond(SpCoreProto.DbQuery.newBuilder().setDevAll(true)
                .setDevPagination(SpCoreProto.PaginationReq.newBuilder().setAboveUnid(3).setPageSize(2)).build())
                .getDbQueryResp();
        assertEquals(5, resp.getDevObjCount());
        assertEquals(2, resp.getDevCount());
        assertEquals(4, resp.getDev(0).getUnid());
        assertEquals(5, resp.getDev(1).getUnid());
    }

    @Test
    void pagesRecordsFromTheEnumeratorAndAnswersNoneWithoutOne() {
        DbQueryResponder r = responder();
        SpCoreProto.DbQuery query = SpCoreProto.DbQuery.newBuilder().setRequestId(7).setCredAll(true)
                .setCredPagination(SpCoreProto.PaginationReq.newBuilder().setAboveUnid(3).setPageSize(1)).build();
        // No enumerator is set yet, so the credential section comes back empty rather than
        // failing.
        assertEquals(0, r.respond(query).getDbQueryResp().getCredObjCount());
        r.setEnumerator(new AccessRecordEnumerator() {
            public Set<Integer> syncedUnids(RecordType type) {
                // The set {9, 3, 7} is unordered, yet the page of one above 3 must hold 7, the
                // lowest unid past the cursor, while the object count stays 3.
                return type == RecordType.CRED ? new HashSet<>(Arrays.asList(9, 3, 7)) : Collections.<Integer>emptySet();
            }
        });
        SpCoreProto.DbQueryResp resp = r.respond(query).getDbQueryResp();
        // The query's request id is echoed back, and priv stays empty because the query asks only
        // for credentials.
        assertEquals(7, resp.getRequestId());
        assertEquals(3, resp.getCredObjCount());
        assertEquals(1, resp.getCredCount());
        assertEquals(7, resp.getCred(0).getUnid());
        assertEquals(0, resp.getPrivCount());
    }
}
