package jalterix.data;

import jalterix.Device;

/**
 * A logical drive as firmware 3.47 and later reports it (EI 0x0032 minor version 2 reply
 * without its 8-byte header, layout ld347.def; the fields mean what they mean in
 * LogicalDrive342). The same reply describes a logical volume on firmware 3.49
 * (LogicalVolume349).
 */
public class LogicalDrive347 extends LogicalDrive342 {
	public LogicalDrive347(byte[] source, Device device) {
		super(source, "ld347.def", device);
	}
}
