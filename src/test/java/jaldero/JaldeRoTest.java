package jaldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jalterix.Agent;
import jalterix.AgentException;
import jalterix.DeviceEntry;
import jalterix.data.DataManager;
import jalterix.data.ProxyErrInfo;
import jalterix.event.Event;
import jalterix.message.CreateAgentCmd;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

import com.quadefen.Jnpc.NpcMain;
import com.quadefen.Jnpc.utl.FileConverter;

import controller.ControllerAgent;

/**
 * The proxy as NpcMain creates and starts it, with the controller agent stand-in as the one
 * controller of ./config: its client protocol on port 58699 (through jalterix.Agent, the
 * project's own client of it), the controller's event log file, and its windows.
 */
public class JaldeRoTest {
	static final String IP = "127.0.0.1";
	static final int UID = ControllerAgent.UID;
	static ControllerAgent ctlr;
	static NpcMain npc;
	static JaldeRo proxy;
	static Agent client;
	static Socket raw;
	static int agentPort = NpcMain.AGENT_PORT;

	@BeforeClass
	public static void startNpc() throws Exception {
		ctlr = new ControllerAgent(0, "1234");
		new Thread(ctlr).start();
		ServerSocket free = new ServerSocket(0);
		FileConverter config = new FileConverter();
		config.ReadInputStream(new ByteArrayInputStream(("AGENT_ADDR1=" + IP + "\nAGENT_CONFIG_PORT="
				+ free.getLocalPort() + "\n").getBytes()));
		free.close();
		config.Write2BinaryFile("./config");
		NpcMain.AGENT_PORT = ctlr.getPort();
		// the proxy port is fixed: wait while another test holds it
		for (int i = 0; ; i++) {
			try {
				new ServerSocket(JaldeRo.LISTEN_PORT).close();
				break;
			} catch (IOException e) {
				if (i == 120)
					throw e;
				Thread.sleep(500);
			}
		}
		npc = new NpcMain();
		proxy = npc.m_jaldeRo;
		// ready when the controller's handler has polled it once (pingTime)
		for (int i = 0; i < 300; i++) {
			DeviceHandler h = proxy.getDeviceThreadByUID(UID);
			if (h != null && h.errData != null && h.componentData != null)
				break;
			Thread.sleep(100);
		}
		client = new Agent(IP, JaldeRo.LISTEN_PORT, (byte) 4, false);
		raw = new Socket(IP, JaldeRo.LISTEN_PORT);
		raw.setSoTimeout(10000);
	}

	@AfterClass
	public static void stopNpc() throws Exception {
		raw.close();
		client.close();
		npc.setNpcStatusCmd(0);	// DO_STOP_STATUS: the NPC thread stops the proxy and services
		while (NpcMain.cfgHandler() != null)
			Thread.sleep(100);
		npc.setNpcStatusCmd(-1);	// DO_NOTHING_STATUS
		ctlr.close();
		NpcMain.AGENT_PORT = agentPort;
		new File("config").delete();
	}

	/** a request the jalterix client has no call for; returns the reply */
	static byte[] call(int op, byte[] payload) throws IOException {
		byte[] p = CreateAgentCmd.packet(op, payload.length, 0);
		Tool.setValue(p, payload, CreateAgentCmd.HEADER, payload.length);
		raw.getOutputStream().write(CreateAgentCmd.seal(p));
		DataInputStream in = new DataInputStream(raw.getInputStream());
		byte[] r = new byte[CreateAgentCmd.HEADER];
		in.readFully(r);
		r = Arrays.copyOf(r, r.length + Tool.getInt(r, 20, 4) + 4);
		in.readFully(r, CreateAgentCmd.HEADER, r.length - CreateAgentCmd.HEADER);
		return r;
	}

	/** a payload of len bytes starting with the uid */
	static byte[] uid(int len) {
		byte[] b = new byte[len];
		Tool.setValue(b, UID, 0, 4);
		return b;
	}

	/** opcode 81: the number of records in the controller's log file */
	static int logSize() throws IOException {
		byte[] r = call(81, uid(4));
		assertEquals(350, Tool.getInt(r, 16, 2));
		return Tool.getInt(r, 44, 4);
	}

	@Test
	public void listsDevicesAndLogsWithTheirPages() throws Exception {
		List devices = client.getAllDevices(0);
		assertEquals(1, devices.size());
		DeviceEntry d = (DeviceEntry) devices.get(0);
		assertEquals(UID, d.uid);
		assertEquals(ctlr.getPort(), d.port);
		assertEquals("FS-2400", d.modelName);
		assertEquals("Stand-in controller", d.controllerName);
		assertEquals(UID, ((DeviceEntry) client.getAllDevices(1).get(0)).uid);
	}

	@Test
	public void raisedEventIsLoggedAndServed() throws Exception {
		proxy.initLogList(npc.m_agentIp);	// the list as NpcMain.initialize leaves it
		int count = logSize();
		File log = new File(proxy.logFile(IP, UID));
		assertEquals(log.length() / 160, count);
		ctlr.command("event 3 Proxy test event");
		for (int i = 0; i < 50 && log.length() == count * 160; i++)
			Thread.sleep(100);
		assertEquals((count + 1) * 160, log.length());
		byte[] rec = new byte[160];
		RandomAccessFile f = new RandomAccessFile(log, "r");
		f.seek(count * 160);
		f.readFully(rec);
		f.close();
		CRC32 crc = new CRC32();
		crc.update(rec, 0, 156);
		assertEquals(crc.getValue(), Tool.getLong(rec, 156, 4));
		assertEquals("Proxy test event", new String(rec, Event.TEXT, 16));
		assertEquals(count + 1, logSize());

		long index = Tool.getLong(rec, 152, 4);
		List events = new ArrayList();
		client.getEvent(index, 2048, events, UID);
		assertEquals("Proxy test event", ((Event) events.get(0)).evtString);
		try {
			client.getEvent(index + 1, 2048, events, UID);
			fail();
		} catch (AgentException e) {
			assertEquals(358, e.status);	// the controller's end of log
		}
	}

	@Test
	public void servesAndPushesErrorAndComponentInfo() throws Exception {
		ProxyErrInfo.Entry e = (ProxyErrInfo.Entry) client.getDeviceErrInfo(0, 0, 0).devices.get(0);
		assertEquals(UID, e.uid);
		assertEquals("Stand-in controller", e.controllerName);
		assertTrue(e.errors.containsKey(Integer.valueOf(212)));
		// the same report as RefreshThread pushes it to the management clients
		byte[] report = new byte[2048];
		proxy.makeDeviceErrorInfoData(report, 0, 0);
		e = (ProxyErrInfo.Entry) new ProxyErrInfo(report, null).devices.get(0);
		assertEquals("Stand-in controller", e.controllerName);

		byte[] r = call(106, uid(9));	// major, minor and data type 0
		assertEquals(350, Tool.getInt(r, 16, 2));
		String names = "FS-2400Stand-in controller";
		int n = Tool.getInt(r, 20, 4), types = r[40 + 16 + 22];
		assertEquals(40 + types * DeviceHandler.COMPONENT_SIZE + names.length(), n);
		assertEquals(names, new String(r, 40 + n - names.length(), names.length()));
	}

	@Test
	public void sendsTheLunMapsThatFit() throws Exception {
		DeviceHandler h = proxy.getDeviceThreadByUID(UID);
		DataManager data = h.device.dataManager;
		ArrayList luns = data.getEIObjects(DataManager.HOST_LUN_MAP);
		data.addData(DataManager.HOST_LUN_MAP, new ArrayList(Collections.nCopies(300, luns.get(0))));
		try {
			byte[] rc = new byte[10 * 1024];
			h.makeDeviceComponentData(rc, 0, 0, 211);
			assertEquals((rc.length - 44) / 54, Tool.getInt(rc, 30, 2));	// records of 54 bytes after 44
		} finally {
			data.addData(DataManager.HOST_LUN_MAP, luns);
		}
	}

	@Test
	public void givesKeyAndChangesPassword() throws Exception {
		Agent keys = new Agent(IP, JaldeRo.LISTEN_PORT, (byte) 4, false);
		try {
			BigInteger key = keys.getProxyAuthenticateKey("root", 0);
			Agent direct = new Agent(IP, ctlr.getPort(), (byte) 4, false);
			direct.proxyKeyAuthenticate(key);	// the controller takes the proxy's key
			direct.close();
			keys.setAgentPassWD("secret");
			try {
				keys.getProxyAuthenticateKey("root", 0);
				fail();
			} catch (AgentException ex) {
				assertEquals(345, ex.status);
			}
			keys.getProxyAuthenticateKey("secret", 0);
			keys.setAgentPassWD("root");
		} finally {
			keys.close();
		}
		try {
			client.setAgentPassWD("x");
			fail();
		} catch (AgentException ex) {
			assertEquals(370, ex.status);	// this connection did not pass opcode 85
		}
	}

	@Test
	public void addsPrimaryAgentAndProxy() throws Exception {
		client.addPrimaryIP("127.0.0.2", ctlr.getPort());
		assertEquals(ctlr.getPort(), proxy.getJobByIp("127.0.0.2").port);
		assertEquals("127.0.0.2", NpcMain.cfgHandler().getProperty("AGENT_ADDR2"));

		byte[] r = call(84, Tool.getIpByte("127.0.0.3"));
		assertEquals(350, Tool.getInt(r, 16, 2));
		IPEntry peer = proxy.getIPEntryByIp("127.0.0.3");
		assertNotNull(peer);
		assertTrue(Files.readAllLines(Paths.get(proxy.proxyFile)).contains("127.0.0.3"));
		proxy.removeIPEntry(peer);
	}

	@Test
	public void windowsShowTheControllerAndItsLog() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final Object[] found = new Object[3];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				LogFrame logs = new LogFrame(proxy);
				JTable t = logs.logTables[logs.jTabbedPane1.indexOfTab("UID:" + UID)];
				for (int r = 0; r < t.getRowCount(); r++) {
					for (int c = 0; c < t.getColumnCount(); c++)
						t.prepareRenderer(t.getCellRenderer(r, c), r, c);	// icons and time, as painted
					if ("Controller agent started".equals(t.getValueAt(r, 4)))
						found[0] = t.getValueAt(r, 1);
				}
				logs.dispose();
				ConfigFrame cfg = new ConfigFrame(proxy);
				for (int r = 0; r < cfg.agentTable.getRowCount(); r++)
					if (IP.equals(cfg.agentTable.getValueAt(r, 0))) {
						found[1] = cfg.agentTable.getValueAt(r, 3);
						found[2] = cfg.agentTable.getValueAt(r, 4);
					}
				cfg.dispose();
			}
		});
		assertEquals(Integer.valueOf(1), found[0]);
		assertEquals(Integer.valueOf(1), found[1]);
		assertEquals("Valid", found[2]);
	}
}
