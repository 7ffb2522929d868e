package jalterix.data;

/**
 * Controller configuration page 1/9 (16 bytes, layout page19.def): the firmware version, e.g.
 * "3.49A", and the internal revision that follows it.
 */
public class PAGE19 extends EIObject {
	public PAGE19() {
		super(null, PAGE19, "page19.def", null);
	}

	/** the version with its internal revision, e.g. "3.49A.12" */
	public String getExFwVersion() {
		String inter = getStringValue("InternalFirmwareVersion");
		return inter.length() == 0 ? getExFwWithNoInter() : getExFwWithNoInter() + "." + inter;
	}

	public String getExFwWithNoInter() {
		return getStringValue("ExternalFirmwareVersion");
	}
}
