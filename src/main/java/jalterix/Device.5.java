package jalterix;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.EIObject;
import jalterix.data.HostDriveStatisticsPage_RWCount;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalDrive342;
import jalterix.data.LogicalDrive347;
import jalterix.data.LogicalVolume;
import jalterix.data.LogicalVolume347;
import jalterix.data.LogicalVolume349;
import jalterix.data.PAGE31;
import jalterix.data.filterObject;
import jalterix.data.lunObject;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import tool.Tool;

/**
 * Device provides an entity for connection to a device.
 */
public class Device implements java.lang.Cloneable {

    public int deviceID;
    Agent agent;
    CreateEICmd cmd;

    /** dataManager handle requests for relationship among different objects of autoraid classes
     */
    public DataManager dataManager = new DataManager();
    public boolean support347FW = false;
    public boolean support348FW = false;
    public boolean support349FW = false;
    
    
    /**
     * For each host id and each LUN up to lunCnt, sorts the device's mapping entries into luns
     * (plain LUN mappings) and filters (LUN filters), stamping each with the primary/secondary
     * flag and the mapped partition size. Any id not found as a logical drive is looked up as a
     * logical volume.
     */
    @SuppressWarnings("unchecked")
	private void setParamOnLunObjs(int logicalChlNum,int[] ids, int lunCnt, boolean primary, ArrayList luns, ArrayList filters) throws AgentException,EIException{
        for( int j = 0; j < ids.length; j++){
            for (int k=0; k<lunCnt;k++) {

                Vector v = getHostLun_1(logicalChlNum, ids[j], k);
                for (int s=0;s<v.size();s++){
                    if ( v.elementAt(s) instanceof lunObject ) {
                        lunObject lunObj = (lunObject)v.elementAt(s);

                        LogicalDrive ld = this.getLogicalDriveObject(lunObj.getLogicalVolumeId());
                        long size = -1;
                        if ( ld != null ){
                            size = ld.partitionData[lunObj.getPartitionNo()][1];
                            lunObj.setParams(primary, true, size);
                        }else{
                            LogicalVolume lv = this.getLogicalVolumeObject(lunObj.getLogicalVolumeId());
                            size = lv.partitionData[lunObj.getPartitionNo()][1];
                            lunObj.setParams(primary, false, size);
                        }
                        luns.add(lunObj);
                    } else if ( v.elementAt(s) instanceof filterObject ) { // add filter
                        int ldlvid = -1;
                        int partIdx = -1;
                        int partTag = -1;
                        filterObject filterObj = (filterObject)v.elementAt(s);
                        ldlvid = filterObj.getLogicalVolumeId();
                        partIdx = filterObj.getPartitionNo();
                        // A filter with no LD/LV id (0 or -1) is resolved through its snapshot
                        // volume: the BAT with that uid leads to a BAS, which supplies the LD/LV
                        // id and a partition tag. Filters with neither id are skipped.
                        if ( ldlvid == 0 || ldlvid == -1 ){
                            // find out the LDLV-IDs
                            if ( filterObj.getSnapshotLVolId() == 0 || filterObj.getSnapshotLVolId() == -1 ){
                                continue;
                            }else{
                                long bat_id = filterObj.getSnapshotLVolId();
                                Iterator ii = dataManager.getEIObjects( 23 ).iterator();
                              // Break l1 leaves both loops at the first matching BAS. A BAT whose
                              // BAS is not found lets the scan move on to the next BAT.
                              l1:
                                while ( ii.hasNext() ) {
                                    BAT bat = (BAT)ii.next();
                                    if ( bat.getBATUid() == bat_id ){
                                        // get BAS data
                                        Iterator basIt = dataManager.getEIObjects(22).iterator();
                                        while ( basIt.hasNext() ){
                                            BAS bas = (BAS)basIt.next();
                                            if ( bas.getBASUid() == bat.getBASUid() ){
                                                ldlvid = bas.getLdLvId();
                                                partTag = bas.getPartitionTag();
                                                break l1;
                                            }
                                        }
                                    }
                                }
                                // The snapshot filter is recorded even when the lookup found
                                // nothing. The check below then skips sizing it.
                                if ( !filters.contains(filterObj) ){
                                    filters.add(filterObj);
                                }
                            }
                        }
                        if( ldlvid == -1  || ldlvid == 0 ) {
                            continue;
                        }
                        LogicalDrive ld = this.getLogicalDriveObject(ldlvid);
                        long size = -1;
                        if ( ld != null ){
                            // Snapshot-resolved filters carry no partition index, so it is derived
                            // from the BAS partition tag.
                            if ( partIdx == -1 ){
                                partIdx = ld.partTag2partIdx(partTag);
                            }
                            // An index past the partition table gives a size of 0 rather than an
                            // array error.
                            if ( partIdx < ld.partitionData.length ){
                                size = ld.partitionData[partIdx][1];
                            }else{
                                size = 0;
                            }
                            filterObj.setParams(primary, true, size);
                        }else{
                            LogicalVolume lv = this.getLogicalVolumeObject(ldlvid);
                            if ( partIdx == -1 ){
                                partIdx = lv.partTag2partIdx(partTag);
                            }
                            if ( partIdx < lv.partitionData.length ){
                                size = lv.partitionData[partIdx][1];
                            }else{
                                size = 0;
                            }
                            filterObj.setParams(primary,false, size);
                        }
                        // The same filter can be reached through several host ids or LUNs, so it
                        // is added only once.
                        if ( !filters.contains(filterObj) ){
                            filters.add(filterObj);
                        }
                    }
                }
            }
        }

    }

    /** Obtain all host LUN mappings and LUN filters from the device and store them into the
     * HOST_LUN_MAP and LUN_FILTER data vectors of dataManager
     */
    @SuppressWarnings("unchecked")
	public synchronized void initAllHostLuns() throws AgentException,EIException{
        int [] iaId = null;
        ArrayList luns = new ArrayList();
        ArrayList filters = new ArrayList();
        try {
            int chCnt = this.getPage00().getHostChannelCount();
            int i = 0;
            boolean bIdFound = false;
            Iterator kk = dataManager.getEIObjects(10).iterator();
            // i advances only after a channel is used, so channels must come in ascending
            // logical-number order starting at 0. The loop ends once chCnt host channels have been
            // handled.
            while ( kk.hasNext() && i < chCnt ) {
                Channel ch = (Channel)kk.next();
                if ( ch.getLogicalChannelNumber() != i ) continue;
                // Only channels with bit 0 of the mode set are scanned.
                if ( (ch.getChannelMode() & 0x01) != 0x01 ) continue;
                if ( iaId != null ) {
                    bIdFound = false;
                    for ( int id=0; id < iaId.length; id++ ) {
                        if ( ch.getPhysicalChannelNumber() == iaId[id] ) {
                            bIdFound = true;
                            break;
                        }
                    }
                    if ( bIdFound == false ) continue;
                }
                int lunCnt = ch.getMaxSupportLun();

                int[] pids= ch.getHostIdList(true);
                int[] sids= ch.getHostIdList(false);

                // Primary host ids are scanned before secondary ones, so a LUN seen on both keeps
                // its primary entry first in luns.
                setParamOnLunObjs(i, pids, lunCnt, true, luns, filters);
                setParamOnLunObjs(i, sids, lunCnt, false, luns, filters);

                i+=1;
            }
        }catch ( Exception e ) {
            e.printStackTrace();
        }
        this.dataManager.addData(DataManager.HOST_LUN_MAP, luns);
        this.dataManager.addData(DataManager.LUN_FILTER, filters);
    }

    /** Obtain all Deleted LDs from the device and store them into dataManager
     */
    public synchronized void initAllDeletedLDs() throws AgentException,EIException{

        // Without host onlining support, no deleted-LD list is stored at all.
        if (!supportLGHostOnlining())
            return;

        ArrayList deletedLDs = new ArrayList();
        // List selector -1 is used here, while initAllLogicalDrives uses 0.
        long list[] = getLogicalDriveList(-1);
        byte[] data = new byte[256];
        if (this.isSupportBatchEICmd()) {
            byte[][] EICmds = new byte[list.length][];
            for (int i=0; i<EICmds.length; i++) {
                EICmds[i] = this.cmd.getLogicalDrive347(list[i]);
            }
            byte [][] ResultEICmds = this.executeBatchEICmd(EICmds);
            for (int i=0; i<ResultEICmds.length; i++) {
                try {
                    // Entries whose status check fails are dropped silently. The rest are still
                    // kept.
                    chkStatus(ResultEICmds[i]);
                }catch (EIException e) {
                    continue;
                }
                EIObject logicaldrive = null;
                // The first 8 bytes of each reply are a header and are cut off before parsing.
                logicaldrive = new LogicalDrive347(Tool.shiftByte(ResultEICmds[i], 8),this);

                deletedLDs.add(logicaldrive);
            }
        }else{
            for (int i=0; i<list.length; i++) {
                try {
                    getLogicalDrive347(list[i], data);
                } catch (EIException e) {
                    continue;
                }
                EIObject logicaldrive = null;
                logicaldrive = new LogicalDrive347(Tool.shiftByte(data, 8), this);

                deletedLDs.add(logicaldrive);
            }
        }
        // Deleted LDs are kept under type 15. undeleteLogicalDrive removes entries from this list.
        dataManager.addData(15, deletedLDs);
        this.initDeletedLdMember();
    }

    /** Obtain all LDs from the device and store those into the dataManager.
     * Afterwards, it calls initAllDeletedLDs() to store the deleted LDs as well.
     */
    @SuppressWarnings("unchecked")
	public synchronized void initAllLogicalDrives() throws AgentException,EIException {
        ArrayList logicalDrives = new ArrayList();
        long list[] = this.getLogicalDriveList(0);

        byte[] data = new byte[256];
        byte[][] EICmds = new byte[list.length][];
        if (this.isSupportBatchEICmd()) {
            if (this.support347FW) {
                int cmdindex = 0;
                for (int i=0; i<EICmds.length; i++) {
                    // Zero ids are skipped and the remaining commands are packed to the front.
                    // When zeros are present, the trailing slots of EICmds stay null.
                    if (list[i] != 0L) {
                        EICmds[cmdindex] = this.cmd.getLogicalDrive347(list[i]);
                        cmdindex++;
                    }
                }
            }else{
                int cmdindex = 0;
                for (int i=0; i<EICmds.length; i++) {
                    if (list[i] != 0L) {
                        EICmds[cmdindex] = this.cmd.getLogicalDrive342(list[i]);
                        cmdindex++;
                    }
                }
            }
            byte [][] ResultEICmds = this.executeBatchEICmd(EICmds);
            for (int i=0; i<ResultEICmds.length; i++) {
                try {
                    chkStatus(ResultEICmds[i]);
                }catch (EIException e) {
                    continue;
                }
                EIObject logicaldrive = null;
                if (this.support347FW)
                    logicaldrive = new LogicalDrive347(Tool.shiftByte(ResultEICmds[i], 8),this);
                else
                    logicaldrive = new LogicalDrive342(Tool.shiftByte(ResultEICmds[i], 8),this);
                // A partition-data failure is only logged. The LD is still kept, without partition
                // data.
                try {
                    this.updatePartitionData(logicaldrive,((LogicalDrive)logicaldrive).getId());
                }catch (Exception ex) {
                    ex.printStackTrace();
                    Tool.printDebugMsg(ex);
                }
                logicalDrives.add(logicaldrive);
            }
        }else{
            for (int i=0; i<list.length; i++) {
                try {
                    if (this.support347FW)
                        getLogicalDrive347(list[i], data);
                    else
                        getLogicalDrive342(list[i], data);
                } catch (EIException e) {
                    continue;
                }
                EIObject logicaldrive = null;
                if (this.support347FW)
                    logicaldrive = new LogicalDrive347(Tool.shiftByte(data, 8), this);
                else
                    logicaldrive = new LogicalDrive342(Tool.shiftByte(data, 8), this);
                try {
                    this.updatePartitionData(logicaldrive,((LogicalDrive)logicaldrive).getId());
                }catch (Exception ex) {
                    ex.printStackTrace();
                    Tool.printDebugMsg(ex);
                }
                logicalDrives.add(logicaldrive);
            }
        }
        // Live LDs are stored under type 12 before the deleted LDs are loaded.
        this.dataManager.addData(12,logicalDrives);
        this.initAllDeletedLDs();
    }

    /** Obtain all logical volumes from the device and store those into the dataManager
     */
    @SuppressWarnings("unchecked")
	public synchronized void initAllLogicalVolumes() throws AgentException,EIException {
        ArrayList logicalVolumes = new ArrayList();
        long list[] = this.getLogicalVolumeList();

        byte[][] EICmds = new byte[list.length][];
        if (this.isSupportBatchEICmd()) {
            // On 349 firmware, volumes are read with the LD 347 command and parsed as
            // LogicalVolume349.
            if (!this.support349FW) {
                for (int i=0; i<EICmds.length; i++) {
                    EICmds[i] = this.cmd.getLogicalVolume(list[i]);
                }
            }else{
                for (int i=0; i<EICmds.length; i++) {
                    EICmds[i] = this.cmd.getLogicalDrive347(list[i]);
                }
            }
            byte [][] ResultEICmds = this.executeBatchEICmd(EICmds);
            for (int i=0; i<ResultEICmds.length; i++) {
                try {
                    chkStatus(ResultEICmds[i]);
                }catch (EIException e) {
                    continue;
                }
                EIObject lv = null;
                if (!this.support349FW) {
                    lv = new LogicalVolume347(Tool.shiftByte(ResultEICmds[i], 8),this);
                }else{
                    lv = new LogicalVolume349(Tool.shiftByte(ResultEICmds[i], 8),this);
                    // the returned entry has to be flagged as a logical volume
                    if ((Tool.getInt(lv.source,3,1) & 0x80) != 0x80)
                        throw new EIException(98, "Get Logical Volume 349, the return entry is LD !");
                }
                try {
                    this.updatePartitionData(lv,((LogicalVolume)lv).getId());
                }catch (Exception ex) {
                    ex.printStackTrace();
                    Tool.printDebugMsg(ex);
                }
                logicalVolumes.add(lv);
            }
        }else{
            for (int i=0; i<list.length; i++) {
                byte[] data = null;
                try {
                    if (!this.support349FW) {
                        // The reply buffer is sized to the reply format: 108 bytes for the volume
                        // command, 132 for the 349 path.
                        data = new byte[108];
                        getLogicalVolume(list[i], data);
                    }else{
                        data = new byte[132];
                        getLogicalDrive347(list[i], data);
                    }
                } catch (EIException e) {
                    continue;
                }
                EIObject lv = null;
                if (!this.support349FW) {
                    lv = new LogicalVolume347(Tool.shiftByte(data, 8), this);
                }else{
                    lv = new LogicalVolume349(Tool.shiftByte(data, 8), this);
                    // the returned entry has to be flagged as a logical volume
                    if ((Tool.getInt(lv.source,3,1) & 0x80) != 0x80)
                        throw new EIException(98, "Get Logical Volume 349, the return entry is LD !");
                }
                try {
                    this.updatePartitionData(lv,((LogicalVolume)lv).getId());
                }catch (Exception ex) {
                    ex.printStackTrace();
                    Tool.printDebugMsg(ex);
                }
                logicalVolumes.add(lv);
            }
        }
        // Logical volumes are stored under type 13.
        this.dataManager.addData(13,logicalVolumes);
    }

    /** Returns the disk information that includes the reserve space size.
     */
    public synchronized byte[] getDiskReserveSpaceValueList( int chlLogicalNumber, int scsiId, int scsiLun ) throws AgentException,EIException {


        // The whole 512-byte reply is returned, header included.
        byte[] outputData = new byte[512];
        byte[] dataBlock = {0x12, 0x00, 0x00, 0x00};
        agent.ndPassThrough( cmd.setDisk( chlLogicalNumber, scsiId, scsiLun, dataBlock),  outputData, deviceID);
        this.chkStatus(outputData);

        return outputData;
    }

    /**
     * Bit 0x80 enables collection: enable sends 0xC2 and disable sends 0x42.
     */
    public synchronized void setStatistics(boolean enable) throws AgentException, EIException{
        int mode = 0x42;
        if (enable)
            mode |= 0x80;
        this.setResetStatistics(0, mode);
    }
    
    /**
     * Same as setStatistics(boolean), with the controller selected by PrimaryorSecondary.
     */
    public synchronized void setStatistics(boolean enable, byte PrimaryorSecondary) throws AgentException, EIException{
        int mode = 0x42;
        if (enable)
            mode |= 0x80;
        this.setResetStatistics(0, mode, PrimaryorSecondary);
    }

    /** HostDriveStatisticPagesGet_RW
     *
     * Reads the read/write count statistics page for hosts or drives.
     *
     * @param isHost - IDENTIFIER TYPE - determines if identifer is for host/device
     */
    public synchronized HostDriveStatisticsPage_RWCount getHostDriveStatisticPages_RWCount(boolean isHost) throws AgentException, EIException {
        byte[] outputData = new byte[276];
        byte[] parameterTargetQualifier=new byte[8];
        int pageNum;
        byte[] dataQualifier;
        // The host page (2) and the drive page (3) differ in which half of the target qualifier is
        // all 0xFF.
        if(isHost){
            pageNum=2;
            parameterTargetQualifier=new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,0,0,0,0};
            dataQualifier=new byte[]{(byte)0xE0,0x01,0,0,0,0,0,0};
        }else{
            pageNum=3;
            parameterTargetQualifier=new byte[]{0,0,0,0,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
            dataQualifier=new byte[]{(byte)0xF0,0,0,0,0,0,0,0};
        }
        this.getStatistics(pageNum,0x08,1,parameterTargetQualifier,dataQualifier,outputData);
        // The first 20 bytes of the reply precede the statistics page.
        HostDriveStatisticsPage_RWCount count = new HostDriveStatisticsPage_RWCount(Tool.shiftByte(outputData, 20),isHost);
        return count;
    }

    /** HostDriveStatisticPagesGet_RW on the primary or the secondary controller
     *
     * @param isHost - IDENTIFIER TYPE - determines if identifer is for host/device
     * @param toPrimary true to query the primary controller, false for the secondary one
     */
    public synchronized HostDriveStatisticsPage_RWCount getHostDriveStatisticPages_RWCount(boolean isHost, boolean toPrimary) throws AgentException, EIException {
        byte[] outputData = new byte[276];
        byte[] parameterTargetQualifier=new byte[8];
        int pageNum;
        byte[] dataQualifier;
        if(isHost){
            pageNum=2;
            parameterTargetQualifier=new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,0,0,0,0};
            dataQualifier=new byte[]{(byte)0xE0,0x01,0,0,0,0,0,0};
        }else{
            pageNum=3;
            parameterTargetQualifier=new byte[]{0,0,0,0,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
            dataQualifier=new byte[]{(byte)0xF0,0,0,0,0,0,0,0};
        }
        // Controller selector 0 addresses the primary controller and 2 the secondary.
        if(toPrimary)
            this.getStatistics(pageNum,0x08,1,parameterTargetQualifier,dataQualifier,outputData,(byte)0);
        else
            this.getStatistics(pageNum,0x08,1,parameterTargetQualifier,dataQualifier,outputData,(byte)2);
        HostDriveStatisticsPage_RWCount count = new HostDriveStatisticsPage_RWCount(Tool.shiftByte(outputData, 20),isHost);
        return count;
    }

    // reads the dirty cache block count from controller configuration page 3
    public synchronized int getDirtyCacheBlock() throws AgentException,EIException{
        byte[] outputData=new byte[32];
        this.getControllerConfiguration(3,1,outputData);
        // Page 3 subpage 1 is parsed after skipping 8 + 4 = 12 leading bytes.
        PAGE31 page31=new PAGE31(Tool.shiftByte(outputData,8+4),this);
        int rc=page31.getDirtyCacheBlock();
        return rc;
    }

    public synchronized long[] getLogicalVolumeList() throws AgentException,EIException {
            byte [] outputData = new byte[1024];

            agent.ndPassThrough(cmd.getLogicalVolumeList(), outputData, this.deviceID);
            this.chkStatus(outputData);
            // The count is a single byte, so at most 255 ids are read. Id i is a 4-byte value at
            // offset 12 + 4*i; for example, the third id sits at offset 20.
            int count = Tool.getInt(outputData,8,1);
            long[] lv_id = new long[count];

            for(int i=0;i<count;i++){
            lv_id[i] = Tool.getLong(outputData,12+i*4,4);
            }
            return lv_id;
    }

    public synchronized void getLogicalVolume(long logicalVolumeId,byte[]outputData) throws AgentException,EIException {
        // Id 0 is rejected with code 98 before any command is sent.
        if(logicalVolumeId == 0)
            throw new EIException(98);
            agent.ndPassThrough(cmd.getLogicalVolume(logicalVolumeId), outputData, deviceID);
            this.chkStatus(outputData);
    }

    /** SetLogicalDriveName
     * @param ld_lv LogicalDrive or LogicalVolume object
     * @param logicalDriveName the value will be set to LD
     */
    public synchronized void setLogicalDriveName (Object ld_lv, String logicalDriveName) throws AgentException,EIException {
        // ld_lv must be a LogicalDrive or a LogicalVolume. Anything else fails with a
        // ClassCastException.
        boolean isLd=false;
        int maxLen=-1;
        if(ld_lv instanceof LogicalDrive){
            maxLen=((LogicalDrive)ld_lv).getIntValue("LogicalDriveNameMaximumLength");
            isLd = true;
        }else{
            maxLen=((LogicalVolume)ld_lv).getIntValue("LogicalDriveNameMaximumLength");
        }
        // Names longer than the object's reported maximum are rejected before anything is sent.
        if ( logicalDriveName.length() > maxLen ) {
                throw new AgentException ( 51, "Size of LogicalDrive Name has exceeds " + maxLen + " characters.");
        }
        // The block is three 4-byte words (8, 0, name length) followed by the name bytes at offset
        // 12. For example, "DATA" gives a 16-byte block whose third word is 4.
        byte[] dataBlock=new byte[4*3+logicalDriveName.length()];
        byte[] outputData = new byte[8];
        Tool.setValue(dataBlock,8,0,4);
        Tool.setValue(dataBlock,0,4,4);
        Tool.setValue(dataBlock,logicalDriveName.length(),8,4);
        Tool.setValue(dataBlock,logicalDriveName.getBytes(),12,logicalDriveName.length());
        // Command version 2 is used on 348 firmware and 1 otherwise. LDs are addressed by logical
        // drive ID, volumes by getId.
        agent.ndPassThrough(cmd.setLogicalDrive(0, this.support348FW? 2: 1, isLd ? ((LogicalDrive)ld_lv).getLogicalDriveID(): ((LogicalVolume)ld_lv).getId(),dataBlock),outputData,deviceID);
        this.chkStatus(outputData);
    }


    public synchronized void setLogicalDriveWritePolicy(Object ld_lv, int writePolicy) throws AgentException,EIException {
        boolean isLd=false;
        if(ld_lv instanceof LogicalDrive){
			isLd = true;
        }
        byte[] dataBlock=new byte[4*3];
        byte[] outputData = new byte[8];
        // Before 348 firmware the policy goes into the third word shifted left by 5, so policy 2
        // becomes 0x40, with 0x8020 in the second word. From 348 on, the words are 0x0B, 3 and the
        // policy unshifted.
        if(!this.support348FW){
			Tool.setValue(dataBlock,4,0,4);
			Tool.setValue(dataBlock,0x8020,4,4);
			Tool.setValue(dataBlock,writePolicy<<5,8,4);
		}else{
			Tool.setValue(dataBlock,0x0B,0,4);
			Tool.setValue(dataBlock,3,4,4);
			Tool.setValue(dataBlock,writePolicy,8,4);
		}		
        agent.ndPassThrough(cmd.setLogicalDrive(0, this.support348FW? 2: 1, isLd ? ((LogicalDrive)ld_lv).getLogicalDriveID(): ((LogicalVolume)ld_lv).getId(),dataBlock),outputData,deviceID);
        this.chkStatus(outputData);
    }

    /**
     * No status check is made here. The caller gets the 2-byte status at offset 4, and the LD
     * leaves the deleted list whatever that status is.
     */
    public synchronized int undeleteLogicalDrive(LogicalDrive ld) throws AgentException,EIException {
        byte[] dataBlock=new byte[4*3];
        byte[] outputData = new byte[8];
        Tool.setValue(dataBlock,0x11,0,4);
        Tool.setValue(dataBlock,0x4,4,4);    // undelete
        Tool.setValue(dataBlock,0x0,8,4);
        agent.ndPassThrough(cmd.setLogicalDrive(0, this.support348FW? 2: 1, ld.getId(),dataBlock),outputData,deviceID);
        this.dataManager.getEIObjects(15).remove(ld);
        return Tool.getInt(outputData,4,2);
    }

    /**
     * Returns the 2-byte status at offset 4 without throwing. Callers must check it.
     */
    public synchronized int setLogicalDriveOffline(int id) throws AgentException,EIException {
        byte[] dataBlock=new byte[4*3];
        byte[] outputData = new byte[8];
        Tool.setValue(dataBlock,0x11,0,4);
        Tool.setValue(dataBlock,0x2,4,4);
        Tool.setValue(dataBlock,0x2,8,4);
        agent.ndPassThrough(cmd.setLogicalDrive(0, this.support348FW? 2: 1, id,dataBlock),outputData,deviceID);
        return Tool.getInt(outputData,4,2);
    }

    /**
     * Uses the same 0x11 operation as offline, with second word 3 and third word 0. The status is
     * returned, not checked.
     */
    public synchronized int setLogicalDriveOnline(int id) throws AgentException,EIException {
        byte[] dataBlock=new byte[4*3];
        byte[] outputData = new byte[8];
        Tool.setValue(dataBlock,0x11,0,4);
        Tool.setValue(dataBlock,0x3,4,4);
        Tool.setValue(dataBlock,0x0,8,4);
        agent.ndPassThrough(cmd.setLogicalDrive(0, this.support348FW? 2: 1, id,dataBlock),outputData,deviceID);
        return Tool.getInt(outputData,4,2);
    }


    /**
     * Uses the same 0x11 operation and second word 3 as online, but with 3 in the third word. The
     * status is returned, not checked.
     */
    public synchronized int clearLogicalDriveState(int id) throws AgentException,EIException {
        byte[] dataBlock=new byte[4*3];
        byte[] outputData = new byte[8];
        Tool.setValue(dataBlock,0x11,0,4);
        Tool.setValue(dataBlock,0x3,4,4);
        Tool.setValue(dataBlock,0x3,8,4);
        agent.ndPassThrough(cmd.setLogicalDrive(0, this.support348FW? 2: 1, id,dataBlock),outputData,deviceID);
        return Tool.getInt(outputData,4,2);
    }

    /*
     * Logical Drive Delete
     * @param LD LogicalDrive object
     */
    @SuppressWarnings("unchecked")

    public synchronized void deleteLogicalDrive(LogicalDrive LD) throws AgentException,EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.deleteLogicalDrive(LD.getLogicalDriveID()),outputData,deviceID);
        // The cached LD is removed only after the device reports success.
        this.chkStatus(outputData);
        Iterator ite = this.dataManager.getEIObjects( 12 ).iterator();
        LogicalDrive tmpRealLD;
        while ( ite.hasNext() ) {
            tmpRealLD = ( LogicalDrive ) ite.next();
            // Matching is by id rather than identity, and only the first match is removed.
            if ( tmpRealLD.getId() == LD.getId() ) {
                ite.remove();
                break;
            }
        }
    }

    /*
     * Logical Drive Abort
     * @param LD LogicalDrive object
     */

    public synchronized void abortLogicalDrive(LogicalDrive LD) throws AgentException,EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.abortLogicalDrive(LD.getLogicalDriveID()), outputData, deviceID);
        this.chkStatus(outputData);
        // Removal uses the list's own remove(Object), so only an entry equal to LD is dropped.
        this.dataManager.getEIObjects(12).remove(LD);
    }

}
