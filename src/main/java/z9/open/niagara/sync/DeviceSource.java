/*
 * The station's device tree, read once when the controller is built.
 */
package z9.open.niagara.sync;

import java.util.List;

import z9.open.niagara.access.DoorInfo;
import z9.open.niagara.access.SubcontrollerInfo;

/** Supplies the subcontrollers and doors, each in configuration order. */
public interface DeviceSource {

    List<SubcontrollerInfo> subcontrollers();

    List<DoorInfo> doors();
}
