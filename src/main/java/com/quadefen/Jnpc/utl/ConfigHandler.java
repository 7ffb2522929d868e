package com.quadefen.Jnpc.utl;

import com.quadefen.Jnpc.NpcMain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The RootAgent settings of ./config: key=value pairs (Properties text) stored hex-encoded as
 * FileConverter reads and writes them. Beside the keys it holds the running flag of the log
 * (slot 1) and of each service (slot i+2 for NpcMain.SERVICE_NAME[i]); LoadConfig takes them
 * from the "<NAME>_ENABLED" keys and write2BinFile stores them back there.
 */
public class ConfigHandler extends Properties
{
	static Logger log = Logger.getLogger("jnpc_log");

	// fixed keys that are read without a null check; numbered keys (AGENT_ADDRn,
	// <SERVICE>_RECIPIENTn, plugin_*) stay absent until they are set
	static String[][] DEFAULTS = { { "FAX_DEVICE", "" },
			{ "REDUNDANCY_MOD_CURRENT_STATUS", "" },
			{ "AGENT_CONFIG_PORT", "58634" } };

	// running flag per slot: 1 LOG, 2.. the services
	static boolean[] m_enabled = new boolean[NpcMain.SERVICE_NAME.length + 2];

	public ConfigHandler(NpcMain main)
	{
		super();
	}

	// slot name as used in "<NAME>_ENABLED"
	static String slotName(int slot)
	{
		return slot == 1 ? "LOG" : NpcMain.SERVICE_NAME[slot - 2];
	}

	// return: false if ./config cannot be read, the defaults are used then
	public boolean LoadConfig()
	{
		for (int i = 0; i < DEFAULTS.length; i++)
			setProperty(DEFAULTS[i][0], DEFAULTS[i][1]);

		boolean loaded = false;
		FileConverter converter = new FileConverter();
		if (converter.ReadBinFile("./config"))
		{
			try
			{
				// the decoded text holds one char per byte
				load(new ByteArrayInputStream(converter.getTextString().getBytes("ISO-8859-1")));
				loaded = true;
			}
			catch (IOException e)
			{
				log.debug("", e);
			}
		}
		for (int slot = 1; slot < m_enabled.length; slot++)
			m_enabled[slot] = getProperty(slotName(slot) + "_ENABLED", "0").trim().equals("1");
		return loaded;
	}

	public synchronized void write2BinFile(String file)
	{
		for (int slot = 1; slot < m_enabled.length; slot++)
			setProperty(slotName(slot) + "_ENABLED", m_enabled[slot] ? "1" : "0");
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			store(out, "RootAgent config");
			FileConverter converter = new FileConverter();
			converter.ReadInputStream(new ByteArrayInputStream(out.toByteArray()));
			converter.Write2BinaryFile(file);
		}
		catch (IOException e)
		{
			log.debug("write2BinFile() failed", e);
		}
	}

	public boolean IsEnabled(int slot)
	{
		return m_enabled[slot];
	}

	public boolean IsEnabled(String serviceName)
	{
		for (int slot = 1; slot < m_enabled.length; slot++)
		{
			if (slotName(slot).equals(serviceName))
				return m_enabled[slot];
		}
		return false;
	}

	public static void setEnabled(int slot, boolean enable)
	{
		m_enabled[slot] = enable;
	}

	// return: 0 if the key is absent or not a number
	public int LoadIntKey(String key)
	{
		try
		{
			return Integer.parseInt(getProperty(key, "").trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public boolean LoadBooleanKey(String key)
	{
		String value = getProperty(key, "").trim();
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	// fills the controller agents of AGENT_ADDRn in the order of n, in standard IP form,
	// each on the agent port
	public synchronized void getNpcData(ArrayList ips, ArrayList ports)
	{
		ips.clear();
		ports.clear();

		TreeMap agents = new TreeMap();
		Enumeration e = keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			if (!key.startsWith("AGENT_ADDR"))
				continue;
			try
			{
				int n = Integer.parseInt(key.substring("AGENT_ADDR".length()));
				if (n >= 0)
					agents.put(new Integer(n), getProperty(key));
			}
			catch (NumberFormatException ex)
			{
			}
		}
		Iterator it = agents.values().iterator();
		while (it.hasNext())
		{
			String ip = NpcMain.covert2StanrdIp((String) it.next());
			if (ip.length() == 0 || ips.contains(ip))
				continue;
			ips.add(ip);
			ports.add(new Integer(NpcMain.AGENT_PORT));
		}
	}

	// adds the agent as the first free AGENT_ADDRn unless it is listed, and saves ./config
	public synchronized void addAgentIP(String ip)
	{
		ArrayList ips = new ArrayList();
		getNpcData(ips, new ArrayList());
		if (ips.contains(NpcMain.covert2StanrdIp(ip)))
			return;

		int n = 1;
		while (getProperty("AGENT_ADDR" + n) != null)
			n++;
		setProperty("AGENT_ADDR" + n, ip);
		log.debug("Add agent AGENT_ADDR" + n + ": " + ip);
		write2BinFile("./config");
	}
}
