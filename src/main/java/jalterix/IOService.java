package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.message.CreateAgentCmd;
import jalterix.message.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import tool.Tool;

/**
 * The connection of one Agent to a controller agent, over a plain or an SSL socket (agent.useSSL).
 * A reader thread hands each reply to the request with the same request id and queues the
 * packets the agent sends on its own for a NotifyHandleThread. When the connection is lost it
 * sets agent.IO_DOWN and queues a notification 113 (connection lost) for the handler.
 */
public class IOService implements Runnable {
	/** opcodes of the packets the agent sends on its own */
	static final int[] NOTIFY_CODES = { 52, 59, 61, 113, 114, 350, 362 };
	/** AgentException status: connection lost or closed / no reply within Timeout */
	static final int CONNECTION_LOST = 0x386, NO_REPLY = 0x387;
	static final int CONNECT_TIMEOUT = 15000;
	static final int MAX_PAYLOAD = 0x1000000;
	static final long SES_POLL_PERIOD = 10000;

	//reply timeouts in ms, chosen by Agent.setIOTimeout per utility; 0 waits for ever
	public int NoTimeout = 0;
	public int DefaultManageTimeout = 30000;
	public int RAIDWatchMiscTimeout = 60000;
	public int SANWatchTimeout = 60000;
	public int CentralManageTimeout = 30000;
	public int EonPathTimeout = 120000;
	public int Timeout = DefaultManageTimeout;
	//EI opcode of the pass-through being sent, for the log
	public int funcCode;

	Agent agent;
	Socket so;
	DataInputStream in;
	OutputStream out;
	boolean closed, down;
	//request id -> reply, null until the reply arrives
	HashMap replies = new HashMap();
	List notifyBuf = new CopyOnWriteArrayList();
	Thread notifier, sesPoller;
	volatile long sesMagic;
	volatile boolean sesPoll;

	public IOService(Agent agent, String ip, int port) throws IOException {
		this(agent, ip, port, false, true);
	}

	/**
	 * @param simple true: no handling of the agent's notifications
	 */
	public IOService(Agent agent, String ip, int port, boolean simple) throws IOException {
		this(agent, ip, port, false, !simple);
	}

	/**
	 * @param ses poll the SAF-TE/SES device status in the background (see
	 * setSESPollThreadUpdateSafteDeviceStatus)
	 * @param notify handle the agent's notifications
	 */
	public IOService(Agent agent, String ip, int port, boolean ses, boolean notify) throws IOException {
		this.agent = agent;
		so = new Socket();
		try {
			so.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
			if (agent.useSSL) {
				so.setSoTimeout(CONNECT_TIMEOUT);
				SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
						.createSocket(so, ip, port, true);
				ssl.startHandshake();
				so = ssl;
				so.setSoTimeout(0);
			}
			in = new DataInputStream(so.getInputStream());
			out = so.getOutputStream();
		} catch (IOException e) {
			so.close();
			throw e;
		}
		if (notify)
			notifier = start(new NotifyHandleThread(agent, notifyBuf, agent.evtObservable), "notify " + ip);
		if (ses)
			sesPoller = start(new Runnable() {
				public void run() {
					pollSES();
				}
			}, "SES poll " + ip);
		start(this, "IO service " + ip);
	}

	private static Thread start(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Reader: replies go to their waiting request (others are dropped, e.g. an answer to alive),
	 * notifications to the notify buffer.
	 */
	public void run() {
		try {
			while (true) {
				byte[] head = new byte[CreateAgentCmd.HEADER];
				in.readFully(head);
				int len = Tool.getInt(head, 20, 4);
				if ((head[0] & 0xff) != 0xfa || (head[1] & 0xff) != 0xae || len < 0 || len > MAX_PAYLOAD)
					throw new IOException("bad packet header");
				byte[] pkt = new byte[head.length + len + 4];
				System.arraycopy(head, 0, pkt, 0, head.length);
				in.readFully(pkt, head.length, len + 4);
				if (isNotify(Tool.getInt(pkt, 4, 2))) {
					if (notifier != null)
						notifyBuf.add(pkt);
					continue;
				}
				Integer id = Integer.valueOf(Tool.getInt(pkt, 12, 4));
				synchronized (replies) {
					if (replies.containsKey(id)) {
						replies.put(id, pkt);
						replies.notifyAll();
					}
				}
			}
		} catch (IOException e) {
			lost(e);
		}
	}

	private static boolean isNotify(int opcode) {
		for (int i = 0; i < NOTIFY_CODES.length; i++)
			if (NOTIFY_CODES[i] == opcode)
				return true;
		return false;
	}

	/** the connection broke without close(): mark the agent down and tell the handler (113) */
	private void lost(Exception e) {
		synchronized (replies) {
			if (closed || down)
				return;
			down = true;
			replies.notifyAll();
		}
		agent.IO_DOWN = true;
		Tool.printDebugMsg("IO service connection lost " + agent.ip, e);
		try {
			so.close();
		} catch (IOException ex) {
		}
		notifyBuf.add(CreateAgentCmd.seal(CreateAgentCmd.packet(113, 0, 0)));
	}

	private void send(byte[] pkt, int opcode) throws AgentException {
		if (closed || down)
			throw new AgentException(CONNECTION_LOST, opcode);
		try {
			synchronized (out) {
				out.write(pkt);
				out.flush();
			}
		} catch (IOException e) {
			lost(e);
			throw new AgentException(CONNECTION_LOST, opcode);
		}
	}

	/**
	 * Sends one request and waits for the reply with its request id, at most Timeout ms.
	 */
	public Message sendAndReceive(byte[] pkt) throws AgentException {
		Integer id = Integer.valueOf(Tool.getInt(pkt, 12, 4));
		int opcode = Tool.getInt(pkt, 4, 2);
		synchronized (replies) {
			replies.put(id, null);
		}
		try {
			send(pkt, opcode);
			long end = System.currentTimeMillis() + Timeout;
			synchronized (replies) {
				while (replies.get(id) == null) {
					if (closed || down)
						throw new AgentException(CONNECTION_LOST, opcode);
					long wait = 0;
					if (Timeout != NoTimeout) {
						wait = end - System.currentTimeMillis();
						if (wait <= 0) {
							Tool.printDebugMsg("IO service: no reply from " + agent.ip + " to opcode " + opcode
									+ (opcode == CreateAgentCmd.ND_PASS_THROUGH ? " (EI 0x" + Integer.toHexString(funcCode) + ")" : ""));
							throw new AgentException(NO_REPLY, opcode);
						}
					}
					replies.wait(wait);
				}
				return new Message((byte[]) replies.get(id));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new AgentException(CONNECTION_LOST, opcode);
		} finally {
			synchronized (replies) {
				replies.remove(id);
			}
		}
	}

	/** sends without waiting for a reply */
	public void onlySend(byte[] pkt) throws AgentException {
		send(pkt, Tool.getInt(pkt, 4, 2));
	}

	public Socket getSockInfo() {
		return so;
	}

	public void close() {
		synchronized (replies) {
			closed = true;
			replies.notifyAll();
		}
		try {
			so.close();
		} catch (IOException e) {
		}
		if (notifier != null)
			notifier.interrupt();
		if (sesPoller != null)
			sesPoller.interrupt();
	}

	/**
	 * Lets the SES poll thread (ses on) refresh the SAF-TE device status, or stops it.
	 *
	 * @param magicNo the general-target update sequence number the caller's data belongs to;
	 * the status is read again whenever the controller reports another one
	 */
	public void setSESPollThreadUpdateSafteDeviceStatus(long magicNo, boolean canDoPollSafteDevs) {
		sesMagic = magicNo;
		sesPoll = canDoPollSafteDevs;
	}

	void pollSES() {
		try {
			while (!closed && !down) {
				Thread.sleep(SES_POLL_PERIOD);
				Device device = agent.device;
				if (!sesPoll || device == null)
					continue;
				try {
					byte[] seq = new byte[12];
					device.getGeneralUpdateSeqNum(seq);
					long n = Tool.getLong(seq, 8, 4);
					if (n == sesMagic)
						continue;
					for (Iterator i = device.SAFTEDevices.values().iterator(); i.hasNext();) {
						List devs = (List) i.next();
						device.getAllDeviceStatus((SAFTEDevice[]) devs.toArray(new SAFTEDevice[0]));
					}
					sesMagic = n;
				} catch (Exception e) {
					Tool.printDebugMsg("IO service SES poll", e);
				}
			}
		} catch (InterruptedException e) {
		}
	}
}
