package jalterix.message;

import tool.Tool;

/**
 * Builds the general-target (SAF-TE/SES enclosure) request blocks that travel as the selector
 * block of an EI "get configuration page 1/1" command (CreateEICmd.getControllerConfig(1,1,block)).
 * <pre>
 * Request block, little-endian:
 *   [0] type, [1] kind (0 values, 1 FRU-ID, 2 OEM data, 3 OEM FRU-ID), [2] 0, [3] command,
 *   [4] descriptor (4; the class qualifier for GET_LU_DESCRIPTORS), [8] index or length (4),
 *   [12] offset, mask or total length (4), [16] data format revision major, [17] minor,
 *   [18] FRU-ID type, [19] 1 when data follows, [20] value (8) or data.
 * Commands 0x2b and 0x2d change the enclosure: Agent.needLock takes the lock for them.
 * Reply (EI reply minus its 12-byte page header): [0..7] general-target header with the
 * status at [4] (2, 0 = OK), the body from [8]. Body offsets that Device reads:
 *   GET_TARGET_CONFIG capabilities (2) at body+12, bit 0 = general targets present;
 *   GET_LU_DESCRIPTORS count (2) at body+10, descriptors (4) at body+12+8i;
 *   GET_DEVICE_DESCRIPTORS count (2) at body+14, descriptors (4) at body+16+8i;
 *   GET_UPDATE_SEQ the update sequence number (4) at body+0;
 *   OEM data: total length (4) at body+8, returned length (4) at body+12, data from body+20.
 * Unit, device, status and FRU-ID bodies are parsed by the jalterix.SAFTE classes.
 * </pre>
 */
public class CreateGeneralTargetCmd {
	public static final int GET_TARGET_CONFIG = 0x20;
	public static final int GET_LU_DESCRIPTORS = 0x21;
	public static final int GET_DEVICE_DESCRIPTORS = 0x22;
	public static final int GET_UPDATE_SEQ = 0x23;
	public static final int GET_LU_CONFIG = 0x24;
	public static final int GET_DEVICE_CONFIG = 0x25;
	public static final int GET_DEVICE_STATUS = 0x26;
	public static final int SET_DEVICE_CONFIG = 0x2b;
	public static final int SET_DEVICE_MODE_VALUE = 0x2d;

	public static final int KIND_VALUES = 0;
	public static final int KIND_FRU_ID = 1;
	public static final int KIND_OEM = 2;
	public static final int KIND_OEM_FRU_ID = 3;

	static final int HEAD = 20;

	private byte[] block(int command, int type, int kind, int descriptor, int p8, int p12, int extra) {
		byte[] rc = new byte[HEAD + extra];
		rc[0] = (byte) type;
		rc[1] = (byte) kind;
		rc[3] = (byte) command;
		Tool.setValue(rc, descriptor, 4, 4);
		Tool.setValue(rc, p8, 8, 4);
		Tool.setValue(rc, p12, 12, 4);
		return rc;
	}

	private byte[] withData(byte[] rc, byte[] data, int off, int len) {
		byte[] b = new byte[HEAD + len];
		System.arraycopy(rc, 0, b, 0, HEAD);
		System.arraycopy(data, off, b, HEAD, len);
		b[19] = 1;
		return b;
	}

	public byte[] getTargetConfiguration(int type) {
		return block(GET_TARGET_CONFIG, type, KIND_VALUES, 0, 0, 0, 0);
	}

	public byte[] getLogicalUnitDescriptor(int type, int classQualifier) {
		return block(GET_LU_DESCRIPTORS, type, KIND_VALUES, classQualifier, 0, 0, 0);
	}

	public byte[] getDeviceDescriptor(int type, int unitDescriptor) {
		return block(GET_DEVICE_DESCRIPTORS, type, KIND_VALUES, unitDescriptor, 0, 0, 0);
	}

	public byte[] getGeneralUpdateSeqNum() {
		return block(GET_UPDATE_SEQ, 0, KIND_VALUES, 0, 0, 0, 0);
	}

	public byte[] getLogicalUnitConfiguration(int type, int descriptor) {
		return block(GET_LU_CONFIG, type, KIND_VALUES, descriptor, 0, 0, 0);
	}

	public byte[] getDeviceConfiguration(int type, int descriptor) {
		return block(GET_DEVICE_CONFIG, type, KIND_VALUES, descriptor, 0, 0, 0);
	}

	/** len 0 asks for the total length only */
	public byte[] getDeviceConfigurationFruId(int type, int descriptor, int len, int offset) {
		return block(GET_DEVICE_CONFIG, type, KIND_FRU_ID, descriptor, len, offset, 0);
	}

	public byte[] getDeviceConfigurationFruId_OEM(int type, int descriptor, int len, int fruIdType, int offset) {
		byte[] rc = block(GET_DEVICE_CONFIG, type, KIND_OEM_FRU_ID, descriptor, len, offset, 0);
		rc[18] = (byte) fruIdType;
		return rc;
	}

	public byte[] getDeviceConfigurationOEM(int type, int descriptor, int len, int offset) {
		return block(GET_DEVICE_CONFIG, type, KIND_OEM, descriptor, len, offset, 0);
	}

	public byte[] getDeviceStatus(int descriptor, int revMaj, int revMin) {
		byte[] rc = block(GET_DEVICE_STATUS, 0, KIND_VALUES, descriptor, 0, 0, 0);
		rc[16] = (byte) revMaj;
		rc[17] = (byte) revMin;
		return rc;
	}

	public byte[] setDeviceConfiguration(int type, int descriptor, int index, long value) {
		byte[] rc = block(SET_DEVICE_CONFIG, type, KIND_VALUES, descriptor, index, 0, 8);
		Tool.setValue(rc, value, HEAD, 8);
		return rc;
	}

	public byte[] setDeviceConfigurationModeValue(int type, int descriptor, int index, int mask, long value) {
		byte[] rc = block(SET_DEVICE_MODE_VALUE, type, KIND_VALUES, descriptor, index, mask, 8);
		Tool.setValue(rc, value, HEAD, 8);
		return rc;
	}

	/**
	 * OEM data write: len 0 announces the total length (given in offset); otherwise len bytes of
	 * data from offset go to that offset.
	 */
	public byte[] setDeviceConfigurationOEM(int type, int descriptor, int len, int offset, byte[] data) {
		byte[] rc = block(SET_DEVICE_CONFIG, type, KIND_OEM, descriptor, len, offset, 0);
		return len == 0 ? rc : withData(rc, data, offset, len);
	}

	/** FRU-ID write, first step: the total length; a length 0 ends the write */
	public byte[] setDeviceConfigurationFruId(int type, int descriptor, int len) {
		return block(SET_DEVICE_CONFIG, type, KIND_FRU_ID, descriptor, len, 0, 0);
	}

	/** FRU-ID write, second step: the data */
	public byte[] setDeviceConfigurationFruId(int type, int descriptor, byte[] data) {
		byte[] rc = block(SET_DEVICE_CONFIG, type, KIND_FRU_ID, descriptor, data.length, 0, 0);
		return withData(rc, data, 0, data.length);
	}
}
