package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.IscsiIQN;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalDrive342;
import jalterix.data.LogicalDrive347;
import jalterix.data.LogicalVolume;
import jalterix.data.LogicalVolume347;
import jalterix.data.LogicalVolume349;
import jalterix.data.PAGE21;
import jalterix.data.PeripheralDevice;
import jalterix.data.RemoteMediaExtent;
import jalterix.data.wwnObject;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import tool.Tool;

/**
 * Holds the controller's data model. Every public refresh is synchronized on this instance, so
 * only one runs at a time.
 */
public class Device implements Cloneable{

    public int[] rotate_angel = new int[3];
    
    /**
     * Each value is a List of SAFTEDevice.
     */
    public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap(new HashMap());
    
    public DataManager dataManager = new DataManager();
    
    /**
     * These firmware flags select the command and reply format used by the refresh methods.
     */
    public boolean support347FW = false;
    public boolean support348FW = false;
    public boolean support349FW = false;
    public boolean support371FW = false;
    //refresh JBOD, enclosure and Disk data
    public synchronized void initAllDisks() throws AgentException, EIException
    {
        setJBODAndEnclosure();
        ArrayList JBODs = dataManager.getEIObjects(DataManager.JBOD);
	// One entry per JBOD plus one. JBODs must already be stored by setJBODAndEnclosure.
	rotate_angel = new int[JBODs.size()+1];
        setUpViewByModelName();
        ArrayList disks = new ArrayList();
        int[][] list;
        byte[] data;
        long totalcost = 0;
        // map logical channel to its alternate logical channel
        HashMap altChlMap = new HashMap();
        ArrayList channels = dataManager.getEIObjects(10);
        if(channels != null)
        {
            for(int i=0; i<channels.size(); i++)
            {
                Channel chl = (Channel)channels.get(i);
                // A negative alternate number means the channel has no alternate and is left out
                // of the map.
                if(chl.getAltLogicalChannelNumber() >= 0)
                    altChlMap.put(new Integer(chl.getLogicalChannelNumber()), 
                                new Integer(chl.getAltLogicalChannelNumber()));
            }
        }
        {
            list = getSCSIDriveDeviceList(255, 0xFF, 0);
            if(isSupportBatchEICmd())
            {
                byte[][] batchEIResult = getSCSIDriveDevice_batch(list);
                for(int i=0; i<batchEIResult.length; i++)
                {
                    EIObject disk = new Disk(Tool.shiftByte(batchEIResult[i],8), this);
                    Iterator altCh = altChlMap.keySet().iterator();
                    while(altCh.hasNext())
                    {
                        Integer altLogiCh = (Integer)altCh.next();
                        if(((Disk)disk).getLogicalChannelNumber() == altLogiCh.intValue())
                        {
                            // Reached only when altChlMap is non-empty, which requires channels to
                            // be non-null, so channels.size() is safe here.
                            for(int j=0; j<channels.size(); j++)
                            {
                                Channel chl = (Channel)channels.get(j);
                                // The disk gets the physical number of its channel's alternate,
                                // but only when that alternate is in DRIVE mode. If several
                                // channels match, the last one wins.
                                if(chl.getLogicalChannelNumber() == ((Integer)altChlMap.get(altLogiCh)).intValue()
                                   && chl.getChannelMode()==Channel.DRIVE)
                                {
                                    ((Disk)disk).setAltPhyChannelNum(chl.getPhysicalChannelNumber());
                                }
                            }
                        }
                    }
                    disks.add(disk);
                }
            }
            else
            {
            	data = new byte[152];
            	for(int i=0; i<list.length; i++)
            	{
                    // A drive whose query fails is skipped, and the scan goes on with the rest.
                    try
                    {
                    	long time1 = System.currentTimeMillis();
                        getSCSIDriveDevice(list[i][0], list[i][1], list[i][2], data);
                        long time2 = System.currentTimeMillis();
                        totalcost += (time2 - time1);
                    }
                    catch(EIException eie)
                    {
                          continue;
                    }
                    EIObject disk = new Disk(Tool.shiftByte(data, 8), this);
                    Iterator altCh = altChlMap.keySet().iterator();
                    while(altCh.hasNext())
                    {
                        Integer altLogiCh = (Integer)altCh.next();
                        if(((Disk)disk).getLogicalChannelNumber() == altLogiCh.intValue())
                        {
                            for(int j=0; j<channels.size(); j++)
                            {
                                Channel chl = (Channel)channels.get(j);
                                if(chl.getLogicalChannelNumber() == ((Integer)altChlMap.get(altLogiCh)).intValue()
                                   && chl.getChannelMode()==Channel.DRIVE)
                                {
                                    ((Disk)disk).setAltPhyChannelNum(chl.getPhysicalChannelNumber());
                                }
                            }
                        }
                    }
                    disks.add(disk);
            	}
            }
        }
        // Index 11 is the disk index that refreshEIObjectData also uses for Disk.
        dataManager.addData(11, disks);

        // Runs only after the disk list is stored under index 11.
        setUpSlotOfEnclosure();
    }
/**
 * refresh remote LD members for fw3.71
 */
public synchronized void initRemoteMediaExtents() throws AgentException, EIException
    {
        // Remote media extents are read only with 3.71 firmware; otherwise index 41 is left as it
        // was.
        if(!support371FW())
            return;
        ArrayList mediaExtents = new ArrayList();
        int[][] list = getSCSIDriveDeviceList(255, 0x3F, 0);
        byte[] data = new byte[152];
        for(int i=0; i<list.length; i++) {
            try {
                getSCSIDriveDevice(false, list[i][0], list[i][1], list[i][2], data);
            }
            catch(EIException eie){
                continue;
            }
            EIObject me = new RemoteMediaExtent(Tool.shiftByte(data, 8), this);
            mediaExtents.add(me);
        }
        dataManager.addData(41,mediaExtents);
    }
        /**
         * retrive the disks deleted by deleteing LD
         */
    public synchronized void initDeletedLdMember(int ldId){
        if(!supportLGHostOnlining())
            return;
        // This is the live index 16 list, so removals and additions below change the stored data
        // in place.
        List memDisks = dataManager.getEIObjects(16);
        //remove the related unassigned disk member
        LogicalDrive delLd = getDeletedLDObject(ldId);
        // An unknown ldId leaves the member list untouched.
        if(delLd!=null){
            Iterator i = memDisks.iterator();
            while(i.hasNext()){
                Disk drv = (Disk)i.next();
                Iterator j = drv.deleteLDs.values().iterator();
                while(j.hasNext()){
                    LogicalDrive realLd = (LogicalDrive)j.next();
                    if(realLd.getId() == ldId) {
                        // Break right after removing so iterator.remove() runs at most once per
                        // disk; a second call for the same element would throw
                        // IllegalStateException.
                        i.remove();
                        break;
                    }
                }
            }
          //get ldmember set to the real state
            try {
                 int[][] dd = getSCSIDriveDeviceList(255, 0, delLd.getId() );
              for(int j=0; j<dd.length; j++){
                Disk drv = getDiskObject(dd[j][0], dd[j][1]);
                // deleteLDs is keyed by LD id, so re-adding the same LD replaces its entry.
                drv.deleteLDs.put(new Integer(delLd.getId()), delLd);
                memDisks.add(drv);
              }
            }catch(Exception e) {
               e.printStackTrace();
            }
         }
     }
       /**
        * retrive LD members, keyed by slot number
        */
    public synchronized HashMap getLdMember(int ldId){
    	HashMap retDisks = new HashMap();
         //get ldmember
          try {
              int[][] dd = getSCSIDriveDeviceList(255, 0, ldId );
                for(int i=0; i<dd.length; i++){
                   Disk disk = getDiskObject(dd[i][0], dd[i][1]);
                   if(disk!=null) 
		   {
                       retDisks.put(new Integer(disk.getSlotNumber()), new Integer(dd[i][3]));			
                   }
                }
          } catch (Exception e) {
              e.printStackTrace();
          }
        return retDisks;
    }
    /**
     * retrive the disks deleted by deleteing LD
     */
    public synchronized void initDeletedLdMember(){
        if(!supportLGHostOnlining())
            return;
        // The index 16 list is emptied first, so disks that no longer belong to any deleted LD
        // drop out.
        dataManager.getEIObjects(16).clear();
        ArrayList delLds = dataManager.getEIObjects(15);
        ArrayList member = new ArrayList();
        if(delLds!=null){
            Iterator i = delLds.iterator();
            while(i.hasNext()){
                LogicalDrive ld = (LogicalDrive)i.next();
                try {
                    int[][] dd = getSCSIDriveDeviceList(255, 0, ld.getId() );
                for(int j=0; j<dd.length; j++){
                    Disk drv = getDiskObject(dd[j][0], dd[j][1]);
                    drv.deleteLDs.put(new Integer(ld.getId()), ld);
                    // The copy keeps the shared disk unchanged. Offset 16 (one byte) of the copy
                    // gets dd[j][3], the per-member value from the list reply.
                    byte[] src = drv.source.clone();
                    Tool.setValue(src, dd[j][3], 16, 1);
                    Disk tmp = new Disk(src, this);
                    member.add(tmp);
                   }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        dataManager.addData(16, member);
    }
    //send the command with the protocol index to get its network protocol data
    public synchronized byte[] initNetworkProtocal(int protocalIdx) throws AgentException, EIException
    {
        byte[] outputData = new byte[256];
        byte[] inBlock = new byte[4];
        // Input block: byte 0 is the protocol index and bytes 1–3 are zeroed. The reply's 12-byte
        // header is dropped.
        inBlock[0] = (byte)protocalIdx;
        Tool.setValue(inBlock, 0, 1, 3);
        getControllerConfiguration(2,
                                    4,
                                    inBlock, outputData);
        return Tool.shiftByte(outputData,12);
    }

    public synchronized Disk getAndSetNewDisk(int logicalChlNum, int scsiid, int lun) throws AgentException, EIException
    {
        byte[] data = new byte[132];
        getSCSIDriveDevice(logicalChlNum, scsiid, lun, data);
        Disk dsk = new Disk(Tool.shiftByte(data, 8), this);
        // Appended without checking for an existing entry for the same drive.
        dataManager.getEIObjects(11).add(dsk);
        return dsk;
    }

    public synchronized LogicalDrive getAndSetNewLogicalDrive(int logicalID) throws AgentException, EIException
    {
        byte[] data = new byte[256];
        LogicalDrive ld;
        // The 3.47 reply format is chosen by the firmware flag; both formats are stored under
        // index 12.
        if(support347FW)
        {
            getLogicalDrive347(logicalID, data);
            ld = new LogicalDrive347(Tool.shiftByte(data, 8), this);
        }
        else
        {
            getLogicalDrive342(logicalID, data);
            ld = new LogicalDrive342(Tool.shiftByte(data, 8), this);
        }
        dataManager.getEIObjects(12).add(ld);
        return ld;
    }

    public synchronized LogicalVolume getAndSetNewLogicalVolume(int logicalID)
        throws AgentException, EIException{
        byte[] data = null;
	 LogicalVolume lv;
        if(!support349FW)
        {
            data = new byte[256];
            getLogicalVolume(logicalID, data);
            lv = new LogicalVolume347(Tool.shiftByte(data, 8), this);
        }
        else
        {
            data = new byte[256];
            getLogicalDrive347(logicalID, data);
            lv = new LogicalVolume349(Tool.shiftByte(data, 8), this);
            // On 3.49 firmware the volume is read through the logical-drive command, so bit 0x80
            // of byte 3 must be set. Otherwise the entry is an LD, and this throws before anything
            // is added to index 13.
            if((Tool.getInt(lv.source, 3, 1) & 0x80)  != 0x80)
                throw new EIException(0x62, "Get Logical Volume 349, the return entry is LD !");
        }
        dataManager.getEIObjects(13).add(lv);
        return lv;
    }

    public synchronized void refreshAllSAFTEDevices()
    {
        Iterator i = SAFTEDevices.values().iterator();
        while(i.hasNext())
        {
            List devs = (List)i.next();
            Iterator j = devs.iterator();
            while(j.hasNext())
            {
                SAFTEDevice sde = (SAFTEDevice)j.next();
                // A fresh buffer for every device is needed because sde.rawData keeps this array;
                // a shared buffer would leave all devices pointing at the last reply.
                byte[] data = new byte[512];
                try
                {
                    getDeviceConfiguration(sde.descriptor, data);
                    sde.rawData = data;
                    sde.parseFields();

                    // Status is read after parseFields, so it works on the new configuration.
                    getDeviceStatus(sde);
                }
                catch(Exception e)
                {
                    // A failing device is logged and skipped; the others are still refreshed.
                    Tool.printDebugMsg("refreshAllSAFTEDevices exception:"+e);
                }
            }
        }
    }

    public synchronized EIObject refreshEIObjectData(EIObject old) throws AgentException, EIException
    {
        EIObject newOne = null;
        // Indices 12 and 15 both refresh as LogicalDrive, and 13 and 28 as LogicalVolume. An
        // unhandled index returns null. Every other case updates and returns the same object.
        switch(old.dataIndex)
        {
            case 1:
                newOne = updatePageData(old, 0, 0);
                break;
            case 2:
                newOne = updatePageData(old, 1, 8);
                break;
            case 3:
                newOne = updatePageData(old, 2, 1);
                break;
            case 4:
                newOne = updatePageData(old, 3, 1);
                break;
            case 5:
                newOne = updatePageData(old, 4, 1);
                break;
            case 6:
                newOne = updatePageData(old, 5, 1);
                break;
            case 7:
                newOne = updatePageData(old, 5, 2);
                break;
            case 8:
                newOne = updatePageData(old, 6, 1);
                break;
            case 9:
                newOne = updatePageData(old, 6, 2);
                break;
            case 10:
                newOne = updateChannelData((Channel)old);
                break;
            case 11:
                newOne = updateDiskData((Disk)old);
                break;
            case 12:
                newOne = updateLogicalDriveData((LogicalDrive)old);
                break;
            case 13:
                newOne = updateLogicalVolumeData((LogicalVolume)old);
                break;
            case 14:
                newOne = updatePeripheralDeviceData((PeripheralDevice)old);
                break;
            case 15:
                newOne = updateLogicalDriveData((LogicalDrive)old);
                break;
            case 17:
                newOne = updatePageData(old, 2, 4);
                break;
            case 19:
                newOne = updatePageData(old, 6, 9);
                break;    
            case 28:
                newOne = updateLogicalVolumeData((LogicalVolume)old);
                break;
            case 300: 
            	newOne = updateSAS((SAS) old);
            	break;
            case 301:
            	newOne = updateSASMediaExtent((SASMediaExtent) old);
            	break;
            case 302:
            	newOne = updateBAS((BAS) old);
            	break;
            case 303:
            	newOne = updateBAT((BAT) old);
            	break;
            case 306:
            	newOne = updateSMS((SMS) old);
            	break;
            case 307:
            	newOne = updateSMP((SMP) old);
            	break;
            case 410:
                newOne = updateIscsiIQN((IscsiIQN)old);
                break;
            default:break;
        }
        return newOne;
    }

    private synchronized EIObject updatePageData(EIObject old, int page, int subpage) throws AgentException, EIException
    {
        // 12 extra bytes hold the reply header that shiftByte(data, 12) drops below.
        byte[] data = new byte[getPageSize(page, subpage) + 12];
        if(page == 2 && subpage == 1)
        {
            // Page 2/subpage 1 is read twice, with inBlock[0] = 0 and then 1. The first reply goes
            // to source and the second to setSource2, so old must be a PAGE21 here.
            for(int c=0; c<2; c++)
            {
                byte[] inBlock = new byte[4];
                inBlock[0] = (byte)c;
                getControllerConfiguration(page, subpage, inBlock, data);
                if(c==0)
                    ((PAGE21)old).source = Tool.shiftByte(data, 12);
                else
                    ((PAGE21)old).setSource2(Tool.shiftByte(data, 12));
            }
            return old;
        }
        else
        {
            getControllerConfiguration(page, subpage, data);
            old.source = Tool.shiftByte(data, 12);
        }
        return old;
    }

    private synchronized Disk updateDiskData(Disk olddisk) throws AgentException, EIException
    {
        byte[] data = new byte[152];
        getSCSIDriveDevice(olddisk.getLogicalChannelNumber(), olddisk.getScsiID(), olddisk.getScsiLun(), data);
        // In this mode the disk's deleteLDs and its index 16 membership are rebuilt from scratch.
        // Deleted-LD members are matched by slot number.
        if(supportLGHostOnlining()){
            olddisk.deleteLDs.clear();
            olddisk.source = Tool.shiftByte(data,8); 
            ArrayList delLDs = dataManager.getEIObjects(15);
            ArrayList delLdMems = dataManager.getEIObjects(16);
            // Removal relies on equals, so only the first matching entry is dropped.
            if(delLdMems.contains(olddisk))
                delLdMems.remove(olddisk);
            Iterator i = delLDs.iterator();
            while(i.hasNext()){
                LogicalDrive ld = (LogicalDrive)i.next();
            try {
                 int[][] dd = getSCSIDriveDeviceList(255, 0, ld.getId() );
                   for(int j=0; j<dd.length; j++){
                        Disk drv = getDiskObject(dd[j][0], dd[j][1]);
                        if(drv.getSlotNumber() == olddisk.getSlotNumber()){
                          olddisk.deleteLDs.put(new Integer(ld.getId()), ld);
                          delLdMems.add(olddisk);
                        }
                   }
            }catch(Exception e) {
                e.printStackTrace();
            }
            }
       }        
        return olddisk;
    }

    private synchronized Channel updateChannelData(Channel oldchannel) throws AgentException, EIException
    {
        // Structure version defaults to 0.2, becomes 0.3 with 3.48 firmware, and becomes 0.4 when
        // the new IP structure is supported, overriding 0.3.
        int verMaj = 0;
        int verMin = 2;
        if(support348FW)
            verMin = 3;
        if(supportNewIPStruc()) {
            verMin = 4;
        }
        byte[] data = new byte[252];
        //update the network channel
        if((oldchannel.getChannelType() & 0x3f) == Channel.Network)
        {
            // A host network channel is read by logical number with type 2. Other network channels
            // are read by physical number with type 0.
            if(oldchannel.isHost()) {
                 getChannelData(oldchannel.getLogicalChannelNumber(), 2,
                verMaj, verMin, data);
            }else {
                getChannelData(oldchannel.getPhysicalChannelNumber(), 0,
                                       verMaj, verMin, data);
                int ipType = oldchannel.getLANType();
                if(!oldchannel.isNetHost()&&isISCSI()&&supportNewIPStruc()&& isRedundantEnabled()&&
                  ipType>0 && ipType<=3) {
                try {
                  getChannelData(oldchannel.getPhysicalChannelNumber(),
                        0,verMaj,verMin, data, (byte)2);
                }catch (EIException e) {
                  e.printStackTrace();
                }
                  Channel rchl = new Channel(Tool.shiftByte(data,8),this);
                  Tool.setValue(oldchannel.source, Tool.getByte(rchl.source,rchl.getDO(),rchl.getDL()),
                                    oldchannel.getDO()+oldchannel.getDL(), rchl.getDL());
                   Tool.setValue(oldchannel.source, oldchannel.getDL()+rchl.getDL(), 48, 2);
                }
                  
            }   
        }
        else if(oldchannel.isDrive() || oldchannel.isDriveRCC())
        {
            // Drive and RCC channels are read by logical number with type 1.
            getChannelData(oldchannel.getLogicalChannelNumber(), 1,
                            verMaj, verMin, data);
        }
        else
            getChannelData(oldchannel.getPhysicalChannelNumber(), 0,
                            verMaj, verMin, data);
        
        oldchannel.source = Tool.shiftByte(data, 8);
        // Runs after source is replaced, so the identifier is built from the new reply.
        oldchannel.initChannelIdentifier();
        return oldchannel;
    }

    public synchronized LogicalDrive updateLogicalDriveData(LogicalDrive oldLd) throws AgentException, EIException
    {
        byte[] data = new byte[256];
        if (support347FW) {
             getLogicalDrive347(oldLd.getId(), data);
         }
         else
             getLogicalDrive342(oldLd.getId(), data);
        oldLd.source = Tool.shiftByte(data,8);
	//update the partition data.
	updatePartitionData(oldLd,oldLd.getId());
        return oldLd;
    }

    private synchronized LogicalVolume updateLogicalVolumeData(LogicalVolume oldLv) throws AgentException, EIException
    {
        byte[] data = null;
        if(!support349FW)
        {
            data = new byte[256];
            getLogicalVolume(oldLv.getId(), data);
        }
        else
        {
            data = new byte[256];
            getLogicalDrive347(oldLv.getId(), data);
        }
        oldLv.source = Tool.shiftByte(data, 8);
	//update the partition data.
	updatePartitionData(oldLv,oldLv.getId());
        return oldLv;
    }

    private synchronized PeripheralDevice updatePeripheralDeviceData(PeripheralDevice oldPeri) throws AgentException, EIException
    {
        byte[] outputData = new byte[28];
        getPeripheralStatusStructure(outputData);
        oldPeri.source = Tool.shiftByte(outputData,8);
        return oldPeri;
    }

    private synchronized IscsiIQN updateIscsiIQN(IscsiIQN oldIQN) throws AgentException, EIException
    {
        byte[] outputData = new byte[512];
        getISCSIHostAttribute(oldIQN.getId(), 1, outputData);
        // The attribute reply carries a 28-byte header before the IQN data.
        oldIQN.source = Tool.shiftByte(outputData,28);
        return oldIQN;
    }

    public synchronized void initPeripheralDevice() throws AgentException, EIException
    {
        byte[] outputData = new byte[28];
        getPeripheralStatusStructure(outputData);
        PeripheralDevice peri = new PeripheralDevice(Tool.shiftByte(outputData,8),this);
        dataManager.addData(14, peri);
    }

    public synchronized void initWWNs() throws AgentException, EIException
    {
        Vector wwns = getHostLun_1(255, 0, 255);
        ArrayList WWNs = new ArrayList();
        Iterator i = wwns.iterator();
        while(i.hasNext())
        {
            // Every element must be a wwnObject, or the cast throws ClassCastException.
            wwnObject entry = (wwnObject)i.next();
            WWNs.add(entry);
        }
        dataManager.addData(DataManager.WWN, WWNs);
    }

}
