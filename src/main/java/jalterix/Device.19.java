package jalterix;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.message.CreateDataServiceCmd;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import tool.Tool;

/**
 * Builds SCSI and controller configuration requests for one device. Synchronized methods serialize
 * on the instance.
 */
public class Device implements Cloneable {
	CreateDataServiceCmd dcmd;
	public DataManager dataManager = new DataManager();
	public int objInterfaceIdCode = -1;
	/**
	 * Evaluated once when the class loads, so deleteCode keeps whatever isForNewFirmware held
	 * then. 162 is 0xA2: the 0x22 that deleteSMS passes in the same position, plus bit 0x80.
	 */
	public static int deleteCode = Device.isForNewFirmware ? 162 : 34;

	/**
	 * Only type 1 is handled. Any other type, and any unexpected exception, gives -1. Status 1
	 * (queue full) is retried at each stage.
	 */
	public synchronized int SendCommandtoTarget(int type, int logChlNo, int deviceId, int deviceLUN,
			byte[] cdb, byte[] inputbuf, int offset) {
		int[] offsetAndCopiedLen = new int[] { offset, 0 };
		int Dataoffset = 0;
		try {
			if (type == 1) { // WritePredefined

				// one Write || error resend
				while (true) {
					long commandtag;
					try {
						int options = 145;
						// issue write command
						commandtag = issueSimpleCmd(logChlNo, deviceId, deviceLUN, options, 32, inputbuf.length, 0,
								cdb);
					} catch (IssueScsiCmdException e) {
						if (e.status == 1) {// should retry if queue is full
							// Retries by issuing a new command; no data has gone out under this
							// tag yet.
							continue;
						} else {
							return -1;
						}
					}
					do {
						int[] oldoffsetAndCopiedLen;
						try {
							oldoffsetAndCopiedLen = issueScsiCmdSend(commandtag, offsetAndCopiedLen[0],
									inputbuf.length - Dataoffset, inputbuf, Dataoffset);
						} catch (IssueScsiCmdException e) {
							if (e.status == 1) {
								// A continue inside this do-while jumps to the loop test.
								// Dataoffset has not moved, so the same chunk is sent again.
								continue;
							} else {
								return -1;
							}
						}
						offsetAndCopiedLen = oldoffsetAndCopiedLen;

						// Each send returns the target offset and the byte count it accepted, and
						// both cursors advance by that count. For example, 128 bytes taken as 64
						// and 64 from offset 0 end at offset 128.
						offsetAndCopiedLen[0] += offsetAndCopiedLen[1];
						Dataoffset += offsetAndCopiedLen[1];

					} while (Dataoffset < inputbuf.length);
					// give zero data , end of command
					while (true) {
						try {
							// A zero-length send with no buffer marks the end of data for this
							// tag.
							issueScsiCmdSend(commandtag, offsetAndCopiedLen[0], 0, null, 0);
						} catch (IssueScsiCmdException e) {
							if (e.status == 1) {// should retry if queue full
								continue;
							} else {
								return -1;
							}
						}
						// io success
						while (true) {
							try {
								issueScsiCmdGetResp(commandtag, 0, 32);
							} catch (IssueScsiCmdException e) {
								// Target status 2 comes back as -2 and is not retried. ioOpStatus
								// 65535 is retried like a full queue.
								if (e.targetStatus == 2) {
									return -2;
								} else if (e.status == 1 || e.ioOpStatus == 65535) {// should retry if
																					// queue full
									continue;
								} else {
									return -1;
								}
							}
							// Returns the final target offset, so a caller starting at 0 gets the
							// bytes written, which is positive for any non-empty buffer.
							return offsetAndCopiedLen[0];
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Sum of 16-bit words, each XORed with a mask that starts at 0xB956 and rotates once per word.
	 */
	public short sdp_checksum(byte[] pBuffer, int nBuffer) {
		int bits = 0xB956, pcurr;
		int i, j, cnt;
		int sum = 0;

		// Works on 16-bit words and rounds an odd length up, e.g. 5 bytes gives 3 words.
		cnt = (nBuffer + 1) >> 1;

		for (i = 0, j = 0; i < cnt; i++, j += 2) {
			pcurr = Tool.getShort(pBuffer, j);
			pcurr = (pcurr ^ bits) & 0xffff;
			sum += pcurr;
			// The sum wraps modulo 0x10000.
			sum &= 0xffff;
			// Rotates the 16-bit mask right by one, with bit 0 moving to bit 15: 0xB956 becomes
			// 0x5CAB, then 0xAE55.
			bits = (((bits & (short) 1) == 1 ? 0x8000 : 0) | (((bits & 0xffff) >> 1)));
			bits &= 0xffff;
		}
		return (short) sum;
	}

	public boolean resetJBOD(int logChlNo, int scsiID, int lunID, boolean includeRED) {
		boolean rc = true;
		byte[] cdb = new byte[10];
		// 0x3B is the SCSI WRITE BUFFER opcode.
		cdb[0] = 0x3B;
		cdb[1] = (byte) 0x81;
		Tool.setValue(cdb, 0, 2, 2);
		Tool.setValue(cdb, 128, 4, 2);

		byte[] buffer = new byte[128];
		Tool.setValue(buffer, 0xFACE, 0, 2);
		Tool.setValue(buffer, 0x101, 2, 2);
		// The length 128 appears here and at CDB offset 4 and must match the buffer size.
		Tool.setValue(buffer, 128, 4, 2);

		// Bytes 8-9 stay zero until the checksum is stored there, so they count as zero in it.
		Tool.setValue(buffer, 0x8B, 6, 2);
		Tool.setValue(buffer, 0, 12, 4);
		Tool.setValue(buffer, 195898285, 16, 4);

		// checksum is calculated over the filled buffer
		Tool.setValue(buffer, sdp_checksum(buffer, buffer.length), 8, 2);
		int[] chls = { logChlNo };
		if (includeRED) {
			Disk disk = getDiskObject(logChlNo, scsiID);
			// With includeRED the command goes to every active alternate channel of the disk
			// instead of logChlNo. An empty array sends nothing and returns true.
			chls = disk.getActiveAltLogicalChl();
		}

		for (int i = 0; i < chls.length; i++) {
			// Up to three attempts per channel. Any result of 0 or less, including -2, counts as a
			// failure.
			int retry = 3;
			while (retry > 0) {
				int result = SendCommandtoTarget(1, chls[i], scsiID, lunID, cdb, buffer, 0);
				if (result > 0) {
					rc = true;
					break;
				}
				retry -= 1;
				rc = false;
			}
		}
		// Holds only the outcome of the last channel.
		return rc;
	}

	static String DISCOVERY_ADDRESS_FILE = "pro_address.cfg";

	public void unRegisterDiscovery(String hostip) {
		HashSet ips = new HashSet();
		byte[] prov_data = null;
		boolean needsave = false;
		try {
			prov_data = this.getAgent().readFileExt3(DISCOVERY_ADDRESS_FILE);
			if ((prov_data != null) && (prov_data.length > 0)) {
				// The file is a packed list of 4-byte addresses.
				for (int i = 0; i < prov_data.length; i += 4) {
					String ip = Tool.getIPString(prov_data, i);

					if (ip.equals(hostip)) {
						needsave = true;
					} else {
						// The HashSet drops duplicate entries and does not keep the file's order.
						ips.add(ip);
					}
				}

			}
		} catch (Exception e) {
		}
		try {
			// If the read fails or hostip is absent, the file is left untouched.
			if (needsave) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				Iterator i = ips.iterator();
				while (i.hasNext()) {
					bout.write(Tool.getIpByte(i.next().toString()));
				}
				bout.close();
				if (bout.size() > 0) {
					this.getAgent().writeFileExt3(DISCOVERY_ADDRESS_FILE, bout.toByteArray());

				} else {
					// When no address remains, the file is written through writeFileExt2 with an
					// empty array.
					this.getAgent().writeFileExt2(DISCOVERY_ADDRESS_FILE, bout.toByteArray(), 0, 1);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void registerDiscovery(String hostip) {
		byte[] prov_data = null;
		boolean needadd = true;
		try {
			prov_data = this.getAgent().readFileExt3(DISCOVERY_ADDRESS_FILE);
			if ((prov_data != null) && (prov_data.length > 0)) {
				for (int i = 0; i < prov_data.length; i += 4) {
					String ip = Tool.getIPString(prov_data, i);

					if (ip.equals(hostip)) {
						needadd = false;
						break;
					}
				}

			}
		} catch (Exception e) {
		}
		try {
			if (needadd) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				if (prov_data != null) {
					// The new 4-byte address is appended after the existing contents.
					bout.write(prov_data);
				}
				bout.write(Tool.getIpByte(hostip));
				bout.close();

				this.getAgent().writeFileExt3(DISCOVERY_ADDRESS_FILE, bout.toByteArray());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public synchronized int deleteAllBATs(long SASUid, long BASUid, long BATUid)
			throws AgentException, EIException {
		byte[] out = new byte[48];

		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		this.getControllerConfiguration(0x1, 0x2,
				dcmd.get_or_delObj(head, 0xAA, 0x12, SASUid, -1L, BASUid, BATUid), out);

		byte[] output = Tool.shiftByte(out, 16);

		// Status 2 at reply offset 4 skips chkStatus and returns the byte at offset 6. Any other
		// status returns 100 once chkStatus passes.
		int sts = Tool.getInt(output, 4, 2);
		if (sts == 2) {
			return Tool.getInt(output, 6, 1);
		} else {
			chkStatus(output);
			return 100;
		}
	}

	/**
	 * 
	 * @param SASUid
	 * @param ldID
	 * @param partIndex
	 * @param dataBlkIndex
	 * @param numOfVBUT    :continues VBUT number
	 * @param maxOfVlt     :allocated vlt
	 * @return
	 * @throws AgentException
	 * @throws EIException
	 */
	public synchronized SMS createAndGetSMS(long SASUid, int ldID, int partIndex, int dataBlkIndex,
			int numOfVBUT, int maxOfVlt) throws AgentException, EIException {
		byte[] out = new byte[40];
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		this.getControllerConfiguration(1, 2,
				dcmd.createSMS(head, SASUid, 0L, ldID, getPartitionTag(ldID, partIndex), dataBlkIndex, numOfVBUT,
						maxOfVlt),
				out);

		// output get 16bytes offset
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);
		// A zero id at reply offset 16 is rejected before the fetch.
		if (Tool.getLong(output, 16, 8) == 0) {
			throw new EIException(Tool.getInt(output, 2, 2), "Create SMS return id is zero");
		}

		// get the new created sms
		byte[] data = new byte[144];
		// The 16 bytes from reply offset 8, which include the new id at 16, select the object. Its
		// record starts after a 24-byte prefix.
		this.getControllerConfiguration(1, 2,
				dcmd.get_or_deleteObjById(head, 0x11, 0x21, Tool.getByte(output, 8, 16)), data);
		chkStatus(Tool.shiftByte(data, 16));
		SMS sms = new SMS(Tool.shiftByte(data, 24), this);

		// SMS objects are cached under key 31 (11 + 20), which create, delete and initAllSMS must
		// share. The list is created on first use.
		ArrayList<SMS> sms_list = dataManager.getEIObjects(11 + 20);
		if (sms_list == null) {
			sms_list = new ArrayList<SMS>();
			dataManager.addData(11 + 20, sms_list);
		}
		sms_list.add(sms);
		return sms;
	}

	public synchronized SMS createAndGetSMS(long SASUid, long mediaID, int dataBlkIndex, int numOfVBUT,
			int maxOfVlt) throws AgentException, EIException {
		byte[] out = new byte[40];
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		this.getControllerConfiguration(1, 2,
				dcmd.createSMS(head, SASUid, 0L, (int) (mediaID & -1L), (int) (mediaID >> 32), dataBlkIndex,
						numOfVBUT, maxOfVlt),
				out);

		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);
		if (Tool.getLong(output, 16, 8) == 0) {
			throw new EIException(Tool.getInt(output, 2, 2), "Create SMS return id is zero");
		}

		// get the new created sms
		byte[] data = new byte[144];
		this.getControllerConfiguration(1, 2,
				dcmd.get_or_deleteObjById(head, 0x11, 0x21, Tool.getByte(output, 8, 16)), data);
		chkStatus(Tool.shiftByte(data, 16));
		SMS sms = new SMS(Tool.shiftByte(data, 24), this);

		ArrayList<SMS> sms_list = dataManager.getEIObjects(11 + 20);
		if (sms_list == null) {
			sms_list = new ArrayList<SMS>();
			dataManager.addData(11 + 20, sms_list);
		}
		sms_list.add(sms);
		return sms;
	}

	/**
	 * 
	 * @param sourceSMSUid
	 * @param destinationSMSUid
	 * @return
	 * @throws AgentException
	 * @throws EIException
	 */
	public synchronized SMP createAndGetSMP(long sourceSMSUid, long destinationSMSUid)
			throws AgentException, EIException {
		byte[] out = new byte[48];
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		this.getControllerConfiguration(1, 2,
				dcmd.createSMP(head, sourceSMSUid, destinationSMSUid), out);
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);
		// For SMP the id sits at offset 24, and the fetch key is the 24 bytes from offset 8.
		if (Tool.getLong(output, 24, 8) == 0) {
			throw new EIException(Tool.getInt(output, 2, 2), "Create SMP return id is zero");
		}

		byte[] data = new byte[96];
		this.getControllerConfiguration(1, 2,
				dcmd.get_or_deleteObjById(head, 0x11, 0x22, Tool.getByte(output, 8, 24)), data);
		chkStatus(Tool.shiftByte(data, 16));
		SMP smp = new SMP(Tool.shiftByte(data, 24), this);

		// Key 32 (12 + 20) holds the SMP cache.
		ArrayList<SMP> smp_list = dataManager.getEIObjects(12 + 20);
		if (smp_list == null) {
			smp_list = new ArrayList<SMP>();
			dataManager.addData(12 + 20, smp_list);
		}
		smp_list.add(smp);
		return smp;

	}

	/**
	 * synchronous snapshot, start to sync after create a SMP
	 * 
	 * @param SASUid
	 * @param srcSMSUid         :source SMS id
	 * @param SMPUid            :SMP id
	 * @param enableInitCopy    : if true, do initial copy from source
	 *                          to target of snapshot, otherwise, mark the
	 *                          difference snapshot bitmap as copied
	 * @throws AgentException
	 * @throws EIException
	 */
	public synchronized void startSyncSMP(long SASUid, long srcSMSUid, long SMPUid,
			boolean enableInitCopy) throws AgentException, EIException {
		// The two bitmaps differ only in bit 0x10, which is set when the initial copy is skipped.
		if (enableInitCopy) {
			this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0x1A, 0x2);
		} else {
			this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0x1A, 0x12);
		}
	}

	/**
	 * synchronous snapshot, start to sync an existing SMP
	 * 
	 * @param SASUid
	 * @param srcSMSUid         :source SMS id
	 * @param SMPUid            :SMP id
	 * @throws AgentException
	 * @throws EIException
	 */
	public synchronized void startSyncSplitExistingSMP(long SASUid, long srcSMSUid, long SMPUid)
			throws AgentException, EIException {
		this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0x3, 0x3);
	}

	/**
	 * synchronous snapshot, sync existing snapshot
	 * 
	 * @param SASUid
	 * @param srcSMSUid
	 * @param SMPUid
	 * @throws AgentException
	 * @throws EIException
	 */
	public synchronized void syncExistingSMP(long SASUid, long srcSMSUid, long SMPUid)
			throws AgentException, EIException {
		this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0xA, 0x2);
	}

	/**
	 * Asynchronous snapshot
	 * 
	 * @param SASUid
	 * @param srcSMSUid
	 * @param SMPUid
	 * @param targetBATUid    : target BAT, must be batOfSmpSnapshot
	 * @param enableInitCopy
	 * @throws AgentException
	 * @throws EIException
	 */
	public synchronized void startAsyncSMP(long SASUid, long srcSMSUid, long SMPUid, long targetBATUid,
			boolean enableInitCopy) throws AgentException, EIException {
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		byte[] out = new byte[48];
		byte[] batId = new byte[8];
		Tool.setValue(batId, targetBATUid, 0, 8);

		byte[] dataBlock = new byte[32];
		Tool.setValue(dataBlock, 7, 0, 4);
		Tool.setValue(dataBlock, 27, 4, 4);
		// As in startSyncSMP, bit 0x10 (3 versus 0x13) is set when the initial copy is skipped.
		Tool.setValue(dataBlock, enableInitCopy ? 3 : 0x13, 8, 4);// enableInitCopy

		Tool.setValue(dataBlock, 32, 12, 4);
		Tool.setValue(dataBlock, 0, 16, 4);
		Tool.setValue(dataBlock, 8, 20, 4);
		Tool.setValue(dataBlock, batId, 24, 8);
		this.getControllerConfiguration(1, 2,
				dcmd.setObjParams(head, 0x22, SASUid, -1L, srcSMSUid, SMPUid, dataBlock), out);
		chkStatus(Tool.shiftByte(out, 16));
	}

	/**
	 * Asynchronous snapshot，sync existing snapshot
	 * 
	 * @param SASUid
	 * @param srcSMSUid
	 * @param SMPUid
	 * @param targetBATUid
	 * @throws AgentException
	 * @throws EIException
	 */
	public synchronized void asyncExistingSMP(long SASUid, long srcSMSUid, long SMPUid, long targetBATUid)
			throws AgentException, EIException {
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		byte[] out = new byte[48];
		byte[] batId = new byte[8];
		Tool.setValue(batId, targetBATUid, 0, 8);

		byte[] dataBlock = new byte[32];
		Tool.setValue(dataBlock, 7, 0, 4);
		// Same block as startAsyncSMP, but with 11 instead of 27 and a fixed 3, the value used
		// there when initial copy is enabled.
		Tool.setValue(dataBlock, 11, 4, 4);
		Tool.setValue(dataBlock, 3, 8, 4);

		Tool.setValue(dataBlock, 32, 12, 4);
		Tool.setValue(dataBlock, 0, 16, 4);
		Tool.setValue(dataBlock, 8, 20, 4);
		Tool.setValue(dataBlock, batId, 24, 8);
		this.getControllerConfiguration(1, 2,
				dcmd.setObjParams(head, 0x22, SASUid, -1L, srcSMSUid, SMPUid, dataBlock), out);
		chkStatus(Tool.shiftByte(out, 16));
	}

	public synchronized void swapSMP(long SASUid, long srcSMSUid, long SMPUid, long SMSUid)
			throws AgentException, EIException {
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		byte[] out = new byte[48];
		byte[] smsId = new byte[8];
		Tool.setValue(smsId, SMSUid, 0, 8);

		byte[] dataBlock = new byte[20];
		Tool.setValue(dataBlock, 2, 0, 4);
		Tool.setValue(dataBlock, 0, 4, 4);
		Tool.setValue(dataBlock, 8, 8, 4);
		Tool.setValue(dataBlock, smsId, 12, 8);
		this.getControllerConfiguration(1, 2,
				dcmd.setObjParams(head, 0x22, SASUid, -1L, srcSMSUid, SMPUid, dataBlock), out);
		chkStatus(Tool.shiftByte(out, 16));

	}

	public synchronized void startCopySMP(long SASUid, long srcSMSUid, long SMPUid)
			throws AgentException, EIException {
		this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0x1B, 0xB);
	}

	public synchronized void splitOffSMP(long SASUid, long srcSMSUid, long SMPUid)
			throws AgentException, EIException {
		this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0x1, 0x1);
	}

	public synchronized void pauseSyncSMP(long SASUid, long srcSMSUid, long SMPUid)
			throws AgentException, EIException {
		this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0x4, 0x4);
	}

	public synchronized void continueSyncSMP(long SASUid, long srcSMSUid, long SMPUid)
			throws AgentException, EIException {
		this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0x4, 0x0);
	}

	/**
	 * Central function of SMP
	 * 
	 * @param SASUid
	 * @param srcSMSUid
	 * @param SMPUid
	 * @param OpIndex:         operation index
	 * @param controlMap:      operation mask
	 * @param controlBitmap:   operation bitmap
	 * @throws AgentException
	 * @throws EIException
	 */
	private synchronized void executeSMPCmd(long SASUid, long srcSMSUid, long SMPUid, int OpIndex,
			int controlMap, int controlBitmap) throws AgentException, EIException {
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		byte[] out = new byte[48];
		this.getControllerConfiguration(1, 2, dcmd.setObjParameter(head, 0x22, SASUid, -1L, srcSMSUid,
				SMPUid, OpIndex, controlMap, controlBitmap), out);
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);

	}

	/**
	 * Central function of SMP
	 * 
	 * @param SMPUid
	 * @param operation
	 * @param bitmap
	 * @throws AgentException
	 * @throws EIException
	 */
	private synchronized void executeSMPCmd(long SMPUid, int operation, int bitmap)
			throws AgentException, EIException {
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		byte[] out = new byte[48];
		this.getControllerConfiguration(1, 2,
				dcmd.setExecuteSMP(head, SMPUid, operation, bitmap), out);
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);

	}

	public synchronized void deleteSMS(long SASUid, long SMSUid) throws AgentException, EIException {
		byte[] out = new byte[40];
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		this.getControllerConfiguration(1, 2,
				dcmd.get_or_delObj(head, 0x22, 0x21, SASUid, -1L, SMSUid, -1L), out);
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);

		// The cache changes only after chkStatus accepts the delete, and only the first matching
		// entry is removed.
		ArrayList<SMS> sms_list = dataManager.getEIObjects(11 + 20);
		if (sms_list != null) {
			for (Iterator<SMS> i = sms_list.iterator(); i.hasNext();) {
				SMS smd = i.next();
				if (smd.getSMSUid() == SMSUid) {
					i.remove();
					break;
				}

			}
		}
	}

	public synchronized void deleteSMP(long SASUid, long srcSMSUid, long SMPUid)
			throws AgentException, EIException {
		byte[] out = new byte[56];
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);

		// First Delete bat of SMP
		SMP tmpsmp = this.getSMPObject(SMPUid);
		if (tmpsmp != null) {
			ArrayList<BAS> basList = new ArrayList();
			basList.add(tmpsmp.getSrcBASForAsync());
			basList.add(tmpsmp.getDestBASForAsync());
			for (Iterator<BAS> i = basList.iterator(); i.hasNext();) {
				BAS bas = i.next();

				for (Iterator<BAT> j = bas.getBelongBAT().iterator(); j.hasNext();) {
					BAT bat = j.next();
					boolean reTry = false;
					do {
						reTry = false;
						try {
							bat.delMe();
						} catch (EIException ei) {
							ei.printStackTrace();
							// Status 1 is retried every 250 ms with no limit.
							if (ei.status == 1) {
								reTry = true;
								try {
									Thread.sleep(250);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else
								throw ei;
						}
					} while (reTry);
					// Polls the BAT until its status leaves 3. Any exception ends the wait.
					do {
						try {
							bat.device.refreshEIObjectData(bat);
							Thread.sleep(250);
						} catch (Exception ex) {
							break;
						}
					} while (bat.getStatus() == 3);
				}
				boolean reTry = false;
				do {
					reTry = false;
					try {
						bas.delMe();
					} catch (EIException ei) {
						ei.printStackTrace();
						if (ei.status == 1) {
							reTry = true;
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else
							throw ei;
					}
				} while (reTry);

			}
		}
		this.getControllerConfiguration(1, 2,
				dcmd.get_or_delObj(head, Device.deleteCode, 0x22, SASUid, -1L, srcSMSUid, SMPUid), out);
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);

		ArrayList<SMP> smp_list = dataManager.getEIObjects(12 + 20);
		if (smp_list != null) {
			for (Iterator<SMP> i = smp_list.iterator(); i.hasNext();) {
				SMP smd = i.next();
				if (smd.getSMPUid() == SMPUid) {
					i.remove();
					break;
				}
			}
		}
	}

	private synchronized void initAllSMS(long SASUid) throws AgentException, EIException {
		// The list must already exist under key 31; it is not null-checked.
		ArrayList<SMS> sms_list = dataManager.getEIObjects(11 + 20);
		byte[] out = new byte[144];
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		SMS sms = null;
		byte[] output = null;
		int addiStatus = 0;
		long SMSUid = 0;
		while (true) {
			if (addiStatus != 0) {
				break;
			}
			// Each request passes the last uid read, starting from 0, to get the next SMS.
			this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x21, SASUid, -1L, SMSUid, -1L),
					out);

			output = Tool.shiftByte(out, 16);
			// Additional status is read before chkStatus. A value of 1 returns no object, and any
			// nonzero value ends the loop after this pass.
			addiStatus = Tool.getInt(output, 6, 2);
			chkStatus(output);

			if (addiStatus != 1) {
				byte[] rawData = Tool.shiftByte(output, 8);
				sms = new SMS(rawData, this);
				sms_list.add(sms);

				SMSUid = sms.getSMSUid();
			}

		}

	}
}
