/*
 * Stand-in for the SP-Core server, a host that cannot be had here. It listens on 127.0.0.1 and, for
 * each controller that dials in, answers IDENTIFICATION (refusing another takeover id), pages
 * through the devices, queries the five record types, starts the event and device-state flows,
 * and prints every message it receives. Typed lines (see send) send requests to the latest
 * controller; tests call the same methods and take what arrived with next and reply.
 */
package z9.open.niagara.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.protobuf.TextFormat;

import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/** SP-Core server stand-in: {@code main(port, takeoverId, pageSize)}. */
public final class SpCoreServerStub implements Closeable {

    private static final long WAIT_MS = 10_000;

    private final ServerSocket server;
    private final String takeoverId;
    private final int pageSize;
    private final AtomicInteger requestIds = new AtomicInteger();
    private final List<SpCoreMessage> received = new ArrayList<>();
    private volatile Socket current;

    public SpCoreServerStub(int port, String takeoverId, int pageSize) throws Exception {
        this.takeoverId = takeoverId;
        this.pageSize = pageSize;
        server = StubTls.context().getServerSocketFactory().createServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        Thread session = new Thread(new Runnable() {
                            public void run() { serve(socket); }
                        }, "spcore-stub-session");
                        session.setDaemon(true);
                        session.start();
                    }
                } catch (IOException closed) {
                    // server closed
                }
            }
        }, "spcore-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() { return server.getLocalPort(); }

    private void serve(Socket socket) {
        int devices = 0;
        try {
            InputStream in = socket.getInputStream();
            SpCoreMessage msg;
            while ((msg = SpCoreMessage.parseDelimitedFrom(in)) != null) {
                System.out.println("<- " + TextFormat.printer().emittingSingleLine(true).printToString(msg));
                synchronized (received) {
                    received.add(msg);
                    received.notifyAll();
                }
                if (msg.getType() == SpCoreMessage.Type.IDENTIFICATION) {
                    boolean ok = takeoverId.equals(msg.getIdentification().getTakeoverId());
                    if (ok) current = socket;
                    write(socket, SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.IDENTIFICATION_RESP)
                            .setResp(SpCoreProto.Resp.newBuilder().setSuccess(ok)).build());
                    if (!ok) {
                        System.out.println("refused takeover id " + msg.getIdentification().getTakeoverId());
                        break;
                    }
                    write(socket, devQuery(0));
                } else if (msg.getType() == SpCoreMessage.Type.DB_QUERY_RESP && msg.getDbQueryResp().getDevCount() > 0) {
                    SpCoreProto.DbQueryResp page = msg.getDbQueryResp();
                    devices += page.getDevCount();
                    if (devices < page.getDevObjCount()) {
                        write(socket, devQuery(page.getDev(page.getDevCount() - 1).getUnid()));
                    } else {
                        System.out.println("served " + devices + " of " + page.getDevObjCount() + " devices");
                        write(socket, recordQuery(requestIds.incrementAndGet()));
                        write(socket, SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.EVT_CONTROL).build());
                        write(socket, SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DEV_STATE_CONTROL).build());
                    }
                } else if (msg.getType() == SpCoreMessage.Type.DB_QUERY_RESP) {
                    SpCoreProto.DbQueryResp r = msg.getDbQueryResp();
                    System.out.println("records: cred=" + r.getCredObjCount() + " credHolder=" + r.getCredHolderObjCount()
                            + " sched=" + r.getSchedObjCount() + " priv=" + r.getPrivObjCount() + " hol=" + r.getHolObjCount());
                }
            }
        } catch (IOException e) {
            System.out.println("session error: " + e.getMessage());
        }
        System.out.println("session ended");
        try { socket.close(); } catch (IOException ignore) {}
    }

    private SpCoreMessage devQuery(int aboveUnid) {
        SpCoreProto.PaginationReq.Builder page = SpCoreProto.PaginationReq.newBuilder().setPageSize(pageSize);
        if (aboveUnid > 0) page.setAboveUnid(aboveUnid);
        return SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DB_QUERY).setDbQuery(SpCoreProto.DbQuery.newBuilder()
                .setRequestId(requestIds.incrementAndGet()).setDevAll(true).setDevPagination(page)).build();
    }

    private static SpCoreMessage recordQuery(int id) {
        return SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DB_QUERY).setDbQuery(SpCoreProto.DbQuery.newBuilder()
                .setRequestId(id).setCredAll(true).setCredHolderAll(true)
                .setSchedAll(true).setPrivAll(true).setHolAll(true)).build();
    }

    private synchronized void write(Socket socket, SpCoreMessage msg) throws IOException {
        msg.writeDelimitedTo(socket.getOutputStream());
        socket.getOutputStream().flush();
    }

    /**
     * Sends a typed line to the latest controller and returns its request id. Lines:
     * {@code mode UNID LOCKED|UNLOCKED}, {@code cmd TEXT}, {@code store TYPE UNID NAME [DOOR_UNID...]},
     * {@code delete TYPE UNID} (TYPE: cred, credHolder, sched, priv, hol) and {@code query}.
     */
    public int send(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        int id = requestIds.incrementAndGet();
        SpCoreMessage msg;
        if (w[0].equals("mode")) {
            msg = SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DEV_ACTION_REQ).setDevActionReq(
                    SpCoreProto.DevActionReq.newBuilder().setRequestId(id)
                            .setDevUnid(Integer.parseInt(w[1])).setDoorMode(SpCoreProtoData.DoorMode.newBuilder()
                                    .setStaticState(SpCoreProtoEnums.DoorModeStaticState.valueOf("DoorModeStaticState_" + w[2]))))
                    .build();
        } else if (w[0].equals("cmd")) {
            msg = SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.CONTROLLER_CMD).setControllerCmd(
                    SpCoreProto.ControllerCmd.newBuilder().setRequestId(id)
                            .setCommand(line.trim().substring(3).trim())).build();
        } else if (w[0].equals("store") || w[0].equals("delete")) {
            msg = SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DB_CHANGE).setDbChange(dbChange(w, id)).build();
        } else if (w[0].equals("query")) {
            msg = recordQuery(id);
        } else {
            throw new IllegalArgumentException("unknown line: " + line);
        }
        Socket socket = current;
        if (socket == null) throw new IOException("no controller connected");
        write(socket, msg);
        return id;
    }

    private static SpCoreProto.DbChange dbChange(String[] w, int id) {
        SpCoreProto.DbChange.Builder change = SpCoreProto.DbChange.newBuilder()
                .setRequestId(id).setDelete(w[0].equals("delete"));
        int unid = Integer.parseInt(w[2]);
        String name = w.length > 3 ? w[3] : "";
        if (w[1].equals("cred")) change.addCred(SpCoreProtoData.Cred.newBuilder().setUnid(unid).setName(name));
        else if (w[1].equals("credHolder")) change.addCredHolder(SpCoreProtoData.CredHolder.newBuilder().setUnid(unid).setName(name));
        else if (w[1].equals("sched")) change.addSched(SpCoreProtoData.Sched.newBuilder().setUnid(unid).setName(name));
        else if (w[1].equals("hol")) change.addHol(SpCoreProtoData.Hol.newBuilder().setUnid(unid).setName(name));
        else if (w[1].equals("priv")) {
            SpCoreProtoData.Priv.Builder priv = SpCoreProtoData.Priv.newBuilder().setUnid(unid).setName(name);
            for (int i = 4; i < w.length; i++) priv.addDoorUnid(Integer.parseInt(w[i]));
            change.addPriv(priv);
        } else throw new IllegalArgumentException("unknown record type: " + w[1]);
        return change.build();
    }

    /** Takes the oldest received message of this type, or null after 10 s. */
    public SpCoreMessage next(SpCoreMessage.Type type) throws InterruptedException {
        return take(type, 0);
    }

    /** Takes the answer to this request id, or null after 10 s. */
    public SpCoreMessage reply(int requestId) throws InterruptedException {
        return take(null, requestId);
    }

    private SpCoreMessage take(SpCoreMessage.Type type, int requestId) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        synchronized (received) {
            while (true) {
                for (Iterator<SpCoreMessage> it = received.iterator(); it.hasNext();) {
                    SpCoreMessage m = it.next();
                    int id = m.getType() == SpCoreMessage.Type.DB_QUERY_RESP ? m.getDbQueryResp().getRequestId()
                            : m.getResp().getRequestId();
                    if (type != null ? m.getType() == type : id == requestId) {
                        it.remove();
                        return m;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    public void close() throws IOException {
        server.close();
        Socket socket = current;
        if (socket != null) socket.close();
    }

    public static void main(String[] args) throws Exception {
        SpCoreServerStub stub = new SpCoreServerStub(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
        System.out.println("SP-Core stand-in listening on 127.0.0.1:" + stub.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            if (line.trim().isEmpty()) continue;
            try {
                System.out.println("-> request " + stub.send(line));
            } catch (Exception e) {
                System.out.println("not sent: " + e.getMessage());
            }
        }
        stub.close();
    }
}
