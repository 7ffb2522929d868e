package jalterix;

import jalterix.data.DataManager;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.LogicalVolume347;
import jalterix.data.LogicalVolume349;
import jalterix.data.LunMap;
import jalterix.data.ScheduleDescriptor;
import jalterix.data.WWNLabel;
import jalterix.data.filterObject;
import jalterix.data.lunObject;
import jalterix.data.wwnObject;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import tool.Tool;

/**
 * Every device call is synchronized on this instance, so requests to one device never interleave
 * from two threads.
 */
public class Device
        implements Cloneable{

    Agent agent;
    CreateEICmd cmd;

    public int deviceID;
    public String name;
    public DataManager dataManager = new DataManager();

    public boolean support349FW = false;
    public boolean support351FW = false;

    /**
     * Set only by getPowerSavingTaskParameter. Identifiers of -1 mean no global idle or sleep task
     * has been seen.
     */
    public int powerSavingGlobalIdleTimeIndex = 0;
    public int powerSavingGlobalSleepTimeIndex = 0;
    public int powerSavingGlobalIdleIdentifier = -1;
    public int powerSavingGlobalSleepIdentifier = -1;

    /**
     * Reads the host LUN entries of one channel, SCSI ID and LUN. LUN 0xFF returns WWN name
     * records of 12 bytes; any other LUN returns filter records of 20 bytes. A first call with
     * start 0 and gap 0 only reads the header, whose bytes 10-11 hold the total record count.
     */
    public synchronized Vector getHostLun_1(int logicalChlNum, int scsiID, int lun)
            throws AgentException, EIException {
        Vector rc = new Vector();
        byte[] output = new byte[24];
        agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, scsiID, lun, 0, 0), output, deviceID);
        chkStatus(output);
        // The value 0xFFFE at bytes 6-7 is reported as EIException 89 before any count is read.
        if (Tool.getInt(output, 6, 2) == 0xFFFE)
            throw new EIException(89);
        int checkNext = Tool.getInt(output, 8, 2);
        int count = Tool.getInt(output, 10, 2);
        int extendSize = ((lun == 0xFF) ? 12 : 20);
        // With no records, a LUN other than 0xFF still yields one entry when bytes 12-15 of the
        // header reply are nonzero.
        if (count == 0) {
            if (Tool.getInt(output, 12, 4) == 0 || lun == 0xFF)
                return rc;
            rc.add(new lunObject(output, logicalChlNum, scsiID, lun, this));
        } else {
            int endIdx = count;
            int startIdx = 0;
            int gap = 0;
            int totalCnt = 0;
            gap = 90;
            // Fetches in batches of 90 records, so each buffer is 12 + 90 * extendSize bytes (1812
            // for filters, 1092 for WWNs). The loop ends only when totalCnt, which counts records
            // including continuation blocks, reaches the header count.
            while (totalCnt < endIdx) {
                output = new byte[12 + gap * extendSize];
                agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, scsiID, lun, startIdx, gap),
                                    output, deviceID);
                chkStatus(output);
                int entryIndex = 0;
                if (lun == 0xFF) {
                    int entries = Tool.getInt(output, 10, 2);
                    output = Tool.shiftByte(output, 12);
                    startIdx += entries;
                    int j = 0;
                    for (int i = 0; i < entries; i++) {
                        WWNLabel wwn = null;
                        String hostId = null;
                        StringBuffer name = new StringBuffer();
                        int block = 0;
                        byte[] wwnBytes = null;
                        do {
                            wwnBytes = Tool.getByte(output, j * 12, 12);
                            wwn = new WWNLabel(wwnBytes, this);
                            if (block == 0) {
                                hostId = Long.toHexString(Tool.getLong(wwn.getHostIdBytes(),
                                                                                    0, 8));
                            } else {
                                name.append(new String(wwn.getNameBytes()));
                            }
                            block++;
                            j++;
                            totalCnt++;
                        }
                        while (((Tool.getInt(wwnBytes, 0, 1) & 0x08) >> 3) == 1);
                        rc.add(new wwnObject(Tool.getByte(output, entryIndex * 12, 12),
                                             hostId, name, entryIndex++, this));
                    }
                } else {
                    int entries = Tool.getInt(output, 10, 2);
                    startIdx += entries;
                    output = Tool.shiftByte(output, 12);
                    int j = 0;
                    for (int i = 0; i < entries; i++) {
                        LunMap lunmap = null;
                        int lvId = -1, partNo = -1;
                        int mode = 0;
                        long snapshotLVolId = -1;
                        String hostId = null, mask = null;
                        StringBuffer name = new StringBuffer();
                        int block = 0;
                        // One entry can span several 20-byte records. Mode bit 3 (0x08) set on a
                        // record means another record of the same entry follows.
                        do {
                            byte[] lunBytes;
                            try {
                                // A read past the end of the reply buffer ends this entry's record
                                // chain.
                                lunBytes = Tool.getByte(output, j * 20, 20);
                            } catch (Exception ex) {
                                break;
                            }
                            lunmap = new LunMap(lunBytes, this);
                            if (block == 0) {
                                // On the first record, nonzero bits above the low byte of bytes
                                // 4-7, together with a data service allocation, mark a snapshot
                                // volume ID. Otherwise the volume ID and partition are taken, so
                                // one pair stays at -1.
                                if (((Tool.getInt(lunBytes, 4, 4) & 0xFFFFFF00) != 0) &&
                                    lunmap.isDataServiceAlloc()) {
                                    snapshotLVolId = lunmap.getSnapShotLogicalVolID();
                                } else {
                                    lvId = lunmap.getLogicalVolumeID();
                                    partNo = lunmap.getPartitionIndex();
                                }
                                // With a single entry that has more descriptors, the mask starts
                                // as sixteen zeros. A later mask record overwrites it.
                                if (count == 1 && lunmap.hasMoreDescriptor()) {
                                    mask = "0000000000000000";
                                }
                                mode = lunmap.getMode();
                                hostId = Long.toHexString(Tool.getLong(lunmap.getIdTemplateBytes(),
                                                                                    0, 8));
                            } else {
                                // Continuation records with mode bit 0 clear carry an ID mask;
                                // with bit 0 set they carry trimmed name text.
                                if ((lunmap.getMode() & 0x01) == 0) {
                                    mask = Long.toHexString(Tool.getLong(lunmap.getIDMaskBytes(),
                                                                                       0, 8));
                                } else {
                                    name.append(new String(lunmap.getNameBytes()).trim());
                                }
                            }
                            block++;
                            j++;
                            totalCnt++;

                        }
                        while ((lunmap.getMode() & 0x08) > 0);
                        rc.add(new filterObject(Tool.getByte(output, entryIndex * 20, 20),
                                                lvId, partNo,
                                                snapshotLVolId, logicalChlNum,
                                                scsiID, lun, mode, hostId, mask, name,
                                                entryIndex++, this));
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Sub-command 3 with the sequence number in bytes 0-3 and the task identifier in bytes 4-7.
     */
    public synchronized void clearScheduledTask(int seqNum, int identifier) throws
            AgentException, EIException {
        byte[] dataBlock = new byte[8];
        byte[] output = new byte[8];

        Tool.setValue(dataBlock, seqNum, 0, 4);
        Tool.setValue(dataBlock, identifier, 4, 4);
        agent.ndPassThrough(cmd.getScheduledTask(3,
                                                 dataBlock), output, deviceID);
        chkStatus(output);
    }

    /**
     * Field 0 or 12 sends the "MediaScan" name: TISL 9, TISO 20, name bytes at index 8 (TISO minus
     * 12). The block is then 17 bytes. Other fields send an 8-byte block with TISL and TISO of 0.
     */
    public synchronized int[] getScheduleValueList(int field) throws AgentException, EIException {
        byte[] output = new byte[1024];

        int TISL = 0;
        int TISO = 0;

        byte[] dataBlock;
        switch (field) {
        case 0:
        case 12:
            TISL = "MediaScan".length();
            TISO = 20;
            dataBlock = new byte[8 + TISL];
            Tool.setValue(dataBlock, "MediaScan".getBytes(), TISO - 12, TISL);
            break;
        case 20:

        default:
            dataBlock = new byte[8];
            break;
        }
        Tool.setValue(dataBlock, TISL, 0, 2);
        Tool.setValue(dataBlock, TISO, 2, 2);
        Tool.setValue(dataBlock, field, 4, 1);
        Tool.setValue(dataBlock, 0, 5, 3);
        agent.ndPassThrough(cmd.getScheduledTask(2, dataBlock), output,
                            deviceID);
        chkStatus(output);

        int count = 0;
        int bytes = 0;
        int[] valueList = null;

        // Result layout: field 0 gives one value from byte 12. Field 12 gives count, width, byte
        // 16, then values from byte 20. Field 20 gives count, width, bytes 16-17, 18-19, 20-23,
        // then values from byte 24. Any other field returns null. Example: count 3 with width 2
        // reads values at 24, 26 and 28.
        switch (field) {
        case 0:
            valueList = new int[1];
            valueList[0] = Tool.getInt(output, 12, 1);
            break;
        case 12:
            count = Tool.getInt(output, 12, 2);
            bytes = Tool.getInt(output, 14, 1);
            valueList = new int[3 + count];
            for (int i = 0; i < count; i++) {
                valueList[3 + i] = Tool.getInt(output, 20 + i * bytes, bytes);
            }
            valueList[0] = count;
            valueList[1] = bytes;
            valueList[2] = Tool.getInt(output, 16, 1);
            break;
        case 20:
            count = Tool.getInt(output, 12, 2);
            bytes = Tool.getInt(output, 14, 1);
            valueList = new int[5 + count];
            for (int i = 0; i < count; i++) {
                valueList[5 + i] = Tool.getInt(output, 24 + i * bytes, bytes);
            }
            valueList[0] = count;
            valueList[1] = bytes;
            valueList[2] = Tool.getInt(output, 16, 2);
            valueList[3] = Tool.getInt(output, 18, 2);
            valueList[4] = Tool.getInt(output, 20, 4);
            break;
        default:
            break;
        }
        return valueList;
    }

    /*
     * return  List object contains Integer and ScheduleDescriptor objects
     */
    public synchronized Vector getScheduledTaskList() throws AgentException, EIException {
        Vector tasks = new Vector();
        byte[] output = new byte[16];
        byte[] dataBlock = new byte[12];
        Tool.setValue(dataBlock, 0, 0, 4);
        Tool.setValue(dataBlock, 0, 4, 4);
        Tool.setValue(dataBlock, 0, 8, 4);
        agent.ndPassThrough(cmd.getScheduledTask(0, dataBlock), output,
                            deviceID);
        chkStatus(output);
        int seqNum = Tool.getInt(output, 8, 4);
        // Element 0 of the result is always the sequence number, so with no tasks the list holds
        // only it.
        tasks.add(new Integer(seqNum));
        int count = Tool.getInt(output, 12, 4);
        if (count > 0) {
            output = new byte[2048];
            dataBlock = new byte[12];
            Tool.setValue(dataBlock, seqNum, 0, 4);
            Tool.setValue(dataBlock, count, 4, 4);
            Tool.setValue(dataBlock, 0, 8, 4);
            agent.ndPassThrough(cmd.getScheduledTask(0, dataBlock),
                                output, deviceID);
            Tool.printHexBytes(output, "get tasks list out");
            chkStatus(output);
            int offset = 20;
            for (int i = 0; i < count; i++) {
                int length = Tool.getInt(output, offset + 2, 1);
                Tool.printHexBytes(Tool.getByte(output, offset, length),
                                   "get tasks list out");
                tasks.add(new ScheduleDescriptor(Tool.getByte(output, offset, length),
                                                 this));
                offset += length;
            }

        }
        return tasks;
    }


    /**
     * Same query as the first step of getScheduledTaskList; the sequence number is read and
     * dropped.
     */
    public synchronized int getScheduledTaskCount() throws AgentException, EIException {
        byte[] output = new byte[16];
        byte[] dataBlock = new byte[12];
        Tool.setValue(dataBlock, 0, 0, 4);
        Tool.setValue(dataBlock, 0, 4, 4);
        Tool.setValue(dataBlock, 0, 8, 4);
        agent.ndPassThrough(cmd.getScheduledTask(0, dataBlock), output,
                            deviceID);
        chkStatus(output);
        Tool.getInt(output, 8, 4);
        int count = Tool.getInt(output, 12, 4);
        return count;
    }

    /**
     * Same layout as getScheduleValueList, but the name is "DrivePowerSave" (14 bytes, block of
     * 26) and mode goes in byte 8.
     */
    public synchronized int[] getPowerSavingValueList(int field, int mode) throws
            AgentException, EIException {
        byte[] output = new byte[1024];

        int TISL = 0;
        int TISO = 0;

        byte[] dataBlock;
        switch (field) {
        case 0:
        case 15:
            TISL = "DrivePowerSave".length();
            TISO = 20;
            dataBlock = new byte[12 + TISL];
            Tool.setValue(dataBlock, "DrivePowerSave".getBytes(), TISO - 12, TISL);
            break;
        case 20:
        default:
            dataBlock = new byte[8];
            break;
        }
        Tool.setValue(dataBlock, TISL, 0, 2);
        Tool.setValue(dataBlock, TISO, 2, 2);
        Tool.setValue(dataBlock, field, 4, 1);
        Tool.setValue(dataBlock, 0, 5, 3);
        Tool.setValue(dataBlock, mode, 8, 1);
        Tool.setValue(dataBlock, 0, 9, 3);
        agent.ndPassThrough(cmd.getScheduledTask(2, dataBlock), output,
                            deviceID);
        chkStatus(output);

        int count = 0;
        int bytes = 0;
        int[] valueList = null;

        switch (field) {
        case 0:
            valueList = new int[1];
            valueList[0] = Tool.getInt(output, 12, 1);
            break;
        case 15:
            count = Tool.getInt(output, 12, 2);
            bytes = Tool.getInt(output, 14, 1);
            valueList = new int[3 + count];
            for (int i = 0; i < count; i++) {
                valueList[3 + i] = Tool.getInt(output, 20 + i * bytes, bytes);
            }
            valueList[0] = count;
            valueList[1] = bytes;
            valueList[2] = Tool.getInt(output, 16, 1);
            break;
        case 20:
            count = Tool.getInt(output, 12, 2);
            bytes = Tool.getInt(output, 14, 1);
            valueList = new int[5 + count];
            for (int i = 0; i < count; i++) {
                valueList[5 + i] = Tool.getInt(output, 24 + i * bytes, bytes);
            }
            valueList[0] = count;
            valueList[1] = bytes;
            valueList[2] = Tool.getInt(output, 16, 2);
            valueList[3] = Tool.getInt(output, 18, 2);
            valueList[4] = Tool.getInt(output, 20, 4);
            break;
        default:
            break;
        }
        return valueList;
    }

    /*
     * return  List object holding the Integer sequence number; the power saving
     * settings found are stored in this device or in the selected logical drive
     */
    public synchronized Vector getPowerSavingTaskParameter(
            int ldId, LogicalDrive selectedLD) throws AgentException, EIException {
        Vector tasks = new Vector();
        byte[] output = new byte[16];
        byte[] dataBlock = new byte[12];
        Tool.setValue(dataBlock, 0, 0, 4);
        Tool.setValue(dataBlock, 0, 4, 4);
        Tool.setValue(dataBlock, 0, 8, 4);
        agent.ndPassThrough(cmd.getScheduledTask(0, dataBlock), output,
                            deviceID);
        chkStatus(output);
        int seqNum = Tool.getInt(output, 8, 4);
        tasks.add(new Integer(seqNum));
        int count = Tool.getInt(output, 12, 4);
        if (count > 0) {
            output = new byte[2048];
            dataBlock = new byte[12];
            Tool.setValue(dataBlock, seqNum, 0, 4);
            Tool.setValue(dataBlock, count, 4, 4);
            Tool.setValue(dataBlock, 0, 8, 4);
            agent.ndPassThrough(cmd.getScheduledTask(0, dataBlock),
                                output, deviceID);
            Tool.printHexBytes(output, "get tasks list out");
            chkStatus(output);
            int offset = 20;
            for (int i = 0; i < count; i++) {
                int length = Tool.getInt(output, offset + 2, 1);
                Tool.printHexBytes(Tool.getByte(output, offset, length),
                                   "get tasks list out");

                int TISL = Tool.getInt(output, offset + 20, 2);
                int TISO = Tool.getInt(output, offset + 22, 2);

                // Only tasks whose name, located by TISL and TISO relative to the descriptor
                // start, equals "DrivePowerSave" are examined.
                if (Arrays.equals(Tool.getByte(output, offset + TISO, TISL),
                    "DrivePowerSave".getBytes())) {
                    // power saving schedule
                    int TPNL = Tool.getInt(output, offset + 24, 2);
                    int TPDO = Tool.getInt(output, offset + 26, 2);

                    // Type byte 18 at parameter offset 7 marks a global schedule, taken only when
                    // ldId is 0. Type 17 marks a per-drive schedule, whose drive ID sits at
                    // parameter offset 8.
                    if (Tool.getInt(output, offset + TPDO + 7, 1) ==
                        18 &&
                        ldId == 0) {
                        // power saving global schedule
                        switch (Tool.getInt(output, offset + TPDO + 5, 1)) {
                        case 1:
                            this.powerSavingGlobalIdleIdentifier = Tool.getInt(
                                    output, offset + 4, 4);
                            this.powerSavingGlobalIdleTimeIndex = Tool.getInt(output, offset + TPDO + 6, 1);
                            break;
                        case 2:
                            this.powerSavingGlobalSleepIdentifier = Tool.getInt(output, offset + 4, 4);
                            this.powerSavingGlobalSleepTimeIndex=Tool.getInt(output, offset+ TPDO+ 6, 1);
                            break;
                        }
                    } else if (Tool.getInt(output, offset + TPDO + 7, 1) == 17 &&
                               selectedLD != null) {
                        int tpdoLdId = Tool.getInt(output, offset + TPDO + 8, 4);
                        if (ldId == tpdoLdId) {
                            switch (Tool.getInt(output, offset + TPDO + 5, 1)) {
                            case 1:
                                selectedLD.setPowerSavingIdleIdentifier(Tool.getInt(
                                        output, offset + 4, 4));
                                selectedLD.setPowerSavingIdleTimeIndex(Tool.getInt(output, offset + TPDO + 6, 1));
                                break;
                            case 2:
                                selectedLD.setPowerSavingSleepIdentifier(Tool.getInt(
                                        output, offset + 4, 4));
                                selectedLD.setPowerSavingIdleTimeIndex(Tool.getInt(output, offset + TPDO + 6, 1));
                            }
                        }
                    }
                }
                offset += length;
            }
        }
        return tasks;
    }

    public synchronized void setMediaScanSchedule(int seqNum, int id,boolean isExeOnCtlrInit,long startDate,int period,
             boolean isExeConcurrent,
            int priority, int idType, int[] argv) throws AgentException, EIException {
        byte[] mediaScanParameter = cmd.setMediaScanSchedule(priority, idType,
                isExeConcurrent, argv);
        byte[] output = new byte[8];

        agent.ndPassThrough(cmd.setScheduledTask(seqNum, id,isExeOnCtlrInit,startDate,period,
                                                 mediaScanParameter), output,
                            deviceID);
        chkStatus(output);
    }

    public synchronized void setPowerSaving(int seqNum, int id,int powerSavingModeIndex,int time,
             int idType, int[] argv) throws AgentException, EIException {
        byte[] powerSavingParameter = cmd.setPowerSaving(powerSavingModeIndex, time,idType,
                 argv);
        byte[] output = new byte[8];
        agent.ndPassThrough(cmd.setPowerSavingTask(seqNum, id,
                                                 powerSavingParameter), output,
                            deviceID);
        chkStatus(output);
    }

    public synchronized LogicalVolume createAndGetLogicalVolume347(ArrayList lds, int writePolicy,
            int assign, int raidLev, int index) throws AgentException, EIException {
        byte[] dataBlock = new byte[8 + 4 * lds.size()];
        byte[] outputData = new byte[12];
        Tool.setValue(dataBlock, 0, 0, 4); // attributes
        Tool.setValue(dataBlock, lds.size(), 4, 1); // number of ld
        // Firmware without the 351 capability gets a RAID level of 0 regardless of raidLev.
        if (!this.support351FW) {
            Tool.setValue(dataBlock, 0, 5, 1); // raid level
        } else {
            Tool.setValue(dataBlock, raidLev, 5, 1);
        }
        // Write policy goes in bit 5 and assignment in bit 7 of byte 6, e.g. policy 1 with
        // assignment 1 gives 0xA0.
        Tool.setValue(dataBlock, (writePolicy << 5) | (assign << 7), 6, 1); // write policy and assignment
        Tool.setValue(dataBlock, 0, 7, 1);
        for (int i = 0; i < lds.size(); i++) {
            LogicalDrive ld = (LogicalDrive) lds.get(i);
            Tool.setValue(dataBlock, ld.getLogicalDriveID(), 8 + 4 * i, 4);
        }
        agent.ndPassThrough(cmd.setLogicalVolume(dataBlock), outputData, this.deviceID);
        chkStatus(outputData);

        // The new volume ID in reply bytes 8-11 is read back in a 108-byte record. Its 8-byte
        // header is stripped before it joins object group 13.
        long id = Tool.getLong(outputData, 8, 4);
        byte[] data = new byte[108];
        getLogicalVolume(id, data);
        LogicalVolume lv = new LogicalVolume347(Tool.shiftByte(data, 8), this);
        dataManager.getEIObjects(13).add(lv);
        return lv;
    }

    public synchronized LogicalVolume createAndGetLogicalVolume349(int raidLev, int raidVariation,
            int raidNLev, int stripeIdx, boolean mapLun, boolean mapSpare, boolean mapVolume,
            boolean initOnLine, int writePolicy, int assignCtlr, long drvSize, ArrayList LDs,
            int spareCount, int reserve, int index) throws AgentException, EIException {
        byte[] outputData = new byte[12];

        byte[] dataBlock = new byte[60 + 4 * LDs.size()];

        int maj = 0x00, min = 0x01;
        Tool.setValue(dataBlock, maj, 0, 1);
        Tool.setValue(dataBlock, min, 1, 1);
        Tool.setValue(dataBlock, 0x00, 2, 1);
        int entry = 0x00;
        entry |= 0x80;
        // Bit 0x80 of byte 3 marks the request as a volume entry. The same bit is required in the
        // entry read back below.
        Tool.setValue(dataBlock, entry, 0x03, 1);
        Tool.setValue(dataBlock, 0x00, 0x04, 4);
        Tool.setValue(dataBlock, (byte)stripeIdx, 0x08, 1);
        Tool.setValue(dataBlock, 0x00, 0x09, 1);
        int tolMemberDrvCount = LDs.size();
        Tool.setValue(dataBlock, tolMemberDrvCount, 0x0a, 2);
        Tool.setValue(dataBlock, raidLev, 0x0c, 1);
        Tool.setValue(dataBlock, raidVariation, 0x0d, 1);
        Tool.setValue(dataBlock, raidNLev, 0x0e, 2);
        // Drive size is shifted left 11 bits, so a size of 5 is sent as 10240.
        Tool.setValue(dataBlock, drvSize << 11, 0x10, 8);
        int flg = 0x00, addflg = 0x00, initLdflg = 0x00;
        if (initOnLine) {
            flg |= 0x01;
        }
        Tool.setValue(dataBlock, flg, 0x18, 2);
        if (mapLun) {
            addflg |= 0x01;
        }
        if (mapSpare) {
            addflg |= 0x02;
        }
        if (mapVolume) {
            addflg |= 0x04;
        }
        Tool.setValue(dataBlock, addflg, 0x1a, 2);
        initLdflg |= writePolicy; // LD Write Policy in bit 0~1
        // Controller 0 sets 0x08; any other value sets 0x0c. Combined with write policy 1 this
        // gives 0x09 or 0x0d.
        initLdflg |= (assignCtlr == 0? 0x08 : 0x0c); // CTRL assignment in bit 2~3
        Tool.setValue(dataBlock, initLdflg, 0x1c, 4);
        Tool.setValue(dataBlock, index, 0x20, 2);
        Tool.setValue(dataBlock, 0, 0x22, 2);
        Tool.setValue(dataBlock, spareCount, 0x24, 2);
        Tool.setValue(dataBlock, 0, 0x26, 1);
        Tool.setValue(dataBlock, reserve, 0x27, 1);
        Tool.setValue(dataBlock, 0x00, 0x28, 16);
        // Bytes 0x38-0x39 hold members plus spares. Bytes 0x3a-0x3b give 60 as the offset of the
        // member ID list that follows the header.
        Tool.setValue(dataBlock, tolMemberDrvCount + spareCount, 0x38, 2);
        Tool.setValue(dataBlock, 60, 0x3a, 2);

        // set member Logical Drive
        int offset = 60;
        for (int i = 0; i < LDs.size(); i++) {
            LogicalDrive ld = (LogicalDrive) LDs.get(i);
            Tool.setValue(dataBlock, ld.getLogicalDriveID(), offset + i * 4, 4);
        }

        agent.ndPassThrough(cmd.setNewLogicalDrive347(dataBlock), outputData,
                            this.deviceID);
        chkStatus(outputData);

        long ldID = Tool.getLong(outputData, 8, 4);
        outputData = new byte[132];
        // The new entry is read back into 132 bytes and its 8-byte status header is stripped
        // before parsing.
        getLogicalDrive347(ldID, outputData);
        chkStatus(outputData);
        LogicalVolume349 logicalVolume = new LogicalVolume349(Tool.
                shiftByte(outputData, 8), this);
        // A reply without bit 0x80 in byte 3 is a drive, not a volume, and is rejected with
        // EIException 98.
        if ((Tool.getInt(logicalVolume.source, 3, 1) & 0x80) != 0x80) {
            throw new EIException(98,
                                  "Get Logical Volume 349, the return entry is LD !");
        }
        ArrayList logicalVolumes = dataManager.getEIObjects(13);
        logicalVolumes.add(logicalVolume);
        return logicalVolume;
    }

    public synchronized void setLogicalVolumeWritePolicy(Object ld_lv, int writePolicy)
            throws AgentException, EIException {
        // Without 349 firmware, ld_lv must be a LogicalVolume. Bytes 4-7 mask bits 5 and 6 (0x60)
        // and bytes 8-11 carry the policy shifted into them. Otherwise the drive-level setter
        // handles it.
        if (!this.support349FW) {
            byte[] dataBlock = new byte[12];
            byte[] outputData = new byte[8];
            Tool.setValue(dataBlock, 8, 0, 4);
            Tool.setValue(dataBlock, 1 << 6 | 1 << 5, 4, 4);
            Tool.setValue(dataBlock, writePolicy << 5, 8, 4);
            agent.ndPassThrough(cmd.setLogicalVolume( ( (LogicalVolume) ld_lv).getId(),
                    dataBlock), outputData, deviceID);
            chkStatus(outputData);
        } else {
            setLogicalDriveWritePolicy(ld_lv, writePolicy);
        }
    }

    public synchronized void setLogicalVolumeAssignController(Object ld_lv, int assign)
            throws AgentException, EIException {
        // Without 349 firmware, ld_lv must be a LogicalVolume. Mask bit 7 (0x80) selects the
        // assignment field and the value is assign shifted into it.
        if (!this.support349FW) {
            byte[] dataBlock = new byte[12];
            byte[] outputData = new byte[8];
            Tool.setValue(dataBlock, 8, 0, 4);
            Tool.setValue(dataBlock, 1 << 7, 4, 4);
            Tool.setValue(dataBlock, assign << 7, 8, 4);
            agent.ndPassThrough(cmd.setLogicalVolume( ( (LogicalVolume) ld_lv).getId(),
                    dataBlock), outputData, deviceID);
            chkStatus(outputData);
        } else {
            setLogicalDriveAssignController(ld_lv, assign);
        }
    }


}
