package jalterix.dataService;

/**
 * One backup schedule (a BAS "BASBackupSchedule" or BAT "BATPruneGroup" attribute entry): a
 * descriptor whose bytes 2-3 hold its own length and bytes 4-7 the purge id. It is kept as the
 * controller gave it and written back unchanged.
 */
public class BackupSchedule {
    byte[] data;

    public BackupSchedule(byte[] data) {
        this.data = data;
    }

    public byte[] toListData() {
        return data;
    }
}
