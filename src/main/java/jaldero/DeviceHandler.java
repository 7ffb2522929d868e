/*
 * Runs one polling thread per storage controller. The thread connects, keeps the controller's
 * state fresh, condenses it into change-tracked summaries, and pushes those summaries and per-type
 * component records to NpcMain's dynamic-config object. The constructor resolves the local
 * event-log path, fills the read sizes in CFGPAGES and starts the thread. run() builds the Device,
 * writes the full event log once, then wakes every pingTime milliseconds. On each wake it
 * refreshes device data on staggered cycle counts and rebuilds componentDataSrc and errDataSrc. It
 * then sends either a full summary or one component type, taking the types in turn. New events
 * arrive through update(), which appends CRC-checked records to the log file and forwards them,
 * while notifyCall() can set stop or clear the job's pass flag from outside the loop.
 */
package jaldero;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.NotifyHandler;
import jalterix.SAFTE.Battery;
import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.TemperatureSensor;
import jalterix.SAFTE.VoltageSensor;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalDrive342;
import jalterix.data.LogicalDrive347;
import jalterix.data.LogicalVolume;
import jalterix.data.LogicalVolume347;
import jalterix.data.LogicalVolume349;
import jalterix.data.PAGE18;
import jalterix.data.filterObject;
import jalterix.data.lunObject;
import jalterix.data.wwnObject;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import jalterix.event.Event;
import jalterix.event.EventTime;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

import tool.PrintfFormat;
import tool.Tool;

/**
 * Extends Thread so each controller gets its own polling loop in run(). Implements Observer so
 * update() can be handed lists of new events. Implements NotifyHandler so notifyCall() gets
 * controller notifications. The constructor starts the thread itself, so callers must not call
 * start() again.
 */
public class DeviceHandler extends Thread implements Observer, NotifyHandler {
    
    static Logger log = Logger.getLogger("jnpc_log");
    /**
     * Width in bytes of each fixed component record written by makeDeviceComponentInfoData. It is
     * also the capacity of the network-address buffers. For example, 21 records take 21 * 128 =
     * 2688 bytes after the 24-byte body header.
     */
    final static int COMPONENT_SIZE = 128;
    /**
     * Size of one saved event record in the local log. The event's source bytes start at byte 0,
     * the event index sits at bytes 152..155 and the CRC32 at bytes 156..159.
     */
    final static int EVTSAVESIZE = 160;
    /**
     * Marks the byte where the saved event index begins; getSaveEventByte writes the index at this
     * same position as the literal 152.
     */
    final static int EVTSIZE = 152;
    /**
     * The CRC32 covers bytes 0..155 of a saved record and is stored from this offset, so 156 + 4
     * bytes of checksum fill exactly EVTSAVESIZE.
     */
    final static int CHECKOFFSET = 156;
    static long CHECKCODE = 168557230;
    
    /**
     * Set once in the constructor to proxy/log/<ip>/<uid>.log. initEvtLog, update and checkLogFile
     * all read and write this single file.
     */
    String logFileName;
    public Device device;
    NpcMain mainObj;
    int uid;
    ThreadGroup parent;
    /**
     * Milliseconds slept at the start of each polling cycle. Every staggered refresh in run() is a
     * multiple of this value; for example, disks refresh every 5 cycles, which is 50 s at the
     * default.
     */
    int pingTime = 10000;
    ConnectJob job;
    JaldeRo server;
    public String modelName;
    public String controllerName;
    /**
     * One checksum object shared by getSaveEventByte and isValidEvent. Each use calls reset()
     * first so an earlier record never leaks into the next checksum.
     */
    CRC32 crc = new CRC32();
    /**
     * Set by notifyCall when the controller reports it is down. run() checks it before connecting
     * and at the top of each cycle, so polling ends after the current sleep and cycle finish.
     */
    boolean stop = false;
    /**
     * Each row is {page, subpage, read size}. The third column starts at 0 and gatherCfgPageSize
     * fills it from Device.CFG_PAGES. Because the array is static, sizes written by one handler
     * are visible to every handler.
     */
    public final static int CFGPAGES[][] = {
        {
            0x01, 0x08, 0
        },
        {
            0x05, 0x01, 0
        },
        {
            0, 0, 0
        }
    };
    String ip;
    int port;
    boolean ssl;
    Device noConnectDevice;
    /**
     * Last event count reported under error key 209. A later count is only reported when it is
     * larger than this value.
     */
    int lastEvtCnt = 0;
    /**
     * In-band current event index from the previous error scan. A drop to 0 from a larger value is
     * treated as the log restarting.
     */
    int curEvtIndex = 0;
    int firstEvtIndex = 0;
    /**
     * Latest first-event index. The error scan sets it from index[3] when in band; notifyCall type
     * 8 sets it otherwise.
     */
    int newFirstEvtIndex = 0;
    /**
     * Error summary rebuilt by initAllDeviceErrInfo on every cycle, keyed by Integer type code
     * with Integer values.
     */
    ConcurrentHashMap errDataSrc = new ConcurrentHashMap();
    /**
     * Copy of errDataSrc from the previous scan. It is used only to decide whether the error
     * summary changed.
     */
    ConcurrentHashMap errData = null;
    long lastCurEeventIndex = 0;
    long curEventIndex = 0;
    long firstEventIndex = 0;
    long newFirstEventIndex = 0;
    /**
     * Component summary rebuilt by initAllComponentInfo. The values are int arrays, Longs, a
     * String (key 221) or a byte array (key 223), depending on the key.
     */
    ConcurrentHashMap componentDataSrc = new ConcurrentHashMap();
    /**
     * Snapshot cloned from componentDataSrc at the end of each rebuild.
     * makeDeviceComponentInfoData iterates this snapshot, not the live map.
     */
    ConcurrentHashMap componentData = null;
    /**
     * Sticky change marker. run() ORs each rebuild result into it and clears it only when a full
     * summary is actually sent.
     */
    boolean isDeviceComponentModified = false;
    /**
     * Read and written only through the synchronized accessors below, so a resend requested on one
     * thread is seen by the polling loop.
     */
    boolean resendComponentData = false;
    boolean resendErrorData = false;
    long logEvtIdx = -1;
    
    /**
     * Resolves ip before anything connects, so an unresolvable host throws UnknownHostException
     * (an IOException) and no thread is started. The thread is named "ip:uid" and joins the given
     * group. initConnect runs before start() so that run() sees the filled-in CFGPAGES sizes.
     */
    public DeviceHandler(NpcMain main, String ip, int port, boolean ssl, Device noConnectDevice, ThreadGroup parent, ConnectJob job, JaldeRo server) throws AgentException, EIException, IOException {
        super(parent, ip + ":" + noConnectDevice.uid);
        
        this.mainObj = main;
        this.ip = ip;
        this.port = port;
        this.ssl = ssl;
        this.noConnectDevice = noConnectDevice;
        this.parent = parent;
        this.server = server;
        uid = noConnectDevice.uid;
        this.job = job;
        InetAddress addr = InetAddress.getByName(ip);
        byte[] raw = addr.getAddress();
        // A raw address longer than 4 bytes is IPv6, and its colons are removed for the directory
        // name; for example "fe80::1" gives the directory "fe801". IPv4 addresses are used as they
        // are.
        if (raw.length > 4) {
            logFileName = "proxy/log" + File.separator+ ip.replaceAll(":", "") + File.separator + this.uid + ".log";
        } else {
            logFileName = "proxy/log" + File.separator + ip + File.separator + this.uid + ".log";
        }
        
        initConnect();
        this.start();
    }
    
    public void initConnect() {
        gatherCfgPageSize();
    }
    
    /**
     * For each CFGPAGES row, finds the Device.CFG_PAGES row with the same page and subpage and
     * copies its third column as the read size. A row with no match keeps whatever size it already
     * had. The same static array is returned.
     */
    int[][] gatherCfgPageSize() {
        for (int i = 0; i < CFGPAGES.length; i++) {
            for (int j = 0; j < Device.CFG_PAGES.length; j++) {
                if (Device.CFG_PAGES[j][0] == CFGPAGES[i][0] && Device.CFG_PAGES[j][1] == CFGPAGES[i][1]) {
                    CFGPAGES[i][2] = Device.CFG_PAGES[j][2]; // read size;
                    break;
                }
            }
        }
        return CFGPAGES;
    }
    
    /**
     * Thread body. It runs one-time setup, then loops: sleep, liveness check, job check, staggered
     * refreshes, component and error summaries, then a send. Exceptions inside one cycle are
     * logged and the loop goes on. Exceptions from setup, sleep or isAlive end the loop and lead
     * to the cleanup section.
     */
    public void run() {
        try {
            System.out.println("Start create DeviceHandler:" + ip);
            
            int cntPage = 0;
            int cntChl = 0;
            int cntPeriDev = 0;
            int cntSafte = 0;
            int cntDsk = 0;
            int cntLd = 0;
            int cntLv = 0;
            int cntLun = 0;
            int cntSnapshot = 0;
            int tryTime = 0;
            boolean initOk = false;
            int curComponentIndex = 0;
            new HashMap();
            // component data types sent to the client one per ping cycle
            Vector componenetType = new Vector();
            componenetType.add(new Integer(224));
            componenetType.add(new Integer(201));
            componenetType.add(new Integer(202));
            componenetType.add(new Integer(203));
            componenetType.add(new Integer(222));
            componenetType.add(new Integer(219));
            componenetType.add(new Integer(211));
            componenetType.add(new Integer(217));
            componenetType.add(new Integer(225));
            componenetType.add(new Integer(226));
            componenetType.add(new Integer(227));
            componenetType.add(new Integer(228));
            componenetType.add(new Integer(229));
            componenetType.add(new Integer(230));
            componenetType.add(new Integer(231));
            componenetType.add(new Integer(232));
            componenetType.add(new Integer(233));
            
            if (stop) {
                System.out.println("device handle stop on:" + ip + ":" + device.uid);
                return;
            }

            try {
                tryTime = 0;
                
                device = new Device(ip, port, noConnectDevice.uid, noConnectDevice.deviceID, (byte) 4, ssl);
                // Reads the controller pages using the sizes gathered into CFGPAGES by
                // initConnect.
                device.initControllerPagesData(CFGPAGES);
                device.initPeripheralDevice();
                
                if(device.isVolCopySupported_EI()){
                    device.initObjInterfaceIdentifierCode();
                    device.initVolCopySupport();
                }

                modelName = device.getPage18().getModelName();
                controllerName = device.getPage18().getControllerName();
                // The handler is set before register(), so notifyCall is already in place once
                // registration is done.
                device.setNotifyHandler(this);
                device.register();
                // Tries to write the full event log at most three times: tryTime goes 0→1, 1→2,
                // then 2→3 and the loop breaks. Polling starts even if all three tries fail.
                while (true) {
                    try {
                        initEvtLog();
                        break;
                    } catch (Exception e) {
                        log.debug("initEvtLog() failed! " + tryTime + " times " + ip, e);
                        if (++tryTime >= 3) {
                            break;
                        }
                    }
                }
                // The listener is added only after initEvtLog has rewritten the file from scratch.
                // update() therefore appends its records after the full log rather than being
                // truncated by it.
                device.addEvtListener(this);
                // Reports the connection with status 1. The cleanup section reports 2 only if
                // initOk shows this 1 was sent.
                if (mainObj.getDynCfgObj() != null) {
                    mainObj.getDynCfgObj().connectedNotify(ip, device.uid, 1);
                }
                initOk = true;
                while (!currentThread().isInterrupted() && !stop) {
                    // Sleeps before each cycle, so the first poll comes pingTime after setup. An
                    // interrupt here throws out of the loop into the outer catch.
                    sleep(pingTime);
                    // This call sits outside the per-cycle try, so any exception it throws ends
                    // polling instead of being retried.
                    device.isAlive();
                    // Stops polling once no ConnectJob in server.allJobs matches this controller's
                    // address and port.
                    if (!isJobExist()) {
                        break;
                    }
                    try {
                        try {
                            // Keeps asking for the interface code while it is not positive.
                            // Resetting cntSnapshot to 0 makes the snapshot refresh below run on
                            // the same cycle once a code arrives, since 0 % 11 == 0.
                            if (device.objInterfaceIdCode <= 0) {
                                device.initObjInterfaceIdentifierCode();
                                cntSnapshot = 0;
                                System.out.println("objInterfaceIdCode=" + device.objInterfaceIdCode);
                            }
                            // Snapshot and backup data are refreshed every 11th cycle, but only
                            // when a valid interface code exists and the device supports
                            // snapshots. Volume-copy data is added only when that feature is also
                            // supported.
                            if (device.objInterfaceIdCode > 0 && (cntSnapshot % 11 == 0) && device.supportSnapshot) {
                                device.initAllSASAndBASAndBAT();
                                if (device.isVolCopySupported_EI()){
                                    device.initAllSMSAndSMP();
                                }
                            }
                            
                            cntSnapshot++;
                            
                        } catch (Exception ex) {
                            log.debug("Init snapshot failed, " + ip, ex);
                            
                        }
                        
                        // Each counter triggers a refresh when it is a multiple of its period and
                        // is then reset. All of them start at 0, so every category refreshes on
                        // the first cycle. After that: pages every 7 cycles, channels 11,
                        // peripheral 3, SAFTE 13, disks 5, logical drives 3, volumes 3, LUNs 7.
                        if (cntPage % 7 == 0) {
                            cntPage = 0;
                            device.initControllerPagesData();
                        }
                        
                        cntPage++;
                        
                        if (cntChl % 11 == 0) {
                            cntChl = 0;
                            device.initAllChannels();
                            
                        }
                        
                        cntChl++;
                        if (cntPeriDev % 3 == 0) {
                            cntPeriDev = 0;
                            device.initPeripheralDevice();
                        }
                        
                        cntPeriDev++;
                        if (cntSafte % 13 == 0) {
                            cntSafte = 0;
                            device.initAllSAFTEDevices();
                        }
                        
                        cntSafte++;
                        if (cntDsk % 5 == 0) {
                            cntDsk = 0;
                            device.initAllDisks();
                        }
                        
                        cntDsk++;
                        if (cntLd % 3 == 0) {
                            cntLd = 0;
                            device.initAllLogicalDrives();
                        }
                        
                        cntLd++;
                        if (cntLv % 3 == 0) {
                            cntLv = 0;
                            device.initAllLogicalVolumes();
                        }
                        
                        cntLv++;
                        if (cntLun % 7 == 0) {
                            cntLun = 0;
                            device.initAllHostLuns();
                            // WWN and iSCSI attribute failures are ignored, so a controller
                            // without them still completes the LUN refresh and the rest of the
                            // cycle.
                            try {
                            	device.initWWNs();
                            	device.getAllISCSIHostAttribute();
                            } catch (Exception ex) {
                            }
                        }
                        
                        cntLun++;
                        
                        // initAllComponentInfo runs every cycle whether or not a send happens.
                        // OR-ing keeps a change pending across cycles in which the send is held
                        // back.
                        isDeviceComponentModified |= initAllComponentInfo();
                        if (isDeviceComponentModified){
                            setResendComponentDataFlag(true);
                        }
                        
                        if (getResendComponentDataFlag()){
                            // The full summary goes out only while auto discovery is idle.
                            // Otherwise the else branch sets the flag again so the next cycle
                            // retries.
                            if (NpcMain.getAutoDiscoveryStatus() == NpcMain.AUTODISCOVERY_IDLE){
                                log.debug("DeviceHandler " + job.ip + ":" + device.deviceID + " detect resend data flag, prepair to send...");
                                isDeviceComponentModified = false;
                                setResendComponentDataFlag(false);
                                // The summary size is 16 + 24 + records * 128 + name bytes. With
                                // the 21 keys initAllComponentInfo can store, that is 2728 bytes
                                // plus the model and controller names.
                                byte[] rc = new byte[4096];
                                int flag = 0;
                                // Flag 1 selects the newer address layout. It is set when the
                                // controller address or any collected network address is IPv6, and
                                // the same flag is passed to both the builder and the send call.
                                if (checkCompdataNetworkIpv6()) {
                                    flag = 1;
                                }
                                int len = makeDeviceComponentInfoData(rc, 0, flag); 
                                byte[] rc2 = new byte[len];
                                System.arraycopy(rc, 0, rc2, 0, len);
                                
                                log.debug("DeviceHandler " + job.ip + ":" + device.deviceID + " data collected, ready to send " +(flag == 1 ? "IPv6 format" : ""));
                                // The full summary is sent with second code 2; single component
                                // types go through sendComponentDataToClient with code 3.
                                mainObj.getDynCfgObj().sendServerCustomNotifyMsg(null, 2, 2, rc2, flag);
                                log.debug("DeviceHandler sendServerCustomNotifyMsg completed");
                                // After a full summary, every component type is sent in list order
                                // within this same cycle, rather than one type per cycle.
                                for (int i=0; i<componenetType.size(); i++)
                                {
                                    Integer IntType = (Integer)componenetType.get(i);
                                    System.out.println("sendComponentDataToClient(" +IntType.intValue()+")");
                                    sendComponentDataToClient(IntType);
                                }
                            }
                            else {
                                log.debug("DeviceHandler " + job.ip + ":" + device.deviceID + " detect resend data flag, but will resend data because AutoDiscovery is scanning now...");
                                setResendComponentDataFlag(true);
                            }
                        }
                        else {
                            // With no pending change, one type is sent per cycle and the index
                            // wraps at the end. The 17 types mean each is resent every 17 cycles,
                            // which is 170 s at the default pingTime.
                            if (curComponentIndex >= componenetType.size()){
                                curComponentIndex = 0; 
                            }
                            Integer IntType = (Integer)componenetType.get(curComponentIndex);
                            
                            sendComponentDataToClient(IntType);
                            
                            curComponentIndex++;
                        }
                        
                        // Marks error data for resend when the rebuilt error map differs from the
                        // previous snapshot.
                        if (initAllDeviceErrInfo()){
                            setResendErrorDataFlag(true);
                        }
                        // Names are re-read every cycle so a renamed controller is reflected in
                        // later summaries.
                        modelName = device.getPage18().getModelName();
                        controllerName = device.getPage18().getControllerName();
                    } catch (Exception ex) {
                        log.debug("agent get data fail! " + ip, ex);
                    }
                }
            } catch (Exception e) {
                log.debug("agent get data fail! " + ip, e);
                server.jobModel.fireTableDataChanged();
            }
			
            // The key "ip uid" matches the form used in server.uids. Clearing job.pass here and
            // again in finally marks the job as not passing however the loop ended.
            server.uids.remove(new String(ip + " " + uid));
            job.pass = false;
            log.debug("device handle stop on:" + ip + ":" + uid);
            // Disconnect status 2 is sent only if the connect status 1 was sent earlier.
            if (initOk && mainObj.getDynCfgObj() != null) {
                mainObj.getDynCfgObj().connectedNotify(ip, uid, 2);
            }
			
            initOk = false;
            try {
                device.close();
            } catch (Exception e) {
            }
            // Once cleared, update() logs that the object is null and stops forwarding events
            // instead of throwing.
            mainObj = null;
            
        } finally {
            try {
                device.close();
            } catch (Exception e) {
            }
            job.pass = false;
            try {
                server.uids.remove(new String(ip + " " + uid));
            } catch (Exception e) {
            }
            System.err.println("DeviceHandler finally stop:" + ip + ":" + uid);
        }
    }
    
    /**
     * Builds one component-type packet into a 10 KiB buffer and sends it trimmed to the returned
     * length. A length of 0 means the builder found no data for the type, and nothing is sent.
     */
    private void sendComponentDataToClient(Integer IntType) {
        byte[] rc = new byte[10*1024];
        int flag = 0;
        if (checkCompdataNetworkIpv6()) {
            flag = 1;
        }
        int len = makeDeviceComponentData(rc, 0, flag, IntType);
        if (len>0)
        {
            byte[] rc2 = new byte[len];
            System.arraycopy(rc, 0, rc2, 0, len);
            // Type 232 packets are also dumped as hex to standard output along with their length.
            if (IntType.intValue() == 232)
            {
                System.out.println("makeDeviceComponentData " + len);
                Tool.printHexBytes(rc2);
            }
            mainObj.getDynCfgObj().sendServerCustomNotifyMsg(null, 2, 3, rc2, flag);
        }
    }
    
    /**
     * Rebuilds the error map and returns true when it differs from the previous snapshot. Most
     * keys are removed first and only put back when a problem is counted. Keys 209 and 214 are put
     * back only in a cycle that detects a change. Keys 212 and 213 are always put.
     */
    boolean initAllDeviceErrInfo() {
        errDataSrc.remove(new Integer(202));
        errDataSrc.remove(new Integer(203));
        errDataSrc.remove(new Integer(208));
        errDataSrc.remove(new Integer(205));
        errDataSrc.remove(new Integer(204));
        errDataSrc.remove(new Integer(206));
        errDataSrc.remove(new Integer(210));
        errDataSrc.remove(new Integer(207));
        errDataSrc.remove(new Integer(213));
        errDataSrc.remove(new Integer(214));
        errDataSrc.remove(new Integer(212));
        errDataSrc.remove(new Integer(209));
        
        SAFTEDevice tmp = null;
        int errCnt = 0;
        boolean isRedundantFail = false;
        
        // failed disks
        ArrayList disks = device.dataManager.getEIObjects(11);
        for (int i = 0; disks != null && i < disks.size(); i++) {
            Disk disk = (Disk) disks.get(i);
            // A disk counts as failed when its status is at least 64 and outside 128..142. For
            // example, 64 and 200 count, while 130 and 63 do not.
            if ((disk.getDriveStatus() < 128 || disk.getDriveStatus() > 142) &&
                    disk.getDriveStatus() >= 64) {
                errCnt++;
            }
        }
        
        if (errCnt > 0){
            errDataSrc.put(new Integer(202), new Integer(errCnt));
        }
        else {
            errDataSrc.remove(new Integer(202));
        }
        
        // failed logical drives
        errCnt = 0;
	    ArrayList lds = device.dataManager.getEIObjects(12);
        // Older firmware keeps the logical drive status in the low 3 bits and newer firmware in
        // the low byte. For example, status 0x0B gives 3 under the mask 0x07 and 11 under 0xff, so
        // it counts as failed either way.
        if (!device.support347FW) {
            for (int i = 0; lds != null && i < lds.size(); i++) {
                LogicalDrive ld = (LogicalDrive) lds.get(i);
                if ((ld.getStatus() & 0x07) >= 3){
                    errCnt++;
                }
            }
            
            if (errCnt > 0){
                errDataSrc.put(new Integer(203), new Integer(errCnt));
            }
            else {
                errDataSrc.remove(new Integer(203));
            }
        } else {
            for (int i = 0; lds != null && i < lds.size(); i++) {
                LogicalDrive347 ld = (LogicalDrive347) lds.get(i);
                if ((ld.getStatus() & 0xff) >= 3){
                    errCnt++;
                }
            }
            
            if (errCnt > 0){
                errDataSrc.put(new Integer(203), new Integer(errCnt));
            }
            else {
                errDataSrc.remove(new Integer(203));
            }
        }
        
        // redundant controller state
        errCnt = 0;
        // Redundancy is configured when the low 3 bits of the redundant config are neither 0 nor
        // 7. It counts as failed when the redundant status is neither 17 nor 18. isRedundantFail
        // then suppresses the temperature and battery counts below.
        if (((device.getRedundantCfg() & 0x07) != 0) && ((device.getRedundantCfg() & 0x07) != 0x07)) {
            int rStatus = device.getPeripheralDeviceStatus().getRedundantStatus();
            if (rStatus != 17 && rStatus != 18) {
                isRedundantFail = true;
            }
        }
        
        // Same test as above. It sets key 208 to 1 on failure and leaves the key removed when
        // redundancy is healthy or not configured.
        if (((device.getRedundantCfg() & 0x07) != 0) && ((device.getRedundantCfg() & 0x07) != 0x07)) {
	        int rStatus = device.getPeripheralDeviceStatus().getRedundantStatus();
            if (rStatus != 17 && rStatus != 18) {
                errDataSrc.put(new Integer(208), new Integer(1));
            }
        } else{
            errDataSrc.remove(new Integer(208));
        }
        
        errCnt = 0;
        // Each SAFTE pass copies a unit's device list into a fresh CopyOnWriteArrayList before
        // walking it. If a pass throws, its key stays removed from the clearing at the top.
        if (device.SAFTEDevices != null) {
            try {
                Iterator units = device.SAFTEDevices.keySet().iterator();
                while (units.hasNext()) {
                    SAFTEUnit unit = (SAFTEUnit) units.next();
                    CopyOnWriteArrayList list = new CopyOnWriteArrayList();
                    list.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(unit));
                    Iterator devs = list.iterator();
                    while (devs.hasNext()) {
                        tmp = (SAFTEDevice) devs.next();
                        // Type code 1 devices feed key 205, and type code 2 devices feed key 204
                        // in the next pass. getDeviceStatus is called on each before isFail() is
                        // read.
                        if (tmp.typeCode == 1){
                            device.getDeviceStatus(tmp);
                            if (tmp.isFail()) {
                                errCnt++;
                            }
                        }
                    }
                }
                
                if (errCnt > 0){
                    errDataSrc.put(new Integer(205), new Integer(errCnt));
                }
                else {
                    errDataSrc.remove(new Integer(205));
                }
            } catch (ConcurrentModificationException exCm) {
                exCm.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            errCnt = 0;
            try {
                Iterator units = device.SAFTEDevices.keySet().iterator();
                
                while (units.hasNext()) {
                    SAFTEUnit unit = (SAFTEUnit) units.next();
                    CopyOnWriteArrayList list = new CopyOnWriteArrayList();
                    list.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(unit));
                    Iterator devs = list.iterator();
                    while (devs.hasNext()) {
                        tmp = (SAFTEDevice) devs.next();
                        if (tmp.typeCode == 2){
                            device.getDeviceStatus(tmp);
                            if (tmp.isFail()) {
                                errCnt++;
                            }
                        }
                    }
                }
                
                if (errCnt > 0){
                    errDataSrc.put(new Integer(204), new Integer(errCnt));
                }
                else {
                    errDataSrc.remove(new Integer(204));
                }
            } catch (ConcurrentModificationException exCm) {
                exCm.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            errCnt = 0;
            try {
                Iterator units = device.SAFTEDevices.keySet().iterator();
                
                while (units.hasNext()) {
                    SAFTEUnit unit = (SAFTEUnit) units.next();
                    CopyOnWriteArrayList list = new CopyOnWriteArrayList();
                    list.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(unit));
                    Iterator devs = list.iterator();
                    while (devs.hasNext()) {
                        tmp = (SAFTEDevice) devs.next();
                        // Temperature sensors count only on units with type code 2 and only while
                        // redundancy has not failed. A reading outside the safe range adds to key
                        // 206.
                        if (tmp.typeCode == 3 && !isRedundantFail && unit.typeCode == 2) {
                            device.getDeviceStatus(tmp);
                            if (!((TemperatureSensor) tmp).isWithinSafeRange()) {
                                errCnt++;
                            }
                            
                        }
                        
                    }
                }
                
                if (errCnt > 0){
                    errDataSrc.put(new Integer(206), new Integer(errCnt));
                }
                else {
                    errDataSrc.remove(new Integer(206));
                }
            } catch (ConcurrentModificationException exCm) {
                exCm.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            errCnt = 0;
	        try {
                Iterator units = device.SAFTEDevices.keySet().iterator();
                
                while (units.hasNext()) {
                    SAFTEUnit unit = (SAFTEUnit) units.next();
                    CopyOnWriteArrayList list = new CopyOnWriteArrayList();
                    list.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(unit));
                    Iterator devs = list.iterator();
                    while (devs.hasNext()) {
                        tmp = (SAFTEDevice) devs.next();
                        // Voltage sensors on type-code-2 units feed key 207. Unlike temperature
                        // and battery, they are counted even when redundancy failed.
                        if (tmp.typeCode == 5 && unit.typeCode == 2) {
                            device.getDeviceStatus(tmp);
                            if (!((VoltageSensor) tmp).isWithinSafeRange()) {
                                errCnt++;
                            }
                        }
                    }
                }
                
                if (errCnt > 0){
                    errDataSrc.put(new Integer(207), new Integer(errCnt));
                }
                else {
                    errDataSrc.remove(new Integer(207));
                }
            } catch (ConcurrentModificationException exCm) {
                exCm.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            errCnt = 0;
            try {
                Iterator units = device.SAFTEDevices.keySet().iterator();
                
                while (units.hasNext()) {
                    SAFTEUnit unit = (SAFTEUnit) units.next();
                    CopyOnWriteArrayList list = new CopyOnWriteArrayList();
                    list.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(unit));
                    Iterator devs = list.iterator();
                    while (devs.hasNext()) {
                        tmp = (SAFTEDevice) devs.next();
                        if (tmp.typeCode == 11 && !isRedundantFail && unit.typeCode == 2) {
                            device.getDeviceStatus(tmp);
                            // A battery with status bit 0x40 set is never counted. For example,
                            // status 0x41 is skipped, while 0x01 is counted when isFail() is true.
                            // Failures go to key 210.
                            if ((((Battery) tmp).status & 0x40) != 0x40) {
                                if (((Battery) tmp).isFail()) {
                                    errCnt++;
                                }
                            }
                        }
                    }
                }
                
                if (errCnt > 0){
                    errDataSrc.put(new Integer(210), new Integer(errCnt));
                }
                else {
                    errDataSrc.remove(new Integer(210));
                }
            } catch (ConcurrentModificationException exCm) {
                exCm.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        errCnt = 0;
        // Defaults to four zeros. If getEventIndex throws, the event keys below are computed from
        // zeros.
        long index[] = new long[4];
        try {
            index = device.getAgent().getEventIndex(device.deviceID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // In band, index[0] is the event count. If both index[0] and index[3] are 0, lastEvtCnt
        // resets to 0. Otherwise a rise, say from 5 to 7, puts 7 under 209, and lastEvtCnt follows
        // the count even when it falls.
        if (device.getAgent().inband){
            int curEvtCnt = (int) index[0];
            if((index[0] == 0) && (index[3] == 0)){
                lastEvtCnt = 0;
            }else{
                if (lastEvtCnt < curEvtCnt) {
                    errDataSrc.put(new Integer(209), new Integer(curEvtCnt));
                }
                
                lastEvtCnt = curEvtCnt;
            }
        }
        else {
            // Out of band, the count is index[0] - 1, so index[0] = 8 gives 7. lastEvtCnt moves
            // only when the count rises.
            int curEvtCnt = new Integer((int) index[0] - 1);
            if (lastEvtCnt < curEvtCnt) {
                errDataSrc.put(new Integer(209), new Integer(curEvtCnt));
                lastEvtCnt = curEvtCnt;
            }
        }
        
        errCnt = 0;
        // Keys 212 and 213 carry the raw current and first indexes on every scan, so any index
        // movement changes the map.
        errDataSrc.put(new Integer(212), new Integer((int) index[0]));
        errDataSrc.put(new Integer(213), new Integer((int) index[3]));
        errCnt = 0;
        if (device.getAgent().inband){
            int newCurEvtIndex = (int) index[0];
            newFirstEvtIndex = (int) index[3];
            // In band, key 214 is reported when the first index moves, or when the current index
            // drops to 0 from a larger value. For example, 500 followed by 0 reports the new first
            // index.
            if(((curEvtIndex > newCurEvtIndex) && (newCurEvtIndex == 0)) || (newFirstEvtIndex != firstEvtIndex)){
                errDataSrc.put(new Integer(214), new Integer(newFirstEvtIndex));
                firstEvtIndex = newFirstEvtIndex;
            }
            
            curEvtIndex = newCurEvtIndex;
        }
        else {
            // Out of band, newFirstEvtIndex comes from notifyCall type 8 and is reported only when
            // it grows past the last reported value.
            if (newFirstEvtIndex > firstEvtIndex) {
                errDataSrc.put(new Integer(214), new Integer(newFirstEvtIndex));
                firstEvtIndex = newFirstEvtIndex;
            }
        }
        
        // compare with the previous snapshot of the error data
        boolean isModified = false;
        
        if (errData != null){
            // When the sizes match and every old key exists in the new map with an equal value,
            // the key sets are identical, so no change is reported. Any size difference counts as
            // a change.
            if (errData.size() == errDataSrc.size()){
                Iterator it = errData.keySet().iterator();
                while (it.hasNext()) {
                    Integer Key = (Integer) it.next();
                    Integer Value = (Integer) errData.get(Key);
                    if (errDataSrc.get(Key)== null){
                        isModified = true;
                        break;
                    }
                    else if (Value.intValue() != ((Integer)errDataSrc.get(Key)).intValue()){
                
                        isModified = true;
                        break;
                    }
                }
            }
            else {
                isModified = true;
            }
            errData = null;
        }
        else {
            // On the first scan there is no snapshot, so any error entry at all counts as a
            // change.
            if (errDataSrc.size() > 0){
                isModified = true;
            }
        }
        
        // Kept for the next call's comparison.
        errData = (ConcurrentHashMap)errDataSrc.clone();
        return isModified;
    }
    
    /**
     * Passes mechanism codes 1, 2 and 3 through unchanged and maps every other value to 0; for
     * example, 7 becomes 0.
     */
    byte getMechanism(int type) {
        int iptype = 0;
        if (type == 1) {
            iptype = 1;
        } else if (type == 2) {
            iptype = 2;
        } else if (type == 3) {
            iptype = 3;
        }
        return (byte) iptype;
    }
    
    /**
     * Rebuilds every component summary key and returns true when any value differs from the
     * previous cycle. For most int-array keys, the stored array's old values are copied to
     * dataOld, then the same array is zeroed, refilled and compared. A key seen for the first time
     * compares against zeros, so zero counts do not count as a change.
     */
    boolean initAllComponentInfo(){
        boolean dataModify = false;
        int[] data = null;
        int[] dataOld = new int[5];
        boolean isRedundantFail = false;
        int diskJob = 0;
        int ldJob = 0;

        // redundant controller flags
        data = (int[])componentDataSrc.get(new Integer(208));
        
        if (data == null){
            data = new int[2];
            dataOld[0] = 0;
            dataOld[1] = 0;
        }
        else {
            dataOld[0] = data[0];
            dataOld[1] = data[1];
        }
        
        data[0] = 0;
        data[1] = 0;
        
        // Here redundancy counts as configured when page 52's configuration value is neither 0 nor
        // 0xff. data[0] marks configured and data[1] marks failed, which also sets isRedundantFail
        // for the sensor and battery keys below.
        int redundantCfg = device.getPage52().getIntValue("RedundantControllerConfiguration");
        if (redundantCfg != 0xff && redundantCfg != 0) {
            data[0] = 1;
            int rStatus = device.getPeripheralDeviceStatus().getRedundantStatus();
            if (rStatus != 17 && rStatus != 18) {
                data[1] = 1;
                isRedundantFail = true;
            }
        }
        
        if (data[0] != dataOld[0] || data[1] != dataOld[1]){
            dataModify|=true;
        }
        
        componentDataSrc.put(new Integer(208), data);
	    
        // host channels
        data = (int[])componentDataSrc.get(new Integer(201));
        if (data == null){
            data = new int[2];
            dataOld[0] = 0;
            dataOld[1] = 0;
        }
        else {
            dataOld[0] = data[0];
            dataOld[1] = data[1];
        }
        data[0] = 0;
        data[1] = 0;

        // Key 201 counts host channels in data[0]; data[1] stays 0 and is not sent.
        ArrayList channels = device.dataManager.getEIObjects(10);
        for (int i = 0; channels != null && i < channels.size(); i++) {
            Channel channel = (Channel) channels.get(i);
            if (channel.isHost()){
                data[0]++;
            }
        }

        if (data[0] != dataOld[0]){
            dataModify|=true;
        }
        
        componentDataSrc.put(new Integer(201), data);

        // disks
        data = (int[])componentDataSrc.get(new Integer(202));
        if (data == null){
            data = new int[5];
            dataOld[0] = 0;
            dataOld[1] = 0;
            dataOld[2] = 0;
            dataOld[3] = 0;
            dataOld[4] = 0;
        }
        else {
            dataOld[0] = data[0];
            dataOld[1] = data[1];
            dataOld[2] = data[2];
            dataOld[3] = data[3];
            dataOld[4] = data[4];
        }
        
        data[0] = 0;
        data[1] = 0;
        data[2] = 0;
        data[3] = 0;
        data[4] = 0;
        long totalMB = 0, usedMB = 0;

        ArrayList disks = device.dataManager.getEIObjects(11);


        for (int i = 0; disks != null && i < disks.size(); i++) {
            Disk disk = (Disk) disks.get(i);
            int diskStatus = disk.getDriveStatus();
            int diskState = disk.getDriveState();
            // Only disks outside status 128..142 are counted at all, and only their sizes are
            // added to totalMB.
            if (diskStatus < 128 || diskStatus > 142){
                data[0]++;
                totalMB += disk.getDiskSize();

                if (diskStatus >= 64) {
                    data[1]++;
                }
                else if (diskStatus == 63) {
                    data[4]++;
                }
                else {
                    // A disk counts as having a running job for statuses 4–7, 17, 19 or 25, or
                    // when state bit 0 is set. Key 220 reports this count later.
                    if (diskStatus == 4 || diskStatus == 5 || diskStatus == 6 || diskStatus == 7
                     || diskStatus == 17 || diskStatus == 19 || diskStatus == 25 || (diskState & 1) == 1){
                        diskJob++;
                    }
                    
                    if (diskStatus == 9){
                        data[2]++;
                    }
                    else if (diskStatus == 3){
                        if (disk.getLogicalDriveID() != 0){
                            data[3]++;
                        }
                        else {
                            data[2]++;
                        }
                    }
                }

                // Runs for every counted disk regardless of its status branch. For example, a disk
                // with status 70 in logical drive 2 and size 1000 adds 1000 to both totalMB and
                // usedMB.
                if (disk.getLogicalDriveID() != 0) {
                    usedMB += disk.getDiskSize();
                }
            }
        }
        
        
        if (data[0] != dataOld[0] || data[1] != dataOld[1]|| data[2] != dataOld[2]|| data[3] != dataOld[3]|| data[4] != dataOld[4]){
            dataModify|=true;
        }
        
        componentDataSrc.put(new Integer(202), data);

        // Keys 215 and 216 hold the summed disk sizes as Longs. A missing value compares as 0.
        Long size = (Long)componentDataSrc.get(new Integer(215));
        if (size == null){
            size = new Long(0);
        }
        if (size.longValue() != totalMB){
            dataModify|=true;
        }

        componentDataSrc.put(new Integer(215), new Long(totalMB));


        size = (Long)componentDataSrc.get(new Integer(216));
        if (size == null){
            size = new Long(0);
        }
        if (size.longValue() != usedMB){
            dataModify|=true;
        }

        componentDataSrc.put(new Integer(216), new Long(usedMB));

        //fw host2lun
        data = (int[])componentDataSrc.get(new Integer(211));
        if (data == null){
            data = new int[2];
            data[0] = 0;
            data[1] = 0;
        }
        else {
            dataOld[0] = data[0];
            dataOld[1] = data[1];
        }
        ArrayList aLuns = device.dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
        ArrayList aLunFilters = device.dataManager.getEIObjects(DataManager.LUN_FILTER);
        
        if (aLuns != null) data[0] = aLuns.size();
        if (aLunFilters != null) data[1] = aLunFilters.size();
        
        if (data[0] != dataOld[0] || data[1] != dataOld[1]){
            dataModify|=true;
        }
        componentDataSrc.put(new Integer(211), data);

        // partitions
        data = (int[])componentDataSrc.get(new Integer(219));
        if (data == null){
            data = new int[2];
            dataOld[0] = 0;
            dataOld[1] = 0;
        }
        else {
            dataOld[0] = data[0];
            dataOld[1] = data[1];
        }
        data[0] = 0;
        data[1] = 0;
        
        
        ArrayList lvs = device.dataManager.getEIObjects(13);
        if (lvs!=null && lvs.size()>0){
            Iterator it = lvs.iterator();
	        while(it.hasNext()){
	            LogicalVolume lv = null;
	            if (!device.support349FW){
                    lv = (LogicalVolume347) it.next();
                } else {
                    lv = (LogicalVolume349) it.next();
                }
	            
	            // Partition data is re-read from the device for each volume on every cycle. An
	            // EIException or AgentException skips just that volume.
	            try {
	            	
	            	device.updatePartitionData(lv, lv.getId());
	            	
		            long[][] parts = lv.partitionData;
		            data[0] += parts.length;
		            int[] flags = device.getPartitionAttributeFlags(lv.getId(), parts.length);
	                for (int f=0; f<flags.length; f++){
	                    if ((flags[f] & 0x70) > 0){
	                        data[1]++;
	                    }
	                }
	            } catch (EIException e) {
	            } catch (AgentException e) {
	            }
            }
        }
        
        ArrayList lds = device.dataManager.getEIObjects(12);
        if (lds!=null && lds.size()>0){
            Iterator it = lds.iterator();
	        while(it.hasNext()){
	            LogicalDrive ld = null;
	            if (!device.support347FW){
                    ld = (LogicalDrive) it.next();
                } else {
                    ld = (LogicalDrive347) it.next();
                }
	            
	            try {
                    // partitions of logical drives inside a logical volume are counted with the volume
                    boolean isLvMember = false;
                    if (lvs!=null && lvs.size()>0) {
                        Iterator it2 = lvs.iterator();
                        while (it2.hasNext() && !isLvMember) {
                            LogicalVolume lv = null;
                            if (!device.support349FW){
                                lv = (LogicalVolume347) it2.next();
                            } else {
                                lv = (LogicalVolume349) it2.next();
                            }
                            int[] ldsId = lv.getLdsId();
                            for (int m=0; m<ldsId.length; m++){
                                if (ldsId[m] == ld.getLogicalDriveID()){
                                    isLvMember = true;
                                    break;
                                }
                            }
                        }
                    }
                    
                    if(isLvMember){
                        continue;
                    }
	            	
	            	device.updatePartitionData(ld, ld.getId());
	            	
		            long[][] parts = ld.partitionData;
		            data[0] += parts.length;
                    int[] flags = device.getPartitionAttributeFlags(ld.getId(), parts.length);
	                for (int f=0; f<flags.length; f++){
		                if ((flags[f] & 0x70) > 0){
	                        data[1]++;
	                    }
	                }
	            } catch (EIException e) {
	            } catch (AgentException e) {
	            }
	            
            }
        }
        if (data[0] != dataOld[0] || data[1] != dataOld[1]){
            dataModify|=true;
        }
        componentDataSrc.put(new Integer(219), data);
        
        // logical drives
        data = (int[])componentDataSrc.get(new Integer(203));

        // Key 203 counts all logical drives and those whose status has low 3 bits ≥ 3. The loop
        // also counts drives with running jobs for key 220.
        if (data == null){
            data = new int[2];
            dataOld[0] = 0;
            dataOld[1] = 0;
        }
        else {
            dataOld[0] = data[0];
            dataOld[1] = data[1];
        }
        data[0] = 0;
        data[1] = 0;
        

        if (lds != null) {
            for (int i = 0; i < lds.size(); i++) {
                LogicalDrive ld = null;
                int ldStatus = 0;
                int ldState = 0;
                // Older firmware counts a job for status 1 or 2, or any of state bits 0..2.
                // Firmware 347 counts status 2 or state & 0x3d; for example, state 0x04 counts
                // there but 0x02 does not.
                if (!device.support347FW){
                    ld = (LogicalDrive342) lds.get(i);

                    ldStatus = ((LogicalDrive342) ld).getLogicalDriveStatus();
                    ldState = ((LogicalDrive342) ld).getLogicalDriveState();
                    if (ldStatus == 1 || ldStatus == 2 || (ldState & 0x07) > 0) {
                        ldJob++;
                    }
                    
                } else {
                    ld = (LogicalDrive347) lds.get(i);
                    ldStatus = ((LogicalDrive347) ld).getLogicalDriveStatus();
                    ldState = ((LogicalDrive347) ld).getLogicalDriveState();
                    if (ldStatus == 2 || (ldState & 0x3d) > 0) {
                        ldJob++;
                    }
                }
                
                data[0]++;
                
                if ((ldStatus & 0x07) >= 3) {
                    data[1]++;
                }
            }
        }
        
        if (data[0] != dataOld[0] || data[1] != dataOld[1]){
            dataModify|=true;
        }
        
        componentDataSrc.put(new Integer(203), data);
        
        // logical volumes
        data = (int[])componentDataSrc.get(new Integer(222));
        // Key 222 counts volumes in data[0]. Failed volumes in data[1] are counted only on
        // firmware 349, where a status with low 3 bits ≥ 3 counts.
        if (data == null){
            data = new int[2];
            dataOld[0] = 0;
            dataOld[1] = 0;
        }
        else {
            dataOld[0] = data[0];
            dataOld[1] = data[1];
        }
        data[0] = 0;
        data[1] = 0;

        if (lvs != null) {
            for (int i = 0; i < lvs.size(); i++) {
                LogicalVolume lv = null;
                int lvStatus = 0;
                
                data[0]++;

                if (device.support349FW){
                    lv = (LogicalVolume349) lvs.get(i);
                    lvStatus = ((LogicalVolume349) lv).getStatus();

                    if ((lvStatus & 0x07) >= 3) {
                        data[1]++;
                    }
                }
            }
        }
        
        if (data[0] != dataOld[0] || data[1] != dataOld[1]){
            dataModify|=true;
        }
        
        componentDataSrc.put(new Integer(222), data);

        // Key 204 counts type-code-2 SAFTE devices and how many report isFail(). Unlike key 206,
        // there is no unit type or redundancy filter.
        data = (int[])componentDataSrc.get(new Integer(204));
        if (data == null){
            data = new int[2];
            dataOld[0] = 0;
            dataOld[1] = 0;
        }
        else {
            dataOld[0] = data[0];
            dataOld[1] = data[1];
        }
        data[0] = 0;
        data[1] = 0;
        
        try {
            Iterator units = device.SAFTEDevices.keySet().iterator();
            
            while (units.hasNext()) {
                SAFTEUnit unit = (SAFTEUnit) units.next();
                CopyOnWriteArrayList list = new CopyOnWriteArrayList();
                list.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(unit));
                Iterator devs = list.iterator();
                while (devs.hasNext()) {
                    SAFTEDevice tmp = (SAFTEDevice) devs.next();
                    if (tmp.typeCode == 2) {
                        data[0]++;
                        device.getDeviceStatus(tmp);
                        if (tmp.isFail()) {
                            data[1]++;
                        }
                    }
                }
            }
            
            if (data[0] != dataOld[0] || data[1] != dataOld[1]){
                dataModify|=true;
            }
            
            componentDataSrc.put(new Integer(204), data);
            
        } catch (ConcurrentModificationException exCm) {
            exCm.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Key 205 is the same count for type-code-1 SAFTE devices.
        data = (int[])componentDataSrc.get(new Integer(205));
        if (data == null){
            data = new int[2];
            dataOld[0] = 0;
            dataOld[1] = 0;
        }
        else {
            dataOld[0] = data[0];
            dataOld[1] = data[1];
        }
        data[0] = 0;
        data[1] = 0;
        
        try {
            Iterator units = device.SAFTEDevices.keySet().iterator();
            
            while (units.hasNext()) {
                SAFTEUnit unit = (SAFTEUnit) units.next();
                CopyOnWriteArrayList list = new CopyOnWriteArrayList();
                list.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(unit));
                Iterator devs = list.iterator();
                while (devs.hasNext()) {
                    SAFTEDevice tmp = (SAFTEDevice) devs.next();
                    if (tmp.typeCode == 1) {
                        data[0]++;
                        device.getDeviceStatus(tmp);
                        if (tmp.isFail()) {
                            data[1]++;
                        }
                    }
                }
            }
            
            if (data[0] != dataOld[0] || data[1] != dataOld[1]){
                dataModify|=true;
            }
            
            componentDataSrc.put(new Integer(205), data);
            
        } catch (ConcurrentModificationException exCm) {
            exCm.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Key 206 counts temperature sensors on type-code-2 units, and only while redundancy is
        // healthy. data[1] counts readings outside the safe range.
        data = (int[])componentDataSrc.get(new Integer(206));
        if (data == null){
            data = new int[2];
            dataOld[0] = 0;
            dataOld[1] = 0;
        }
        else {
            dataOld[0] = data[0];
            dataOld[1] = data[1];
        }
        data[0] = 0;
        data[1] = 0;
        
        try {
            Iterator units = device.SAFTEDevices.keySet().iterator();
            
            while (units.hasNext()) {
                SAFTEUnit unit = (SAFTEUnit) units.next();
                CopyOnWriteArrayList list = new CopyOnWriteArrayList();
                list.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(unit));
                Iterator devs = list.iterator();
                while (devs.hasNext()) {
                    SAFTEDevice tmp = (SAFTEDevice) devs.next();
                    if (tmp.typeCode == 3 && !isRedundantFail && unit.typeCode == 2) {
                        data[0]++;
                        device.getDeviceStatus(tmp);
                        if (!((TemperatureSensor) tmp).isWithinSafeRange()) {
                            data[1]++;
                        }
                    }
                }
            }
            
            if (data[0] != dataOld[0] || data[1] != dataOld[1]){
                dataModify|=true;
            }
            
            componentDataSrc.put(new Integer(206), data);
            
        } catch (ConcurrentModificationException exCm) {
            exCm.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        
        // Key 207 counts voltage sensors on type-code-2 units and those outside the safe range.
        data = (int[])componentDataSrc.get(new Integer(207));

        if (data == null){
            data = new int[2];
            dataOld[0] = 0;
            dataOld[1] = 0;
        }
        else {
            dataOld[0] = data[0];
            dataOld[1] = data[1];
        }
        data[0] = 0;
        data[1] = 0;
        
        try {
            Iterator units = device.SAFTEDevices.keySet().iterator();
            
            while (units.hasNext()) {
                SAFTEUnit unit = (SAFTEUnit) units.next();
                CopyOnWriteArrayList list = new CopyOnWriteArrayList();
                list.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(unit));
                Iterator devs = list.iterator();
                while (devs.hasNext()) {
                    SAFTEDevice tmp = (SAFTEDevice) devs.next();
                    if (tmp.typeCode == 5 && unit.typeCode == 2)   {
                        data[0]++;
                        device.getDeviceStatus(tmp);
                        if (!((VoltageSensor) tmp).isWithinSafeRange()) {
                            data[1]++;
                        }
                    }
                }
            }
            
            if (data[0] != dataOld[0] || data[1] != dataOld[1]){
                dataModify|=true;
            }
            
            componentDataSrc.put(new Integer(207), data);
            
        } catch (ConcurrentModificationException exCm) {
            exCm.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        
        // Key 210 counts batteries on type-code-2 units while redundancy is healthy. Batteries
        // with status bit 0x40 are counted in data[0] but never as failed.
        data = (int[])componentDataSrc.get(new Integer(210));

        if (data == null){
            data = new int[2];
            dataOld[0] = 0;
            dataOld[1] = 0;
        }
        else {
            dataOld[0] = data[0];
            dataOld[1] = data[1];
        }
        data[0] = 0;
        data[1] = 0;
        
        try {
            Iterator units = device.SAFTEDevices.keySet().iterator();
            
            while (units.hasNext()) {
                SAFTEUnit unit = (SAFTEUnit) units.next();
                CopyOnWriteArrayList list = new CopyOnWriteArrayList();
                list.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(unit));
                Iterator devs = list.iterator();
                while (devs.hasNext()) {
                    SAFTEDevice tmp = (SAFTEDevice) devs.next();
                    if (tmp.typeCode == 11 && !isRedundantFail && unit.typeCode == 2) {
                        data[0]++;
                        device.getDeviceStatus(tmp);
                        if ((((Battery) tmp).status & 0x40) != 0x40) {
                            if (((Battery) tmp).isFail()) {
                                data[1]++;
                            }
                        }
                    }
                }
            }
            
            if (data[0] != dataOld[0] || data[1] != dataOld[1]){
                dataModify|=true;
            }
            
            componentDataSrc.put(new Integer(210), data);
            
        } catch (ConcurrentModificationException exCm) {
            exCm.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
		// If the query throws, all four indexes become 0, which flags a change if a nonzero index
		// was stored before.
		long index[] = new long[4];
        try {
            index = device.getAgent().getEventIndex(device.deviceID);
        } catch (Exception ex) {
            index[0] = 0;
            index[1] = 0;
            index[2] = 0;
            index[3] = 0;
        }
        
        // Keys 209 and 213 store index[0] and index[3] as Longs. Every new event moves one of
        // them, so every new event forces a full summary resend.
        Long oldNewEvent = (Long)componentDataSrc.get(new Integer(209));
        if (oldNewEvent == null){
            oldNewEvent = new Long(0);
        }
        if (oldNewEvent.longValue() != index[0]){
            dataModify|=true;
        }
        componentDataSrc.put(new Integer(209), new Long(index[0]));
                
        oldNewEvent = (Long)componentDataSrc.get(new Integer(213));
        if (oldNewEvent == null){
            oldNewEvent = new Long(0);
        }
        if (oldNewEvent.longValue() != index[3]){
            dataModify|=true;
        }
        componentDataSrc.put(new Integer(213), new Long(index[3]));
                
        // Key 217 counts SAFTE units with type code 3 or 4, the same kinds makeDeviceComponentData
        // sends for type 217.
        long newCount = 0;
        size = (Long)componentDataSrc.get(new Integer(217));
        if (size == null){
            size = new Long(0);
        }
        
        newCount = 0;
        try {
            Iterator units = device.SAFTEDevices.keySet().iterator();
            
            while (units.hasNext()) {
                SAFTEUnit unit = (SAFTEUnit) units.next();
                if (unit.typeCode == 3 || unit.typeCode == 4){
                    newCount++;
                }
            }
            
            if (newCount != size.longValue()){
                dataModify|=true;
            }
                
            componentDataSrc.put(new Integer(217), new Long(newCount));
            
        } catch (ConcurrentModificationException exCm) {
            exCm.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // licensed features, one bit each
        size = (Long)componentDataSrc.get(new Integer(218));
        if (size == null){
            size = new Long(0);
        }
        newCount = 0;
            
        try {
            if (device.supportSnapshot){
                int days = device.miscGetDataServiceLicenseRemainingDays()[1];
                if(days != 0xfffe && days != 0xffff){
                    newCount |= 0x01;
                }
            }
            
            if (device.isVolCopySupported_EI() && device.isVolCopySupported_GlobalAttribute()){
                int days = device.miscGetVolCopyLicenseRemainingDays()[1];
                if(days != 0xfffe && days != 0xffff){
                    newCount |= 0x04;
                }
            }
            
            int[] mpioInfo = device.miscGetMPIOLicenseInfo_1();
            int days = mpioInfo[1];
            if (mpioInfo[2] == 1 && days != 0xfffe && days != 0xffff){
                newCount |= 0x02;
            }
            if (newCount != size.longValue()){
                dataModify|=true;
                
            }
            componentDataSrc.put(new Integer(218), new Long(newCount));
        } catch (ConcurrentModificationException exCm) {
            exCm.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        
        // running disk and logical drive jobs
        data = (int[])componentDataSrc.get(new Integer(220));
        if (data == null){
            data = new int[2];
            dataOld[0] = 0;
            dataOld[1] = 0;
        }
        else {
            dataOld[0] = data[0];
            dataOld[1] = data[1];
        }

        // Key 220 takes diskJob and ldJob from the disk and logical drive loops earlier in this
        // call, so it depends on those loops running first.
        data[0] = diskJob;
        data[1] = ldJob;

        if (data[0] != dataOld[0] || data[1] != dataOld[1]){
            dataModify|=true;

        }
        
        componentDataSrc.put(new Integer(220), data);
	    
        // Key 221 is the text page 18 holds at the given offset and length, keeping only what
        // follows the first comma. For example, "ab,xyz" becomes "xyz". If either value is 0 the
        // key is an empty string. This key never flags a change.
        String fileId = "";
	    PAGE18 p18 = device.getPage18();
	    int al = p18.getIntValue("BinaryAppendFileIDLength");
	    int ao = p18.getIntValue("BinaryAppendFileIDStartingOffset");
	    if (al>0 && ao>0){
	    	fileId = new String(p18.getByteValue(ao, al));
	    	int ap = fileId.indexOf(",");
	    	if (ap >=0) fileId = fileId.substring(ap+1);
	    }
	    componentDataSrc.put(new Integer(221), fileId ); 
	    
        // network addresses: count followed by (mechanism, [length,] address) entries
        byte[] oldNetData = (byte[]) componentDataSrc.get(new Integer(223));
        short cnt = 0;
        int flag = 0;
        ByteBuffer bfo = ByteBuffer.allocate(COMPONENT_SIZE);
        bfo.order(ByteOrder.LITTLE_ENDIAN);
        byte[] ipv6 = new byte[16];
        byte[] ipv4 = new byte[4];
        channels = device.dataManager.getEIObjects(10);
        ArrayList<Integer> mechList;
        for (int i = 0; channels != null && i < channels.size(); i++) {
            Channel channel = (Channel) channels.get(i);
            // Only network channels with logical channel number 255 are read. An entry list
            // shorter than 4 bytes is skipped.
            if (channel.getChannelType() == Channel.Network && channel.getLogicalChannelNumber() == 255){
                mechList = new ArrayList<Integer>();
                byte[] IPEntry = channel.getIPEntry(mechList);
                if (IPEntry == null || IPEntry.length < 4){
                    continue;
                }
                ByteBuffer bfi = ByteBuffer.wrap(IPEntry);
                bfi.order(ByteOrder.LITTLE_ENDIAN);
                try {
                    // read entries until the buffer runs out
                    while (true) {
                        // The loop has no exit test: it stops when a read runs past the input or a
                        // write overflows the 128-byte output. The catch below absorbs that
                        // exception.
                        if (device.supportNewIPStruc()) {
                            int major = bfi.get();
                            int minor = bfi.get();
                            // Entries whose major/minor bytes are not 0/1 are skipped, and the
                            // next two bytes are read as the next pair.
                            if (major != 0 || minor != 1) {
                                continue;
                            }
                            flag = bfi.getShort();
                            if (mechList.size() > 0) {
                                bfo.put(getMechanism(mechList.get(cnt).intValue()));
                            } else {
                                bfo.put((byte) 0);
                            }

                            // Flag bit 0x100 makes the kept address 16 bytes. Bits 0x200 and 0x400
                            // set the sizes (16 or 4) of the two following fields, which are read
                            // only to move past them.
                            if ((flag & 0x100) > 0) {
                                bfi.get(ipv6);
                                bfo.put((byte)16);
                                bfo.put(ipv6);
                            } else {
                                bfi.get(ipv4);
                                bfo.put((byte)4);
                                bfo.put(ipv4);
                            }

                            if ((flag & 0x200) > 0) {
                                bfi.get(ipv6);
                            } else {
                                bfi.get(ipv4);
                            }

                            if ((flag & 0x400) > 0) {
                                bfi.get(ipv6);
                            } else {
                                bfi.get(ipv4);
                            }
                            cnt++;
                        } else {
                            // The older structure is three 4-byte fields. Only the first is kept;
                            // the mask and gateway are read and dropped.
                            bfi.get(ipv4);
                            if (mechList.size() > 0) {
                                bfo.put(getMechanism(mechList.get(cnt).intValue()));
                            } else {
                                bfo.put((byte) 0);
                            }
                            bfo.put(ipv4);
                            bfi.get(ipv4); // get mask
                            bfi.get(ipv4); // get gate way
                            cnt++;
                        }
                    }
                } catch (Exception e) {
                    
                }
            }
        }
        // The count goes first as 2 bytes, then the entry bytes actually written. A previous value
        // of null never equals the result, so the first cycle always flags a change.
        byte[] out = new byte[2 + bfo.position()];
        Tool.setValue(out, cnt, 0, 2);
        System.arraycopy(bfo.array(), 0, out, 2, bfo.position());
        if (!Arrays.equals(oldNetData, out)){
            dataModify|=true;
        }
        componentDataSrc.put(new Integer(223), out);
        
        if (componentData != null){
            componentData = null;
        }

        // The snapshot makeDeviceComponentInfoData iterates. It is replaced on every rebuild.
        componentData = (ConcurrentHashMap)componentDataSrc.clone(); 
        
        return dataModify;
    }
    
    /**
     * Returns true when the controller's own address is IPv6. Otherwise it walks key 223 and
     * returns true when any entry has length byte 16. It returns false at the first entry under
     * the older structure, when no collected data exists, or when the data runs out.
     */
    boolean checkCompdataNetworkIpv6() {
        try {
            InetAddress addr = InetAddress.getByName(ip);
            if (addr.getAddress().length > 4) {
                return true;
            }
        } catch (UnknownHostException ex2) {
        }
        byte[] b = (byte[]) componentDataSrc.get(new Integer(223));
        if (b == null) {
            return false;
        }
        ByteBuffer bfi = ByteBuffer.wrap(b);
        bfi.order(ByteOrder.LITTLE_ENDIAN);
        bfi.getShort();
        byte iplen = 0;
        byte ipv4[] = new byte[4];
        byte ipv6[] = new byte[16];
        boolean v6 = false;
        try {
            while (true) {
                // Skips the mechanism byte. Under the newer structure the next byte is the length;
                // for example, entries [1,4,a.b.c.d] then [2,16,…] return true on the second.
                bfi.get();
                if (!device.supportNewIPStruc()) {
                    bfi.get(ipv4);
                    return v6;
                }
                iplen = bfi.get();
                if (iplen == 16) {
                    v6 = true;
                    return v6;
                }
                bfi.get(ipv4);
            }
        } catch (Exception ex) {
        }
        return v6;
    }
    
    /**
     * make component information data
     * 
     * @param rc output data
     * @param base output data array start index
     * @param flag bit0: 1 - use new data structure
     * @return data size in byte
     */
    public int makeDeviceComponentInfoData(byte[] rc, int base, int flag) {
        // Writes the full summary. The 16-byte header holds major and minor at 0..1, type 0 at
        // byte 4, device id at 8..11, variable size at 12..13 and body offset at 14..15. The body
        // holds device id, IPv4, port and flags, then name lengths and offsets, the record count
        // and size, the 128-byte records, and finally the model and controller names. The return
        // value is the absolute end position.
        boolean useNewFormat = (flag & 0x01) != 0; // use new data structure
        
        long devId = device.deviceID;
        int major = 0;
        int minor = 0;
        int dataType = 0;
        
        // The record count is fixed before iterating, and the name offsets are computed from it.
        // For example, 21 records put the model name at body offset 24 + 2688 = 2712.
        int cntDev = componentData.size();
        
        Tool.setValue(rc, major, base, 1);
        Tool.setValue(rc, minor, base + 1, 1);
        Tool.setValue(rc, dataType, base + 4, 1);
        Tool.setValue(rc, devId, base + 8, 4);
        int i = 0;
        
        int offset = base + 16;
        Tool.setValue(rc, offset, base + 14, 2);
        
        // set device id
        Tool.setValue(rc, devId, offset, 4);
        // set ip
        if (ip.indexOf('.') != -1) {
            // The IPv4 bytes are written only for dotted addresses. For IPv6 controllers this
            // field keeps whatever the buffer already held.
            Tool.setValue(rc, Tool.getIpByte(ip), offset + 4, 4);
        }
        // set port
        Tool.setValue(rc, port, offset + 8, 4);
        // set ssl | in band ability
        //bit 1 : 1 - is in band
        //bit 0 : 1 - use ssl
        int value = device.getAgent().useSSL ? 1 : 0;
        value |= device.getAgent().inband ? 2 : 0;
        Tool.setValue(rc, value, offset + 12, 1);
        // set model name
        String modelName = device.getPage18().getModelName();
        Tool.setValue(rc, modelName.getBytes().length, offset + 14, 2);
        // model name offset     
        Tool.setValue(rc, offset + 24 + cntDev * COMPONENT_SIZE, offset + 16, 2);
        // Name lengths and positions use getBytes() in the default charset, so a multi-byte
        // character takes more than one slot.
        if (modelName.length() > 0) {
            try {
                Tool.setValue(rc, modelName.getBytes(), offset + 24 + cntDev * COMPONENT_SIZE, modelName.getBytes().length);
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
        // set controller name
        String ctlrName = device.getPage18().getControllerName();
        Tool.setValue(rc, ctlrName.getBytes().length, offset + 18, 2);
        // ctlr name offset
        Tool.setValue(rc, offset + 24 + cntDev * COMPONENT_SIZE + modelName.getBytes().length, offset + 20, 2);
        if (ctlrName.length() > 0) {
            Tool.setValue(rc, ctlrName.getBytes(), offset + 24 + cntDev * COMPONENT_SIZE + modelName.getBytes().length, ctlrName.getBytes().length);
        }
        // set total varable data size
        Tool.setValue(rc, 24 + cntDev * COMPONENT_SIZE + modelName.getBytes().length + ctlrName.getBytes().length, base + 12, 2);
        // set data type count
        Tool.setValue(rc, cntDev, offset + 22, 1);
        // set data type size
        Tool.setValue(rc, COMPONENT_SIZE, offset + 23, 1);
        
        // Each record starts with its type byte at record byte 0. Payloads begin at record byte 2
        // with a width set by the type: byte, 2-byte fields, or 4-byte Longs.
        i = 0;
        int comData2[] = null;
        Iterator it = componentData.keySet().iterator();
        
        while (it.hasNext()) {
            try {
                Object tt = it.next();
                int type = ((Integer) tt).intValue();
                Object comData = componentData.get(tt);
				
                Tool.setValue(rc, type, offset + 24 + i * COMPONENT_SIZE, 1);
                switch (type) {
                    case 201:
                        comData2 = (int[]) comData;
                        Tool.setValue(rc, comData2[0], offset + 24 + 2 + i * COMPONENT_SIZE, 1);
                        break;
                        
                    case 202:
                        comData2 = (int[]) comData;
                        Tool.setValue(rc, comData2[0], offset + 24 + 2 + i * COMPONENT_SIZE, 2);
                        Tool.setValue(rc, comData2[1], offset + 24 + 4 + i * COMPONENT_SIZE, 2);
                        Tool.setValue(rc, comData2[2], offset + 24 + 6 + i * COMPONENT_SIZE, 2);
                        Tool.setValue(rc, comData2[3], offset + 24 + 8 + i * COMPONENT_SIZE, 2);
                        Tool.setValue(rc, comData2[4], offset + 24 + 10 + i * COMPONENT_SIZE, 2);
                        break;
                        
                    case 203:
                    case 204:
                    case 205:
                    case 206:
                    case 207:
                        comData2 = (int[]) comData;
                        Tool.setValue(rc, comData2[0], offset + 24 + 2 + i * COMPONENT_SIZE, 2);
                        Tool.setValue(rc, comData2[1], offset + 24 + 4 + i * COMPONENT_SIZE, 2);
                        break;
                          
                    // bit 0: redundant configured, bit 1: redundant failed
                    case 208:
                        comData2 = (int[]) comData;
                        // Packs redundancy into one byte: bit 0 configured, bit 1 failed. For
                        // example, [1,1] becomes 3 and [1,0] becomes 1.
                        Tool.setValue(rc, comData2[0] | comData2[1] << 1, offset + 24 + 2 + i * COMPONENT_SIZE, 1);
                        break;
                    case 209:
                        Tool.setValue(rc, ((Long) comData).longValue(), offset + 24 + 2 + i * COMPONENT_SIZE, 4);
                        break;
                        
                    case 210:
                    case 211:
                        comData2 = (int[]) comData;
                        Tool.setValue(rc, comData2[0], offset + 24 + 2 + i * COMPONENT_SIZE, 2);
                        Tool.setValue(rc, comData2[1], offset + 24 + 4 + i * COMPONENT_SIZE, 2);
                        break;
                        
                    case 213:
                    case 215:
                        Tool.setValue(rc, ((Long) comData).longValue(), offset + 24 + 2 + i * COMPONENT_SIZE, 4);
                        break;
                    case 216:
                        Tool.setValue(rc, ((Long) comData).longValue(), offset + 24 + 2 + i * COMPONENT_SIZE, 4);
                        Tool.setValue(rc, ((Long) comData).longValue(), offset + 24 + 2 + i * COMPONENT_SIZE, 4);
                        break;
                    case 217:
                    case 218:
                        Tool.setValue(rc, ((Long) comData).longValue(), offset + 24 + 2 + i * COMPONENT_SIZE, 4);
                        break;
                        
                    case 219:
                    case 220:
                        comData2 = (int[]) comData;
                        Tool.setValue(rc, comData2[0], offset + 24 + 2 + i * COMPONENT_SIZE, 2);
                        Tool.setValue(rc, comData2[1], offset + 24 + 4 + i * COMPONENT_SIZE, 2);
                        break;
                        
                    case 221:
                        String fileId = (String)comData;
                        int len = fileId.length();
                        // The length byte for key 221 is capped at 127, and that capped length is
                        // what gets copied.
                        if (len>COMPONENT_SIZE-1) len = COMPONENT_SIZE-1; 
                        Tool.setValue(rc, len, offset + 24 + 2 + i * COMPONENT_SIZE, 1);
                        Tool.setValue(rc, fileId.getBytes(), offset + 24 + 3 + i * COMPONENT_SIZE, len);
                        break;
                    case 222:
                        comData2 = (int[]) comData;
                        Tool.setValue(rc, comData2[0], offset + 24 + 2 + i * COMPONENT_SIZE, 2);
                        Tool.setValue(rc, comData2[1], offset + 24 + 4 + i * COMPONENT_SIZE, 2);
                        break;
                    case 223:
                        byte[] b = (byte[])comData;
                        ByteBuffer bfo = null;
                        ByteBuffer bfi = ByteBuffer.wrap(b);
                        bfi.order(ByteOrder.LITTLE_ENDIAN);
                        byte iplen = 0;
                        byte ipv4[] = new byte[4];
                        byte ipv6[] = new byte[16];
                        byte ip[] = ipv4;
                        // Reads the address count from key 223's first 2 bytes. Record byte 2 is
                        // always 0, and record byte 3 is 1 only when the newer layout is written.
                        short count = bfi.getShort();
                        Tool.setValue(rc, 0, offset + 24 + 2 + i * COMPONENT_SIZE, 1);
                        // Newer layout starting at record byte 4: count, a reserved short, the
                        // controller address length, the address zero-padded to 16 bytes, then for
                        // each entry its mode, length, a reserved short and the address.
                        if (device.supportNewIPStruc() && useNewFormat) {
                        	Tool.setValue(rc, 1, offset + 24 + 3 + i * COMPONENT_SIZE, 1);
                            bfo = ByteBuffer.allocate(COMPONENT_SIZE);
                            bfo.order(ByteOrder.LITTLE_ENDIAN);
                            
                            bfo.putShort(count); //Number of the IP Address
                            bfo.putShort((short) 0);
                            InetAddress addr = InetAddress.getByName(this.ip);
                            byte[] buf = new byte[16];
                            byte [] raw = addr.getAddress();
                            System.arraycopy(raw, 0, buf, 0, raw.length);
                            bfo.putShort((short) raw.length);
                            bfo.put(buf);
                        }else{
                        	Tool.setValue(rc, 0, offset + 24 + 3 + i * COMPONENT_SIZE, 1);
                        }
                        try {
                            byte mode;
                            while (true) {
                                mode = bfi.get();
                                if (device.supportNewIPStruc())
                                    iplen = bfi.get();
                                
                                // Without the newer layout, the loop breaks at the first entry.
                                // Only that entry is written, as mode at record byte 4, zero at 5
                                // and four address bytes at 6..9. With the newer layout, the loop
                                // ends only by running out of data, so the lines after it do not
                                // run.
                                if (!(device.supportNewIPStruc() & useNewFormat)) {
                                    break;
                                }
                                if (iplen == 16) {
                                    ip = ipv6;
                                } else {
                                    ip = ipv4;
                                }
                                bfi.get(ip);
                                bfo.put(mode);
                                bfo.put(iplen);
                                bfo.putShort((short) 0);
                                bfo.put(ip);
                            }
                            // old format: only the first address is written
                            ip = ipv4;
                            bfi.get(ip);
                            Tool.setValue(rc, mode, offset + 28 + i * COMPONENT_SIZE, 1);
                            Tool.setValue(rc, 0, offset + 29 + i * COMPONENT_SIZE, 1);
                            System.arraycopy(ip, 0, rc, offset + 30 + i * COMPONENT_SIZE, ip.length);
                        }catch (Exception e) {
                            
                        }
                        // The newer-layout bytes are copied into the record only after the whole
                        // entry walk has finished.
                        if (device.supportNewIPStruc() && useNewFormat && bfo != null) {
                            System.arraycopy(bfo.array(), 0, rc, offset + 24 + 4 + i * COMPONENT_SIZE, bfo.position());
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                // A record whose payload throws, for example from a wrong value type, is
                // overwritten with zero at its payload start, and the loop moves on to the next
                // record.
                Tool.setValue(rc, 0, offset + 24 + 2 + i * COMPONENT_SIZE, COMPONENT_SIZE);
            }
            i++;
        }
        // For example, with base 0, 21 records and names of 2 bytes each, this returns 16 + 24 +
        // 2688 + 4 = 2732.
        return  base + 16 + 24 + cntDev * COMPONENT_SIZE + modelName.getBytes().length + ctlrName.getBytes().length;
    }
	
    /**
     * make component information data
     * 
     * @param rc output data
     * @param base output data array start index
     * @param dataType device component data type
     * @return data size in byte
     */
    public int makeDeviceComponentData(byte[] rc, int base, int flag, int dataType) {
    	// Writes one component type. It uses the same 16-byte header as the full summary and a
    	// 28-byte body of device id, IPv4, port and flags, followed by variable records. Each
    	// record is a 2-byte length and then its payload. The return value is the absolute end,
    	// which equals the packet length when base is 0. Most types return 0 when their object
    	// list is missing.
    	long devId = device.deviceID;
        int major = 0;
        int minor = 0;
            
        Tool.setValue(rc, major, base, 1);
        Tool.setValue(rc, minor, base + 1, 1);
        Tool.setValue(rc, dataType, base + 4, 1);
        Tool.setValue(rc, devId, base + 8, 4);
        
        int offset = base + 16;
        Tool.setValue(rc, offset, base + 14, 2);

        // set device id
        Tool.setValue(rc, devId, offset, 4);
        // set ip
        if (ip.indexOf('.') != -1) {
            Tool.setValue(rc, Tool.getIpByte(ip), offset + 4, 4);
        }
        // set port
        Tool.setValue(rc, port, offset + 8, 4);
        // set ssl | in band ability
        //bit 1 : 1 - is in band
        //bit 0 : 1 - use ssl
        int value = device.getAgent().useSSL ? 1 : 0;
        value |= device.getAgent().inband ? 2 : 0;
        Tool.setValue(rc, value, offset + 12, 1);

        // Records begin 44 bytes after base: 16 for the header plus 28 for the body.
        offset += 16 + 12;

        ArrayList objs = null, objs2 = null;
        Set objs3 = null;
        int cnt = 0;

        // Picks the data source for each type. 224 reads pages one by one instead of a list, 217
        // uses the SAFTE unit set, and types without a case leave every source null.
        switch(dataType){
            case 201:
                objs = device.dataManager.getEIObjects(10);
                break;
            case 202:
                objs = device.dataManager.getEIObjects(11);
                break;
            case 203:
                objs = device.dataManager.getEIObjects(12);
                break;
            case 211:
                objs = device.dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
                objs2 = device.dataManager.getEIObjects(DataManager.LUN_FILTER);
                break;
            case 217:
                objs3 = device.SAFTEDevices.keySet();
                break;
            case 219:
                objs = device.dataManager.getEIObjects(12);
                objs2 = device.dataManager.getEIObjects(13);
                break;
            case 222:
                objs = device.dataManager.getEIObjects(13);
                break;
            case 225:
                objs = device.dataManager.getEIObjects(DataManager.WWN);
                break;
            case 226:
                objs = device.dataManager.getEIObjects(30);
                break;
            case 227:
                objs = device.dataManager.getEIObjects(20);
                break;
            case 228:
                objs = device.dataManager.getEIObjects(21);
                break;
            case 229:
                objs = device.dataManager.getEIObjects(22);
                break;
            case 230:
                objs = device.dataManager.getEIObjects(23);
                break;
            case 231:
                objs = device.dataManager.getEIObjects(33);
                break;
            case 232:
                objs = device.dataManager.getEIObjects(35);
                System.out.println("VirVol count " + objs.size());
                break;
            case 233:
                objs = device.dataManager.getEIObjects(36);
                break;
            default:
                break;
        }
        
        // Returns 0 only when both the logical drive and volume lists are missing. Records come
        // first for drives that belong to no volume, then for every volume.
        if (dataType == 219){
            if (objs == null && objs2 == null){
                return 0;
            }
            
        	for (int i = 0; objs != null && i < objs.size(); i++) {
                LogicalDrive ld = null;
                if (!device.support347FW){
                    ld = (LogicalDrive) objs.get(i);
                } else {
                    ld = (LogicalDrive347) objs.get(i);
                }
                
                // Drives whose partition data has not been loaded produce no record.
                if (ld == null || ld.partitionData == null) {
                    continue;
                }
                
                boolean isLvMember = false;
                if (objs2!=null && objs2.size()>0) {
                	Iterator it2 = objs2.iterator();
	                while (it2.hasNext() && !isLvMember) {
	                    LogicalVolume lv = null;
	                    if (!device.support349FW){
	                        lv = (LogicalVolume347) it2.next();
	                    } else {
	                        lv = (LogicalVolume349) it2.next();
	                    }
	                    int[] ldsId = lv.getLdsId();
	                    for (int m=0; m<ldsId.length; m++){
	                        if (ldsId[m] == ld.getLogicalDriveID()){
	                        	isLvMember = true;
	                        	break;
	                        }
	                    }
	                }
                }
                
                if (!isLvMember){
	                int partCnt = ld.partitionData.length;
	                int partLen = 0;
	                
	                // The length prefix is written after filling, at the record start. The next
	                // record begins after that 2-byte prefix plus the returned payload length.
	                partLen = fillPartitionBuffer(ld.getLogicalDriveID(), partCnt, ld.partitionData, ld.partitionName, rc, offset);
	                
	                Tool.setValue(rc, partLen, offset, 2);
	                
	                offset += partLen + 2;
	                cnt++;
                }
            }
            
            for (int i = 0; objs2 != null && i < objs2.size(); i++) {
                LogicalVolume lv = null;
                if (!device.support349FW){
                    lv = (LogicalVolume347) objs2.get(i);
                } else {
                    lv = (LogicalVolume349) objs2.get(i);
                }
                
                if (lv == null || lv.partitionData == null) {
                    continue;
                }
                
                int partCnt = lv.partitionName.length;
                int partLen = 0;
                partLen = fillPartitionBuffer(lv.getId(), partCnt, lv.partitionData, lv.partitionName, rc, offset);
                Tool.setValue(rc, partLen, offset, 2);
                
                offset += partLen + 2;
                cnt++;
            }
        }else if (dataType == 211){
        	// LUN map records are fixed: a length of 52 plus the 2-byte prefix, so offset moves by
        	// 54 per record. Records stop at the first one that would pass the buffer.
        	for (int i = 0; objs != null && i < objs.size() && offset + 54 <= rc.length; i++) {
            	lunObject lunObj = (lunObject) objs.get(i);
            	Tool.setValue(rc, lunObj.getChannelNum(), offset + 2, 2);
                Tool.setValue(rc, lunObj.getScsiID(), offset + 4, 1);
                Tool.setValue(rc, lunObj.getLunNum(), offset + 5, 1);
                Tool.setValue(rc, lunObj.getLogicalVolumeId(), offset + 8, 4);
    	   		Tool.setValue(rc, lunObj.getPartitionNo(), offset + 16, 2);

		    	Tool.setValue(rc, 52, offset, 2);
                offset += 54;
                cnt++;
            }
            
            // Each filter record has a length field of 54 + name length, and offset moves by 56 +
            // name length.
            for (int i = 0; objs2 != null && i < objs2.size(); i++) {
                filterObject filterObj = (filterObject) objs2.get(i);
                // Stops at the first filter whose fixed part and name would pass the buffer end,
                // so no filter is written only in part.
                if (offset + 56 + (filterObj.getName() == null ? 0 : filterObj.getName().getBytes().length) > rc.length) {
                    break;
                }
                
                Tool.setValue(rc, filterObj.getChannelNum(), offset + 2, 2);
                Tool.setValue(rc, filterObj.getScsiID(), offset + 4, 1);
                Tool.setValue(rc, filterObj.getLunNum(), offset + 5, 1);
                // Data-service filters carry an 8-byte snapshot volume id; the others carry a
                // 4-byte logical volume id.
                if (filterObj.isDataServiceAlloc()) {
                	Tool.setValue(rc, filterObj.getSnapshotLVolId(), offset + 8, 8);
                }else{
                	Tool.setValue(rc, filterObj.getLogicalVolumeId(), offset + 8, 4);
                }
                Tool.setValue(rc, filterObj.getPartitionNo(), offset + 16, 2);
                Tool.setValue(rc, filterObj.getHostId().getBytes(), offset + 20, filterObj.getHostId().getBytes().length);
	            Tool.setValue(rc, filterObj.getIdMask().getBytes(), offset + 36, filterObj.getIdMask().getBytes().length);
                
                // lun filter name
                int nameLen = 0;
                if (filterObj.getName() != null) {
					nameLen = filterObj.getName().length();
                	Tool.setValue(rc, filterObj.getName().getBytes(), offset + 54, filterObj.getName().getBytes().length);
                }
                Tool.setValue(rc, nameLen, offset + 52, 2);
                
                // Mode bits: 0x01 always set, 0x02 include mode, 0x04 protect mode, 0x08
                // data-service allocation. For example, include 1, protect 0 and data service
                // gives 0x0B.
                int mode = 0x01;
                mode |= (filterObj.getIncludeMode() << 1);
                mode |= (filterObj.getProtectMode() << 2);
                if (filterObj.isDataServiceAlloc()) {
                	mode |= 0x8;
                }
                Tool.setValue(rc, mode, offset + 6, 2);
                
		        Tool.setValue(rc, 54+nameLen, offset, 2);
                
                offset += 56 + nameLen;
                cnt++;
        	}
        } else if (dataType == 217) {

            if (objs3 == null) {
                return 0;
            }
            Iterator i = objs3.iterator();
            while (i.hasNext()) {
                SAFTEUnit unit = (SAFTEUnit) i.next();
                // Sends the raw bytes of units with type code 3, and of type-code-4 units with a
                // non-empty logicalUnitIDString. It stops at the first unit that does not fit.
                if (unit.typeCode == 3 || (unit.typeCode == 4 && (unit.logicalUnitIDString != null && unit.logicalUnitIDString.length() > 0))) {

                    if (offset + 2 + unit.rawData.length > rc.length) {
                        break;
                    }
                    System.arraycopy(unit.rawData, 0, rc, offset + 2, unit.rawData.length);
                    Tool.setValue(rc, unit.rawData.length, offset, 2);
                    offset += 2 + unit.rawData.length;
                    cnt++;
                }
            }
        }else if (dataType == 225){
        	for (int i = 0; objs != null && i < objs.size(); i++) {
        		wwnObject wwn = (wwnObject) objs.get(i);
        		int bufLen = 0;
        		bufLen = fillWWNComponentBuffer(major, minor,wwn, rc, offset);
        		// A zero result means the WWN did not fit, or the format is not handled, and no
        		// more WWNs are written.
        		if (bufLen == 0){
        			break;
        		}
        		Tool.setValue(rc, bufLen, offset, 2);
        		offset += 2 + bufLen;
                cnt++;
        	}
        }else if (dataType == 231) {
            for (int i = 0; i < objs.size(); i++) {
                SAS sas = (SAS) objs.get(i);
                
                int nameLen = sas.getName().length();
                int commentLen = sas.getComment().length();
                int attrLen = sas.getVirtualAttribute().length();
                
                if (offset + 10 + sas.source.length + nameLen + commentLen + attrLen > rc.length) {
                    break;
                }
                
                // objLen starts at 2, so the stored length counts the prefix too. For example, a
                // 20-byte source, the name "vol1", an empty comment and no attribute give 2 + 22 +
                // 6 + 2 + 2 = 34, and offset moves by 36.
                int objLen = 2;
                Tool.setValue(rc, sas.source.length, offset + objLen, 2);
                System.arraycopy(sas.source, 0, rc, offset + objLen + 2, sas.source.length);
                objLen += 2 + sas.source.length;
                
                Tool.setValue(rc, nameLen, offset + objLen, 2);
                if (nameLen > 0) {
                    System.arraycopy(sas.getName().getBytes(), 0, rc, offset + objLen + 2, nameLen);
                }
                objLen += 2 + nameLen;
                
                Tool.setValue(rc, commentLen, offset + objLen, 2);
                if (commentLen > 0) {
                    System.arraycopy(sas.getComment().getBytes(), 0, rc, offset + objLen + 2, commentLen);
                }
                objLen += 2 + commentLen;
                
                Tool.setValue(rc, attrLen, offset + objLen, 2);
                if (attrLen > 0) {
                    System.arraycopy(sas.getVirtualAttribute().getBytes(), 0, rc, offset + objLen + 2, attrLen);
                }
                objLen += 2 + attrLen;
                
                Tool.setValue(rc, objLen, offset, 2);
                offset += 2 + objLen;
                cnt++;
            }
        }else if (dataType == 232 || dataType == 233) {
            for (int i = 0; i < objs.size(); i++) {
                BAT bat = (BAT) objs.get(i);
                
                int nameLen = bat.getName().length();
                int commentLen = bat.getComment().length();
                int volAttrLen = bat.getVirtualVolumeAttribute().length();
                // The snapshot attribute field is always written with length 0 and no bytes.
                int snapAttrLen = 0;
                
                if (offset + 10 + bat.source.length + nameLen + commentLen + volAttrLen + snapAttrLen > rc.length) {
                    break;
                }
                
                int objLen = 2;
                Tool.setValue(rc, bat.source.length, offset + objLen, 2);
                System.arraycopy(bat.source, 0, rc, offset + objLen + 2, bat.source.length);
                objLen += 2 + bat.source.length;
                
                Tool.setValue(rc, nameLen, offset + objLen, 2);
                if (nameLen > 0) {
                    System.arraycopy(bat.getName().getBytes(), 0, rc, offset + objLen + 2, nameLen);
                }
                objLen += 2 + nameLen;
                
                Tool.setValue(rc, commentLen, offset + objLen, 2);
                if (commentLen > 0) {
                    System.arraycopy(bat.getComment().getBytes(), 0, rc, offset + objLen + 2, commentLen);
                }
                objLen += 2 + commentLen;
                
                Tool.setValue(rc, volAttrLen, offset + objLen, 2);
                if (volAttrLen > 0) {
                    System.arraycopy(bat.getVirtualVolumeAttribute().getBytes(), 0, rc, offset + objLen + 2, volAttrLen);
                }
                objLen += 2 + volAttrLen;
                
                Tool.setValue(rc, snapAttrLen, offset + objLen, 2);
                objLen += 2 + snapAttrLen;
                
                Tool.setValue(rc, objLen, offset, 2);
                offset += 2 + objLen;
                cnt++;
            }
        } else if (dataType == 224) {
        	// Sends three pages as separate records: EI object 1 as page 0x00/0, object 220 as
        	// 0x01/0x0a, and object 7 as 0x05/0x02.
        	EIObject page = null;
        	page = device.dataManager.getEIObject(1);
        	offset += fillPageBuffer(0x00, 0, page, rc, offset);
            cnt++;
        	page = device.dataManager.getEIObject(220);
        	offset += fillPageBuffer(0x01, 0x0a, page, rc, offset);
            cnt++;
        	page = device.dataManager.getEIObject(7);
        	offset += fillPageBuffer(0x05, 0x02, page, rc, offset);
            cnt++;
        } else {
            // Every other listed type sends each object's raw source bytes as a record, stopping
            // at the first object that does not fit.
            if (objs == null) {
                return 0;

            }
            
            
            for (int i = 0; i < objs.size(); i++) {
                EIObject obj = (EIObject) objs.get(i);
                if (offset + 2 + obj.source.length > rc.length){
                    break;
                }
                System.arraycopy(obj.source, 0, rc, offset+2, obj.source.length);
                // For disks, the slot number overwrites payload bytes 18..19. If there are active
                // alternate channels and the disk gives a path-list offset and length, the last
                // active channel is written at that offset inside the copied bytes.
                if (dataType == 202) {
                    Disk disk = (Disk)obj;
                    Tool.setValue(rc, disk.getSlotNumber(), offset+20, 2);
                    int APO = disk.getIntValue("AlternatePathListOffset");
                    int APL = disk.getIntValue("AlternatePathListLength");
                    int[] altChls = disk.getActiveAltPhysicalChl();
                    if (altChls!=null && altChls.length>0 && APO>0 && APL>0){
                    	Tool.setValue(rc, altChls[altChls.length-1], offset+APO+2, 2);
                    }
                }
                Tool.setValue(rc, obj.source.length, offset, 2);
                offset += 2 + obj.source.length;
                cnt++;
            }
        }
        
        // Bytes 12..13 hold the size after the 16-byte header, and base + 30 (body byte 14) holds
        // the record count. For example, three 100-byte disk records end at 350, giving 334 and 3.
        Tool.setValue(rc, offset-base-16, base + 12, 2);
        Tool.setValue(rc, cnt, base + 30, 2);
        return offset;
    }
	
    
    
    /**
     * Handles only the major 0/minor 0 format and returns 0 for any other. Relative to the record
     * start: host id bytes from +2, name length at +18, name from +20, then the source bytes. The
     * return value is the payload length, 18 + name + source; for example, name "h1" with a
     * 40-byte source gives 60.
     */
    private int fillWWNComponentBuffer(int maj, int min, wwnObject wwn, byte rc[], int offset){
    	
    	if (maj == 0 && min == 0 ){
    		String hostId = wwn.getHostId();
    		
    		// Each size check comes before its write. A 0 return tells the caller to stop.
    		if (offset+16 > rc.length) return 0;
    		
    		System.arraycopy(hostId.getBytes(), 0, rc, offset+2, hostId.getBytes().length);
    		
    		String name = wwn.getName();
    		int nameLen = name.length();
    		
    		if (offset+18+nameLen > rc.length) return 0;
    		
    		Tool.setValue(rc, nameLen, offset+18, 2);
    		if (nameLen>0) System.arraycopy(name.getBytes(), 0, rc, offset+20, nameLen);
    		
    		if (offset+20+nameLen+wwn.source.length > rc.length) return 0;
    		
    		System.arraycopy(wwn.source, 0, rc, offset+20+nameLen, wwn.source.length);

    		return 18+nameLen+wwn.source.length;
    	}
    	
    	return 0;	
    }

    /**
     * Writes the id at +2, the partition count at +10, then for each partition a 10-byte entry
     * plus its name: field 1 as 4 bytes, fields 2 and 3 as single bytes, name length at +8. It
     * returns the payload length after the 2-byte prefix; for example, names "p0" and "" give 12 +
     * 12 + 10 − 2 = 32.
     */
    private int fillPartitionBuffer(int ldLvId, int partCnt, long partitionData[][], String partitionName[], byte[] rc, int offset){

    	Tool.setValue(rc, ldLvId, offset+2, 4);
        
        Tool.setValue(rc, partCnt, offset+10, 2);
        
        int partOff = offset + 12;
        
        // Returns 0 when even the fixed 10 bytes for every partition, without names, would pass
        // the buffer end.
        if (partOff + partCnt * 10 > rc.length){
            return 0;
        }
        
        for (int partIdx = 0; partIdx < partCnt; partIdx++) {
            int nameLen = 0;

            if (partitionName != null && partitionName[partIdx] != null) {
                nameLen = partitionName[partIdx].length();
            }
            
            if (partOff + 10 + nameLen > rc.length) {
                break;
            }
            
            Tool.setValue(rc, partitionData[partIdx][1], partOff, 4);
            Tool.setValue(rc, partitionData[partIdx][2], partOff+4, 1);
            Tool.setValue(rc, partitionData[partIdx][3], partOff+5, 1);
            
            if (nameLen > 0) {
                System.arraycopy(partitionName[partIdx].getBytes(), 0, rc, partOff + 10, nameLen);
            }
            
            Tool.setValue(rc, nameLen, partOff + 8, 2);

            partOff += 10 + nameLen;
        }
        
        return partOff - offset -2;
    }
    
    
    /**
     * The record's length field is the page length + 2, covering the page and subpage bytes.
     * Unlike the other fill methods, it returns the full size with the prefix, for example 104 for
     * a 100-byte page, and the caller adds this directly to offset.
     */
    private int fillPageBuffer(int page, int subPage, EIObject objPage, byte[] buf, int offset){

    	Tool.setValue(buf, page, offset+2, 1);
    	Tool.setValue(buf, subPage, offset+3, 1);
        
        int pageLen = objPage.source.length;
        
        System.arraycopy(objPage.source, 0, buf, offset+4, pageLen);
        
        Tool.setValue(buf, pageLen+2, offset, 2);
        
        return pageLen + 4;
    }
    
    /**
     * Holds the allJobs lock for the whole scan, so the list cannot change mid-walk. A job matches
     * on the agent's address after covert2StanrdIp conversion and on the same port.
     */
    public boolean isJobExist() {
        boolean rc = false;
        synchronized (server.allJobs) {
            for (Iterator i = server.allJobs.iterator(); i.hasNext();) {
                ConnectJob job = (ConnectJob) i.next();
                if (job.ip.equals(NpcMain.covert2StanrdIp(device.getAgent().ip)) && job.port == port) {
                    rc = true;
                    break;
                }
            }
            return rc;
        }
    }
    
    /**
     * Recreates the log from the controller's full event list. The parent directory is created
     * only when the file is missing, and FileOutputStream truncates any existing content.
     * Exceptions go to run(), which retries up to three times.
     */
    public void initEvtLog() throws AgentException, EIException, IOException {
        if (!new File(logFileName).exists())
            new File(new File(logFileName).getParent()).mkdirs();
        BufferedOutputStream logFile = new BufferedOutputStream(new FileOutputStream(logFileName));
        List lostEvt = device.getAllEvents();
        boolean needadd = false;
        // Slot suffixes are added only when the low 3 bits of the redundant config are neither 0
        // nor 7. Type 33 events never get one.
        if (((device.getRedundantCfg() & 0x07) != 0x07) && ((device.getRedundantCfg() & 0x07) != 0x00))
            needadd = true;
        for (Iterator i = lostEvt.iterator(); i.hasNext();) {
            Event evt = (Event) i.next();
            if (needadd && (evt.evtType != 33)) {
                String appd = "";
                // A positive event source means the secondary controller. The slot letter is
                // swapped when this controller sits in slot 1; for example, source 1 with slot 0
                // gives " (Secondary in slot B)".
                if (evt.Event_getSource() > 0) {
                    appd = " (Secondary in slot ";
                    if (device.getControllerSlot() == 0) {
                        appd = appd + "B)";
                    } else {
                        appd = appd + "A)";
                    }
                } else {
                    appd = " (Primary in slot ";
                    if (device.getControllerSlot() == 0) {
                        appd = appd + "A)";
                    } else {
                        appd = appd + "B)";
                    }
                }
                evt.appendEvtString(appd);
            }
            logFile.write(getSaveEventByte(evt));
        }
        logFile.close();
    }
    
    /**
     * Builds a 160-byte record: source bytes from 0, the event index at 152, and a CRC32 of bytes
     * 0..155 stored at 156.
     */
    private byte[] getSaveEventByte(Event evt) {
        byte[] rc = new byte[EVTSAVESIZE];
        System.arraycopy(evt.getSourceByte(), 0, rc, 0, evt.getSourceByte().length);
        Tool.setValue(rc, evt.index, 152, 4);
        crc.reset();
        crc.update(rc, 0, CHECKOFFSET);
        Tool.setValue(rc, crc.getValue(), CHECKOFFSET, 4);
        return rc;
    }
    
    /**
     * A record is valid only when the stored 4-byte value at 156 equals a freshly computed CRC32
     * of bytes 0..155.
     */
    private boolean isValidEvent(byte[] buf) {
        long rr = Tool.getLong(buf, CHECKOFFSET, 4);
        boolean rc = true;
        crc.reset();
        crc.update(buf, 0, CHECKOFFSET);
        long chk = crc.getValue();
        if (chk != rr) {
            rc = false;
        }
        return rc;
    }
    
    /**
     * Rewrites the log keeping only records whose checksum matches. Reading stops at the first
     * read shorter than 160 bytes, so a partial trailing record is dropped.
     */
    private void checkLogFile() {
        if (new File(logFileName).length() > 0) {
            try {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(logFileName));
                byte[] buf = new byte[EVTSAVESIZE];
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                int c;
                while ((c = in.read(buf)) == EVTSAVESIZE) {
                    if (isValidEvent(buf))
                        bs.write(buf);
                }
                in.close();
                bs.flush();
                // The output stream is opened only after the whole file has been read, so the
                // input is already closed when the file is overwritten.
                FileOutputStream out = new FileOutputStream(logFileName);
                out.write(bs.toByteArray());
                out.close();
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Code 114 with type 6 for this handler's uid sets stop and clears job.pass, ending the
     * polling loop after its current cycle. Code 113 clears job.pass whatever the uid. Both
     * refresh the job table.
     */
    public void notifyCall(int code, int type, int deviceUID, int int3) {
        if (code == 114) {
            if (type == 6) {
                if (this.uid == deviceUID) {
                    job.pass = false;
                    server.jobModel.fireTableDataChanged();
                    stop = true;
                    System.err.println("Controller down.......");
                }
            }
        } else if (code == 113) {
            job.pass = false;
            server.jobModel.fireTableDataChanged();
        }
    }
    
    /**
     * Code 114 with type 8 stores int3 as the new first event index. The out-of-band error scan
     * reports it under key 214 when it grows.
     */
    public void notifyCall(int code, int type, int deviceUID, int int3, int int4, long int5, int int6, int int7) {
        switch (code) {
            case 114:
                switch (type) {
                    case 8:
                        newFirstEvtIndex = int3;
                        break;
                }
                break;
        }
    }
    
    /**
     * Called with a list of new events. Page 51 and the peripheral status are refreshed so the
     * redundancy test reads current values; if that refresh throws, needadd stays false and no
     * suffixes are added. Records are appended to the end of the log, logged one per event as
     * comma-separated text, and passed to mainObj.update.
     */
    public void update(Observable o, Object arg) {
        boolean needadd = false;
        try {
            device.refreshEIObjectData(device.getPage51());
            device.refreshEIObjectData(device.getPeripheralDeviceStatus());
            if (((device.getRedundantCfg() & 0x07) != 0x07) && ((device.getRedundantCfg() & 0x07) != 0x00))
                needadd = true;
        } catch (Exception e) {
        }
        List newEvts = (List) arg;
        try {
            RandomAccessFile logFile = new RandomAccessFile(logFileName, "rw");
            logFile.seek(logFile.length());
            for (Iterator i = newEvts.iterator(); i.hasNext();) {
                Event evt = (Event) i.next();
                // pt holds the event source after its first 24 bytes. Bits 0x80 and 0x40 of pt[3]
                // select the slot suffix below.
                byte pt[] = new byte[evt.getEventSource().length - 24];
                System.arraycopy(evt.getEventSource(), 24, pt, 0, pt.length);
                if (needadd) {
                    String appd = "";
                    // The plain slot suffix is used only on firmware 348 with slot-based resource
                    // assignment and with assignment not done by controller role.
                    if (device.support348FW && device.getPage110() != null && device.getPage110().isSupportSlotBasesResourceAssignment() && !device.getPage52().isAssignByCtlrRole()){
                        // Without controller-slot assignment and with bit 0x40 clear, bit 0x80
                        // names the other slot; for example, with this controller in slot 0 it
                        // gives " (slot B)". Otherwise bit 0x80 maps directly to slot B.
                        if (!device.assignByControllerSlot && (pt[3] & 0x40) <= 0){
                            if ((pt[3] & 0x80) > 0) {
                                appd = appd + " (slot ";
                                if (device.getControllerSlot() == 0) {
                                    appd = appd + "B)";
                                } else {
                                    appd = appd + "A)";
                                }
                            } else {
                                appd = appd + " (slot ";
                                if (device.getControllerSlot() == 0) {
                                    appd = appd + "A)";
                                } else {
                                    appd = appd + "B)";
                                }
                            }
                        }
                        else {
                            if ((pt[3] & 0x80) > 0) {
                                appd = appd + " (slot B)";
                            } else {
                                appd = appd + " (slot A)";
                            }
                        }
                    }
                    else {
                        // Fallback is the same Primary/Secondary wording as initEvtLog, with bit
                        // 0x80 marking secondary.
                        if ((pt[3] & 0x80) > 0) {
                            appd = appd + " (Secondary in slot ";
                            if (device.getControllerSlot() == 0) {
                                appd = appd + "B)";
                            } else {
                                appd = appd + "A)";
                            }
                        } else {
                            appd = appd + " (Primary in slot ";
                            if (device.getControllerSlot() == 0) {
                                appd = appd + "A)";
                            } else {
                                appd = appd + "B)";
                            }
                        }
                    }
                    evt.appendEvtString(appd);
                }
                logFile.write(getSaveEventByte(evt));
            }
            logFile.close();
            if (mainObj == null)
                log.debug("NpcMain object is null, exception in event update!!!");
            if (mainObj != null) {
                log.debug("DeviceHandler update() <<< Event(s) >>>");
                List listEvts = (List) arg;
                int nSize = listEvts.size();
                for (int i=0; i<nSize; i++) {
                    Event evt = (Event) listEvts.get(i);
                    EventTime time = evt.evtTime;
                    // Builds year/MM/dd HH:mm:ss with two-digit padding, so month 3 prints as 03.
                    String strTime = new StringBuffer().append(time.year).append("/")
                        .append(new PrintfFormat("%02d").sprintf(time.month))
                        .append("/").append(new PrintfFormat("%02d").sprintf(time.day))
                        .append(" ").append(new PrintfFormat("%02d").sprintf(time.hour))
                        .append(":").append(new PrintfFormat("%02d").sprintf(time.minute))
                        .append(":").append(new PrintfFormat("%02d").sprintf(time.second))
                        .toString();
                    String strEvt = new StringBuffer()
                        .append(device.getAgent().ip).append(",")
                        .append(Integer.toString(uid)).append(",")
                        .append(strTime).append(",")
                        .append(evt.index).append(",")
                        .append(evt.evtTime.severity).append(",")
                        .append(evt.evtType).append(",")
                        .append(evt.getTimeInMillSecs()).append(",")
                        .append(evt.evtString).toString();
                    log.debug(strEvt);
                }
                // Forwarded only while run() has not yet cleared mainObj during cleanup.
                mainObj.update(device, arg);
                log.debug("mainObj events update() finished!");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Closes the device connection. Any exception is swallowed and only a message is printed.
     */
    public void close() {
        try {
            device.close();
        } catch (Exception e) {
            System.out.println("Device Handler close");
        }
    }
    
    /**
     * Synchronized on this handler so the polling thread sees a resend request made on another
     * thread.
     */
    public synchronized void setResendComponentDataFlag(boolean doResend) {
    	resendComponentData = doResend;
    } 

    public synchronized boolean getResendComponentDataFlag() {
    	return resendComponentData;
    }

    /**
     * Set by run() when the error summary changes. It is synchronized on this handler like the
     * component flag.
     */
    public synchronized void setResendErrorDataFlag(boolean doResend) {
    	resendErrorData = doResend;
    } 

    public synchronized boolean getResendErrorDataFlag() {
    	return resendErrorData;
    }
    
}
