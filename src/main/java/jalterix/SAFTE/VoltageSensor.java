package jalterix.SAFTE;

import jalterix.Device;

/**
 * A voltage sensor (type code 5); its reading is in millivolts.
 */
public class VoltageSensor extends SAFTEDevice {

	VoltageSensor(Device device, byte[] cfg, int descriptor, SAFTEUnit unit) {
		super(device, cfg, descriptor, unit);
	}
}
