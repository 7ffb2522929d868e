package jalterix.SAFTE;

import jalterix.Device;

/**
 * A drive slot (type code 4); channelNum and deviceID name the drive in it.
 */
public class Slot extends SAFTEDevice {

	Slot(Device device, byte[] cfg, int descriptor, SAFTEUnit unit) {
		super(device, cfg, descriptor, unit);
	}
}
