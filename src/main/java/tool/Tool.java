package tool;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Byte helpers for the controller and proxy packets: numbers are read and
 * written little-endian (least significant byte first) unless the name says
 * InBig; IPv4 addresses are kept in network order. Debug output goes to the
 * log4j logger "jnpc_log" at debug level.
 */
public class Tool {
	static Logger log = Logger.getLogger("jnpc_log");

	/** len (up to 4) bytes at off, least significant first */
	public static int getInt(byte[] b, int off, int len) {
		return (int) getLong(b, off, len);
	}

	/** len (up to 8) bytes at off, least significant first */
	public static long getLong(byte[] b, int off, int len) {
		long rc = 0;
		for (int i = len - 1; i >= 0; i--)
			rc = (rc << 8) | (b[off + i] & 0xff);
		return rc;
	}

	/** 2 bytes at off, least significant first */
	public static int getShort(byte[] b, int off) {
		return getInt(b, off, 2);
	}

	/** len (up to 4) bytes at off, most significant first */
	public static int getIntInBig(byte[] b, int off, int len) {
		return (int) getLongInBig(b, off, len);
	}

	/** len (up to 8) bytes at off, most significant first */
	public static long getLongInBig(byte[] b, int off, int len) {
		long rc = 0;
		for (int i = 0; i < len; i++)
			rc = (rc << 8) | (b[off + i] & 0xff);
		return rc;
	}

	/** copy of len bytes from off */
	public static byte[] getByte(byte[] b, int off, int len) {
		byte[] rc = new byte[len];
		System.arraycopy(b, off, rc, 0, len);
		return rc;
	}

	/** copy of b without its first n bytes */
	public static byte[] shiftByte(byte[] b, int n) {
		return getByte(b, n, b.length - n);
	}

	/** writes the low len bytes of value at off, least significant first */
	public static void setValue(byte[] dst, long value, int off, int len) {
		for (int i = 0; i < len; i++, value >>= 8)
			dst[off + i] = (byte) value;
	}

	/** copies len bytes of src to dst at off */
	public static void setValue(byte[] dst, byte[] src, int off, int len) {
		System.arraycopy(src, 0, dst, off, len);
	}

	/** writes the low len bytes of value at off, most significant first */
	public static void setValueInBig(byte[] dst, int value, int off, int len) {
		for (int i = len - 1; i >= 0; i--, value >>= 8)
			dst[off + i] = (byte) value;
	}

	/** copy of b in reverse byte order */
	public static byte[] reverse(byte[] b) {
		byte[] rc = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			rc[i] = b[b.length - 1 - i];
		return rc;
	}

	/** the 4 bytes at off (network order) as "a.b.c.d" */
	public static String getIPString(byte[] b, int off) {
		return (b[off] & 0xff) + "." + (b[off + 1] & 0xff) + "."
				+ (b[off + 2] & 0xff) + "." + (b[off + 3] & 0xff);
	}

	/** the IPv4 address of ip in network order; 4 zero bytes if it has none */
	public static byte[] getIpByte(String ip) {
		try {
			byte[] rc = InetAddress.getByName(ip).getAddress();
			if (rc.length == 4)
				return rc;
		} catch (UnknownHostException e) {
			printDebugMsg(e);
		}
		return new byte[4];
	}

	public static void printDebugMsg(String msg) {
		log.debug(msg);
	}

	public static void printDebugMsg(Exception e) {
		log.debug("", e);
	}

	public static void printDebugMsg(String msg, Exception e) {
		log.debug(msg, e);
	}

	public static void printHexBytes(byte[] b) {
		printHexBytes(b, b.length, "");
	}

	public static void printHexBytes(byte[] b, String title) {
		printHexBytes(b, b.length, title);
	}

	/** the first len bytes of b */
	public static void printHexBytes(byte[] b, int len) {
		printHexBytes(b, len, "");
	}

	static void printHexBytes(byte[] b, int len, String title) {
		if (!log.isDebugEnabled())
			return;
		StringBuffer sb = new StringBuffer(title);
		for (int i = 0; i < len; i++) {
			if (i % 16 == 0)
				sb.append("\n");
			sb.append(String.format("%02X ", b[i] & 0xff));
		}
		log.debug(sb.toString());
	}
}
