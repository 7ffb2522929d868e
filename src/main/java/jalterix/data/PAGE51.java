package jalterix.data;

/** Controller configuration page 5/1 (24 bytes, layout page51.def): redundancy setting. */
public class PAGE51 extends EIObject {
	public PAGE51() {
		super(null, PAGE51, "page51.def", null);
	}

	/** redundant controller configuration; the low 3 bits are the mode */
	public int getRControllerConfig() {
		return getIntValue("RedundantControllerConfiguration");
	}
}
