package jalterix.data;

import jalterix.Agent;

import tool.Tool;

/**
 * One disk of the host as the snapshot agent lists it (32 bytes, little-endian): physical disk
 * number @0 (4), volume type @4 (1), unique id @8 (8), logical drive/volume id @16 (4), partition
 * tag @20 (4).
 */
public class SnapVol {
	public byte[] source;

	public SnapVol(byte[] source, Agent agent) {
		this.source = source;
	}

	public int getPhysicalDiskNum() {
		return Tool.getInt(source, 0, 4);
	}

	public int getVolType() {
		return Tool.getInt(source, 4, 1);
	}

	public long getUId() {
		return Tool.getLong(source, 8, 8);
	}

	public int getLdLvId() {
		return Tool.getInt(source, 16, 4);
	}

	public int getPartTag() {
		return Tool.getInt(source, 20, 4);
	}
}
