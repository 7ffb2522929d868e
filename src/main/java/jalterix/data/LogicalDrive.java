/*
 * Abstract base for one logical drive (a RAID array) whose fields come from a byte buffer read
 * through EIObject and a Device. At construction it asks the device to load the drive's partition
 * table. Member disks are found in two ways: by a direct device query, or by filtering the data
 * manager's disk objects on this drive's logical drive ID. Sizes are taken from the drive itself
 * or, when that is zero, derived from per-disk used size and the RAID level. Most partition
 * queries walk partitionData directly, so they need it loaded first; only the constructor and
 * getPartitionList load it.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import tool.Tool;

abstract public class LogicalDrive extends EIObject
{
   public LogicalDrive(byte[] buf,int ptr,String tag,Device d)
   {
      // super must run first so the buffer fields exist before getLogicalDriveID is read for the
      // partition lookup. Any failure is printed and swallowed, so construction always finishes,
      // possibly with partitionData still null.
      super(buf,ptr,tag,d);
      try{
      	d.updatePartitionData(this,this.getLogicalDriveID());
      }catch(Exception e)
      {e.printStackTrace();}
   }
   abstract public void printAll();
   public HashMap drvList=new HashMap();
   abstract public int getLogicalDriveID();
   /**
    * Asks the device for the member rows of this drive; each row is read as [channel, SCSI ID,
    * LUN, status]. A known Disk object is reused, otherwise a placeholder Disk is built from a
    * zeroed 44-byte buffer and given just those four values. On failure, whatever was collected so
    * far is returned, possibly an empty list.
    */
   public ArrayList getMemberDisk()
   {
      ArrayList retDisks=new ArrayList();
      try{
         int[][] dd=(int [][])device.getSCSIDriveDeviceList
                        (0xff,0,getLogicalDriveID());         
         for(int i=0;i<dd.length;i++)
         {
            Disk disk=device.getDiskObject(dd[i][0],dd[i][1]);
            if(disk==null)
            {
               disk=new Disk(new byte[44],device);
               disk.setValueOnSource("LogicalChannelNumber",dd[i][0]);
               disk.setValueOnSource("SCSIID",dd[i][1]);
               disk.setValueOnSource("SCSILUN",dd[i][2]);
               disk.setValueOnSource("DriveStatus",dd[i][3]);
            }
            retDisks.add(disk);
         }
      }catch(Exception e)
      { Tool.printDebugMsg("LogicalDrive getMemberDisk query fail");
        e.printStackTrace();
      }
      return retDisks;         
   }
   /**
    * Returns the first disk in getDiskList with both the given channel and SCSI ID, or null if
    * none matches.
    */
   public Disk getDiskMember(int logNo,int scsiId)
   {
      Disk ret=null;
      ArrayList memList=getDiskList();
      for(Iterator i=memList.iterator();i.hasNext();)
      {
         Disk diskMem=(Disk)i.next();
         if(diskMem.getLogicalChannelNumber()==logNo
            	&& diskMem.getScsiID()==scsiId)
         {
            ret=diskMem;
            break;
         }
      }
      return ret;
   }
   public ArrayList getDiskList()
   {
      // Builds a new list on each call by scanning all disk objects, so callers that call it
      // inside loops rescan every time.
      ArrayList retDisks=new ArrayList();
      // 11: disk objects
      ArrayList disks=device.dataManager.getEIObjects(11);  
      for(int i=0;i<disks.size();i++)
      {
      	Disk disk=(Disk)disks.get(i);
      	if(disk.getLogicalDriveID()==getLogicalDriveID())
           retDisks.add(disk);
      }
      return retDisks;
   }
   public ArrayList getDiskListNoSpare()
   {
      ArrayList retDisks=new ArrayList();
      ArrayList disks=device.dataManager.getEIObjects(11);     
		Iterator i=disks.iterator();
		while(i.hasNext())
		{ 
			Disk disk=(Disk)i.next();
         // Like getDiskList, but members whose drive status is 3 are left out.
         if(disk.getLogicalDriveID()==getLogicalDriveID()
                        && disk.getDriveStatus()!=3)
            retDisks.add(disk);
      }
      return retDisks; 
   }
   public ArrayList getFreeDiskList()
   {
      ArrayList retDisks=new ArrayList();
      ArrayList disks=device.dataManager.getEIObjects(11);
		Iterator i=disks.iterator();
		while(i.hasNext())
		{ 
			Disk disk = (Disk)i.next();
         // Free disks are those with logical drive ID 0 and drive status 0; the result does not
         // depend on this drive.
         if(disk.getLogicalDriveID()==0
                && disk.getDriveStatus()==0)
            retDisks.add(disk);
      }
      return retDisks; 
   }
   public int getPartitionCount(){
   	// Requires partitionName to have been set; it is never assigned in this class.
   	return partitionName.length;
   }
   public ArrayList getPartitionList() {
   	ArrayList tmp=new ArrayList();
   	// A null partitionData triggers one reload keyed by getId(), whereas the constructor keys it
   	// by getLogicalDriveID(); if the reload leaves it unset an empty list is returned.
   	if(partitionData==null)
   	{ try{
   		device.updatePartitionData(this,this.getId());
   	 }catch(Exception e) 
   	 { Tool.printDebugMsg("LogicalDrive getPartitionList update fail"); 
   	   e.printStackTrace(); 
   	  }
   	  if(partitionData==null)
   	     return tmp;
   	}
	// Each row becomes a Vector of three Longs in the same column order as partitionData, whose
	// third column is the partition tag.
	for(int i=0;i<partitionData.length;i++){ 
		Vector vect=new Vector();
    	vect.add(new Long(partitionData[i][0]));
    	vect.add(new Long(partitionData[i][1]));
    	vect.add(new Long(partitionData[i][2]));
    	tmp.add(vect); 		
	}
   	return tmp;
   }
   public long[][] partitionData;
   public String[] partitionName;
   abstract public long getLogicalDriveSize();
   
   
   
   
   /**
    * The drive's own size wins when it is non-zero; only a zero size falls back to the per-disk
    * calculation.
    */
   public long getSize()
	{
		long rc=0;
		rc=(getLogicalDriveSize()==0 
             ? calcLdSizefromDriveUsedSize(getRaidLevel(), getUsedSize())
		    : getLogicalDriveSize());
		return rc;
	}
	/**
	 * Multiplies usedSize by the number of data disks for the RAID level. getDiskList counts
	 * spares too, so the spare count is subtracted. For example, with 6 listed disks, 1 spare and
	 * usedSize 100, RAID5 gives (6-(1+1))*100 = 400. RAID1 with 5 disks and 1 spare gives
	 * ((5-1)/2)*100 = 200, with integer division. NON_RAID ignores usedSize and sums the member
	 * disk sizes. SINGLE_DRIVE, RAID4 and any other level give 0.
	 */
	private long calcLdSizefromDriveUsedSize(int RaidLv, long usedSize){
	   long size=0;
	   switch(RaidLv){
   	case RAID0: 
	   			size = usedSize * getDiskList().size();
				break;
			   case NON_RAID:
	   			for(int i=0;i<getDiskList().size();i++)
	   			{
		   			Disk disk=(Disk)getDiskList().get(i);
	   				size+=disk.getDiskSize();
	   			}
				break;
			   case RAID1: size=usedSize * ((getDiskList().size() 
                                       - getSpareDriveCount()) / 2);
				break;
			   case RAID3:
			   case RAID5: size=(getDiskList().size() 
                              - (1+ getSpareDriveCount())) * usedSize;
	  			break;
			   case RAIDN: size=(getDiskList().size() 
                              - (2+ getSpareDriveCount())) * usedSize;
				break;
			   default:
				break;
		}
		return size;
	}
	/***************************************************/
	/* logical drive used size per member disk         */
	/***************************************************/
	public long getUsedSize()
	{
		long curSize = 0;
		// A zero or negative online count skips the switch and returns 0.
		int onlineDisk = getIntValue("On-LineSCSIDriveCount");
		if(onlineDisk>0){
			switch(getRaidLevel()) {
				case RAID0: 
					curSize= onlineDisk!=0? getLogicalDriveSize()/onlineDisk:0;
					break;
				case RAID3: 
				case RAID5: 
					// RAID3 and RAID5 divide by one fewer than the online count. For example, a
					// size of 300 with 4 online disks gives 300/3 = 100 per disk.
					curSize=(onlineDisk-1)!=0? 
                            	((getLogicalDriveSize()/(onlineDisk-1))):0;
					break;
				case RAID1: 
					// RAID1 doubles the size before dividing, so a size of 100 on 2 online disks
					// gives 100 per disk.
					curSize=onlineDisk!=0? (getLogicalDriveSize()*2L)/
                                                        onlineDisk:0;
					break;
				case RAIDN: 
					curSize=(onlineDisk-2)!=0? (getLogicalDriveSize()/
                            		(onlineDisk-2)):0;
					break;
				default:
					break;
			}
		}
		return curSize;
	}
	public int getRaidLevel(int migration){
	   // Any value other than AFTER_MIGRATION reads the before-migration field. That field is
	   // masked to its low four bits, giving 0..15, which covers RAID_UNKNOW.
	   if(migration == AFTER_MIGRATION){
			return getRaidLevel();
		}
		int lv = 0;
		lv = getIntValue("LogicalDriveRAIDLevelBeforeMigration")&0xf ;
		return lv;
	}
	public int getTolMemberDriveCount(int migration){
		// Here the test is the other way round from getRaidLevel(int): only BEFORE_MIGRATION
		// selects the before field, and every other value reads the after-migration field. The
		// same holds for the next two accessors.
		return migration==BEFORE_MIGRATION?
               getIntValue("TotalMemberDriveCountBeforeMigration"):
					getIntValue("TotalMemberDriveCountAfterMigration");
	}
	public int getRAIDLvVariation(int migration){
		return migration==BEFORE_MIGRATION? 
               getIntValue("RAIDLevelVariationBeforeMigration"):
					getIntValue("RAIDLevelVariationAfterMigration");
	}
	public int getRAIDNLevel(int migration){
		return migration==BEFORE_MIGRATION?
               getIntValue("RAIDNLevelBeforeMigration"):
					getIntValue("RAIDNLevelAfterMigration");
	}
	abstract public int getLogicalDriveMode();
	abstract public int getStatus();
	abstract public int getFullStatus();
	abstract public int getWritePolicy();
	abstract public void setWritePolicy(int writePolicy)
	throws AgentException,EIException;
	abstract public int getAssignController();
	abstract public void setAssignController(int assignCntlr)
	throws AgentException,EIException;
	abstract public int shutdownLogicalDrive()
	throws AgentException,EIException;
	abstract public int restartMe()
	throws AgentException,EIException;
	abstract public void clearState()
	throws AgentException,EIException;
	abstract public long getExpandableSize();
	abstract public void setLogicalDriveExpand(long newSize,boolean addDisk)
	throws AgentException,EIException;
	abstract public void setLogicalDriveExpandAbort()
	throws AgentException,EIException;
	abstract public void setLogicalDriveRebuildAbort()
	throws AgentException,EIException;
	abstract public void setRebuildAddConti() 
	throws AgentException, EIException;
	abstract public long getState();
   abstract public int getStateConditions();
	abstract public boolean isInitOnline();
	abstract public boolean isInitOffline();
	abstract public boolean isMigrateDrive();
	abstract public boolean isGood();
	abstract public boolean isOffLine();
	abstract public boolean isDeleted();
	abstract public boolean isFatalFail();
	abstract public boolean isSpareDrive();
	abstract public boolean isParity();
	abstract public boolean isExpand();
	abstract public boolean isExpandOnline();
	abstract public boolean isExpandOffline();
	abstract public boolean isDrvDegraded();
	abstract public boolean isDrvMissing();	
	abstract public boolean isIncomplete();	
	abstract public boolean isAddDrive();	
abstract public boolean isRebuild();
public boolean isMediaScan(){
	// True as soon as any member disk has bit 0 of its drive state set.
	for(int i=0;i<getDiskList().size();i++)
   	{
		Disk drv=(Disk)getDiskList().get(i);
     	if((drv.getDriveState()&1) == 1)
    		return (true);
   	}
	return(false);
}
public boolean isInit(){
	return isInitOnline() || isInitOffline();
}
abstract public boolean isAddingDrive();
abstract public boolean isAddDrivePause();
abstract public boolean isMigrateDrivePause();
abstract public boolean isPseudoFatal();
public abstract boolean isShutdown();
public boolean canMap()
{
   boolean rc=false;
   // A shut-down drive is never mappable, whatever other state flags it has.
   if(isShutdown())   
   {  return rc;}
   // Otherwise any one of these states allows mapping; all other states give false.
   if(isDrvDegraded()||isGood()||isInitOnline()||isDrvMissing()
	|| isAddDrive() || isMigrateDrive() ||isParity())
   {  rc=true;}
   return rc;
 }
	abstract public void AddDisks(ArrayList disks) 
	throws AgentException,EIException;
	public void MigrateLD(int StripIdx,int RaidLv,int Vlu,int RaidNLv
			,long drvSize,ArrayList disks) throws AgentException,EIException {
		// An empty disk list returns without contacting the device.
		if(disks.size()<=0)	{	return;}
		device.setLogicalDriveMigrate(this,StripIdx,RaidLv,
				Vlu,RaidNLv,drvSize,disks);
	}
	abstract public boolean canDoOp(String op);
	abstract public boolean canAbortOp(String op);
	public void MigrateLDConti() throws AgentException,EIException {
		device.setLogicalDriveMigrateConti(this);
	}
	abstract public void AddSpareDisks(ArrayList disks) 
	throws AgentException,EIException;
	abstract public void setRegenerateParity(int opt)
	throws AgentException,EIException;
	abstract public void setLogicalDriveRebuild()
	throws AgentException,EIException ;
	abstract public void abortRegenerateParity()
	throws AgentException,EIException ;
	abstract public int getMaxLogicalDriveName();
	abstract public int getLogicalVolumeID();
	abstract public int getOnlineDriveCount();
	abstract public int getFailedDriveCount();
	public abstract int getSpareDriveCount();
	abstract public int getLogicalDriveStatus();
	abstract public int getLogicalDriveState();
	abstract public int getIndex();
	abstract public int[] getMapCfg();
	public abstract void setPartition(ArrayList list)
	throws AgentException,EIException;
	/* change Partition */
	
	abstract public int getId();	
	public abstract String getIdString();
	public abstract int getRaidLevel();
	
	abstract public String getLogicalDriveName();
	abstract public void setLogicalDriveName(String name) 
	throws AgentException,EIException;
	
	abstract public int getStripeIndex();
	public int getStripeSize(){
		// Stripe size is 2 raised to (index - 10). For example, index 16 gives 64 and index 12
		// gives 4. An index below 10 gives a fraction, which the cast turns into 0.
		return (int)java.lang.Math.pow(2,(double)(getStripeIndex()-10));}
		
	abstract public long getBlockSize();
	abstract public long getNumberOfBlock();
	abstract public long getSizeToBeSize();
	
	public int getStripeIndex(int migration){
		// Only AFTER_MIGRATION returns the current stripe index; any other value reads the
		// before-migration field.
		return migration==AFTER_MIGRATION?
               getStripeIndex():
                  getIntValue("StripeBlockSizeIndexBeforeMigration");
	}
	
	
	// partition index <-> partition tag (third column of partitionData)
	public int partIdx2partTag(int partIdx) {
		// partIdx must be a valid row of partitionData, or Java throws
		// ArrayIndexOutOfBoundsException.
		return (int) partitionData[partIdx][2]; }
	public int partTag2partIdx(int partTag) {
		// Linear search that returns the first row whose tag matches, or -1 when no row has that
		// tag.
		for(int i=0;i<partitionData.length;i++){
			if((int)partitionData[i][2]==partTag){
				return i; 			}
		}
		return -1;
	}
	
	
//test if this logical drive is mapped
public boolean isMapped()
{
   // True if any partition index is mapped. The loop passes row indexes, not partition tags.
   for(int i=0;i<partitionData.length;i++)
   {
      if(isMapped(i))
         return true;
   }
   return false;
}
public boolean isMapped(int partitionIdx)
{
   boolean mapped=false;
  	// Host LUN map entries are checked first. The LUN filter list is searched only when no map
  	// entry matched, so either kind of entry is enough. Entries are matched on getId(), not
  	// getLogicalDriveID(), and on the partition number equal to the index.
  	ArrayList maps=device.dataManager.getEIObjects(device.dataManager.HOST_LUN_MAP);
   Iterator i=maps.iterator();
   while(i.hasNext())
   {
      lunObject lun=(lunObject)i.next();
      if(lun.getLogicalVolumeId()==this.getId() 
			&& lun.getPartitionNo()==partitionIdx )
      {
         mapped=true;
         break;
      }
   }
   if(!mapped)
   {
		ArrayList filter=device.dataManager.getEIObjects(device.dataManager.LUN_FILTER);
         Iterator i1=filter.iterator();
         while(i1.hasNext())
         {
            filterObject lun=(filterObject)i1.next();
            if(lun.getLogicalVolumeId()==this.getId() 
				&& lun.getPartitionNo()==partitionIdx )
            {
               mapped=true;
               break;
            }
         }
   }
   return mapped;
}

public boolean isPartitionSMS()
{
   // Same pattern as isMapped(): true when any partition index is reported by the device. The SAS
   // and BAS variants below work the same way.
   for(int i=0;i<partitionData.length;i++)
   {
      if(isPartitionSMS(i))
         return true;
   }
   return false;
}
public boolean isPartitionSMS(int partNo)
{
	// A partition counts as SMS when the device returns a non-null SMS object for this drive's ID
	// and that partition number.
	return device.getSMSObject(this.getId(),partNo)!=null;
}
public boolean isPartitionSAS()
{
   for(int i=0;i<partitionData.length;i++)
   {
      if(isPartitionSAS(i))
         return true;
   }
   return false;
}
public boolean isPartitionSAS(int partNo)
{
   return device.isSASPartition(this.getId(),partNo);
}

public boolean isPartitionBAS()
{
   for(int i=0;i<partitionData.length;i++)
   {
      if(isPartitionBAS(i))
         return true;
   }
   return false;
}

public boolean isPartitionBAS(int partNo)
{
	return device.isBASSourcePartition(this.getId(),partNo);
}

	/* =================== define Disk MODE ======================== */
	public static final int SINGLE_DRIVE 	=0;
	/**
	 * These RAID level codes are the case labels used by the size calculations above.
	 */
	public static final int NON_RAID 	=1;
	public static final int RAID0 		=2;
	public static final int RAID1  		=3;
	public static final int RAID3  		=4;
	public static final int RAID4 		=5;
	public static final int  RAID5 		=6;
	public static final int  RAIDN 		=7;
	public static final int  RAID_UNKNOW	=15;
	
	/**
	 * Write policy codes; 1 is not defined.
	 */
	public static final int WRITE_POLICY_DEFAULT	=0;
	public static final int WRITE_THROUGH	=2;
	public static final int WRITE_BACK		=3;

	public static final int ASSIGN_PRIMARY		=0;
	public static final int ASSIGN_SECONDARY	=1;
	
	/**
	 * Drive status codes.
	 */
	public static final int GOOD		=0;
	public static final int REBUILDING	=1;
	public static final int INITIALIZING=2;
	public static final int DEGRADED	=3;
	public static final int DEAD		=4;
	public static final int INVALID		=5;
	public static final int INCOMPLETE	=6;
	public static final int DRIVE_MISSING	=7;

	/**
	 * Progress flags; each value is a distinct power of two.
	 */
	public static final int IN_REBUILDING	=1;
	public static final int IN_EXPANDING	=2;

	public static final int IN_ADDING		=4;
	public static final int PAUSE_ADDING	=64;

	/**
	 * Selectors passed to the (int migration) accessors. Note which value each accessor tests for,
	 * because they differ.
	 */
	public static final int BEFORE_MIGRATION	=0;
	public static final int AFTER_MIGRATION		=1;
	/**
	 * Power-saving values are only stored and returned here and are not sent to the device by this
	 * class. Indexes start at 0 and identifiers at -1.
	 */
	public int powerSavingIdleTimeIndex = 0;
	public int powerSavingSleepTimeIndex = 0;
	public int powerSavingIdleIdentifier = -1;
	public int powerSavingSleepIdentifier = -1;
	
	public void setPowerSavingIdleTimeIndex(int idleTimeIndex){
		this.powerSavingIdleTimeIndex = idleTimeIndex;
	}
	public void setPowerSavingSleepTimeIndex(int sleepTimeIndex){
		this.powerSavingSleepTimeIndex = sleepTimeIndex;
	}
	public void setPowerSavingIdleIdentifier(int powerSavingIdleIdentifier){
		this.powerSavingIdleIdentifier = powerSavingIdleIdentifier;
	}
	public void setPowerSavingSleepIdentifier(int powerSavingSleepIdentifier){
		this.powerSavingSleepIdentifier = powerSavingSleepIdentifier;
	}
	public int getPowerSavingIdleTimeIndex(){
		return this.powerSavingIdleTimeIndex;
	}
	public int getPowerSavingSleepTimeIndex(){
		return this.powerSavingSleepTimeIndex;
	}
	public int getPowerSavingIdleIdentifier(){
		return this.powerSavingIdleIdentifier;
	}
	public int getPowerSavingSleepIdentifier(){
		return this.powerSavingSleepIdentifier;
	}
	
	/**
	 * Redeclared abstract so that every concrete logical drive must supply its own text form.
	 */
	abstract public String toString();
}
