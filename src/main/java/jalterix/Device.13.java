package jalterix;

import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.LogicalVolume;
import jalterix.message.CreateEICmd;
import jalterix.message.SetPageData;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import tool.Tool;

/**
 * Each command is built by cmd, sent through agent for deviceID, and its reply is checked by
 * chkStatus. Cached state is changed only after that check. The command methods are synchronized,
 * so one Device issues them one at a time.
 */
public class Device implements Cloneable {
    Agent agent;
    CreateEICmd cmd;
    public int deviceID;
    public int type;
    public DataManager dataManager = new DataManager();
    public boolean support349FW = false;
    public boolean supportIscsiIQN = true;
    public SlotInfor[][][] idMap;

    public synchronized void setLogicalVolumeExpandSize(LogicalVolume lv, int index, long size, boolean online) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        if (!support349FW) {
            // Subtraction binds tighter than shift, so this is size << (20 - index). With index 0
            // and size 5 it sends 5 << 20 = 5242880.
            agent.ndPassThrough(cmd.setLogicalVolume(lv.getId(), size << 20 - index), outputData, deviceID);
        } else {
            int id = -1;
            id = lv.getId();
            // Same shift as the other branch: size << (20 - index).
            agent.ndPassThrough(cmd.expandLogicalDrive(false, id, size << 20 - index, online), outputData, deviceID);
        }
        chkStatus(outputData);
    }

    public synchronized void deleteLogicalVolume(LogicalVolume LV) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        if (!support349FW) {
            agent.ndPassThrough(cmd.deleteLogicalVolume(LV.getId()), outputData, deviceID);
        } else {
            agent.ndPassThrough(cmd.deleteLogicalDrive(LV.getId()), outputData, deviceID);
        }
        chkStatus(outputData);
        // remove deleted LV from LV list
        Iterator ite = dataManager.getEIObjects(13).iterator();
        while (ite.hasNext()) {
            LogicalVolume tmpRealLV = (LogicalVolume) ite.next();
            if (tmpRealLV.getId() == LV.getId()) {
                ite.remove();
                break;
            }
        }
    }

    public synchronized void setRs232Baudrate(int portIndex, int baudrateIndex) throws AgentException, EIException {
        byte[] outputData = new byte[12];
        agent.ndPassThrough(cmd.setRs232Baudrate(portIndex, baudrateIndex), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void setRs232Termination(int portIndex, int enable) throws AgentException, EIException {
        byte[] outputData = new byte[12];
        agent.ndPassThrough(cmd.setRs232Termination(portIndex, enable), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void setPageData(SetPageData page) throws AgentException, EIException {
        // The reply has 12 bytes plus the page-specific block.
        byte[] outputData = new byte[12 + page.getSpecificBlockLength()];
        agent.ndPassThrough(page.getDataBlock(), outputData, deviceID);
        chkStatus(outputData);
        // Local page data is updated only after the device accepted the change.
        page.updatePageData(this);
    }

    public synchronized void setNetworkChannel(String ip, String mask, String gateway, String V6ip, String V6mask,
                                               String V6gateway, String ip_R, String mask_R, String gateway_R, String V6ip_R,
                                               String V6mask_R, String V6gateway_R, int phyChNo,
                                               int ipType, int V6ipType)
            throws AgentException, EIException, UnknownHostException {
        byte[] outputData = new byte[12];
        Channel[] lan = this.getNetworkChannel();
        // These stay -1 when no channel has phyChNo, and -1 is then sent as the current mode.
        int curIpType = -1, curV6IpType = -1;
        for (int i = 0; i < lan.length; i++) {
            if (lan[i].getPhysicalChannelNumber() == phyChNo) {
                ArrayList mechList = new ArrayList();
                // With the new IP structure, the current IPv4 and IPv6 modes come from the channel
                // as a pair.
                if (supportNewIPStruc()) {
                    int[] type = lan[i].getV6ChannelType();
                    curIpType = type[0];
                    curV6IpType = type[1];
                } else {
                    if (mechList.size() > 1) {
                        curIpType = 0;
                    } else if (mechList.size() == 1) {
                        int type = ((Integer) mechList.get(0)).intValue();
                        if (type == 1) {
                            curIpType = 1;
                        } else if (type == 2) {
                            curIpType = 2;
                        } else if (type == 3) {
                            curIpType = 3;
                        }
                    }
                }
            }
        }
        int clear = 0;
        if (supportNewIPStruc()) {
            int maj = 0x0;
            int min = 0x04;
            // IPv6 type 2 is handled as static with no address. The slot is cleared and no IPv6
            // address is set.
            if (V6ipType == 2) {
                V6ipType = 0;
                V6ip = null;
                V6mask = null;
                V6gateway = null;
            }
            // A dynamic mode on either protocol needs the slot cleared before the new modes are
            // set.
            if (ipType > 0 || V6ipType > 0) {
                //clear slot
                agent.ndPassThrough(cmd.clearIP(maj, min, phyChNo), outputData, deviceID);
                chkStatus(outputData);
                // Counts the clear so the static path below does not clear the slot a second time.
                clear++;
                //set mode
                agent.ndPassThrough(cmd.setNetChannelMode(maj, min, phyChNo, ipType, curIpType, V6ipType, curV6IpType), outputData, deviceID);
                chkStatus(outputData);
            } //else if both non-dhcp, config both
            if (ipType == 0 || V6ipType == 0) {
                if (clear == 0) {
                    //clear slot
                    agent.ndPassThrough(cmd.clearIP(maj, min, phyChNo), outputData, deviceID);
                    chkStatus(outputData);
                }
                // A protocol in a dynamic mode gets no static address, even if one was passed.
                if (ipType > 0) {
                    ip = null;
                    mask = null;
                    gateway = null;
                }
                if (V6ipType > 0) {
                    V6ip = null;
                    V6mask = null;
                    V6gateway = null;
                }
                // Static IPv4 is sent only when address, mask and gateway are all given. The _R
                // values are optional and go as null. getByName also accepts host names, which may
                // need a lookup, and throws UnknownHostException when one cannot be resolved.
                if (ip != null && mask != null && gateway != null) {
                    agent.ndPassThrough(cmd.setIPV4(maj, min, InetAddress.getByName(ip).getAddress(), InetAddress.getByName(mask).getAddress(),
                                    InetAddress.getByName(gateway).getAddress(),
                                    ip_R == null ? null : InetAddress.getByName(ip_R).getAddress(), mask_R == null ? null : InetAddress.getByName(mask_R).getAddress(),
                                    gateway_R == null ? null : InetAddress.getByName(gateway_R).getAddress(), phyChNo),
                            outputData, deviceID);
                    chkStatus(outputData);
                }
                if (V6ip != null && V6mask != null && V6gateway != null) {
                    // V6mask is a decimal prefix length, so "64" becomes
                    // FFFF:FFFF:FFFF:FFFF:0:0:0:0. A non-numeric value throws
                    // NumberFormatException.
                    agent.ndPassThrough(cmd.setIPV6(maj, min, InetAddress.getByName(V6ip).getAddress(), InetAddress.getByName(getNetMask(Integer.parseInt(V6mask))).getAddress(),
                                    InetAddress.getByName(V6gateway).getAddress(),
                                    V6ip_R == null ? null : InetAddress.getByName(V6ip_R).getAddress(), V6mask_R == null ? null : InetAddress.getByName(getNetMask(Integer.parseInt(V6mask_R))).getAddress(),
                                    V6gateway_R == null ? null : InetAddress.getByName(V6gateway_R).getAddress(), phyChNo),
                            outputData, deviceID);
                    chkStatus(outputData);
                }
            } //else if both dhcp, do nothing
        } else {
            // This path sends IPv4 only, in one command that also carries the new and current
            // mode.
            agent.ndPassThrough(cmd.setNetChannel(Tool.getIpByte(ip), Tool.getIpByte(mask), Tool.getIpByte(gateway), phyChNo, ipType, curIpType), outputData, deviceID);
            chkStatus(outputData);
        }
    }

    // builds an IPv6 netmask string from a prefix length
    public String getNetMask(int len) {
        // tmp[n] is a group with its top n bits set. tmp[0] is never used, since rem 0 writes "0".
        String[] tmp = {"", "8000", "c000", "e000", "f000", "f800", "fc00", "fe00", "ff00", "ff80", "ffc0", "ffe0", "fff0", "fff8", "fffc", "fffe"};
        // Expects 0 to 128. For example, 68 gives four FFFF groups, then F000 from rem 4, then
        // zeros: FFFF:FFFF:FFFF:FFFF:F000:0:0:0.
        int one = len / 16;
        int rem = len % 16;
        StringBuffer buf = new StringBuffer();
        int cnt = 0;
        for (int i = 0; i < one; i++) {
            buf.append("ffff");
            cnt++;
            if (cnt < 8) {
                buf.append(":");
            }
        }
        // Prefix 128 fills all 8 groups and returns without a trailing colon.
        if (cnt == 8) {
            return buf.toString().toUpperCase();
        }
        for (int i = 0; i < (8 - one); i++) {
            if (i == 0 && rem != 0) {
                buf.append(tmp[rem]);
            } else {
                buf.append("0");
            }
            cnt++;
            if (cnt < 8) {
                buf.append(":");
            }
        }
        return buf.toString().toUpperCase();
    }

    public synchronized void setHostLun(int chlLogicalNum, int scsiId, int lunNum, int startIdx, int desCount,
                                        int LdLvId, int partNum) throws AgentException, EIException {
        long partNo = partNum;
        byte[] dataBlock = new byte[8];
        byte[] outputData = new byte[8];
        // 8-byte block: volume ID in bytes 0-3, partition in byte 4, bytes 5-7 zero.
        Tool.setValue(dataBlock, LdLvId, 0, 4);
        Tool.setValue(dataBlock, partNo, 4, 1);
        Tool.setValue(dataBlock, 0, 5, 3);
        agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lunNum, startIdx, desCount, dataBlock), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void deleteHostLun(int chlLogicalNum, int scsiId, int lunNum) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.deleteScsiLun(chlLogicalNum, scsiId, lunNum), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void addHostLunFilter(int chlLogicalNum, int scsiId, int lun, int filterType,
                                              int writeMode, int LdLvId, int partitionNo, String strMask,
                                              String strId, String strName) throws AgentException, EIException {
        byte[] mask = new byte[8];
        // strMask must be 16 hex digits. Byte pairs are stored in reverse, so "0102030405060708"
        // becomes 08 07 ... 01.
        for (int i = 7; i >= 0; i--) {
            mask[7 - i] = (byte) Integer.parseInt(strMask.substring(2 * i, 2 * (i + 1)), 16);
        }
        long partNo = partitionNo;
        // An all-F mask needs no mask descriptor; any other mask adds one. Every started 8
        // characters of the name adds another.
        int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
        int startDescriptor = descriptor;
        if (strName != null && strName.length() > 0) {
            descriptor = descriptor + (int) Math.floor((double) strName.length() / 8);
            if (strName.length() % 8 != 0)
                descriptor++;
        }
        // The block is one 20-byte header plus 20 bytes per descriptor. A non-all-F mask with a
        // 10-character name gives 3 descriptors and 80 bytes.
        byte[] dataBlock = new byte[20 * (descriptor + 1)];
        byte[] outputData = new byte[8];

        // Bit 3 is set whenever any descriptor follows the header.
        Tool.setValue(dataBlock, filterType << 1 | writeMode << 2 | (descriptor == 0 ? 0 : 8), 0, 1);//set Filtering Enable, Write Protect Enable and Identifier Type
        Tool.setValue(dataBlock, 0, 1, 3); //3 reserved bytes
        Tool.setValue(dataBlock, LdLvId, 4, 4);
        Tool.setValue(dataBlock, partitionNo, 8, 1);
        Tool.setValue(dataBlock, 0, 9, 3);
        // Without IQN support the ID is 16 hex digits, byte-reversed like the mask. With it, strId
        // is parsed as one hex int, so above 7FFFFFFF parseInt throws.
        if (!this.supportIscsiIQN()) {
            byte[] id = new byte[8];
            for (int i = 7; i >= 0; i--) {
                id[7 - i] = (byte) Integer.parseInt(strId.substring(2 * i, 2 * (i + 1)), 16);
            }
            Tool.setValue(dataBlock, id, 12, 8);
        } else {
            Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
        }
        if (!strMask.toLowerCase().equals("ffffffffffffffff")) {
            // Flag 8 marks that name descriptors follow the mask descriptor.
            Tool.setValue(dataBlock, (strName != null && strName.length() > 0) ? 8 : 0, 20, 1);
            Tool.setValue(dataBlock, 0, 21, 11);
            Tool.setValue(dataBlock, mask, 32, mask.length);
        }
        for (int i = startDescriptor + 1, j = 0; i <= descriptor; i++, j++) {
            // The last name descriptor is flagged 1 and earlier ones 9, which marks where the
            // chain ends.
            if (i == descriptor) {
                Tool.setValue(dataBlock, 1, 20 * i, 1);
            } else {
                Tool.setValue(dataBlock, 9, 20 * i, 1);
            }
            Tool.setValue(dataBlock, 0, 20 * i + 1, 11);
            int startIdx = j * 8;
            int endIdx = startIdx + 8;
            // The last chunk may be shorter than 8 characters and is written with its own length.
            endIdx = strName.length() <= endIdx ? strName.length() : endIdx;
            byte[] nameBlock = strName.substring(startIdx, endIdx).getBytes();
            Tool.setValue(dataBlock, nameBlock, 20 * i + 12, endIdx - startIdx);
        }
        agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lun, 0xFFFF, descriptor + 1, dataBlock), outputData, deviceID);
        Tool.printHexBytes(outputData, "addHostLunFilter o ");
        chkStatus(outputData);
    }

    public synchronized void setChannelParameter(Channel chl, int index, int mask, int value)
            throws AgentException, EIException {
        byte[] dataBlock = new byte[12];
        byte[] outputData = new byte[8];

        // The block holds index, mask and value, 4 bytes each.
        Tool.setValue(dataBlock, index, 0, 4);
        Tool.setValue(dataBlock, mask, 4, 4);
        Tool.setValue(dataBlock, value, 8, 4);
        agent.ndPassThrough(cmd.setChannelData(chl.getPhysicalChannelNumber(), 0, 0, 0x01, dataBlock), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void setChannelIscsiGroup(Channel chl, int index, int mask, int value)
            throws AgentException, EIException {
        int maj = 0x0;
        int min = 0x02;
        byte[] dataBlock = new byte[12];
        byte[] outputData = new byte[8];

        Tool.setValue(dataBlock, index, 0, 4);
        Tool.setValue(dataBlock, mask, 4, 4);
        Tool.setValue(dataBlock, value, 8, 4);
        agent.ndPassThrough(cmd.setChannelData(chl.getPhysicalChannelNumber(), 0, maj, min, dataBlock), outputData, deviceID);

        // Reply layout: operation in bytes 2-3, status in bytes 4-5, additional status in bytes
        // 6-7.
        int op = Tool.getInt(outputData, 2, 2);
        int status = Tool.getInt(outputData, 4, 2);
        int addstatus = Tool.getInt(outputData, 6, 2);
        // Status 0 with additional status 1 is raised here, before chkStatus looks at the reply.
        if (status == 0x00 && addstatus == 0x01) {
            throw new EIException(status, addstatus, op);
        }
        chkStatus(outputData);
    }


    public synchronized void setChannelScsiIds(Channel chl, int pids[], int sids[]) throws AgentException, EIException {
        int pidMap = 0;
        int sidMap = 0;
        int base = 0;
        byte[] dataBlock = null;
        byte[] outputData = new byte[8];

        // With mode bit 0 clear, only pids[0] and sids[0] are sent. Each goes as a 12-byte entry
        // of index, zero mask and value, and the secondary entry (index 5) comes first when
        // present. pids must hold at least one ID here.
        if ((chl.getChannelMode() & 1) == 0) {
            int offset = 0;
            if(sids != null && sids.length > 0){
                dataBlock = new byte[24];
                Tool.setValue(dataBlock, 5, 0, 4);//id-target ID
                Tool.setValue(dataBlock, 0, 4, 4);
                Tool.setValue(dataBlock, sids[0], 8, 4);
                offset = 12;
            }else{
                dataBlock = new byte[12];
            }
            Tool.setValue(dataBlock, 4, offset, 4);//id-target ID
            Tool.setValue(dataBlock, 0, offset + 4, 4);
            Tool.setValue(dataBlock, pids[0], offset + 8, 4);
        } else {

            // Each ID sets one bit in a 16-bit map, so every ID must lie in the same block of 16.
            for (int i = 0; pids != null && i < pids.length; i++) {
                // Integer division already truncates, so base is id / 16 and the bit is id mod 16.
                // For example, id 18 gives base 1 and bit 2 (0x0004).
                base = (int) Math.ceil(pids[i] / 16);
                pidMap = pidMap | (1 << (pids[i] - (base * 16)));
            }
            for (int i = 0; sids != null && i < sids.length; i++) {
                base = (int) Math.ceil(sids[i] / 16);
                sidMap = sidMap | (1 << (sids[i] - (base * 16)));
            }

            if (chl.getChannelType() == Channel.FIBER) {
                dataBlock = new byte[24];
            } else {
                dataBlock = new byte[12];
            }
            Tool.setValue(dataBlock, 4, 0, 4);//id-target ID
            Tool.setValue(dataBlock, 0, 4, 4);
            Tool.setValue(dataBlock, pidMap, 8, 2);
            Tool.setValue(dataBlock, sidMap, 10, 2);
            if (chl.getChannelType() == Channel.FIBER) {
                Tool.setValue(dataBlock, 0x03, 12, 4);
                Tool.setValue(dataBlock, 0, 16, 4);
                // base holds the block of the last ID processed: the last secondary ID if there is
                // one, otherwise the last primary ID. Base 1 is written as 32.
                Tool.setValue(dataBlock, base << 5, 20, 4);
            }
        }
        // Type is 1 or 2 from the mode bit. Channels that are neither drive nor host are addressed
        // by physical number with type 0.
        int type = (chl.getChannelMode() & 1) + 1;
        int chlNum = chl.getLogicalChannelNumber();
        if (!chl.isDrive() && !chl.isHost()) {
            type = 0;
            chlNum = chl.getPhysicalChannelNumber();
        }
        agent.ndPassThrough(cmd.setChannelData(chlNum, type, 1, 1, dataBlock), outputData, deviceID);
        chkStatus(outputData);
    }

    /**
     * Not synchronized, unlike the other commands of this class.
     */
    public void setChannelScsiIdInMap(Channel chl, byte[] idMap)
            throws AgentException, EIException {
        byte[] dataBlock = null;
        byte[] outputData = new byte[8];

        // Same layout as setChannelScsiIds. A 2-byte idMap sends a secondary entry (index 5)
        // first; otherwise only idMap[0] is sent.
        if ((chl.getChannelMode() & 1) == 0) {
            int offset = 0;
            if(idMap.length == 2){
                dataBlock = new byte[24];
                Tool.setValue(dataBlock, 5, 0, 4);//id-target ID
                Tool.setValue(dataBlock, 0, 4, 4);
                Tool.setValue(dataBlock, idMap[1], 8, 4);
                offset = 12;
            }else{
                dataBlock = new byte[12];
            }
            Tool.setValue(dataBlock, 4, offset, 4);//id-target ID
            Tool.setValue(dataBlock, 0, offset + 4, 4);
            Tool.setValue(dataBlock, idMap[0], offset + 8, 4);
        } else {
            // In map mode idMap is copied raw from byte 8, so it can hold at most 4 bytes.
            dataBlock = new byte[12];
            Tool.setValue(dataBlock, 4, 0, 4);//id-target ID

            Tool.setValue(dataBlock, 0, 4, 4);
            Tool.setValue(dataBlock, idMap, 8, idMap.length);
        }
        int type = (chl.getChannelMode() & 1) + 1;
        agent.ndPassThrough(cmd.setChannelData(chl.getLogicalChannelNumber(), type, 1, 1, dataBlock), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void addWwn(String strId, String strName) throws AgentException, EIException {
        byte[] id = new byte[8];
        // strId must be 16 hex digits, stored byte-reversed.
        for (int i = 7; i >= 0; i--) {
            id[7 - i] = (byte) Integer.parseInt(strId.substring(2 * i, 2 * (i + 1)), 16);
        }
        // One 12-byte descriptor per started 8 name characters. strName must be non-null, and an
        // empty name sends only the header.
        int descriptor = (int) Math.floor((double) strName.length() / 8);
        if (strName.length() % 8 != 0)
            descriptor++;
        // For example, a 10-character name gives 2 descriptors and 36 bytes.
        byte[] dataBlock = new byte[12 * (descriptor + 1)];
        byte[] outputData = new byte[8];

        Tool.setValue(dataBlock, 8, 0, 1);//set Filtering Enable, Write Protect Enable and Identifier Type
        Tool.setValue(dataBlock, 0, 1, 1); //reserved bytes
        Tool.setValue(dataBlock, 0xff, 2, 1);//valid
        Tool.setValue(dataBlock, 0, 3, 1);//LUN
        Tool.setValue(dataBlock, id, 4, 8);
        for (int i = 1; i <= descriptor; i++) {
            // The last name descriptor is flagged 1 and earlier ones 9.
            if (i == descriptor) {
                Tool.setValue(dataBlock, 1, 12 * i, 1);
            } else {
                Tool.setValue(dataBlock, 9, 12 * i, 1);
            }
            Tool.setValue(dataBlock, 0, 12 * i + 1, 3);
            int startIdx = (i - 1) * 8;
            int endIdx = startIdx + 8;
            endIdx = strName.length() <= endIdx ? strName.length() : endIdx;
            byte[] nameBlock = strName.substring(startIdx, endIdx).getBytes();
            Tool.setValue(dataBlock, nameBlock, 12 * i + 4, endIdx - startIdx);
        }
        agent.ndPassThrough(cmd.addWwn(descriptor + 1, dataBlock), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void deleteWwn(int entryIndex) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.deleteWwn(entryIndex), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void scanScsiDevice(int logicalChannelNumber, int scsiId, int scisLun,
                                            int operation, int action) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.identifyScsiDevice(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void scanScsiDevice(int logicalChannelNumber, int scsiId, int scisLun,
                                            int operation) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.scanScsiDevice(logicalChannelNumber, scsiId, scisLun, operation), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void addClearScsiDevice(int logicalChannelNumber, int scsiId, int scisLun,
                                                int operation, int action) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.addClearScsiDevice(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void lowLevelFormatDrive(int logicalChannelNumber, int scsiId, int scisLun,
                                                 int operation, int action) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.lowLevelFormatDrive(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized int[] getFormatReadWriteStatus(int logicalChannelNumber, int scsiId, int scisLun,
                                                       int operation, int action) throws AgentException, EIException {
        byte[] outputData = new byte[16];
        agent.ndPassThrough(cmd.getFormatReadWriteTestStatus(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
        chkStatus(outputData);
        int[] ret = new int[2];
        // Returns bytes 6-7 and byte 8 of the reply.
        ret[0] = Tool.getInt(outputData, 6, 2);
        ret[1] = Tool.getInt(outputData, 8, 1);
        return ret;
    }

    public synchronized void readWriteTestDrive(int logicalChannelNumber, int scsiId, int scisLun,
                                                int operation, int action, int modeFlag) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.readWriteTestDrive(logicalChannelNumber, scsiId, scisLun, operation, action, modeFlag), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void driveFormatReadWriteOp(int logicalChannelNumber, int scsiId, int scisLun,
                                                    int operation, int action) throws AgentException, EIException {
        byte[] outputData = new byte[16];
        // Same request as getFormatReadWriteStatus, with the reply discarded after the status
        // check.
        agent.ndPassThrough(cmd.getFormatReadWriteTestStatus(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized int[] getFormatReadWriteProgress(int logicalChannelNumber, int scsiId, int scisLun,
                                                         int operation, int action) throws AgentException, EIException {
        byte[] outputData = new byte[16];
        agent.ndPassThrough(cmd.getFormatReadWriteTestStatus(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
        // The disk type is read before chkStatus. When it is not 1 the method returns {-1, -1} and
        // the status is never checked.
        int diskType = Tool.getInt(outputData, 6, 2);
        if (diskType != 1) {
            int[] ret = new int[2];
            ret[0] = -1;
            ret[1] = -1;
            return ret;
        }
        chkStatus(outputData);
        int[] ret = new int[2];
        // Only the low 12 bits of bytes 14-15 hold the progress, 0 to 4095.
        ret[0] = Tool.getInt(outputData, 14, 2) & 0xFFF;
        ret[1] = Tool.getInt(outputData, 9, 1);
        return ret;
    }

    public synchronized void readEvent(int source, int severity, int index) throws AgentException, EIException {
        byte[] outputData = new byte[256];
        agent.ndPassThrough(cmd.readEvent(source, severity, index), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized int getServiceStatus() throws AgentException, EIException {
        byte[] outputData = new byte[8];
        // This sends 0 and returns bytes 6-7; setServiceStatus sends 1.
        agent.ndPassThrough(cmd.miscGetService(0), outputData, deviceID);
        chkStatus(outputData);
        return Tool.getInt(outputData, 6, 2);
    }

    public synchronized void setServiceStatus() throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.miscGetService(1), outputData, deviceID);
        chkStatus(outputData);
    }

}
