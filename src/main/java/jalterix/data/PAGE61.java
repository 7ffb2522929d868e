package jalterix.data;

/** Controller configuration page 6/1 (24 bytes). */
public class PAGE61 extends EIObject {
	public PAGE61() {
		super(null, PAGE61, null, null);
	}
}
