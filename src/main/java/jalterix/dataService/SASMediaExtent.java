/*
 * Models one media extent record decoded from a raw byte buffer, giving typed views of its IDs,
 * status flags, sizes and allocation counters. The constructor passes the buffer to the EIObject
 * base, which resolves named fields, and then calls mapping to parse the optional mount status
 * block that getOpString and getCompletePercentage read. Partition lookups search the device's
 * data manager lists of LogicalDrive and LogicalVolume objects by the drive or volume ID held in
 * the first four bytes of LogicalMediaID. Equality and hashing use only the media extent unique
 * ID.
 */
package jalterix.dataService;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;

import java.util.ArrayList;

import tool.Tool;

@SuppressWarnings("unchecked")
public class SASMediaExtent extends EIObject {
    /**
     * Null until mapping finds a nonzero offset; both progress getters check for null before
     * reading it.
     */
    public MountStatusExtraInfor mountExtraInfor;
    /**
     * mapping runs after the base constructor, so the named fields are already readable when the
     * offset is checked.
     */
    public SASMediaExtent(byte []source, Device device) throws AgentException,EIException {
        super(source, 301, "dsSASMediaExtent.def", device);
        mapping();
    }
    /**
     * The extra information block exists only when its offset field is nonzero; when it is zero
     * mountExtraInfor stays null and getOpString and getCompletePercentage give "" and 0.
     */
    public SASMediaExtent mapping() throws AgentException,EIException {
        if ( this.getSASMEMSEIO() != 0 )
            mountExtraInfor = new MountStatusExtraInfor(getSASMEMountStatusExtraInfor(), device);
        return this;
    }
    public byte[] getSource(){
        return this.source;
    }
    public long getSASUid(){
        return getLongValue("SectionAllocationSystemUniqueID");
    }
    /**
     * Reads the ID bytes from index 7 down to 0 and writes each as two hex digits, so the last
     * byte comes first; bytes 01 00 00 00 00 00 00 AB give "AB00000000000001". The ID field needs
     * at least 8 bytes.
     */
    public String getSASIdString(){
        StringBuffer rc = new StringBuffer();

        byte id[] = (byte[])getByteValue("SectionAllocationSystemUniqueID");
        for (int i = 7; i >= 0; i--) {
            rc.append(Integer.toHexString((id[i]&0xF0)>>4));
            rc.append(Integer.toHexString(id[i]&0x0F));
        }
        return rc.toString().toUpperCase();
    }
    public long getMediaExtentUid(){
        return getLongValue("MediaExtentUniqueID");
    }
    public String getMediaExtendIdString(){
        StringBuffer rc = new StringBuffer();

        byte id[] = (byte[])getByteValue("MediaExtentUniqueID");
        for (int i = 7; i >= 0; i--) {
            rc.append(Integer.toHexString((id[i] & 0xF0) >> 4));
            rc.append(Integer.toHexString(id[i] & 0x0F));
        }
        return rc.toString().toUpperCase();
    }
    public String getOpString(){
        if (mountExtraInfor == null)
            return "";
        // The first two bytes of the check block are shifted right by 5; a value of 0x40 gives 2
        // and so "Initializing, ", while any result other than 1 or 2 gives "".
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
        // Only the low 8 bits of the four bytes at offset 2 are kept, so the result lies in 0 to
        // 255.
        return Tool.getInt(mountExtraInfor.checkExtraInfor.getSCEI(),2, 4) & 0xFF ;
    }
    public int getStatus(){
        return getIntValue("MediaExtentStatusFlags");
    }
    /**
     * Bit 0 set means off-line, so a flag value of 0x11 reports false and 0x10 reports true.
     */
    public boolean isOnline(){
        return ((getStatus()&0x001) == 0x001) ? false:true;
    }
    public String getStatusString(){
        String ret = "";
        if ( isOnline() ){
            ret += "On line, ";
        }else{
            ret += "Off-line, ";
        }
        return ret;
    }
    /**
     * Bits 4 and 5 of the flags give a state from 0 to 3; 0x20 gives 2, which getMountStateString
     * reports as a failed mount.
     */
    public int getMountState(){
        return (getStatus()&0x30) >> 4;
    }
    /**
     * Reads the same two bits as getMountState.
     */
    public int getCreateDeleteState(){
        return (getStatus()&0x30) >> 4;
    }
    public String getMountStateString(){
        String ret = "";
        switch ( getMountState() ){
            case 0:
                ret = "Unmounted or Operation-in-progress.";
                break;
            case 1:
                ret = "Mount succeeded.";
                break;
            case 2:
                ret = "Mount failed.";
                break;
            case 3:
                ret = "Mount succeeded but data mby be suspect.";
                break;
        }
        return ret;
    }
    public int getMediaExtentIndexInSAS(){
        return getIntValue("MediaExtentIndexInSAS");
    }
    public int getSASMEMSEIO(){
        return getIntValue("MediaExtentMountStatusExtraInforOffset");
    }
    /**
     * Reads two bytes at the start of the extra information block, whose position comes from the
     * offset field.
     */
    public int getSASMEMSEIL(){
        return Tool.getInt(this.source, this.getSASMEMSEIO(), 2);
    }
    public long getLogicalOffsetOfBaseOfMediaExtent(){
        long rc = getLongValue("LogicalOffsetOfBaseOfMediaExtent");
        // Multiplies by 512 and then shifts right 20 bits, dropping any remainder; a raw value of
        // 4096 gives 2. The same scaling is used by getMediaExtendBaseOffset and
        // getMediaExtentSize.
        return (rc*(1<<9))>>20;
    }
    public long getLogicalMediaID(){
        return getLongValue("LogicalMediaID");
    }
    public String getLogicalMediaIDString(){
        StringBuffer rc = new StringBuffer();

        byte id[] = (byte[])getByteValue("LogicalMediaID");
        for (int i = 7; i >= 0; i--) {
            rc.append(Integer.toHexString((id[i] & 0xF0) >> 4));
            rc.append(Integer.toHexString(id[i] & 0x0F));
        }
        return rc.toString().toUpperCase();
    }
    /**
     * The partition tag is bytes 4 to 7 of LogicalMediaID, while getLdLvId reads bytes 0 to 3.
     */
    public int getPartitionTag( ){
        byte id[] = (byte[])getByteValue("LogicalMediaID");

        return Tool.getInt(id, 4, 4);
    }
    /**
     * Logical drives are searched before logical volumes; the first one whose ID matches converts
     * the tag to an index, and -1 means no match in either list.
     */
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
    /**
     * Returns 0 for a match in the logical drive list, 1 for the logical volume list, and -1 for
     * neither, checking drives first as getPartitionIndex does.
     */
    public int getPartitionType( ){
        ArrayList realLDs = (ArrayList)device.dataManager.getEIObjects(12);

        for ( int i =0; i < realLDs.size(); i++ ){
            if ( getLdLvId() == ((LogicalDrive)realLDs.get(i)).getId() ) {
                return 0;
            }
        }

        ArrayList realLVs = (ArrayList)device.dataManager.getEIObjects(13);

        for ( int i =0; i < realLVs.size(); i++ ){
            if ( getLdLvId() == ((LogicalVolume)realLVs.get(i)).getId() ){
                return 1;
            }
        }
        return -1;
    }
    public int getLdLvId( ){
        byte id[] = (byte[])getByteValue("LogicalMediaID");
        return Tool.getInt(id, 0, 4);
    }
    public String getLdLvIdString(){
        return Integer.toHexString(getLdLvId()).toUpperCase();
    }
    public long getMediaExtendBaseOffset(){
        long rc = getLongValue("MediaExtendBaseOffset");
        return (rc*(1<<9))>>20;
    }
    public long getMediaExtentSize(){
        long rc = getLongValue("MediaExtentSize");
        return (rc*(1<<9))>>20;
    }
    /**
     * Computes 2 to the power of the field minus one, truncated to int; a field of 10 gives 512.
     */
    public long getDASsize(){
        return (int)Math.pow(2, ((double)getDataAreaSectionSize()-1));
    }

    /**
     * Unlike getDASsize this uses the field directly as the exponent, so 10 gives 1024.
     */
    public long getInodeTableSize(){
        return (int)Math.pow(2, ((double)getInodeTableEntrySize()) );
    }
    public int getDataAreaSectionSize(){
        return getIntValue("DataAreaSectionSize");
    }
    public int getInodeTableEntrySize(){
        return getIntValue("InodeTableEntrySize");
    }
    public int getTotalNumberofInodesinMediaExtent(){
        return getIntValue("TotalNumberofInodesinMediaExtent");
    }
    public int getNumberOfInodesAlreadyAllocated(){
        return getIntValue("NumberOfInodesAlreadyAllocated");
    }
    public long getTotalNumberOfDataAreaSectionsInMediaExtent(){
        return getLongValue("TotalNumberOfDataAreaSectionsInMediaExtent");
    }
    public long getDataAreaSectionsAlreadyAllocatedCount(){
        return getLongValue("NumberOfDataAreaSectionsAlreadyAllocated");
    }
    /**
     * Copies from the offset to the end of the buffer, so the block is assumed to be the last item
     * in the record.
     */
    public byte []getSASMEMountStatusExtraInfor(){
        return Tool.getByte(this.source, this.getSASMEMSEIO(), this.source.length-this.getSASMEMSEIO());
    }
    public void bringOnline()
            throws AgentException, EIException{
        // Passes this extent to the device, which performs the state change.
        device.setSAS_Online_Recover_ClearSuspectData(this, 6, 1, 0);
    }
    @Override
    public boolean equals(Object obj){
        // Two extents are equal when their media extent unique IDs match; hashCode is
        // overridden to agree with this.
        if ( obj instanceof SASMediaExtent )
            if ( getMediaExtentUid() == ((SASMediaExtent)obj).getMediaExtentUid() )
                return true;
        return false;
    }
    @Override
    public int hashCode(){
        // Folds the 64-bit ID by XORing its high and low halves, so equal IDs give equal hashes as
        // equals requires.
        long uid = getMediaExtentUid();
        return (int)(uid ^ (uid >>> 32));
    }

}
