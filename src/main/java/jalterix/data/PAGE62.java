package jalterix.data;

/** Controller configuration page 6/2 (56 bytes). */
public class PAGE62 extends EIObject {
	public PAGE62() {
		super(null, PAGE62, null, null);
	}
}
