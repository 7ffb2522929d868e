package jalterix.message;

import jalterix.AgentConfigInfor;

import java.util.zip.CRC32;

import tool.Tool;

/**
 * Builds the Agent request packets. Every builder returns the whole packet: the 40-byte header,
 * the payload and the CRC32 trailer. All numbers little-endian, IPv4 addresses in network order.
 * <pre>
 * Header: [0] FA AE, [2] header length 40, [4] opcode (2), [8] packet type (request 0, reply 1),
 *   [12] request id (4), [16] request: max reply payload "outSize" / reply: status (2, 350 = OK),
 *   [20] payload length N (4), payload from [40], CRC32 of bytes 0..39+N at [40+N], LSB first.
 * A reply echoes the request header with type 1, its status and its own N.
 * [n] is an absolute packet offset. "secret" = [40] devID, [44] index (1), [48] length L (4),
 * [52] L bytes (passwords go as their plain bytes). A reply not listed carries the status only.
 *
 * op NAME                    request                     | reply
 *  1 LOGIN                   [40] clientType, [41] IP length (4|16), [42] proMaj, [43] proMin,
 *                            [44] local IP               | [40] proMaj, [41] proMin supported,
 *                              [44..46] agent version maj/min/engineer, [48] 1 = in-band
 *  2 LOGOUT                  -
 *  3 ALIVE                   -                           | no reply is awaited
 *  4 GET_ALL_COMM            -                           | entries of 64 bytes (48 below 4.0) from
 *                              [40]: +0 path, +1 type, +4 deviceID, +52 (+36) uid
 *  5 ND_PASS_THROUGH         [40] devID, [44] 1 = write (lock), [45] primary/secondary,
 *                            [48] EI IPB; [16] outLen    | EI reply from [40], at most outLen
 *  6 REGISTER, 7 REGISTER_PRIMARY, 10 GET_EVENT_INDEX
 *                            [40] devID                  | [44] next event index, [48], [52],
 *                              [56] earliest event index
 *  8 UNREGISTER, 14 LOCK_ANYWAY, 15 UNLOCK   [40] devID
 *  9 GET_EVENT               [40] devID, [44] start index; [16] outSize | [40] devID,
 *                              [44] index of the first record, records from [48]
 * 11 CLEAR_LOG               [40] devID, [44] index      | [44] index
 * 12 LOCK, 13 FORCE_LOCK     secret, index = password index
 * 16 AUTHENTICATE            secret: controller password
 * 17 AGENT_AUTHENTICATE      secret (devID 0, index 0): agent password
 * 18 PROXY_KEY_AUTHENTICATE  secret (devID 0, index 0): the key bytes, LSB first
 * 19 READ_FILE, 21 READ_FILE_EXT    file block; [16] outSize | [40] file size, [44] length L,
 *                              data from [52]
 * 20 WRITE_FILE, 22 WRITE_FILE_EXT  file block and data
 *    file block: [44] overwrite (4), [48] name length K, [52] file position, [56] data length,
 *                [60] K name bytes, then the data (writes only)
 * 23 MISC_INFO               [40] devID, [44] type, [45] physical channel | [52] info (type 0:
 *                              bit 0 of a byte, type 1: bit 15 of a u16)
 * 24 MISC_REQUEST            [40] request code
 * 25 VDS_SUPPORT, 26 SCAN_SCSI_BUS, 30 HOST_NAME, 27 HOST_SCSI_DEVICE_LIST    -
 *                            | HOST_NAME: [40] length (2), name from [42]; HOST_SCSI_DEVICE_LIST:
 *                              [40] count (2), records {path, id, lun, 0} from [44]
 * 28 HOST_SCSI_DEVICE_INFO   [40] path, [41] id, [42] lun | 256 bytes from [40]
 * 29 HOST_DIR_VIEW           [40] type, [44] length K, [48] dir | [40] count, {length 2, name}...
 * 31 CMD_ON_NRC              [40] 1 = pause, 0 = start, [44] seconds
 * 32 GET_CONFIG_INFO         -                           | [40] ssl, [42] listen port (2),
 *                              [44] auto IP, [48] auto port (2), [50] pull (2),
 *                              then {uid 4, pull 2, 0 0} from [52]
 * 33 SAVE_CONFIG_INFO        [40..51] as the GET_CONFIG_INFO reply
 * 34 PULL_EVENT_PERIOD       [40] uid, [44] period
 * 35 RESET                   [40] op
 * 36 BATCH_EI_CMD            as ND_PASS_THROUGH, IPB = count (2), {length 2, EI command}...
 * 37 BATCH_EI_OBJ            as ND_PASS_THROUGH, [46] object type
 * 38 SYNC_SMP                [40] devID, [44] async type, 8 bytes each: [48] SMP uid,
 *                            [56] source BAS, [64] source BAT, [72] target BAS, [80] target BAT
 * 40 EONPATH_PING, 50 EONPATH_DRIVER_VERSION    -     | EonPath replies: [40] result (4, 0 = done);
 *                              version: 48 characters from [44]
 * 41 EONPATH_LIST_LUN, 42 EONPATH_LIST_MD, 49 EONPATH_STATISTICS   -; [16] max output
 *                            | [44] count, 96-byte records from [48] (statistics: 16 + 32 * members)
 * 43 EONPATH_MAKE_MD, 44 EONPATH_DELETE_MD      [40] MD uid (8)
 * 45 EONPATH_ADD_PATH, 46 EONPATH_REMOVE_PATH   [40] MD uid (8), [48] LUN uid (8)
 * 47 EONPATH_SET_DISK        [40] MD uid, [48] LUN uid, [56] state (4)
 * 48 EONPATH_SET_LB          [40] MD uid, [48] policy (4)
 * 80 GET_ALL_DEVICES         [40] type                   | 16-byte entries from [40]: deviceID,
 *                              uid, IPv4, port (2), ssl (1), 0
 * 83 ADD_PRIMARY             [40] IPv4, [44] port (2)
 * 85 GET_AUTHENTICATE_KEY    secret (devID 0)            | [40] key length (1), key from [44]
 * 86 SET_PASSWORD            secret (devID 0, index 0): agent password
 * 87 GET_DEVICE_PAGE         [40] uid, [44] page, [45] subpage | [40] deviceID, [44] uid,
 *                              page from [48]
 * 88 GET_DEVICE_ERR_INFO     [40] major, [41] minor, [44] info type | from [40], as
 *                              jaldero/CreateOutputMsg.createGetDeviceErrInfo
 * The agent's own packets (notifications) use opcodes 52, 59, 61, 113, 114, 350 and 362.
 * </pre>
 */
public class CreateAgentCmd {
	public static final int HEADER = 40;

	public static final int LOGIN = 1;
	public static final int LOGOUT = 2;
	public static final int ALIVE = 3;
	public static final int GET_ALL_COMM = 4;
	public static final int ND_PASS_THROUGH = 5;
	public static final int REGISTER = 6;
	public static final int REGISTER_PRIMARY = 7;
	public static final int UNREGISTER = 8;
	public static final int GET_EVENT = 9;
	public static final int GET_EVENT_INDEX = 10;
	public static final int CLEAR_LOG = 11;
	public static final int LOCK = 12;
	public static final int FORCE_LOCK = 13;
	public static final int LOCK_ANYWAY = 14;
	public static final int UNLOCK = 15;
	public static final int AUTHENTICATE = 16;
	public static final int AGENT_AUTHENTICATE = 17;
	public static final int PROXY_KEY_AUTHENTICATE = 18;
	public static final int READ_FILE = 19;
	public static final int WRITE_FILE = 20;
	public static final int READ_FILE_EXT = 21;
	public static final int WRITE_FILE_EXT = 22;
	public static final int MISC_INFO = 23;
	public static final int MISC_REQUEST = 24;
	public static final int VDS_SUPPORT = 25;
	public static final int SCAN_SCSI_BUS = 26;
	public static final int HOST_SCSI_DEVICE_LIST = 27;
	public static final int HOST_SCSI_DEVICE_INFO = 28;
	public static final int HOST_DIR_VIEW = 29;
	public static final int HOST_NAME = 30;
	public static final int CMD_ON_NRC = 31;
	public static final int GET_CONFIG_INFO = 32;
	public static final int SAVE_CONFIG_INFO = 33;
	public static final int PULL_EVENT_PERIOD = 34;
	public static final int RESET = 35;
	public static final int BATCH_EI_CMD = 36;
	public static final int BATCH_EI_OBJ = 37;
	public static final int SYNC_SMP = 38;
	public static final int EONPATH_PING = 40;
	public static final int EONPATH_LIST_LUN = 41;
	public static final int EONPATH_LIST_MD = 42;
	public static final int EONPATH_MAKE_MD = 43;
	public static final int EONPATH_DELETE_MD = 44;
	public static final int EONPATH_ADD_PATH = 45;
	public static final int EONPATH_REMOVE_PATH = 46;
	public static final int EONPATH_SET_DISK = 47;
	public static final int EONPATH_SET_LB = 48;
	public static final int EONPATH_STATISTICS = 49;
	public static final int EONPATH_DRIVER_VERSION = 50;
	public static final int GET_ALL_DEVICES = 80;
	public static final int ADD_PRIMARY = 83;
	public static final int GET_AUTHENTICATE_KEY = 85;
	public static final int SET_PASSWORD = 86;
	public static final int GET_DEVICE_PAGE = 87;
	public static final int GET_DEVICE_ERR_INFO = 88;

	private static int requestId = 0;

	/**
	 * @param ssl whether the connection is SSL; the packets are the same either way
	 */
	public CreateAgentCmd(boolean ssl) {
	}

	private static synchronized int nextRequestId() {
		return ++requestId;
	}

	/**
	 * A new request packet with a fresh request id and room for len payload bytes; fill the
	 * payload, then seal it.
	 */
	public static byte[] packet(int opcode, int len, int outSize) {
		byte[] p = new byte[HEADER + len + 4];
		p[0] = (byte) 0xfa;
		p[1] = (byte) 0xae;
		Tool.setValue(p, HEADER, 2, 2);
		Tool.setValue(p, opcode, 4, 2);
		Tool.setValue(p, nextRequestId(), 12, 4);
		Tool.setValue(p, outSize, 16, 4);
		Tool.setValue(p, len, 20, 4);
		return p;
	}

	/** writes the CRC32 of everything before the last 4 bytes into them */
	public static byte[] seal(byte[] p) {
		CRC32 crc = new CRC32();
		crc.update(p, 0, p.length - 4);
		Tool.setValue(p, crc.getValue(), p.length - 4, 4);
		return p;
	}

	private byte[] empty(int opcode) {
		return seal(packet(opcode, 0, 0));
	}

	private byte[] devCmd(int opcode, int deviceID) {
		byte[] p = packet(opcode, 4, 0);
		Tool.setValue(p, deviceID, 40, 4);
		return seal(p);
	}

	private byte[] secret(int opcode, int deviceID, int index, String s) {
		return secret(opcode, deviceID, index, s == null ? new byte[0] : s.getBytes());
	}

	private byte[] secret(int opcode, int deviceID, int index, byte[] s) {
		byte[] p = packet(opcode, 12 + s.length, 0);
		Tool.setValue(p, deviceID, 40, 4);
		Tool.setValue(p, index, 44, 1);
		Tool.setValue(p, s.length, 48, 4);
		Tool.setValue(p, s, 52, s.length);
		return seal(p);
	}

	private byte[] ei(int opcode, byte[] IPB, int IPBLen, int outLen, int deviceID, boolean lock,
			int primaryOrSecondary, int objectType) {
		byte[] p = packet(opcode, 8 + IPBLen, outLen);
		Tool.setValue(p, deviceID, 40, 4);
		p[44] = (byte) (lock ? 1 : 0);
		p[45] = (byte) primaryOrSecondary;
		p[46] = (byte) objectType;
		Tool.setValue(p, IPB, 48, IPBLen);
		return seal(p);
	}

	private byte[] file(int opcode, int outSize, String fileName, int pos, int len, int overwrite, byte[] data) {
		byte[] name = fileName.getBytes();
		byte[] p = packet(opcode, 20 + name.length + data.length, outSize);
		Tool.setValue(p, overwrite, 44, 4);
		Tool.setValue(p, name.length, 48, 4);
		Tool.setValue(p, pos, 52, 4);
		Tool.setValue(p, len, 56, 4);
		Tool.setValue(p, name, 60, name.length);
		Tool.setValue(p, data, 60 + name.length, data.length);
		return seal(p);
	}

	/** an EonPath request: MD uid @40 and, for len >= 16, LUN uid @48; not sealed yet */
	private byte[] md(int opcode, int len, long md, long lun) {
		byte[] p = packet(opcode, len, 0);
		Tool.setValue(p, md, 40, 8);
		if (len >= 16)
			Tool.setValue(p, lun, 48, 8);
		return p;
	}

	public byte[] login(byte clientType, byte proMaj, byte proMin, byte[] localIP) {
		byte[] p = packet(LOGIN, 4 + localIP.length, 0);
		p[40] = clientType;
		p[41] = (byte) localIP.length;
		p[42] = proMaj;
		p[43] = proMin;
		Tool.setValue(p, localIP, 44, localIP.length);
		return seal(p);
	}

	public byte[] logout() {
		return empty(LOGOUT);
	}

	public byte[] alive() {
		return empty(ALIVE);
	}

	public byte[] getAllComm() {
		return empty(GET_ALL_COMM);
	}

	public byte[] ndPassThrough(byte[] IPB, int outLen, int deviceID, boolean lock) {
		return ei(ND_PASS_THROUGH, IPB, IPB.length, outLen, deviceID, lock, 0, 0);
	}

	public byte[] ndPassThrough(byte[] IPB, int IPBLen, int outLen, int deviceID, boolean lock) {
		return ei(ND_PASS_THROUGH, IPB, IPBLen, outLen, deviceID, lock, 0, 0);
	}

	public byte[] ndPassThrough(byte[] IPB, int outLen, int deviceID, boolean lock, byte primaryOrSecondary) {
		return ei(ND_PASS_THROUGH, IPB, IPB.length, outLen, deviceID, lock, primaryOrSecondary, 0);
	}

	public byte[] BatchEICmd(byte[] IPB, int outLen, int deviceID, boolean lock) {
		return ei(BATCH_EI_CMD, IPB, IPB.length, outLen, deviceID, lock, 0, 0);
	}

	public byte[] BatchEIObj(int objectType, byte[] IPB, int outLen, int deviceID, boolean lock) {
		return ei(BATCH_EI_OBJ, IPB, IPB.length, outLen, deviceID, lock, 0, objectType);
	}

	public byte[] Sync_SMP(int typeAsync, long SMPUid, long srcBASUid, long srcBATUid, long targetBASUid,
			long targetBATUid, int deviceID) {
		byte[] p = packet(SYNC_SMP, 48, 0);
		Tool.setValue(p, deviceID, 40, 4);
		Tool.setValue(p, typeAsync, 44, 4);
		Tool.setValue(p, SMPUid, 48, 8);
		Tool.setValue(p, srcBASUid, 56, 8);
		Tool.setValue(p, srcBATUid, 64, 8);
		Tool.setValue(p, targetBASUid, 72, 8);
		Tool.setValue(p, targetBATUid, 80, 8);
		return seal(p);
	}

	public byte[] register(int deviceID) {
		return devCmd(REGISTER, deviceID);
	}

	public byte[] register_primary(int deviceID) {
		return devCmd(REGISTER_PRIMARY, deviceID);
	}

	public byte[] unRegister(int deviceID) {
		return devCmd(UNREGISTER, deviceID);
	}

	public byte[] getEventIndex(int deviceID) {
		return devCmd(GET_EVENT_INDEX, deviceID);
	}

	public byte[] getEvent(long sIndex, int outputSize, int deviceID) {
		byte[] p = packet(GET_EVENT, 8, outputSize);
		Tool.setValue(p, deviceID, 40, 4);
		Tool.setValue(p, sIndex, 44, 4);
		return seal(p);
	}

	public byte[] clearLog(long sIndex, int deviceID) {
		byte[] p = packet(CLEAR_LOG, 8, 0);
		Tool.setValue(p, deviceID, 40, 4);
		Tool.setValue(p, sIndex, 44, 4);
		return seal(p);
	}

	public byte[] lock(String pwd, int pwIndex, int deviceID) {
		return secret(LOCK, deviceID, pwIndex, pwd);
	}

	public byte[] forceLock(String pwd, int pwIndex, int deviceID) {
		return secret(FORCE_LOCK, deviceID, pwIndex, pwd);
	}

	public byte[] lockAnyway(int deviceID) {
		return devCmd(LOCK_ANYWAY, deviceID);
	}

	public byte[] unLock(int deviceID) {
		return devCmd(UNLOCK, deviceID);
	}

	public byte[] authenticate(String pwd, int deviceID) {
		return secret(AUTHENTICATE, deviceID, 0, pwd);
	}

	public byte[] agentAuthenticate(String pwd) {
		return secret(AGENT_AUTHENTICATE, 0, 0, pwd);
	}

	public byte[] setAgentPassWD(String pwd) {
		return secret(SET_PASSWORD, 0, 0, pwd);
	}

	public byte[] getAuthenticateKey(String pwd, int index) {
		return secret(GET_AUTHENTICATE_KEY, 0, index, pwd);
	}

	public byte[] proxyKeyAuthenticate(byte[] key) {
		return secret(PROXY_KEY_AUTHENTICATE, 0, 0, key);
	}

	public byte[] readFile(int outputSize, String fileName, int pos, int dataLength) {
		return file(READ_FILE, outputSize, fileName, pos, dataLength, 0, new byte[0]);
	}

	public byte[] readFileExt(int outputSize, String fileName, int pos, int dataLength) {
		return file(READ_FILE_EXT, outputSize, fileName, pos, dataLength, 0, new byte[0]);
	}

	public byte[] writeFile(String fileName, int pos, byte[] data) {
		return file(WRITE_FILE, 0, fileName, pos, data.length, 0, data);
	}

	public byte[] writeFileExt(String fileName, String data, int pos, int overwrite) {
		return writeFileExt2(fileName, data.getBytes(), pos, overwrite);
	}

	public byte[] writeFileExt2(String fileName, byte[] data, int pos, int overwrite) {
		return file(WRITE_FILE_EXT, 0, fileName, pos, data.length, overwrite, data);
	}

	public byte[] miscInfo(int infoType, int phyChlNo, int deviceID) {
		byte[] p = packet(MISC_INFO, 8, 0);
		Tool.setValue(p, deviceID, 40, 4);
		p[44] = (byte) infoType;
		p[45] = (byte) phyChlNo;
		return seal(p);
	}

	public byte[] miscRequest(byte opCode) {
		byte[] p = packet(MISC_REQUEST, 4, 0);
		p[40] = opCode;
		return seal(p);
	}

	public byte[] vdsSupport() {
		return empty(VDS_SUPPORT);
	}

	public byte[] scanScsiBus() {
		return empty(SCAN_SCSI_BUS);
	}

	public byte[] getHostSCSIDeviceList() {
		return empty(HOST_SCSI_DEVICE_LIST);
	}

	public byte[] getHostSCSIDeviceInfor(int path, int id, int lun) {
		byte[] p = packet(HOST_SCSI_DEVICE_INFO, 4, 0);
		p[40] = (byte) path;
		p[41] = (byte) id;
		p[42] = (byte) lun;
		return seal(p);
	}

	public byte[] getHostDirView(String dir, int type) {
		byte[] d = dir.getBytes();
		byte[] p = packet(HOST_DIR_VIEW, 8 + d.length, 0);
		Tool.setValue(p, type, 40, 4);
		Tool.setValue(p, d.length, 44, 4);
		Tool.setValue(p, d, 48, d.length);
		return seal(p);
	}

	public byte[] getHostName() {
		return empty(HOST_NAME);
	}

	public byte[] cmdOnNRC(boolean pause, int sec) {
		byte[] p = packet(CMD_ON_NRC, 8, 0);
		p[40] = (byte) (pause ? 1 : 0);
		Tool.setValue(p, sec, 44, 4);
		return seal(p);
	}

	public byte[] getConfigInfor() {
		return empty(GET_CONFIG_INFO);
	}

	public byte[] saveConfigInfor(AgentConfigInfor infor) {
		byte[] p = packet(SAVE_CONFIG_INFO, 12, 0);
		p[40] = (byte) (infor.ssl ? 1 : 0);
		Tool.setValue(p, infor.listenPort, 42, 2);
		Tool.setValue(p, infor.autoIP, 44, 4);
		Tool.setValue(p, infor.autoPort, 48, 2);
		Tool.setValue(p, infor.pull, 50, 2);
		return seal(p);
	}

	public byte[] pullEventPeriod(int id, int period) {
		byte[] p = packet(PULL_EVENT_PERIOD, 8, 0);
		Tool.setValue(p, id, 40, 4);
		Tool.setValue(p, period, 44, 4);
		return seal(p);
	}

	public byte[] reset(int op) {
		byte[] p = packet(RESET, 4, 0);
		Tool.setValue(p, op, 40, 4);
		return seal(p);
	}

	public byte[] getAllDevices(int type) {
		byte[] p = packet(GET_ALL_DEVICES, 4, 0);
		Tool.setValue(p, type, 40, 4);
		return seal(p);
	}

	public byte[] addPrimary(String ip, int port) {
		byte[] p = packet(ADD_PRIMARY, 8, 0);
		Tool.setValue(p, Tool.getIpByte(ip), 40, 4);
		Tool.setValue(p, port, 44, 2);
		return seal(p);
	}

	public byte[] getDevicePage(int uid, int page, int subpage) {
		byte[] p = packet(GET_DEVICE_PAGE, 8, 0);
		Tool.setValue(p, uid, 40, 4);
		p[44] = (byte) page;
		p[45] = (byte) subpage;
		return seal(p);
	}

	public byte[] getDeviceErrInfo(int major, int minor, int infoType) {
		byte[] p = packet(GET_DEVICE_ERR_INFO, 8, 0);
		p[40] = (byte) major;
		p[41] = (byte) minor;
		p[44] = (byte) infoType;
		return seal(p);
	}

	public byte[] Ping() {
		return empty(EONPATH_PING);
	}

	public byte[] getDriverVersion() {
		return empty(EONPATH_DRIVER_VERSION);
	}

	public byte[] ListLun(int maxOutput) {
		return seal(packet(EONPATH_LIST_LUN, 0, maxOutput));
	}

	public byte[] ListMd(int maxOutput) {
		return seal(packet(EONPATH_LIST_MD, 0, maxOutput));
	}

	public byte[] getStatistics(int maxOutput) {
		return seal(packet(EONPATH_STATISTICS, 0, maxOutput));
	}

	public byte[] MakeMd(long uidOfMD) {
		return seal(md(EONPATH_MAKE_MD, 8, uidOfMD, 0));
	}

	public byte[] DeleteMd(long uidOfMD) {
		return seal(md(EONPATH_DELETE_MD, 8, uidOfMD, 0));
	}

	public byte[] AddPath(long uidOfMD, long uidOfLUN) {
		return seal(md(EONPATH_ADD_PATH, 16, uidOfMD, uidOfLUN));
	}

	public byte[] RemovePath(long uidOfMD, long uidOfLUN) {
		return seal(md(EONPATH_REMOVE_PATH, 16, uidOfMD, uidOfLUN));
	}

	public byte[] SetDisk(long uidOfMD, long uidOfLUN, int state) {
		byte[] p = md(EONPATH_SET_DISK, 20, uidOfMD, uidOfLUN);
		Tool.setValue(p, state, 56, 4);
		return seal(p);
	}

	public byte[] SetLB(long uidOfMD, int lbPolicy) {
		byte[] p = md(EONPATH_SET_LB, 12, uidOfMD, 0);
		Tool.setValue(p, lbPolicy, 48, 4);
		return seal(p);
	}
}
