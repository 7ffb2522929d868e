package jalterix;

import jalterix.data.DataManager;
import jalterix.data.IscsiIQN;
import jalterix.data.LunMap;
import jalterix.data.LunPackage;
import jalterix.data.WWNLabel;
import jalterix.dataService.BAT;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import tool.Tool;

public class Device implements Cloneable {

    Agent agent;

    CreateEICmd cmd;

    public int deviceID;

    public String name;

    public DataManager dataManager = new DataManager();

    public boolean supportIscsiIQN = true;

    /**
     * 批次執行EICmd
     * @param EICmds
     * @return 傳回值
     * @throws AgentException
     * @throws EIException
     */
    synchronized public byte[][] executeBatchEICmd(byte[][] EICmds) throws AgentException, EIException {

        int MAX_BUFFER = 1900;

        int cmdcount = 0;

        int requirepacketlength = 2;

        int i = 0;

        int EICmdsOffset = 0;

        byte[][] ReturnEICmds = new byte[EICmds.length][];

        long totalcost = 0;

        byte data[];

        // Packs as many non-null commands as fit in one packet of at most MAX_BUFFER bytes.
        // Layout: a 2-byte command count, then each command as a 2-byte length and its bytes.
        // Commands of 100 bytes each cost 102 bytes apiece, so 18 fit (2 + 18*102 = 1838), and a
        // 19th would reach 1940.
        while ( EICmdsOffset < EICmds.length ) {

            requirepacketlength = 2;

            cmdcount = 0;

            for ( i = EICmdsOffset ; i < EICmds.length ; i++ ) {

                if ( EICmds[i] != null ) {

                    if ( (requirepacketlength + EICmds[i].length + 2) > MAX_BUFFER )
                        break;
                    requirepacketlength += ( EICmds[i].length + 2 );
                    cmdcount++;
                }
            }
            data = new byte[requirepacketlength];
            int offset = 0;
            Tool.setValue(data, cmdcount, offset, 2);
            offset += 2;
            int currentCmdCount = 0;
            for ( i = EICmdsOffset ; i < EICmds.length ; i++ ) {
                if ( EICmds[i] != null ) {
                    Tool.setValue(data, EICmds[i].length, offset, 2);
                    offset += 2;
                    Tool.setValue(data, EICmds[i], offset, EICmds[i].length);
                    offset += EICmds[i].length;
                    currentCmdCount++;
                    if ( currentCmdCount == cmdcount )
                        break;
                }
            }
            byte[] outputData = new byte[2048];

            agent.BatchEICmd(data, outputData, deviceID);

            int ReturnCount = Tool.getInt(outputData, 0, 2);

            offset = 2;

            // Each reply entry is a 2-byte index, which is ignored, a 2-byte length and the data.
            // Replies fill ReturnEICmds in order, starting at EICmdsOffset.
            for ( i = 0 ; i < ReturnCount ; i++ ) {
                // command index, not used
                Tool.getInt(outputData, offset, 2);
                offset += 2;
                int length = Tool.getInt(outputData, offset, 2);
                offset += 2;
                ReturnEICmds[EICmdsOffset + i] = Tool.getByte(outputData, offset, length);
                offset += length;
            }
            // The next packet starts at the first slot the device did not answer, so unanswered
            // commands are sent again in the next round.
            EICmdsOffset += ReturnCount;
            if ( EICmdsOffset >= EICmds.length )
                return ReturnEICmds;

        }

        return ReturnEICmds;
    }

    private boolean UseLogicalDriveListCache = false;

    private HashMap LogicalDriveListCacheBuffer;

    /**
     * 開啟取得LogicalDriveListen cache
     */
    synchronized public void EnableLogicalDriveListCache() {
        // Enabling replaces the map, dropping any earlier entries. Entries stay until the cache is
        // disabled.
        LogicalDriveListCacheBuffer = new HashMap();
        UseLogicalDriveListCache = true;
    }

    /**
     * 關閉取得LogicalDrive cache
     */
    synchronized public void DisableLogicalDriveListCache() {
        UseLogicalDriveListCache = false;
        LogicalDriveListCacheBuffer.clear();
    }

    /**
     * 取得logicalDrive list
     * @param logicalVolumeId
     * @return
     * @throws AgentException
     * @throws EIException
     */
    synchronized public long[] getLogicalDriveList(int logicalVolumeId) throws AgentException, EIException {
        if ( UseLogicalDriveListCache ) {
            Vector cachedata = (Vector) LogicalDriveListCacheBuffer.get(new Integer(logicalVolumeId));
            if ( cachedata != null ) {
                // Returns a fresh array on every hit, so callers cannot change the cached values.
                long[] rc = new long[cachedata.size()];
                Iterator ite = cachedata.iterator();
                int index = 0;
                while ( ite.hasNext() ) {
                    Long value = (Long) ite.next();
                    rc[index] = value.longValue();
                    index++;
                }
                return rc;
            }
        }
        byte[] outputData = new byte[1024];
        agent.ndPassThrough(cmd.getLogicalDriveList(logicalVolumeId), outputData, deviceID);
        this.chkStatus(outputData);

        // The drive count is a single byte at offset 8. Drive ids are 4 bytes each from offset 12,
        // so drive 2 is at bytes 20–23.
        int count = Tool.getInt(outputData, 8, 1);

        long[] rc = new long[count];

        int offset;

        for ( int i = 0 ; i < count ; i++ ) {
            offset = i * 4 + 12;
            rc[i] = Tool.getInt(outputData, offset, 4);
        }
        if ( UseLogicalDriveListCache ) {
            Vector cachedata = new Vector();
            for ( int i = 0 ; i < count ; i++ ) {
                cachedata.add(new Long(rc[i]));
            }
            LogicalDriveListCacheBuffer.put(new Integer(logicalVolumeId), cachedata);
        }
        return rc;
    }

    synchronized public void getLogicalDrive342(long logicalDriveId, byte[] outputData) throws AgentException, EIException {

        // Id 0 is rejected with status 0x32 before any device call.
        if ( logicalDriveId == 0 )
            throw new EIException(0x32);
        agent.ndPassThrough(cmd.getLogicalDrive342(logicalDriveId), outputData, deviceID);

        this.chkStatus(outputData);

    }

    synchronized public void getLogicalDrive347(long logicalDriveId, byte[] outputData) throws AgentException, EIException {

        if ( logicalDriveId == 0 )
            throw new EIException(0x32);
        agent.ndPassThrough(cmd.getLogicalDrive347(logicalDriveId), outputData, deviceID);

        this.chkStatus(outputData);
    }

    /**
     * @param logicalChlNum
     * @param nodeType
     * @return per host: [0] node type, [1] WWN in hex, [2] SAS address in hex
     * @throws AgentException
     * @throws EIException
     */
    synchronized public String[][] getHostIdentifier(int logicalChlNum, int nodeType) throws AgentException, EIException {

        byte[] output = new byte[20];

        // The first call, with count 0, only fetches the sequence number and host total. The
        // second call fetches up to 32 hosts using that sequence.
        agent.ndPassThrough(cmd.getHostIdList(logicalChlNum, nodeType, 0, 0, 0), output, deviceID);

        this.chkStatus(output);

        // 0xFFFE at byte 6 is reported as status 0x59.
        if ( Tool.getInt(output, 6, 2) == 0xFFFE )
            throw new EIException(0x59);

        int seq = Tool.getInt(output, 8, 4);

        int count = Tool.getInt(output, 12, 4) > 32 ? 32 : Tool.getInt(output, 12, 4);

        output = new byte[20 + 20 * count];

        agent.ndPassThrough(cmd.getHostIdList(logicalChlNum, nodeType, seq, count, 0), output, deviceID);

        this.chkStatus(output);

        count = Tool.getInt(output, 12, 4);

        String[][] rc = new String[count][3];

        // Hosts are 20-byte records from offset 20. Host 1 starts at 40: node type at bytes 41–43,
        // WWN at 44–51, SAS address at 52–59, all big-endian.
        for ( int i = 0 ; i < count ; i++ ) {
            rc[i][0] = String.valueOf(Tool.getIntInBig(output, i * 20 + 20 + 1, 3)).toUpperCase();
            rc[i][1] = Long.toHexString(Tool.getLongInBig(output, i * 20 + 20 + 4, 8)).toUpperCase();
            rc[i][2] = Long.toHexString(Tool.getLongInBig(output, i * 20 + 20 + 12, 8)).toUpperCase();
        }
        return rc;
    }

    synchronized public void getAllISCSIHostAttribute() throws AgentException,
            EIException {

        byte[] output = null;
        int tolNoOfSet, tolNoOfAttri;
        int lenOfOnePass = 512;
        ArrayList IQNs = new ArrayList();
        int status = 0;
        int attriIdNo = 0;

        // get getHostIdList_OverallAttributeCnt
        output = new byte[24];
        agent.ndPassThrough(cmd.getHostIdList_OverallAttributeCnt(), output, deviceID);
        Tool.getInt(output, 4, 2);

        try {
            // A status of 0xFFFF marks the device as lacking iSCSI IQN support before the error is
            // passed on.
            this.chkISCSIAddiStatus(output);
        } catch ( EIException ex ) {
            if ( ex.status == 0xFFFF )
                this.supportIscsiIQN = false;
            throw ex;
        }

        if ( Tool.getInt(output, 6, 2) == 0xFFFE )
            throw new EIException(0x59);

        tolNoOfSet = Tool.getInt(output, 12, 4);
        tolNoOfAttri = Tool.getInt(output, 16, 4);
        Tool.getInt(output, 20, 4);

        // Pages through one attribute set per call. Each reply names the next id at byte 12, and a
        // nonzero status at byte 6 ends the walk. A failed call also ends it and keeps the sets
        // already read.
        do {
            output = new byte[lenOfOnePass];
            try {
                agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(1, attriIdNo, 0, 1, 0, lenOfOnePass, new byte[0]), output, deviceID);
                this.chkISCSIAddiStatus(output);
            } catch ( Exception ex ) {
                break;
            }

            attriIdNo = Tool.getInt(output, 12, 4);

            status = Tool.getInt(output, 6, 2);

            // No sets and no attributes means iSCSI IQN is not supported.
            if ( tolNoOfAttri == 0 && tolNoOfSet == 0 )
                throw new EIException(0x59, "Not support iSCSI IQN");

            IscsiIQN iqn = new IscsiIQN(Tool.shiftByte(output, 28), this, tolNoOfAttri / tolNoOfSet);
            IQNs.add(iqn);
        } while ( status == 0 );

        // IQNs are stored under data key 30. deleteIscsiIQN removes entries from that same list.
        this.dataManager.addData(30, IQNs);

    }

    synchronized public Vector getCurrentDiscoveryList() throws AgentException,
            EIException {

        Vector ret = new Vector();
        byte[] output = null;
        int lenOfOnePass = 512;
        int status = 0;
        int attriIdNo = 0;

        // get getHostIdList_OverallAttributeCnt
        output = new byte[24];
        agent.ndPassThrough(cmd.getHostIdList_OverallAttributeCnt(), output, deviceID);
        Tool.getInt(output, 4, 2);

        this.chkISCSIAddiStatus(output);

        if ( Tool.getInt(output, 6, 2) == 0xFFFE )
            throw new EIException(0x59);

        Tool.getInt(output, 12, 4);
        Tool.getInt(output, 16, 4);
        Tool.getInt(output, 20, 4);

        do {
            output = new byte[lenOfOnePass];
            try {
                // Action 0x81 reads discovery attributes, where getAllISCSIHostAttribute uses
                // action 1.
                agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(0x81, attriIdNo, 0, 1, 0, lenOfOnePass, new byte[0]), output, deviceID);

                this.chkISCSIAddiStatus(output);
            } catch ( Exception ex ) {
                break;
            }

            attriIdNo = Tool.getInt(output, 12, 4);

            status = Tool.getInt(output, 6, 2);

            attriIdNo = Tool.getInt(output, 12, 4);
            byte[] data;
            int attriDataLength = 0;
            int code = 0;
            data = null;
            int offset = 0;
            // Reads the first two attribute records of the payload at byte 28. Each record is a
            // 1-byte code, a 2-byte length at +2 and the data at +4. Only code 2 values are kept.
            // A first record of 5 data bytes puts the second record at offset 9.
            for ( int i = 0 ; i < 2 ; i++ ) {
                code = Tool.getInt(Tool.shiftByte(output, 28), offset, 1);
                attriDataLength = Tool.getInt(Tool.shiftByte(output, 28), 2 + offset, 2);

                if ( code == 2 ) {
                    data = Tool.getByte(Tool.shiftByte(output, 28), 4 + offset, attriDataLength);
                    String curDiscoveryVal = new String(Tool.getByte(data, 0, data.length));
                    ret.add(curDiscoveryVal);
                    offset += 4 + attriDataLength;
                } else {
                    offset += 4 + attriDataLength;
                }
            }
        } while ( status == 0 );

        return ret;
    }

    /**
     * @param id Id no
     * @param attriCode attribute code
     */
    synchronized public void getISCSIHostAttribute(int id, int attriCode, byte[] output) throws AgentException, EIException {

        // Id 0 is rejected with status 0x59 before any device call.
        if ( id == 0 )
            throw new EIException(0x59);
        agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(1, id, attriCode, 1, 0, 512, new byte[0]), output, deviceID);

        this.chkISCSIAddiStatus(output);

    }

    /**
     * @param attriMap key=attribute code value=value
     */
    synchronized public byte[] createOrEditISCSIHostAttribute(int id, LinkedHashMap attriMap) throws AgentException, EIException {
        // set up input data
        int dataLength = 0;
        int offset = 0;
        byte[] output = new byte[512];
        String data;

        // The first pass sizes the buffer and the second pass writes it, so both must agree on
        // each code's data length. Records follow the LinkedHashMap's key order.
        for ( Iterator iter = attriMap.keySet().iterator() ; iter.hasNext() ; ) {
            Integer attriCode = (Integer) iter.next();
            String attriData = (String) attriMap.get(attriCode);
            if ( attriCode.intValue() == 4 || attriCode.intValue() == 3 ) {
                dataLength += 4;
            } else if ( attriCode.intValue() == 1 ) {
                // Code 1 arrives as decimal text, and its byte width is the length of its hex
                // form. For example, "300" becomes "12C", which is written as a 3-byte value.
                data = Integer.toHexString(Integer.valueOf(attriData));
                dataLength += data.getBytes().length;
            } else {
                dataLength += attriData.getBytes().length;
            }
        }
        byte[] attri = new byte[4 * attriMap.size() + dataLength];

        for ( Iterator iter = attriMap.keySet().iterator() ; iter.hasNext() ; ) {
            Integer attriCode = (Integer) iter.next();
            String attriData = (String) attriMap.get(attriCode);
            boolean na = attriData.length() == 0 || attriData.equals("");

            // Every record has a 4-byte header: code, a zero byte, then a 2-byte data length. An
            // empty value writes length 0 and no data.
            switch ( attriCode ) {
            case 0x01:
                data = Integer.toHexString(Integer.valueOf(attriData)).toUpperCase();
                Tool.setValue(attri, attriCode.intValue(), 0 + offset, 1);
                attri[1 + offset] = 0;
                Tool.setValue(attri, data.getBytes().length, 2 + offset, 2);
                Tool.setValue(attri, Integer.valueOf(attriData).intValue(), 4 + offset, data.getBytes().length);
                offset += 4 + data.getBytes().length;
                break;

            case 0x02:
            case 0x05:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
                Tool.setValue(attri, attriCode.intValue(), 0 + offset, 1);
                attri[1 + offset] = 0;
                Tool.setValue(attri, na ? 0 : attriData.length(), 2 + offset, 2);
                if ( !na )
                    Tool.setValue(attri, attriData.getBytes(), 4 + offset, attriData.getBytes().length);
                offset += 4 + (na ? 0 : attriData.getBytes().length);
                break;

            case 0x04:
            case 0x03:
                Tool.setValue(attri, attriCode.intValue(), 0 + offset, 1);
                attri[1 + offset] = 0;
                Tool.setValue(attri, na ? 0 : 4, 2 + offset, 2);
                // Codes 3 and 4 hold IPv4 addresses packed into 4 bytes.
                if ( !na )
                    Tool.setValue(attri, Tool.getIpByte(attriData), 4 + offset, 4);
                offset += 4 + (na ? 0 : 4);
                break;
            default:
                break;
            }
        }

        agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(2, id, 0, 0, 0, attri.length, attri), output, deviceID);

        this.chkISCSIAddiStatus(output);

        // The caller gets the reply without its first 12 bytes.
        return Tool.shiftByte(output, 12);
    }

    public void deleteIscsiIQN(IscsiIQN iqn) throws AgentException, EIException {

        byte[] output = new byte[20];

        // Action 2 with no attribute data deletes the IQN. The cached entry is removed only after
        // the status check passes.
        agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(2, iqn.getId(), 0, 0, 0, 0, new byte[0]), output, deviceID);

        this.chkISCSIAddiStatus(output);

        this.dataManager.getEIObjects(30).remove(iqn);

    }

    private boolean HostLunUseCache = false;

    private HashMap HostLunCache = new HashMap();

    public void EnableHostLunCache() {
        this.HostLunUseCache = true;
    }

    public void DisableHostLunCache() {
        this.HostLunUseCache = false;
        this.HostLunCache.clear();
    }

    /**
     * 取得LUN對應
     * @param logicalChlNum logicalCHannel 號碼
     * @param scsiID SCSI ID
     * @param lun
     * @return
     * @throws AgentException
     * @throws EIException
     */
    synchronized public Vector getHostLun(int logicalChlNum, int scsiID, int lun) throws AgentException, EIException {

        if ( HostLunUseCache ) {
            // The key joins channel, SCSI id and lun. The cached Vector itself is returned, so
            // changes a caller makes to it show up on later hits.
            String key = logicalChlNum + "_" + scsiID + "_" + lun;
            Vector cacherc = (Vector) HostLunCache.get(key);
            if ( cacherc != null ) {
                return cacherc;
            }
        }

        Vector rc = new Vector();

        byte[] output = new byte[24];

        agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, scsiID, lun, 0, 0), output, deviceID);

        this.chkStatus(output);

        if ( Tool.getInt(output, 6, 2) == 0xFFFE )
            throw new EIException(0x59);

        Tool.getInt(output, 8, 2);
        int count = Tool.getInt(output, 10, 2);

        // Host-name lists (lun 255) use 12-byte entries and LUN maps use 20-byte entries. With gap
        // 90, a page buffer is 12 + 90*20 = 1812 or 12 + 90*12 = 1092 bytes.
        int extendSize = ( ( lun == 255 ) ? 12 : 20);

        // A zero count means the header itself holds at most one mapping: volume id at byte 12 and
        // partition at byte 16. An id of 0, or lun 255, yields an empty list, and that empty
        // result is cached too.
        if ( count == 0 ) {

            int id = Tool.getInt(output, 12, 4);

            if ( id == 0 || lun == 255 ) {
                if ( this.HostLunUseCache ) {
                    String key = logicalChlNum + "_" + scsiID + "_" + lun;
                    HostLunCache.put(key, rc);
                }
                return rc;
            }

            int partNo = Tool.getInt(output, 16, 1);

            rc.add(new LunPackage(id, partNo, logicalChlNum, scsiID, lun, 0));

        } else {
            int endIdx = count;

            int startIdx = 0;

            int gap = 90;

            int totalCnt = 0;

            // totalCnt counts descriptor blocks, not finished entries, because count from the
            // first reply is a block count. One mapping can span several 20-byte blocks.
            while ( totalCnt < endIdx ) {

                output = new byte[12 + (gap * extendSize)];

                agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, scsiID, lun, startIdx, gap), output, deviceID);

                this.chkStatus(output);

                int entryIndex = 0;

                if ( lun == 255 ) {
                    int entries = Tool.getInt(output, 10, 2);

                    // Drops the 12-byte page header so that descriptor j sits at j*12. j runs
                    // across all entries of the page.
                    output = Tool.shiftByte(output, 12);
                    startIdx += entries;

                    for ( int i = 0 , j = 0 ; i < entries ; i++ ) {

                        String hostId = null;
                        StringBuffer name = new StringBuffer();

                        for ( int block = 0 ; ; ) {

                            byte[] wwnBytes = Tool.getByte(output, j * 12, 12);
                            WWNLabel wwn = new WWNLabel(wwnBytes, this);

                            if ( block == 0 )
                                hostId = Long.toHexString(Tool.getLong(wwn.getHostIdBytes(), 0, 8));
                            else {
                                name.append(new String(wwn.getNameBytes()));
                            }
                            block++;
                            j++;
                            totalCnt++;
                            if ( !wwn.hasMoreDescriptor() )
                                break;
                        }
                        rc.add(new LunPackage(hostId, name, entryIndex++));
                    }
                    continue;
                }

                int entries = Tool.getInt(output, 10, 2);
                startIdx += entries;

                output = Tool.shiftByte(output, 12);

                for ( int i = 0 , j = 0 ; i < entries ; i++ ) {

                    LunMap lunmap = null;
                    int lvId = 0;
                    int partNo = 0;
                    int mode = 0;
                    long snapshotLVolId = 0;

                    String hostId = null;
                    String mask = null;
                    StringBuffer name = new StringBuffer();

                    for ( int block = 0 ; ; ) {

                        byte[] lunBytes;

                        // A block that cannot be read from the reply ends the entry's descriptor
                        // chain.
                        try {
                            lunBytes = Tool.getByte(output, j * 20, 20);
                        } catch ( Exception ex ) {
                            break;
                        }

                        lunmap = new LunMap(lunBytes, this);

                        if ( block == 0 ) {
                            // For data-service allocations, the volume and partition come from the
                            // snapshot's BAT when one exists. Otherwise they come from the map
                            // entry itself.
                            if ( !lunmap.isDataServiceAlloc() ) {
                                lvId = lunmap.getLogicalVolumeID();
                                partNo = lunmap.getPartitionIndex();
                            } else {
                                // if a BAT exists for this snapshot, take its
                                // logical volume id and partition number
                                snapshotLVolId = lunmap.getSnapShotLogicalVolID();
                                BAT bat = getBATObject(snapshotLVolId);
                                if ( bat != null ) {
                                    lvId = bat.getOwnBAS().getLdLvId();
                                    partNo = bat.getOwnBAS().getPartitionIndex();
                                }
                                else{
                                    lvId = lunmap.getLogicalVolumeID();
                                    partNo = lunmap.getPartitionIndex();
                                }
                            }

                            // The all-zero mask applies only when the device reports a single
                            // block that still announces more descriptors. A later mask block
                            // replaces it.
                            if ( count == 1 && lunmap.hasMoreDescriptor() ) {
                                mask = "0000000000000000";
                            }

                            mode = lunmap.getMode();

                            hostId = Long.toHexString(Tool.getLong(lunmap.getIdTemplateBytes(), 0, 8));

                        } else {
                            // In follow-on blocks, mode bit 0x01 decides what the block carries.
                            // When it is clear, the block holds an ID mask; when set, it holds a
                            // name fragment, and fragments are joined.
                            if ( (lunmap.getMode() & 0x01) == 0 ) {
                                mask = Long.toHexString(Tool.getLong(lunmap.getIDMaskBytes(), 0, 8));
                            } else {
                                name.append(new String(lunmap.getNameBytes()).trim());
                            }
                        }

                        block++;
                        j++;
                        totalCnt++;
                        // Mode bit 0x08 on a block means another descriptor block of the same
                        // entry follows. Clearing it ends the entry.
                        if ( (lunmap.getMode() & 0x08) <= 0 )
                            break;
                    }

                    rc.add(new LunPackage(lvId, partNo, snapshotLVolId, logicalChlNum, scsiID, lun, mode, hostId, mask, name, entryIndex++, lunmap.isDataServiceAlloc()));
                }
            }
        }

        if ( this.HostLunUseCache ) {
            String key = logicalChlNum + "_" + scsiID + "_" + lun;
            HostLunCache.put(key, rc);
        }
        return rc;
    }
}
