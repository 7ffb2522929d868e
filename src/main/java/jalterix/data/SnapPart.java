package jalterix.data;

import jalterix.Agent;

/**
 * One partition of a host disk as the snapshot agent lists it (60-byte record).
 */
public class SnapPart {
	public byte[] source;

	public SnapPart(byte[] source, Agent agent) {
		this.source = source;
	}
}
