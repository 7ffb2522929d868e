/*
 * Wraps one BAT record, read from a byte buffer with the dsBAT.def layout, and exposes its IDs,
 * entry counters, timestamps and status bits along with a name, comment, group label and
 * virtual-volume attribute kept on the device. Timestamps are stored as offsets that are shifted
 * by Device.BASETIME seconds before formatting. Related objects are found by scanning the device
 * data manager's object lists: the owning BAS by BAS UID, snapshot BASes and BATs through the
 * affiliated logical media ID, and mappings through LUN filters. Label setters write to the device
 * and then reload their cached copy. getCodeOfCanDoOp combines these lookups with SMS and SMP
 * state to turn an OP_* request into a CODE_* result.
 */
package jalterix.dataService;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.DataManager;
import jalterix.data.EIObject;
import jalterix.data.filterObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
* This class obtain information of BAT.
*/
public class BAT extends EIObject {
    /**
     * Cached hex ID strings and index, filled by mapping or by the byte-only constructor; the
     * get...IdString and getIndexOfBAT methods recompute these from the source on every call
     * rather than reading the cache.
     */
    String SASid = "";
    String BASid = "";
    String BATid = "";
    int IndexOfBAT;
    public ArrayList backups = new ArrayList();
    /**
     * Local copies of the device-held labels; they start empty and are filled by mapping, the init
     * methods or the WhatEver setters.
     */
    String batName = "";
    String batComment = "";
    String groupLabel = "";

    /**
     * Stays empty until initAttribute or setVirtualVolumeAttributeWhatEver fills it, and
     * isVirtualVolume is false while it is empty.
     */
    private String virtualVolumeAttribute = "";

    /**
     * Result codes of getCodeOfCanDoOp; CODE_ALLOW is returned when no check applies, including
     * for an unrecognised op.
     */
    public static final int CODE_ALLOW = 1;
    public static final int CODE_MAPPED = 2;
    public static final int CODE_ACTIVATED = 3;
    public static final int CODE_REACH_MAX_BAT_CNT = 4;
    public static final int CODE_HAS_ACTIVATED_BAT_MEMBER = 5;
    public static final int CODE_ROLLBACK_IN_PROGRESS = 6;
    public static final int CODE_ROLLBACK_TARGET_MAPPED = 7;
    public static final int CODE_ROLLBACK_BATS_UNMAP = 8;
    public static final int CODE_ROLLBACK_BAS_SRC_SMS = 9;
    public static final int CODE_ROLLBACK_BAS_TARGET_SMS = 16;
    public static final int CODE_SMP_SYSTEM_LIMIT = 17;
    public static final int CODE_DENY = 255;

    /**
     * Operation codes passed to getCodeOfCanDoOp to choose which set of checks runs.
     */
    public static final int OP_DELETE_VIRTUAL_VOL = 1;
    public static final int OP_DELETE_VIRTUAL_SNAPSHOT = 2;
    public static final int OP_ROLLBACK = 3;

    /**
     * Set from the device UID only by the constructor that receives a Device.
     */
    long DeviceID;
    /**
     * Last size passed to setVirtualVolumeSize, recorded only after the device call returns
     * without throwing.
     */
    private long virtualVolSize = 0;

    /**
     * Decodes the buffer through the superclass with record index 303 and dsBAT.def, then calls
     * mapping, so the labels and attribute are loaded from the device during construction.
     */
    public BAT (byte[] source, Device device) throws AgentException, EIException {
        super(source, 303, "dsBAT.def", device);
        this.DeviceID = device.getUID();
        mapping();
    }

    /**
     * Sets the decode fields by hand and reads only the IDs and index; mapping is not called, so
     * the labels and the virtual-volume attribute stay empty and isVirtualVolume returns false for
     * this object.
     */
    public BAT(byte[] source) throws AgentException, EIException {
        this.source = source;
        this.defFile = "dsBAT.def";
        this.dataIndex = 303;
        initKeys();
        SASid = getSASIdString();
        BASid = getBASIdString();
        BATid = getBATIdString();
        IndexOfBAT = getIndexOfBAT();
    }

    /**
     * Refreshes the cached IDs and index, then loads the group label, name, comment and
     * virtual-volume attribute from the device; returns this so calls can be chained.
     */
    public BAT mapping() throws AgentException, EIException {
        SASid = getSASIdString();
        BASid = getBASIdString();
        BATid = getBATIdString();
        IndexOfBAT = getIndexOfBAT();
        groupLabel = getGroupLabel();
        initAttribute();
        return this;
    }

    public long getDeviceID() {
        return DeviceID;
    }

    /**
     * True when the BAT entry count and the data block entry count differ; for example, 10 BAT
     * entries against 8 data block entries gives true, while equal counts give false.
     */
    public boolean isBATBadBlock() {
        return ! ( getNumOfBATFilled() - getNumOfDataBlockFilled() == 0 );
    }

    /**
     * Scans every BAT of the owning BAS, this one included, and returns true at the first one that
     * has a bad block and was activated no earlier than this BAT (this activation time <= its
     * activation time).
     */
    public boolean showBADonGUI() {
        boolean rc = false;
        ArrayList batsSameBAS = this.getOwnBAS().getBelongBAT();
        for (int i=0; i<batsSameBAS.size(); i++) {
            BAT bat = (BAT)batsSameBAS.get(i);
            if ( bat.isBATBadBlock() && this.getActActualTime() <= bat.getActActualTime()) {
                rc = true;
                break;
            }
        }
        return rc;
    }

    public byte[] getSource() {
        return source;
    }

    /**
     * Obtain grouping label of BAT
     * */
    public String getGroupLabel() throws AgentException, EIException {
        return device.getBATGroupLabel(this);
    }

    /**
     * The boolean argument picks the label: true reads the name and false reads the comment.
     */
    private void initNameAndComment() throws AgentException, EIException {
        batName = device.getBASorBATLabel(this, true);
        batComment = device.getBASorBATLabel(this, false);
    }

    /**
     * Reloads name and comment, then reads the virtual-volume attribute from the device under key
     * entry 6 of dataServiceCode.virtualObjAttribute.
     */
    public void initAttribute() throws AgentException, EIException {
        initNameAndComment();
        virtualVolumeAttribute = device.getDataServiceAttribute(this, dataServiceCode.virtualObjAttribute[6]);
    }

    public void initName() throws AgentException, EIException {
        batName = device.getBASorBATLabel(this, true);
    }

    public void initComment() throws AgentException, EIException {
        batComment = device.getBASorBATLabel(this, false);
    }

    /**
     * Writes the label to the device, then reloads name, comment and virtual-volume attribute, so
     * all three caches reflect device state after a successful write.
     */
    public void setAttribute(String key, String value) throws AgentException, EIException {
        device.setDataServiceObjectLabel(this, key, value);
        initAttribute();
    }

    public void setName(String val) throws AgentException, EIException {
        device.setBASorBATLabel(this, true, val);
        initName();
    }

    /**
     * If the device write or the reload throws, the exception is swallowed and only the local name
     * is set, so getName returns the new value even though the device may still hold the old one.
     */
    public void setNameWhatEver(String val) {
        try {
            setName(val);
        } catch (Exception ex) {
            batName = val;
        }
    }

    public void setComment(String val) throws AgentException, EIException {
        device.setBASorBATLabel(this, false, val);
        initComment();
    }

    /**
     * Same fallback as setNameWhatEver, applied to the comment.
     */
    public void setCommentWhatEver(String val) {
        try {
            setComment(val);
        } catch (Exception ex) {
            batComment = val;
        }
    }

    public String getVirtualVolumeAttribute() {
        return virtualVolumeAttribute;
    }

    public String getName() {
        return batName;
    }

    public String getComment() {
        return batComment;
    }

    /**
     * Builds 16 upper-case hex digits from bytes 7 down to 0, two digits per byte; for example, a
     * byte 7 of 0x0A and a byte 0 of 0x3C give a string that starts with "0A" and ends with "3C".
     * The ID field must hold at least 8 bytes.
     */
    public String getSASIdString() {
        StringBuffer rc = new StringBuffer();
        byte[] id = getByteValue("SectionAllocationSystemUniqueID");
        for ( int i = 7; i >= 0; i -- ) {
            rc.append(Integer.toHexString((id[i] & 0xF0) >> 4));
            rc.append(Integer.toHexString((id[i] & 0x0F)));
        }
        return rc.toString().toUpperCase();
    }

    /**
     * Numeric form of the same ID, used to look up the owning SAS and to address the device in
     * setVirtualVolumeSize.
     */
    public long getSASUid() {
        return getLongValue("SectionAllocationSystemUniqueID");
    }

    public String getBATLabel() {
        String ret = "bat";
        return ret;
    }

    /**
     * Same byte order and formatting as getSASIdString, applied to the BAS ID field.
     */
    public String getBASIdString() {
        StringBuffer rc = new StringBuffer();
        byte[] id = getByteValue("BlockAssociationSystemUniqueID");
        for ( int i = 7; i >= 0; i -- ) {
            rc.append(Integer.toHexString((id[i] & 0xF0) >> 4));
            rc.append(Integer.toHexString((id[i] & 0x0F)));
        }
        return rc.toString().toUpperCase();
    }

    public long getBASUid() {
        return getLongValue("BlockAssociationSystemUniqueID");
    }

    /**
     * Same byte order and formatting as getSASIdString, applied to the BAT ID field.
     */
    public String getBATIdString() {
        StringBuffer rc = new StringBuffer();
        byte[] id = getByteValue("BlockAssociationTableUniqueID");
        for ( int i = 7; i >= 0; i -- ) {
            rc.append(Integer.toHexString((id[i] & 0xF0) >> 4));
            rc.append(Integer.toHexString((id[i] & 0x0F)));
        }
        return rc.toString().toUpperCase();
    }

    /**
     * Numeric BAT UID; equals, hashCode and every ownership lookup compare on this value.
     */
    public long getBATUid() {
        return getLongValue("BlockAssociationTableUniqueID");
    }

    public int getIndexOfBAT() {
        return getIntValue("IndexOfBATInSetOfBATs");
    }


    public long getTotalDataBlockEntrySize() {
        return getLongValue("TotalNumberOfDataBlockEntries");
    }

    public long getNumOfDataBlockFilled() {
        return getLongValue("NumberOfDataBlockEntries");
    }

    public long getNumOfBATFilled() {
        return getLongValue("NumberOfBATEntries");
    }

// in sector(1 sector = 512 bytes)
    public long getTotalVolumeCapacity() {
        return getLongValue("TotalVolumeCapacity");
    }

    /**
     * Converts sectors to MiB: capacity * 512 gives bytes and >> 20 divides by 1048576, so 2097152
     * sectors give 1024. Returns 0 unless the device supports 371 firmware and this BAT is a
     * virtual volume.
     */
    public long getSize()
    {
        long size = 0;

        if(device.support371FW() && isVirtualVolume() )  {
            size = (long)(getTotalVolumeCapacity()*512) >> 20;
        }

        return size;
    }

    public void setVirtualVolumeSize(long size) throws AgentException, EIException {

        // Without 371 firmware support it returns silently, and neither the device nor
        // virtualVolSize changes.
        if ( !device.support371FW() ) return;

        device.expandBAT(getSASUid(), getBASUid(), getBATUid(), size);
        virtualVolSize = size;
    }

    public int getActSeqNum() {
        return getIntValue("ActivationSequenceNumber");
    }

    /**
     * Formats the creation time. Both branches use the same format, so a "+" mark does not change
     * the result, and a zero or negative value (including -1) gives "Not Created".
     */
    public String getCreateTimeString()
    {
        boolean schedule = false;
        String timeText = String.valueOf(getCreateTime());
        long time = 0;
        // A "+" after the first character marks a scheduled value; the last character is dropped
        // before parsing.
        if ( timeText.indexOf("+") > 0 ) {
            time = Long.parseLong(timeText.substring(0, timeText.length()-1));
            schedule = true;
        }
        else {
            time = Long.parseLong(timeText);
        }
        String ret = "";
        if ( time > 0 ) {
            // Shifts the stored seconds by Device.BASETIME and then converts to milliseconds for
            // Date; a stored 100 becomes (100 + BASETIME) * 1000.
            time += Device.BASETIME;
            time *= 1000;
            Date d = new Date(time);
            if(schedule) {
                ret = device.DATE_FMT.format(d);
            } else {
                ret = device.DATE_FMT.format(d);
            }
        } else {
            ret = "Not Created";
        }
        return ret;
    }

    public int getCreateTime() {
        return getIntValue("BATCreationTime");
    }

    /**
     * With creation time 0, returns bits 5 to 7 of the last-modify value (0x20 gives 1). With -1,
     * returns 3 when those bits equal 1 and 0 otherwise. Any other creation time gives 0.
     */
    public int getStatus() {
        if( getCreateTime() == 0 ){
            return (getLastModifyTime()&0xE0) >> 5;
        } else if( getCreateTime() == -1 ){
            if( ((getLastModifyTime()&0xE0) >> 5)==1 )
                return 3;
            else
                return 0;
        }
        return 0;
    }

    /**
     * The create flag picks which word of each pair is returned, such as "Creating, " or
     * "Deleting, " for code 1.
     */
    public String getOpString(boolean create)
    {
        String ret = "";
        int status = 0;
        long creation = getCreateTime();
        if( creation == 0 ){

            // While creation time is 0, bits 5 to 7 of the last-modify value hold the operation
            // code: 1 means create or delete, 2 means initialize or merge; any other value gives
            // an empty string.
            status |= (getLastModifyTime()&0xE0) >> 5;
            switch (status)
            {
                case 1:
                    ret = create?"Creating, ":"Deleting, ";
                    break;
                case 2:
                    ret = create?"Initializing, ":"Merging, ";
                    break;
            }
        }

        return ret;
    }

    /**
     * While creation time is 0 or -1, bits 16 to 23 of the last-modify value hold the percentage;
     * 0x00320020 gives 0x32, which is 50. Otherwise it returns 0.
     */
    public int getCompletePercentage()
    {
        int percentage = 0;
        long creation = getCreateTime();
        if( creation == 0 || creation == -1 ){

            percentage = (getLastModifyTime()&0xFF0000) >> 16;
        }
        return percentage;
    }

    /**
     * Same parsing and BASETIME shift as getCreateTimeString, but a scheduled value gets the
     * "(Scheduled)" suffix and a non-positive value gives "Not Actived".
     */
    public String getActActualTimeString()
    {
        boolean schedule = false;
        String timeText = String.valueOf(getActActualTime());
        long time = 0;
        if ( timeText.indexOf("+") > 0 ) {
            time = Long.parseLong(timeText.substring(0, timeText.length()-1));
            schedule = true;
        }
        else {
            time = Long.parseLong(timeText);
        }
        String ret = "";
        if ( time > 0 ) {
            time += Device.BASETIME;
            time *= 1000;
            Date d = new Date(time);
            if(schedule) {
                ret = device.DATE_FMT.format(d) + "(Scheduled)";
            } else {
                ret = device.DATE_FMT.format(d);
            }
        } else {
            ret = "Not Actived";
        }
        return ret;
    }

    public int getActActualTime() {
        return getIntValue("BATActivationActualTime");
    }

    /**
     * Same formatting as getActActualTimeString, applied to the scheduled activation time field.
     */
    public String getActScheduleTimeString()
    {
        boolean schedule = false;
        String timeText = String.valueOf(getActScheduleTime());
        long time = 0;
        if ( timeText.indexOf("+") > 0 ) {
            time = Long.parseLong(timeText.substring(0, timeText.length()-1));
            schedule = true;
        }
        else {
            time = Long.parseLong(timeText);
        }
        String ret = "";
        if ( time > 0 ) {
            time += Device.BASETIME;
            time *= 1000;
            Date d = new Date(time);
            if(schedule) {
                ret = device.DATE_FMT.format(d) + "(Scheduled)";
            } else {
                ret = device.DATE_FMT.format(d);
            }
        } else {
            ret = "Not Actived";
        }
        return ret;
    }

    public int getActScheduleTime() {
        return getIntValue("BATActivationScheduleTime");
    }

    /**
     * Formats the whole last-modify value as a time, with no bit masking, and gives "No Modified"
     * when it is zero or negative.
     */
    public String getLastModifyTimeString() {
        long time = getLastModifyTime();
        String ret = "";
        if ( time > 0 ) {
            time += Device.BASETIME;
            time *= 1000;
            Date d = new Date(time);
            ret = device.DATE_FMT.format(d);
        } else {
            ret = "No Modified";
        }
        return ret;
    }

    public int getLastModifyTime() {
        return getIntValue("BATLastModificationTime");
    }

    /**
     * @param   maxActCnt   [in]    maximum count of activated BATs
     * @return  Return true if this BAT could be active.
     *          False if this BAT could not be active.
     * */
    public boolean canDoActive( int maxActCnt ) {
        boolean rc = false;
        BAS ownBAS = getOwnBAS();
        ArrayList bats = ownBAS.getBelongBAT();
        // Starts from 0x1C (28) and lowers it to the smallest index among BATs in the same BAS
        // that are inactive and never activated; with eligible indexes 3 and 5 it ends at 3. A BAT
        // with an index above 28 can never qualify.
        int smallIndex = 0x1C;
        Iterator i = bats.iterator();
        while ( i.hasNext() ) {
            BAT bat = (BAT)i.next();
            if ( !bat.isActive()
                && bat.getActActualTime() == 0
                && bat.getIndexOfBAT() < smallIndex ) {
                smallIndex = bat.getIndexOfBAT();
            }
        }
        // Only the eligible BAT holding that smallest index passes, so activation goes strictly in
        // index order.
        if ( !isActive()
            && getActActualTime() == 0
            && getIndexOfBAT() == smallIndex ) {
            rc = true;
        }
        // It may be activated only while the BAS holds fewer BATs than maxActCnt.
        if( rc && bats.size() >= maxActCnt ) {
            rc = false;
        }

        return rc;
    }

    /**
     * Delegates to the owning BAS, as do the two partition getters below.
     */
    public int getLdLvId() {
        return getOwnBAS().getLdLvId();
    }

    public int getPartitionTag() {
        return getOwnBAS().getPartitionTag();
    }

    public int getPartitionIndex() {
        return getOwnBAS().getPartitionIndex();
    }


    /**
     * Looks up the SAS on the device by this BAT's SAS UID.
     */
    public SAS getOwnSAS() {
        return device.getSASObject(getSASUid());
    }

    /**
     * Searches the lists with keys 22, 34 and 39 in that order and returns the first BAS whose UID
     * matches, so a match in an earlier list wins. Returns null when no list holds the BAS.
     */
    public BAS getOwnBAS() {
        ArrayList BASs = null;
        for ( int i = 0; i < 3; i ++ ) {

            switch ( i )
            {
                case 0:
                    BASs = device.dataManager.getEIObjects(22);
                    break;
                case 1:
                    BASs = device.dataManager.getEIObjects(34);
                    break;
                case 2:
                    BASs = device.dataManager.getEIObjects(39);
                    break;
                default:
                    break;
            }

            // Each list is locked while it is iterated.
            synchronized ( BASs )
            {
                Iterator iBASs = BASs.iterator();
                while ( iBASs.hasNext() ) {
                    BAS bas = (BAS)iBASs.next();
                    if ( bas.getBASUid() == getBASUid() ) return bas;
                }
            }
        }
        return null;
    }
//BAS for virtual snapshot
    public BAS getOwnBASForVirtualSnapshot() {
        ArrayList BASs = null;
        // Searches only list 39, without locking it, and returns null when there is no match.
        BASs = device.dataManager.getEIObjects(39);
        Iterator iBASs = BASs.iterator();
        while ( iBASs.hasNext() ) {
            BAS bas = (BAS)iBASs.next();
            if ( bas.getBASUid() == getBASUid() ) return bas;
        }

        return null;
    }

//BAS for virtual volume
    public BAS getOwnBASForVirtualVol() {
        ArrayList BASs = null;
        // Searches list 34; the owning virtual volume is looked up again for each BAS in the list.
        BASs = device.dataManager.getEIObjects(34);
        Iterator iBASs = BASs.iterator();
        while ( iBASs.hasNext() ) {
            BAS bas = (BAS)iBASs.next();
            if ( bas.getBASUid() == getBASUid() ) return bas;
            // Also accepts the BAS of the owning virtual volume, when there is one.
            BAT ownVV = getOwnVirtualVol();
            if( ownVV != null && bas.getBASUid() == ownVV.getOwnBAS().getBASUid() )
                return bas;
        }

        return null;
    }

// Virtual Vol for virtual snapshot BAT
    public BAT getOwnVirtualVol() {
        ArrayList BATs = null;
        // Scans list 35 for the BAT whose UID equals the affiliated logical media ID of this BAT's
        // own BAS, and returns the first match or null.
        BATs = device.dataManager.getEIObjects(35);
        Iterator iBATs = BATs.iterator();
        while(iBATs.hasNext()){
            BAT vv = (BAT)iBATs.next();
            if(vv.getBATUid() == getOwnBAS().getAffLogicalMediaId()){
                return vv;
            }
        }
        return null;
    }

    public boolean isActive() {
        // Active means a BAS in list 22 with the same UID names this BAT as its currently active
        // BAT.
        ArrayList BASs = device.dataManager.getEIObjects(22);
        Iterator i = BASs.iterator();
        while( i.hasNext() ) {
            BAS bas = (BAS)i.next();
            if ( bas.getBASUid() == getBASUid()
                && bas.getCurrentlyActiveBATUid() == getBATUid() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isActive(), run against a list the caller supplies instead of list 22.
     */
    public boolean isActive(ArrayList BASs) {
        Iterator i = BASs.iterator();
        while( i.hasNext() ) {
            BAS bas = (BAS)i.next();
            if ( bas.getBASUid() == getBASUid()
                && bas.getCurrentlyActiveBATUid() == getBATUid() ) {
                return true;
            }
        }
        return false;
    }

    public boolean isValidActive() {
        // Requires both a positive activation actual time and a positive creation time.
        if( getActActualTime() > 0 && getCreateTime() > 0 ) return true;
        else return false;
    }

    /**
     * Delegates the deletion to the device; this object is not changed here.
     */
    public void delMe() throws AgentException, EIException {
        device.deleteBAT(this);
    }

    /**
     * Equality uses only the BAT UID; hashCode agrees with it.
     */
    public boolean equals(Object obj) {
        if ( obj instanceof BAT
            && this.getBATUid() == ((BAT)obj).getBATUid() ) return true;
        else return false;
    }

    public int hashCode() {
        // Folds the 64-bit UID into 32 bits by XOR-ing its high and low halves, so
        // 0x0000000100000002 gives 1 ^ 2 = 3, and BATs that are equal always share a hash.
        long uid = getBATUid();
        return (int)(uid ^ (uid >>> 32));
    }

    public boolean isMapped() {
        // Mapped means some LUN filter's snapshot logical volume ID equals this BAT UID.
        ArrayList filters = device.dataManager.getEIObjects(DataManager.LUN_FILTER);
        for(int i=0;i<filters.size();i++){
            if(((filterObject)filters.get(i)).getSnapshotLVolId() == this.getBATUid())
                return true;
        }
        return false;
    }

    public boolean isVirtualVolume() {
        // Requires this BAT to be active or activated before, a positive creation time, and a
        // non-empty virtual-volume attribute.
        if ( ( isActive() || getActActualTime() > 0 )
            && getCreateTime() > 0
            && getVirtualVolumeAttribute() != null
            && getVirtualVolumeAttribute().length() != 0 ){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test as isVirtualVolume(), using the caller's BAS list for the active check.
     */
    public boolean isVirtualVolume(ArrayList BASs) {
        if ( ( isActive(BASs) || getActActualTime() > 0 )
            && getCreateTime() > 0
            && getVirtualVolumeAttribute() != null
            && getVirtualVolumeAttribute().length() != 0 ){
            return true;
        } else {
            return false;
        }
    }

    public boolean isVirtualSnapshot() {
        // Once active or activated and created, it is a virtual snapshot when some BAT in list 23
        // has a UID equal to the own BAS's affiliated logical media ID. If no own BAS is found,
        // the result is false.
        if( ( isActive() || getActActualTime() > 0 ) && getCreateTime() > 0 ){
            Iterator i = device.dataManager.getEIObjects(23).iterator();
            while( i.hasNext() ) {
                BAT bat = (BAT)i.next();
                BAS bas = null;
                if ((bas=getOwnBAS()) != null &&bas.getAffLogicalMediaId() == bat.getBATUid() ) return true;
            }
        }

        return false;
    }


    /**
     * Produces "BAT: <BAT id>(SAS: <SAS id>,BAS: <BAS id>)" from freshly computed ID strings.
     */
    public String toString() {
        return "BAT: " + getBATIdString() + "(SAS: " + getSASIdString() + ",BAS: " + getBASIdString() + ")";
    }

    /**
     * Changes only the local group label; the device is not written.
     */
    public void setGroupLableWhatEver(String val) {
        this.groupLabel = val;
    }

    /**
     * Writes through setAttribute and then sets the local copy. If the device write throws, the
     * exception propagates and the local copy stays as it was.
     */
    public void setVirtualVolumeAttributeWhatEver(String value) throws AgentException, EIException {
        setAttribute( dataServiceCode.virtualObjAttribute[6], value );
        virtualVolumeAttribute = value;
    }

// for virtual volume
    public ArrayList getBelongBASForVirtualSnapshot() {
        // Only a virtual volume has these; any other BAT gets an empty list. Collects the BASes in
        // list 39 whose affiliated logical media ID is this BAT UID and skips any already in the
        // result.
        ArrayList rc = new ArrayList();
        if ( !isVirtualVolume() ) return rc;
        ArrayList BASs = null;
        BASs = device.dataManager.getEIObjects(39);
        if (BASs != null) {
            Iterator iBASs = BASs.iterator();
            while ( iBASs.hasNext() ) {
                BAS bas = (BAS)iBASs.next();
                if ( bas.getAffLogicalMediaId() == getBATUid() && !rc.contains(bas) ) {
                    rc.add(bas);
                }
            }
        }
        return rc;
    }

    public ArrayList getBelongBASForVolPairAsync() {
        // Same selection as getBelongBASForVirtualSnapshot, drawn from list 40.
        ArrayList rc = new ArrayList();
        if ( !isVirtualVolume() ) return rc;
        ArrayList BASs = null;
        BASs = device.dataManager.getEIObjects(40);
        if (BASs != null) {
            Iterator iBASs = BASs.iterator();
            while ( iBASs.hasNext() ) {
                BAS bas = (BAS)iBASs.next();
                if ( bas.getAffLogicalMediaId() == getBATUid() && !rc.contains(bas) ) {
                    rc.add(bas);
                }
            }
        }
        return rc;
    }

//Get Belong VirtualSnapshot BATs for virtual volume
    public ArrayList getBelongBATs() {
        // For each snapshot BAS of this virtual volume, adds every BAT in list 23 with that BAS
        // UID. contains uses equals on BAT UIDs, so a UID appears once.
        ArrayList rc = new ArrayList();
        if ( !isVirtualVolume() ) return rc;
        ArrayList BATs = null;
        BATs = device.dataManager.getEIObjects(23);
        if (BATs != null) {
            Iterator iBASs = this.getBelongBASForVirtualSnapshot().iterator();
            while ( iBASs.hasNext() ) {
                BAS bas = (BAS)iBASs.next();
                Iterator iBATs = BATs.iterator();
                while( iBATs.hasNext() ) {
                    BAT bat = (BAT)iBATs.next();
                    if ( bat.getBASUid() == bas.getBASUid() && !rc.contains(bat) ) {
                        rc.add(bat);
                    }
                }
            }
        }
        return rc;
    }

//Get Belong VirtualSnapshots for virtual volume
    public ArrayList getBelongVirtualSnapshot() {
        // Same as getBelongBATs, but the candidate BATs come from list 36.
        ArrayList rc = new ArrayList();
        if ( !isVirtualVolume() ) return rc;
        ArrayList BATs = null;
        BATs = device.dataManager.getEIObjects(36);
        if (BATs != null) {
            Iterator iBASs = this.getBelongBASForVirtualSnapshot().iterator();
            while ( iBASs.hasNext() ) {
                BAS bas = (BAS)iBASs.next();
                Iterator iBATs = BATs.iterator();
                while( iBATs.hasNext() ) {
                    BAT bat = (BAT)iBATs.next();
                    if ( bat.getBASUid() == bas.getBASUid() && !rc.contains(bat) ) {
                        rc.add(bat);
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Counts BATs in every snapshot BAS of this virtual volume that are inactive and never
     * activated; two BASes with 3 and 2 such BATs give 5. A BAT that is not a virtual volume gets
     * 0.
     */
    public int getAvailableActivatedBATCnt() {
        int cnt = 0;
        if( !isVirtualVolume() ) return cnt;
        Iterator i = this.getBelongBASForVirtualSnapshot().iterator();
        while( i.hasNext() ) {
            BAS bas = (BAS)i.next();
            Iterator j = bas.getBelongBAT().iterator();
            while( j.hasNext() ) {
                BAT bat = (BAT)j.next();
                if ( ! bat.isActive() && bat.getActActualTime() == 0 ) {
                    ++cnt;
                }
            }
        }
        return cnt;
    }

    /**
     * Finds the SMS for this BAT UID, then returns the SMP of the first snapshot whose SMS is a
     * source and whose SMP's destination SMS UID matches it. Returns null when this is not a
     * virtual volume or when nothing matches.
     */
    public SMP getVolPair() {
        SMP ret = null;
        SMS src = null,tmp = null;
        SMP smp = null;
        if(!isVirtualVolume()) return ret;
        if( (tmp = device.getSMSByBATUid(getBATUid())) != null){
            Iterator i = this.getBelongVirtualSnapshot().iterator();
            while( i.hasNext() ) {
                BAT tmpBAT = (BAT)i.next();
                if( (src = device.getSMSByBATUid(tmpBAT.getBATUid())) != null && src.isSrcSMS()){
                    if((smp = src.getSMP()) != null && smp.getDstSMSUid() == tmp.getSMSUid()){
                        ret = smp;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * True only when a volume pair exists and it reports being split, having update tracking
     * disabled and having a sync in progress, with the checks made in that order.
     */
    public boolean rollBack() {
        boolean rc = false;
        if(!isVirtualVolume()) return rc;
        SMP smp = null;
        if((smp = getVolPair()) != null && smp.isVolSplit() && smp.disableUpdateTracking() && smp.syncIsInProgress()){
            rc = true;
        }
        return rc;
    }

/**
 * @param op    [in] action name, refer to OP_* defined in this class.
 *
 */
    public int getCodeOfCanDoOp( int op ) {
        // For any op that matches none of the branches, nothing changes the code, so CODE_ALLOW is
        // returned.
        int code = CODE_ALLOW;
        if ( op == OP_DELETE_VIRTUAL_SNAPSHOT ) {
            // A mapped snapshot is reported before the rollback state of its owning virtual volume
            // is checked.
            if ( this.isMapped() ) code = CODE_MAPPED;
            else if(this.getOwnVirtualVol() != null && this.getOwnVirtualVol().rollBack()) code = CODE_ROLLBACK_IN_PROGRESS;

        } else if ( op == OP_DELETE_VIRTUAL_VOL ) {
            // Each failing check returns at once, so a mapped virtual volume reports CODE_MAPPED
            // even when a rollback is running.
            if ( this.isMapped() ) {
                code = CODE_MAPPED;
                return code;
            } else if(this.rollBack()){
                code = CODE_ROLLBACK_IN_PROGRESS;
                return code;
            }
            // Any snapshot that is active or activated before blocks the delete with
            // CODE_HAS_ACTIVATED_BAT_MEMBER.
            if ( this.getBelongVirtualSnapshot().size() != 0 ) {
                int cnt = 0;
                Iterator i = this.getBelongVirtualSnapshot().iterator();
                while ( i.hasNext() ) {
                    BAT bat = (BAT)i.next();
                    if ( bat.isActive() || bat.getActActualTime() != 0 ) ++cnt;
                }
                if ( cnt > 0 ) {
                    code = CODE_HAS_ACTIVATED_BAT_MEMBER;
                    return code;
                }
            }
            // Asks each snapshot for its own delete check, and the volume reports CODE_MAPPED as
            // soon as one snapshot is mapped.
            for ( int i = 0; i < this.getBelongVirtualSnapshot().size(); i ++ ) {
                BAT dBAT = (BAT)this.getBelongVirtualSnapshot().get(i);
                int ret = -1;
                if ( i == this.getBelongVirtualSnapshot().size()-1 &&  dBAT.getActActualTime() != 0 ) break;
                ret = dBAT.getCodeOfCanDoOp(BAT.OP_DELETE_VIRTUAL_SNAPSHOT);
                if ( ret == CODE_MAPPED ) {
                    code = CODE_MAPPED;
                    return code;
                }
            }
        } else if ( op == OP_ROLLBACK ) {
            // A mapped BAT activated later than this one sets CODE_ROLLBACK_BATS_UNMAP, but the
            // checks below still run and any of them overrides it. For example, a later mapped BAT
            // together with a paired source SMS returns 9, not 8.
            Iterator i = device.dataManager.getEIObjects(23).iterator();
            while ( i.hasNext() ) {
                BAT bat = (BAT)i.next();
                if ( bat.getActActualTime() > this.getActActualTime() && bat.isMapped() ) {
                    code = CODE_ROLLBACK_BATS_UNMAP;
                    break;
                }
            }

            // An SMS on this BAS's logical volume and partition that has an SMP returns 9 when it
            // is the source and 16 when it is the destination.
            SMS dSMS = null;
            if( (dSMS = device.getSMSObject(getOwnBAS().getLdLvId(), getOwnBAS().getPartitionIndex()))!=null )
            {
                if(dSMS.getSMP() != null && dSMS.isSrcSMS()){
                    return CODE_ROLLBACK_BAS_SRC_SMS;
                }
                else if(dSMS.getSMP() != null && dSMS.isDestSMS()){
                    return CODE_ROLLBACK_BAS_TARGET_SMS;
                }
            }

            // The remaining checks return in this order: a rollback already in progress on the own
            // BAS, then the own BAS's volume being mapped.
            if(getOwnBAS().rollbackInProgress()){
                return CODE_ROLLBACK_IN_PROGRESS;
            }

            BAS bas = null;
            if( (bas=getOwnBAS()) != null && device.IsLdLvMapped(bas.getLdLvId(), bas.getPartitionIndex()) ){
                return CODE_ROLLBACK_TARGET_MAPPED;
            }

            // Once list 32 holds 16 or more objects, CODE_SMP_SYSTEM_LIMIT is returned.
            if(device.dataManager.getEIObjects(32).size() >= 16){
                return CODE_SMP_SYSTEM_LIMIT;
            }
        }
        // Reached with CODE_ALLOW, or with CODE_ROLLBACK_BATS_UNMAP when that was the only
        // rollback check that failed.
        return code;
    }
}
