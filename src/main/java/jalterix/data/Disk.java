package jalterix.data;

import jalterix.Device;

import java.util.HashMap;

/**
 * One drive or other device on a drive channel: the EI 0x0022 record (reply without its 8-byte
 * header, layout disk.def). Drive status: 0 and 2 unassigned, 3 spare (global when it belongs to
 * no logical drive), 9 enclosure spare, up to 19 (but 9) member of a logical drive, 64 and up
 * failed, 128..142 a device that is not a drive. Drive state bit 0: media scan.
 * Each entry of the alternate path list is 2 bytes: logical channel number and status
 * (0x40 active, 0x80 inactive).
 */
public class Disk extends EIObject {
	/** drive type names by type code (the channel type codes of Channel) */
	static final String[] TYPES = { "SCSI", "PCI", "FC", "PATA", "SATA", "SAS" };

	/** deleted logical drives this drive belonged to, by logical drive id */
	public HashMap deleteLDs = new HashMap();

	public Disk(byte[] source, Device device) {
		super(source, 11, "disk.def", device);
	}

	public int getLogicalChannelNumber() {
		return getIntValue("LogicalChannelNumber");
	}

	public int getPhysicalChannelNumber() {
		return getIntValue("PhysicalChannelNumber");
	}

	/** Records the physical number of the alternate channel in the record. */
	public void setAltPhyChannelNum(int num) {
		setValueOnSource("AltPhysicalChannelNumber", num);
	}

	public int getScsiID() {
		return getIntValue("SCSIID");
	}

	public int getScsiLun() {
		return getIntValue("SCSILUN");
	}

	public int getSlotNumber() {
		return getIntValue("SlotNumber");
	}

	public int getLogicalDriveID() {
		return getIntValue("LogicalDriveID");
	}

	public int getDriveStatus() {
		return getIntValue("DriveStatus");
	}

	public int getDriveState() {
		return getIntValue("DriveState");
	}

	/** not failed: status below 64, or a device that is not a drive */
	public boolean isGood() {
		int s = getDriveStatus();
		return s < 64 || (s >= 128 && s <= 142);
	}

	/** size in MB (the record counts 512-byte blocks) */
	public long getDiskSize() {
		return getLongValue("DriveSize") >> 11;
	}

	public int getType() {
		return getIntValue("DriveType");
	}

	public String getTypeString() {
		int t = getType();
		return t < TYPES.length ? TYPES[t] : "Unknown";
	}

	/** SCSI peripheral device type 0x0D: enclosure services */
	public boolean isSESDevice() {
		return (getIntValue("PeripheralDeviceType") & 0x1f) == 0x0d;
	}

	/** logical channel numbers of the active alternate paths */
	public int[] getActiveAltLogicalChl() {
		int off = getIntValue("AlternatePathListOffset");
		int n = getIntValue("AlternatePathListLength") / 2;
		int cnt = 0;
		int[] chls = new int[n];
		for (int i = 0; i < n; i++) {
			byte[] e = getByteValue(off + 2 * i, 2);
			if ((e[1] & 0x40) != 0)
				chls[cnt++] = e[0] & 0xff;
		}
		int[] rc = new int[cnt];
		System.arraycopy(chls, 0, rc, 0, cnt);
		return rc;
	}

	/** physical channel numbers of the active alternate paths */
	public int[] getActiveAltPhysicalChl() {
		int[] chls = getActiveAltLogicalChl();
		for (int i = 0; i < chls.length; i++)
			chls[i] = device.transferLogicalChannelToPhysical(chls[i]);
		return chls;
	}
}
