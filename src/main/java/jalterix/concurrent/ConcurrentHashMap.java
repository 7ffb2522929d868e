package jalterix.concurrent;

import java.util.Map;

/**
 * The thread-safe map of the jalterix data model; the JDK map does the work, this adds the
 * public clone() that callers use to take a copy.
 */
public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap implements Cloneable {
	public ConcurrentHashMap() {
	}

	public ConcurrentHashMap(Map m) {
		super(m);
	}

	public Object clone() {
		return new ConcurrentHashMap(this);
	}
}
