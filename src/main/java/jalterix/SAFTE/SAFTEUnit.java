package jalterix.SAFTE;

import jalterix.Device;

import java.nio.charset.StandardCharsets;

import tool.Tool;

/**
 * A general-target logical unit (the controller's own sensors, an I2C or an SES enclosure),
 * parsed from its logical unit configuration. Device keys its SAFTE device lists by unit.
 * <p>
 * General-target replies, as Device hands them on (the EI reply without its first 12 bytes):
 * an 8-byte header (status at 4-5), 12 bytes of command fields, data from byte 20; the
 * offsets below count from the start of that reply.
 * <pre>
 *  20  1  type code: 2 controller, 3 I2C enclosure, 4 SES enclosure
 *  21  1  controller state: bit 1 set = reached through the secondary controller
 *  22  1  physical channel    23  1  SCSI id    24  1  enclosure id
 *  28 16  logical unit id (ASCII, zero padded)
 *  44 16  serial number (ASCII, zero padded)
 * </pre>
 */
public class SAFTEUnit {
	public static final int TYPE = 20, STATE = 21, CHANNEL = 22, ID = 23, ENCLOSURE = 24,
			LUID = 28, SERIAL = 44;

	public int descriptor;
	public byte[] rawData;
	public int typeCode;
	public int controllerState;
	public int channelNum;
	public int deviceID;
	public int enclosureID;
	public String logicalUnitIDString;
	public String SN;
	//order among the I2C and SES units, set by Device
	public int I2CIndex;
	public int SESIndex;

	public SAFTEUnit(Device device, byte[] cfg, int descriptor) {
		this.descriptor = descriptor;
		rawData = cfg;
		typeCode = Tool.getInt(cfg, TYPE, 1);
		controllerState = Tool.getInt(cfg, STATE, 1);
		channelNum = Tool.getInt(cfg, CHANNEL, 1);
		deviceID = Tool.getInt(cfg, ID, 1);
		enclosureID = Tool.getInt(cfg, ENCLOSURE, 1);
		logicalUnitIDString = text(cfg, LUID, 16);
		SN = text(cfg, SERIAL, 16);
	}

	/**
	 * Zero-padded ASCII field as a trimmed string.
	 */
	static String text(byte[] b, int off, int len) {
		return new String(b, off, len, StandardCharsets.US_ASCII).trim();
	}
}
