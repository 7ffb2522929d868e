package jalterix.data;

import jalterix.Device;

/** Controller configuration page 2/4 (450 bytes). */
public class PAGE24 extends EIObject {
	public PAGE24() {
		super(null, PAGE24, null, null);
	}

	public PAGE24(byte[] source, Device device) {
		super(source, PAGE24, null, device);
	}
}
