package jalterix.data;

import jalterix.Device;

import tool.Tool;

/**
 * Base of a logical volume, a RAID set built from logical drives. The layouts of both
 * subclasses use the same keys; status and mode bits mean what they mean in LogicalDrive342.
 * The member logical drive ids (4 bytes each) are listed at MemberListOffset.
 */
abstract public class LogicalVolume extends EIObject {
	/** rows {offset, size (MB), partition tag, attribute flags}, filled by Device.updatePartitionData */
	public long[][] partitionData;
	public String[] partitionName;

	public LogicalVolume(byte[] source, String defFile, Device device) {
		super(source, 13, defFile, device);
	}

	public int getId() {
		return getIntValue("LogicalDriveID");
	}

	public int getLvRaidLev() {
		return getIntValue("LogicalDriveRAIDLevel") & 0xf;
	}

	public int getStripeIndex() {
		return getIntValue("StripeBlockSizeIndex");
	}

	/** size in MB */
	public long getSize() {
		return getLongValue("NumberOfBlock") * getLongValue("BlockSize") >> 20;
	}

	public int getStatus() {
		return getIntValue("LogicalDriveStatus") & 7;
	}

	public boolean isFatalFail() {
		return getStatus() == LogicalDrive.DEAD;
	}

	public boolean isShutdown() {
		return (getIntValue("LogicalDriveStatus") & 0x40) != 0;
	}

	/** ids of the member logical drives */
	public int[] getLdsId() {
		int off = getIntValue("MemberListOffset");
		int[] ids = new int[getIntValue("MemberListCount")];
		for (int i = 0; i < ids.length; i++)
			ids[i] = Tool.getInt(source, off + 4 * i, 4);
		return ids;
	}

	/** the member logical drive with this id, or null when it is no member */
	public LogicalDrive getLDMember(int ldId) {
		int[] ids = getLdsId();
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == ldId)
				return device.getLDObject(ldId);
		return null;
	}

	/** index of the partition with this tag (third column of partitionData), or -1 */
	public int partTag2partIdx(int partTag) {
		for (int i = 0; i < partitionData.length; i++)
			if ((int) partitionData[i][2] == partTag)
				return i;
		return -1;
	}
}
