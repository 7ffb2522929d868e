package jalterix.data;

import jalterix.Agent;

import java.util.ArrayList;
import java.util.HashMap;

import tool.Tool;

/**
 * The reply of Agent opcode 88 (getDeviceErrInfo), as jaldero.CreateOutputMsg builds it:
 * major @0, minor @1, data type @4, device count @6 (2), then per device uid (4), entry length
 * (2) and entry offset (2) from @8. An entry: device id (4), ip (4), port (4), flags (1, bit 0
 * https, bit 1 in band) @12, model name length/offset @14/@16, controller name length/offset
 * @18/@20, component count @22 (1), then per component its id (1) and error count (2 @+2) in
 * 4 bytes from @24.
 */
public class ProxyErrInfo {
	public int major, minor, dataType;
	/** one Entry per device */
	public ArrayList devices = new ArrayList();

	/** The errors of one device. */
	public static class Entry {
		public int uid, deviceID, port;
		public String ip, modelName, controllerName;
		public boolean ssl, inband;
		/** component id (Integer) -> error count (Integer) */
		public HashMap errors = new HashMap();
	}

	public ProxyErrInfo(byte[] data, Agent agent) {
		major = Tool.getInt(data, 0, 1);
		minor = Tool.getInt(data, 1, 1);
		dataType = Tool.getInt(data, 4, 1);
		int count = Tool.getInt(data, 6, 2);
		for (int i = 0; i < count; i++) {
			Entry e = new Entry();
			e.uid = Tool.getInt(data, 8 + 8 * i, 4);
			int o = Tool.getInt(data, 14 + 8 * i, 2);
			e.deviceID = Tool.getInt(data, o, 4);
			e.ip = Tool.getIPString(data, o + 4);
			e.port = Tool.getInt(data, o + 8, 4);
			e.ssl = (data[o + 12] & 1) != 0;
			e.inband = (data[o + 12] & 2) != 0;
			e.modelName = new String(Tool.getByte(data, Tool.getInt(data, o + 16, 2), Tool.getInt(data, o + 14, 2)));
			e.controllerName = new String(Tool.getByte(data, Tool.getInt(data, o + 20, 2), Tool.getInt(data, o + 18, 2)));
			int n = Tool.getInt(data, o + 22, 1);
			for (int j = 0; j < n; j++)
				e.errors.put(new Integer(Tool.getInt(data, o + 24 + 4 * j, 1)),
						new Integer(Tool.getInt(data, o + 26 + 4 * j, 2)));
			devices.add(e);
		}
	}
}
