package jalterix.dataService;

import tool.Tool;

/**
 * The space thresholds of an SAS ("SASSpaceUtilThresholds") or BAS ("BASSpaceAllocThresholds")
 * attribute: a run of threshold descriptors, each holding its own length in bytes 2-3, the same
 * descriptor form as the backup schedules.
 */
public class SpaceThresholdDes {
    byte[] data;

    public SpaceThresholdDes(byte[] data) {
        this.data = data;
    }

    public int getThresholdCount() {
        int count = 0;
        int off = 0;
        // A zero length ends the run.
        while (off + 4 <= data.length && Tool.getInt(data, off + 2, 2) > 0) {
            off += Tool.getInt(data, off + 2, 2);
            count++;
        }
        return count;
    }

    public byte[] toAttributeData() {
        return data;
    }
}
