package jalterix;
import jalterix.data.DataManager;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.BackupSchedule;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
import jalterix.dataService.SpaceThresholdDes;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import tool.Tool;

/**
 * Talks to one controller through the agent and keeps its objects in dataManager lists keyed by
 * number. Methods that change these lists are synchronized on this device.
 */
public class Device implements Cloneable  {

	public int deviceID;
	Agent agent;
	CreateEICmd cmd;
	CreateDataServiceCmd dcmd;
	
	public DataManager dataManager = new DataManager();
	
	/**
	 * 是否支持3.7.1固件
	 */
	public boolean support371FW = false;
	/**
	 * 是否支持IQN格式
	 */
	public boolean supportIscsiIQN = true;
	public int objInterfaceIdCode = -1;

	/**
	 * Pages through the BATs of one BAS, one per request. Each request passes the UID of the last
	 * BAT received, starting from 0.
	 */
	private synchronized void initAllBAT(long SASUid, long BASUid) throws AgentException, EIException {
		ArrayList BATs = dataManager.getEIObjects(23);
		ArrayList VirtualVols = dataManager
				.getEIObjects(35);
		ArrayList VirtualSnapshots = dataManager
				.getEIObjects(36);

		byte[] out = new byte[112];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		BAT bat = null;
		byte[] output = null;
		int addiStatus = 0;
		long BATUid = 0;
		// Bytes 6-7 of the reply decide the loop: 0 means more may follow, and 1 means no record
		// came back. Any other value still carries a record but ends the loop.
		while (addiStatus == 0) {
			getControllerConfiguration(
					1,
					2,
					dcmd.get_or_delObj(
							head,
							1,
							18,
							SASUid, -1,
							BASUid, BATUid), out);
			output = Tool.shiftByte(out,16);
			addiStatus = Tool.getInt(output, 6, 2);
			// Runs after addiStatus is read, so a failed reply throws before its data is parsed.
			chkStatus(output);
			if (addiStatus != 1) {
				byte[] rawData = Tool.shiftByte(output, 8);
				bat = new BAT(rawData, this);
				BATs.add(bat);
				if (bat.isVirtualVolume())
					VirtualVols.add(bat);
				if (bat.isVirtualSnapshot())
					VirtualSnapshots.add(bat);
				BATUid = bat.getBATUid();
			}
		}
		// Runs only once every BAT has been collected, so these checks see the full lists.
		checkBASforVirtualVolume();
		checkVirtualVolume();
		checkBASforVirtualSnapshot();
		checkVirtualSnapshots();
		checkBASforVolPairAsync();

	}

	/**
	 * These codes are fixed once, when the class loads. Changing isForNewFirmware later does not
	 * change them.
	 */
	static boolean isForNewFirmware = true;
	public static int createCode = (isForNewFirmware ? 0xA1 : 0x21);
	public static int deleteCode = (isForNewFirmware ? 0xA2 : 0x22);
	public static int extendCode = (isForNewFirmware ? 0xA3 : 0x23);


	public synchronized void deleteSAS(SAS sas) throws AgentException,
			EIException {
		byte[] out = new byte[32];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		this
				.getControllerConfiguration(
						1,
						2,
						dcmd.get_or_delObj(head,
								34, 1,
								sas.getSASUid(), -1, -1, -1), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		// An SAS may sit in both list 20 and list 33, so it is removed from both. Removing an
		// absent entry changes nothing.
		dataManager.getEIObjects(20).remove(sas);
		dataManager.getEIObjects(33).remove(sas);
	}

	public synchronized void deleteBAS(BAS bas) throws AgentException,
			EIException {
		byte[] out = new byte[40];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		this
				.getControllerConfiguration(
						1,
						2,
						dcmd.get_or_delObj(head,
								34, 17,
								bas.getSASUid(), -1, bas.getBASUid(), -1), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		dataManager.getEIObjects(22).remove(bas);
		dataManager.getEIObjects(34).remove(bas);
		dataManager.getEIObjects(39).remove(bas);
	}

	public synchronized void deleteBAT(BAT bat) throws AgentException,
			EIException {
		byte[] out = new byte[48];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		this
				.getControllerConfiguration(
						1,
						2,
						dcmd.get_or_delObj(head,deleteCode,
								18, bat.getSASUid(),
								-1, bat.getBASUid(), bat.getBATUid()), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		dataManager.getEIObjects(23).remove(bat);
		dataManager.getEIObjects(35).remove(bat);
		dataManager.getEIObjects(36).remove(bat);
	}

	public synchronized SAS createAndGetSAS(long SASUid, long ldID,
			int partIdx, long SASMeUid, long MEOffset, long MESize)
			throws AgentException, EIException {
		byte[] out = new byte[76];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

		// Shifting left by 11 multiplies by 2048, for example an offset of 3 becomes 6144.
		MEOffset <<= 11;
		MESize <<= 11;
		this
				.getControllerConfiguration(
						1,
						2,
						dcmd
								.create_extend_SASME(
										head,
										createCode,
										SASUid, SASMeUid,
										ldID,
										getPartitionTag(ldID, partIdx),
										MEOffset, MESize,
										9, 0), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		byte[] data = new byte[104];
		// The reply holds the new 8-byte SAS id at bytes 8-15. Zero means nothing was created, and
		// the error code is taken from bytes 2-3.
		if (Tool.getLong(output, 8, 8) == 0) {
			throw new EIException(Tool.getInt(output, 2, 2),
					"Create SAS return id is zero");
		}
		this.getControllerConfiguration(1,
				2,
				dcmd.get_or_deleteObjById(head,
						17, 1,
						Tool.getByte(output, 8, 8)), data);
		chkStatus(Tool.shiftByte(data,16));
		// The object record starts 24 bytes into the raw reply: the 16-byte header plus 8 more
		// bytes.
		SAS sas = new SAS(Tool.shiftByte(data,24),this);
		
		ArrayList list = dataManager.getEIObjects(20);
		if (list==null){
			list = new ArrayList();
		}
		list.add(sas);
		ArrayList poolList = dataManager.getEIObjects(33);
		if (poolList==null){
			poolList = new ArrayList();
		}
		if (sas.isPool()){
			poolList.add(sas);
		}
		return sas;
	}

	public synchronized BAS createAndGetBAS(long SASUid, int ldID,
			int partIdx, int dataBlkIndex, int maxBATBlocksForCreate)
			throws AgentException, EIException {
		byte[] out = new byte[76];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int partTag = -1;
		// If the partition tag cannot be resolved, the raw partIdx is sent in its place.
		try {
			partTag = getPartitionTag(ldID, partIdx);
		} catch (Exception e) {

		}
		if (partTag != -1) {
			this
					.getControllerConfiguration(
							1,
							2,
							dcmd
									.createBAS(
											head,
											SASUid, 0, ldID,
											partTag,

											dataBlkIndex,
											maxBATBlocksForCreate), out);
		} else {
			this
					.getControllerConfiguration(
							1,
							2,
							dcmd
									.createBAS(
											head,
											SASUid, 0, ldID,
											partIdx,
											dataBlkIndex,
											maxBATBlocksForCreate), out);
		}
	
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		// The reply holds a 16-byte id at bytes 8-23, SAS UID then BAS UID. Only the BAS half is
		// checked for zero.
		if (Tool.getLong(output, 16, 8) == 0) {
			throw new EIException(Tool.getInt(output, 2, 2),
					"Create BAS return id is zero");
		}
		byte[] data = new byte[144];
		this.getControllerConfiguration(1,
				2, dcmd
						.get_or_deleteObjById(head, 17,
								17, Tool.getByte(output,
										8, 16)), data);
		chkStatus(Tool.shiftByte(data,16));
		BAS bas = new BAS(Tool.shiftByte(data,24),this);
		
		ArrayList list = dataManager.getEIObjects(22);
		if (list==null){
			list = new ArrayList();
		}
		list.add(bas);
		// These checks run again because the new BAS can change the derived lists.
		checkBASforVirtualVolume();
		checkVirtualVolume();
		checkBASforVirtualSnapshot();
		checkVirtualSnapshots();
		checkBASforVolPairAsync();

		return bas;
	}

	public synchronized BAT createAndGetBAT(long BASUid, long BATUid)
			throws AgentException, EIException {
		byte[] out = new byte[56];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		this.getControllerConfiguration(1,
				2, dcmd.createBAT(head,
						BASUid, BATUid), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		// The 24-byte id at bytes 8-31 ends with the BAT UID, which must be nonzero.
		if (Tool.getLong(output, 24, 8) == 0) {
			throw new EIException(Tool.getInt(output, 2, 2),
					"Create BAT return id is zero");
		}
		byte[] data = new byte[112];
		this.getControllerConfiguration(1,
				2, dcmd
						.get_or_deleteObjById(head, 17,
								18, Tool.getByte(output,
										8, 24)), data);
		chkStatus(Tool.shiftByte(data,16));
		BAT bat = new BAT(Tool.shiftByte(data,24),this);
		
		ArrayList list = dataManager.getEIObjects(23);
		if (list==null){
			list = new ArrayList();
		}
		list.add(bat);
		checkBASforVirtualVolume();
		checkVirtualVolume();
		checkBASforVirtualSnapshot();
		checkVirtualSnapshots();
		checkBASforVolPairAsync();
		return bat;
	}

	public synchronized SASMediaExtent setSASExtend(long SASUid, long ldID,
			int partIdx, long MEOffset, long MESize) throws AgentException,
			EIException {
		byte[] out = new byte[76];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		// Same scaling as createAndGetSAS: MESize 5 becomes 10240.
		MEOffset <<= 11;
		MESize <<= 11;
		this.getControllerConfiguration(1,
				2, dcmd
						.create_extend_SASME(head,
								extendCode,
								SASUid, 0, ldID, getPartitionTag(ldID, partIdx),
								MEOffset, MESize, 9, 0), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		byte[] data = new byte[130];
		this.getControllerConfiguration(1, 2, dcmd
				.get_or_deleteObjById(head, 17,
						2, Tool.getByte(
								output, 8, 16)), data);
		chkStatus(Tool.shiftByte(data,16));

		SASMediaExtent sasMe = null;
		ArrayList list = dataManager.getEIObjects(21);
		byte[] medata = Tool.shiftByte(data,24);
		long uid = Tool.getLong(medata, 8, 8);
		long sasUid = Tool.getLong(medata, 0, 8);
		// The returned extent is accepted only if its UID is nonzero and it belongs to the SAS
		// that was asked for.
		if (uid != 0 && sasUid == SASUid) {
			sasMe = new SASMediaExtent(medata,this);
			if (list==null){
				list = new ArrayList();
			}
			list.add(sasMe);
		} else {
			throw new EIException(1, "Media Extend's ID is 0");
		}
		return sasMe;
	}

	public synchronized void addSnapshotLunFilter(int chlLogicalNum, int scsiId, int lun,int filterType,int writeMode,long VolId,String strMask,String strId, String strName, int priorty)
			throws AgentException, EIException {
		// Descriptor count is 0 for an all-F mask, otherwise 1, plus one per started 8 characters
		// of name. For example, a set mask with a 10-character name gives 1 + 2 = 3.
		int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
		int startDescriptor  = descriptor; 
		if(strName != null && strName.length() > 0)
		{
			descriptor = descriptor + (int)Math.floor(strName.length() / 8);
			if(strName.length() % 8 != 0)
			{
				descriptor++;
			}
		}
		byte [] dataBlock = new byte [20];
		byte [] outputData = new byte [8];
		// Byte 0 holds flags: filterType at bit 1, writeMode at bit 2, and bit 3 when descriptors
		// follow. A filterType above 1 spills into the writeMode bit.
		Tool.setValue(dataBlock, (filterType << 1) | (writeMode << 2) | (descriptor == 0 ? 0 : 0x8), 0, 1);
		Tool.setValue(dataBlock, 0, 1, 1);
		// A priority goes into byte 2 (low two bits) only on 3.7.1 firmware and when one is given.
		// Otherwise bytes 1-2 are zeroed.
		if(support371FW() && priorty != -1)
		{
			Tool.setValue(dataBlock, 0, 1, 1);
			Tool.setValue(dataBlock,  priorty & 0x3, 2, 1);
		}
		else
		{
			Tool.setValue(dataBlock, 0, 1, 2);
		}
		Tool.setValue(dataBlock, 128, 3, 1);
		// VolId fills bytes 4-11, and the id fills bytes 12-19.
		Tool.setValue(dataBlock, VolId, 4, 8);
		if(! supportIscsiIQN())
		{
			byte [] id = new byte[8];
			int i = 7;
			// strId must hold at least 16 hex digits, and its byte order is reversed.
			// "0011223344556677" is stored as 77 66 55 44 33 22 11 00.
			for(; i >= 0; i--)
			{
				id [7 - i] = (byte)Integer.parseInt( strId.substring(i * 2, (i + 1) * 2), 16);
			}
		
			Tool.setValue(dataBlock,  id, 12, 8);
		}
		else
		{
			// In this branch strId is parsed as an int, so more than 8 hex digits or a value above
			// 7FFFFFFF throws NumberFormatException.
			Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
		}
		this.agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId,
				lun, 65535, 0, dataBlock),
				outputData, this.deviceID);
		chkStatus(outputData);
	}

	public synchronized void addSnapshotLunFilter(int chlLogicalNum, int scsiId, int lun,int filterType,int writeMode,long VolId,String strMask,String strId, String strName)
	throws AgentException, EIException {
		
		// -1 means no priority is sent.
		addSnapshotLunFilter(chlLogicalNum, scsiId, lun, filterType,writeMode, VolId,strMask, strId, strName, -1);
	}
	
	public synchronized void addSnapshotLunFilter_mask(int chlLogicalNum, int scsiId, int lun,int filterType,int writeMode,long VolId,String strMask,String strId, String strName, int priorty)
			throws AgentException, EIException {
		byte [] mask = new byte[8];
		int i = 7;
		// The mask is parsed even when it is all F, so it must always hold at least 16 hex digits.
		// Its bytes are reversed the same way as the id.
		for(; i >= 0; i--)
		{
			mask [ 7 - i] = (byte)Integer.parseInt( strMask.substring(i * 2, (i + 1) * 2), 16);
		}
		//(descriptor = mask description + name description)
		int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
		int startDescriptor  = descriptor; 
		if(strName != null && strName.length() > 0)
		{
			descriptor = descriptor + (int)Math.floor(strName.length() / 8);
			if(strName.length() % 8 != 0)
			{
				descriptor++;
			}
		}
		// One 20-byte block for the filter itself plus one per descriptor. For example, 3
		// descriptors give 80 bytes.
		byte [] dataBlock = new byte [20 * (descriptor + 1)];
		byte [] outputData = new byte [8];
		Tool.setValue(dataBlock, (filterType << 1) | (writeMode << 2) | (descriptor == 0 ? 0 : 0x8), 0, 1);
		Tool.setValue(dataBlock, 0, 1, 1);
		if(support371FW() && priorty != -1)
		{
			Tool.setValue(dataBlock, 0, 1, 1);
			Tool.setValue(dataBlock,  priorty & 0x3, 2, 1);
		}
		else
		{
			Tool.setValue(dataBlock, 0, 1, 2);
		}
		Tool.setValue(dataBlock, 128, 3, 1);
		Tool.setValue(dataBlock, VolId, 4, 8);
		if(! supportIscsiIQN())
		{
			byte [] id = new byte[8];
			i = 7;
			for(; i >= 0; i--)
			{
				id [7 - i] = (byte)Integer.parseInt( strId.substring(i * 2, (i + 1) * 2), 16);
			}
		
			Tool.setValue(dataBlock,  id, 12, 8);
		}
		else
		{
			Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
		}
		//Write mask
		if(!strMask.toLowerCase().equals("ffffffffffffffff"))
		{
			// The mask descriptor sits in the first extra block. Flag 0x8 there means name
			// descriptors follow, and the mask goes at bytes 12-19 of that block.
			Tool.setValue(dataBlock, (strName != null && strName.length() > 0) ? 0x8 : 0x0, 20, 1);
			Tool.setValue(dataBlock, 0, 21, 11);
			Tool.setValue(dataBlock, mask, 32, 8);
		}
		//write name description
		i = startDescriptor + 1;
		int j = 0;
		for(; i <= descriptor; i ++)
		{
			// the last name descriptor is marked 0x1, the ones before it 0x9
			Tool.setValue(dataBlock, (i == descriptor) ? 0x1 : 0x9, 20 * i, 1);
			Tool.setValue(dataBlock, 0, 20 * i + 1, 11);
			int startIdx = j * 8;
			int endIdx = startIdx + 8;
			if(strName.length() <= endIdx)
			{
				endIdx = strName.length();
			}
			// The copy length counts characters, so each name character is expected to encode as a
			// single byte.
			byte [] nameBlock = strName.substring(startIdx, endIdx).getBytes();
			Tool.setValue(dataBlock, nameBlock, 20 * i + 12, endIdx - startIdx);
			j++;
		}
		this.agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId,
				lun, 65535, descriptor + 1, dataBlock),
									outputData, this.deviceID);
		chkStatus(outputData);
	}
	
	public synchronized void addSnapshotLunFilter_mask(int chlLogicalNum, int scsiId, int lun,int filterType,int writeMode,long VolId,String strMask,String strId, String strName)
	throws AgentException, EIException {
		addSnapshotLunFilter_mask(chlLogicalNum, scsiId, lun, filterType,writeMode, VolId,strMask, strId, strName, -1);
	}

	public SpaceThresholdDes getSpaceThreadHold(Object SASorBAS) throws AgentException, EIException {
		SpaceThresholdDes rc = null;
		byte[] head = dcmd
				.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1;
		String key;
		int idlen, type;
		// An SAS is addressed by an 8-byte id and type 1, a BAS by a 16-byte id and type 17. Any
		// other object fails the BAS cast.
		if (SASorBAS instanceof SAS) {
			SAS sas = ((SAS) SASorBAS);
			SASUid = sas.getSASUid();
			key = "SASSpaceUtilThresholds";
			idlen = 8;
			type = 1;

		} else {
			BAS bas = ((BAS) SASorBAS);
			SASUid = bas.getSASUid();
			BASUid = bas.getBASUid();
			key = "BASSpaceAllocThresholds";
			idlen = 16;
			type = 17;
		}
		// Room for the reply header, the id, the key and up to 1024 bytes of attribute data.
		byte[] out = new byte[40 + idlen + key.length() + 1024];
		this.getControllerConfiguration(1,
				2, dcmd
						.getObjAttribute(head, type,
															SASUid, -1, BASUid, -1, key), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		int BodyLen = Tool.getInt(output, 20, 2);
		// Length and offset of the attribute value within the reply, after the 16-byte header is
		// dropped.
		int attriLen = Tool.getInt(output, 16, 2);
		int attriOff = Tool.getInt(output, 18, 2);
		// Returns null when the controller holds no value for the key.
		if (attriLen > 0) {
			rc = new SpaceThresholdDes(Tool.getByte(output, attriOff,
					attriLen));
		}
		return rc;
	}

	
	public void setSpaceThreadHold(Object SASorBAS) throws AgentException, EIException {	
		byte[] head = dcmd
				.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1;
		String key;
		int idlen, type;
		SpaceThresholdDes space;
		if (SASorBAS instanceof SAS) {
			SAS sas = ((SAS) SASorBAS);
			SASUid = sas.getSASUid();
			key = "SASSpaceUtilThresholds";
			idlen = 8;
			type = 1;
			space = sas.spaceThres;
		} else {
			BAS bas = ((BAS) SASorBAS);
			SASUid = bas.getSASUid();
			BASUid = bas.getBASUid();
			key = "BASSpaceAllocThresholds";
			idlen = 16;
			type = 17;
			space = bas.spaceThres;
		}
		byte[] attri = space.toAttributeData();
		byte[] out = new byte[24];
		this.getControllerConfiguration(1,
				2, dcmd
						.setObjAttribute(head, type,
															SASUid, -1, BASUid, -1, key,attri), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
	}
	
	
	
	public ArrayList getBackupSchedule(BAS bas) throws AgentException, EIException {
		ArrayList rc = new ArrayList();
		byte[] head = dcmd
				.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1;
		int idlen, type;
			SASUid = bas.getSASUid();
			BASUid = bas.getBASUid();
			String key = "BASBackupSchedule";
			idlen = 16;
			type = 17;
		
		byte[] out = new byte[40 + idlen + key.length() + 1024];
		this.getControllerConfiguration(1,
				2, dcmd
						.getObjAttribute(head, type,
															SASUid, -1, BASUid, -1, key), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		int BodyLen = Tool.getInt(output, 20, 2);
		int attriLen = Tool.getInt(output, 16, 2);
		int attriOff = Tool.getInt(output, 18, 2);		
		// The attribute is a run of variable-length schedules, each holding its own length in
		// bytes 2-3. For example, 48 bytes made of two 24-byte entries gives two schedules.
		while(attriLen>0){
			int desLen = Tool.getInt(output, attriOff+2, 2);
			BackupSchedule sche = new BackupSchedule(Tool.getByte(output, attriOff,
					desLen));
			rc.add(sche);
			attriOff+=desLen;
			attriLen-=desLen;
		}
		return rc;
	}

	
	public void setBackupSchedule(BAS bas) throws AgentException, EIException {	
	byte[] head = dcmd
			.getObjIdentifierKnow(objInterfaceIdCode);
	long SASUid = -1, BASUid = -1;
	int idlen, type;
 
		SASUid = bas.getSASUid();
		BASUid = bas.getBASUid();
		String key = "BASBackupSchedule";
		idlen = 16;
		type = 17;
	
	byte[] attri ;
	try {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		Iterator i = bas.backups.iterator();
		while(i.hasNext()){
			BackupSchedule bak = (BackupSchedule) i.next();
			// Schedules are joined in the order of bas.backups.
			bs.write(bak.toListData());
		}
		attri = bs.toByteArray();
		
	} catch (Exception e) {
		
		// If the schedules fail to serialise, an empty attribute is sent instead of stopping the
		// call.
		e.printStackTrace();
		attri = new byte[0];
	}
	byte[] out = new byte[24];
	this.getControllerConfiguration(1,
			2, dcmd
					.setObjAttribute(head, type,
														SASUid, -1, BASUid, -1, key,attri), out);
	byte[] output = Tool.shiftByte(out,16);
	chkStatus(output);
}


}
