package jalterix.data;

/**
 * Controller configuration page 5/2 (64 bytes, layout page52.def): redundancy as configured
 * (0 or 0xff: none) and as running (1 or 2: redundant), and whether resources are assigned by
 * controller role.
 */
public class PAGE52 extends EIObject {
	public PAGE52() {
		super(null, PAGE52, "page52.def", null);
	}

	public int getCurrentRedundantConCfg() {
		return getIntValue("CurrentRedundantControllerConfiguration");
	}

	public boolean isAssignByCtlrRole() {
		return getIntValue("AssignByControllerRole") != 0;
	}
}
