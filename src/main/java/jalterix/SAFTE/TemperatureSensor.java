package jalterix.SAFTE;

import jalterix.Device;

/**
 * A temperature sensor (type code 3); its reading is in degrees Celsius.
 */
public class TemperatureSensor extends SAFTEDevice {

	TemperatureSensor(Device device, byte[] cfg, int descriptor, SAFTEUnit unit) {
		super(device, cfg, descriptor, unit);
	}
}
