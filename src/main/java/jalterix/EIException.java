package jalterix;

/**
 * Error of the EI layer: the controller answered an EI command with a non-zero status,
 * or the client refused the command before sending it.
 */
public class EIException extends Exception {
	public int status;
	public int addStatus;
	public int opcode;

	public EIException(int status) {
		this(status, "EI status " + status);
	}

	public EIException(int status, String msg) {
		super(msg);
		this.status = status;
	}

	public EIException(int status, int addStatus, int opcode) {
		super("EI status 0x" + Integer.toHexString(status) + ", additional status 0x"
				+ Integer.toHexString(addStatus) + ", opcode 0x" + Integer.toHexString(opcode));
		this.status = status;
		this.addStatus = addStatus;
		this.opcode = opcode;
	}
}
