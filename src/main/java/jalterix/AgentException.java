package jalterix;

/**
 * Error of the Agent layer: the reply status of an Agent command was not 350 (OK),
 * or the connection failed. status 0x159 is a wrong password, 0x15b an unsupported
 * protocol version, 355 busy, 358 the end of the event log.
 */
public class AgentException extends Exception {
	public int status;
	public int opcode;

	public AgentException(int status, String msg) {
		super(msg);
		this.status = status;
	}

	public AgentException(int status, int opcode) {
		super("Agent status " + status + " (0x" + Integer.toHexString(status) + "), opcode " + opcode);
		this.status = status;
		this.opcode = opcode;
	}
}
