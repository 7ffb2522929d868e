package jalterix.data;

import jalterix.Device;

/** The valid values a host-side page setting accepts (EI valid value list reply). */
public class HostSideValidValueList extends EIObject {
	public HostSideValidValueList(byte[] source, Device device) {
		super(source, 0, null, device);
	}
}
