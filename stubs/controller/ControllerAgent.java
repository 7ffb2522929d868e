package controller;

import jalterix.Device;
import jalterix.data.EIObject;
import jalterix.data.EonPathDevStats;
import jalterix.data.EonPathLun;
import jalterix.data.EonPathMultipathDev;
import jalterix.dataService.dataServiceCode;
import jalterix.event.Event;
import jalterix.message.CreateAgentCmd;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import tool.Tool;

/**
 * Stands in for a storage controller's agent (the controller is a device, not rebuilt). It
 * listens on loopback and answers the Agent protocol of jalterix.Agent for one controller kept
 * in memory: a host and a drive channel, three drives, one logical drive mapped to LUN 0, an
 * event log. Packets, pages, records and events are built through the project's own layouts
 * (CreateAgentCmd, the .def files through EIObject, Event's offsets). A line
 * "event &lt;severity&gt; &lt;text&gt;" on standard input appends an event and pushes the event
 * notification (52) to the clients that registered. Write commands are logged to standard output
 * and applied where the state holds the object; licence queries answer "no licence". Given a
 * multicast group it also answers the auto-discovery request of Agent.sendGetAllHbaNotify, and
 * then listens on all addresses, as discovery hands out the address its answer comes from.
 * Pass-through commands for device ID 0 go to the host snapshot agent part (SnapshotCmd login,
 * the host's disks and their partitions: the logical drive's partitions as LUN-mapped).
 * It keeps the agent's settings (GET/SAVE_CONFIG_INFO, the pull period), files by name in memory
 * (READ/WRITE_FILE(_EXT)), the host multipath driver's devices (the EonPath commands), the
 * logical drive's partitions (EI 0x41) and the data-service snapshot containers (SAS) made on
 * them.
 */
public class ControllerAgent implements Runnable {
	public static final int DEFAULT_PORT = 58632, DISCOVERY_PORT = 58631;
	public static final String DEFAULT_PASSWORD = "1234";
	public static final String USAGE = "usage: ControllerAgent [port [password [discovery group]]]"
			+ " (defaults: 58632, password " + DEFAULT_PASSWORD + ", no auto discovery);"
			+ " stdin: event <severity 1-3> <text>";
	public static final int DEVICE_ID = 1, UID = 0x3A5C1, LD_ID = 0x2E4F17A0;
	static final int OK = 350, WRONG_PASSWORD = 0x159, VERSION = 0x15b, NOT_SUPPORTED = 348,
			UNKNOWN_DEVICE = 0x15d, END_OF_LOG = 358, NO_SUCH_FILE = 351;
	/** the host multipath driver's version (EonPath opcode 50) */
	static final String DRIVER_VERSION = "1.0";
	/** partition attribute flag: a data service is on the partition */
	static final int PART_DATA_SERVICE = 0x20;
	/** EonPath result of a refused operation */
	static final int EONPATH_FAILED = 1;
	/** uids of the LUNs the host's multipath driver sees, sorted: the logical drive through two paths */
	static final long[] LUNS = { 1, 2 };
	/** EI status of a command the controller does not know */
	static final int EI_UNSUPPORTED = 1;
	/** EI ops acknowledged as writes (those the client takes the lock for) */
	static final int[] WRITES = { 0x02, 0x12, 0x33, 0x34, 0x35, 0x37, 0x42, 0x52, 0x53, 0x63, 0x64, 0x65, 0x66 };
	/** the private half of the proxy's key pair (jaldero.RSA) */
	static final BigInteger MODULUS = new BigInteger("cc4d76f899f73d1e9250ef48d90aba06490b6d64c0d625b7e28f6986e084a8d17f299346104370bd22a8903270a297e997e4b7c83a7f35e0710b4bdc0664d2193f5a4380ef73a557294342993bd66e01669fe6f411340d3fa7ae7d21af624c3a716df6ead2dcd0bddd2917188128cbe2e85ea79c7ef6b89af10af9a0f02be017", 16);
	static final BigInteger PRIVATE_EXPONENT = new BigInteger("19fd4cc2294bf3617d39808722dd23770339c9ebc44039c21fb720b480c13f7c8f11a9e382d421765dff5580a52579efc45bdb29448fc439ce07a2d9d59263cb89e6e913e4e1e0c5a40ffde82dd4b98e14f7acd1d5c0680d768ed31a9d94742b24f0a7913e67ea1f1a311efdb80a68220786180c2a347194cb36270f00bc9a31", 16);

	/** a record built through its layout file */
	static class Rec extends EIObject {
		Rec(String def, int size) {
			super(new byte[size], 0, def, null);
		}

		Rec put(String key, long v) {
			int[] f = field(key);
			Tool.setValue(source, v, f[0], f[1]);
			return this;
		}

		Rec put(String key, String s) {
			int[] f = field(key);
			byte[] b = s.getBytes();
			Arrays.fill(source, f[0], f[0] + f[1], (byte) 0);
			Tool.setValue(source, b, f[0], Math.min(b.length, f[1]));
			return this;
		}

		int size(String key) {
			return field(key)[1];
		}
	}

	ServerSocket server;
	String password;
	HashMap pages = new HashMap();	// page * 256 + subpage -> page data
	Rec[] channels, drives;
	Rec ld;
	HashMap globalAttributes = new HashMap();
	List events = new ArrayList();	// records; the first has index earliest
	long earliest = 1;
	List sessions = new ArrayList();
	byte[] config = new byte[12];	// agent settings as GET_CONFIG_INFO gives them
	int pull;	// event pull period of the controller
	HashMap files = new HashMap();	// file name -> contents
	List mds = new ArrayList();	// multipath devices (Md)
	List parts = new ArrayList();	// partitions of the logical drive: {offset, size in 512-byte sectors, tag, flags}
	List sass = new ArrayList();	// snapshot containers (dsSAS.def records), by rising uid
	long lastSas;	// uid of the last one made
	public int nrcPauses;
	public boolean nrcPaused;

	public ControllerAgent(int port, String password) throws IOException {
		this(port, password, InetAddress.getLoopbackAddress());
	}

	/** @param bind the address to listen on, null for all */
	public ControllerAgent(int port, String password, InetAddress bind) throws IOException {
		this.password = password;
		server = new ServerSocket(port, 50, bind);
		Tool.setValue(config, getPort(), 2, 2);
		for (int i = 0; i < Device.CFG_PAGES.length; i++)
			pages.put(Integer.valueOf(Device.CFG_PAGES[i][0] * 256 + Device.CFG_PAGES[i][1]), new byte[Device.CFG_PAGES[i][2]]);
		page(0, 0, new Rec("page00.def", 96).put("EISpecVersionMajor", 2).put("EISpecVersionMinor", 30)
				.put("TotalChannelCount", 2).put("HostChannelCount", 1).put("DriveChannelCount", 1)
				.put("CacheSize", 512).put("SerialNumber", UID).put("MaxSupportedPartitionCountPerLogicalVolume", 8));
		page(1, 8, new Rec("page18.def", 256).put("UniqueID", UID).put("ModelName", "FS-2400")
				.put("ControllerName", "Stand-in controller").put("VendorName", "Quadefen"));
		page(1, 9, new Rec("page19.def", 16).put("ExternalFirmwareVersion", "2.30A"));
		channels = new Rec[] {
				channel(0, 2, 1).put("ChannelSCSIIDBitmap", 1).put("MaxSupportedSCSIID", 16).put("MaxSupportedSCSILUNperID", 8),
				channel(1, 5, 0).put("PrimaryControllerDrive-sideChannelSCSIID", 7) };
		drives = new Rec[3];
		for (int i = 0; i < drives.length; i++)
			drives[i] = new Rec("disk.def", 124).put("LogicalChannelNumber", 1).put("PhysicalChannelNumber", 1)
					.put("SCSIID", i).put("DriveType", 5).put("SlotNumber", i).put("DriveSize", 1L << 31)
					.put("LogicalDriveID", i < 2 ? LD_ID : 0).put("DriveStatus", i < 2 ? 1 : 3);
		ld = new Rec("ld342.def", 124).put("LogicalDriveID", LD_ID).put("LogicalDriveRAIDLevel", 1)
				.put("NumberOfBlock", 1L << 31).put("NumberOfBlockToBe", 1L << 31).put("BlockSize", 512)
				.put("On-LineSCSIDriveCount", 2).put("TotalMemberDriveCountAfterMigration", 2).put("LogicalDriveMode", 1)
				.put("LogicalDriveName", "LD0");
		ld.put("LogicalDriveNameMaximumLength", ld.size("LogicalDriveName") - 1);
		parts.add(new long[] { 0, ld.getLongValue("NumberOfBlock") * ld.getIntValue("BlockSize") / 512, 1, 0 });
		int[] values = { 1, 32, 256, 16, 8, 1, 1, 1, 0, 1 };
		for (int i = 0; i < values.length; i++)
			globalAttributes.put(dataServiceCode.GlobalAttribute[i], Integer.valueOf(values[i]));
		addEvent(1, "Controller agent started");
	}

	void page(int p, int s, Rec r) {
		pages.put(Integer.valueOf(p * 256 + s), r.source);
	}

	static Rec channel(int n, int type, int mode) {
		return new Rec("channel.def", 284).put("LogicalChannelNumber", n).put("PhysicalChannelNumber", n)
				.put("ChannelType", type).put("ChannelModeFlags", mode);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		try {
			final ControllerAgent agent = new ControllerAgent(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
					args.length > 1 ? args[1] : DEFAULT_PASSWORD, args.length > 2 ? null : InetAddress.getLoopbackAddress());
			if (args.length > 2)
				agent.discovery(args[2]);
			new Thread(agent, "controller agent").start();
			System.out.println("controller agent on port " + agent.getPort() + "; " + USAGE);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null;)
				agent.command(line);
		} catch (NumberFormatException e) {
			System.out.println(USAGE);
		}
	}

	/** a command line of standard input */
	public void command(String line) {
		String[] w = line.trim().split("\\s+", 3);
		if (w.length == 3 && w[0].equals("event") && w[1].matches("[1-3]"))
			addEvent(Integer.parseInt(w[1]), w[2]);
		else if (line.trim().length() > 0)
			System.out.println(USAGE);
	}

	/** appends a controller event and tells the registered clients the new next index */
	public synchronized void addEvent(int severity, String text) {
		byte[] r = new byte[Event.EVTSIZE];
		LocalDateTime t = LocalDateTime.now();
		r[Event.TYPE] = 1;
		r[Event.SEVERITY] = (byte) severity;
		Tool.setValue(r, t.getYear(), Event.YEAR, 2);
		r[Event.MONTH] = (byte) t.getMonthValue();
		r[Event.DAY] = (byte) t.getDayOfMonth();
		r[Event.HOUR] = (byte) t.getHour();
		r[Event.MINUTE] = (byte) t.getMinute();
		r[Event.SECOND] = (byte) t.getSecond();
		byte[] b = text.getBytes();
		Tool.setValue(r, b, Event.TEXT, Math.min(b.length, r.length - Event.TEXT));
		events.add(r);
		System.out.println("event " + (next() - 1) + ": " + severity + " " + text);
		byte[] p = CreateAgentCmd.packet(52, 8, 0);
		Tool.setValue(p, DEVICE_ID, 40, 4);
		Tool.setValue(p, next(), 44, 4);
		CreateAgentCmd.seal(p);
		for (Iterator i = sessions.iterator(); i.hasNext();) {
			Session s = (Session) i.next();
			if (s.registered)
				s.send(p);
		}
	}

	long next() {
		return earliest + events.size();
	}

	/** accepts clients, one thread each */
	public void run() {
		try {
			while (true) {
				Socket so = server.accept();
				Session s = new Session(so);
				synchronized (this) {
					sessions.add(s);
				}
				new Thread(s, "agent session " + so.getPort()).start();
			}
		} catch (IOException e) {
		}
	}

	public void close() throws IOException {
		server.close();
		synchronized (this) {
			for (Iterator i = sessions.iterator(); i.hasNext();)
				((Session) i.next()).so.close();
		}
	}

	/** answers the discovery request (FA AE tag force) on the group with FA AE tag 0, port, uid */
	void discovery(String group) throws IOException {
		final InetAddress g = InetAddress.getByName(group);
		final MulticastSocket so = new MulticastSocket(DISCOVERY_PORT);
		so.joinGroup(g);
		new Thread("auto discovery") {
			public void run() {
				byte[] b = new byte[1024];
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(b, b.length);
						so.receive(p);
						if (p.getLength() != 4 || (b[0] & 0xff) != 0xfa || (b[1] & 0xff) != 0xae)
							continue;
						byte[] a = new byte[12];
						System.arraycopy(b, 0, a, 0, 3);
						Tool.setValue(a, getPort(), 4, 2);
						Tool.setValue(a, UID, 8, 4);
						so.send(new DatagramPacket(a, a.length, g, DISCOVERY_PORT));
						System.out.println("discovery request from " + p.getAddress().getHostAddress() + " answered");
					}
				} catch (IOException e) {
				}
			}
		}.start();
	}

	/** one client connection */
	class Session implements Runnable {
		Socket so;
		OutputStream out;
		boolean registered, authenticated;
		int proMaj, proMin;

		Session(Socket so) throws IOException {
			this.so = so;
			out = so.getOutputStream();
		}

		void send(byte[] p) {
			try {
				synchronized (out) {
					out.write(p);
				}
			} catch (IOException e) {
			}
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(so.getInputStream());
				while (true) {
					byte[] p = new byte[CreateAgentCmd.HEADER];
					in.readFully(p);
					int len = Tool.getInt(p, 20, 4);
					if ((p[0] & 0xff) != 0xfa || (p[1] & 0xff) != 0xae || len < 0 || len > 0x100000)
						throw new IOException("bad packet header");
					p = Arrays.copyOf(p, p.length + len + 4);
					in.readFully(p, CreateAgentCmd.HEADER, len + 4);
					CRC32 crc = new CRC32();
					crc.update(p, 0, p.length - 4);
					if (crc.getValue() != Tool.getLong(p, p.length - 4, 4))
						throw new IOException("bad CRC");
					int op = Tool.getInt(p, 4, 2);
					if (op != CreateAgentCmd.ALIVE) {
						byte[] r;
						synchronized (ControllerAgent.this) {
							r = answer(p, op);
						}
						send(r);
					}
				}
			} catch (IOException e) {
				System.out.println("client " + so.getInetAddress().getHostAddress() + " left" + (e.getMessage() == null ? "" : ": " + e.getMessage()));
			} finally {
				synchronized (ControllerAgent.this) {
					sessions.remove(this);
				}
				try {
					so.close();
				} catch (IOException e) {
				}
			}
		}

		/** the reply packet to request p */
		byte[] answer(byte[] p, int op) {
			int dev = Tool.getInt(p, 40, 4);
			byte[] b = new byte[0];
			int status = OK;
			switch (op) {
			case CreateAgentCmd.LOGIN:
				proMaj = p[42];
				proMin = p[43];
				if (proMaj * 256 + proMin > 0x400)
					status = VERSION;
				b = new byte[12];
				b[0] = 4;
				b[4] = 3;
				break;
			case CreateAgentCmd.LOGOUT:
				registered = false;
				break;
			case CreateAgentCmd.MISC_INFO:
				b = new byte[16];
				break;
			case CreateAgentCmd.GET_ALL_COMM:
				b = new byte[proMaj >= 4 ? 64 : 48];
				Tool.setValue(b, DEVICE_ID, 4, 4);
				Tool.setValue(b, UID, proMaj >= 4 ? 52 : 36, 4);
				break;
			case CreateAgentCmd.CMD_ON_NRC:
				nrcPaused = p[40] == 1;
				if (nrcPaused)
					nrcPauses++;
				System.out.println(nrcPaused ? "NRC paused for " + Tool.getInt(p, 44, 4) + " s" : "NRC started");
				break;
			case CreateAgentCmd.REGISTER:
			case CreateAgentCmd.REGISTER_PRIMARY:
			case CreateAgentCmd.UNREGISTER:
			case CreateAgentCmd.GET_EVENT_INDEX:
				if (dev != DEVICE_ID)
					return reply(p, UNKNOWN_DEVICE, b);
				if (op != CreateAgentCmd.GET_EVENT_INDEX)
					registered = op != CreateAgentCmd.UNREGISTER;
				b = new byte[20];
				Tool.setValue(b, next(), 4, 4);
				Tool.setValue(b, earliest, 16, 4);
				break;
			case CreateAgentCmd.GET_EVENT:
				long start = Math.max(earliest, Tool.getLong(p, 44, 4));
				int n = (int) Math.min(next() - start, (Tool.getInt(p, 16, 4) - 8) / Event.EVTSIZE);
				if (dev != DEVICE_ID || n <= 0)
					return reply(p, dev != DEVICE_ID ? UNKNOWN_DEVICE : END_OF_LOG, b);
				b = new byte[8 + n * Event.EVTSIZE];
				Tool.setValue(b, DEVICE_ID, 0, 4);
				Tool.setValue(b, start, 4, 4);
				for (int i = 0; i < n; i++)
					Tool.setValue(b, (byte[]) events.get((int) (start - earliest) + i), 8 + i * Event.EVTSIZE, Event.EVTSIZE);
				break;
			case CreateAgentCmd.CLEAR_LOG:
				long to = Math.min(Math.max(earliest, Tool.getLong(p, 44, 4)), next());
				events.subList(0, (int) (to - earliest)).clear();
				earliest = to;
				System.out.println("event log cleared before " + to);
				b = new byte[8];
				Tool.setValue(b, earliest, 4, 4);
				break;
			case CreateAgentCmd.LOCK:
			case CreateAgentCmd.FORCE_LOCK:
			case CreateAgentCmd.AUTHENTICATE:
			case CreateAgentCmd.AGENT_AUTHENTICATE:
				if (!password.equals(secret(p)))
					return reply(p, WRONG_PASSWORD, b);
				authenticated = true;
				System.out.println("opcode " + op + ": password accepted");
				break;
			case CreateAgentCmd.SET_PASSWORD:
				if (!authenticated)
					return reply(p, WRONG_PASSWORD, b);
				password = secret(p);
				System.out.println("agent password changed");
				break;
			case CreateAgentCmd.PROXY_KEY_AUTHENTICATE:
				byte[] key = Tool.getByte(p, 52, Tool.getInt(p, 48, 4));
				BigInteger ip = new BigInteger(1, Tool.reverse(key)).modPow(PRIVATE_EXPONENT, MODULUS);
				if (ip.longValue() != Tool.getLong(so.getInetAddress().getAddress(), 0, 4))
					return reply(p, WRONG_PASSWORD, b);
				authenticated = true;
				break;
			case CreateAgentCmd.UNLOCK:
			case CreateAgentCmd.LOCK_ANYWAY:
				System.out.println("opcode " + op + " (lock) acknowledged");
				break;
			case CreateAgentCmd.ND_PASS_THROUGH:
				byte[] ipb = Tool.getByte(p, 48, Tool.getInt(p, 20, 4) - 8);
				if (dev == 0 && Tool.getInt(ipb, 0, 4) == 0xfdfa0000)
					b = snapshot(ipb);
				else if (dev == DEVICE_ID)
					b = ei(ipb, Tool.getInt(ipb, 2, 2));
				else
					return reply(p, UNKNOWN_DEVICE, b);
				b = Arrays.copyOf(b, Math.min(b.length, Tool.getInt(p, 16, 4)));
				break;
			case CreateAgentCmd.GET_CONFIG_INFO:
				b = Arrays.copyOf(config, config.length + 8);
				Tool.setValue(b, UID, 12, 4);
				Tool.setValue(b, pull, 16, 2);
				break;
			case CreateAgentCmd.SAVE_CONFIG_INFO:
				System.arraycopy(p, 40, config, 0, config.length);
				System.out.println("agent configuration saved");
				break;
			case CreateAgentCmd.PULL_EVENT_PERIOD:
				if (dev != UID)
					return reply(p, UNKNOWN_DEVICE, b);
				pull = Tool.getInt(p, 44, 4);
				break;
			case CreateAgentCmd.READ_FILE:
			case CreateAgentCmd.READ_FILE_EXT:
			case CreateAgentCmd.WRITE_FILE:
			case CreateAgentCmd.WRITE_FILE_EXT:
				b = file(p, op == CreateAgentCmd.WRITE_FILE || op == CreateAgentCmd.WRITE_FILE_EXT);
				if (b == null)
					return reply(p, NO_SUCH_FILE, new byte[0]);
				break;
			default:
				if (op >= CreateAgentCmd.EONPATH_PING && op <= CreateAgentCmd.EONPATH_DRIVER_VERSION) {
					b = eonPath(p, op);
					break;
				}
				System.out.println("opcode " + op + " not supported");
				status = NOT_SUPPORTED;
			}
			return reply(p, status, b);
		}

		/** the password (or key) of a LOCK-like request: [48] length, [52] bytes */
		String secret(byte[] p) {
			return new String(p, 52, Tool.getInt(p, 48, 4));
		}
	}

	/** reply packet: the request's opcode and id, type 1, status, payload */
	static byte[] reply(byte[] req, int status, byte[] payload) {
		byte[] r = CreateAgentCmd.packet(Tool.getInt(req, 4, 2), payload.length, status);
		System.arraycopy(req, 12, r, 12, 4);
		r[8] = 1;
		Tool.setValue(r, payload, CreateAgentCmd.HEADER, payload.length);
		return CreateAgentCmd.seal(r);
	}

	/** an EI reply: the command's version and opcode, status, additional status, body */
	static byte[] eiReply(byte[] ipb, int status, int addStatus, byte[] body) {
		byte[] r = new byte[8 + body.length];
		System.arraycopy(ipb, 0, r, 0, 4);
		Tool.setValue(r, status, 4, 2);
		Tool.setValue(r, addStatus, 6, 2);
		Tool.setValue(r, body, 8, body.length);
		return r;
	}

	/** a list reply body: count (cntLen bytes) at 0, 4-byte entries from 4 */
	static byte[] list(int cntLen, int[] entries) {
		byte[] b = new byte[4 + 4 * entries.length];
		Tool.setValue(b, entries.length, 0, cntLen);
		for (int i = 0; i < entries.length; i++)
			Tool.setValue(b, entries[i], 4 + 4 * i, 4);
		return b;
	}

	/** the controller's answer to one EI command */
	byte[] ei(byte[] ipb, int op) {
		switch (op) {
		case 0x0001: {
			int p = ipb[6], s = ipb[7];
			byte[] page = (byte[]) pages.get(Integer.valueOf(p * 256 + s));
			if (p == 1 && s == 1)	// general target: no SAF-TE/SES unit, capability 0
				return eiReply(ipb, 0, 0, new byte[36]);
			if (p == 1 && s == 2)
				return dataService(ipb, Tool.getByte(ipb, 8, ipb.length - 8));
			if (page == null)
				break;
			byte[] b = new byte[4 + page.length];
			b[0] = (byte) p;
			b[1] = (byte) s;
			Tool.setValue(b, page.length, 2, 2);
			Tool.setValue(b, page, 4, page.length);
			return eiReply(ipb, 0, 0, b);
		}
		case 0x0002: {
			byte[] page = (byte[]) pages.get(Integer.valueOf(ipb[6] * 256 + ipb[7]));
			if (page == null)
				break;
			int len = Math.min(Tool.getInt(ipb, 8, 2), page.length);
			System.arraycopy(ipb, 12, page, 0, len);
			System.out.println("page " + ipb[6] + "/" + ipb[7] + " set, " + len + " bytes");
			return eiReply(ipb, 0, 0, new byte[4]);
		}
		case 0x0008:	// licence key information: no licence
			if ((ipb[4] & 0xff) == 0x84 && ipb[8] == 0x21)
				return eiReply(ipb, 0, 0xffff, new byte[12]);
			break;
		case 0x0011: {	// channel: type 0 logical number, 1 n-th drive channel, 2 n-th host channel
			int type = ipb[5], n = ipb[4];
			for (int i = 0; i < channels.length; i++)
				if (type == 0 ? channels[i].getIntValue("LogicalChannelNumber") == n
						: (channels[i].getIntValue("ChannelModeFlags") & 1) == type - 1 && n-- == 0)
					return eiReply(ipb, 0, 0, channels[i].source);
			break;
		}
		case 0x0021: {	// drives of a channel (255 all) of type 0xff (all) or 0 (members of LD)
			ArrayList l = new ArrayList();
			for (int i = 0; i < drives.length; i++)
				if (((ipb[4] & 0xff) == 255 || drives[i].getIntValue("LogicalChannelNumber") == ipb[4])
						&& ((ipb[5] & 0xff) == 0xff || ipb[5] == 0 && drives[i].getIntValue("LogicalDriveID") == Tool.getInt(ipb, 8, 4)))
					l.add(drives[i]);
			int[] e = new int[l.size()];
			for (int i = 0; i < e.length; i++) {
				EIObject d = (EIObject) l.get(i);
				e[i] = d.getIntValue("LogicalChannelNumber") | d.getIntValue("SCSIID") << 8
						| d.getIntValue("SCSILUN") << 16 | d.getIntValue("DriveStatus") << 24;
			}
			return eiReply(ipb, 0, 0, list(2, e));
		}
		case 0x0022:
			for (int i = 0; i < drives.length; i++)
				if (drives[i].getIntValue("LogicalChannelNumber") == ipb[4] && drives[i].getIntValue("SCSIID") == ipb[5]
						&& drives[i].getIntValue("SCSILUN") == ipb[6])
					return eiReply(ipb, 0, 0, drives[i].source);
			break;
		case 0x0029:
			return eiReply(ipb, 0, 0, new Rec("peripheral.def", 20).put("RedundantStatus", 0).source);
		case 0x0031:	// logical drives of a logical volume (0: those in none)
			return eiReply(ipb, 0, 0, list(1, Tool.getInt(ipb, 4, 4) == 0 ? new int[] { LD_ID } : new int[0]));
		case 0x0032:
			if (Tool.getInt(ipb, 4, 4) == LD_ID)
				return eiReply(ipb, 0, 0, ld.source);
			break;
		case 0x0033:	// set logical drive: {8, 0, length, name} renames it
			System.out.println("logical drive " + Integer.toHexString(Tool.getInt(ipb, 4, 4)) + " set, type " + Tool.getInt(ipb, 12, 4));
			if (Tool.getInt(ipb, 4, 4) != LD_ID)
				break;
			if (Tool.getInt(ipb, 12, 4) == 8)
				ld.put("LogicalDriveName", new String(ipb, 24, Tool.getInt(ipb, 20, 4)));
			return eiReply(ipb, 0, 0, new byte[0]);
		case 0x0041: {	// partitions of the logical drive: byte 8 0 the table, n the n-th one's attributes
			int n = ipb[8];
			if (Tool.getInt(ipb, 4, 4) != LD_ID || n > parts.size())
				break;
			byte[] b;
			if (n == 0) {
				b = new byte[8 + 16 * parts.size()];
				b[0] = (byte) parts.size();
				for (int i = 0; i < parts.size(); i++) {
					long[] part = (long[]) parts.get(i);
					Tool.setValue(b, part[0], 8 + 16 * i, 8);
					Tool.setValue(b, part[1], 16 + 16 * i, 8);
				}
			} else {
				long[] part = (long[]) parts.get(n - 1);
				b = new byte[8];
				b[0] = 1;
				Tool.setValue(b, part[3], 4, 1);
				Tool.setValue(b, part[2], 6, 1);
			}
			return eiReply(ipb, 0, 0, b);
		}
		case 0x0051: {	// host LUN map: the logical drive at LUN 0 of the first host ID
			Rec r = new Rec("lunHeader.def", 24);
			if (ipb[4] == 0 && (ipb[5] & 0x0f) == 0 && ipb[6] == 0)
				r.put("LogicalVolumeID", LD_ID).put("PartitionIndex", 0);
			return eiReply(ipb, 0, 0, Tool.shiftByte(r.source, 8));
		}
		case 0x0061:	// no logical volume
			return eiReply(ipb, 0, 0, list(1, new int[0]));
		}
		for (int i = 0; i < WRITES.length; i++)
			if (WRITES[i] == op) {
				System.out.println("EI write 0x" + Integer.toHexString(op) + " acknowledged");
				return eiReply(ipb, 0, 0, new byte[4]);
			}
		System.out.println("EI 0x" + Integer.toHexString(op) + " not supported");
		return eiReply(ipb, EI_UNSUPPORTED, 0, new byte[0]);
	}

	/**
	 * Data services (page 1/2): the interface identifier query (first word 0) and, through the
	 * code it gives, global attribute reads (op 19; an object has no attributes set), SAS
	 * creation on a partition of the logical drive (the create code, type 1: the partition gets
	 * the data-service flag), reading a SAS by id (op 17) and the enumeration (op 1) of SASs
	 * after a uid (other objects: none). The answer follows the 8-byte page header; its own status
	 * is at 4 of it, the additional status (1: no more objects) at 6, an object from 8.
	 */
	byte[] dataService(byte[] ipb, byte[] sel) {
		byte[] b = new byte[32];
		if (Tool.getInt(sel, 0, 4) == 0) {
			String name = new String(sel, 16, Tool.getInt(sel, 14, 2));
			Tool.setValue(b, 6, 12, 2);
			Tool.setValue(b, 8, 14, 2);
			Tool.setValue(b, 4, 18, 2);
			Tool.setValue(b, name.equals(dataServiceCode.DataService_Object_Interface_Identifier) ? 1 : 0, 20, 2);
			return eiReply(ipb, 0, 0, b);
		}
		int op = sel[8], type = sel[9];
		if (Tool.getInt(sel, 0, 2) == 1 && op == 19 && type == 0) {
			Integer v = (Integer) globalAttributes.get(new String(sel, 4 + Tool.getInt(sel, 18, 2), Tool.getInt(sel, 16, 2)));
			if (v != null) {
				Tool.setValue(b, 4, 24, 2);
				Tool.setValue(b, 24, 26, 2);
				Tool.setValue(b, 4, 28, 2);
				b = Arrays.copyOf(b, 36);
				Tool.setValue(b, v.intValue(), 32, 4);
				return eiReply(ipb, 0, 0, b);
			}
		} else if (Tool.getInt(sel, 0, 2) == 1 && op == 19) {
			Tool.setValue(b, 24, 26, 2);
			return eiReply(ipb, 0, 0, b);
		} else if (Tool.getInt(sel, 0, 2) == 1 && (op & 0xff) == Device.createCode && type == 1) {
			// the SAS on the partition whose tag the request gives, over the extent it gives
			for (int i = 0; Tool.getInt(sel, 32, 4) == LD_ID && i < parts.size(); i++) {
				long[] part = (long[]) parts.get(i);
				if (part[2] != Tool.getInt(sel, 36, 4))
					continue;
				part[3] |= PART_DATA_SERVICE;
				sass.add(new Rec("dsSAS.def", 80).put("SectionAllocationSystemUniqueID", ++lastSas)
						.put("ActualMediaExtentCount", 1).put("DataAreaSectionSize", sel[56]).put("InodeTableEntrySize", sel[57]));
				System.out.println("SAS " + lastSas + " made on partition " + i + ", " + Tool.getLong(sel, 48, 8) + " sectors");
				Tool.setValue(b, lastSas, 16, 8);
				return eiReply(ipb, 0, 0, b);
			}
		} else if (Tool.getInt(sel, 0, 2) == 1 && (op == 17 || op == 1) && type == 1) {
			long uid = Tool.getLong(sel, 12, 8);
			for (int i = 0; i < sass.size(); i++) {
				Rec sas = (Rec) sass.get(i);
				long id = sas.getLongValue("SectionAllocationSystemUniqueID");
				if (op == 17 ? id == uid : id > uid) {
					b = Arrays.copyOf(b, 16 + sas.source.length);
					Tool.setValue(b, sas.source, 16, sas.source.length);
					return eiReply(ipb, 0, 0, b);
				}
			}
			Tool.setValue(b, 1, op == 17 ? 12 : 14, 2);	// no such object; no more objects
			return eiReply(ipb, 0, 0, b);
		} else if (Tool.getInt(sel, 0, 2) == 1 && op == 1) {
			Tool.setValue(b, 1, 14, 2);
			return eiReply(ipb, 0, 0, b);
		}
		System.out.println("data service op " + op + " type " + type + " not supported");
		return eiReply(ipb, EI_UNSUPPORTED, 0, new byte[0]);
	}

	/**
	 * The host snapshot agent: login (command 1) with the agent password; the host's disks
	 * (command 2, SnapVol records): disk 0 is the logical drive's partition mapped to LUN 0;
	 * a disk's partitions (command 3, 60-byte records of offset and size): one of its whole size.
	 */
	byte[] snapshot(byte[] ipb) {
		int cmd = Tool.getInt(ipb, 6, 2), status = 0;
		byte[] b = new byte[12];
		if (cmd == 1) {
			int userLen = Tool.getInt(ipb, 8, 2);
			String pwd = new String(ipb, 4 + Tool.getInt(ipb, 14, 2), Tool.getInt(ipb, 12, 2));
			System.out.println("snapshot agent login " + new String(ipb, 4 + Tool.getInt(ipb, 10, 2), userLen));
			if (pwd.equals(password)) {
				byte[] os = System.getProperty("os.name").getBytes();
				b = new byte[20 + os.length];
				b[12] = 1;
				Tool.setValue(b, os.length, 16, 2);
				Tool.setValue(b, os, 20, os.length);
			} else
				status = WRONG_PASSWORD;
		} else if (cmd == 2 || cmd == 3 && Tool.getInt(ipb, 8, 4) == 0) {
			long[] part = (long[]) parts.get(0);
			b = new byte[16 + (cmd == 2 ? 32 : 60)];
			b[12] = 1;
			if (cmd == 2) {
				Tool.setValue(b, LD_ID, 24, 8);
				Tool.setValue(b, LD_ID, 32, 4);
				Tool.setValue(b, part[2], 36, 4);
			} else
				Tool.setValue(b, part[1], 24, 8);
		} else {
			System.out.println("snapshot command " + cmd + " not supported");
			status = EI_UNSUPPORTED;
		}
		System.arraycopy(ipb, 0, b, 0, 8);
		Tool.setValue(b, status, 8, 2);
		return b;
	}

	/**
	 * A file read or write: [44] overwrite (start from an empty file), [48] name length K,
	 * [52] position, [56] length, [60] name, then the data. A read answers the file size, the
	 * length read and 4 bytes, then the data, at most the request's output size in all; null
	 * when there is no such file.
	 */
	byte[] file(byte[] p, boolean write) {
		int k = Tool.getInt(p, 48, 4), pos = Tool.getInt(p, 52, 4), len = Tool.getInt(p, 56, 4);
		String name = new String(p, 60, k);
		byte[] f = (byte[]) files.get(name);
		if (write) {
			if (f == null || Tool.getInt(p, 44, 4) != 0)
				f = new byte[0];
			f = Arrays.copyOf(f, Math.max(f.length, pos + len));
			System.arraycopy(p, 60 + k, f, pos, len);
			files.put(name, f);
			System.out.println("file " + name + ": " + len + " bytes written at " + pos);
			return new byte[0];
		}
		if (f == null)
			return null;
		len = Math.max(0, Math.min(Math.min(len, f.length - pos), Tool.getInt(p, 16, 4) - 12));
		byte[] b = new byte[12 + len];
		Tool.setValue(b, f.length, 0, 4);
		Tool.setValue(b, len, 4, 4);
		System.arraycopy(f, Math.min(pos, f.length), b, 12, len);
		return b;
	}

	/** a multipath device: uid, load-balance policy, its paths as EonPathDevStats member records */
	static class Md {
		long uid;
		int lb;
		List paths = new ArrayList();

		Md(long uid) {
			this.uid = uid;
		}
	}

	/**
	 * The host's multipath driver: devices made of the LUNs in LUNS. A reply has the result
	 * (0 = done) at 0; a list the count at 4 and the records from 8, in the layouts of the
	 * jalterix.data.EonPath* classes; the driver version its text from 4.
	 */
	byte[] eonPath(byte[] p, int op) {
		byte[] a = Arrays.copyOf(p, 64);	// room for the longest request
		long uid = Tool.getLong(a, 40, 8), lun = Tool.getLong(a, 48, 8);
		Md md = null;
		byte[] path = null;
		for (Iterator i = mds.iterator(); i.hasNext();) {
			Md m = (Md) i.next();
			if (m.uid == uid)
				md = m;
		}
		for (int i = 0; md != null && i < md.paths.size(); i++)
			if (Tool.getLong((byte[]) md.paths.get(i), EonPathDevStats.MEMBER_LUN, 8) == lun)
				path = (byte[]) md.paths.get(i);
		byte[] b = new byte[8];
		boolean done = true;
		switch (op) {
		case CreateAgentCmd.EONPATH_DRIVER_VERSION:
			b = new byte[52];
			Tool.setValue(b, DRIVER_VERSION.getBytes(), 4, DRIVER_VERSION.length());
			return b;
		case CreateAgentCmd.EONPATH_LIST_LUN:
			b = new byte[8 + LUNS.length * EonPathLun.SIZE];
			Tool.setValue(b, LUNS.length, 4, 4);
			for (int i = 0; i < LUNS.length; i++)
				Tool.setValue(b, LUNS[i], 8 + i * EonPathLun.SIZE + EonPathLun.UNIQUE_ID, 4);
			return b;
		case CreateAgentCmd.EONPATH_LIST_MD:
			b = new byte[8 + mds.size() * EonPathMultipathDev.SIZE];
			Tool.setValue(b, mds.size(), 4, 4);
			for (int i = 0; i < mds.size(); i++) {
				Md m = (Md) mds.get(i);
				int o = 8 + i * EonPathMultipathDev.SIZE;
				Tool.setValue(b, m.uid, o + EonPathMultipathDev.UID, 8);
				Tool.setValue(b, m.lb, o + EonPathMultipathDev.LB_POLICY, 4);
				Tool.setValue(b, m.paths.size(), o + EonPathMultipathDev.PATH_COUNT, 4);
			}
			return b;
		case CreateAgentCmd.EONPATH_STATISTICS:
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Tool.setValue(b, mds.size(), 4, 4);
			out.writeBytes(b);
			for (Iterator i = mds.iterator(); i.hasNext();) {
				Md m = (Md) i.next();
				byte[] head = new byte[EonPathDevStats.HEAD];
				Tool.setValue(head, m.uid, EonPathDevStats.UID, 8);
				Tool.setValue(head, m.paths.size(), EonPathDevStats.MEMBER_COUNT, 4);
				out.writeBytes(head);
				for (Iterator j = m.paths.iterator(); j.hasNext();)
					out.writeBytes((byte[]) j.next());
			}
			return out.toByteArray();
		case CreateAgentCmd.EONPATH_MAKE_MD:
			done = md == null;
			if (done)
				mds.add(new Md(uid));
			break;
		case CreateAgentCmd.EONPATH_DELETE_MD:
			done = mds.remove(md);
			break;
		case CreateAgentCmd.EONPATH_ADD_PATH:
			done = md != null && path == null && Arrays.binarySearch(LUNS, lun) >= 0;
			if (done) {
				path = new byte[EonPathDevStats.MEMBER];
				Tool.setValue(path, lun, EonPathDevStats.MEMBER_LUN, 8);
				md.paths.add(path);
			}
			break;
		case CreateAgentCmd.EONPATH_REMOVE_PATH:
			done = path != null && md.paths.remove(path);
			break;
		case CreateAgentCmd.EONPATH_SET_DISK:
			done = path != null;
			if (done)
				Tool.setValue(path, Tool.getInt(a, 56, 4), EonPathDevStats.MEMBER_STATE, 4);
			break;
		case CreateAgentCmd.EONPATH_SET_LB:
			done = md != null;
			if (done)
				md.lb = Tool.getInt(a, 48, 4);
			break;
		}
		if (op != CreateAgentCmd.EONPATH_PING)
			System.out.println("EonPath opcode " + op + " on device " + Long.toHexString(uid) + (done ? " done" : " refused"));
		b = new byte[4];
		Tool.setValue(b, done ? 0 : EONPATH_FAILED, 0, 4);
		return b;
	}
}
