package jaldero;

import java.util.Vector;

/**
 * One peer proxy from proxy.txt. isAlive is set when the peer makes contact (addProxy) and
 * cleared every 30 s by the sync Monitor.
 */
public class IPEntry {
    public String ip;
    public boolean isAlive = false;

    public IPEntry(String ip) {
        this.ip = ip;
    }

    /** One row of the proxy table: IP Address, Status. */
    public Vector toTableVector() {
        Vector row = new Vector();
        row.add(ip);
        row.add(isAlive ? "Alive" : "Not Alive");
        return row;
    }

    public String toString() {
        return "Proxy:" + ip + ",alive:" + isAlive;
    }
}
