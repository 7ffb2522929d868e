package jalterix.data;

/**
 * Controller configuration page 0/0 (96 bytes, layout page00.def): EI spec version, board,
 * channel counts, cache, CPU and boot record.
 */
public class PAGE00 extends EIObject {
	public PAGE00() {
		super(null, PAGE00, "page00.def", null);
	}

	/** "major.minor" with two digits each, e.g. "03.21" */
	public String getEISpecVersion() {
		return String.format("%02d.%02d", getIntValue("EISpecVersionMajor"), getIntValue("EISpecVersionMinor"));
	}

	/** e.g. "0x73" */
	public String getBoardID() {
		return "0x" + Integer.toHexString(getIntValue("BoardID"));
	}

	public String getBRVersion() {
		return getStringValue("BootRecordVersion");
	}

	public String getCPUType() {
		return getStringValue("CPUType");
	}

	/** in MB */
	public int getCacheSize() {
		return getIntValue("CacheSize");
	}

	public int getSerialNum() {
		return getIntValue("SerialNumber");
	}

	public int getMemoryType() {
		return getIntValue("MemoryType");
	}

	public int getHostChannelCount() {
		return getIntValue("HostChannelCount");
	}
}
