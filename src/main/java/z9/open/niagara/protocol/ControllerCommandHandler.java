/*
 * Carries out a controller command received from SP-Core.
 */
package z9.open.niagara.protocol;

import z9.spcore.proto.SpCoreProto;

/** Handles SP-Core controller commands; the answer is a success only when it returns true. */
public interface ControllerCommandHandler {

    boolean handle(SpCoreProto.ControllerCmd cmd) throws Exception;
}
