package jalterix.data;

import jalterix.Device;

/**
 * A host LUN filter: a partition (or, for a data service allocation, a snapshot volume) mapped
 * to the hosts whose id matches the id template under the mask. Device assembles the values
 * from the descriptor blocks; source is the first block (layout lunMap.def).
 */
public class filterObject extends EIObject {
	int lvId, partNo, channel, scsiID, lun, mode, index;
	long snapshotLVolId;
	String hostId, mask, name;
	/** as in lunObject */
	public boolean primary, isLD;
	public long size;

	public filterObject(byte[] source, int lvId, int partNo, long snapshotLVolId, int channel,
			int scsiID, int lun, int mode, String hostId, String mask, StringBuffer name, int index,
			Device device) {
		super(source, DataManager.LUN_FILTER, "lunMap.def", device);
		this.lvId = lvId;
		this.partNo = partNo;
		this.snapshotLVolId = snapshotLVolId;
		this.channel = channel;
		this.scsiID = scsiID;
		this.lun = lun;
		this.mode = mode;
		this.hostId = hostId;
		this.mask = mask;
		this.name = name.toString();
		this.index = index;
	}

	public int getChannelNum() {
		return channel;
	}

	public int getScsiID() {
		return scsiID;
	}

	public int getLunNum() {
		return lun;
	}

	public int getLogicalVolumeId() {
		return lvId;
	}

	public int getPartitionNo() {
		return partNo;
	}

	public long getSnapshotLVolId() {
		return snapshotLVolId;
	}

	public String getHostId() {
		return hostId;
	}

	public String getIdMask() {
		return mask;
	}

	public String getName() {
		return name;
	}

	/** 1: the hosts matching the filter get the LUN (0: all others) */
	public int getIncludeMode() {
		return (mode >> 1) & 1;
	}

	/** 1: read only */
	public int getProtectMode() {
		return (mode >> 2) & 1;
	}

	public boolean isDataServiceAlloc() {
		return (getIntValue("Flags") & 0x01) != 0;
	}

	public void setParams(boolean primary, boolean isLD, long size) {
		this.primary = primary;
		this.isLD = isLD;
		this.size = size;
	}
}
