package jalterix.snapshot;

/**
 * A host snapshot agent answered a command with a non-zero status.
 */
public class SnapshotException extends Exception {
	public int op;
	public int status;

	public SnapshotException(int op, int status) {
		super("Snapshot command " + op + " failed, status 0x" + Integer.toHexString(status));
		this.op = op;
		this.status = status;
	}
}
