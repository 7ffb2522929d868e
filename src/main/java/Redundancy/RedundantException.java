package Redundancy;

/**
 * Raised when the redundancy heartbeat cannot be set up.
 */
public class RedundantException extends Exception
{
	public RedundantException(String msg)
	{
		super(msg);
	}
}
