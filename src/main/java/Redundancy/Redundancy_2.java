package Redundancy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;

import jalterix.message.CreateAgentCmd;

import tool.Tool;

/**
 * Packet link between redundant units. Each unit listens on the same TCP port and keeps one
 * connection to each peer on it. A packet has a fixed size; its last 4 bytes are the CRC32
 * of the bytes before them, LSB first. Packets from a peer address that pass the check go to
 * the receiver; the content is the receiver's business.
 */
public class Redundancy_2 extends Thread
{
	/** Takes the packets received from the peers. */
	public interface Receiver
	{
		void packetReceived(byte[] packet);
	}

	ServerSocket m_server;
	int m_port;
	int m_timeoutTimes;
	int m_packSize;
	ArrayList m_peers;
	Receiver m_receiver;
	// peer ip -> socket of the connection this unit opened
	HashMap m_links = new HashMap();

	public Redundancy_2(int port, int timeoutTimes, int packetSize,
			ArrayList peers, Receiver receiver) throws RedundantException
	{
		super("Redundancy listen thrd");
		m_port = port;
		m_timeoutTimes = timeoutTimes < 1 ? 1 : timeoutTimes;
		m_packSize = packetSize;
		m_peers = new ArrayList(peers);
		m_receiver = receiver;
		try
		{
			m_server = new ServerSocket(port);
		}
		catch (IOException e)
		{
			throw new RedundantException("Redundancy: cannot listen on port "
					+ port + ", " + e.getMessage());
		}
		setDaemon(true);
		start();
	}

	// heartbeats a peer may miss before it counts as lost
	public int getTimeoutTimes()
	{
		return m_timeoutTimes;
	}

	public void run()
	{
		while (true)
		{
			try
			{
				final Socket so = m_server.accept();
				if (!isPeer(so.getInetAddress()))
				{
					so.close();
					continue;
				}
				new Thread("Redundancy receive " + so.getInetAddress().getHostAddress())
				{
					public void run()
					{
						receive(so);
					}
				}.start();
			}
			catch (IOException e)
			{
				if (m_server.isClosed())
					return;
			}
		}
	}

	boolean isPeer(InetAddress addr)
	{
		for (int i = 0; i < m_peers.size(); i++)
		{
			try
			{
				if (InetAddress.getByName((String) m_peers.get(i)).equals(addr))
					return true;
			}
			catch (IOException e)
			{
			}
		}
		return false;
	}

	void receive(Socket so)
	{
		byte[] packet = new byte[m_packSize];
		try
		{
			DataInputStream in = new DataInputStream(so.getInputStream());
			while (true)
			{
				in.readFully(packet);
				CRC32 crc = new CRC32();
				crc.update(packet, 0, m_packSize - 4);
				if (crc.getValue() == Tool.getLong(packet, m_packSize - 4, 4))
					m_receiver.packetReceived((byte[]) packet.clone());
			}
		}
		catch (IOException e)
		{
		}
		try
		{
			so.close();
		}
		catch (IOException e)
		{
		}
	}

	// sends the packet (its last 4 bytes are set to the CRC) to every peer; a peer that
	// cannot be reached is tried again with the next packet
	public synchronized void send(byte[] packet)
	{
		CreateAgentCmd.seal(packet);

		for (int i = 0; i < m_peers.size(); i++)
		{
			String peer = (String) m_peers.get(i);
			Socket so = (Socket) m_links.get(peer);
			try
			{
				if (so == null)
				{
					so = new Socket();
					so.connect(new InetSocketAddress(peer, m_port), 1000);
					m_links.put(peer, so);
				}
				OutputStream out = so.getOutputStream();
				out.write(packet);
				out.flush();
			}
			catch (IOException e)
			{
				m_links.remove(peer);
				try
				{
					so.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}
}
