package jalterix;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.HostSideValidValueList;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.ValidValueList;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import tool.Tool;

/**
 *<P>이 클래스는 logicalDrive, disk 등에 대한 API를 포함하고 있다.</P>
 *<P>디바이스에서 액츄얼 커맨드를 호출하는 API를 포함하고 있다.</P>
 */
public class Device  implements Cloneable {
	/**
	 * Every command method is synchronized, so pass-through calls on one Device run one at a time
	 * and each fills its own reply buffer.
	 */
	Agent agent;
	CreateEICmd cmd;
	public int deviceID;
	public DataManager dataManager = new DataManager();
		
	public boolean support347FW = false;	//selects the add spare command variant
	/**
	 * Chooses between the two CDB layouts and command variants in setLogicalDriveAssignController.
	 */
	public boolean support348FW = false;
	
	//--------------------------------------------------------------------------------------------------------------------
	// Logical Drive Create/Initialize Functions
	//--------------------------------------------------------------------------------------------------------------------
	
	public synchronized void shutdownLogicalDrive( int logicalDriveId)
		throws AgentException, EIException {
		// The CDB holds three 4-byte fields at offsets 0, 4 and 8, written by Tool.setValue.
		byte[] cdb = new byte[12];
		byte[] buf = new byte[8];


		Tool.setValue(cdb, 0x05, 0, 4);
		Tool.setValue(cdb, 0x80, 4, 4);
		Tool.setValue(cdb, 0x80, 8, 4);

		agent.ndPassThrough(cmd.shutdownLogicalDrive(logicalDriveId, cdb), buf, deviceID);
		// chkStatus reads the first bytes of the reply and throws on a failed command, so nothing
		// after it runs on failure.
		chkStatus(buf);
	}
	
	public synchronized void setDiskMediaScanAbort(
		int logicalDriveId)
		throws AgentException, EIException {
		byte[] buf = new byte[8];

		agent.ndPassThrough(cmd.deleteLogicalDrive(logicalDriveId), buf, deviceID);
		chkStatus(buf);
	}

	/**
	 * ld_lv : LogicalDrive or LogicalVolume
	 */
	public synchronized void setLogicalDriveAssignController(
		Object ld_lv,
		int assign)
		throws AgentException, EIException {
		
		// Any object that is not a LogicalDrive is cast to LogicalVolume, so any other type throws
		// ClassCastException.
		boolean isLd = false;
	    if (ld_lv instanceof LogicalDrive)
	    	isLd = true;
		byte[] cdb = new byte[12];
		byte[] buf = new byte[8];
		
		// Without 348 firmware, the assign flag goes into bit 7 of the third field, so assign 1
		// becomes 0x80. With 348 firmware, assign 0 sends 0x08 and any other value sends 0x0C.
		if (! (this.support348FW)) {
			Tool.setValue(cdb, 0x04, 0, 4);
			Tool.setValue(cdb, 0x80, 4, 4);
			Tool.setValue(cdb, (assign << 7), 8, 4);
		} else {
			Tool.setValue(cdb, 0x0B, 0, 4);
			
			Tool.setValue(cdb, 0x0C, 4, 4);
			Tool.setValue(cdb, (assign == 0 ? 0x08 : 0x0C), 8, 4);

		}

		// The second argument must match the CDB layout chosen above: 2 for the 348 form, 1
		// otherwise.
		agent.ndPassThrough(
			cmd.setLogicalDrive(
				0,
				(this.support348FW ? 2 : 1),
				isLd ? (((LogicalDrive) ld_lv).getLogicalDriveID()) : (((LogicalVolume) ld_lv).getId()),
				cdb),
			buf,
			deviceID);
		chkStatus(buf);
	}

	
	/**
	 * @param ld LogicalDrive
	 * @param expand Expand size, shifted left by 11 before sending
	 * @param online 
	 */
	public synchronized void setLogicalDriveExpand(LogicalDrive ld, long expand, boolean online)
		throws AgentException, EIException {
		int id = -1;
		long size = -1;
		byte[] buf = new byte[8];

		id = ld.getId();
		// The size is shifted left by 11 before it is sent; for example, expand 3 becomes 6144.
		size = expand<<11;
		agent.ndPassThrough(cmd.expandLogicalDrive(true, id, size, online), buf, deviceID);
		chkStatus(buf);
	}
	
	public synchronized void setLogicalDriveExpandAbort(Object ld_lv)
		throws AgentException, EIException {
		boolean isLd = false;
	    if (ld_lv instanceof LogicalDrive)
	    	isLd = true;
		
		byte[] buf = new byte[8];
		
		agent.ndPassThrough(cmd.LogicalDriveExpandAbort(isLd ? ((LogicalDrive) ld_lv).getLogicalDriveID():((LogicalVolume) ld_lv).getId()), 
							buf, 
							deviceID);
		chkStatus(buf);

	}

	public synchronized int getLogicalDriveExpandCompletedStatus( LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[32];

		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), buf, deviceID);
		int status = Tool.getInt(buf,4,2);
		// A status of 1 in bytes 4-5 returns -1 before chkStatus runs, so callers get -1 instead
		// of an exception.
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			// When bit 0 of byte 7 is set, an extra 8-byte block comes first and the
			// total/completed pair starts at offset 16.
			if( (Tool.getInt(buf,7,1)&0x01) >0){
				ofs += 8;
			}
			int total = Tool.getInt(buf, ofs, 4);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			
			return percentage;
		}
	}

	public synchronized void setLogicalDriveAddDisks(
		LogicalDrive ld,
		ArrayList disks)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		// The raw reply is printed before the status check, so it appears even when chkStatus
		// throws.
		agent.ndPassThrough(cmd.LogicalDriveAddDisks(ld.getLogicalDriveID(),disks), buf, deviceID);
		Tool.printHexBytes(buf,"setLogicalDriveAddDisks o");
		chkStatus(buf);

	}
	
	public synchronized void setLogicalVolumeMigrate(
		LogicalVolume lv,
		int variation,
		int raidNLevel,
		ArrayList LDs)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		// Stripe index, RAID level and size come from the current volume; variation and raidNLevel
		// describe the target.
		agent.ndPassThrough(cmd.LogicalVolumeMigrate(lv.getId(),lv.getStripeIndex(),lv.getLvRaidLev(),variation,raidNLevel,lv.getSize(),LDs), buf, deviceID);
		chkStatus(buf);

	}
	
	public synchronized void setLogicalDriveMigrateConti( LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRebuildMigrateConti(ld.getLogicalDriveID()), buf, deviceID);
		chkStatus(buf);

	}
	
	public synchronized void setLogicalDriveMigrate(LogicalDrive ld,
													int stripIdx, 
													int raidLev, 
													int variation, 
													int raidNLevel,
													long drvSize,
													ArrayList disks)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveMigrate(ld.getLogicalDriveID(),stripIdx,raidLev,variation,raidNLevel,drvSize,disks), buf, deviceID);
		chkStatus(buf);
	}
	
	public synchronized int getLogicalDriveAddDisksCompletedStatus( LogicalDrive ld)
		throws AgentException, EIException {
		
		byte[] buf = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), buf,deviceID);

		int status = Tool.getInt(buf,4,2);
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			if( (Tool.getInt(buf,7,1)&0x01) >0){
				ofs += 8; //bit[0] = 1
			}
			// Bits 0 and 1 of byte 7 each add 8 bytes, so with both set the counters start at
			// offset 24.
			if( (Tool.getInt(buf,7,1)&0x02) >0){
				ofs += 8; //bit[1] = 1
			}
			
			int total = Tool.getInt(buf, ofs, 4);
			// A zero total is treated as 1 so the division cannot fail; for example, completed 250
			// of total 1000 gives 25.
			total = (total==0 ? 1 :total);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			return percentage;
		}
	}

	public synchronized int getLogicalVolumeAddLDCompletedStatus( LogicalVolume lv)
		throws AgentException, EIException {
		byte[] buf = new byte[32];
		
		agent.ndPassThrough(cmd.completedLogicalDrive(lv.getId()), buf,deviceID);
		int status = Tool.getInt(buf,4,2);
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			if( (Tool.getInt(buf,7,1)&0x01) >0){
				ofs += 8; //bit[0] = 1
			}
			if( (Tool.getInt(buf,7,1)&0x02) >0){
				ofs += 8; //bit[1] = 1
			}
			
			int total = Tool.getInt(buf, ofs, 4);
			total = (total==0 ? 1 :total);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			return percentage;
		}
	}
	
	public synchronized int getLogicalDriveInitializationCompletedStatus( LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[32];

		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), buf, deviceID);
		int status = Tool.getInt(buf,4,2);
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			if( (Tool.getInt(buf,7,1)&0x01) >0){
				ofs += 8;
			}
			int total = Tool.getInt(buf, ofs, 4);
			total = (total==0 ? 1 :total);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			
			return percentage;
		}
	}
	
	public synchronized int getLogicalVolumeInitializationCompletedStatus( LogicalVolume lv)
		throws AgentException, EIException {
		byte[] buf = new byte[32];

		agent.ndPassThrough(cmd.completedLogicalDrive(lv.getId()), buf, deviceID);
		int status = Tool.getInt(buf,4,2);
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			if( (Tool.getInt(buf,7,1)&0x01) >0){
				ofs += 8;
			}
			int total = Tool.getInt(buf, ofs, 4);
			total = (total==0 ? 1 :total);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			
			return percentage;
		}
	}

	//===========================================================================
	//  Logical Drive Repair Functions
	//===========================================================================
	
	public synchronized void setLogicalDriveRegenerateParity( LogicalDrive ld,int flag)
		throws AgentException, EIException {
	    boolean isLd = false;
	    
	    byte[] buf = new byte[8];
		// The leading true marks a logical drive; the volume variant below passes false with the
		// volume ID.
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParity(true,ld.getLogicalDriveID(),flag), buf, deviceID);
		chkStatus(buf);

	}

	public synchronized void setLogicalVolumeRegenerateParity( LogicalVolume lv,int flag)
		throws AgentException, EIException {
	    boolean isLd = false;
	    
	    byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParity(false,lv.getId(),flag), buf, deviceID);
		chkStatus(buf);

	}
	
	public synchronized void setLogicalDriveRegenerateParityAbort( LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParityAbort(ld.getLogicalDriveID()), buf, deviceID);
		chkStatus(buf);

	}
	
	public synchronized void setLogicalVolumeRegenerateParityAbort( LogicalVolume lv)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParityAbort(lv.getId()), buf, deviceID);
		chkStatus(buf);

	}

	public synchronized void setLogicalDriveRebuild( Object ld_lv)
		throws AgentException, EIException {
	    boolean isLd = false;
	    if (ld_lv instanceof LogicalDrive)
	    	isLd = true;
	    
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRebuild(isLd ? ((LogicalDrive) ld_lv).getLogicalDriveID():((LogicalVolume) ld_lv).getId()), buf, deviceID);
		chkStatus(buf);

	}
	
	public synchronized void setLogicalDriveRebuildAbort( Object ld_lv)
		throws AgentException, EIException {
	    boolean isLd = false;
	    if (ld_lv instanceof LogicalDrive)
	    	isLd = true;
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParityAbort(isLd ? ((LogicalDrive) ld_lv).getLogicalDriveID():((LogicalVolume) ld_lv).getId()), buf, deviceID);
		chkStatus(buf);

	}

	public synchronized void setRebuildAddConti( Object ld_lv)
		throws AgentException, EIException {
	    boolean isLd = false;
	    if (ld_lv instanceof LogicalDrive)
	    	isLd = true;
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRebuildAddConti(isLd ? ((LogicalDrive) ld_lv).getLogicalDriveID():((LogicalVolume) ld_lv).getId()), buf, deviceID);
		chkStatus(buf);

	}
	
	public synchronized void setRebuildMigrationConti(LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRebuildAddConti(ld.getLogicalDriveID()), buf, deviceID);
		chkStatus(buf);

	}
	
	public synchronized int getLogicalDriveRegenerateParityCompletedStatus( LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[32];

		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), buf, deviceID);
		int status = Tool.getInt(buf,4,2);
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			// Rebuild and parity progress always reads the counters at offset 8; byte 7 is not
			// checked here.
			int total = Tool.getInt(buf, ofs, 4);
			total = (total==0 ? 1 :total);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			
			return percentage;
		}
	}
	
	public synchronized int getLogicalVolumeRegenerateParityCompletedStatus( LogicalVolume lv)
		throws AgentException, EIException {
		byte[] buf = new byte[32];

		agent.ndPassThrough(cmd.completedLogicalDrive(lv.getId()), buf, deviceID);
		int status = Tool.getInt(buf,4,2);
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			int total = Tool.getInt(buf, ofs, 4);
			total = (total==0 ? 1 :total);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			
			return percentage;
		}
	}
	
	public synchronized int getLogicalDriveRebuildingCompletedStatus( LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[32];

		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), buf, deviceID);
		int status = Tool.getInt(buf,4,2);
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			
			int total = Tool.getInt(buf, ofs, 4);
			total = (total==0 ? 1 :total);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			
			return percentage;
		}
	}
	
	//=====================================================
	//    HotSpare Disk Setting Functions
	//=====================================================
	public synchronized int getLogicalDriveAddSpareCompletedStatus( LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[32];
		
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), buf,deviceID);
		
		// This method has no status-1 shortcut, so every reply goes straight through chkStatus.
		chkStatus(buf);
		int ofs = 8;
		if( (Tool.getInt(buf,7,1)&0x01) >0){
			ofs += 8; //bit[0] = 1
		}
		if( (Tool.getInt(buf,7,1)&0x02) >0){
			ofs += 8; //bit[1] = 1
		}
		
		int total = Tool.getInt(buf, ofs, 4);
		total = (total==0 ? 1 :total);
		int completed = Tool.getInt(buf, ofs+4, 4);
		int percentage = (int) Math.floor(100.0F * ((float) completed / total));
		return percentage;
		
	}

	public synchronized void addSpareDisk( int modeFlag, int logicalDriveId, Disk disk)
		throws AgentException, EIException {
		byte[] buf = new byte[8];

		// support347FW selects which add-spare command layout is built. The LUN comes from the
		// disk's "SCSILUN" value.
		agent.ndPassThrough(
			cmd.AddSpareDisk(
				support347FW,
				logicalDriveId,
				disk.getLogicalChannelNumber(),
				disk.getScsiID(),
				disk.getIntValue("SCSILUN"),
				modeFlag),
			buf,
			deviceID);
		chkStatus(buf);
	}
	
	public synchronized void setDiskMediaScan(  Disk disk, int mode, int priority)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		agent.ndPassThrough(
			cmd.DiskMediaScan(
				mode,
				priority,
				disk.getLogicalChannelNumber(),
				disk.getScsiID(),
				disk.getIntValue("SCSILUN")
				),
			buf,
			deviceID);
		chkStatus(buf);
	}

	public synchronized void setDiskMediaScanAbort( Disk disk)
		throws AgentException, EIException {
		byte[] buf = new byte[8];

		agent.ndPassThrough(
			cmd.DiskMediaScanAbort(disk.getLogicalChannelNumber(), 
									disk.getScsiID(),
									disk.getIntValue("SCSILUN")),
									buf,
									deviceID);
		chkStatus(buf);
	}
	
	/**
	 * Direct Setting Channel,scsi,lun
	 * @return [0] : value read after the progress counters, [1] : completed percentage
	 */
	public synchronized  int[] getLogicalMediaScanCompletedStatus( int logicalChannelId, int scsiId, int scsiLun)
		throws AgentException, EIException {
		byte[] buf = new byte[32];
		agent.ndPassThrough(cmd.completedDiskMediaScan( logicalChannelId, scsiId, scsiLun), buf, deviceID);
		int status = Tool.getInt(buf, 4, 2);
		if (status == 1) {
			// Both slots are -1 when the reply status is 1.
			int[] ret = new int[2];
			ret[0] = -1;
			ret[1] = -1;
			return ret;
		} else {
			chkStatus(buf);
			int ofs = 8;
		// A value of 0x11 in byte 6 means an extra 8-byte block comes before the counters, so they
		// are read from offset 16 instead of 8.
		if (Tool.getInt(buf, 6, 1) == 0x11) {
				ofs += 8;
			}
			int[] ret = new int[2];
			int total = Tool.getInt(buf, ofs, 4);
			total = (total == 0 ? 1 : total);
			int completed = Tool.getInt(buf, ofs + 4, 4);
			// The value after the two progress counters is returned as ret[0], alongside the
			// percentage.
			ret[0] = Tool.getInt(buf, ofs + 8, 4);
			// This is integer arithmetic, so the result is truncated before Math.floor runs; for
			// example, completed 3 of total 8 gives 300 / 8 = 37.
			int percentage = (int) Math.floor(100 * completed / total);
			ret[1] = percentage;
			return ret;
	}
	}
	
	/**
	 * Direct Setting Channel,scsi,lun
	 */
	public synchronized  int getLogicalDriveCloneCompletedStatus( int logicalChannelId, int scsiId, int scsiLun)
		throws AgentException, EIException {
		byte[] buf = new byte[32];
		int ret = -1;
		agent.ndPassThrough(cmd.completedDiskMediaScan( logicalChannelId, scsiId, scsiLun), buf, deviceID);
		int status = Tool.getInt(buf, 4, 2);
		if(status == 1){
			return ret;
		}else {
			chkStatus(buf);
			int ofs = 8;

			int total = Tool.getInt(buf, ofs, 4);
			total = (total == 0 ? 1 : total);
			int completed = Tool.getInt(buf, ofs + 4, 4);

			// The clone progress reads the counters at offset 8 with no flag check.
			ret = (int) Math.floor(100 * completed / total);
			
			return ret;
		}

	}

	/**
	 * @return Disk List
	 * collect unused Disk
	 */
	public synchronized ArrayList getFreeDiskList() {
		ArrayList retDisks = new ArrayList();
		// Objects of type 11 are read here as Disk and are free when the logical drive ID is 0 and
		// the drive status is 0 or 2.
		ArrayList disks = dataManager.getEIObjects(11);
		for (int i = 0; i < disks.size(); i++) {
			Disk disk = (Disk) disks.get(i);
			if (disk.getLogicalDriveID() == 0
				&& (disk.getDriveStatus() == 0
					|| disk.getDriveStatus()==2)) {
				retDisks.add(disk);
			}
		}
		return (retDisks);
	}
	
	/**
	 * @return LogicalDrive List
	 * collect LogicalDrives whose second partition entry has an empty size
	 */
	public synchronized ArrayList getFreeLogicalDriveList() throws AgentException, EIException{
		ArrayList retLds = new ArrayList();
		ArrayList lds = dataManager.getEIObjects(12);
		int j = 0;
		for (int i = 0; i < lds.size(); i++) {
			LogicalDrive ld = (LogicalDrive) lds.get(i);
			// This runs one partition query per drive. get(1) expects at least two partition
			// entries, each a Vector whose element 1 is the size string.
			ArrayList partList = getPartitionAllList(ld.getLogicalDriveID());
			Vector part = (Vector) partList.get(1);
			String size = (String) part.elementAt(1);
			// Only drives whose second partition entry has an empty size string are returned.
			if(size.equals("")){
				// j always equals retLds.size(), so this appends in source order.
				retLds.add(j++, ld);
			}
		}
		return (retLds);
	}
	

	public ValidValueList[] getLogicalDriveStripeValueList() throws AgentException, EIException {
		ValidValueList[] rc = new ValidValueList[6];
		// The batch path sends all six requests at once, and reply i must line up with request i
		// for the chkStatus and parse below.
		if (isSupportBatchEICmd()){
			byte[][] EICmds = new byte[rc.length][];
			for (int i = 0; i< EICmds.length; i++){
				// Codes i+2 request the lists numbered 2 through 7.
				EICmds[i]=cmd.getLogicalDriveStripValueList(i+2);
			}
			byte[][] ResultEICmds = executeBatchEICmd(EICmds);
			for (int i = 0; i < 6; i++) { 
				chkStatus(ResultEICmds[i]);
				// The first 8 bytes of each reply are stripped before the list is built.
				ValidValueList value = new ValidValueList(Tool.shiftByte(ResultEICmds[i], 8), this);
				rc[i]=value;
			}
		}else{
			for (int i = 0; i < 6; i++) { 
				byte[] outputData = new byte[52];
				agent.ndPassThrough(cmd.getLogicalDriveStripValueList(i + 2), outputData, deviceID);
				chkStatus(outputData);
				ValidValueList value = new ValidValueList(Tool.shiftByte(outputData, 8), this);
				rc[i]=value;
			}
		}
		return rc;//6 = max
	}
	
	public void preLoadHostSideValueList() throws AgentException, EIException {
		if(isSupportBatchEICmd()){
		}
		for (int i = 0; i < HostSideValidValueListIndex.length; i++){
			int page = HostSideValidValueListIndex[i][0];
			int subpage = HostSideValidValueListIndex[i][1];
			int dataindex = HostSideValidValueListIndex[i][2];
			// Keys are built from decimal values, so {0x06,0x01,0x04} becomes "6_1_4". This must
			// stay in the same format as the key built in getHostSideValidValueList.
			String hashkey = page+"_"+subpage+"_"+dataindex;
			try {
				HostSideValidValueList value = getHostSideValidValueList(page, subpage, dataindex);
				HostSideValidValueListCache.put(hashkey,value);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	HashMap HostSideValidValueListCache = new HashMap();
	/**
	 * Get Page Number/SubPage Number/Index HostSide Valid List
	 * @param page
	 * @param subpage
	 * @param index
	 * @return
	 * @throws AgentException
	 * @throws EIException
	 */
	public HostSideValidValueList getHostSideValidValueList(int page,int subpage, int index) throws AgentException, EIException {
		String hashkey = page+"_"+subpage+"_"+index;
		// The presence check uses PageDataValidValueListCache, but the value comes from
		// HostSideValidValueListCache. A fresh result is not stored here; only
		// preLoadHostSideValueList fills the cache.
		if (PageDataValidValueListCache.get(hashkey)!= null){
			HostSideValidValueList rc = (HostSideValidValueList)HostSideValidValueListCache.get(hashkey);
			return rc;
		}
		// The reply buffer is 216 bytes, and the list data starts after a 16-byte header.
		byte[] outputData = new byte[216];
		agent.ndPassThrough(cmd.getPageValidValueList(page,subpage,index), outputData, deviceID);
		chkStatus(outputData);
		// data starts after a 16 byte header
		HostSideValidValueList rc = new HostSideValidValueList(Tool.shiftByte(outputData, 16), this);
		return rc;
	}
	// {page, subpage, index} entries loaded by preLoadHostSideValueList
	public static final int[][] HostSideValidValueListIndex = new int[][]{
			{0x06,0x01,0x04},
			{0x06,0x01,0x05},
			{0x06,0x01,0x07},
			{0x06,0x01,0x08},
		
	};  
		
	HashMap PageDataValidValueListCache = new HashMap();
}
