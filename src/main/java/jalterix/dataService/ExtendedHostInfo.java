/*
 * Decodes an extended host record tied to a media extent. The constructor passes the bytes to
 * EIObject with data index 600 and the meExtendedHostInfo.def layout, then parseInfo cuts out up
 * to three variable sections (HI, IP, IQN) from offset and length pairs. Each getter decodes only
 * its own section and returns false, 0 or null when that section was absent.
 */
package jalterix.dataService;

import jalterix.Device;
import jalterix.data.EIObject;

import tool.Tool;

public class ExtendedHostInfo extends EIObject{
    
    MediaExtentId mediaId;
    public byte[] HI = null;
    public byte[] IP = null;
    public byte[] IQN = null;
    
    public ExtendedHostInfo(byte[] source, Device device, MediaExtentId mediaId){
        super(source, 600, "meExtendedHostInfo.def", device);
        this.mediaId = mediaId;
        parseInfo();
    }
    
    public void parseInfo(){
        int HISO = this.getIntValue("HISO");
        int HISL = this.getIntValue("HISL");
        // An offset of zero marks the section as absent and leaves the field null; the IP and IQN
        // sections below follow the same rule.
        if (HISO != 0){
            this.HI = this.getByteValue(HISO, HISL);
        }
        int IPO = this.getIntValue("IPO");
        int IPL = this.getIntValue("IPL");
        if (IPO != 0){
            this.IP = this.getByteValue(IPO, IPL);
        }
        int IQO = this.getIntValue("IQO");
        int IQL = this.getIntValue("IQL");
        if (IQO != 0){
            this.IQN = this.getByteValue(IQO, IQL);
        }
    }
    
    public boolean getHI_isReadOnly(){
        if (HI != null){
           // Bit 31 of the big-endian word at byte 8; the mask keeps the int negative, so the
           // shift is unsigned to bring the bit down to 1.
           return (Tool.getIntInBig(HI, 8, 4) & 0x80000000) >>> 31 == 1;
        }
        return false;
    }
    
    public int getHI_subsystemUid(){
        if (HI != null) {
            // Low 20 bits of the same word whose top bit getHI_isReadOnly reads.
            return Tool.getIntInBig(HI, 8, 4) & 0x000FFFFF;
        }
        return 0;
    }
    
    public byte[] getIP_ipAddress(){
        if (IP != null){
            int len = 0;
            // Bit 0x10 of byte 2 picks a 16-byte address instead of a 4-byte one; either way the
            // address starts at byte 4.
            if ((Tool.getInt(IP, 2, 1) & 0x10) >0) {
                len = 16;
            } else {
                len = 4;
            }
            return Tool.getByte(IP, 4, len);
        }
        return null;
    }
    
    public String getIQN_IQNString(){
        if (IQN != null){
            // The length is the two-byte value at offset 2 with its low four bits dropped, e.g.
            // 0x0200 gives 32 bytes read from byte 4.
            int len = Tool.getInt(IQN, 2, 2) >> 4;
            return new String(Tool.getByte(IQN, 4, len));
        }
        return null;
    }

    public long getMediaExtentVolumeId() {
        return mediaId.getMediaExtentVolumeId();
    }
    
    
}
