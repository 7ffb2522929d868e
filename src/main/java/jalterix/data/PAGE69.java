package jalterix.data;

/** Controller configuration page 6/9 (256 bytes). */
public class PAGE69 extends EIObject {
	public PAGE69() {
		super(null, PAGE69, null, null);
	}
}
