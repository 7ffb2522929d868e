package jalterix.data;

import jalterix.Device;

/** Controller configuration page 3/1 (24 bytes, layout page31.def): cache state. */
public class PAGE31 extends EIObject {
	public PAGE31() {
		super(null, PAGE31, "page31.def", null);
	}

	public PAGE31(byte[] source, Device device) {
		super(source, PAGE31, "page31.def", device);
	}

	public int getDirtyCacheBlock() {
		return getIntValue("DirtyCacheBlockCount");
	}
}
