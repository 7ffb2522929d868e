/*
 * Runs a listener thread that accepts client connections on LISTEN_PORT and keeps the shared state
 * those clients work on. That state is a list of agent connect jobs read from agent.txt and a list
 * of proxy entries read from proxy.txt, each shown through a Swing table model. For each agent job
 * that passes its check, one DeviceHandler thread is created per device. A set of "ip uid" keys
 * stops a device from getting a second handler. Log records stored in 160-byte slots under
 * proxy/log are served on request. A RefreshThread retries offline jobs every 30 seconds and, when
 * any device flagged changed error data, builds a binary device-error report and sends it as a
 * notify.
 */
package jaldero;

import jalterix.Agent;
import jalterix.Device;
import jalterix.concurrent.ConcurrentHashMap;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

import tool.Tool;

public class JaldeRo extends Thread {

    static Logger log = Logger.getLogger("jnpc_log");
    static final int LISTEN_PORT = 58699;
    static final String LOGPATH = "proxy/log";
    /**
     * close() and the getDeviceThread lookups find handlers by enumerating these two groups; each
     * handler is put in its group by passing the group to its constructor.
     */
    public ThreadGroup clientThreads = new ThreadGroup("Clients");
    public ThreadGroup deviceThreads = new ThreadGroup("Devices");
    /**
     * allJobs and allProxys are synchronized lists, so every iteration over them here is done
     * inside a synchronized block on the list itself.
     */
    public List allJobs = Collections.synchronizedList(new ArrayList());
    public List allProxys = Collections.synchronizedList(new ArrayList());
    /**
     * allLogs is rebuilt in place by initLogList(null) and searched by getLogNameByUID and
     * hasLogUID.
     */
    public ArrayList allLogs = new ArrayList();
    JobTableModel jobModel;
    ProxyTableModel proxyModel;
    RefreshThread refreshT;
    ProxySyncThread sync;
    final String listFile = "agent.txt";
    final String proxyFile = "proxy.txt";
    /**
     * Static and set by the constructor to the local host address; if that lookup throws, the
     * field keeps whatever value it had.
     */
    static String ip;
    ServerSocket server;
    NpcMain mainObj;
    /**
     * Keys have the form "ip uid", where ip is the agent address cut at its first '%'; for example
     * agent "fe80::1%eth0" with device uid 7 gives "fe80::1 7". A key is added when a
     * DeviceHandler is built, and later attempts for the same key mark the job as failed.
     */
    Set uids = Collections.synchronizedSet(new HashSet());
    String[] password = new String[]{"root", "maintainer"};
    public RSA rsa = new RSA();
    /**
     * Written by RefreshThread on each cycle; true when at least one online job had its error
     * resend flag set.
     */
    boolean isDeviceErrorModified = false;

    /**
     * The steps run in order: local address, job table (built from allJobs, which is still empty
     * here), proxy list from file, proxy table (it must come after initProxy to show those rows),
     * then this listener thread, the proxy sync thread and the refresh thread. Agent jobs are not
     * loaded here; initAgent must be called separately.
     */
    public JaldeRo(NpcMain main) {
        try {
            InetAddress dirMachine = InetAddress.getLocalHost();
            ip = dirMachine.getHostAddress();
        } catch (Exception e) {
        }

        mainObj = main;
        initJobModel();
        initProxy();
        initProxyModel();
        start();
        sync = new ProxySyncThread(this);
        new Thread(sync).start();
        refreshT = new RefreshThread();
        refreshT.start();
    }

    /**
     * Starts no threads and leaves the table models, server socket and helper threads null.
     */
    public JaldeRo() {
    }

    public void initProxy() {
        try {
            if (!(new File(proxyFile)).exists()) {
                (new File(proxyFile)).createNewFile();
            }
            BufferedReader in = new BufferedReader(new FileReader(proxyFile));
            String line;

            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith("//") && line.length() != 0) {
                    StringTokenizer token = new StringTokenizer(line);
                    String ip = token.nextToken().trim();
                    allProxys.add(new IPEntry(ip));
                }
            }
            in.close();
            System.out.println(allProxys);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An index past the end of the array returns false; a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean checkPWD(String pwd, int index) {
        if (index >= password.length) {
            return false;
        }
        return password[index].equals(pwd);
    }

    /**
     * Closing the server socket makes the blocked accept() in run throw IOException, which ends
     * the listener loop. Device handlers are then closed before client handlers.
     */
    public void close() {
        refreshT.interrupt();
        sync.close();
        try {
            server.close();
        } catch (IOException e) {
        }
        // activeCount is only an estimate, so threads started after this point are not closed;
        // unused array slots stay null and the instanceof test skips them.
        Thread[] devs = new Thread[deviceThreads.activeCount()];
        deviceThreads.enumerate(devs);
        for (int i = 0; i < devs.length; i++) {
            if (devs[i] instanceof DeviceHandler) {
                DeviceHandler dev = (DeviceHandler) devs[i];
                dev.close();
            }
        }
        Thread[] clients = new Thread[clientThreads.activeCount()];
        clientThreads.enumerate(clients);
        for (int i = 0; i < clients.length; i++) {
            if (clients[i] instanceof ClientHandler) {
                ClientHandler client = (ClientHandler) clients[i];
                client.close();
            }
        }
    }

    /**
     * Each entry line has the form "ip:port" and creates a job with its third argument true. A
     * line without a port throws NoSuchElementException, and a non-numeric port throws
     * NumberFormatException; neither is caught here. The call then blocks in checkJobs until every
     * job has finished trying, and starts device handlers only for the jobs that passed.
     */
    public void initAgent() {
        try {
            if (!(new File(listFile)).exists()) {
                (new File(listFile)).createNewFile();
            }
            BufferedReader in = new BufferedReader(new FileReader(listFile));
            String line;

            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith("//") && line.length() != 0) {
                    StringTokenizer token = new StringTokenizer(line, ":");
                    String ip = token.nextToken().trim();
                    int port = Integer.parseInt(token.nextToken().trim());
                    allJobs.add(new ConnectJob(ip, port, true));
                }
            }
            in.close();
            ArrayList workjobs = checkJobs(allJobs);
            System.out.println(workjobs);
            createDeviceThreads(workjobs);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void initJobModel() {
        jobModel = new JobTableModel();
        String[] col = {"IP Address", "Port", "Use SSL", "Number of Device(s)", "Status"};
        jobModel.setDataVector(allJobs, col);
    }

    public void initProxyModel() {
        proxyModel = new ProxyTableModel();
        String[] col = {"IP Address", "Status"};
        proxyModel.setDataVector(allProxys, col);
    }

    public void initLogList(ArrayList ips) {
        allLogs.clear();
        File dir = new File(LOGPATH);
        if (!dir.exists()) {
            return;
        }
        File[] list = dir.listFiles();
        if (ips == null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].isDirectory()) {
                    String ip = list[i].getName();
                    File[] log = list[i].listFiles();
                    for (int j = 0; j < log.length; j++) {
                        String name = log[j].getName();
                        try {
                            // A file name with no dot, or with a non-integer part before the first
                            // dot, throws here and is skipped.
                            LogName ln = new LogName(ip, Integer.parseInt(name.substring(0, name.indexOf('.'))));
                            allLogs.add(ln);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < list.length; i++) {
                if (list[i].isDirectory()) {
                    if (!ips.contains(list[i].getName())) {
                        File[] log = list[i].listFiles();
                        for (int j = 0; j < log.length; j++) {
                            // The files are deleted first because File.delete fails on a directory
                            // that is not empty.
                            log[j].delete();
                        }
                        list[i].delete();
                    }
                }
            }
        }
    }

    /**
     * Record indexes are 1-based. reqSize is capped at 4052, 8 bytes are reserved, and each
     * returned record takes 152 bytes. For example, reqSize 4052 gives (4052-8)/152 = 26 records;
     * with startIndex 5 the endIndex is 30, and with 20 records on disk count is 20-5+1 = 16, so
     * 2432 bytes are returned. A reqSize below 160 makes endIndex smaller than startIndex, so
     * count is 0.
     */
    public byte[] getLogByte(int uid, int startIndex, int reqSize) {
        reqSize = reqSize > 4052 ? 4052 : reqSize;
        int maxIndex = getLogSize(uid);
        int endIndex = startIndex + (reqSize - 8) / 152 - 1;
        int count;
        if (startIndex > maxIndex) {
            count = 0;
        } else if (endIndex < startIndex) {
            count = 0;
        } else if (endIndex > maxIndex) {
            count = maxIndex - startIndex + 1;
        } else {
            count = endIndex - startIndex + 1;
        }
        // records are stored as 160 bytes, only the first 152 bytes of each are returned
        byte[] rc = new byte[count * 152];
        byte[] buf = new byte[0xa0];
        RandomAccessFile out = null;
        try {
            LogName ln = getLogNameByUID(uid);
            // getLogNameByUID returns null for an unknown uid. count is then 0 via getLogSize, and
            // the empty block is returned.
            if (ln == null) {
                return rc;
            }
            out = new RandomAccessFile(logFile(ln.ip, uid), "r");
            for (int i = 0; i < count; i++) {
                // Record n starts at byte (n-1)*160, so startIndex 1 reads from offset 0. A
                // startIndex of 0 gives a negative offset, seek throws IOException, and the
                // exception is printed and caught.
                long offset = (startIndex + i - 1) * 0xa0;
                out.seek(offset);
                out.read(buf, 0, buf.length);
                System.arraycopy(buf, 0, rc, i * 152, 152);
            }
            // The finally block closes the file again, and closing an already closed file has no
            // effect.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return rc;
    }

    /**
     * Searches by uid alone and returns the first match, so if two agent directories hold the same
     * uid, the one listed first wins.
     */
    public LogName getLogNameByUID(int uid) {
        LogName item;
        LogName rc = null;
        Iterator iter = allLogs.iterator();
        while (iter.hasNext()) {
            item = (LogName) iter.next();
            if (item.uid == uid) {
                rc = item;
                break;
            }
        }
        return rc;
    }

    /**
     * Works on a copy, so the given list is not changed. Jobs are removed from the copy once their
     * tryTime has fallen to 0 or below, and only those with pass set are returned, in the order
     * they finished. The outer loop keeps scanning, sleeping 100 ms after each job it examines, so
     * the caller stays blocked until every job has finished.
     */
    public ArrayList checkJobs(List jobs) {
        ArrayList oriJobs = new ArrayList(jobs);
        ArrayList workJobs = new ArrayList();
        while (oriJobs.size() > 0) {
            Iterator i = oriJobs.iterator();
            while (i.hasNext()) {
                ConnectJob job = (ConnectJob) i.next();
                if (job.tryTime <= 0) {
                    i.remove();
                    if (job.pass) {
                        workJobs.add(job);
                    }
                }
                try {
                    // currentThread's result is discarded and sleep is static, so this pauses the
                    // calling thread, not necessarily the JaldeRo thread.
                    this.currentThread();
                    this.sleep(100l);
                } catch (Exception e) {
                }
            }
        }
        return workJobs;
    }

    /**
     * Makes a single pass without waiting. Finished jobs are removed from the given list itself,
     * so callers must pass a modifiable list and call again until it is empty.
     */
    public ArrayList checkJobs2(List jobs) {
        ArrayList workJobs = new ArrayList();
        Iterator i = jobs.iterator();
        while (i.hasNext()) {
            ConnectJob job = (ConnectJob) i.next();
            if (job.tryTime <= 0) {
                i.remove();
                if (job.pass) {
                    workJobs.add(job);
                }
            }
        }
        return workJobs;
    }

    /**
     * For each device of each job's agent, a DeviceHandler is built unless its "ip uid" key is
     * already in uids; a duplicate key or a constructor exception sets pass to false on the job.
     * Unlike addDeviceThreads, this does not look for an existing handler first and takes no lock
     * on deviceThreads.
     */
    public void createDeviceThreads(ArrayList jobs) {
        Iterator i = jobs.iterator();
        while (i.hasNext()) {
            ConnectJob job = (ConnectJob) i.next();
            Agent agent = job.agent;
            Iterator j = agent.devices.iterator();
            while (j.hasNext()) {
                Device device = (Device) j.next();
                try {
                    DeviceHandler deviceHandle = null;
                    // Everything from the first '%' on (an IPv6 zone index) is dropped, so the
                    // same device reached with different zones gives one key.
                    String str = new String(job.agent.ip.split("%")[0] + " " + device.uid);
                    if (!uids.contains(str)) {
                        log.debug("new DeviceHandler " + agent.ip.split("%")[0]);
                        deviceHandle = new DeviceHandler(mainObj, agent.ip.split("%")[0], agent.port, agent.useSSL, device, deviceThreads, job, this);
                        deviceHandle.setPriority(Thread.MAX_PRIORITY);
                        uids.add(str);
                    } else {
                        log.debug("IP is exist, IP " + agent.ip.split("%")[0]);
                        job.pass = false;
                    }
                } catch (Exception e) {
                    System.out.println("Device handle init error:" + agent.ip.split("%")[0] + ":" + device.uid);
                    job.pass = false;
                    e.printStackTrace();

                }
            }
        }
    }

    public boolean hasLogUID(int uid) {
        boolean rc = false;
        LogName ln;
        Iterator i = allLogs.iterator();
        while (i.hasNext()) {
            ln = (LogName) i.next();
            if (ln.uid == uid) {
                rc = true;
                break;
            }
        }
        return rc;
    }

    /**
     * Builds proxy/log/<ip>/<uid>.log. When the ip resolves to an address longer than 4 bytes
     * (IPv6), colons are removed from the directory name, so "fe80::1" with uid 3 uses directory
     * "fe801". An ip that cannot be resolved is used as given.
     */
    public String logFile(String ip, int uid) {
        InetAddress addr;
        try {
            addr = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            log.debug("", e);
            e.printStackTrace();
            return LOGPATH + (File.separator) + ip + (File.separator) + uid + ".log";
        }

        byte raw[] = addr.getAddress();
        if (raw.length > 4) {
            return LOGPATH + (File.separator) + ip.replaceAll(":", "") + (File.separator) + uid + ".log";
        } else {
            return LOGPATH + (File.separator) + ip + (File.separator) + uid + ".log";
        }
    }

    /**
     * Counts whole 160-byte records, ignoring any partial record at the end; for example, a
     * 3300-byte file gives 20. An unknown uid gives 0.
     */
    public int getLogSize(int uid) {
        int rc = 0;
        LogName ln = getLogNameByUID(uid);
        if (ln != null) {
            long size = (new File(logFile(ln.ip, uid))).length();
            rc = (int) (size / 0xa0);
        }
        return rc;
    }

    /**
     * Like createDeviceThreads, but a device that already has a handler found by getDeviceThread
     * is skipped. An exception sets pass to false without being logged.
     */
    public void addDeviceThreads(ArrayList jobs) {
        Iterator i = jobs.iterator();
        while (i.hasNext()) {
            ConnectJob job = (ConnectJob) i.next();
            Agent agent = job.agent;
            Iterator j = agent.devices.iterator();
            while (j.hasNext()) {
                Device device = (Device) j.next();
                log.debug("addDeviceThreads->" + agent.ip + ":devce:" + device.uid);
                if (getDeviceThread(device) == null) {

                    try {

                        // Locking deviceThreads keeps the uids check, the handler construction and
                        // the key insert together, so two concurrent refresh paths cannot both see
                        // the key as absent and build two handlers for one device.
                        synchronized (deviceThreads) {
                            DeviceHandler deviceHandle = null;
                            String str = new String(job.agent.ip.split("%")[0] + " " + device.uid);
                            if (!uids.contains(str)) {
                                log.debug("IN addDeviceThreads->" + agent.ip.split("%")[0] + ":devce:" + device.uid);
                                deviceHandle = new DeviceHandler(mainObj, agent.ip.split("%")[0], agent.port, agent.useSSL, device, deviceThreads, job, this);
                                log.debug("OUT addDeviceThreads->" + agent.ip.split("%")[0] + ":devce:" + device.uid);
                                deviceHandle.setPriority(Thread.MAX_PRIORITY);
                                uids.add(str);
                            } else {
                                job.pass = false;
                            }
                        }
                    } catch (Exception e) {
                        job.pass = false;
                    }
                }
            }
        }
    }

    /**
     * Compares agent addresses after normalising both through NpcMain.covert2StanrdIp, so
     * different spellings of one address still match. The device uid must also be equal.
     */
    public DeviceHandler getDeviceThread(Device dev) {
        DeviceHandler rc = null;
        Thread[] devs = new Thread[deviceThreads.activeCount()];
        deviceThreads.enumerate(devs);
        for (int i = 0; i < devs.length; i++) {
            if (devs[i] instanceof DeviceHandler) {
                DeviceHandler devHandler = (DeviceHandler) devs[i];
                if (devHandler.device != null && NpcMain.covert2StanrdIp(dev.getAgent().ip).equals(NpcMain.covert2StanrdIp(devHandler.device.getAgent().ip))
                        && dev.uid == devHandler.device.uid) {
                    rc = devHandler;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Matches on uid alone and returns the first handler found, whatever its agent.
     */
    public DeviceHandler getDeviceThreadByUID(int uid) {
        DeviceHandler rc = null;
        Thread[] devs = new Thread[deviceThreads.activeCount()];
        deviceThreads.enumerate(devs);
        for (int i = 0; i < devs.length; i++) {
            if (devs[i] instanceof DeviceHandler) {
                DeviceHandler devHandler = (DeviceHandler) devs[i];
                if (devHandler.device != null && devHandler.device.uid == uid) {
                    rc = devHandler;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Compares the handler's ip string exactly, with no normalisation. makeDeviceErrorInfoData
     * calls this with the ip from a uids key, which has already been cut at '%'.
     */
    public DeviceHandler getDeviceThread(String ip, int uid) {
        DeviceHandler rc = null;
        Thread[] devs = new Thread[deviceThreads.activeCount()];
        deviceThreads.enumerate(devs);
        for (int i = 0; i < devs.length; i++) {
            if (devs[i] instanceof DeviceHandler) {
                DeviceHandler devHandler = (DeviceHandler) devs[i];
                if (devHandler.ip.compareTo(ip) == 0 && devHandler.device != null && devHandler.device.uid == uid) {
                    rc = devHandler;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Returns null when a job with the same ip and port already exists; otherwise it appends a new
     * job built with false as its third argument and returns it. It does not write agent.txt or
     * start any device threads.
     */
    public ConnectJob addJob(String ip, int port) {
        boolean rc = true;
        ConnectJob job;
        ConnectJob rj = null;
        synchronized (allJobs) {
            Iterator i = allJobs.iterator();
            while (i.hasNext()) {
                job = (ConnectJob) i.next();
                if (job.ip.equals(ip) && job.port == port) {
                    rc = false;
                    break;
                }
            }
            if (rc) {
                rj = new ConnectJob(ip, port, false);
                allJobs.add(rj);
            }
        }
        return rj;
    }

    /**
     * An existing entry is only marked alive. A new entry is added to the list and appended to
     * proxy.txt while the list lock is still held.
     */
    public void addProxy(String ip) {
        boolean rc = true;
        synchronized (allProxys) {
            Iterator i = allProxys.iterator();
            IPEntry entry;
            while (i.hasNext()) {
                entry = (IPEntry) i.next();
                if (entry.ip.equals(ip)) {
                    entry.isAlive = true;
                    rc = false;
                    break;
                }
            }
            if (rc) {
                allProxys.add(new IPEntry(ip));
                addNewList(ip, -1, proxyFile);
            }
        }
    }

    public void addNewList(String ip, int port, String fileName) {
        try {
            RandomAccessFile f = new RandomAccessFile(fileName, "rw");
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            PrintWriter out = new PrintWriter(bs);
            if (port == -1) {
                out.println("\n" + ip);
            } else {
                out.println("\n" + ip + ":" + port);
            }
            out.flush();
            long pos = f.length();
            f.seek(pos);
            f.write(bs.toByteArray());
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the file keeping only the lines that do not match. Comment and blank lines are also
     * dropped, because only the retained entry lines are written to the cache. A port of -1
     * matches on the ip alone; otherwise both ip and port must match.
     */
    public void removeList(String ip, int port, String fileName) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            PrintWriter cache = new PrintWriter(bs);
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith("//") && line.length() != 0) {
                    StringTokenizer token = new StringTokenizer(line, ":");
                    String rip = token.nextToken().trim();
                    if (port == -1) {
                        if (ip.equals(rip)) {
                            continue;
                        }
                    } else {
                        int rport = Integer.parseInt(token.nextToken().trim());
                        if (ip.equals(rip) && port == rport) {
                            continue;
                        }
                    }
                    cache.println(line);
                }
            }
            in.close();
            // Opening the FileOutputStream truncates the file, which is why this happens only
            // after the whole file has been read and the reader closed.
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
            // Closing the PrintWriter flushes its buffered text into bs; without this, toByteArray
            // could miss the last lines.
            cache.close();
            out.write(bs.toByteArray());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the in-memory list and the running handlers are affected; agent.txt and the uids keys
     * are not touched here.
     */
    public void removeJob(ConnectJob removeJob) {
        allJobs.remove(removeJob);
        removeDeviceThread(removeJob);
        log.debug("removeJob " + removeJob.ip);
    }

    public void removeIPEntry(IPEntry entry) {
        allProxys.remove(entry);
        removeList(entry.ip, -1, proxyFile);
    }

    /**
     * Each running handler has its device force-closed, is interrupted and has stop set, and then
     * the job is cleared. A job whose agent is null returns early and is not cleared.
     */
    public void removeDeviceThread(ConnectJob job) {
        Agent agent = job.agent;
        DeviceHandler devHandler;
        if (agent == null) {
            return;
        }
        log.debug("removeDeviceThread device count:" + agent.devices.size());
        if (agent.devices.size() == 0) {
            log.debug("Warning!!!!");
        }
        Iterator j = agent.devices.iterator();
        while (j.hasNext()) {
            Device device = (Device) j.next();
            devHandler = getDeviceThread(device);
            if (devHandler != null) {
                try {
                    devHandler.device.forceClose();
                } catch (Exception e) {
                }
                devHandler.interrupt();
                devHandler.stop = true;
            }
        }
        job.clear();
    }

    /**
     * Only devices that currently have a handler are affected. The loop holds the lock on
     * agent.devices while it iterates.
     */
    public void setJobResendComponentDataFlag(ConnectJob job, boolean resend) {
        Agent agent = job.agent;
        DeviceHandler devHandler;
        if (agent == null) {
            return;
        }
        synchronized (agent.devices) {
            Iterator j = agent.devices.iterator();
            while (j.hasNext()) {
                Device device = (Device) j.next();
                devHandler = getDeviceThread(device);
                if (devHandler != null) {
                    devHandler.setResendComponentDataFlag(resend);
                }
            }
        }
    }

    public void setJobResendErrorDataFlag(ConnectJob job, boolean resend) {
        Agent agent = job.agent;
        DeviceHandler devHandler;
        if (agent == null) {
            return;
        }
        synchronized (agent.devices) {
            Iterator j = agent.devices.iterator();
            while (j.hasNext()) {
                Device device = (Device) j.next();
                devHandler = getDeviceThread(device);
                if (devHandler != null) {
                    devHandler.setResendErrorDataFlag(resend);
                }
            }
        }
    }

    /**
     * Returns true as soon as any running handler of the job reports the error resend flag;
     * returns false for a null agent or when no handler has the flag set.
     */
    public boolean getJobResendErrorDataFlag(ConnectJob job) {
        Agent agent = job.agent;
        DeviceHandler devHandler;
        if (agent == null) {
            return false;
        }
        synchronized (agent.devices) {
            Iterator j = agent.devices.iterator();
            while (j.hasNext()) {
                Device device = (Device) j.next();
                devHandler = getDeviceThread(device);
                if (devHandler != null && devHandler.getResendErrorDataFlag()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches on ip alone and returns the first job, whatever its port.
     */
    public ConnectJob getJobByIp(String ip) {
        ConnectJob rc = null;
        ConnectJob job;
        synchronized (allJobs) {
            Iterator i = allJobs.iterator();
            while (i.hasNext()) {
                job = (ConnectJob) i.next();
                if (job.ip.equals(ip)) {
                    rc = job;
                    break;
                }
            }
        }
        return rc;
    }

    public IPEntry getIPEntryByIp(String ip) {
        IPEntry rc = null;
        IPEntry entry;
        synchronized (allProxys) {
            Iterator i = allProxys.iterator();
            while (i.hasNext()) {
                entry = (IPEntry) i.next();
                if (entry.ip.equals(ip)) {
                    rc = entry;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Blocks in checkJobs until the reset job has finished trying, starts handlers if it passed,
     * and then rebuilds the job table.
     */
    public void refresh(ConnectJob job) {
        job.reset();
        ArrayList t = new ArrayList();
        t.add(job);
        t = checkJobs(t);
        addDeviceThreads(t);
        jobModel.fireTableDataChanged();
    }

    /**
     * Jobs are removed from the given list as they finish, so the list is empty on a normal
     * return. The list is polled every 500 ms.
     */
    public void refresh(List jobs) {
        Iterator i = jobs.iterator();
        while (i.hasNext()) {
            ConnectJob job = (ConnectJob) i.next();
            log.debug("trying offline agent (" + job.ip + ")");
            job.reset();
        }
        while (jobs.size() > 0) {
            ArrayList t = checkJobs2(jobs);
            addDeviceThreads(t);
            try {
                this.currentThread();
                this.sleep(500l);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets RefreshThread's loop condition see the
                // interrupt and stop.
                Thread.currentThread().interrupt();
                return;
            }
        }

    }

    /**
     * Works on a copy so that checkJobs2 does not remove jobs from allJobs. Interrupts during the
     * sleep are swallowed, so this keeps polling until every job has finished.
     */
    public void refreshAll() {
        ArrayList jobs;
        synchronized (allJobs) {
            jobs = new ArrayList(allJobs);
        }
        for (int i = 0; i < jobs.size(); i++) {
            ConnectJob job = (ConnectJob) jobs.get(i);
            job.reset();
        }
        while (jobs.size() > 0) {
            ArrayList t = checkJobs2(jobs);
            addDeviceThreads(t);
            try {
                this.currentThread();
                this.sleep(500l);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The ip must match the job's ip string exactly. The lock on allJobs is taken before the
     * agent.devices locks, the same order RefreshThread uses.
     */
    public void reSendNotify(String agentIp) {
        log.debug("Enter reSendNotify()");
        synchronized (allJobs) {
            Iterator i = allJobs.iterator();
            while (i.hasNext()) {
                ConnectJob job = (ConnectJob) i.next();
                if (job != null && job.ip.compareTo(agentIp) == 0) {
                    log.debug("Start to set resend flag of ConnectJob....because device connect notified");
                    setJobResendComponentDataFlag(job, true);
                    setJobResendErrorDataFlag(job, true);
                }
            }
        }
        log.debug("Leave reSendNotify()");
    }

    public void reSendAllNotify() {
        log.debug("Enter reSendAllNotify()");
        synchronized (allJobs) {
            Iterator i = allJobs.iterator();
            while (i.hasNext()) {
                ConnectJob job = (ConnectJob) i.next();
                if (job != null) {
                    log.debug("Start to set resend flag of ConnectJob....agent " + job.ip);
                    setJobResendComponentDataFlag(job, true);
                    setJobResendErrorDataFlag(job, true);
                }
            }
        }
        log.debug("Leave reSendAllNotify()");
    }

    /**
     * Each accepted socket gets its own ClientHandler in clientThreads. After each accept the loop
     * sleeps 1 second, so at most about one connection per second is handed off. An interrupt
     * during that sleep, or an IOException from accept (such as when close() shuts the socket),
     * ends the loop.
     */
    public void run() {
        try {
            server = new ServerSocket(LISTEN_PORT);
            Socket soc;
            ClientHandler clientHandle;
            while (!this.currentThread().isInterrupted()) {
                soc = server.accept();
                clientHandle = new ClientHandler(soc, this, clientThreads);
                clientHandle.start();
                this.currentThread();
                this.sleep(1000l);
            }
        } catch (IOException e) {
            System.out.println("Proxy Agent IO Error and Stop");
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            System.out.println("Proxy Agent Interrupted");
        }
    }

    /**
     * Writes a report into buf starting at base and returns the end of the written data, counted
     * from base. The header holds major 0, minor equal to ipv6, data type 0 and a 2-byte device
     * count. Then comes one 8-byte index entry per device (uid, record length, record offset),
     * followed by the records. allLogs is rebuilt as a side effect of the initLogList(null) call.
     */
    public int makeDeviceErrorInfoData(byte[] buf, int base, int ipv6) {
        int rc = 350;
        DeviceHandler devH;
        HashMap errDevice = new HashMap();
        int dataLen = 8;
        int uid = 0;
        initLogList(null);
        HashSet nuids;
        synchronized (uids) {
            nuids = new HashSet(uids);
        }
        Iterator it = nuids.iterator();
        String ip;
        while (it.hasNext()) {
            try {
                String[] fields = ((String) it.next()).split(" ");
                ip = fields[0];
                // Each key is split into ip and uid; a malformed key is printed and skipped.
                uid = new Integer(fields[1]).intValue();
            } catch (Exception ex) {
                ex.printStackTrace();
                continue;
            }
            devH = getDeviceThread(ip, uid);
            // A device is included only if it has a handler with non-null errData, its uid is not
            // 0, and the handler reports isJobExist.
            if (devH != null && devH.errData != null && uid != 0) {
                if (devH.isJobExist()) {
                    dataLen += 32 + devH.device.getModelName().getBytes().length + devH.device.getControllerName().getBytes().length;
                    int unitNo = 0;
                    Iterator iter = devH.errData.keySet().iterator();
                    while (iter.hasNext()) {
                        unitNo = ((Integer) iter.next()).intValue();
                        dataLen += 4;
                    }
                    if (devH.errData != null) {
                        errDevice.put(devH.device, devH.errData);
                    }
                }
            }
        }
        int major = 0;
        int minor = ipv6;
        int dataType = 0;
        int cntDev = errDevice.size();
        Tool.setValue(buf, major, base, 1);
        Tool.setValue(buf, minor, base + 1, 1);
        Tool.setValue(buf, dataType, base + 4, 1);
        Tool.setValue(buf, cntDev, base + 6, 2);
        int i = 0;
        // Records start after the 8-byte header and one 8-byte index entry for each collected
        // device; with one device, the first record is at 16.
        int offset = 8 + errDevice.size() * 8;
        int minorOffset;
        int len = 0;
        Iterator it1 = errDevice.keySet().iterator();
        while (it1.hasNext()) {
            try {
                Device device = (Device) it1.next();
                // When ipv6 is 0, devices whose agent ip contains ':' are skipped and get no index
                // entry or record.
                if (device.getAgent().ip.indexOf(':') != -1) {
                    if (ipv6 == 0) {
                        continue;
                    }
                }
                ConcurrentHashMap errData = (ConcurrentHashMap) errDevice.get(device);
                int errCnt = errData.size();
                // In IPv6 mode, 18 bytes after the component entries are kept for the address
                // length byte and up to 16 address bytes, and the names are pushed past them.
                minorOffset = minor == 1 ? 18 : 0;
                String modelName = device.getPage18().getModelName();
                String ctlrName = device.getPage18().getControllerName();
                // Worked example: one IPv4 device with 2 components, a 5-byte model name and a
                // 4-byte controller name, ipv6 0, base 0. The record starts at 16 with len
                // 24+8+5+4 = 41, the model name is at 16+24+8 = 48 and the controller name at 53,
                // and 57 is returned. With ipv6 1, len becomes 59, the names move to 66 and 71,
                // and 75 is returned.
                len = 24 + errCnt * 4 + modelName.getBytes().length + ctlrName.getBytes().length;
                // Index entry i holds the uid in its first 4 bytes, the record length at +4 and
                // the record offset at +6; the length is filled in last, once it is known.
                Tool.setValue(buf, device.getPage18().getUID(), base + 8 + (i * 8), 4);
                Tool.setValue(buf, offset, base + 14 + (i * 8), 2);
                // The record holds deviceID at +0, the IPv4 address at +4 (written only for
                // addresses without ':'), port at +8, SSL at +12, the model name length and offset
                // at +14 and +16, the controller name length and offset at +18 and +20, and the
                // component count at +22.
                Tool.setValue(buf, device.deviceID, offset + base, 4);
                if (NpcMain.covert2StanrdIp(device.getAgent().ip).indexOf(':') == -1) {
                    Tool.setValue(buf, Tool.getIpByte(NpcMain.covert2StanrdIp(device.getAgent().ip)), offset + base + 4, 4);
                }
                Tool.setValue(buf, device.getAgent().port, offset + base + 8, 4);
                Tool.setValue(buf, device.getAgent().useSSL ? 1 : 0, offset + base + 12, 1);
                Tool.setValue(buf, modelName.getBytes().length, offset + base + 14, 2);
                // The stored name offsets are relative to base, like the offsets in the index
                // entries.
                Tool.setValue(buf, offset + 24 + errCnt * 4 + minorOffset, offset + base + 16, 2);
                if (modelName.length() > 0) {
                    try {
                        Tool.setValue(buf, modelName.getBytes(), offset + base + 24 + errCnt * 4 + minorOffset, modelName.getBytes().length);
                    } catch (java.lang.ArrayIndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                    }
                }
                Tool.setValue(buf, ctlrName.getBytes().length, offset + base + 18, 2);
                Tool.setValue(buf, offset + 24 + errCnt * 4 + minorOffset + modelName.getBytes().length, offset + base + 20, 2);
                if (ctlrName.length() > 0) {
                    Tool.setValue(buf, ctlrName.getBytes(), offset + base + 24 + errCnt * 4 + minorOffset + modelName.getBytes().length, ctlrName.getBytes().length);
                }
                Tool.setValue(buf, errCnt, offset + base + 22, 1);
                int j = 0;
                Iterator itt = errData.keySet().iterator();
                while (itt.hasNext()) {
                    Integer COMPONENT = (Integer) itt.next();
                    int cntErr = ((Integer) errData.get(COMPONENT)).intValue();

                    // Each component entry is 4 bytes starting at +24: the component number in 1
                    // byte and its error count in 2 bytes at +2.
                    Tool.setValue(buf, COMPONENT.intValue(), offset + base + 24 + j * 4, 1);
                    Tool.setValue(buf, cntErr, offset + base + 26 + j * 4, 2);
                    j++;
                }

                // The address length byte goes right after the component entries, with the raw
                // address bytes 2 bytes later; both sit inside the 18 bytes reserved by
                // minorOffset.
                if (ipv6 == 1) {
                    InetAddress addr = null;
                    try {
                        addr = InetAddress.getByName(device.getAgent().ip);
                    } catch (Exception e) {
                        log.debug("", e);
                    }
                    Tool.setValue(buf, addr.getAddress().length, offset + base + 24 + j * 4, 1);
                    Tool.setValue(buf, addr.getAddress(), offset + base + 26 + j * 4, addr.getAddress().length);
                    len += 18;
                }
                Tool.setValue(buf, len, base + 12 + (i * 8), 2);
                offset += len;
            } catch (Exception ex) {
                ex.printStackTrace();
                // On any failure, the device's 8-byte index entry is zeroed and offset is not
                // advanced, but i still moves on, so the next device uses the next index slot.
                Tool.setValue(buf, 0, base + 8 + (i * 8), 8);
            }
            i++;
        }
        return offset;
    }

    /**
     * Rows are produced by each job's toTableVector. The override of fireTableDataChanged rebuilds
     * dataVector from allJobs on every call, so callers only change allJobs and then fire.
     */
    class JobTableModel extends DefaultTableModel {

        public void setDataVector(List allJobs, Object[] col) {
            Vector v = new Vector();
            for (int i = 0; i < col.length; i++) {
                v.add(col[i]);
            }
            Vector data = new Vector();
            synchronized (allJobs) {
                Iterator i = allJobs.iterator();
                while (i.hasNext()) {
                    ConnectJob job = (ConnectJob) i.next();
                    data.add(job.toTableVector());
                }
            }
            // data and v are both Vectors, so this resolves to
            // DefaultTableModel.setDataVector(Vector, Vector), not back to the List overload
            // above.
            this.setDataVector(data, v);
        }

        @Override
        public void fireTableDataChanged() {
            Vector data = new Vector();
            synchronized (allJobs) {
                Iterator i = allJobs.iterator();
                while (i.hasNext()) {
                    ConnectJob job = (ConnectJob) i.next();
                    data.add(job.toTableVector());
                }
            }
            dataVector = data;
            super.fireTableDataChanged();
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }

    class ProxyTableModel extends DefaultTableModel {

        /**
         * The allProxy parameter is not read; rows always come from the outer allProxys field.
         */
        public void setDataVector(List allProxy, Object[] col) {
            Vector v = new Vector();
            for (int i = 0; i < col.length; i++) {
                v.add(col[i]);
            }
            Vector data = new Vector();
            synchronized (allProxys) {
                Iterator i = allProxys.iterator();
                while (i.hasNext()) {
                    IPEntry ip = (IPEntry) i.next();
                    data.add(ip.toTableVector());
                }
            }
            this.setDataVector(data, v);
        }

        @Override
        public void fireTableDataChanged() {
            Vector data = new Vector();
            synchronized (allProxys) {
                Iterator i = allProxys.iterator();
                while (i.hasNext()) {
                    IPEntry ip = (IPEntry) i.next();
                    data.add(ip.toTableVector());
                }
            }
            dataVector = data;
            super.fireTableDataChanged();
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }

// thread class
    class RefreshThread extends Thread {

        /**
         * The period in milliseconds between refresh cycles; the thread sleeps first, so the first
         * cycle runs 30 seconds after start.
         */
        int time = 30000;

        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.currentThread().sleep(time);
                    ArrayList nJobs = new ArrayList();
                    synchronized (allJobs) {
                        isDeviceErrorModified = false;
                        Iterator i = allJobs.iterator();
                        while (i.hasNext()) {
                            ConnectJob job = (ConnectJob) i.next();

                            // offline jobs are retried; online ones collect and clear their error resend flag
                            if (!job.pass || (job.agent != null && job.agent.devices.size() == 0)) {
                                nJobs.add(job);
                            } else {
                                // The flag is read before it is cleared, so each set flag counts
                                // once toward the report for this cycle.
                                isDeviceErrorModified |= getJobResendErrorDataFlag(job);
                                setJobResendErrorDataFlag(job, false);
                            }
                        }
                    } // synchronized (allJobs)
                    // This runs outside the allJobs lock, so other threads can use allJobs while
                    // offline jobs are retried. The call blocks until every job in nJobs has
                    // finished trying.
                    refresh(nJobs);

                    // send the device error report as a notify
                    if (isDeviceErrorModified) {
                        // One buffer serves both passes: ipv6 0 (IPv4 agents only) and ipv6 1 (all
                        // agents with address bytes), and the second pass overwrites the first.
                        byte rc[] = new byte[2048];
                        for (int ipv6 = 0; ipv6 < 2; ipv6++) {
                            int len = makeDeviceErrorInfoData(rc, 0, ipv6);
                            Tool.setValue(rc, 0, 0, 1);
                            Tool.setValue(rc, ipv6, 1, 1);
                            Tool.setValue(rc, 0, 4, 1);
                            // len counts from base 0, so exactly the written report is copied for
                            // sending.
                            byte[] rc2 = new byte[len];
                            System.arraycopy(rc, 0, rc2, 0, len);
                            // When auto discovery is not idle, the report for this pass is not
                            // sent; the error flags were already cleared above.
                            if(NpcMain.getAutoDiscoveryStatus()==NpcMain.AUTODISCOVERY_IDLE)
                                mainObj.getDynCfgObj().sendServerCustomNotifyMsg(null, 2, 1, rc2, ipv6);
                        }
                    }

                }

            } catch (InterruptedException e) {
            }
            // Reached after an interrupt, either during the sleep or seen by the loop condition.
            System.out.println("Refresh offline agent thread stop");

        }
    }
}
