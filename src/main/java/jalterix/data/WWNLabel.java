package jalterix.data;

import jalterix.Device;

/**
 * One 12-byte block of a host WWN name entry (EI 0x0051 with LUN 255, layout wwnLabel.def). The
 * first block holds the host id, following blocks pieces of the name; Flags bit 0x08 says
 * another block of the same entry follows.
 */
public class WWNLabel extends EIObject {
	public WWNLabel(byte[] source, Device device) {
		super(source, 0, "wwnLabel.def", device);
	}

	public boolean hasMoreDescriptor() {
		return (getIntValue("Flags") & 0x08) != 0;
	}

	public byte[] getHostIdBytes() {
		return getByteValue("HostId");
	}

	/** the name piece without its zero padding */
	public byte[] getNameBytes() {
		return getStringValue("Name").getBytes();
	}
}
