package jalterix.dataService;

import jalterix.Device;

import tool.Tool;

/**
 * The mount status extra information of a data-service object (SAS, BAS, SMS, media extent):
 * bytes 0-1 its length, then from byte 4 the check extra information of the operation running
 * on the object.
 */
public class MountStatusExtraInfor {
    public CheckExtraInfor checkExtraInfor;

    public MountStatusExtraInfor(byte[] data, Device device) {
        checkExtraInfor = new CheckExtraInfor(Tool.getByte(data, 4, CheckExtraInfor.SIZE));
    }

    /**
     * The status code extra information: bytes 0-1 status (bits 5 and up: 1 creating,
     * 2 initializing), bytes 2-5 progress (percentage in the low byte).
     */
    public static class CheckExtraInfor {
        public static final int SIZE = 6;
        byte[] scei;

        CheckExtraInfor(byte[] scei) {
            this.scei = scei;
        }

        public byte[] getSCEI() {
            return scei;
        }
    }
}
