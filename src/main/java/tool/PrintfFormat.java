package tool;

/**
 * A printf format kept for later use, as in new PrintfFormat("%02d").sprintf(n);
 * the formatting is String.format's.
 */
public class PrintfFormat {
	String fmt;

	public PrintfFormat(String fmt) {
		this.fmt = fmt;
	}

	public String sprintf(int x) {
		return String.format(fmt, x);
	}
}
