package com.quadefen.Jnpc;

import jalterix.event.Event;
import jalterix.message.CreateAgentCmd;

import com.quadefen.Jnpc.utl.ConfigHandler;
import com.quadefen.Jnpc.utl.MottagareSvr;
import com.quadefen.Jnpc.utl.ServiceBase;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jaldero.CreateOutputMsg;
import jaldero.InputMessage;

import tool.Tool;

/**
 * Server of the management clients: TCP port AGENT_CONFIG_PORT (default 58634). With
 * AGENT_DISCOVERY_GROUP set it also answers the client's NPC discovery (MottagareSvr) on that
 * group, UDP port AGENT_CONFIG_PORT.
 * <p>
 * Packets are those of the proxy (jaldero InputMessage/CreateOutputMsg): 40-byte header,
 * little-endian: magic FA AE @0, header length 40 @2, request code @4, packet type @8 (0
 * request, 1 reply, 2 push), request id @12, status @16 (reply), payload length @20, payload
 * @40, then the CRC32 of all bytes before it, LSB first. Text fields are UTF-8, each ended by
 * a 0 byte. Reply status: 350 OK, 351 bad packet or argument, 348 unknown request, 345 (0x159)
 * not logged in, wrong password or guest; a refused setting answers the service's check code
 * (5001, 9001-9005).
 * <table border="1">
 * <tr><th>code</th><th>request</th><th>user</th><th>payload</th><th>reply payload</th></tr>
 * <tr><td>1</td><td>LOGIN</td><td>-</td><td>password (AGENT_ADMIN_PASSWORD or
 * AGENT_GUEST_PASSWORD)</td><td>level (1 guest, 2 admin), server mode (1 byte, NpcMain.makeServerMode),
 * server version, client version</td></tr>
 * <tr><td>2</td><td>GET_CONFIG</td><td>guest</td><td>-</td><td>key, value, ... (guest: no key
 * with PASSWORD)</td></tr>
 * <tr><td>3</td><td>GET_SERVICES</td><td>guest</td><td>-</td><td>name, description, running
 * "1"/"0", ... per service</td></tr>
 * <tr><td>4</td><td>PLUGIN_LIST</td><td>guest</td><td>-</td><td>label, description, program, ...</td></tr>
 * <tr><td>5</td><td>PLUGIN_RECEIVERS</td><td>guest</td><td>label</td><td>receiver, ...</td></tr>
 * <tr><td>6</td><td>SET_KEY</td><td>admin</td><td>key, value (empty: remove the key; the later
 * &lt;SERVICE&gt;_RECIPIENTn move down one)</td><td>-</td></tr>
 * <tr><td>7</td><td>SET_SERVICE</td><td>admin</td><td>service name, "1" start / "0" stop</td><td>-
 * (status 351: the service did not start or stop within 3 s)</td></tr>
 * <tr><td>8</td><td>TEST_EVENT</td><td>admin</td><td>-</td><td>-</td></tr>
 * <tr><td>9</td><td>PLUGIN_ADD</td><td>admin</td><td>label, description, program in ./plugin</td><td>-
 * (status 50000: label exists)</td></tr>
 * <tr><td>10</td><td>PLUGIN_REMOVE</td><td>admin</td><td>label</td><td>-</td></tr>
 * <tr><td>11</td><td>PLUGIN_ADD_RECV</td><td>admin</td><td>label, receiver</td><td>-</td></tr>
 * <tr><td>12</td><td>PLUGIN_REMOVE_RECV</td><td>admin</td><td>label, receiver</td><td>-</td></tr>
 * <tr><td>13</td><td>ENCRYPT_SET</td><td>admin</td><td>key, value</td><td>old value</td></tr>
 * <tr><td>14</td><td>ENCRYPT_GET</td><td>admin</td><td>key</td><td>value (351: none)</td></tr>
 * <tr><td>15</td><td>ENCRYPT_REMOVE</td><td>admin</td><td>key</td><td>old value</td></tr>
 * </table>
 * Pushes to every logged-in client (packet type 2, request id 0):
 * <table border="1">
 * <tr><td>101</td><td>SERVICE_STATUS</td><td>module id (1 byte), 1 online / 0 offline (1 byte), message</td></tr>
 * <tr><td>102</td><td>DEVICE_EVENT</td><td>uid (4), controller ip, then severity and text of each event</td></tr>
 * <tr><td>103</td><td>CONNECTED</td><td>uid (4), 1 connected / 2 disconnected (1 byte), controller ip</td></tr>
 * <tr><td>104</td><td>CUSTOM</td><td>type, kind (1 error report, 2 component info, 3 one component
 * type), flag (1 = IPv6 layout), 0 (1 byte each), data</td></tr>
 * </table>
 * A login asks the proxy to send the controllers' component and error data again.
 */
public class ConfigUpdate extends Thread
{
	public static final int LOGIN = 1;
	public static final int GET_CONFIG = 2;
	public static final int GET_SERVICES = 3;
	public static final int PLUGIN_LIST = 4;
	public static final int PLUGIN_RECEIVERS = 5;
	public static final int SET_KEY = 6;
	public static final int SET_SERVICE = 7;
	public static final int TEST_EVENT = 8;
	public static final int PLUGIN_ADD = 9;
	public static final int PLUGIN_REMOVE = 10;
	public static final int PLUGIN_ADD_RECV = 11;
	public static final int PLUGIN_REMOVE_RECV = 12;
	public static final int ENCRYPT_SET = 13;
	public static final int ENCRYPT_GET = 14;
	public static final int ENCRYPT_REMOVE = 15;

	public static final int PUSH_SERVICE_STATUS = 101;
	public static final int PUSH_DEVICE_EVENT = 102;
	public static final int PUSH_CONNECTED = 103;
	public static final int PUSH_CUSTOM = 104;

	public static final int ST_OK = 350;
	public static final int ST_BAD = 351;
	public static final int ST_UNKNOWN = 348;
	public static final int ST_DENIED = 0x159;

	static final int GUEST = 1;
	static final int ADMIN = 2;
	static final int MAX_PAYLOAD = 64 * 1024;

	NpcMain m_main;
	ServerSocket m_server;
	MulticastSocket m_discovery;
	String m_adminPwd = "";
	String m_guestPwd = "";
	List m_clients = Collections.synchronizedList(new ArrayList());
	CreateOutputMsg m_outMsg = new CreateOutputMsg();

	public ConfigUpdate(NpcMain main)
	{
		super("ConfigUpdate thrd");
		m_main = main;
		setDaemon(true);
	}

	// return: false if the client port cannot be opened
	public boolean initialize()
	{
		ConfigHandler cfg = NpcMain.cfgHandler();
		m_adminPwd = cfg.getProperty("AGENT_ADMIN_PASSWORD", "");
		m_guestPwd = cfg.getProperty("AGENT_GUEST_PASSWORD", "");
		int port = cfg.LoadIntKey("AGENT_CONFIG_PORT");
		try
		{
			if (port <= 0)
				throw new IOException("invalid AGENT_CONFIG_PORT");
			m_server = new ServerSocket(port);
		}
		catch (IOException e)
		{
			NpcMain.writeLog("ConfigUpdate: cannot listen on port " + port + ", " + e.getMessage());
			return false;
		}

		String group = cfg.getProperty("AGENT_DISCOVERY_GROUP", "");
		if (group.length() != 0)
		{
			try
			{
				InetAddress addr = InetAddress.getByName(group);
				m_discovery = new MulticastSocket(port);
				// the interface of the address the reply gives (MottagareSvr)
				m_discovery.setInterface(InetAddress.getLocalHost());
				m_discovery.joinGroup(addr);
				MottagareSvr svr = new MottagareSvr(m_discovery, addr, port);
				svr.setVersion(NpcMain.JNPC_VERSION);
				svr.start();
			}
			catch (IOException e)
			{
				NpcMain.writeLog("ConfigUpdate: NPC discovery on " + group + " not started, " + e.getMessage());
				if (m_discovery != null)
					m_discovery.close();
			}
		}
		log("ConfigUpdate listen on port " + port);
		return true;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				Client client = new Client(m_server.accept());
				m_clients.add(client);
				client.start();
			}
		}
		catch (IOException e)
		{
		}
	}

	public void cleanup()
	{
		try
		{
			m_server.close();
		}
		catch (IOException e)
		{
		}
		if (m_discovery != null)
			m_discovery.close();
		Object[] clients = m_clients.toArray();
		for (int i = 0; i < clients.length; i++)
			((Client) clients[i]).close();
	}

	public void setAdminPassword(String password)
	{
		m_adminPwd = password;
	}

	public void setGuestPassword(String password)
	{
		m_guestPwd = password;
	}

	public void serviceStatusChangeNotify(int modId, int status, String msg)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(modId);
		data.write(status);
		put(data, msg == null ? "" : msg);
		push(null, PUSH_SERVICE_STATUS, data.toByteArray());
	}

	public void deviceEventUpdate(String ip, int uid, ArrayList events)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		putInt(data, uid);
		put(data, ip);
		for (int i = 0; i < events.size(); i++)
		{
			Event evt = (Event) events.get(i);
			put(data, String.valueOf(evt.evtTime.severity));
			put(data, evt.evtString);
		}
		push(null, PUSH_DEVICE_EVENT, data.toByteArray());
	}

	public void connectedNotify(String ip, int uid, int state)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		putInt(data, uid);
		data.write(state);
		put(data, ip);
		push(null, PUSH_CONNECTED, data.toByteArray());
	}

	// target: one client, or null for all
	public void sendServerCustomNotifyMsg(Client target, int type, int kind,
			byte[] msg, int flag)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(type);
		data.write(kind);
		data.write(flag);
		data.write(0);
		data.writeBytes(msg);
		push(target, PUSH_CUSTOM, data.toByteArray());
	}

	void push(Client target, int code, byte[] data)
	{
		byte[] head = new byte[40];
		Tool.setValue(head, 0xaefa, 0, 2);
		Tool.setValue(head, 40, 2, 2);
		Tool.setValue(head, code, 4, 2);
		byte[] packet = packet(head, 2, 0, data);

		Object[] clients = m_clients.toArray();
		for (int i = 0; i < clients.length; i++)
		{
			Client client = (Client) clients[i];
			if ((target == null || target == client) && client.level > 0)
				client.send(packet);
		}
	}

	// the header of head with packet type, status and payload length, the payload and the CRC
	byte[] packet(byte[] head, int type, int status, byte[] data)
	{
		byte[] packet = new byte[44 + data.length];
		m_outMsg.setHeader(head, packet, status, data.length);
		packet[8] = (byte) type;
		System.arraycopy(data, 0, packet, 40, data.length);
		return CreateAgentCmd.seal(packet);
	}

	static void put(ByteArrayOutputStream data, String str)
	{
		data.writeBytes(str.getBytes(StandardCharsets.UTF_8));
		data.write(0);
	}

	static void putInt(ByteArrayOutputStream data, int value)
	{
		byte[] b = new byte[4];
		Tool.setValue(b, value, 0, 4);
		data.writeBytes(b);
	}

	static void log(String str)
	{
		NpcMain.log.debug(str);
	}

	int handle(Client client, int code, String[] f, ByteArrayOutputStream reply)
			throws InterruptedException
	{
		if (code != LOGIN && client.level == 0)
			return ST_DENIED;
		if (code > PLUGIN_RECEIVERS && client.level < ADMIN)
			return ST_DENIED;

		ConfigHandler cfg = NpcMain.cfgHandler();
		switch (code)
		{
		case LOGIN:
			client.level = f[0].equals(m_adminPwd) ? ADMIN
					: f[0].equals(m_guestPwd) ? GUEST : 0;
			if (client.level == 0)
				return ST_DENIED;
			reply.write(client.level);
			reply.write(NpcMain.makeServerMode());
			put(reply, NpcMain.JNPC_VERSION);
			put(reply, NpcMain.CLIENT_VERSION);
			m_main.m_jaldeRo.reSendAllNotify();
			return ST_OK;

		case GET_CONFIG:
			TreeMap sorted;
			synchronized (cfg)
			{
				sorted = new TreeMap(cfg);
			}
			Iterator it = sorted.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				if (client.level < ADMIN && key.indexOf("PASSWORD") >= 0)
					continue;
				put(reply, key);
				put(reply, (String) entry.getValue());
			}
			return ST_OK;

		case GET_SERVICES:
			for (int i = 0; i < NpcMain.SERVICE_NAME.length; i++)
			{
				put(reply, NpcMain.SERVICE_NAME[i]);
				put(reply, NpcMain.SERVICE_DESC[i]);
				put(reply, cfg.IsEnabled(i + 2) ? "1" : "0");
			}
			return ST_OK;

		case PLUGIN_LIST:
			ArrayList labels = new ArrayList();
			ArrayList descs = new ArrayList();
			ArrayList programs = new ArrayList();
			m_main.getPluginInformation(labels, descs, programs);
			for (int i = 0; i < labels.size(); i++)
			{
				put(reply, (String) labels.get(i));
				put(reply, (String) descs.get(i));
				put(reply, (String) programs.get(i));
			}
			return ST_OK;

		case PLUGIN_RECEIVERS:
			ArrayList recvs = m_main.getPluginReceivers(f[0]);
			if (recvs == null)
				return ST_BAD;
			for (int i = 0; i < recvs.size(); i++)
				put(reply, (String) recvs.get(i));
			return ST_OK;

		case SET_KEY:
			return setKey(f[0], f[1]);

		case SET_SERVICE:
			boolean online = f[1].equals("1");
			m_main.setServiceStatus(f[0], online);
			// the running flags are saved with the config, so wait for the service
			for (int i = 0; i < 30 && cfg.IsEnabled(f[0]) != online; i++)
				sleep(100);
			m_main.saveCfg2BinFile();
			return cfg.IsEnabled(f[0]) == online ? ST_OK : ST_BAD;

		case TEST_EVENT:
			m_main.dummyUpdate();
			return ST_OK;

		case PLUGIN_ADD:
			if (f[0].length() == 0 || f[2].length() == 0)
				return ST_BAD;
			int rc = m_main.addPlugin(f[0], f[1], f[2]);
			return rc == 0 ? ST_OK : rc;

		case PLUGIN_REMOVE:
			m_main.removePlugin(f[0]);
			return ST_OK;

		case PLUGIN_ADD_RECV:
			m_main.addPluginRecv(f[0], f[1]);
			return ST_OK;

		case PLUGIN_REMOVE_RECV:
			m_main.removePluginRecv(f[0], f[1]);
			return ST_OK;

		case ENCRYPT_SET:
			String old = m_main.setEncrypt(f[0], f[1]);
			if (old == null)
				return ST_BAD;
			put(reply, old);
			return ST_OK;

		case ENCRYPT_GET:
			String value = m_main.getEncrypt(f[0]);
			if (value == null)
				return ST_BAD;
			put(reply, value);
			return ST_OK;

		case ENCRYPT_REMOVE:
			put(reply, m_main.removeEncrypt(f[0]));
			return ST_OK;
		}
		return ST_UNKNOWN;
	}

	// checks a setting with its service (the offline checks when it is not running), stores it
	// and passes it on
	int setKey(String key, String value)
	{
		if (key.indexOf('_') <= 0)
			return ST_BAD;
		if (key.startsWith("AGENT_ADDR") && value.length() != 0
				&& !NpcMain.isIpFormat(value))
			return ST_BAD;

		String oldValue = NpcMain.cfgHandler().getProperty(key);
		String service = key.substring(0, key.indexOf('_'));
		int rc = m_main.ConfigCheck(key, value, oldValue);
		if (rc == 0 && NpcMain.m_serviceMap.get(service) == null)
			rc = ServiceBase.totalServiceOfflineCheckProc(key, value, oldValue);
		if (rc != 0)
			return rc;

		if (value.length() == 0)
			m_main.removeCfgVariable(key);
		else
			m_main.setCfgVariable(key, value);
		m_main.ConfigUpdate(key, value, oldValue);
		// the later recipients of a removed one move down one, as in the running service's list
		int r = key.indexOf("_RECIPIENT");
		if (value.length() == 0 && r > 0)
		{
			String prefix = key.substring(0, r + 10), next;
			for (int n = Integer.parseInt(key.substring(r + 10));
					(next = NpcMain.cfgHandler().getProperty(prefix + (n + 1))) != null; n++)
			{
				m_main.setCfgVariable(prefix + n, next);
				m_main.removeCfgVariable(prefix + (n + 1));
			}
		}
		m_main.saveCfg2BinFile();
		return ST_OK;
	}

	/** One management client connection. */
	public class Client extends Thread
	{
		Socket m_so;
		OutputStream m_out;
		// 0 not logged in, GUEST or ADMIN
		int level = 0;

		Client(Socket so)
		{
			super("ConfigUpdate client " + so.getInetAddress().getHostAddress());
			m_so = so;
			setDaemon(true);
		}

		public void run()
		{
			try
			{
				m_out = m_so.getOutputStream();
				DataInputStream in = new DataInputStream(m_so.getInputStream());
				byte[] head = new byte[40];
				while (true)
				{
					in.readFully(head);
					int len = Tool.getInt(head, 20, 4);
					if (len < 0 || len > MAX_PAYLOAD)
						break;
					byte[] msg = new byte[44 + len];
					System.arraycopy(head, 0, msg, 0, 40);
					in.readFully(msg, 40, len + 4);

					ByteArrayOutputStream reply = new ByteArrayOutputStream();
					InputMessage inMsg = new InputMessage(msg, msg.length);
					int status = inMsg.checkHeaderCRC();
					if (status == ST_OK)
					{
						String[] f = { "", "", "" };
						String[] fields = new String(msg, 40, len, StandardCharsets.UTF_8).split("\0", -1);
						System.arraycopy(fields, 0, f, 0, Math.min(f.length, fields.length));
						try
						{
							status = handle(this, inMsg.getValue(4, 2), f, reply);
						}
						catch (RuntimeException e)
						{
							NpcMain.log.debug("ConfigUpdate request failed", e);
							status = ST_BAD;
						}
					}
					send(packet(msg, 1, status,
							status == ST_OK ? reply.toByteArray() : new byte[0]));
				}
			}
			catch (IOException e)
			{
			}
			catch (InterruptedException e)
			{
			}
			close();
		}

		synchronized void send(byte[] packet)
		{
			try
			{
				m_out.write(packet);
				m_out.flush();
			}
			catch (IOException e)
			{
				close();
			}
		}

		void close()
		{
			m_clients.remove(this);
			try
			{
				m_so.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
