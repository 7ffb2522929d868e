package tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Properties that can also be read from text in a given charset (the
 * UTF-16 .support.def files).
 */
public class UnicodeProperties extends Properties {
	public synchronized void load(InputStream in, String charset) throws IOException {
		load(new InputStreamReader(in, charset));
	}
}
