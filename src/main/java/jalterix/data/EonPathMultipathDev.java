package jalterix.data;

import jalterix.Agent;

/**
 * One multipath device of the host's multipath driver (96-byte record of the EonPath list):
 * its uid (8 bytes) @0, load-balance policy (4) @8 and path count (4) @12.
 */
public class EonPathMultipathDev {
	public static final int SIZE = 96, UID = 0, LB_POLICY = 8, PATH_COUNT = 12;
	public byte[] source;
	/** position in the list as read */
	public int index;

	public EonPathMultipathDev(byte[] source, Agent agent) {
		this.source = source;
	}
}
