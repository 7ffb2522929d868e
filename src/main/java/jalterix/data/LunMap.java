package jalterix.data;

import jalterix.Device;

/**
 * One 20-byte descriptor block of a host LUN map entry (EI 0x0051, layout lunMap.def). An entry
 * spans several blocks while Mode bit 0x08 is set. The first block holds the volume (or, for a
 * data service allocation, the 8-byte snapshot volume id in the same place), the partition and
 * the host id template; a following block holds an id mask (Mode bit 0x01 clear) or a piece of
 * the name (bit 0x01 set). Mode bit 0x02: include filter, 0x04: read only.
 * Flags bit 0x01: the LUN is a data service allocation.
 */
public class LunMap extends EIObject {
	public LunMap(byte[] source, Device device) {
		super(source, 0, "lunMap.def", device);
	}

	public int getMode() {
		return getIntValue("Mode");
	}

	public boolean hasMoreDescriptor() {
		return (getMode() & 0x08) != 0;
	}

	public boolean isDataServiceAlloc() {
		return (getIntValue("Flags") & 0x01) != 0;
	}

	public int getLogicalVolumeID() {
		return getIntValue("LogicalVolumeID");
	}

	public int getPartitionIndex() {
		return getIntValue("PartitionIndex");
	}

	public long getSnapShotLogicalVolID() {
		return getLongValue("SnapShotLogicalVolID");
	}

	public byte[] getIdTemplateBytes() {
		return getByteValue("IdTemplate");
	}

	public byte[] getIDMaskBytes() {
		return getByteValue("IDMask");
	}

	/** the name piece without its zero padding */
	public byte[] getNameBytes() {
		return getStringValue("Name").getBytes();
	}
}
