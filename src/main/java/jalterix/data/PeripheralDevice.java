package jalterix.data;

import jalterix.Device;

/**
 * Peripheral device status of the controller (EI 0x0029 reply without its 8-byte header, 20
 * bytes, layout peripheral.def): the redundancy status (17 and 18: both controllers run
 * redundant) and the slot (0 or 1) this controller sits in.
 */
public class PeripheralDevice extends EIObject {
	public PeripheralDevice(byte[] source, Device device) {
		super(source, 14, "peripheral.def", device);
	}

	public int getRedundantStatus() {
		return getIntValue("RedundantStatus");
	}

	public String getRedundantStatusString() {
		int s = getRedundantStatus();
		if (s == 17 || s == 18)
			return "Redundant";
		return s == 0 ? "Not Redundant" : "Redundancy Failed";
	}

	public int getControllerSlot() {
		return getIntValue("ControllerSlot");
	}
}
