package jalterix.data;

/** One SCSI ID that a channel presents (an entry of Channel.pscsiid / sscsiid). */
public class SCSIID {
	public int channel;
	public int scsiid;

	public SCSIID(int channel, int scsiid) {
		this.channel = channel;
		this.scsiid = scsiid;
	}
}
