package jalterix.data;

import jalterix.Agent;

import tool.Tool;

/**
 * One LUN the host's multipath driver sees (96-byte record of the EonPath LUN list); its unique
 * id (4 bytes @0) is the LUN uid that the path commands (EonPathAddPath, ...) take.
 */
public class EonPathLun {
	public static final int SIZE = 96, UNIQUE_ID = 0;
	public byte[] source;
	/** position in the list as read */
	public int index;

	public EonPathLun(byte[] source, Agent agent) {
		this.source = source;
	}

	public int getUniqueId() {
		return Tool.getInt(source, UNIQUE_ID, 4);
	}
}
