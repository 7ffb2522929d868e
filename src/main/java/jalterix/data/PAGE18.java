package jalterix.data;

/**
 * Controller configuration page 1/8 (256 bytes, layout page18.def): the controller's unique ID
 * and its model, controller, vendor, logo and UID names.
 */
public class PAGE18 extends EIObject {
	public PAGE18() {
		super(null, PAGE18, "page18.def", null);
	}

	public long getUID() {
		return getLongValue("UniqueID");
	}

	public String getModelName() {
		return getStringValue("ModelName");
	}

	public String getControllerName() {
		return getStringValue("ControllerName");
	}

	public String getVendorName() {
		return getStringValue("VendorName");
	}

	public String getLogoName() {
		return getStringValue("LogoName");
	}

	public String getUIDName() {
		return getStringValue("UIDName");
	}
}
