package jalterix.data;

import jalterix.Device;

/**
 * Controller configuration page 2/1 (24 bytes). The controller answers it twice, once per
 * controller: the first reply is source, the second source2.
 */
public class PAGE21 extends EIObject {
	public byte[] source2;

	public PAGE21() {
		super(null, PAGE21, null, null);
	}

	public PAGE21(byte[] source, Device device) {
		super(source, PAGE21, null, device);
	}

	public void setSource2(byte[] source2) {
		this.source2 = source2;
	}
}
