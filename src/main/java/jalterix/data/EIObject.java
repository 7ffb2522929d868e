package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import tool.Tool;

/**
 * Base of every controller object parsed from EI replies: the raw bytes in <code>source</code>,
 * read through named fields. The fields come from a layout file (<code>defFile</code>), a
 * resource next to this class with one line per field:
 * <pre>
 * # comment
 * KeyName=offset,length
 * </pre>
 * Offsets and lengths are in bytes within <code>source</code>; numbers are little-endian unless
 * read with an InBig method; strings are zero-padded ASCII. Key names are matched ignoring case.
 * Each layout file is parsed once and shared.
 * <p>
 * <code>dataIndex</code> is the object kind, the key under which DataManager holds it and the
 * switch value of Device.refreshEIObjectData. The PAGEnn constants are those keys for the
 * controller configuration pages; Device reads them by name.
 */
public class EIObject {
	public static final int PAGE00 = 1;
	public static final int PAGE18 = 2;
	public static final int PAGE21 = 3;
	public static final int PAGE31 = 4;
	public static final int PAGE41 = 5;
	public static final int PAGE51 = 6;
	public static final int PAGE52 = 7;
	public static final int PAGE61 = 8;
	public static final int PAGE62 = 9;
	public static final int PAGE24 = 17;
	public static final int PAGE19 = 18;
	public static final int PAGE69 = 19;
	public static final int PAGE110 = 220;

	/** parsed layouts: file name -> (lower-case key -> int[]{offset, length}) */
	private static final HashMap layouts = new HashMap();

	public byte[] source;
	public int dataIndex;
	public Device device;
	public String defFile;
	private HashMap keys;

	public EIObject() {
	}

	public EIObject(byte[] source, int dataIndex, String defFile, Device device) {
		this.source = source;
		this.dataIndex = dataIndex;
		this.defFile = defFile;
		this.device = device;
	}

	/** Loads the field table of defFile (done on first use when not called). */
	public void initKeys() {
		keys = layout(defFile);
	}

	private static synchronized HashMap layout(String defFile) {
		HashMap fields = (HashMap) layouts.get(defFile);
		if (fields != null)
			return fields;
		Properties p = new Properties();
		try (InputStream in = EIObject.class.getResourceAsStream(defFile)) {
			if (in == null)
				throw new IllegalArgumentException("layout " + defFile + " not found");
			p.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		fields = new HashMap();
		for (Iterator i = p.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String[] v = ((String) e.getValue()).split(",");
			fields.put(((String) e.getKey()).toLowerCase(),
					new int[] { Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()) });
		}
		layouts.put(defFile, fields);
		return fields;
	}

	/** {offset, length} of a field */
	protected int[] field(String key) {
		if (keys == null)
			initKeys();
		int[] f = (int[]) keys.get(key.toLowerCase());
		if (f == null)
			throw new IllegalArgumentException(defFile + " has no field " + key);
		return f;
	}

	public int getIntValue(String key) {
		int[] f = field(key);
		return Tool.getInt(source, f[0], f[1]);
	}

	public long getLongValue(String key) {
		int[] f = field(key);
		return Tool.getLong(source, f[0], f[1]);
	}

	public byte[] getByteValue(String key) {
		int[] f = field(key);
		return Tool.getByte(source, f[0], f[1]);
	}

	public byte[] getByteValue(int offset, int length) {
		return Tool.getByte(source, offset, length);
	}

	/** Big-endian read of a field, starting offset bytes into it. */
	public int getIntValueInBig(String key, int offset) {
		int[] f = field(key);
		return Tool.getIntInBig(source, f[0] + offset, f[1] - offset);
	}

	public long getLongValueInBig(String key, int offset) {
		int[] f = field(key);
		return Tool.getLongInBig(source, f[0] + offset, f[1] - offset);
	}

	/** The value of an index field, such as a drive's SCSILUN, as commands carry it. */
	public int getKeyIndex(String key) {
		return getIntValue(key);
	}

	/** The text of a string field, up to its first zero byte. */
	protected String getStringValue(String key) {
		byte[] b = getByteValue(key);
		int n = 0;
		while (n < b.length && b[n] != 0)
			n++;
		return new String(b, 0, n);
	}

	/** Writes value into a field of source (low bytes, little-endian). */
	public void setValueOnSource(String key, int value) {
		int[] f = field(key);
		Tool.setValue(source, value, f[0], f[1]);
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	/** Reads this object again from the controller, in place. */
	public void refreshData() throws AgentException, EIException {
		device.refreshEIObjectData(this);
	}
}
