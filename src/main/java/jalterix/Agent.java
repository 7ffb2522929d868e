/*
 * Wraps one connection to an agent controller and turns each controller operation into a request
 * and reply exchange. The constructors create a CreateAgentCmd packet builder and an IOService
 * connection. Most operations build a packet with cmd, send it through io.sendAndReceive, let
 * chkStatus throw AgentException on a failed status, and then read fields at fixed offsets in
 * msg.data, where the payload usually starts at byte 40. State is shared between calls: login
 * negotiates proMaj and proMin, which later decide how getAllComm parses its reply. The lock state
 * in HASLOCK, lockPWD and pwdIndex is set by lock, forceLock, lockAnyway and unLock, and is read
 * by the pass-through, batch-object and file methods through needLock and checkLockStatus.
 */
package jalterix;

import jalterix.EonPath.EonPathException;
import jalterix.data.EIObject;
import jalterix.data.EonPathDevStats;
import jalterix.data.EonPathLun;
import jalterix.data.EonPathMultipathDev;
import jalterix.data.PAGE18;
import jalterix.data.PAGE19;
import jalterix.data.ProxyErrInfo;
import jalterix.event.Event;
import jalterix.event.EventHandler;
import jalterix.message.CreateAgentCmd;
import jalterix.message.Message;
import jalterix.vds.event.VdsEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import tool.Ipv6Tool;
import tool.Tool;

/**
 * 此类是用户使用 EI 接口的主类，因为它封装了不同 Agent 命令的实现。
 *
 */
public class Agent {
	/**
	 * Packet builder shared by every operation; it is created with the SSL flag, so each request
	 * it builds follows that choice.
	 */
	CreateAgentCmd cmd;
	//协议版本号，默认为 4.0
	byte proMaj = 0x04, proMin = 0x0;
	//event log 结构大小
	int EVTSIZE = 0x98;
	//用户的身份类型，默认为 0(根据Agent 协议)
	byte clientType;
	//Agent 控制器的连接类
	IOService io;
	//Agent 断开标记
	public boolean IO_DOWN = false;
	//固定用户的设备对象
	Device device;
	//设备锁定标记，用于安全保护，根据功能的需要，在执行某些功能之前，设备需被锁定
	boolean HASLOCK = false;
	//设备锁定项
	int pwdIndex;

	//当前 Agent 协议版本
	public byte verMajor, verMinor, verEngineer;

	//Agent 控制器登录密码
	public byte[] pwd;

	// Config Info
	public AgentConfigInfor configInfor;

	//获取提供的 agent 协议版本号
	public byte supProMaj, supProMin;

	//从 Agent 控制器发现的设备信息
	public ArrayList devices = new ArrayList();

	//标记是否使用 SSL 作为通信层的加密方法
	public boolean useSSL;
	//当前最新的控制器 Event Log 索引
	public long curEvtIndex;
	//当前有效最旧的控制器 Event Log 索引
	public long earliestEvtIndex;
	//Event 日志的观察者，该类提供增加和移去 Event Log 观察者
	public EventObservable evtObservable = new EventObservable();
	//Event 解析类，通过该类可获取阵列上的 Event log 信息。
	public EventHandler evtParsing;



	//设备运行的 IP 地址
	public String ip;
	//Agent 运行的端口号
	public int port;
	//缓存的当前的锁密码
	public String lockPWD;
	//周期状态更新通告事件的通告对象。
	public NotifyHandler handler;
	//EonPath 发送命令时的最大输出数据大小
	public int EonPath_max_output = 0x2000;
	/**
	 * Taken from byte 48 of the login reply; when true, login skips its miscInfo probe.
	 */
	public boolean inband = false; //inband EonPath

	/**
	 * Becomes true only after proxyKeyAuthenticate succeeds; from then on the page, batch-object
	 * and pass-through commands skip checkLockStatus.
	 */
	private boolean useProxyKeyAuthenticate = false;

	/**
	 * Modal dialog that checkLockStatus opens to ask for the controller password when it holds no
	 * lock.
	 */
	JPasswordPanel pwdPanel;

	//IOService 无超时检测
	public static final int NO_TIMEOUT = 0;
	//IOService 默认超时检测
	public static final int UTILITY_DEFAULT = 1;
	//IOService RaidWatch 超时设置
	public static final int UTILITY_RAIDWATCH = 2;
	//IOService 控制器管理超时设置
	public static final int UTILITY_CENTRALIZE_MANAGEMENT = 3;
	//IOService SANWatch 超时设置
	public static final int UTILITY_SANWATCH = 4;
	//IOService EonPath 超时设置
	public static final int UTILITY_EONPATH = 5;
	//通信使用 IPv4 协议栈
	public static final int DeviceSizeIPv4 = 48;
	//通信使用 IPv6 协议栈
	public static final int DeviceSizeIPv6 = 64;

	/**
	 * 构造函数
	 * @param ip 要登陆的目标控制器 IP 地址
	 * @param port 要登陆的目标控制器的 Agent port 号
	 * @param clientType 要登陆 Agent 的用户标识类型
	 * @param ssl 用户是否使用 ssl 通信
	 * @param device 要登陆的 Agent 控制器的有效设备对象引用
	 * @throws IOException
	 */
	public Agent(String ip, int port, byte clientType, boolean ssl, Device device)
			throws IOException {
		// Port is assigned before the IOService is created because getConnectIP reads this.port
		// when it resolves an IPv6 address; all five constructors keep that order.
		cmd = new CreateAgentCmd(ssl);
		this.ip = ip;
		this.port = port;
		this.clientType = clientType;
		this.device = device;
		useSSL = ssl;
		evtParsing = new EventHandler(device);
		evtParsing.init(null);
		this.IO_DOWN = false;
		io = new IOService(this,getConnectIP(ip), port);
	}

	/**
	 * Unlike the first constructor this one creates no EventHandler, so evtParsing stays null; the
	 * simple flag is only handed to IOService.
	 */
	public Agent(String ip, int port, byte clientType, boolean ssl, Device device,boolean simple)
	throws IOException {
cmd = new CreateAgentCmd(ssl);
this.ip = ip;
this.port = port;
this.clientType = clientType;
this.device = device;
useSSL = ssl;
this.IO_DOWN = false;
io = new IOService(this,getConnectIP(ip), port,simple);
}

/**
 * The retryLock and password stored here switch checkLockStatus from prompting with a dialog to
 * calling forceLock with this password up to ten times; evtParsing is not created here.
 */
public Agent(String ip, int port, byte clientType, boolean ssl, Device device,
			boolean ses, boolean notify, boolean retryLock, String password)
					throws IOException {
				cmd = new CreateAgentCmd(ssl);
				this.ip = ip;
				this.port = port;
				this.clientType = clientType;
				this.device = device;
				useSSL = ssl;
				this.IO_DOWN = false;
				io = new IOService(this,getConnectIP(ip), port, ses, notify);
				this.retryLock = retryLock;
				this.password = password;
			}

	/**
	 * No device is given, so device stays null; the EventHandler is built with null, and every
	 * lock check guarded by device != null is skipped.
	 */
	public Agent(String ip, int port, byte clientType, boolean ssl) throws
	IOException, ConnectException {
		cmd = new CreateAgentCmd(ssl);
		this.clientType = clientType;
		useSSL = ssl;
		this.ip = ip;
		this.port = port;
		evtParsing = new EventHandler(device);
		evtParsing.init(null);
		this.IO_DOWN = false;
		io = new IOService(this,getConnectIP(ip), port);
	}

	/**
	 * clientType keeps its default of 0 and no EventHandler is created, so code that reads
	 * evtParsing finds null.
	 */
	public Agent(String ip, int port, boolean ssl) throws IOException, ConnectException {
				cmd = new CreateAgentCmd(ssl);
				useSSL = ssl;
				this.ip = ip;
				this.port = port;
				this.IO_DOWN = false;
				io = new IOService(this,getConnectIP(ip), port);
			}

	/**
	 *
	 * @return the ip which JAVA can connect to
	 */
	String getConnectIP(String ip)
	{
		// Names that resolve to IPv6 addresses are converted by Ipv6Tool.getConnectIp using the
		// current port; IPv4 names, and names that fail to resolve, are returned unchanged after
		// the failure's stack trace is printed.
		String rc = ip;

		try {
			InetAddress addr = InetAddress.getByName(ip);
			if (addr instanceof Inet6Address)
			{
				rc = Ipv6Tool.getConnectIp(ip,port,15000);
			}
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}

		return rc;
	}

	/**
	 * 获取当前 Agent 的 IP 地址
	 *
	 * @return 返回当前代表的目标设备在网络中的 IP 地址
	 */
	public String getIP() {
		return ip;
	}

	/**
	 * 在 Agent 建立后，调用此函数，将会返回一个底服务连接类的实体引用，
	 * 通过此类，用户可以发送一些非 EI 协议类型的专有命令。
	 *
	 * @return 底层服务实体对象引用
	 */
	public IOService getIO() {
		return io;
	}

	/**
	 * 供用户设置周期状态更新通告对象。设置成功后，用户将接收到周期状态更新事件，通常此类从 EIListener 类继承。
	 *
	 * @param handle 设置用户的周期状态更新通告对象。
	 */
	public void setNotifyHandler(NotifyHandler handle) {
		handler = handle;
	}

	/**
	 * 从 EI 协议是端，获取命令控制内部预先的配置。
	 *
	 * @param page 要获取的 Page number.
	 * @param subpage 要获取的 Sub-Page number.
	 * @return 封装后的 EI 命令用以发送到 EI 控制器端。
	 */
	public byte[] getControllerConfig(int page, int subpage) {
		// Builds the 8-byte IPB for a page read: function code 1 goes into bytes 2-3, byte 5 is
		// set only for page 0/subpage 0 and page 5/subpage 2, and bytes 6 and 7 carry the page and
		// subpage. getPageData and needLock read bytes 2-3 back as the function code.
		byte rc[] = new byte[8];
		rc[0] = 0;
		rc[1] = 1;
		Tool.setValue(rc, 1, 2, 2);
		if ( (page == 0 && subpage == 0) || (page == 5 && subpage == 2))
			rc[5] = 1;
		rc[6] = (byte) page;
		rc[7] = (byte) subpage;
		return rc;
	}

	/**
	 * 从 EI 协议端，获取针对某一阵列的特殊页面数据信息。
	 *
	 * @param deviceID 期望通信的阵列的 device ID.
	 * @param page 要获取的 page number.
	 * @param subpage 要获取的 sub-page number.
	 * @param size 用以控制返回的页面数据的大小，通常你必须事先计算返回的数据大小，按需分配。
	 * @return 返回从 Agent 控制器收到的信息，收到的数据需要在函数内部进行解析，以适应用户的具体的显示或其他用途。
	 * @throws AgentException
	 */
	public synchronized EIObject getPageData(int deviceID, int page, int subpage, int size) throws AgentException,EIException {
		// The output buffer is the requested size plus 12, and that length is sent as the expected
		// output size; needLock sees this 8-byte IPB with zero padding past byte 55 of its buffer,
		// so only its page and subpage tests read real data.
		byte outputData[] = new byte[size + 12];
		byte[] IPB = getControllerConfig(page, subpage);
		boolean lock = needLock(IPB);
		if (!useProxyKeyAuthenticate && lock && device != null) {
			checkLockStatus(deviceID);
		}
		Message msg = null;
		byte[] pack = cmd.ndPassThrough(IPB, outputData.length, deviceID, lock);
		// Records the IPB function code on io before the exchange, the same way the ndPassThrough
		// variants do.
		io.funcCode = (int) Tool.getInt(IPB, 2, 2);
		msg = io.sendAndReceive(pack);
		msg.chkStatus();
		System.arraycopy(msg.data, 40, outputData, 0, Math.min(msg.getInputSize(), outputData.length));
		msg.chkStatus();

		EIObject rc = null;
		try {
			// The class name joins page and subpage without a separator: page 1 subpage 9 gives
			// PAGE19. Page 1 subpage 11 and page 11 subpage 1 both give PAGE111. A missing class,
			// or a reply too short for the copy, is printed and leaves rc null.
			String pageclass = "jalterix.data." + "PAGE" + page  + subpage;
			Class cl = getClass().getClassLoader().loadClass(pageclass);
			rc = (EIObject) cl.newInstance();
			byte[] soc = new byte[(int) (msg.getInputSize() - 8)];
			// Page bytes start at reply offset 52, twelve bytes into the payload, and run for
			// inputSize minus 8 bytes.
			System.arraycopy(msg.data, 52, soc, 0, soc.length);
			rc.source = soc;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}

	/**
	 * 获取 agent 发现的设备
	 *
	 * @param type 要获取的设备类型
	 * @return
	 * @throws AgentException
	 * @throws EIException
	 * @throws IOException
	 * @throws ConnectException
	 */
	public synchronized ArrayList getAllDevices(int type) throws
	AgentException, EIException, IOException, ConnectException {
		// Each 16-byte entry starting at offset 40 holds the deviceID (4 bytes), the uid (4), an
		// IP address at +8, the port (2) at +12 and an SSL byte at +14. A 76-byte reply yields
		// entries at 40 and 56 and stops before 72.
		ArrayList rc = new ArrayList();
		Message msg = io.sendAndReceive(cmd.getAllDevices(type));
		msg.chkStatus();
		for (int i = 40; i < msg.data.length - 4; i += 16) {

			int deviceID = (int) Tool.getInt(msg.data, i, 4);
			int uid = (int) Tool.getInt(msg.data, i + 4, 4);
			String ip = Tool.getIPString(msg.data, i + 8);
			int port = (int) Tool.getInt(msg.data, i + 12, 2);
			boolean ssl = Tool.getInt(msg.data, i + 14, 1) == 1;


			String modelName = "";
			String ctlrName = "";
			String fw = "";

			// Makes two more round trips per device for pages 1/8 and 1/9; since Java monitors are
			// reentrant, these synchronized calls run inside this synchronized method. A failure
			// leaves the model, controller name or firmware as empty strings instead of dropping
			// the entry.
			try {
				PAGE18 p18 = (PAGE18) getDevicePageData(uid, 1, 8);
				if (p18 != null) {
					modelName = p18.getModelName();
					ctlrName = p18.getControllerName();
				}
				PAGE19 p19 = (PAGE19) getDevicePageData(uid, 1, 9);
				if (p19 != null) {
					fw = p19.getExFwWithNoInter();
				}

			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			try {

				rc.add(new DeviceEntry(ip, port, deviceID, uid, ssl, modelName,
						ctlrName, fw, false, true));
			}
			catch (Exception ex) {
				ex.printStackTrace();
				Tool.printDebugMsg(ex);
			}
		}
		return rc;
	}

	/**
	 * @param ip
	 * @param port
	 * @throws AgentException
	 */
	public synchronized void addPrimaryIP(String ip, int port) throws
	AgentException {
		Message msg = io.sendAndReceive(cmd.addPrimary(ip, port));
		msg.chkStatus();

	}
	
	/**
	 * 通过组播发送获取所有 HBA 的通告。
	 */
	public static synchronized void sendGetAllHbaNotify(String group){
		// Static, so it needs no Agent instance. It binds a multicast socket on 58631, joins the
		// group on the local host's interface and sends only the first 4 bytes of the buffer to
		// the group on the same port. Any failure is printed and not rethrown.
		byte[] data = new byte[1024];
		try{
			MulticastSocket so = new MulticastSocket(58631);
			InetAddress iadr = InetAddress.getByName(group);
			so.setInterface(InetAddress.getLocalHost());
			so.joinGroup(iadr);

			Tool.setValue(data, 0xfa, 0, 1); // version
			Tool.setValue(data, 0xae, 1, 1); // clientType force localhost to get
			// all UUID
			Tool.setValue(data, 0x01, 2, 1); //Tag,RemoteArray = 0x01,Silent = 0x00
			Tool.setValue(data, 0x00, 3, 1); // force is off
			DatagramPacket packet = new DatagramPacket(data, 4, iadr, 58631);
			so.send(packet);
			so.close();
		} catch (Exception Ex){
			Ex.printStackTrace();
		}
	}
	

	

	/**
	 * agentAuthenticate 之后，要调用此方法，才能得到一个设备的从密钥算法计算而随机生成的密钥。
	 *
	 * @param pwd 要解密的密码
	 * @param index 密码索引
	 * @return 密码对应的计算验证密钥
	 * @throws AgentException
	 */
	public synchronized BigInteger getProxyAuthenticateKey(String pwd, int index) throws AgentException {
		Message msg = io.sendAndReceive(cmd.getAuthenticateKey(pwd, index));
		msg.chkStatus();
		// The key length is one byte at offset 40 and the key bytes start at 44. They arrive
		// least-significant first and are reversed for BigInteger, which reads them as big-endian
		// two's complement, so a top bit set after reversal gives a negative key.
		// proxyKeyAuthenticate applies the opposite reversal.
		byte[] val = new byte[Tool.getInt(msg.data, 40, 1)];
		System.arraycopy(msg.data, 44, val, 0, val.length);
		val = Tool.reverse(val);
		return new BigInteger(val);
	}

	/**
	 * @param uid 目标控制器 UID 号
	 * @param page 获取的 page number
	 * @param subpage 获取的 sub-page number
	 * @return 封装的针对目标阵列的 Device Page 数据请求命令 EICommand 对象句柄
	 * @throws AgentException
	 */
	public synchronized EIObject getDevicePageData(int uid, int page,	int subpage) throws
	AgentException {
		// Same page-class loading as getPageData, but there is no lock check and the page bytes
		// start at reply offset 48 instead of 52; an unknown page/subpage pair returns null.
		Message msg = io.sendAndReceive(cmd.getDevicePage(uid, page, subpage));
		msg.chkStatus();

		EIObject rc = null;
		try {
			String pageclass = "jalterix.data." + "PAGE" + page  + subpage;
			Class cl = getClass().getClassLoader().loadClass(pageclass);
			rc = (EIObject) cl.newInstance();
			byte[] soc = new byte[(int) (msg.getInputSize() - 8)];
			System.arraycopy(msg.data, 48, soc, 0, soc.length);
			rc.source = soc;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}

	/**
	 * 此函数可以获取 Agent 收到的信息。
	 *
	 * @param major 要获取的阵列的 major 号
	 * @param minor 要获得的阵列的 minor 号
	 * @param infoType 详细信息的 type
	 * @return 封装后的阵列底层详细信息类
	 * @throws AgentException
	 * @throws IOException
	 * @throws ConnectException
	 * @throws EIException
	 */
	public synchronized ProxyErrInfo getDeviceErrInfo(int major, int minor, int infoType) throws
			AgentException, IOException, ConnectException, EIException {

		Message msg = io.sendAndReceive(cmd.getDeviceErrInfo(major, minor, infoType));
		msg.chkStatus();

		// The payload length is read from the reply header at offset 20 rather than from
		// getInputSize, and that many bytes from offset 40 are handed to ProxyErrInfo.
		int inputSize = (int)Tool.getInt(msg.data, 20, 4);
		byte[] soc = new byte[inputSize];
		System.arraycopy(msg.data, 40, soc, 0, soc.length);

		ProxyErrInfo proxyErrInfo = new ProxyErrInfo(soc, this);
		return proxyErrInfo;
	}

	/**
	 * 此函数用于协议版本不支持的情况。
	 */
	private void changeAgentVersion() {
		// Each call moves one step down the chain 4.0, 3.5, 3.4, 3.2; at 3.2 nothing changes,
		// which is why login rethrows a status 0x15b instead of retrying once it reaches 3.2.
		if ( (proMaj == (byte) 0x04) && (proMin == (byte) 0x00)) {
			proMaj = 0x03;
			proMin = 0x05; //modify agent version
		}
		else if ( (proMaj == (byte) 0x03) && (proMin == (byte) 0x05)) {
			proMin = 0x04; //modify agent version
		}
		else if ( (proMaj == (byte) 0x03) && (proMin == (byte) 0x04)) {
			proMin = 0x02; //modify agent version
			EVTSIZE = 0x3c; //远远程监控兼容
		}
	}

	/**
	 * 连接控制器，将建立通信链路。
	 *
	 * @throws AgentException
	 */
	public void login() throws AgentException {
		boolean needRetry = true;
		Message msg = null;
        Message mistInfoMsg = null;
		// Each pass sends a login with the client type, the current protocol version and the local
		// socket address. Status 0x15b below 3.2 lowers the version and loops, and any other
		// failure propagates. After a success that is not inband and still at protocol 4 or
		// higher, a failed miscInfo(2,0,0) probe also lowers the version and logs in again.
		while (needRetry) {
			msg = io.sendAndReceive(cmd.login(clientType, proMaj, proMin, io.getSockInfo().getLocalAddress().getAddress()));
			try {
				msg.chkStatus();
				//inband
				inband = msg.data[48] == 0x01;
                if (!inband && proMaj >= 4) {
                    mistInfoMsg = io.sendAndReceive(cmd.miscInfo(2, 0, 0));
                    try {
                        mistInfoMsg.chkStatus();
                    } catch (AgentException ex) {
                        changeAgentVersion();
                        continue;
                    }
                }
				needRetry = false;
			}
			catch (AgentException e) {
				if (e.status == 0x15b && !(proMaj == (byte) 0x03 && proMin == (byte) 0x02))
					changeAgentVersion();
				else
					throw e;
			}
		}
          // This probe runs again after the loop under the same condition; if it fails, the
          // version is stepped down and login restarts through a recursive call, and this
          // invocation returns without reading the reply fields.
          if (!inband && proMaj >= 4) {
                    mistInfoMsg = io.sendAndReceive(cmd.miscInfo(2, 0, 0));
                    try {
                        mistInfoMsg.chkStatus();
                    } catch (AgentException ex) {
                        changeAgentVersion();
                        login();
                        return;
                    }
                }
		// The protocol the controller supports is at bytes 40-41 of the login reply, and the agent
		// code version at bytes 44-46; these are kept apart from proMaj and proMin, which hold the
		// version actually negotiated.
		supProMaj = msg.data[40];
		supProMin = msg.data[41];

		// ProxyInfo ==> 44-47
		verMajor = msg.data[44]; // code version
		verMinor = msg.data[45];
		verEngineer = msg.data[46];

		//inband
		inband = msg.data[48] == 0x01;

		Tool.printDebugMsg("Agent version:" + verMajor + "." + verMinor + (byte) (0x40 + verEngineer));
		Tool.printDebugMsg("Agent Support Protocol:" + supProMaj + "." + supProMin);
	}

	/**
	 * 获取从控制器返回的当前 Agent 协议版本号，由一个两位数代表。
	 *
	 * @return 当前 agent 协议版本号，例如 5.0
	 */
	public String getVersion() {
		// Reports the negotiated proMaj.proMin, for example 3.5 after one step down, not the
		// supProMaj and supProMin sent by the controller.
		return new String(proMaj + "." + proMin);
	}

	/**
	 * 此函数用于退出通信链路。
	 * @throws AgentException
	 */
	public void logout() throws AgentException {
		Message msg = io.sendAndReceive(cmd.logout());
		msg.chkStatus();
	}

	/**
	 * 此函数是为保持客户端与 Agent 的连接不被断开。定期调用此函数，
	 * 将使 Agent 连接不被断开。
	 * @throws AgentException
	 */
	public void alive() throws AgentException {
		// Sends without waiting for a reply, so no status is checked.
		io.onlySend(cmd.alive());
	}

	/**
	 * 解析所有通信设备的应答，并填充到 devices 中。
	 *
	 * @param msg
	 * @param deviceSize 每个设备条目的大小
	 */
	public void setAllCommReply(Message msg, int deviceSize) {
		// Appends one Device per entry without clearing devices first, so callers clear it. The
		// path is the entry's byte 0, the type byte 1, the deviceID the 4 bytes at +4, and the uid
		// sits at +36 or +52 depending on the size. A 140-byte reply with 48-byte entries gives
		// devices at 40 and 88.
		for (int i = 40; i < msg.data.length - 4; i += deviceSize) {
			int deviceID = Tool.getInt(msg.data, i + 4, 4);
			int uid = Tool.getInt(msg.data, i+(deviceSize==DeviceSizeIPv6?52:36), 4);
			Device device = new Device(uid, deviceID, this);
			devices.add(device);
			device.path = msg.data[i];
			device.type = msg.data[i + 1];
		}
	}

	/**
	 * 此函数与同一个网络中的所有 Agent 设备进行通信，其结果会填充到 devices 索引中。
	 * @throws AgentException
	 */
	public void getAllComm() throws AgentException {
		devices.clear();
		Message msg = io.sendAndReceive(cmd.getAllComm());
		msg.chkStatus();
		// Only the default version 4.0 uses 64-byte entries; any stepped-down version parses
		// 48-byte entries.
		if ((proMaj==(byte)0x04) && (proMin==(byte)0x00))
			setAllCommReply(msg, DeviceSizeIPv6);
		else
			setAllCommReply(msg, DeviceSizeIPv4);
	}

    /**
     * Counts BatchEICmd sends; BatchEICmd also increments totalCmdCount.
     */
    public int BatchEICmdCount = 0;

    public void BatchEICmd(byte[] IPB, byte[] outputData, int deviceID) throws AgentException {
       // lock is fixed to false here, so checkLockStatus is skipped and the batch packet carries a
       // false lock flag.
       boolean lock = false;
       if (!useProxyKeyAuthenticate && lock && device != null) {
              checkLockStatus(deviceID);
       }
       Message msg = null;
       byte[] pack = cmd.BatchEICmd(IPB, outputData.length, deviceID, lock);
       BatchEICmdCount ++; totalCmdCount ++;
       msg = io.sendAndReceive(pack);
       msg.chkStatus();
       System.arraycopy(msg.data, 40, outputData, 0, Math.min(msg.getInputSize(), outputData.length));
    }

    public void BatchEIObj(int ObjectType, byte[] IPB, byte[] outputData, int deviceID) throws AgentException {
       // Object batches always claim the lock, so a missing lock is acquired through
       // checkLockStatus first unless proxy-key authentication is active or no device is set.
       boolean lock = true;
       if (!useProxyKeyAuthenticate && lock && device != null) {
              checkLockStatus(deviceID);
       }
       Message msg = null;
       byte[] pack = cmd.BatchEIObj(ObjectType, IPB, outputData.length, deviceID, lock);
       msg = io.sendAndReceive(pack);
       msg.chkStatus();
       System.arraycopy(msg.data, 40, outputData, 0, Math.min(msg.getInputSize(), outputData.length));
    }
    
    /**
     * Sent with no lock check; only the reply status is checked.
     */
    public void syncSMP(int typeAsync, long SMPUid, long srcBASUid, long srcBATUid, long targetBASUid, long targetBATUid, int deviceID) throws AgentException {
    	byte[] pack = cmd.Sync_SMP(typeAsync, SMPUid, srcBASUid, srcBATUid, targetBASUid, targetBATUid, deviceID);
    	Message msg = io.sendAndReceive(pack);
    	msg.chkStatus();
    }

    public int ndPassThroughCmdCount = 0;
    public int totalCmdCount = 0;
    /**
     * 协议无关透传发送到阵列的命令，其必须为根据规定的 IPB 格式值，
     * 在繁琐的解析工作完成之后，可以调用此函数执行命令
     *
     * @param IPB 要控制的阵列信息
     * @param outputData 要返回的阵列信息
     * @param deviceID 期望通信的 device ID
     * @throws AgentException
     */
    public void ndPassThrough(byte[] IPB, byte[] outputData, int deviceID) throws AgentException {
        // needLock decides from the IPB contents whether the controller lock is required. Devices
        // with support348FW get that per-command flag in the packet, while others get the current
        // HASLOCK value. At most outputData.length bytes of payload are copied: with a 512-byte
        // buffer and a 100-byte reply, 100 bytes are written and the rest stay as they were.
        boolean lock = needLock(IPB);
        if (!useProxyKeyAuthenticate && lock && device != null) {
            checkLockStatus(deviceID);
        }
        Message msg = null;

        byte[] pack;
        if (device != null && device.support348FW) {
            pack = cmd.ndPassThrough(IPB, outputData.length, deviceID, lock);
        } else {
            pack = cmd.ndPassThrough(IPB, outputData.length, deviceID, HASLOCK);
        }
        io.funcCode = (int) Tool.getInt(IPB, 2, 2);
        msg = io.sendAndReceive(pack);
        msg.chkStatus();
        System.arraycopy(msg.data, 40, outputData, 0, Math.min(msg.getInputSize(), outputData.length));
    }

    /**
     * 协议无关透传发送到阵列的命令，其必须为根据规定的 IPB 格式值，并且可以指明正确的 IPB 命令大小。
     * 在繁琐的解析工作完成之后，可以调用此函数执行命令
     *
     * @param IPB_buf 要控制的阵列信息
     * @param IPB_len 要控制的阵列信息的正确大小尺寸
     * @param outputData 要返回的阵列信息
     * @param deviceID 期望通信的 device ID
     * @throws AgentException
     */
    public void ndPassThrough(byte[] IPB_buf, int IPB_len, byte[] outputData, int output_len, int deviceID) throws AgentException {
        // Like the three-argument form, but the IPB length is explicit and the copy is bounded by
        // output_len instead of the buffer length. The caller must keep output_len no larger than
        // outputData.length, or a long reply makes System.arraycopy throw
        // IndexOutOfBoundsException.
        boolean lock = needLock(IPB_buf);
        if (!useProxyKeyAuthenticate && lock && device != null) {
            checkLockStatus(deviceID);
        }
        byte[] pack;
        if (device != null && device.support348FW) {
            pack = cmd.ndPassThrough(IPB_buf, IPB_len, outputData.length, deviceID, lock);
        } else {
            pack = cmd.ndPassThrough(IPB_buf, IPB_len, outputData.length, deviceID, HASLOCK);
        }
        io.funcCode = (int) Tool.getInt(IPB_buf, 2, 2);
        Message msg = io.sendAndReceive(pack);
        msg.chkStatus();
        System.arraycopy(msg.data, 40, outputData, 0, Math.min(msg.getInputSize(), output_len));
    }

	/**
	 * @param IPB
	 * @param outputData
	 * @throws AgentException
	 */
	public void ndPassThrough(byte[] IPB, byte[] outputData, int deviceID, byte primaryOrSecondary) throws
	AgentException {
		// Same lock and copy handling as the other pass-through forms; primaryOrSecondary is only
		// forwarded to the packet builder.
		boolean lock = needLock(IPB);
		if (!useProxyKeyAuthenticate && lock && device != null) {
			checkLockStatus(deviceID);
		}

		Message msg = null;

		byte[] pack;
		if (device != null && device.support348FW) {
			pack = cmd.ndPassThrough(IPB, outputData.length, deviceID, lock, primaryOrSecondary);
		}
		else {
			pack = cmd.ndPassThrough(IPB, outputData.length, deviceID, HASLOCK, primaryOrSecondary);
		}
		io.funcCode = (int) Tool.getInt(IPB, 2, 2);
		msg = io.sendAndReceive(pack);
		msg.chkStatus();
		System.arraycopy(msg.data, 40, outputData, 0, Math.min(msg.getInputSize(), outputData.length));
	}

	/**
	 * Number of automatic forceLock attempts left; checkLockStatus resets it to 10 each time it is
	 * entered in retry mode.
	 */
	private int retryTimes = 0;
	private String password = "";
	private boolean retryLock = false;

	/**
	 * Loops until HASLOCK is true. In dialog mode, when retryLock is off and the device has a
	 * creator, each pass asks for a password, and Cancel throws status 0x385. Retry mode calls
	 * forceLock with the stored password until the 10 attempts run out, then returns without a
	 * lock and without an exception.
	 */
	private void checkLockStatus(int deviceID) throws AgentException {
		if (retryLock) {
			retryTimes = 10;
		}
		// Callers only reach this method with a non-null device, which matters because each pass
		// reads device.creater.
		while (true) {
			if (HASLOCK) {
				break;
			}
			if (device.creater != null && !retryLock) {
				if (device.creater instanceof JInternalFrame) {
					pwdPanel = new JPasswordPanel(JOptionPane.getFrameForComponent(device.creater));
					pwdPanel.show();
					lockPWD = pwdPanel.password;
				}
				else {
					pwdPanel = new JPasswordPanel(JOptionPane.getFrameForComponent(device.creater));
					pwdPanel.show();
					lockPWD = pwdPanel.password;
				}
			}

			if (device.creater != null && lockPWD == null) {
				throw new AgentException(0x385, 0x0);
			}
			try {
				if (!retryLock) {
					this.forceLock(lockPWD, pwdIndex, deviceID);
				}
				else {
					if (retryTimes > 0) {
						retryTimes--;
						this.forceLock(password, pwdIndex, deviceID);
					}
					else {
						break;
					}
				}
			}
			catch (AgentException e) {
				// Status 0x159 with a creator clears lockPWD and loops. In dialog mode that brings
				// the dialog back. In retry mode the null lockPWD then throws 0x385, because
				// retrying continues only for other statuses.
				if (e.status == 0x159) {
					if (device.creater == null) {
						throw e;
					}
					lockPWD = null;
				}else{
					if (retryLock) {
						continue;
					}
					else {
						throw new AgentException(e.status, e.opcode);
					}
				}
			}
		}
	}

	/**
	 * @param IPB
	 * @return
	 */
	private boolean needLock(byte[] IPB) {
		// Client type 0x08 never needs the lock. Otherwise the IPB is copied to offset 48 of a
		// buffer at least 65 bytes long, so IPB byte k is read as msg[48+k] and reads up to
		// msg[64] stay in bounds. For an 8-byte IPB the buffer is 65 bytes, with zeros from index
		// 56 on.
		if (clientType == (byte) 0x08) {
			return false;
		}
		byte[] msg = new byte[Math.max(IPB.length + 48, 65)];
		for (int i = 0; i < msg.length; i++) {
			if (i >= 48 && i - 48 < IPB.length) {
				msg[i] = IPB[i - 48];
			}
		}
		boolean rc = false;
		// The operation code is IPB bytes 2-3, the same field that the pass-through methods store
		// in io.funcCode; codes not listed below never need the lock.
		int op = (int) Tool.getInt(msg, 50, 2);
		switch (op) {
			case 0x01: //IB_SubSys
				if (msg[54] == 0x01 && msg[55] == 0x01 && (msg[59] == 0x2b ||
						msg[59] ==
						0x2d)) {
					rc = true;
				}
				else if (msg[54] == 0x01 && msg[55] == 0x02 &&
						Tool.getInt(msg, 62, 2) == 0x01 &&
						(msg[64] == 0x12 || msg[64] == 0x14 || msg[64] == 0x21 ||
						 msg[64] == 0x23 || msg[64] == 0x25 || msg[64] == 0x22 ||
						 msg[64] == (byte) 0xaa || msg[64] == (byte) 0xa1 ||
						 msg[64] == (byte) 0xa2 || msg[64] == (byte) 0xa3 ||
						 msg[64] == 0x33 || msg[64] == 0x34)) {
					rc = true;
				}
				break;
			case 0x02: //IB_ERROR_LOG
				if (Tool.getInt(msg, 56, 2) != 0x0 ||
						(msg[54] == 0x02 && msg[55] == 0x01)) {
					rc = true;
				}
				break;
			// For device control the lock is the default, and the listed sub-commands are
			// exemptions. IPB[4] equal to 0x84 with IPB[8] equal to 0x21 returns false, while the
			// same IPB[4] with IPB[8] equal to 0x11 returns true.
			case 0x08: //IB_DEVICE Control
				if (msg[52] == 0x02 || msg[52] == 0x03 ||
						msg[52] == 0x13 || msg[52] == 0x21 ||
						msg[52] == (byte) 0x82) {
					break;
				}
				else if (msg[52] == 0x01 && msg[56] == 0x04) { //force MLU
					break;
				}
				else if (msg[52] == 0x14 && (msg[56] == 0x0 || msg[56] == 0x2)) { //force CLU/BLU
					break;
				}
				else if (msg[52] == (byte) 0x84 && msg[56] == 0x21) { //Scan device
					break;
				}
				else if (msg[52] == (byte) 0x84 &&
						(msg[56] == 0x11 || msg[56] == 0x12 || msg[56] == 0x02 ||
						 msg[56] == 0x22)) {
					rc = true;
					break;
				}
				else if (msg[52] == (byte) 0x87 && msg[56] != 0x4) { //Channel status
					break;
				}
				else if (msg[52] == (byte) 0x11) { //Amount
					rc = true;
					break;
				}
				else if (msg[52] == (byte) 0x8e) { //IDrive
					break;
				}
				else {
					rc = true;
				}
				break;
			case 0x23:
				if (Tool.getInt(msg, 56, 2) != 0x00) {
					rc = true;
				}
				break;
			case 0x24:
				if (msg[56] == 0x0 || msg[56] == 0x5 ||
						(msg[56] == 0x9 && (msg[58] == 0x1 || msg[58] == 0x10 ||
															 msg[58] == 0x11 || msg[58] == 0x14 || msg[58] == 0x17))) {
					rc = true;
				}
				break;
			case 0x12: //IB_Logical_Unit
				rc = true;
				break;
			case 0x42: //IB Shutdown
				rc = true;
				break;
			case 0x63: //IB Expansion produce Capacity other intensive
			case 0x64:
			case 0x65:
			case 0x66:
				rc = true;
				break;
			case 0x33:
			case 0x34:
			case 0x37: // LED Part
				rc = true;
				break;
			case 0x35: //IB_Target
				rc = true;
				break;
			case 0x59: //IB_Copy_Manager
				if (msg[54] == 0x02) {
					rc = true;
				}
				break;
			case 0x52:
			case 0x53: //IB Clone&Snap Shot
				rc = true;
				break;
}
		return rc;
	}


	/**
	 * 仅当想修改某一命令的 Agent 锁定状态时，请用户不要调用此函数。
	 *
	 * @param pwd 设备中没有明文存放的直接用于锁定和解锁的特定 SerialID，
	 * 仅仅需要传递有效密码，此函数将作自动加密后发送到目标阵列。
	 * @param pwIndex
	 * @param deviceID 期望通信的 device ID
	 * @throws AgentException
	 */
	public void lock(String pwd, int pwIndex, int deviceID) throws AgentException {
		// pwdIndex is stored before the request is sent, so a failed lock still changes it;
		// HASLOCK and lockPWD change only after chkStatus passes.
		this.pwdIndex = pwIndex;
		Message msg = io.sendAndReceive(cmd.lock(pwd, pwIndex, deviceID));
		msg.chkStatus();
		HASLOCK = true;
		this.lockPWD = pwd;
	}

	/**
	 * 仅当想修改某一命令的 Agent 锁定状态时，请用户不要调用此函数。
	 * @param pwd 设备中没有明文存放的直接用于锁定和解锁的特定 SerialID，
	 * 仅仅需要传递有效密码，此函数将作自动加密后发送到目标阵列。
	 * @param pwIndex 密码索引
	 * @param deviceID 期望通信的 device ID
	 * @throws AgentException
	 */
	public void forceLock(String pwd, int pwIndex, int deviceID) throws AgentException {
		// The path checkLockStatus uses to take the lock; state changes the same way as in lock.
		this.pwdIndex = pwIndex;
		Message msg = io.sendAndReceive(cmd.forceLock(pwd, pwIndex, deviceID));
		msg.chkStatus();
		HASLOCK = true;
		this.lockPWD = pwd;
	}

	/**
	 * 对于设备是否已锁定，此函数随后会马上返回结果。
	 *
	 * @param deviceID 期望通信的 device ID
	 * @throws AgentException
	 */
	public void lockAnyway(int deviceID) throws AgentException {
		// Marks the lock as held without sending a password, so lockPWD keeps whatever it held
		// before.
		Message msg = io.sendAndReceive(cmd.lockAnyway(deviceID));
		msg.chkStatus();
		HASLOCK = true;
	}

	/**
	 * 使阵列立刻检查并发现新的阵列连接的设备。
	 *
	 * @throws AgentException
	 */
	public void scanScsiBus() throws AgentException {
		Message msg = io.sendAndReceive(cmd.scanScsiBus());
		msg.chkStatus();
	}

	/**
	 * 解锁，恢复控制器对 Agent 指示的的正常状态。
	 *
	 * @param deviceID 期望通信的 device ID
	 * @throws AgentException
	 */
	public void unLock(int deviceID) throws AgentException {
		// Only HASLOCK is cleared; lockPWD and pwdIndex are kept, so a later checkLockStatus
		// without a dialog calls forceLock with them.
		Message msg = io.sendAndReceive(cmd.unLock(deviceID));
		msg.chkStatus();
		HASLOCK = false;
	}

	/**
	 * 此函数将获取当前设备的 EventLog 的索引范围。
	 *
	 * @param deviceID 期望操作的 device ID
	 * @return
	 * @throws AgentException
	 */
	public long[] getEventIndex(int deviceID) throws AgentException {
		// Returns the four 4-byte values found at reply offsets 44, 48, 52 and 56, in that order.
		long[] ret = new long[4];
		Message msg = io.sendAndReceive(cmd.getEventIndex(deviceID));
		msg.chkStatus();
		ret[0] = Tool.getLong(msg.data, 44, 4);
		ret[1] = Tool.getLong(msg.data, 48, 4);
		ret[2] = Tool.getLong(msg.data, 52, 4);
		ret[3] = Tool.getLong(msg.data, 56, 4);
		return ret;
	}

	/**
	 * 通过此函数，用户可以使用值班注册命令，使设备将新产生的 EventLog 主动发送到用户指定的通告对象。
	 *
	 * @param deviceID 期望注册的 device ID
	 * @throws AgentException
	 */
	public void register(int deviceID) throws AgentException {
		// Seeds curEvtIndex and earliestEvtIndex from reply offsets 44 and 56.
		Message msg = io.sendAndReceive(cmd.register(deviceID));
		msg.chkStatus();
		curEvtIndex = Tool.getLong(msg.data, 44, 4); //开始的事件编号
		earliestEvtIndex = Tool.getLong(msg.data, 56, 4); //最早的事件编号
	};


	/**
	 * Same reply parsing as register, but the request is built by register_primary.
	 */
	public void registerOnPrimary(int deviceID) throws AgentException {
		Message msg = io.sendAndReceive(cmd.register_primary(deviceID));
		msg.chkStatus();
		curEvtIndex = Tool.getLong(msg.data, 44, 4); //开始的事件编号
		earliestEvtIndex = Tool.getLong(msg.data, 56, 4); //最早的事件编号
	};


	/**
	 * 通过此函数，用户可以取消注册命令，使设备将不再继续将产生的 EventLog 主动发送到用户指定的通告对象。
	 *
	 * @param deviceID 期望取消注册的 device ID
	 * @throws AgentException
	 */
	public void unRegister(int deviceID) throws AgentException {
		Message msg = io.sendAndReceive(cmd.unRegister(deviceID));
		msg.chkStatus();
	}

	/**
	 *
	 * 此函数返回封装的从阵列 event log 日志中读取的原始 near raw 的二进制信息。
	 *
	 * @param sIndex 表示要获取的开始 event log 号
	 * @param outputSize 用以控制接收的数据大小尺寸
	 * @param deviceID 期望操作的 device ID
	 * @return 读回的 event log 日志的封装二进制信息
	 * @throws AgentException
	 */
	public byte[] getEventByte(long sIndex, int outputSize, int deviceID) throws
	AgentException {
		byte[] ipb = cmd.getEvent(sIndex, outputSize, deviceID);
		Message msg = io.sendAndReceive(ipb);
		msg.chkStatus();

		// Whole records only: with EVTSIZE 0x98 (152) and an input size of 312, count is
		// (312-8)/152 = 2, and the returned array is the 48-byte header plus 304 record bytes. A
		// trailing partial record is dropped.
		int count = (msg.getInputSize() - 8) / EVTSIZE;
		int pos = 48;

		byte[] ret = new byte[pos + count * EVTSIZE];
		Tool.setValue(ret, Tool.getByte(msg.data, 0, pos), 0, pos);
		for (int i = 0; i < count; i++) {
			Tool.setValue(ret, Tool.getByte(msg.data, pos + i * EVTSIZE, EVTSIZE),
					pos + i * EVTSIZE, EVTSIZE);
		}
		return ret;
	}

	/**
	 * 此函数用于回读 EventLog，并追加到 evtList 的索引表中，返回设备应答中的起始 Event Log 的 index 号。
	 *
	 * @param sIndex 开始的 EventLog index 号
	 * @param outputSize Agent 命令返回的数据长度
	 * @param evtList 要追加的索引表，可以为空，但一定要有空引用
	 * @param deviceID 期望操作的 device ID
	 * @return 返回本次读回的起始 EventLog 的索引号
	 * @throws AgentException
	 */
	public long getEvent(long sIndex, int outputSize, List evtList, int deviceID) throws
	AgentException {
		byte[] ipb = cmd.getEvent(sIndex, outputSize, deviceID);
		Message msg = io.sendAndReceive(ipb);
		msg.chkStatus();
		// The start index comes from offset 44 and each record gets the next number. A reply
		// starting at 100 with three records adds events 100, 101 and 102 and returns 100. evtList
		// must not be null.
		long index, rc = index = Tool.getLong(msg.data, 44, 4);

		int count = (msg.getInputSize() - 8) / EVTSIZE;
		int pos = 48;

		for (int i = 0; i < count; i++) {
			byte[] bs = Tool.getByte(msg.data, pos + i * EVTSIZE, EVTSIZE);
			evtList.add(Event.getEvent(bs, this, index++));
		}
		return rc;
	}

	/**
	 * 此函数用于回读 EventLog，并追加到 evtList 的索引表中，返回设备应答中的起始 Event Log 的 index 号。
	 *
	 * @param sIndex 开始的 EventLog index 号
	 * @param outputSize Agent 命令返回的数据长度
	 * @param evtList 要追加的索引表，可以为空，但一定要有空引用
	 * @return 返回本次读回的起始 EventLog 的索引号
	 * @throws AgentException
	 */
	public long getVdsEvent(long sIndex, int outputSize, List evtList) throws
	AgentException {
		// Always asks for device 0 and wraps records as VdsEvent, which is given no Agent
		// reference.
		Message msg = io.sendAndReceive(cmd.getEvent(sIndex, outputSize, 0));
		msg.chkStatus();
		long index, rc = index = Tool.getLong(msg.data, 44, 4);

		int count = (msg.getInputSize() - 8) / EVTSIZE;
		int pos = 48;
		for (int i = 0; i < count; i++) {
			byte[] bs = Tool.getByte(msg.data, pos + i * EVTSIZE, EVTSIZE);
			evtList.add(VdsEvent.getEvent(bs, index++));
		}
		return rc;
	}

	/**
	 * 此函数将用于清除 EventLog 日志，参数指单一的从 startIndex 清除 EventLog
	 *
	 * @param sIndex
	 * @param deviceID 期望操作的 device ID
	 * @return 返回设备清除时指定的底层 EventLog 的索引号
	 * @throws AgentException
	 */
	public long clearLog(long sIndex, int deviceID) throws AgentException {
		long rc = 0;
		Message msg = io.sendAndReceive(cmd.clearLog(sIndex, deviceID));
		msg.chkStatus();
		// curEvtIndex is zeroed only when clearing from index 0, while earliestEvtIndex always
		// ends equal to sIndex; the returned value is the 4 bytes at reply offset 44.
		if(sIndex == 0){
			earliestEvtIndex = curEvtIndex = 0;
		}
		earliestEvtIndex = sIndex;

		rc = Tool.getLong(msg.data, 44, 4);
		return rc;
	}

	/**
	 * 此函数用于读取设备上的存放的配置文件，其文件一般分为 NVRAM 和 NPA 文件，
	 * 通常用于一些更新操作使用
	 *
	 * @param outputSize
	 * @param fileName
	 * @param filePositionForReading 文件的读取开始位置
	 * @param dataLength 一次读取文件的数据长度，如以前指定了，则它会等于从中读取的长度，否则必须用户指定此值
	 * @return 封装后的文件读入内容
	 * @throws AgentException
	 */
	public Properties readFileExt(int outputSize, String fileName, int
			filePositionForReading, int dataLength) throws AgentException {
		// File access goes through the lock check whenever a device is set, using that device's
		// own deviceID.
		if (device != null) { //for DDA file access
			checkLockStatus(device.deviceID);
		}


		Message msg = io.sendAndReceive(cmd.readFileExt(outputSize, fileName,
				filePositionForReading, dataLength));
		msg.chkStatus();
		// The data length is at offset 44 and the file bytes start at offset 52; they are parsed
		// as Properties text, and a parse failure is ignored, returning whatever entries were
		// loaded before it.
		int outputLength = (int) Tool.getInt(msg.data, 44, 4);
		ByteArrayInputStream in = new ByteArrayInputStream(Tool.getByte(msg.data,
				52, outputLength));

		Properties rc = new Properties();
		try {
			rc.load(in);
		}
		catch (Exception ex) {

		}
		return rc;
	}

    public byte[] readFileExt2(int outputSize, String fileName,         int filePositionForReading, int dataLength) throws AgentException {
        if (device != null) { //for DDA file access
            checkLockStatus(device.deviceID);
        }
        Message msg = io.sendAndReceive(cmd.readFileExt(outputSize, fileName, filePositionForReading, dataLength));
        msg.chkStatus();
        int outputLength = (int) Tool.getInt(msg.data, 44, 4);
        // The result is 4 + outputLength bytes: the first 4 are reply bytes 40-43, the field
        // readFileExt3 treats as the file size, and the file data follows.
        byte[] rc = new byte[outputLength + 4];
        System.arraycopy(msg.data, 52, rc, 4, outputLength);
        System.arraycopy(msg.data, 40, rc, 0, 4);
        return rc;
    }

    /**
     * 按 2K 分块读取设备上的整个文件，失败时最多重试 5 次。
     *
     * @param fileName 文件名称
     * @return 文件的全部数据内容
     */
    public byte[] readFileExt3(String fileName) throws AgentException, IOException {
        if (device != null) { //for DDA file access
            checkLockStatus(device.deviceID);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // filesize starts at Integer.MAX_VALUE, so the first request is always sent. Each reply
        // then gives the real size at offset 40 and the chunk length at 44. A 5000-byte file is
        // read as 2048 bytes at 0, 2048 at 2048 and 904 at 4096.
        int offset = 0, blk = 2 * 1024, filesize = Integer.MAX_VALUE;
        int tryCount = 5;
        do {
            try {
                Message msg = null;
                msg = io.sendAndReceive(cmd.readFileExt(blk + 20, fileName, offset, blk));
                msg.chkStatus();
                filesize = (int) Tool.getInt(msg.data, 40, 4);
                int outputLength = (int) Tool.getInt(msg.data, 44, 4);
                offset += outputLength;
                out.write(msg.data, 52, outputLength);
            } catch (AgentException agentEx) {
                // Only status 0x163 is retried, with a pause of 100 ms, and the five retries are
                // shared by the whole file rather than given to each block; any other status, or a
                // sixth 0x163, is thrown.
                if (agentEx.status == 0x163 && tryCount-- > 0) {
                    try {
                        Thread.currentThread().sleep(0x64);
                    } catch (Exception ex) {
                    }
                    continue;
                } else {
                    throw agentEx;
                }
            }
        } while (offset < filesize);
        out.close();
        return out.toByteArray();
    }

	/**
	 * 此函数用于将指定的配置文件写入到设备上的指定存储位置，其文件一般分为 NVRAM 和 NPA 文件。
	 *
	 * @param fileName 写入的文件名称
	 * @param data 要写入的数据
	 * @param filePositionForWriting 写入开始的位置偏移量
	 * @param overwrite
	 * @throws AgentException
	 */
	public void writeFileExt(String fileName, String data,
			int filePositionForWriting, int overwrite) throws
	AgentException {
		if (device != null) { //for DDA file access
			checkLockStatus(device.deviceID);
		}
		Message msg = io.sendAndReceive(cmd.writeFileExt(fileName, data,
				filePositionForWriting, overwrite));
		msg.chkStatus();
	}

    public void writeFileExt2(String fileName, byte [] data, int filePositionForWriting, int overwrite) throws AgentException {
        if (device != null) { //for DDA file access
            checkLockStatus(device.deviceID);
        }
        Message msg = io.sendAndReceive(cmd.writeFileExt2(fileName, data, filePositionForWriting, overwrite));
        msg.chkStatus();
    }

    /**
     * 按 2K 分块将数据写入设备上的文件，失败时最多重试 5 次。
     */
    public void writeFileExt3(String fileName, byte[] data) throws AgentException {
        int blk = 2 * 1024, offset = 0;
        int tryCount = 5;
        while (offset < data.length) {
            try {
                // Chunks are at most 2048 bytes, and only the chunk at offset 0 is sent with
                // overwrite 1. 5000 bytes become 2048 at 0 (overwrite 1), 2048 at 2048 and 904 at
                // 4096. Empty data sends nothing. Each chunk passes the lock check inside
                // writeFileExt2.
                int size = data.length - offset > blk ? blk : data.length - offset;
                byte[] bs = new byte[size];
                System.arraycopy(data, offset, bs, 0, size);
                writeFileExt2(fileName, bs, offset, offset == 0 ? 1 : 0);
                offset += size;
            } catch (AgentException agentEx) {
                // Same shared budget of five 0x163 retries as readFileExt3; a retry resends the
                // same chunk because offset advances only after a successful write.
                if (agentEx.status == 0x163 && tryCount-- > 0) {
                    try {
                        Thread.currentThread().sleep(0x64);
                    } catch (Exception ex) {
                    }
                    continue;
                } else {
                    throw agentEx;
                }
            }
        }
    }

	/**
	 * @param pwd
	 * @param deviceID 期望操作的 device ID
	 * @throws AgentException
	 */
	public void authenticate(String pwd, int deviceID) throws AgentException {
		Message msg = io.sendAndReceive(cmd.authenticate(pwd, deviceID));
		msg.chkStatus();
	}

	/**
	 * @param outputSize
	 * @param fileName
	 * @param filePositionForReading
	 * @param dataLength
	 * @return
	 * @throws AgentException
	 */
	public byte[] readFile(int outputSize, String fileName, int
			filePositionForReading, int dataLength) throws AgentException {
		// Unlike readFileExt there is no lock check; the length is at offset 44 and the data
		// starts at 52.
		Message msg = io.sendAndReceive(cmd.readFile(outputSize, fileName,
				filePositionForReading, dataLength));
		msg.chkStatus();

		int outputLength = (int) Tool.getInt(msg.data, 44, 4);
		byte[] rc = new byte[outputLength];
		System.arraycopy(msg.data, 52, rc, 0, outputLength);
		return rc;
	}

	public void writeFile(String fileName, byte[] data,
			int filePositionForWriting) throws AgentException {
		Message msg = io.sendAndReceive(cmd.writeFile(fileName,
				filePositionForWriting, data));
		msg.chkStatus();
	}

	public void checkVDSSupport() throws AgentException {
		Message msg = io.sendAndReceive(cmd.vdsSupport());
		msg.chkStatus();
	}
	
	public void miscRequest(int opCode) throws AgentException {
		Message msg = io.sendAndReceive(cmd.miscRequest((byte)opCode));
		msg.chkStatus();
	}

	//作用：获取接口信息。
	public int misInfor(int infoType,int phyChlNo,int deviceID) throws AgentException {
		int rc = -1;
		Message msg = io.sendAndReceive(cmd.miscInfo(infoType,phyChlNo,deviceID));
		msg.chkStatus();

		// infoType 0 returns the lowest bit of byte 52. Other types read two bytes at 52 and
		// return bit 15, so 0x8001 gives 1 and 0x7fff gives 0.
		if (infoType ==0){
			rc = Tool.getInt(msg.data, 52, 1);
			rc &= 0x01;
		}else{
			rc = (int)(Tool.getInt(msg.data, 52, 2));
			rc = (rc & 0x8000)>>15;	//获取最高位
		}
		return rc;
	}

	/**
	 * All three listener methods delegate to evtObservable, which the event readers do not touch
	 * directly.
	 */
	public void addEvtListener(Observer observer) {
		evtObservable.addObserver(observer);
	}

	public void removeEvtListener(Observer observer) {
		evtObservable.deleteObserver(observer);
	}

	public void removeAllEvtListener() {
		evtObservable.deleteObservers();
	}

	/**
	 * @return
	 * @throws AgentException
	 */
	public int[][] getHostSCSIDeviceList() throws AgentException {
		Message msg = io.sendAndReceive(cmd.getHostSCSIDeviceList());
		msg.chkStatus();

		// The count is at offset 40 and entries are 4 bytes from offset 44, of which the first
		// three are kept. Bytes are sign-extended, so 0xff becomes -1.
		int count = (int) Tool.getInt(msg.data, 40, 2);
		int[][] rc = new int[count][3];
		int i, pos;
		for (i = 0, pos = 44; i < count; i++) {
			rc[i][0] = msg.data[pos];
			rc[i][1] = msg.data[pos + 1];
			rc[i][2] = msg.data[pos + 2];
			pos += 4;
		}
		return rc;
	}

	public byte[] getHostSCSIDeviceQueryData(int path, int id, int lun) throws
	AgentException {
		Message msg = io.sendAndReceive(cmd.getHostSCSIDeviceInfor(path, id, lun));
		msg.chkStatus();

		// Always copies exactly 256 bytes from offset 40, so a reply shorter than 296 bytes makes
		// the copy throw.
		byte[] rc = new byte[256];
		System.arraycopy(msg.data, 40, rc, 0, 256);
		return rc;
	}

	/**
	 * @param dir
	 * @return
	 * @throws AgentException
	 */
	public Vector getHostDirView(String dir, int type) throws AgentException {
		Message msg = io.sendAndReceive(cmd.getHostDirView(dir, type));
		msg.chkStatus();

		Vector rc = new Vector();
		// After a 4-byte count at offset 40, each name is a 2-byte length followed by that many
		// bytes, decoded with the platform default charset.
		int count = (int) Tool.getInt(msg.data, 40, 4);
		int len, offset = 44;
		String name;
		for (int i = 0; i < count; i++) {
			len = (int) Tool.getInt(msg.data, offset, 2);
			offset += 2;
			name = new String(Tool.getByte(msg.data, offset, len));

			rc.add(name);
			offset += len;
		}
		return rc;
	}

	/**
	 * @return
	 * @throws AgentException
	 */
	public String getHostName() throws AgentException {
		Message msg = io.sendAndReceive(cmd.getHostName());
		msg.chkStatus();

		int count = (int) Tool.getInt(msg.data, 40, 2);
		String rc = new String(Tool.getByte(msg.data, 42, count));
		return rc;
	}

	/**
	 * @param key
	 * @throws AgentException
	 */
	public void proxyKeyAuthenticate(BigInteger key) throws AgentException {
		// The key is sent in reversed byte order to match the order getProxyAuthenticateKey reads;
		// the flag that bypasses the lock checks is set only after the status passes.
		Message msg = io.sendAndReceive(cmd.proxyKeyAuthenticate(Tool.reverse(key.toByteArray())));
		msg.chkStatus();
		useProxyKeyAuthenticate = true;
	}

	/**
	 * @param sec
	 * @throws AgentException
	 */
	public void pauseNRC(int sec) throws AgentException {
		// Pause and resume use the same command, with true plus the seconds to pause or false plus
		// 0.
		Message msg = io.sendAndReceive(cmd.cmdOnNRC(true, sec));
		msg.chkStatus();
	}

	/**
	 * @throws AgentException
	 */
	public void startNRC() throws AgentException {
		Message msg = io.sendAndReceive(cmd.cmdOnNRC(false, 0));
		msg.chkStatus();
	}

	/**
	 * @return
	 */
	public boolean isSupportedConfig() {
		// verMajor is filled by login, so before login this returns false.
		return verMajor >= 3;
	}

	/**
	 * @throws AgentException
	 */
	public void getAgentConfig() throws AgentException {
		Message msg = io.sendAndReceive(cmd.getConfigInfor());
		msg.chkStatus();

		// Layout: SSL flag at 40, listen port (2 bytes) at 42, a 4-byte auto address at 44, auto
		// port (2) at 48 and pull period (2) at 50.
		boolean ssl = msg.data[40] == 0x01;
		int listenPort = (int) Tool.getInt(msg.data, 42, 2);
		byte[] autoIP = new byte[4];
		System.arraycopy(msg.data, 44, autoIP, 0, 4);
		int autoPort = (int) Tool.getInt(msg.data, 48, 2);
		int pull = (int) Tool.getInt(msg.data, 50, 2);
		configInfor = new AgentConfigInfor(ssl, listenPort, autoIP, autoPort, pull);
	}

	/**
	 * @param uid
	 * @param pull
	 * @throws AgentException
	 */
	public void getDevicePullPeriod(int uid, int[] pull) throws AgentException {
		Message msg = io.sendAndReceive(cmd.getConfigInfor());
		msg.chkStatus();

		int i, id;
		// Scans 8-byte entries from offset 52 (uid 4 bytes, period 2 bytes) and writes the match
		// into pull[0]. A match leaves i below the bound, so only a miss reaches the
		// AgentException with 0x15d and 0x66, and pull is left untouched.
		for (i = 52; i < msg.data.length - 4; i += 8) {
			id = (int) Tool.getInt(msg.data, i, 4);
			if (id == uid) {
				pull[0] = (int) Tool.getInt(msg.data, i + 4, 2);
				break;
			}
		}
		if (i >= msg.data.length - 4) {
			throw new AgentException(0x15d, 0x66);
		}
	}

	/**
	 * @param infor
	 * @throws AgentException
	 */
	public void saveAgentConfig(AgentConfigInfor infor) throws AgentException {
		Message msg = io.sendAndReceive(cmd.saveConfigInfor(infor));
		msg.chkStatus();
	}

	/**
	 * @param pwd
	 * @throws AgentException
	 */
	public void agentAuthenticate(String pwd) throws AgentException {
		Message msg = io.sendAndReceive(cmd.agentAuthenticate(pwd));
		msg.chkStatus();
	}

	/**
	 * @param pwd
	 * @throws AgentException
	 */
	public void setAgentPassWD(String pwd) throws AgentException {
		Message msg = io.sendAndReceive(cmd.setAgentPassWD(pwd));
		msg.chkStatus();
	}

	/**
	 * @param id
	 * @param period
	 * @throws AgentException
	 */
	public void setPullPeriod(int id, int period) throws AgentException {
		Message msg = io.sendAndReceive(cmd.pullEventPeriod(id, period));
		msg.chkStatus();
	}

	/**
	 * @param op
	 * @throws AgentException
	 */
	public void reset(int op) throws AgentException {
		Message msg = io.sendAndReceive(cmd.reset(op));
		msg.chkStatus();
	}

	public void close() {
		io.close();
		devices.clear();
	}

	public void closeIo() {
		io.close();
	}

	/**
	 * @return
	 */
	public int getDeviceUID() {
		if (device == null) {
			return 0;
		}
		else {
			return device.uid;
		}
	}

	/**
	 * @return
	 */
	public Device getCurrentDevice() {
		return device;
	}

	/**
	 * @param utility
	 */
	public void setIOTimeout(int utility) {
		// Maps each utility constant to the matching timeout on io; any other value leaves
		// io.Timeout unchanged.
		if (utility == NO_TIMEOUT) {
			io.Timeout = io.NoTimeout;
		}
		else if (utility == UTILITY_DEFAULT) {
			io.Timeout = io.DefaultManageTimeout;
		}
		else if (utility == UTILITY_RAIDWATCH) {
			io.Timeout = io.RAIDWatchMiscTimeout;
		}
		else if (utility == UTILITY_SANWATCH) {
			io.Timeout = io.SANWatchTimeout;
		}
		else if (utility == UTILITY_CENTRALIZE_MANAGEMENT) {
			io.Timeout = io.CentralManageTimeout;
		}
		else if (utility == UTILITY_EONPATH) {
			io.Timeout = io.EonPathTimeout;
		}
	}

	public void EonPathPing() throws AgentException {
		Message msg = io.sendAndReceive(cmd.Ping());
		msg.chkStatus();
	}

	/**
	 * @return
	 * @throws AgentException
	 */
	public ArrayList EonPathGetLuns() throws AgentException {
		Message msg = io.sendAndReceive(cmd.ListLun(EonPath_max_output));
		msg.chkStatus();

		ArrayList luns = new ArrayList();
		// The count is at offset 44 and is forced to zero when the length field at offset 20 is
		// below 8. Records are 96 bytes from offset 48, and index is set before sorting, so after
		// the sort by ascending unique id a LUN's index can differ from its list position.
		int count = (int) Tool.getInt(msg.data, 44, 4);
		int idx = 48;
		if ( (int) Tool.getInt(msg.data, 20, 4) < 8)
			count = 0;

		for (int i = 0; i < count; i++) {
			EonPathLun lun = new EonPathLun(Tool.getByte(msg.data, idx + i * 96, 96),
											this);
			lun.index = i;
			luns.add(lun);
		}

		Collections.sort(luns, new Comparator() {
			public int compare(Object o1, Object o2) {
				EonPathLun u1 = (EonPathLun) o1;
				EonPathLun u2 = (EonPathLun) o2;
				return u1.getUniqueId() < u2.getUniqueId() ? -1 : (u1.getUniqueId() == u2.getUniqueId() ? 0 : 1);
			}
		});

		return luns;
	}

	/**
	 * @return
	 * @throws AgentException
	 */
	public ArrayList EonPathGetMDs() throws AgentException {
		Message msg = io.sendAndReceive(cmd.ListMd(EonPath_max_output));
		msg.chkStatus();

		// Same record layout and empty-reply guard as the LUN list, but left unsorted, so index
		// matches list position.
		ArrayList MDs = new ArrayList();
		int count = (int) Tool.getInt(msg.data, 44, 4);
		int idx = 48;
		if ( (int) Tool.getInt(msg.data, 20, 4) < 8)
			count = 0;

		for (int i = 0; i < count; i++) {
			EonPathMultipathDev md = new EonPathMultipathDev(Tool.getByte(msg.data,
					idx +
					i * 96, 96), this);
			md.index = i;
			MDs.add(md);
		}
		return MDs;
	}

	/**
	 * @param uidOfMD
	 * @throws AgentException
	 * @throws EonPathException
	 */
	public void EonPathMakeMD(long uidOfMD) throws AgentException,
	EonPathException {
		// The EonPath changes are checked twice: chkStatus covers the agent exchange, and
		// chkEonPathStatus then throws EonPathException for a failure reported by EonPath itself.
		Message msg = io.sendAndReceive(cmd.MakeMd(uidOfMD));
		msg.chkStatus();
		msg.chkEonPathStatus();
	}

	/**
	 * @param uidOfMD
	 * @throws AgentException
	 * @throws EonPathException
	 */
	public void EonPathDelMD(long uidOfMD) throws AgentException,
	EonPathException {
		Message msg = io.sendAndReceive(cmd.DeleteMd(uidOfMD));
		msg.chkStatus();
		msg.chkEonPathStatus();
	}

	/**
	 * @param uidOfMD
	 * @param uidOfLUN
	 * @throws AgentException
	 * @throws EonPathException
	 */
	public void EonPathAddPath(long uidOfMD, long uidOfLUN) throws
	AgentException, EonPathException {
		Message msg = io.sendAndReceive(cmd.AddPath(uidOfMD, uidOfLUN));
		msg.chkStatus();
		msg.chkEonPathStatus();
	}

	/**
	 * @param uidOfMD
	 * @param uidOfLUN
	 * @throws AgentException
	 * @throws EonPathException
	 */
	public void EonPathRemovePath(long uidOfMD, long uidOfLUN) throws
	AgentException, EonPathException {
		Message msg = io.sendAndReceive(cmd.RemovePath(uidOfMD, uidOfLUN));
		msg.chkStatus();
		msg.chkEonPathStatus();
	}

	/**
	 * @param uidOfMD
	 * @param uidOfLUN
	 * @param state
	 * @throws AgentException
	 * @throws EonPathException
	 */
	public void EonPathSetDisk(long uidOfMD, long uidOfLUN, int state) throws
	AgentException, EonPathException {
		Message msg = io.sendAndReceive(cmd.SetDisk(uidOfMD, uidOfLUN, state));
		msg.chkStatus();
		msg.chkEonPathStatus();
	}

	/**
	 * @param uidOfMD
	 * @param lbPolicy
	 * @throws AgentException
	 * @throws EonPathException
	 */
	public void EonPathSetLB(long uidOfMD, int lbPolicy) throws AgentException,
	EonPathException {
		Message msg = io.sendAndReceive(cmd.SetLB(uidOfMD, lbPolicy));
		msg.chkStatus();
		msg.chkEonPathStatus();
	}

	/**
	 * @return
	 * @throws AgentException
	 */
	public ArrayList EonPathGetStats() throws AgentException {
		Message msg = io.sendAndReceive(cmd.getStatistics(EonPath_max_output));
		msg.chkStatus();

		ArrayList devStats = new ArrayList();
		// Records vary in length: each is 16 bytes plus 32 per member device. With a count at 44,
		// the first record at 48 and 2 members, the next record starts at 48 + 16 + 64 = 128.
		int offset = 44;
		int devCount = (int) Tool.getInt(msg.data, offset, 4);

		offset += 4;

		for (int i = 0; i < devCount; i++) {
			EonPathDevStats devStat = new EonPathDevStats(Tool.shiftByte(msg.data,
					offset), this);
			devStats.add(devStat);
			offset += 16 + 32 * devStat.getMemberDeviceCount();
		}

		return devStats;
	}

	/**
	 * @return
	 * @throws AgentException
	 */
	public String EonPathGetVersion() throws AgentException {
		Message msg = io.sendAndReceive(cmd.getDriverVersion());
		msg.chkStatus();
		String rc = "";
		// Scans at most 48 bytes from offset 44 for the first zero byte, with temp ending as the
		// number of bytes before it. "1.2" followed by a zero gives temp 3, and 48 non-zero bytes
		// give 48. The string is cut to temp and trimmed.
		int i, offset = 44;
		int len = 48;
		int temp = 0;
		for (i = 1; i <= len; i++, offset++) {
			if ( (int) Tool.getInt(msg.data, offset, 1) == (int) 0) {
				break;
			}
			else {
				temp = i;
			}
		}
		rc = (new String(Tool.getByte(msg.data, 44, len))).substring(0, temp);
		return rc.trim();
	}

	/**
	 * Modal password prompt: password stays null when the dialog is cancelled and holds the typed
	 * text, possibly empty, after OK.
	 */
	public class JPasswordPanel
		extends JDialog {

		JLabel labPassword = new JLabel();
		JLabel labMsg = new JLabel();
		JPasswordField txtPassword = new JPasswordField();

		JPanel panPassword = new JPanel();
		JPanel panUpper = new JPanel();

		JButton butOk = new JButton();
		JButton butCancel = new JButton();

		String password = null;

		Frame parent = null;

		public JPasswordPanel(Frame parent) {
			// The true flag makes the dialog modal, so the show call in checkLockStatus blocks
			// until OK or Cancel disposes it and only then reads password.
			super(parent, "Warning ", true);
			this.parent = parent;
			try {
				jbInit();
				pack();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		private void jbInit() throws
			Exception {
			labMsg.setText("You had lost the controller's lock, please Input Controller's Password:");

			labPassword.setText("Controller Password:");

			txtPassword.setText("");
			txtPassword.setPreferredSize(new Dimension(140, 25));

			getContentPane().setLayout(new BorderLayout());

			butOk.setText("OK");
			butOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					butOk_actionPerformed(e);
				}
			});

			butCancel.setText("Cancel");
			butCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					butCancel_actionPerformed(e);
				}
			});

			panUpper.add(labMsg, null);

			panPassword.add(labPassword, null);
			panPassword.add(txtPassword, null);
			panPassword.add(butOk, null);
			panPassword.add(butCancel, null);

			getContentPane().add("North", panUpper);
			getContentPane().add("South", panPassword);
			getRootPane().setDefaultButton(butOk);

		}

		/**
		 * Clears any earlier answer and centres the dialog over the parent, with its size clamped
		 * to the parent's. A 400x100 dialog over an 800x600 parent at (100,50) is placed at
		 * (300,300).
		 */
		public void show() {
			this.password = null;
			txtPassword.requestFocus(true);

			Dimension screenSize = parent.getSize();
			Dimension frameSize = this.getSize();

			if (frameSize.height > screenSize.height) {
				frameSize.height = screenSize.height;
			}
			if (frameSize.width > screenSize.width) {
				frameSize.width = screenSize.width;
			}

			this.setLocation(parent.getX() + (screenSize.width - frameSize.width) /
					2,
					parent.getY() + (screenSize.height - frameSize.height) / 2);

			super.show();
		}

		void butOk_actionPerformed(ActionEvent e) {
			// A null text becomes an empty string, so OK always ends with a non-null password and
			// forceLock is attempted with it.
			password = txtPassword.getText();
			if (password == null)
				password = "";
			this.dispose();
		}

		void butCancel_actionPerformed(ActionEvent e) {
			// Leaves password null, which makes checkLockStatus throw status 0x385.
			password = null;
			this.dispose();
		}

	}

    /**
     * Refreshes devices exactly as getAllComm does: clears the list, sends getAllComm and parses
     * the entries with the size chosen by the negotiated version.
     */
    public void getBASData(long basUID, int deviceUID) throws AgentException {
        devices.clear();
        Message msg = io.sendAndReceive(cmd.getAllComm());
        msg.chkStatus();
        if ((proMaj == (byte) 0x04) && (proMin == (byte) 0x00)) {
            setAllCommReply(msg, DeviceSizeIPv6);
        } else {
            setAllCommReply(msg, DeviceSizeIPv4);
        }
    }

}
