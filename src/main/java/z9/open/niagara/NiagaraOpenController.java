/*
 * Runs one SP-Core controller session for a Niagara installation. The constructors build a
 * DbQueryResponder holding the device tree and bind the store's door resolver to it, and the
 * setters wire optional collaborators. start() opens the TLS socket, builds an SpCoreConnection
 * from these pieces and runs it on a daemon reader thread. Live Niagara events come in through the
 * event source listener; the responder maps their Niagara ids to local unids, they are queued in
 * EvtUploader or DevStateUploader, and the connection flushes them at once. The volatile stopping
 * flag and socket let close() on another thread abort a connect or unblock the reader, and the
 * closed latch lets awaitClosed() see the reader end.
 */
package z9.open.niagara;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.open.niagara.access.AccessRecordEnumerator;
import z9.open.niagara.access.DoorInfo;
import z9.open.niagara.cmd.DoorCommander;
import z9.open.niagara.evt.AccessEventDef;
import z9.open.niagara.evt.DevStateUploader;
import z9.open.niagara.evt.DoorSnapshot;
import z9.open.niagara.evt.EvtUploader;
import z9.open.niagara.evt.NiagaraEventDef;
import z9.open.niagara.evt.NiagaraEventListener;
import z9.open.niagara.evt.NiagaraEventSource;
import z9.open.niagara.evt.NiagaraStatusDef;
import z9.open.niagara.evt.SubcontrollerEventDef;
import z9.open.niagara.evt.SubcontrollerStatusDef;
import z9.open.niagara.identification.IdentificationHandler;
import z9.open.niagara.protocol.ControllerCommandHandler;
import z9.open.niagara.protocol.SpCoreConnection;
import z9.open.niagara.protocol.TlsClient;
import z9.open.niagara.store.ControllerStore;
import z9.open.niagara.store.DoorResolver;
import z9.open.niagara.store.InMemoryControllerStore;
import z9.open.niagara.sync.DbQueryResponder;
import z9.open.niagara.sync.DeviceSource;
import z9.open.niagara.takeover.TakeoverConfig;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/**
 * Entry point of the Niagara/SP-Core bridge: one SP-Core controller that serves the Niagara
 * device tree and relays live Niagara events and door status to SP-Core.
 *
 * <p>{@link #start()} dials out to SP-Core over TLS, then spawns a reader thread that runs the
 * SP-Core session until the connection ends. {@link #awaitClosed()} / {@link #close()} let
 * callers observe / stop it.
 */
public final class NiagaraOpenController implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(NiagaraOpenController.class);

    private final String controllerId;
    private final SpCoreProtoEnums.DevMod devMod;
    private final TakeoverConfig takeover;
    private final DbQueryResponder queryResponder;
    private final ControllerStore store;
    /**
     * Shared by the connection and the event listener below: both queue events into it, and the
     * connection sends them with sendPendingEvts.
     */
    private final EvtUploader evtUploader = new EvtUploader(1); // relays live events to SP-Core
    /**
     * Works like evtUploader, but holds device-state records, which the connection sends with
     * sendPendingDevStates.
     */
    private final DevStateUploader devStateUploader = new DevStateUploader(); // door live state -> DevStateRecord

    /**
     * These three are read when start() runs, and the door commander and command handler are
     * handed to the connection at that point, so setting them after start() does not reach the
     * running session.
     */
    private NiagaraEventSource eventSource;
    private DoorCommander doorCommander;
    private ControllerCommandHandler commandHandler;

    /**
     * Volatile because close() may run on another thread and must see the socket start() assigned,
     * so that closing it can break a blocked connect or read.
     */
    private volatile Socket socket;
    /**
     * Null until start() gets past the connect; the await, report and flush methods use it
     * directly, so they need a completed start().
     */
    private SpCoreConnection connection;

    private Thread readerThread;
    /**
     * Set only by close(); start() checks it around the connect to tell a deliberate shutdown from
     * a real connection failure.
     */
    private volatile boolean stopping;
    /**
     * Volatile so the reader thread sees a callback installed after start().
     */
    private volatile Consumer<Throwable> onFatalError;
    /**
     * Counted down in the reader's finally block, however the session ends, or by start() when it
     * ends before the reader exists; awaitClosed() waits on it.
     */
    private final CountDownLatch closed = new CountDownLatch(1);

    /** Max wait for the reader thread to finish after the socket is closed. */
    private static final long READER_JOIN_TIMEOUT_MS = 5_000;

    public NiagaraOpenController(String controllerId, SpCoreProtoEnums.DevMod devMod, TakeoverConfig takeover,
                              List<DoorInfo> predefinedDoors) {
        // Uses an in-memory store when the caller supplies none.
        this(controllerId, devMod, takeover, predefinedDoors, new InMemoryControllerStore());
    }

    /** Same, with a caller-supplied store. */
    public NiagaraOpenController(String controllerId, SpCoreProtoEnums.DevMod devMod, TakeoverConfig takeover,
                              List<DoorInfo> predefinedDoors, ControllerStore store) {
        // The responder gets an empty subcontroller list, so the device tree holds only the given
        // doors.
        this(controllerId, devMod, takeover,
                new DbQueryResponder(controllerId, Collections.emptyList(), predefinedDoors), store);
    }

    /**
     * Source-fed constructor: the device tree is built from a {@link DeviceSource}
     * (subcontrollers + doors) instead of a predefined door list.
     */
    public NiagaraOpenController(String controllerId, SpCoreProtoEnums.DevMod devMod, TakeoverConfig takeover,
                              DeviceSource deviceSource, ControllerStore store) {
        // subcontrollers() and doors() are each called once, here at construction.
        this(controllerId, devMod, takeover,
                new DbQueryResponder(controllerId, deviceSource.subcontrollers(), deviceSource.doors()), store);
    }

    /**
     * Every other constructor ends here, so the resolver binding below always happens.
     */
    public NiagaraOpenController(String controllerId, SpCoreProtoEnums.DevMod devMod, TakeoverConfig takeover,
                              DbQueryResponder responder, ControllerStore store) {
        this.controllerId = controllerId; this.devMod = devMod; this.takeover = takeover;
        this.queryResponder = responder; this.store = store;
        // Bind a door resolver mapping local door unids to their Niagara ids.
        // The resolver returns null for a unid the responder does not know, so the store may be
        // handed a door with no Niagara id.
        this.store.bindDoorResolver(new DoorResolver() {
            public String niagaraIdForUnid(int localUnid) {
                DoorInfo d = queryResponder.doorForUnid(localUnid);
                return d == null ? null : d.getNiagaraId();
            }
        });
    }

    // ---- wiring (set before start()) ------------------------------------------------------------

    public void setEventSource(NiagaraEventSource eventSource) { this.eventSource = eventSource; }
    /**
     * Stored in the responder rather than in this class.
     */
    public void setAccessEnumerator(AccessRecordEnumerator enumerator) { queryResponder.setEnumerator(enumerator); }
    public void setDoorCommander(DoorCommander doorCommander) { this.doorCommander = doorCommander; }

    /** Installs the handler for controller commands received from SP-Core. */
    public void setCommandHandler(ControllerCommandHandler commandHandler) { this.commandHandler = commandHandler; }

    /** Optional observer for a fatal reader-thread death (an Error or other non-I/O failure). */
    public void setOnFatalError(Consumer<Throwable> onFatalError) { this.onFatalError = onFatalError; }

    // ---- lifecycle ------------------------------------------------------------------------------

    public void start() throws IOException {
        // Connect the TLS socket on the caller thread, then hand the reading to another thread.
        try {
            // Assigned to the field before connecting so a concurrent close() can find and close
            // it, which makes the connect fail instead of blocking.
            SSLSocket s = TlsClient.newSocket(takeover);
            this.socket = s;
            // A close() that ran after newSocket() but before connect(): drop out without connecting.
            if (stopping) { try { s.close(); } catch (IOException ignore) {} closed.countDown(); return; }
            // If close() closes the socket during this call, the resulting exception is caught
            // below and treated as a clean stop because stopping is then true.
            TlsClient.connect(s, takeover);
        } catch (Exception e) {
            // No reader will run, so the session ends here; the socket is released either way.
            closed.countDown();
            if (socket != null) { try { socket.close(); } catch (IOException ignore) {} }
            if (stopping) return; // a concurrent close() aborted the connect -> clean stop
            throw new IOException("TLS connect to " + takeover.getCallbackHostAddress() + ":"
                    + takeover.getCallbackPort() + " failed", e);
        }
        // Identification uses the same controller id, takeover settings and device model given at
        // construction.
        IdentificationHandler ident = new IdentificationHandler(controllerId, takeover, devMod);
        // The connection receives every shared piece: the socket, the responder for device-tree
        // queries, the store, both uploaders and the door commander.
        this.connection = new SpCoreConnection(socket, ident, queryResponder, store, evtUploader, doorCommander, devStateUploader);
        // Handed over as it is at this moment; a later setCommandHandler does not reach this
        // connection.
        this.connection.setCommandHandler(commandHandler);
        readerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Run the SP-Core session until the connection ends.
                    connection.run();
                } catch (IOException e) {
                    // Normal teardown: close() closed the socket under a blocked read, or the peer disconnected.
                    log.warn("connection ended: {}", e.getMessage());
                } catch (Throwable t) {
                    // Not an I/O disconnect: the reader is dead, so surface it loudly -- a log AND
                    // the optional callback -- so the bridge can be restarted.
                    log.error("FATAL: the SP-Core bridge reader thread died of an unrecoverable error; the bridge is dead", t);
                    // Read once into a local because the field is volatile and may change between
                    // the null check and the call.
                    Consumer<Throwable> h = onFatalError;
                    // A throwing callback is swallowed so it cannot replace the original error or
                    // stop the finally block from counting down.
                    if (h != null) { try { h.accept(t); } catch (Throwable ignore) { /* never mask */ } }
                } finally {
                    // Normal, IOException, OR fatal -- the reader is gone either way.
                    closed.countDown();
                }
            }
        }, "spcore-reader");
        // Daemon, so a reader still blocked on the socket does not keep the JVM alive at exit.
        readerThread.setDaemon(true);
        readerThread.start();

        // Started after the connection and reader exist, so the listener's flushes always have a
        // connection; a failure inside is only logged and start() still returns normally.
        startEventSource(); // relay live Niagara events to SP-Core
    }

    /**
     * Subscribe to the {@link NiagaraEventSource} and relay every live event into the SP-Core
     * {@link EvtUploader} / {@link DevStateUploader}. No source = no relay.
     */
    private void startEventSource() {
        // Without an event source nothing is relayed, and the report methods below are the only
        // outbound path.
        if (eventSource == null) return;
        try {
            eventSource.start(new NiagaraEventListener() {
                public void onAccessEvent(AccessEventDef event) {
                    // Resolve the Niagara door id to the local door unid.
                    int localUnid = queryResponder.unidForNiagaraId(event.getDoorNiagaraId());
                    // unidForNiagaraId returns 0 for a Niagara door id the responder does not
                    // know; 0 counts as unknown, so such an event is dropped with a warning and
                    // never sent with unid 0.
                    if (localUnid == 0) {
                        log.warn("access event for unknown door '{}' -- not relayed", event.getDoorNiagaraId());
                        return;
                    }
                    // Access events are stamped with the local time of arrival, while door and
                    // subcontroller events below keep the time carried in the event.
                    evtUploader.reportAccessEvent(event, localUnid, System.currentTimeMillis());
                    // Each event is flushed on its own, on whatever thread the event source calls
                    // from; a send failure is only logged, so the event source never sees it.
                    flushEvents("access event");
                }
                public void onDoorStateEvent(NiagaraEventDef event) {
                    int localUnid = queryResponder.unidForNiagaraId(event.getDoorNiagaraId());
                    if (localUnid == 0) {
                        log.warn("door-state event for unknown door '{}' -- not relayed", event.getDoorNiagaraId());
                        return;
                    }
                    // Same unknown-door rule as access events; the event's own code and time are
                    // queued.
                    evtUploader.reportDoorEvent(localUnid, event.getDoorName(), event.getEvtCode(), event.getTimeMillis());
                    flushEvents("door-state event");
                }

                public void onDoorStatus(NiagaraStatusDef status) {
                    int localUnid = queryResponder.unidForNiagaraId(status.getDoorNiagaraId());
                    if (localUnid == 0) {
                        log.warn("door status for unknown door '{}' -- not relayed", status.getDoorNiagaraId());
                        return;
                    }
                    // Queued as a device-state record, not as an event, so it goes out through the
                    // device-state flush.
                    devStateUploader.reportDoorStatus(localUnid, status.getSnapshot(), status.getDoorMode(),
                            status.getDoorTamper(), status.getTimeMillis());
                    flushDevStates();
                }

                public void onSubcontrollerStatus(SubcontrollerStatusDef status) {
                    // Resolve the subcontroller's Niagara id to its local unid.
                    int localUnid = queryResponder.unidForSubcontroller(status.getNiagaraId());
                    if (localUnid == 0) {
                        log.warn("status for unknown subcontroller '{}' -- not relayed", status.getNiagaraId());
                        return;
                    }
                    // Only the online flag and the time are reported for a subcontroller.
                    devStateUploader.reportSubcontrollerStatus(localUnid, status.getOnline(), status.getTimeMillis());
                    flushDevStates();
                }

                public void onSubcontrollerStateEvent(SubcontrollerEventDef event) {
                    int localUnid = queryResponder.unidForSubcontroller(event.getNiagaraId());
                    if (localUnid == 0) {
                        log.warn("state event for unknown subcontroller '{}' -- not relayed", event.getNiagaraId());
                        return;
                    }
                    evtUploader.reportSubcontrollerEvent(localUnid, event.getName(), event.getEvtCode(), event.getTimeMillis());
                    flushEvents("subcontroller-state event");
                }
            });
        } catch (Exception e) {
            // Not fatal to the bridge -- the event source just stays off.
            log.warn("failed to start the Niagara event source: {}", e.getMessage());
        }
    }

    /** Non-fatal: a send failure is logged, not propagated to the event source. */
    private void flushEvents(String what) {
        // The label only names the event kind in the warning.
        try { connection.sendPendingEvts(); } catch (IOException e) { log.warn("failed to send {}: {}", what, e.getMessage()); }
    }

    private void flushDevStates() {
        // Same pattern as flushEvents, for the device-state queue.
        try { connection.sendPendingDevStates(); } catch (IOException e) { log.warn("failed to send door status: {}", e.getMessage()); }
    }

    /**
     * Waits without a timeout and returns once the reader has ended, whether the session closed
     * normally, failed on I/O or died of a fatal error.
     */
    public void awaitClosed() throws InterruptedException { closed.await(); }

    /** Blocks until the SP-Core connection is online, or the timeout elapses. */
    public boolean awaitOnline(long timeout, TimeUnit unit) throws InterruptedException {
        // Delegates to the connection, so start() must have completed first.
        return connection.awaitOnline(timeout, unit);
    }

    /** Blocks until the controller has served its device tree to SP-Core, or the timeout elapses. */
    public boolean awaitDevicesUploaded(long timeout, TimeUnit unit) throws InterruptedException {
        return connection.awaitDevicesServed(timeout, unit);
    }

    /** Blocks until SP-Core has started the event flow, or the timeout elapses. */
    public boolean awaitEvtFlowStarted(long timeout, TimeUnit unit) throws InterruptedException {
        return connection.awaitEvtFlowStarted(timeout, unit);
    }

    // ---- outbound events -> SP-Core -------------------------------------------------------------

    /**
     * Report a live door event to SP-Core: queue it in the {@link EvtUploader}, then flush it.
     * The {@code doorUnid} must be the door's local unid. Returns the queued
     * {@link SpCoreProtoData.Evt}.
     */
    public SpCoreProtoData.Evt reportDoorEvent(int doorUnid, String doorName, SpCoreProtoEnums.EvtCode evtCode)
            throws IOException {
        // Stamped with the current wall-clock time; unlike the listener path, a send failure here
        // reaches the caller as an IOException.
        SpCoreProtoData.Evt evt = evtUploader.reportDoorEvent(doorUnid, doorName, evtCode, System.currentTimeMillis());
        // The caller gets the queued event back only after this send returns without an
        // IOException.
        connection.sendPendingEvts();
        return evt;
    }

    /** The event uploader behind {@link #reportDoorEvent} (queue / inspect reported events). */
    public EvtUploader getEvtUploader() {
        return evtUploader;
    }

    /** Blocks until SP-Core has started the device-state flow, or the timeout elapses. */
    public boolean awaitDevStateFlowStarted(long timeout, TimeUnit unit) throws InterruptedException {
        return connection.awaitDevStateFlowStarted(timeout, unit);
    }

    /**
     * Report a door's live state (snapshot + {@code DoorMode} + tamper) to SP-Core as a
     * {@link SpCoreProtoData.DevStateRecord}: queue it in the {@link DevStateUploader} and flush it.
     * Returns the queued record.
     */
    public SpCoreProtoData.DevStateRecord reportDoorStatus(int doorUnid, DoorSnapshot snapshot,
                                             SpCoreProtoData.DoorMode doorMode, SpCoreProtoEnums.TamperState tamper)
            throws IOException {
        // Stamped with the current time, then sent at once; a send failure reaches the caller.
        SpCoreProtoData.DevStateRecord rec = devStateUploader.reportDoorStatus(
                doorUnid, snapshot, doorMode, tamper, System.currentTimeMillis());
        connection.sendPendingDevStates();
        return rec;
    }

    /** The door devices served to SP-Core. */
    public List<SpCoreProtoData.Dev> getDoors() {
        // Served by the responder, the same source SP-Core's device-tree queries use.
        return queryResponder.getDoors();
    }

    /** The store this controller persists to. */
    public ControllerStore getStore() { return store; }

    /** True if an OutOfMemoryError appears anywhere in the cause chain. */
    private static boolean isOutOfMemory(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) if (c instanceof OutOfMemoryError) return true;
        return false;
    }

    @Override
    public void close() throws IOException {
        // Set first so a start() still inside its connect sees it and returns quietly instead of
        // throwing.
        stopping = true;
        // Closing the socket makes the reader's blocked read fail with an IOException, which the
        // reader logs as a normal end.
        Socket s = socket;
        if (s != null) { try { s.close(); } catch (IOException ignore) {} }
        // Stopped after the socket is closed, so any listener flush still running fails and is
        // only logged.
        if (eventSource != null) {
            try { eventSource.stop(); } catch (Exception e) { log.warn("error stopping event source: {}", e.getMessage()); }
        }
        // Errors are ignored so the reader join below always runs.
        if (connection != null) { try { connection.close(); } catch (Exception ignore) {} }
        Thread r = readerThread;
        // Never join the reader from itself.
        if (r != null && r != Thread.currentThread()) {
            // The wait is bounded at READER_JOIN_TIMEOUT_MS, and an interrupt during it is
            // restored on the calling thread so the caller can still see it.
            try { r.join(READER_JOIN_TIMEOUT_MS); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            // Still alive after the join: closing the socket did not unblock the reader in time.
            if (r.isAlive())
                log.warn("spcore-reader still running {}ms after close() -- proceeding (a store write may briefly race)", READER_JOIN_TIMEOUT_MS);
        }
    }
}
