package jalterix.data;

import jalterix.Device;

/**
 * A host WWN name: a host id and the name given to it (EI 0x0051 with LUN 255). Device assembles
 * them from the blocks; source is the first block (layout wwnLabel.def).
 */
public class wwnObject extends EIObject {
	String hostId, name;
	int index;

	public wwnObject(byte[] source, String hostId, StringBuffer name, int index, Device device) {
		super(source, DataManager.WWN, "wwnLabel.def", device);
		this.hostId = hostId;
		this.name = name.toString();
		this.index = index;
	}

	public String getHostId() {
		return hostId;
	}

	public String getName() {
		return name;
	}
}
