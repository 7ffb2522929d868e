package jalterix.data;

import jalterix.Agent;

import tool.Tool;

/**
 * One LUN the host's multipath driver sees (96-byte record of the EonPath LUN list); its unique
 * id (4 bytes @0) names the device behind the paths.
 */
public class EonPathLun {
	public byte[] source;
	/** position in the list as read */
	public int index;

	public EonPathLun(byte[] source, Agent agent) {
		this.source = source;
	}

	public int getUniqueId() {
		return Tool.getInt(source, 0, 4);
	}
}
