package jalterix.data;

import jalterix.Device;

/**
 * One iSCSI host attribute set (an initiator IQN entry): the attribute reply without its 28-byte
 * header, layout iqn.def.
 */
public class IscsiIQN extends EIObject {
	/** attributes in the set */
	public int attributeCount;

	public IscsiIQN(byte[] source, Device device, int attributeCount) {
		super(source, 410, "iqn.def", device);
		this.attributeCount = attributeCount;
	}

	/** the attribute set id */
	public int getId() {
		return getIntValue("AttributeSetID");
	}
}
