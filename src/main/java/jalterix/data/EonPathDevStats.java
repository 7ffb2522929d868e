package jalterix.data;

import jalterix.Agent;

import tool.Tool;

/**
 * I/O statistics of one multipath device: a 16-byte head, whose bytes 8-11 count the member
 * devices, then 32 bytes per member. Built from the rest of the reply; the record ends after the
 * members.
 */
public class EonPathDevStats {
	public byte[] source;

	public EonPathDevStats(byte[] source, Agent agent) {
		this.source = source;
	}

	public int getMemberDeviceCount() {
		return Tool.getInt(source, 8, 4);
	}
}
