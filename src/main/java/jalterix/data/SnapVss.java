package jalterix.data;

import jalterix.Agent;

import tool.Tool;

/**
 * One VSS snapshot on the host (56 bytes plus a tail whose length is at @48): the snapshot id
 * (16 bytes @0) names it in later requests.
 */
public class SnapVss {
	public byte[] source;

	public SnapVss(byte[] source, Agent agent) {
		this.source = source;
	}

	public byte[] getSnapshotID() {
		return Tool.getByte(source, 0, 16);
	}
}
