package tool;

import java.util.Properties;

/**
 * Properties whose keys are matched regardless of case (board ids).
 */
public class CaseInsensitiveProperties extends Properties {
	public synchronized Object put(Object key, Object value) {
		return super.put(((String) key).toLowerCase(), value);
	}

	public String getProperty(String key) {
		return super.getProperty(key.toLowerCase());
	}
}
