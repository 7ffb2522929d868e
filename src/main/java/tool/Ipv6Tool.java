package tool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;

/**
 * IPv6 helpers: finds the scope (interface) a link-local address is reached
 * through, and sends UDP packets to an address given as text or InetAddress.
 */
public class Ipv6Tool {

	/**
	 * @return the address text Java can connect to: host itself, or for an
	 *         IPv6 link-local address without scope the address with the
	 *         scope id of the first interface through which port answers
	 *         within timeout ms
	 */
	public static String getConnectIp(String host, int port, int timeout) {
		try {
			InetAddress addr = InetAddress.getByName(host);
			if (!(addr instanceof Inet6Address) || !addr.isLinkLocalAddress()
					|| ((Inet6Address) addr).getScopeId() != 0)
				return host;
			Enumeration nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) nis.nextElement();
				Socket s = new Socket();
				try {
					InetAddress scoped = Inet6Address.getByAddress(null, addr.getAddress(), ni);
					s.connect(new InetSocketAddress(scoped, port), timeout);
					return scoped.getHostAddress();
				} catch (IOException e) {
					// no IPv6 on this interface, or not reachable through it
				} finally {
					s.close();
				}
			}
		} catch (IOException e) {
			Tool.printDebugMsg("getConnectIp " + host, e);
		}
		return host;
	}

	public static void sendDatagramPacket(DatagramSocket socket, byte[] buf, InetAddress addr, int port) throws IOException {
		socket.send(new DatagramPacket(buf, buf.length, addr, port));
	}

	public static void sendDatagramPacket(DatagramSocket socket, byte[] buf, String host, int port) throws IOException {
		sendDatagramPacket(socket, buf, InetAddress.getByName(host), port);
	}
}
