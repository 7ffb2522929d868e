package jalterix.data;

import jalterix.Device;

/** A remote logical drive member (3.71 firmware): a drive record, held under key 41. */
public class RemoteMediaExtent extends EIObject {
	public RemoteMediaExtent(byte[] source, Device device) {
		super(source, 41, null, device);
	}
}
