package jalterix.SAFTE;

import jalterix.Device;
import jalterix.data.SafteFruId;

import tool.Tool;

/**
 * One device of a general-target unit (power supply, fan, sensor, drive slot, battery, LED),
 * parsed from its device configuration and updated from its device status; getDevice() gives
 * the typed subclass for its type code. Offsets count from the start of the general-target
 * reply (see SAFTEUnit).
 * <pre>
 * configuration
 *  20  1  type code: 1 power supply, 2 fan, 3 temperature sensor, 4 drive slot,
 *         5 voltage sensor, 11 battery, 12 LED
 *  21  1  index among the unit's devices of that type
 *  22  1  data format revision, major     23  1  minor (sent back with status requests)
 *  24  1  drive slot: physical channel    25  1  drive slot: SCSI id
 *  28  4  sensors: lowest safe reading    32  4  highest safe reading (signed)
 *  36 32  device name (ASCII, zero padded), e.g. "Service LED"
 * status
 *  20  1  status flags: 0x01 failed, 0x40 not installed
 *  24  4  sensors: reading (signed; degrees Celsius, millivolts)
 * FRU-ID (the layout Device.getDevicePlaneID reads)
 *  16  4  total length    20  4  length of this chunk    28  ..  chunk data
 * </pre>
 */
public class SAFTEDevice {
	public static final int TYPE = 20, INDEX = 21, REV_MAJ = 22, REV_MIN = 23, CHANNEL = 24, ID = 25,
			LOW = 28, HIGH = 32, NAME = 36;
	public static final int STATUS = 20, READING = 24;
	public static final int FRU_TOTAL = 16, FRU_LEN = 20, FRU_DATA = 28;
	public static final int FAIL = 0x01, NOT_INSTALLED = 0x40;

	Device device;
	public SAFTEUnit safteUnit;
	public int descriptor;
	public byte[] rawData;
	public int typeCode;
	public int index;
	public int dataFormatRevMaj, dataFormatRevMin;
	public String deviceString;
	//drive slot: channel and id of its drive
	public int channelNum, deviceID;
	//sensors: safe range and last reading
	int low, high, reading;
	public int status;
	public SafteFruId safteFruId;
	byte[] fruId = new byte[0];

	public SAFTEDevice(Device device, byte[] cfg, int descriptor, SAFTEUnit unit) {
		this.device = device;
		this.descriptor = descriptor;
		safteUnit = unit;
		rawData = cfg;
		parseFields();
	}

	/**
	 * The typed device for the type code, or this one when the type has no class of its own.
	 */
	public SAFTEDevice getDevice() {
		switch (typeCode) {
		case 3:
			return new TemperatureSensor(device, rawData, descriptor, safteUnit);
		case 4:
			return new Slot(device, rawData, descriptor, safteUnit);
		case 5:
			return new VoltageSensor(device, rawData, descriptor, safteUnit);
		case 11:
			return new Battery(device, rawData, descriptor, safteUnit);
		}
		return this;
	}

	/**
	 * Reads the fields from the configuration in rawData.
	 */
	public void parseFields() {
		typeCode = Tool.getInt(rawData, TYPE, 1);
		index = Tool.getInt(rawData, INDEX, 1);
		dataFormatRevMaj = Tool.getInt(rawData, REV_MAJ, 1);
		dataFormatRevMin = Tool.getInt(rawData, REV_MIN, 1);
		channelNum = Tool.getInt(rawData, CHANNEL, 1);
		deviceID = Tool.getInt(rawData, ID, 1);
		low = Tool.getInt(rawData, LOW, 4);
		high = Tool.getInt(rawData, HIGH, 4);
		deviceString = SAFTEUnit.text(rawData, NAME, 32);
	}

	public void parseStatus(byte[] b) {
		status = Tool.getInt(b, STATUS, 1);
		reading = Tool.getInt(b, READING, 4);
	}

	public boolean isFail() {
		return (status & FAIL) != 0;
	}

	/**
	 * For sensors: the last reading lies within the configured safe range.
	 */
	public boolean isWithinSafeRange() {
		return reading >= low && reading <= high;
	}

	public int getFruIdTotalLength(byte[] b) {
		return Tool.getInt(b, FRU_TOTAL, 4);
	}

	/**
	 * Puts one FRU-ID chunk at offset; a chunk at 0 starts the FRU-ID afresh.
	 */
	public void parseFruId(byte[] b, int offset) {
		int len = Tool.getInt(b, FRU_LEN, 4);
		byte[] n = new byte[offset + len];
		System.arraycopy(fruId, 0, n, 0, Math.min(fruId.length, offset));
		System.arraycopy(b, FRU_DATA, n, offset, len);
		fruId = n;
	}

	public byte[] getFruIdByteArray() {
		return fruId;
	}

	/**
	 * The OEM read asks this after every chunk with the first reply, so it answers what is
	 * still to be read.
	 */
	public int getFruIdTotalLength_OEM(byte[] b) {
		return getFruIdTotalLength(b) - fruId.length;
	}

	public void parseFruId_OEM(byte[] b, int offset) {
		parseFruId(b, offset);
	}
}
