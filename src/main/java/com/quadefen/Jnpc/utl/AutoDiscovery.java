package com.quadefen.Jnpc.utl;

import jalterix.Agent;
import jalterix.Device;

import com.quadefen.Jnpc.NpcMain;

import jaldero.ConnectJob;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * The AUTODISCOVERY service: every SCAN_PERIOD it multicasts the controller discovery request
 * of jalterix.Agent to the group AUTODISCOVERY_GROUP (224.224.224.224 by default) and listens
 * there, port DISCOVERY_PORT, for LISTEN_TIME, on the interface of the local host address as the
 * request goes out. A datagram there that starts with FA AE and is longer than the 4-byte request
 * is a controller agent's answer; its sender's address is the agent, which is added to the
 * settings (AGENT_ADDRn) and connected on the agent port. The auto-discovery status is SCANNING
 * during a scan.
 */
public class AutoDiscovery extends ServiceBase
{
	// the port the discovery request of jalterix.Agent goes to
	static final int DISCOVERY_PORT = 58631;
	static final int SCAN_PERIOD = 60 * 1000;
	static final int LISTEN_TIME = 5 * 1000;

	MulticastSocket m_sock = null;
	String m_group;

	public AutoDiscovery(NpcMain npcMain, Integer modId, String modString)
	{
		super(npcMain, modId, modString);
	}

	public boolean initialize()
	{
		ConfigHandler.setEnabled(m_modId, false);

		m_group = NpcMain.cfgHandler().getProperty("AUTODISCOVERY_GROUP", "224.224.224.224");
		try
		{
			m_sock = new MulticastSocket(DISCOVERY_PORT);
			m_sock.setInterface(InetAddress.getLocalHost());
			m_sock.joinGroup(InetAddress.getByName(m_group));
		}
		catch (IOException e)
		{
			NpcMain.writeLog("AUTODISCOVERY: cannot listen on " + m_group + ":"
					+ DISCOVERY_PORT + ", " + e.getMessage());
			if (m_sock != null)
				m_sock.close();
			return false;
		}
		start();
		return true;
	}

	public void cleanup()
	{
		baseCleanUp();
		if (m_sock != null)
			m_sock.close();
	}

	public void run()
	{
		log.debug("AutoDiscovery module start...");
		ConfigHandler.setEnabled(m_modId, true);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED, null);

		try
		{
			while (!isInterrupted())
			{
				scan();
				sleep(SCAN_PERIOD);
			}
		}
		catch (InterruptedException e)
		{
		}
		catch (IOException e)
		{
			log.debug("AutoDiscovery stopped, " + e.getMessage());
		}

		cleanup();
		log.debug("AutoDiscovery module stop...");
		ConfigHandler.setEnabled(m_modId, false);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, null);
	}

	void scan() throws IOException
	{
		NpcMain.setAutoDiscoveryStatus(NpcMain.AUTODISCOVERY_SCANNING);
		try
		{
			Agent.sendGetAllHbaNotify(m_group);

			byte[] data = new byte[1024];
			long end = System.currentTimeMillis() + LISTEN_TIME;
			while (System.currentTimeMillis() < end)
			{
				DatagramPacket packet = new DatagramPacket(data, data.length);
				m_sock.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				try
				{
					m_sock.receive(packet);
				}
				catch (SocketTimeoutException e)
				{
					break;
				}
				if (packet.getLength() > 4 && (data[0] & 0xff) == 0xfa
						&& (data[1] & 0xff) == 0xae)
					addAgent(packet.getAddress().getHostAddress());
			}
		}
		finally
		{
			NpcMain.setAutoDiscoveryStatus(NpcMain.AUTODISCOVERY_IDLE);
		}
	}

	void addAgent(String ip)
	{
		ip = NpcMain.covert2StanrdIp(ip);
		final ConnectJob job = m_npcMain.m_jaldeRo.addJob(ip, NpcMain.AGENT_PORT);
		if (job == null)
			return;
		NpcMain.writeLog("AutoDiscovery: new controller agent " + ip);
		NpcMain.cfgHandler().addAgentIP(ip);
		NpcMain.cfgHandler().getNpcData(m_npcMain.m_agentIp, m_npcMain.m_agentPort);
		new Thread("JaldeRo refresh " + ip + " thrd")
		{
			public void run()
			{
				m_npcMain.m_jaldeRo.refresh(job);
			}
		}.start();
	}

	protected void EvtNotifyProc(Device device, ArrayList events)
	{
	}

	protected int UpdateNotifyProc(String key, String value, String oldValue)
	{
		return 0;
	}

	public int configCheck(String key, String value, String oldValue)
	{
		return 0;
	}
}
