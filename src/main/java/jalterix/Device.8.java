package jalterix;
import jalterix.data.DataManager;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.PAGE00;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import tool.Tool;

/**
 * One controller addressed by deviceID. Commands are built by cmd, sent through
 * agent.ndPassThrough into a caller-sized reply buffer, and usually checked with chkStatus.
 * Synchronized methods keep one such exchange at a time per Device.
 */
public class Device
    implements
        Cloneable {
    Agent agent;

    CreateEICmd cmd;

    public int deviceID;

    public DataManager dataManager = new DataManager();

    
    public synchronized void updatePartitionData(Object ldlv, long ldlvid)
        throws AgentException, EIException {

        long[][] partitionData = null;
        String[] partitionName = null;

        // An offline-initialising or shut-down drive is not queried. It gets one placeholder
        // partition at offset 0 spanning getSizeToBeSize(), with tag 0, no flags and an empty
        // name.
        if (ldlv instanceof LogicalDrive) {
            LogicalDrive ld = (LogicalDrive) ldlv;
            if (ld.isInitOffline()) {
                partitionData = new long[1] [4];
                partitionName = new String[1];
                partitionData[0] [0] = 0;
                partitionData[0] [1] = ld.getSizeToBeSize();
                partitionData[0] [2] = 0;
                partitionData[0] [3] = 0;
                partitionName[0] = "";
                ld.partitionData = partitionData;
                ld.partitionName = partitionName;
                return;
            }
        }
        if (ldlv instanceof LogicalDrive) {
            LogicalDrive ld = (LogicalDrive) ldlv;
            if (ld.isShutdown()) {
                partitionData = new long[1] [4];
                partitionName = new String[1];
                partitionData[0] [0] = 0;
                partitionData[0] [1] = ld.getSizeToBeSize();
                partitionData[0] [2] = 0;
                partitionData[0] [3] = 0;
                partitionName[0] = "";
                ld.partitionData = partitionData;
                ld.partitionName = partitionName;
                return;
            }
        }

        // A shut-down volume gets the same placeholder shape, but with a fixed size of 1000
        // instead of a size read from the object.
        if (ldlv instanceof LogicalVolume) {
            LogicalVolume lv = (LogicalVolume) ldlv;
            if (lv.isShutdown()) {
                partitionData = new long[1] [4];
                partitionName = new String[1];
                partitionData[0] [0] = 0;
                partitionData[0] [1] = 1000;
                partitionData[0] [2] = 0;
                partitionData[0] [3] = 0;
                partitionName[0] = "";
                lv.partitionData = partitionData;
                lv.partitionName = partitionName;
                return;
            }
        }

        PAGE00 page = (PAGE00) dataManager.getEIObject(0x01);
        int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");

        // The reply is a 24-byte header plus one 16-byte entry per partition, so 8 supported
        // partitions give 152 bytes. The partition count read from byte 8 must not exceed
        // maxPartCount, or the reads below run past this buffer.
        byte[] outputData = new byte[24 + 16 * maxPartCount];

        Tool.printDebugMsg("doing to update partition with LD id: " + ldlvid);

        if (supportPartitionName()) {
            agent.ndPassThrough(cmd.getPartitionAllData(0, 2, ldlvid), outputData,
                                deviceID);

        } else {
            agent.ndPassThrough(cmd.getPartitionAllData(ldlvid), outputData,
                                deviceID);
        }

        try {
            chkStatus(outputData);
        } catch (Exception e) {
            // Only a logical drive gets the single-partition placeholder on failure. For a logical
            // volume the trace is printed and parsing goes on with whatever the reply buffer
            // holds.
            if (ldlv instanceof LogicalDrive) {
                LogicalDrive ld = (LogicalDrive) ldlv;
                partitionData = new long[1] [4];
                partitionName = new String[1];
                partitionData[0] [0] = 0;
                partitionData[0] [1] = ld.getSizeToBeSize();
                partitionData[0] [2] = 0;
                partitionData[0] [3] = 0;
                partitionName[0] = "";
                ld.partitionData = partitionData;
                ld.partitionName = partitionName;
                return;
            } else {
                e.printStackTrace();
            }
        }

        int totalPartCount = Tool.getInt(outputData, 8, 1);

        int[] attrs;

        try {
            attrs = getPartitionAttributeFlags(ldlvid, totalPartCount);
        } catch (Exception e) {
            // attributes unavailable: every partition gets 0
            attrs = new int[Math.max(1, totalPartCount)];
            attrs[0] = 0;
        }

        // offsets and sizes are stored in bytes and kept here in units of 2048 bytes
        if (supportPartitionName()) {
            partitionData = new long[totalPartCount] [4];
            partitionName = new String[totalPartCount];

            int partDataOffset = Tool.getInt(outputData, 18, 2);
            if (isSupportBatchEICmd()) {
                for (int i = 0; i < totalPartCount; i++) {
                    // Shifting right by 11 divides by 2048, so a 1048576-byte offset becomes 512.
                    // Entry i sits at partDataOffset + 16*i: the offset is in its first 8 bytes
                    // and the size in its next 8.
                    partitionData[i] [0] = Tool.getLong(outputData,
                        partDataOffset +
                        i * 16, 8) >> 11;
                    partitionData[i] [1] = Tool.getLong(outputData,
                        partDataOffset + 8 +
                        i * 16, 8) >> 11;
                }
                byte[][] EICmds = new byte[totalPartCount][];
                for (int i = 0; i < EICmds.length; i++) {
                    EICmds[i] = cmd.getDataServicePartitionIdx(ldlvid, i);
                }
                // Results are matched to partitions by position, so the batch must return replies
                // in the order the commands were built. A failed reply falls back to the partition
                // index as its tag, as in the per-command path.
                byte[][] ResultEICmds = executeBatchEICmd(EICmds);
                for (int i = 0; i < ResultEICmds.length; i++) {
                    try {
                        chkStatus(ResultEICmds[i]);
                        partitionData[i] [2] = Tool.getInt(ResultEICmds[i], 14, 1);
                    } catch (EIException e) {
                        partitionData[i] [2] = i;
                    }
                    partitionData[i] [3] = attrs[i];

                    // Names are fetched only while the object is neither shut down nor fatally
                    // failed. Otherwise the entry stays null. The name is element 2 of the vector
                    // returned by getPartitionData.
                    if (ldlv instanceof LogicalDrive) {
                        LogicalDrive ld = (LogicalDrive) ldlv;
                        if (!ld.isShutdown() && !ld.isFatalFail()) {
                            partitionName[i] = (String) getPartitionData(ldlvid,
                                i).
                                get(2);
                        }
                    } else if (ldlv instanceof LogicalVolume) {
                        LogicalVolume lv = (LogicalVolume) ldlv;
                        if (!lv.isShutdown() && !lv.isFatalFail()) {
                            partitionName[i] = (String) getPartitionData(ldlvid,
                                i).
                                get(2);
                        }
                    }
                }
            } else {
                for (int i = 0; i < totalPartCount; i++) {
                    partitionData[i] [0] = Tool.getLong(outputData,
                        partDataOffset +
                        i * 16, 8) >> 11;
                    partitionData[i] [1] = Tool.getLong(outputData,
                        partDataOffset + 8 +
                        i * 16, 8) >> 11;
                    try {
                        partitionData[i] [2] = getPartitionTag(ldlvid, i);
                    } catch (EIException e) {
                        partitionData[i] [2] = i;
                    }
                    partitionData[i] [3] = attrs[i];

                    if (ldlv instanceof LogicalDrive) {
                        LogicalDrive ld = (LogicalDrive) ldlv;
                        if (!ld.isShutdown() && !ld.isFatalFail()) {
                            partitionName[i] = (String) getPartitionData(ldlvid,
                                i).
                                get(2);
                        }
                    } else if (ldlv instanceof LogicalVolume) {
                        LogicalVolume lv = (LogicalVolume) ldlv;
                        if (!lv.isShutdown() && !lv.isFatalFail()) {
                            partitionName[i] = (String) getPartitionData(ldlvid,
                                i).
                                get(2);
                        }
                    }
                }
            }
        } else {
            partitionData = new long[totalPartCount] [4];
            int offset = 0x10;
            for (int i = 0; i < totalPartCount; i++) {
                partitionData[i] [0] = Tool.getLong(outputData,
                    offset + i * 16, 8) >> 11;
                partitionData[i] [1] = Tool.getLong(outputData,
                    offset + 8 + i * 16, 8) >> 11;
                try {
                    partitionData[i] [2] = getPartitionTag(ldlvid, i);
                } catch (EIException e) {
                    partitionData[i] [2] = i;
                }
                partitionData[i] [3] = attrs[i];
            }
        }
        // The name array is replaced only when names are supported. Otherwise partitionName keeps
        // whatever it held before, while partitionData is always replaced.
        if (ldlv instanceof LogicalDrive) {
            ((LogicalDrive) ldlv).partitionData = partitionData;
            if (supportPartitionName()) {
                ((LogicalDrive) ldlv).partitionName = partitionName;
            }
        } else if (ldlv instanceof LogicalVolume) {
            ((LogicalVolume) ldlv).partitionData = partitionData;
            if (supportPartitionName()) {
                ((LogicalVolume) ldlv).partitionName = partitionName;
            }
        }
    }

    
    public synchronized int getPartitionAttributeFlags(long
        logicalVolumeId) throws
        AgentException, EIException {
        byte[] outputData = new byte[16];

        agent.ndPassThrough(cmd.getPartitionAllData(logicalVolumeId),
                            outputData, deviceID);
        chkStatus(outputData);

        // This reads byte 12 of the all-partition reply, unlike the per-index overload below,
        // which reads it from each partition's own reply.
        int modeFlag = Tool.getInt(outputData, 12, 1);
        return modeFlag;
    }

    
    public synchronized int[] getPartitionAttributeIdx(long logicalVolumeId,
        int partCount) throws
        AgentException, EIException {
        byte[] outputData = new byte[16];
        int[] ret = new int[partCount];

        for (int i = 0; i < partCount; i++) {
            agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId, i), outputData,
                                deviceID);
            chkStatus(outputData);
            // Reduces byte 12 to 1 when bit 0x20 is set and 0 otherwise. One command is sent per
            // partition, with the reply buffer reused, and a failure on any partition throws and
            // discards the earlier results.
            ret[i] = (Tool.getInt(outputData, 12, 1) & 0x20) == 0x20 ?
                1 : 0;
        }
        return ret;
    }

    
    public synchronized int[] getPartitionAttributeFlags(long logicalVolumeId,
        int partCount) throws
        AgentException, EIException {

        byte[] outputData = new byte[16];
        int[] ret = new int[partCount];

        // One command per partition returns the raw flag byte 12 for each. A single failed reply
        // throws for the whole call.
        for (int i = 0; i < partCount; i++) {
            agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId, i), outputData,
                                deviceID);
            chkStatus(outputData);
            ret[i] = Tool.getInt(outputData, 12, 1);
        }
        return ret;
    }

    
    public synchronized int getPartitionTag(long logicalVolumeId,
                                            int partIndex) throws
        AgentException, EIException {
        byte[] outputData = new byte[16];

        agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId,
            partIndex), outputData, deviceID);
        chkStatus(outputData);
        // The tag is byte 14 of the per-partition reply.
        return Tool.getInt(outputData, 14, 1);
    }

    
    public synchronized int[] getPartitionTags(long logicalVolumeId, int partCount) throws
        AgentException, EIException {
        byte[] outputData = new byte[16];
        int[] ret = new int[partCount];

        for (int i = 0; i < partCount; i++) {
            agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId, i), outputData,
                                deviceID);
            chkStatus(outputData);
            ret[i] = Tool.getInt(outputData, 14, 1);
        }

        return ret;
    }

    
    public synchronized void setPartition(long logicalVolumeId,
                                          ArrayList partList) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        // An empty list sends an empty data block.
        byte[] dataBlock = new byte[16 * partList.size()];
        int offset = 0;
        int k = 0;

        for (Iterator i = partList.iterator(); i.hasNext(); ) {
            Vector v = (Vector) i.next();
            Long[] part = new Long[v.size()];
            v.toArray(part);
            // Sizes arrive in 2048-byte units and are shifted back to bytes, so 512 becomes
            // 1048576. Values of 2^52 or more lose their high bits in the shift. Each list element
            // must be a Vector whose first two items are Long offset and size.
            Tool.setValue(dataBlock,
                          part[0].longValue() << 11,
                          offset + 16 * k++, 8);
            // k was already incremented by the previous write, so k - 1 addresses the same 16-byte
            // entry, and the size lands 8 bytes after its offset.
            Tool.setValue(dataBlock, part[1].longValue() << 11, offset +
                          8 + 16 * (k - 1), 8);
        }

        agent.ndPassThrough(cmd.setPartitionData(logicalVolumeId, dataBlock),
                            outputData, deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void setPartition(long logicalVolumeId, int partId,
                                          String name) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];

        agent.ndPassThrough(cmd.
                            setPartitionData(logicalVolumeId, partId, name),
                            outputData, deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void setDiskReserveSpace(int logicalChannelNumber,
        int scsiId, int scsiLun,
        int reserveSpace) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        byte[] dataBlock = new byte[12];
        // The block is three 4-byte fields: a fixed 18, a zero, then the reserve space.
        Tool.setValue(dataBlock, 18, 0, 4);
        Tool.setValue(dataBlock, 0x00, 4, 4);
        Tool.setValue(dataBlock, reserveSpace, 8, 4);
        agent.ndPassThrough(cmd.setDisk(logicalChannelNumber, scsiId, scsiLun,
                                        dataBlock), outputData, deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void setDiskCopyAndReplace(int
        beCopiedLogicalChannelNumber,
        int beCopiedScsiId,
        int beCopiedScsiLun,
        int freeDiskLogicalChannelNumber,
        int freeDiskScsiId,
        int freeDiskScsiLun) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        byte[] dataBlock = new byte[12];
        // Copy-and-replace, its abort, replace-clone and clone all use this layout and differ in
        // byte 0. Bytes 4-6 name the source disk, bytes 8-10 the free disk, and bytes 1-3, 7 and
        // 11 stay zero.
        Tool.setValue(dataBlock, 0x03, 0, 1);
        Tool.setValue(dataBlock, 0x00, 1, 3);
        Tool.setValue(dataBlock, beCopiedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beCopiedScsiId, 5, 1);
        Tool.setValue(dataBlock, beCopiedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0x00, 7, 1);
        Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
        Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
        Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);
        Tool.setValue(dataBlock, 0x00, 11, 1);

        agent.
            ndPassThrough(cmd.setLogicalDiskRebuild(
                0, dataBlock), outputData,
                          deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void setDiskCopyAndReplaceAbort(int
        beCopiedLogicalChannelNumber,
        int beCopiedScsiId,
        int beCopiedScsiLun,
        int freeDiskLogicalChannelNumber,
        int freeDiskScsiId,
        int freeDiskScsiLun) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        byte[] dataBlock = new byte[12];
        Tool.setValue(dataBlock, 0x81, 0, 1);
        Tool.setValue(dataBlock, 0x00, 1, 3);
        Tool.setValue(dataBlock, beCopiedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beCopiedScsiId, 5, 1);
        Tool.setValue(dataBlock, beCopiedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0x00, 7, 1);
        Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
        Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
        Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);
        Tool.setValue(dataBlock, 0x00, 11, 1);

        agent.
            ndPassThrough(cmd.setLogicalDiskRebuild(
                0, dataBlock), outputData,
                          deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void setDiskClone(boolean replace,
                                          int
                                          beClonedLogicalChannelNumber,
                                          int beClonedScsiId,
                                          int beClonedScsiLun,
                                          int freeDiskLogicalChannelNumber,
                                          int freeDiskScsiId,
                                          int freeDiskScsiLun) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        byte[] dataBlock = new byte[6 + 9];
        if (replace) {
            Tool.setValue(dataBlock, 0x01, 0, 1);
        } else {
            Tool.setValue(dataBlock, 0x00, 0, 1);
        }
        Tool.setValue(dataBlock, 0x00, 1, 3);

        Tool.setValue(dataBlock, beClonedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beClonedScsiId, 5, 1);
        Tool.setValue(dataBlock, beClonedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0x00, 7, 1);

        // A one-byte write of -1 stores 0xFF. The block is 15 bytes, and bytes 9 to 14 stay zero.
        Tool.setValue(dataBlock, -1, 8, 1);
        Tool.setValue(dataBlock, 0x00, 9, 3);

        agent.
            ndPassThrough(cmd.setLogicalDiskRebuild(
                0, dataBlock), outputData,
                          deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void setReplaceClone(int beClonedLogicalChannelNumber,
        int beClonedScsiId,
        int beClonedScsiLun,
        int freeDiskLogicalChannelNumber,
        int freeDiskScsiId,
        int freeDiskScsiLun) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        byte[] dataBlock = new byte[12];

        Tool.setValue(dataBlock, 0x80, 0, 1);
        Tool.setValue(dataBlock, 0x00, 1, 3);

        Tool.setValue(dataBlock, beClonedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beClonedScsiId, 5, 1);
        Tool.setValue(dataBlock, beClonedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0x00, 7, 1);
        Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
        Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
        Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);
        Tool.setValue(dataBlock, 0x00, 11, 1);

        agent.
            ndPassThrough(cmd.setLogicalDiskRebuild(
                0, dataBlock), outputData,
                          deviceID);
        chkStatus(outputData);
    }

    
    public Vector getTime() throws AgentException, EIException {
        Vector rc = new Vector();
        byte[] outputData = new byte[28];

        agent.ndPassThrough(cmd.getDateTime(), outputData, deviceID);
        chkStatus(outputData);

        // The vector order is time, zone, boot, not the order the fields sit in the reply (boot at
        // 8-11, time at 16-19). The zone is a signed byte, so it ranges from -128 to 127.
        Long time = new Long(Tool.getLong(outputData, 16, 4));
        Long boot = new Long(Tool.getLong(outputData, 8, 4));
        Integer zone = new Integer(outputData[20]);
        rc.add(time);
        rc.add(zone);
        rc.add(boot);

        // Set only after a successful status check, and no method here clears it again.
        supportDateTime = true;
        return rc;
    }

    private boolean supportDateTime = false;

    
    public boolean isSupportDateTime() {
        return supportDateTime;
    }

    
    public void checkSupportBatchEICmd() {
        bSupportBatchEICmd = false;
    }

    boolean bSupportBatchEICmd = false;

    
    public boolean isSupportBatchEICmd() {
        if (bSupportBatchEICmd) {
        } else {
            return false;
        }
        return false;
    }

    
    public synchronized void setDateTime(byte[] dataBlock) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];

        agent.ndPassThrough(cmd.setDateTime(dataBlock), outputData, deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void miscMuteBeeper() throws AgentException,
        EIException {
        byte[] outputData = new byte[8];

        agent.ndPassThrough(cmd.miscMuteBeeper(), outputData, deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void miscFlushCache(int op) throws AgentException,
        EIException {
        byte[] outputData = new byte[8];

        agent.ndPassThrough(cmd.miscFlushCache(op), outputData, deviceID);
        chkStatus(outputData);
    }

    
    public synchronized int miscResetShutdownController(int operation) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        int status;
        // operation 4 queries the controller state; statuses 1 and 2 are polled until they change
        if (operation == 3) {
            agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),
                                outputData, deviceID);
            int opCode = Tool.getInt(outputData, 2, 2);
            status = Tool.getInt(outputData, 4, 2);
            int adStatus = Tool.getInt(outputData, 6, 2);
            if (status == 1 ||
                status == 2) {
                throw new EIException(status, adStatus, opCode);
            }
            if (status == 3) {
                return status;
            }
            agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),
                                outputData, deviceID);
            opCode = Tool.getInt(outputData, 2, 2);
            status = Tool.getInt(outputData, 4, 2);
            adStatus = Tool.getInt(outputData, 6, 2);
            if (status != 0) {
                throw new EIException(status, adStatus, opCode);
            }
            // After the operation is accepted, the state is polled with no delay or retry limit
            // while this object's lock is held. Any final status other than 3 is thrown.
            do {
                agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),
                                    outputData, deviceID);
                opCode = Tool.getInt(outputData, 2, 2);
                status = Tool.getInt(outputData, 4, 2);
                adStatus = Tool.getInt(outputData, 6, 2);
            } while (status == 1 ||
                     status == 2);

            if (status != 3) {
                throw new EIException(status, adStatus, opCode);
            }
        } else if (operation == 2) {
            agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),
                                outputData, deviceID);
            int opCode = Tool.getInt(outputData, 2, 2);
            status = Tool.getInt(outputData, 4, 2);
            int adStatus = Tool.getInt(outputData, 6, 2);
            if (status == 1 ||
                status == 2) {
                throw new EIException(status, adStatus, opCode);
            }
            // Operation 2 is issued only from status 0. Any other non-busy status is returned to
            // the caller unchanged.
            if (status != 0) {
                return status;
            }
            agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),
                                outputData, deviceID);
            opCode = Tool.getInt(outputData, 2, 2);
            status = Tool.getInt(outputData, 4, 2);
            adStatus = Tool.getInt(outputData, 6, 2);
            if (status != 0) {
                throw new EIException(status, adStatus, opCode);
            }

            do {
                agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),
                                    outputData, deviceID);
                opCode = Tool.getInt(outputData, 2, 2);
                status = Tool.getInt(outputData, 4, 2);
                adStatus = Tool.getInt(outputData, 6, 2);
            } while (status == 1 ||
                     status == 2);

            if (status != 3) {
                throw new EIException(status, adStatus, opCode);
            }
        } else {
            // Every other operation is sent once, and its status word is returned instead of going
            // through chkStatus, so a failure shows up as a non-zero return, not an exception.
            agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),
                                outputData, deviceID);
            status = Tool.getInt(outputData, 4, 2);
            return status;
        }
        return status;
    }

    
    public synchronized void miscRestoreFactoryDefault(int mode) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];

        agent.ndPassThrough(cmd.miscRestoreFactoryDefault(mode), outputData,
                            deviceID);
        chkStatus(outputData);
    }

    
    public synchronized int miscGetControllerRawDataLength(int len) throws
        AgentException, EIException {
        byte[] outputData = new byte[20 + len];
        int totalLen = 0;

        agent.ndPassThrough(cmd.miscGetControllerRawData(len), outputData, deviceID);
        chkStatus(outputData);
        // Returns the total length the controller reports in bytes 16-19, not the len requested.
        totalLen = Tool.getInt(outputData, 16, 4);
        return totalLen;
    }

    
    public synchronized byte[] miscGetControllerRawData(int dataLength) throws
        AgentException, EIException {
        byte[] outputData = new byte[20 + dataLength];

        agent.ndPassThrough(cmd.miscGetControllerRawData(dataLength),
                            outputData, deviceID);
        chkStatus(outputData);
        // The payload starts after the 20-byte header, and its length is taken from the reply, not
        // from dataLength.
        int len = Tool.getInt(outputData, 16, 4);
        byte[] rc = new byte[len];
        rc = Tool.getByte(outputData, 20, len);
        return rc;
    }

    
    public synchronized int[] miscGetDataServiceLicenseRemainingDays() throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        int[] status = new int[2];

        agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(17), outputData, deviceID);
        // No status check is made: the status word (bytes 4-5) and additional status (bytes 6-7)
        // are handed back raw. These are the same two fields EIException is built from elsewhere.
        status[0] = Tool.getInt(outputData, 4, 2);
        status[1] = Tool.getInt(outputData, 6, 2);
        return status;
    }

    
    public synchronized int[] miscGetMPIOLicenseRemainingDays() throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        int[] status = new int[2];

        agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(18), outputData, deviceID);
        status[0] = Tool.getInt(outputData, 4, 2);
        status[1] = Tool.getInt(outputData, 6, 2);
        return status;
    }
}
