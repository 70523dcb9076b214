/*
 * One SP-Core session over a connected socket. run() identifies the controller, then reads
 * length-delimited SpCoreMessages and answers each until the peer closes. Events and device-state
 * records wait in their uploaders until SP-Core starts that flow, then go out in one message each
 * time they are flushed. Writes are serialized on this object, since the reader and the event
 * source's threads both send.
 */
package z9.open.niagara.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.open.niagara.access.DoorInfo;
import z9.open.niagara.cmd.DoorCommander;
import z9.open.niagara.evt.DevStateUploader;
import z9.open.niagara.evt.EvtUploader;
import z9.open.niagara.identification.IdentificationHandler;
import z9.open.niagara.store.ControllerStore;
import z9.open.niagara.sync.DbQueryResponder;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProtoData;

/** Runs the SP-Core protocol for one controller over one socket. */
public final class SpCoreConnection {

    private static final Logger log = LoggerFactory.getLogger(SpCoreConnection.class);

    private final Socket socket;
    private final IdentificationHandler identification;
    private final DbQueryResponder responder;
    private final ControllerStore store;
    private final EvtUploader evtUploader;
    private final DoorCommander doorCommander;
    private final DevStateUploader devStateUploader;
    /**
     * Read by the reader thread and set from any thread; CONTROLLER_CMD copies it into a local
     * once, so the null check and the call see the same handler.
     */
    private volatile ControllerCommandHandler commandHandler;

    /**
     * Each latch starts at one, opens at most once and then stays open; the await methods below
     * wait on them. This one opens only after identify() returns, so a refused or broken
     * identification leaves it closed for good.
     */
    private final CountDownLatch online = new CountDownLatch(1);
    private final CountDownLatch devicesServed = new CountDownLatch(1);
    /**
     * Until EVT_CONTROL opens this, sendPendingEvts() returns without writing, so events reported
     * before then stay queued; the dev-state latch below gates sendPendingDevStates() the same
     * way.
     */
    private final CountDownLatch evtFlowStarted = new CountDownLatch(1);
    private final CountDownLatch devStateFlowStarted = new CountDownLatch(1);
    /**
     * The send methods only write after a flow latch has opened, and the latches open in
     * dispatch() after run() has set this, so they find it set.
     */
    private OutputStream out;

    public SpCoreConnection(Socket socket, IdentificationHandler identification, DbQueryResponder responder,
                            ControllerStore store, EvtUploader evtUploader, DoorCommander doorCommander,
                            DevStateUploader devStateUploader) {
        this.socket = socket; this.identification = identification; this.responder = responder;
        this.store = store; this.evtUploader = evtUploader; this.doorCommander = doorCommander;
        this.devStateUploader = devStateUploader;
    }

    public void setCommandHandler(ControllerCommandHandler commandHandler) { this.commandHandler = commandHandler; }

    /** Identifies, then reads and answers messages until the peer closes the connection. */
    public void run() throws IOException {
        InputStream in = socket.getInputStream();
        // Assigned under the monitor that write() and the send methods hold, so writers on the
        // event source's threads see the stream.
        synchronized (this) { out = socket.getOutputStream(); }
        // Throws IOException when SP-Core refuses, which ends run() before the online latch opens.
        identification.identify(in, out);
        online.countDown();
        SpCoreMessage msg;
        while ((msg = SpCoreMessage.parseDelimitedFrom(in)) != null) dispatch(msg);
        log.info("SP-Core closed the connection");
    }

    private void dispatch(SpCoreMessage msg) throws IOException {
        switch (msg.getType()) {
            case DB_QUERY:
                SpCoreMessage reply = responder.respond(msg.getDbQuery());
                write(reply);
                SpCoreProto.DbQueryResp resp = reply.getDbQueryResp();
                // The device tree comes in pages whose devObjCount is the total, and device unids
                // run from 2, so the last device has unid count + 1: with 5 devices (unids 2 to 6)
                // the page carrying unid 6 opens the latch.
                for (SpCoreProtoData.Dev dev : resp.getDevList())
                    if (dev.getUnid() == resp.getDevObjCount() + 1) devicesServed.countDown();
                break;
            case DB_CHANGE:
                // Stored before the reply, so a successful DB_CHANGE_RESP means the records are
                // already in the store.
                store.apply(msg.getDbChange());
                write(resp(SpCoreMessage.Type.DB_CHANGE_RESP, msg.getDbChange().getRequestId(), true));
                break;
            case EVT_CONTROL:
                // Opened before flushing so the flush passes its check; a later EVT_CONTROL leaves
                // the latch open and just flushes again.
                evtFlowStarted.countDown();
                sendPendingEvts();
                break;
            case DEV_STATE_CONTROL:
                devStateFlowStarted.countDown();
                sendPendingDevStates();
                break;
            case DEV_ACTION_REQ:
                SpCoreProto.DevActionReq action = msg.getDevActionReq();
                DoorInfo door = responder.doorForUnid(action.getDevUnid());
                // Stays false for a unid that names no door, when no commander is set, or when the
                // commander throws, and the reply then reports failure.
                boolean done = false;
                if (door == null) log.warn("door command for unknown unid {}", action.getDevUnid());
                else if (doorCommander != null) {
                    try {
                        doorCommander.setDoorMode(door.getNiagaraId(), action.getDoorMode());
                        done = true;
                    } catch (Exception e) {
                        log.warn("door command for '{}' failed: {}", door.getNiagaraId(), e.getMessage());
                    }
                }
                write(resp(SpCoreMessage.Type.DEV_ACTION_RESP, action.getRequestId(), done));
                break;
            case CONTROLLER_CMD:
                SpCoreProto.ControllerCmd cmd = msg.getControllerCmd();
                ControllerCommandHandler h = commandHandler;
                boolean handled = false;
                try {
                    // With no handler the command is answered as failed without calling anything.
                    handled = h != null && h.handle(cmd);
                } catch (Exception e) {
                    log.warn("controller command '{}' failed: {}", cmd.getCommand(), e.getMessage());
                }
                write(resp(SpCoreMessage.Type.CONTROLLER_CMD_RESP, cmd.getRequestId(), handled));
                break;
            default:
                // No reply is written for these.
                log.warn("ignoring unexpected {} message", msg.getType());
        }
    }

    private static SpCoreMessage resp(SpCoreMessage.Type type, int requestId, boolean success) {
        return SpCoreMessage.newBuilder().setType(type)
                .setResp(SpCoreProto.Resp.newBuilder().setRequestId(requestId).setSuccess(success)).build();
    }

    /**
     * Serializes whole messages from the reader and event threads so their bytes never interleave;
     * flushing each one sends it at once.
     */
    private synchronized void write(SpCoreMessage msg) throws IOException {
        msg.writeDelimitedTo(out);
        out.flush();
    }

    /** Sends every queued event in one EVT message, once SP-Core has started the event flow. */
    public synchronized void sendPendingEvts() throws IOException {
        if (evtFlowStarted.getCount() > 0) return;
        // A copy, so events reported while this runs stay queued; they are removed only after the
        // write returns, so a failed write leaves them for the next flush. Both send methods hold
        // this object's monitor, so two flushes can't send the same records twice.
        List<SpCoreProtoData.Evt> pending = evtUploader.pending();
        if (pending.isEmpty()) return;
        write(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.EVT).addAllEvt(pending).build());
        evtUploader.remove(pending);
    }

    /** Sends every queued device state in one DEV_STATE message, once SP-Core has started that flow. */
    public synchronized void sendPendingDevStates() throws IOException {
        if (devStateFlowStarted.getCount() > 0) return;
        List<SpCoreProtoData.DevStateRecord> pending = devStateUploader.pending();
        if (pending.isEmpty()) return;
        write(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DEV_STATE).addAllDevStateRecord(pending).build());
        devStateUploader.remove(pending);
    }

    /**
     * False when the timeout passes first; a zero timeout only checks the latch.
     */
    public boolean awaitOnline(long timeout, TimeUnit unit) throws InterruptedException {
        return online.await(timeout, unit);
    }

    public boolean awaitDevicesServed(long timeout, TimeUnit unit) throws InterruptedException {
        return devicesServed.await(timeout, unit);
    }

    public boolean awaitEvtFlowStarted(long timeout, TimeUnit unit) throws InterruptedException {
        return evtFlowStarted.await(timeout, unit);
    }

    public boolean awaitDevStateFlowStarted(long timeout, TimeUnit unit) throws InterruptedException {
        return devStateFlowStarted.await(timeout, unit);
    }

    /**
     * Closing the socket makes the read blocked in run() throw, which ends the session.
     */
    public void close() throws IOException {
        socket.close();
    }
}
