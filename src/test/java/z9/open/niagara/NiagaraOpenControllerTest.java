/*
 * The session jobs, each run through NiagaraOpenController over TLS on loopback against the
 * SP-Core stand-in.
 */
package z9.open.niagara;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import z9.open.niagara.access.AccessRecordEnumerator;
import z9.open.niagara.access.DoorInfo;
import z9.open.niagara.access.SubcontrollerInfo;
import z9.open.niagara.cmd.DoorCommander;
import z9.open.niagara.evt.AccessEventDef;
import z9.open.niagara.evt.DoorSnapshot;
import z9.open.niagara.evt.NiagaraEventDef;
import z9.open.niagara.evt.NiagaraEventListener;
import z9.open.niagara.evt.NiagaraEventSource;
import z9.open.niagara.evt.NiagaraStatusDef;
import z9.open.niagara.evt.SubcontrollerEventDef;
import z9.open.niagara.evt.SubcontrollerStatusDef;
import z9.open.niagara.protocol.ControllerCommandHandler;
import z9.open.niagara.store.InMemoryControllerStore;
import z9.open.niagara.stubs.SpCoreServerStub;
import z9.open.niagara.stubs.StubTls;
import z9.open.niagara.sync.DeviceSource;
import z9.open.niagara.takeover.TakeoverConfig;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/**
 * JUnit builds a new instance per test, so each test gets its own store and its own stub from
 * startSpCore().
 */
class NiagaraOpenControllerTest {

    // Unids: r2r-1 = 2, r2r-2 = 3, door-1 = 4, door-2 = 5, door-3 = 6 (names an unknown subcontroller).
    static final DeviceSource STATION = new DeviceSource() {
        public List<SubcontrollerInfo> subcontrollers() {
            return Arrays.asList(new SubcontrollerInfo("r2r-1", "R2R-1", 1, null), new SubcontrollerInfo("r2r-2", "R2R-2", 2, null));
        }
        public List<DoorInfo> doors() {
            // door-3 names a subcontroller that is not in the list; servesTheDeviceTreeInPages
            // expects its physical parent unid to be 2.
            return Arrays.asList(new DoorInfo("door-1", "Front", "r2r-1", null), new DoorInfo("door-2", "Back", "r2r-2", null),
                    new DoorInfo("door-3", "Store", "gone", null));
        }
    };
    /**
     * The door mode handed to the status calls.
     */
    static final SpCoreProtoData.DoorMode UNLOCKED = SpCoreProtoData.DoorMode.newBuilder()
            .setStaticState(SpCoreProtoEnums.DoorModeStaticState.DoorModeStaticState_UNLOCKED).build();

    SpCoreServerStub spCore;
    InMemoryControllerStore store = new InMemoryControllerStore();
    NiagaraOpenController controller;
    NiagaraEventListener listener;

    @BeforeEach
    void startSpCore() throws Exception {
        spCore = new SpCoreServerStub(0, "T1", 2);
    }

    @AfterEach
    void stop() throws Exception {
        // The field holds only the most recently built controller, since controller(...) reassigns
        // it.
        if (controller != null) controller.close();
        spCore.close();
    }

    /**
     * Each call builds a new controller on loopback at the stub's port, sharing the test's store,
     * and makes it the current one.
     */
    NiagaraOpenController controller(String takeoverId) throws Exception {
        controller = new NiagaraOpenController("aa:bb", SpCoreProtoEnums.DevMod.DevMod_CONTROLLER_Z9_NIAGARA,
                new TakeoverConfig("127.0.0.1", spCore.getPort(), takeoverId, StubTls.context()), STATION, store);
        controller.setEventSource(new NiagaraEventSource() {
            // Keeps the listener so tests can push Niagara events from the test thread as if the
            // station reported them.
            public void start(NiagaraEventListener l) { listener = l; }
            public void stop() { listener = null; }
        });
        return controller;
    }

    @Test
    void goesOnlineAndIsRefusedWithAnotherTakeoverId() throws Exception {
        controller("T1").start();
        assertTrue(controller.awaitOnline(10, TimeUnit.SECONDS));
        NiagaraOpenController refused = controller("other");
        // Its identification carries "other" rather than "T1", so SP-Core refuses it: the session
        // must end within ten seconds and never go online.
        refused.start();
        assertTimeoutPreemptively(Duration.ofSeconds(10), refused::awaitClosed);
        assertFalse(refused.awaitOnline(0, TimeUnit.SECONDS));
    }

    @Test
    void servesTheDeviceTreeInPages() throws Exception {
        controller("T1").start();
        assertTrue(controller.awaitDevicesUploaded(10, TimeUnit.SECONDS));
        List<SpCoreProtoData.Dev> devs = new ArrayList<>();
        for (int page = 0; page < 3; page++) {
            SpCoreProto.DbQueryResp resp = spCore.next(SpCoreMessage.Type.DB_QUERY_RESP).getDbQueryResp();
            // Every page repeats the total of 5 devices, which is what lets the connection spot
            // the last one.
            assertEquals(5, resp.getDevObjCount());
            devs.addAll(resp.getDevList());
        }
        int[] parents = new int[devs.size()];
        for (int i = 0; i < parents.length; i++) {
            assertEquals(i + 2, devs.get(i).getUnid());
            parents[i] = devs.get(i).getPhysicalParentUnid();
        }
        // The two subcontrollers hang off unid 1, door-1 off r2r-1 (2), door-2 off r2r-2 (3), and
        // door-3 off 2.
        assertArrayEquals(new int[] {1, 1, 2, 3, 2}, parents);
    }

    @Test
    void storesAndDeletesRecordsAndResolvesPrivilegeDoors() throws Exception {
        // Record queries are then answered from the same store that the DB_CHANGEs fill.
        controller("T1").setAccessEnumerator(store);
        controller.start();
        assertTrue(controller.awaitEvtFlowStarted(10, TimeUnit.SECONDS));
        // The privilege names door unids 4 and 99; only 4 is a door, so resolving it below gives
        // door-1 alone.
        for (String line : new String[] {"store cred 10 alice", "store cred 11 bob", "store priv 20 front 4 99"})
            assertTrue(spCore.reply(spCore.send(line)).getResp().getSuccess());
        SpCoreProto.DbQueryResp resp = spCore.reply(spCore.send("query")).getDbQueryResp();
        assertEquals(2, resp.getCredObjCount());
        // Index 1 holds 11, so the test expects credentials in ascending unid order.
        assertEquals(11, resp.getCred(1).getUnid());
        assertEquals(20, resp.getPriv(0).getUnid());
        spCore.reply(spCore.send("delete cred 10"));
        resp = spCore.reply(spCore.send("query")).getDbQueryResp();
        assertEquals(1, resp.getCredObjCount());
        assertEquals(11, resp.getCred(0).getUnid());
        assertEquals(Collections.singletonList("door-1"), store.privDoorNiagaraIds(20));
    }

    @Test
    void relaysEventsQueuedBeforeTheEventFlowStarts() throws Exception {
        final CountDownLatch gate = new CountDownLatch(1);
        controller("T1").setAccessEnumerator(new AccessRecordEnumerator() {
            public Set<Integer> syncedUnids(RecordType type) {
                try { gate.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
                return Collections.emptySet();
            }
        });
        controller.start();
        listener.onAccessEvent(new AccessEventDef("door-2", "Back", SpCoreProtoEnums.EvtCode.EvtCode_ACCESS_GRANTED, "77"));
        // "nope" is no known door, so this event is dropped: four reports leave three queued.
        listener.onAccessEvent(new AccessEventDef("nope", "X", SpCoreProtoEnums.EvtCode.EvtCode_ACCESS_DENIED, "1"));
        listener.onDoorStateEvent(new NiagaraEventDef("door-1", "Front", SpCoreProtoEnums.EvtCode.EvtCode_DOOR_OPENED, 5L));
        listener.onSubcontrollerStateEvent(new SubcontrollerEventDef("r2r-2", "R2R-2", SpCoreProtoEnums.EvtCode.EvtCode_DEV_COMM_LOST, 6L));
        // The record query holds the session before EVT_CONTROL, so all three are still queued.
        assertEquals(3, controller.getEvtUploader().pending().size());
        gate.countDown();
        // Releasing the gate lets the record query finish and EVT_CONTROL arrive, which flushes
        // all three in one EVT message.
        List<SpCoreProtoData.Evt> evts = spCore.next(SpCoreMessage.Type.EVT).getEvtList();
        assertEquals(3, evts.size());
        assertEquals(5, evts.get(0).getDevUnid());
        assertEquals("77", evts.get(0).getCredNum());
        assertEquals(SpCoreProtoEnums.EvtCode.EvtCode_DOOR_OPENED, evts.get(1).getEvtCode());
        assertEquals(4, evts.get(1).getDevUnid());
        assertEquals(3, evts.get(2).getDevUnid());
        // Event unids follow report order: door-2 (unid 5) gets 1, door-1 (4) gets 2, r2r-2 (3)
        // gets 3.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(evts.get(0).getUnid(), evts.get(1).getUnid(), evts.get(2).getUnid()));
        assertTrue(controller.getEvtUploader().pending().isEmpty());
    }

    @Test
    void relaysDoorAndSubcontrollerStatus() throws Exception {
        controller("T1").start();
        assertTrue(controller.awaitDevStateFlowStarted(10, TimeUnit.SECONDS));
        // door-3's unknown subcontroller does not stop its status from reaching SP-Core under its
        // own unid, 6.
        listener.onDoorStatus(new NiagaraStatusDef("door-3", new DoorSnapshot(true, false), UNLOCKED,
                SpCoreProtoEnums.TamperState.TamperState_TAMPER, 7L));
        SpCoreProtoData.DevStateRecord door = spCore.next(SpCoreMessage.Type.DEV_STATE).getDevStateRecord(0);
        assertEquals(6, door.getDevUnid());
        assertTrue(door.getDoorOpen() && !door.getDoorLocked());
        assertEquals(SpCoreProtoEnums.TamperState.TamperState_TAMPER, door.getTamper());
        listener.onSubcontrollerStatus(new SubcontrollerStatusDef("r2r-1", true, 8L));
        SpCoreProtoData.DevStateRecord sub = spCore.next(SpCoreMessage.Type.DEV_STATE).getDevStateRecord(0);
        assertEquals(2, sub.getDevUnid());
        assertTrue(sub.getOnline());
    }

    @Test
    void reportsDoorEventAndStatusDirectly() throws Exception {
        controller("T1").start();
        assertTrue(controller.awaitDevStateFlowStarted(10, TimeUnit.SECONDS));
        // These calls take the local unid directly, with no Niagara id to resolve.
        controller.reportDoorEvent(4, "Front", SpCoreProtoEnums.EvtCode.EvtCode_DOOR_HELD_OPEN);
        assertEquals(SpCoreProtoEnums.EvtCode.EvtCode_DOOR_HELD_OPEN, spCore.next(SpCoreMessage.Type.EVT).getEvt(0).getEvtCode());
        controller.reportDoorStatus(5, new DoorSnapshot(false, true), UNLOCKED, SpCoreProtoEnums.TamperState.TamperState_NORMAL);
        assertEquals(5, spCore.next(SpCoreMessage.Type.DEV_STATE).getDevStateRecord(0).getDevUnid());
    }

    @Test
    void carriesOutDoorCommandsAndRefusesCommandsWithoutHandler() throws Exception {
        final List<String> done = new ArrayList<>();
        controller("T1").setDoorCommander(new DoorCommander() {
            public void setDoorMode(String doorNiagaraId, SpCoreProtoData.DoorMode doorMode) {
                done.add(doorNiagaraId + " " + doorMode.getStaticState());
            }
        });
        controller.start();
        assertTrue(controller.awaitOnline(10, TimeUnit.SECONDS));
        // Unid 5 is door-2, so the commander receives door-2 with the UNLOCKED static state.
        assertTrue(spCore.reply(spCore.send("mode 5 UNLOCKED")).getResp().getSuccess());
        assertEquals(Collections.singletonList("door-2 DoorModeStaticState_UNLOCKED"), done);
        // Unid 3 is r2r-2, not a door, so the command fails; the next one fails because no command
        // handler is set.
        assertFalse(spCore.reply(spCore.send("mode 3 LOCKED")).getResp().getSuccess());
        assertFalse(spCore.reply(spCore.send("cmd reboot")).getResp().getSuccess());
    }

    @Test
    void handlesControllerCommands() throws Exception {
        final List<String> done = new ArrayList<>();
        controller("T1").setCommandHandler(new ControllerCommandHandler() {
            public boolean handle(SpCoreProto.ControllerCmd cmd) {
                // List.add returns true, so each command is answered as handled.
                return done.add(cmd.getCommand());
            }
        });
        controller.start();
        assertTrue(controller.awaitOnline(10, TimeUnit.SECONDS));
        assertTrue(spCore.reply(spCore.send("cmd sync clock")).getResp().getSuccess());
        assertEquals(Collections.singletonList("sync clock"), done);
    }

    @Test
    void closeEndsTheSession() throws Exception {
        controller("T1").start();
        assertTrue(controller.awaitOnline(10, TimeUnit.SECONDS));
        controller.close();
        assertTimeoutPreemptively(Duration.ofSeconds(10), controller::awaitClosed);
        // A close() before start(), or a failed connect, ends the session without a reader.
        NiagaraOpenController stopped = controller("T1");
        stopped.close();
        stopped.start();
        assertTimeoutPreemptively(Duration.ofSeconds(10), stopped::awaitClosed);
        spCore.close();
        // With SP-Core closed the connect is refused and start() throws; the call also makes that
        // controller the current one, so the next line waits on it.
        assertThrows(IOException.class, controller("T1")::start);
        assertTimeoutPreemptively(Duration.ofSeconds(10), controller::awaitClosed);
    }
}
