package jalterix.data;

/**
 * One entry of Device.getHostLun: a plain LUN mapping, a host WWN name, or a LUN filter.
 */
public class LunPackage {
	public int lvId, partNo, channel, scsiID, lun, mode, index;
	public long snapshotLVolId;
	public String hostId, mask, name;
	public boolean dataServiceAlloc;

	/** a LUN mapped to a partition */
	public LunPackage(int lvId, int partNo, int channel, int scsiID, int lun, int mode) {
		this.lvId = lvId;
		this.partNo = partNo;
		this.channel = channel;
		this.scsiID = scsiID;
		this.lun = lun;
		this.mode = mode;
	}

	/** a host WWN name */
	public LunPackage(String hostId, StringBuffer name, int index) {
		this.hostId = hostId;
		this.name = name.toString();
		this.index = index;
	}

	/** a LUN filter */
	public LunPackage(int lvId, int partNo, long snapshotLVolId, int channel, int scsiID, int lun,
			int mode, String hostId, String mask, StringBuffer name, int index,
			boolean dataServiceAlloc) {
		this(lvId, partNo, channel, scsiID, lun, mode);
		this.snapshotLVolId = snapshotLVolId;
		this.hostId = hostId;
		this.mask = mask;
		this.name = name.toString();
		this.index = index;
		this.dataServiceAlloc = dataServiceAlloc;
	}
}
