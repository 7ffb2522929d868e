package rath.msnm.ftp;

/**
 * Stand-in for the MSN client library's file transfer handler. No file transfer reaches the
 * stand-in, so there is nothing to receive either way.
 */
public class FileMessageProcessor
{
	public static void setAutoReceive(boolean autoReceive)
	{
	}
}
