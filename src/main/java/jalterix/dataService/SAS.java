/*
 * Represents a section allocation system record read from device bytes at data index 300 with the
 * dsSAS.def layout. The device constructor caches the device UID and calls mapping, which copies
 * counts and sizes into public fields, builds the mount-status extra information when its offset
 * is nonzero, and then loads name, comment, virtual attribute and distribution setting from the
 * device through initAttribute. Setters write a label to the device first and update the cached
 * field only after success, while the WhatEver variants update the cache even when the write
 * fails. Related media extents, BASs, SMSs, BATs and volumes are found by scanning
 * device.dataManager object lists and matching them against this record's ID.
 */
package jalterix.dataService;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import tool.Tool;

/**
 * The class is designed to represent SAS(Data Service) object
 */
public class SAS extends EIObject{
    public String SASId = "";
    /**
     * A value of -1 marks a count or size not yet read by mapping or the byte-only constructor.
     */
    public int maxMECount = -1;
    public int MECount = -1;
    public long DASSize = -1;
    public long InodeTableSize = -1;
    public long DASCount = -1;
    public long DASAllocCount = -1;
    public int InodeAllocCount = -1;
    public int InodeCount = -1;
    public SpaceThresholdDes spaceThres;
    /**
     * Stays null when the record's extra-info offset is zero or parsing it failed; getOpString and
     * getCompletePercentage check for that and fall back to an empty string or 0.
     */
    public MountStatusExtraInfor mountExtraInfor;
    /**
     * Raised while delMe runs the device delete, reset if that delete throws, and left true after
     * it succeeds.
     */
    public boolean deleting = false;
    String name = "";
    String comment = "";
        
    private String virtualAttribute = "";
    /**
     * Index into dataServiceCode.valueOfPoolDistrubuteDataSection; -1 means empty, unset or not
     * read on this firmware.
     */
    private int distrubuteDataSectionIdx = -1;
    
    /**
     * flag to remember which Device I belong to.
     */
    long DeviceID = 0;
    
    /**
     * CTORs
     */
    public SAS(byte[] source, Device device)
            throws AgentException, EIException{
        super(source, 300, "dsSAS.def", device);
        
        this.DeviceID = device.getUID();
        // mapping also calls initAttribute, which queries the device, so construction can fail
        // with AgentException or EIException.
        this.mapping();
    }
    /**
     * Reads the same fields as mapping but never runs initAttribute, so name, comment and virtual
     * attribute stay empty and the distribution index stays -1.
     */
    public SAS(byte[] source)
            throws AgentException, EIException{
        this.source = source;
        this.defFile = "dsSAS.def";
        this.dataIndex = 300;
        this.initKeys();
        
        SASId = getSASIdString();
        maxMECount = getMaxMECount();
        MECount = getActualMECount();
        DASSize = getDASsize();
        InodeTableSize = getInodeTableSize();
        DASCount = getDataAreaSectionsCountMECombined();//it's recalculated after adding ME, as it sums ME's number
        InodeCount = getInodesCountMECombined();//it's recalculated after adding ME, as it sums ME's number
        InodeAllocCount = getInodesCountAllocated();
        DASAllocCount = getDataAreaSectionsAllocatedCount();
        if (getMSEIO() != 0){
            try{
                mountExtraInfor = new MountStatusExtraInfor(getSASMountStatusExtraInfor(), device);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Re-reads every cached field from the current source bytes and reloads the device-side
     * attributes; returning this lets callers chain it.
     */
    public SAS mapping() throws AgentException, EIException{
        SASId = getSASIdString();
        maxMECount = getMaxMECount();
        MECount = getActualMECount();
        DASSize = getDASsize();
        InodeTableSize = getInodeTableSize();
        DASCount = getDataAreaSectionsCountMECombined();//it's recalculated after adding ME, as it sums ME's number
        InodeCount = getInodesCountMECombined();//it's recalculated after adding ME, as it sums ME's number
        InodeAllocCount = getInodesCountAllocated();
        DASAllocCount = getDataAreaSectionsAllocatedCount();
        if (getMSEIO() != 0){
            try{
                mountExtraInfor = new MountStatusExtraInfor(getSASMountStatusExtraInfor(), device);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        this.initAttribute();
        return this;
    }
    /**
     * Get DeviceID I belongs to.
     */
    public long getDeviceID(){
        return DeviceID;
    }
    private void initNameAndComment() throws AgentException, EIException{
        // Indices 0 and 1 of virtualObjAttribute are the name and comment keys; setName and
        // setComment write through the same keys.
        name = device.getDataServiceAttribute(this, dataServiceCode.virtualObjAttribute[0]);
        comment = device.getDataServiceAttribute(this, dataServiceCode.virtualObjAttribute[1]);
    }
    public void initAttribute()
                        throws AgentException, EIException{
        this.initNameAndComment();
        this.virtualAttribute = device.getDataServiceAttribute(this, dataServiceCode.virtualObjAttribute[2]);


        // The distribution setting is read only when support371FW holds; otherwise the index keeps
        // whatever value it had.
        if (device.support371FW()){
            String distrubuteDataSection = device.getDataServiceAttribute(this, dataServiceCode.preDefinedObjAttribute[7]);
            if (distrubuteDataSection.equals("")){
                this.distrubuteDataSectionIdx = -1;
            }
            else{
                try{
                    // Case-insensitive match against the allowed values; a value that matches none
                    // leaves the index unchanged rather than resetting it.
                    for(int i=0; i<dataServiceCode.valueOfPoolDistrubuteDataSection.length; i++)
                        if (distrubuteDataSection.equalsIgnoreCase(
                                                        dataServiceCode.valueOfPoolDistrubuteDataSection[i])){
                            distrubuteDataSectionIdx = i;
                            break;
                        }
                }
                catch(java.lang.NumberFormatException e){
                    this.distrubuteDataSectionIdx = -1;
                }
            }
        }
    }
    
    /**
     * The device write comes first, so the cached value changes only if that write does not throw.
     */
    public void setVirtualAttribute(String val) throws AgentException, EIException{
        this.setAttribute(dataServiceCode.virtualObjAttribute[2], val);
        this.virtualAttribute = val;
    }

    /**
     * Keeps the cache in step with the requested value even when the device write fails; the error
     * itself is discarded.
     */
    public void setVirtualAttributeWhatEver(String val){
        try{
            this.setVirtualAttribute(val);
        }
        catch(Exception ex){
            this.virtualAttribute = val;
        }
    }
    
    public void setName(String val) throws AgentException, EIException{
        this.setAttribute(dataServiceCode.virtualObjAttribute[0], val);
        name = val;
    }

    public void setNameWhatEver(String val){
        try{
            this.setName(val);
        }catch(Exception ex){
            name = val;
        }
    }

    public void setComment(String val) throws AgentException, EIException{
        this.setAttribute(dataServiceCode.virtualObjAttribute[1], val);
        comment = val;
    }

    public void setCommentWhatEver(String val){
        try{
            this.setComment(val);
        }
        catch(Exception ex){
            comment = val;
        }
    }
    
    /**
     * Does nothing without support371FW; the index must lie within
     * valueOfPoolDistrubuteDataSection, since the array is read before the device call and an
     * out-of-range index throws before anything is written.
     */
    public void setDistrubuteDataSection(int index) throws AgentException, EIException{
        if (!device.support371FW())
            return;
        this.setAttribute(dataServiceCode.preDefinedObjAttribute[7], 
                dataServiceCode.valueOfPoolDistrubuteDataSection[index]);
        this.distrubuteDataSectionIdx = index;
    }

    public String getVirtualAttribute() {
        return virtualAttribute;
    }
    
    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Returns N/A when the firmware lacks support or the index is -1, else the stored value
     * string.
     */
    public String getDistrubuteDataSection(){
        if (!device.support371FW() || this.distrubuteDataSectionIdx == -1)
            return "N/A";
        return dataServiceCode.valueOfPoolDistrubuteDataSection[this.distrubuteDataSectionIdx];
    }
    /**
     * Get the pool/SAS size.
     */
    public long getPoolSize(){
        // Sums getMediaExtentSize over the extents matched by getBelongMediaExtent; with no
        // extents the result is 0.
        SASMediaExtent me;
        // The running total is a long, so the sum of extent sizes does not wrap.
        long size = 0;
        Iterator i;
        
        for(i=this.getBelongMediaExtent().iterator(); i.hasNext();){
            me = (SASMediaExtent)i.next();

            size += me.getMediaExtentSize();
        }
        return size;
    }
   
    
    public byte[] getSource(){
        return this.source;
    }
    
    public String getSASIdString(){
        StringBuffer rc = new StringBuffer();
        byte[] id = getByteValue("SectionAllocationSystemUniqueID");
        
        // Walks bytes 7 down to 0, two hex digits each, so the 8-byte ID prints last byte first as
        // 16 upper-case digits; bytes 01 02 03 04 05 06 07 08 give 0807060504030201.
        for(int i=7; i>=0; i--){
            rc.append(Integer.toHexString((id[i]&0xF0)>>4));
            rc.append(Integer.toHexString(id[i]&0x0F));
        }
        
        return rc.toString().toUpperCase();
    }
    
    public long getSASUid(){
        return getLongValue("SectionAllocationSystemUniqueID");
    }
    
    /**
     * Returns one two-element Vector (LdLv ID, partition index) for each extent in list 21 whose
     * SAS UID equals this one.
     */
    public ArrayList getLdLvInfo(){
        ArrayList id = new ArrayList();
        List SAS_MEs = Collections.synchronizedList(
                device.dataManager.getEIObjects(21));
        SASMediaExtent ext;
        
        for(int i=0; i<SAS_MEs.size(); i++){
            ext = (SASMediaExtent)SAS_MEs.get(i);
            if(ext.getSASUid() == this.getSASUid()){
                Vector vec = new Vector();
                vec.add(new Integer(ext.getLdLvId()));
                vec.add(new Integer(ext.getPartitionIndex()));
                id.add(vec);
            }
        }
        return id;
    }
   
    public int getStatus(){
      return getIntValue("SASStatusFlags");
    }
    
    public String getOpString(){
        if (mountExtraInfor == null)
            return "";
        // The first two bytes of the check extra information hold the operation in bits 5 and up:
        // 0x0040 shifts to 2 and gives Initializing, while any value other than 1 or 2 gives an
        // empty string.
        int status = Tool.getInt(mountExtraInfor.checkExtraInfor.getSCEI(), 0, 2);
        status |= 0;
        status = status >> 5;
        String ret = "";
        switch(status){
            case 1:
                ret = "Creating, ";
                break;
            case 2:
                ret = "Initializing, ";
                break;
            default:
                break;
        }
        return ret;
    }
    
    public int getCompletePercentage(){
        if (mountExtraInfor == null)
            return 0;
        // Low byte of the four-byte value at offset 2 of the same block, e.g. 0x00000132 gives
        // 0x32, which is 50.
        return Tool.getInt(this.mountExtraInfor.checkExtraInfor.getSCEI(), 2, 4) & 0x000000FF;
    }
    
    /**
     * @return byte location of SAS Mount Status Extra Infor
     */
    public int getMSEIO(){
        return getIntValue("SASMountStatusExtraInforOffset");
    }
    
    public int getSASMSEIL(){
        // Two-byte value read at the extra-info offset inside the raw record.
        return Tool.getInt(source, this.getMSEIO(), 2);
    }
    public int getMaxMECount(){
        return this.getIntValue("MaximumMediaExtentCount");
    }
    
    public int getActualMECount(){
        return this.getIntValue("ActualMediaExtentCount");
    }
    /**
     * get data area section size
     */
    public long getDASsize(){
        // The field holds the exponent plus one: a value of 10 gives 2 to the 9th, which is 512.
        return (int)Math.pow(2, this.getDataAreaSectionSize()-1);
    }
    /**
     * get inode table size
     */
    public long getInodeTableSize(){
        // Here the field is the exponent itself: a value of 7 gives 128.
        return (int)Math.pow(2, this.getInodeTableEntrySize());
    }
    /**
     * Get data area section size for logical volume
     */
    public int getDataAreaSectionSize(){
        return getIntValue("DataAreaSectionSize");
    }
    /**
     * Get inode table entry size (power of 2).
     */
    public int getInodeTableEntrySize(){
        return getIntValue("InodeTableEntrySize");
    }
    /**
     * Get total number of inodes for logical volume (based on its MEs)
     */
    public int getInodesCountMECombined(){
        return getIntValue("TotalNumberOfInodes");
    }
    /**
     * Get number of inodes already allocated (logical volume)
     */
    public int getInodesCountAllocated(){
        return getIntValue("NumberOfInodesAlreadyAllocated");
    }
    /**
     * Get total number of DA sections (based on its MEs)
     */
    public long getDataAreaSectionsCountMECombined(){
        return getLongValue("TotalNumberOfDataAreaSections");
    }
    /**
     * Get number of DA sections already allocated
     */
    public long getDataAreaSectionsAllocatedCount(){
        return getLongValue("NumberOfDataAreaSectionsAlreadyAllocated");
    }
    /**
     * set SAS OnLine
     */
    public void bringOnline() throws AgentException, EIException{
         // Only the third argument differs among bringOnline (1), recover (256) and
         // clearSuspectData (512).
         device.setSAS_Online_Recover_ClearSuspectData(this, 
                                                    8,
                                                    1,
                                                    0);
    }
    /**
     * set SAS Recover
     */
    public void recover() throws AgentException, EIException{
        device.setSAS_Online_Recover_ClearSuspectData(this, 
                                            8,
                                            256,
                                            0);
    }
    /**
     * set SAS Clear Suspect Data
     */
    public void clearSuspectData() throws AgentException, EIException{
        device.setSAS_Online_Recover_ClearSuspectData(this,
                                            8,
                                            512,
                                            0);
    }

    /**
     * The flag is raised before the device call and restored on either exception, which is
     * rethrown; local extents leave list 21 only after the device delete succeeds.
     */
    public void delMe() throws AgentException, EIException{
        deleting = true;
        try{
            device.deleteSAS(this);
        }
        catch(AgentException aEx){
            deleting = false;
            throw aEx;
        }
        catch(EIException eEx){
            deleting = false;
            throw eEx;
        }
        removeBelongMediaExtent();
    }

    public void removeBelongMediaExtent(){
        // The synchronized view writes through to the list it wraps, so removals change the data
        // manager's own extent list.
        List SASMElist = Collections.synchronizedList(
                 device.dataManager.getEIObjects(21));
        SASMediaExtent ext;

        for(int i=0; i<SASMElist.size(); i++){
            ext = (SASMediaExtent)SASMElist.get(i);
            if(ext.getSASUid() == this.getSASUid()){
                SASMElist.remove(ext);
                // the next element has shifted into slot i
                i--;
            }
        }
    }
    
    public ArrayList getBelongMediaExtent(){
        ArrayList rc = new ArrayList();
        List SASMElist = Collections.synchronizedList(
                device.dataManager.getEIObjects(21));
        SASMediaExtent ext;

        for(Iterator i=SASMElist.iterator(); i.hasNext();){
            ext = (SASMediaExtent)i.next();
            // Matches on the formatted ID string, whereas removeBelongMediaExtent and the other
            // lookups compare getSASUid.
            if(ext.getSASIdString().equals(this.getSASIdString())){
                rc.add(ext);
            }
        }
        return rc;
    }
    /**
     * Get the BASs belonging to me.
     */
    public ArrayList getBelongBAS(){
        ArrayList rc = new ArrayList();
        BAS bas;
        
        // Each lookup scans its own dataManager list code: 22 here, 31 for SMS, 34 and 39 for the
        // virtual BAS variants, 35 for BAT.
        ArrayList BASs = device.dataManager.getEIObjects(22);
        
        for(Iterator i=BASs.iterator(); i.hasNext();){
            bas = (BAS)i.next();
            if (bas.getSASUid() == this.getSASUid())
                rc.add(bas);
        }
        return rc;
    }

    /**
     * Get the SMSs belonging to me.
     */
    public ArrayList getBelongSMS(){
        ArrayList rc = new ArrayList();
        SMS sms;

        ArrayList SMSs = device.dataManager.getEIObjects(31);

        for(Iterator i=SMSs.iterator(); i.hasNext();){
            sms = (SMS)i.next();
            if (sms.getSASUid() == this.getSASUid())
                rc.add(sms);
        }
        return rc;
    }

    /**
     * Get the BASs belonging to me.(virtual version)
     */
    public ArrayList getBelongBASforVirtualVol(){
        ArrayList rc = new ArrayList();
        BAS bas;

        ArrayList BASs = device.dataManager.getEIObjects(34);

        for(Iterator i=BASs.iterator(); i.hasNext();){
            bas = (BAS)i.next();
            if (bas.getSASUid() == this.getSASUid())
                rc.add(bas);
        }
        return rc;
    }

    /**
     * Get the BASs belonging to me.(virtual snapshot version)
     */
    public ArrayList getBelongBASforVirtualSnapshot(){
        ArrayList rc = new ArrayList();
        BAS bas;

        ArrayList BASs = device.dataManager.getEIObjects(39);

        for(Iterator i=BASs.iterator(); i.hasNext();){
            bas = (BAS)i.next();
            if (bas.getSASUid() == this.getSASUid())
                rc.add(bas);
        }
        return rc;
    }
    
    /**
     * Get the VVs belonging to me.
     */
    public ArrayList getBelongVirtualVol(){
        ArrayList rc = new ArrayList();
        BAT vv;

        ArrayList VVs = device.dataManager.getEIObjects(35);

        for(Iterator i=VVs.iterator(); i.hasNext();){
            vv = (BAT)i.next();
            if (vv.getSASUid() == this.getSASUid())
                rc.add(vv);
        }
        return rc;
    }
    
    public boolean containsPartition(int ldlvid, int partIndex){
        SASMediaExtent ext;
        boolean rc = false;
        List SAS_MEs = Collections.synchronizedList(
                device.dataManager.getEIObjects(21));
        
        for(int i=0; i<SAS_MEs.size(); i++){
            ext = (SASMediaExtent)SAS_MEs.get(i);
            if (ext.getSASUid() == this.getSASUid()) {
                // A partIndex of -1 matches any partition of the given drive or volume; the first
                // match returns true at once.
                if (ext.getLdLvId() == ldlvid)
                    if (partIndex == -1 || ext.getPartitionIndex() == partIndex)
                        return true;
            }
        }
        
        return rc;
        
    }
    
    public byte[] getSASMountStatusExtraInfor(){
        // Returns every byte from the extra-info offset to the end of the record.
        return Tool.getByte(this.source, this.getMSEIO(), this.source.length - this.getMSEIO());
    }

    public void setAttribute(String key, String value) throws AgentException, EIException{
        device.setDataServiceObjectLabel(this, key, value);
    }
    
    /**
     * Any device error is printed and turned into null; getThresholdCount turns it into 0 and asks
     * the device again instead of reading spaceThres.
     */
    public SpaceThresholdDes getThreshold(){
        try{
             return device.getSpaceThreadHold(this);
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    
    public int getThresholdCount(){
        try{
             return device.getSpaceThreadHold(this).getThresholdCount();
        }
        catch(Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    public boolean isOnline(){
        // Online means bit 0 of the status word is clear: status 0x00000030 reports online,
        // 0x00000031 off-line.
        return (this.getStatus() & 0x00000001) != 0x00000001;
    }
    
    public boolean isInconsistencies(){
        return (this.getStatus() & 0x00000100) == 0x00000100;
    }
    
    public boolean isRecoveredButDataSuspected(){
        return (this.getStatus() & 0x00000200) == 0x00000200;
    }
    
    public String getStatusString(){
        String ret = "";
        if (this.isOnline())
            ret += "On line, ";
        else
            ret += "Off-line, ";
        if (this.isInconsistencies())
            ret += "Inconsistencies in repository, ";
        if (this.isRecoveredButDataSuspected())
            ret += "Inconsistencies were recovered, ";
        return ret;
    }
    
    public int getMountState(){
      // Bits 4 and 5 of the status word; 0x00000020 gives 2, shown as Mount failed.
      return (this.getStatus() & 0x00000030) >> 4;
    }

    public int getCreateDeleteState(){
        // Reads the same two status bits as getMountState.
        return (this.getStatus() & 0x00000030) >> 4;
    }
    
    public String getMountStateString(){
        String ret = "";
        switch(this.getMountState()){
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
            default:
                break;
        }
        return ret;
    }
    
    /**
     * This method gets all Lds and Lvs that reference the certain SAS. 
     * 
     * @return an ArrayList that containing Lds, Lvs. 
     *          for which you need to use "instanceof" to determine 
     *          their proper type.
     */
    public ArrayList getBelongLdLvs() {
        ArrayList vols = new ArrayList();
        
        ArrayList Lds = device.dataManager.getEIObjects(12);
        LogicalDrive Ld;
        LogicalVolume Lv;
        SASMediaExtent dME;
        
        for(Iterator i=Lds.iterator(); i.hasNext();){
            Ld = (LogicalDrive)i.next();
            
            // A drive or volume is added once for each of this SAS's extents naming its ID, so a
            // drive split over two extents appears twice; getBelongMediaExtent is rebuilt for
            // every drive and volume scanned.
            for(Iterator j=this.getBelongMediaExtent().iterator(); j.hasNext();){
                dME = (SASMediaExtent)j.next();

                if (Ld.getId() == dME.getLdLvId())
                    vols.add(Ld);
            }
        }
        
        ArrayList Lvs = device.dataManager.getEIObjects(13);
        for(Iterator i=Lvs.iterator(); i.hasNext();){
            
            Lv = (LogicalVolume)i.next();
            
            for(Iterator j=this.getBelongMediaExtent().iterator(); j.hasNext();){
                dME = (SASMediaExtent)j.next();

                if (Lv.getId() == dME.getLdLvId())
                    vols.add(Lv);
            }
        }

        return vols;
    }
    
    /**
     * Equality is by SAS UID only; hashCode() agrees with it.
     */
    public boolean equals(Object obj){
        // Any SAS with the same UID is equal, whatever its other fields; null and non-SAS objects
        // give false.
        if ((obj instanceof SAS) && (this.getSASUid() == ((SAS)obj).getSASUid())){
            return true;
        }
        return false;
    }
    
    public int hashCode(){
        long uid = getSASUid();
        // Folds the high and low halves of the 64-bit UID by XOR, the same mix Long.hashCode uses.
        return (int)(uid ^ (uid >>> 32));
    }
    
    public boolean isPool(){
        // A SAS counts as a pool when its cached virtual attribute is non-empty.
        return this.getVirtualAttribute() !=null && this.getVirtualAttribute().length() != 0;
    }
    
    public String toString(){
        // Prints the 16-digit ID produced by getSASIdString.
        return this.getSASIdString();
    }
}
