package tool;

/**
 * Base64 text of bytes (SMTP AUTH LOGIN), handed on to java.util.Base64.
 */
public class Base64 {
	public static String encode(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}
