package jaldero;

/**
 * Names one controller's event log file, proxy/log/<ip>/<uid>.log.
 */
public class LogName {
    public String ip;
    public int uid;

    public LogName(String ip, int uid) {
        this.ip = ip;
        this.uid = uid;
    }
}
