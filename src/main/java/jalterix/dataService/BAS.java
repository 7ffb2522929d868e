/*
 * Wraps one BAS record held in a device byte buffer, read at data index 302 with the definition
 * file dsBAS.def, and decodes its fields by name through the inherited getters. The device
 * constructor caches IDs and counts, builds mount extra information when its offset is nonzero,
 * and then loads the name, comment and virtual-object attributes from the device. Setters write
 * through the device and refresh those caches. Related objects are found by scanning the device's
 * data manager lists: BATs with a matching BAS UID, the LD or LV named by the first four bytes of
 * the affiliated logical media ID, and SMS pairs. getCodeOfCanDoOp combines these lookups into a
 * result code before a snapshot is taken.
 */
package jalterix.dataService;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;

import java.util.ArrayList;
import java.util.Iterator;

import tool.Tool;

/**
 * A BAS (block association system) data object of a device. Basic data manipulation for BAS
 * is done through the Device class; this class keeps the data needed to identify the BAS
 * and its related objects.
 */

public class BAS extends EIObject {
	String SASid = "", BASid = "";            //BAS/SAS identifier
	long SASFileUid;                 //SAS file unique id
	String logicalMediaId = "";               //the partition id contains this BAS
	long dataBlockSize;              //2^n=dataBlockSize
	long activeBATUid;               //active BAT
	int maxNumOfBat;                 //max BATs
	int numOfBat;                    //actually BATs
	long totalBATAlloc;              //total BAT entries alocated count

	/**
	 * Public and set from outside this class; no method here reads or assigns it, while
	 * getThreshold asks the device each time.
	 */
	public SpaceThresholdDes spaceThres = null;
	public ArrayList backups = new ArrayList();

	/**
	 * Stays null when mapping finds a zero extra information offset; getOpString and
	 * getCompletePercentage test for that null before use.
	 */
	public MountStatusExtraInfor mountExtraInfor; //to hold the mount extra information in case

	String basName = "";
	String basComment = "";
	private long minVirtualVolSize = 0L;
	private String virtualVolumeAttribute = "";
	private String virtualSnapshotAttribute = "";
	private String volPairAsyncAttribute = "";

	/**
	 * Set by delMe for the duration of the device delete; it is reset to false only when the
	 * delete throws AgentException or EIException, so after a successful delete it stays true.
	 */
	public boolean deleting = false;
	/**
	 * Result codes of getCodeOfCanDoOp; within this class that method returns only CODE_ALLOW,
	 * CODE_ROLLBACK_IN_PROGRESS, CODE_LDLV_FATAL_FAIL or CODE_REACH_MAX_BAT_CNT.
	 */
	public static final int CODE_ALLOW = 1;
	public static final int CODE_MAPPED = 2;
	public static final int CODE_NO_BAT = 3;
	public static final int CODE_REACH_MAX_BAT_CNT = 4;
	public static final int CODE_LDLV_FATAL_FAIL = 5;
	public static final int CODE_HAS_ACTIVATED_BAT_MEMBER = 6;
	public static final int CODE_DEST_NOT_SYNC_SPLIT = 7;
	public static final int CODE_ROLLBACK_IN_PROGRESS = 8;
	public static final int CODE_DENY = 0xff;
	/**
	 * Operation selectors passed to getCodeOfCanDoOp; only OP_TAKE_SNAPSHOT triggers checks, and
	 * any other value gets CODE_ALLOW.
	 */
	public static final int OP_DELETE = 1;
	public static final int OP_TAKE_SNAPSHOT = 2;

	long DeviceID = 0L;

	/**
	 * Lets the superclass parse the buffer against dsBAS.def, then records the device UID before
	 * mapping, because mapping and initAttribute call into the device.
	 */
	public BAS(byte[] source, Device device) throws AgentException, EIException {
		super(source, 302, "dsBAS.def", device);
		DeviceID = device.getUID();
		mapping();
	}

	/**
	 * Decodes the identifying fields straight from the buffer without touching device, so
	 * dataBlockSize, the mount extra information, name, comment and virtual-object attributes keep
	 * their field defaults.
	 */
	public BAS(byte[] source) throws AgentException, EIException {
		this.source = source;
		defFile = "dsBAS.def";
		dataIndex = 302;
		initKeys();
		SASid = getSASIdString();
		BASid = getBASIdString();
		SASFileUid = getSASFileUid();
		logicalMediaId = getAffLogicalMediaIdString();
		activeBATUid = getCurrentlyActiveBATUid();
		maxNumOfBat = getMaximumNumOfBAT();
		numOfBat = getActualNumOfBATs();
		totalBATAlloc = getTotalBATEntriesAllocatedCount();
	}

	public byte[] getSource(){
		return source;
	}
	/**
	 * Any exception, including an index past the end of the device's schedule list, is printed and
	 * turns into a null result.
	 */
	public BackupSchedule getBackupSchedule(int index){
		try{
			return (BackupSchedule)device.getBackupSchedule(this).get(index);
		}catch(Exception e){e.printStackTrace();}
		return null;
	}

	/**
	 * Mount extra information is built only when its offset is nonzero, from the bytes between
	 * that offset and the end of source. initAttribute runs last because it reads labels and
	 * attributes from the device.
	 */
	public BAS mapping() throws AgentException, EIException {
		SASid = getSASIdString();
		BASid = getBASIdString();
		SASFileUid = getSASFileUid();
		logicalMediaId = getAffLogicalMediaIdString();
		dataBlockSize = getDataBlockSize();
		activeBATUid = getCurrentlyActiveBATUid();
		maxNumOfBat = getMaximumNumOfBAT();
		numOfBat = getActualNumOfBATs();
		totalBATAlloc = getTotalBATEntriesAllocatedCount();
		if (getBASMSEIO() != 0)
			mountExtraInfor = new MountStatusExtraInfor(getBASMSEI(), device);
		initAttribute();
		return this;
	}

	public long getDeviceID() {
		return DeviceID;
	}

	public void initNameAndComment() throws AgentException, EIException {
		basName = device.getBASorBATLabel(this, true);
		basComment = device.getBASorBATLabel(this, false);
	}

	/**
	 * The three attributes are read before the minimum size, since isBASForVirtualVolume tests the
	 * freshly read virtual volume attribute. The minimum is the hex attribute times the owning
	 * SAS's DAS size, divided by 1024; for example "10" with a DAS size of 512 gives 16 * 512 /
	 * 1024 = 8.
	 */
	public void initAttribute() throws AgentException, EIException {
		initNameAndComment();
		// Virtual volume attributes exist only on devices where support371FW is true. The minimum
		// size is read only for a BAS that is for a virtual volume.
		if (device.support371FW()) {
			virtualVolumeAttribute = device.getDataServiceAttribute(this, dataServiceCode.virtualObjAttribute[4]);
			virtualSnapshotAttribute = device.getDataServiceAttribute(this, dataServiceCode.virtualObjAttribute[5]);
			volPairAsyncAttribute = device.getDataServiceAttribute(this, dataServiceCode.virtualObjAttribute[10]);
		}
		if (device.support371FW() && isBASForVirtualVolume()) {
			SAS sas = getOwnSAS();
			long das = sas.getDASsize();
			String size = null;
			size = device.getDataServiceAttribute(this, dataServiceCode.preDefinedObjAttribute[8]);
			if (size.equals(""))
				minVirtualVolSize = 0L;
			else {
				try {
					// Multiplying before dividing keeps small values from rounding to zero; text
					// that is not hex stores 0 rather than failing.
					minVirtualVolSize = ((long) Long.parseLong(size, 16) * das / 1024L);
				} catch (NumberFormatException ne) {
					minVirtualVolSize = 0L;
				}
			}
		}
	}

	/**
	 * Returns "" whenever support371FW is false, whatever value the field holds; the next two
	 * getters follow the same rule.
	 */
	public String getVirtualVolumeAttribute() {
		if (!device.support371FW())
			return "";
		else
			return virtualVolumeAttribute;
	}

	public String getVirtualSnapshotAttribute() {
		if (!device.support371FW())
			return "";
		else
			return virtualSnapshotAttribute;
	}

	public String getVolPairAsyncAttribute() {
		if (!device.support371FW())
			return "";
		else
			return volPairAsyncAttribute;
	}

	public SAS getOwnSAS() {
		SAS ownSAS = null;
		ownSAS = device.getSASObject(getSASUid());
		return ownSAS;
	}

	public BAT getOwnVV() {
		BAT ownVV = null;
		ownVV = device.getBATObject(getAffLogicalMediaId());
		return ownVV;
	}

	public void initName() throws AgentException, EIException {
		basName = device.getBASorBATLabel(this, true);
	}

	public void initComment() throws AgentException, EIException {
		basComment = device.getBASorBATLabel(this, false);
	}

	/**
	 * Re-reads every attribute after the write so the cached fields and the virtual-volume minimum
	 * match the device.
	 */
	public void setAttribute(String key, String value) throws AgentException, EIException {
		device.setDataServiceObjectLabel(this, key, value);
		initAttribute();
	}

	/**
	 * The cached name changes only after the device call returns; if it throws, the cache keeps
	 * its old value. setComment works the same way.
	 */
	public void setName(String val) throws AgentException, EIException {
		device.setBASorBATLabel(this, true, val);
		basName = val;
	}

	public void setComment(String val) throws AgentException, EIException {
		device.setBASorBATLabel(this, false, val);
		basComment = val;
	}

	public String getName() {
		return basName;
	}

	public String getComment() {
		return basComment;
	}

	/** This method provides a directly data access of the minVirtualVolSize */
	public long getMinVirtualVolSize() {
		// This returns 0 when the BAS is not for a virtual volume. The stored minimum is only
		// returned for BASes that are for a virtual volume.
		if (!device.support371FW() || !isBASForVirtualVolume())
			return 0L;
		else
			return minVirtualVolSize;
	}

	/**
	 * Does nothing when support371FW is false. The size is multiplied by 1024 and divided by 2 to
	 * the power of (DAS size minus 1); for example 4 with a DAS size of 11 gives 4096 / 1024 = 4,
	 * written as "0x4". Math.pow makes the quotient a double, which the long cast truncates before
	 * hex conversion.
	 */
	public void setMinVirtualVolumeSize(long mb) throws AgentException, EIException {
		if (!device.support371FW())
			return;
		SAS sas = getOwnSAS();
		long das = sas.getDataAreaSectionSize();
		String[] val = String.valueOf(Long.toHexString((long) ((mb * 1024L) / Math.pow(2, (das - 1L)))))
				.split("[.]");
		setAttribute(dataServiceCode.preDefinedObjAttribute[8], "0x" + val[0]);
		minVirtualVolSize = mb;
	}

	/** This method returns the min virtual volume size as a percentage of the first BAT's size */
	public int getMinVirtualVolumePercentage() {
		// A BAS with no BATs gives 0; otherwise element 0 is used.
		ArrayList bats = getBelongBAT();
		if (bats.isEmpty())
			return 0;
		BAT vv = (BAT) (bats.get(0));
		// The percentage uses integer division; a minimum of 256 against a first BAT size of 1024
		// gives 256 * 100 / 1024 = 25.
		if (!device.support371FW() || vv.getSize() == 0)
			return 0;
		else
			return (int) (getMinVirtualVolSize() * 100 / vv.getSize());
	}

	/**
	 * Walks the 8 ID bytes from index 7 down to 0 and prints each nibble separately, so leading
	 * zeros survive and the result is always 16 hex digits; bytes {0x01,0,0,0,0,0,0,0x0A} give
	 * "0A00000000000001".
	 */
	public String getBASIdString() {
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue("BlockAssociationSystemUniqueID");
		for (int i = 7; i >= 0; i--) {
			rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString((id[i] & 0x0f)));
		}
		return (rc.toString().toUpperCase());
	}

	public long getBASUid() {
		return (getLongValue("BlockAssociationSystemUniqueID"));
	}

	public String getSASIdString() {
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue("SectionAllocationSystemUniqueID");
		for (int i = 7; i >= 0; i--) {
			rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString((id[i] & 0x0f)));
		}
		return (rc.toString().toUpperCase());
	}

	public long getSASUid() {
		return (getLongValue("SectionAllocationSystemUniqueID"));
	}

	public int getStatus() {
		return getIntValue("BASStatusFlags");
	}

	/**
	 * Bits 4 and 5 of the status flags as a value from 0 to 3; status 0x25 gives 0x20 >> 4 = 2.
	 * getMountState and getCreatDeletState compute the same value.
	 */
	public int getCreateDeletState() {
		return ((getStatus() & 0x30) >> 4);
	}

	public String getOpString() {
		int howgood = 0;
		// mountExtraInfor is null when the extra information offset was 0 in mapping, and this
		// then gives "".
		if (mountExtraInfor == null)
			return "";
		byte[] SCEI = mountExtraInfor.checkExtraInfor.getSCEI();
		// The first two bytes of the check extra information are shifted right by 5, so 0x20 gives
		// 1 ("Creating, "), 0x40 gives 2 ("Initializing, ") and 0x60 gives 3, which matches no
		// case and returns "".
		howgood = tool.Tool.getInt(SCEI, 0, 2);
		int status = 0;
		status |= howgood;
		status = status >> 5;
		String ret = "";
		switch (status) {
			case 1:
				ret = "Creating, ";
				break;
			case 2:
				ret = "Initializing, ";
		}
		return ret;
	}

	public int getCompletePercentage() {
		if (mountExtraInfor == null)
			return 0;
		byte[] SCEI = mountExtraInfor.checkExtraInfor.getSCEI();
		// Only the low 8 bits of the four bytes at offset 2 are kept, so the result lies between 0
		// and 255.
		return (tool.Tool.getInt(SCEI, 2, 4) & 0xff);
	}

	public String getBASLabel() {

		String ret = "";

		return ret;
	}

	public long getSASFileUid() {
		return (getLongValue("SASFileUniqueID"));
	}

	public byte[] getAffiliatedLogicalMediaID() {
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		return (id);
	}

	public String getLdLvIdString() {
		return Integer.toHexString(getLdLvId()).toUpperCase();
	}

	/**
	 * Bytes 4 to 7 of the affiliated logical media ID hold the partition tag, while bytes 0 to 3
	 * hold the LD/LV ID read by getLdLvId.
	 */
	public int getPartitionTag() {
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		return tool.Tool.getInt(id, 4, 4);
	}

	/**
	 * Searches logical drives (list 12) before logical volumes (list 13) for the LD/LV ID and
	 * converts this BAS's partition tag to an index on the first match; -1 means neither list
	 * matched.
	 */
	public int getPartitionIndex() {
		ArrayList realLDs = device.dataManager.getEIObjects(12);
		LogicalDrive realLd;
		for (int i = 0; i < realLDs.size(); i++) {
			if (this.getLdLvId() == ((LogicalDrive) realLDs.get(i)).getId()) {
				realLd = (LogicalDrive) realLDs.get(i);
				return realLd.partTag2partIdx(this.getPartitionTag());
			}
		}
		ArrayList realLVs = device.dataManager.getEIObjects(13);
		LogicalVolume realLv;
		for (int i = 0; i < realLVs.size(); i++) {
			if (this.getLdLvId() == ((LogicalVolume) realLVs.get(i)).getId()) {
				realLv = (LogicalVolume) realLVs.get(i);
				return realLv.partTag2partIdx(this.getPartitionTag());
			}
		}
		return -1;
	}

	/**
	 * Uses the same search order as getPartitionIndex: 0 for a logical drive, 1 for a logical
	 * volume, -1 for neither.
	 */
	public int getPartitionType() {
		ArrayList realLDs = device.dataManager.getEIObjects(12);
		for (int i = 0; i < realLDs.size(); i++) {
			if (this.getLdLvId() == ((LogicalDrive) realLDs.get(i)).getId())
				return 0;
		}

		ArrayList realLVs = device.dataManager.getEIObjects(13);
		for (int i = 0; i < realLVs.size(); i++) {
			if (this.getLdLvId() == ((LogicalVolume) realLVs.get(i)).getId())
				return 1;
		}
		return -1;
	}

	/**
	 * Reads column 1 of the partition row chosen by getPartitionIndex, preferring the LD over the
	 * LV, as getPartitionIndex does.
	 */
	public Long getSize() {
		long size = 0;
		LogicalDrive ld = this.getLDObject();
		LogicalVolume lv = null;
		// getPartitionIndex returns -1 when nothing matches, and the size is then 0.
		int partIdx = this.getPartitionIndex();
		if (partIdx < 0)
			return new Long(size);
		if (ld == null) {
			lv = this.getLVObject();
			// If neither an LD nor an LV matches, lv is null here and the size is 0.
			if (lv == null)
				return new Long(size);
			size = lv.partitionData[partIdx][1];
		} else
			size = ld.partitionData[partIdx][1];
		return new Long(size);
	}

	public LogicalVolume getLVObject() {
		return device.getLVObject(getLdLvId());
	}

	public LogicalDrive getLDObject() {
		return device.getLDObject(getLdLvId());
	}

	public int getLdLvId() {
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		return (tool.Tool.getInt(id, 0, 4));
	}

	public long getAffLogicalMediaId() {
		return (getLongValue("AffiliatedLogicalMediaID"));
	}

	/** return the affiliated logical media ID as 16 upper-case hex digits */
	public String getAffLogicalMediaIdString() {
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		for (int i = 7; i >= 0; i--) {
			rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString((id[i] & 0x0f)));
		}
		return (rc.toString().toUpperCase());
	}

	/**
	 * Prints only bytes 7 down to 4, giving 8 hex digits.
	 */
	public String getPartitionTagString() {
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		for (int i = 7; i >= 4; i--) {
			rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString((id[i] & 0x0f)));
		}
		return (rc.toString().toUpperCase());
	}

	/**
	 * Multiplies the raw DataBlockSize field by 512 and shifts right by 20; a raw value of 4096
	 * gives 4096 * 512 >> 20 = 2.
	 */
	public long getDataBlockSize() {
		long dataBlockSize = getLongValue("DataBlockSize") * (1 << 9);
		dataBlockSize >>= 20;
		return dataBlockSize;
	}

	public String getBlockSizeString() {
		// The value from getDataBlockSizeIndex is used as a shift count here. A result of 0 gives 1
		// and is shown as "512bytes"; otherwise the shifted value is halved and shown in K.
		// Example: 3 gives 8, shown as "4K".
		int dataBlkSize = 1 << (int) getDataBlockSizeIndex();
		String unit;
		if (dataBlkSize == 1) {
			unit = "bytes";
			dataBlkSize = 512;
		} else {
			unit = "K";
			dataBlkSize = (int) (dataBlkSize >> 1);
		}

		return String.valueOf(dataBlkSize) + unit;
	}

	public long getDataBlockSizeIndex() {
		return (getLongValue("DataBlockSize"));
	}

	public long getCurrentlyActiveBATUid() {
		return (getLongValue("CurrentlyActiveBlockAssociationTableUniqueID"));
	}

	/**
	 * Returns "" when no BAT is active (UID 0), the same condition under which isActive is false.
	 */
	public String getCurrentActiveBATIdString() {
		String ret = "";
		if (getCurrentlyActiveBATUid() == 0)
			return ret;
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue("CurrentlyActiveBlockAssociationTableUniqueID");
		for (int i = 7; i >= 0; i--) {
			rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString((id[i] & 0x0f)));
		}
		ret = rc.toString().toUpperCase();
		return ret;

	}

	public int getMaximumNumOfBAT() {
		return (getIntValue("MaximumNumberOfBlockAssociationTables"));
	}


	/**
	 * A BAT counts when it is active now or has a positive activation time. getActivedBATCount
	 * gives the same count; the next method also requires a positive create time.
	 */
	public int getCurrentActivatedBATCnt() {
		ArrayList belongBATs = getBelongBAT();
		int cnt = 0;

		for (int i = 0; i < belongBATs.size(); i++) {
			BAT bat = (BAT) belongBATs.get(i);
			if (bat.isActive() || bat.getActActualTime() > 0) {
				cnt++;
			}
		}
		return cnt;
	}

	public int getCurrentActivatedAndValidBATCnt() {
		ArrayList belongBATs = getBelongBAT();
		int cnt = 0;

		for (int i = 0; i < belongBATs.size(); i++) {
			BAT bat = (BAT) belongBATs.get(i);
			if (bat.isActive() || bat.getActActualTime() > 0) {
				if (bat.getCreateTime() > 0)
					cnt++;
			}
		}
		return cnt;
	}

	public int getActualNumOfBATs() {
		return (getIntValue("ActualNumberOfBATs"));
	}

	public long getTotalNumOfDataBlocksAllocated() {
		return (getIntValue("TotalNumberOfDataBlocksAllocated"));
	}

	public long getTotalBATEntriesAllocatedCount() {
		return (getIntValue("TotalNumberOfBATEntriesAllocated"));
	}

	public boolean isActive() {
		return (getCurrentlyActiveBATUid() != 0);
	}

	/**
	 * True once at least one BAT of this BAS passes canDoActive with the given limit; with no BATs
	 * it is false.
	 */
	public boolean canDoTakeSnapshot(int maxActCnt) {
		ArrayList belongBAT = getBelongBAT();

		int val = 0;
		for (int i = 0; i < belongBAT.size(); i++) {
			BAT bat = (BAT) belongBAT.get(i);

			if (bat.canDoActive(maxActCnt))
				val++;
		}
		return val > 0;
	}

	/**
	 * Asks the device on each call; any exception is printed and gives null, just as
	 * getThresholdCount gives 0.
	 */
	public SpaceThresholdDes getThreshold() {
		try {
			return device.getSpaceThreadHold(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getThresholdCount() {
		try {
			return device.getSpaceThreadHold(this).getThresholdCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Ends with ", " like the other state strings in this class, so they can be joined in
	 * sequence.
	 */
	public String getStatusString() {
		String ret = "";
		if (isOnline())
			ret += "On-line, ";
		else
			ret += "Off-line, ";

		return ret;
	}

	/**
	 * @return on-line if true
	 */
	public boolean isOnline() {
		// Bit 0 of the status flags set means off-line; the other flags tested below are bits 8,
		// 9, 12 and 13.
		return (!((getStatus() & 0x01) == 0x01));
	}

	/**
	 * @return true if this BAS is shown to be inconsistent
	 */
	public boolean isInconsistencies() {
		return ((getStatus() & 0x100) == 0x100);
	}

	/**
	 * @return true if this BAS has a set data suspect flag
	 */
	public boolean isRecoveredButDataSuspected() {
		return ((getStatus() & 0x200) == 0x200);
	}

	/**
	 * @return true if the SAS (contains this BAS) is inconsistent
	 */
	public boolean isInconsistenciesOwnedSAS() {
		return ((getStatus() & 0x1000) == 0x1000);
	}

	/**
	 * @return true if the SAS (contains this BAS) has a set data suspect flag
	 */
	public boolean isRecoveredButDataSuspectedOwnedSAS() {
		return ((getStatus() & 0x2000) == 0x2000);
	}

	/**
	 * The third argument is the same status mask that the matching query method tests: 1 for
	 * on-line, 0x100 and 0x200 for this BAS, 0x1000 and 0x2000 for the owning SAS.
	 */
	public void bringOnline() throws AgentException, EIException {
		device.setSAS_Online_Recover_ClearSuspectData(this, 3, 1, 0);
	}

	public void recover() throws AgentException, EIException {
		device.setSAS_Online_Recover_ClearSuspectData(this, 3, 0x100, 0);
	}

	public void clearSuspectData() throws AgentException, EIException {
		device.setSAS_Online_Recover_ClearSuspectData(this, 3, 0x200, 0);
	}

	public void recoverOwnedSAS() throws AgentException, EIException {
		device.setSAS_Online_Recover_ClearSuspectData(this, 3, 0x1000, 0);
	}

	public void clearSuspectDataOwnedSAS() throws AgentException, EIException {
		device.setSAS_Online_Recover_ClearSuspectData(this, 3, 0x2000, 0);
	}

	public void delMe() throws AgentException, EIException {
		deleting = true;
		try {
			device.deleteBAS(this);
		} catch (AgentException aEx) {
			deleting = false;
			throw aEx;
		} catch (EIException eEx) {
			deleting = false;
			throw eEx;
		}
	}

	/**
	 * Matches only when the LD/LV ID is equal and the device's tag for that partition index equals
	 * this BAS's tag; a failed tag lookup gives false.
	 */
	public boolean chkBASByLdLv(int LdLvId, int partIdx) {
		int partTag = -1;
		if (this.getLdLvId() == LdLvId) {
			try {
				partTag = device.getPartitionTag(LdLvId, partIdx);
				if (this.getPartitionTag() != partTag)
					return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
		return true;
	}


	public boolean containsPartition(int ldlvid, int partIndex) {
		return isSourcePartition(ldlvid, partIndex);
	}


	/**
	 * A partition index of -1 matches the whole LD/LV. When the tag lookup throws, partTag stays
	 * -1 and is still compared with this BAS's tag.
	 */
	public boolean isSourcePartition(int ldlvid, int partIndex) {
		int partTag = -1;
		if (this.getLdLvId() == ldlvid) {
			if (partIndex == -1) {
				return true;
			}
			try {
				partTag = device.getPartitionTag(ldlvid, partIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (partTag == this.getPartitionTag())
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	public int getMountState() {
		return ((getStatus() & 0x30) >> 4);
	}

	public int getCreatDeletState() {
		return ((getStatus() & 0x30) >> 4);
	}

	public String getMountStateString() {
		String ret = "";
		switch (getMountState()) {
			case 0:
				ret += "Unmounted or Operation-in-progress, ";
				break;
			case 1:
				ret += "Mount succeeded, ";
				break;
			case 2:
				ret += "Mount failed, ";
				break;
			case 3:
				ret += "Mount succeeded but data may be suspect, ";
				break;
		}
		return ret;
	}

	public int getBASMSEIO() {
		return getIntValue("BASMountStatusExtraInformationOffset");
	}

	/**
	 * The first two bytes at the extra information offset; getBASMSEI returns everything from that
	 * offset to the end of source.
	 */
	public int getBASMSEIL() {
		return Tool.getInt(source, getBASMSEIO(), 2);
	}

	public byte[] getBASMSEI() {
		return Tool.getByte(source, getBASMSEIO(), source.length - getBASMSEIO());
	}

	/**
	 * Lists 23, 35 and 36 are scanned in that order; the contains check, which relies on BAT's
	 * equals, keeps a BAT that appears in more than one list from being added twice.
	 */
	public ArrayList getBelongBAT() {
		ArrayList rc = new ArrayList();

		// collect the BATs of this BAS from the three BAT object lists
		for (int i = 0; i < 3; i++) {
			ArrayList BATs = null;
			switch (i) {
				case 0:
					BATs = device.dataManager.getEIObjects(23);
					break;
				case 1:
					BATs = device.dataManager.getEIObjects(35);
					break;
				case 2:
					BATs = device.dataManager.getEIObjects(36);
					break;
			}
			if (BATs != null) {
				Iterator iBATs = BATs.iterator();
				while (iBATs.hasNext()) {
					BAT curBAT = (BAT) iBATs.next();
					if (curBAT.getBASUid() == this.getBASUid() && !rc.contains(curBAT))
						rc.add(curBAT);
				}
			}
		}

		return rc;
	}

	/**
	 * A BAS counts as a virtual volume only when the attribute read by initAttribute is nonempty;
	 * the two following tests check the snapshot and async pair attributes the same way.
	 */
	public boolean isBASForVirtualVolume() {
		if (!device.support371FW())
			return false;
		else if (getVirtualVolumeAttribute() == null || getVirtualVolumeAttribute().length() == 0)
			return false;
		else
			return true;
	}

	public boolean isBASForVirtualSnapshot() {
		if (!device.support371FW())
			return false;
		else if (getVirtualSnapshotAttribute() == null || getVirtualSnapshotAttribute().length() == 0)
			return false;
		else
			return true;
	}

	public boolean isBASForVolPairAsync() {
		if (!device.support371FW())
			return false;
		else if (getVolPairAsyncAttribute() == null || getVolPairAsyncAttribute().length() == 0)
			return false;
		else
			return true;
	}

	/**
	 * Only a virtual-snapshot BAS has an owning volume; it is the BAT in list 35 whose UID equals
	 * this BAS's affiliated logical media ID, otherwise null.
	 */
	public BAT getOwnVirtualVolume() {
		if (isBASForVirtualSnapshot()) {
			ArrayList BATs = device.dataManager.getEIObjects(35);
			Iterator i = BATs.iterator();
			while (i.hasNext()) {
				BAT bat = (BAT) i.next();
				if (bat.getBATUid() == this.getAffLogicalMediaId())
					return bat;
			}
		}
		return null;
	}

	/**
	 * Finds the SMS at this BAS's own LD/LV partition, then returns the first pair whose source
	 * SMS belongs to one of this BAS's BATs and whose destination is that SMS. When no such SMS
	 * exists, the result is null.
	 */
	public SMP getVolPair() {
		SMP ret = null;
		SMS src = null;
		SMP smp = null;
		SMS tmp = device.getSMSObject(getLdLvId(), getPartitionIndex());
		ArrayList bats = getBelongBAT();
		Iterator i = bats.iterator();
		while (i.hasNext()) {
			BAT tmpBAT = (BAT) i.next();
			src = device.getSMSByBATUid(tmpBAT.getBATUid());
			if (src != null) {
				if (src.isSrcSMS()) {
					smp = src.getSMP();
					if (smp != null) {
						if (tmp != null && smp.getDstSMSUid() == tmp.getSMSUid()) {
							ret = smp;
							break;
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * True only when a pair exists, is split, has update tracking disabled and is syncing, all at
	 * once.
	 */
	public boolean rollbackInProgress() {
		boolean rc = false;
		SMP smp = null;
		if ((smp = getVolPair()) != null) {

			if (smp.isVolSplit()
					&& smp.disableUpdateTracking() && smp.syncIsInProgress())
				rc = true;
		}

		return rc;
	}

	public int getActivedBATCount() {
		int cnt = 0;
		ArrayList belongBATs = getBelongBAT();
		BAT dBAT;

		for (int i = 0; i < belongBATs.size(); i++) {
			dBAT = (BAT) belongBATs.get(i);

			if (dBAT.isActive() || dBAT.getActActualTime() > 0) {
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * Checks run in a fixed order and the first failure wins: rollback, then fatal failure of any
	 * LD/LV of the owning SAS, then of this BAS's own LD, or its LV when no LD matches, and
	 * finally the activated BAT limit. For example, a limit of 4 with 4 activated BATs gives
	 * CODE_REACH_MAX_BAT_CNT.
	 */
	public int getCodeOfCanDoOp(int op) {
		int code = CODE_ALLOW;

		if (op == OP_TAKE_SNAPSHOT) {
			if (rollbackInProgress())
				return CODE_ROLLBACK_IN_PROGRESS;

			SAS sas = getOwnSAS();
			Iterator i = sas.getBelongLdLvs().iterator();
			while (i.hasNext()) {
				Object obj = i.next();
				if (obj instanceof LogicalDrive) {
					LogicalDrive ld = (LogicalDrive) obj;
					if (ld.isFatalFail())
						return CODE_LDLV_FATAL_FAIL;
				} else if (obj instanceof LogicalVolume) {
					LogicalVolume lv = (LogicalVolume) obj;
					if (lv.isFatalFail())
						return CODE_LDLV_FATAL_FAIL;
				}
			}

			/* Checking LDLV status */
			Object _obj;
			LogicalDrive _ld;
			LogicalVolume _lv;
			_obj = device.getLDObject(this.getLdLvId());
			if (_obj != null) {
				_ld = (LogicalDrive) _obj;
				if (_ld.isFatalFail())
					return CODE_LDLV_FATAL_FAIL;
			} else {
				_obj = device.getLVObject(this.getLdLvId());
				if (_obj != null) {
					_lv = (LogicalVolume) _obj;
					if (_lv.isFatalFail())
						return CODE_LDLV_FATAL_FAIL;
				}
			}
			if (code == CODE_ALLOW) {
				int canActiveCount = device.getMaxBATPerBAS();
				int belongActivatedBATCnt = this.getActivedBATCount();
				if (belongActivatedBATCnt >= canActiveCount)
					code = CODE_REACH_MAX_BAT_CNT;
			}
		}

		return code;
	}
	@Override
	public boolean equals(Object obj){
		// Equality depends only on the BAS UID; hashCode agrees with it.
		if(obj instanceof BAS){
			if(this.getBASUid()!=((BAS)obj).getBASUid())
				return false;
			else
				return true;
		}else
			return false;
	}

	/**
	 * Folds the 64-bit UID into 32 bits with XOR of its high and low halves, so two BASes with the
	 * same UID hash alike.
	 */
	public int hashCode(){
		long uid = getBASUid();
		return (int)(uid ^ (uid >>> 32));
	}

	@Override
		public String toString(){
			// Shows the BAS ID followed by its SAS ID in parentheses, both as 16 hex digits.
			return getBASIdString()+"("+getSASIdString()+")";

		}

	public static final int DEFAULT_MAX_BATS = 128;
}
