package com.quadefen.Jnpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quadefen.Jnpc.utl.ConfigHandler;
import com.quadefen.Jnpc.utl.JnpcLog;

import jalterix.Agent;
import jalterix.Device;
import jalterix.data.EIObject;
import jalterix.data.PAGE18;
import jalterix.event.Event;
import jalterix.event.EventHandler;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

/**
 * Jobs 2 and 3: a controller event entering NpcMain.update reaches each notification service and
 * comes out at the local listener its settings point at; the periodic log mail. NpcMain starts
 * from ./config in the working directory; each test starts its service as a client does
 * (setServiceStatus, which creates it through runService) and stops it again.
 */
public class NotifyTest
{
	static final String LOCAL = "127.0.0.1";
	static final String TIME = "2024/03/07 09:05:01";
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	static NpcMain npc;
	static Device device;
	static ServerSocket agentServer;
	static List mails = Collections.synchronizedList(new ArrayList());	// "recipients\ndata"
	static List rwall = Collections.synchronizedList(new ArrayList());	// "source port\ttext"
	static List smb = Collections.synchronizedList(new ArrayList());	// session packets to 139
	static List sockets = new ArrayList();

	@BeforeClass
	public static void start() throws Exception
	{
		// listeners on the ports the code fixes
		serve((ServerSocket) bind(() -> new ServerSocket(25, 50, LOOPBACK)), NotifyTest::smtp);
		serve((ServerSocket) bind(() -> new ServerSocket(139, 50, LOOPBACK)), NotifyTest::messenger);
		final DatagramSocket rwalld = new DatagramSocket(0, LOOPBACK);
		answer(rwalld, p -> rwalld(p));
		answer((DatagramSocket) bind(() -> new DatagramSocket(111, LOOPBACK)), p -> portmap(p, rwalld.getLocalPort()));
		answer((DatagramSocket) bind(() -> new DatagramSocket(137, LOOPBACK)), NotifyTest::nodeStatus);

		// the plugin writes its arguments, one a line
		File plugin = new File("plugin", "argdump.sh");
		plugin.getParentFile().mkdirs();
		Files.write(plugin.toPath(), "#!/bin/sh\nprintf '%s\\n' \"$@\" > .a$$ && mv .a$$ args.$$\n".getBytes());
		plugin.setExecutable(true);

		ConfigHandler cfg = new ConfigHandler(null);
		String[] keys = {
			"AGENT_CONFIG_PORT", "" + freePort(),
			"LOG_SMTP", LOCAL, "LOG_SENDER_MAIL_BOX", "npc@localhost", "LOG_RECEIVER", "admin@localhost",
			"LOG_SEND_PERIOD", "720",
			"EMAIL_SMTP_SERVER", LOCAL, "EMAIL_SENDER_MAIL_BOX", "npc@localhost", "EMAIL_SUBJECT", "RAID event",
			"EMAIL_RECIPIENT1", "ops@localhost,1", "EMAIL_RECIPIENT2", "all@localhost", "EMAIL_RECIPIENT3", "alert@localhost,3",
			"SNMP_RECIPIENT1", LOCAL + ",2", "SNMP_LOCAL_HOST", LOCAL, "SNMP_COMMUNITY", "public",
			"SNMP_ENTERPRISE_OID", "1.3.6.1.4.1.55555", "SNMP_VARIABLE_OID", "1.3.6.1.4.1.55555.1.1",
			"SNMP_SPECIFIC_TRAP_ID", "1000",
			"BROADCAST_RECIPIENT1", LOCAL,
			"FAX_DEVICE", "1", "FAX_RECIPIENT1", "5550100,1", "FAX_RECIPIENT2", "5550103,3",
			"PAGER_DEVICE", "ttyS0", "PAGER_RECIPIENT1", "5550101", "PAGER_RECIPIENT2", "5550104,3",
			"SMS_COM_PORT", "1", "SMS_SEND_PERIOD", "100", "SMS_RETRY_TIMES", "0", "SMS_RECIPIENT1", "555-0102",
			"SMS_RECIPIENT2", "5550105,2",
			"ICQ_NUMBER", "100200", "ICQ_PASSWORD", "pw", "ICQ_RECIPIENT1", "300400",
			"MSN_USERNAME", "npc@localhost", "MSN_PASSWORD", "pw", "MSN_RECIPIENT1", "ops@localhost",
			"plugin_dump_label", "dump", "plugin_dump_desc", "writes its arguments",
			"plugin_dump_program", "argdump.sh", "plugin_dump_recv1", "ops team" };
		for (int i = 0; i < keys.length; i += 2)
			cfg.setProperty(keys[i], keys[i + 1]);
		// only the log runs from the start; each test starts its service
		for (int slot = 1; slot <= NpcMain.SERVICE_NAME.length + 1; slot++)
			ConfigHandler.setEnabled(slot, slot == 1);
		cfg.write2BinFile("./config");

		// the proxy port NpcMain opens
		((ServerSocket) bind(() -> new ServerSocket(58699))).close();
		NpcMain.m_log = null;
		npc = new NpcMain();
		until("NpcMain started", () -> NpcMain.m_log != null);

		// the controller: an agent connection to a local listener, its names in page 1/8
		agentServer = new ServerSocket(0, 50, LOOPBACK);
		device = new Device(77, 0, new Agent(LOCAL, agentServer.getLocalPort(), (byte) 0, false, null, true));
		PAGE18 page = new PAGE18();
		page.source = new byte[256];
		System.arraycopy("Model-T".getBytes(), 0, page.source, 16, 7);
		System.arraycopy("CtlA".getBytes(), 0, page.source, 48, 4);
		device.dataManager.addData(EIObject.PAGE18, page);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		npc.setNpcStatusCmd(NpcMain.DO_STOP_STATUS);
		until("NpcMain stopped", () -> npc.getDynCfgObj() == null);
		npc.setNpcStatusCmd(NpcMain.DO_NOTHING_STATUS);
		device.getAgent().close();
		agentServer.close();
		for (int i = 0; i < sockets.size(); i++)
			((java.io.Closeable) sockets.get(i)).close();
		File[] args = new File("plugin").listFiles((d, name) -> name.startsWith("args."));
		for (int i = 0; i < args.length; i++)
			args[i].delete();
	}

	@Test
	public void emailGoesToTheSmtpServer() throws Exception
	{
		on("EMAIL");
		try
		{
			event(2, "Disk 3 failed on channel 1");
			String mail = mail("ops@localhost", "Disk 3 failed on channel 1");
			assertTrue(mail, mail.contains("From: npc@localhost\n"));
			assertTrue(mail, mail.contains("Subject: RAID event, Name:CtlA, UID 77, IP 127.0.0.1, mail date/time: "));
			assertTrue(mail, mail.contains(TIME + ", [Warning] Disk 3 failed on channel 1\n"));
		}
		finally
		{
			off("EMAIL");
		}
	}

	@Test
	public void emailRecipientsGetTheEventsOfTheirLevel() throws Exception
	{
		on("EMAIL");
		try
		{
			// one batch: a notification and an alert; recipient levels 1, none (= every event), 3
			event(1, "Fan 2 back to normal", 3, "Power supply 1 failed");
			String low = mail("all@localhost", "Fan 2 back to normal");
			assertTrue(low, low.startsWith("ops@localhost all@localhost\n"));
			assertTrue(low, low.contains("Power supply 1 failed"));
			String alert = mail("alert@localhost", "Power supply 1 failed");
			assertTrue(alert, alert.startsWith("alert@localhost\n"));
			assertFalse(alert, alert.contains("Fan 2"));
		}
		finally
		{
			off("EMAIL");
		}
	}

	@Test
	public void recipientAddedWithoutLevelGetsEveryEvent() throws Exception
	{
		on("EMAIL");
		try
		{
			assertEquals(ConfigUpdate.ST_OK, npc.getDynCfgObj().setKey("EMAIL_RECIPIENT4", "late@localhost"));
			event(1, "Fan 4 back to normal");
			mail("late@localhost", "Fan 4 back to normal");
		}
		finally
		{
			npc.getDynCfgObj().setKey("EMAIL_RECIPIENT4", "");
			off("EMAIL");
		}
	}

	@Test
	public void snmpTrapGoesToPort162() throws Exception
	{
		DatagramSocket manager = (DatagramSocket) bind(() -> new DatagramSocket(162, LOOPBACK));
		manager.setSoTimeout(20000);
		try
		{
			long started = System.currentTimeMillis();
			on("SNMP");
			// below the recipient's level 2: no trap
			event(1, "Cache flushed");
			event(2, "Battery low");
			byte[] buf = new byte[4096];
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			manager.receive(p);
			long elapsed = System.currentTimeMillis() - started;

			List tags = new ArrayList(), vals = new ArrayList();
			int[] pos = { 0 };
			ber(buf, pos, p.getLength(), tags, vals);
			assertEquals(Arrays.asList(2, 4, 6, 0x40, 2, 2, 0x43, 6, 4), tags);
			assertEquals(0, integer(vals.get(0)));
			assertEquals("public", string(vals.get(1)));
			assertEquals("1.3.6.1.4.1.55555", oid((byte[]) vals.get(2)));
			assertEquals(LOCAL, InetAddress.getByAddress((byte[]) vals.get(3)).getHostAddress());
			assertEquals(6, integer(vals.get(4)));
			assertEquals(1000, integer(vals.get(5)));
			// uptime of the service in hundredths of a second
			long ticks = new BigInteger(1, (byte[]) vals.get(6)).longValue();
			assertTrue("timeticks " + ticks, ticks <= elapsed / 10 + 1);
			assertEquals("1.3.6.1.4.1.55555.1.1", oid((byte[]) vals.get(7)));
			assertEquals(TIME + ", IP 127.0.0.1,Name:CtlA, ID 77, [Warning] Battery low", string(vals.get(8)));
		}
		finally
		{
			off("SNMP");
			manager.close();
		}
	}

	@Test
	public void broadcastGoesToRwalldAndMessenger() throws Exception
	{
		on("BROADCAST");
		try
		{
			event(3, "Logical drive 0 degraded");
			String msg = TIME + ", IP " + npc.getLocalIP() + ", Name:CtlA, ID 77, Logical drive 0 degraded";
			String wall = (String) entry(rwall, msg);
			int port = Integer.parseInt(wall.substring(0, wall.indexOf('\t')));
			// the socket the code binds in 600-1023
			assertTrue("source port " + port, port >= 600 && port <= 1023);
			assertEquals(msg, wall.substring(wall.indexOf('\t') + 1));
			// SMB "send single block message" to the name the node status gave
			String packet = (String) entry(smb, msg);
			assertEquals(0xD0, packet.charAt(8));
			assertTrue(packet.contains("\u0004TESTPC\u0000"));
		}
		finally
		{
			off("BROADCAST");
		}
	}

	@Test
	public void faxGoesToTheModem() throws Exception
	{
		long from = mark("modem.log");
		on("FAX");
		try
		{
			// each recipient gets a fax for each event of its level, none without an event
			event(1, "Battery charging", 3, "Enclosure temperature high");
			String head = "\t" + TIME + ", IP 127.0.0.1,Name:CtlA, ID 77, ";
			assertEquals(Arrays.asList("FAX\t5550100" + head + "[Notification] Battery charging\\n",
					"FAX\t5550100" + head + "[Alert] Enclosure temperature high\\n",
					"FAX\t5550103" + head + "[Alert] Enclosure temperature high\\n"),
					lines("modem.log", from, "FAX\t", 3));
		}
		finally
		{
			off("FAX");
		}
	}

	@Test
	public void pagerGoesToTheModem() throws Exception
	{
		long from = mark("modem.log");
		on("PAGER");
		try
		{
			// one page for each of the two recipients
			event(3, "Controller 2 failed");
			String page = "PAGER\tttyS0\t" + TIME + ", IP 127.0.0.1,Name:CtlA, ID 77, [Alert] Controller 2 failed\\n";
			assertEquals(Arrays.asList(page, page), lines("modem.log", from, "PAGER\t", 2));
		}
		finally
		{
			off("PAGER");
		}
	}

	@Test
	public void testEventReachesThePager() throws Exception
	{
		long from = mark("modem.log");
		on("PAGER");
		try
		{
			npc.dummyUpdate();
			String page = line("modem.log", from, "PAGER\t");
			assertTrue(page, page.contains(", IP 127.0.0.1,Name:Dummy Device, ID 1234, Dummy: Controller Initialization Completed"));
		}
		finally
		{
			off("PAGER");
		}
	}

	@Test
	public void smsGoesToTheModem() throws Exception
	{
		long from = mark("modem.log");
		on("SMS");
		try
		{
			event(2, "Drive 5 predictable failure");
			String text = "\t" + TIME + ", IP 127.0.0.1,Name:CtlA, ID 77, [Warning] Drive 5 predictable failure";
			assertEquals(Arrays.asList("SMS\t5550102" + text, "SMS\t5550105" + text), lines("modem.log", from, "SMS\t", 2));

			// a new port starts the service again
			Object first = NpcMain.m_serviceMap.get("SMS");
			assertEquals(ConfigUpdate.ST_OK, npc.getDynCfgObj().setKey("SMS_COM_PORT", "2"));
			until("SMS started again", () -> NpcMain.m_serviceMap.get("SMS") != null && NpcMain.m_serviceMap.get("SMS") != first);
			event(3, "Drive 6 failed");
			line("modem.log", from, "Drive 6 failed");
		}
		finally
		{
			off("SMS");
		}
	}

	@Test
	public void icqMessageGoesToTheNetwork() throws Exception
	{
		long from = mark("icq.log");
		on("ICQ");
		try
		{
			event(1, "Rebuild completed");
			assertEquals("100200\t300400\t" + TIME + ", IP 127.0.0.1,Name:CtlA, ID 77, [Notification] Rebuild completed\\n",
					line("icq.log", from, "Rebuild"));
		}
		finally
		{
			off("ICQ");
		}
	}

	@Test
	public void msnMessageGoesToTheNetwork() throws Exception
	{
		long from = mark("msn.log");
		on("MSN");
		try
		{
			event(1, "Media scan completed");
			assertEquals("npc@localhost\tops@localhost\t" + TIME + ", IP 127.0.0.1,Name:CtlA, ID 77, [Notification] Media scan completed\\n",
					line("msn.log", from, "Media scan"));
		}
		finally
		{
			off("MSN");
		}
	}

	@Test
	public void pluginRunsWithTheEvent() throws Exception
	{
		event(2, "Host channel 0 link down");
		File dir = new File("plugin");
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			File[] files = dir.listFiles((d, name) -> name.startsWith("args."));
			for (int i = 0; i < files.length; i++)
			{
				List args = Files.readAllLines(files[i].toPath());
				if (!args.contains("evtStr=Host channel 0 link down"))
					continue;
				files[i].delete();
				assertEquals(Arrays.asList("uid=77", "model=Model-T", "ip=127.0.0.1", "ctrlName=CtlA", "severity=2",
						"evtStr=Host channel 0 link down", "recv=ops team"), args);
				return;
			}
			Thread.sleep(100);
		}
		fail("the plugin did not run with the event");
	}

	@Test
	public void logIsMailedEachPeriod() throws Exception
	{
		JnpcLog log = NpcMain.m_log;
		// a month's period keeps the log thread waiting
		assertTrue(log.isAlive());
		NpcMain.writeLog("Service EMAIL stopped by test");
		npc.writeCtlrStatus();
		String text = new String(Files.readAllBytes(Paths.get("jnpclog.txt")));
		assertTrue(text, text.matches("(?s).*\\d{4}/\\d\\d/\\d\\d [AP]M \\d\\d:\\d\\d:\\d\\d Service EMAIL stopped by test\n.*"));

		// what the log thread does at the end of each period
		call(log, "startMailSocket");
		log.sendJnpcLogMail();
		call(log, "closeMailSocket");
		String mail = mail("admin@localhost", "Service EMAIL stopped by test");
		assertTrue(mail, mail.contains("Subject: Jnpc log\n"));
		assertTrue(mail, mail.contains("No controller is alive....."));
	}

	@Test
	public void retryStartsTheServerAgain() throws Exception
	{
		// what the redundancy asks for when it retries: stop, then start again
		ConfigUpdate server = npc.getDynCfgObj();
		JnpcLog log = NpcMain.m_log;
		npc.setNpcStatusCmd(NpcMain.DO_RETRY_STATUS);
		until("restart", () -> npc.getDynCfgObj() != null && npc.getDynCfgObj() != server && NpcMain.m_log != log);
		// the proxy is open again
		until("proxy", () -> {
			try (Socket s = new Socket("127.0.0.1", 58699)) { return true; } catch (IOException e) { return false; }
		});
	}

	// one batch of events from the controller: severity, text, severity, text, ...
	static void event(Object... sevText)
	{
		ArrayList events = new ArrayList();
		for (int i = 0; i < sevText.length; i += 2)
		{
			byte[] rec = new byte[Event.EVTSIZE];
			rec[Event.SEVERITY] = (byte) ((Integer) sevText[i]).intValue();
			Tool.setValue(rec, 2024, Event.YEAR, 2);
			byte[] time = { 3, 7, 9, 5, 1 };
			System.arraycopy(time, 0, rec, Event.MONTH, 5);
			byte[] text = ((String) sevText[i + 1]).getBytes();
			System.arraycopy(text, 0, rec, Event.TEXT, text.length);
			events.add(Event.getEvent(rec, (EventHandler) null, i));
		}
		npc.update(device, events);
	}

	static void on(String name) throws Exception
	{
		npc.setServiceStatus(name, true);
		until(name + " online", () -> NpcMain.m_serviceMap.get(name) != null && NpcMain.cfgHandler().IsEnabled(name));
	}

	static void off(String name) throws Exception
	{
		npc.setServiceStatus(name, false);
		until(name + " offline", () -> NpcMain.m_serviceMap.get(name) == null && !NpcMain.cfgHandler().IsEnabled(name));
	}

	static void until(String what, BooleanSupplier done) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out: " + what);
			Thread.sleep(50);
		}
	}

	// the first entry of list that contains text, once it is there
	static Object entry(List list, String text) throws Exception
	{
		Object[] found = { null };
		until(text, () -> {
			Object[] all = list.toArray();
			for (int i = 0; i < all.length && found[0] == null; i++)
				if (((String) all[i]).contains(text))
					found[0] = all[i];
			return found[0] != null;
		});
		return found[0];
	}

	// the mail to recipient whose text contains text
	static String mail(String recipient, String text) throws Exception
	{
		Object[] found = { null };
		until("mail to " + recipient, () -> {
			Object[] all = mails.toArray();
			for (int i = 0; i < all.length && found[0] == null; i++)
			{
				String m = (String) all[i];
				if (m.substring(0, m.indexOf('\n')).contains(recipient) && m.contains(text))
					found[0] = m;
			}
			return found[0] != null;
		});
		return (String) found[0];
	}

	static long mark(String file)
	{
		return new File(file).length();
	}

	// the first line written to file after offset from that contains text
	static String line(String file, long from, String text) throws Exception
	{
		return (String) lines(file, from, text, 1).get(0);
	}

	// the first n such lines, once they are there
	static List lines(String file, long from, String text, int n) throws Exception
	{
		List found = new ArrayList();
		until(n + " " + text + " in " + file, () -> {
			found.clear();
			try (RandomAccessFile f = new RandomAccessFile(file, "r"))
			{
				byte[] b = new byte[(int) Math.max(0, f.length() - from)];
				f.seek(from);
				f.readFully(b);
				String[] lines = new String(b).split("\n");
				for (int i = 0; i < lines.length && found.size() < n; i++)
					if (lines[i].contains(text))
						found.add(lines[i]);
			}
			catch (IOException e)
			{
			}
			return found.size() == n;
		});
		return found;
	}

	static void call(Object obj, String method) throws Exception
	{
		Method m = obj.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(obj);
	}

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	// a port the code fixes: another test run may hold it for a while
	static Object bind(Callable open) throws Exception
	{
		for (int i = 0;; i++)
		{
			try
			{
				Object s = open.call();
				sockets.add(s);
				return s;
			}
			catch (BindException e)
			{
				if (i == 100)
					throw e;
				Thread.sleep(300);
			}
		}
	}

	interface Session
	{
		void run(Socket s) throws IOException;
	}

	static void serve(ServerSocket server, Session session)
	{
		daemon(() -> {
			while (true)
				try (Socket s = server.accept())
				{
					session.run(s);
				}
		});
	}

	// answers each datagram with what reply gives (nothing for null)
	static void answer(DatagramSocket socket, Function<DatagramPacket, byte[]> reply)
	{
		sockets.add(socket);
		daemon(() -> {
			while (true)
			{
				DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
				socket.receive(p);
				byte[] out = reply.apply(p);
				if (out != null)
					socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			}
		});
	}

	interface Loop
	{
		void run() throws IOException;
	}

	static void daemon(Loop loop)
	{
		Thread t = new Thread(() -> {
			try
			{
				loop.run();
			}
			catch (IOException e)
			{
			}
		});
		t.setDaemon(true);
		t.start();
	}

	// SMTP server: takes every mail
	static void smtp(Socket s) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		OutputStream out = s.getOutputStream();
		out.write("220 test\r\n".getBytes());
		String rcpt = "", line;
		while ((line = in.readLine()) != null)
		{
			String reply = "250 ok";
			if (line.startsWith("RCPT TO: <"))
				rcpt += (rcpt.length() == 0 ? "" : " ") + line.substring(10, line.length() - 1);
			else if (line.equals("DATA"))
			{
				out.write("354 go\r\n".getBytes());
				StringBuilder data = new StringBuilder();
				while (!(line = in.readLine()).equals("."))
					data.append(line).append('\n');
				mails.add(rcpt + "\n" + data);
				rcpt = "";
			}
			else if (line.equalsIgnoreCase("quit"))
				reply = "221 bye";
			out.write((reply + "\r\n").getBytes());
		}
	}

	// XDR words of an RPC reply: accepted, null verifier, success, then the results
	static byte[] rpcReply(int xid, int... results)
	{
		ByteBuffer b = ByteBuffer.allocate(24 + 4 * results.length);
		b.putInt(xid).putInt(1).putInt(0).putInt(0).putInt(0).putInt(0);
		for (int i = 0; i < results.length; i++)
			b.putInt(results[i]);
		return b.array();
	}

	// portmapper GETPORT of rwalld (prog 100008 v1 UDP)
	static byte[] portmap(DatagramPacket p, int rwalldPort)
	{
		ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
		int xid = b.getInt();
		b.position(12);
		if (b.getInt() != 100000 || b.getInt() != 2 || b.getInt() != 3)
			return null;
		b.position(40);
		boolean wall = b.getInt() == 100008 && b.getInt() == 1 && b.getInt() == 17;
		return rpcReply(xid, wall ? rwalldPort : 0);
	}

	// rwalld: procedure 2 carries the message as an XDR string
	static byte[] rwalld(DatagramPacket p)
	{
		ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
		int xid = b.getInt();
		b.position(12);
		if (b.getInt() != 100008 || b.getInt() != 1 || b.getInt() != 2)
			return null;
		b.position(40);
		byte[] text = new byte[b.getInt()];
		b.get(text);
		rwall.add(p.getPort() + "\t" + new String(text));
		return rpcReply(xid);
	}

	// NetBIOS node status (NBSTAT) reply naming the station TESTPC
	static byte[] nodeStatus(DatagramPacket p)
	{
		byte[] q = p.getData();
		if (q[46] != 0 || q[47] != 0x21)
			return null;
		ByteBuffer b = ByteBuffer.allocate(57 + 18);
		b.put(q, 0, 2).putShort((short) 0x8400).putShort((short) 0).putShort((short) 1).putInt(0);
		b.put(q, 12, 34).putShort((short) 0x21).putShort((short) 1).putInt(0).putShort((short) 19).put((byte) 1);
		b.put("TESTPC         \u0003".getBytes()).putShort((short) 0);
		return b.array();
	}

	// NetBIOS session and the SMB message of the Windows messenger
	static void messenger(Socket s) throws IOException
	{
		DataInputStream in = new DataInputStream(s.getInputStream());
		in.readFully(new byte[72]);
		s.getOutputStream().write(new byte[] { (byte) 0x82, 0, 0, 0 });
		byte[] packet = new byte[4];
		in.readFully(packet);
		packet = Arrays.copyOf(packet, 4 + ((packet[2] & 0xff) << 8 | packet[3] & 0xff));
		in.readFully(packet, 4, packet.length - 4);
		smb.add(new String(packet, StandardCharsets.ISO_8859_1));
	}

	// BER: the primitive values in order, constructed ones opened; each must end where its parent does
	static void ber(byte[] b, int[] pos, int end, List tags, List vals)
	{
		while (pos[0] < end)
		{
			int tag = b[pos[0]++] & 0xff;
			int len = b[pos[0]++] & 0xff;
			if (len > 0x80)
				for (int n = len & 0x7f, i = len = 0; i < n; i++)
					len = len << 8 | b[pos[0]++] & 0xff;
			if ((tag & 0x20) != 0)
				ber(b, pos, pos[0] + len, tags, vals);
			else
			{
				tags.add(tag);
				vals.add(Arrays.copyOfRange(b, pos[0], pos[0] + len));
				pos[0] += len;
			}
		}
		assertEquals("BER length", end, pos[0]);
	}

	static long integer(Object val)
	{
		return new BigInteger((byte[]) val).longValue();
	}

	static String string(Object val)
	{
		return new String((byte[]) val, StandardCharsets.ISO_8859_1);
	}

	static String oid(byte[] b)
	{
		String s = (b[0] / 40) + "." + (b[0] % 40);
		long arc = 0;
		for (int i = 1; i < b.length; i++)
		{
			arc = arc << 7 | b[i] & 0x7f;
			if ((b[i] & 0x80) == 0)
			{
				s += "." + arc;
				arc = 0;
			}
		}
		return s;
	}
}
