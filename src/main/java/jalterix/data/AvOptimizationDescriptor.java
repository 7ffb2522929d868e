package jalterix.data;

import jalterix.Device;

/** Optimization descriptor of a page setting (EI valid value list reply). */
public class AvOptimizationDescriptor extends EIObject {
	public AvOptimizationDescriptor(byte[] source, Device device) {
		super(source, 0, null, device);
	}
}
