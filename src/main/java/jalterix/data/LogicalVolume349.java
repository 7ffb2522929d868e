package jalterix.data;

import jalterix.Device;

/**
 * A logical volume on firmware 3.49 and later: read with the 3.47 logical drive command, so its
 * record is a LogicalDrive347 record (layout ld347.def) with the volume bit set in byte 3.
 */
public class LogicalVolume349 extends LogicalVolume {
	public LogicalVolume349(byte[] source, Device device) {
		super(source, "ld347.def", device);
	}
}
