package com.quadefen.Jnpc;

import Redundancy.Redundancy_2;

import com.quadefen.Jnpc.utl.ConfigHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;

import tool.Tool;

/**
 * The RootAgent side of redundancy. Every REDUNDANCY_CHECK_PERIOD each unit sends a heartbeat
 * to its peers; the oldest live unit runs the NPC (active), the others wait (standby). When
 * the active unit's heartbeats stop for longer than the allowed missed beats, the oldest
 * standby starts the modules that ran on it. Every syncCfg seconds the active unit copies
 * its ./config to the peers.
 *
 * Packet (REDANDANCY_PACK_SIZE bytes, little-endian): @0 type (1 heartbeat, 2 config chunk),
 * @1 sender state (0 standby, 1 active), @4 unit id (8, start time), @12 running module mask
 * (bit modId), @16 config size, @20 chunk offset, @24 chunk length, @HEADER_OFFSET up to 512
 * bytes of ./config, then the 4-byte CRC32 of Redundancy_2.
 */
public class JnpcRedundancy extends Thread implements Redundancy_2.Receiver
{
	public static final int HEADER_OFFSET = 32;
	static final int PAYLOAD_SIZE = 512;
	static final int TYPE_HEARTBEAT = 1;
	static final int TYPE_CONFIG = 2;
	static final int STANDBY = 0;
	static final int ACTIVE = 1;

	NpcMain m_main;
	int m_syncCfgSec;
	// the older unit (smaller id) wins the election; the low bits keep ids apart
	long m_id = (System.currentTimeMillis() << 16) | (long) (Math.random() * 0xffff);
	long m_startTime = System.currentTimeMillis();
	volatile int m_state = STANDBY;
	long m_lastSync = 0;
	// unit id -> {id, state, module mask, time heard}
	HashMap m_peers = new HashMap();
	boolean m_sawActive = false;
	int m_activeMask = 0;
	byte[] m_cfgBuf = null;

	public JnpcRedundancy(NpcMain main, int syncCfgSec)
	{
		super("JnpcRedundancy thrd");
		m_main = main;
		m_syncCfgSec = syncCfgSec;
		setDaemon(true);
		start();
	}

	public void run()
	{
		while (true)
		{
			try
			{
				sleep(NpcMain.REDUNDANCY_CHECK_PERIOD);
			}
			catch (InterruptedException e)
			{
				return;
			}
			Redundancy_2 link = m_main.redundancyObj();
			if (link != null)
				check(link);
		}
	}

	void check(Redundancy_2 link)
	{
		long now = System.currentTimeMillis();
		long lostTime = (long) NpcMain.REDUNDANCY_CHECK_PERIOD * (link.getTimeoutTimes() + 1);

		link.send(packet(TYPE_HEARTBEAT, m_state == ACTIVE ? runningModules() : 0));

		boolean activePeer = false;
		boolean olderPeer = false;
		boolean olderActive = false;
		synchronized (m_peers)
		{
			Iterator it = m_peers.values().iterator();
			while (it.hasNext())
			{
				long[] peer = (long[]) it.next();
				if (now - peer[3] > lostTime)
				{
					it.remove();
					NpcMain.writeLog("Redundancy: unit " + peer[0] + " lost");
					continue;
				}
				if (peer[1] == ACTIVE)
				{
					activePeer = true;
					m_sawActive = true;
					m_activeMask = (int) peer[2];
				}
				if (peer[0] < m_id)
				{
					olderPeer = true;
					olderActive |= peer[1] == ACTIVE;
				}
			}
		}

		if (m_state == ACTIVE)
		{
			if (olderActive)
			{
				// two active units: the younger one steps back
				NpcMain.writeLog("Redundancy: an older unit is active, this unit becomes standby");
				m_state = STANDBY;
				m_sawActive = false;
				m_main.setNpcStatusCmd(NpcMain.DO_STOP_STATUS);
			}
			else if (now - m_lastSync >= m_syncCfgSec * 1000L)
			{
				m_lastSync = now;
				syncConfig(link);
			}
		}
		else if (!activePeer && !olderPeer && now - m_startTime > lostTime)
			becomeActive();
	}

	void becomeActive()
	{
		if (m_sawActive)
		{
			// run the modules of the lost active unit: NpcMain reads them from the config
			ConfigHandler cfg = new ConfigHandler(m_main);
			cfg.LoadConfig();
			cfg.setProperty("REDUNDANCY_MOD_CURRENT_STATUS", String.valueOf(m_activeMask));
			cfg.write2BinFile("./config");
			m_main.m_redCurStatus = m_activeMask;
			m_main.m_bRedundantBackupUnit = true;
			NpcMain.writeLog("Redundancy: active unit stopped, take over modules " + m_activeMask);
		}
		else
			NpcMain.writeLog("Redundancy: no active unit, this unit becomes active");
		m_sawActive = false;
		m_lastSync = 0;
		m_state = ACTIVE;
		m_main.setNpcStatusCmd(NpcMain.DO_START_STATUS);
	}

	// bit modId of each service running here
	int runningModules()
	{
		ConfigHandler cfg = NpcMain.cfgHandler();
		int mask = 0;
		for (int i = 0; cfg != null && i < NpcMain.SERVICE_NAME.length; i++)
		{
			if (cfg.IsEnabled(i + 2))
				mask |= 1 << (i + 2);
		}
		return mask;
	}

	void syncConfig(Redundancy_2 link)
	{
		File file = new File("./config");
		if (!file.exists())
			return;
		try
		{
			byte[] data = Files.readAllBytes(file.toPath());
			for (int off = 0; off < data.length; off += PAYLOAD_SIZE)
			{
				byte[] p = packet(TYPE_CONFIG, 0);
				int len = Math.min(PAYLOAD_SIZE, data.length - off);
				Tool.setValue(p, data.length, 16, 4);
				Tool.setValue(p, off, 20, 4);
				Tool.setValue(p, len, 24, 4);
				System.arraycopy(data, off, p, HEADER_OFFSET, len);
				link.send(p);
			}
		}
		catch (IOException e)
		{
			NpcMain.writeLog("Redundancy: read ./config failed, " + e.getMessage());
		}
	}

	byte[] packet(int type, int mask)
	{
		byte[] p = new byte[NpcMain.REDANDANCY_PACK_SIZE];
		p[0] = (byte) type;
		p[1] = (byte) m_state;
		Tool.setValue(p, m_id, 4, 8);
		Tool.setValue(p, mask, 12, 4);
		return p;
	}

	public void packetReceived(byte[] p)
	{
		long id = Tool.getLong(p, 4, 8);
		// this unit may be in its own peer list
		if (id == m_id)
			return;
		if (p[0] == TYPE_HEARTBEAT)
		{
			synchronized (m_peers)
			{
				m_peers.put(new Long(id), new long[] { id, p[1],
						Tool.getInt(p, 12, 4), System.currentTimeMillis() });
			}
		}
		else if (p[0] == TYPE_CONFIG && p[1] == ACTIVE && m_state == STANDBY)
			receiveConfig(p);
	}

	synchronized void receiveConfig(byte[] p)
	{
		int size = Tool.getInt(p, 16, 4);
		int off = Tool.getInt(p, 20, 4);
		int len = Tool.getInt(p, 24, 4);
		if (off == 0)
			m_cfgBuf = new byte[size];
		if (m_cfgBuf == null || m_cfgBuf.length != size || off + len > size
				|| len > PAYLOAD_SIZE)
			return;
		System.arraycopy(p, HEADER_OFFSET, m_cfgBuf, off, len);
		if (off + len < size)
			return;
		try
		{
			FileOutputStream out = new FileOutputStream("./config");
			try
			{
				out.write(m_cfgBuf);
			}
			finally
			{
				out.close();
			}
			NpcMain.log.debug("Redundancy: config of the active unit saved");
		}
		catch (IOException e)
		{
			NpcMain.writeLog("Redundancy: save ./config failed, " + e.getMessage());
		}
		m_cfgBuf = null;
	}
}
