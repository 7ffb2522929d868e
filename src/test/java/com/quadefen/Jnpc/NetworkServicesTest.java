package com.quadefen.Jnpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.CRC32;

import jaldero.ConnectJob;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

/**
 * The management-client server (ConfigUpdate), the NPC discovery reply (MottagareSvr) and the
 * AUTODISCOVERY service, as NpcMain starts them.
 */
public class NetworkServicesTest
{
	static final String DISCOVERY_GROUP = "239.255.86.1";
	static final String AUTO_GROUP = "239.255.86.2";
	static int port;
	static NpcMain npc;

	@BeforeClass
	public static void startNpc() throws Exception
	{
		port = NpcMainRunner.freePort();
		NpcMainRunner.writeConfig("AGENT_CONFIG_PORT=" + port + "\n"
				+ "AGENT_DISCOVERY_GROUP=" + DISCOVERY_GROUP + "\n"
				+ "AGENT_ADMIN_PASSWORD=adm\nAGENT_GUEST_PASSWORD=gst\n"
				+ "AUTODISCOVERY_GROUP=" + AUTO_GROUP + "\n"
				+ "SNMP_LOCAL_HOST=127.0.0.1\nSNMP_ENTERPRISE_OID=1.3.6.1.4.1.99\n"
				+ "SNMP_VARIABLE_OID=1.3.6.1.4.1.99.1\n");
		npc = NpcMainRunner.start();
	}

	@AfterClass
	public static void stopNpc() throws Exception
	{
		NpcMainRunner.stop(npc);
	}

	@Test
	public void managementClientChangesSettingsServicesAndPlugins() throws Exception
	{
		Client admin = new Client();
		assertEquals(350, admin.call(ConfigUpdate.LOGIN, password()));
		assertEquals(2, admin.reply[0]);
		Client guest = new Client();
		assertEquals(350, guest.call(ConfigUpdate.LOGIN, "gst"));
		assertEquals(1, guest.reply[0]);

		// a key change is saved and in force: the next login takes the new password
		assertEquals(350, admin.call(ConfigUpdate.SET_KEY, "AGENT_ADMIN_PASSWORD", "adm2"));
		assertEquals("adm2", NpcMainRunner.savedConfig().getProperty("AGENT_ADMIN_PASSWORD"));
		assertEquals(ConfigUpdate.ST_DENIED, new Client().call(ConfigUpdate.LOGIN, "adm"));
		assertEquals(350, new Client().call(ConfigUpdate.LOGIN, "adm2"));

		// a service on and off; each connected client gets the status
		assertEquals(350, admin.call(ConfigUpdate.SET_SERVICE, "SNMP", "1"));
		assertArrayEquals(new byte[] { 2, 1 }, guest.push(ConfigUpdate.PUSH_SERVICE_STATUS));
		assertArrayEquals(new byte[] { 2, 1 }, admin.push(ConfigUpdate.PUSH_SERVICE_STATUS));
		assertEquals("1", NpcMainRunner.savedConfig().getProperty("SNMP_ENABLED"));
		assertEquals(350, admin.call(ConfigUpdate.SET_SERVICE, "SNMP", "0"));
		assertArrayEquals(new byte[] { 2, 0 }, guest.push(ConfigUpdate.PUSH_SERVICE_STATUS));
		assertEquals("0", NpcMainRunner.savedConfig().getProperty("SNMP_ENABLED"));

		// a plugin with a receiver gets the test event
		File out = new File("plugin/rec.out");
		out.delete();
		File script = new File("plugin/rec.sh");
		Files.write(script.toPath(), "#!/bin/sh\necho \"$*\" >> rec.out\n".getBytes());
		script.setExecutable(true);
		assertEquals(350, admin.call(ConfigUpdate.PLUGIN_ADD, "rec", "records events", "rec.sh"));
		assertEquals(350, admin.call(ConfigUpdate.PLUGIN_ADD_RECV, "rec", "ops"));
		assertEquals("rec.sh", NpcMainRunner.savedConfig().getProperty("plugin_rec_program"));
		assertEquals(350, admin.call(ConfigUpdate.TEST_EVENT));
		for (int i = 0; i < 50 && out.length() == 0; i++)
			Thread.sleep(100);
		String line = new String(Files.readAllBytes(out.toPath()));
		assertTrue(line, line.contains("Dummy") && line.contains("ops"));
		assertEquals(350, admin.call(ConfigUpdate.PLUGIN_REMOVE, "rec"));
		assertFalse(NpcMainRunner.savedConfig().toString().contains("plugin_rec"));

		assertEquals(ConfigUpdate.ST_DENIED,
				guest.call(ConfigUpdate.SET_KEY, "EMAIL_SUBJECT", "x"));
		assertEquals(ConfigUpdate.ST_DENIED, guest.call(ConfigUpdate.TEST_EVENT));
	}

	@Test
	public void loginLevelsPacketCheckAndRefusedChanges() throws Exception
	{
		Client client = new Client();
		assertEquals(ConfigUpdate.ST_DENIED, client.call(ConfigUpdate.LOGIN, "wrong"));
		assertEquals(ConfigUpdate.ST_DENIED, client.call(ConfigUpdate.GET_CONFIG));

		// a guest reads the settings but no password
		assertEquals(350, client.call(ConfigUpdate.LOGIN, "gst"));
		assertEquals(350, client.call(ConfigUpdate.GET_CONFIG));
		String text = new String(client.reply, StandardCharsets.UTF_8);
		assertTrue(text.contains("AGENT_CONFIG_PORT"));
		assertFalse(text.contains("PASSWORD"));

		Client admin = new Client();
		assertEquals(350, admin.call(ConfigUpdate.LOGIN, password()));
		// a packet with a wrong CRC is refused and changes nothing
		admin.corruptNext = true;
		assertEquals(351, admin.call(ConfigUpdate.SET_KEY, "EMAIL_SUBJECT", "x"));
		assertNull(NpcMain.cfgHandler().getProperty("EMAIL_SUBJECT"));
		// a refused value answers the check code and is not stored
		assertEquals(9002, admin.call(ConfigUpdate.SET_KEY, "SMS_PINCODE", "0123"));
		assertNull(NpcMain.cfgHandler().getProperty("SMS_PINCODE"));
		assertEquals(351, admin.call(ConfigUpdate.SET_KEY, "AGENT_ADDR1", "1.2.3"));
		assertEquals(351, admin.call(ConfigUpdate.SET_KEY, "NOUNDERSCORE", "1"));
		assertEquals(350, admin.call(ConfigUpdate.PLUGIN_ADD, "dup", "", "dup.sh"));
		assertEquals(50000, admin.call(ConfigUpdate.PLUGIN_ADD, "dup", "", "dup.sh"));
		admin.call(ConfigUpdate.PLUGIN_REMOVE, "dup");
	}

	@Test
	public void removedRecipientMovesTheLaterOnesDown() throws Exception
	{
		Client admin = new Client();
		assertEquals(350, admin.call(ConfigUpdate.LOGIN, password()));
		for (int n = 1; n <= 3; n++)
			assertEquals(350, admin.call(ConfigUpdate.SET_KEY, "ICQ_RECIPIENT" + n, "10" + n + ",1"));
		assertEquals(350, admin.call(ConfigUpdate.SET_KEY, "ICQ_RECIPIENT1", ""));
		Properties saved = NpcMainRunner.savedConfig();
		assertEquals("102,1", saved.getProperty("ICQ_RECIPIENT1"));
		assertEquals("103,1", saved.getProperty("ICQ_RECIPIENT2"));
		assertNull(saved.getProperty("ICQ_RECIPIENT3"));
	}

	@Test
	public void discoveryRequestGetsTheServerAddressAndPort() throws Exception
	{
		InetAddress group = InetAddress.getByName(DISCOVERY_GROUP);
		MulticastSocket so = new MulticastSocket(port);
		so.setInterface(InetAddress.getLocalHost());
		so.joinGroup(group);
		so.setSoTimeout(5000);
		so.send(new DatagramPacket(new byte[] { (byte) 0xfa, (byte) 0xfe }, 2, group, port));

		byte[] data = new byte[1024];
		DatagramPacket reply;
		do
			so.receive(reply = new DatagramPacket(data, data.length));
		while (reply.getLength() == 2);
		so.close();

		assertEquals(0xfefa, Tool.getInt(data, 0, 2));
		assertArrayEquals(InetAddress.getLocalHost().getAddress(), Tool.getByte(data, 2, 4));
		assertEquals(port, Tool.getInt(data, 6, 4));
		assertEquals(NpcMain.JNPC_VERSION,
				new String(data, 11, data[10], StandardCharsets.US_ASCII));
		assertEquals(11 + data[10], reply.getLength());
	}

	@Test
	public void autoDiscoveryAddsTheControllerThatAnswers() throws Exception
	{
		// a controller agent: answers the discovery request on the group
		final InetAddress group = InetAddress.getByName(AUTO_GROUP);
		final MulticastSocket ctlr = new MulticastSocket(58631);
		ctlr.setInterface(InetAddress.getLocalHost());
		ctlr.joinGroup(group);
		final byte[] request = new byte[4];
		Thread agent = new Thread()
		{
			public void run()
			{
				byte[] data = new byte[1024];
				DatagramPacket packet;
				try
				{
					do
						ctlr.receive(packet = new DatagramPacket(data, data.length));
					while (packet.getLength() != 4);
					System.arraycopy(data, 0, request, 0, 4);
					byte[] answer = { (byte) 0xfa, (byte) 0xae, 1, 0, 1, 2, 3, 4 };
					ctlr.send(new DatagramPacket(answer, answer.length, group, 58631));
				}
				catch (IOException e)
				{
				}
			}
		};
		agent.start();

		npc.setServiceStatus("AUTODISCOVERY", true);
		agent.join(5000);
		String ip = NpcMain.covert2StanrdIp(InetAddress.getLocalHost().getHostAddress());
		for (int i = 0; i < 50
				&& !ip.equals(NpcMainRunner.savedConfig().getProperty("AGENT_ADDR1")); i++)
			Thread.sleep(100);
		npc.setServiceStatus("AUTODISCOVERY", false);
		ctlr.close();

		assertArrayEquals(new byte[] { (byte) 0xfa, (byte) 0xae, 1, 0 }, request);
		assertEquals(ip, NpcMainRunner.savedConfig().getProperty("AGENT_ADDR1"));
		boolean job = false;
		synchronized (npc.m_jaldeRo.allJobs)
		{
			Iterator it = npc.m_jaldeRo.allJobs.iterator();
			while (it.hasNext())
				job |= ((ConnectJob) it.next()).ip.equals(ip);
		}
		assertTrue(job);
	}

	static String password()
	{
		return NpcMain.cfgHandler().getProperty("AGENT_ADMIN_PASSWORD");
	}

	/** A management client: requests with text fields, replies and pushes. */
	static class Client
	{
		Socket so;
		OutputStream out;
		DataInputStream in;
		int id = 0;
		byte[] reply;
		boolean corruptNext = false;
		ArrayList pushes = new ArrayList();

		Client() throws IOException
		{
			so = new Socket("127.0.0.1", port);
			so.setSoTimeout(10000);
			out = so.getOutputStream();
			in = new DataInputStream(so.getInputStream());
		}

		// returns the reply status; the payload goes to reply
		int call(int code, String... fields) throws IOException
		{
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < fields.length; i++)
				text.append(fields[i]).append('\0');
			byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
			byte[] p = new byte[44 + data.length];
			Tool.setValue(p, 0xaefa, 0, 2);
			Tool.setValue(p, 40, 2, 2);
			Tool.setValue(p, code, 4, 2);
			Tool.setValue(p, ++id, 12, 4);
			Tool.setValue(p, data.length, 20, 4);
			System.arraycopy(data, 0, p, 40, data.length);
			CRC32 crc = new CRC32();
			crc.update(p, 0, p.length - 4);
			Tool.setValue(p, crc.getValue() + (corruptNext ? 1 : 0), p.length - 4, 4);
			corruptNext = false;
			out.write(p);

			while (true)
			{
				byte[] r = read();
				if (r[8] == 2)
					pushes.add(r);
				else if (Tool.getInt(r, 12, 4) == id)
				{
					reply = Tool.getByte(r, 40, r.length - 44);
					return Tool.getInt(r, 16, 2);
				}
			}
		}

		// the payload of the next push of that code
		byte[] push(int code) throws IOException
		{
			while (true)
			{
				byte[] r = pushes.isEmpty() ? read() : (byte[]) pushes.remove(0);
				if (r[8] == 2 && Tool.getInt(r, 4, 2) == code)
					return Tool.getByte(r, 40, 2);
			}
		}

		byte[] read() throws IOException
		{
			byte[] head = new byte[40];
			in.readFully(head);
			byte[] r = new byte[44 + Tool.getInt(head, 20, 4)];
			System.arraycopy(head, 0, r, 0, 40);
			in.readFully(r, 40, r.length - 40);
			return r;
		}
	}
}
