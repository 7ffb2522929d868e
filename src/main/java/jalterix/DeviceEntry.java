package jalterix;

/**
 * One controller in the device list of a proxy (Agent.getAllDevices): where its agent is, its ids
 * and names, and whether it is reached in-band or through the proxy.
 */
public class DeviceEntry {
	public String ip;
	public int port;
	public int deviceID;
	public int uid;
	public boolean ssl;
	public String modelName;
	public String controllerName;
	public String firmware;
	public boolean inband;
	public boolean proxy;

	public DeviceEntry(String ip, int port, int deviceID, int uid, boolean ssl, String modelName,
			String controllerName, String firmware, boolean inband, boolean proxy) {
		this.ip = ip;
		this.port = port;
		this.deviceID = deviceID;
		this.uid = uid;
		this.ssl = ssl;
		this.modelName = modelName;
		this.controllerName = controllerName;
		this.firmware = firmware;
		this.inband = inband;
		this.proxy = proxy;
	}
}
