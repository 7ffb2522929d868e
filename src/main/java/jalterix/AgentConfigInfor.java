package jalterix;

/**
 * The agent's own settings as getConfigInfor returns them: SSL service, listen port, the
 * auto-notify address and port, and the event pull period.
 */
public class AgentConfigInfor {
	public boolean ssl;
	public int listenPort;
	public byte[] autoIP;
	public int autoPort;
	public int pull;

	public AgentConfigInfor(boolean ssl, int listenPort, byte[] autoIP, int autoPort, int pull) {
		this.ssl = ssl;
		this.listenPort = listenPort;
		this.autoIP = autoIP;
		this.autoPort = autoPort;
		this.pull = pull;
	}
}
