package jalterix.message;

import jalterix.AgentException;
import jalterix.EonPath.EonPathException;
import tool.Tool;

/**
 * One reply packet of the agent: data is the whole packet, 40-byte header, payload and CRC.
 */
public class Message {
	public byte[] data;

	public Message(byte[] data) {
		this.data = data;
	}

	/** payload length (header @20) */
	public int getInputSize() {
		return Tool.getInt(data, 20, 4);
	}

	/** the Agent status (header @16) must be 350 */
	public void chkStatus() throws AgentException {
		int status = Tool.getInt(data, 16, 2);
		if (status != 350)
			throw new AgentException(status, Tool.getInt(data, 4, 2));
	}

	/** EonPath replies carry their result code @40, 0 = done */
	public void chkEonPathStatus() throws EonPathException {
		int status = getInputSize() >= 4 ? Tool.getInt(data, 40, 4) : 0;
		if (status != 0)
			throw new EonPathException(status);
	}
}
