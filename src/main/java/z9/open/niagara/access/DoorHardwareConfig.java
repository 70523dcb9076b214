/*
 * A door's hardware timings, served to SP-Core as its DoorConfig.
 */
package z9.open.niagara.access;

import z9.spcore.proto.SpCoreProtoData;

/** Strike and held-open times of a door. */
public final class DoorHardwareConfig {

    private final int strikeTime;
    private final int heldTime;

    public DoorHardwareConfig(int strikeTime, int heldTime) {
        this.strikeTime = strikeTime; this.heldTime = heldTime;
    }

    public SpCoreProtoData.DoorConfig toDoorConfig() {
        return SpCoreProtoData.DoorConfig.newBuilder().setStrikeTime(strikeTime).setHeldTime(heldTime).build();
    }
}
