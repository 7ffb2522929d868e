package jalterix.data;

import jalterix.Device;

/**
 * A logical volume as firmware before 3.49 reports it (logical volume reply without its 8-byte
 * header, layout lv347.def).
 */
public class LogicalVolume347 extends LogicalVolume {
	public LogicalVolume347(byte[] source, Device device) {
		super(source, "lv347.def", device);
	}
}
