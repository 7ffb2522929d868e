package jalterix.dataService;

import jalterix.Agent;
import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.snapshot.SnapshotCmd;
import jalterix.snapshot.SnapshotException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tool.Tool;

public class SMP extends EIObject{
	public SMS sourceSMS = null;
	public SMS destinationSMS = null;
	public BAS sourceBASForSnapshot = null;
	public BAS destinationBASForSnapshot = null;
	String sourceSMSUid;
	String destinationSMSUid;
	String SMPUid;
	int priority ;
	String name ;
	String comment ;
	private String virtualPairAttribute ;
	private String sourceBASUidForAsync ;
	
	public final static int SMP_SYSTEM_LIMIT = 16;//16 SMPs existing at a time in a system
	
	/** Return Status Definition */
	public static final int STATUS_OK = 0;
	public static final int STATUS_VOL_SPLIT = 1;
	public static final int STATUS_SYNC_IN_PROGRESS = 2;
	public static final int STATUS_SYNC_NOT_PAUSED = 3;
	public static final int STATUS_SRC_SHUTDOWN = 4;
	public static final int STATUS_DEST_SHUTDOWN = 5;
	public static final int STATUS_SRC_LARGER_DEST = 6;
	public static final int STATUS_VOL_COPY = 7;
	public static final int STATUS_DEST_MAPPED = 8;
	public static final int STATUS_SYNC_NOT_COMPLETE = 9;
	
	/** Operation type definition */
	public static final int TYPE_OP_SPLIT_OFF = 1;
	public static final int TYPE_OP_SYNC_SPLIT_OFF = 2;
	public static final int TYPE_OP_START_ASYNC_INIT_COPY = 3;
	public static final int TYPE_OP_START_ASYNC = 4;
	public static final int TYPE_OP_RE_ASYNC = 5;
	
	public SMP(byte[]s, Device dV) throws AgentException, EIException{
		super(s, 307, "dsSMP.def", dV);
		// These defaults stay in place when mapping() skips the label reads, so the getters never
		// return null after construction.
		priority = -1;
		name = "";
		comment = "";
		virtualPairAttribute = "";
		sourceBASUidForAsync = "";
		SMPUid = getSMPIdString();
		sourceSMSUid = getSrcSMSIdString();
		destinationSMSUid = getDstSMSIdString();
		
		mapping();
	}
	
	public SMP mapping() throws AgentException, EIException{
		// Priority and labels are loaded only while the create time is not -1. SMS and BAS links
		// are rebuilt in every case.
		if(getCreateTime() != -1){//The pair is not split off yet
			initPriority();
			initAttribute();
		}
		mapSMS();
		return this;
	}
	
	public byte[] getSource(){
		return source;
	}
	//To get source SMS idenitifer
	public String getSrcSMSIdString(){
		StringBuffer rc = new StringBuffer();
		byte[]id = getByteValue("SourceSMSUniqueID");
		//get the highest byte
		for (int i = 7; i >= 0; i--) {
			// Bytes are read from index 7 down to 0, so the last stored byte comes first. Each
			// byte gives two hex digits, so the result is always 16 characters. For example, byte
			// 7 = 0xAB and byte 0 = 0x01 give "AB00000000000001". Masking before shifting keeps
			// negative bytes from sign-extending.
			rc.append(Integer.toHexString((id[i]&0xf0)>>4));
			rc.append(Integer.toHexString(id[i]&0xf));
		}
		return rc.toString().toUpperCase();
	}
	
	//To get destination SMS idenitifer
	public String getDstSMSIdString(){
		StringBuffer rc = new StringBuffer();
		byte[]id = getByteValue("DestinationSMSUniqueID");
		//get the highest byte
		for (int i = 7; i >= 0; i--) {
			rc.append(Integer.toHexString((id[i]&0xf0)>>4));
			rc.append(Integer.toHexString(id[i]&0xf));
		}
		return rc.toString().toUpperCase();
	}
	//To get index of source SMS
	public long getSrcSMSUid(){
		return getLongValue("SourceSMSUniqueID");
	}
	
	//To get index of destination SMS
	public long getDstSMSUid(){
		return getLongValue("DestinationSMSUniqueID");
	}
	
	public String getSMPIdString(){
		StringBuffer rc = new StringBuffer();
		byte[]id = getByteValue("SMPUniqueID");
		//get the highest byte
		for (int i = 7; i >= 0; i--) {
			rc.append(Integer.toHexString((id[i]&0xf0)>>4));
			rc.append(Integer.toHexString(id[i]&0xf));
		}
		return rc.toString().toUpperCase();
	}
	//To get index of operation
	public long getSMPUid(){		
		return getLongValue("SMPUniqueID");
	}
	
	public String getSASIdString(){
		StringBuffer rc = new StringBuffer();
		byte[]id = getByteValue("SASUniqueID");
		//get the highest byte
		for (int i = 7; i >= 0; i--) {
			rc.append(Integer.toHexString((id[i]&0xf0)>>4));
			rc.append(Integer.toHexString(id[i]&0xf));
		}
		return rc.toString().toUpperCase();
	}
	
	//To get index of SAS that is associated with the SMP
	public long getSASUid(){
		return getLongValue("SASUniqueID");
	}
	
	public int getCreateTime(){
		return getIntValue("SMPCreationTime");
	}
	
	public int getSplitTime(){
		return getIntValue("SMPSplitTime");
	}
	
	public int getSyncCommenceTime(){
		return getIntValue("SMPSyncCommenceTime");
	}
	
	public int getSyncCompleteTime(){
		return getIntValue("SMPSyncCompletionTime");
	}
	
	public int getCompletePercentage(){
		int p = 0;
		//If create time is -1, extract value from sync_commence time
		if ( getCreateTime() == -1 )
			p = (getSyncCommenceTime() & 0x00FF0000) >> 16;
		return p;
	}
	
	public int getTotalNumberBlksToSync(){
		return getIntValue("Totalnumberofdatablockstosync");
	}
	
	//It could be number of data blocks to be synced if the sync is not complete
	//in Snapshot, this value should match the total blocks to sync once the sync is done
	//If result of this function and getTotalNumberBlksToSync() are different at any time,
	//sync is in progress. Othervise, the sync has completed
	public int getNumberBlksAlreadySync(){
		return getIntValue("Numberofdatablocksalreadysync");
	}
	
	public int getModFlagsValue(){
		return getIntValue("ModeFlags");
	}
	
	public int getStateValue(){
		return getIntValue("OperationalStateFlags");
	}
	
	public int getODIL(){
		return getIntValue("ODIL");
	}
	
	public int getODIO(){
		return getIntValue("ODIO");
	}
	
	public long getOperationDependentInformation(){
		return Tool.getLong(source, getODIO() , getODIL());
	}
	
	public boolean isAsyncVolPair(){
		return getOperationDependentInformation() != 0;
	}
	
	public String getDestBATIdString(){
		StringBuffer rc = new StringBuffer();
		byte[]id = getByteValue(getODIO(), getODIL());
		//get the highest byte
		for (int i = 7; i >= 0; i--) {
			rc.append(Integer.toHexString((id[i]&0xf0)>>4));
			rc.append(Integer.toHexString(id[i]&0xf));
		}
		return rc.toString().toUpperCase();
	}
	
	//Sync completion percentage, calculated from the synced block counts
	public int getSyncCompletePercentage(){
		// A total of zero returns 0, which avoids a division by zero.
		if(getTotalNumberBlksToSync() == 0)
			return 0;
		// Integer division truncates, so 999 of 1000 blocks gives 99. The product is computed as
		// a long, so large block counts do not wrap around.
		return (int)(((long)getNumberBlksAlreadySync() * 100 ) /getTotalNumberBlksToSync());	
	}
	
	/// Delete this SMP through call agent 
	public void delMe() throws AgentException, EIException{
		device.deleteSMP(getSASUid(), getSrcSMSUid(), getSMPUid());
	}
	
	private void initPriority() throws AgentException, EIException{
		String priVal = device.getLabel(this, "SplitMirrorPairVolumeSyncPriority");
		// If the label matches no entry, priority keeps its earlier value, which is -1 from
		// construction.
		for (int i = 0 ; i < dataServiceCode.priority.length; i++ ){
			if (priVal.equals(dataServiceCode.priority[i])){
				priority = i;
				break;
			}
		}
	}
	
	/**
	 * Get label from MDS and store current label 
	 * @throws AgentException
	 * @throws EIException
	 */
	public void initAttribute() throws AgentException, EIException{
		virtualPairAttribute = device.getDataServiceAttribute(this, dataServiceCode.virtualObjAttribute[9]);
		sourceBASUidForAsync = device.getDataServiceAttribute(this, dataServiceCode.virtualObjAttribute[11]);
		name = device.getLabel(this, dataServiceCode.preDefinedObjAttribute[0]);
		comment = device.getLabel(this, dataServiceCode.virtualObjAttribute[13]);
	}
	
	public String getVirtualPairAttribute(){
		return virtualPairAttribute;
	}
	
	public String getSourceBASForAsync(){
		return sourceBASUidForAsync;
	}
	
	public void setAttribute(String key, String value) throws AgentException, EIException{
		//set label
		device.setDataServiceObjectLabel(this, key, value);
		//get virtual attribute again
		initAttribute();
		// The SMS and BAS links are rebuilt after the attributes are reloaded.
		mapSMS();
	}
	
	private void mapSMS(){
		// All four links are cleared first, so an SMS that has disappeared does not leave a stale
		// reference after a remap.
		sourceSMS = null;
		destinationSMS = null;
		sourceBASForSnapshot = null;
		destinationBASForSnapshot = null;
		for(Iterator i = device.dataManager.getEIObjects(31).iterator();i.hasNext();){
			SMS sms = (SMS) i.next();
			// The source match is tested first. If source and destination share a UID, only
			// sourceSMS is set.
			if (sms.getSMSUid() == getSrcSMSUid()){
				sourceSMS = sms;
			}else if (sms.getSMSUid() == getDstSMSUid()){
				destinationSMS = sms;
			}
			//All SMS are found
			if (sourceSMS != null && destinationSMS != null){
				break;
			}
		}	
		//map BAS object if any
		BAT srcVV = null;
		BAT destVV = null;
		if (sourceSMS != null){
			srcVV = sourceSMS.getOwnVV();
			if(srcVV != null){
				ArrayList basList = srcVV.getBelongBASForVirtualSnapshot();
				// Only the first BAS in the list is used. An empty list leaves the link null.
				if (basList.size() > 0)
					sourceBASForSnapshot = (BAS) basList.get(0); 
			}
		}
		if (destinationSMS != null){
			destVV = destinationSMS.getOwnVV();
			if(destVV != null){
				ArrayList basList = destVV.getBelongBASForVirtualSnapshot();
				if (basList.size() > 0)
					destinationBASForSnapshot = (BAS) basList.get(0);
			}
		}
	}
	
	/**
	 * set priority of this pair
	 * @param val
	 * @throws AgentException
	 * @throws EIException
	 */
	public void setPriority(int val) throws AgentException, EIException{
		// The label is written before the field is updated. If the write throws, the cached
		// priority keeps its old value. val must be a valid index into dataServiceCode.priority.
		device.setSMPLabel(this, "SplitMirrorPairVolumeSyncPriority", dataServiceCode.priority[val]);
		priority = val;
	}
	
	/**
	 * Set name of a SMP object
	 * @param key
	 * @param value
	 * @throws AgentException
	 * @throws EIException
	 */
	public void setName(String key, String value) throws AgentException, EIException{
		// The cached name changes only after setLabel returns without an exception.
		setLabel(key, value);
		name = value;
	}
	
	/**
	 * Set comment of a SMP object
	 * @param key
	 * @param value
	 * @throws AgentException
	 * @throws EIException
	 */
	public void setComment(String key, String value) throws AgentException, EIException{
		setLabel(key, value);
		comment = value;
	}
	
	public void setName(String value) throws AgentException, EIException{
		setLabel(dataServiceCode.preDefinedObjAttribute[0], value);
		name = value;
	}
	
	public void setComment(String value) throws AgentException, EIException{
		setLabel(dataServiceCode.virtualObjAttribute[13], value);
		comment = value;
	}
	
	public int getPriority(){
		return priority;
	}
	
	public String getName(){
		return name;
	}
	
	public String getComment(){
		return comment;
	}
	
	public void setLabel(String key, String value) throws AgentException, EIException{
		device.setSMPLabel(this, key, value);
	}

	/**
	 * Get destination SMS ldlv Uid
	 * @return
	 */
	public int getDestSMSLdLvUid(){
		SMS destSMS = device.getSMSObject(getDstSMSUid());
		// A missing SMS yields 0 here and "0" in the string version, not null.
		if(destSMS == null)
			return 0;
		return destSMS.getLdLvId();
	}
	
	public String getDestSMSLdLvUidString(){
		SMS destSMS = device.getSMSObject(getDstSMSUid());
		if(destSMS == null)
			return "0";
		return destSMS.getLdLvIdString();
	}
	
	public SMS getSrcSMS(){
		SMS srcSMS = device.getSMSObject(getSrcSMSUid());
		if( srcSMS == null)
			return null;
		return srcSMS;
	}
	
	public SMS getDestSMS(){
		SMS destSMS = device.getSMSObject(getDstSMSUid());
		if(destSMS == null)
			return null;
		return destSMS;
	}

	public BAS getSrcBASForAsync(){
		BAS rc = null;
		//get BAS UID by affiliated SMS' physical drive
		for(Iterator BASs = device.dataManager.getEIObjects(22).iterator(); BASs.hasNext();){
			BAS bas = (BAS) BASs.next();
			// Returns the first BAS whose affiliated logical media matches the source SMS, or null
			// when none matches.
			if( bas.getAffLogicalMediaId() == this.getSrcSMS().getAffLogicalMediaId()){
				rc = bas;
				break;
			}
		}
		return rc;
	}
	
	public BAS getDestBASForAsync(){
		BAS rc = null;
		//get BAS UID by affiliated SMS' physical drive
		for(Iterator BASs = device.dataManager.getEIObjects(22).iterator(); BASs.hasNext();){
			BAS bas = (BAS) BASs.next();
			if( bas.getAffLogicalMediaId() == this.getDestSMS().getAffLogicalMediaId()){
				rc = bas;
				break;
			}
		}
		return rc;
	}
	
	public BAT getSrcBATForAsync(){
		BAT rc = null;
		for(Iterator BATs = device.dataManager.getEIObjects(23).iterator(); BATs.hasNext();){
			BAT bat = (BAT) BATs.next();
			// Returns the first BAT that belongs to the source async BAS, or null when none
			// belongs to it.
			if( bat.getBASUid() == this.getSrcBASForAsync().getBASUid()){
				rc = bat;
				break;
			}
		}
		return rc;
	}
	
	public BAT getDestBATForAsync(){
		BAT rc = null;
		for(Iterator BATs = device.dataManager.getEIObjects(23).iterator(); BATs.hasNext();){
			BAT bat = (BAT) BATs.next();
			if( bat.getBASUid() == this.getDestBASForAsync().getBASUid()){
				rc = bat;
				break;
			}
		}
		return rc;
	}
	/**
	 * Get source ldlv Uid
	 * @return
	 */
	public int getSrcSMSLdLvUid(){
		SMS srcSMS = device.getSMSObject(getSrcSMSUid());
		if( srcSMS == null)
			return 0;
		return srcSMS.getLdLvId();
	}
	
	public String getSrcSMSLdLvUidString(){
		SMS srcSMS = device.getSMSObject(getSrcSMSUid());
		if( srcSMS == null)
			return "0";
		return srcSMS.getLdLvIdString();
	}
	
	/*
	 * Get PartIdx of LDExtraLV at source side
	 */
	public int getSrcSMSLDLVPartIdx(){
		SMS srcSMS = device.getSMSObject(getSrcSMSUid());
		return srcSMS.getPartitionIndex();
	}
	
	/*
	 * Get PartIdx of LDExtraLV at destaination side
	 */
	public int getDestSMSLDLVPartIdx(){
		SMS destSMS = device.getSMSObject(getDstSMSUid());
		return destSMS.getPartitionIndex();
	}
	/**
	 * Check if the destination of the current SMP is shutdown
	 * @return
	 * Return True if destination is shutdown. Otherwise false.   
	 */
	public boolean isDestShutdown(){
		SMS destSMS = device.getSMSObject(getDstSMSUid());
		LogicalDrive ld = null;
		LogicalVolume lv = null;
		if (destSMS != null){
			// The ID is tried as a logical drive first and then as a logical volume. A missing
			// SMS, or an ID that is neither, counts as not shut down.
			if( (ld = device.getLDObject(destSMS.getLdLvId()))!= null)
				return ld.isShutdown();
			else if ((lv = device.getLogicalVolumeObject(destSMS.getLdLvId())) != null)
				return lv.isShutdown();
		}
		return false;
	}
	
	/**
	 * Check if the source of the current SMP is shutdown
	 * @return
	 */
	public boolean isSrcShutdown(){
		SMS srcSMS = device.getSMSObject(getSrcSMSUid());
		if (srcSMS == null)
			return false;
		List BATList = device.dataManager.getEIObjects(23);
		//look into BAT list and check if there is any BAT matching to SMS's affiliated LDLV
		for(Iterator i= BATList.iterator(); i.hasNext();){
			BAT bat = (BAT) i.next();
			// A BAT whose ID equals the SMS's affiliated media ID means the source is reported as
			// not shut down, without checking the parent.
			if (bat.getBATUid() == srcSMS.getAffLogicalMediaId()){
				return false;
			}
		}
		//source volume is not found in BAT list, check if its parent LDLV is shutdown 
		if(device.getLDObject(srcSMS.getLdLvId()) != null){// Parent is ld
			if(device.getLDObject(srcSMS.getLdLvId()).isShutdown()){
				return true;
			}
		}else if(device.getLogicalVolumeObject(srcSMS.getLdLvId()) != null){//Parent is LV
			if(device.getLogicalVolumeObject(srcSMS.getLdLvId()).isShutdown()){
				return true;
			}
		}
		return false;
	}
	
	/** 
	 * Check if destination SMS is mapped
	 * @return
	 * Return true if destination SMS is mapped. Otherwise false.
	 */
	public boolean isDestSMSMapped(){
		SMS destSMS = device.getSMSObject(getDstSMSUid());
		// Mapping is checked by both the LD/LV ID and the partition index.
		if(device.IsLdLvMapped(destSMS.getLdLvId(), destSMS.getPartitionIndex()))
			return true;
		return false;
	}
	
	/**
	 * Check if the current SMP's sync is complete
	 * @return
	 * Return true if sync is complete. Othervise false.
	 */
	public boolean syncComplete(){
		//a non-zero sync completion time means the sync has finished
		if(getSyncCompleteTime() != 0 && (!syncIsPaused()))
			return true;
		return false;
	}
	
	/**
	 * Check if the current SMP is split
	 * @return
	 * Return true if the current pair is split off. Otherwise false;
	 */
	public boolean isVolSplit(){
		// The pair counts as split if state bit 0x01 is set or a split time has been recorded.
		if( (getStateValue() & 0x01) == 0x01 || getSplitTime() != 0)
			return true;
		return false;
	}
	
	/**
	 * Check if sync of the current SMP is in progress
	 * @return
	 * Return true if sync is in progress. Otherwise false.
	 */
	public boolean syncIsInProgress(){
		// State bit 0x02 means the sync is in progress, but a pause (bit 0x04) overrides it.
		if (((getStateValue() & 0x02) == 0x02) && (!syncIsPaused()))
		return true;
		return false;
	}
	
	/**
	 * Check if sync not completed yet
	 * @return
	 * Return true if sync is not complete after split off. Otherwise false. 
	 */
	public boolean syncFail(){
		if(syncComplete())
			return (getNumberBlksAlreadySync() != getTotalNumberBlksToSync());
		return false;
	}
	
	public boolean syncIsPaused(){
		return ((getStateValue() & 0x04) == 0x04);
	}
	
	public boolean isVolumeCopy(){
		return disableUpdateTracking();
	}
	
	public boolean isVolumeMirror(){
		return !disableUpdateTracking();
	}
	
	public boolean isVirtualSMP(){
		// A pair is virtual exactly when its virtual pair attribute is non-empty.
		if (getVirtualPairAttribute().length() == 0 )
			return false;
		return true;
	}
	
	public boolean disableUpdateTracking(){
		// State bit 0x08 marks a volume copy, as opposed to a mirror.
		return ((getStateValue() & 0x08) == 0x08);
	}
	
	/**
	 * Return the status which represents whether an operation could be performed.
	 * @param op
	 * operation name
	 * resumeSync, resume sync if there is pending sync
	 * reSync, re-sync after second split
	 * splitOff, Split pair
	 * @return
	 */
	public int canDoOp(String op){
		// The checks run in order and the first one that fails decides the status returned. An
		// unrecognised op name returns STATUS_OK.
		int ret = STATUS_OK;
		if (op.equalsIgnoreCase("resumeSync")){
			//Resume sync
			if(!syncIsPaused())
				return STATUS_SYNC_NOT_PAUSED;
			//Check if source SMS is shutdown
			if (isSrcShutdown())
				return STATUS_SRC_SHUTDOWN;
			//Check if destination SMS is shutdown
			if (isDestShutdown())
				return STATUS_DEST_SHUTDOWN;	
		}else if (op.equalsIgnoreCase("reSync")){
			//re-sync
			if(syncIsInProgress())// Sync in progress
				return STATUS_SYNC_IN_PROGRESS;
			//sync must be split off and complete first
			if (!syncComplete())
				return STATUS_SYNC_NOT_COMPLETE;
			//Check if source SMS is't larger than destination SMS
			if(getSrcSMS() != null && getDestSMS() != null && getDestSMS().getDataBlockSize() < getSrcSMS().getDataBlockSize())
				return STATUS_SRC_LARGER_DEST;
			//Volume copy could not reSync
			if (disableUpdateTracking())
				return STATUS_VOL_COPY;
			//Check if destination SMS is mapped
			if(isDestSMSMapped())
				return STATUS_DEST_MAPPED;
			//Check if source SMS is shutdown
			if (isSrcShutdown())
				return STATUS_SRC_SHUTDOWN;
			//Check if destination SMS is shutdown
			if (isDestShutdown())
				return STATUS_DEST_SHUTDOWN;	
		}else if (op.equalsIgnoreCase("splitOff")){
			//Split pairing
			if( isVolSplit())//Check if split
				ret = STATUS_VOL_SPLIT;
		}
		return ret;
	}
	
	/**
	 * An operation to SMP, this includes: splitOff, syncSplitOff, startAsyncInitCopy, StartAsync, reAsync
	 * @param type
	 * Operation type. Value must be one of SMP.TYPE_OP_XXXX variables
	 * @throws AgentException
	 * @throws EIException
	 * @throws SnapshotException 
	 * @throws IOException 
	 */
	public void setOp(int type) throws AgentException, EIException,SnapshotException, IOException{
		// A SnapshotCmd exists only for an inband agent. Every lock and unlock below repeats the
		// inband test, so snap_cmd is never used when it is null.
		Agent agent = device.getAgent();
		SnapshotCmd snap_cmd = null;
		if(device.getAgent().inband)
			snap_cmd = new SnapshotCmd(agent);
		byte[] retVol = null;
		SMS srcSMS = getSrcSMS(); 
		BAS srcBAS = null;
		BAS targetBAS = null;
		BAT srcBAT = null;
		BAT targetBAT = null;
		try{
			if(type == TYPE_OP_SPLIT_OFF){
				srcSMS = device.getSMSObject(getSrcSMSUid()); 
				//flush source volume
				System.out.println("Flush source volume....");
				// The source LUN is locked, which flushes host writes before the split. Unlock
				// runs only when the lock returned a handle.
				if(device.getAgent().inband)
					retVol = snap_cmd.lockHostLunByBAS(getSrcSMSUid(), srcSMS.getLdLvId(), srcSMS.getPartitionTag(), 3);
				try{
					splitOff();
				}finally{
					//unlock original volume
					if(device.getAgent().inband && retVol != null){
						System.out.println("Unlock volume ...");
						snap_cmd.unLockHostLunByBAS(getSrcSMSUid(), srcSMS.getLdLvId(), srcSMS.getPartitionTag(),retVol);
					}
				}
			}else if (type == TYPE_OP_SYNC_SPLIT_OFF){//Sync-Split
				//flush source volume
				System.out.println("Flush source volume....");
				srcSMS = device.getSMSObject(getSrcSMSUid()); 
				if(device.getAgent().inband)
					retVol = snap_cmd.lockHostLunByBAS(getSrcSMSUid(), srcSMS.getLdLvId(), srcSMS.getPartitionTag(), 3);
				try{
					startCopy();
				}finally{
					//unlock original volume
					if(device.getAgent().inband && retVol != null){
						System.out.println("Unlock volume ...");
						snap_cmd.unLockHostLunByBAS(getSrcSMSUid(), srcSMS.getLdLvId(), srcSMS.getPartitionTag(),retVol);
					}
				}
			}else if (type == TYPE_OP_START_ASYNC_INIT_COPY || type == TYPE_OP_START_ASYNC || type == TYPE_OP_RE_ASYNC){
				// Init copy is enabled only for TYPE_OP_START_ASYNC_INIT_COPY.
				boolean enableInitCopy = type == TYPE_OP_START_ASYNC_INIT_COPY;
				long srcActBATID;
				long targetActBATID;
				int purgeId = 0;
				//Map/unmap source BAT
				if((srcBAS = getSrcBASForAsync()) != null){
					if(srcBAS.getBelongBAT().size() > 0){
						if(type == TYPE_OP_RE_ASYNC){
							System.out.println("Sync Fail? " + syncFail());
							// When a re-async follows a failed sync, the existing BATs are kept.
							// Otherwise all of them are deleted before a new one is created.
							if(!syncFail()){//Delete BAT at source if async is not fail; otherwise keep BAT
								for(Iterator i = srcBAS.getBelongBAT().iterator(); i.hasNext();){
									BAT bat = (BAT)i.next();
									boolean reTry = false;
									do{
										reTry = false;
										System.out.println("Del Source BAT:" + bat.getBATIdString());
										try{
											bat.delMe();
										}catch(EIException ei){
											// Status 1 means the device is busy, so the delete is
											// retried every 500 ms. Any other status ends the
											// retry without deleting.
											if(ei.status == 1){//busy, try again
												reTry = true;
												try {
													Thread.sleep(500);
												} catch (InterruptedException e) {
													Thread.currentThread().interrupt();
													throw new InterruptedIOException();
												}
											}else{
												reTry = false;
											}
										}
									}while(reTry);
									//wait until deletion is done
									while(bat.getStatus() == 3){
										try {
											Thread.sleep(250);
										} catch (InterruptedException e) {
											Thread.currentThread().interrupt();
											throw new InterruptedIOException();
										}
										bat.device.refreshEIObjectData(bat);
									}
								}
							}
							//Recreate BAT
							boolean reTry = false;
							do{
								reTry = false;
								try{
									// The create is retried while the device reports busy (status
									// 1). Any other error leaves srcBAT as it was.
									srcBAT = srcBAS.device.createAndGetBAT(srcBAS.getBASUid(), 0); 
									System.out.println("Create Source BAT:" + srcBAT.getBATIdString());
								}catch(EIException ei){
									if(ei.status == 1){
										reTry = true;
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											Thread.currentThread().interrupt();
											throw new InterruptedIOException();
										}
									}else{
										throw ei;
									}
								}
							}while(reTry);							
							//wait until creation is done
							while(srcBAT.getStatus() == 1){
								try {
									Thread.sleep(250);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									throw new InterruptedIOException();
								}
								srcBAT.device.refreshEIObjectData(srcBAT);
							}
						}else if (type == TYPE_OP_START_ASYNC_INIT_COPY || type == TYPE_OP_START_ASYNC){
							//First startAsync after split, get the only BAT of BAS
							srcBAT = getSrcBATForAsync();
						}
					}else{//BAT never created
						boolean reTry = false;
						do{
							reTry = false;
							try{
								srcBAT = srcBAS.device.createAndGetBAT(srcBAS.getBASUid(), 0); 
								System.out.println("Create Source BAT:" + srcBAT.getBATIdString());
							}catch(EIException ei){
								if(ei.status == 1){
									reTry = true;
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										Thread.currentThread().interrupt();
										throw new InterruptedIOException();
									}
								}else{
									throw ei;
								}
							}
						}while(reTry);
						while(srcBAT.getStatus() == 1){
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
								throw new InterruptedIOException();
							}
							srcBAT.device.refreshEIObjectData(srcBAT);
						}
					}					
					System.out.println("Src BAT count:" + srcBAS.getBelongBAT().size());
				}
				//Map/unmap target BAT
				if((targetBAS = getDestBASForAsync()) != null){
					if(targetBAS.getBelongBAT().size() > 0){
						if(type == TYPE_OP_RE_ASYNC){
							System.out.println("Sync Fail? " + syncFail());
							if(!syncFail()){//Delete BAT at target if async is not fail; otherwise keep BAT
								for(Iterator i = targetBAS.getBelongBAT().iterator(); i.hasNext();){
									BAT bat = (BAT)i.next();
									boolean reTry = false;
									do{
										reTry = false;
										System.out.println("Del Target BAT:" + bat.getBATIdString());
										try{
											bat.delMe();
										}catch(EIException ei){
											if(ei.status == 1){
												reTry = true;
												try {
													Thread.sleep(500);
												} catch (InterruptedException e) {
													Thread.currentThread().interrupt();
													throw new InterruptedIOException();
												}
											}else{
												reTry = false;
											}
										}
									}while(reTry);
									while(bat.getStatus() == 3){
										try {
											Thread.sleep(250);
										} catch (InterruptedException e) {
											Thread.currentThread().interrupt();
											throw new InterruptedIOException();
										}
										bat.device.refreshEIObjectData(bat);
									}
								}
							}
							//Recreate BAT
							boolean reTry = false;
							do{
								reTry = false;
								try{
									targetBAT = targetBAS.device.createAndGetBAT(targetBAS.getBASUid(), 0); 
									System.out.println("Create Target BAT:" + targetBAT.getBATIdString());
								}catch(EIException ei){
									if(ei.status == 1){
										reTry = true;
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											Thread.currentThread().interrupt();
											throw new InterruptedIOException();
										}
									}else{
										throw ei;
									}
								}
							}while(reTry);
							while(targetBAT.getStatus() == 1){
								try {
									Thread.sleep(250);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									throw new InterruptedIOException();
								}
								targetBAT.device.refreshEIObjectData(targetBAT);
							}
						}else if (type == TYPE_OP_START_ASYNC_INIT_COPY || type == TYPE_OP_START_ASYNC){
							//First startAsync after split, get the only BAT of BAS
							targetBAT = getDestBATForAsync();
						}
					}else{//BAT never created
						boolean reTry = false;
						do{
							reTry = false;
							try{
								targetBAT = targetBAS.device.createAndGetBAT(targetBAS.getBASUid(), 0); 
								System.out.println("Create Target BAT:" + targetBAT.getBATIdString());
							}catch(EIException ei){
								if(ei.status == 1){
									reTry = true;
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										Thread.currentThread().interrupt();
										throw new InterruptedIOException();
									}
								}else{
									throw ei;
								}
							}
						}while(reTry);						
						while(targetBAT.getStatus() == 1){
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
								throw new InterruptedIOException();
							}
							targetBAT.device.refreshEIObjectData(targetBAT);
						}
					}
					System.out.println("Target BAT count:" + targetBAS.getBelongBAT().size());
				}
				// Without a source or target BAS for the SMS media there is no BAT to activate.
				if(srcBAT == null || targetBAT == null)
					throw new EIException(0x32, "No source or target BAT for the async start");
				//flush source volume
				srcActBATID = -1;
				targetActBATID = -1;
				if(device.getAgent().inband){
					System.out.println("Flush source volume....");
					// The source is locked again so that the snapshot taken next matches the
					// flushed data.
					retVol = snap_cmd.lockHostLunByBAS(getSrcSMSUid(), srcSMS.getLdLvId(), srcSMS.getPartitionTag(), 3);
				}
				System.out.println("Take a snapshot of source volume....");
				//take a snapshot of source volume, target volume will copy from it
				System.out.println("Set image activate");
				// Both sides are activated before the async command. If either call returns -1,
				// the async start is skipped.
				try{
					srcActBATID = srcBAT.device.setBASActive(srcBAS.getSASUid(), srcBAS.getBASUid(), 0 , purgeId);
					targetActBATID = targetBAT.device.setBASActive(targetBAS.getSASUid(), targetBAS.getBASUid(), 0 , purgeId);
					if (srcActBATID != -1 && targetActBATID != -1){
						if(type == TYPE_OP_RE_ASYNC){
							reAsync(srcBAT, targetBAT);
						}else{
							startAsync(enableInitCopy, srcBAT, targetBAT);
						}
					}
				}finally{
					//unlock original volume
					if(device.getAgent().inband && retVol != null){
						System.out.println("Unlock volume ...");
						snap_cmd.unLockHostLunByBAS(getSrcSMSUid(), srcSMS.getLdLvId(), srcSMS.getPartitionTag(),retVol);	
					}
				}
			}
		}catch(IOException iEx){
			// On an I/O error from the lock, the same operation is repeated without a host
			// lock.
			iEx.printStackTrace();
			if(retVol != null || iEx instanceof InterruptedIOException)
				throw iEx;
			if(type == TYPE_OP_SPLIT_OFF){
				splitOff();
			}else if (type == TYPE_OP_SYNC_SPLIT_OFF){//Sync-Split
				startCopy();
			}else if (type == TYPE_OP_START_ASYNC_INIT_COPY || type == TYPE_OP_START_ASYNC || type == TYPE_OP_RE_ASYNC){
				boolean enableInitCopy = type == TYPE_OP_START_ASYNC_INIT_COPY;
				long srcActBATID = -1;
				long targetActBATID = -1;
				int purgeId = 0;
				//take a snapshot of source volume, target volume will copy from it
				srcActBATID = srcBAS.device.setBASActive(srcBAS.getSASUid(), srcBAS.getBASUid(), 0 , purgeId);
				targetActBATID = targetBAS.device.setBASActive(targetBAS.getSASUid(), targetBAS.getBASUid(), 0 , purgeId);
				if (srcActBATID != -1 && targetActBATID != -1){
					if(type == TYPE_OP_RE_ASYNC){
						reAsync(srcBAT, targetBAT);
					}else{
						startAsync(enableInitCopy, srcBAT, targetBAT);
					}
				}
			}			
		}
	}
	
	/**
	 * Start sync of current SMP
	 * @param enableInitCopy
	 * Enable initiate copy if true.
	 * Disable initiate copy if false.
	 * @throws AgentException
	 * @throws EIException
	 */
	public void startSync(boolean enableInitCopy) throws AgentException, EIException{
		device.startSyncSMP(getSASUid(), getSrcSMSUid(), getSMPUid(), enableInitCopy);
	}
	
	/**
	 * Re-Sync current SMP
	 * @throws AgentException
	 * @throws EIException
	 */
	public void reSync() throws AgentException, EIException{
		device.syncExistingSMP(getSASUid(), getSrcSMSUid(), getSMPUid());
	}
	
	/**
	 * Start Async of current SMP
	 * @param enableInitCopy
	 * Enable initiate copy if true.
	 * Disable initiate copy if false.
	 * @throws AgentException
	 * @throws EIException
	 */
	public void startAsync(boolean enableInitCopy, BAT srcBAT, BAT targetBAT) throws AgentException, EIException{
		// The controller starts the pair first, and then the agent maps the volume images for the
		// same source and target BATs.
		device.startAsyncSMP(getSASUid(), getSrcSMSUid(), getSMPUid(), targetBAT.getBATUid(), enableInitCopy);
		
		//Map volume image on Agent; the result is not checked
		device.getAgent().syncSMP(0, getSMPUid(), srcBAT.getBASUid(), srcBAT.getBATUid(), targetBAT.getBASUid(), targetBAT.getBATUid(), device.deviceID);
	}
	
	/**
	 * Re-Async current SMP
	 * @throws AgentException
	 * @throws EIException
	 */
	public void reAsync(BAT srcBAT, BAT targetBAT) throws AgentException, EIException{
		device.asyncExistingSMP(getSASUid(), getSrcSMSUid(), getSMPUid(), targetBAT.getBATUid());
		
		//Map volume image on Agent; the result is not checked
		device.getAgent().syncSMP(0, getSMPUid(), srcBAT.getBASUid(), srcBAT.getBATUid(), targetBAT.getBASUid(), targetBAT.getBATUid(), device.deviceID);
	}
	/**
	 * Enable initiate copy of current SMP
	 * @throws AgentException
	 * @throws EIException
	 */
	public void startCopy() throws AgentException, EIException{
		device.startCopySMP(getSASUid(), getSrcSMSUid(), getSMPUid());
	}
	
	/**
	 * Split pair of current SMP
	 * @throws AgentException
	 * @throws EIException
	 */
	public void splitOff() throws AgentException, EIException{
		device.splitOffSMP(getSASUid(), getSrcSMSUid(), getSMPUid());
	}
	
	/**
	 * Pause sync of current SMP
	 * @throws AgentException
	 * @throws EIException
	 */
	public void pauseSync() throws AgentException, EIException{
		device.pauseSyncSMP(getSASUid(), getSrcSMSUid(), getSMPUid());//pause sync
	}
	
	/**
	 * Continue sync of current SMP
	 * @throws AgentException
	 * @throws EIException
	 */
	public void continueSync() throws AgentException, EIException{
		device.continueSyncSMP(getSASUid(), getSrcSMSUid(), getSMPUid());
	}
	
	/**
	 * Swap source and target of current SMP
	 * @throws AgentException
	 * @throws EIException
	 */
	public void swapSrcTarget() throws AgentException, EIException{
		device.swapSMP(getSASUid(), getSrcSMSUid(), getSMPUid(), getDstSMSUid());
	}
	
	/**
	 * Two SMPs are equal when their SMP unique IDs match, whatever their cached labels say.
	 */
	public boolean equals(Object obj){
		if (obj instanceof SMP && getSMPUid() ==  ((SMP)obj).getSMPUid())
				return true;
		return false;
	}

	public int hashCode(){
		long uid = getSMPUid();
		return (int)(uid ^ (uid >>> 32));
	}
	
	public String toString(){
		return getSMPIdString();
	}
}
