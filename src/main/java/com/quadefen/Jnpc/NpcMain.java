/*
 * Runs the notification server's main thread, which waits on an optional redundancy check, loads
 * configuration, starts the configured notification services and connects to the listed controller
 * agents. Services are built by reflection from three parallel name/description/class arrays,
 * initialized on their own threads and kept by short name in a shared static map. Controller
 * events arrive through update(), which hands a copy to each enabled, registered service, to the
 * device-table updater and then to external plugin programs. The main loop in run() polls a status
 * command set through setNpcStatusCmd() to start, stop or retry the whole server. Plugin
 * definitions and encrypted values are also kept here and written back to their files after each
 * change.
 */
package com.quadefen.Jnpc;

import Redundancy.Redundancy_2;
import Redundancy.RedundantException;

import jalterix.Device;
import jalterix.event.Event;

import com.quadefen.Jnpc.utl.ConfigHandler;
import com.quadefen.Jnpc.utl.JnpcLog;
import com.quadefen.Jnpc.utl.ServiceBase;
import com.quadefen.Jnpc.utl.TempThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import jaldero.ConnectJob;
import jaldero.DeviceHandler;
import jaldero.JaldeRo;
import jaldero.Tray;

import tool.PrintfFormat;
import tool.UnicodeProperties;

/**
 * Main thread of the server; the constructor starts it, so building one instance is enough to
 * bring the server up.
 */
public class NpcMain extends Thread
{
	// log4j logger
	static Logger log = Logger.getLogger("jnpc_log");
	/**
	 * Version text written to the debug log at each startNPC().
	 */
	public static String JNPC_VERSION = "1.0.7.2";
	public static String CLIENT_VERSION = "1.1.01";
	/**
	 * Holds the os.name property once the constructor has run; checkAndFixFaxDevice() and
	 * WIN_PLATFORM both depend on it being set first.
	 */
	public static String OS_STRING = "";
	/**
	 * Relative file name, so the encrypted settings are read from and written to the working
	 * directory.
	 */
	public static String ENCRYPT_FILENAME = "encrypt.ini";

	/**
	 * Cleared by NetworkInit() when the IPv6 literal cannot be resolved; reported as bit 0 by
	 * makeServerMode().
	 */
	public static boolean IPv6_ENABLE = true;
	/**
	 * Reported as bit 1 by makeServerMode().
	 */
	public static boolean NEW_SEETING_SUPPORT = false;

	/**
	 * Decides how plugin programs are launched in pluginEventNotify().
	 */
	public static boolean WIN_PLATFORM = false;
	// Agent port of controller listen to
	public static int AGENT_PORT = 58632;
	/**
	 * Default redundancy port, used unless redundant.ini gives REDUNDANCY_PORT.
	 */
	public static int REDUNDANCY_PORT = 58635;
	/**
	 * When true, writeLog() also sends the time-stamped line to the debug logger.
	 */
	static boolean m_bConsoleLog = true;
	// connect to agent thread default connect timeout value millisecond
	public static int AGENT_CONNECT_TIMEOUT = 15 * 1000;
	// redundancy heart bit check period
	static int REDUNDANCY_CHECK_PERIOD = 2000;
	// redundancy heart bit packet size
	static int REDANDANCY_PACK_SIZE = 512 + JnpcRedundancy.HEADER_OFFSET + 4;
	// int N/A status
	static int DO_NOTHING_STATUS = -1;
	// int Stop NPC RootAgent service status
	static int DO_STOP_STATUS = 0;
	// int Start NPC RootAgent service status
	static int DO_START_STATUS = 1;
	// int Retry launch NPC RootAgent service status
	static int DO_RETRY_STATUS = 2;
	// int AUTODISCOVERY_IDLE status
	public static int AUTODISCOVERY_IDLE = 0;
	// int AUTODISCOVERY_SCANNING status
	public static int AUTODISCOVERY_SCANNING = 1;
	// current auto-discovery status
	static int autoDiscoveryStatus = AUTODISCOVERY_IDLE;

	// The service short names

	public static String[] SERVICE_NAME = { "SNMP", "EMAIL", "BROADCAST",
			"FAX", "PAGER", "ICQ", "MSN", "SMS", "AUTODISCOVERY" };

	/**
	 * Indexed in step with SERVICE_NAME and SERVICE_CLASS; the three arrays must keep the same
	 * order and length.
	 */
	static String []SERVICE_DESC = { "SNMP trap", "Email",
		"Broadcast", "Fax", "Pager", "ICQ", "MSN", "SMS", "Auto Discovery" };

	/**
	 * Class names loaded by runService(); each must have a public constructor taking (NpcMain,
	 * Integer, String) and produce a ServiceBase.
	 */
	String[] SERVICE_CLASS =
            { "com.quadefen.Jnpc.utl.SnmpTrap",
			"com.quadefen.Jnpc.utl.Email", "com.quadefen.Jnpc.utl.Broadcast",
			"com.quadefen.Jnpc.utl.Fax", "com.quadefen.Jnpc.utl.Pager",
			"com.quadefen.Jnpc.utl.Icq2k", "com.quadefen.Jnpc.utl.Msn",
			"com.quadefen.Jnpc.utl.Sms","com.quadefen.Jnpc.utl.AutoDiscovery"};

	/**
	 * Bit mask of services for redundancy: bit i+2 set means the service at SERVICE_NAME[i] runs,
	 * e.g. 12 (bits 2 and 3) selects SNMP and EMAIL.
	 */
	public int m_redCurStatus = 0;
	/**
	 * Set from ENABLE in redundant.ini by detectRedundancy(); only then does startNPC() read the
	 * stored module status.
	 */
	boolean m_bRedundantEnable = false;
	/**
	 * Set from RESTART_MODE in redundant.ini and returned by getRestartNpcMode().
	 */
	boolean m_bRedundantMode = false;
	/**
	 * When true, the next initialize() runs the services chosen by m_redCurStatus instead of by
	 * configuration, then clears the flag.
	 */
	public boolean m_bRedundantBackupUnit = false;

	// take action of this npc service
	int m_nNpcStatusCmd = DO_NOTHING_STATUS;

	/**
	 * Created and started by initialize(), cleaned up and cleared by stopNPC().
	 */
	ConfigUpdate m_dynCfg = null;
	/**
	 * Built once by detectRedundancy() and reused on later retries.
	 */
	public Redundancy_2 m_redundant = null;
	/**
	 * Controller connection manager; run() replaces it with a new one before restarting after a
	 * stop, since stopNPC() closes it.
	 */
	public JaldeRo m_jaldeRo = new JaldeRo(this);
	/**
	 * Maps a service short name to its running ServiceBase; filled only after a service
	 * initializes successfully.
	 */
	public static HashMap m_serviceMap = new HashMap();
	/**
	 * Also serves as the running flag: null before startNPC() and after stopNPC().
	 */
	static ConfigHandler m_cfgHandler = null;
	/**
	 * File log, set only while createJnpcLog() succeeded; writeLog() skips it when null.
	 */
	static JnpcLog m_log = null;
	/**
	 * Maps a plugin label to a map holding "program", "desc" and one entry per receiver, keyed by
	 * its full plugin_<label>_recv<n> config key.
	 */
	HashMap m_pluginMap = new HashMap();

	// The event file define all necessary informations for services like format
	// of message.
	String m_strEvtFile = "evtmsg.conf";
        
	// PC's localhost IP.
	String m_localIp;

	/**
	 * Parallel lists filled together by getNpcData(); the same index gives an agent's IP and its
	 * Integer port.
	 */
	public ArrayList m_agentIp = new ArrayList();
	public ArrayList m_agentPort = new ArrayList();
	/**
	 * Peer addresses REDUNDANCY1, REDUNDANCY2, ... read from redundant.ini, passed to the
	 * redundancy object.
	 */
	public ArrayList m_redundantList = new ArrayList();
        
	/**
	 * Key/value store persisted to encrypt.ini; every access locks on this object.
	 */
	UnicodeProperties m_encryptPrt = new UnicodeProperties();
	
	/**
	 * Configures log4j once when the class loads; a missing or broken properties file is ignored
	 * and logging keeps its defaults.
	 */
	static
	{
		try
		{	
			PropertyConfigurator.configure("jnpc_log.properties");
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Order matters: network, encrypt store and OS flags are set before start(), so run() and the
	 * services it starts see them; the tray is built before the main thread starts.
	 */
	public NpcMain()
	{
		NetworkInit();
		EncryptInit();
		try
		{
			log.debug("Localhost IP:" + m_localIp);
		}
		catch (Exception e)
		{
			log.debug("", e);
		}
		OS_STRING = System.getProperty("os.name");
		if (OS_STRING.startsWith("Windows"))
			WIN_PLATFORM = true;
		
		log.debug("OS: " + OS_STRING);
		
		try
		{
			log.debug("<<<<<<<<<<<<<<<<<<<<<<<  JNPC RootAgent start  >>>>>>>>>>>>>>>>>>>>>>");
			
		}
		catch (Exception e)
		{
		}
		startSystemTray();
		// NPC main thread.
		start();
	}
	/**
	 * Falls back to the loopback address when the host address cannot be found, so m_localIp is
	 * never left null.
	 */
	private synchronized void NetworkInit()
	{
		try
		{
			m_localIp = InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e)
		{
			// no network system running, use localhost 127.0.0.1
			m_localIp = "127.0.0.1";
		}
		// if OS kernel does not support IPv6 then it will be throw an
		// UnknownHostException
		try
		{
			InetAddress.getByName("F800::1");
		}
		catch (Exception e)
		{
                    IPv6_ENABLE = false;
            }
            log.debug("IPv6_ENABLE is " + IPv6_ENABLE);
        }
        /**
         * A missing encrypt.ini leaves the store empty; it is created by the first setEncrypt() or
         * removeEncrypt().
         */
        private void EncryptInit()
	{
		log.debug("EncryptInit() is loading " + ENCRYPT_FILENAME);
		try
		{
			FileInputStream in;
			in = new FileInputStream(ENCRYPT_FILENAME);
			m_encryptPrt.load(in);
			in.close();
		}
		catch (FileNotFoundException e)
		{
			log.debug("encrypt.ini not found, use empty setting");
		}
		catch (IOException e)
		{
			log.debug("", e);
		}
	}
        /**
         * Packs capability flags into bits, e.g. IPv6 on and new settings off gives 1, both on
         * gives 3.
         */
        public static int makeServerMode()
	{
		int mode = 0;
		mode |= (IPv6_ENABLE == true) ? 1
				: 0;
		mode |= (NEW_SEETING_SUPPORT == true) ? 2
				: 0;

		return mode;
	}
	/**
	 * Returns the previous value, "" when there was none, or null when the file could not be
	 * opened or closed; the new value stays in memory even when the save fails.
	 */
	public String setEncrypt(String key, String value)
	{
		String old;
		synchronized (m_encryptPrt)
		{
			old = (String) m_encryptPrt.setProperty(key, value);
                    try
                    {
                            FileOutputStream out = new FileOutputStream(ENCRYPT_FILENAME);
                            try
                            {
                                    m_encryptPrt.store(out, "Encrypt values");
                            }
                            catch (IOException e)
                            {
                                    log.debug("setEncrypt() Save Encrypt value failed,",e);
                            }		
                            out.close();
                    }
                    catch (Exception e)
                    {
                                log.debug("", e);
                                return null;
                    }
		}
		return old == null ? "" : old;
	}
	/**
	 * Rewrites encrypt.ini after removing the key and returns the removed value or ""; a failed
	 * save is only logged.
	 */
	public String removeEncrypt(String key)
	{
		String old;
		synchronized (m_encryptPrt)
		{
			old = (String) m_encryptPrt.remove(key);
			try
			{
				FileOutputStream out = new FileOutputStream(ENCRYPT_FILENAME);
				try
				{
					m_encryptPrt.store(out, "Encrypt values");
				}
				catch (IOException e)
				{
					 log.debug("removeEncrypt() Save Encrypt value failed,",e);
				}
					out.close();
			}
			catch (Exception e)
			{
				log.debug("", e);
			}
		}
		return old == null ? "" : old;
	}
	/**
	 * Reads under the same lock as the writers, so a value is never seen half way through a
	 * setEncrypt() or removeEncrypt().
	 */
	public String getEncrypt(String key)
	{
		String value;
		synchronized (m_encryptPrt)
		{
			value = m_encryptPrt.getProperty(key);
		}
		return value;
	}
	/**
	 * Writes bytes offset to length-1 as upper-case hex, with a space before each byte whose index
	 * is a multiple of 16 and a line break before each multiple of 32.
	 */
	public static void printHexBytes(byte[] b, int offset, int length,
                            String description)
	{
		StringBuffer sb = new StringBuffer();
		// The start index reduces to length-1; the loop walks backwards so the later reverse()
		// puts bytes back in ascending order.
		for (int index = b.length - 1 - (b.length - length); index >= offset; index--)
		{
			sb.append(Integer.toHexString(b[index] & 0x0f));
			sb.append(Integer.toHexString((b[index] & 0xf0) >> 4));
			if (index % 16 == 0)
				sb.append(' ');

			if (index % 32 == 0)
				sb.append("\n\r");
		}
		// Nibbles were appended low first, so reversing turns byte 0x3a from "a3" into "3a" while
		// also restoring the byte order.
		sb.reverse();
		log.debug(description + " " + sb.toString().toUpperCase());
	}
	/**
	 * Accepts host names, IPv6 literals and four-part dotted addresses that resolve, rejecting
	 * plain numbers, empty strings and scoped addresses.
	 */
	public static boolean isIpFormat(String ip)
	{
		InetAddress addr = null;

		// try to exclude it if the number fomat is existed
		try
		{
			// A string that parses as a decimal int, e.g. "12345", is rejected before any lookup
			// is tried.
			Integer.valueOf(ip);
			return false;
		}
		catch (Exception e)
		{
		}
		try
		{
			// Resolution happens before the empty check, so a name that fails to resolve returns
			// false through the catch below.
			addr = InetAddress.getByName(ip);
			// getByName will return the localhost if ip == NULL or "", this test
			// to try to catch it
			if (ip == null || ip.length() == 0)
				return false;
			// an address with a scope id is not accepted
			if (ip.indexOf('%') != -1)
				return false;
			// no '.' means a host name or an IPv6 address
			if (ip.indexOf('.') == -1)
				return true;
			// we use split() to make sure xxx.xxx.xxx.xxx
			String[] fields = ip.split("[.]");
			if (fields.length == 4)
				return true;
			else
				return false;
		}
		catch (Exception e)
		{
		}
		return false;
	}
	public String getLocalIP()
	{
		return m_localIp;
	}
	/**
	 * Only changes the in-memory config; callers call saveCfg2BinFile() to persist it.
	 */
	public void setCfgVariable(String key, String value)
	{
		m_cfgHandler.setProperty(key, value);
		log.debug("Add/Set variable: " + key + ", value: "
				+ value);
	}
	public void removeCfgVariable(String key)
	{
		m_cfgHandler.remove(key);
	}
	// return: 0 if entry is added
	// 50000 if name is duplicate
	public int addPlugin(String label, String desc, String program)
	{
		// Duplicate labels are refused with 50000 and nothing is stored; otherwise three config
		// keys are set and the config is saved once.
		if (m_pluginMap.get(label) != null)
			return 50000;

		addPluginInfo2Map(label, desc, program);

		String key = "plugin_" + label + "_desc";
		setCfgVariable(key, desc);
		log.debug("Create plugin variable: " + key + ", value: "
				+ desc);

		key = "plugin_" + label + "_label";
		setCfgVariable(key, label);
		log.debug("Create plugin variable: " + key + ", value: "
				+ label);

		key = "plugin_" + label + "_program";
		setCfgVariable(key, program);
		log.debug("Create plugin variable: " + key + ", value: "
				+ program);

		saveCfg2BinFile();
		return 0;
	}
	public void addPluginRecv(String label, String recvData)
	{
		// Unknown labels are ignored without any change or save.
		HashMap map = (HashMap) m_pluginMap.get(label);
		if (map != null)
		{
			String key;
			Random rand = new Random();

			// find random string as variable name
			do
			{
				// Random ints can be negative, giving keys like plugin_x_recv-42; the loop repeats
				// until the key is unused in the config.
				int rndInt = rand.nextInt();
				key = "plugin_" + label + "_recv" + rndInt;
			} while (cfgHandler().getProperty(key) != null);

			setCfgVariable(key, recvData);
			log.debug("Create plugin variable: " + key + ", value: "
					+ recvData);

			map.put(key, recvData);
			saveCfg2BinFile();
		}
	}

	/**
	 * Appends to the three caller lists in parallel, one entry per plugin, in the map's
	 * unspecified iteration order.
	 */
	public void getPluginInformation(ArrayList labelList, ArrayList descList,
			ArrayList programList)
	{
		Iterator e = m_pluginMap.keySet().iterator();
		while (e.hasNext())
		{
			String label = (String) e.next();
			HashMap map = (HashMap) m_pluginMap.get(label);

			labelList.add(label);
			descList.add(map.get("desc"));
			programList.add(map.get("program"));
		}
	}
	/**
	 * Returns null for an unknown label, otherwise every receiver value, skipping the program and
	 * desc entries.
	 */
	public ArrayList getPluginReceivers(String label)
	{
		HashMap map = (HashMap) m_pluginMap.get(label);
		if (map == null)
			return null;

		ArrayList recvs = new ArrayList();

		Iterator it = map.keySet().iterator();
		while (it.hasNext())
		{
			String key = (String) it.next();
			String value = (String) map.get(key);

			if (key.equals("program") || key.equals("desc"))
				continue;
			recvs.add(value);
		}

		return recvs;
	}
	/**
	 * Removes only the first receiver matching recvData, both from the plugin map and from the
	 * config.
	 */
	public void removePluginRecv(String label, String recvData)
	{
		HashMap map = (HashMap) m_pluginMap.get(label);
		if (map != null)
		{
			Iterator it = map.keySet().iterator();
			while (it.hasNext())
			{
				String key = (String) it.next();
				String value = (String) map.get(key);
				// The break right after map.remove() keeps the iterator from being used on the
				// changed map.
				if (value.equals(recvData))
				{
					map.remove(key);
					break;
				}
			}
		}
		// Runs even when the label is not in the map, so a receiver left only in the config is
		// still removed; the config is saved only if one was found.
		Enumeration e = m_cfgHandler.keys();
		while (e.hasMoreElements())
		{
			String cmpKey = (String) e.nextElement();
			if (cmpKey.startsWith("plugin_" + label + "_recv"))
			{
				if (m_cfgHandler.getProperty(cmpKey).equals(recvData))
				{
					m_cfgHandler.remove(cmpKey);
					log.debug("Delete plugin variable: " + cmpKey
							+ ", value: " + recvData);
					saveCfg2BinFile();
					return;
				}
			}
		}
	}
	/**
	 * Drops the plugin from the map and deletes its desc, label, program and all receiver keys,
	 * then saves once.
	 */
	public void removePlugin(String label)
	{
		m_pluginMap.remove(label);

		String key = "plugin_" + label + "_desc";
		removeCfgVariable(key);
		log.debug("Delete plugin variable: " + key);

		key = "plugin_" + label + "_label";
		removeCfgVariable(key);
		log.debug("Delete plugin variable: " + key);

		key = "plugin_" + label + "_program";
		cfgHandler().getProperty(key);
		removeCfgVariable(key);
		log.debug("Delete plugin variable: " + key);

		Enumeration e = m_cfgHandler.keys();
		while (e.hasMoreElements())
		{
			String cmpKey = (String) e.nextElement();
			if (cmpKey.startsWith("plugin_" + label + "_recv"))
			{
				log.debug("Delete plugin variable: " + cmpKey
						+ ", value: " + m_cfgHandler.get(cmpKey));
				m_cfgHandler.remove(cmpKey);
			}
		}
		saveCfg2BinFile();
	}
	/**
	 * Synchronized so concurrent changes do not write the config file at the same time.
	 */
	public synchronized void saveCfg2BinFile()
	{
		log.debug("saveCfg2BinFile");
		m_cfgHandler.write2BinFile("./config");
	}
	/**
	 * Checks bytes of the default encoding, so non-ASCII text fails; an empty string returns true.
	 */
	public static boolean isNumberic(String str)
	{

		byte[] chars = str.getBytes();

		for (int i = 0; i < chars.length; i++)
		{
			if (chars[i] < '0' || chars[i] > '9')
				return false;
		}
		return true;
	}
	/**
	 * Builds "year/MM/DD AM|PM hh:mm:ss"; Calendar.HOUR runs 0 to 11, so noon prints as PM 00.
	 */
	public static String generateDateTimeString()
	{
		Calendar calendar = new GregorianCalendar();
		String month, date, hour, min, sec;
		String am_pm;

		month = new PrintfFormat("%02d").sprintf(calendar.get(Calendar.MONTH) + 1);
		date = new PrintfFormat("%02d").sprintf(calendar.get(Calendar.DATE));
		hour = new PrintfFormat("%02d").sprintf(calendar.get(Calendar.HOUR));
		am_pm = (calendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM");
		min = new PrintfFormat("%02d").sprintf(calendar.get(Calendar.MINUTE));
		sec = new PrintfFormat("%02d").sprintf(calendar.get(Calendar.SECOND));

		String str = calendar.get(Calendar.YEAR) + "/"
				+ month + "/" + date;

		str += " " + am_pm + " " + hour + ":" + min + ":" + sec;
		return str;
	}
	/**
	 * Always logs the bare text at debug level; the time-stamped copy goes to the file log and/or
	 * console only when one of them is active.
	 */
	public static void writeLog(String str)
	{
		log.debug(str);
		if (m_log == null && m_bConsoleLog == false)
			return;

		String strLog = generateDateTimeString();
		strLog = strLog + " " + str;

		if (m_log != null)
		{
			m_log.write2Log(strLog);
		}
		if (m_bConsoleLog)
		{
			log.debug(strLog);
		}
	}
	/**
	 * A null message is passed on and appears as "null" after the time stamp.
	 */
	public static void writeLog(java.lang.Exception e)
	{
		// print the stack trace into a buffer; only the message is logged
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream s = new PrintStream(out);
		e.printStackTrace(s);
		writeLog(e.getMessage());
		s.close();
	}
	/**
	 * For each configured agent IP, reports whether a connected device with the same standardized
	 * address exists; with no devices it prints one line only.
	 */
	public void writeCtlrStatus()
	{
		try
		{
			ArrayList ctlrs = getControllers();
			boolean	is_alive = false;
			if (ctlrs.size() == 0)
			{
				// no controller is alive, just print once and return
				writeLog("No controller is alive.....");
				return;
			}
			for (int i = 0; i < m_agentIp.size(); i++)
			{
				String ip = (String)m_agentIp.get(i);
				for (int j=0; j<ctlrs.size(); j++)
				{
					Device device = (Device)ctlrs.get(j);
					// The device IP is standardized (upper case, no scope) before the exact string
					// compare with the configured value.
					if (covert2StanrdIp(device.getAgent().ip).equals(ip))
					{
						writeLog("Controller IP " + ip + " is still alive.....");
						is_alive = true;
						break;
					}	
				}
				if (is_alive == false)
					writeLog("Controller IP " + ip + " is inactive.....");
				is_alive = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	/**
	 * The constructor starts the main thread, so main returns at once while that thread keeps the
	 * program running.
	 */
	public static void main(String[] agrs)
	{
		new NpcMain();
	}

	public static ConfigHandler cfgHandler()
	{
		return m_cfgHandler;
	}
	public Redundancy_2 redundancyObj()
	{
		return m_redundant;
	}
	/**
	 * Closes all controller connections through JaldeRo without stopping the services.
	 */
	public void killAllControllers()
	{
		m_jaldeRo.close();
	}
	/**
	 * Collects the devices of live DeviceHandler threads, skipping handlers whose device is not
	 * yet set.
	 */
	public ArrayList getControllers()
	{
		ArrayList result = new ArrayList();

		// The array is sized from a snapshot; threads started after it are not enumerated, and
		// unused slots stay null and fail the instanceof test.
		Thread[] deviceThrdArray = new Thread[m_jaldeRo.deviceThreads.activeCount()];
		m_jaldeRo.deviceThreads.enumerate(deviceThrdArray);
		if (deviceThrdArray == null)
			return result;
		for (int n = 0; n < deviceThrdArray.length; n++)
		{
			if (deviceThrdArray[n] instanceof DeviceHandler)
				if (((DeviceHandler)deviceThrdArray[n]).device != null)
					result.add(((DeviceHandler)deviceThrdArray[n]).device);
		}
		return result;
	}
	public boolean getRestartNpcMode()
	{
		return m_bRedundantMode;
	}
	public ConfigUpdate getDynCfgObj()
	{
		return m_dynCfg;
	}

	/**
	 * Returns the resolved address in a fixed form for comparisons, or "" for null, empty or
	 * unresolvable input.
	 */
	public static String covert2StanrdIp(String ip)
	{
		if (ip == null || ip.length() == 0)
			return "";
		try
		{
			// Drops the scope id and upper-cases, e.g. "fe80::1%eth0" becomes
			// "FE80:0:0:0:0:0:0:1"; IPv4 text stays as it is.
			return (InetAddress.getByName(ip).getHostAddress().split("%")[0].toUpperCase());
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Replaces any existing entry for the label, so receivers stored under it are lost.
	 */
	public void addPluginInfo2Map(String label, String desc, String program)
	{
		HashMap map = new HashMap();
		map.put("program", program);
		map.put("desc", desc);

		m_pluginMap.put(label, map);
	}
	/**
	 * Rebuilds the plugin map from the config in two passes: first plugins from *_label keys, then
	 * receivers for each loaded label.
	 */
	void queryPluginAndReceivers()
	{
		Enumeration e = m_cfgHandler.keys();
		while (e.hasMoreElements())
		{
			String cmpKey = (String) e.nextElement();
			if (!cmpKey.startsWith("plugin_"))
				continue;
			// The label comes from the value of the _label key, not from the key itself.
			if (cmpKey.endsWith("_label"))
			{
				String label = m_cfgHandler.getProperty(cmpKey);
				String desc = m_cfgHandler.getProperty("plugin_" + label
                                    + "_desc");
				String program = m_cfgHandler.getProperty("plugin_"
						+ label + "_program");
				// A plugin without a label or program is not loaded, though its keys stay in the
				// config.
				if (label.length() == 0 || program.length() == 0)
					continue;

				addPluginInfo2Map(label, desc, program);
				log.debug("Plugin label " + label + ",description "
						+ desc + ", using application " + program
						+ " is loaded...");
			}
		}
		// The second pass needs the whole map, so receivers are attached only after every label is
		// known; empty receiver values are skipped.
		Iterator it = m_pluginMap.keySet().iterator();
		while (it.hasNext())
		{
			String cmpKey = (String) it.next();
			HashMap map = (HashMap) m_pluginMap.get(cmpKey);

			e = m_cfgHandler.keys();
			while (e.hasMoreElements())
			{

				String key = (String) e.nextElement();

				if (!key.startsWith("plugin_" + cmpKey + "_recv"))
					continue;

				String receiver = (String) m_cfgHandler.getProperty(key);
				if (receiver.length() == 0)
					continue;
				map.put(key, m_cfgHandler.getProperty(key));
			}
		}
	}
	/**
	 * Builds the service at this index by reflection and initializes it on its own thread; it
	 * enters m_serviceMap only when initialize() returns true.
	 */
	void runService(int index)
	{
            try
            {
                    // Any loading or construction failure is caught below and logged, leaving the
                    // service unregistered.
                    final Class obj = Class.forName(SERVICE_CLASS[index]);
                    final Class[] argType =
                    { classForName("com.quadefen.Jnpc.NpcMain"),
                            classForName("java.lang.Integer"),
                            classForName("java.lang.String") };
                    final Constructor aConstructor;

                    aConstructor = obj
                                    .getConstructor(argType);

                    // The Integer is the service's enable slot, index plus 2, e.g. SNMP gets 2,
                    // EMAIL 3 and AUTODISCOVERY 10; slot 1 is the file log.
                    final Object[] initArg =
                    { this, new Integer(index+2), SERVICE_NAME[index] };
                    ServiceBase tmp = null;
                    tmp = (ServiceBase) aConstructor.newInstance(initArg);
                    final ServiceBase service = tmp;
                    final ArrayList args = new ArrayList();

                    args.add(SERVICE_NAME[index]);
                    args.add(service);
                    // Initialization may block, so it runs apart from the caller; services can
                    // therefore appear in the map in any order.
                    new TempThread(args)
                    {
                        public void run()
                        {
                    final String serviceName = (String) getArgument(0);
                    // new created service instance, which in fact is a
                    // ServiceBase object
                    final ServiceBase serviceObj = (ServiceBase) getArgument(1);
                    log.debug("Service " + serviceName
                                    + " initializing....");
                    // A failed service is only logged and never put in the map, so update() skips
                    // it.
                    if (!serviceObj.initialize())
                    {
                            writeLog("Service "
                                            + serviceName
                                            + " initial failed, service is terminated");
                    }
                    else
                    {
                            synchronized (m_serviceMap)
                            {
                                    m_serviceMap.put(serviceName, serviceObj);
                            }
                    }
                        }
                    }.start();
            }
            catch (java.lang.ClassNotFoundException E)
            {
                    writeLog("Loading service "
                                    + SERVICE_NAME[index]
                                    + " class "
                                    + SERVICE_CLASS[index] + " failed, server shutdown");
            }
            catch (NoSuchMethodException e1)
            {
                    writeLog("Service class loading: A matching method is not found.");
            }
            catch (SecurityException ex1)
            {
                    writeLog("Service class loading: Access to the information is denied.");
            }
            catch (Exception ex2)
            {
                log.debug("",ex2);
            }
    }
    /**
     * Order matters: ConfigUpdate starts first, plugins are loaded before services, then agent
     * jobs are added and refreshed; false is returned only when ConfigUpdate fails.
     */
    private boolean initialize()
    {
	    m_dynCfg = new ConfigUpdate(this);
	    if (!m_dynCfg.initialize())
		    return false;

	    m_dynCfg.start();

	    // Makes sure ./plugin exists, since pluginEventNotify() only runs programs inside it.
	    File pluginFolder = new File("." + File.separator + "plugin");
	    if (!pluginFolder.exists())
		    pluginFolder.mkdir();

	    // fill hash map after load configuration
	    queryPluginAndReceivers();

	    // create log to dump service running log
	    if (m_cfgHandler.IsEnabled(1))
		    createJnpcLog();

	    // if redundant system (smarter backup NPC) is set, we will use
	    // m_bRedundantBackupUnit to let smarter decide to scheduler which
	    // function should be run or not
	    if (m_bRedundantBackupUnit == false)
	    {
		    // An active unit records module status 0 and saves it, then runs services by their
		    // config switches.
		    if (m_bRedundantEnable)
		    {
			    // set current redundant unit modlue status in Active module
			    m_redCurStatus = 0;
			    saveKeyValueAndSaveCfg2BinFile(
					    "REDUNDANCY_MOD_CURRENT_STATUS",
					    "0");
		    }

		    // if module should run then run it if it is not disabled
		    // NpcMain.SERVICE_NAME is a static variables to define what names
		    // the services are used
		    for (int i = 0; i < SERVICE_NAME.length; i++)
		    {
			    if (m_cfgHandler.IsEnabled(SERVICE_NAME[i]))
				    runService(i);
		    }
	    }
	    else
	    {
		    // scheduling what modlues are working
		    for (int i = 0; i < SERVICE_NAME.length; i++)
		    {
			    // Bit i+2 of m_redCurStatus chooses SERVICE_NAME[i], matching the enable slot
			    // passed in runService().
			    int flag = 1 << (i + 2);

			    // if modName(bit presentation) is running NPC then run the
			    // module for Active NPC
			    if ((m_redCurStatus & flag) == flag)
				    runService(i);
		    }
		    // Restore flag
		    m_bRedundantBackupUnit = false;
	    }

	    // Refills the parallel IP and port lists from the config before one connect job is added
	    // per agent.
	    m_cfgHandler.getNpcData(m_agentIp, m_agentPort);
            
	    for (int i = 0; i < m_agentIp.size(); i++)
	    {
		log.debug("initialize addJob");
		m_jaldeRo.addJob((String) m_agentIp.get(i),
				((Integer) m_agentPort.get(i)).intValue());
	    }
            
	    m_jaldeRo.initLogList(m_agentIp);

	    // refreshAll() runs on its own thread, so initialize() returns without waiting on the
	    // controllers.
	    new Thread("JaldeRo refreshAll thrd")
	    {
		public void run()
		{
			m_jaldeRo.refreshAll();
		}
	    }.start();
	    return true;
    }
    /**
     * Removes and returns the map entry, or null when none is registered under the name.
     */
    public static Object removeService(String serviceName)
    {
	    return (Object) m_serviceMap.remove(serviceName);
    }
    /**
     * Read by the polling loop in run(); the new command takes effect within about 100 ms of the
     * next pass.
     */
    public synchronized void setNpcStatusCmd(int status)
    {
	    m_nNpcStatusCmd = status;
    }
    /**
     * Copies the values first, so a cleanup() that changes the map does not disturb the loop; the
     * map is cleared afterwards.
     */
    private void stopAllService()
    {
	    if (m_serviceMap.values().size() == 0)
		    return;

	    ArrayList serviceList = new ArrayList(m_serviceMap.values());
	    for (int i = 0; i < serviceList.size(); i++)
	    {
		    ServiceBase service = (ServiceBase) serviceList.get(i);
		    service.cleanup();
	    }
	    m_serviceMap.clear();
    }
    /**
     * Stops either the whole server or, when the config handler is already null, just the services
     * still present.
     */
    public void stopRootAgentService()
    {

	    if (m_cfgHandler != null) // NPC is running....
		    stopNPC();
	    else
	    // There are some services libing ex. Fax....So let's just stop
	    // them
		    stopAllService();

	    // to stop sleeping & waiting portion of NpcMain
	    try
	    {
		    // Wakes the main thread from sleep; run() catches the InterruptedException and keeps
		    // polling.
		    interrupt();
	    }
	    catch (Exception e)
	    {
	    }
    }
    /**
     * After this the config handler is null, which run() reads as "stopped" and which lets
     * DO_START_STATUS restart the server.
     */
    private void stopNPC()
    {
	    stopAllService();
	    if(m_dynCfg != null)
	    {
		m_dynCfg.cleanup();
		m_dynCfg = null;
	    }
	    m_jaldeRo.close();
	    m_cfgHandler = null;
    }
    private void startNPC()
    {
	    log.debug("Jnpc Server version " + JNPC_VERSION);

	    // remove the file .2 if it exists
	    File file = new File("./" + ".2");
	    // Deletes the file named ".2" in the working directory, if present, before the config is
	    // read.
	    if (file.exists())
		    file.delete();

	    // read configuration
	    m_cfgHandler = new ConfigHandler(this);
	    // A failed load is only logged; startup continues with whatever the handler holds.
	    if (m_cfgHandler.LoadConfig() == false)
		    writeLog("Load RootAgent config failed!");
	    else
		    log.debug("Load RootAgent config successul!");

	    // Smart find out Fax device if not setted in config.bin
	    checkAndFixFaxDevice();

	    // Without redundancy m_redCurStatus keeps its current value; with it, an empty stored
	    // status means 0 and an unparsable one leaves the old value.
	    if (m_bRedundantEnable)
	    {
		    // If current module status is null string, this means that
		    // NPC configuration is old config version and current satus is
		    // using default
		    String strCurStatus = cfgHandler().getProperty(
				    "REDUNDANCY_MOD_CURRENT_STATUS");
		    if (strCurStatus.length() == 0)
			    m_redCurStatus = 0;
		    else
		    {
			    try
			    {
				    m_redCurStatus = Integer.parseInt(strCurStatus);
				    log.debug("Current modlue status: "
						    + m_redCurStatus);
			    }
			    catch (Exception e)
			    {
				    e.printStackTrace();
			    }
		    }
	    }
            // Any initialize() failure ends the process with exit code -1.
            try
            {
                if (initialize())
                        return;

                writeLog("RootAgent initialize failed, program terminate");
                System.exit(-1);
            }
            catch (final Exception e2)
            {
                e2.printStackTrace();
            }
        }
    /**
     * Handles AGENT_ADDR<n> changes: removes the job for the old IP, then adds and refreshes one
     * for the new IP; returns -1 for a bad agent number, otherwise 0.
     */
    private int agentUpdateProc(String key, String value, String oldValue)
    {
	    int agent_number = -1;
	    try
	    {
		    // "AGENT_ADDR3" gives 3; "AGENT_ADDR-1" parses to -1 and is refused, and "AGENT_ADDRx"
		    // throws and is refused.
		    agent_number = Integer.parseInt(key.substring("AGENT_ADDR".length()));
		    if (agent_number < 0)
		    {
			    writeLog("Agent number error, configuration update abort");
			    return -1;
		    }
	    }
	    catch (NumberFormatException e)
	    {
		    writeLog("Agent number error, configuration update abort");
		    return -1;
	    }

	    ConnectJob job = null;
	    // No old value means a new agent; an unchanged value returns at once without touching any
	    // job.
	    if (oldValue != null)
	    {
		    if (value.compareTo(oldValue) == 0)
			    return 0;

		    // remove job according to IP address
		    // remove ConnectJob ** & log ip on JaldeRo
		    synchronized (m_jaldeRo.allJobs)
		    {
			    // Jobs are matched by exact IP text, and only the first match is removed; the lock
			    // keeps other threads from changing the list meanwhile.
			    Iterator i = m_jaldeRo.allJobs.iterator();
			    while (i.hasNext())
			    {
				    job = (ConnectJob) i.next();
				    // search by ip
				    if (job.ip.compareTo(oldValue) == 0)
				    {
					    m_jaldeRo.removeJob(job);
					    break;
				    }
			    }
		    }

		    m_cfgHandler.getNpcData(m_agentIp, m_agentPort);
	    }

	    // An empty new value means the agent was deleted, so no new job is added.
	    if (value.length() == 0)
	    {
		    return 0;
	    }

	    // get new config
	    m_cfgHandler.getNpcData(m_agentIp, m_agentPort);
	    // add ConnectJob on JaldeRo
	    job = m_jaldeRo.addJob(value, AGENT_PORT);
	    // The new job always uses AGENT_PORT; a null job gets no refresh thread.
	    if (job != null)
	    {
		    final ConnectJob jobObj = job;
		    new Thread("JaldeRo refresh " + jobObj.ip + " thrd")
		    {
			    public void run()
			    {
				    m_jaldeRo.refresh(jobObj);
			    }
		    }.start();
	    }
	    return 0;
    }
    /**
     * Returns true in every case; nothing happens when the config switch already equals the
     * requested state.
     */
    public boolean setServiceStatus(String strService, boolean online)
    {
	    if (cfgHandler().IsEnabled(strService) == online)
		    return true;
	    ServiceBase service = (ServiceBase) m_serviceMap.get(strService);

	    // Turning on a service not yet running starts it by name; an unknown name starts nothing.
	    if (online && service == null)
	    {
		    // start the service
		    for (int i = 0; i < SERVICE_NAME.length; i++)
		    {
			    if (SERVICE_NAME[i].compareTo(strService) == 0)
			    {
				    runService(i);
				    return true;
			    }
		    }
		    return true;
	    }
	    else
		    if (!online && service != null)
		    {
			    service.cleanup();
		    }
	    return true;
    }
    /**
     * Sets one config variable and writes the config file at once.
     */
    public void saveKeyValueAndSaveCfg2BinFile(String strCfgKey, String strCfgValue)
    {
	    setCfgVariable(strCfgKey, strCfgValue);
	    saveCfg2BinFile();
    }
    /**
     * Asks the owning service to validate a change, using the key text before the first "_" as its
     * name; keys must contain "_", or substring() throws.
     */
    public int ConfigCheck(String key, String value, String oldValue)
    {
	    int result = 0;
	    // E.g. "EMAIL_SERVER" gives "EMAIL"; LOG keys and services not running return 0.
	    String strService = key.substring(0, key.indexOf("_"));
	    if (strService.compareTo("LOG") != 0)
	    {
		    ServiceBase service = (ServiceBase) m_serviceMap.get(strService);

		    if (service != null)
			    result = service.configCheck(key, value, oldValue);
	    }
	    return result;
    }
    /**
     * Routes a changed config value: passwords to ConfigUpdate, AGENT_ADDR keys to
     * agentUpdateProc(), service keys to their service, LOG keys to the file log.
     */
    public int ConfigUpdate(String key, String value, String oldValue)
    {
	    int result = 0;
	    String strService = key.substring(0, key.indexOf("_"));

	    // when update password, notify user service to update user list
	    if (key.compareTo("AGENT_ADMIN_PASSWORD") == 0)
		    m_dynCfg.setAdminPassword(value);
	    else
		    if (key.compareTo("AGENT_GUEST_PASSWORD") == 0)
			    m_dynCfg.setGuestPassword(value);

	    // Agent address changes return here, so no service ever gets them.
	    if (key.startsWith("AGENT_ADDR"))
	    {
		    return agentUpdateProc(key, value, oldValue);
	    }
	    // Some of configuration are not service-specific then it should be
	    // passed to corresponding module by itself
	    // so the if-else will enclose all services to avoid they get these
	    // configuration
	    if (strService.compareTo("LOG") != 0)
	    {
		    ServiceBase service = (ServiceBase) m_serviceMap.get(strService);

		    // the service enable switch is not passed to the service,
		    // other variables are notified to it
		    if (key.compareTo(strService + "_ENABLED") != 0
				    && service != null)
			    result = service.updateNotify(key,
					    value, oldValue);
	    }
	    else
		    if (key.compareTo("LOG_ENABLED") != 0)
		    {
			    // when changes 'log duration', we have to cleanup the log
			    // ware now we get this MSG and prepare for recycle log file
			    if (key.compareTo("LOG_SEND_PERIOD") == 0)
			    {
				    // Changing LOG_SEND_PERIOD closes the running log, if any, and creates a new
				    // one with the new period.
				    if (m_cfgHandler.IsEnabled(1))
				    {
					    destroyJnpcLog();
				    }
				    // after clean up log data by after destroyJnpcLog() is
				    // called and then execute createJnpcLog() then this
				    // will make a recycle system
				    createJnpcLog();
			    }
			    else
			    // else it just the log setting change...
				    if (m_log != null)
				    {
					    m_log.variableUpdateProc(key, value);
				    }
		    }
	    return result;
    }
    // Smart fix FAX_DEVICE
    public String checkAndFixFaxDevice()
    {
	    // keep old as backup if need to modifiy
	    boolean fixed = false;
	    // Normalizes FAX_DEVICE: cleared on Windows, forced to "1" or "2" elsewhere and saved if
	    // changed; the returned text is the serial device name for the OS.
	    String oldValue = cfgHandler().getProperty("FAX_DEVICE");

	    String strDevice = oldValue;
	    // On Windows any non-empty value is cleared and marked for saving.
	    if (OS_STRING.startsWith("Windows") && strDevice.length() != 0)
	    {
		    strDevice = "";
		    fixed = true;
	    }
	    // Elsewhere only "1" and "2" are kept; other numbers and non-numbers become "1".
	    if (!OS_STRING.startsWith("Windows"))
	    {
		    try
		    {
			    int COM = Integer.parseInt(strDevice);
			    if (COM != 1 && COM != 2)
			    {
				    strDevice = "1"; // setting to COM1
				    fixed = true;
			    }
		    }
		    catch (Exception e)
		    {
			    strDevice = "1"; // setting to COM1
			    fixed = true;
		    }
	    }

	    if (fixed)
	    {
		    writeLog("Smart fix Fax device from " + oldValue
				    + " to " + OS_STRING + ": " + strDevice);
		    saveKeyValueAndSaveCfg2BinFile(
				    "FAX_DEVICE",
				    strDevice);
	    }

	    if (!OS_STRING.startsWith("Windows"))
	    {
		    // The stored number becomes a zero-based port index, e.g. "2" gives 1.
		    int COM = Integer.parseInt(strDevice) - 1;
		    // With index 1, Solaris or SunOS give "ttyb", Linux gives "ttyS1" and AIX "tty1";
		    // other systems return the number unchanged.
		    if (OS_STRING.startsWith("Solaris") || OS_STRING.startsWith("SunOS"))
			    strDevice = "tty" + (char) ('a' + ((char)COM));
		    else
			    if (OS_STRING.startsWith("Linux") && !strDevice.startsWith("ttyS"))
			    {
				    strDevice = "ttyS" + COM;
			    }
			    else
				    if (OS_STRING.startsWith("AIX") && !strDevice.startsWith("tty"))
				    {
					    strDevice = "tty" + COM;
				    }
	    }
	    return strDevice;
    }
    /**
     * Slot 1 stays disabled unless the log initializes, so a failed log is not saved as enabled.
     */
    void createJnpcLog()
    {
	    // disable log to let m_cfgHandler.write2BinFile("./config") do not
	    // store the enable status
	    NpcMain.m_cfgHandler.setEnabled(1, false);

	    m_log = new JnpcLog(this, "jnpclog.txt");
	    if (m_log.initalize())
	    {
		    m_log.start();
		    // enable log to let m_cfgHandler.write2BinFile("./config")
		    // store the enable status
		    NpcMain.m_cfgHandler.setEnabled(1, true);

		    log.debug("Jnpc Log start, duration is "
				    + m_log.getSendTime() + " hour(s)");
	    }
	    else
	    {
		    log.debug("Jnpc Log start failed");
		    m_log = null;
	    }
    }
    /**
     * Needs a live log; ConfigUpdate() calls it only when slot 1 is enabled, which createJnpcLog()
     * sets only on success.
     */
    void destroyJnpcLog()
    {
	    log.debug("Jnpc Log is terminated");
	    m_log.closeJnpcLog();
	    m_log = null;

	    // disable log to let m_cfgHandler.write2BinFile("./config") do not
	    // store the enable status
	    NpcMain.m_cfgHandler.setEnabled(1, false);
    }
    /**
     * Builds the system tray around the controller manager.
     */
    void startSystemTray()
    {
	    new Tray(m_jaldeRo).init();
    }
    /**
     * Returns 0 when redundancy runs; -2 when disabled or ENABLE is invalid, 1 with no peers, -4
     * for a bad peer address, -5 when redundant.ini cannot be read, -6 when the port stays busy,
     * -1 on a redundancy error.
     */
    int detectRedundancy()
    {
	    int port = REDUNDANCY_PORT;
	    int timeoutTimes = 1;
	    int syncCfg = 300; // 300sec
	    // try to detect [redundant.ini / redundancy config rootagent] exist.
	    Properties redundantIni = new Properties();

	    try
	    {
		    String strIp = "";
		    // A missing redundant.ini throws FileNotFoundException, an IOException, so that case
		    // returns -5.
		    FileInputStream iniIn = new FileInputStream("redundant.ini");
		    try
		    {
			    redundantIni.load(iniIn);
		    }
		    finally
		    {
			    iniIn.close();
		    }

		    m_redundantList.clear();
		    try
		    {
			    // ENABLE defaults to "0", so a file without it disables redundancy.
			    m_bRedundantEnable = Integer.parseInt(redundantIni.getProperty("ENABLE", "0")) != 0;
			    if (m_bRedundantEnable == false)
			    {
				    // it will directly return in case of neither NpcMain
				    // class and redundant object in ready status
				    writeLog("Redudancy system config set disable, redundant system not launch");
				    return -2;
			    }
		    }
		    catch (NumberFormatException e)
		    {
			    // it will directly return in case of neither NpcMain class
			    // and redundant object in ready status
			    writeLog("Redudancy system config ENABLE value is invalid, redundant system not launch");
			    return -2;
		    }

		    try
		    {
			    m_bRedundantMode = Integer.parseInt(
				    redundantIni.getProperty("RESTART_MODE", "0")) != 0;
		    }
		    catch (NumberFormatException e)
		    {
			    m_bRedundantMode = false;
			    writeLog("Redudancy system invalid RESTART_MODE value, using default");
		    }

		    // check if redundant config are set
		    for (int i = 0;; i++)
		    {
			    // Peers are read as REDUNDANCY1, REDUNDANCY2, ... and the first missing number
			    // ends the list, so a gap hides later entries.
			    strIp = redundantIni.getProperty("REDUNDANCY" + (i + 1));
			    // check when (i + 1) is not exist and in case the IP
			    // format is wrong will throw UnknownHostException
			    InetAddress.getByName(strIp);
			    // getByName(null) yields the loopback address instead of throwing, so a missing
			    // entry reaches this null check.
			    if (strIp == null)
				    if (m_redundantList.size() == 0)
				    {
					    return 1;
				    }
				    else
				    {
					    // redundance IPs are exist then rest redundancy parameters will be judged
					    break;
				    }
			    m_redundantList.add(strIp);
		    }

		    // A bad number here jumps to the NumberFormatException catch; values parsed before it
		    // are kept, the rest keep their defaults.
		    port = Integer.parseInt(
				    redundantIni.getProperty("REDUNDANCY_PORT",
						    new Integer(REDUNDANCY_PORT).toString()));
		    timeoutTimes = Integer.parseInt(redundantIni.getProperty("REDUNDANCY_CONN_TIMEOUT_TIMES", "1"));

		    syncCfg = Integer.parseInt(redundantIni.getProperty("REDUNDANCY_CFG_SYNC_SEC", "300"));
	    }
	    catch (NumberFormatException e)
	    {
                this.writeLog("Redundancy: Invalid format of redandancy value, using default");
	    }
	    catch (UnknownHostException e)
	    {
		    // it will directly return in case of neither NpcMain class and
		    // redundant object in ready status
		    writeLog("Redudancy IP is invalid, redundant system not launch");
		    return -4;
	    }
	    catch (java.io.IOException e)
	    {
		    // it will directly return in case of neither NpcMain class and
		    // redundant object in ready status
		    writeLog("Redudancy: An error occurred when reading from the redundant.ini, system not start");
		    return -5;
	    }

		    // try the port if it is bind able
		    // wait 5sec up to 6 times if m_redundant service port is closing
		    boolean binded = true;
		    // Binding and closing a test socket shows the port is free; a busy port is retried
		    // every 5 seconds for up to 6 tries, about 30 seconds.
		    for (int i = 0; i < 6; i++)
		    {
			    try
			    {
				    ServerSocket test = new ServerSocket(port);
				    test.close();
				    binded = false;
				    break;
			    }
			    catch (IOException e)
			    {
				    try
				    {
					    log.debug("Wait for if a exist JNPC is closing...");
					    sleep(5000);
				    }
				    catch (Exception k)
				    {
				    }
				    continue;
			    }
		    }
		    // Still busy after all tries means another instance holds the port, so redundancy is
		    // not started.
		    if (binded)
		    {
			    log.debug("There is a exist JNPC is running! "
					    + " Redundant system not start");
			    return -6;
		    }

		    // create the redundancy object only once
		    try
		    {
			    // On later retries the existing object is kept, so new port, timeout or peer
			    // settings do not change it.
			    if (m_redundant == null)
			    {
				    log.debug("New Redundancy obj");
				    m_redundant = new Redundancy_2(port,
					    timeoutTimes,
					    REDANDANCY_PACK_SIZE, m_redundantList,
					    new JnpcRedundancy(this, syncCfg));
			    }
		    }
		    catch (RedundantException e)
		    {
			    log.error(e);
			    writeLog(e.toString());
                            return -1;
                    }
		    catch (Exception e)
		    {
		    }
                // Reached also when the redundancy object existed already or its construction
                // threw something other than RedundantException.
                writeLog("Redundant System is working.....");
                return 0;
        }
        // we use run() as the NPC main thread, all service run in sub-thread
        // and communicate with main thread inorder to sync the status.
       public void run()
       {
            	// try NPC Redundant capability, redundant.ini in the Root
		// directory.
		int result = detectRedundancy();

                // Any non-zero result starts the server at once; with 0 the loop below waits until
                // the redundancy side sets DO_START_STATUS.
                if (result != 0)
                    this.setNpcStatusCmd(DO_START_STATUS);

                // Polls every 100 ms because the command is set from another thread.
                while (m_nNpcStatusCmd != this.DO_START_STATUS)
                {
                    try
                    {
                        sleep(100L);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                
                // The first start happens here; the loop below only restarts after a stop.
                this.startNPC();
                
                // Every exception in one pass is swallowed so the loop runs for the life of the
                // process; a command stays in force until replaced.
                while (true)
                {
                    try
                    {
                            // start up NPC if it is not running
                            if (m_nNpcStatusCmd == DO_START_STATUS)
                            {
                                    // A start command only acts when the server is stopped, so
                                    // repeating it on each pass is harmless.
                                    if (m_cfgHandler == null)
                                    {
                                            // the proxy was closed with the NPC
                                            m_jaldeRo = new JaldeRo(this);
                                            this.startNPC();
                                    }
                            }
                            // stop NPC
                            else if (m_nNpcStatusCmd == DO_STOP_STATUS)
                            {
                                // There are some services alived ex. Fax....So let's just
                                // stop them
                                if (m_cfgHandler != null)
                                        stopNPC();
                                else
                                        stopAllService();
                            }
                            // nothing to do
                            else if (m_nNpcStatusCmd == DO_NOTHING_STATUS)
                            {
                            }
                            else if (m_nNpcStatusCmd == DO_RETRY_STATUS)
                            {
                                    // A retry stops everything, waits until all controller threads
                                    // end, checks redundancy again and then always starts.
                                    if (m_cfgHandler != null)
                                            stopNPC();
                                    else
                                            stopAllService();
                                    // wait until the controller threads have ended
                                    while(m_jaldeRo.deviceThreads.activeCount() != 0)
                                            sleep(300);
                                    // retry
                                    result = detectRedundancy();
                                    // even the retry is failed it will also do startNPC()
                                    this.setNpcStatusCmd(DO_START_STATUS);
                            }
                            else
                            {
                                    // receive an unknow NPC Server status
                                    log.error("NPC main thread: Unknown NPC status "
					+ m_nNpcStatusCmd + " received!");
                                    // An unknown command is logged once and replaced by
                                    // DO_NOTHING_STATUS.
                                    this.setNpcStatusCmd(DO_NOTHING_STATUS);
                            }
                            // Also the point where interrupt() from stopRootAgentService() lands.
                            sleep(100L);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    catch (Exception e)
                    {
                    }
            }

	}
	/**
	 * Starts each plugin program once for every pair of event and receiver, e.g. 2 events and 3
	 * receivers give 6 processes, each on its own thread.
	 */
	void pluginEventNotify(final Device device, final ArrayList events)
	{
		Iterator it = m_pluginMap.keySet().iterator();

		while (it.hasNext())
		{
			String label = (String) it.next();
			HashMap data = (HashMap) m_pluginMap.get(label);

			String program = (String) data.get("program");

			String exeDir = "." + File.separatorChar + "plugin"
					+ File.separatorChar;
			File workDir = new File(exeDir);

			File execFile = new File(exeDir + program);

			// Plugins whose program file is missing from ./plugin are skipped without a log line.
			if (!execFile.exists())
				continue;

			// the plugin application has to be located inside the plugin folder
			if (!isInsideFolder(workDir, execFile))
			{
				// A program name such as "../x" resolving outside ./plugin is not run.
				log.debug("Plugin " + label + " program " + program
						+ " is outside of the plugin folder, skipped");
				continue;
			}

			String ctrlName;
			String modelName;
			int uid;
			String ip;
			// A null device is the test path from dummyUpdate(): fixed dummy values and one dummy
			// event are used.
			if (device != null)
			{
				ctrlName = device.getControllerName();
				modelName = device.getModelName();
				uid = device.uid;
				ip = covert2StanrdIp(device.getAgent().ip);
			}
			else
			{
				// trying to trigger an event for test
				ctrlName = "DummyCtlr";
				modelName = "Model-100";
				uid = 123;
				ip = "127.0.0.1";
			}

			if (modelName == null || modelName.length() == 0)
				modelName = "N/A";

			if (ctrlName == null || ctrlName.length() == 0)
				ctrlName = "N/A";

			// Arguments are name="value" pairs; quotedArgValue() strips quotes and control
			// characters so a value cannot end its quotes.
			String cmdLine = program;
			cmdLine += " uid=\"" + uid + "\" model=\"" + quotedArgValue(modelName) + "\"";
			cmdLine += " ip=\"" + quotedArgValue(ip) + "\"";
			cmdLine += " ctrlName=\"" + quotedArgValue(ctrlName) + "\"";

			final ArrayList eventsPtr;
			// For the test path the placeholder object only makes the loop run once; it is never
			// cast to Event.
			if (device != null)
			{
				eventsPtr = events;
			}
			else
			{
				eventsPtr = new ArrayList();
				eventsPtr.add(new Object()); // trying to at-lease trigger once
			}

			// Each event gets its severity and text appended to a fresh copy of the device part of
			// the command.
			for (int i = 0; i < eventsPtr.size(); i++)
			{
				int severity;
				String evtString;

				String cmd = cmdLine;
				if (device != null)
				{
					Event evt = (Event) eventsPtr.get(i);
					severity = evt.evtTime.severity;
					evtString = evt.evtString;
				}
				else
				{
					// trying to trigger an event for test
					severity = 1;
					evtString = "Dummy Event String";
				}

				cmd += " severity=\"" + severity + "\"";
				cmd += " evtStr=\"" + quotedArgValue(evtString) + "\"";

				// The program and desc entries are skipped; every other entry is a receiver and
				// gets its own process.
				Iterator its = data.keySet().iterator();
				while (its.hasNext())
				{
					String key = (String) its.next();
					String value = (String) data.get(key);
					if (key.equals("program") || key.equals("desc"))
						continue;

					// Values are handed to the thread through TempThread arguments rather than
					// captured loop variables.
					String dataLine = cmd + " recv=\"" + quotedArgValue(value) + "\"";
					// run the plugin application in its own thread
					ArrayList args = new ArrayList();
					args.add(workDir);
					args.add(program);
					args.add(dataLine);

					// Each process runs and is waited for on its own thread, so a slow plugin does
					// not hold up event delivery.
					new TempThread(args)
					{
						public void run()
						{
							File dir = (File) getArgument(0);
							String program = (String) getArgument(1);
							String commandLine = (String) getArgument(2);
							try
							{
								String cmdline;
								if (WIN_PLATFORM)
								{
									// A program name shorter than four characters makes
									// substring() throw, which the catch below prints.
									String ext = program.substring(program.length() - 4);
									if (ext.compareToIgnoreCase(".bat") == 0)
									{
										cmdline = "cmd /c " + commandLine;
									}
									else
									{
										cmdline = "." + File.separatorChar + "plugin"
												+ File.separatorChar + commandLine;
									}
								}
								else
								{
									// On other systems the command starts with "./" and runs from
									// ./plugin, since dir is the working directory.
									cmdline = "." + File.separatorChar
											+ commandLine;
								}
								log.debug("\nExecute " + cmdline);
								Process p;
								if (WIN_PLATFORM)
									p = Runtime.getRuntime().exec(cmdline, null, dir);
								else
								{
									// exec(String) splits at every blank and keeps the quotes:
									// split at blanks outside quotes and drop them, as a shell does
									ArrayList argv = new ArrayList();
									// E.g. ./run.sh uid="5" model="A B" gives the arguments
									// ./run.sh, uid=5 and model=A B.
									Matcher words = Pattern.compile("(?:[^\\s\"]|\"[^\"]*\")+").matcher(cmdline);
									while (words.find())
										argv.add(words.group().replace("\"", ""));
									p = Runtime.getRuntime().exec((String[]) argv.toArray(new String[0]), null, dir);
								}
								// The thread waits for the process to end; failures are printed
								// and affect no other plugin.
								p.waitFor();
							}
							catch (Exception err)
							{
								err.printStackTrace();
							}
						}
					}.start();
				}
			}
		}
	}
	// a value placed between double quotes on the plugin command line must
	// not close the quotes or start a new line
	private static String quotedArgValue(String value)
	{
		// A null value becomes the text "null"; e.g. a"b followed by a newline and c becomes
		// "abc".
		String str = String.valueOf(value);
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			// Drops double quotes, characters below 0x20 and DEL, keeping everything else.
			if (c == '"' || c < 0x20 || c == 0x7f)
				continue;
			sb.append(c);
		}
		return sb.toString();
	}
	/**
	 * Compares canonical paths, so "..", "." and links are resolved before the test; an I/O error
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator keeps /x/plugin2/a from counting as inside /x/plugin.
			if (!base.endsWith(File.separator))
				base += File.separator;
			return path.startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
        /**
         * Returns true while at least one controller device thread is active.
         */
        public boolean isAllAgentDied() 
        {
            return this.m_jaldeRo.deviceThreads.activeCount() > 0;
        }
	/**
	 * Hands a device's new events to services, the device table and plugins; arg must be a List,
	 * and an empty one does nothing.
	 */
	public void update(Device device, Object arg)
	{
		if (((List) arg).size() <= 0)
			return;

		// All services share this one copy, not the caller's list.
		ArrayList events = new ArrayList((List) arg);
		// update() will walk through following services in order only one some
		// service already enabled
		if (m_cfgHandler.IsEnabled(3) && m_serviceMap.get(SERVICE_NAME[1]) != null)
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[1])).eventsNotify(device,
					events);

		// Each service is notified only when its slot (index plus 2) is enabled and it is
		// registered; the order is EMAIL, SNMP, MSN, ICQ, BROADCAST, FAX, PAGER, SMS, and
		// AUTODISCOVERY is never notified.
		if (m_cfgHandler.IsEnabled(2) && m_serviceMap.get(SERVICE_NAME[0]) != null)
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[0])).eventsNotify(device,
					events);

		if (m_cfgHandler.IsEnabled(8) && m_serviceMap.get(SERVICE_NAME[6]) != null)
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[6])).eventsNotify(device,
					events);

		if (m_cfgHandler.IsEnabled(7) && m_serviceMap.get(SERVICE_NAME[5]) != null)
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[5])).eventsNotify(device,
					events);

		if (m_cfgHandler.IsEnabled(4) && m_serviceMap.get(SERVICE_NAME[2]) != null)
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[2])).eventsNotify(device,
					events);

		if (m_cfgHandler.IsEnabled(5) && m_serviceMap.get(SERVICE_NAME[3]) != null)
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[3])).eventsNotify(device,
					events);

		// the pager too (slot 6)
		if (m_cfgHandler.IsEnabled(6) && m_serviceMap.get(SERVICE_NAME[4]) != null)
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[4])).eventsNotify(device,
					events);

		if (m_cfgHandler.IsEnabled(9) && m_serviceMap.get(SERVICE_NAME[7]) != null)
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[7])).eventsNotify(device,
					events);
		// NPC_DEVICE_TABLE is update here
		m_dynCfg.deviceEventUpdate(covert2StanrdIp(device.getAgent().ip),
				device.uid, events);

		// Plugins are notified last, after every service and the device table.
		pluginEventNotify(device, events);
	}
	/**
	 * Sends test events through enabled services in the same order as update(), then runs each
	 * plugin once with dummy device values.
	 */
	public synchronized boolean dummyUpdate()
	{
		// trying to trigger an event for test
		getControllers();

		if (m_cfgHandler.IsEnabled(3))
		{
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[1]))
					.dummyEventsNotify();
		}

		if (m_cfgHandler.IsEnabled(2))
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[0]))
					.dummyEventsNotify();

		if (m_cfgHandler.IsEnabled(8))
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[6]))
					.dummyEventsNotify();

		if (m_cfgHandler.IsEnabled(7))
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[5]))
					.dummyEventsNotify();

		if (m_cfgHandler.IsEnabled(4))
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[2]))
					.dummyEventsNotify();

		if (m_cfgHandler.IsEnabled(5))
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[3]))
					.dummyEventsNotify();

		// the pager too (slot 6)
		if (m_cfgHandler.IsEnabled(6))
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[4]))
					.dummyEventsNotify();

		if (m_cfgHandler.IsEnabled(9))
			((ServiceBase) m_serviceMap.get(SERVICE_NAME[7]))
					.dummyEventsNotify();

		// trying to trigger an event for test

		pluginEventNotify(null, null);
		return true;
	}

    /**
     * Static, so one status is shared by all code in the process.
     */
    public static void setAutoDiscoveryStatus(int status)
    {
            autoDiscoveryStatus = status;
            log.debug("Auto-Discovery is set to " + status);
    }
    public static int getAutoDiscoveryStatus()
    {
            return autoDiscoveryStatus;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
     * cause, so it can be used inside an array initializer.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (java.lang.ClassNotFoundException e)
        {
            // initCause() returns Throwable, hence the cast back to NoClassDefFoundError before
            // throwing.
            throw (NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(e);
        }
    }
}
