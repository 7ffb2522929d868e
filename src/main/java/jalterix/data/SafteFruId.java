package jalterix.data;

import jalterix.Device;

/** FRU identification data of an enclosure device (SAF-TE battery FRU record). */
public class SafteFruId extends EIObject {
	public SafteFruId(byte[] source, Device device) {
		super(source, 0, null, device);
	}
}
