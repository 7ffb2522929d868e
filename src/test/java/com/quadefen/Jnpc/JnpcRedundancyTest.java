package com.quadefen.Jnpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * Redundancy between two NPC units: the standby takes over the modules of the active unit when
 * it stops. One host has one redundancy port, so the standby B is the unit NpcMain wires from
 * redundant.ini (its link listens, its peer is this host), and the active unit A, started
 * without redundancy, sends through a JnpcRedundancy of its own over B's link, as it would from
 * another host. NpcMain's statics serve the one unit that runs services at a time.
 */
public class JnpcRedundancyTest
{
	@Test
	public void standbyTakesOverTheModulesOfTheStoppedActiveUnit() throws Exception
	{
		// heartbeats every 0.5 s: a unit is lost after 1 s
		NpcMain.REDUNDANCY_CHECK_PERIOD = 500;
		File ini = new File("redundant.ini");
		NpcMain a = null;
		NpcMain b = null;
		try
		{
			NpcMainRunner.writeConfig("AGENT_CONFIG_PORT=" + NpcMainRunner.freePort() + "\n"
					+ "SNMP_ENABLED=0\nSNMP_LOCAL_HOST=127.0.0.1\n"
					+ "SNMP_ENTERPRISE_OID=1.3.6.1.4.1.99\nSNMP_VARIABLE_OID=1.3.6.1.4.1.99.1\n");
			a = NpcMainRunner.start();
			// A runs SNMP, switched on as a client does (./config still says off)
			a.setServiceStatus("SNMP", true);
			for (int i = 0; i < 50 && !NpcMain.cfgHandler().IsEnabled("SNMP"); i++)
				Thread.sleep(100);
			JnpcRedundancy aRed = new JnpcRedundancy(a, 1);
			// B holds the proxy port after A
			a.m_jaldeRo.close();

			FileWriter w = new FileWriter(ini);
			w.write("ENABLE=1\nREDUNDANCY1=127.0.0.1\nREDUNDANCY_PORT="
					+ NpcMainRunner.freePort() + "\n");
			w.close();
			b = new NpcMain();
			for (int i = 0; i < 50 && b.m_redundant == null; i++)
				Thread.sleep(100);
			ini.delete();
			a.m_redundant = b.m_redundant;

			// A becomes active and copies its config to B
			File config = new File("config");
			config.setLastModified(0);
			for (int i = 0; i < 100 && config.lastModified() == 0; i++)
				Thread.sleep(100);
			assertEquals(JnpcRedundancy.ACTIVE, aRed.m_state);
			assertNotEquals(0, config.lastModified());
			assertEquals(NpcMain.DO_NOTHING_STATUS, b.m_nNpcStatusCmd);

			// A stops
			aRed.interrupt();
			NpcMainRunner.stop(a);
			assertNull(NpcMain.cfgHandler());

			NpcMainRunner.waitFor(b, true);
			for (int i = 0; i < 50 && !NpcMain.cfgHandler().IsEnabled("SNMP"); i++)
				Thread.sleep(100);
			assertEquals(NpcMain.DO_START_STATUS, b.m_nNpcStatusCmd);
			assertEquals(1 << 2, b.m_redCurStatus);
			assertTrue(NpcMain.cfgHandler().IsEnabled("SNMP"));
			assertNotNull(NpcMain.m_serviceMap.get("SNMP"));
			assertFalse(b.m_bRedundantBackupUnit);
		}
		finally
		{
			// B first: a unit stopped after it would stop B's services (static map)
			if (b != null)
				NpcMainRunner.stop(b);
			if (a != null)
				NpcMainRunner.stop(a);
			ini.delete();
			NpcMain.REDUNDANCY_CHECK_PERIOD = 2000;
		}
	}
}
