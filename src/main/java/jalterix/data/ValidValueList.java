package jalterix.data;

import jalterix.Device;

/** The valid values a controller setting accepts (EI valid value list reply). */
public class ValidValueList extends EIObject {
	public ValidValueList(byte[] source, Device device) {
		super(source, 0, null, device);
	}
}
