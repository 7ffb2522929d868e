package jalterix.data;

import jalterix.Agent;

import tool.Tool;

/**
 * I/O statistics of one multipath device: a 16-byte head, the device uid (8 bytes) @0 and the
 * count of its member devices (4) @8, then 32 bytes per member (path): its LUN uid (8) @0 and
 * its state as EonPathSetDisk sets it (4) @8. Built from the rest of the reply; the record ends
 * after the members.
 */
public class EonPathDevStats {
	public static final int HEAD = 16, UID = 0, MEMBER_COUNT = 8, MEMBER = 32, MEMBER_LUN = 0, MEMBER_STATE = 8;
	public byte[] source;

	public EonPathDevStats(byte[] source, Agent agent) {
		this.source = source;
	}

	public int getMemberDeviceCount() {
		return Tool.getInt(source, MEMBER_COUNT, 4);
	}
}
