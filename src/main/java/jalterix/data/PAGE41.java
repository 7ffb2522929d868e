package jalterix.data;

/** Controller configuration page 4/1 (20 bytes). */
public class PAGE41 extends EIObject {
	public PAGE41() {
		super(null, PAGE41, null, null);
	}
}
