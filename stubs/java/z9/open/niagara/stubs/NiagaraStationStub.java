/*
 * Stand-in for the Niagara station, the host program that cannot be had here. It does the
 * station's part and no more: reads a station file of subcontrollers and doors, builds the
 * controller with an in-memory store, a door commander and a command handler that print what they
 * carry out, feeds typed lines to it as live Niagara events, and closes it at end of input.
 */
package z9.open.niagara.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import z9.open.niagara.NiagaraOpenController;
import z9.open.niagara.access.DoorHardwareConfig;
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
import z9.open.niagara.sync.DeviceSource;
import z9.open.niagara.takeover.TakeoverConfig;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/** Niagara station stand-in: {@code main(stationFile, host, port, takeoverId, controllerId)}. */
public final class NiagaraStationStub {

    private static volatile NiagaraEventListener listener;

    public static void main(String[] args) throws Exception {
        final List<SubcontrollerInfo> subs = new ArrayList<>();
        final List<DoorInfo> doors = new ArrayList<>();
        Map<String, String> names = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] w = line.trim().split("\\s+", 6);
            if (w[0].equals("sub")) {
                subs.add(new SubcontrollerInfo(w[1], w[3], Integer.parseInt(w[2]), null));
                names.put(w[1], w[3]);
            } else if (w[0].equals("door")) {
                doors.add(new DoorInfo(w[1], w[5], w[2], new DoorHardwareConfig(Integer.parseInt(w[3]), Integer.parseInt(w[4]))));
                names.put(w[1], w[5]);
            }
        }
        TakeoverConfig takeover = new TakeoverConfig(args[1], Integer.parseInt(args[2]), args[3], StubTls.context());
        InMemoryControllerStore store = new InMemoryControllerStore();
        NiagaraOpenController controller = new NiagaraOpenController(args[4],
                SpCoreProtoEnums.DevMod.DevMod_CONTROLLER_Z9_NIAGARA, takeover, new DeviceSource() {
                    public List<SubcontrollerInfo> subcontrollers() { return subs; }
                    public List<DoorInfo> doors() { return doors; }
                }, store);
        controller.setAccessEnumerator(store);
        controller.setDoorCommander(new DoorCommander() {
            public void setDoorMode(String doorNiagaraId, SpCoreProtoData.DoorMode doorMode) {
                System.out.println("door " + doorNiagaraId + " set to " + doorMode.getStaticState());
            }
        });
        controller.setCommandHandler(new ControllerCommandHandler() {
            public boolean handle(SpCoreProto.ControllerCmd cmd) {
                System.out.println("controller command: " + cmd.getCommand());
                return true;
            }
        });
        controller.setEventSource(new NiagaraEventSource() {
            public void start(NiagaraEventListener l) { listener = l; }
            public void stop() { listener = null; }
        });
        controller.start();
        System.out.println("online: " + controller.awaitOnline(10, TimeUnit.SECONDS));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] w = line.trim().split("\\s+");
            NiagaraEventListener l = listener;
            long now = System.currentTimeMillis();
            try {
                if (w[0].equals("access"))
                    l.onAccessEvent(new AccessEventDef(w[1], names.get(w[1]), code(w[2]), w[3]));
                else if (w[0].equals("door"))
                    l.onDoorStateEvent(new NiagaraEventDef(w[1], names.get(w[1]), code(w[2]), now));
                else if (w[0].equals("status"))
                    l.onDoorStatus(new NiagaraStatusDef(w[1], new DoorSnapshot(w[2].equals("open"), w[3].equals("locked")),
                            SpCoreProtoData.DoorMode.newBuilder().setStaticState(w[3].equals("locked")
                                    ? SpCoreProtoEnums.DoorModeStaticState.DoorModeStaticState_LOCKED
                                    : SpCoreProtoEnums.DoorModeStaticState.DoorModeStaticState_UNLOCKED).build(),
                            w[4].equals("tamper") ? SpCoreProtoEnums.TamperState.TamperState_TAMPER
                                    : SpCoreProtoEnums.TamperState.TamperState_NORMAL, now));
                else if (w[0].equals("sub"))
                    l.onSubcontrollerStatus(new SubcontrollerStatusDef(w[1], w[2].equals("online"), now));
                else if (w[0].equals("subevt"))
                    l.onSubcontrollerStateEvent(new SubcontrollerEventDef(w[1], names.get(w[1]), code(w[2]), now));
                else if (!w[0].isEmpty()) System.out.println("unknown line: " + line);
            } catch (RuntimeException e) {
                System.out.println("bad line '" + line + "': " + e);
            }
        }
        controller.close();
        System.out.println("closed");
    }

    private static SpCoreProtoEnums.EvtCode code(String name) {
        return SpCoreProtoEnums.EvtCode.valueOf("EvtCode_" + name);
    }
}
