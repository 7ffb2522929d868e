package jalterix.SAFTE;

import jalterix.Device;

/**
 * A backup battery (type code 11). Status bit 0x40 (not installed) makes the proxy skip it.
 */
public class Battery extends SAFTEDevice {

	Battery(Device device, byte[] cfg, int descriptor, SAFTEUnit unit) {
		super(device, cfg, descriptor, unit);
	}
}
