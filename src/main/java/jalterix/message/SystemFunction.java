package jalterix.message;

import jalterix.Device;

/**
 * The system functions of one Device; the Device creates it with itself.
 */
public class SystemFunction {
	Device device;

	public SystemFunction(Device device) {
		this.device = device;
	}
}
