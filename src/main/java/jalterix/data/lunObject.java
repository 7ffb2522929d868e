package jalterix.data;

import jalterix.Device;

/**
 * A host LUN mapping of one partition: the reply of EI 0x0051 for a channel, SCSI id and LUN
 * that carries the mapping in its header (layout lunHeader.def). setParams adds what Device
 * works out for it.
 */
public class lunObject extends EIObject {
	int channel, scsiID, lun;
	/** mapped on the primary controller's id; partition of a logical drive (else of a volume); partition size in MB */
	public boolean primary, isLD;
	public long size;

	public lunObject(byte[] source, int channel, int scsiID, int lun, Device device) {
		super(source, DataManager.HOST_LUN_MAP, "lunHeader.def", device);
		this.channel = channel;
		this.scsiID = scsiID;
		this.lun = lun;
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
		return getIntValue("LogicalVolumeID");
	}

	public int getPartitionNo() {
		return getIntValue("PartitionIndex");
	}

	public void setParams(boolean primary, boolean isLD, long size) {
		this.primary = primary;
		this.isLD = isLD;
		this.size = size;
	}
}
