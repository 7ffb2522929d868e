package jalterix.data;

import jalterix.Device;

/** One scheduled task of the controller (an entry of the scheduled task list). */
public class ScheduleDescriptor extends EIObject {
	public ScheduleDescriptor(byte[] source, Device device) {
		super(source, 0, null, device);
	}
}
