package jalterix.EonPath;

/**
 * The EonPath (multipath driver) agent refused an operation: non-zero result code in the reply.
 */
public class EonPathException extends Exception {
	public int status;

	public EonPathException(int status) {
		super("EonPath status 0x" + Integer.toHexString(status));
		this.status = status;
	}
}
