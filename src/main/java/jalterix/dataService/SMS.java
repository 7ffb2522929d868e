/*
 * Models one SMS record decoded from a raw byte buffer and links it to related objects held by the
 * device's data manager. The constructor lets the EIObject base resolve named fields and then runs
 * mapping, which caches several values and parses the optional mount status block. Many methods
 * search data manager lists for related SMP, SAS, BAT, LogicalDrive and LogicalVolume objects by
 * comparing unique IDs. The drive or volume ID and the partition tag come from the first and
 * second four bytes of AffiliatedLogicalMediaID. Deletion and labelling are passed on to Device.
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

@SuppressWarnings("unchecked")
public class SMS extends EIObject {
    /**
     * These cached copies are set once by mapping; the public getters read the buffer again
     * instead of using them.
     */
    String SASid ="";
    String SMSid ="";
    long SASFileUid;
    String logicalMediaId="";
    long dataBlockSize;
    long totalDataBlock;
    int maxNumOfVLT;
    public MountStatusExtraInfor mountExtraInfor;

    public SMS(byte[] source, Device device) throws AgentException,EIException {
        super(source, 306, "dsSMS.def", device);
        mapping();
    }
    /**
     * Calling this again refreshes the cached fields and replaces mountExtraInfor when the offset
     * is nonzero.
     */
    public SMS mapping() throws AgentException,EIException {
        SASid = getSASIdString();
        SMSid = getSMSIdString();
        SASFileUid = getSASFileUid();
        logicalMediaId = getAffLogicalMediaIdString();
        dataBlockSize = getDataBlockSize();
        totalDataBlock = getTotalNumOfDataBlocks();
        maxNumOfVLT  = getMaxNumOfVLT();
        // The mount status extra information is parsed only when its offset is nonzero; otherwise
        // mountExtraInfor stays null and getOpString and getCompletePercentage give "" and 0.
        if ( this.getSMSMSEIO() != 0 )
            mountExtraInfor = new MountStatusExtraInfor(getSMSMSEI(), device);
        return this;
    }
    public byte[] getSource(){
        return this.source;
    }
    /**
     * Only the first SMP whose destination is this SMS is checked, and its sync state decides the
     * result; when this SMS is no destination the method returns true.
     */
    public boolean isCopyComplete(){
        Iterator i = device.dataManager.getEIObjects(32).iterator();
        while(i.hasNext()){
            SMP smp = (SMP)i.next();
            if ( smp.getDstSMSUid() == this.getSMSUid() ){
                if ( smp.syncComplete() )
                    return true;
                return false;
            }
        }
        return true;
    }
    public String getSMSIdString(){
        StringBuffer rc = new StringBuffer();

        byte id[] = (byte[])getByteValue("SMSUniqueID");
        for (int i = 7; i >= 0; i--) {
            rc.append(Integer.toHexString((id[i] & 0xF0) >> 4));
            rc.append(Integer.toHexString(id[i] & 0x0F));
        }
        return rc.toString().toUpperCase();
    }
    public long getSMSUid(){
        return getLongValue("SMSUniqueID");
    }
    public String getSASIdString(){
        StringBuffer rc = new StringBuffer();
        byte id[] = (byte[])getByteValue("SectionAllocationSystemUniqueID");

        for (int i = 7; i >= 0; i--) {
            rc.append(Integer.toHexString((id[i]&0xF0)>>4));
            rc.append(Integer.toHexString(id[i]&0x0F));
        }
        return rc.toString().toUpperCase();
    }
    public long getSASUid(){
        return getLongValue("SectionAllocationSystemUniqueID");
    }
    /**
     * Returns the LD/LV info of the first SAS in the list that has this SMS's SAS unique ID, or
     * null when there is no such SAS.
     */
    public ArrayList getSASLDLVInfo(){
        Iterator i = device.dataManager.getEIObjects(20).iterator();
        while (i.hasNext()){
            SAS sas = (SAS)i.next();
            if ( sas.getSASUid() == this.getSASUid() )
                return sas.getLdLvInfo();
        }
        return null;
    }
    public int getStatus(){
        return getIntValue("SMSStatusFlags");
    }
    public String getOpString(){
        if (mountExtraInfor == null)
            return "";
        int status = ( (0 | Tool.getInt(mountExtraInfor.checkExtraInfor.getSCEI(),0, 2))>>5);
        String ret = "";
        switch (status){
            case 1:
                ret = "Creating, ";
                break;
            case 2:
                ret = "Initializing, ";
                break;
        }
        return ret;
    }
    public int getCompletePercentage(){
        if (mountExtraInfor == null)
            return 0;
        // Prints the four progress bytes on every call before returning the low 8 bits, which give
        // a value from 0 to 255.
        Tool.printHexBytes(Tool.getByte(mountExtraInfor.checkExtraInfor.getSCEI(),2, 4), "SMS getCompletePercentage ");
        return Tool.getInt(mountExtraInfor.checkExtraInfor.getSCEI(),2, 4) & 0xFF ;
    }
    public long getSASFileUid(){
        return getLongValue("SASFileUniqueID");
    }
    /**
     * Returns the raw eight-byte ID whose first four bytes are the drive or volume ID and whose
     * last four bytes are the partition tag.
     */
    public byte[] getAffiliatedLogicalMediaID(){
        byte id[] = (byte[])getByteValue("AffiliatedLogicalMediaID");
        return id;
    }
    public String getLdLvIdString(){
        return Integer.toHexString(getLdLvId()).toUpperCase();
    }
    public int getPartitionTag( ){
        byte id[] = (byte[])getByteValue("AffiliatedLogicalMediaID");
        return Tool.getInt(id, 4, 4);
    }
    public int getPartitionIndex( ){
        ArrayList realLDs = (ArrayList)device.dataManager.getEIObjects(12);
        for ( int i =0; i < realLDs.size(); i++ ){
            if ( getLdLvId() == ((LogicalDrive)realLDs.get(i)).getId() ) {
                LogicalDrive realLd = (LogicalDrive) realLDs.get(i);
                return realLd.partTag2partIdx(getPartitionTag());
            }
        }

        ArrayList realLVs = (ArrayList)device.dataManager.getEIObjects(13);
        for ( int i =0; i < realLVs.size(); i++ ){
            if ( getLdLvId() == ((LogicalVolume)realLVs.get(i)).getId() ){
                LogicalVolume realLv = (LogicalVolume)realLVs.get(i);
                return realLv.partTag2partIdx(getPartitionTag());
            }
        }
        return -1;
    }
    public int getLdLvId( ){
        byte id[] = (byte[])getByteValue("AffiliatedLogicalMediaID");
        return Tool.getInt(id, 0, 4);
    }
    public long getAffLogicalMediaId(){
        return getLongValue("AffiliatedLogicalMediaID");
    }
    public String getAffLogicalMediaIdString(){
        StringBuffer rc = new StringBuffer();

        byte id[] = (byte[])getByteValue("AffiliatedLogicalMediaID");
        for (int i = 7; i >= 0; i--) {
            rc.append(Integer.toHexString((id[i] & 0xF0) >> 4));
            rc.append(Integer.toHexString(id[i] & 0x0F));
        }
        return rc.toString().toUpperCase();
    }
    /**
     * Uses bytes 7 down to 4, so the result is the partition tag alone as eight uppercase hex
     * digits with the highest byte first.
     */
    public String getPartitionTagString(){
        StringBuffer rc = new StringBuffer();

        byte id[] = (byte[])getByteValue("AffiliatedLogicalMediaID");
        for (int i = 7; i >= 4; i--) {
            rc.append(Integer.toHexString((id[i] & 0xF0) >> 4));
            rc.append(Integer.toHexString(id[i] & 0x0F));
        }
        return rc.toString().toUpperCase();
    }

    /**
     * A raw value of 2048 multiplied by 512 and shifted right 20 bits gives 1;
     * getDataBlockSizeIndex returns the unscaled value.
     */
    public long getDataBlockSize(){
        long rc = getLongValue("DataBlockSize");
        //MB
        return (rc*(1<<9))>>20;
    }
    public long getDataBlockSizeIndex(){
        return getLongValue("DataBlockSize");
    }
    public int getMaxNumOfVLT(){
        return getIntValue("MaximumnumberofVLT");
    }
    public int getBlocksContainingInvalidData(){
        return getIntValue("BlocksContainingInvalidData");
    }
    /**
     * The count is read as an int and widened, so it never exceeds the int range.
     */
    public long getTotalNumOfDataBlocks(){
        return getIntValue("Totalnumberofdatablocks");
    }
    public String getStatusString(){
        String ret = "";
        if ( isOnline() )
            ret += "On-line, ";
        else
            ret += "Off-line, ";
        return ret;
    }
    public boolean isOnline(){
        return ((getStatus()&0x001) == 0x001) ? false:true;
    }
    /**
     * The four flag tests below check the single bits 0x100, 0x200, 0x1000 and 0x2000 of the
     * status word.
     */
    public boolean isInconsistencies(){
        return ((getStatus()&0x100) == 0x100) ? true:false;
    }
    public boolean isRecoveredButDataSuspected(){
        return ((getStatus()&0x200) == 0x200) ? true:false;
    }
    public boolean isInconsistenciesOwnedSAS(){
        return ((getStatus()&0x1000) == 0x1000) ? true:false;
    }
    public boolean isRecoveredButDataSuspectedOwnedSAS(){
        return ((getStatus()&0x2000) == 0x2000) ? true:false;
    }
    public void delMe() throws AgentException,EIException {
        device.deleteSMS(getSASUid(),getSMSUid());
    }
    /**
     * Matches only when the drive or volume ID is the same and the device maps partIdx to this
     * SMS's tag; when that lookup throws, the trace is printed and the result is false.
     */
    public boolean chkSMSByLdLv( int LdLvId, int partIdx ){
        int partTag = -1;

        if ( this.getLdLvId() == LdLvId ){
            try {
                partTag = device.getPartitionTag(LdLvId, partIdx );
                if ( this.getPartitionTag()  == partTag )
                    return true;
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }
    public boolean containsPartition( int ldlvid, int partIndex ){
        return isSMSPartition( ldlvid, partIndex );
    }
    /**
     * Returns false when the drive or volume ID differs; otherwise the partition index is compared
     * through the device's partition tag.
     */
    public boolean isSMSPartition( int ldlvid, int partIndex ){
        int partTag = -1;

        if ( this.getLdLvId() == ldlvid ){
            // An index of -1 matches the whole drive or volume without any tag lookup.
            if ( partIndex == -1 )
                return true;
            try {
                partTag = device.getPartitionTag( ldlvid, partIndex );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (  partTag == this.getPartitionTag() )
                return true;
            return false;
        }
        return false;
    }
    public int getMountState(){
        return (getStatus()&0x30) >> 4;
    }
    public int getCreateDeletState(){
        return (getStatus()&0x30) >> 4;
    }
    /**
     * Returns the first SMP in which this SMS is either the source or the destination, or null
     * when it is in neither role.
     */
    public SMP getSMP(){
        ArrayList smps = device.dataManager.getEIObjects(32);

        for ( Iterator i = smps.iterator(); i.hasNext(); ){
            SMP smp = (SMP)i.next();
            if ( smp.getSrcSMSUid() == this.getSMSUid() ||
                    smp.getDstSMSUid() == this.getSMSUid() )
                return smp;
        }
        return null;
    }
    public String getMountStateString(){
        String ret = "";
        switch ( getMountState() ) {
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
    public int getSMSMSEIO(){
        return  getIntValue("SMSMountStatusExtraInformationOffset");
    }
    public int getSMSMSEIL(){
        return  Tool.getInt(this.source, this.getSMSMSEIO(), 2);
    }
    public byte []getSMSMSEI(){
        return Tool.getByte(this.source, this.getSMSMSEIO(), this.source.length-this.getSMSMSEIO());
    }
    public boolean isDestSMS(){
        Iterator i = device.dataManager.getEIObjects(32).iterator();
        while(i.hasNext()){
            SMP smp = (SMP)i.next();
            if ( smp.getDstSMSUid() == this.getSMSUid() )
                return true;
        }
        return false;
    }
    public boolean isSrcSMS(){
        Iterator i = device.dataManager.getEIObjects(32).iterator();
        while(i.hasNext()){
            SMP smp = (SMP)i.next();
            if ( smp.getSrcSMSUid() == this.getSMSUid() )
                return true;
        }
        return false;
    }
    @Override
    public boolean equals(Object obj){
        // Two SMS objects are equal when their SMS unique IDs match; hashCode agrees with this.
        if ( obj instanceof SMS )
            if ( getSMSUid() == ((SMS)obj).getSMSUid() )
                return true;
        return false;
    }
    @Override
    public int hashCode(){
        long uid = getSMSUid();
        return (int)(uid ^ (uid >>> 32));
    }
    /**
     * The label is sent through the device's SMP label call, with this SMS as the target.
     */
    public void setLabel( String key, String value )
    throws AgentException, EIException{
        device.setSMPLabel(this, key, value );
    }
    /**
     * Compares the BAT ID string with the hex string of AffiliatedLogicalMediaID, so both must use
     * the same byte order and case.
     */
    public BAT getVirtualVolumeOfSMS(){
        ArrayList BATs = device.dataManager.getEIObjects(35);

        for ( Iterator i = BATs.iterator(); i.hasNext(); ){
            BAT bat = (BAT)i.next();
            if ( bat.getBATIdString().equals(this.getAffLogicalMediaIdString()) )
                return bat;
        }
        return null;
    }
    /**
     * Unlike the volume lookup, this one compares numeric unique IDs against the snapshot list.
     */
    public BAT getVirtualSnapshotOfSMS(){
        ArrayList BATs = device.dataManager.getEIObjects(36);

        for ( Iterator i = BATs.iterator(); i.hasNext(); ){
            BAT bat = (BAT)i.next();
            if ( bat.getBATUid() == this.getAffLogicalMediaId() )
                return bat;
        }
        return null;
    }
    /**
     * The device must find a BAT for VVUId, because the result is dereferenced at once to get its
     * owning SAS.
     */
    public SAS getOwnPoolByVVUid(long VVUId){
        BAT vv = null;
        vv = device.getBATObject(VVUId);
        return vv.getOwnSAS();
    }
    public BAT getOwnVV(){
        BAT vv = null;
        vv = device.getBATObject(getAffLogicalMediaId());
        return vv;
    }
    @Override
    public String toString(){
        // Formats as the SMS ID followed by the SAS ID in parentheses, both as 16 uppercase hex
        // digits.
        return getSMSIdString()+"("+getSASIdString()+")";
    }
}
