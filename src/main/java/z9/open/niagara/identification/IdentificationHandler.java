/*
 * The first exchange of a session: the controller sends its id, device model and takeover id,
 * and SP-Core accepts or refuses it.
 */
package z9.open.niagara.identification;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import z9.open.niagara.takeover.TakeoverConfig;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoEnums;

/** Identifies the controller to SP-Core. */
public final class IdentificationHandler {

    private final String controllerId;
    private final TakeoverConfig takeover;
    private final SpCoreProtoEnums.DevMod devMod;

    public IdentificationHandler(String controllerId, TakeoverConfig takeover, SpCoreProtoEnums.DevMod devMod) {
        this.controllerId = controllerId; this.takeover = takeover; this.devMod = devMod;
    }

    /** Sends IDENTIFICATION and throws unless SP-Core answers with a successful IDENTIFICATION_RESP. */
    public void identify(InputStream in, OutputStream out) throws IOException {
        SpCoreProto.SpCoreMessage.newBuilder()
                .setType(SpCoreProto.SpCoreMessage.Type.IDENTIFICATION)
                .setIdentification(SpCoreProto.Identification.newBuilder()
                        .setControllerId(controllerId).setDevMod(devMod).setTakeoverId(takeover.getTakeoverId()))
                .build().writeDelimitedTo(out);
        out.flush();
        SpCoreProto.SpCoreMessage reply = SpCoreProto.SpCoreMessage.parseDelimitedFrom(in);
        if (reply == null || reply.getType() != SpCoreProto.SpCoreMessage.Type.IDENTIFICATION_RESP
                || !reply.getResp().getSuccess()) {
            throw new IOException("SP-Core refused the identification of controller " + controllerId);
        }
    }
}
