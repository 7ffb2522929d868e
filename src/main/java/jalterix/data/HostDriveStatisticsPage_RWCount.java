package jalterix.data;

/** Read/write counters of the host-side or drive-side statistics page. */
public class HostDriveStatisticsPage_RWCount extends EIObject {
	public boolean isHost;

	public HostDriveStatisticsPage_RWCount(byte[] source, boolean isHost) {
		super(source, 0, null, null);
		this.isHost = isHost;
	}
}
