package jalterix.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The object store of one Device: an integer key (the object kind, see EIObject.dataIndex) maps
 * to one EIObject, a list of them, or a HashMap. addData replaces what the key held.
 */
public class DataManager {
	public static final int HOST_LUN_MAP = 25;
	public static final int LUN_FILTER = 26;
	public static final int JBOD = 27;
	public static final int WWN = 29;

	private final HashMap data = new HashMap();

	public synchronized void addData(int key, Object value) {
		data.put(key, value);
	}

	public synchronized EIObject getEIObject(int key) {
		return (EIObject) data.get(key);
	}

	/**
	 * The list under key. An absent key gets a new empty list, stored under it, so callers can
	 * iterate at once and what they add to it stays.
	 */
	public synchronized ArrayList getEIObjects(int key) {
		ArrayList list = (ArrayList) data.get(key);
		if (list == null) {
			list = new ArrayList();
			data.put(key, list);
		}
		return list;
	}

	public synchronized HashMap getEIObjectsInMap(int key) {
		return (HashMap) data.get(key);
	}
}
