package jalterix;

/**
 * Failure of an "issue SCSI command" EI request: the command status, its additional status
 * and, for I/O operations, the peripheral I/O status and the SCSI target status.
 */
public class IssueScsiCmdException extends Exception {
	public int status;
	public int addStatus;
	public int ioOpStatus;
	public int targetStatus;

	public IssueScsiCmdException(String msg) {
		super(msg);
	}
}
