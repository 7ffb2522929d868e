package jalterix.snapshot;

import java.util.ArrayList;

import tool.Tool;

/**
 * One database setting of a host snapshot agent. The agent defines its contents; a record holds
 * its own length (the whole record) in bytes 0-1, and the client keeps it as the agent gave it
 * and sends it back unchanged to add or remove the setting.
 */
public class DBSetting {
	byte[] data;

	DBSetting(byte[] data) {
		this.data = data;
	}

	public byte[] toByte() {
		return data;
	}

	/**
	 * Reads the records that follow one another from off; a length below 2 (the zero padding
	 * after the last one) ends the list.
	 */
	public static ArrayList read2Objs(byte[] b, int off) {
		ArrayList rc = new ArrayList();
		int len;
		while (off + 2 <= b.length && (len = Tool.getInt(b, off, 2)) >= 2 && off + len <= b.length) {
			rc.add(new DBSetting(Tool.getByte(b, off, len)));
			off += len;
		}
		return rc;
	}
}
