package jalterix.data;

import jalterix.Agent;

/**
 * One multipath device of the host's multipath driver (96-byte record of the EonPath list).
 */
public class EonPathMultipathDev {
	public byte[] source;
	/** position in the list as read */
	public int index;

	public EonPathMultipathDev(byte[] source, Agent agent) {
		this.source = source;
	}
}
