package jalterix;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.PAGE51;
import jalterix.data.PeripheralDevice;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.Iterator;
import tool.Tool;

public class Device implements Cloneable {

    Agent agent;
    CreateEICmd cmd;
    public int deviceID;
    //datamanager
    public DataManager dataManager = new DataManager();
    /**
     * Both flags feed the channel data version chosen in getChannelData_raw.
     */
    public boolean support348FW = false;
    public boolean support371FW = false;
    public boolean assignByControllerSlot = false;

    /**
     * get the redundant status string
     * @return redundant status
     */
    public String getRedundantStatusString() {
        return ((PeripheralDevice)dataManager.getEIObject(14)).getRedundantStatusString();
    }

    /**
     * get the redundant status
     * @return redundant status
     */
    public int getRedundantStatus() {
        return ((PeripheralDevice)dataManager.getEIObject(14)).getRedundantStatus();
    }

    /**
     * @return peripheral device status object
     */
    public PeripheralDevice getPeripheralDeviceStatus() {
        return (PeripheralDevice)dataManager.getEIObject(14);
    }

    public int getControllerSlot() {
        return ((PeripheralDevice)dataManager.getEIObject(14)).getControllerSlot();
    }

    public void initReassignControllerSlot() throws AgentException {
        // True only when misInfor returns exactly 1. Any other value clears the flag.
        assignByControllerSlot = getAgent().misInfor(1, 0, deviceID) == 1;
    }

    public int getRedundantCfg() {
        PAGE51 p51 = (PAGE51)dataManager.getEIObject(6);
        return p51.getRControllerConfig();
    }

    /**
     * Returns -1 when no non-network channel with that logical number and mode exists.
     */
    public int transferLogicalChannelToPhysical(int logicalID, int driveOrhostMode) {
        int rc = -1;
        Channel chl;
        if((chl=getChannelObject(logicalID, driveOrhostMode)) != null)
        {
            rc = chl.getPhysicalChannelNumber();
        }
        return rc;
    }

    /**
     * Returns the logical number of the first channel with that physical number, or -1.
     */
    public int transferPhysicalChannelToLogical(int physicalID) {
        int rc = -1;
        Channel tt = null;
        ArrayList chls = dataManager.getEIObjects(10);
        Iterator i = chls.iterator();
        while(i.hasNext()) {
            tt = (Channel)i.next();
            if( tt.getPhysicalChannelNumber() == physicalID )
            {
                rc = tt.getLogicalChannelNumber();
                break;
            }
        }
        return rc;
    }

    /**
     * Unlike the two-argument form, this does not skip network channels or check the mode, so it
     * returns the first channel with that logical number. Returns -1 when none matches.
     */
    public int transferLogicalChannelToPhysical(int logicalID) {
        int rc = -1;
        Channel tt = null;
        ArrayList chls = dataManager.getEIObjects(10);
        Iterator i = chls.iterator();
        while(i.hasNext()) {
            tt = (Channel)i.next();
            if( tt.getLogicalChannelNumber() == logicalID )
            {
                rc = tt.getPhysicalChannelNumber();
                break;
            }
        }
        return rc;
    }

    /**
     * Only bit 0 of the channel mode is compared, so only a driveOrhostMode of 0 or 1 can match.
     * Network channels are never returned. Returns the first match, or null.
     */
    public Channel getChannelObject(int logicalID, int driveOrhostMode) {
        Channel chl = null;
        Channel tt = null;
        ArrayList chls = dataManager.getEIObjects(10);
        Iterator i = chls.iterator();
        while(i.hasNext()) {
            tt = (Channel)i.next();
            if((tt.getLogicalChannelNumber() == logicalID) &&
                    (tt.getChannelType() != Channel.Network) &&
                    ((tt.getChannelMode() & 0x01) == driveOrhostMode)){
                chl = tt;
                break;
            }
        }
        return chl;
    }

    public Channel getChannelObject(int physicalID) {
        Channel tt = null;
        ArrayList chls = dataManager.getEIObjects(10);
        Iterator i = chls.iterator();
        while(i.hasNext()) {
            tt = (Channel)i.next();
            if( tt.getPhysicalChannelNumber() == physicalID )
            {
                return tt;
            }
        }
        return null;
    }

    /**
     * Returns -1 when no disk matches both the logical channel and the SCSI ID.
     */
    public int getDiskSlotNum(int logicalChlID, int scsiID) {
        int rc = -1;
        Disk dsk = null;
        if((dsk = getDiskObject(logicalChlID, scsiID)) != null)
        {
            rc = dsk.getSlotNumber();
        }
        return rc;
    }

    public LogicalVolume getLVObject(int ID) {
        LogicalVolume rc = null;
        LogicalVolume lv;
        ArrayList LVs = dataManager.getEIObjects(13);
        Iterator i = LVs.iterator();
        while(i.hasNext()) {
            lv = (LogicalVolume)i.next();
            if( lv.getId() ==  ID) {
                rc = lv;
                break;
            }
        }
        return rc;
    }

    /**
     * Matches on getLogicalDriveID(), while getLogicalDriveObject matches on getId().
     */
    public LogicalDrive getLDObject(int ID) {
        LogicalDrive rc = null;
        LogicalDrive ld;
        ArrayList LDs = dataManager.getEIObjects(12);
        Iterator i = LDs.iterator();
        while(i.hasNext()) {
            ld = (LogicalDrive)i.next();
            if( ld.getLogicalDriveID() ==  ID) {
                rc = ld;
                break;
            }
        }
        return rc;
    }

    /**
     * Searches the deleted logical drives (list 15), not the current ones (list 12).
     */
    public LogicalDrive getDeletedLDObject(int ID) {
        LogicalDrive rc = null;
        LogicalDrive delld;
        ArrayList delLDs = dataManager.getEIObjects(15);
        Iterator i = delLDs.iterator();
        while(i.hasNext()) {
            delld = (LogicalDrive)i.next();
            if( delld.getLogicalDriveID() ==  ID) {
                rc = delld;
                break;
            }
        }
        return rc;
    }

    /**
     * 29 is the starting ceiling. If no host channel in the group has a lower physical number, 29
     * is returned as is.
     */
    public int getSmallestChNumByGroupId(int iscsiID){
        int small=29;
        Channel ch;
        ArrayList chls = dataManager.getEIObjects(10);
        Iterator i = chls.iterator();
        while(i.hasNext()) {
            ch = (Channel)i.next();
            if(ch.isHost() && (ch.getIscsiGroupIdx() == iscsiID) && ch.getPhysicalChannelNumber() < small)
                    small = ch.getPhysicalChannelNumber();
        }
        return small;
    }

    public Disk getDiskObject(int logicalChlID, int scsiID) {
        Disk rc = null;
        Disk dsk = null;
        ArrayList disks = dataManager.getEIObjects(11);
        Iterator i = disks.iterator();
        while(i.hasNext()) {
            dsk = (Disk)i.next();
            if((dsk.getLogicalChannelNumber() == logicalChlID) &&
                    (dsk.getScsiID() == scsiID)) {
                rc = dsk;
                break;
            }
        }
        return rc;
    }

    /**
     * Always empty when supportIscsiGroup() is false. Only the low six bits of the channel type
     * are compared with the iSCSI type.
     */
    public ArrayList getChsByGroupId(int groupIdx) {
        ArrayList rc = new ArrayList();
        Channel ch;
        ArrayList chs = dataManager.getEIObjects(10);
        Iterator i = chs.iterator();
        while(i.hasNext()) {
            ch = (Channel)i.next();
            if ( supportIscsiGroup() && (((ch.getChannelType() & 0x003F) == Channel.iSCSI) && ch.getIscsiGroupIdx() == groupIdx))
                rc.add(ch);
        }
        return rc;
    }

    /**
     * Searches deleted disks (list 16), while getDriveBySlot searches current disks (list 11).
     * Both return the first slot match, or null.
     */
    public Disk getDelDriveBySlot(int slotNum) {
        Disk ret = null;
        Disk dsk;
        ArrayList delDisks = dataManager.getEIObjects(16);
        Iterator i = delDisks.iterator();
        while(i.hasNext()) {
            dsk = (Disk)i.next();
            if(dsk.getSlotNumber() == slotNum){
                ret = dsk;
                break;
            }
        }
        return ret;
    }

    public Disk getDriveBySlot(int slotNum) {
        Disk ret = null;
        Disk dsk;
        ArrayList disks = dataManager.getEIObjects(11);
        Iterator i = disks.iterator();
        while(i.hasNext()) {
            dsk = (Disk)i.next();
            if(dsk.getSlotNumber() == slotNum){
                ret = dsk;
                break;
            }
        }
        return ret;
    }

    /**
     * @param logicalChlID int
     * @return int
     */
    public int getDrivePhyChByLogiCh(int logicalChlID) {
        int phy = -1;
        Disk dsk = null;
        ArrayList disks = dataManager.getEIObjects(11);
        Iterator i = disks.iterator();
        while(i.hasNext()) {
            dsk = (Disk)i.next();
            if(dsk.getLogicalChannelNumber() == logicalChlID){
                phy = dsk.getPhysicalChannelNumber();
                break;
            }
        }
        return phy;
    }

    /**
     * Two lookups: BAT uid to BAS uid, then BAS to logical drive. -1 marks a BAT uid that was not
     * found, which yields null.
     */
    public LogicalDrive getLDObjectByBATUid(long BATUid) {
        LogicalDrive rc = null;
        Iterator aBATs;
        Iterator aBASs;
        BAT bat;
        BAS bas;
        long BASUid = -1;

        aBATs = dataManager.getEIObjects(23).iterator();
        while(aBATs.hasNext()) {
            bat = (BAT)aBATs.next();
            if(bat.getBATUid() == BATUid){
                BASUid = bat.getBASUid();
                break;
            }
        }

        if(BASUid != -1) {
            aBASs = dataManager.getEIObjects(22).iterator();
            // There is no break here, so the last BAS with that uid decides the result, even if
            // its drive is not found.
            while(aBASs.hasNext()){
                bas = (BAS)aBASs.next();
                if(bas.getBASUid() == BASUid)
                    rc = getLogicalDriveObject(bas.getLdLvId());
            }
        }
        return rc;
    }

    /**
     * Matches on getId(), not on getLogicalDriveID() as getLDObject does.
     */
    public LogicalDrive getLogicalDriveObject(int id) {
        LogicalDrive rc = null;
        Iterator i;
        LogicalDrive ld;

        i = dataManager.getEIObjects(12).iterator();

        while(i.hasNext()) {
            ld = (LogicalDrive)i.next();
            if(ld.getId() == id) {
                rc = ld;
                break;
            }
        }
        return rc;
    }

    public LogicalVolume getLogicalVolumeObject(int id) {
        LogicalVolume rc = null;
        Iterator i;
        LogicalVolume lv;

        i = dataManager.getEIObjects(13).iterator();

        while(i.hasNext()) {
            lv = (LogicalVolume)i.next();
            if(lv.getId() == id) {
                rc = lv;
                break;
            }
        }
        return rc;
    }

    public SAS getSASObject(long uid) {
        SAS sas = null;
        SAS tmp;
        ArrayList SASList = dataManager.getEIObjects(20);
        Iterator i = SASList.iterator();
        while(i.hasNext()) {
            tmp = (SAS)i.next();
            if( tmp.getSASUid() == uid ) {
                sas = tmp;
                break;
            }
        }

        return sas;
    }

    public SASMediaExtent getSASMeObject(long uid) {
        SASMediaExtent rc = null;
        SASMediaExtent tmp;
        ArrayList SASMEList = dataManager.getEIObjects(21);
        Iterator i = SASMEList.iterator();
        while(i.hasNext()) {
            tmp = (SASMediaExtent)i.next();
            if( tmp.getMediaExtentUid() == uid ){
                rc = tmp;
                break;
            }
        }
        return rc;
    }

    public BAS getBASObject(long id) {
        BAS rc = null;
        BAS bas;
        Iterator BASs;
        BASs = dataManager.getEIObjects(22).iterator();
        while(BASs.hasNext()){
            bas = (BAS)BASs.next();
            if(bas.getBASUid() == id)
            {
                rc = bas;
                break;
            }
        }

        return rc;
    }

    /**
     * Matches the BAS's affected logical media ID, not its own BAS uid as getBASObject(long) does.
     */
    public BAS getBASByBATUid(long BATUid) {
        BAS ret = null;
        Iterator i;
        BAS bas;

        i = dataManager.getEIObjects(22).iterator();
        while(i.hasNext()){
            bas = (BAS)i.next();
            if(bas.getAffLogicalMediaId() == BATUid){
                ret = bas;
                break;
            }
        }
        return ret;
    }

    /**
     * Both the LD/LV ID and the partition index must match. The first such BAS is returned, or
     * null.
     */
    public BAS getBASObject(int ldlvId, int part){
        BAS ret = null;
        Iterator BASs;
        BAS bas;
        BASs = dataManager.getEIObjects(22).iterator();
        while(BASs.hasNext()){
            bas = (BAS)BASs.next();
            if(bas.getLdLvId() == ldlvId && bas.getPartitionIndex()==part)
            {
                ret = bas;
                break;
            }
        }
        return ret;
    }

    public BAT getBATObject(long id) {
        BAT rc = null;
        BAT bat;
        Iterator BATs;
        BATs = dataManager.getEIObjects(23).iterator();
        while(BATs.hasNext()){
            bat = (BAT)BATs.next();
            if(bat.getBATUid() == id) {
                rc = bat;
                break;
            }
        }
        return rc;
    }

    /**
     * Both the LD/LV ID and the partition index must match. The first such SMS is returned, or
     * null.
     */
    public SMS getSMSObject(int ldlvId, int part) {
        SMS ret = null;
        Iterator SMSs;
        SMS sms;
        SMSs = dataManager.getEIObjects(31).iterator();
        while(SMSs.hasNext()){
            sms = (SMS)SMSs.next();
            if(sms.getLdLvId() == ldlvId && sms.getPartitionIndex()==part)
            {
                ret = sms;
                break;
            }
        }
        return ret;
    }

    /**
     * Matches the SMS's affected logical media ID, not its own SMS uid as getSMSObject(long) does.
     */
    public SMS getSMSByBATUid(long BATUid){
        SMS ret = null;
        Iterator i;
        SMS sms;
        i = dataManager.getEIObjects(31).iterator();
        while(i.hasNext()){
            sms = (SMS)i.next();
            if(sms.getAffLogicalMediaId() == BATUid){
                ret = sms;
                break;
            }
        }
        return ret;
    }

    public SMS getSMSObject(long id) {
        SMS rc = null;
        SMS sms;
        Iterator SMSs;
        SMSs = dataManager.getEIObjects(31).iterator();
        while(SMSs.hasNext()){
            sms = (SMS)SMSs.next();
            if(sms.getSMSUid() == id){
                rc = sms;
                break;
            }
        }

        return rc;
    }

    public SMP getSMPObject(long id) {
        SMP rc = null;
        SMP smp;
        Iterator SMPs;
        SMPs = dataManager.getEIObjects(32).iterator();
        while(SMPs.hasNext())
        {
            smp = (SMP)SMPs.next();
            if(smp.getSMPUid() == id){
                rc = smp;
                break;
            }
        }

        return rc;
    }

    /**
     * Bits 4 and up select the password slot and bit 0 set means "set". For example, idx 2 gives
     * 0x21 here and 0x20 in chkPassword.
     */
    public synchronized void setPassword(int idx, String password) throws AgentException, EIException {
        byte outputData[] = new byte[16];
        int operation = 1 | (idx << 4);
        agent.ndPassThrough(cmd.miscCheckOrSetPassword(operation, password), outputData, deviceID);
        chkStatus(outputData);
        // Pages 00 and 18 are re-read only if chkStatus returns normally.
        refreshEIObjectData(getPage00());
        refreshEIObjectData(getPage18());
    }

    public synchronized void chkPassword(int idx, String password) throws AgentException, EIException {
        byte outputData[] = new byte[16];
        int operation = idx << 4;
        agent.ndPassThrough(cmd.miscCheckOrSetPassword(operation, password), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void getControllerConfiguration(int page, int subpage, byte inputData[], byte[] outputData) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getControllerConfig(page, subpage, inputData),outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void getControllerConfiguration(int page, int subpage, byte inputData[], byte[] outputData, byte priOrSec) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getControllerConfig(page, subpage, inputData),outputData, deviceID, priOrSec);
        chkStatus(outputData);
    }

    public synchronized void getControllerConfiguration(int page, int subpage, byte[] outputData) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getControllerConfig(page, subpage),outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void getChannelData(int logicalChannelNum, int type, int proMajVer, int proMinVer, byte[] outputData) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getChannelData(logicalChannelNum, type, proMajVer, proMinVer),outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void getChannelData(int logicalChannelNum, int type, int proMajVer, int proMinVer, byte[] outputData,byte modFlag) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getChannelData(logicalChannelNum, type, proMajVer, proMinVer),outputData, deviceID, modFlag);
        chkStatus(outputData);
    }

    /**
     * The minor version defaults to 2, becomes 3 with 348 firmware and 4 with the new IP
     * structure. The later check wins when both hold.
     */
    public synchronized byte[] getChannelData_raw(int logicalChlNo, int type) throws AgentException, EIException{
        int verMaj = 0;
        int verMin = 2;
        if (support348FW) verMin = 3;
        if(supportNewIPStruc()) verMin = 4;
        byte[] data = new byte[132];
        getChannelData(logicalChlNo, type, verMaj, verMin, data);
        return Tool.shiftByte(data, 8);
    }

    public synchronized void setResetStatistics(int pageNum, int mode) throws AgentException, EIException {
        byte outputData[] = new byte[8];
        agent.ndPassThrough(cmd.setResetStatistic(pageNum, mode), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void setResetStatistics(int pageNum, int mode, byte PrimaryorSecondary) throws AgentException, EIException {
        byte outputData[] = new byte[8];
        agent.ndPassThrough(cmd.setResetStatistic(pageNum, mode), outputData, deviceID, PrimaryorSecondary);
        chkStatus(outputData);
    }

    public synchronized void getStatistics(int pageNum, int mode, int pageQualifier, byte[] parameterTargetQualifier, byte[] dataQualifier,byte[] outputData) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getStatistic(pageNum, mode, pageQualifier, parameterTargetQualifier, dataQualifier),outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void getStatistics(int pageNum, int mode, int pageQualifier, byte[] parameterTargetQualifier, byte[] dataQualifier,byte[] outputData, byte primaryOrSecondary) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getStatistic(pageNum, mode, pageQualifier, parameterTargetQualifier, dataQualifier),outputData, deviceID, primaryOrSecondary);
        chkStatus(outputData);
    }

    public synchronized void getPeripheralStatusStructure(byte[] outputData) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getPeripheralDevice(), outputData, deviceID);
        chkStatus(outputData);
    }

    /**
     * Returns one row per listed device: {byte 0, byte 1, byte 2, LUN}. The first three are
     * sign-extended bytes and the LUN is read unsigned, 0..255.
     */
    public synchronized int[][] getSCSIDriveDeviceList(int logicalChl, int type, int logicalDriveID) throws AgentException, EIException {
        byte outputData[] = new byte[1024];
        agent.ndPassThrough(cmd.getSCSIDriveDeviceList(logicalChl, type, logicalDriveID), outputData, deviceID);
        chkStatus(outputData);
        // The reported count is clamped to what the 1024-byte buffer can hold after its 12-byte
        // header: (1024 - 12) / 4 = 253 entries. A negative count becomes 0.
        int count = (int)Tool.getInt(outputData, 8, 2);
        count = Math.max(0, Math.min(count, (outputData.length - 12) / 4));
        int[][] rc = new int[count][4];
        for(int i = 0;i < count;i++) {
            rc[i][0] = outputData[i*4+12];
            rc[i][1] = outputData[i*4+13];
            rc[i][2] = outputData[i*4+14];
            //for scsiLun
            rc[i][3] = (int)(0xFF & outputData[i*4+15]);
        }
        return rc;
    }

    public synchronized void getSCSIDriveDevice(int logicalChl, int scsiID, int lun, byte[] outputData) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getSCSIDriveDevice(logicalChl, scsiID, lun),outputData, deviceID);
        chkStatus(outputData);
    }

    // Only issued when the firmware supports it (371 FW)
    public synchronized void getSCSIDriveDevice(boolean isLogicalChl, int chl, int scsiID, int lun, byte[] outputData) throws AgentException, EIException {
        if(!support371FW()) return;
        agent.ndPassThrough(cmd.getSCSIDriveDevice(((chl&0x1F)&((isLogicalChl) ?0x80 : 0x7F)), scsiID, lun),outputData, deviceID);
        chkStatus(outputData);
    }

    /**
    Builds one command per entry of the list and executes them together as a batch.
    */
    public synchronized byte[][] getSCSIDriveDevice_batch (int[][] list) throws AgentException, EIException {

        byte EICmds[][] = new byte[list.length][];

        // i is always below list.length, so i % list.length is just i. An empty list gives an
        // empty batch.
        for(int i=0; i<EICmds.length; i++) {
            EICmds[i] = cmd.getSCSIDriveDevice(list[i%list.length][0], list[i%list.length][1], list[i%list.length][2]);
        }

        byte ResultEICmds[][] = executeBatchEICmd(EICmds);

        return ResultEICmds;

    }

    /**
     * Pages through all objects of one type. Each request carries the 2-byte start index, and each
     * reply is read as: total count at byte 4, two skipped bytes, returned count at 8, object size
     * at 10, a unique ID byte at 12, a code page byte at 13, then the objects packed from byte 14.
     * Slots that never get filled stay null.
     */
    public synchronized byte[][] executeBatchEIObj(int ObjectType) throws AgentException, EIException {

        byte[] outputData = new byte[2048];
        byte[] data = new byte [2];
        int TotalObjectCount = 0;
        int ObjectOffset = 0;
        int byteoffset = 0;
        int resultoffset = 0;
        int ReturnObjCount = 0;
        int ObjSize = 0;
        int uniqueID = 0;
        int codePage = 0;
        byte[][] ResultEIObj = null;

        do {
            Tool.setValue(data,ObjectOffset, 0, 2);
            agent.BatchEIObj(ObjectType, data, outputData, deviceID);
            byteoffset = 4;
            TotalObjectCount = Tool.getInt(outputData,byteoffset,2 );
            byteoffset += 2;
            // The result array is sized from the total reported in the first reply only. A larger
            // total in a later reply does not grow it.
            if(ResultEIObj == null) {
                ResultEIObj = new byte[TotalObjectCount][];
            }
            else if (ResultEIObj.length < TotalObjectCount){
            }
            byteoffset += 2;
            ReturnObjCount= (int)Tool.getInt(outputData,byteoffset,2) ;
            byteoffset += 2;
            ObjSize = (int)Tool.getInt(outputData,byteoffset,2);
            byteoffset += 2;
            uniqueID = (int)Tool.getInt(outputData,byteoffset,1);
            byteoffset += 1;
            codePage = (int)Tool.getInt(outputData,byteoffset,1);
            byteoffset += 1;

            // A reply with no objects or a negative size ends paging. Without this the loop could
            // repeat the same offset forever.
            if (ReturnObjCount <= 0 || ObjSize < 0) {
                break;
            }

            // Copying stops at the array end or the 2048-byte buffer end. With an object size of
            // 100, at most (2048 - 14) / 100 = 20 objects fit in one reply.
            for (int i = 0; i < ReturnObjCount
                    && ObjectOffset + i < ResultEIObj.length
                    && byteoffset + ObjSize <= outputData.length; i++) {
                ResultEIObj[ObjectOffset + i] = Tool.getByte(outputData, byteoffset,  ObjSize);
                byteoffset += ObjSize;
            }
            // The next request starts after every object the reply claimed, even if fewer were
            // copied.
            ObjectOffset += ReturnObjCount;
        }
        while(ObjectOffset < TotalObjectCount);
        return ResultEIObj;
    }
}
