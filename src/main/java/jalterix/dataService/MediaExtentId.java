package jalterix.dataService;

import jalterix.Device;
import jalterix.data.EIObject;

/**
 * Media extent identifier read from the "meMediaExtentId.def" layout; the flag words are read
 * big-endian.
 */
public class MediaExtentId extends EIObject{

    public MediaExtentId(byte[] source, Device device){
        super(source, 600, "meMediaExtentId.def", device);
    }

    public int getIdFormat(){
        return getIntValueInBig("Flag_1",0) & 0x0000000F;
    }

    public int getIEEEVendorId(){
        // Bits 4 to 27 of Flag_1; e.g. 0x12345670 gives 0x234567.
        return (getIntValueInBig("Flag_1",0) & 0x0FFFFFF0) >> 4;
    }

    public int getNAA(){
        // The mask keeps the sign bit, so the unsigned shift is used to yield 8 to 15 when the
        // top bit is set.
        return (getIntValueInBig("Flag_1",0) & 0xF0000000) >>> 28;
    }

    public boolean isReadOnly(){
        // The unsigned shift avoids sign-extension here: the shifted value is 1 when the top bit
        // is set, so this comparison with 1 holds for that case.
        return (getIntValueInBig("Flag_2",0) & 0x80000000) >>> 31 == 1;
    }

    public int getSubsystemUid(){
        return getIntValueInBig("Flag_2",0) & 0x000FFFFF;
    }

    public long getMediaExtentVolumeId(){
        return getLongValueInBig("MediaExtentVolumeID",0);
    }
}
