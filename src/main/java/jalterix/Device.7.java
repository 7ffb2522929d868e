package jalterix;

import jalterix.data.AvOptimizationDescriptor;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalDrive342;
import jalterix.data.LogicalDrive347;
import jalterix.data.PAGE00;
import jalterix.data.ValidValueList;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import tool.Tool;

public class Device implements Cloneable{
	public int deviceID;
    public DataManager dataManager = new DataManager();

    
    

    public static final int[][] PageDataValidValueListIndex = {
    {0x06,0x02,0x04},{0x06,0x02,0x05},{0x06,0x02,0x06},{0x06,0x02,0x07},{0x06,0x02,0x08}
    };

    Agent agent;
    CreateEICmd cmd;
    
    HashMap PageDataValidValueListCache = new HashMap();
    
    /**
     * Fills the valid-value cache for every entry in PageDataValidValueListIndex, in one batched
     * command when the device supports it and one query per entry otherwise. An entry that fails
     * is printed and skipped, so later lookups for it go to the device.
     */
    public void preLoadPageDataValueList() throws AgentException,EIException{
    	if (isSupportBatchEICmd()){
    		byte[][] EICmds = new byte[PageDataValidValueListIndex.length][];
    		for (int i=0;i<EICmds.length;i++){
    			int page = PageDataValidValueListIndex[i][0];
    			int subpage = PageDataValidValueListIndex[i][1];   			    		
    			int dataindex = PageDataValidValueListIndex[i][2];			
    			EICmds[i] = cmd.getPageValidValueList(page,subpage,dataindex);			
    		}
    		// Replies are matched to PageDataValidValueListIndex by position, so reply i must
    		// answer request i.
    		byte[][] ReturnEICmds = executeBatchEICmd(EICmds);    		
    		for (int i=0;i<ReturnEICmds.length;i++){	    		
    			int page = PageDataValidValueListIndex[i][0];
    			int subpage = PageDataValidValueListIndex[i][1];   			    		
    			int dataindex = PageDataValidValueListIndex[i][2];
    			
    			// This key format must match the one built in getPageDataValueList, or cached
    			// entries are never found. For example, page 0x06, subpage 0x02, index 0x04 gives
    			// "6_2_4".
    			String hashkey = page+"_"+subpage+"_"+dataindex;
    			    			
    			try{
	    			chkStatus(ReturnEICmds[i]);
	    			// The value list starts after the 16-byte reply header.
	    			ValidValueList value = new ValidValueList(Tool.shiftByte(ReturnEICmds[i],16),this);
	    			PageDataValidValueListCache.put(hashkey,value);
    			}
    			catch(Exception ee){
    				ee.printStackTrace();
    			}    				
    		}
    		
    	}
    	else{
	    	for (int i=0;i<PageDataValidValueListIndex.length;i++){
	    			int page = PageDataValidValueListIndex[i][0];
	    			int subpage = PageDataValidValueListIndex[i][1];   			    		
	    			int dataindex = PageDataValidValueListIndex[i][2];
	    			
	    			String hashkey = page+"_"+subpage+"_"+dataindex;    			    			
	    			try{
	    				ValidValueList value = getPageDataValueList(page,subpage,dataindex);
		    			PageDataValidValueListCache.put(hashkey,value);
	    			}
	    			catch(Exception e){
	    				e.printStackTrace();
	    			}	    
	    	}
    	}
    }
    
    public ValidValueList getPageDataValueList(int page, int subPage, int index) throws AgentException,EIException{
    	
    	String hashkey = page+"_"+subPage+"_"+index;
    	
    	// Only preLoadPageDataValueList fills the cache. A value fetched here on a miss is not
    	// stored, so each miss queries the device again.
    	if (PageDataValidValueListCache.get(hashkey)!=null){
			ValidValueList rc = (ValidValueList)PageDataValidValueListCache.get(hashkey);
			return rc;
    	}
    	else{
    	
	        byte outputData[] = new byte[104];
	        agent.ndPassThrough(cmd.getPageValidValueList(page,subPage,index), outputData, deviceID);
 	       	chkStatus(outputData);
 	       	ValidValueList rc = new ValidValueList(Tool.shiftByte(outputData, 16), this);
 	       	return rc;
    	}    	
    }

    public AvOptimizationDescriptor getAvOptDescriptor(int page, int subPage, int index) throws AgentException,EIException{
        byte outputData[] = new byte[136];
        agent.ndPassThrough(cmd.getPageValidValueList(page,subPage,index), outputData, deviceID);
        chkStatus(outputData);
        AvOptimizationDescriptor rc = new AvOptimizationDescriptor(Tool.shiftByte(outputData, 16), this);
        return rc;
    }
    /**
     * A null spec counts as zero length.
     */
    public ValidValueList getPageDataValueList(int page, int subPage,byte[] spec,int index,int bit) throws AgentException,EIException{
    	
    	int specLength = 0;
    	
    	if (spec!=null)
    		specLength=spec.length;
        // The reply echoes the spec bytes after the 16-byte header, so the buffer and the payload
        // offset both grow by spec.length.
        byte outputData[] = new byte[104+specLength];
        agent.ndPassThrough(cmd.getPageValidValueList(page,subPage,spec,index,bit), outputData, deviceID);
        chkStatus(outputData);
        ValidValueList rc = new ValidValueList(Tool.shiftByte(outputData, 16+specLength), this);
        return rc;
    }


    
    
    
    /**
     * Synchronized so that the create, the re-read and the append to the cached list (12) happen
     * without interleaving with other device changes.
     */
    public synchronized  LogicalDrive342 createAndGetLogicalDrive342(int raidLev, int stripeIdx, boolean mapLun, boolean mapSpare, boolean mapVolume, boolean initOnLine, int writePolicy, int assignCtlr, long drvSize, ArrayList disks,int spareCount,int reserve)  throws AgentException,EIException{
		byte outputData[] = new byte[12];
		// The data block is a 16-byte header followed by 4 bytes (channel, ID, LUN, 0) per member
		// disk.
		byte[] dataBlock =  new byte[16+4*disks.size()];
		
		Tool.setValue(dataBlock,0,0,4); // ReservedD1
		Tool.setValue(dataBlock,raidLev,4,1); // RAIDLevel
		Tool.setValue(dataBlock,(byte)stripeIdx,5,1); // StripeSize
		int flg=0;
		if (mapLun) flg|=0x01;
		int onlineDrvCount = disks.size();
		if (mapSpare) flg|=0x02;		
		if (mapVolume) flg|=0x04;
		if (initOnLine) flg|=0x10;
		// Flag bits are: 0 map LUN, 1 map spare, 2 map volume, 4 init online, 5 and up write
		// policy, 7 and up controller. writePolicy must fit in two bits or it overlaps assignCtlr.
		// For example, mapLun, initOnLine, writePolicy 1 and assignCtlr 1 give 0x01|0x10|0x20|0x80
		// = 0xB1.
		flg = flg | (writePolicy<<5) | (assignCtlr<<7);
		Tool.setValue(dataBlock,flg,6,2); // Flags		
		// Shifting left by 11 multiplies by 2048, so drvSize 1 gives 2048. The field is 4 bytes,
		// so drvSize must stay below 2^21.
		Tool.setValue(dataBlock,drvSize<<11,8,4); // UserLDriveSize		
		Tool.setValue(dataBlock,onlineDrvCount,12,1); // OnlineDrives
		Tool.setValue(dataBlock,spareCount,13,1); // SpareDrives
		Tool.setValue(dataBlock,0,14,1); // ReservedW2
		Tool.setValue(dataBlock,reserve,15,1); // Reserved
	
		int offset = 16;
		
		for (int i=0;i<disks.size();i++){
			Disk disk = (Disk)disks.get(i);			
			Tool.setValue(dataBlock,disk.getLogicalChannelNumber(),offset+i*4,1);  // CH
			Tool.setValue(dataBlock,disk.getScsiID(),offset+1+i*4,1);  // ID
			Tool.setValue(dataBlock,disk.getByteValue("SCSILUN"),offset+2+i*4,1);  // LUN
			Tool.setValue(dataBlock,0,offset+3+i*4,1);  // SCSI
		}
		
        agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock), outputData, deviceID);

		chkStatus(outputData);
		
		// The new logical drive ID is in reply bytes 8 to 11. It is used to read the drive back,
		// so the returned object holds the device's own view.
		long ldID = Tool.getLong(outputData, 8, 4);
		
        outputData = new byte[132];	        
        getLogicalDrive342(ldID, outputData);
		chkStatus(outputData);
		LogicalDrive342 logicaldrive = new LogicalDrive342(Tool.shiftByte(outputData, 8),this);
		// Appending keeps the cached logical drive list (12) in step without a full reload.
		ArrayList logicalDrives = dataManager.getEIObjects(12);
		logicalDrives.add(logicaldrive);
		return logicaldrive;
     }
    
    
    public synchronized  LogicalDrive347 createAndGetLogicalDrive347(int raidLev,int raidVariation,int raidNLev,int stripeIdx, boolean mapLun, boolean mapSpare, boolean mapVolume, boolean initOnLine, int writePolicy, int assignCtlr, long drvSize, ArrayList disks,int spareCount,int reserve, int index)  throws AgentException,EIException{
		byte outputData[] = new byte[12];
		// The header is 60 bytes, matching the first-array offset written at bytes 58 to 59.
		byte[] dataBlock =  new byte[60+4*disks.size()];
		
		Tool.setValue(dataBlock,0,0,1); // SubCommandID
		Tool.setValue(dataBlock,1,1,1); // creationType
		Tool.setValue(dataBlock,0,2,2); // ReservedD1
		Tool.setValue(dataBlock,0,4,4); // ReservedD2
		Tool.setValue(dataBlock,(byte)stripeIdx,8,1); // StripeSize32MB
		Tool.setValue(dataBlock,0,9,1); // reserved
		int     tolMemberDrvCount = disks.size();
		Tool.setValue(dataBlock,tolMemberDrvCount,10,2); // TotalmemberDrives
		Tool.setValue(dataBlock,raidLev,12,1); // RAIDLevel
		Tool.setValue(dataBlock,raidVariation,13,1); // RAIDVariation
		Tool.setValue(dataBlock,raidNLev,14,2); // RAIDnlevel
		// Same 2048 scaling as the 342 form, but in an 8-byte field.
		Tool.setValue(dataBlock,drvSize<<11,16,8); // UserLDriveSize		
		
		int flg=0;
		int addflg=0;
		int initLdflg=0; 		
		if (initOnLine) flg|=0x01;
		Tool.setValue(dataBlock,flg,24,2); // Flags
		if (mapLun) addflg|=0x01;
		if (mapSpare) addflg|=0x02;		
		if (mapVolume) addflg|=0x04;
		Tool.setValue(dataBlock,addflg,26,2); // AdditionalFlags		
		initLdflg =  initLdflg | writePolicy;
		// The write policy occupies the low bits. Controller 0 adds 0x08 and any other controller
		// adds 0x0C.
		initLdflg =  initLdflg | ((assignCtlr==0)?0x08:0x0C);
		Tool.setValue(dataBlock,initLdflg,28,4); // LDStatus/InitLD
		Tool.setValue(dataBlock,index,32,2); // LDIndex		
		Tool.setValue(dataBlock,0,34,2); // ReservedW1		
		Tool.setValue(dataBlock,spareCount,36,2); // SpareDrives		
		Tool.setValue(dataBlock,0,38,1); // AltdensityinprogressCount		
		Tool.setValue(dataBlock,reserve,39,1); // Reservedforfuturedefineddata		
		Tool.setValue(dataBlock,0,40,16); // ReservedD3	
		Tool.setValue(dataBlock,tolMemberDrvCount+spareCount,56,2); // TolArraySize	
		Tool.setValue(dataBlock,60,58,2); // OffsetOfFirstPdArrayStruc (60)
		
		int offset = 60;
		
		for (int i=0;i<disks.size();i++){
			Disk disk = (Disk)disks.get(i);			
			Tool.setValue(dataBlock,disk.getLogicalChannelNumber(),offset+i*4,1);  // CH
			Tool.setValue(dataBlock,disk.getScsiID(),offset+1+i*4,1);  // ID
			Tool.setValue(dataBlock,disk.getByteValue("SCSILUN"),offset+2+i*4,1);  // LUN
			Tool.setValue(dataBlock,0,offset+3+i*4,1);  // SCSI
		}
		

        agent.ndPassThrough(cmd.setNewLogicalDrive347(dataBlock), outputData, deviceID);

		
		chkStatus(outputData);
		long ldID = Tool.getLong(outputData, 8, 4);
        outputData = new byte[256];	        
        getLogicalDrive347(ldID, outputData);
		chkStatus(outputData);
		LogicalDrive347 logicaldrive = new LogicalDrive347(Tool.shiftByte(outputData, 8),this);        	 
		ArrayList logicalDrives = dataManager.getEIObjects(12);
		logicalDrives.add(logicaldrive);
		return logicaldrive;
     }
    
    public synchronized void setAssociateSingleDrive(int logicalDriveId, int writePolicy, int assignCtlr, Disk disk) throws AgentException,EIException{
		byte[] dataBlock =  new byte[20];
		byte outputData[] = new byte[12];

		Tool.setValue(dataBlock,logicalDriveId,0,4); // LDriveID

		Tool.setValue(dataBlock,0,4,1); // RaidL2
		Tool.setValue(dataBlock,0,5,1); // StripeSize		
		int flg=0;
		flg = flg | (writePolicy<<5) | (assignCtlr<<7);
		Tool.setValue(dataBlock,flg,6,2); // AccFlag						
		Tool.setValue(dataBlock,0,8,4); // LDSize
		// Operation type 1 associates the disk with an existing drive. It uses the same command as
		// drive creation, with a 20-byte block.
		dataBlock[12]=0x01; // operation type '01'
		dataBlock[13]=0x00; // usage flags
		dataBlock[14]=0x00; //  reserved
		dataBlock[15]=0x00; //  reserved
		dataBlock[16]=(byte)disk.getLogicalChannelNumber(); // channel
		dataBlock[17]=(byte)disk.getScsiID(); // tid
		dataBlock[18]=(byte)disk.getScsiLun(); // lun
		dataBlock[19]=0x00; // scsi
		
        agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock), outputData, deviceID);

		chkStatus(outputData);

    }
    public synchronized void setDisassociateSingleDrive(LogicalDrive LD) throws AgentException,EIException{
		byte[] dataBlock =  new byte[16];
		byte outputData[] = new byte[12];

		Tool.setValue(dataBlock,LD.getId(),0,4); // LDriveID

		Tool.setValue(dataBlock,0,4,1); // RaidL2
		Tool.setValue(dataBlock,0,5,1); // StripeSize		
		Tool.setValue(dataBlock,0,6,2); // AccFlag						
		Tool.setValue(dataBlock,0,8,4); // LDSize
		dataBlock[12]=0x00; // operation type '00' for unassociate
		dataBlock[13]=0x00; // usage flags
		dataBlock[14]=0x00; //  reserved
		dataBlock[15]=0x00; //  reserved
		
        agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock), outputData, deviceID);
		chkStatus(outputData);
    }
    
    public synchronized ArrayList getPartitionAllList(long logicalVolumeId) throws AgentException,EIException{
		ArrayList partitionList = new ArrayList();
		if (!supportPartitionName()) {
			PAGE00 page = (PAGE00)dataManager.getEIObject(1);
			int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
			// Reply layout is a 16-byte header, then 16 bytes per partition (two 8-byte values),
			// with the buffer sized from the page 1 maximum.
			byte outputData[] = new byte[24 + 16 * maxPartCount];
			agent.ndPassThrough(cmd.getPartitionAllData(logicalVolumeId), outputData, deviceID);
			chkStatus(outputData);
			int totalPartCount = Tool.getInt(outputData, 8, 1);
			Tool.getInt(outputData, 10, 1);
			int offset = 16;
			for (int i=0;i<totalPartCount;i++){
				Vector rowData = new Vector();
				// Shifting right by 11 undoes the 2048 scaling used on create, so 4194304 becomes
				// 2048.
				rowData.add(new Long((Tool.getLong(outputData, offset+i*16, 8)>>11)));
				rowData.add(new Long((Tool.getLong(outputData, offset+8+i*16, 8)>>11)));
				partitionList.add(rowData); 
			}
		}
		else {
			PAGE00 page = (PAGE00)dataManager.getEIObject(1);
			int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
			byte outputData[] = new byte[24 + 16 * maxPartCount];
			agent.ndPassThrough(cmd.getPartitionAllData(0x00,0x02,logicalVolumeId), outputData, deviceID);
			chkStatus(outputData);
			int totalPartCount = Tool.getInt(outputData, 8, 1);
			Tool.getInt(outputData, 10, 1);
			Tool.getInt(outputData, 16, 2);
			// In this form, partition entries start at the offset stored in bytes 18 to 19 rather
			// than at a fixed 16.
			int partDataOffset = Tool.getInt(outputData, 18, 2);
			for (int i=0;i<totalPartCount;i++){
				Vector rowData = new Vector();
				rowData.add(new Long((Tool.getLong(outputData, partDataOffset+i*16, 8)>>11)));
				rowData.add(new Long((Tool.getLong(outputData, partDataOffset+8+i*16, 8)>>11)));
				partitionList.add(rowData); 
			}
		}
		return partitionList;
	}
	
	public synchronized Vector getPartitionData(long logicalVolumeId, int partId) throws AgentException,EIException{
		PAGE00 page = (PAGE00)dataManager.getEIObject(1);
		int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
		byte outputData[] = new byte[16 + 16 * maxPartCount];
		int status = 0x0000;
		int PartCount = 1;
		// retry while the device reports status 1 (busy)
		do{
			agent.ndPassThrough(cmd.getPartitionData(0x00,0x02,logicalVolumeId, partId), outputData, deviceID);
			// A reply with zero partitions is treated like a failed status: it is printed and the
			// loop ends.
			PartCount = Tool.getInt(outputData, 8, 1);
			try {
				chkStatus(outputData);
				if (PartCount == 0)
				{
					throw new EIException(0x0041,"While getting Partition Data");
				}
			} catch (Exception e) {
				Tool.printDebugMsg("lvid=" + logicalVolumeId);
				Tool.printDebugMsg("partid=" + partId);
				e.printStackTrace();
				break;
			}
			// Bytes 4 to 5 hold the status. Only 0x0001 repeats the request, after one second. An
			// interrupted sleep still retries.
			status = Tool.getInt(outputData, 4, 2);
			if (status == 0x0001) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (status == 0x0001);
		Tool.getInt(outputData, 10, 1);
		Tool.getInt(outputData, 16, 2);
		int partDataOffset = Tool.getInt(outputData, 18, 2);
		int partNameLen = Tool.getInt(outputData, 20, 2);
		int partNameOffset = Tool.getInt(outputData, 22, 2);
		Vector rowData = new Vector();
		rowData.add(new Long((Tool.getLong(outputData, partDataOffset+0, 8)>>11)));
		rowData.add(new Long((Tool.getLong(outputData, partDataOffset+8, 8)>>11)));
		// Name bytes are decoded with the platform default charset.
		rowData.add(new String(Tool.getByte(outputData, partNameOffset, partNameLen))); 
		return rowData;
	}
}
