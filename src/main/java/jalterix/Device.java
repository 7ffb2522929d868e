package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.Slot;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.AvOptimizationDescriptor;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.HostDriveStatisticsPage_RWCount;
import jalterix.data.HostSideValidValueList;
import jalterix.data.IscsiIQN;
import jalterix.data.LdOpSetting;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalDrive342;
import jalterix.data.LogicalDrive347;
import jalterix.data.LogicalVolume;
import jalterix.data.LogicalVolume347;
import jalterix.data.LogicalVolume349;
import jalterix.data.LunMap;
import jalterix.data.LunPackage;
import jalterix.data.PAGE00;
import jalterix.data.PAGE110;
import jalterix.data.PAGE18;
import jalterix.data.PAGE19;
import jalterix.data.PAGE21;
import jalterix.data.PAGE24;
import jalterix.data.PAGE31;
import jalterix.data.PAGE41;
import jalterix.data.PAGE51;
import jalterix.data.PAGE52;
import jalterix.data.PAGE61;
import jalterix.data.PAGE62;
import jalterix.data.PAGE69;
import jalterix.data.PeripheralDevice;
import jalterix.data.RemoteMediaExtent;
import jalterix.data.SafteFruId;
import jalterix.data.ScheduleDescriptor;
import jalterix.data.ValidValueList;
import jalterix.data.WWNLabel;
import jalterix.data.filterObject;
import jalterix.data.lunObject;
import jalterix.data.wwnObject;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.BackupSchedule;
import jalterix.dataService.ExtendedHostInfo;
import jalterix.dataService.MediaExtentId;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.dataService.SpaceThresholdDes;
import jalterix.dataService.dataServiceCode;
import jalterix.event.Event;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;
import jalterix.message.SetPageData;
import jalterix.message.SystemFunction;
import jalterix.view.model.ParseDef;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import tool.CaseInsensitiveProperties;
import tool.Tool;
import tool.UnicodeProperties;

/**
 * Holds the controller's data model. Every public refresh is synchronized on this instance, so
 * only one runs at a time.
 *
 * Device provides an entity for connection to a device.
 *
 *<P>이 클래스는 logicalDrive, disk 등에 대한 API를 포함하고 있다.</P>
 *<P>디바이스에서 액츄얼 커맨드를 호출하는 API를 포함하고 있다.</P>
 *
 * One controller addressed by deviceID. Commands are built by cmd, sent through
 * agent.ndPassThrough into a caller-sized reply buffer, and usually checked with chkStatus.
 * Synchronized methods keep one such exchange at a time per Device.
 *
 * The command methods are synchronized on this Device, so pass-through exchanges made through one
 * instance never interleave.
 *
 * Every device call is synchronized on this instance, so requests to one device never interleave
 * from two threads.
 *
 * Each command is built by cmd, sent through agent for deviceID, and its reply is checked by
 * chkStatus. Cached state is changed only after that check. The command methods are synchronized,
 * so one Device issues them one at a time.
 *
 * Keeps, for each SAFTEUnit key, a list of its SAFTE devices. Every query either runs one command
 * at a time or sends whole batches, chosen by isSupportBatchEICmd.
 *
 * Holds controller objects in dataManager lists keyed by number: 20 SAS, 21 media extents, 22 BAS,
 * 23 BAT, 33 pools, 34 and 39 BAS subsets, 35 and 36 BAT subsets. Every method is synchronized, so
 * refreshes on one device never interleave.
 *
 * Talks to one controller through the agent and keeps its objects in dataManager lists keyed by
 * number. Methods that change these lists are synchronized on this device.
 *
 * Reads and writes data-service object attributes and parameters on the controller. Each call
 * builds the object identifier from objInterfaceIdCode through dcmd, sends it with
 * getControllerConfiguration(1, 2, ...) and reads the reply out of a copy shifted by 16.
 *
 * Builds SCSI and controller configuration requests for one device. Synchronized methods serialize
 * on the instance.
 *
 * Most methods are synchronized on this instance, so controller exchanges and updates to the
 * dataManager lists through them run one at a time, including while polling loops sleep.
 */
public class Device implements Cloneable {

	/**
	 * Every command method is synchronized, so pass-through calls on one Device run one at a time
	 * and each fills its own reply buffer.
	 */
	Agent agent;	//must be set if invoke remote method

	CreateEICmd cmd;
	CreateGeneralTargetCmd tcmd;


    /**
     * Every request is built through dcmd, so it must be set before any method here is called.
     */
    CreateDataServiceCmd dcmd;

	public class SlotInfor {
		public SlotInfor(int chl, int id) {
			this.chl = chl;
			this.id = id;
		}

		public int chl;
		public int id;
	}

	public class SlotOfEnclosure {
		public SlotOfEnclosure(int enclosureId, int deviceId, int slotNum) {
			this.enclosureId = enclosureId;
			this.deviceId = deviceId;
			this.slotNum = slotNum;
		}

		public int enclosureId;
		public int deviceId;
		public int slotNum;
	}

    /** an object which uses this object, ex: AutoRaid2 */
    public Component creater;
	public static String modelDefinePath = "modelDefines/";
	public final int BLOCK_SIZE = 9;
	public String agentVer = "";


    /**
     * Each row is {page, subpage, payload size}. The class and field names join the two numbers as
     * digits, so {2,4,450} becomes PAGE24 and {1,10,24} becomes PAGE110. Readers allocate size+12
     * bytes, because 12 header bytes are dropped before parsing.
     */
    public static final int[][] CFG_PAGES={
        {0,0,96},{1,8,256},{1,9,16},{1,10,24},{2,1,24},{2,4,450},{3,1,24},
        {4,1,20},{5,1,24},{5,2,64},{6,1,24},{6,2,56},{6,9,256}
    };

	public static final int[][] PageDataValidValueListIndex = { { 6, 2, 4 },
			{ 6, 2, 5 }, { 6, 2, 6 }, { 6, 2, 7 }, { 6, 2, 8 } };
	// {page, subpage, index} entries loaded by preLoadHostSideValueList
	public static final int[][] HostSideValidValueListIndex = new int[][]{
			{0x06,0x01,0x04},
			{0x06,0x01,0x05},
			{0x06,0x01,0x07},
			{0x06,0x01,0x08},
		
	};  
    /** target UID of this object */
    public int uid;
	public int deviceID;
	public String modelName;
	public String name;
	public int path;
	public int type;
	public int numOfTab = 3;

	public int[] numOfRow = { 4, 4, 4 };
	public int[] numOfCol = { 4, 4, 4 };
	public ParseDef[] modelDef;

	public int[] rotate_angel = new int[3];
	/**
	 * Keys are SAFTEUnit objects and values are CopyOnWriteArrayList lists of SAFTEDevice, as
	 * getSAFTEDevice casts them.
	 * Each value is a List of SAFTEDevice.
	 */
	public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap(new HashMap());

    //datamanager
    /** dataManager handle requests for relationship among different objects of autoraid classes
     */
    public DataManager dataManager = new DataManager();
	public SystemFunction systemFunction = new SystemFunction(this);
	public static String codeBase = "";

	private boolean supportDateTime = false;
	String eiSpecVer = "";
    
    /**
     * These firmware flags select the command and reply format used by the refresh methods.
     */
    public boolean support347FW = false;	//selects the add spare command variant
	/**
	 * Chooses between the two CDB layouts and command variants in setLogicalDriveAssignController.
	 * Both flags feed the channel data version chosen in getChannelData_raw.
	 */
	public boolean support348FW = false;
	public boolean support349FW = false;
	public boolean support351FW = false;
	public boolean support361FW = false;
	
	/**
	 * 是否支持3.7.1固件
	 */
	public boolean support371FW = false;
	public boolean supportFruId = true;

    /*Data Service*/
    public boolean supportSnapshot=false;

	public boolean assignByControllerSlot = false;
	public boolean supportMediaExtentAccess = false; 
	/**
	 * 是否支持IQN格式
	 */
	public boolean supportIscsiIQN = true;
	public int objInterfaceIdCode = -1;
	public int objInterfaceIdCode_mediaExtentAccess = -1;
	
	public static long BASETIME = 946598400L;
	public static Properties setsDef = new Properties();
	public static CaseInsensitiveProperties boardIdDef = new CaseInsensitiveProperties();
	static UnicodeProperties fwDef = new UnicodeProperties();
	static UnicodeProperties EIDef = new UnicodeProperties();

	public LdOpSetting chkLdOp = null;
	public int CFG_TYPE_AGENT = 1;
	public int CFG_TYPE_EMAIL = 2;
	public int CFG_TYPE_SNTP = 3;
	public int CFG_TYPE_MSNNOTIFY = 4;
	protected byte[] issuerecvData = null;

	Properties sntpCfg = new Properties();
		/**
		 * Controller enclosure layout: [0] "0", [1] "0", [2] logical unit ID, [3] slot list, [4]
		 * Integer enclosure id, then Service LED descriptors as strings. Later code reads [1], [3]
		 * and [4] by these positions.
		 */
		Vector enclosure = new Vector();

	public SlotInfor[][][] idMap;
	SlotOfEnclosure[][][] slotOfEnclosureMap;
	public int driveCount = 0;
	public String backplaneSN = "";
	/**
	 * SimpleDateFormat is not thread-safe. Threads sharing this per-device instance must serialize
	 * their use of it.
	 */
	public SimpleDateFormat DATE_FMT = new SimpleDateFormat("EEE, MMM dd HH:mm:ss yyyy", Locale.ENGLISH);

    /**
     * Set only by getPowerSavingTaskParameter. Identifiers of -1 mean no global idle or sleep task
     * has been seen.
     */
    public int powerSavingGlobalIdleTimeIndex = 0;
	public int powerSavingGlobalSleepTimeIndex = 0;
	public int powerSavingGlobalIdleIdentifier = -1;
	public int powerSavingGlobalSleepIdentifier = -1;

	public Device(int uid, int deviceID, Agent agent) {
		this.uid = uid;
		this.deviceID = deviceID;
		this.agent = agent;
	}

	public Device(Component creater, String ip, int port, int uid,
			int deviceID, byte clientType,boolean ssl) throws AgentException, EIException,
			IOException {
		// The agent must be logged in before any of the queries below, which all go through it.
		// The init steps run in this order so eiSpecVer is set before chkEIVersion and later
		// isEISupport calls.
		agent = new Agent(ip, port, clientType,ssl, this);
		agent.login();
		cmd = new CreateEICmd();
		tcmd = new CreateGeneralTargetCmd();
		dcmd = new CreateDataServiceCmd();
		this.uid = uid;
		this.deviceID = deviceID;
		this.creater = creater;
		checkSupportBatchEICmd();
		initProperties();
		initPage00();
		eiSpecVer = getEISpecVersion();
		chkEIVersion(eiSpecVer);
		initDateFmt();
		try {
			// The controller-slot reassignment runs only for out-of-band agents. Status 348 or 357
			// does not stop construction; any other AgentException is rethrown to the caller.
			if (!getAgent().inband) {
				initReassignControllerSlot();
			}
		} catch (AgentException ae) {
			if (ae.status == 348
					|| ae.status == 357) {
			} else {
				throw ae;
			}
		}
	}

   public Device(Component creater, String ip, int port, int uid,
                 int deviceID, byte clientType,boolean ssl,boolean simple) throws AgentException, EIException,
   IOException {
	agent = new Agent(ip, port, clientType,ssl, this,simple);
      agent.login();
      cmd = new CreateEICmd();
      tcmd = new CreateGeneralTargetCmd();
      dcmd = new CreateDataServiceCmd();
      this.uid = uid;
      this.deviceID = deviceID;
      this.creater = creater;
      checkSupportBatchEICmd();
      initProperties();
      initPage00();
      eiSpecVer = getEISpecVersion();
      chkEIVersion(eiSpecVer);
      initDateFmt();
      try {
         if (!getAgent().inband) {
         	initReassignControllerSlot();
         }
      }
      catch (AgentException ae) {
         if (ae.status == 348 ||
        		 ae.status == 357) {
        	 //nothing
         }
         else {
            throw ae;
         }
      }
   }
   
   public Device(Component creater, String ip, int port, int uid,
             int deviceID, byte clientType,boolean ssl, boolean ses,boolean notify,boolean retryLock,String password) throws AgentException, EIException,
	   IOException {
   agent = new Agent(ip, port, clientType,ssl, this,ses,notify,retryLock,password);
   agent.login();
   cmd = new CreateEICmd();
   tcmd = new CreateGeneralTargetCmd();
   dcmd = new CreateDataServiceCmd();
   this.uid = uid;
   this.deviceID = deviceID;
   this.creater = creater;
   checkSupportBatchEICmd();
   initProperties();
   initPage00();
   eiSpecVer = getEISpecVersion();
   chkEIVersion(eiSpecVer);
   initDateFmt();
   try {
    if (!getAgent().inband) {
    	initReassignControllerSlot();
    }
	}
 	catch (AgentException ae) {
		if (ae.status == 348 ||
			 ae.status == 357) {
		 	//nothing
		}
 		else {
    	throw ae;
		}
 	}
}
	public Device(String ip, int port, int uid, int deviceID, byte clientType,boolean ssl)
			throws AgentException, EIException, IOException {
		agent = new Agent(ip, port, clientType,ssl, this);
		cmd = new CreateEICmd();
		tcmd = new CreateGeneralTargetCmd();
		dcmd = new CreateDataServiceCmd();
		this.uid = uid;
		this.deviceID = deviceID;
		agent.login();
		checkSupportBatchEICmd();
		initProperties();
		initPage00();
		eiSpecVer = getEISpecVersion();
		chkEIVersion(eiSpecVer);
		initDateFmt();
		try {
			if (!getAgent().inband) {
				initReassignControllerSlot();
			}
		} catch (AgentException ae) {
			if (ae.status == 348
					|| ae.status == 357) {
			} else {
				throw ae;
			}
		}
	}

	public Device(String ip, int port, int uid, int deviceID, byte clientType, boolean ssl,boolean simple)
		throws AgentException, EIException, IOException {
	agent = new Agent(ip, port, clientType,ssl, this,simple);
	cmd = new CreateEICmd();
	tcmd = new CreateGeneralTargetCmd();
	dcmd = new CreateDataServiceCmd();
	this.uid = uid;
	this.deviceID = deviceID;
	agent.login();
	checkSupportBatchEICmd();
	initProperties();
	initPage00();
	eiSpecVer = getEISpecVersion();
	chkEIVersion(eiSpecVer);
	initDateFmt();
	try {
		if (!getAgent().inband) {
			initReassignControllerSlot();
		}
	} catch (AgentException ae) {
		if (ae.status == 348
				|| ae.status == 357) {
		} else {
			throw ae;
		}
	}
	}

	public Device(Component creater, String ip, int port, byte clientType,boolean ssl)
			throws AgentException, EIException, IOException {
		agent = new Agent(ip, port, clientType,ssl,this);
		agent.login();
		agentVer = agent.getVersion();
		agent.getAllComm();
		cmd = new CreateEICmd();
		tcmd = new CreateGeneralTargetCmd();
		dcmd = new CreateDataServiceCmd();
		// This depends on getAllComm having filled agent.devices; uid and deviceID are copied from
		// its first entry.
		uid = ((Device) agent.devices.get(0)).uid;
		deviceID = ((Device) agent.devices.get(0)).deviceID;
		this.creater = creater;
		checkSupportBatchEICmd();
		initProperties();
		initPage00();
		eiSpecVer = getEISpecVersion();
		chkEIVersion(eiSpecVer);
		initDateFmt();
		try {
			if (!getAgent().inband) {
				initReassignControllerSlot();
			}
		} catch (AgentException ae) {
			if (ae.status == 348
					|| ae.status == 357) {
			} else {
				throw ae;
			}
		}
	}
	
    /**
     * Object.clone copies fields shallowly, so the clone shares agent, dataManager and every array
     * with this device. Because the class implements Cloneable, the null branch is not reached.
     */
    public Object clone() {
        try {
           return super.clone();
        }
        catch (CloneNotSupportedException e) {
           return null;
        }
     }
	
	public void initDateFmt() {
		// Controller times are formatted in GMT, independent of the local zone of the JVM.
		TimeZone Ctlr_TIME_ZONE = TimeZone.getTimeZone("GMT+0");
		DATE_FMT.setTimeZone(Ctlr_TIME_ZONE);
	}

	/**
	 * This loads static tables shared by every Device, and each constructor reloads them. Each
	 * .sets file is searched in modelDefines/ under the working directory, then its parent, then
	 * its grandparent, then as a classpath resource.
	 */
	public static void initProperties() {
		try {
			boolean found = false;
			String file = "default.sets";
			if (new File(modelDefinePath + file).exists()) {
				file = modelDefinePath + file;
				found = true;
			} else if (new File("../" + modelDefinePath + file).exists()) {
				file = "../" + modelDefinePath + file;
				found = true;
			}else if (new File("../../" + modelDefinePath + file).exists()) {
				file = "../../" + modelDefinePath + file;
				found = true;
			}
			// setsDef and boardIdDef are loaded without clearing, so keys from earlier loads stay
			// unless overwritten. A failed load is only printed, and lookups then return
			// "not-defined".
			if (found) {
				setsDef.load(new FileInputStream(file));
			} else {
				setsDef.load(Device.class.getResourceAsStream(modelDefinePath
						+ "default.sets"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			boolean found = false;
			String file = "boardId.sets";
			if (new File(modelDefinePath + file).exists()) {
				file = modelDefinePath + file;
				found = true;
			} else if (new File("../" + modelDefinePath + file).exists()) {
				file = "../" + modelDefinePath + file;
				found = true;
			} else if (new File("../../" + modelDefinePath + file).exists()) {
				file = "../../" + modelDefinePath + file;
				found = true;
			}
			if (found) {
				boardIdDef.load(new FileInputStream(file));
			} else {
				boardIdDef.load(Device.class.getResourceAsStream(modelDefinePath
						+ "boardId.sets"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			// fwDef and EIDef are cleared first and read as UTF-16 from the classpath only.
			fwDef.clear();
			fwDef.load(Device.class
					.getResourceAsStream("firmware.support.def"), "UTF-16");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			EIDef.clear();
			EIDef.load(Device.class.getResourceAsStream("EI.support.def"),
					"UTF-16");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static String getModelDefByBoardID(String propName) {
		// Returns the literal "not-defined" when the board ID has no entry.
		return boardIdDef.getProperty(propName, "not-defined");
	}

	public static String getSets(String propName) {
		return setsDef.getProperty(propName, "not-defined");
	}

	public void initAgentCfg() {
		try {
			// sntpCfg is cleared before the read, so a failed read leaves it empty rather than
			// holding the previous contents.
			sntpCfg.clear();
			// read "sntp.cfg"
			sntpCfg = agent.readFileExt(254, "/cfg/sntp.cfg", 0,
					254);
			Tool.printDebugMsg("Size of \"sntp.cfg\" " + sntpCfg.keySet().size());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Checks the current firmware version against the rule in firmware.support.def stored under
	 * propName.
	 */
	public boolean isFwSupport(String propName, String curFW) {
		boolean fwSupport = true;
		String supportFW = fwDef.getProperty(propName, "not-defined");

		// An entry missing from firmware.support.def means the feature is not restricted, so the
		// answer is true.
		if (supportFW == "not-defined") {
			return fwSupport = true;
		}

		// A six-character entry first matches on its first five characters only, so entry "3.49A+"
		// accepts any curFW that starts with "3.49A". curFW must then be at least five characters
		// long.
		if (supportFW.length() == 6) {
			String supportFWtmp = supportFW.substring(0, 5);
			String curFWtmp = curFW.substring(0, 5);
			if (supportFWtmp.equalsIgnoreCase(curFWtmp)) {
				return fwSupport = true;
			}
		}

		// The comparison is a plain case-insensitive string compare that includes the suffix
		// character. For entry "3.48+", curFW "3.47K" gives false and "3.49A" gives true. An entry
		// with neither "+" nor "-" leaves the result true.
		if (supportFW.endsWith("+")) {
			if (curFW.compareToIgnoreCase(supportFW) < 0) {
				fwSupport = false;
			} else if (curFW.compareToIgnoreCase(supportFW) > 0) {
				fwSupport = true;
			}
		} else if (supportFW.endsWith("-")) {
			if (curFW.compareToIgnoreCase(supportFW) < 0) {
				fwSupport = true;
			} else if (curFW.compareToIgnoreCase(supportFW) > 0) {
				fwSupport = false;
			}
		}
		return fwSupport;
	}

	public boolean isEISupport(String propName, String curFW) {
		boolean EISupport = true;
		String strSupportEI = EIDef.getProperty(propName, "not-defined");
		// An empty curFW is replaced by the EI spec version read at construction. After that, the
		// rules are the same as in isFwSupport.
		if(curFW.equals("") || curFW.length() == 0) {
			curFW = eiSpecVer;
		}

		if (strSupportEI == "not-defined") {
			return EISupport = true;
		}

		if (strSupportEI.length() == 6) {
			String supportFWtmp = strSupportEI.substring(0, 5);
			String curFWtmp = curFW.substring(0, 5);
			if (supportFWtmp.equalsIgnoreCase(curFWtmp)) {
				return EISupport = true;
			}
		}
		if (strSupportEI.endsWith("+")) {
			if (curFW.compareToIgnoreCase(strSupportEI) < 0) {
				EISupport = false;
			} else if (curFW.compareToIgnoreCase(strSupportEI) > 0) {
				EISupport = true;
			}
		} else if (strSupportEI.endsWith("-")) {
			if (curFW.compareToIgnoreCase(strSupportEI) < 0) {
				EISupport = true;
			} else if (curFW.compareToIgnoreCase(strSupportEI) > 0) {
				EISupport = false;
			}
		}
		return EISupport;
	}
	 
	public boolean isAssignByLocation() {
		boolean rc = false;
		// This returns false when page 110 is absent. Otherwise it needs slot-based assignment
		// support on page 110 and no assignment by controller role on page 52.
		if (this.getPage110() != null && this.getPage110().isSupportSlotBasesResourceAssignment() && !this.getPage52().isAssignByCtlrRole()) {
			rc = true;
		}
		return rc;
	}
	public boolean isRedundantEnabled(){
		boolean ret=false;
		PAGE52 p52 = (PAGE52) dataManager.getEIObject(7);
		// Configuration values 1 and 2 both count as redundant. This requires the page-52 object
		// to be loaded.
		if(p52.getCurrentRedundantConCfg()==1||p52.getCurrentRedundantConCfg()==2){
			ret=true;
		}
		return ret;
	}
	public boolean isISCSI(){
		boolean ret=false;
		ArrayList channels = dataManager.getEIObjects(10);
		Iterator i = channels.iterator();
		while(i.hasNext()){
			Channel ch = (Channel)i.next();
			if(ch.isNetHost()){
				ret=true;
				break;
			}
		}
		return ret;
	}
	public boolean isHCSAS(){
		boolean ret=false;
		ArrayList channels = dataManager.getEIObjects(10);
		Iterator i = channels.iterator();
		while(i.hasNext()){
			Channel ch = (Channel)i.next();
			if(ch.isSASHost()){
				ret=true;
				break;
			}
		}
		return ret;
	}
	public boolean isHCFibre(){
		boolean ret=false;
		ArrayList channels=dataManager.getEIObjects(10);
		HashMap HCs=new HashMap();
		Iterator i=channels.iterator();
		while(i.hasNext()){
			Channel ch=(Channel)i.next();
			// Network channels whose mode bit 0 is clear are skipped before the general filter.
			// Only channels with bit 0 set and bit 0x200 clear are kept, so mode 0x201 is
			// excluded.
			if(ch.getChannelType()==Channel.Network&&((ch.getChannelMode()&1)==0)){
				continue;
			}
			int mode=ch.getChannelMode();
			if(((mode&1)==1)&&((mode&0x200)==0)){
				// Entries are keyed by physical channel number, so several entries for one
				// physical channel count once and the last one seen wins.
				HCs.put(new Integer(ch.getPhysicalChannelNumber()),ch);
			}
		}
		ArrayList chls=new ArrayList(HCs.values());
		// Only one kept channel decides the result, taken in HashMap value order. This assumes all
		// host channels share one type.
		if(chls.size()>0){
			Channel chl=(Channel)chls.get(0);
			if ((chl.getChannelType() & 0x3f) == Channel.FIBER) {
				ret=true;
			}
		}
		return ret;
	}
	public boolean isDrvChlSATA(){
		boolean ret=false;
		ArrayList channels=dataManager.getEIObjects(10);
		HashMap DCs=new HashMap();
		Iterator i=channels.iterator();
		while(i.hasNext()){
			Channel ch=(Channel)i.next();
			// Every network channel is skipped here. Kept channels have mode bit 0 clear and bit
			// 0x200 clear.
			if(ch.getChannelType()==Channel.Network){
				continue;
			}
			int mode=ch.getChannelMode();
			if(((mode&1)==0)&&((mode&0x200)==0)){
				DCs.put(new Integer(ch.getPhysicalChannelNumber()),ch);
			}
		}
		ArrayList chls=new ArrayList(DCs.values());
		if(chls.size()>0){
			Channel chl=(Channel)chls.get(0);
			if(chl.getChannelType()==Channel.SATA){
				ret=true;
			}
		}
		return ret;
	}

	public boolean isCustomizedActive(String prop){
		boolean rc = false;
		// When page 110 exists, the six listed names read its support flags, compared
		// case-insensitively. Any other name falls back to the firmware table.
		PAGE110 page = this.getPage110();
		if( page != null ){
			if( prop.equalsIgnoreCase("supportLunFilter") ){
				rc = page.isSupportExtendLun();
			}else if( prop.equalsIgnoreCase("Adaptive_Write_Policy")){
				rc = page.isSupportAdaptiveWritePolicy();
			}else if( prop.equalsIgnoreCase("Support_RAID6")){
				 rc = page.isSupportRAID6();
			}else if( prop.equalsIgnoreCase("Support_LDMigration")){
				rc = page.isSupportLDMigration();
			}else if( prop.equalsIgnoreCase("Support_RAID1_LV")){
				 rc = page.isSupportRaid1LV();
			}else if( prop.equalsIgnoreCase("Rolling_FW_Upgrade")){
				 rc = page.isSupportRollingFirmawreUpgrade();
			}else
		  	  rc = this.isFwSupport(prop, this.getFWVersion());
		}else{
			// Without page 110, only this name is decided by the EI spec version; all others use
			// the firmware table.
			if( prop.equalsIgnoreCase("supportNewSCSIDrvStructure") ){
				rc = this.isSupportNewDrvStructure(eiSpecVer);
			}else
				rc = this.isFwSupport(prop, this.getFWVersion());
		}
		return rc;
	}
	/**
	 * True when ldId appears in the member list of any logical volume.
	 */
	public boolean isLvMember(int ldId){
		ArrayList LVs = dataManager.getEIObjects(13);
		Iterator i = LVs.iterator();
		while(i.hasNext()){
			LogicalVolume lv=(LogicalVolume)i.next();
			int[] lds=lv.getLdsId();
			for(int j=0;j<lds.length;j++){
				if(ldId==lds[j]){
					return true;
				}
			}
		}
		return false;
	}
	public boolean isSASPartition(int ldlvid,int partIndex){
		ArrayList SASs=dataManager.getEIObjects(20);
		// No SAS objects loaded means no partition is in use. Objects marked deleting are ignored
		// here and in isBASSourcePartition.
		if(SASs==null){
			return false;
		}
		Iterator i=SASs.iterator();
		while(i.hasNext()){
			SAS sas=(SAS)i.next();
			if (sas.containsPartition(ldlvid,partIndex) && !sas.deleting) {
				return true;
			}
		}
		return false;
	}
	public boolean isBASSourcePartition(int ldlvid,int partIndex){
		ArrayList BASs=dataManager.getEIObjects(22);
		if(BASs==null){
			return false;
		}
		Iterator i=BASs.iterator();
		while(i.hasNext()){
			BAS bas=(BAS)i.next();
			if(bas.isSourcePartition(ldlvid,partIndex) && !bas.deleting){
				return true;
			}
		}
		return false;
	}
	
	public long getSizeByLdLvId(int ldlvId,int partId){
		Object ldlvObj=null;
		// The ID is tried as a logical drive first and then as a logical volume. It must match one
		// of them. Column 1 of the partitionData row for partId is returned as the size.
		ldlvObj=getLDObject(ldlvId);
		if(ldlvObj==null){
			ldlvObj=getLogicalVolumeObject(ldlvId);
			LogicalVolume lv=(LogicalVolume)ldlvObj;
			return lv.partitionData[partId][1];
		}
		ldlvObj=getLDObject(ldlvId);
		LogicalDrive ld=(LogicalDrive)ldlvObj;
		return ld.partitionData[partId][1];
	}
	
	/**
	 * A partition counts as mapped if a host LUN map entry or a LUN filter entry names both this
	 * ID and partition.
	 */
	public boolean IsLdLvMapped(long id,int partId) {
		boolean ret = false;
		lunObject lun;
		filterObject lunFilter;
		Iterator k;
		ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
		ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
		k = luns.iterator();
		while (k.hasNext()) {
			lun = (lunObject) k.next();
			if (lun.getLogicalVolumeId() == id && lun.getPartitionNo() == partId) {
				return (true);
			}
		}
		k = lunFilters.iterator();
		while (k.hasNext()) {
			lunFilter = (filterObject) k.next();

			if (lunFilter.getLogicalVolumeId() == id && lunFilter.getPartitionNo() == partId) {
				return (true);
			}
		}
		return ret;
	}
	
	/**
	 * This matches on the ID alone, so any mapped partition makes it true.
	 */
	public boolean IsLdLvMapped(long id) {
		boolean ret = false;
		lunObject lun;
		filterObject lunFilter;
		Iterator k;
		ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
		ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
		k = luns.iterator();
		while (k.hasNext()) {
			lun = (lunObject) k.next();
			if (lun.getLogicalVolumeId() == id) {
				return(true);
			}
		}
			k = lunFilters.iterator();
			while (k.hasNext()) {
				lunFilter = (filterObject) k.next();
				
				if (lunFilter.getLogicalVolumeId() == id ) {
					return(true);
				}
			}
		return ret;
	}
       
    /**
     * The flag vetoes support outright. Otherwise support needs at least one host channel whose
     * low 6 type bits equal Channel.Network.
     */
    public boolean supportIscsiIQN() {

        // force false by supportIscsiIQN flag
        if (supportIscsiIQN == false)
           return false;
 
        boolean rc = false;                
        ArrayList channels=dataManager.getEIObjects(10);
        for(int i=0;i<channels.size();i++)
        {
           Channel chl=(Channel)channels.get(i);
           int channelType = chl.getChannelType() & 0x3f;          
           if (chl.isHost() && (channelType == Channel.Network))
           {
               rc =true;
               break;
           }          
        }
        return rc;
    }

    public boolean isSupportSMARTSafeFail() 
    {              
        // The version is compared as a number, so "3.2" passes and "3.1" fails. A value that does
        // not parse throws NumberFormatException.
        double EISpecVer=Double.valueOf(eiSpecVer).doubleValue();      
        if (EISpecVer >= 3.14) {           
		 return true;
	  }
       return false;
    }

    boolean isSupportNewDrvStructure(String curFw)
    {
       String fwSupportNewDrvStr = "02.31";
       boolean rc = false;

       // This is a case-insensitive text comparison, not a numeric one. "02.40" passes and "02.30"
       // fails, but "2.5" also passes because '2' sorts after '0'.
       if (curFw.compareToIgnoreCase(fwSupportNewDrvStr) >= 0)
          rc = true;
      
       return rc; 
    }
		
    /**
     * The command builders are created only here, so setAgent must run before
     * initControllerPagesData or any remote call.
     */
    public void setAgent(Agent agent) {
        this.agent=agent;
	cmd=new CreateEICmd();
        tcmd=new CreateGeneralTargetCmd();
        dcmd=new CreateDataServiceCmd();
	}
        
     public Agent getAgent()
     {
        return this.agent;
     }
         
     public void setNotifyHandler(NotifyHandler handler)
    {
        // Requires setAgent first, since the handler is stored on the agent.
        agent.handler=handler;
    }
    
    public int getPageSize(int page,int subpage){
        // Pages not listed in CFG_PAGES default to 120 bytes.
        int rc=120;
        for(int i=0;i<CFG_PAGES.length;i++){
            if(CFG_PAGES[i][0]==page && CFG_PAGES[i][1]==subpage){
                rc=CFG_PAGES[i][2];
                break;
            }
        }
        return rc;
    }

    /**
     * A BAT counts as mapped when any LUN filter's snapshot volume id equals the BAT uid.
     */
    public boolean isBATMapped( BAT bat) {
        boolean ret = false;
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        Iterator k = lunFilters.iterator();
        while (k.hasNext()) {
            // Check LUN Filter this BAT target 
            filterObject lunFilter = (filterObject) k.next();
            if (lunFilter.getSnapshotLVolId() == bat.getBATUid()) {
                return true;
            }
        }
        return ret;
    }

    public boolean isSupportMixDrive()
    {
        PAGE110 page = getPage110();
        return (!page.disallowMixedDriveTypeLD());
    }

    public boolean isPartNoAsPartTagInLun()
    {
	return false;
    }
    /**
     * Returns true as soon as any disk's type differs from the first disk's type. No disks, or a
     * single disk, gives false.
     */
    public boolean isAnyMixedDrive()
    {
	ArrayList disks=dataManager.getEIObjects(11);
        if(disks.size()==0)
           return false;

	Disk disk_tmp = (Disk)disks.get(0);
        int type_tmp = disk_tmp.getType();

	for(int i=1;i<disks.size();i++){
            Disk disk=(Disk)disks.get(i);
            if(disk.getType() != type_tmp)  
               return true;                
         }

        return false;
    }
    
    public int getDriveTypeCount(String type)
    {
        return (getDriveByType(type).size());
    }
        public int getDriveTypeCount(int type)
    {
        return (getDriveByType(type).size());
    }
    
    /**
     * Returns each distinct type string in first-seen order. The match is case-sensitive, unlike
     * getDriveByType(String).
     */
    public ArrayList getExistDriveTypes()
    {
        ArrayList contr=new ArrayList();
        
	ArrayList disks=dataManager.getEIObjects(11);
            for(int i=0;i<disks.size();i++){
                Disk disk=(Disk)disks.get(i);
                if(!contr.contains(disk.getTypeString()))
                    contr.add(disk.getTypeString());
            }
        return contr;
    }
        
    public ArrayList getDriveByType(int type)
    {
	ArrayList disks=dataManager.getEIObjects(11);
        ArrayList ret=new ArrayList();
            for(int i=0;i<disks.size();i++){
               Disk disk=(Disk)disks.get(i);
               if(disk.getType() == type) 
                    ret.add(disk);
            }
            return ret;
     }   
    public ArrayList getDriveByType(String type)
    {
	ArrayList disks=dataManager.getEIObjects(11);
        ArrayList ret=new ArrayList();
            for(int i=0;i<disks.size();i++){
               Disk disk=(Disk)disks.get(i);
               if(disk.getTypeString().equalsIgnoreCase(type)) 
                    ret.add(disk);
            }
            return ret;
     }

    public String getAgentCfgProperties(int Type_cfg, String prop)
    {
        // Types other than 3 always return "not-defined". For type 3, a missing key returns null.
        String rc="not-defined";
        switch(Type_cfg){
            case 3:
                rc=sntpCfg.getProperty(prop);
                break;
            default:
                break;
        }
        return rc;
    }
   
    public void setAgentCfgProperties(int Type_cfg, String key, String value) throws AgentException
    {
        switch(Type_cfg){
            case 3:
                // Only keys already present whose value is not "not-defined" are changed. A key
                // that is absent makes getProperty return null, and the call throws.
                if(!sntpCfg.getProperty(key).equalsIgnoreCase("not-defined")){
                    sntpCfg.setProperty(key,value);
                    String Filename="/cfg/sntp.cfg";
                    String tmp="";
                    // The whole file is rewritten as key=value lines in Properties key order, not
                    // insertion order.
                    Iterator sntpKey=sntpCfg.keySet().iterator();
                    while(sntpKey.hasNext()){
                        String K=(String)sntpKey.next();
                        tmp += K;
                        tmp += "=";
                        tmp += sntpCfg.getProperty(K);
                        tmp +="\n";
                    }
                    agent.writeFileExt(Filename,tmp,0,1);
                    }
                break;
            default:
                break;
        }
        
    }
    
    /**
     * These calls are synchronized on this Device, so requests for one device reach the agent one
     * at a time.
     */
    public synchronized void lock(String pw,int pwIndex) throws AgentException{
        agent.lock(pw,pwIndex,deviceID);
    }

     public synchronized void forceLock(String pw,int pwIndex) throws AgentException{
        agent.forceLock(pw,pwIndex,deviceID);
    }
    
    public synchronized void unLock() throws AgentException{
        agent.unLock(deviceID);
    }
    public synchronized void register() throws AgentException
    {
        agent.register(deviceID);
    }
    
    public synchronized void unRegister() throws AgentException
    {
        agent.unRegister(deviceID);
    }
    
    public synchronized void addEvtListener(Observer observer)
    {
        agent.addEvtListener(observer);
    }

    public synchronized void removeEvtListener(Observer observer)
    {
        agent.removeEvtListener(observer);
    }
    
    public synchronized void removeAllEvtListener()
    {
        agent.removeAllEvtListener();
    }

    public synchronized List getAllEvents() throws AgentException
    {
        LinkedList evtList=new LinkedList();
        long getIndex=agent.earliestEvtIndex;
        int addSize=0;
        
        if(getIndex==agent.curEvtIndex)
            return evtList;

        try{
            while(getIndex<agent.curEvtIndex){
               while(true){
                   long sIndex;
                   try{
                           sIndex=agent.getEvent(getIndex,1024,evtList,deviceID);
                   }catch(AgentException aEx){
                           // Status 355 means the agent is busy. The same index is retried every 5
                           // seconds with no limit, and any other status is rethrown.
                           if(aEx.status==355){
                                   // agent busy: wait and retry
                                   try{
                                           Thread.sleep(5000);
                                   }catch(Exception Ex){
                                   }
                                   continue;
                           } 
                           throw aEx;
                   }
                   // getEvent can return before reaching curEvtIndex, so each pass resumes at
                   // sIndex plus the events it added. For example, with 10 events before a call
                   // and 25 after, getIndex becomes sIndex+15, and 25 is kept as the base for the
                   // next pass.
                   addSize=(evtList.size()-addSize);
                   getIndex=sIndex+addSize;
                   addSize=evtList.size();
                   break;
                }
            }
        }
        catch(AgentException agE)
        {
            // Status 358 ends collection without error, returning the events gathered so far. Any
            // other agent failure is rethrown and the partial list is lost.
            if(agE.status!=358)
                throw agE;
        }                
        return evtList;
    }

    public synchronized Event getAnEvent(long index) throws AgentException
    {
        ArrayList evtList=new ArrayList();
        agent.getEvent(index,200,evtList,deviceID);
        // Only the first returned event is used. An empty reply gives null.
        if(evtList.size() >0 )
            return (Event)evtList.get(0);
        return null;
    }
    public synchronized long clearAgentEventLog(long sIndex) throws AgentException
    {
	return agent.clearLog(sIndex,deviceID);
    } 
    public synchronized void authenticateAgentByControllerPwd(String pwd)  throws AgentException 
    {
        agent.authenticate(pwd,deviceID);
    }

     
    public synchronized void isAlive() throws AgentException
    {
        agent.alive();
    }

    public synchronized void miscRequest(int opCode) throws AgentException
    {
       agent.miscRequest(opCode);
    }
    
    /**
     * Only the {0,0} row is read, and the method returns as soon as it is stored. Agent and EI
     * failures share one counter starting at 5, so the sixth such failure is thrown.
     */
    public synchronized void initPage00() throws AgentException,EIException
    {
        int retry=5;
        for(int i=0;i<CFG_PAGES.length;i++){
            String page="PAGE"+CFG_PAGES[i][0]+CFG_PAGES[i][1];
            String pageclass="jalterix.data.PAGE"+CFG_PAGES[i][0]+CFG_PAGES[i][1];
            int size=CFG_PAGES[i][2];
            byte[] data=new byte[size+12];
            if(CFG_PAGES[i][0]==0 && CFG_PAGES[i][1]==0){
                EIObject o=null;
                while(true){
                    try{
                        getControllerConfiguration(CFG_PAGES[i][0],CFG_PAGES[i][1],data);

                        Class cl=getClass().getClassLoader().loadClass(pageclass);
                        o=(EIObject)cl.newInstance();
                        // The reply carries a 12-byte header ahead of the page data, which is why
                        // the buffer is size+12.
                        o.source=Tool.shiftByte(data,12);//drop the first 12 bytes of the raw response
                        o.setDevice(this);
                        dataManager.addData(((EIObject.class.getField(page)).getInt(null)),o);
                        return;
                    }catch(Exception e){
                        if(e instanceof AgentException)
                            if(retry-- <=0)
                                throw (AgentException)e;
                        if(e instanceof EIException)
                            if(retry-- <=0)
                                throw (EIException)e;
                    }
                }
            }
        }
    }
    
    public synchronized void initControllerPagesData() throws AgentException,EIException
    {
        // The batch path builds its command list, sends it, and then reads the replies by
        // position. All three loops must walk CFG_PAGES in the same order with the same branches,
        // or every later page parses another page's reply.
        if (isSupportBatchEICmd()) //do batch EI Cmd read 
        {
            // PAGE21 takes two commands and every other row takes one. With the 13 rows of
            // CFG_PAGES this gives 14 commands, whether or not support361FW is set.
            int RequireCmdCount = 0;
            for(int i=0;i<CFG_PAGES.length;i++){ 
                if (support361FW && (CFG_PAGES[i][0]==2 && CFG_PAGES[i][1]==4))
                   RequireCmdCount += 1;                 
                else if (CFG_PAGES[i][0]==2 && CFG_PAGES[i][1]==1) //2 PAGE21
                   RequireCmdCount += 2;
                else
                   RequireCmdCount += 1;                 
            }

            byte[][] EICmds = new byte[RequireCmdCount][];
            int RequireCmdIndex = 0;              
            for(int i=0;i<CFG_PAGES.length;i++){                 
                if (support361FW && (CFG_PAGES[i][0]==2 && CFG_PAGES[i][1]==4))
                {
                    byte [] inBlock = new byte[4];
                    inBlock[0] = 0;
                    EICmds[RequireCmdIndex] = cmd.getControllerConfig(CFG_PAGES[i][0],CFG_PAGES[i][1],inBlock); 
                    RequireCmdIndex +=1;
                } else if (CFG_PAGES[i][0]==2 && CFG_PAGES[i][1]==1)
                { //2 PAGE21
                   for(int c=0;c<2;c++)
                   {
                      byte[]  inBlock = new byte[4];
                      inBlock[0] = (byte)c;
                      EICmds[RequireCmdIndex] = cmd.getControllerConfig(CFG_PAGES[i][0],CFG_PAGES[i][1],inBlock); 
                      RequireCmdIndex +=1;                      
                   }
                } else                         
                {
                    EICmds[RequireCmdIndex] = cmd.getControllerConfig(CFG_PAGES[i][0],CFG_PAGES[i][1]); 
                    RequireCmdIndex +=1;
                }
            }

            byte[][] ResultEICmds = executeBatchEICmd(EICmds);
            RequireCmdIndex = 0;    
            for(int i=0;i<CFG_PAGES.length;i++){ 
                String page="PAGE"+CFG_PAGES[i][0]+CFG_PAGES[i][1];
                String pageclass="jalterix.data.PAGE"+CFG_PAGES[i][0]+CFG_PAGES[i][1];

                if(support361FW && (CFG_PAGES[i][0]==2 && CFG_PAGES[i][1]==4))
                {
                    try{
                        PAGE24 p24=new PAGE24(Tool.shiftByte(ResultEICmds[RequireCmdIndex],12),this);
                        dataManager.addData(EIObject.class.getField(page).getInt(null),p24);
                    }catch(Exception ee){
                    }
                    RequireCmdIndex +=1;
               }else if (CFG_PAGES[i][0]==2 && CFG_PAGES[i][1]==1)
                {
                    int oldRequireCmdIndex = RequireCmdIndex;
                    int c = 0;
                    try {                        
                        for(c=0; c<2; c++) {
                           if (c==0) {
                              PAGE21 p21= new PAGE21(Tool.shiftByte(ResultEICmds[RequireCmdIndex],12),this);
                              dataManager.addData(3, p21);
                           } else { // c==1
                              // The second PAGE21 reply does not create a new object. It is
                              // attached through setSource2 to the object stored under key 3 by
                              // the first reply.
                              PAGE21 p21= (PAGE21)dataManager.getEIObject(3);
                              p21.setSource2(Tool.shiftByte(ResultEICmds[RequireCmdIndex],12)); 
                           }                             
                           RequireCmdIndex +=1;  
                       }
                   } catch (Exception e) {
                       // Only a failure on the first PAGE21 reply is logged. A failure on the
                       // second is ignored.
                       if (c==0) {
                          System.err.println("cannot get page21:"+c);
                          e.printStackTrace();
                       }
                    }

                    // If PAGE21 parsing throws partway, the index is forced two past where it
                    // started, so the following pages still line up with their own replies.
                    if (oldRequireCmdIndex != RequireCmdIndex-2) {
                        RequireCmdIndex = oldRequireCmdIndex + 2;
                    }                     
                } else                         
               {
                    EIObject o=null;

                    try{
                        Class cl=getClass().getClassLoader().loadClass(pageclass);
                        o=(EIObject)cl.newInstance();
                        o.source=Tool.shiftByte(ResultEICmds[RequireCmdIndex],12);
                        o.setDevice(this);
                        dataManager.addData(EIObject.class.getField(page).getInt(null),o);
                    }catch(Exception e){
                        System.err.println("error page no("+Integer.toHexString(uid).toUpperCase()+"): "+CFG_PAGES[i][0]+CFG_PAGES[i][1]);
                    }
                    RequireCmdIndex +=1;                            
                }
            }
        } else { // Not Support Batch Read
          for(int i=0;i<CFG_PAGES.length;i++){
            String page="PAGE"+CFG_PAGES[i][0]+CFG_PAGES[i][1];
            String pageclass="jalterix.data.PAGE"+CFG_PAGES[i][0]+CFG_PAGES[i][1];
            int size=CFG_PAGES[i][2];
            byte[] data=new byte[size+12];
            if(support361FW && (CFG_PAGES[i][0]==2 && CFG_PAGES[i][1]==4)){
               try{
                  // With support361FW, PAGE24 uses a buffer of size+20 here, 8 bytes larger than
                  // other pages, while still dropping 12 header bytes.
                  data=new byte[20+CFG_PAGES[i][2]];
                  byte [] inBlock = new byte[4];
                  inBlock[0] = 0;
                  getControllerConfiguration(CFG_PAGES[i][0],CFG_PAGES[i][1],inBlock,data);
                  PAGE24 p24=new PAGE24(Tool.shiftByte(data,12),this);
                  dataManager.addData(EIObject.class.getField(page).getInt(null),p24);
               }catch(Exception ex)
               {
                  ex.printStackTrace();
               }
            } else if (CFG_PAGES[i][0]==2 && CFG_PAGES[i][1]==1)
            {
               int c=0;
               try {                
                 for(c=0; c<2; c++) {                     
                     byte [] inBlock = new byte[4];
                     inBlock[0]= (byte)c;
                     // The same buffer serves both PAGE21 reads. Each reply is copied out by
                     // shiftByte before the next read overwrites it.
                     getControllerConfiguration(CFG_PAGES[i][0],CFG_PAGES[i][1],inBlock,data);
                     if (c==0)
                     {
                        PAGE21 p21=new PAGE21(Tool.shiftByte(data,12),this);
                        dataManager.addData(3,p21);
                     } else {  // c==1
                        PAGE21 p21= (PAGE21)dataManager.getEIObject(3);
                        p21.setSource2(Tool.shiftByte(data,12));
                     }
                 }
               } catch(Exception ex) {                 
                 if (c==0) {
                      System.err.println("cannot get page21:"+c);
                      ex.printStackTrace();
                  }
               }

             } else 
             {
              EIObject o=null;
              try{
                getControllerConfiguration(CFG_PAGES[i][0],CFG_PAGES[i][1],data);
                Class cl=getClass().getClassLoader().loadClass(pageclass);
                o=(EIObject)cl.newInstance();
                o.source=Tool.shiftByte(data,12);
                o.setDevice(this);
                dataManager.addData(EIObject.class.getField(page).getInt(null),o);
              }catch(Exception e){
                 System.err.println("error page no("+Integer.toHexString(uid).toUpperCase()+"): "+CFG_PAGES[i][0]+CFG_PAGES[i][1]);
              }
          }
        }
      }           
    }

    /**
     * This is the same per-page read as the non-batch path, restricted to the given rows. A
     * failure on one row is logged and the loop moves on to the next row.
     */
    public synchronized void initControllerPagesData(int[][] cfgPages) throws AgentException,EIException
    {                
        for(int i=0;i<cfgPages.length;i++){
            String page="PAGE"+cfgPages[i][0]+cfgPages[i][1];
            String pageclass="jalterix.data.PAGE"+cfgPages[i][0]+cfgPages[i][1];
            int size=cfgPages[i][2];
            byte[] data=new byte[size+12];
            if(support361FW && (cfgPages[i][0]==2 && cfgPages[i][1]==4)){
               try{
                   byte [] inBlock = new byte[4];
                   inBlock[0] = 0;
                   Tool.setValue(inBlock, 0, 1, 3);
                   getControllerConfiguration(cfgPages[i][0],cfgPages[i][1], inBlock,data);
                   PAGE24 p24=new PAGE24(Tool.shiftByte(data,12),this);
                   dataManager.addData(EIObject.class.getField(page).getInt(null),p24);
              }catch(Exception ex)
              {
                 System.err.println("error page no("+Integer.toHexString(uid).toUpperCase()+"): "+cfgPages[i][0]+cfgPages[i][1]);
               }
            } else if (cfgPages[i][0]==2 && cfgPages[i][1]==1)
            {
               int c=0;
               try {                
                 for(c=0; c<2; c++) {                     
                     byte [] inBlock = new byte[4];
                     inBlock[0]= (byte)c;
                     getControllerConfiguration(cfgPages[i][0],cfgPages[i][1],inBlock,data);
                     if (c==0)
                     {
                        PAGE21 p21=new PAGE21(Tool.shiftByte(data,12),this);
                        dataManager.addData(3,p21);
                     } else {  // c==1
                        PAGE21 p21= (PAGE21)dataManager.getEIObject(3);
                        p21.setSource2(Tool.shiftByte(data,12));
                     }
                 }
               } catch(Exception ex) {                 
                  System.err.println("cannot get page21:"+c);
               }
             } else {
                 try {
                   getControllerConfiguration(cfgPages[i][0],cfgPages[i][1],data);
                   Class cl=getClass().getClassLoader().loadClass(pageclass);                
                   EIObject o=(EIObject)cl.newInstance();
                   o.source=Tool.shiftByte(data,12);
                   o.setDevice(this);
                   dataManager.addData(EIObject.class.getField(page).getInt(null),o);
              } catch(Exception ex) {
                   System.err.println("error page no("+Integer.toHexString(uid).toUpperCase()+"): "+cfgPages[i][0]+cfgPages[i][1]);
              }
          }                  
       }
    }
    
    public synchronized HashMap getControllerPagesData(int[][] cfgPages) throws AgentException,EIException
    {
        HashMap pages = new HashMap();
        for(int i=0;i<cfgPages.length;i++){
            String page="PAGE"+cfgPages[i][0]+cfgPages[i][1];
            String pageclass="jalterix.data.PAGE"+cfgPages[i][0]+cfgPages[i][1];
            int size=cfgPages[i][2];
            byte[] data=new byte[size+12];
            
            // The map key is page*10+subpage, for example {2,4} gives 24 and {1,10} gives 20.
            Integer key = new Integer(cfgPages[i][0]*10 + cfgPages[i][1]);
            
            try {
                // Here PAGE24 is always read with an input block, whatever support361FW says.
                if(cfgPages[i][0]==2 && cfgPages[i][1]==4){
                   try{                                  
                       byte [] inBlock = new byte[4];
                       inBlock[0] = 0;
                       Tool.setValue(inBlock, 0, 1, 3);
                       getControllerConfiguration(cfgPages[i][0],cfgPages[i][1], inBlock,data);
                       PAGE24 p24=new PAGE24(Tool.shiftByte(data,12),this);
                       pages.put(
                                key,
                                p24);  
                  }   
                  catch(Exception ex)
                  {
                      ex.printStackTrace();
                  }
               }
               else {
                  getControllerConfiguration(cfgPages[i][0],cfgPages[i][1],data);
                  Class cl=getClass().getClassLoader().loadClass(pageclass);                
                  EIObject o= (EIObject)cl.newInstance();
                  o.source=Tool.shiftByte(data,12);
                  o.setDevice(this);
                  pages.put(
                      key,
                      o);                   
                  // The map gets the PAGE21 from the plain read. The two-part PAGE21 is stored
                  // only in dataManager under key 3.
                  if (cfgPages[i][0]==2 && cfgPages[i][1]==1)
                  {
                     int c=0;
                     try {                      
                        for(c=0; c<2; c++) {                        
                            byte [] inBlock = new byte[4];
                            inBlock[0]= (byte)c;
                            getControllerConfiguration(cfgPages[i][0],cfgPages[i][1],inBlock,data);
                            if (c==0)
                            {
                               PAGE21 p21=new PAGE21(Tool.shiftByte(data,12), this);
                               dataManager.addData(3,p21);
                           } else {  // c==1
                              PAGE21 p21= (PAGE21)dataManager.getEIObject(3);
                              p21.setSource2(Tool.shiftByte(data,12));
                              dataManager.addData(3,p21);
                          }
                        }
                    } catch(Exception ex) {                 
                       if (c==0) {
                           ex.printStackTrace();
                       }
                    }
                }                 
            }
         } catch(ClassNotFoundException e){
                    e.printStackTrace();
         } catch(InstantiationException ie){
                        ie.printStackTrace();
         } catch(IllegalAccessException ieex){
                        ieex.printStackTrace();
         }

     } //end for loop
     return pages;

   }

		/**
		 * The three passes must run in this order: the host pass sets supportISCSI, which the
		 * redundant-LAN merge in the last pass depends on. Channels whose read or status check
		 * fails are skipped, not reported.
		 */
		public synchronized void initAllChannels() throws AgentException, EIException {
			int verMaj = 0;
			int verMin = 2;
			if(support348FW) verMin= 3;
			// The new IP structure overrides the 348 firmware level, so verMin ends up as 2, 3 or
			// 4.
			if(supportNewIPStruc()) verMin = 4;

			PAGE00 p00 = getPage00();
			int tolCount = p00.getIntValue("totalchannelcount");
			int hostCount = p00.getIntValue("hostchannelcount");
			// This local hides the driveCount field, which this method does not change.
			int driveCount = p00.getIntValue("drivechannelcount");
			ArrayList channels = new ArrayList();
			// One buffer is reused for every non-batch read. shiftByte drops its first 8 bytes
			// before parsing.
			byte[] data = new byte[292];
			boolean supportISCSI = false;
			if(isSupportBatchEICmd()){
				byte[][] EICmds = new byte[hostCount][];
				for(int i=0; i<EICmds.length; i++)
					EICmds[i] = cmd.getChannelData(i, 2, verMaj, verMin);
				byte[][] ResultEICmds = executeBatchEICmd(EICmds);
				for(int i=0; i<hostCount; i++){
					try{
						chkStatus(ResultEICmds[i]);
					}
					catch(EIException e){
						continue;
					}
					Channel chl = new Channel(Tool.shiftByte(ResultEICmds[i],8), this);
		
					// The mask requires bit 0 set and bit 9 clear.
					if ((chl.getChannelType() == Channel.Network) &&((chl.getChannelMode() & 0x0201) == 0x0001)) {
						channels.add(chl);
						supportISCSI = true;
					}
				}
			}
			else{
				for (int i = 0; i < hostCount; i++) {
					try{
						getChannelData(i, 2, verMaj, verMin, data);
					}
					catch(EIException e){
						continue;
					}

					Channel chl = new Channel(Tool.shiftByte(data,8), this);
		
					if ((chl.getChannelType() == Channel.Network) &&((chl.getChannelMode() & 0x0201) == 0x0001)) {
						channels.add(chl);
						supportISCSI = true;
					}
				}
			}
			if(isSupportBatchEICmd()){
				byte[][] EICmds = new byte[driveCount][];
				for(int i=0; i<EICmds.length; i++)
					EICmds[i] = cmd.getChannelData(i, 1, verMaj, verMin);
				byte[][] ResultEICmds = executeBatchEICmd(EICmds);
				for(int i=0; i<driveCount; i++){
					try{
						chkStatus(ResultEICmds[i]);
					}
					catch(EIException e){
						continue;
					}
					EIObject chl = new Channel(Tool.shiftByte(ResultEICmds[i],8), this);
					channels.add(chl);
				}
			}
			else{
				for (int i = 0; i < driveCount; i++) {
					try{
						getChannelData(i, 1, verMaj, verMin, data);
					}
					catch(EIException e){
						continue;
					}
					EIObject chl = new Channel(Tool.shiftByte(data,8), this);
					channels.add(chl);
				}
			}
			if(isSupportBatchEICmd()){
				byte[][] EICmds = new byte[tolCount][];
				for(int i=0; i<EICmds.length; i++)
					EICmds[i] = cmd.getChannelData(i, 0, verMaj, verMin);
				byte[][] ResultEICmds = executeBatchEICmd(EICmds);
				for(int i=0; i<tolCount; i++){
					try{
						chkStatus(ResultEICmds[i]);
					}
					catch(EIException e){
						continue;
					}
					Channel chl = new Channel(Tool.shiftByte(ResultEICmds[i],8), this);
					int ipType = -1;
					int V6IpType = -1;
					if(supportNewIPStruc()){
						ipType = chl.getV6ChannelType()[0];
						V6IpType = chl.getV6ChannelType()[1];
					}
					else
						ipType = chl.getLANType();
		
					// merge the redundant controller's LAN info into this channel's data
					if(supportISCSI && supportNewIPStruc() && isRedundantEnabled())
						if( ( ((ipType > 0) && (ipType <= 3)) || ((V6IpType > 0) && (V6IpType <= 3)) )
								&& chl.getLogicalChannelNumber() != 255){
							try{
								getChannelData(i, 0, verMaj, verMin, data, (byte) 2);
								Channel rchl = new Channel(Tool.shiftByte(data, 8), this);
								Tool.setValue(chl.source, Tool.getByte(rchl.source, rchl.getDO(), rchl.getDL()), chl.getDO()+chl.getDL(), rchl.getDL());
								Tool.setValue(chl.source, chl.getDL()+rchl.getDL(), 48, 2);
								chl = new Channel(chl.source, this);
							}
							catch(EIException e){
							}
						}
		
					if(((chl.getDriveHostMode() != Channel.DRIVE) && (chl.getChannelType() != Channel.DrvRCC))
							|| ((chl.getDriveHostMode() != Channel.HOST) && (chl.getChannelType() == Channel.Network))){
						channels.add(chl);
					}
				}
			}
			else
			{
				for (int i = 0; i < tolCount; i++) {
					try{
						getChannelData(i, 0, verMaj, verMin, data);
					}
					catch(EIException e){
						continue;
					}
					Channel chl = new Channel(Tool.shiftByte(data,8), this);
					int ipType = -1;
					int V6IpType = -1;
					if(supportNewIPStruc()){
						ipType = chl.getV6ChannelType()[0];
						V6IpType = chl.getV6ChannelType()[1];
					}
					else
						ipType = chl.getLANType();
		
					// merge the redundant controller's LAN info into this channel's data
					if(supportISCSI && supportNewIPStruc() && isRedundantEnabled())
						if( ( ((ipType > 0) && (ipType <= 3)) || ((V6IpType > 0) && (V6IpType <= 3)) )
								&& chl.getLogicalChannelNumber() != 255){
							try{
								getChannelData(i, 0, verMaj, verMin, data, (byte) 2);
								Channel rchl = new Channel(Tool.shiftByte(data, 8), this);
								Tool.setValue(chl.source, Tool.getByte(rchl.source, rchl.getDO(), rchl.getDL()), chl.getDO()+chl.getDL(), rchl.getDL());
								Tool.setValue(chl.source, chl.getDL()+rchl.getDL(), 48, 2);
								chl = new Channel(chl.source, this);
							}
							catch(EIException e){
							}
						}
		
					if(((chl.getDriveHostMode() != Channel.DRIVE) && (chl.getChannelType() != Channel.DrvRCC))
							|| ((chl.getDriveHostMode() != Channel.HOST) && (chl.getChannelType() == Channel.Network))){
						channels.add(chl);
					}
				}
			}
			// Identifiers are initialised on the list stored under key 10.
			dataManager.addData(10, channels);
			Iterator i = dataManager.getEIObjects(10).iterator();
			while(i.hasNext()){
				Channel chl = (Channel)i.next();
				chl.initChannelIdentifier();
			}
		}
		/**
		 * Returns [enclosure id, device id, slot number] as strings, or an empty Vector on no
		 * match. Non-SES disks need setUpSlotOfEnclosure to have built the map.
		 */
		public Vector getSlotOfEnclosureByDisk(Disk disk){
			Vector rc = new Vector();
			if(disk.isSESDevice()){
				Iterator units = SAFTEDevices.keySet().iterator();
				while(units.hasNext()){
					SAFTEUnit unit = (SAFTEUnit) units.next();
					if(disk.getPhysicalChannelNumber() == unit.channelNum && disk.getScsiID() == unit.deviceID){
						rc.add(new String(String.valueOf(unit.enclosureID)));
						rc.add(new String(String.valueOf(unit.deviceID)));
						rc.add(new String(String.valueOf(disk.getSlotNumber())));
						return rc;
					}
				}
			}
			else{
				int slotNum = disk.getSlotNumber();
				for(int i=0; i<slotOfEnclosureMap.length; i++){
					for(int j=0; j<slotOfEnclosureMap[i].length; j++){
						for(int k=0; k<slotOfEnclosureMap[i][j].length; k++){
							if(slotOfEnclosureMap[i][j][k] == null) continue;
							if(slotOfEnclosureMap[i][j][k].slotNum == slotNum){
								// The break leaves only the innermost loop, so a later matching
								// cell replaces an earlier one. clear keeps the result at three
								// entries.
								rc.clear();
								rc.add(new String(String.valueOf(slotOfEnclosureMap[i][j][k].enclosureId)));
								rc.add(new String(String.valueOf(slotOfEnclosureMap[i][j][k].deviceId)));
								rc.add(new String(String.valueOf(slotNum)));
								break;
							}
						}
					}
				}
			}
			return rc;
		}
		public void setJBODAndEnclosure(){
			ArrayList JBODs = new ArrayList();
			int i2cTotal=0;
			int sesTotal=0;
			enclosure.clear();
			HashMap DCs = new HashMap();
			HashMap DRCs = new HashMap();
			{
				ArrayList chls = dataManager.getEIObjects(10);
				Iterator i = chls.iterator();
				while(i.hasNext()){
					Channel ch = (Channel) i.next();
					if(ch.isDrive())
							DCs.put(new Integer(ch.getPhysicalChannelNumber()), ch);
					if(ch.isDriveRCC())
							DRCs.put(new Integer(ch.getPhysicalChannelNumber()), ch);
				}
			}
			{
				Set slots = SAFTEDevices.keySet();
				Iterator j = slots.iterator();
				while(j.hasNext()){
					SAFTEUnit unit = (SAFTEUnit) j.next();
					if(unit.typeCode == 3){
						i2cTotal++;
					}
					else if(unit.typeCode == 4){
						if(unit.logicalUnitIDString != null && unit.logicalUnitIDString.length() > 0){
							sesTotal++;
						}
					}
		
				}
			}
		
		
			Set units = SAFTEDevices.keySet();
		
			{
				Iterator i = units.iterator();
				while(i.hasNext()){
					int serviceledlu = -1;
		
					SAFTEUnit unit = (SAFTEUnit) i.next();
					if(unit.typeCode == 2 && unit.I2CIndex == 0){
						CopyOnWriteArrayList devices = new CopyOnWriteArrayList();
						devices.addAll(((CopyOnWriteArrayList)SAFTEDevices.get(unit)));
						ArrayList slots = new ArrayList();
						Iterator j = devices.iterator();
						while(j.hasNext()){
							SAFTEDevice dev = (SAFTEDevice)j.next();
							if(dev.typeCode == 12){
								if(dev.deviceString.indexOf("Service LED") >= 0){
									serviceledlu = dev.descriptor;
								}
							}
		
						}
					}
					// Only one unit is treated as the controller enclosure: the I2C unit with
					// index 0, or, when there are no I2C units at all, the SES unit with index 0.
					// The continue keeps it out of the JBOD list.
					if (
								(unit.typeCode == 3 && unit.I2CIndex == 0)
								|| (i2cTotal == 0
										&& 		unit.typeCode == 4
										&&		unit.logicalUnitIDString != null
										&& 		unit.logicalUnitIDString.length() > 0
										&& 		unit.SESIndex == 0)){
		
						enclosure.add(String.valueOf("0"));
						enclosure.add("0");
						enclosure.add(unit.logicalUnitIDString.trim());
						CopyOnWriteArrayList devices = new CopyOnWriteArrayList();
						devices.addAll(((CopyOnWriteArrayList)SAFTEDevices.get(unit)));
						ArrayList slots = new ArrayList();
						int enclosureId = -1;
						{
							Iterator j = devices.iterator();
							while(j.hasNext()){
								SAFTEDevice dev = (SAFTEDevice)j.next();
								if(dev instanceof Slot){
									Slot s = (Slot)dev;
									// The enclosure id comes from the first slot; for example,
									// deviceID 35 gives 35/16 = 2.
									if(enclosureId == -1)enclosureId = s.deviceID/16;
									// The controller keeps only slots on a drive or drive-RCC
									// channel, so initAllChannels must have filled key 10 first.
									if(DCs.get(new Integer(s.channelNum)) != null
											|| DRCs.get(new Integer(s.channelNum)) != null
										){slots.add(s);}
								}
							}
						}
						enclosure.add(slots);
						enclosure.add(new Integer(enclosureId));
						{
							Iterator j = devices.iterator();
							while(j.hasNext()){
								SAFTEDevice dev = (SAFTEDevice)j.next();
								if(dev.typeCode == 12){
									if(dev.deviceString.indexOf("Service LED") >= 0){
										if(serviceledlu == -1){
											enclosure.add(new String(Integer.toString(dev.descriptor)));
										}
										else{
											enclosure.add(new String(Integer.toString(serviceledlu)));
										}
									}
								}
		
							}
						}
						backplaneSN = unit.SN;
						continue;
					}
					if ((unit.typeCode == 4
									&& 	unit.logicalUnitIDString != null
									&& 	unit.logicalUnitIDString.length() > 0)
									|| (unit.typeCode == 3 && unit.I2CIndex>0)){
						// JBOD layout matches the controller's: channel, device ID, logical unit
						// ID, all slots without channel filtering, enclosure id, then LED
						// descriptors.
						Vector v = new Vector();
						v.add(new Integer(unit.channelNum));
						v.add(new Integer(unit.deviceID));
						v.add(unit.logicalUnitIDString.trim());
						CopyOnWriteArrayList devices = new CopyOnWriteArrayList();
						devices.addAll(((CopyOnWriteArrayList)SAFTEDevices.get(unit)));
						ArrayList slots = new ArrayList();
						{
							Iterator j = devices.iterator();
							while(j.hasNext()){
								SAFTEDevice dev = (SAFTEDevice)j.next();
								if(dev instanceof Slot){
									Slot s = (Slot)dev;
									slots.add(s);
								}
							}
						}
						v.add(slots);
						v.add(new Integer(unit.enclosureID));
						{
							Iterator j = devices.iterator();
							while(j.hasNext()){
								SAFTEDevice dev = (SAFTEDevice)j.next();
								if(dev.typeCode == 12){
									if(dev.deviceString.indexOf("Service LED") >= 0){
										v.add(new String(Integer.toString(dev.descriptor)));
									}
								}
		
							}
						}
						JBODs.add(v);
					}
				}
			}
			dataManager.addData(DataManager.JBOD, JBODs);
		}
		public Vector getSlotOfEnclosure(int logicalChlNum, int scsiId){
			return getSlotOfEnclosureByDisk(getDiskObject(logicalChlNum, scsiId));
		}
		/**
		 * Tab 0 is the controller, and tabs 1..n follow the JBOD list order. A cell is filled only
		 * when some disk's slot number equals that map entry; other cells stay null.
		 */
		public void setUpSlotOfEnclosure(){
			ArrayList JBODs = dataManager.getEIObjects(DataManager.JBOD);
			ArrayList disks = dataManager.getEIObjects(11);
			numOfTab = JBODs.size()+1;
			numOfRow = new int[numOfTab];
			numOfCol = new int[numOfTab];
			slotOfEnclosureMap = new SlotOfEnclosure[numOfTab][][];
			modelDef = new ParseDef[numOfTab];
			for(int i=0; i<=JBODs.size(); i++){
				modelDef[i] = new ParseDef(new HashMap(), "");
				if(i==0){//region controller
					String modelName = getModelName().trim();
					// Definition lookup order: board ID, then model name with spaces turned into
					// underscores, then "defaultModel". JBODs use "JBOD-" plus the name, then
					// "defaultJbod".
					String def = getModelDefByBoardID(getBoardID().trim());
					if(def.equals("not-defined")){
						def = getSets(modelName.replaceAll(" ","_"));
					}
					if(def.equals("not-defined")){
						def = getSets("defaultModel");
					}
					modelDef[i].parseCtlrDef(def);
					numOfRow[i] = modelDef[i].getNumOfRow();
					numOfCol[i] = modelDef[i].getNumOfCol();
					slotOfEnclosureMap[i] = new SlotOfEnclosure[numOfRow[i]][numOfCol[i]];
					int[][] map = modelDef[i].getMap();
					int enclosureId = -1;
					int deviceId = -1;
					if(enclosure.size() != 0 && enclosure != null){
						enclosureId = Integer.parseInt(enclosure.get(4).toString());
						deviceId = Integer.parseInt((String)enclosure.get(1));
					}
					if(map != null)
						for(int j=0; j<map.length; j++)
							for(int jj=0; jj<map[j].length; jj++){
								for(int jjj=0; jjj<disks.size(); jjj++){
									int slotNum = ((Disk)disks.get(jjj)).getSlotNumber();
									if(map[j][jj] == slotNum){
										slotOfEnclosureMap[i][j][jj] = new SlotOfEnclosure(enclosureId, deviceId, slotNum);
									}
								}
							}
		
				}
				else{//JBOD
					String modelName = ((Vector)JBODs.get(i-1)).get(2).toString().trim();
					String def = getSets("JBOD-"+modelName.replaceAll(" ","_"));
					if(def.equals("not-defined")){
						def = getSets("defaultJbod");
					}
					modelDef[i].parseJBODDef(def);
					numOfRow[i] = modelDef[i].getNumOfRow();
					numOfCol[i] = modelDef[i].getNumOfCol();
					int[][] map = modelDef[i].getMap();
					slotOfEnclosureMap[i] = new SlotOfEnclosure[numOfRow[i]][numOfCol[i]];
					// JBOD tabs read the controller enclosure entries, so this throws if enclosure
					// is empty.
					int enclosureId = Integer.parseInt(enclosure.get(4).toString());
					int deviceId = Integer.parseInt((String)enclosure.get(1));
		
					for(int j=0; j<map.length; j++)
						for(int jj=0; jj<map[j].length; jj++){
							for(int jjj=0; jjj<disks.size(); jjj++){
								int slotNum = ((Disk)disks.get(jjj)).getSlotNumber();
								if(map[j][jj] == slotNum){
									slotOfEnclosureMap[i][j][jj] = new SlotOfEnclosure(enclosureId, deviceId, slotNum);
								}
							}
		
						}
		
				}
				// This adds to the driveCount field without resetting it, so each call increases
				// it again.
				driveCount += numOfRow[i] * numOfCol[i];
			}
		}

		/**
		 * The locals hide the same-named fields; only idMap is written back.
		 */
		public void setUpViewByModelName(){
			int driveCount = 0;
			int numOfTab = 3;
			int[] numOfRow={4,4,4};
			int[] numOfCol={4,4,4};
			ArrayList JBODs = dataManager.getEIObjects(DataManager.JBOD);
			numOfTab = JBODs.size()+1;
			numOfRow = new int[numOfTab];
			numOfCol = new int[numOfTab];
			idMap = new SlotInfor[numOfTab][][];
			ParseDef[] modelDef = new ParseDef[numOfTab];
			for(int i=0; i<=JBODs.size(); i++){
				modelDef[i] = new ParseDef(new HashMap(), "");
				if(i==0){//region controller
					String modelName = getModelName().trim();
					String def = getModelDefByBoardID(getBoardID().trim());
					if(def.equals("not-defined")){
						def = getSets(modelName.replaceAll(" ","_"));
					}
					if(def.equals("not-defined")){
						def = getSets("defaultModel");
					}
					modelDef[i].parseCtlrDef(def);
					numOfRow[i] = modelDef[i].getNumOfRow();
					numOfCol[i] = modelDef[i].getNumOfCol();
					idMap[i] = new SlotInfor[numOfRow[i]][numOfCol[i]];
					int[][] map = modelDef[i].getMap();
					// Three or fewer entries means the enclosure has no slot list. Cells then take
					// the map value as id, with channel -1.
					if(enclosure.size() <=3 ){
						if(map != null)
							for(int j=0; j<map.length; j++)
								for(int jj=0; jj<map[j].length; jj++){
									idMap[i][j][jj] = new SlotInfor(-1, map[j][jj]);
								}
					}
					else{
						ArrayList slots = (ArrayList)enclosure.get(3);
						if(map != null)
							for(int j=0; j<map.length; j++)
								for(int jj=0; jj<map[j].length; jj++){
									try{
										// The map value indexes the slot list. A missing index
										// leaves the cell as (-1, -1), which getSlotByScsiID skips
										// when counting.
										Slot slot = (Slot)slots.get(map[j][jj]);
										idMap[i][j][jj] = new SlotInfor(slot.channelNum, slot.deviceID);
									}
									catch(Exception e){
										//display blank if map key does not found
										idMap[i][j][jj] = new SlotInfor(-1,-1);
									}
								}
					}
				}
				else{//JBOD
					String modelName = ((Vector)JBODs.get(i-1)).get(2).toString().trim();
					String def = getSets("JBOD-"+modelName.replaceAll(" ","_"));
					if(def.equals("not-defined")){
						def = getSets("defaultJbod");
					}
					modelDef[i].parseJBODDef(def);
					numOfRow[i] = modelDef[i].getNumOfRow();
					numOfCol[i] = modelDef[i].getNumOfCol();
					int[][] map = modelDef[i].getMap();
					idMap[i] = new SlotInfor[numOfRow[i]][numOfCol[i]];
					ArrayList slots = (ArrayList)((Vector)JBODs.get(i-1)).get(3);
					for(int j=0; j<map.length; j++)
						for(int jj=0; jj<map[j].length; jj++){
							try{
								Slot slot = (Slot)slots.get(map[j][jj]);
								idMap[i][j][jj] = new SlotInfor(slot.channelNum, slot.deviceID);
							}
							catch(Exception e){
								idMap[i][j][jj] = new SlotInfor(-1,-1);
							}
						}
				}
				driveCount += numOfRow[i] * numOfCol[i];
			}
		}
		/**
		 * Requires idMap from setUpViewByModelName.
		 */
		public int getSlotByScsiID(int chl,int scsiid){
			int slot = 0;
			int[] total = new int[idMap.length];
			for(int i=0; i<idMap.length; i++){
				int count = 0;
				for(int j=0; j<idMap[i].length; j++){
					for(int k=0; k<idMap[i][j].length; k++){
						if(idMap[i][j][k].id >= 0){
							count++;
						}
					}
				}
				total[i] = count;
			}
			// Tabs are searched from last to first. On a match, the result is the total of valid
			// cells in all earlier tabs plus the 1-based position among valid cells in this tab,
			// in row-major order. For example, totals {16, 12} and the third valid cell of tab 1
			// give 16 + 3 = 19. It returns 0 when nothing matches.
			for(int i=idMap.length-1; i>=0;i--){
				int count = 0;
				for(int j=0; j<idMap[i].length; j++){
					for(int k=0; k<idMap[i][j].length; k++){
						boolean found = false;
						// The channel is compared only when both the argument and the cell carry
						// one. Cells built without slot data have chl -1 and match on id alone.
						if(chl != -1 && idMap[i][j][k].chl != -1){
							if(idMap[i][j][k].chl == chl && idMap[i][j][k].id == scsiid)
								found = true;
						}
						else{
							if(idMap[i][j][k].id == scsiid)
								found = true;
						}
						if(idMap[i][j][k].id >= 0){
							count++;
						}
						if(found){
							for(int c=0; c<i; c++){
								slot += total[c];
							}
							slot += count;
							return slot;
						}
					}
				}
			}
			return slot;
		}
    //refresh JBOD, enclosure and Disk data
    public synchronized void initAllDisks() throws AgentException, EIException
    {
        setJBODAndEnclosure();
        ArrayList JBODs = dataManager.getEIObjects(DataManager.JBOD);
	// One entry per JBOD plus one. JBODs must already be stored by setJBODAndEnclosure.
	rotate_angel = new int[JBODs.size()+1];
        setUpViewByModelName();
        ArrayList disks = new ArrayList();
        int[][] list;
        byte[] data;
        long totalcost = 0;
        // map logical channel to its alternate logical channel
        HashMap altChlMap = new HashMap();
        ArrayList channels = dataManager.getEIObjects(10);
        if(channels != null)
        {
            for(int i=0; i<channels.size(); i++)
            {
                Channel chl = (Channel)channels.get(i);
                // A negative alternate number means the channel has no alternate and is left out
                // of the map.
                if(chl.getAltLogicalChannelNumber() >= 0)
                    altChlMap.put(new Integer(chl.getLogicalChannelNumber()), 
                                new Integer(chl.getAltLogicalChannelNumber()));
            }
        }
        {
            list = getSCSIDriveDeviceList(255, 0xFF, 0);
            if(isSupportBatchEICmd())
            {
                byte[][] batchEIResult = getSCSIDriveDevice_batch(list);
                for(int i=0; i<batchEIResult.length; i++)
                {
                    EIObject disk = new Disk(Tool.shiftByte(batchEIResult[i],8), this);
                    Iterator altCh = altChlMap.keySet().iterator();
                    while(altCh.hasNext())
                    {
                        Integer altLogiCh = (Integer)altCh.next();
                        if(((Disk)disk).getLogicalChannelNumber() == altLogiCh.intValue())
                        {
                            // Reached only when altChlMap is non-empty, which requires channels to
                            // be non-null, so channels.size() is safe here.
                            for(int j=0; j<channels.size(); j++)
                            {
                                Channel chl = (Channel)channels.get(j);
                                // The disk gets the physical number of its channel's alternate,
                                // but only when that alternate is in DRIVE mode. If several
                                // channels match, the last one wins.
                                if(chl.getLogicalChannelNumber() == ((Integer)altChlMap.get(altLogiCh)).intValue()
                                   && chl.getChannelMode()==Channel.DRIVE)
                                {
                                    ((Disk)disk).setAltPhyChannelNum(chl.getPhysicalChannelNumber());
                                }
                            }
                        }
                    }
                    disks.add(disk);
                }
            }
            else
            {
            	data = new byte[152];
            	for(int i=0; i<list.length; i++)
            	{
                    // A drive whose query fails is skipped, and the scan goes on with the rest.
                    try
                    {
                    	long time1 = System.currentTimeMillis();
                        getSCSIDriveDevice(list[i][0], list[i][1], list[i][2], data);
                        long time2 = System.currentTimeMillis();
                        totalcost += (time2 - time1);
                    }
                    catch(EIException eie)
                    {
                          continue;
                    }
                    EIObject disk = new Disk(Tool.shiftByte(data, 8), this);
                    Iterator altCh = altChlMap.keySet().iterator();
                    while(altCh.hasNext())
                    {
                        Integer altLogiCh = (Integer)altCh.next();
                        if(((Disk)disk).getLogicalChannelNumber() == altLogiCh.intValue())
                        {
                            for(int j=0; j<channels.size(); j++)
                            {
                                Channel chl = (Channel)channels.get(j);
                                if(chl.getLogicalChannelNumber() == ((Integer)altChlMap.get(altLogiCh)).intValue()
                                   && chl.getChannelMode()==Channel.DRIVE)
                                {
                                    ((Disk)disk).setAltPhyChannelNum(chl.getPhysicalChannelNumber());
                                }
                            }
                        }
                    }
                    disks.add(disk);
            	}
            }
        }
        // Index 11 is the disk index that refreshEIObjectData also uses for Disk.
        dataManager.addData(11, disks);

        // Runs only after the disk list is stored under index 11.
        setUpSlotOfEnclosure();
    }
/**
 * refresh remote LD members for fw3.71
 */
public synchronized void initRemoteMediaExtents() throws AgentException, EIException
    {
        // Remote media extents are read only with 3.71 firmware; otherwise index 41 is left as it
        // was.
        if(!support371FW())
            return;
        ArrayList mediaExtents = new ArrayList();
        int[][] list = getSCSIDriveDeviceList(255, 0x3F, 0);
        byte[] data = new byte[152];
        for(int i=0; i<list.length; i++) {
            try {
                getSCSIDriveDevice(false, list[i][0], list[i][1], list[i][2], data);
            }
            catch(EIException eie){
                continue;
            }
            EIObject me = new RemoteMediaExtent(Tool.shiftByte(data, 8), this);
            mediaExtents.add(me);
        }
        dataManager.addData(41,mediaExtents);
    }
        /**
         * retrive the disks deleted by deleteing LD
         */
    public synchronized void initDeletedLdMember(int ldId){
        if(!supportLGHostOnlining())
            return;
        // This is the live index 16 list, so removals and additions below change the stored data
        // in place.
        List memDisks = dataManager.getEIObjects(16);
        //remove the related unassigned disk member
        LogicalDrive delLd = getDeletedLDObject(ldId);
        // An unknown ldId leaves the member list untouched.
        if(delLd!=null){
            Iterator i = memDisks.iterator();
            while(i.hasNext()){
                Disk drv = (Disk)i.next();
                Iterator j = drv.deleteLDs.values().iterator();
                while(j.hasNext()){
                    LogicalDrive realLd = (LogicalDrive)j.next();
                    if(realLd.getId() == ldId) {
                        // Break right after removing so iterator.remove() runs at most once per
                        // disk; a second call for the same element would throw
                        // IllegalStateException.
                        i.remove();
                        break;
                    }
                }
            }
          //get ldmember set to the real state
            try {
                 int[][] dd = getSCSIDriveDeviceList(255, 0, delLd.getId() );
              for(int j=0; j<dd.length; j++){
                Disk drv = getDiskObject(dd[j][0], dd[j][1]);
                // deleteLDs is keyed by LD id, so re-adding the same LD replaces its entry.
                drv.deleteLDs.put(new Integer(delLd.getId()), delLd);
                memDisks.add(drv);
              }
            }catch(Exception e) {
               e.printStackTrace();
            }
         }
     }
       /**
        * retrive LD members, keyed by slot number
        */
    public synchronized HashMap getLdMember(int ldId){
    	HashMap retDisks = new HashMap();
         //get ldmember
          try {
              int[][] dd = getSCSIDriveDeviceList(255, 0, ldId );
                for(int i=0; i<dd.length; i++){
                   Disk disk = getDiskObject(dd[i][0], dd[i][1]);
                   if(disk!=null) 
		   {
                       retDisks.put(new Integer(disk.getSlotNumber()), new Integer(dd[i][3]));			
                   }
                }
          } catch (Exception e) {
              e.printStackTrace();
          }
        return retDisks;
    }
    /**
     * retrive the disks deleted by deleteing LD
     */
    public synchronized void initDeletedLdMember(){
        if(!supportLGHostOnlining())
            return;
        // The index 16 list is emptied first, so disks that no longer belong to any deleted LD
        // drop out.
        dataManager.getEIObjects(16).clear();
        ArrayList delLds = dataManager.getEIObjects(15);
        ArrayList member = new ArrayList();
        if(delLds!=null){
            Iterator i = delLds.iterator();
            while(i.hasNext()){
                LogicalDrive ld = (LogicalDrive)i.next();
                try {
                    int[][] dd = getSCSIDriveDeviceList(255, 0, ld.getId() );
                for(int j=0; j<dd.length; j++){
                    Disk drv = getDiskObject(dd[j][0], dd[j][1]);
                    drv.deleteLDs.put(new Integer(ld.getId()), ld);
                    // The copy keeps the shared disk unchanged. Offset 16 (one byte) of the copy
                    // gets dd[j][3], the per-member value from the list reply.
                    byte[] src = drv.source.clone();
                    Tool.setValue(src, dd[j][3], 16, 1);
                    Disk tmp = new Disk(src, this);
                    member.add(tmp);
                   }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        dataManager.addData(16, member);
    }
    //send the command with the protocol index to get its network protocol data
    public synchronized byte[] initNetworkProtocal(int protocalIdx) throws AgentException, EIException
    {
        byte[] outputData = new byte[256];
        byte[] inBlock = new byte[4];
        // Input block: byte 0 is the protocol index and bytes 1–3 are zeroed. The reply's 12-byte
        // header is dropped.
        inBlock[0] = (byte)protocalIdx;
        Tool.setValue(inBlock, 0, 1, 3);
        getControllerConfiguration(2,
                                    4,
                                    inBlock, outputData);
        return Tool.shiftByte(outputData,12);
    }

    public synchronized Disk getAndSetNewDisk(int logicalChlNum, int scsiid, int lun) throws AgentException, EIException
    {
        byte[] data = new byte[132];
        getSCSIDriveDevice(logicalChlNum, scsiid, lun, data);
        Disk dsk = new Disk(Tool.shiftByte(data, 8), this);
        // Appended without checking for an existing entry for the same drive.
        dataManager.getEIObjects(11).add(dsk);
        return dsk;
    }

    public synchronized LogicalDrive getAndSetNewLogicalDrive(int logicalID) throws AgentException, EIException
    {
        byte[] data = new byte[256];
        LogicalDrive ld;
        // The 3.47 reply format is chosen by the firmware flag; both formats are stored under
        // index 12.
        if(support347FW)
        {
            getLogicalDrive347(logicalID, data);
            ld = new LogicalDrive347(Tool.shiftByte(data, 8), this);
        }
        else
        {
            getLogicalDrive342(logicalID, data);
            ld = new LogicalDrive342(Tool.shiftByte(data, 8), this);
        }
        dataManager.getEIObjects(12).add(ld);
        return ld;
    }

    public synchronized LogicalVolume getAndSetNewLogicalVolume(int logicalID)
        throws AgentException, EIException{
        byte[] data = null;
	 LogicalVolume lv;
        if(!support349FW)
        {
            data = new byte[256];
            getLogicalVolume(logicalID, data);
            lv = new LogicalVolume347(Tool.shiftByte(data, 8), this);
        }
        else
        {
            data = new byte[256];
            getLogicalDrive347(logicalID, data);
            lv = new LogicalVolume349(Tool.shiftByte(data, 8), this);
            // On 3.49 firmware the volume is read through the logical-drive command, so bit 0x80
            // of byte 3 must be set. Otherwise the entry is an LD, and this throws before anything
            // is added to index 13.
            if((Tool.getInt(lv.source, 3, 1) & 0x80)  != 0x80)
                throw new EIException(0x62, "Get Logical Volume 349, the return entry is LD !");
        }
        dataManager.getEIObjects(13).add(lv);
        return lv;
    }

    public synchronized void refreshAllSAFTEDevices()
    {
        Iterator i = SAFTEDevices.values().iterator();
        while(i.hasNext())
        {
            List devs = (List)i.next();
            Iterator j = devs.iterator();
            while(j.hasNext())
            {
                SAFTEDevice sde = (SAFTEDevice)j.next();
                // A fresh buffer for every device is needed because sde.rawData keeps this array;
                // a shared buffer would leave all devices pointing at the last reply.
                byte[] data = new byte[512];
                try
                {
                    getDeviceConfiguration(sde.descriptor, data);
                    sde.rawData = data;
                    sde.parseFields();

                    // Status is read after parseFields, so it works on the new configuration.
                    getDeviceStatus(sde);
                }
                catch(Exception e)
                {
                    // A failing device is logged and skipped; the others are still refreshed.
                    Tool.printDebugMsg("refreshAllSAFTEDevices exception:"+e);
                }
            }
        }
    }

    public synchronized EIObject refreshEIObjectData(EIObject old) throws AgentException, EIException
    {
        EIObject newOne = null;
        // Indices 12 and 15 both refresh as LogicalDrive, and 13 and 28 as LogicalVolume. An
        // unhandled index returns null. Every other case updates and returns the same object.
        switch(old.dataIndex)
        {
            case 1:
                newOne = updatePageData(old, 0, 0);
                break;
            case 2:
                newOne = updatePageData(old, 1, 8);
                break;
            case 3:
                newOne = updatePageData(old, 2, 1);
                break;
            case 4:
                newOne = updatePageData(old, 3, 1);
                break;
            case 5:
                newOne = updatePageData(old, 4, 1);
                break;
            case 6:
                newOne = updatePageData(old, 5, 1);
                break;
            case 7:
                newOne = updatePageData(old, 5, 2);
                break;
            case 8:
                newOne = updatePageData(old, 6, 1);
                break;
            case 9:
                newOne = updatePageData(old, 6, 2);
                break;
            case 10:
                newOne = updateChannelData((Channel)old);
                break;
            case 11:
                newOne = updateDiskData((Disk)old);
                break;
            case 12:
                newOne = updateLogicalDriveData((LogicalDrive)old);
                break;
            case 13:
                newOne = updateLogicalVolumeData((LogicalVolume)old);
                break;
            case 14:
                newOne = updatePeripheralDeviceData((PeripheralDevice)old);
                break;
            case 15:
                newOne = updateLogicalDriveData((LogicalDrive)old);
                break;
            case 17:
                newOne = updatePageData(old, 2, 4);
                break;
            case 19:
                newOne = updatePageData(old, 6, 9);
                break;    
            case 28:
                newOne = updateLogicalVolumeData((LogicalVolume)old);
                break;
            case 300: 
            	newOne = updateSAS((SAS) old);
            	break;
            case 301:
            	newOne = updateSASMediaExtent((SASMediaExtent) old);
            	break;
            case 302:
            	newOne = updateBAS((BAS) old);
            	break;
            case 303:
            	newOne = updateBAT((BAT) old);
            	break;
            case 306:
            	newOne = updateSMS((SMS) old);
            	break;
            case 307:
            	newOne = updateSMP((SMP) old);
            	break;
            case 410:
                newOne = updateIscsiIQN((IscsiIQN)old);
                break;
            default:break;
        }
        return newOne;
    }

    private synchronized EIObject updatePageData(EIObject old, int page, int subpage) throws AgentException, EIException
    {
        // 12 extra bytes hold the reply header that shiftByte(data, 12) drops below.
        byte[] data = new byte[getPageSize(page, subpage) + 12];
        if(page == 2 && subpage == 1)
        {
            // Page 2/subpage 1 is read twice, with inBlock[0] = 0 and then 1. The first reply goes
            // to source and the second to setSource2, so old must be a PAGE21 here.
            for(int c=0; c<2; c++)
            {
                byte[] inBlock = new byte[4];
                inBlock[0] = (byte)c;
                getControllerConfiguration(page, subpage, inBlock, data);
                if(c==0)
                    ((PAGE21)old).source = Tool.shiftByte(data, 12);
                else
                    ((PAGE21)old).setSource2(Tool.shiftByte(data, 12));
            }
            return old;
        }
        else
        {
            getControllerConfiguration(page, subpage, data);
            old.source = Tool.shiftByte(data, 12);
        }
        return old;
    }

    private synchronized Disk updateDiskData(Disk olddisk) throws AgentException, EIException
    {
        byte[] data = new byte[152];
        getSCSIDriveDevice(olddisk.getLogicalChannelNumber(), olddisk.getScsiID(), olddisk.getScsiLun(), data);
        // In this mode the disk's deleteLDs and its index 16 membership are rebuilt from scratch.
        // Deleted-LD members are matched by slot number.
        if(supportLGHostOnlining()){
            olddisk.deleteLDs.clear();
            olddisk.source = Tool.shiftByte(data,8); 
            ArrayList delLDs = dataManager.getEIObjects(15);
            ArrayList delLdMems = dataManager.getEIObjects(16);
            // Removal relies on equals, so only the first matching entry is dropped.
            if(delLdMems.contains(olddisk))
                delLdMems.remove(olddisk);
            Iterator i = delLDs.iterator();
            while(i.hasNext()){
                LogicalDrive ld = (LogicalDrive)i.next();
            try {
                 int[][] dd = getSCSIDriveDeviceList(255, 0, ld.getId() );
                   for(int j=0; j<dd.length; j++){
                        Disk drv = getDiskObject(dd[j][0], dd[j][1]);
                        if(drv.getSlotNumber() == olddisk.getSlotNumber()){
                          olddisk.deleteLDs.put(new Integer(ld.getId()), ld);
                          delLdMems.add(olddisk);
                        }
                   }
            }catch(Exception e) {
                e.printStackTrace();
            }
            }
       }        
        return olddisk;
    }

    private synchronized Channel updateChannelData(Channel oldchannel) throws AgentException, EIException
    {
        // Structure version defaults to 0.2, becomes 0.3 with 3.48 firmware, and becomes 0.4 when
        // the new IP structure is supported, overriding 0.3.
        int verMaj = 0;
        int verMin = 2;
        if(support348FW)
            verMin = 3;
        if(supportNewIPStruc()) {
            verMin = 4;
        }
        byte[] data = new byte[252];
        //update the network channel
        if((oldchannel.getChannelType() & 0x3f) == Channel.Network)
        {
            // A host network channel is read by logical number with type 2. Other network channels
            // are read by physical number with type 0.
            if(oldchannel.isHost()) {
                 getChannelData(oldchannel.getLogicalChannelNumber(), 2,
                verMaj, verMin, data);
            }else {
                getChannelData(oldchannel.getPhysicalChannelNumber(), 0,
                                       verMaj, verMin, data);
                int ipType = oldchannel.getLANType();
                if(!oldchannel.isNetHost()&&isISCSI()&&supportNewIPStruc()&& isRedundantEnabled()&&
                  ipType>0 && ipType<=3) {
                try {
                  getChannelData(oldchannel.getPhysicalChannelNumber(),
                        0,verMaj,verMin, data, (byte)2);
                }catch (EIException e) {
                  e.printStackTrace();
                }
                  Channel rchl = new Channel(Tool.shiftByte(data,8),this);
                  Tool.setValue(oldchannel.source, Tool.getByte(rchl.source,rchl.getDO(),rchl.getDL()),
                                    oldchannel.getDO()+oldchannel.getDL(), rchl.getDL());
                   Tool.setValue(oldchannel.source, oldchannel.getDL()+rchl.getDL(), 48, 2);
                }
                  
            }   
        }
        else if(oldchannel.isDrive() || oldchannel.isDriveRCC())
        {
            // Drive and RCC channels are read by logical number with type 1.
            getChannelData(oldchannel.getLogicalChannelNumber(), 1,
                            verMaj, verMin, data);
        }
        else
            getChannelData(oldchannel.getPhysicalChannelNumber(), 0,
                            verMaj, verMin, data);
        
        oldchannel.source = Tool.shiftByte(data, 8);
        // Runs after source is replaced, so the identifier is built from the new reply.
        oldchannel.initChannelIdentifier();
        return oldchannel;
    }

    public synchronized LogicalDrive updateLogicalDriveData(LogicalDrive oldLd) throws AgentException, EIException
    {
        byte[] data = new byte[256];
        if (support347FW) {
             getLogicalDrive347(oldLd.getId(), data);
         }
         else
             getLogicalDrive342(oldLd.getId(), data);
        oldLd.source = Tool.shiftByte(data,8);
	//update the partition data.
	updatePartitionData(oldLd,oldLd.getId());
        return oldLd;
    }

    private synchronized LogicalVolume updateLogicalVolumeData(LogicalVolume oldLv) throws AgentException, EIException
    {
        byte[] data = null;
        if(!support349FW)
        {
            data = new byte[256];
            getLogicalVolume(oldLv.getId(), data);
        }
        else
        {
            data = new byte[256];
            getLogicalDrive347(oldLv.getId(), data);
        }
        oldLv.source = Tool.shiftByte(data, 8);
	//update the partition data.
	updatePartitionData(oldLv,oldLv.getId());
        return oldLv;
    }

    private synchronized PeripheralDevice updatePeripheralDeviceData(PeripheralDevice oldPeri) throws AgentException, EIException
    {
        byte[] outputData = new byte[28];
        getPeripheralStatusStructure(outputData);
        oldPeri.source = Tool.shiftByte(outputData,8);
        return oldPeri;
    }

    private synchronized IscsiIQN updateIscsiIQN(IscsiIQN oldIQN) throws AgentException, EIException
    {
        byte[] outputData = new byte[512];
        getISCSIHostAttribute(oldIQN.getId(), 1, outputData);
        // The attribute reply carries a 28-byte header before the IQN data.
        oldIQN.source = Tool.shiftByte(outputData,28);
        return oldIQN;
    }

    public synchronized void initPeripheralDevice() throws AgentException, EIException
    {
        byte[] outputData = new byte[28];
        getPeripheralStatusStructure(outputData);
        PeripheralDevice peri = new PeripheralDevice(Tool.shiftByte(outputData,8),this);
        dataManager.addData(14, peri);
    }

    public synchronized void initWWNs() throws AgentException, EIException
    {
        Vector wwns = getHostLun_1(255, 0, 255);
        ArrayList WWNs = new ArrayList();
        Iterator i = wwns.iterator();
        while(i.hasNext())
        {
            // Every element must be a wwnObject, or the cast throws ClassCastException.
            wwnObject entry = (wwnObject)i.next();
            WWNs.add(entry);
        }
        dataManager.addData(DataManager.WWN, WWNs);
    }
    
    
    /**
     * For each host id and each LUN up to lunCnt, sorts the device's mapping entries into luns
     * (plain LUN mappings) and filters (LUN filters), stamping each with the primary/secondary
     * flag and the mapped partition size. Any id not found as a logical drive is looked up as a
     * logical volume.
     */
    @SuppressWarnings("unchecked")
	private void setParamOnLunObjs(int logicalChlNum,int[] ids, int lunCnt, boolean primary, ArrayList luns, ArrayList filters) throws AgentException,EIException{
        for( int j = 0; j < ids.length; j++){
            for (int k=0; k<lunCnt;k++) {

                Vector v = getHostLun_1(logicalChlNum, ids[j], k);
                for (int s=0;s<v.size();s++){
                    if ( v.elementAt(s) instanceof lunObject ) {
                        lunObject lunObj = (lunObject)v.elementAt(s);

                        LogicalDrive ld = this.getLogicalDriveObject(lunObj.getLogicalVolumeId());
                        long size = -1;
                        if ( ld != null ){
                            size = ld.partitionData[lunObj.getPartitionNo()][1];
                            lunObj.setParams(primary, true, size);
                        }else{
                            LogicalVolume lv = this.getLogicalVolumeObject(lunObj.getLogicalVolumeId());
                            size = lv.partitionData[lunObj.getPartitionNo()][1];
                            lunObj.setParams(primary, false, size);
                        }
                        luns.add(lunObj);
                    } else if ( v.elementAt(s) instanceof filterObject ) { // add filter
                        int ldlvid = -1;
                        int partIdx = -1;
                        int partTag = -1;
                        filterObject filterObj = (filterObject)v.elementAt(s);
                        ldlvid = filterObj.getLogicalVolumeId();
                        partIdx = filterObj.getPartitionNo();
                        // A filter with no LD/LV id (0 or -1) is resolved through its snapshot
                        // volume: the BAT with that uid leads to a BAS, which supplies the LD/LV
                        // id and a partition tag. Filters with neither id are skipped.
                        if ( ldlvid == 0 || ldlvid == -1 ){
                            // find out the LDLV-IDs
                            if ( filterObj.getSnapshotLVolId() == 0 || filterObj.getSnapshotLVolId() == -1 ){
                                continue;
                            }else{
                                long bat_id = filterObj.getSnapshotLVolId();
                                Iterator ii = dataManager.getEIObjects( 23 ).iterator();
                              // Break l1 leaves both loops at the first matching BAS. A BAT whose
                              // BAS is not found lets the scan move on to the next BAT.
                              l1:
                                while ( ii.hasNext() ) {
                                    BAT bat = (BAT)ii.next();
                                    if ( bat.getBATUid() == bat_id ){
                                        // get BAS data
                                        Iterator basIt = dataManager.getEIObjects(22).iterator();
                                        while ( basIt.hasNext() ){
                                            BAS bas = (BAS)basIt.next();
                                            if ( bas.getBASUid() == bat.getBASUid() ){
                                                ldlvid = bas.getLdLvId();
                                                partTag = bas.getPartitionTag();
                                                break l1;
                                            }
                                        }
                                    }
                                }
                                // The snapshot filter is recorded even when the lookup found
                                // nothing. The check below then skips sizing it.
                                if ( !filters.contains(filterObj) ){
                                    filters.add(filterObj);
                                }
                            }
                        }
                        if( ldlvid == -1  || ldlvid == 0 ) {
                            continue;
                        }
                        LogicalDrive ld = this.getLogicalDriveObject(ldlvid);
                        long size = -1;
                        if ( ld != null ){
                            // Snapshot-resolved filters carry no partition index, so it is derived
                            // from the BAS partition tag.
                            if ( partIdx == -1 ){
                                partIdx = ld.partTag2partIdx(partTag);
                            }
                            // An index past the partition table gives a size of 0 rather than an
                            // array error.
                            if ( partIdx < ld.partitionData.length ){
                                size = ld.partitionData[partIdx][1];
                            }else{
                                size = 0;
                            }
                            filterObj.setParams(primary, true, size);
                        }else{
                            LogicalVolume lv = this.getLogicalVolumeObject(ldlvid);
                            if ( partIdx == -1 ){
                                partIdx = lv.partTag2partIdx(partTag);
                            }
                            if ( partIdx < lv.partitionData.length ){
                                size = lv.partitionData[partIdx][1];
                            }else{
                                size = 0;
                            }
                            filterObj.setParams(primary,false, size);
                        }
                        // The same filter can be reached through several host ids or LUNs, so it
                        // is added only once.
                        if ( !filters.contains(filterObj) ){
                            filters.add(filterObj);
                        }
                    }
                }
            }
        }

    }

    /** Obtain all host LUN mappings and LUN filters from the device and store them into the
     * HOST_LUN_MAP and LUN_FILTER data vectors of dataManager
     */
    @SuppressWarnings("unchecked")
	public synchronized void initAllHostLuns() throws AgentException,EIException{
        int [] iaId = null;
        ArrayList luns = new ArrayList();
        ArrayList filters = new ArrayList();
        try {
            int chCnt = this.getPage00().getHostChannelCount();
            int i = 0;
            boolean bIdFound = false;
            Iterator kk = dataManager.getEIObjects(10).iterator();
            // i advances only after a channel is used, so channels must come in ascending
            // logical-number order starting at 0. The loop ends once chCnt host channels have been
            // handled.
            while ( kk.hasNext() && i < chCnt ) {
                Channel ch = (Channel)kk.next();
                if ( ch.getLogicalChannelNumber() != i ) continue;
                // Only channels with bit 0 of the mode set are scanned.
                if ( (ch.getChannelMode() & 0x01) != 0x01 ) continue;
                if ( iaId != null ) {
                    bIdFound = false;
                    for ( int id=0; id < iaId.length; id++ ) {
                        if ( ch.getPhysicalChannelNumber() == iaId[id] ) {
                            bIdFound = true;
                            break;
                        }
                    }
                    if ( bIdFound == false ) continue;
                }
                int lunCnt = ch.getMaxSupportLun();

                int[] pids= ch.getHostIdList(true);
                int[] sids= ch.getHostIdList(false);

                // Primary host ids are scanned before secondary ones, so a LUN seen on both keeps
                // its primary entry first in luns.
                setParamOnLunObjs(i, pids, lunCnt, true, luns, filters);
                setParamOnLunObjs(i, sids, lunCnt, false, luns, filters);

                i+=1;
            }
        }catch ( Exception e ) {
            e.printStackTrace();
        }
        this.dataManager.addData(DataManager.HOST_LUN_MAP, luns);
        this.dataManager.addData(DataManager.LUN_FILTER, filters);
    }

    /** Obtain all Deleted LDs from the device and store them into dataManager
     */
    public synchronized void initAllDeletedLDs() throws AgentException,EIException{

        // Without host onlining support, no deleted-LD list is stored at all.
        if (!supportLGHostOnlining())
            return;

        ArrayList deletedLDs = new ArrayList();
        // List selector -1 is used here, while initAllLogicalDrives uses 0.
        long list[] = getLogicalDriveList(-1);
        byte[] data = new byte[256];
        if (this.isSupportBatchEICmd()) {
            byte[][] EICmds = new byte[list.length][];
            for (int i=0; i<EICmds.length; i++) {
                EICmds[i] = this.cmd.getLogicalDrive347(list[i]);
            }
            byte [][] ResultEICmds = this.executeBatchEICmd(EICmds);
            for (int i=0; i<ResultEICmds.length; i++) {
                try {
                    // Entries whose status check fails are dropped silently. The rest are still
                    // kept.
                    chkStatus(ResultEICmds[i]);
                }catch (EIException e) {
                    continue;
                }
                EIObject logicaldrive = null;
                // The first 8 bytes of each reply are a header and are cut off before parsing.
                logicaldrive = new LogicalDrive347(Tool.shiftByte(ResultEICmds[i], 8),this);

                deletedLDs.add(logicaldrive);
            }
        }else{
            for (int i=0; i<list.length; i++) {
                try {
                    getLogicalDrive347(list[i], data);
                } catch (EIException e) {
                    continue;
                }
                EIObject logicaldrive = null;
                logicaldrive = new LogicalDrive347(Tool.shiftByte(data, 8), this);

                deletedLDs.add(logicaldrive);
            }
        }
        // Deleted LDs are kept under type 15. undeleteLogicalDrive removes entries from this list.
        dataManager.addData(15, deletedLDs);
        this.initDeletedLdMember();
    }

    /** Obtain all LDs from the device and store those into the dataManager.
     * Afterwards, it calls initAllDeletedLDs() to store the deleted LDs as well.
     */
    @SuppressWarnings("unchecked")
	public synchronized void initAllLogicalDrives() throws AgentException,EIException {
        ArrayList logicalDrives = new ArrayList();
        long list[] = this.getLogicalDriveList(0);

        byte[] data = new byte[256];
        byte[][] EICmds = new byte[list.length][];
        if (this.isSupportBatchEICmd()) {
            if (this.support347FW) {
                int cmdindex = 0;
                for (int i=0; i<EICmds.length; i++) {
                    // Zero ids are skipped and the remaining commands are packed to the front.
                    // When zeros are present, the trailing slots of EICmds stay null.
                    if (list[i] != 0L) {
                        EICmds[cmdindex] = this.cmd.getLogicalDrive347(list[i]);
                        cmdindex++;
                    }
                }
            }else{
                int cmdindex = 0;
                for (int i=0; i<EICmds.length; i++) {
                    if (list[i] != 0L) {
                        EICmds[cmdindex] = this.cmd.getLogicalDrive342(list[i]);
                        cmdindex++;
                    }
                }
            }
            byte [][] ResultEICmds = this.executeBatchEICmd(EICmds);
            for (int i=0; i<ResultEICmds.length; i++) {
                try {
                    chkStatus(ResultEICmds[i]);
                }catch (EIException e) {
                    continue;
                }
                EIObject logicaldrive = null;
                if (this.support347FW)
                    logicaldrive = new LogicalDrive347(Tool.shiftByte(ResultEICmds[i], 8),this);
                else
                    logicaldrive = new LogicalDrive342(Tool.shiftByte(ResultEICmds[i], 8),this);
                // A partition-data failure is only logged. The LD is still kept, without partition
                // data.
                try {
                    this.updatePartitionData(logicaldrive,((LogicalDrive)logicaldrive).getId());
                }catch (Exception ex) {
                    ex.printStackTrace();
                    Tool.printDebugMsg(ex);
                }
                logicalDrives.add(logicaldrive);
            }
        }else{
            for (int i=0; i<list.length; i++) {
                try {
                    if (this.support347FW)
                        getLogicalDrive347(list[i], data);
                    else
                        getLogicalDrive342(list[i], data);
                } catch (EIException e) {
                    continue;
                }
                EIObject logicaldrive = null;
                if (this.support347FW)
                    logicaldrive = new LogicalDrive347(Tool.shiftByte(data, 8), this);
                else
                    logicaldrive = new LogicalDrive342(Tool.shiftByte(data, 8), this);
                try {
                    this.updatePartitionData(logicaldrive,((LogicalDrive)logicaldrive).getId());
                }catch (Exception ex) {
                    ex.printStackTrace();
                    Tool.printDebugMsg(ex);
                }
                logicalDrives.add(logicaldrive);
            }
        }
        // Live LDs are stored under type 12 before the deleted LDs are loaded.
        this.dataManager.addData(12,logicalDrives);
        this.initAllDeletedLDs();
    }

    /** Obtain all logical volumes from the device and store those into the dataManager
     */
    @SuppressWarnings("unchecked")
	public synchronized void initAllLogicalVolumes() throws AgentException,EIException {
        ArrayList logicalVolumes = new ArrayList();
        long list[] = this.getLogicalVolumeList();

        byte[][] EICmds = new byte[list.length][];
        if (this.isSupportBatchEICmd()) {
            // On 349 firmware, volumes are read with the LD 347 command and parsed as
            // LogicalVolume349.
            if (!this.support349FW) {
                for (int i=0; i<EICmds.length; i++) {
                    EICmds[i] = this.cmd.getLogicalVolume(list[i]);
                }
            }else{
                for (int i=0; i<EICmds.length; i++) {
                    EICmds[i] = this.cmd.getLogicalDrive347(list[i]);
                }
            }
            byte [][] ResultEICmds = this.executeBatchEICmd(EICmds);
            for (int i=0; i<ResultEICmds.length; i++) {
                try {
                    chkStatus(ResultEICmds[i]);
                }catch (EIException e) {
                    continue;
                }
                EIObject lv = null;
                if (!this.support349FW) {
                    lv = new LogicalVolume347(Tool.shiftByte(ResultEICmds[i], 8),this);
                }else{
                    lv = new LogicalVolume349(Tool.shiftByte(ResultEICmds[i], 8),this);
                    // the returned entry has to be flagged as a logical volume
                    if ((Tool.getInt(lv.source,3,1) & 0x80) != 0x80)
                        throw new EIException(98, "Get Logical Volume 349, the return entry is LD !");
                }
                try {
                    this.updatePartitionData(lv,((LogicalVolume)lv).getId());
                }catch (Exception ex) {
                    ex.printStackTrace();
                    Tool.printDebugMsg(ex);
                }
                logicalVolumes.add(lv);
            }
        }else{
            for (int i=0; i<list.length; i++) {
                byte[] data = null;
                try {
                    if (!this.support349FW) {
                        // The reply buffer is sized to the reply format: 108 bytes for the volume
                        // command, 132 for the 349 path.
                        data = new byte[108];
                        getLogicalVolume(list[i], data);
                    }else{
                        data = new byte[132];
                        getLogicalDrive347(list[i], data);
                    }
                } catch (EIException e) {
                    continue;
                }
                EIObject lv = null;
                if (!this.support349FW) {
                    lv = new LogicalVolume347(Tool.shiftByte(data, 8), this);
                }else{
                    lv = new LogicalVolume349(Tool.shiftByte(data, 8), this);
                    // the returned entry has to be flagged as a logical volume
                    if ((Tool.getInt(lv.source,3,1) & 0x80) != 0x80)
                        throw new EIException(98, "Get Logical Volume 349, the return entry is LD !");
                }
                try {
                    this.updatePartitionData(lv,((LogicalVolume)lv).getId());
                }catch (Exception ex) {
                    ex.printStackTrace();
                    Tool.printDebugMsg(ex);
                }
                logicalVolumes.add(lv);
            }
        }
        // Logical volumes are stored under type 13.
        this.dataManager.addData(13,logicalVolumes);
    }

    /** Returns the disk information that includes the reserve space size.
     */
    public synchronized byte[] getDiskReserveSpaceValueList( int chlLogicalNumber, int scsiId, int scsiLun ) throws AgentException,EIException {


        // The whole 512-byte reply is returned, header included.
        byte[] outputData = new byte[512];
        byte[] dataBlock = {0x12, 0x00, 0x00, 0x00};
        agent.ndPassThrough( cmd.setDisk( chlLogicalNumber, scsiId, scsiLun, dataBlock),  outputData, deviceID);
        this.chkStatus(outputData);

        return outputData;
    }

    /**
     * Bit 0x80 enables collection: enable sends 0xC2 and disable sends 0x42.
     */
    public synchronized void setStatistics(boolean enable) throws AgentException, EIException{
        int mode = 0x42;
        if (enable)
            mode |= 0x80;
        this.setResetStatistics(0, mode);
    }
    
    /**
     * Same as setStatistics(boolean), with the controller selected by PrimaryorSecondary.
     */
    public synchronized void setStatistics(boolean enable, byte PrimaryorSecondary) throws AgentException, EIException{
        int mode = 0x42;
        if (enable)
            mode |= 0x80;
        this.setResetStatistics(0, mode, PrimaryorSecondary);
    }

    /** HostDriveStatisticPagesGet_RW
     *
     * Reads the read/write count statistics page for hosts or drives.
     *
     * @param isHost - IDENTIFIER TYPE - determines if identifer is for host/device
     */
    public synchronized HostDriveStatisticsPage_RWCount getHostDriveStatisticPages_RWCount(boolean isHost) throws AgentException, EIException {
        byte[] outputData = new byte[276];
        byte[] parameterTargetQualifier=new byte[8];
        int pageNum;
        byte[] dataQualifier;
        // The host page (2) and the drive page (3) differ in which half of the target qualifier is
        // all 0xFF.
        if(isHost){
            pageNum=2;
            parameterTargetQualifier=new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,0,0,0,0};
            dataQualifier=new byte[]{(byte)0xE0,0x01,0,0,0,0,0,0};
        }else{
            pageNum=3;
            parameterTargetQualifier=new byte[]{0,0,0,0,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
            dataQualifier=new byte[]{(byte)0xF0,0,0,0,0,0,0,0};
        }
        this.getStatistics(pageNum,0x08,1,parameterTargetQualifier,dataQualifier,outputData);
        // The first 20 bytes of the reply precede the statistics page.
        HostDriveStatisticsPage_RWCount count = new HostDriveStatisticsPage_RWCount(Tool.shiftByte(outputData, 20),isHost);
        return count;
    }

    /** HostDriveStatisticPagesGet_RW on the primary or the secondary controller
     *
     * @param isHost - IDENTIFIER TYPE - determines if identifer is for host/device
     * @param toPrimary true to query the primary controller, false for the secondary one
     */
    public synchronized HostDriveStatisticsPage_RWCount getHostDriveStatisticPages_RWCount(boolean isHost, boolean toPrimary) throws AgentException, EIException {
        byte[] outputData = new byte[276];
        byte[] parameterTargetQualifier=new byte[8];
        int pageNum;
        byte[] dataQualifier;
        if(isHost){
            pageNum=2;
            parameterTargetQualifier=new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,0,0,0,0};
            dataQualifier=new byte[]{(byte)0xE0,0x01,0,0,0,0,0,0};
        }else{
            pageNum=3;
            parameterTargetQualifier=new byte[]{0,0,0,0,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
            dataQualifier=new byte[]{(byte)0xF0,0,0,0,0,0,0,0};
        }
        // Controller selector 0 addresses the primary controller and 2 the secondary.
        if(toPrimary)
            this.getStatistics(pageNum,0x08,1,parameterTargetQualifier,dataQualifier,outputData,(byte)0);
        else
            this.getStatistics(pageNum,0x08,1,parameterTargetQualifier,dataQualifier,outputData,(byte)2);
        HostDriveStatisticsPage_RWCount count = new HostDriveStatisticsPage_RWCount(Tool.shiftByte(outputData, 20),isHost);
        return count;
    }

    // reads the dirty cache block count from controller configuration page 3
    public synchronized int getDirtyCacheBlock() throws AgentException,EIException{
        byte[] outputData=new byte[32];
        this.getControllerConfiguration(3,1,outputData);
        // Page 3 subpage 1 is parsed after skipping 8 + 4 = 12 leading bytes.
        PAGE31 page31=new PAGE31(Tool.shiftByte(outputData,8+4),this);
        int rc=page31.getDirtyCacheBlock();
        return rc;
    }

    public synchronized long[] getLogicalVolumeList() throws AgentException,EIException {
            byte [] outputData = new byte[1024];

            agent.ndPassThrough(cmd.getLogicalVolumeList(), outputData, this.deviceID);
            this.chkStatus(outputData);
            // The count is a single byte, so at most 255 ids are read. Id i is a 4-byte value at
            // offset 12 + 4*i; for example, the third id sits at offset 20.
            int count = Tool.getInt(outputData,8,1);
            long[] lv_id = new long[count];

            for(int i=0;i<count;i++){
            lv_id[i] = Tool.getLong(outputData,12+i*4,4);
            }
            return lv_id;
    }

    public synchronized void getLogicalVolume(long logicalVolumeId,byte[]outputData) throws AgentException,EIException {
        // Id 0 is rejected with code 98 before any command is sent.
        if(logicalVolumeId == 0)
            throw new EIException(98);
            agent.ndPassThrough(cmd.getLogicalVolume(logicalVolumeId), outputData, deviceID);
            this.chkStatus(outputData);
    }

    /** SetLogicalDriveName
     * @param ld_lv LogicalDrive or LogicalVolume object
     * @param logicalDriveName the value will be set to LD
     */
    public synchronized void setLogicalDriveName (Object ld_lv, String logicalDriveName) throws AgentException,EIException {
        // ld_lv must be a LogicalDrive or a LogicalVolume. Anything else fails with a
        // ClassCastException.
        boolean isLd=false;
        int maxLen=-1;
        if(ld_lv instanceof LogicalDrive){
            maxLen=((LogicalDrive)ld_lv).getIntValue("LogicalDriveNameMaximumLength");
            isLd = true;
        }else{
            maxLen=((LogicalVolume)ld_lv).getIntValue("LogicalDriveNameMaximumLength");
        }
        // Names longer than the object's reported maximum are rejected before anything is sent.
        if ( logicalDriveName.length() > maxLen ) {
                throw new AgentException ( 51, "Size of LogicalDrive Name has exceeds " + maxLen + " characters.");
        }
        // The block is three 4-byte words (8, 0, name length) followed by the name bytes at offset
        // 12. For example, "DATA" gives a 16-byte block whose third word is 4.
        byte[] dataBlock=new byte[4*3+logicalDriveName.length()];
        byte[] outputData = new byte[8];
        Tool.setValue(dataBlock,8,0,4);
        Tool.setValue(dataBlock,0,4,4);
        Tool.setValue(dataBlock,logicalDriveName.length(),8,4);
        Tool.setValue(dataBlock,logicalDriveName.getBytes(),12,logicalDriveName.length());
        // Command version 2 is used on 348 firmware and 1 otherwise. LDs are addressed by logical
        // drive ID, volumes by getId.
        agent.ndPassThrough(cmd.setLogicalDrive(0, this.support348FW? 2: 1, isLd ? ((LogicalDrive)ld_lv).getLogicalDriveID(): ((LogicalVolume)ld_lv).getId(),dataBlock),outputData,deviceID);
        this.chkStatus(outputData);
    }


    public synchronized void setLogicalDriveWritePolicy(Object ld_lv, int writePolicy) throws AgentException,EIException {
        boolean isLd=false;
        if(ld_lv instanceof LogicalDrive){
			isLd = true;
        }
        byte[] dataBlock=new byte[4*3];
        byte[] outputData = new byte[8];
        // Before 348 firmware the policy goes into the third word shifted left by 5, so policy 2
        // becomes 0x40, with 0x8020 in the second word. From 348 on, the words are 0x0B, 3 and the
        // policy unshifted.
        if(!this.support348FW){
			Tool.setValue(dataBlock,4,0,4);
			Tool.setValue(dataBlock,0x8020,4,4);
			Tool.setValue(dataBlock,writePolicy<<5,8,4);
		}else{
			Tool.setValue(dataBlock,0x0B,0,4);
			Tool.setValue(dataBlock,3,4,4);
			Tool.setValue(dataBlock,writePolicy,8,4);
		}		
        agent.ndPassThrough(cmd.setLogicalDrive(0, this.support348FW? 2: 1, isLd ? ((LogicalDrive)ld_lv).getLogicalDriveID(): ((LogicalVolume)ld_lv).getId(),dataBlock),outputData,deviceID);
        this.chkStatus(outputData);
    }

    /**
     * No status check is made here. The caller gets the 2-byte status at offset 4, and the LD
     * leaves the deleted list whatever that status is.
     */
    public synchronized int undeleteLogicalDrive(LogicalDrive ld) throws AgentException,EIException {
        byte[] dataBlock=new byte[4*3];
        byte[] outputData = new byte[8];
        Tool.setValue(dataBlock,0x11,0,4);
        Tool.setValue(dataBlock,0x4,4,4);    // undelete
        Tool.setValue(dataBlock,0x0,8,4);
        agent.ndPassThrough(cmd.setLogicalDrive(0, this.support348FW? 2: 1, ld.getId(),dataBlock),outputData,deviceID);
        this.dataManager.getEIObjects(15).remove(ld);
        return Tool.getInt(outputData,4,2);
    }

    /**
     * Returns the 2-byte status at offset 4 without throwing. Callers must check it.
     */
    public synchronized int setLogicalDriveOffline(int id) throws AgentException,EIException {
        byte[] dataBlock=new byte[4*3];
        byte[] outputData = new byte[8];
        Tool.setValue(dataBlock,0x11,0,4);
        Tool.setValue(dataBlock,0x2,4,4);
        Tool.setValue(dataBlock,0x2,8,4);
        agent.ndPassThrough(cmd.setLogicalDrive(0, this.support348FW? 2: 1, id,dataBlock),outputData,deviceID);
        return Tool.getInt(outputData,4,2);
    }

    /**
     * Uses the same 0x11 operation as offline, with second word 3 and third word 0. The status is
     * returned, not checked.
     */
    public synchronized int setLogicalDriveOnline(int id) throws AgentException,EIException {
        byte[] dataBlock=new byte[4*3];
        byte[] outputData = new byte[8];
        Tool.setValue(dataBlock,0x11,0,4);
        Tool.setValue(dataBlock,0x3,4,4);
        Tool.setValue(dataBlock,0x0,8,4);
        agent.ndPassThrough(cmd.setLogicalDrive(0, this.support348FW? 2: 1, id,dataBlock),outputData,deviceID);
        return Tool.getInt(outputData,4,2);
    }


    /**
     * Uses the same 0x11 operation and second word 3 as online, but with 3 in the third word. The
     * status is returned, not checked.
     */
    public synchronized int clearLogicalDriveState(int id) throws AgentException,EIException {
        byte[] dataBlock=new byte[4*3];
        byte[] outputData = new byte[8];
        Tool.setValue(dataBlock,0x11,0,4);
        Tool.setValue(dataBlock,0x3,4,4);
        Tool.setValue(dataBlock,0x3,8,4);
        agent.ndPassThrough(cmd.setLogicalDrive(0, this.support348FW? 2: 1, id,dataBlock),outputData,deviceID);
        return Tool.getInt(outputData,4,2);
    }

    /*
     * Logical Drive Delete
     * @param LD LogicalDrive object
     */
    @SuppressWarnings("unchecked")

    public synchronized void deleteLogicalDrive(LogicalDrive LD) throws AgentException,EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.deleteLogicalDrive(LD.getLogicalDriveID()),outputData,deviceID);
        // The cached LD is removed only after the device reports success.
        this.chkStatus(outputData);
        Iterator ite = this.dataManager.getEIObjects( 12 ).iterator();
        LogicalDrive tmpRealLD;
        while ( ite.hasNext() ) {
            tmpRealLD = ( LogicalDrive ) ite.next();
            // Matching is by id rather than identity, and only the first match is removed.
            if ( tmpRealLD.getId() == LD.getId() ) {
                ite.remove();
                break;
            }
        }
    }

    /*
     * Logical Drive Abort
     * @param LD LogicalDrive object
     */

    public synchronized void abortLogicalDrive(LogicalDrive LD) throws AgentException,EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.abortLogicalDrive(LD.getLogicalDriveID()), outputData, deviceID);
        this.chkStatus(outputData);
        // Removal uses the list's own remove(Object), so only an entry equal to LD is dropped.
        this.dataManager.getEIObjects(12).remove(LD);
    }
	
	//--------------------------------------------------------------------------------------------------------------------
	// Logical Drive Create/Initialize Functions
	//--------------------------------------------------------------------------------------------------------------------
	
	public synchronized void shutdownLogicalDrive( int logicalDriveId)
		throws AgentException, EIException {
		// The CDB holds three 4-byte fields at offsets 0, 4 and 8, written by Tool.setValue.
		byte[] cdb = new byte[12];
		byte[] buf = new byte[8];


		Tool.setValue(cdb, 0x05, 0, 4);
		Tool.setValue(cdb, 0x80, 4, 4);
		Tool.setValue(cdb, 0x80, 8, 4);

		agent.ndPassThrough(cmd.shutdownLogicalDrive(logicalDriveId, cdb), buf, deviceID);
		// chkStatus reads the first bytes of the reply and throws on a failed command, so nothing
		// after it runs on failure.
		chkStatus(buf);
	}
	
	public synchronized void setDiskMediaScanAbort(
		int logicalDriveId)
		throws AgentException, EIException {
		byte[] buf = new byte[8];

		agent.ndPassThrough(cmd.deleteLogicalDrive(logicalDriveId), buf, deviceID);
		chkStatus(buf);
	}

	/**
	 * ld_lv : LogicalDrive or LogicalVolume
	 */
	public synchronized void setLogicalDriveAssignController(
		Object ld_lv,
		int assign)
		throws AgentException, EIException {
		
		// Any object that is not a LogicalDrive is cast to LogicalVolume, so any other type throws
		// ClassCastException.
		boolean isLd = false;
	    if (ld_lv instanceof LogicalDrive)
	    	isLd = true;
		byte[] cdb = new byte[12];
		byte[] buf = new byte[8];
		
		// Without 348 firmware, the assign flag goes into bit 7 of the third field, so assign 1
		// becomes 0x80. With 348 firmware, assign 0 sends 0x08 and any other value sends 0x0C.
		if (! (this.support348FW)) {
			Tool.setValue(cdb, 0x04, 0, 4);
			Tool.setValue(cdb, 0x80, 4, 4);
			Tool.setValue(cdb, (assign << 7), 8, 4);
		} else {
			Tool.setValue(cdb, 0x0B, 0, 4);
			
			Tool.setValue(cdb, 0x0C, 4, 4);
			Tool.setValue(cdb, (assign == 0 ? 0x08 : 0x0C), 8, 4);

		}

		// The second argument must match the CDB layout chosen above: 2 for the 348 form, 1
		// otherwise.
		agent.ndPassThrough(
			cmd.setLogicalDrive(
				0,
				(this.support348FW ? 2 : 1),
				isLd ? (((LogicalDrive) ld_lv).getLogicalDriveID()) : (((LogicalVolume) ld_lv).getId()),
				cdb),
			buf,
			deviceID);
		chkStatus(buf);
	}

	
	/**
	 * @param ld LogicalDrive
	 * @param expand Expand size, shifted left by 11 before sending
	 * @param online 
	 */
	public synchronized void setLogicalDriveExpand(LogicalDrive ld, long expand, boolean online)
		throws AgentException, EIException {
		int id = -1;
		long size = -1;
		byte[] buf = new byte[8];

		id = ld.getId();
		// The size is shifted left by 11 before it is sent; for example, expand 3 becomes 6144.
		size = expand<<11;
		agent.ndPassThrough(cmd.expandLogicalDrive(true, id, size, online), buf, deviceID);
		chkStatus(buf);
	}
	
	public synchronized void setLogicalDriveExpandAbort(Object ld_lv)
		throws AgentException, EIException {
		boolean isLd = false;
	    if (ld_lv instanceof LogicalDrive)
	    	isLd = true;
		
		byte[] buf = new byte[8];
		
		agent.ndPassThrough(cmd.LogicalDriveExpandAbort(isLd ? ((LogicalDrive) ld_lv).getLogicalDriveID():((LogicalVolume) ld_lv).getId()), 
							buf, 
							deviceID);
		chkStatus(buf);

	}

	public synchronized int getLogicalDriveExpandCompletedStatus( LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[32];

		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), buf, deviceID);
		int status = Tool.getInt(buf,4,2);
		// A status of 1 in bytes 4-5 returns -1 before chkStatus runs, so callers get -1 instead
		// of an exception.
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			// When bit 0 of byte 7 is set, an extra 8-byte block comes first and the
			// total/completed pair starts at offset 16.
			if( (Tool.getInt(buf,7,1)&0x01) >0){
				ofs += 8;
			}
			int total = Tool.getInt(buf, ofs, 4);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			
			return percentage;
		}
	}

	public synchronized void setLogicalDriveAddDisks(
		LogicalDrive ld,
		ArrayList disks)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		// The raw reply is printed before the status check, so it appears even when chkStatus
		// throws.
		agent.ndPassThrough(cmd.LogicalDriveAddDisks(ld.getLogicalDriveID(),disks), buf, deviceID);
		Tool.printHexBytes(buf,"setLogicalDriveAddDisks o");
		chkStatus(buf);

	}
	
	public synchronized void setLogicalVolumeMigrate(
		LogicalVolume lv,
		int variation,
		int raidNLevel,
		ArrayList LDs)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		// Stripe index, RAID level and size come from the current volume; variation and raidNLevel
		// describe the target.
		agent.ndPassThrough(cmd.LogicalVolumeMigrate(lv.getId(),lv.getStripeIndex(),lv.getLvRaidLev(),variation,raidNLevel,lv.getSize(),LDs), buf, deviceID);
		chkStatus(buf);

	}
	
	public synchronized void setLogicalDriveMigrateConti( LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRebuildMigrateConti(ld.getLogicalDriveID()), buf, deviceID);
		chkStatus(buf);

	}
	
	public synchronized void setLogicalDriveMigrate(LogicalDrive ld,
													int stripIdx, 
													int raidLev, 
													int variation, 
													int raidNLevel,
													long drvSize,
													ArrayList disks)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveMigrate(ld.getLogicalDriveID(),stripIdx,raidLev,variation,raidNLevel,drvSize,disks), buf, deviceID);
		chkStatus(buf);
	}
	
	public synchronized int getLogicalDriveAddDisksCompletedStatus( LogicalDrive ld)
		throws AgentException, EIException {
		
		byte[] buf = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), buf,deviceID);

		int status = Tool.getInt(buf,4,2);
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			if( (Tool.getInt(buf,7,1)&0x01) >0){
				ofs += 8; //bit[0] = 1
			}
			// Bits 0 and 1 of byte 7 each add 8 bytes, so with both set the counters start at
			// offset 24.
			if( (Tool.getInt(buf,7,1)&0x02) >0){
				ofs += 8; //bit[1] = 1
			}
			
			int total = Tool.getInt(buf, ofs, 4);
			// A zero total is treated as 1 so the division cannot fail; for example, completed 250
			// of total 1000 gives 25.
			total = (total==0 ? 1 :total);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			return percentage;
		}
	}

	public synchronized int getLogicalVolumeAddLDCompletedStatus( LogicalVolume lv)
		throws AgentException, EIException {
		byte[] buf = new byte[32];
		
		agent.ndPassThrough(cmd.completedLogicalDrive(lv.getId()), buf,deviceID);
		int status = Tool.getInt(buf,4,2);
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			if( (Tool.getInt(buf,7,1)&0x01) >0){
				ofs += 8; //bit[0] = 1
			}
			if( (Tool.getInt(buf,7,1)&0x02) >0){
				ofs += 8; //bit[1] = 1
			}
			
			int total = Tool.getInt(buf, ofs, 4);
			total = (total==0 ? 1 :total);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			return percentage;
		}
	}
	
	public synchronized int getLogicalDriveInitializationCompletedStatus( LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[32];

		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), buf, deviceID);
		int status = Tool.getInt(buf,4,2);
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			if( (Tool.getInt(buf,7,1)&0x01) >0){
				ofs += 8;
			}
			int total = Tool.getInt(buf, ofs, 4);
			total = (total==0 ? 1 :total);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			
			return percentage;
		}
	}
	
	public synchronized int getLogicalVolumeInitializationCompletedStatus( LogicalVolume lv)
		throws AgentException, EIException {
		byte[] buf = new byte[32];

		agent.ndPassThrough(cmd.completedLogicalDrive(lv.getId()), buf, deviceID);
		int status = Tool.getInt(buf,4,2);
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			if( (Tool.getInt(buf,7,1)&0x01) >0){
				ofs += 8;
			}
			int total = Tool.getInt(buf, ofs, 4);
			total = (total==0 ? 1 :total);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			
			return percentage;
		}
	}

	//===========================================================================
	//  Logical Drive Repair Functions
	//===========================================================================
	
	public synchronized void setLogicalDriveRegenerateParity( LogicalDrive ld,int flag)
		throws AgentException, EIException {
	    boolean isLd = false;
	    
	    byte[] buf = new byte[8];
		// The leading true marks a logical drive; the volume variant below passes false with the
		// volume ID.
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParity(true,ld.getLogicalDriveID(),flag), buf, deviceID);
		chkStatus(buf);

	}

	public synchronized void setLogicalVolumeRegenerateParity( LogicalVolume lv,int flag)
		throws AgentException, EIException {
	    boolean isLd = false;
	    
	    byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParity(false,lv.getId(),flag), buf, deviceID);
		chkStatus(buf);

	}
	
	public synchronized void setLogicalDriveRegenerateParityAbort( LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParityAbort(ld.getLogicalDriveID()), buf, deviceID);
		chkStatus(buf);

	}
	
	public synchronized void setLogicalVolumeRegenerateParityAbort( LogicalVolume lv)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParityAbort(lv.getId()), buf, deviceID);
		chkStatus(buf);

	}

	public synchronized void setLogicalDriveRebuild( Object ld_lv)
		throws AgentException, EIException {
	    boolean isLd = false;
	    if (ld_lv instanceof LogicalDrive)
	    	isLd = true;
	    
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRebuild(isLd ? ((LogicalDrive) ld_lv).getLogicalDriveID():((LogicalVolume) ld_lv).getId()), buf, deviceID);
		chkStatus(buf);

	}
	
	public synchronized void setLogicalDriveRebuildAbort( Object ld_lv)
		throws AgentException, EIException {
	    boolean isLd = false;
	    if (ld_lv instanceof LogicalDrive)
	    	isLd = true;
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParityAbort(isLd ? ((LogicalDrive) ld_lv).getLogicalDriveID():((LogicalVolume) ld_lv).getId()), buf, deviceID);
		chkStatus(buf);

	}

	public synchronized void setRebuildAddConti( Object ld_lv)
		throws AgentException, EIException {
	    boolean isLd = false;
	    if (ld_lv instanceof LogicalDrive)
	    	isLd = true;
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRebuildAddConti(isLd ? ((LogicalDrive) ld_lv).getLogicalDriveID():((LogicalVolume) ld_lv).getId()), buf, deviceID);
		chkStatus(buf);

	}
	
	public synchronized void setRebuildMigrationConti(LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRebuildAddConti(ld.getLogicalDriveID()), buf, deviceID);
		chkStatus(buf);

	}
	
	public synchronized int getLogicalDriveRegenerateParityCompletedStatus( LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[32];

		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), buf, deviceID);
		int status = Tool.getInt(buf,4,2);
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			// Rebuild and parity progress always reads the counters at offset 8; byte 7 is not
			// checked here.
			int total = Tool.getInt(buf, ofs, 4);
			total = (total==0 ? 1 :total);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			
			return percentage;
		}
	}
	
	public synchronized int getLogicalVolumeRegenerateParityCompletedStatus( LogicalVolume lv)
		throws AgentException, EIException {
		byte[] buf = new byte[32];

		agent.ndPassThrough(cmd.completedLogicalDrive(lv.getId()), buf, deviceID);
		int status = Tool.getInt(buf,4,2);
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			int total = Tool.getInt(buf, ofs, 4);
			total = (total==0 ? 1 :total);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			
			return percentage;
		}
	}
	
	public synchronized int getLogicalDriveRebuildingCompletedStatus( LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[32];

		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), buf, deviceID);
		int status = Tool.getInt(buf,4,2);
		if( status ==1){
			return -1;
		}
		else{
			chkStatus(buf);
			int ofs = 8;
			
			int total = Tool.getInt(buf, ofs, 4);
			total = (total==0 ? 1 :total);
			int completed = Tool.getInt(buf, ofs+4, 4);
			int percentage = (int) Math.floor(100.0F * ((float) completed / total));
			
			return percentage;
		}
	}
	
	//=====================================================
	//    HotSpare Disk Setting Functions
	//=====================================================
	public synchronized int getLogicalDriveAddSpareCompletedStatus( LogicalDrive ld)
		throws AgentException, EIException {
		byte[] buf = new byte[32];
		
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), buf,deviceID);
		
		// This method has no status-1 shortcut, so every reply goes straight through chkStatus.
		chkStatus(buf);
		int ofs = 8;
		if( (Tool.getInt(buf,7,1)&0x01) >0){
			ofs += 8; //bit[0] = 1
		}
		if( (Tool.getInt(buf,7,1)&0x02) >0){
			ofs += 8; //bit[1] = 1
		}
		
		int total = Tool.getInt(buf, ofs, 4);
		total = (total==0 ? 1 :total);
		int completed = Tool.getInt(buf, ofs+4, 4);
		int percentage = (int) Math.floor(100.0F * ((float) completed / total));
		return percentage;
		
	}

	public synchronized void addSpareDisk( int modeFlag, int logicalDriveId, Disk disk)
		throws AgentException, EIException {
		byte[] buf = new byte[8];

		// support347FW selects which add-spare command layout is built. The LUN comes from the
		// disk's "SCSILUN" value.
		agent.ndPassThrough(
			cmd.AddSpareDisk(
				support347FW,
				logicalDriveId,
				disk.getLogicalChannelNumber(),
				disk.getScsiID(),
				disk.getIntValue("SCSILUN"),
				modeFlag),
			buf,
			deviceID);
		chkStatus(buf);
	}
	
	public synchronized void setDiskMediaScan(  Disk disk, int mode, int priority)
		throws AgentException, EIException {
		byte[] buf = new byte[8];
		agent.ndPassThrough(
			cmd.DiskMediaScan(
				mode,
				priority,
				disk.getLogicalChannelNumber(),
				disk.getScsiID(),
				disk.getIntValue("SCSILUN")
				),
			buf,
			deviceID);
		chkStatus(buf);
	}

	public synchronized void setDiskMediaScanAbort( Disk disk)
		throws AgentException, EIException {
		byte[] buf = new byte[8];

		agent.ndPassThrough(
			cmd.DiskMediaScanAbort(disk.getLogicalChannelNumber(), 
									disk.getScsiID(),
									disk.getIntValue("SCSILUN")),
									buf,
									deviceID);
		chkStatus(buf);
	}
	
	/**
	 * Direct Setting Channel,scsi,lun
	 * @return [0] : value read after the progress counters, [1] : completed percentage
	 */
	public synchronized  int[] getLogicalMediaScanCompletedStatus( int logicalChannelId, int scsiId, int scsiLun)
		throws AgentException, EIException {
		byte[] buf = new byte[32];
		agent.ndPassThrough(cmd.completedDiskMediaScan( logicalChannelId, scsiId, scsiLun), buf, deviceID);
		int status = Tool.getInt(buf, 4, 2);
		if (status == 1) {
			// Both slots are -1 when the reply status is 1.
			int[] ret = new int[2];
			ret[0] = -1;
			ret[1] = -1;
			return ret;
		} else {
			chkStatus(buf);
			int ofs = 8;
		// A value of 0x11 in byte 6 means an extra 8-byte block comes before the counters, so they
		// are read from offset 16 instead of 8.
		if (Tool.getInt(buf, 6, 1) == 0x11) {
				ofs += 8;
			}
			int[] ret = new int[2];
			int total = Tool.getInt(buf, ofs, 4);
			total = (total == 0 ? 1 : total);
			int completed = Tool.getInt(buf, ofs + 4, 4);
			// The value after the two progress counters is returned as ret[0], alongside the
			// percentage.
			ret[0] = Tool.getInt(buf, ofs + 8, 4);
			// This is integer arithmetic, so the result is truncated before Math.floor runs; for
			// example, completed 3 of total 8 gives 300 / 8 = 37.
			int percentage = (int) Math.floor(100 * completed / total);
			ret[1] = percentage;
			return ret;
	}
	}
	
	/**
	 * Direct Setting Channel,scsi,lun
	 */
	public synchronized  int getLogicalDriveCloneCompletedStatus( int logicalChannelId, int scsiId, int scsiLun)
		throws AgentException, EIException {
		byte[] buf = new byte[32];
		int ret = -1;
		agent.ndPassThrough(cmd.completedDiskMediaScan( logicalChannelId, scsiId, scsiLun), buf, deviceID);
		int status = Tool.getInt(buf, 4, 2);
		if(status == 1){
			return ret;
		}else {
			chkStatus(buf);
			int ofs = 8;

			int total = Tool.getInt(buf, ofs, 4);
			total = (total == 0 ? 1 : total);
			int completed = Tool.getInt(buf, ofs + 4, 4);

			// The clone progress reads the counters at offset 8 with no flag check.
			ret = (int) Math.floor(100 * completed / total);
			
			return ret;
		}

	}

	/**
	 * @return Disk List
	 * collect unused Disk
	 */
	public synchronized ArrayList getFreeDiskList() {
		ArrayList retDisks = new ArrayList();
		// Objects of type 11 are read here as Disk and are free when the logical drive ID is 0 and
		// the drive status is 0 or 2.
		ArrayList disks = dataManager.getEIObjects(11);
		for (int i = 0; i < disks.size(); i++) {
			Disk disk = (Disk) disks.get(i);
			if (disk.getLogicalDriveID() == 0
				&& (disk.getDriveStatus() == 0
					|| disk.getDriveStatus()==2)) {
				retDisks.add(disk);
			}
		}
		return (retDisks);
	}
	
	/**
	 * @return LogicalDrive List
	 * collect LogicalDrives whose second partition entry has an empty size
	 */
	public synchronized ArrayList getFreeLogicalDriveList() throws AgentException, EIException{
		ArrayList retLds = new ArrayList();
		ArrayList lds = dataManager.getEIObjects(12);
		int j = 0;
		for (int i = 0; i < lds.size(); i++) {
			LogicalDrive ld = (LogicalDrive) lds.get(i);
			// This runs one partition query per drive. get(1) expects at least two partition
			// entries, each a Vector whose element 1 is the size string.
			ArrayList partList = getPartitionAllList(ld.getLogicalDriveID());
			Vector part = (Vector) partList.get(1);
			String size = (String) part.elementAt(1);
			// Only drives whose second partition entry has an empty size string are returned.
			if(size.equals("")){
				// j always equals retLds.size(), so this appends in source order.
				retLds.add(j++, ld);
			}
		}
		return (retLds);
	}
	

	public ValidValueList[] getLogicalDriveStripeValueList() throws AgentException, EIException {
		ValidValueList[] rc = new ValidValueList[6];
		// The batch path sends all six requests at once, and reply i must line up with request i
		// for the chkStatus and parse below.
		if (isSupportBatchEICmd()){
			byte[][] EICmds = new byte[rc.length][];
			for (int i = 0; i< EICmds.length; i++){
				// Codes i+2 request the lists numbered 2 through 7.
				EICmds[i]=cmd.getLogicalDriveStripValueList(i+2);
			}
			byte[][] ResultEICmds = executeBatchEICmd(EICmds);
			for (int i = 0; i < 6; i++) { 
				chkStatus(ResultEICmds[i]);
				// The first 8 bytes of each reply are stripped before the list is built.
				ValidValueList value = new ValidValueList(Tool.shiftByte(ResultEICmds[i], 8), this);
				rc[i]=value;
			}
		}else{
			for (int i = 0; i < 6; i++) { 
				byte[] outputData = new byte[52];
				agent.ndPassThrough(cmd.getLogicalDriveStripValueList(i + 2), outputData, deviceID);
				chkStatus(outputData);
				ValidValueList value = new ValidValueList(Tool.shiftByte(outputData, 8), this);
				rc[i]=value;
			}
		}
		return rc;//6 = max
	}
	
	public void preLoadHostSideValueList() throws AgentException, EIException {
		if(isSupportBatchEICmd()){
		}
		for (int i = 0; i < HostSideValidValueListIndex.length; i++){
			int page = HostSideValidValueListIndex[i][0];
			int subpage = HostSideValidValueListIndex[i][1];
			int dataindex = HostSideValidValueListIndex[i][2];
			// Keys are built from decimal values, so {0x06,0x01,0x04} becomes "6_1_4". This must
			// stay in the same format as the key built in getHostSideValidValueList.
			String hashkey = page+"_"+subpage+"_"+dataindex;
			try {
				HostSideValidValueList value = getHostSideValidValueList(page, subpage, dataindex);
				HostSideValidValueListCache.put(hashkey,value);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	HashMap HostSideValidValueListCache = new HashMap();
	/**
	 * Get Page Number/SubPage Number/Index HostSide Valid List
	 * @param page
	 * @param subpage
	 * @param index
	 * @return
	 * @throws AgentException
	 * @throws EIException
	 */
	public HostSideValidValueList getHostSideValidValueList(int page,int subpage, int index) throws AgentException, EIException {
		String hashkey = page+"_"+subpage+"_"+index;
		// The presence check uses PageDataValidValueListCache, but the value comes from
		// HostSideValidValueListCache. A fresh result is not stored here; only
		// preLoadHostSideValueList fills the cache.
		if (PageDataValidValueListCache.get(hashkey)!= null){
			HostSideValidValueList rc = (HostSideValidValueList)HostSideValidValueListCache.get(hashkey);
			return rc;
		}
		// The reply buffer is 216 bytes, and the list data starts after a 16-byte header.
		byte[] outputData = new byte[216];
		agent.ndPassThrough(cmd.getPageValidValueList(page,subpage,index), outputData, deviceID);
		chkStatus(outputData);
		// data starts after a 16 byte header
		HostSideValidValueList rc = new HostSideValidValueList(Tool.shiftByte(outputData, 16), this);
		return rc;
	}
		
	HashMap PageDataValidValueListCache = new HashMap();
    
    /**
     * Fills the valid-value cache for every entry in PageDataValidValueListIndex, in one batched
     * command when the device supports it and one query per entry otherwise. An entry that fails
     * is printed and skipped, so later lookups for it go to the device.
     */
    public void preLoadPageDataValueList() throws AgentException,EIException{
    	if (isSupportBatchEICmd()){
    		byte[][] EICmds = new byte[PageDataValidValueListIndex.length][];
    		for (int i=0;i<EICmds.length;i++){
    			int page = PageDataValidValueListIndex[i][0];
    			int subpage = PageDataValidValueListIndex[i][1];   			    		
    			int dataindex = PageDataValidValueListIndex[i][2];			
    			EICmds[i] = cmd.getPageValidValueList(page,subpage,dataindex);			
    		}
    		// Replies are matched to PageDataValidValueListIndex by position, so reply i must
    		// answer request i.
    		byte[][] ReturnEICmds = executeBatchEICmd(EICmds);    		
    		for (int i=0;i<ReturnEICmds.length;i++){	    		
    			int page = PageDataValidValueListIndex[i][0];
    			int subpage = PageDataValidValueListIndex[i][1];   			    		
    			int dataindex = PageDataValidValueListIndex[i][2];
    			
    			// This key format must match the one built in getPageDataValueList, or cached
    			// entries are never found. For example, page 0x06, subpage 0x02, index 0x04 gives
    			// "6_2_4".
    			String hashkey = page+"_"+subpage+"_"+dataindex;
    			    			
    			try{
	    			chkStatus(ReturnEICmds[i]);
	    			// The value list starts after the 16-byte reply header.
	    			ValidValueList value = new ValidValueList(Tool.shiftByte(ReturnEICmds[i],16),this);
	    			PageDataValidValueListCache.put(hashkey,value);
    			}
    			catch(Exception ee){
    				ee.printStackTrace();
    			}    				
    		}
    		
    	}
    	else{
	    	for (int i=0;i<PageDataValidValueListIndex.length;i++){
	    			int page = PageDataValidValueListIndex[i][0];
	    			int subpage = PageDataValidValueListIndex[i][1];   			    		
	    			int dataindex = PageDataValidValueListIndex[i][2];
	    			
	    			String hashkey = page+"_"+subpage+"_"+dataindex;    			    			
	    			try{
	    				ValidValueList value = getPageDataValueList(page,subpage,dataindex);
		    			PageDataValidValueListCache.put(hashkey,value);
	    			}
	    			catch(Exception e){
	    				e.printStackTrace();
	    			}	    
	    	}
    	}
    }
    
    public ValidValueList getPageDataValueList(int page, int subPage, int index) throws AgentException,EIException{
    	
    	String hashkey = page+"_"+subPage+"_"+index;
    	
    	// Only preLoadPageDataValueList fills the cache. A value fetched here on a miss is not
    	// stored, so each miss queries the device again.
    	if (PageDataValidValueListCache.get(hashkey)!=null){
			ValidValueList rc = (ValidValueList)PageDataValidValueListCache.get(hashkey);
			return rc;
    	}
    	else{
    	
	        byte outputData[] = new byte[104];
	        agent.ndPassThrough(cmd.getPageValidValueList(page,subPage,index), outputData, deviceID);
 	       	chkStatus(outputData);
 	       	ValidValueList rc = new ValidValueList(Tool.shiftByte(outputData, 16), this);
 	       	return rc;
    	}    	
    }

    public AvOptimizationDescriptor getAvOptDescriptor(int page, int subPage, int index) throws AgentException,EIException{
        byte outputData[] = new byte[136];
        agent.ndPassThrough(cmd.getPageValidValueList(page,subPage,index), outputData, deviceID);
        chkStatus(outputData);
        AvOptimizationDescriptor rc = new AvOptimizationDescriptor(Tool.shiftByte(outputData, 16), this);
        return rc;
    }
    /**
     * A null spec counts as zero length.
     */
    public ValidValueList getPageDataValueList(int page, int subPage,byte[] spec,int index,int bit) throws AgentException,EIException{
    	
    	int specLength = 0;
    	
    	if (spec!=null)
    		specLength=spec.length;
        // The reply echoes the spec bytes after the 16-byte header, so the buffer and the payload
        // offset both grow by spec.length.
        byte outputData[] = new byte[104+specLength];
        agent.ndPassThrough(cmd.getPageValidValueList(page,subPage,spec,index,bit), outputData, deviceID);
        chkStatus(outputData);
        ValidValueList rc = new ValidValueList(Tool.shiftByte(outputData, 16+specLength), this);
        return rc;
    }


    
    
    
    /**
     * Synchronized so that the create, the re-read and the append to the cached list (12) happen
     * without interleaving with other device changes.
     */
    public synchronized  LogicalDrive342 createAndGetLogicalDrive342(int raidLev, int stripeIdx, boolean mapLun, boolean mapSpare, boolean mapVolume, boolean initOnLine, int writePolicy, int assignCtlr, long drvSize, ArrayList disks,int spareCount,int reserve)  throws AgentException,EIException{
		byte outputData[] = new byte[12];
		// The data block is a 16-byte header followed by 4 bytes (channel, ID, LUN, 0) per member
		// disk.
		byte[] dataBlock =  new byte[16+4*disks.size()];
		
		Tool.setValue(dataBlock,0,0,4); // ReservedD1
		Tool.setValue(dataBlock,raidLev,4,1); // RAIDLevel
		Tool.setValue(dataBlock,(byte)stripeIdx,5,1); // StripeSize
		int flg=0;
		if (mapLun) flg|=0x01;
		int onlineDrvCount = disks.size();
		if (mapSpare) flg|=0x02;		
		if (mapVolume) flg|=0x04;
		if (initOnLine) flg|=0x10;
		// Flag bits are: 0 map LUN, 1 map spare, 2 map volume, 4 init online, 5 and up write
		// policy, 7 and up controller. writePolicy must fit in two bits or it overlaps assignCtlr.
		// For example, mapLun, initOnLine, writePolicy 1 and assignCtlr 1 give 0x01|0x10|0x20|0x80
		// = 0xB1.
		flg = flg | (writePolicy<<5) | (assignCtlr<<7);
		Tool.setValue(dataBlock,flg,6,2); // Flags		
		// Shifting left by 11 multiplies by 2048, so drvSize 1 gives 2048. The field is 4 bytes,
		// so drvSize must stay below 2^21.
		Tool.setValue(dataBlock,drvSize<<11,8,4); // UserLDriveSize		
		Tool.setValue(dataBlock,onlineDrvCount,12,1); // OnlineDrives
		Tool.setValue(dataBlock,spareCount,13,1); // SpareDrives
		Tool.setValue(dataBlock,0,14,1); // ReservedW2
		Tool.setValue(dataBlock,reserve,15,1); // Reserved
	
		int offset = 16;
		
		for (int i=0;i<disks.size();i++){
			Disk disk = (Disk)disks.get(i);			
			Tool.setValue(dataBlock,disk.getLogicalChannelNumber(),offset+i*4,1);  // CH
			Tool.setValue(dataBlock,disk.getScsiID(),offset+1+i*4,1);  // ID
			Tool.setValue(dataBlock,disk.getByteValue("SCSILUN"),offset+2+i*4,1);  // LUN
			Tool.setValue(dataBlock,0,offset+3+i*4,1);  // SCSI
		}
		
        agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock), outputData, deviceID);

		chkStatus(outputData);
		
		// The new logical drive ID is in reply bytes 8 to 11. It is used to read the drive back,
		// so the returned object holds the device's own view.
		long ldID = Tool.getLong(outputData, 8, 4);
		
        outputData = new byte[132];	        
        getLogicalDrive342(ldID, outputData);
		chkStatus(outputData);
		LogicalDrive342 logicaldrive = new LogicalDrive342(Tool.shiftByte(outputData, 8),this);
		// Appending keeps the cached logical drive list (12) in step without a full reload.
		ArrayList logicalDrives = dataManager.getEIObjects(12);
		logicalDrives.add(logicaldrive);
		return logicaldrive;
     }
    
    
    public synchronized  LogicalDrive347 createAndGetLogicalDrive347(int raidLev,int raidVariation,int raidNLev,int stripeIdx, boolean mapLun, boolean mapSpare, boolean mapVolume, boolean initOnLine, int writePolicy, int assignCtlr, long drvSize, ArrayList disks,int spareCount,int reserve, int index)  throws AgentException,EIException{
		byte outputData[] = new byte[12];
		// The header is 60 bytes, matching the first-array offset written at bytes 58 to 59.
		byte[] dataBlock =  new byte[60+4*disks.size()];
		
		Tool.setValue(dataBlock,0,0,1); // SubCommandID
		Tool.setValue(dataBlock,1,1,1); // creationType
		Tool.setValue(dataBlock,0,2,2); // ReservedD1
		Tool.setValue(dataBlock,0,4,4); // ReservedD2
		Tool.setValue(dataBlock,(byte)stripeIdx,8,1); // StripeSize32MB
		Tool.setValue(dataBlock,0,9,1); // reserved
		int     tolMemberDrvCount = disks.size();
		Tool.setValue(dataBlock,tolMemberDrvCount,10,2); // TotalmemberDrives
		Tool.setValue(dataBlock,raidLev,12,1); // RAIDLevel
		Tool.setValue(dataBlock,raidVariation,13,1); // RAIDVariation
		Tool.setValue(dataBlock,raidNLev,14,2); // RAIDnlevel
		// Same 2048 scaling as the 342 form, but in an 8-byte field.
		Tool.setValue(dataBlock,drvSize<<11,16,8); // UserLDriveSize		
		
		int flg=0;
		int addflg=0;
		int initLdflg=0; 		
		if (initOnLine) flg|=0x01;
		Tool.setValue(dataBlock,flg,24,2); // Flags
		if (mapLun) addflg|=0x01;
		if (mapSpare) addflg|=0x02;		
		if (mapVolume) addflg|=0x04;
		Tool.setValue(dataBlock,addflg,26,2); // AdditionalFlags		
		initLdflg =  initLdflg | writePolicy;
		// The write policy occupies the low bits. Controller 0 adds 0x08 and any other controller
		// adds 0x0C.
		initLdflg =  initLdflg | ((assignCtlr==0)?0x08:0x0C);
		Tool.setValue(dataBlock,initLdflg,28,4); // LDStatus/InitLD
		Tool.setValue(dataBlock,index,32,2); // LDIndex		
		Tool.setValue(dataBlock,0,34,2); // ReservedW1		
		Tool.setValue(dataBlock,spareCount,36,2); // SpareDrives		
		Tool.setValue(dataBlock,0,38,1); // AltdensityinprogressCount		
		Tool.setValue(dataBlock,reserve,39,1); // Reservedforfuturedefineddata		
		Tool.setValue(dataBlock,0,40,16); // ReservedD3	
		Tool.setValue(dataBlock,tolMemberDrvCount+spareCount,56,2); // TolArraySize	
		Tool.setValue(dataBlock,60,58,2); // OffsetOfFirstPdArrayStruc (60)
		
		int offset = 60;
		
		for (int i=0;i<disks.size();i++){
			Disk disk = (Disk)disks.get(i);			
			Tool.setValue(dataBlock,disk.getLogicalChannelNumber(),offset+i*4,1);  // CH
			Tool.setValue(dataBlock,disk.getScsiID(),offset+1+i*4,1);  // ID
			Tool.setValue(dataBlock,disk.getByteValue("SCSILUN"),offset+2+i*4,1);  // LUN
			Tool.setValue(dataBlock,0,offset+3+i*4,1);  // SCSI
		}
		

        agent.ndPassThrough(cmd.setNewLogicalDrive347(dataBlock), outputData, deviceID);

		
		chkStatus(outputData);
		long ldID = Tool.getLong(outputData, 8, 4);
        outputData = new byte[256];	        
        getLogicalDrive347(ldID, outputData);
		chkStatus(outputData);
		LogicalDrive347 logicaldrive = new LogicalDrive347(Tool.shiftByte(outputData, 8),this);        	 
		ArrayList logicalDrives = dataManager.getEIObjects(12);
		logicalDrives.add(logicaldrive);
		return logicaldrive;
     }
    
    public synchronized void setAssociateSingleDrive(int logicalDriveId, int writePolicy, int assignCtlr, Disk disk) throws AgentException,EIException{
		byte[] dataBlock =  new byte[20];
		byte outputData[] = new byte[12];

		Tool.setValue(dataBlock,logicalDriveId,0,4); // LDriveID

		Tool.setValue(dataBlock,0,4,1); // RaidL2
		Tool.setValue(dataBlock,0,5,1); // StripeSize		
		int flg=0;
		flg = flg | (writePolicy<<5) | (assignCtlr<<7);
		Tool.setValue(dataBlock,flg,6,2); // AccFlag						
		Tool.setValue(dataBlock,0,8,4); // LDSize
		// Operation type 1 associates the disk with an existing drive. It uses the same command as
		// drive creation, with a 20-byte block.
		dataBlock[12]=0x01; // operation type '01'
		dataBlock[13]=0x00; // usage flags
		dataBlock[14]=0x00; //  reserved
		dataBlock[15]=0x00; //  reserved
		dataBlock[16]=(byte)disk.getLogicalChannelNumber(); // channel
		dataBlock[17]=(byte)disk.getScsiID(); // tid
		dataBlock[18]=(byte)disk.getScsiLun(); // lun
		dataBlock[19]=0x00; // scsi
		
        agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock), outputData, deviceID);

		chkStatus(outputData);

    }
    public synchronized void setDisassociateSingleDrive(LogicalDrive LD) throws AgentException,EIException{
		byte[] dataBlock =  new byte[16];
		byte outputData[] = new byte[12];

		Tool.setValue(dataBlock,LD.getId(),0,4); // LDriveID

		Tool.setValue(dataBlock,0,4,1); // RaidL2
		Tool.setValue(dataBlock,0,5,1); // StripeSize		
		Tool.setValue(dataBlock,0,6,2); // AccFlag						
		Tool.setValue(dataBlock,0,8,4); // LDSize
		dataBlock[12]=0x00; // operation type '00' for unassociate
		dataBlock[13]=0x00; // usage flags
		dataBlock[14]=0x00; //  reserved
		dataBlock[15]=0x00; //  reserved
		
        agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock), outputData, deviceID);
		chkStatus(outputData);
    }
    
    public synchronized ArrayList getPartitionAllList(long logicalVolumeId) throws AgentException,EIException{
		ArrayList partitionList = new ArrayList();
		if (!supportPartitionName()) {
			PAGE00 page = (PAGE00)dataManager.getEIObject(1);
			int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
			// Reply layout is a 16-byte header, then 16 bytes per partition (two 8-byte values),
			// with the buffer sized from the page 1 maximum.
			byte outputData[] = new byte[24 + 16 * maxPartCount];
			agent.ndPassThrough(cmd.getPartitionAllData(logicalVolumeId), outputData, deviceID);
			chkStatus(outputData);
			int totalPartCount = Tool.getInt(outputData, 8, 1);
			Tool.getInt(outputData, 10, 1);
			int offset = 16;
			for (int i=0;i<totalPartCount;i++){
				Vector rowData = new Vector();
				// Shifting right by 11 undoes the 2048 scaling used on create, so 4194304 becomes
				// 2048.
				rowData.add(new Long((Tool.getLong(outputData, offset+i*16, 8)>>11)));
				rowData.add(new Long((Tool.getLong(outputData, offset+8+i*16, 8)>>11)));
				partitionList.add(rowData); 
			}
		}
		else {
			PAGE00 page = (PAGE00)dataManager.getEIObject(1);
			int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
			byte outputData[] = new byte[24 + 16 * maxPartCount];
			agent.ndPassThrough(cmd.getPartitionAllData(0x00,0x02,logicalVolumeId), outputData, deviceID);
			chkStatus(outputData);
			int totalPartCount = Tool.getInt(outputData, 8, 1);
			Tool.getInt(outputData, 10, 1);
			Tool.getInt(outputData, 16, 2);
			// In this form, partition entries start at the offset stored in bytes 18 to 19 rather
			// than at a fixed 16.
			int partDataOffset = Tool.getInt(outputData, 18, 2);
			for (int i=0;i<totalPartCount;i++){
				Vector rowData = new Vector();
				rowData.add(new Long((Tool.getLong(outputData, partDataOffset+i*16, 8)>>11)));
				rowData.add(new Long((Tool.getLong(outputData, partDataOffset+8+i*16, 8)>>11)));
				partitionList.add(rowData); 
			}
		}
		return partitionList;
	}
	
	public synchronized Vector getPartitionData(long logicalVolumeId, int partId) throws AgentException,EIException{
		PAGE00 page = (PAGE00)dataManager.getEIObject(1);
		int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
		byte outputData[] = new byte[16 + 16 * maxPartCount];
		int status = 0x0000;
		int PartCount = 1;
		// retry while the device reports status 1 (busy)
		do{
			agent.ndPassThrough(cmd.getPartitionData(0x00,0x02,logicalVolumeId, partId), outputData, deviceID);
			// A reply with zero partitions is treated like a failed status: it is printed and the
			// loop ends.
			PartCount = Tool.getInt(outputData, 8, 1);
			try {
				chkStatus(outputData);
				if (PartCount == 0)
				{
					throw new EIException(0x0041,"While getting Partition Data");
				}
			} catch (Exception e) {
				Tool.printDebugMsg("lvid=" + logicalVolumeId);
				Tool.printDebugMsg("partid=" + partId);
				e.printStackTrace();
				break;
			}
			// Bytes 4 to 5 hold the status. Only 0x0001 repeats the request, after one second. An
			// interrupted sleep still retries.
			status = Tool.getInt(outputData, 4, 2);
			if (status == 0x0001) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (status == 0x0001);
		Tool.getInt(outputData, 10, 1);
		Tool.getInt(outputData, 16, 2);
		int partDataOffset = Tool.getInt(outputData, 18, 2);
		int partNameLen = Tool.getInt(outputData, 20, 2);
		int partNameOffset = Tool.getInt(outputData, 22, 2);
		Vector rowData = new Vector();
		rowData.add(new Long((Tool.getLong(outputData, partDataOffset+0, 8)>>11)));
		rowData.add(new Long((Tool.getLong(outputData, partDataOffset+8, 8)>>11)));
		// Name bytes are decoded with the platform default charset.
		rowData.add(new String(Tool.getByte(outputData, partNameOffset, partNameLen))); 
		return rowData;
	}

    
    public synchronized void updatePartitionData(Object ldlv, long ldlvid)
        throws AgentException, EIException {

        long[][] partitionData = null;
        String[] partitionName = null;

        // An offline-initialising or shut-down drive is not queried. It gets one placeholder
        // partition at offset 0 spanning getSizeToBeSize(), with tag 0, no flags and an empty
        // name.
        if (ldlv instanceof LogicalDrive) {
            LogicalDrive ld = (LogicalDrive) ldlv;
            if (ld.isInitOffline()) {
                partitionData = new long[1] [4];
                partitionName = new String[1];
                partitionData[0] [0] = 0;
                partitionData[0] [1] = ld.getSizeToBeSize();
                partitionData[0] [2] = 0;
                partitionData[0] [3] = 0;
                partitionName[0] = "";
                ld.partitionData = partitionData;
                ld.partitionName = partitionName;
                return;
            }
        }
        if (ldlv instanceof LogicalDrive) {
            LogicalDrive ld = (LogicalDrive) ldlv;
            if (ld.isShutdown()) {
                partitionData = new long[1] [4];
                partitionName = new String[1];
                partitionData[0] [0] = 0;
                partitionData[0] [1] = ld.getSizeToBeSize();
                partitionData[0] [2] = 0;
                partitionData[0] [3] = 0;
                partitionName[0] = "";
                ld.partitionData = partitionData;
                ld.partitionName = partitionName;
                return;
            }
        }

        // A shut-down volume gets the same placeholder shape, but with a fixed size of 1000
        // instead of a size read from the object.
        if (ldlv instanceof LogicalVolume) {
            LogicalVolume lv = (LogicalVolume) ldlv;
            if (lv.isShutdown()) {
                partitionData = new long[1] [4];
                partitionName = new String[1];
                partitionData[0] [0] = 0;
                partitionData[0] [1] = 1000;
                partitionData[0] [2] = 0;
                partitionData[0] [3] = 0;
                partitionName[0] = "";
                lv.partitionData = partitionData;
                lv.partitionName = partitionName;
                return;
            }
        }

        PAGE00 page = (PAGE00) dataManager.getEIObject(0x01);
        int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");

        // The reply is a 24-byte header plus one 16-byte entry per partition, so 8 supported
        // partitions give 152 bytes. The partition count read from byte 8 must not exceed
        // maxPartCount, or the reads below run past this buffer.
        byte[] outputData = new byte[24 + 16 * maxPartCount];

        Tool.printDebugMsg("doing to update partition with LD id: " + ldlvid);

        if (supportPartitionName()) {
            agent.ndPassThrough(cmd.getPartitionAllData(0, 2, ldlvid), outputData,
                                deviceID);

        } else {
            agent.ndPassThrough(cmd.getPartitionAllData(ldlvid), outputData,
                                deviceID);
        }

        try {
            chkStatus(outputData);
        } catch (Exception e) {
            // Only a logical drive gets the single-partition placeholder on failure. For a logical
            // volume the trace is printed and parsing goes on with whatever the reply buffer
            // holds.
            if (ldlv instanceof LogicalDrive) {
                LogicalDrive ld = (LogicalDrive) ldlv;
                partitionData = new long[1] [4];
                partitionName = new String[1];
                partitionData[0] [0] = 0;
                partitionData[0] [1] = ld.getSizeToBeSize();
                partitionData[0] [2] = 0;
                partitionData[0] [3] = 0;
                partitionName[0] = "";
                ld.partitionData = partitionData;
                ld.partitionName = partitionName;
                return;
            } else {
                e.printStackTrace();
            }
        }

        int totalPartCount = Tool.getInt(outputData, 8, 1);

        int[] attrs;

        try {
            attrs = getPartitionAttributeFlags(ldlvid, totalPartCount);
        } catch (Exception e) {
            // attributes unavailable: every partition gets 0
            attrs = new int[Math.max(1, totalPartCount)];
            attrs[0] = 0;
        }

        // offsets and sizes are stored in bytes and kept here in units of 2048 bytes
        if (supportPartitionName()) {
            partitionData = new long[totalPartCount] [4];
            partitionName = new String[totalPartCount];

            int partDataOffset = Tool.getInt(outputData, 18, 2);
            if (isSupportBatchEICmd()) {
                for (int i = 0; i < totalPartCount; i++) {
                    // Shifting right by 11 divides by 2048, so a 1048576-byte offset becomes 512.
                    // Entry i sits at partDataOffset + 16*i: the offset is in its first 8 bytes
                    // and the size in its next 8.
                    partitionData[i] [0] = Tool.getLong(outputData,
                        partDataOffset +
                        i * 16, 8) >> 11;
                    partitionData[i] [1] = Tool.getLong(outputData,
                        partDataOffset + 8 +
                        i * 16, 8) >> 11;
                }
                byte[][] EICmds = new byte[totalPartCount][];
                for (int i = 0; i < EICmds.length; i++) {
                    EICmds[i] = cmd.getDataServicePartitionIdx(ldlvid, i);
                }
                // Results are matched to partitions by position, so the batch must return replies
                // in the order the commands were built. A failed reply falls back to the partition
                // index as its tag, as in the per-command path.
                byte[][] ResultEICmds = executeBatchEICmd(EICmds);
                for (int i = 0; i < ResultEICmds.length; i++) {
                    try {
                        chkStatus(ResultEICmds[i]);
                        partitionData[i] [2] = Tool.getInt(ResultEICmds[i], 14, 1);
                    } catch (EIException e) {
                        partitionData[i] [2] = i;
                    }
                    partitionData[i] [3] = attrs[i];

                    // Names are fetched only while the object is neither shut down nor fatally
                    // failed. Otherwise the entry stays null. The name is element 2 of the vector
                    // returned by getPartitionData.
                    if (ldlv instanceof LogicalDrive) {
                        LogicalDrive ld = (LogicalDrive) ldlv;
                        if (!ld.isShutdown() && !ld.isFatalFail()) {
                            partitionName[i] = (String) getPartitionData(ldlvid,
                                i).
                                get(2);
                        }
                    } else if (ldlv instanceof LogicalVolume) {
                        LogicalVolume lv = (LogicalVolume) ldlv;
                        if (!lv.isShutdown() && !lv.isFatalFail()) {
                            partitionName[i] = (String) getPartitionData(ldlvid,
                                i).
                                get(2);
                        }
                    }
                }
            } else {
                for (int i = 0; i < totalPartCount; i++) {
                    partitionData[i] [0] = Tool.getLong(outputData,
                        partDataOffset +
                        i * 16, 8) >> 11;
                    partitionData[i] [1] = Tool.getLong(outputData,
                        partDataOffset + 8 +
                        i * 16, 8) >> 11;
                    try {
                        partitionData[i] [2] = getPartitionTag(ldlvid, i);
                    } catch (EIException e) {
                        partitionData[i] [2] = i;
                    }
                    partitionData[i] [3] = attrs[i];

                    if (ldlv instanceof LogicalDrive) {
                        LogicalDrive ld = (LogicalDrive) ldlv;
                        if (!ld.isShutdown() && !ld.isFatalFail()) {
                            partitionName[i] = (String) getPartitionData(ldlvid,
                                i).
                                get(2);
                        }
                    } else if (ldlv instanceof LogicalVolume) {
                        LogicalVolume lv = (LogicalVolume) ldlv;
                        if (!lv.isShutdown() && !lv.isFatalFail()) {
                            partitionName[i] = (String) getPartitionData(ldlvid,
                                i).
                                get(2);
                        }
                    }
                }
            }
        } else {
            partitionData = new long[totalPartCount] [4];
            int offset = 0x10;
            for (int i = 0; i < totalPartCount; i++) {
                partitionData[i] [0] = Tool.getLong(outputData,
                    offset + i * 16, 8) >> 11;
                partitionData[i] [1] = Tool.getLong(outputData,
                    offset + 8 + i * 16, 8) >> 11;
                try {
                    partitionData[i] [2] = getPartitionTag(ldlvid, i);
                } catch (EIException e) {
                    partitionData[i] [2] = i;
                }
                partitionData[i] [3] = attrs[i];
            }
        }
        // The name array is replaced only when names are supported. Otherwise partitionName keeps
        // whatever it held before, while partitionData is always replaced.
        if (ldlv instanceof LogicalDrive) {
            ((LogicalDrive) ldlv).partitionData = partitionData;
            if (supportPartitionName()) {
                ((LogicalDrive) ldlv).partitionName = partitionName;
            }
        } else if (ldlv instanceof LogicalVolume) {
            ((LogicalVolume) ldlv).partitionData = partitionData;
            if (supportPartitionName()) {
                ((LogicalVolume) ldlv).partitionName = partitionName;
            }
        }
    }

    
    public synchronized int getPartitionAttributeFlags(long
        logicalVolumeId) throws
        AgentException, EIException {
        byte[] outputData = new byte[16];

        agent.ndPassThrough(cmd.getPartitionAllData(logicalVolumeId),
                            outputData, deviceID);
        chkStatus(outputData);

        // This reads byte 12 of the all-partition reply, unlike the per-index overload below,
        // which reads it from each partition's own reply.
        int modeFlag = Tool.getInt(outputData, 12, 1);
        return modeFlag;
    }

    
    public synchronized int[] getPartitionAttributeIdx(long logicalVolumeId,
        int partCount) throws
        AgentException, EIException {
        byte[] outputData = new byte[16];
        int[] ret = new int[partCount];

        for (int i = 0; i < partCount; i++) {
            agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId, i), outputData,
                                deviceID);
            chkStatus(outputData);
            // Reduces byte 12 to 1 when bit 0x20 is set and 0 otherwise. One command is sent per
            // partition, with the reply buffer reused, and a failure on any partition throws and
            // discards the earlier results.
            ret[i] = (Tool.getInt(outputData, 12, 1) & 0x20) == 0x20 ?
                1 : 0;
        }
        return ret;
    }

    
    public synchronized int[] getPartitionAttributeFlags(long logicalVolumeId,
        int partCount) throws
        AgentException, EIException {

        byte[] outputData = new byte[16];
        int[] ret = new int[partCount];

        // One command per partition returns the raw flag byte 12 for each. A single failed reply
        // throws for the whole call.
        for (int i = 0; i < partCount; i++) {
            agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId, i), outputData,
                                deviceID);
            chkStatus(outputData);
            ret[i] = Tool.getInt(outputData, 12, 1);
        }
        return ret;
    }

    
    public synchronized int getPartitionTag(long logicalVolumeId,
                                            int partIndex) throws
        AgentException, EIException {
        byte[] outputData = new byte[16];

        agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId,
            partIndex), outputData, deviceID);
        chkStatus(outputData);
        // The tag is byte 14 of the per-partition reply.
        return Tool.getInt(outputData, 14, 1);
    }

    
    public synchronized int[] getPartitionTags(long logicalVolumeId, int partCount) throws
        AgentException, EIException {
        byte[] outputData = new byte[16];
        int[] ret = new int[partCount];

        for (int i = 0; i < partCount; i++) {
            agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId, i), outputData,
                                deviceID);
            chkStatus(outputData);
            ret[i] = Tool.getInt(outputData, 14, 1);
        }

        return ret;
    }

    
    public synchronized void setPartition(long logicalVolumeId,
                                          ArrayList partList) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        // An empty list sends an empty data block.
        byte[] dataBlock = new byte[16 * partList.size()];
        int offset = 0;
        int k = 0;

        for (Iterator i = partList.iterator(); i.hasNext(); ) {
            Vector v = (Vector) i.next();
            Long[] part = new Long[v.size()];
            v.toArray(part);
            // Sizes arrive in 2048-byte units and are shifted back to bytes, so 512 becomes
            // 1048576. Values of 2^52 or more lose their high bits in the shift. Each list element
            // must be a Vector whose first two items are Long offset and size.
            Tool.setValue(dataBlock,
                          part[0].longValue() << 11,
                          offset + 16 * k++, 8);
            // k was already incremented by the previous write, so k - 1 addresses the same 16-byte
            // entry, and the size lands 8 bytes after its offset.
            Tool.setValue(dataBlock, part[1].longValue() << 11, offset +
                          8 + 16 * (k - 1), 8);
        }

        agent.ndPassThrough(cmd.setPartitionData(logicalVolumeId, dataBlock),
                            outputData, deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void setPartition(long logicalVolumeId, int partId,
                                          String name) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];

        agent.ndPassThrough(cmd.
                            setPartitionData(logicalVolumeId, partId, name),
                            outputData, deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void setDiskReserveSpace(int logicalChannelNumber,
        int scsiId, int scsiLun,
        int reserveSpace) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        byte[] dataBlock = new byte[12];
        // The block is three 4-byte fields: a fixed 18, a zero, then the reserve space.
        Tool.setValue(dataBlock, 18, 0, 4);
        Tool.setValue(dataBlock, 0x00, 4, 4);
        Tool.setValue(dataBlock, reserveSpace, 8, 4);
        agent.ndPassThrough(cmd.setDisk(logicalChannelNumber, scsiId, scsiLun,
                                        dataBlock), outputData, deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void setDiskCopyAndReplace(int
        beCopiedLogicalChannelNumber,
        int beCopiedScsiId,
        int beCopiedScsiLun,
        int freeDiskLogicalChannelNumber,
        int freeDiskScsiId,
        int freeDiskScsiLun) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        byte[] dataBlock = new byte[12];
        // Copy-and-replace, its abort, replace-clone and clone all use this layout and differ in
        // byte 0. Bytes 4-6 name the source disk, bytes 8-10 the free disk, and bytes 1-3, 7 and
        // 11 stay zero.
        Tool.setValue(dataBlock, 0x03, 0, 1);
        Tool.setValue(dataBlock, 0x00, 1, 3);
        Tool.setValue(dataBlock, beCopiedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beCopiedScsiId, 5, 1);
        Tool.setValue(dataBlock, beCopiedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0x00, 7, 1);
        Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
        Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
        Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);
        Tool.setValue(dataBlock, 0x00, 11, 1);

        agent.
            ndPassThrough(cmd.setLogicalDiskRebuild(
                0, dataBlock), outputData,
                          deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void setDiskCopyAndReplaceAbort(int
        beCopiedLogicalChannelNumber,
        int beCopiedScsiId,
        int beCopiedScsiLun,
        int freeDiskLogicalChannelNumber,
        int freeDiskScsiId,
        int freeDiskScsiLun) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        byte[] dataBlock = new byte[12];
        Tool.setValue(dataBlock, 0x81, 0, 1);
        Tool.setValue(dataBlock, 0x00, 1, 3);
        Tool.setValue(dataBlock, beCopiedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beCopiedScsiId, 5, 1);
        Tool.setValue(dataBlock, beCopiedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0x00, 7, 1);
        Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
        Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
        Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);
        Tool.setValue(dataBlock, 0x00, 11, 1);

        agent.
            ndPassThrough(cmd.setLogicalDiskRebuild(
                0, dataBlock), outputData,
                          deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void setDiskClone(boolean replace,
                                          int
                                          beClonedLogicalChannelNumber,
                                          int beClonedScsiId,
                                          int beClonedScsiLun,
                                          int freeDiskLogicalChannelNumber,
                                          int freeDiskScsiId,
                                          int freeDiskScsiLun) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        byte[] dataBlock = new byte[6 + 9];
        if (replace) {
            Tool.setValue(dataBlock, 0x01, 0, 1);
        } else {
            Tool.setValue(dataBlock, 0x00, 0, 1);
        }
        Tool.setValue(dataBlock, 0x00, 1, 3);

        Tool.setValue(dataBlock, beClonedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beClonedScsiId, 5, 1);
        Tool.setValue(dataBlock, beClonedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0x00, 7, 1);

        // A one-byte write of -1 stores 0xFF. The block is 15 bytes, and bytes 9 to 14 stay zero.
        Tool.setValue(dataBlock, -1, 8, 1);
        Tool.setValue(dataBlock, 0x00, 9, 3);

        agent.
            ndPassThrough(cmd.setLogicalDiskRebuild(
                0, dataBlock), outputData,
                          deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void setReplaceClone(int beClonedLogicalChannelNumber,
        int beClonedScsiId,
        int beClonedScsiLun,
        int freeDiskLogicalChannelNumber,
        int freeDiskScsiId,
        int freeDiskScsiLun) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        byte[] dataBlock = new byte[12];

        Tool.setValue(dataBlock, 0x80, 0, 1);
        Tool.setValue(dataBlock, 0x00, 1, 3);

        Tool.setValue(dataBlock, beClonedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beClonedScsiId, 5, 1);
        Tool.setValue(dataBlock, beClonedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0x00, 7, 1);
        Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
        Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
        Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);
        Tool.setValue(dataBlock, 0x00, 11, 1);

        agent.
            ndPassThrough(cmd.setLogicalDiskRebuild(
                0, dataBlock), outputData,
                          deviceID);
        chkStatus(outputData);
    }

    
    public Vector getTime() throws AgentException, EIException {
        Vector rc = new Vector();
        byte[] outputData = new byte[28];

        agent.ndPassThrough(cmd.getDateTime(), outputData, deviceID);
        chkStatus(outputData);

        // The vector order is time, zone, boot, not the order the fields sit in the reply (boot at
        // 8-11, time at 16-19). The zone is a signed byte, so it ranges from -128 to 127.
        Long time = new Long(Tool.getLong(outputData, 16, 4));
        Long boot = new Long(Tool.getLong(outputData, 8, 4));
        Integer zone = new Integer(outputData[20]);
        rc.add(time);
        rc.add(zone);
        rc.add(boot);

        // Set only after a successful status check, and no method here clears it again.
        supportDateTime = true;
        return rc;
    }

    
    public boolean isSupportDateTime() {
        return supportDateTime;
    }

    
    public void checkSupportBatchEICmd() {
        bSupportBatchEICmd = false;
    }

    boolean bSupportBatchEICmd = false;

    
    public boolean isSupportBatchEICmd() {
        if (bSupportBatchEICmd) {
        } else {
            return false;
        }
        return false;
    }

    
    public synchronized void setDateTime(byte[] dataBlock) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];

        agent.ndPassThrough(cmd.setDateTime(dataBlock), outputData, deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void miscMuteBeeper() throws AgentException,
        EIException {
        byte[] outputData = new byte[8];

        agent.ndPassThrough(cmd.miscMuteBeeper(), outputData, deviceID);
        chkStatus(outputData);
    }

    
    public synchronized void miscFlushCache(int op) throws AgentException,
        EIException {
        byte[] outputData = new byte[8];

        agent.ndPassThrough(cmd.miscFlushCache(op), outputData, deviceID);
        chkStatus(outputData);
    }

    
    public synchronized int miscResetShutdownController(int operation) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        int status;
        // operation 4 queries the controller state; statuses 1 and 2 are polled until they change
        if (operation == 3) {
            agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),
                                outputData, deviceID);
            int opCode = Tool.getInt(outputData, 2, 2);
            status = Tool.getInt(outputData, 4, 2);
            int adStatus = Tool.getInt(outputData, 6, 2);
            if (status == 1 ||
                status == 2) {
                throw new EIException(status, adStatus, opCode);
            }
            if (status == 3) {
                return status;
            }
            agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),
                                outputData, deviceID);
            opCode = Tool.getInt(outputData, 2, 2);
            status = Tool.getInt(outputData, 4, 2);
            adStatus = Tool.getInt(outputData, 6, 2);
            if (status != 0) {
                throw new EIException(status, adStatus, opCode);
            }
            // After the operation is accepted, the state is polled with no delay or retry limit
            // while this object's lock is held. Any final status other than 3 is thrown.
            do {
                agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),
                                    outputData, deviceID);
                opCode = Tool.getInt(outputData, 2, 2);
                status = Tool.getInt(outputData, 4, 2);
                adStatus = Tool.getInt(outputData, 6, 2);
            } while (status == 1 ||
                     status == 2);

            if (status != 3) {
                throw new EIException(status, adStatus, opCode);
            }
        } else if (operation == 2) {
            agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),
                                outputData, deviceID);
            int opCode = Tool.getInt(outputData, 2, 2);
            status = Tool.getInt(outputData, 4, 2);
            int adStatus = Tool.getInt(outputData, 6, 2);
            if (status == 1 ||
                status == 2) {
                throw new EIException(status, adStatus, opCode);
            }
            // Operation 2 is issued only from status 0. Any other non-busy status is returned to
            // the caller unchanged.
            if (status != 0) {
                return status;
            }
            agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),
                                outputData, deviceID);
            opCode = Tool.getInt(outputData, 2, 2);
            status = Tool.getInt(outputData, 4, 2);
            adStatus = Tool.getInt(outputData, 6, 2);
            if (status != 0) {
                throw new EIException(status, adStatus, opCode);
            }

            do {
                agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),
                                    outputData, deviceID);
                opCode = Tool.getInt(outputData, 2, 2);
                status = Tool.getInt(outputData, 4, 2);
                adStatus = Tool.getInt(outputData, 6, 2);
            } while (status == 1 ||
                     status == 2);

            if (status != 3) {
                throw new EIException(status, adStatus, opCode);
            }
        } else {
            // Every other operation is sent once, and its status word is returned instead of going
            // through chkStatus, so a failure shows up as a non-zero return, not an exception.
            agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),
                                outputData, deviceID);
            status = Tool.getInt(outputData, 4, 2);
            return status;
        }
        return status;
    }

    
    public synchronized void miscRestoreFactoryDefault(int mode) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];

        agent.ndPassThrough(cmd.miscRestoreFactoryDefault(mode), outputData,
                            deviceID);
        chkStatus(outputData);
    }

    
    public synchronized int miscGetControllerRawDataLength(int len) throws
        AgentException, EIException {
        byte[] outputData = new byte[20 + len];
        int totalLen = 0;

        agent.ndPassThrough(cmd.miscGetControllerRawData(len), outputData, deviceID);
        chkStatus(outputData);
        // Returns the total length the controller reports in bytes 16-19, not the len requested.
        totalLen = Tool.getInt(outputData, 16, 4);
        return totalLen;
    }

    
    public synchronized byte[] miscGetControllerRawData(int dataLength) throws
        AgentException, EIException {
        byte[] outputData = new byte[20 + dataLength];

        agent.ndPassThrough(cmd.miscGetControllerRawData(dataLength),
                            outputData, deviceID);
        chkStatus(outputData);
        // The payload starts after the 20-byte header, and its length is taken from the reply, not
        // from dataLength.
        int len = Tool.getInt(outputData, 16, 4);
        byte[] rc = new byte[len];
        rc = Tool.getByte(outputData, 20, len);
        return rc;
    }

    
    public synchronized int[] miscGetDataServiceLicenseRemainingDays() throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        int[] status = new int[2];

        agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(17), outputData, deviceID);
        // No status check is made: the status word (bytes 4-5) and additional status (bytes 6-7)
        // are handed back raw. These are the same two fields EIException is built from elsewhere.
        status[0] = Tool.getInt(outputData, 4, 2);
        status[1] = Tool.getInt(outputData, 6, 2);
        return status;
    }

    
    public synchronized int[] miscGetMPIOLicenseRemainingDays() throws
        AgentException, EIException {
        byte[] outputData = new byte[8];
        int[] status = new int[2];

        agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(18), outputData, deviceID);
        status[0] = Tool.getInt(outputData, 4, 2);
        status[1] = Tool.getInt(outputData, 6, 2);
        return status;
    }
    
    
  public synchronized int[] miscGetVolCopyLicenseRemainingDays ()  throws AgentException,EIException{
	      int[]rc = new int[2];
          byte [] outputData = new  byte[8];
          agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(0x13),outputData,deviceID);
          // Bytes 4 to 5 and 6 to 7 of the reply are the status and additional status. No
          // chkStatus is done, so the caller must check rc itself.
          rc[0]= Tool.getInt(outputData,4,2);
          rc[1]= Tool.getInt(outputData,6,2);
          return rc;
  }
  
  
   public synchronized int[] miscGetMPIOLicenseInfo_1 ()  throws AgentException,EIException{
          int[] rc = new int[3];
          byte [] oData  = new  byte [20];
          agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(0x12),oData, deviceID);
          chkStatus(oData);
          rc[0]  = Tool.getInt(oData,4,2);
          rc[1]  = Tool.getInt(oData,6,2);
          // A single byte at offset 16, unlike miscGetMPIOLicenseInfo, which reads the same key
          // info as two 4-byte fields from a 32-byte reply.
          rc[2]  = Tool.getInt(oData,16,1);
          return rc;
  }
  
    
  public synchronized int[] miscGetMPIOLicenseInfo ()  throws AgentException,EIException{
	  	  int[] rc = new int[2];
          byte [] oData  = new  byte [32];
          agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(0x12),oData, deviceID);
          chkStatus(oData);
          rc[0]  = Tool.getInt( oData,12,4);
          // Only bit 0 of the 4-byte word at offset 16 is kept, giving 0 or 1.
          rc[1]  = Tool.getInt(oData,16,4) & 0x00000001;
          return rc;
  }
  
  
  public synchronized int[] miscGetOfficialLicenseInfo ()  throws AgentException,EIException{
	      int[] rc = new int[5];
          byte [] oData  = new  byte [32];
          agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(0),oData, deviceID);
          chkStatus(oData);
          rc[0]  = Tool.getInt(oData,16,2);
          // Bits 0 and 1 of the 2-byte word at offset 20 are returned as separate 0/1 flags.
          rc[1]  = (Tool.getInt(oData,20,2) & 1 );
          rc[2]  = (Tool.getInt(oData,20,2) & 2)>>1;
          rc[3]  = Tool.getInt(oData,22,2);
          rc[4]  = Tool.getInt(oData,24,2);
          return rc;
  }
  
  
  public synchronized int[] miscGetTrialLicenseInfo ()  throws AgentException,EIException{
	      int[] rc = new int[4];
          byte [] oData  = new  byte [32];
          agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(1),oData, deviceID);
          chkStatus(oData);
          rc[0]  = Tool.getInt(oData,16,2);
          rc[1]  = (Tool.getInt(oData,20,2) &1 );
          rc[2]  = (Tool.getInt(oData,20,2) &2)>>1;
          rc[3]  = Tool.getInt(oData,22,2);
          return rc;
  }
  
  
  public synchronized int[] miscDownloadLicense (int totalLength)  throws AgentException,EIException{
	      int[]rc = new int[2];
          byte [] outputData = new  byte[8];
          agent.ndPassThrough(cmd.miscDownloadLicenseKey (totalLength),outputData,deviceID);
          rc[0]= Tool.getInt(outputData,4,2);
          rc[1]= Tool.getInt(outputData,6,2);
          return rc;
  }
  
  public synchronized int[] miscDownloadLicense (byte [] dataBlock,int length)  throws AgentException,EIException{
	      int[]rc = new int[2];
          byte [] outputData = new  byte[8];
          agent.ndPassThrough(cmd.miscDownloadLicenseKeyRecord (dataBlock,length),outputData,deviceID);
          rc[0]= Tool.getInt(outputData,4,2);
          rc[1]= Tool.getInt(outputData,6,2);
          return rc;
  }
  
  
  public synchronized int[] miscActivateLicense () throws AgentException,EIException{
	      
	      int[]rc = new int[2];
          byte [] outputData = new  byte[8];
          agent.ndPassThrough(cmd.miscActivateLicenseKey(),outputData,deviceID);
          rc[0]= Tool.getInt(outputData,4,2);
          rc[1]= Tool.getInt(outputData,6,2);
          return rc;
  }
  
  
  public synchronized int[] miscActivateLTrail ()  throws AgentException,EIException{
	      
	      int[]rc = new int[2];
          byte [] outputData = new  byte[8];
          agent.ndPassThrough(cmd.miscActivateTrialKey(),outputData,deviceID);
          rc[0]= Tool.getInt(outputData,4,2);
          rc[1]= Tool.getInt(outputData,6,2);
          return rc;
  }
  

   public synchronized int[] miscDownloadFirmwareFirstRecord (int ProgramBinRecordTotalLength, int FirmwareRecordTotalLength, int BiosRecordTotalLength) throws AgentException,EIException{
       	  
	      int[]rc = new int[2];
          byte [] outputData = new  byte[8];
          agent.ndPassThrough(cmd.miscDownloadFirmwareFirstRecord (ProgramBinRecordTotalLength,FirmwareRecordTotalLength, BiosRecordTotalLength),outputData,deviceID);
          rc[0]= Tool.getInt(outputData,4,2);
          rc[1]= Tool.getInt(outputData,6,2);
          return rc;
  }

   public synchronized int[] miscDownloadFirmwareSubsequentRecord (byte [] recordData, int objType, int options) throws AgentException,EIException{ 

	   int[]rc = new int[2];
       byte [] outputData = new  byte[8];
       agent.ndPassThrough(cmd.miscDownloadFirmwareSubsequentRecord(recordData,objType,options),outputData,deviceID);
       rc[0]= Tool.getInt(outputData,4,2);
       rc[1]= Tool.getInt(outputData,6,2);
      return rc;
  }
  

  public  synchronized  void  miscInitDownloadCfgData (int length) throws AgentException,EIException{
	  byte [] oData = new byte[8];
	  agent.ndPassThrough(cmd.miscInitDownloadCfgData(length),oData,deviceID);
	   chkStatus(oData);
     }
  
 public synchronized int[]  miscDownloadCfgDataRecord (byte [] data, int offset, int length ) throws AgentException,EIException{
        	  byte [] oData = new byte[8];
        	  agent.ndPassThrough(cmd.miscDownloadCfgDataRecord(data,offset,length),oData,deviceID);
        	  int []rc = new int[2];
        	  rc[0] = Tool.getInt(oData,4,2);
        	  rc[1] = Tool.getInt(oData,6,2);
        	
        	  // An adStatus of 1 resets the controller through miscResetShutdownController(1) and
        	  // skips chkStatus. Any other value goes through chkStatus, which may throw.
        	  if (rc[1]  == 1){
        		 miscResetShutdownController(1);
        	  }else if (rc[1] !=1){
        		  chkStatus(oData);
        	  }
        	  return rc;
       }
      
 
 public synchronized  int  miscInitUploadCfgData () throws AgentException,EIException{
	        byte [] oData = new byte[16];
			agent.ndPassThrough(cmd.miscInitUploadCfgData(),oData,deviceID);
	        chkStatus(oData);
	        // The total length the upload will deliver is in bytes 12 to 15. Callers size and loop
	        // miscGetUploadCfgDataRecord from it.
	        return Tool.getInt(oData,12,4);
	        
   }
  
  public synchronized byte [] miscGetUploadCfgDataRecord (int maxRecordLength,int offset ) throws AgentException,EIException{
	      // The 16-byte header precedes the record, so a maxRecordLength of 512 needs a 528-byte
	      // buffer.
	      byte [] oData = new byte[maxRecordLength+16];
		  agent.ndPassThrough(cmd.miscGetUploadCfgDataRecord(maxRecordLength,offset),oData,deviceID);
          chkStatus(oData);            
          // The actual record length is the 2-byte field at offset 10. Only that many bytes are
          // copied, starting at offset 16.
          int len = Tool.getInt(oData,10,2);
          byte []rc = new byte[len];
          rc  = Tool.getByte(oData,16,len); 
          return  rc;
          
   } 
  
  public synchronized int [] miscSaveRestoreCfgData(int operation,boolean supportRestorePSWD,int opModifier)throws AgentException,EIException{
		   byte [] oData = new byte[16];
		   int []rc = new int[2];
		   agent.ndPassThrough(cmd.miscSaveRestoreCfgData(operation,supportRestorePSWD,opModifier),oData,deviceID);
		   int status = Tool.getInt(oData,4,2);
		   int adStatus = Tool.getInt(oData,6,2);
		   rc[0] = status;
		   rc[1] = adStatus;
		   // Polling starts only when the first reply has status 0 and adStatus other than 1. It
		   // repeats while status stays 0 and adStatus is 1, and then returns the last pair.
		   // chkStatus is never called here, so the caller must judge rc.
		   if(status == 0 && adStatus != 1){
		
		     	do{
			      	agent.ndPassThrough(cmd.miscSaveRestoreCfgDataPollStatus(),oData,deviceID);
			      	 status = Tool.getInt(oData,4,2);
					   adStatus = Tool.getInt(oData,6,2);
			   }while(status == 0 && adStatus ==1);
			   
			   rc[0] = status;
			   rc[1] = adStatus;
			   
			   return rc;
		      	
		      }        
		   
	   return rc;
    }
  
  
    
  public synchronized  int miscGetSnOrMcOrFruId(int recordType,int operation) throws AgentException,EIException{
	      
	      byte [] oData = new byte[16];
	      int totalLength = 0;
		  agent.ndPassThrough(cmd.miscGetSnOrMcOrFruId(recordType,operation),oData,deviceID);
          chkStatus(oData);            
           // Bytes 12 to 15 give the total record length, which miscUploadSnOrMcOrFruId needs for
           // its buffer.
           totalLength =  Tool.getInt(oData,12,4);
           return totalLength; 
     
   }   
  
 
  public synchronized HashMap miscUploadSnOrMcOrFruId(int recordType, int operation,int maxRecordLength,int offset, int totalLength) throws AgentException,EIException{
       // The reply is 16 header bytes followed by the record, sized from totalLength. That value
       // is normally the one returned by miscGetSnOrMcOrFruId.
       byte [] oData = new byte [16+totalLength];
       agent.ndPassThrough(cmd.miscUploadSnOrMcOrFruId(recordType,operation,maxRecordLength,offset),oData,deviceID);
       chkStatus(oData);
       int Sn = 0 ;
       byte [] Mc = null;
       byte [] FruId = null;
       switch(recordType){
	      case 1:
	      Sn =    Tool.getInt(oData,16,4);
	      break;
	      case 2:
	      Mc = new byte[Tool.getInt(oData,16,1)];
	      Mc  = Tool.getByte(oData,17,Tool.getInt(oData,16,1));
	      break;
	      case 3:
	      Sn = Tool.getInt(oData,16,4);
	      Mc= new byte[Tool.getInt(oData,20,1)];
	      Mc = Tool.getByte(oData,21,Tool.getInt(oData,20,1));
	      break;
	      case 4:
	       FruId = new byte[Tool.getInt(oData,16,4)];
	       FruId  = Tool.getByte(oData,20,Tool.getInt(oData,16,4));
	       break;
	      case 5:
	       Sn   = Tool.getInt(oData,16,4);
	       FruId = new byte[Tool.getInt(oData,20,4)];
	       FruId  = Tool.getByte(oData,24,Tool.getInt(oData,20,4));
	      break;
	      case 6:
	       Mc= new byte[Tool.getInt(oData,16,1)];
	       Mc  = Tool.getByte(oData,17,Tool.getInt(oData,16,1)); 
	       // For record type 6 the 4-byte FruId length follows the Mc bytes. With an Mc length of
	       // 10, the FruId length sits at bytes 27 to 30 and the FruId data starts at 31.
	       FruId = new byte[Tool.getInt(oData,17+Tool.getInt(oData,16,1),4)];
	       FruId  = Tool.getByte(oData,17+Tool.getInt(oData,16,1)+4,Tool.getInt(oData,17+Tool.getInt(oData,16,1),4));
	      
	      break;
	      case 7:
		   Sn = Tool.getInt(oData,16,4);
		   Mc= new byte[Tool.getInt(oData,20,1)];
		   Mc  = Tool.getByte(oData,21,Tool.getInt(oData,20,1));
		   // For record type 7 the Mc length byte is at 20, so the FruId length sits at 21 plus
		   // the Mc length. An Mc length of 8 puts it at 29 and the data at 33.
		   FruId = new byte[Tool.getInt(oData,21+Tool.getInt(oData,20,1),4)];
		   FruId  = Tool.getByte(oData,21+Tool.getInt(oData,20,1)+4,Tool.getInt(oData,21+Tool.getInt(oData,20,1),4));    
	      break;
       }
       // Key 0 holds Sn, which is 0 when the record type carries none. Keys 1 and 2 hold Mc and
       // FruId, which stay null when absent or when recordType is outside 1 to 7.
       HashMap dataList = new HashMap();
       dataList.put(new Integer(0),new Integer(Sn));
       dataList.put(new Integer(1),Mc);
       dataList.put(new Integer(2),FruId);
 return  dataList; 
  }
  
  public synchronized byte [] miscUploadSimpleCoreDumpData (int objTypeCode, int maxRecordLength, int offset) throws AgentException,EIException{
	      byte [] oData = new byte[20+maxRecordLength];
	      agent.ndPassThrough(cmd.miscUploadSimpleCoreDumpData(objTypeCode,maxRecordLength,offset),oData,deviceID);
	      chkStatus(oData);
	      // Exactly maxRecordLength bytes from offset 20 are returned, whatever the controller
	      // actually filled.
	      return Tool.getByte(oData,20,maxRecordLength);	              
  }
  
  public synchronized void miscDownloadSnOrMcOrFruId(int totalDataLength,int recordType) throws AgentException,EIException{
	      byte [] oData = new byte[8];
	      agent.ndPassThrough(cmd.miscDownloadSnOrMcOrFruId(totalDataLength,recordType),oData,deviceID);
          chkStatus(oData);                        
  }
  
  
  public synchronized void miscDownloadSnOrMcOrFruId(int recordType,int recordOffset,int recordLength,int controllerSn,byte [] ManufacturingCode,byte [] FruId) throws AgentException,EIException{
	    byte [] oData = new byte[8];
	    agent.ndPassThrough(cmd.miscDownloadSnOrMcOrFruId(recordType,recordOffset,recordLength,controllerSn,ManufacturingCode,FruId),oData,deviceID);
        chkStatus(oData); 
  
  }
  
      
  /**get some important device information**/
  public String getModelName(){
	    PAGE18 p18 = (PAGE18)dataManager.getEIObject(2);
	    if(p18 != null){
	    	return p18.getModelName();
	    }
	    else return "";
  }
  
  public String getBoardID(){
	  PAGE00 p00 = (PAGE00)dataManager.getEIObject(1);
	  if(p00 != null){
		  return p00.getBoardID();
	  }
	  else return "-1";
	  
  }
  
  public String getControllerName(){
	    PAGE18 p18 = (PAGE18)dataManager.getEIObject(2);
	    if(p18 != null){
	    	return p18.getControllerName();
	    }
	    else return "";
  }
  
  public String getLogoName(){
	  PAGE18 p18 = (PAGE18)dataManager.getEIObject(2);
	    // No null check here: page 18 must already be loaded, or this throws NullPointerException.
	    return p18.getLogoName();
  }
  
  public String getUIDName(){
	  PAGE18 p18 = (PAGE18)dataManager.getEIObject(2);
	    return p18.getUIDName();	    
}
  public long getUID(){
	  PAGE18 p18 = (PAGE18)dataManager.getEIObject(2);
	    return p18.getUID();	    
}
  
  public String getVendorName(){
	  PAGE18 p18 = (PAGE18)dataManager.getEIObject(2);
	    return p18.getVendorName();
  }
  
  public String getFWVersion(){
	  PAGE19 p19 = (PAGE19)dataManager.getEIObject(18);
	  // Page 19 must already be loaded; there is no fallback.
	  return p19.getExFwVersion();
  }
  
  public String getEISpecVersion(){
	  String rc = null;
	 PAGE00 p00 = (PAGE00)dataManager.getEIObject(1);
	 if(p00==null){
	      // page 0 not loaded yet: read it from the controller first
	      int [][] cfgPages = {{0,0,96}};
	      try{
	      initControllerPagesData(cfgPages);
	      p00 = (PAGE00)dataManager.getEIObject(1);
	      rc = p00.getEISpecVersion();
	      }catch(Exception e){
	    	  return null;
	      }
		}else
		  rc = p00.getEISpecVersion();
	  	return rc;	  
  }
  
  public String getBRVersion(){
	  	 PAGE00 p00 = (PAGE00)dataManager.getEIObject(1);
		 // Page 0 must already be loaded; only getEISpecVersion fetches it on demand.
		 return p00.getBRVersion();
  }
  
  
  public int getCachesize(){
	  PAGE00 p00 = (PAGE00)dataManager.getEIObject(1);
	  return p00.getCacheSize();	 
  }
  
  public int getSerialNum(){
	  PAGE00 p00 = (PAGE00)dataManager.getEIObject(1);
	  return p00.getSerialNum();	 
  }
  
  public String getCPUType(){
	  PAGE00 p00 = (PAGE00)dataManager.getEIObject(1);
	  return p00.getCPUType();
  }
  
  public int getMemoryType(){
	  PAGE00 p00 = (PAGE00)dataManager.getEIObject(1);
	  return p00.getMemoryType();
  }
  
  public PAGE00 getPage00(){
	  return (PAGE00) dataManager.getEIObject(1);
  }
  
  public PAGE18 getPage18(){
	  return (PAGE18)dataManager.getEIObject(2);
  }
  
  public PAGE19 getPage19(){
	  return (PAGE19)dataManager.getEIObject(18);
  }
  
  public PAGE110 getPage110(){
	  return (PAGE110)dataManager.getEIObject(220);
  }
  public PAGE21 getPage21(){
	  return (PAGE21)dataManager.getEIObject(3);
  }  
  public PAGE24 getPage24(){
	  return (PAGE24)dataManager.getEIObject(17);
  }
  
  public PAGE31 getPage31(){
	  return (PAGE31)dataManager.getEIObject(4);
  }
  
  public PAGE41 getPage41(){
	  return (PAGE41)dataManager.getEIObject(5);
  }
  
  public PAGE51 getPage51(){
	  return (PAGE51)dataManager.getEIObject(6);
  }
  
  public PAGE52 getPage52(){
	  return (PAGE52)dataManager.getEIObject(7);
  }
  
  public PAGE61 getPage61(){
	  return (PAGE61)dataManager.getEIObject(8);
  }
  
  public PAGE62 getPage62(){
	  return (PAGE62)dataManager.getEIObject(9);
  }
  
  public PAGE69 getPage69(){
	  return (PAGE69)dataManager.getEIObject(19);
  }
  
  
  /**get all network channel**/
  public Channel[] getNetworkChannel(){
	  Vector chs = new Vector();
	  Channel ch[] = null;
	  // Object type 10 holds every channel. The three channel getters filter this same list
	  // differently, so a channel can appear in more than one result.
	  ArrayList chls= dataManager.getEIObjects(10);
	  Iterator i = chls.iterator();
	  while(i.hasNext()){
		 Channel tt = (Channel)i.next();
		 // Bits 0 and 9 of the mode are masked together. Only the value exactly 1 (bit 0 set, bit
		 // 9 clear) excludes a network channel, so mode 0x001 is dropped while 0x000 and 0x201 are
		 // kept.
		 if(tt.getChannelType() == Channel.Network && (tt.getChannelMode() & 0x201) != 1){
			 chs.addElement(tt);
		 }
	  }
	  ch = new Channel[chs.size()];
	  chs.toArray(ch);
	  return ch;
  }
  
  
  /**get all drive channels**/
   public Channel[] getDriveChannel(){
	  Vector chs = new Vector();
	  Channel ch[] = null;
	  ArrayList chls= dataManager.getEIObjects(10);
	  Iterator i = chls.iterator();
	  while(i.hasNext()){
		  Channel tt = (Channel)i.next();
		 // Only bit 0 of the channel mode decides drive membership. Channel type is not checked
		 // here, unlike in getNetworkChannel.
		 if((tt.getChannelMode()&1) == Channel.DRIVE){
			 chs.addElement(tt);
		 }
	  }
	  ch = new Channel[chs.size()];
	  chs.toArray(ch);
	  return ch;
  }
   
   
   /**get all host channels**/
   public Channel[] getHostChannel(){
	  Vector chs = new Vector();
	  Channel ch[] = null;
	  ArrayList chls= dataManager.getEIObjects(10);
	  Iterator i = chls.iterator();
	  while(i.hasNext()){
		  Channel tt = (Channel)i.next();
		 // Host channels are picked by getDriveHostMode, not by the mode bit that getDriveChannel
		 // uses.
		 if(tt.getDriveHostMode() == Channel.HOST){
			 chs.addElement(tt);
		 }
	  }
	  ch = new Channel[chs.size()];
	  chs.toArray(ch);
	  return ch;
  }
   
  public SAFTEDevice getSAFTEDevice(int unitType,int type,int index){
	    return getSAFTEDevice( unitType,type,index,true);
  }
  
  public SAFTEDevice getSAFTEDevice(int unitType,int type,int index,boolean pri){
	  SAFTEDevice dev = null;
	  Iterator units = SAFTEDevices.keySet().iterator();
	  while(units.hasNext()){
		  SAFTEUnit unit = (SAFTEUnit)units.next();
		  if(unit.typeCode==unitType){
			 Iterator devs = ((CopyOnWriteArrayList)SAFTEDevices.get(unit)).iterator();
			 while(devs.hasNext()){
				 SAFTEDevice temp = (SAFTEDevice)devs.next();
				 if (index==-1){
					 // The unit's controllerState bit 1 must differ from pri. pri true matches
					 // only devices whose unit has bit 1 clear, pri false only those with bit 1
					 // set. An index of -1 accepts any index. The first match in map iteration
					 // order is returned, and null when nothing matches.
					 if(temp.typeCode==type && (((temp.safteUnit.controllerState>>1)&1)==1)==(!pri)){
						 dev = temp;
						return dev;
					 }
				 }else{
					 if(temp.typeCode==type && temp.index==index && (((temp.safteUnit.controllerState>>1)&1)==1)==(!pri)){
						 dev = temp;
						 return dev;
					 }
				 }
			 }
		  }
	  }
	  return dev;
  }

    /**
     * get the redundant status string
     * @return redundant status
     */
    public String getRedundantStatusString() {
        return ((PeripheralDevice)dataManager.getEIObject(14)).getRedundantStatusString();
    }

    /**
     * get the redundant status
     * @return redundant status
     */
    public int getRedundantStatus() {
        return ((PeripheralDevice)dataManager.getEIObject(14)).getRedundantStatus();
    }

    /**
     * @return peripheral device status object
     */
    public PeripheralDevice getPeripheralDeviceStatus() {
        return (PeripheralDevice)dataManager.getEIObject(14);
    }

    public int getControllerSlot() {
        return ((PeripheralDevice)dataManager.getEIObject(14)).getControllerSlot();
    }

    public void initReassignControllerSlot() throws AgentException {
        // True only when misInfor returns exactly 1. Any other value clears the flag.
        assignByControllerSlot = getAgent().misInfor(1, 0, deviceID) == 1;
    }

    public int getRedundantCfg() {
        PAGE51 p51 = (PAGE51)dataManager.getEIObject(6);
        return p51.getRControllerConfig();
    }

    /**
     * Returns -1 when no non-network channel with that logical number and mode exists.
     */
    public int transferLogicalChannelToPhysical(int logicalID, int driveOrhostMode) {
        int rc = -1;
        Channel chl;
        if((chl=getChannelObject(logicalID, driveOrhostMode)) != null)
        {
            rc = chl.getPhysicalChannelNumber();
        }
        return rc;
    }

    /**
     * Returns the logical number of the first channel with that physical number, or -1.
     */
    public int transferPhysicalChannelToLogical(int physicalID) {
        int rc = -1;
        Channel tt = null;
        ArrayList chls = dataManager.getEIObjects(10);
        Iterator i = chls.iterator();
        while(i.hasNext()) {
            tt = (Channel)i.next();
            if( tt.getPhysicalChannelNumber() == physicalID )
            {
                rc = tt.getLogicalChannelNumber();
                break;
            }
        }
        return rc;
    }

    /**
     * Unlike the two-argument form, this does not skip network channels or check the mode, so it
     * returns the first channel with that logical number. Returns -1 when none matches.
     */
    public int transferLogicalChannelToPhysical(int logicalID) {
        int rc = -1;
        Channel tt = null;
        ArrayList chls = dataManager.getEIObjects(10);
        Iterator i = chls.iterator();
        while(i.hasNext()) {
            tt = (Channel)i.next();
            if( tt.getLogicalChannelNumber() == logicalID )
            {
                rc = tt.getPhysicalChannelNumber();
                break;
            }
        }
        return rc;
    }

    /**
     * Only bit 0 of the channel mode is compared, so only a driveOrhostMode of 0 or 1 can match.
     * Network channels are never returned. Returns the first match, or null.
     */
    public Channel getChannelObject(int logicalID, int driveOrhostMode) {
        Channel chl = null;
        Channel tt = null;
        ArrayList chls = dataManager.getEIObjects(10);
        Iterator i = chls.iterator();
        while(i.hasNext()) {
            tt = (Channel)i.next();
            if((tt.getLogicalChannelNumber() == logicalID) &&
                    (tt.getChannelType() != Channel.Network) &&
                    ((tt.getChannelMode() & 0x01) == driveOrhostMode)){
                chl = tt;
                break;
            }
        }
        return chl;
    }

    public Channel getChannelObject(int physicalID) {
        Channel tt = null;
        ArrayList chls = dataManager.getEIObjects(10);
        Iterator i = chls.iterator();
        while(i.hasNext()) {
            tt = (Channel)i.next();
            if( tt.getPhysicalChannelNumber() == physicalID )
            {
                return tt;
            }
        }
        return null;
    }

    /**
     * Returns -1 when no disk matches both the logical channel and the SCSI ID.
     */
    public int getDiskSlotNum(int logicalChlID, int scsiID) {
        int rc = -1;
        Disk dsk = null;
        if((dsk = getDiskObject(logicalChlID, scsiID)) != null)
        {
            rc = dsk.getSlotNumber();
        }
        return rc;
    }

    public LogicalVolume getLVObject(int ID) {
        LogicalVolume rc = null;
        LogicalVolume lv;
        ArrayList LVs = dataManager.getEIObjects(13);
        Iterator i = LVs.iterator();
        while(i.hasNext()) {
            lv = (LogicalVolume)i.next();
            if( lv.getId() ==  ID) {
                rc = lv;
                break;
            }
        }
        return rc;
    }

    /**
     * Matches on getLogicalDriveID(), while getLogicalDriveObject matches on getId().
     */
    public LogicalDrive getLDObject(int ID) {
        LogicalDrive rc = null;
        LogicalDrive ld;
        ArrayList LDs = dataManager.getEIObjects(12);
        Iterator i = LDs.iterator();
        while(i.hasNext()) {
            ld = (LogicalDrive)i.next();
            if( ld.getLogicalDriveID() ==  ID) {
                rc = ld;
                break;
            }
        }
        return rc;
    }

    /**
     * Searches the deleted logical drives (list 15), not the current ones (list 12).
     */
    public LogicalDrive getDeletedLDObject(int ID) {
        LogicalDrive rc = null;
        LogicalDrive delld;
        ArrayList delLDs = dataManager.getEIObjects(15);
        Iterator i = delLDs.iterator();
        while(i.hasNext()) {
            delld = (LogicalDrive)i.next();
            if( delld.getLogicalDriveID() ==  ID) {
                rc = delld;
                break;
            }
        }
        return rc;
    }

    /**
     * 29 is the starting ceiling. If no host channel in the group has a lower physical number, 29
     * is returned as is.
     */
    public int getSmallestChNumByGroupId(int iscsiID){
        int small=29;
        Channel ch;
        ArrayList chls = dataManager.getEIObjects(10);
        Iterator i = chls.iterator();
        while(i.hasNext()) {
            ch = (Channel)i.next();
            if(ch.isHost() && (ch.getIscsiGroupIdx() == iscsiID) && ch.getPhysicalChannelNumber() < small)
                    small = ch.getPhysicalChannelNumber();
        }
        return small;
    }

    public Disk getDiskObject(int logicalChlID, int scsiID) {
        Disk rc = null;
        Disk dsk = null;
        ArrayList disks = dataManager.getEIObjects(11);
        Iterator i = disks.iterator();
        while(i.hasNext()) {
            dsk = (Disk)i.next();
            if((dsk.getLogicalChannelNumber() == logicalChlID) &&
                    (dsk.getScsiID() == scsiID)) {
                rc = dsk;
                break;
            }
        }
        return rc;
    }

    /**
     * Always empty when supportIscsiGroup() is false. Only the low six bits of the channel type
     * are compared with the iSCSI type.
     */
    public ArrayList getChsByGroupId(int groupIdx) {
        ArrayList rc = new ArrayList();
        Channel ch;
        ArrayList chs = dataManager.getEIObjects(10);
        Iterator i = chs.iterator();
        while(i.hasNext()) {
            ch = (Channel)i.next();
            if ( supportIscsiGroup() && (((ch.getChannelType() & 0x003F) == Channel.iSCSI) && ch.getIscsiGroupIdx() == groupIdx))
                rc.add(ch);
        }
        return rc;
    }

    /**
     * Searches deleted disks (list 16), while getDriveBySlot searches current disks (list 11).
     * Both return the first slot match, or null.
     */
    public Disk getDelDriveBySlot(int slotNum) {
        Disk ret = null;
        Disk dsk;
        ArrayList delDisks = dataManager.getEIObjects(16);
        Iterator i = delDisks.iterator();
        while(i.hasNext()) {
            dsk = (Disk)i.next();
            if(dsk.getSlotNumber() == slotNum){
                ret = dsk;
                break;
            }
        }
        return ret;
    }

    public Disk getDriveBySlot(int slotNum) {
        Disk ret = null;
        Disk dsk;
        ArrayList disks = dataManager.getEIObjects(11);
        Iterator i = disks.iterator();
        while(i.hasNext()) {
            dsk = (Disk)i.next();
            if(dsk.getSlotNumber() == slotNum){
                ret = dsk;
                break;
            }
        }
        return ret;
    }

    /**
     * @param logicalChlID int
     * @return int
     */
    public int getDrivePhyChByLogiCh(int logicalChlID) {
        int phy = -1;
        Disk dsk = null;
        ArrayList disks = dataManager.getEIObjects(11);
        Iterator i = disks.iterator();
        while(i.hasNext()) {
            dsk = (Disk)i.next();
            if(dsk.getLogicalChannelNumber() == logicalChlID){
                phy = dsk.getPhysicalChannelNumber();
                break;
            }
        }
        return phy;
    }

    /**
     * Two lookups: BAT uid to BAS uid, then BAS to logical drive. -1 marks a BAT uid that was not
     * found, which yields null.
     */
    public LogicalDrive getLDObjectByBATUid(long BATUid) {
        LogicalDrive rc = null;
        Iterator aBATs;
        Iterator aBASs;
        BAT bat;
        BAS bas;
        long BASUid = -1;

        aBATs = dataManager.getEIObjects(23).iterator();
        while(aBATs.hasNext()) {
            bat = (BAT)aBATs.next();
            if(bat.getBATUid() == BATUid){
                BASUid = bat.getBASUid();
                break;
            }
        }

        if(BASUid != -1) {
            aBASs = dataManager.getEIObjects(22).iterator();
            // There is no break here, so the last BAS with that uid decides the result, even if
            // its drive is not found.
            while(aBASs.hasNext()){
                bas = (BAS)aBASs.next();
                if(bas.getBASUid() == BASUid)
                    rc = getLogicalDriveObject(bas.getLdLvId());
            }
        }
        return rc;
    }

    /**
     * Matches on getId(), not on getLogicalDriveID() as getLDObject does.
     */
    public LogicalDrive getLogicalDriveObject(int id) {
        LogicalDrive rc = null;
        Iterator i;
        LogicalDrive ld;

        i = dataManager.getEIObjects(12).iterator();

        while(i.hasNext()) {
            ld = (LogicalDrive)i.next();
            if(ld.getId() == id) {
                rc = ld;
                break;
            }
        }
        return rc;
    }

    public LogicalVolume getLogicalVolumeObject(int id) {
        LogicalVolume rc = null;
        Iterator i;
        LogicalVolume lv;

        i = dataManager.getEIObjects(13).iterator();

        while(i.hasNext()) {
            lv = (LogicalVolume)i.next();
            if(lv.getId() == id) {
                rc = lv;
                break;
            }
        }
        return rc;
    }

    public SAS getSASObject(long uid) {
        SAS sas = null;
        SAS tmp;
        ArrayList SASList = dataManager.getEIObjects(20);
        Iterator i = SASList.iterator();
        while(i.hasNext()) {
            tmp = (SAS)i.next();
            if( tmp.getSASUid() == uid ) {
                sas = tmp;
                break;
            }
        }

        return sas;
    }

    public SASMediaExtent getSASMeObject(long uid) {
        SASMediaExtent rc = null;
        SASMediaExtent tmp;
        ArrayList SASMEList = dataManager.getEIObjects(21);
        Iterator i = SASMEList.iterator();
        while(i.hasNext()) {
            tmp = (SASMediaExtent)i.next();
            if( tmp.getMediaExtentUid() == uid ){
                rc = tmp;
                break;
            }
        }
        return rc;
    }

    public BAS getBASObject(long id) {
        BAS rc = null;
        BAS bas;
        Iterator BASs;
        BASs = dataManager.getEIObjects(22).iterator();
        while(BASs.hasNext()){
            bas = (BAS)BASs.next();
            if(bas.getBASUid() == id)
            {
                rc = bas;
                break;
            }
        }

        return rc;
    }

    /**
     * Matches the BAS's affected logical media ID, not its own BAS uid as getBASObject(long) does.
     */
    public BAS getBASByBATUid(long BATUid) {
        BAS ret = null;
        Iterator i;
        BAS bas;

        i = dataManager.getEIObjects(22).iterator();
        while(i.hasNext()){
            bas = (BAS)i.next();
            if(bas.getAffLogicalMediaId() == BATUid){
                ret = bas;
                break;
            }
        }
        return ret;
    }

    /**
     * Both the LD/LV ID and the partition index must match. The first such BAS is returned, or
     * null.
     */
    public BAS getBASObject(int ldlvId, int part){
        BAS ret = null;
        Iterator BASs;
        BAS bas;
        BASs = dataManager.getEIObjects(22).iterator();
        while(BASs.hasNext()){
            bas = (BAS)BASs.next();
            if(bas.getLdLvId() == ldlvId && bas.getPartitionIndex()==part)
            {
                ret = bas;
                break;
            }
        }
        return ret;
    }

    public BAT getBATObject(long id) {
        BAT rc = null;
        BAT bat;
        Iterator BATs;
        BATs = dataManager.getEIObjects(23).iterator();
        while(BATs.hasNext()){
            bat = (BAT)BATs.next();
            if(bat.getBATUid() == id) {
                rc = bat;
                break;
            }
        }
        return rc;
    }

    /**
     * Both the LD/LV ID and the partition index must match. The first such SMS is returned, or
     * null.
     */
    public SMS getSMSObject(int ldlvId, int part) {
        SMS ret = null;
        Iterator SMSs;
        SMS sms;
        SMSs = dataManager.getEIObjects(31).iterator();
        while(SMSs.hasNext()){
            sms = (SMS)SMSs.next();
            if(sms.getLdLvId() == ldlvId && sms.getPartitionIndex()==part)
            {
                ret = sms;
                break;
            }
        }
        return ret;
    }

    /**
     * Matches the SMS's affected logical media ID, not its own SMS uid as getSMSObject(long) does.
     */
    public SMS getSMSByBATUid(long BATUid){
        SMS ret = null;
        Iterator i;
        SMS sms;
        i = dataManager.getEIObjects(31).iterator();
        while(i.hasNext()){
            sms = (SMS)i.next();
            if(sms.getAffLogicalMediaId() == BATUid){
                ret = sms;
                break;
            }
        }
        return ret;
    }

    public SMS getSMSObject(long id) {
        SMS rc = null;
        SMS sms;
        Iterator SMSs;
        SMSs = dataManager.getEIObjects(31).iterator();
        while(SMSs.hasNext()){
            sms = (SMS)SMSs.next();
            if(sms.getSMSUid() == id){
                rc = sms;
                break;
            }
        }

        return rc;
    }

    public SMP getSMPObject(long id) {
        SMP rc = null;
        SMP smp;
        Iterator SMPs;
        SMPs = dataManager.getEIObjects(32).iterator();
        while(SMPs.hasNext())
        {
            smp = (SMP)SMPs.next();
            if(smp.getSMPUid() == id){
                rc = smp;
                break;
            }
        }

        return rc;
    }

    /**
     * Bits 4 and up select the password slot and bit 0 set means "set". For example, idx 2 gives
     * 0x21 here and 0x20 in chkPassword.
     */
    public synchronized void setPassword(int idx, String password) throws AgentException, EIException {
        byte outputData[] = new byte[16];
        int operation = 1 | (idx << 4);
        agent.ndPassThrough(cmd.miscCheckOrSetPassword(operation, password), outputData, deviceID);
        chkStatus(outputData);
        // Pages 00 and 18 are re-read only if chkStatus returns normally.
        refreshEIObjectData(getPage00());
        refreshEIObjectData(getPage18());
    }

    public synchronized void chkPassword(int idx, String password) throws AgentException, EIException {
        byte outputData[] = new byte[16];
        int operation = idx << 4;
        agent.ndPassThrough(cmd.miscCheckOrSetPassword(operation, password), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void getControllerConfiguration(int page, int subpage, byte inputData[], byte[] outputData) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getControllerConfig(page, subpage, inputData),outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void getControllerConfiguration(int page, int subpage, byte inputData[], byte[] outputData, byte priOrSec) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getControllerConfig(page, subpage, inputData),outputData, deviceID, priOrSec);
        chkStatus(outputData);
    }

    public synchronized void getControllerConfiguration(int page, int subpage, byte[] outputData) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getControllerConfig(page, subpage),outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void getChannelData(int logicalChannelNum, int type, int proMajVer, int proMinVer, byte[] outputData) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getChannelData(logicalChannelNum, type, proMajVer, proMinVer),outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void getChannelData(int logicalChannelNum, int type, int proMajVer, int proMinVer, byte[] outputData,byte modFlag) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getChannelData(logicalChannelNum, type, proMajVer, proMinVer),outputData, deviceID, modFlag);
        chkStatus(outputData);
    }

    /**
     * The minor version defaults to 2, becomes 3 with 348 firmware and 4 with the new IP
     * structure. The later check wins when both hold.
     */
    public synchronized byte[] getChannelData_raw(int logicalChlNo, int type) throws AgentException, EIException{
        int verMaj = 0;
        int verMin = 2;
        if (support348FW) verMin = 3;
        if(supportNewIPStruc()) verMin = 4;
        byte[] data = new byte[132];
        getChannelData(logicalChlNo, type, verMaj, verMin, data);
        return Tool.shiftByte(data, 8);
    }

    public synchronized void setResetStatistics(int pageNum, int mode) throws AgentException, EIException {
        byte outputData[] = new byte[8];
        agent.ndPassThrough(cmd.setResetStatistic(pageNum, mode), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void setResetStatistics(int pageNum, int mode, byte PrimaryorSecondary) throws AgentException, EIException {
        byte outputData[] = new byte[8];
        agent.ndPassThrough(cmd.setResetStatistic(pageNum, mode), outputData, deviceID, PrimaryorSecondary);
        chkStatus(outputData);
    }

    public synchronized void getStatistics(int pageNum, int mode, int pageQualifier, byte[] parameterTargetQualifier, byte[] dataQualifier,byte[] outputData) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getStatistic(pageNum, mode, pageQualifier, parameterTargetQualifier, dataQualifier),outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void getStatistics(int pageNum, int mode, int pageQualifier, byte[] parameterTargetQualifier, byte[] dataQualifier,byte[] outputData, byte primaryOrSecondary) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getStatistic(pageNum, mode, pageQualifier, parameterTargetQualifier, dataQualifier),outputData, deviceID, primaryOrSecondary);
        chkStatus(outputData);
    }

    public synchronized void getPeripheralStatusStructure(byte[] outputData) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getPeripheralDevice(), outputData, deviceID);
        chkStatus(outputData);
    }

    /**
     * Returns one row per listed device: {byte 0, byte 1, byte 2, LUN}. The first three are
     * sign-extended bytes and the LUN is read unsigned, 0..255.
     */
    public synchronized int[][] getSCSIDriveDeviceList(int logicalChl, int type, int logicalDriveID) throws AgentException, EIException {
        byte outputData[] = new byte[1024];
        agent.ndPassThrough(cmd.getSCSIDriveDeviceList(logicalChl, type, logicalDriveID), outputData, deviceID);
        chkStatus(outputData);
        // The reported count is clamped to what the 1024-byte buffer can hold after its 12-byte
        // header: (1024 - 12) / 4 = 253 entries. A negative count becomes 0.
        int count = (int)Tool.getInt(outputData, 8, 2);
        count = Math.max(0, Math.min(count, (outputData.length - 12) / 4));
        int[][] rc = new int[count][4];
        for(int i = 0;i < count;i++) {
            rc[i][0] = outputData[i*4+12];
            rc[i][1] = outputData[i*4+13];
            rc[i][2] = outputData[i*4+14];
            //for scsiLun
            rc[i][3] = (int)(0xFF & outputData[i*4+15]);
        }
        return rc;
    }

    public synchronized void getSCSIDriveDevice(int logicalChl, int scsiID, int lun, byte[] outputData) throws AgentException, EIException {
        agent.ndPassThrough(cmd.getSCSIDriveDevice(logicalChl, scsiID, lun),outputData, deviceID);
        chkStatus(outputData);
    }

    // Only issued when the firmware supports it (371 FW)
    public synchronized void getSCSIDriveDevice(boolean isLogicalChl, int chl, int scsiID, int lun, byte[] outputData) throws AgentException, EIException {
        if(!support371FW()) return;
        agent.ndPassThrough(cmd.getSCSIDriveDevice(((chl&0x1F)&((isLogicalChl) ?0x80 : 0x7F)), scsiID, lun),outputData, deviceID);
        chkStatus(outputData);
    }

    /**
    Builds one command per entry of the list and executes them together as a batch.
    */
    public synchronized byte[][] getSCSIDriveDevice_batch (int[][] list) throws AgentException, EIException {

        byte EICmds[][] = new byte[list.length][];

        // i is always below list.length, so i % list.length is just i. An empty list gives an
        // empty batch.
        for(int i=0; i<EICmds.length; i++) {
            EICmds[i] = cmd.getSCSIDriveDevice(list[i%list.length][0], list[i%list.length][1], list[i%list.length][2]);
        }

        byte ResultEICmds[][] = executeBatchEICmd(EICmds);

        return ResultEICmds;

    }

    /**
     * Pages through all objects of one type. Each request carries the 2-byte start index, and each
     * reply is read as: total count at byte 4, two skipped bytes, returned count at 8, object size
     * at 10, a unique ID byte at 12, a code page byte at 13, then the objects packed from byte 14.
     * Slots that never get filled stay null.
     */
    public synchronized byte[][] executeBatchEIObj(int ObjectType) throws AgentException, EIException {

        byte[] outputData = new byte[2048];
        byte[] data = new byte [2];
        int TotalObjectCount = 0;
        int ObjectOffset = 0;
        int byteoffset = 0;
        int resultoffset = 0;
        int ReturnObjCount = 0;
        int ObjSize = 0;
        int uniqueID = 0;
        int codePage = 0;
        byte[][] ResultEIObj = null;

        do {
            Tool.setValue(data,ObjectOffset, 0, 2);
            agent.BatchEIObj(ObjectType, data, outputData, deviceID);
            byteoffset = 4;
            TotalObjectCount = Tool.getInt(outputData,byteoffset,2 );
            byteoffset += 2;
            // The result array is sized from the total reported in the first reply only. A larger
            // total in a later reply does not grow it.
            if(ResultEIObj == null) {
                ResultEIObj = new byte[TotalObjectCount][];
            }
            else if (ResultEIObj.length < TotalObjectCount){
            }
            byteoffset += 2;
            ReturnObjCount= (int)Tool.getInt(outputData,byteoffset,2) ;
            byteoffset += 2;
            ObjSize = (int)Tool.getInt(outputData,byteoffset,2);
            byteoffset += 2;
            uniqueID = (int)Tool.getInt(outputData,byteoffset,1);
            byteoffset += 1;
            codePage = (int)Tool.getInt(outputData,byteoffset,1);
            byteoffset += 1;

            // A reply with no objects or a negative size ends paging. Without this the loop could
            // repeat the same offset forever.
            if (ReturnObjCount <= 0 || ObjSize < 0) {
                break;
            }

            // Copying stops at the array end or the 2048-byte buffer end. With an object size of
            // 100, at most (2048 - 14) / 100 = 20 objects fit in one reply.
            for (int i = 0; i < ReturnObjCount
                    && ObjectOffset + i < ResultEIObj.length
                    && byteoffset + ObjSize <= outputData.length; i++) {
                ResultEIObj[ObjectOffset + i] = Tool.getByte(outputData, byteoffset,  ObjSize);
                byteoffset += ObjSize;
            }
            // The next request starts after every object the reply claimed, even if fewer were
            // copied.
            ObjectOffset += ReturnObjCount;
        }
        while(ObjectOffset < TotalObjectCount);
        return ResultEIObj;
    }

    /**
     * 批次執行EICmd
     * @param EICmds
     * @return 傳回值
     * @throws AgentException
     * @throws EIException
     */
    synchronized public byte[][] executeBatchEICmd(byte[][] EICmds) throws AgentException, EIException {

        int MAX_BUFFER = 1900;

        int cmdcount = 0;

        int requirepacketlength = 2;

        int i = 0;

        int EICmdsOffset = 0;

        byte[][] ReturnEICmds = new byte[EICmds.length][];

        long totalcost = 0;

        byte data[];

        // Packs as many non-null commands as fit in one packet of at most MAX_BUFFER bytes.
        // Layout: a 2-byte command count, then each command as a 2-byte length and its bytes.
        // Commands of 100 bytes each cost 102 bytes apiece, so 18 fit (2 + 18*102 = 1838), and a
        // 19th would reach 1940.
        while ( EICmdsOffset < EICmds.length ) {

            requirepacketlength = 2;

            cmdcount = 0;

            for ( i = EICmdsOffset ; i < EICmds.length ; i++ ) {

                if ( EICmds[i] != null ) {

                    if ( (requirepacketlength + EICmds[i].length + 2) > MAX_BUFFER )
                        break;
                    requirepacketlength += ( EICmds[i].length + 2 );
                    cmdcount++;
                }
            }
            data = new byte[requirepacketlength];
            int offset = 0;
            Tool.setValue(data, cmdcount, offset, 2);
            offset += 2;
            int currentCmdCount = 0;
            for ( i = EICmdsOffset ; i < EICmds.length ; i++ ) {
                if ( EICmds[i] != null ) {
                    Tool.setValue(data, EICmds[i].length, offset, 2);
                    offset += 2;
                    Tool.setValue(data, EICmds[i], offset, EICmds[i].length);
                    offset += EICmds[i].length;
                    currentCmdCount++;
                    if ( currentCmdCount == cmdcount )
                        break;
                }
            }
            byte[] outputData = new byte[2048];

            agent.BatchEICmd(data, outputData, deviceID);

            int ReturnCount = Tool.getInt(outputData, 0, 2);

            offset = 2;

            // Each reply entry is a 2-byte index, which is ignored, a 2-byte length and the data.
            // Replies fill ReturnEICmds in order, starting at EICmdsOffset.
            for ( i = 0 ; i < ReturnCount ; i++ ) {
                // command index, not used
                Tool.getInt(outputData, offset, 2);
                offset += 2;
                int length = Tool.getInt(outputData, offset, 2);
                offset += 2;
                ReturnEICmds[EICmdsOffset + i] = Tool.getByte(outputData, offset, length);
                offset += length;
            }
            // The next packet starts at the first slot the device did not answer, so unanswered
            // commands are sent again in the next round.
            EICmdsOffset += ReturnCount;
            if ( EICmdsOffset >= EICmds.length )
                return ReturnEICmds;

        }

        return ReturnEICmds;
    }

    private boolean UseLogicalDriveListCache = false;

    private HashMap LogicalDriveListCacheBuffer;

    /**
     * 開啟取得LogicalDriveListen cache
     */
    synchronized public void EnableLogicalDriveListCache() {
        // Enabling replaces the map, dropping any earlier entries. Entries stay until the cache is
        // disabled.
        LogicalDriveListCacheBuffer = new HashMap();
        UseLogicalDriveListCache = true;
    }

    /**
     * 關閉取得LogicalDrive cache
     */
    synchronized public void DisableLogicalDriveListCache() {
        UseLogicalDriveListCache = false;
        LogicalDriveListCacheBuffer.clear();
    }

    /**
     * 取得logicalDrive list
     * @param logicalVolumeId
     * @return
     * @throws AgentException
     * @throws EIException
     */
    synchronized public long[] getLogicalDriveList(int logicalVolumeId) throws AgentException, EIException {
        if ( UseLogicalDriveListCache ) {
            Vector cachedata = (Vector) LogicalDriveListCacheBuffer.get(new Integer(logicalVolumeId));
            if ( cachedata != null ) {
                // Returns a fresh array on every hit, so callers cannot change the cached values.
                long[] rc = new long[cachedata.size()];
                Iterator ite = cachedata.iterator();
                int index = 0;
                while ( ite.hasNext() ) {
                    Long value = (Long) ite.next();
                    rc[index] = value.longValue();
                    index++;
                }
                return rc;
            }
        }
        byte[] outputData = new byte[1024];
        agent.ndPassThrough(cmd.getLogicalDriveList(logicalVolumeId), outputData, deviceID);
        this.chkStatus(outputData);

        // The drive count is a single byte at offset 8. Drive ids are 4 bytes each from offset 12,
        // so drive 2 is at bytes 20–23.
        int count = Tool.getInt(outputData, 8, 1);

        long[] rc = new long[count];

        int offset;

        for ( int i = 0 ; i < count ; i++ ) {
            offset = i * 4 + 12;
            rc[i] = Tool.getInt(outputData, offset, 4);
        }
        if ( UseLogicalDriveListCache ) {
            Vector cachedata = new Vector();
            for ( int i = 0 ; i < count ; i++ ) {
                cachedata.add(new Long(rc[i]));
            }
            LogicalDriveListCacheBuffer.put(new Integer(logicalVolumeId), cachedata);
        }
        return rc;
    }

    synchronized public void getLogicalDrive342(long logicalDriveId, byte[] outputData) throws AgentException, EIException {

        // Id 0 is rejected with status 0x32 before any device call.
        if ( logicalDriveId == 0 )
            throw new EIException(0x32);
        agent.ndPassThrough(cmd.getLogicalDrive342(logicalDriveId), outputData, deviceID);

        this.chkStatus(outputData);

    }

    synchronized public void getLogicalDrive347(long logicalDriveId, byte[] outputData) throws AgentException, EIException {

        if ( logicalDriveId == 0 )
            throw new EIException(0x32);
        agent.ndPassThrough(cmd.getLogicalDrive347(logicalDriveId), outputData, deviceID);

        this.chkStatus(outputData);
    }

    /**
     * @param logicalChlNum
     * @param nodeType
     * @return per host: [0] node type, [1] WWN in hex, [2] SAS address in hex
     * @throws AgentException
     * @throws EIException
     */
    synchronized public String[][] getHostIdentifier(int logicalChlNum, int nodeType) throws AgentException, EIException {

        byte[] output = new byte[20];

        // The first call, with count 0, only fetches the sequence number and host total. The
        // second call fetches up to 32 hosts using that sequence.
        agent.ndPassThrough(cmd.getHostIdList(logicalChlNum, nodeType, 0, 0, 0), output, deviceID);

        this.chkStatus(output);

        // 0xFFFE at byte 6 is reported as status 0x59.
        if ( Tool.getInt(output, 6, 2) == 0xFFFE )
            throw new EIException(0x59);

        int seq = Tool.getInt(output, 8, 4);

        int count = Tool.getInt(output, 12, 4) > 32 ? 32 : Tool.getInt(output, 12, 4);

        output = new byte[20 + 20 * count];

        agent.ndPassThrough(cmd.getHostIdList(logicalChlNum, nodeType, seq, count, 0), output, deviceID);

        this.chkStatus(output);

        count = Tool.getInt(output, 12, 4);

        String[][] rc = new String[count][3];

        // Hosts are 20-byte records from offset 20. Host 1 starts at 40: node type at bytes 41–43,
        // WWN at 44–51, SAS address at 52–59, all big-endian.
        for ( int i = 0 ; i < count ; i++ ) {
            rc[i][0] = String.valueOf(Tool.getIntInBig(output, i * 20 + 20 + 1, 3)).toUpperCase();
            rc[i][1] = Long.toHexString(Tool.getLongInBig(output, i * 20 + 20 + 4, 8)).toUpperCase();
            rc[i][2] = Long.toHexString(Tool.getLongInBig(output, i * 20 + 20 + 12, 8)).toUpperCase();
        }
        return rc;
    }

    synchronized public void getAllISCSIHostAttribute() throws AgentException,
            EIException {

        byte[] output = null;
        int tolNoOfSet, tolNoOfAttri;
        int lenOfOnePass = 512;
        ArrayList IQNs = new ArrayList();
        int status = 0;
        int attriIdNo = 0;

        // get getHostIdList_OverallAttributeCnt
        output = new byte[24];
        agent.ndPassThrough(cmd.getHostIdList_OverallAttributeCnt(), output, deviceID);
        Tool.getInt(output, 4, 2);

        try {
            // A status of 0xFFFF marks the device as lacking iSCSI IQN support before the error is
            // passed on.
            this.chkISCSIAddiStatus(output);
        } catch ( EIException ex ) {
            if ( ex.status == 0xFFFF )
                this.supportIscsiIQN = false;
            throw ex;
        }

        if ( Tool.getInt(output, 6, 2) == 0xFFFE )
            throw new EIException(0x59);

        tolNoOfSet = Tool.getInt(output, 12, 4);
        tolNoOfAttri = Tool.getInt(output, 16, 4);
        Tool.getInt(output, 20, 4);

        // Pages through one attribute set per call. Each reply names the next id at byte 12, and a
        // nonzero status at byte 6 ends the walk. A failed call also ends it and keeps the sets
        // already read.
        do {
            output = new byte[lenOfOnePass];
            try {
                agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(1, attriIdNo, 0, 1, 0, lenOfOnePass, new byte[0]), output, deviceID);
                this.chkISCSIAddiStatus(output);
            } catch ( Exception ex ) {
                break;
            }

            attriIdNo = Tool.getInt(output, 12, 4);

            status = Tool.getInt(output, 6, 2);

            // No sets and no attributes means iSCSI IQN is not supported.
            if ( tolNoOfAttri == 0 && tolNoOfSet == 0 )
                throw new EIException(0x59, "Not support iSCSI IQN");

            IscsiIQN iqn = new IscsiIQN(Tool.shiftByte(output, 28), this, tolNoOfAttri / tolNoOfSet);
            IQNs.add(iqn);
        } while ( status == 0 );

        // IQNs are stored under data key 30. deleteIscsiIQN removes entries from that same list.
        this.dataManager.addData(30, IQNs);

    }

    synchronized public Vector getCurrentDiscoveryList() throws AgentException,
            EIException {

        Vector ret = new Vector();
        byte[] output = null;
        int lenOfOnePass = 512;
        int status = 0;
        int attriIdNo = 0;

        // get getHostIdList_OverallAttributeCnt
        output = new byte[24];
        agent.ndPassThrough(cmd.getHostIdList_OverallAttributeCnt(), output, deviceID);
        Tool.getInt(output, 4, 2);

        this.chkISCSIAddiStatus(output);

        if ( Tool.getInt(output, 6, 2) == 0xFFFE )
            throw new EIException(0x59);

        Tool.getInt(output, 12, 4);
        Tool.getInt(output, 16, 4);
        Tool.getInt(output, 20, 4);

        do {
            output = new byte[lenOfOnePass];
            try {
                // Action 0x81 reads discovery attributes, where getAllISCSIHostAttribute uses
                // action 1.
                agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(0x81, attriIdNo, 0, 1, 0, lenOfOnePass, new byte[0]), output, deviceID);

                this.chkISCSIAddiStatus(output);
            } catch ( Exception ex ) {
                break;
            }

            attriIdNo = Tool.getInt(output, 12, 4);

            status = Tool.getInt(output, 6, 2);

            attriIdNo = Tool.getInt(output, 12, 4);
            byte[] data;
            int attriDataLength = 0;
            int code = 0;
            data = null;
            int offset = 0;
            // Reads the first two attribute records of the payload at byte 28. Each record is a
            // 1-byte code, a 2-byte length at +2 and the data at +4. Only code 2 values are kept.
            // A first record of 5 data bytes puts the second record at offset 9.
            for ( int i = 0 ; i < 2 ; i++ ) {
                code = Tool.getInt(Tool.shiftByte(output, 28), offset, 1);
                attriDataLength = Tool.getInt(Tool.shiftByte(output, 28), 2 + offset, 2);

                if ( code == 2 ) {
                    data = Tool.getByte(Tool.shiftByte(output, 28), 4 + offset, attriDataLength);
                    String curDiscoveryVal = new String(Tool.getByte(data, 0, data.length));
                    ret.add(curDiscoveryVal);
                    offset += 4 + attriDataLength;
                } else {
                    offset += 4 + attriDataLength;
                }
            }
        } while ( status == 0 );

        return ret;
    }

    /**
     * @param id Id no
     * @param attriCode attribute code
     */
    synchronized public void getISCSIHostAttribute(int id, int attriCode, byte[] output) throws AgentException, EIException {

        // Id 0 is rejected with status 0x59 before any device call.
        if ( id == 0 )
            throw new EIException(0x59);
        agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(1, id, attriCode, 1, 0, 512, new byte[0]), output, deviceID);

        this.chkISCSIAddiStatus(output);

    }

    /**
     * @param attriMap key=attribute code value=value
     */
    synchronized public byte[] createOrEditISCSIHostAttribute(int id, LinkedHashMap attriMap) throws AgentException, EIException {
        // set up input data
        int dataLength = 0;
        int offset = 0;
        byte[] output = new byte[512];
        String data;

        // The first pass sizes the buffer and the second pass writes it, so both must agree on
        // each code's data length. Records follow the LinkedHashMap's key order.
        for ( Iterator iter = attriMap.keySet().iterator() ; iter.hasNext() ; ) {
            Integer attriCode = (Integer) iter.next();
            String attriData = (String) attriMap.get(attriCode);
            if ( attriCode.intValue() == 4 || attriCode.intValue() == 3 ) {
                dataLength += 4;
            } else if ( attriCode.intValue() == 1 ) {
                // Code 1 arrives as decimal text, and its byte width is the length of its hex
                // form. For example, "300" becomes "12C", which is written as a 3-byte value.
                data = Integer.toHexString(Integer.valueOf(attriData));
                dataLength += data.getBytes().length;
            } else {
                dataLength += attriData.getBytes().length;
            }
        }
        byte[] attri = new byte[4 * attriMap.size() + dataLength];

        for ( Iterator iter = attriMap.keySet().iterator() ; iter.hasNext() ; ) {
            Integer attriCode = (Integer) iter.next();
            String attriData = (String) attriMap.get(attriCode);
            boolean na = attriData.length() == 0 || attriData.equals("");

            // Every record has a 4-byte header: code, a zero byte, then a 2-byte data length. An
            // empty value writes length 0 and no data.
            switch ( attriCode ) {
            case 0x01:
                data = Integer.toHexString(Integer.valueOf(attriData)).toUpperCase();
                Tool.setValue(attri, attriCode.intValue(), 0 + offset, 1);
                attri[1 + offset] = 0;
                Tool.setValue(attri, data.getBytes().length, 2 + offset, 2);
                Tool.setValue(attri, Integer.valueOf(attriData).intValue(), 4 + offset, data.getBytes().length);
                offset += 4 + data.getBytes().length;
                break;

            case 0x02:
            case 0x05:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
                Tool.setValue(attri, attriCode.intValue(), 0 + offset, 1);
                attri[1 + offset] = 0;
                Tool.setValue(attri, na ? 0 : attriData.length(), 2 + offset, 2);
                if ( !na )
                    Tool.setValue(attri, attriData.getBytes(), 4 + offset, attriData.getBytes().length);
                offset += 4 + (na ? 0 : attriData.getBytes().length);
                break;

            case 0x04:
            case 0x03:
                Tool.setValue(attri, attriCode.intValue(), 0 + offset, 1);
                attri[1 + offset] = 0;
                Tool.setValue(attri, na ? 0 : 4, 2 + offset, 2);
                // Codes 3 and 4 hold IPv4 addresses packed into 4 bytes.
                if ( !na )
                    Tool.setValue(attri, Tool.getIpByte(attriData), 4 + offset, 4);
                offset += 4 + (na ? 0 : 4);
                break;
            default:
                break;
            }
        }

        agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(2, id, 0, 0, 0, attri.length, attri), output, deviceID);

        this.chkISCSIAddiStatus(output);

        // The caller gets the reply without its first 12 bytes.
        return Tool.shiftByte(output, 12);
    }

    public void deleteIscsiIQN(IscsiIQN iqn) throws AgentException, EIException {

        byte[] output = new byte[20];

        // Action 2 with no attribute data deletes the IQN. The cached entry is removed only after
        // the status check passes.
        agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(2, iqn.getId(), 0, 0, 0, 0, new byte[0]), output, deviceID);

        this.chkISCSIAddiStatus(output);

        this.dataManager.getEIObjects(30).remove(iqn);

    }

    private boolean HostLunUseCache = false;

    private HashMap HostLunCache = new HashMap();

    public void EnableHostLunCache() {
        this.HostLunUseCache = true;
    }

    public void DisableHostLunCache() {
        this.HostLunUseCache = false;
        this.HostLunCache.clear();
    }

    /**
     * 取得LUN對應
     * @param logicalChlNum logicalCHannel 號碼
     * @param scsiID SCSI ID
     * @param lun
     * @return
     * @throws AgentException
     * @throws EIException
     */
    synchronized public Vector getHostLun(int logicalChlNum, int scsiID, int lun) throws AgentException, EIException {

        if ( HostLunUseCache ) {
            // The key joins channel, SCSI id and lun. The cached Vector itself is returned, so
            // changes a caller makes to it show up on later hits.
            String key = logicalChlNum + "_" + scsiID + "_" + lun;
            Vector cacherc = (Vector) HostLunCache.get(key);
            if ( cacherc != null ) {
                return cacherc;
            }
        }

        Vector rc = new Vector();

        byte[] output = new byte[24];

        agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, scsiID, lun, 0, 0), output, deviceID);

        this.chkStatus(output);

        if ( Tool.getInt(output, 6, 2) == 0xFFFE )
            throw new EIException(0x59);

        Tool.getInt(output, 8, 2);
        int count = Tool.getInt(output, 10, 2);

        // Host-name lists (lun 255) use 12-byte entries and LUN maps use 20-byte entries. With gap
        // 90, a page buffer is 12 + 90*20 = 1812 or 12 + 90*12 = 1092 bytes.
        int extendSize = ( ( lun == 255 ) ? 12 : 20);

        // A zero count means the header itself holds at most one mapping: volume id at byte 12 and
        // partition at byte 16. An id of 0, or lun 255, yields an empty list, and that empty
        // result is cached too.
        if ( count == 0 ) {

            int id = Tool.getInt(output, 12, 4);

            if ( id == 0 || lun == 255 ) {
                if ( this.HostLunUseCache ) {
                    String key = logicalChlNum + "_" + scsiID + "_" + lun;
                    HostLunCache.put(key, rc);
                }
                return rc;
            }

            int partNo = Tool.getInt(output, 16, 1);

            rc.add(new LunPackage(id, partNo, logicalChlNum, scsiID, lun, 0));

        } else {
            int endIdx = count;

            int startIdx = 0;

            int gap = 90;

            int totalCnt = 0;

            // totalCnt counts descriptor blocks, not finished entries, because count from the
            // first reply is a block count. One mapping can span several 20-byte blocks.
            while ( totalCnt < endIdx ) {

                output = new byte[12 + (gap * extendSize)];

                agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, scsiID, lun, startIdx, gap), output, deviceID);

                this.chkStatus(output);

                int entryIndex = 0;

                if ( lun == 255 ) {
                    int entries = Tool.getInt(output, 10, 2);

                    // Drops the 12-byte page header so that descriptor j sits at j*12. j runs
                    // across all entries of the page.
                    output = Tool.shiftByte(output, 12);
                    startIdx += entries;

                    for ( int i = 0 , j = 0 ; i < entries ; i++ ) {

                        String hostId = null;
                        StringBuffer name = new StringBuffer();

                        for ( int block = 0 ; ; ) {

                            byte[] wwnBytes = Tool.getByte(output, j * 12, 12);
                            WWNLabel wwn = new WWNLabel(wwnBytes, this);

                            if ( block == 0 )
                                hostId = Long.toHexString(Tool.getLong(wwn.getHostIdBytes(), 0, 8));
                            else {
                                name.append(new String(wwn.getNameBytes()));
                            }
                            block++;
                            j++;
                            totalCnt++;
                            if ( !wwn.hasMoreDescriptor() )
                                break;
                        }
                        rc.add(new LunPackage(hostId, name, entryIndex++));
                    }
                    continue;
                }

                int entries = Tool.getInt(output, 10, 2);
                startIdx += entries;

                output = Tool.shiftByte(output, 12);

                for ( int i = 0 , j = 0 ; i < entries ; i++ ) {

                    LunMap lunmap = null;
                    int lvId = 0;
                    int partNo = 0;
                    int mode = 0;
                    long snapshotLVolId = 0;

                    String hostId = null;
                    String mask = null;
                    StringBuffer name = new StringBuffer();

                    for ( int block = 0 ; ; ) {

                        byte[] lunBytes;

                        // A block that cannot be read from the reply ends the entry's descriptor
                        // chain.
                        try {
                            lunBytes = Tool.getByte(output, j * 20, 20);
                        } catch ( Exception ex ) {
                            break;
                        }

                        lunmap = new LunMap(lunBytes, this);

                        if ( block == 0 ) {
                            // For data-service allocations, the volume and partition come from the
                            // snapshot's BAT when one exists. Otherwise they come from the map
                            // entry itself.
                            if ( !lunmap.isDataServiceAlloc() ) {
                                lvId = lunmap.getLogicalVolumeID();
                                partNo = lunmap.getPartitionIndex();
                            } else {
                                // if a BAT exists for this snapshot, take its
                                // logical volume id and partition number
                                snapshotLVolId = lunmap.getSnapShotLogicalVolID();
                                BAT bat = getBATObject(snapshotLVolId);
                                if ( bat != null ) {
                                    lvId = bat.getOwnBAS().getLdLvId();
                                    partNo = bat.getOwnBAS().getPartitionIndex();
                                }
                                else{
                                    lvId = lunmap.getLogicalVolumeID();
                                    partNo = lunmap.getPartitionIndex();
                                }
                            }

                            // The all-zero mask applies only when the device reports a single
                            // block that still announces more descriptors. A later mask block
                            // replaces it.
                            if ( count == 1 && lunmap.hasMoreDescriptor() ) {
                                mask = "0000000000000000";
                            }

                            mode = lunmap.getMode();

                            hostId = Long.toHexString(Tool.getLong(lunmap.getIdTemplateBytes(), 0, 8));

                        } else {
                            // In follow-on blocks, mode bit 0x01 decides what the block carries.
                            // When it is clear, the block holds an ID mask; when set, it holds a
                            // name fragment, and fragments are joined.
                            if ( (lunmap.getMode() & 0x01) == 0 ) {
                                mask = Long.toHexString(Tool.getLong(lunmap.getIDMaskBytes(), 0, 8));
                            } else {
                                name.append(new String(lunmap.getNameBytes()).trim());
                            }
                        }

                        block++;
                        j++;
                        totalCnt++;
                        // Mode bit 0x08 on a block means another descriptor block of the same
                        // entry follows. Clearing it ends the entry.
                        if ( (lunmap.getMode() & 0x08) <= 0 )
                            break;
                    }

                    rc.add(new LunPackage(lvId, partNo, snapshotLVolId, logicalChlNum, scsiID, lun, mode, hostId, mask, name, entryIndex++, lunmap.isDataServiceAlloc()));
                }
            }
        }

        if ( this.HostLunUseCache ) {
            String key = logicalChlNum + "_" + scsiID + "_" + lun;
            HostLunCache.put(key, rc);
        }
        return rc;
    }

    /**
     * Reads the host LUN entries of one channel, SCSI ID and LUN. LUN 0xFF returns WWN name
     * records of 12 bytes; any other LUN returns filter records of 20 bytes. A first call with
     * start 0 and gap 0 only reads the header, whose bytes 10-11 hold the total record count.
     */
    public synchronized Vector getHostLun_1(int logicalChlNum, int scsiID, int lun)
            throws AgentException, EIException {
        Vector rc = new Vector();
        byte[] output = new byte[24];
        agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, scsiID, lun, 0, 0), output, deviceID);
        chkStatus(output);
        // The value 0xFFFE at bytes 6-7 is reported as EIException 89 before any count is read.
        if (Tool.getInt(output, 6, 2) == 0xFFFE)
            throw new EIException(89);
        int checkNext = Tool.getInt(output, 8, 2);
        int count = Tool.getInt(output, 10, 2);
        int extendSize = ((lun == 0xFF) ? 12 : 20);
        // With no records, a LUN other than 0xFF still yields one entry when bytes 12-15 of the
        // header reply are nonzero.
        if (count == 0) {
            if (Tool.getInt(output, 12, 4) == 0 || lun == 0xFF)
                return rc;
            rc.add(new lunObject(output, logicalChlNum, scsiID, lun, this));
        } else {
            int endIdx = count;
            int startIdx = 0;
            int gap = 0;
            int totalCnt = 0;
            gap = 90;
            // Fetches in batches of 90 records, so each buffer is 12 + 90 * extendSize bytes (1812
            // for filters, 1092 for WWNs). The loop ends only when totalCnt, which counts records
            // including continuation blocks, reaches the header count.
            while (totalCnt < endIdx) {
                output = new byte[12 + gap * extendSize];
                agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, scsiID, lun, startIdx, gap),
                                    output, deviceID);
                chkStatus(output);
                int entryIndex = 0;
                if (lun == 0xFF) {
                    int entries = Tool.getInt(output, 10, 2);
                    output = Tool.shiftByte(output, 12);
                    startIdx += entries;
                    int j = 0;
                    for (int i = 0; i < entries; i++) {
                        WWNLabel wwn = null;
                        String hostId = null;
                        StringBuffer name = new StringBuffer();
                        int block = 0;
                        byte[] wwnBytes = null;
                        do {
                            wwnBytes = Tool.getByte(output, j * 12, 12);
                            wwn = new WWNLabel(wwnBytes, this);
                            if (block == 0) {
                                hostId = Long.toHexString(Tool.getLong(wwn.getHostIdBytes(),
                                                                                    0, 8));
                            } else {
                                name.append(new String(wwn.getNameBytes()));
                            }
                            block++;
                            j++;
                            totalCnt++;
                        }
                        while (((Tool.getInt(wwnBytes, 0, 1) & 0x08) >> 3) == 1);
                        rc.add(new wwnObject(Tool.getByte(output, entryIndex * 12, 12),
                                             hostId, name, entryIndex++, this));
                    }
                } else {
                    int entries = Tool.getInt(output, 10, 2);
                    startIdx += entries;
                    output = Tool.shiftByte(output, 12);
                    int j = 0;
                    for (int i = 0; i < entries; i++) {
                        LunMap lunmap = null;
                        int lvId = -1, partNo = -1;
                        int mode = 0;
                        long snapshotLVolId = -1;
                        String hostId = null, mask = null;
                        StringBuffer name = new StringBuffer();
                        int block = 0;
                        // One entry can span several 20-byte records. Mode bit 3 (0x08) set on a
                        // record means another record of the same entry follows.
                        do {
                            byte[] lunBytes;
                            try {
                                // A read past the end of the reply buffer ends this entry's record
                                // chain.
                                lunBytes = Tool.getByte(output, j * 20, 20);
                            } catch (Exception ex) {
                                break;
                            }
                            lunmap = new LunMap(lunBytes, this);
                            if (block == 0) {
                                // On the first record, nonzero bits above the low byte of bytes
                                // 4-7, together with a data service allocation, mark a snapshot
                                // volume ID. Otherwise the volume ID and partition are taken, so
                                // one pair stays at -1.
                                if (((Tool.getInt(lunBytes, 4, 4) & 0xFFFFFF00) != 0) &&
                                    lunmap.isDataServiceAlloc()) {
                                    snapshotLVolId = lunmap.getSnapShotLogicalVolID();
                                } else {
                                    lvId = lunmap.getLogicalVolumeID();
                                    partNo = lunmap.getPartitionIndex();
                                }
                                // With a single entry that has more descriptors, the mask starts
                                // as sixteen zeros. A later mask record overwrites it.
                                if (count == 1 && lunmap.hasMoreDescriptor()) {
                                    mask = "0000000000000000";
                                }
                                mode = lunmap.getMode();
                                hostId = Long.toHexString(Tool.getLong(lunmap.getIdTemplateBytes(),
                                                                                    0, 8));
                            } else {
                                // Continuation records with mode bit 0 clear carry an ID mask;
                                // with bit 0 set they carry trimmed name text.
                                if ((lunmap.getMode() & 0x01) == 0) {
                                    mask = Long.toHexString(Tool.getLong(lunmap.getIDMaskBytes(),
                                                                                       0, 8));
                                } else {
                                    name.append(new String(lunmap.getNameBytes()).trim());
                                }
                            }
                            block++;
                            j++;
                            totalCnt++;

                        }
                        while ((lunmap.getMode() & 0x08) > 0);
                        rc.add(new filterObject(Tool.getByte(output, entryIndex * 20, 20),
                                                lvId, partNo,
                                                snapshotLVolId, logicalChlNum,
                                                scsiID, lun, mode, hostId, mask, name,
                                                entryIndex++, this));
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Sub-command 3 with the sequence number in bytes 0-3 and the task identifier in bytes 4-7.
     */
    public synchronized void clearScheduledTask(int seqNum, int identifier) throws
            AgentException, EIException {
        byte[] dataBlock = new byte[8];
        byte[] output = new byte[8];

        Tool.setValue(dataBlock, seqNum, 0, 4);
        Tool.setValue(dataBlock, identifier, 4, 4);
        agent.ndPassThrough(cmd.getScheduledTask(3,
                                                 dataBlock), output, deviceID);
        chkStatus(output);
    }

    /**
     * Field 0 or 12 sends the "MediaScan" name: TISL 9, TISO 20, name bytes at index 8 (TISO minus
     * 12). The block is then 17 bytes. Other fields send an 8-byte block with TISL and TISO of 0.
     */
    public synchronized int[] getScheduleValueList(int field) throws AgentException, EIException {
        byte[] output = new byte[1024];

        int TISL = 0;
        int TISO = 0;

        byte[] dataBlock;
        switch (field) {
        case 0:
        case 12:
            TISL = "MediaScan".length();
            TISO = 20;
            dataBlock = new byte[8 + TISL];
            Tool.setValue(dataBlock, "MediaScan".getBytes(), TISO - 12, TISL);
            break;
        case 20:

        default:
            dataBlock = new byte[8];
            break;
        }
        Tool.setValue(dataBlock, TISL, 0, 2);
        Tool.setValue(dataBlock, TISO, 2, 2);
        Tool.setValue(dataBlock, field, 4, 1);
        Tool.setValue(dataBlock, 0, 5, 3);
        agent.ndPassThrough(cmd.getScheduledTask(2, dataBlock), output,
                            deviceID);
        chkStatus(output);

        int count = 0;
        int bytes = 0;
        int[] valueList = null;

        // Result layout: field 0 gives one value from byte 12. Field 12 gives count, width, byte
        // 16, then values from byte 20. Field 20 gives count, width, bytes 16-17, 18-19, 20-23,
        // then values from byte 24. Any other field returns null. Example: count 3 with width 2
        // reads values at 24, 26 and 28.
        switch (field) {
        case 0:
            valueList = new int[1];
            valueList[0] = Tool.getInt(output, 12, 1);
            break;
        case 12:
            count = Tool.getInt(output, 12, 2);
            bytes = Tool.getInt(output, 14, 1);
            valueList = new int[3 + count];
            for (int i = 0; i < count; i++) {
                valueList[3 + i] = Tool.getInt(output, 20 + i * bytes, bytes);
            }
            valueList[0] = count;
            valueList[1] = bytes;
            valueList[2] = Tool.getInt(output, 16, 1);
            break;
        case 20:
            count = Tool.getInt(output, 12, 2);
            bytes = Tool.getInt(output, 14, 1);
            valueList = new int[5 + count];
            for (int i = 0; i < count; i++) {
                valueList[5 + i] = Tool.getInt(output, 24 + i * bytes, bytes);
            }
            valueList[0] = count;
            valueList[1] = bytes;
            valueList[2] = Tool.getInt(output, 16, 2);
            valueList[3] = Tool.getInt(output, 18, 2);
            valueList[4] = Tool.getInt(output, 20, 4);
            break;
        default:
            break;
        }
        return valueList;
    }

    /*
     * return  List object contains Integer and ScheduleDescriptor objects
     */
    public synchronized Vector getScheduledTaskList() throws AgentException, EIException {
        Vector tasks = new Vector();
        byte[] output = new byte[16];
        byte[] dataBlock = new byte[12];
        Tool.setValue(dataBlock, 0, 0, 4);
        Tool.setValue(dataBlock, 0, 4, 4);
        Tool.setValue(dataBlock, 0, 8, 4);
        agent.ndPassThrough(cmd.getScheduledTask(0, dataBlock), output,
                            deviceID);
        chkStatus(output);
        int seqNum = Tool.getInt(output, 8, 4);
        // Element 0 of the result is always the sequence number, so with no tasks the list holds
        // only it.
        tasks.add(new Integer(seqNum));
        int count = Tool.getInt(output, 12, 4);
        if (count > 0) {
            output = new byte[2048];
            dataBlock = new byte[12];
            Tool.setValue(dataBlock, seqNum, 0, 4);
            Tool.setValue(dataBlock, count, 4, 4);
            Tool.setValue(dataBlock, 0, 8, 4);
            agent.ndPassThrough(cmd.getScheduledTask(0, dataBlock),
                                output, deviceID);
            Tool.printHexBytes(output, "get tasks list out");
            chkStatus(output);
            int offset = 20;
            for (int i = 0; i < count; i++) {
                int length = Tool.getInt(output, offset + 2, 1);
                Tool.printHexBytes(Tool.getByte(output, offset, length),
                                   "get tasks list out");
                tasks.add(new ScheduleDescriptor(Tool.getByte(output, offset, length),
                                                 this));
                offset += length;
            }

        }
        return tasks;
    }


    /**
     * Same query as the first step of getScheduledTaskList; the sequence number is read and
     * dropped.
     */
    public synchronized int getScheduledTaskCount() throws AgentException, EIException {
        byte[] output = new byte[16];
        byte[] dataBlock = new byte[12];
        Tool.setValue(dataBlock, 0, 0, 4);
        Tool.setValue(dataBlock, 0, 4, 4);
        Tool.setValue(dataBlock, 0, 8, 4);
        agent.ndPassThrough(cmd.getScheduledTask(0, dataBlock), output,
                            deviceID);
        chkStatus(output);
        Tool.getInt(output, 8, 4);
        int count = Tool.getInt(output, 12, 4);
        return count;
    }

    /**
     * Same layout as getScheduleValueList, but the name is "DrivePowerSave" (14 bytes, block of
     * 26) and mode goes in byte 8.
     */
    public synchronized int[] getPowerSavingValueList(int field, int mode) throws
            AgentException, EIException {
        byte[] output = new byte[1024];

        int TISL = 0;
        int TISO = 0;

        byte[] dataBlock;
        switch (field) {
        case 0:
        case 15:
            TISL = "DrivePowerSave".length();
            TISO = 20;
            dataBlock = new byte[12 + TISL];
            Tool.setValue(dataBlock, "DrivePowerSave".getBytes(), TISO - 12, TISL);
            break;
        case 20:
        default:
            dataBlock = new byte[8];
            break;
        }
        Tool.setValue(dataBlock, TISL, 0, 2);
        Tool.setValue(dataBlock, TISO, 2, 2);
        Tool.setValue(dataBlock, field, 4, 1);
        Tool.setValue(dataBlock, 0, 5, 3);
        Tool.setValue(dataBlock, mode, 8, 1);
        Tool.setValue(dataBlock, 0, 9, 3);
        agent.ndPassThrough(cmd.getScheduledTask(2, dataBlock), output,
                            deviceID);
        chkStatus(output);

        int count = 0;
        int bytes = 0;
        int[] valueList = null;

        switch (field) {
        case 0:
            valueList = new int[1];
            valueList[0] = Tool.getInt(output, 12, 1);
            break;
        case 15:
            count = Tool.getInt(output, 12, 2);
            bytes = Tool.getInt(output, 14, 1);
            valueList = new int[3 + count];
            for (int i = 0; i < count; i++) {
                valueList[3 + i] = Tool.getInt(output, 20 + i * bytes, bytes);
            }
            valueList[0] = count;
            valueList[1] = bytes;
            valueList[2] = Tool.getInt(output, 16, 1);
            break;
        case 20:
            count = Tool.getInt(output, 12, 2);
            bytes = Tool.getInt(output, 14, 1);
            valueList = new int[5 + count];
            for (int i = 0; i < count; i++) {
                valueList[5 + i] = Tool.getInt(output, 24 + i * bytes, bytes);
            }
            valueList[0] = count;
            valueList[1] = bytes;
            valueList[2] = Tool.getInt(output, 16, 2);
            valueList[3] = Tool.getInt(output, 18, 2);
            valueList[4] = Tool.getInt(output, 20, 4);
            break;
        default:
            break;
        }
        return valueList;
    }

    /*
     * return  List object holding the Integer sequence number; the power saving
     * settings found are stored in this device or in the selected logical drive
     */
    public synchronized Vector getPowerSavingTaskParameter(
            int ldId, LogicalDrive selectedLD) throws AgentException, EIException {
        Vector tasks = new Vector();
        byte[] output = new byte[16];
        byte[] dataBlock = new byte[12];
        Tool.setValue(dataBlock, 0, 0, 4);
        Tool.setValue(dataBlock, 0, 4, 4);
        Tool.setValue(dataBlock, 0, 8, 4);
        agent.ndPassThrough(cmd.getScheduledTask(0, dataBlock), output,
                            deviceID);
        chkStatus(output);
        int seqNum = Tool.getInt(output, 8, 4);
        tasks.add(new Integer(seqNum));
        int count = Tool.getInt(output, 12, 4);
        if (count > 0) {
            output = new byte[2048];
            dataBlock = new byte[12];
            Tool.setValue(dataBlock, seqNum, 0, 4);
            Tool.setValue(dataBlock, count, 4, 4);
            Tool.setValue(dataBlock, 0, 8, 4);
            agent.ndPassThrough(cmd.getScheduledTask(0, dataBlock),
                                output, deviceID);
            Tool.printHexBytes(output, "get tasks list out");
            chkStatus(output);
            int offset = 20;
            for (int i = 0; i < count; i++) {
                int length = Tool.getInt(output, offset + 2, 1);
                Tool.printHexBytes(Tool.getByte(output, offset, length),
                                   "get tasks list out");

                int TISL = Tool.getInt(output, offset + 20, 2);
                int TISO = Tool.getInt(output, offset + 22, 2);

                // Only tasks whose name, located by TISL and TISO relative to the descriptor
                // start, equals "DrivePowerSave" are examined.
                if (Arrays.equals(Tool.getByte(output, offset + TISO, TISL),
                    "DrivePowerSave".getBytes())) {
                    // power saving schedule
                    int TPNL = Tool.getInt(output, offset + 24, 2);
                    int TPDO = Tool.getInt(output, offset + 26, 2);

                    // Type byte 18 at parameter offset 7 marks a global schedule, taken only when
                    // ldId is 0. Type 17 marks a per-drive schedule, whose drive ID sits at
                    // parameter offset 8.
                    if (Tool.getInt(output, offset + TPDO + 7, 1) ==
                        18 &&
                        ldId == 0) {
                        // power saving global schedule
                        switch (Tool.getInt(output, offset + TPDO + 5, 1)) {
                        case 1:
                            this.powerSavingGlobalIdleIdentifier = Tool.getInt(
                                    output, offset + 4, 4);
                            this.powerSavingGlobalIdleTimeIndex = Tool.getInt(output, offset + TPDO + 6, 1);
                            break;
                        case 2:
                            this.powerSavingGlobalSleepIdentifier = Tool.getInt(output, offset + 4, 4);
                            this.powerSavingGlobalSleepTimeIndex=Tool.getInt(output, offset+ TPDO+ 6, 1);
                            break;
                        }
                    } else if (Tool.getInt(output, offset + TPDO + 7, 1) == 17 &&
                               selectedLD != null) {
                        int tpdoLdId = Tool.getInt(output, offset + TPDO + 8, 4);
                        if (ldId == tpdoLdId) {
                            switch (Tool.getInt(output, offset + TPDO + 5, 1)) {
                            case 1:
                                selectedLD.setPowerSavingIdleIdentifier(Tool.getInt(
                                        output, offset + 4, 4));
                                selectedLD.setPowerSavingIdleTimeIndex(Tool.getInt(output, offset + TPDO + 6, 1));
                                break;
                            case 2:
                                selectedLD.setPowerSavingSleepIdentifier(Tool.getInt(
                                        output, offset + 4, 4));
                                selectedLD.setPowerSavingIdleTimeIndex(Tool.getInt(output, offset + TPDO + 6, 1));
                            }
                        }
                    }
                }
                offset += length;
            }
        }
        return tasks;
    }

    public synchronized void setMediaScanSchedule(int seqNum, int id,boolean isExeOnCtlrInit,long startDate,int period,
             boolean isExeConcurrent,
            int priority, int idType, int[] argv) throws AgentException, EIException {
        byte[] mediaScanParameter = cmd.setMediaScanSchedule(priority, idType,
                isExeConcurrent, argv);
        byte[] output = new byte[8];

        agent.ndPassThrough(cmd.setScheduledTask(seqNum, id,isExeOnCtlrInit,startDate,period,
                                                 mediaScanParameter), output,
                            deviceID);
        chkStatus(output);
    }

    public synchronized void setPowerSaving(int seqNum, int id,int powerSavingModeIndex,int time,
             int idType, int[] argv) throws AgentException, EIException {
        byte[] powerSavingParameter = cmd.setPowerSaving(powerSavingModeIndex, time,idType,
                 argv);
        byte[] output = new byte[8];
        agent.ndPassThrough(cmd.setPowerSavingTask(seqNum, id,
                                                 powerSavingParameter), output,
                            deviceID);
        chkStatus(output);
    }

    public synchronized LogicalVolume createAndGetLogicalVolume347(ArrayList lds, int writePolicy,
            int assign, int raidLev, int index) throws AgentException, EIException {
        byte[] dataBlock = new byte[8 + 4 * lds.size()];
        byte[] outputData = new byte[12];
        Tool.setValue(dataBlock, 0, 0, 4); // attributes
        Tool.setValue(dataBlock, lds.size(), 4, 1); // number of ld
        // Firmware without the 351 capability gets a RAID level of 0 regardless of raidLev.
        if (!this.support351FW) {
            Tool.setValue(dataBlock, 0, 5, 1); // raid level
        } else {
            Tool.setValue(dataBlock, raidLev, 5, 1);
        }
        // Write policy goes in bit 5 and assignment in bit 7 of byte 6, e.g. policy 1 with
        // assignment 1 gives 0xA0.
        Tool.setValue(dataBlock, (writePolicy << 5) | (assign << 7), 6, 1); // write policy and assignment
        Tool.setValue(dataBlock, 0, 7, 1);
        for (int i = 0; i < lds.size(); i++) {
            LogicalDrive ld = (LogicalDrive) lds.get(i);
            Tool.setValue(dataBlock, ld.getLogicalDriveID(), 8 + 4 * i, 4);
        }
        agent.ndPassThrough(cmd.setLogicalVolume(dataBlock), outputData, this.deviceID);
        chkStatus(outputData);

        // The new volume ID in reply bytes 8-11 is read back in a 108-byte record. Its 8-byte
        // header is stripped before it joins object group 13.
        long id = Tool.getLong(outputData, 8, 4);
        byte[] data = new byte[108];
        getLogicalVolume(id, data);
        LogicalVolume lv = new LogicalVolume347(Tool.shiftByte(data, 8), this);
        dataManager.getEIObjects(13).add(lv);
        return lv;
    }

    public synchronized LogicalVolume createAndGetLogicalVolume349(int raidLev, int raidVariation,
            int raidNLev, int stripeIdx, boolean mapLun, boolean mapSpare, boolean mapVolume,
            boolean initOnLine, int writePolicy, int assignCtlr, long drvSize, ArrayList LDs,
            int spareCount, int reserve, int index) throws AgentException, EIException {
        byte[] outputData = new byte[12];

        byte[] dataBlock = new byte[60 + 4 * LDs.size()];

        int maj = 0x00, min = 0x01;
        Tool.setValue(dataBlock, maj, 0, 1);
        Tool.setValue(dataBlock, min, 1, 1);
        Tool.setValue(dataBlock, 0x00, 2, 1);
        int entry = 0x00;
        entry |= 0x80;
        // Bit 0x80 of byte 3 marks the request as a volume entry. The same bit is required in the
        // entry read back below.
        Tool.setValue(dataBlock, entry, 0x03, 1);
        Tool.setValue(dataBlock, 0x00, 0x04, 4);
        Tool.setValue(dataBlock, (byte)stripeIdx, 0x08, 1);
        Tool.setValue(dataBlock, 0x00, 0x09, 1);
        int tolMemberDrvCount = LDs.size();
        Tool.setValue(dataBlock, tolMemberDrvCount, 0x0a, 2);
        Tool.setValue(dataBlock, raidLev, 0x0c, 1);
        Tool.setValue(dataBlock, raidVariation, 0x0d, 1);
        Tool.setValue(dataBlock, raidNLev, 0x0e, 2);
        // Drive size is shifted left 11 bits, so a size of 5 is sent as 10240.
        Tool.setValue(dataBlock, drvSize << 11, 0x10, 8);
        int flg = 0x00, addflg = 0x00, initLdflg = 0x00;
        if (initOnLine) {
            flg |= 0x01;
        }
        Tool.setValue(dataBlock, flg, 0x18, 2);
        if (mapLun) {
            addflg |= 0x01;
        }
        if (mapSpare) {
            addflg |= 0x02;
        }
        if (mapVolume) {
            addflg |= 0x04;
        }
        Tool.setValue(dataBlock, addflg, 0x1a, 2);
        initLdflg |= writePolicy; // LD Write Policy in bit 0~1
        // Controller 0 sets 0x08; any other value sets 0x0c. Combined with write policy 1 this
        // gives 0x09 or 0x0d.
        initLdflg |= (assignCtlr == 0? 0x08 : 0x0c); // CTRL assignment in bit 2~3
        Tool.setValue(dataBlock, initLdflg, 0x1c, 4);
        Tool.setValue(dataBlock, index, 0x20, 2);
        Tool.setValue(dataBlock, 0, 0x22, 2);
        Tool.setValue(dataBlock, spareCount, 0x24, 2);
        Tool.setValue(dataBlock, 0, 0x26, 1);
        Tool.setValue(dataBlock, reserve, 0x27, 1);
        Tool.setValue(dataBlock, 0x00, 0x28, 16);
        // Bytes 0x38-0x39 hold members plus spares. Bytes 0x3a-0x3b give 60 as the offset of the
        // member ID list that follows the header.
        Tool.setValue(dataBlock, tolMemberDrvCount + spareCount, 0x38, 2);
        Tool.setValue(dataBlock, 60, 0x3a, 2);

        // set member Logical Drive
        int offset = 60;
        for (int i = 0; i < LDs.size(); i++) {
            LogicalDrive ld = (LogicalDrive) LDs.get(i);
            Tool.setValue(dataBlock, ld.getLogicalDriveID(), offset + i * 4, 4);
        }

        agent.ndPassThrough(cmd.setNewLogicalDrive347(dataBlock), outputData,
                            this.deviceID);
        chkStatus(outputData);

        long ldID = Tool.getLong(outputData, 8, 4);
        outputData = new byte[132];
        // The new entry is read back into 132 bytes and its 8-byte status header is stripped
        // before parsing.
        getLogicalDrive347(ldID, outputData);
        chkStatus(outputData);
        LogicalVolume349 logicalVolume = new LogicalVolume349(Tool.
                shiftByte(outputData, 8), this);
        // A reply without bit 0x80 in byte 3 is a drive, not a volume, and is rejected with
        // EIException 98.
        if ((Tool.getInt(logicalVolume.source, 3, 1) & 0x80) != 0x80) {
            throw new EIException(98,
                                  "Get Logical Volume 349, the return entry is LD !");
        }
        ArrayList logicalVolumes = dataManager.getEIObjects(13);
        logicalVolumes.add(logicalVolume);
        return logicalVolume;
    }

    public synchronized void setLogicalVolumeWritePolicy(Object ld_lv, int writePolicy)
            throws AgentException, EIException {
        // Without 349 firmware, ld_lv must be a LogicalVolume. Bytes 4-7 mask bits 5 and 6 (0x60)
        // and bytes 8-11 carry the policy shifted into them. Otherwise the drive-level setter
        // handles it.
        if (!this.support349FW) {
            byte[] dataBlock = new byte[12];
            byte[] outputData = new byte[8];
            Tool.setValue(dataBlock, 8, 0, 4);
            Tool.setValue(dataBlock, 1 << 6 | 1 << 5, 4, 4);
            Tool.setValue(dataBlock, writePolicy << 5, 8, 4);
            agent.ndPassThrough(cmd.setLogicalVolume( ( (LogicalVolume) ld_lv).getId(),
                    dataBlock), outputData, deviceID);
            chkStatus(outputData);
        } else {
            setLogicalDriveWritePolicy(ld_lv, writePolicy);
        }
    }

    public synchronized void setLogicalVolumeAssignController(Object ld_lv, int assign)
            throws AgentException, EIException {
        // Without 349 firmware, ld_lv must be a LogicalVolume. Mask bit 7 (0x80) selects the
        // assignment field and the value is assign shifted into it.
        if (!this.support349FW) {
            byte[] dataBlock = new byte[12];
            byte[] outputData = new byte[8];
            Tool.setValue(dataBlock, 8, 0, 4);
            Tool.setValue(dataBlock, 1 << 7, 4, 4);
            Tool.setValue(dataBlock, assign << 7, 8, 4);
            agent.ndPassThrough(cmd.setLogicalVolume( ( (LogicalVolume) ld_lv).getId(),
                    dataBlock), outputData, deviceID);
            chkStatus(outputData);
        } else {
            setLogicalDriveAssignController(ld_lv, assign);
        }
    }

    public synchronized void setLogicalVolumeExpandSize(LogicalVolume lv, int index, long size, boolean online) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        if (!support349FW) {
            // Subtraction binds tighter than shift, so this is size << (20 - index). With index 0
            // and size 5 it sends 5 << 20 = 5242880.
            agent.ndPassThrough(cmd.setLogicalVolume(lv.getId(), size << 20 - index), outputData, deviceID);
        } else {
            int id = -1;
            id = lv.getId();
            // Same shift as the other branch: size << (20 - index).
            agent.ndPassThrough(cmd.expandLogicalDrive(false, id, size << 20 - index, online), outputData, deviceID);
        }
        chkStatus(outputData);
    }

    public synchronized void deleteLogicalVolume(LogicalVolume LV) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        if (!support349FW) {
            agent.ndPassThrough(cmd.deleteLogicalVolume(LV.getId()), outputData, deviceID);
        } else {
            agent.ndPassThrough(cmd.deleteLogicalDrive(LV.getId()), outputData, deviceID);
        }
        chkStatus(outputData);
        // remove deleted LV from LV list
        Iterator ite = dataManager.getEIObjects(13).iterator();
        while (ite.hasNext()) {
            LogicalVolume tmpRealLV = (LogicalVolume) ite.next();
            if (tmpRealLV.getId() == LV.getId()) {
                ite.remove();
                break;
            }
        }
    }

    public synchronized void setRs232Baudrate(int portIndex, int baudrateIndex) throws AgentException, EIException {
        byte[] outputData = new byte[12];
        agent.ndPassThrough(cmd.setRs232Baudrate(portIndex, baudrateIndex), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void setRs232Termination(int portIndex, int enable) throws AgentException, EIException {
        byte[] outputData = new byte[12];
        agent.ndPassThrough(cmd.setRs232Termination(portIndex, enable), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void setPageData(SetPageData page) throws AgentException, EIException {
        // The reply has 12 bytes plus the page-specific block.
        byte[] outputData = new byte[12 + page.getSpecificBlockLength()];
        agent.ndPassThrough(page.getDataBlock(), outputData, deviceID);
        chkStatus(outputData);
        // Local page data is updated only after the device accepted the change.
        page.updatePageData(this);
    }

    public synchronized void setNetworkChannel(String ip, String mask, String gateway, String V6ip, String V6mask,
                                               String V6gateway, String ip_R, String mask_R, String gateway_R, String V6ip_R,
                                               String V6mask_R, String V6gateway_R, int phyChNo,
                                               int ipType, int V6ipType)
            throws AgentException, EIException, UnknownHostException {
        byte[] outputData = new byte[12];
        Channel[] lan = this.getNetworkChannel();
        // These stay -1 when no channel has phyChNo, and -1 is then sent as the current mode.
        int curIpType = -1, curV6IpType = -1;
        for (int i = 0; i < lan.length; i++) {
            if (lan[i].getPhysicalChannelNumber() == phyChNo) {
                ArrayList mechList = new ArrayList();
                // With the new IP structure, the current IPv4 and IPv6 modes come from the channel
                // as a pair.
                if (supportNewIPStruc()) {
                    int[] type = lan[i].getV6ChannelType();
                    curIpType = type[0];
                    curV6IpType = type[1];
                } else {
                    if (mechList.size() > 1) {
                        curIpType = 0;
                    } else if (mechList.size() == 1) {
                        int type = ((Integer) mechList.get(0)).intValue();
                        if (type == 1) {
                            curIpType = 1;
                        } else if (type == 2) {
                            curIpType = 2;
                        } else if (type == 3) {
                            curIpType = 3;
                        }
                    }
                }
            }
        }
        int clear = 0;
        if (supportNewIPStruc()) {
            int maj = 0x0;
            int min = 0x04;
            // IPv6 type 2 is handled as static with no address. The slot is cleared and no IPv6
            // address is set.
            if (V6ipType == 2) {
                V6ipType = 0;
                V6ip = null;
                V6mask = null;
                V6gateway = null;
            }
            // A dynamic mode on either protocol needs the slot cleared before the new modes are
            // set.
            if (ipType > 0 || V6ipType > 0) {
                //clear slot
                agent.ndPassThrough(cmd.clearIP(maj, min, phyChNo), outputData, deviceID);
                chkStatus(outputData);
                // Counts the clear so the static path below does not clear the slot a second time.
                clear++;
                //set mode
                agent.ndPassThrough(cmd.setNetChannelMode(maj, min, phyChNo, ipType, curIpType, V6ipType, curV6IpType), outputData, deviceID);
                chkStatus(outputData);
            } //else if both non-dhcp, config both
            if (ipType == 0 || V6ipType == 0) {
                if (clear == 0) {
                    //clear slot
                    agent.ndPassThrough(cmd.clearIP(maj, min, phyChNo), outputData, deviceID);
                    chkStatus(outputData);
                }
                // A protocol in a dynamic mode gets no static address, even if one was passed.
                if (ipType > 0) {
                    ip = null;
                    mask = null;
                    gateway = null;
                }
                if (V6ipType > 0) {
                    V6ip = null;
                    V6mask = null;
                    V6gateway = null;
                }
                // Static IPv4 is sent only when address, mask and gateway are all given. The _R
                // values are optional and go as null. getByName also accepts host names, which may
                // need a lookup, and throws UnknownHostException when one cannot be resolved.
                if (ip != null && mask != null && gateway != null) {
                    agent.ndPassThrough(cmd.setIPV4(maj, min, InetAddress.getByName(ip).getAddress(), InetAddress.getByName(mask).getAddress(),
                                    InetAddress.getByName(gateway).getAddress(),
                                    ip_R == null ? null : InetAddress.getByName(ip_R).getAddress(), mask_R == null ? null : InetAddress.getByName(mask_R).getAddress(),
                                    gateway_R == null ? null : InetAddress.getByName(gateway_R).getAddress(), phyChNo),
                            outputData, deviceID);
                    chkStatus(outputData);
                }
                if (V6ip != null && V6mask != null && V6gateway != null) {
                    // V6mask is a decimal prefix length, so "64" becomes
                    // FFFF:FFFF:FFFF:FFFF:0:0:0:0. A non-numeric value throws
                    // NumberFormatException.
                    agent.ndPassThrough(cmd.setIPV6(maj, min, InetAddress.getByName(V6ip).getAddress(), InetAddress.getByName(getNetMask(Integer.parseInt(V6mask))).getAddress(),
                                    InetAddress.getByName(V6gateway).getAddress(),
                                    V6ip_R == null ? null : InetAddress.getByName(V6ip_R).getAddress(), V6mask_R == null ? null : InetAddress.getByName(getNetMask(Integer.parseInt(V6mask_R))).getAddress(),
                                    V6gateway_R == null ? null : InetAddress.getByName(V6gateway_R).getAddress(), phyChNo),
                            outputData, deviceID);
                    chkStatus(outputData);
                }
            } //else if both dhcp, do nothing
        } else {
            // This path sends IPv4 only, in one command that also carries the new and current
            // mode.
            agent.ndPassThrough(cmd.setNetChannel(Tool.getIpByte(ip), Tool.getIpByte(mask), Tool.getIpByte(gateway), phyChNo, ipType, curIpType), outputData, deviceID);
            chkStatus(outputData);
        }
    }

    // builds an IPv6 netmask string from a prefix length
    public String getNetMask(int len) {
        // tmp[n] is a group with its top n bits set. tmp[0] is never used, since rem 0 writes "0".
        String[] tmp = {"", "8000", "c000", "e000", "f000", "f800", "fc00", "fe00", "ff00", "ff80", "ffc0", "ffe0", "fff0", "fff8", "fffc", "fffe"};
        // Expects 0 to 128. For example, 68 gives four FFFF groups, then F000 from rem 4, then
        // zeros: FFFF:FFFF:FFFF:FFFF:F000:0:0:0.
        int one = len / 16;
        int rem = len % 16;
        StringBuffer buf = new StringBuffer();
        int cnt = 0;
        for (int i = 0; i < one; i++) {
            buf.append("ffff");
            cnt++;
            if (cnt < 8) {
                buf.append(":");
            }
        }
        // Prefix 128 fills all 8 groups and returns without a trailing colon.
        if (cnt == 8) {
            return buf.toString().toUpperCase();
        }
        for (int i = 0; i < (8 - one); i++) {
            if (i == 0 && rem != 0) {
                buf.append(tmp[rem]);
            } else {
                buf.append("0");
            }
            cnt++;
            if (cnt < 8) {
                buf.append(":");
            }
        }
        return buf.toString().toUpperCase();
    }

    public synchronized void setHostLun(int chlLogicalNum, int scsiId, int lunNum, int startIdx, int desCount,
                                        int LdLvId, int partNum) throws AgentException, EIException {
        long partNo = partNum;
        byte[] dataBlock = new byte[8];
        byte[] outputData = new byte[8];
        // 8-byte block: volume ID in bytes 0-3, partition in byte 4, bytes 5-7 zero.
        Tool.setValue(dataBlock, LdLvId, 0, 4);
        Tool.setValue(dataBlock, partNo, 4, 1);
        Tool.setValue(dataBlock, 0, 5, 3);
        agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lunNum, startIdx, desCount, dataBlock), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void deleteHostLun(int chlLogicalNum, int scsiId, int lunNum) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.deleteScsiLun(chlLogicalNum, scsiId, lunNum), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void addHostLunFilter(int chlLogicalNum, int scsiId, int lun, int filterType,
                                              int writeMode, int LdLvId, int partitionNo, String strMask,
                                              String strId, String strName) throws AgentException, EIException {
        byte[] mask = new byte[8];
        // strMask must be 16 hex digits. Byte pairs are stored in reverse, so "0102030405060708"
        // becomes 08 07 ... 01.
        for (int i = 7; i >= 0; i--) {
            mask[7 - i] = (byte) Integer.parseInt(strMask.substring(2 * i, 2 * (i + 1)), 16);
        }
        long partNo = partitionNo;
        // An all-F mask needs no mask descriptor; any other mask adds one. Every started 8
        // characters of the name adds another.
        int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
        int startDescriptor = descriptor;
        if (strName != null && strName.length() > 0) {
            descriptor = descriptor + (int) Math.floor((double) strName.length() / 8);
            if (strName.length() % 8 != 0)
                descriptor++;
        }
        // The block is one 20-byte header plus 20 bytes per descriptor. A non-all-F mask with a
        // 10-character name gives 3 descriptors and 80 bytes.
        byte[] dataBlock = new byte[20 * (descriptor + 1)];
        byte[] outputData = new byte[8];

        // Bit 3 is set whenever any descriptor follows the header.
        Tool.setValue(dataBlock, filterType << 1 | writeMode << 2 | (descriptor == 0 ? 0 : 8), 0, 1);//set Filtering Enable, Write Protect Enable and Identifier Type
        Tool.setValue(dataBlock, 0, 1, 3); //3 reserved bytes
        Tool.setValue(dataBlock, LdLvId, 4, 4);
        Tool.setValue(dataBlock, partitionNo, 8, 1);
        Tool.setValue(dataBlock, 0, 9, 3);
        // Without IQN support the ID is 16 hex digits, byte-reversed like the mask. With it, strId
        // is parsed as one hex int, so above 7FFFFFFF parseInt throws.
        if (!this.supportIscsiIQN()) {
            byte[] id = new byte[8];
            for (int i = 7; i >= 0; i--) {
                id[7 - i] = (byte) Integer.parseInt(strId.substring(2 * i, 2 * (i + 1)), 16);
            }
            Tool.setValue(dataBlock, id, 12, 8);
        } else {
            Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
        }
        if (!strMask.toLowerCase().equals("ffffffffffffffff")) {
            // Flag 8 marks that name descriptors follow the mask descriptor.
            Tool.setValue(dataBlock, (strName != null && strName.length() > 0) ? 8 : 0, 20, 1);
            Tool.setValue(dataBlock, 0, 21, 11);
            Tool.setValue(dataBlock, mask, 32, mask.length);
        }
        for (int i = startDescriptor + 1, j = 0; i <= descriptor; i++, j++) {
            // The last name descriptor is flagged 1 and earlier ones 9, which marks where the
            // chain ends.
            if (i == descriptor) {
                Tool.setValue(dataBlock, 1, 20 * i, 1);
            } else {
                Tool.setValue(dataBlock, 9, 20 * i, 1);
            }
            Tool.setValue(dataBlock, 0, 20 * i + 1, 11);
            int startIdx = j * 8;
            int endIdx = startIdx + 8;
            // The last chunk may be shorter than 8 characters and is written with its own length.
            endIdx = strName.length() <= endIdx ? strName.length() : endIdx;
            byte[] nameBlock = strName.substring(startIdx, endIdx).getBytes();
            Tool.setValue(dataBlock, nameBlock, 20 * i + 12, endIdx - startIdx);
        }
        agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lun, 0xFFFF, descriptor + 1, dataBlock), outputData, deviceID);
        Tool.printHexBytes(outputData, "addHostLunFilter o ");
        chkStatus(outputData);
    }

    public synchronized void setChannelParameter(Channel chl, int index, int mask, int value)
            throws AgentException, EIException {
        byte[] dataBlock = new byte[12];
        byte[] outputData = new byte[8];

        // The block holds index, mask and value, 4 bytes each.
        Tool.setValue(dataBlock, index, 0, 4);
        Tool.setValue(dataBlock, mask, 4, 4);
        Tool.setValue(dataBlock, value, 8, 4);
        agent.ndPassThrough(cmd.setChannelData(chl.getPhysicalChannelNumber(), 0, 0, 0x01, dataBlock), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void setChannelIscsiGroup(Channel chl, int index, int mask, int value)
            throws AgentException, EIException {
        int maj = 0x0;
        int min = 0x02;
        byte[] dataBlock = new byte[12];
        byte[] outputData = new byte[8];

        Tool.setValue(dataBlock, index, 0, 4);
        Tool.setValue(dataBlock, mask, 4, 4);
        Tool.setValue(dataBlock, value, 8, 4);
        agent.ndPassThrough(cmd.setChannelData(chl.getPhysicalChannelNumber(), 0, maj, min, dataBlock), outputData, deviceID);

        // Reply layout: operation in bytes 2-3, status in bytes 4-5, additional status in bytes
        // 6-7.
        int op = Tool.getInt(outputData, 2, 2);
        int status = Tool.getInt(outputData, 4, 2);
        int addstatus = Tool.getInt(outputData, 6, 2);
        // Status 0 with additional status 1 is raised here, before chkStatus looks at the reply.
        if (status == 0x00 && addstatus == 0x01) {
            throw new EIException(status, addstatus, op);
        }
        chkStatus(outputData);
    }


    public synchronized void setChannelScsiIds(Channel chl, int pids[], int sids[]) throws AgentException, EIException {
        int pidMap = 0;
        int sidMap = 0;
        int base = 0;
        byte[] dataBlock = null;
        byte[] outputData = new byte[8];

        // With mode bit 0 clear, only pids[0] and sids[0] are sent. Each goes as a 12-byte entry
        // of index, zero mask and value, and the secondary entry (index 5) comes first when
        // present. pids must hold at least one ID here.
        if ((chl.getChannelMode() & 1) == 0) {
            int offset = 0;
            if(sids != null && sids.length > 0){
                dataBlock = new byte[24];
                Tool.setValue(dataBlock, 5, 0, 4);//id-target ID
                Tool.setValue(dataBlock, 0, 4, 4);
                Tool.setValue(dataBlock, sids[0], 8, 4);
                offset = 12;
            }else{
                dataBlock = new byte[12];
            }
            Tool.setValue(dataBlock, 4, offset, 4);//id-target ID
            Tool.setValue(dataBlock, 0, offset + 4, 4);
            Tool.setValue(dataBlock, pids[0], offset + 8, 4);
        } else {

            // Each ID sets one bit in a 16-bit map, so every ID must lie in the same block of 16.
            for (int i = 0; pids != null && i < pids.length; i++) {
                // Integer division already truncates, so base is id / 16 and the bit is id mod 16.
                // For example, id 18 gives base 1 and bit 2 (0x0004).
                base = (int) Math.ceil(pids[i] / 16);
                pidMap = pidMap | (1 << (pids[i] - (base * 16)));
            }
            for (int i = 0; sids != null && i < sids.length; i++) {
                base = (int) Math.ceil(sids[i] / 16);
                sidMap = sidMap | (1 << (sids[i] - (base * 16)));
            }

            if ((chl.getChannelType() & 0x3f) == Channel.FIBER) {
                dataBlock = new byte[24];
            } else {
                dataBlock = new byte[12];
            }
            Tool.setValue(dataBlock, 4, 0, 4);//id-target ID
            Tool.setValue(dataBlock, 0, 4, 4);
            Tool.setValue(dataBlock, pidMap, 8, 2);
            Tool.setValue(dataBlock, sidMap, 10, 2);
            if ((chl.getChannelType() & 0x3f) == Channel.FIBER) {
                Tool.setValue(dataBlock, 0x03, 12, 4);
                Tool.setValue(dataBlock, 0, 16, 4);
                // base holds the block of the last ID processed: the last secondary ID if there is
                // one, otherwise the last primary ID. Base 1 is written as 32.
                Tool.setValue(dataBlock, base << 5, 20, 4);
            }
        }
        // Type is 1 or 2 from the mode bit. Channels that are neither drive nor host are addressed
        // by physical number with type 0.
        int type = (chl.getChannelMode() & 1) + 1;
        int chlNum = chl.getLogicalChannelNumber();
        if (!chl.isDrive() && !chl.isHost()) {
            type = 0;
            chlNum = chl.getPhysicalChannelNumber();
        }
        agent.ndPassThrough(cmd.setChannelData(chlNum, type, 1, 1, dataBlock), outputData, deviceID);
        chkStatus(outputData);
    }

    /**
     * Not synchronized, unlike the other commands of this class.
     */
    public void setChannelScsiIdInMap(Channel chl, byte[] idMap)
            throws AgentException, EIException {
        byte[] dataBlock = null;
        byte[] outputData = new byte[8];

        // Same layout as setChannelScsiIds. A 2-byte idMap sends a secondary entry (index 5)
        // first; otherwise only idMap[0] is sent.
        if ((chl.getChannelMode() & 1) == 0) {
            int offset = 0;
            if(idMap.length == 2){
                dataBlock = new byte[24];
                Tool.setValue(dataBlock, 5, 0, 4);//id-target ID
                Tool.setValue(dataBlock, 0, 4, 4);
                Tool.setValue(dataBlock, idMap[1], 8, 4);
                offset = 12;
            }else{
                dataBlock = new byte[12];
            }
            Tool.setValue(dataBlock, 4, offset, 4);//id-target ID
            Tool.setValue(dataBlock, 0, offset + 4, 4);
            Tool.setValue(dataBlock, idMap[0], offset + 8, 4);
        } else {
            // In map mode idMap is copied raw from byte 8, so it can hold at most 4 bytes.
            dataBlock = new byte[12];
            Tool.setValue(dataBlock, 4, 0, 4);//id-target ID

            Tool.setValue(dataBlock, 0, 4, 4);
            Tool.setValue(dataBlock, idMap, 8, idMap.length);
        }
        int type = (chl.getChannelMode() & 1) + 1;
        agent.ndPassThrough(cmd.setChannelData(chl.getLogicalChannelNumber(), type, 1, 1, dataBlock), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void addWwn(String strId, String strName) throws AgentException, EIException {
        byte[] id = new byte[8];
        // strId must be 16 hex digits, stored byte-reversed.
        for (int i = 7; i >= 0; i--) {
            id[7 - i] = (byte) Integer.parseInt(strId.substring(2 * i, 2 * (i + 1)), 16);
        }
        // One 12-byte descriptor per started 8 name characters. strName must be non-null, and an
        // empty name sends only the header.
        int descriptor = (int) Math.floor((double) strName.length() / 8);
        if (strName.length() % 8 != 0)
            descriptor++;
        // For example, a 10-character name gives 2 descriptors and 36 bytes.
        byte[] dataBlock = new byte[12 * (descriptor + 1)];
        byte[] outputData = new byte[8];

        Tool.setValue(dataBlock, 8, 0, 1);//set Filtering Enable, Write Protect Enable and Identifier Type
        Tool.setValue(dataBlock, 0, 1, 1); //reserved bytes
        Tool.setValue(dataBlock, 0xff, 2, 1);//valid
        Tool.setValue(dataBlock, 0, 3, 1);//LUN
        Tool.setValue(dataBlock, id, 4, 8);
        for (int i = 1; i <= descriptor; i++) {
            // The last name descriptor is flagged 1 and earlier ones 9.
            if (i == descriptor) {
                Tool.setValue(dataBlock, 1, 12 * i, 1);
            } else {
                Tool.setValue(dataBlock, 9, 12 * i, 1);
            }
            Tool.setValue(dataBlock, 0, 12 * i + 1, 3);
            int startIdx = (i - 1) * 8;
            int endIdx = startIdx + 8;
            endIdx = strName.length() <= endIdx ? strName.length() : endIdx;
            byte[] nameBlock = strName.substring(startIdx, endIdx).getBytes();
            Tool.setValue(dataBlock, nameBlock, 12 * i + 4, endIdx - startIdx);
        }
        agent.ndPassThrough(cmd.addWwn(descriptor + 1, dataBlock), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void deleteWwn(int entryIndex) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.deleteWwn(entryIndex), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void scanScsiDevice(int logicalChannelNumber, int scsiId, int scisLun,
                                            int operation, int action) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.identifyScsiDevice(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void scanScsiDevice(int logicalChannelNumber, int scsiId, int scisLun,
                                            int operation) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.scanScsiDevice(logicalChannelNumber, scsiId, scisLun, operation), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void addClearScsiDevice(int logicalChannelNumber, int scsiId, int scisLun,
                                                int operation, int action) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.addClearScsiDevice(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void lowLevelFormatDrive(int logicalChannelNumber, int scsiId, int scisLun,
                                                 int operation, int action) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.lowLevelFormatDrive(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized int[] getFormatReadWriteStatus(int logicalChannelNumber, int scsiId, int scisLun,
                                                       int operation, int action) throws AgentException, EIException {
        byte[] outputData = new byte[16];
        agent.ndPassThrough(cmd.getFormatReadWriteTestStatus(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
        chkStatus(outputData);
        int[] ret = new int[2];
        // Returns bytes 6-7 and byte 8 of the reply.
        ret[0] = Tool.getInt(outputData, 6, 2);
        ret[1] = Tool.getInt(outputData, 8, 1);
        return ret;
    }

    public synchronized void readWriteTestDrive(int logicalChannelNumber, int scsiId, int scisLun,
                                                int operation, int action, int modeFlag) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.readWriteTestDrive(logicalChannelNumber, scsiId, scisLun, operation, action, modeFlag), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized void driveFormatReadWriteOp(int logicalChannelNumber, int scsiId, int scisLun,
                                                    int operation, int action) throws AgentException, EIException {
        byte[] outputData = new byte[16];
        // Same request as getFormatReadWriteStatus, with the reply discarded after the status
        // check.
        agent.ndPassThrough(cmd.getFormatReadWriteTestStatus(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized int[] getFormatReadWriteProgress(int logicalChannelNumber, int scsiId, int scisLun,
                                                         int operation, int action) throws AgentException, EIException {
        byte[] outputData = new byte[16];
        agent.ndPassThrough(cmd.getFormatReadWriteTestStatus(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
        // The disk type is read before chkStatus. When it is not 1 the method returns {-1, -1} and
        // the status is never checked.
        int diskType = Tool.getInt(outputData, 6, 2);
        if (diskType != 1) {
            int[] ret = new int[2];
            ret[0] = -1;
            ret[1] = -1;
            return ret;
        }
        chkStatus(outputData);
        int[] ret = new int[2];
        // Only the low 12 bits of bytes 14-15 hold the progress, 0 to 4095.
        ret[0] = Tool.getInt(outputData, 14, 2) & 0xFFF;
        ret[1] = Tool.getInt(outputData, 9, 1);
        return ret;
    }

    public synchronized void readEvent(int source, int severity, int index) throws AgentException, EIException {
        byte[] outputData = new byte[256];
        agent.ndPassThrough(cmd.readEvent(source, severity, index), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized int getServiceStatus() throws AgentException, EIException {
        byte[] outputData = new byte[8];
        // This sends 0 and returns bytes 6-7; setServiceStatus sends 1.
        agent.ndPassThrough(cmd.miscGetService(0), outputData, deviceID);
        chkStatus(outputData);
        return Tool.getInt(outputData, 6, 2);
    }

    public synchronized void setServiceStatus() throws AgentException, EIException {
        byte[] outputData = new byte[8];
        agent.ndPassThrough(cmd.miscGetService(1), outputData, deviceID);
        chkStatus(outputData);
    }

    public void initAllSAFTEDevices() throws AgentException, EIException {
    	initAllSAFTEDevices(this.SAFTEDevices);
    }
    
    public synchronized void initAllSAFTEDevices(ConcurrentHashMap SAFTEDevices) throws AgentException, EIException {
    	initAllSAFTEDevices(SAFTEDevices, false);
    }
    /**
     * The whole scan runs under the object lock, including the update-mode pauses.
     */
    public synchronized void initAllSAFTEDevices(ConcurrentHashMap SAFTEDevices, boolean update) throws AgentException, EIException {
    	int I2CIndex = 0;
		int SESIndex = 0;
		// The map is rebuilt from scratch on each call, so a capability or descriptor check that
		// returns early leaves it empty.
		SAFTEDevices.clear();
		if(this.isSupportBatchEICmd()) {
			// Bit 0 of target capabilities must be set before any unit is scanned.
			if ((getTargetCapabilities(0x00) & 1) != 1) {
			    return;
			}
			int[] unitDescriptor = getLogicalUnitDescriptor();
			if (unitDescriptor == null) {
			    return;
			}
			byte[][] EICmds = new byte[unitDescriptor.length][];
			for(int i=0;i<EICmds.length;i++) {
				EICmds[i] = cmd.getControllerConfig(1, 
						1,tcmd.getLogicalUnitConfiguration(type, unitDescriptor[i]));
			}
			byte[][] ResultEICmds = executeBatchEICmd(EICmds);
			for(int i=0;i<ResultEICmds.length;i++) {
				// Each batch reply starts with a 12-byte header that is stripped here, the same
				// header getLogicalUnitConfiguration skips in the per-command path.
				SAFTEUnit unit = new SAFTEUnit(this, Tool.shiftByte(ResultEICmds[i], 12), unitDescriptor[i]);
				if(unit.typeCode == 3) {
					unit.I2CIndex = I2CIndex;
					I2CIndex +=1;
				} else if(unit.typeCode == 4) {
					ArrayList chls = dataManager.getEIObjects(10);
					boolean isEnclosure = false;
					for(int c=0; chls!=null && c<chls.size(); c++) {
					    Channel chl = (Channel)chls.get(c);
						if(chl.getPhysicalChannelNumber() == unit.channelNum) {
							int chlType = chl.getChannelType();
							if(chlType == Channel.SATA || chlType == Channel.SAS || chlType == Channel.PATA) {
								isEnclosure = true;
								break;
							}
						}
					}
					unit.SESIndex = SESIndex;
					// An SES unit on a SATA, SAS or PATA channel that is not the first SES unit
					// takes index 0, and every typeCode 4 unit already stored as a key moves up by
					// one. For example, with A=0 and B=1 stored, enclosure C becomes 0, A becomes
					// 1, B becomes 2, and the counter goes on to 3. Units that never got a key are
					// not shifted.
					if(isEnclosure && SESIndex>0) {
						unit.SESIndex = 0;
						Iterator units = SAFTEDevices.keySet().iterator();
						while(units.hasNext()) {
							SAFTEUnit myUnit = (SAFTEUnit)units.next();
							if(myUnit.typeCode == 4) {
								myUnit.SESIndex +=1;
							}
						}
					}
					SESIndex +=1;
				}
				// Only typeCode 3 and 4 units take an index, and units above 4 are skipped after
				// that step without being stored.
				if (unit.typeCode >4) {
				    continue;
				}
				int[] deviceDescriptor = getDeviceDescriptor(unitDescriptor[i]);
				if (deviceDescriptor == null) {
				    continue;
				}
				byte[][] EICmds2 = new byte[deviceDescriptor.length][];
				for(int j=0;j<EICmds2.length;j++) {
					EICmds2[j] = cmd.getControllerConfig(1, 
							1,tcmd.getDeviceConfiguration(type, deviceDescriptor[j])); 
				
				}		
				byte[][] ResultEICmds2 = executeBatchEICmd(EICmds2);

				SAFTEDevice[] tmpdevices = new SAFTEDevice[ResultEICmds2.length];
				byte[][] EICmds3 = new byte[ResultEICmds2.length][];
				for(int j=0;j<ResultEICmds2.length;j++) {
					tmpdevices[j] = new SAFTEDevice(this, Tool.shiftByte(ResultEICmds2[j], 
							12), deviceDescriptor[j],unit).getDevice();
					// The status request needs the descriptor and the data format revision parsed
					// from the configuration reply, so it cannot share a batch with the
					// configuration request.
					EICmds3[j] = cmd.getControllerConfig(1, 
							1,tcmd.getDeviceStatus(tmpdevices[j].descriptor, 
							tmpdevices[j].dataFormatRevMaj, tmpdevices[j].dataFormatRevMin)); 
				}
				byte[][] ResultEICmds3 = executeBatchEICmd(EICmds3);
				for(int j=0;j<ResultEICmds3.length;j++) {
					SAFTEDevice device = tmpdevices[j];
					device.parseStatus(Tool.shiftByte(ResultEICmds3[j], 12));
				}
				// batch DeviceConfiguration_FruId cmd	
				getDeviceConfigurationFruId_batch(tmpdevices);	
				for (int j=0; j<tmpdevices.length; j++) {
					try {
					    CopyOnWriteArrayList values;
					    // A unit's list is created on its first device, so a unit with no devices
					    // never becomes a key.
					    if ((values = (CopyOnWriteArrayList)SAFTEDevices.get(unit)) == null) {
					        values = new CopyOnWriteArrayList();
					        SAFTEDevices.put(unit, values);
					    }
					    values.add(tmpdevices[j]);
					} catch (Exception ex) {
					    ex.printStackTrace();
					}
					// In update mode it pauses 25 ms after each device, and the object lock stays
					// held during the pause.
					if (update) {
					    try {
					        Thread.sleep(25);
					    } catch (Exception e1) {
					        
					    }
					}
				}
			}
		} else { 
			if ((getTargetCapabilities(0x00) & 1) != 1) {
			    return;
			}
			int[] unitDescriptor = getLogicalUnitDescriptor();
			if (unitDescriptor == null) {
			    return;
			}
			for (int i=0; i<unitDescriptor.length; i++) {
			    byte[] unitConfig = new byte[512];			
				getLogicalUnitConfiguration(unitDescriptor[i], unitConfig);
				SAFTEUnit unit = new SAFTEUnit(this, unitConfig, unitDescriptor[i]);
				if(unit.typeCode == 3) {
					unit.I2CIndex = I2CIndex;
					I2CIndex +=1;
				} else if(unit.typeCode == 4) {
					ArrayList chls = dataManager.getEIObjects(10);
					boolean isEnclosure = false;
					for(int c=0; chls!=null && c<chls.size(); c++) {
						Channel chl = (Channel)chls.get(c);
						if(chl.getPhysicalChannelNumber() == unit.channelNum) {
							int chlType = chl.getChannelType();
							if(chlType == Channel.SATA || chlType == Channel.SAS || chlType == Channel.PATA) {
								isEnclosure = true;
								break;
							}
						}
					}
					unit.SESIndex = SESIndex;
					if(isEnclosure && SESIndex>0) {
						unit.SESIndex = 0;
						Iterator units = SAFTEDevices.keySet().iterator();
						while(units.hasNext()) {
							SAFTEUnit myUnit = (SAFTEUnit)units.next();
							if(myUnit.typeCode == 4) {
								myUnit.SESIndex +=1;
							}
						}
					}
					SESIndex +=1;
				}
				if (unit.typeCode > 4) {
				    continue;
				}
				int[] deviceDescriptor = getDeviceDescriptor(unitDescriptor[i]);
				if (deviceDescriptor == null) {
				    continue;
				}
				for (int j=0;j<deviceDescriptor.length;j++) {
				    byte[] deviceConfig = new byte[512];
					getDeviceConfiguration(deviceDescriptor[j], deviceConfig);
					SAFTEDevice device = new SAFTEDevice(this, deviceConfig, deviceDescriptor[j], unit).getDevice();
					getDeviceStatus(device);
					// typeCode 11 devices read FRU type 34 and a failure clears supportFruId;
					// other devices read type 50 and failures are ignored. The batch path uses the
					// same mapping.
					if (device.typeCode == 11) {
						try {
							getDeviceConfigurationFruId(device, 34);
						} catch (EIException ee) {
						    supportFruId = false;
						}
					} else {
						try {
							getDeviceConfigurationFruId(device, 50);
						} catch (EIException ee) {
						}
					}
					try {
					    CopyOnWriteArrayList values;
					    if ((values = (CopyOnWriteArrayList)SAFTEDevices.get(unit)) == null) {
					        values = new CopyOnWriteArrayList();
					        SAFTEDevices.put(unit, values);
					    }
					    values.add(device);
					} catch (Exception ex) {
					    ex.printStackTrace();
					}
					if (update) {
					    try {
					        Thread.sleep(25);
					    } catch (Exception e1) {
					        
					    }
					}
				}
			}
		} 
		return;
    }

    public synchronized int getTargetCapabilities(int type) throws AgentException, EIException {
        int rc = 0;
        byte[] output = new byte[44];
        getControllerConfiguration(1, 1, tcmd.getTargetConfiguration(type), output);
        // The 2-byte capability field sits at byte 32 (12 + 8 + 12).
        rc = Tool.getInt(output, 12 + 8 + 12, 2);
        return rc;
    }

    public synchronized int[] getLogicalUnitDescriptor() throws AgentException, EIException {
        int[] rc = null;
        int type = 1;
        int classQualifier = 0;
        byte[] output = new byte[268];
        getControllerConfiguration(1, 1, tcmd.getLogicalUnitDescriptor(type, classQualifier), output);
        // The count is at byte 30, and 4-byte entries start at byte 32 with an 8-byte stride. The
        // 268-byte buffer covers 30 entries, the last at bytes 264 to 267.
        int count = Tool.getInt(output, 10 + 8 + 12, 2);
        rc = new int[count];
        for (int i = 0; i < count; i++) {
            rc[i] = Tool.getInt(output, 12 + 8 * i + 8 + 12, 4);
        }
        return rc;
    }

    public synchronized int[] getDeviceDescriptor(int unitDescriptor) throws AgentException, EIException {
        int[] rc = null;
        int type = 1;
        byte[] output = new byte[524];
        getControllerConfiguration(1, 1, tcmd.getDeviceDescriptor(type, unitDescriptor), output);
        // The count is at byte 34, and entries start at byte 36 with an 8-byte stride. The
        // 524-byte buffer covers 61 entries.
        int count = Tool.getInt(output, 14 + 8 + 12, 2);
        rc = new int[count];
        for (int i = 0; i < count; i++) {
            rc[i] = Tool.getInt(output, 16 + 8 * i + 8 + 12, 4);
        }
        return rc;
    }

    public synchronized void getGeneralUpdateSeqNum(byte[] outputData) throws AgentException, EIException {
        // The buffer gets 12 extra bytes for the reply header, and only the bytes after it are
        // copied to the caller.
        byte[] out = new byte[outputData.length + 12];
        getControllerConfiguration(1, 1, tcmd.getGeneralUpdateSeqNum(), out);
        System.arraycopy(out, 12, outputData, 0, outputData.length);
    }

    public synchronized void getLogicalUnitConfiguration(int descriptor, byte[] outputData) throws AgentException, EIException {
        byte[] out = new byte[outputData.length + 12];
        getControllerConfiguration(1, 1, tcmd.getLogicalUnitConfiguration(type, descriptor), out);
        System.arraycopy(out, 12, outputData, 0, outputData.length);
    }

    public synchronized void getDeviceConfiguration(int descriptor, byte[] outputData) throws AgentException, EIException {
        byte[] out = new byte[outputData.length + 12];
        getControllerConfiguration(1, 1, tcmd.getDeviceConfiguration(type, descriptor), out);
        System.arraycopy(out, 12, outputData, 0, outputData.length);
    }

    public synchronized byte[] getDevicePlaneID(int descriptor) throws AgentException, EIException {
        byte[] out = new byte[160]; // big enough
        getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationOEM(34, descriptor, 0, 0), out);

        // The first request, with length 0, asks only for the data length, and a nonzero status at
        // byte 16 throws.
        int status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Get FRU-ID Length Cmd Error");
        }
        byte[] date1 = Tool.shiftByte(out, 20);
        Tool.getInt(date1, 4, 4);
        // The length is taken from byte 28 of the reply (20 + 8).
        int len = Tool.getInt(date1, 8, 4);
        byte[] result = new byte[128]; // maximum data length 128
        int returnLen = 0;
        // A zero length returns zero bytes without sending a data request.
        if (len == 0) { // data length not exists
            return Tool.getByte(result, 0, returnLen);
        }

        int blkSize = 256;
        int remain = len;
        int fetchSize = 0;

        // Only one data request is sent, for at most 256 bytes.
        if (remain < blkSize) {
            fetchSize = remain;
        } else {
            fetchSize = blkSize;
        }
        getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationOEM(34, descriptor, fetchSize, 0), out);

        status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Get FRU-ID Data Cmd Error");
        }

        byte[] data2 = Tool.shiftByte(out, 20);
        // The returned length is at byte 32 of the reply, and the data starts at byte 40.
        returnLen = Tool.getInt(data2, 12, 4);
        Tool.setValue(result, Tool.shiftByte(data2, 20), 0, returnLen);
        return Tool.getByte(result, 0, returnLen);
    }

    public synchronized void getDeviceConfigurationFruId_batch(SAFTEDevice[] devices) throws AgentException, EIException {
		byte[][] EICmds = new byte[devices.length][];
		int[] totallength = new int[devices.length];
		for(int i=0;i<EICmds.length;i++) {		
			int type = 0x0;
			if (devices[i].typeCode == 11) {
				type = 34;	//0x22
			} else {
				type = 50;		//0x32
			}
			EICmds[i] = cmd.getControllerConfig(1, 
					1,tcmd.getDeviceConfigurationFruId(type, 
					devices[i].descriptor, 0, 0)); 
		}	
		byte[][] ResultEICmds = executeBatchEICmd(EICmds);
		boolean continueLoop = false;
		for(int i=0;i<devices.length;i++) {
			byte[] output = Tool.shiftByte(ResultEICmds[i], 12);
			// Status is read at byte 16 of the unshifted reply, which is byte 4 of output.
			int status = Tool.getInt(ResultEICmds[i], 16, 2);
			if (status != 0) {
				totallength[i] = 0;
				if (devices[i].typeCode == 11) {
					supportFruId = false;
				}
			} else {
			    totallength[i] = devices[i].getFruIdTotalLength(output);
			    if (totallength[i] > 0) {
			        continueLoop = true;
			    }
			}
		}
		// Reads go in 512-byte chunks, and each pass batches only the devices with data left. For
		// totals 1000 and 300, pass 1 reads both at offset 0, leaving 488 and -212, so pass 2
		// reads only the first device at offset 512.
		int len = 512;
		int[] offset = new int[devices.length];
		while (continueLoop) {
			
			int needsendcount = 0;
			for(int i=0;i<devices.length;i++) {
				if (totallength[i] > 0) {
					needsendcount +=1;
				}
			}
			byte[][] EICmds2 = new byte[needsendcount][];
			// idx maps each position in the shortened batch back to its index in devices, so
			// results land on the right device.
			int[] idx = new int[needsendcount];
			int mappedindex = 0;
			for(int i=0;i<devices.length;i++) {
				if (totallength[i] > 0) {
					int type = 0x0;
					if (devices[i].typeCode == 11) {
						type = 34;
					} else {
						type = 50;
					}
					EICmds2[mappedindex] = cmd.getControllerConfig(1, 
							1,tcmd.getDeviceConfigurationFruId(type, 
							devices[i].descriptor, len, offset[i])); 
					idx[mappedindex] = i;
					mappedindex +=1;
				}
			}	
			byte[][] ResultEICmds2 = executeBatchEICmd(EICmds2);
			for(int i=0;i<ResultEICmds2.length;i++){
				byte[] output = Tool.shiftByte(ResultEICmds2[i], 12);
				int status = Tool.getInt(ResultEICmds2[i], 16, 2);
				// A failed read zeroes that device's remaining length, so later passes drop it
				// while the other devices go on; no exception is thrown.
				if (status != 0) {
					totallength[idx[i]] = 0;
					if (devices[idx[i]].typeCode == 11) {
						supportFruId = false;
					}
				} else{
					devices[idx[i]].parseFruId(output, offset[idx[i]]);
					offset[idx[i]] += len;
					totallength[idx[i]] -= len;
					ResultEICmds2[i] = null;
				}
			}
			continueLoop = false;
			for(int i=0;i<devices.length;i++){
				if (totallength[i] > 0) {
					continueLoop = true;
				}
			}
		}
		
		// Only typeCode 11 devices, the FRU type 34 ones, get a SafteFruId.
		for (int i=0; i<devices.length; i++) {
			int type = 0x0;
			if (devices[i].typeCode == 11) {
				type = 34;
			} else {
				type = 50;
			}
			if (type == 34) {
				devices[i].safteFruId = new SafteFruId(devices[i].getFruIdByteArray(), this);
			}
		}
	}
    
    /**
     * A first request with length 0 and offset 0 returns the total FRU length, and the data then
     * follows in 512-byte reads. A total of 1200 takes reads at offsets 0, 512 and 1024. Any
     * nonzero status throws.
     */
    public synchronized void getDeviceConfigurationFruId(SAFTEDevice device, int type) throws AgentException, EIException {
        byte[] out = new byte[268];
        int totalLength = 0;

        getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId(type, device.descriptor, 0, 0), out);
        byte[] output = Tool.shiftByte(out, 12);
        int status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status).toUpperCase());
        }
        totalLength = device.getFruIdTotalLength(output);
        int len = 512;
        int offset = 0;
        while (totalLength > 0) {
            out = new byte[552];
            getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId(type, device.descriptor, len, offset), out);
            output = Tool.shiftByte(out, 12);
            status = Tool.getInt(out, 16, 2);
            if (status != 0) {
                throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status).toUpperCase());
            }
            device.parseFruId(output, offset);
            offset += len;
            totalLength -= len;
            out = null;
        }
        if (type == 34) {
        	device.safteFruId = new SafteFruId(device.getFruIdByteArray(), this);
        }
    }
    
    /**
     * The first request, with offset 0, gets the total length, and later requests pass fruIdType 1
     * and move the offset by 512.
     */
    public synchronized void getDeviceConfigurationFruId_OEM(SAFTEDevice device, int fruIdType) throws AgentException, EIException {
        byte[] out = new byte[268];
        int offset = 0;
        int totalLength = 0;

        getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId_OEM(34, device.descriptor, 0, fruIdType, offset), out);
        byte[] output = Tool.shiftByte(out, 12);
        int status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status).toUpperCase());
        }
        totalLength = device.getFruIdTotalLength_OEM(output);
        int len = 512;
        while (totalLength > 0) {
            out = new byte[552];
            getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId_OEM(34, device.descriptor, len, 1, offset), out);
            byte[] output1 = Tool.shiftByte(out, 12);
            status = Tool.getInt(out, 16, 2);
            if (status != 0) {
                throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status).toUpperCase());
            }
            device.parseFruId_OEM(output1, offset);
            offset += len;
            totalLength = device.getFruIdTotalLength_OEM(output);
            out = null;
        }
        device.safteFruId = new SafteFruId(device.getFruIdByteArray(), this);
    }

    public synchronized void getDeviceStatus(SAFTEDevice device) throws AgentException, EIException {
        byte[] out = new byte[268];
        getControllerConfiguration(1, 1, tcmd.getDeviceStatus(device.descriptor, device.dataFormatRevMaj, device.dataFormatRevMin), out);
        byte[] output = Tool.shiftByte(out, 12);
        device.parseStatus(output);
    }

    public synchronized void getAllDeviceStatus(SAFTEDevice[] devices) throws AgentException, EIException {
    	// Both paths parse the same status data. Batch replies drop their 12-byte header here, as
    	// getDeviceStatus does for a single reply.
    	if(this.isSupportBatchEICmd()) {
			byte[][] EICmds = new byte[devices.length][];
			for(int i=0;i<devices.length;i++) {
				EICmds[i] = cmd.getControllerConfig(1, 
						1,tcmd.getDeviceStatus(devices[i].descriptor, 
						devices[i].dataFormatRevMaj, devices[i].dataFormatRevMin)); 
			}	
			byte[][] ReturnEICmds = executeBatchEICmd(EICmds);
			for(int i=0;i<devices.length;i++) {
				devices[i].parseStatus(Tool.shiftByte(ReturnEICmds[i], 12));
			}	
    	} else {
    		for (int i=0; i<devices.length; i++) {
    			getDeviceStatus(devices[i]);
    		}
    	}
    }



    public synchronized void setDeviceConfiguration(int type, int descriptor, int index, long value) throws AgentException, EIException {
        byte[] out = new byte[24];
        getControllerConfiguration(1, 1, tcmd.setDeviceConfiguration(type, descriptor, index, value), out);
        int status = Tool.getInt(out, 16, 2);
        // A status equal to index is accepted as well as 0.
        if (status != 0 && status != index) {
            throw new EIException(1, "General Targent Set Cmd Error");
        }
    }

    public synchronized void setDeviceConfigurationModeValue(int type, int descriptor, int index, int mask, long value) throws AgentException, EIException {
        byte[] out = new byte[24];
        getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationModeValue(type, descriptor, index, mask, value), out);
        int status = Tool.getInt(out, 16, 2);
        if (status != 0 && status != index) {
            throw new EIException(1, "General Targent Set Cmd Mod Val Error");
        }
    }    
    
    public synchronized void setDevicePlaneId(int descriptor, byte[] FruId) throws AgentException, EIException {
        byte[] out = new byte[24];

        // An empty FRU ID returns before any command is sent.
        if (FruId.length == 0) {
            return;
        }

        // The first command gives the total length with an empty payload. Blocks of up to 512
        // bytes follow, so 1300 bytes go as 512 at 0, 512 at 512 and 276 at 1024.
        getControllerConfiguration(1, 
                1, 
                tcmd.setDeviceConfigurationOEM(34, descriptor, 0, FruId.length, new byte[0]), 
                out);

        int status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Set FRU-ID First Cmd Error");
        }

        int remain = 0;
        int blkSize = 512;
        int offset = 0;
        remain = FruId.length;

        do {
            if (remain < blkSize) {
                blkSize = remain;
                remain = 0;
            } else {
                remain -=blkSize;
            }
            getControllerConfiguration(1, 
                    1, 
                    tcmd.setDeviceConfigurationOEM(34, descriptor, blkSize, offset, FruId), 
                    out);
            offset +=blkSize;
            if (remain == 0) {
                return;
            }
            status = Tool.getInt(out, 16, 2);
        } while (status == 0);
        throw new EIException(1, "General Targent Set FRU-ID Second Cmd Error");
    }    

    /**
     * Three steps run in order, each needing status 0 before the next: give the length, send the
     * data, then send length 0 to finish.
     */
    public synchronized void setDeviceConfigurationFruId(int descriptor, byte[] FruId) throws AgentException, EIException {
    	byte[] out = new byte[24];
    	getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationFruId(34, descriptor, FruId.length), out);
    	int status = Tool.getInt(out, 16, 2);
    	if ( status != 0 ) {
    		throw new EIException(1, "General Targent Set FRU-ID First Cmd Error");
    	}
    	getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationFruId(34, descriptor, FruId), out);
    	status = Tool.getInt(out, 16, 2);
    	if( status != 0 ) {
    		throw new EIException(1, "General Targent Set FRU-ID Subsequent Cmd Error");
    	}
    	getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationFruId(34, descriptor, 0), out);
    	status = Tool.getInt(out, 16, 2);
    	if ( status != 0 ) {
    		throw new EIException(1, "General Targent Set FRU-ID finish Cmd Error");
    	}
    }

    public void setPollSafteDevicesStatus(long magicNo,boolean canDoPollSafteDevs){
        agent.io.setSESPollThreadUpdateSafteDeviceStatus(magicNo,canDoPollSafteDevs);
    }
    /**
     * This command fills in the CDB for the ATA Pass-through request
     *
     * @return ATA_PassthroughCmdCDB
     */
    public byte[] fillATA_PassthroughCmdCDB(int dataTransferByteSize) {
        byte[] b = new byte[27];
        Arrays.fill(b, (byte) 0);
        b[2] = 0x02;
        b[4] = 0x07;
        b[5] = 0x07;
        b[7] = 0x07;
        // Only the low 16 bits of the size are sent, low byte first. 512 gives b[9]=0x00 and
        // b[11]=0x02, while 70000 (0x11170) becomes b[9]=0x70 and b[11]=0x11.
        b[9] = (byte) (dataTransferByteSize & 0xFF);
        b[11] = (byte) ((dataTransferByteSize >> 8) & 0xFF);
        b[19] = (byte) 0x92;
        // The loop writes 1 to 7 into the even bytes 6 to 18 and into bytes 20 to 26. It never
        // touches bytes 9, 11 or 19, so the values set above survive.
        for (int i = 0; i < 7; i++) {
            b[6 + (i * 2)] = (byte) (i + 1);
            b[20 + i] = (byte) (i + 1);
        }
        return b;
    }

    /* Issue a simple SCSI command and return its command tag.
   */
    public synchronized long issueSimpleCmd(
            int logChlNo,
            int deviceId,
            int deviceLUN,
            int Options,
            int senseDataLen,
            int dataTransferLen,
            int cmdTomeout,
            byte[] CDB_data)
            throws AgentException, IssueScsiCmdException{

        // Channel, device and LUN go at bytes 8-10, options at 12, CDB length at 14, sense length
        // at 15, transfer length at 16-19, timeout at 20-23 and the CDB from 24. Each one-byte
        // field keeps only the low 8 bits, so a CDB longer than 255 bytes reports a wrapped
        // length.
        byte[] dataBlock = new byte[24 + CDB_data.length];
        byte[] outputData = new byte[20];
        Arrays.fill(dataBlock, (byte) 0);
        dataBlock[8] = (byte) logChlNo;
        dataBlock[9] = (byte) deviceId;
        dataBlock[10] = (byte) deviceLUN;
        dataBlock[12] = (byte) Options;
        dataBlock[14] = (byte) CDB_data.length;
        dataBlock[15] = (byte) senseDataLen;
        Tool.setValue(dataBlock, dataTransferLen, 16, 4);
        Tool.setValue(dataBlock, cmdTomeout, 20, 4);
        System.arraycopy(CDB_data, 0, dataBlock, 24, CDB_data.length); //add command data block command&length byte done

        agent.ndPassThrough(cmd.setIssueSCSICmd(1, dataBlock), outputData, deviceID);
        // The status is checked before the tag is read, so a failed command throws instead of
        // returning a tag.
        chkIssueScsiCmdStatus(outputData);
        long cmdTag = Tool.getLong(outputData, 12, 8);

        return cmdTag;
    }

    /* Send data to the controller for a command specified by cmdTag.
   Returns an array with the byte offset and copied length at the specified data source.
   the parameter data is the data source.
   */
    public synchronized int[] issueScsiCmdSend(long cmdTag, int offset, int dataLen, byte[] data, int dataOffset)
            throws AgentException, IssueScsiCmdException {

        byte[] dataBlock = new byte[24 + dataLen];
        byte[] outputData = new byte[28];

        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, offset, 16, 4);
        Tool.setValue(dataBlock, dataLen, 20, 4);

        // With data null or dataLen 0 the payload stays zero bytes, yet the length field still
        // announces dataLen. The bytes sent are data[dataOffset] up to data[dataOffset + dataLen -
        // 1].
        if (dataLen != 0&&data!=null) {
            System.arraycopy(data, dataOffset, dataBlock, 24, dataLen);    //add data block done
        }
        agent.ndPassThrough(cmd.setIssueSCSICmd(2, dataBlock), outputData, deviceID);
        chkIssueScsiCmdStatus(outputData);

        int[] offsetAndCopiedLen = new int[2];
        offsetAndCopiedLen[0] = Tool.getInt(outputData, 20, 4);
        offsetAndCopiedLen[1] = Tool.getInt(outputData, 24, 4);
        return offsetAndCopiedLen;
    }
    /* Receive data from the controller for a command specified by cmdTag.
    Returns an array with the byte offset and actual transferred data length; the data itself is kept for getIssueRecvData().
    the parameter maxLength is maximum length of data to return.
    */
    public synchronized int[] issueScsiCmdRecv(long cmdTag, int offset, int maxLength)
            throws AgentException, IssueScsiCmdException {

        byte[] dataBlock = new byte[24];
        // The data starts at byte 28 of the reply. All maxLength bytes are copied even when the
        // controller moved fewer; element [1] of the result says how many are valid.
        byte[] outputData = new byte[28 + maxLength];
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, offset, 16, 4);
        Tool.setValue(dataBlock, maxLength, 20, 4);

        agent.ndPassThrough(cmd.setIssueSCSICmd(3, dataBlock), outputData, deviceID);
        chkIssueScsiCmdStatus(outputData);

        int[] offsetAndCopiedLen = new int[2];
        offsetAndCopiedLen[0] = Tool.getInt(outputData, 20, 4);
        offsetAndCopiedLen[1] = Tool.getInt(outputData, 24, 4);

        // With maxLength 0 the previous buffer is kept, so getIssueRecvData then returns the data
        // of the last receive that asked for bytes.
        if (maxLength != 0) {
            issuerecvData = new byte[maxLength];
            System.arraycopy(outputData, 28, issuerecvData, 0, maxLength);
        }
        return offsetAndCopiedLen;
    }

    /**
     * This returns the field itself, and the next receive replaces it. Read it right after the
     * matching issueScsiCmdRecv.
     */
    public synchronized byte[] getIssueRecvData(){
        return issuerecvData;
    }

    /* Retrieve the sense data generated by the command specified by cmdTag.
   Get the Response for an already issued command.
   */
    public synchronized byte[] issueScsiCmdGetResp(long cmdTag, int timeout, int senseLen)
            throws AgentException, IssueScsiCmdException {

        byte[] senseData = new byte[senseLen];//for return
        byte[] dataBlock = new byte[20];
        byte[] outputData = new byte[24 + senseLen];
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, timeout, 16, 4);

        agent.ndPassThrough(cmd.setIssueSCSICmd(4, dataBlock), outputData, deviceID);
        chkIssueScsiCmdStatus(outputData);

        // senseLen 0 returns an empty array. Sense bytes start at byte 24 of the reply.
        if (senseLen != 0) {
            System.arraycopy(outputData, 24, senseData, 0, senseLen);
        }
        return senseData;
    }

    /* Post data of the given length to the controller and return the command tag.
   the parameter postDataLength is the length of the posted data.
   */
    public synchronized long issueScsiCmdPost(long postDataLength)
            throws AgentException, IssueScsiCmdException {

        byte[] dataBlock = new byte[12];
        byte[] outputData = new byte[20];
        // Only 4 bytes are reserved for the length, although the parameter is a long.
        Tool.setValue(dataBlock, postDataLength, 8, 4);
        agent.ndPassThrough(cmd.setIssueSCSICmd(9, dataBlock), outputData, deviceID);
        chkIssueScsiCmdStatus(outputData);

        long cmdTag = Tool.getLong(outputData, 12, 8);

        return cmdTag;
    }

    /* Issue SCSI command specified by cmdTag.
   */
    public synchronized void issueScsiCmdIssueCmd(long cmdTag, int offset, int logChlNo,
                                                  int deviceId, int deviceLUN, int Options, 	int senseDataLen,
                                                  int dataTransferLen, int cmdTomeout, byte[] CDB_data)
            throws AgentException, IssueScsiCmdException{

        // This is the same Simple Issue Command Block as in issueSimpleCmd, shifted 12 bytes to
        // make room for the transfer tag, offset and host device identifier. Options move from
        // byte 12 to 24, the CDB length from 14 to 26, and the CDB from 24 to 36. Byte 23 stays
        // zero.
        byte[] dataBlock = new byte[24+12 + CDB_data.length];
        byte[] outputData = new byte[20];
        Arrays.fill(dataBlock, (byte) 0);
        //Transfer Tag; Offset; Host Device Identifier; Simple Issue Command Block
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, offset, 16, 4);

        dataBlock[20] = (byte)logChlNo;
        dataBlock[21] = (byte)deviceId;
        dataBlock[22] = (byte)deviceLUN;

        //Simple Issue Command Block
        dataBlock[24] = (byte) Options;
        dataBlock[26] = (byte) CDB_data.length;
        dataBlock[27] = (byte) senseDataLen;
        Tool.setValue(dataBlock, dataTransferLen, 28, 4);
        Tool.setValue(dataBlock, cmdTomeout, 32, 4);
        System.arraycopy(CDB_data, 0, dataBlock, 36, CDB_data.length); //add command data block command&length byte done

        agent.ndPassThrough(cmd.setIssueSCSICmd(10, dataBlock), outputData, deviceID);
        chkIssueScsiCmdStatus(outputData);
    }

    /*Free all the system resources after a command specified by cmdTag on the controller.
     */
    public synchronized void issueScsiCmdFreeResource(long cmdTag)
            throws AgentException, IssueScsiCmdException {

        byte[] dataBlock = new byte[16];
        byte[] outputData = new byte[20];
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        agent.ndPassThrough(cmd.setIssueSCSICmd(11, dataBlock), outputData, deviceID);
        chkIssueScsiCmdStatus(outputData);
    }

    public synchronized void ioChannelDiagnostics(
            int diagOpCode, //Diagnostic operation code
            int diagType, //Diagnostic type
            int channelNo, //Channel number
            int targetDeviceId, //Target device identifier
            int loopbackType, //Internal and external Loopback type
            int multiple, //Continuous/Multiple diagnostic intervals
            int compareData, //Comparison data applicable
            int stopOnError, //Stop on error
            long iterationCount, //Iteration count
            int payloadSize, //Payload size
            long payloadData, //Payload data
            byte[] outputData)
            throws AgentException, EIException {

        int modes=0;
        byte[] dataBlock;
        // This controller command is sent first; if it throws, no diagnostic request goes out.
        miscResetShutdownController(0x03);
        // Only operation 1 carries the parameter bytes 12 to 35. Other operations send the 12-byte
        // header and ignore the remaining arguments.
        if(diagOpCode==1) {
            dataBlock = new byte[36];
        }else{
            dataBlock = new byte[12];
        }
        Arrays.fill(dataBlock, (byte) 0);
        dataBlock[1]=(byte)0x01;
        dataBlock[2]=(byte)24;
        dataBlock[4]=(byte)0x41;

        Tool.setValue(dataBlock,  diagOpCode, 5, 1);
        Tool.setValue(dataBlock,  diagType, 6, 1);
        Tool.setValue(dataBlock,  channelNo, 8, 1);
        Tool.setValue(dataBlock,  targetDeviceId, 9, 1);

        if(diagOpCode==1){

            // Bit 0 marks loopback for type 1 or multiple intervals for type 9, 0x10 marks compare
            // and 0x20 stop on error. Type 9 with multiple 1, compareData 1 and stopOnError 0
            // gives 0x11.
            if(diagType==1 && loopbackType>0)
                modes=modes+1;
            if(diagType==9 && multiple>0)
                modes=modes+1;
            if(compareData>0)
                modes=modes+0x10;
            if(stopOnError>0)
                modes=modes+0x20;
            Tool.setValue(dataBlock, modes, 12, 1);
            // For multiple-interval type 9 runs, the iteration count fills two 4-byte fields at 16
            // and 20. Otherwise it is one 8-byte field at 16.
            if( multiple>0 && diagType==9){
                Tool.setValue(dataBlock,  iterationCount, 16, 4);
                Tool.setValue(dataBlock,  iterationCount, 20, 4);
            }else{
                Tool.setValue(dataBlock,  iterationCount, 16, 8);
            }
            Tool.setValue(dataBlock,  payloadSize, 24, 4);
            Tool.setValue(dataBlock,  payloadData, 28, 8);
        }
        // outputData comes from the caller and must hold at least 8 bytes for chkStatus.
        agent.ndPassThrough(dataBlock,outputData, deviceID);
        chkStatus(outputData);

    }

    /**
     * close connection, free and destroy all objects which created by this device.
     */
    public void close() throws AgentException {
        // If logout throws, forceClose is not reached and the agent stays open; call forceClose to
        // release it anyway.
        agent.logout();
        forceClose();
    }

    /**
     * agent is null afterwards, so every later call that uses it, including close and forceClose,
     * throws NullPointerException.
     */
    public  void forceClose(){
        creater=null;
        agent.handler=null;
        agent.close();
        agent=null;
    }

    private  void chkStatus(byte[] source)throws EIException{
        int op=Tool.getInt(source,2,2);
        int status=Tool.getInt(source,4,2);
        int addstatus=Tool.getInt(source,6,2);

        if(status!=0){
            throw new EIException(status,addstatus,op);
        }
    }

    private  void chkISCSIAddiStatus(byte[] source)throws EIException{
        int op=Tool.getInt(source,2,2);
        int status=Tool.getInt(source,4,2);
        int addStatus=Tool.getInt(source,6,2);

        // check addi-status code
        if(status!=0){
            throw new EIException(status,addStatus,op);
        }
    }

    /**
     * Check issued command status code and check peripheral device status code if need.
     * If success, do nothing. If fail, throw out a exception with error message.
     */
    private  void chkIssueScsiCmdStatus(byte[] source)throws IssueScsiCmdException{
        int status=Tool.getInt(source,4,2);
        int addStatusCode = Tool.getInt(source, 6, 2);
        int ioOpStatus=0;
        int targetStatus=0;
        // Byte 8 of the reply is read as the operation code. 3 and 4 are the same codes that the
        // receive and get-response methods above pass to setIssueSCSICmd.
        int opCode = source[8];

        String strStatus = "";
        if(status==0){
            strStatus = "Command/Operation completed successfully.";
        }else if(status==1){
            // Status 1 still reaches the throw below, so "Command-in-progress" arrives at the
            // caller as an exception carrying status 1.
            if(opCode == 3){
                strStatus="Command-in-progress.";
            }else{
                strStatus = "Busy";
            }
        }else if(status==0xffff){
            switch(addStatusCode){
                case 0x00:
                    strStatus = "General invalid parameter.";
                    break;
                case 0x01:
                    strStatus = "Command tag not found (may hava timed out).";
                    break;
                case 0x02:
                    strStatus = "Invalid Operation. Command tag was found but current command inconsistent with operation corresponding to command tag.";
                    break;
                case 0x03:
                    strStatus = "Command parameter error.";
                    break;
                default: //reserved code
                    strStatus = "Not defined, status: "+status+" additional status: "+addStatusCode;
                    break;
            }
        }else if(status==0xfffd){
            if(addStatusCode==0x00){
                strStatus = "General insufficient resources.";
            }else if(addStatusCode==0x01){
                strStatus = "Maximum number of concurrent operations exceeded.";
            }else if(addStatusCode==0x02){
                strStatus = "For \"Issue Simple Command\" or \"Post Data\" Set data length exceeds maximum supported length.";
            }
        }else if(status==0xfffc){
            strStatus = "Not ready.";
        }else{
            strStatus = "Unknown issue";
        }

        // Issue SCSI Command - Peripheral Device Status Code
        if(opCode == 4) {
            // return the peripheral devices status code
            ioOpStatus = Tool.getInt(source, 20, 2);
            targetStatus = source[22] & 0xff;

            // Only for opCode 4 is the peripheral result decoded. Any non-zero I/O status throws,
            // and its own text replaces the status message; codes not listed keep the earlier
            // message.
            switch (ioOpStatus) {
                case 0x00: //	OK
                    strStatus = "OK";
                    // A target status of 0xFF is left out of the message. A target status of 2
                    // throws even when both status words are zero.
                    if (targetStatus != 0xFF)
                        strStatus = strStatus + ", and Target Status is " + targetStatus;
                    if (targetStatus == 0x02) { // CHECK CONDITION (0x02) >> throw exception
                        IssueScsiCmdException excp = new IssueScsiCmdException(strStatus);
                        excp.status = status;
                        excp.addStatus = addStatusCode;
                        excp.ioOpStatus = ioOpStatus;
                        excp.targetStatus = targetStatus;
                        throw excp;
                    }
                    break;
                case 0x01: //	Select Timeout
                    strStatus = "Select timeout";
                    break;
                case 0x02: //	Gross Target Error
                    strStatus = "Gross Target Error";
                    break;
                case 0x03: //	Unexpected Disconnect
                    strStatus = "Unexpected Disconnet";
                    break;
                case 0x09: //	Parity Error
                    strStatus = "Parity Error";
                    break;
                case 0x11: //	Command Timeout
                    strStatus = "Command Timeout";
                    break;
                case 0x12: //	Command Aborted
                    strStatus = "Command Abort";
                    break;
                case 0x18: //	Command Should Be Retried
                    strStatus = "Command Should be retried";
                    break;
                case 0x1F: //	Command Cleared From Queue
                    strStatus = "Command was cleared from queue (e.q., due to other command failure). Can be retried.";
                    break;
                case 0x21: //	Data Underrun
                    strStatus = "Data Underrun encountered";
                    break;
                case 0x22: //	Data Overrun
                    strStatus = "Data Overrun encountered";
                    break;
                case 0x23: //	Data Under/Overrun
                    strStatus = "Data Under/Overrun encountered";
                    break;
                case 0x7F: //	Undefined Error
                    strStatus = "Undefined error";
                    break;
                case 0xFFFF:
                    strStatus="Command in progress.";
                    break;
                default:
                    break;
            }
        }

        // For operations other than 4, ioOpStatus stays 0, so only the command status decides.
        if(status==0&&ioOpStatus==0) return;

        IssueScsiCmdException excp = new IssueScsiCmdException(strStatus);
        excp.status = status;
        excp.addStatus = addStatusCode;
        if(opCode == 4) {
            excp.ioOpStatus = ioOpStatus;
            excp.targetStatus = targetStatus;
        }
        throw excp;
    }
    public boolean supportCrossCtlrMap(){
        boolean rc=false;
        if( getPage110()!=null && getPage110().isSupportCrossCtlrLdMapLun() )
            rc=true;
        return rc;
    }
    public boolean supportFilter(){
        if(hasPortNameList() || hasAliasName())
            return true;
        else return false;
    }
    public boolean hasAliasName(){
        PAGE110 page = getPage110();
        if(page != null && page.isSupportExtendLun() &&  support348FW && isISCSI() )
            return true;
        else
            return false;
    }
    public boolean hasPortNameList(){
        PAGE110 page = getPage110();
        if(page != null && page.isSupportExtendLun()){
            if(isHCFibre())
                return true;
            else if(isHCSAS()){
                String fwSupportHCSAS_Filter="03.04";
                // This is a string comparison, so both versions must share the zero-padded form.
                // "2.99" sorts after "03.04" and would count as newer.
                if(getEISpecVersion().compareToIgnoreCase(fwSupportHCSAS_Filter)>=0)
                    return true;
                else
                    return false;
            }else return false;
        }else return false;
    }
    /**
     * eiSpecVer is parsed as a decimal, so the minor part must be two digits: "03.9" reads as 3.9
     * and passes the 03.15 check. All these version checks throw NumberFormatException until
     * eiSpecVer holds a number.
     */
    public boolean supportISNS(){
        String fw="03.15";
        float curEIvalue=Float.parseFloat(eiSpecVer);
        if(curEIvalue>=Float.parseFloat(fw))
            return true;
        else
            return false;
    }
    public boolean supportNewIPStruc(){
        String fw="03.17";
        float curEIvalue=Float.parseFloat(eiSpecVer);
        if(curEIvalue>=Float.parseFloat(fw))
            return true;
        else
            return false;
    }
    public boolean supportIPV6(){
        String fw="03.18";
        float curEIvalue=Float.parseFloat(eiSpecVer);
        if(curEIvalue>=Float.parseFloat(fw))
            return true;
        else
            return false;
    }
    public boolean supportRedundantStatistics(){
        String fw="03.16";
        float curEIvalue=Float.parseFloat(eiSpecVer);
        if(curEIvalue>=Float.parseFloat(fw))
            return true;
        else
            return false;
    }
    public boolean supportIscsiGroup(){
        String fw="03.15";
        float curEIvalue=Float.parseFloat(eiSpecVer);
        if(curEIvalue>=Float.parseFloat(fw))
            return true;
        else
            return false;
    }

    public  boolean supportLGHostOnlining(){
        String fw="03.21";
        float curEIvalue=Float.parseFloat(eiSpecVer);
        if(curEIvalue>=Float.parseFloat(fw))
            return true;
        else
            return false;
    }

    public boolean isVolCopySupported_EI(){
        return supportLGHostOnlining();
    }
    public boolean support371FW(){
        return supportLGHostOnlining();
    }
    /**
     * A missing map, a missing entry or a non-numeric value ends in a caught exception and false.
     * String.valueOf(null) gives "null", which fails to parse.
     */
    public boolean isVolCopySupported_GlobalAttribute(){
        HashMap globalAttributeMap=dataManager.getEIObjectsInMap(24);
        boolean rc=false;
        try{
            rc=Integer.parseInt(String.valueOf(globalAttributeMap.get ("VolumeCopySplitMirrorSupportLevel") ))==1;
        }catch(Exception e){
            rc=false;
        }
        return rc;
    }
    public boolean isSnapshotSchedulingSupported(){
        HashMap globalAttributeMap=dataManager.getEIObjectsInMap(24);
        boolean rc=false;
        try{
            // A missing entry fails unboxing inside the try, so the result falls back to false
            // here and to 0 in the getters below.
            rc=(Integer)globalAttributeMap.get(dataServiceCode.GlobalAttribute[5]) ==1;
        }catch(Exception e){
        }
        return rc;
    }
    public int getMaxBATcanMap(){
        HashMap globalAttributeMap=dataManager.getEIObjectsInMap(24);
        int rc=0;
        try{
            rc=(Integer)globalAttributeMap.get(dataServiceCode.GlobalAttribute[3]);
        }catch(Exception e){
        }
        return rc;
    }
    public int getMaxBATPerBAS(){
        HashMap globalAttributeMap=dataManager.getEIObjectsInMap(24);
        int rc=0;
        try{
            rc=(Integer)globalAttributeMap.get(dataServiceCode.GlobalAttribute[1]);
        }catch(Exception e){
        }
        return rc;
    }
    public int getSnapshotProductLevel(){
        HashMap globalAttributeMap=dataManager.getEIObjectsInMap(24);
        int rc=0;
        try{
            rc=(Integer)globalAttributeMap.get(dataServiceCode.GlobalAttribute[0]);
        }catch(Exception ex){
        }
        return rc;
    }
    public boolean supportRedundantIP(){
        if(supportNewIPStruc() && isRedundantEnabled() && supportIscsiIQN())
            return true;
        else
            return false;
    }
    public boolean supportRModelIPV4Only(){
        return true;
    }
    public boolean supportPartitionName(){
        String fw="03.02";
        float curEIvalue=Float.parseFloat(eiSpecVer);
        if(curEIvalue>=Float.parseFloat(fw))
            return true;
        else
            return false;
    }

    /**
     * check EI spec version, if support methods, then support to true
     * @param curEI the value of get controller information eiVersion
     */
    public void chkEIVersion(String curEI){
        String fw347="02.31";
        String fw348="02.32";
        String fw349="02.33";
        String fw361="03.01";
        String fw371="03.21";

        // The flags are only ever set, never cleared, so a later call with a lower version leaves
        // them true. support351FW shares the 02.31 threshold with support347FW. This method does
        // not update eiSpecVer, which the support...() methods read, so the support371FW field and
        // the support371FW() method can disagree.
        float curEIvalue=Float.parseFloat(curEI);
        if(curEIvalue>=Float.parseFloat(fw347)){
            support351FW=true;
            support347FW=true;
        }
        if(curEIvalue>=Float.parseFloat(fw348))
            support348FW=true;
        if(curEIvalue>=Float.parseFloat(fw349))
            support349FW=true;
        if(curEIvalue>=Float.parseFloat(fw361))
            support361FW=true;
        if(curEIvalue>=Float.parseFloat(fw371))
            support371FW=true;
    }

    public void initLDOpProperty(boolean isSupportLDMigration){
        // This depends on support347FW, so chkEIVersion must run before it.
        if(!support347FW)
            chkLdOp=new LdOpSetting();
        else
            chkLdOp=new LdOpSetting("ldOPSettingFW347.def",isSupportLDMigration);
    }

    @Override
    public String toString(){
        // uid is widened to long, so a negative uid prints as 16 hex digits: -1 gives
        // ffffffffffffffff.
        if(getPage18()!=null)
            return "Device(UID:"+Long.toHexString(uid)+", Name:"+getControllerName()+", Model:"+getModelName()+")";
        else
            return "Device(UID:"+Long.toHexString(uid)+")";
    }


    /**
     * Query the object interface identifier codes of the data services and media extent access services.
     */
    public synchronized void initObjInterfaceIdentifierCode() throws AgentException, EIException {
        // The reply is sized as 28 bytes plus the service name length. A non-zero status leaves
        // the code at -1 and the flag false, and the second query still runs.
        int OIIS="Quadefen Data Services".length();
        byte[] out = new byte[28+OIIS];
        getControllerConfiguration(1, 2, dcmd.getInitObjInterfaceIdentifier("Quadefen Data Services"), out);

        int sta=Tool.getInt(out,4,2);
        if(sta==0){
            // In the shifted array the list length is at bytes 4-5 and the list offset at 6-7.
            // Inside the list, bytes 2-3 give the offset of the 2-byte code.
            out=Tool.shiftByte(out,16);
            int IISLLL= Tool.getInt(out,4,2);
            int IISLLO= Tool.getInt(out,6,2);

            byte[] IISLL=Tool.getByte(out,IISLLO,IISLLL);

            int offset1=Tool.getInt(IISLL,2,2);
            objInterfaceIdCode=Tool.getInt(IISLL,offset1,2);
            if(objInterfaceIdCode>0){
                supportSnapshot=true;
                // A failure while reading the global attributes is printed and switches
                // supportSnapshot back off rather than propagating.
                try{
                    initGlobalAttribute();
                }catch(Exception e){
                    e.printStackTrace();
                    supportSnapshot=false;
                }
            }

        }


        int length="Media Extent Access Services".length();
        out = new byte[28+length];
        getControllerConfiguration(1, 2, dcmd.getInitObjInterfaceIdentifier("Media Extent Access Services"), out);

        sta=Tool.getInt(out,4,2);
        if(sta==0){
            out=Tool.shiftByte(out,16);
            int IISLLL= Tool.getInt(out,4,2);
            int IISLLO= Tool.getInt(out,6,2);

            byte[] IISLL=Tool.getByte(out,IISLLO,IISLLL);

            int offset1=Tool.getInt(IISLL,2,2);
            objInterfaceIdCode_mediaExtentAccess=Tool.getInt(IISLL,offset1,2);
            if(objInterfaceIdCode_mediaExtentAccess>0){
                supportMediaExtentAccess=true;
            }
        }
    }

    /**
     * Update BAT mapping table info.
     */
    public synchronized BAT updateBAT(BAT oldBAT) throws AgentException, EIException {
        // The first 24 bytes of the 108-byte reply are skipped before mapping.
        byte[] data = new byte[108];
        getBATData(oldBAT.getSASUid(),oldBAT.getBASUid(),oldBAT.getBATUid(),data);
        oldBAT.source=Tool.shiftByte(data,24);
        oldBAT.mapping();
        // The BAT is taken out of both lists before it is re-added. A BAT whose kind changed
        // therefore ends up in one list only, and one that is neither kind is dropped from both.
        // The same object is updated and returned.
        ArrayList vvs=dataManager.getEIObjects(35);
        vvs.remove(oldBAT);
        ArrayList vss=dataManager.getEIObjects(36);
        vss.remove(oldBAT);
        if(oldBAT.isVirtualVolume()){
            vvs.add(oldBAT);
        }else if(oldBAT.isVirtualSnapshot()){
            vss.add(oldBAT);
        }
        return oldBAT;
    }

    public synchronized BAS updateBAS(BAS oldBAS) throws AgentException, EIException {
        // The buffer size differs by object type and must be large enough for the whole response,
        // including the first 24 bytes.
        byte[] data = new byte[124];
        this.getBASData(oldBAS.getSASUid(), oldBAS.getBASUid(), data);
        oldBAS.source = Tool.shiftByte(data, 24);
        ArrayList fvvs = this.dataManager.getEIObjects(34);
        // The BAS is taken out of both lists and then added back only to the one that matches its
        // new data. A BAS that matches neither ends up in neither. Lists 34 and 39 are used
        // without a null check.
        fvvs.remove(oldBAS);
        ArrayList fvss = this.dataManager.getEIObjects(39);
        fvss.remove(oldBAS);
        if (oldBAS.isBASForVirtualVolume()) {
            fvvs.add(oldBAS);
        } else if (oldBAS.isBASForVirtualSnapshot()) {
            fvss.add(oldBAS);
        }
        return oldBAS;
    }

    public synchronized SAS updateSAS(SAS oldSAS) throws AgentException, EIException {
        byte[] data = new byte[104];
        this.getSASData(oldSAS.getSASUid(), data);
        oldSAS.source = Tool.shiftByte(data, 24);
        // mapping() runs on the new source before isPool() decides whether the SAS stays in the
        // pool list.
        oldSAS.mapping();
        ArrayList pools = this.dataManager.getEIObjects(33);
        pools.remove(oldSAS);
        if (oldSAS.isPool()) {
            pools.add(oldSAS);
        }
        return oldSAS;
    }

    public synchronized SASMediaExtent updateSASMediaExtent(SASMediaExtent oldSASMediaExtent) throws AgentException, EIException {
        byte[] data = new byte[144];
        this.getSASMediaExtentData(oldSASMediaExtent.getSASUid(), oldSASMediaExtent.getMediaExtentUid(), data);
        oldSASMediaExtent.source = Tool.shiftByte(data, 24);
        // The result of mapping() is returned, not the argument itself.
        return oldSASMediaExtent.mapping();
    }

    public synchronized void getBATData(long SASUid, long BASUid, long BATUid, byte[] outputData) throws AgentException, EIException {
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        byte[] output = null;
        int addiStatus = 0;
        // The four ids passed are the SAS, media extent, BAS and BAT, in that order. -1L fills the
        // slots this request does not use.
        this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x11, 0x12, SASUid, -1L,
                BASUid, BATUid), outputData);
        output = Tool.shiftByte(outputData, 16);
        // chkStatus gets the status area starting 16 bytes into the response.
        this.chkStatus(output);
    }

    public synchronized void getBASData(long SASUid, long BASUid, byte[] outputData) throws AgentException, EIException {
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        byte[] output = null;
        int addiStatus = 0;
        this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x11, 0x11, SASUid, -1L,
                BASUid, -1L), outputData);
        output = Tool.shiftByte(outputData, 16);
        addiStatus = Tool.getInt(output, 6, 2);
        this.chkStatus(output);
    }

    public synchronized void getSASData(long sasId, byte[] outputData) throws AgentException, EIException {
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        byte[] output = null;
        int addiStatus = 0;
        this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x11, 0x1, sasId, -1L,
                -1L, -1L), outputData);
        output = Tool.shiftByte(outputData, 16);
        addiStatus = Tool.getInt(output, 6, 2);
        this.chkStatus(output);
    }
    
    public synchronized void getSASMediaExtentData(long sasId, long sasMeId, byte[] outputData) throws AgentException, EIException {
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        byte[] output = null;
        int addiStatus = 0;
        this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x11, 0x2, sasId, sasMeId,
                -1L, -1L), outputData);
        output = Tool.shiftByte(outputData, 16);
        addiStatus = Tool.getInt(output, 6, 2);
        this.chkStatus(output);
    }

    public synchronized void initAllSASAndBASAndBAT() throws AgentException, EIException {
        byte[] out = new byte[104];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        SAS sas = null;
        byte[] output = null;
        int addiStatus = 0;
        long sasId = 0;

        // All nine lists are created or emptied before the loop. initAllMediaExtents and
        // initAllBAS fetch lists 21 and 22 without a null check. clear() keeps the same list
        // objects in place.
        ArrayList SASs = this.dataManager.getEIObjects(20);
        if (SASs == null) {
            SASs = new ArrayList();
            dataManager.addData(20, SASs);
        } else {
            SASs.clear();
        }
        
        ArrayList BASs = this.dataManager.getEIObjects(22);
        if (BASs == null) {
            BASs = new ArrayList();
            dataManager.addData(22, BASs);
        } else {
            BASs.clear();
        }
        
        ArrayList SAS_MEs = this.dataManager.getEIObjects(21);
        if (SAS_MEs == null) {
            SAS_MEs = new ArrayList();
            dataManager.addData(21, SAS_MEs);
        } else {
            SAS_MEs.clear();
        }
        
        ArrayList BATs = this.dataManager.getEIObjects(23);
        if (BATs == null) {
            BATs = new ArrayList();
            dataManager.addData(23, BATs);
        } else {
            BATs.clear();
        }
        
        ArrayList POOLs = this.dataManager.getEIObjects(33);
        if (POOLs == null) {
            POOLs = new ArrayList();
            dataManager.addData(33, POOLs);
        } else {
            POOLs.clear();
        }
        
        ArrayList BASsForVolumes = this.dataManager.getEIObjects(34);
        if (BASsForVolumes == null) {
            BASsForVolumes = new ArrayList();
            dataManager.addData(34, BASsForVolumes);
        } else {
            BASsForVolumes.clear();
        }
        
        ArrayList BASsForSnapshots = this.dataManager.getEIObjects(39);
        if (BASsForSnapshots == null) {
            BASsForSnapshots = new ArrayList();
            dataManager.addData(39, BASsForSnapshots);
        } else {
            BASsForSnapshots.clear();
        }
        
        ArrayList VirtualVols = this.dataManager.getEIObjects(35);
        if (VirtualVols == null) {
            VirtualVols = new ArrayList();
            dataManager.addData(35, VirtualVols);
        } else {
            VirtualVols.clear();
        }
        
        ArrayList VirtualSnapshots = this.dataManager.getEIObjects(36);
        if (VirtualSnapshots == null) {
            VirtualSnapshots = new ArrayList();
            dataManager.addData(36, VirtualSnapshots);
        } else {
            VirtualSnapshots.clear();
        }
        
         // Each request passes the uid of the last object returned, starting at 0, and the
         // controller answers with the next one. For example, if it returns a SAS with uid 5, the
         // next request asks with 5.
         while (addiStatus == 0) {
            this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x1, sasId, -1L, -1L, -1L), out);
            output = Tool.shiftByte(out, 16);
            addiStatus = Tool.getInt(output, 0x6, 0x2);
            this.chkStatus(output);
            // The loop stops on any non-zero status, but only status 1 means nothing was returned.
            // Any other non-zero value still stores the object read in that pass before the loop
            // ends. The other enumeration loops below work the same way.
            if (addiStatus != 1) {
                // Object data starts 8 bytes into the status area, which itself starts 16 bytes
                // into the response: 16 + 8 = 24. The update methods rely on this when they use
                // shiftByte(data, 24).
                byte[] rawData = Tool.shiftByte(output, 8);
                sas = new SAS(rawData, this);
                SASs.add(sas);
                if(sas.isPool()) POOLs.add(sas);
                sasId = sas.getSASUid();
                // The extents and BASs of each SAS are read right after that SAS, using its uid,
                // before the cursor moves on.
                this.initAllMediaExtents(sasId);
                this.initAllBAS(sasId);
            }
        }
        
        // These checks run once more after every SAS has been read, so their results cover all of
        // them.
        this.checkBASforVirtualVolume();
        this.checkVirtualVolume();
        this.checkBASforVirtualSnapshot();
        this.checkVirtualSnapshots();
        this.checkBASforVolPairAsync();
    }

    public synchronized void initAllSASs() throws AgentException, EIException {
        this.refreshAllSASs();
        ArrayList tmpSASs = this.dataManager.getEIObjects(20);
        for(int i=0; i<tmpSASs.size(); i++) {
            // initAllMediaExtents does not create list 21, so that list must already exist when
            // this runs.
            this.initAllMediaExtents(((SAS)tmpSASs.get(i)).getSASUid());
        }
    } 
    
    public synchronized void refreshAllSASs() throws AgentException, EIException {
        byte[] out = new byte[104];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        SAS sas = null;
        byte[] output = null;
        int addiStatus = 0;
        long sasId = 0;

        ArrayList SASs = this.dataManager.getEIObjects(20);
        if (SASs == null) {
            SASs = new ArrayList();
            dataManager.addData(20, SASs);
        } else {
            SASs.clear();
        }
        
        ArrayList Pools = this.dataManager.getEIObjects(33);
        if (Pools == null) {
            Pools = new ArrayList();
            dataManager.addData(33, Pools);
        } else {
            Pools.clear();
        }
        
        while (addiStatus == 0) {
            this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x1, sasId, -1L, -1L, -1L), out);
            output = Tool.shiftByte(out, 16);
            addiStatus = Tool.getInt(output, 0x6, 0x2);
            this.chkStatus(output);
            if (addiStatus != 1) {
                byte[] rawData = Tool.shiftByte(output, 8);
                sas = new SAS(rawData, this);
                SASs.add(sas);
                if(sas.isPool()) Pools.add(sas);
                sasId = sas.getSASUid();
            }
        }
    }
    
    public synchronized void refreahAllMediaExtents() throws AgentException, EIException {
        ArrayList SAS_MEs = this.dataManager.getEIObjects(21);
        if (SAS_MEs == null) {
            SAS_MEs = new ArrayList<>();
            dataManager.addData(21, SAS_MEs);
        } else {
            SAS_MEs.clear();
        }
        ArrayList SASs = this.dataManager.getEIObjects(20);
        // Because list 21 was just emptied, each refreshMediaExtents call here keeps nothing from
        // before and only adds what it reads.
        for (Iterator i = SASs.iterator(); i.hasNext();) {
            SAS sas = (SAS) i.next();
            this.refreshMediaExtents(sas.getSASUid());
        }
    }
    
    public synchronized void refreshMediaExtents(long SASUid) throws AgentException, EIException {
        ArrayList SAS_MEs = this.dataManager.getEIObjects(21);
        byte[] out = new byte[144];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        SASMediaExtent extent = null;
        byte[] output = null;
        int addiStatus = 0;
        long MEUid = 0;
        
        // keep the extents of the other SASs, this SAS's extents are read again below
        if (SAS_MEs == null) {
            SAS_MEs = new ArrayList<>();
            dataManager.addData(21, SAS_MEs);
        } else {
            // Entries of other SASs are copied into a new list that is handed to addData, instead
            // of editing the stored list in place. The copy is shallow, so the extent objects are
            // shared.
            ArrayList tmp = (ArrayList) SAS_MEs.clone();
            SAS_MEs = new ArrayList<>();
            for(Iterator i = tmp.iterator(); i.hasNext();) {
                SASMediaExtent sasME = (SASMediaExtent)i.next();
                if(sasME.getSASUid() != SASUid) {
                    SAS_MEs.add(sasME);
                }
            }
            dataManager.addData(21, SAS_MEs);
        }

        while (addiStatus == 0) {
            this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x2, SASUid, MEUid, -1L, -1L), out);
            output = Tool.shiftByte(out, 16);
            addiStatus = Tool.getInt(output, 0x6, 0x2);
            this.chkStatus(output);
            if (addiStatus != 1) {
                byte[] rawData = Tool.shiftByte(output, 8);
                // Unlike initAllMediaExtents, every extent returned is stored here, whatever its
                // uid.
                extent = new SASMediaExtent(rawData, this);
                SAS_MEs.add(extent);
                MEUid = extent.getMediaExtentUid();
            }
        }
    }

    public synchronized void refreshAllBASs() throws AgentException, EIException { 
        ArrayList BASs = this.dataManager.getEIObjects(22);
        if (BASs == null) {
            BASs = new ArrayList();
            dataManager.addData(22, BASs);
        } else {
            BASs.clear();
        }
        ArrayList SASs = this.dataManager.getEIObjects(20);
        // Each refreshBASs call runs the checks itself, and they run once more below after every
        // SAS is done.
        for (Iterator i = SASs.iterator(); i.hasNext();) {
            SAS sas = (SAS) i.next();
            this.refreshBASs(sas.getSASUid());
        }
        checkBASforVirtualVolume();
        checkVirtualVolume();
        checkBASforVirtualSnapshot();
        checkVirtualSnapshots();
        checkBASforVolPairAsync();
    }
    
    public synchronized void refreshBASs(long SASUid) throws AgentException, EIException {
        ArrayList BASs = this.dataManager.getEIObjects(22);
        if (BASs == null) {
            BASs = new ArrayList();
            dataManager.addData(22, BASs);
        } else {
            // Same pattern as refreshMediaExtents: BASs of other SASs are kept and this SAS's BASs
            // are read again. Their BATs are not re-read here.
            ArrayList tmp = (ArrayList) BASs.clone();
            BASs = new ArrayList<>();
            for (Iterator i = tmp.iterator(); i.hasNext();) {
                BAS bas = (BAS) i.next();
                if (bas.getSASUid() != SASUid) {
                    BASs.add(bas);
                }
            }
            dataManager.addData(22, BASs);
        }
        byte[] out = new byte[144];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        EIObject bas = null;
        byte[] output = null;
        int addiStatus = 0;
        long BASUid = 0;

        while (addiStatus == 0) {
            this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x11, SASUid, -1L, BASUid, -1L), out);
            output = Tool.shiftByte(out, 16);
            addiStatus = Tool.getInt(output, 0x6, 0x2);
            this.chkStatus(output);
            if (addiStatus != 1) {
                byte[] rawData = Tool.shiftByte(output, 8);
                bas = new BAS(rawData, this);
                BASs.add(bas);
                BASUid = ((BAS)bas).getBASUid();
            }
        }
        checkBASforVirtualVolume();
        checkVirtualVolume();
        checkBASforVirtualSnapshot();
        checkVirtualSnapshots();
        checkBASforVolPairAsync();
    }
    
    public synchronized void refreshAllBATs() throws AgentException, EIException {
        ArrayList BATs = this.dataManager.getEIObjects(23);
        if (BATs == null) {
            BATs = new ArrayList();
            dataManager.addData(23, BATs);
        } else {
            BATs.clear();
        }
        ArrayList BASs = this.dataManager.getEIObjects(22);
        // List 23 is rebuilt one BAS at a time from list 22, so list 22 must already exist and be
        // current.
        for (Iterator i = BASs.iterator(); i.hasNext();) {
            BAS bas = (BAS) i.next();
            this.refreshBATs(bas.getSASUid(), bas.getBASUid());
        }
        checkBASforVirtualVolume();
        checkVirtualVolume();
        checkBASforVirtualSnapshot();
        checkVirtualSnapshots();
        checkBASforVolPairAsync();
    }

    public synchronized void refreshBATs(long SASUid, long BASUid) throws AgentException, EIException {
        byte[] out = new byte[112];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        BAT bat = null;
        byte[] output = null;
        int addiStatus = 0;
        long BATUid = 0;
        ArrayList tmp = new ArrayList<>();
        ArrayList tmpVVol = new ArrayList<>();
        ArrayList tmpVSnapshot = new ArrayList<>();

        while (addiStatus == 0) {
            this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x12, SASUid, -1L, BASUid, BATUid), out);
            output = Tool.shiftByte(out, 16);
            addiStatus = Tool.getInt(output, 0x6, 0x2);
            this.chkStatus(output);
            if (addiStatus != 1) {
                byte[] rawData = Tool.shiftByte(output, 8);
                bat = new BAT(rawData, this);
                tmp.add(bat);
                // These two tests are independent, so one BAT can go into both the virtual volume
                // list and the virtual snapshot list.
                if(bat.isVirtualVolume()) {
                    tmpVVol.add(bat);
                }
                if(bat.isVirtualSnapshot()) {
                    tmpVSnapshot.add(bat);
                }
                BATUid = bat.getBATUid();
            }
        }
            // Every BAT of this BAS is read before any stored list is touched, so if chkStatus
            // throws partway through, lists 23, 35 and 36 keep their previous contents.
            ArrayList BATs = this.dataManager.getEIObjects(23);
            if (BATs == null) {
                BATs = new ArrayList();
                dataManager.addData(23, BATs);
            }
            ArrayList VVols = this.dataManager.getEIObjects(35);
            if (VVols == null) {
                VVols = new ArrayList();
                dataManager.addData(35, VVols);
            }
            ArrayList VSnapshots = this.dataManager.getEIObjects(36);
            if (VSnapshots == null) {
                VSnapshots = new ArrayList();
                dataManager.addData(36, VSnapshots);
            }
            
            // replace the entries of this BAS with the freshly read ones
            ArrayList tmp2 = (ArrayList) BATs.clone();
            for(Iterator i = tmp2.iterator(); i.hasNext();) {
                BAT batt = (BAT)i.next();
                if(batt.getBASUid() == BASUid) {
                    i.remove();
                }
            }
            tmp2.addAll(tmp);
            
            ArrayList tmp3 = (ArrayList) VVols.clone();
             for(Iterator i = tmp3.iterator(); i.hasNext();) {
                BAT batt = (BAT)i.next();
                if(batt.getBASUid() == BASUid) {
                    i.remove();
                }
            }
            tmp3.addAll(tmpVVol);
            
            ArrayList tmp4 = (ArrayList) VSnapshots.clone();
             for(Iterator i = tmp4.iterator(); i.hasNext();) {
                BAT batt = (BAT)i.next();
                if(batt.getBASUid() == BASUid) {
                    i.remove();
                }
            }
            tmp4.addAll(tmpVSnapshot);
            
            // The merged lists replace the stored ones; references taken earlier still see the old
            // lists. Re-read BATs are appended at the end, so their position changes.
            dataManager.addData(23, tmp2);
            dataManager.addData(35, tmp3);
            dataManager.addData(36, tmp4);
        
        
        checkBASforVirtualVolume();
        checkVirtualVolume();
        checkBASforVirtualSnapshot();
        checkVirtualSnapshots();
        checkBASforVolPairAsync();
        
    }

    public synchronized void initAllMediaExtents(long SASUid) throws AgentException, EIException {
        ArrayList SAS_MEs = this.dataManager.getEIObjects(21);
        byte[] out = new byte[144];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        SASMediaExtent extent = null;
        byte[] output = null;
        int addiStatus = 0;
        long MEUid = 0;

        while (addiStatus == 0) {
            this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x2, SASUid, MEUid, -1L, -1L), out);
            output = Tool.shiftByte(out, 16);
            addiStatus = Tool.getInt(output, 0x6, 0x2);
            this.chkStatus(output);
            if (addiStatus != 1) {
                byte[] tmpIE = Tool.shiftByte(output, 8);
                extent = new SASMediaExtent(Tool.shiftByte(output, 8), this);
                // Extents with a uid of 0 or less are not stored and do not move the cursor.
                if (extent.getMediaExtentUid() > 0) {
                    // contains and remove go by equals, so an extent read again replaces the
                    // stored one and moves to the end of the list.
                    if (SAS_MEs.contains(extent)) {
                        SAS_MEs.remove(extent);
                    } 
                    SAS_MEs.add(extent);
                    MEUid = extent.getMediaExtentUid();
                }
            }
        }
    }

    private synchronized void initAllBAS(long SASUid) throws AgentException, EIException {
        ArrayList BASs = this.dataManager.getEIObjects(22);
        byte[] out = new byte[144];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        BAS bas = null;
        byte[] output = null;
        int addiStatus = 0;
        long BASUid = 0;

        while (addiStatus == 0) {
            this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x11, SASUid, -1L, BASUid, -1L), out);
            output = Tool.shiftByte(out, 16);
            addiStatus = Tool.getInt(output, 0x6, 0x2);
            this.chkStatus(output);
            if (addiStatus != 1) {
                byte[] rawData = Tool.shiftByte(output, 8);
                bas = new BAS(rawData, this);
                BASs.add(bas);
                BASUid = bas.getBASUid();
                // The BATs of each BAS are read as soon as that BAS arrives, using its uid.
                this.initAllBAT(SASUid, BASUid);
            }
        }
        this.checkBASforVirtualVolume();
        this.checkVirtualVolume();
        this.checkBASforVirtualSnapshot();
        this.checkVirtualSnapshots();
        this.checkBASforVolPairAsync();
    }

	/**
	 * Pages through the BATs of one BAS, one per request. Each request passes the UID of the last
	 * BAT received, starting from 0.
	 */
	private synchronized void initAllBAT(long SASUid, long BASUid) throws AgentException, EIException {
		ArrayList BATs = dataManager.getEIObjects(23);
		ArrayList VirtualVols = dataManager
				.getEIObjects(35);
		ArrayList VirtualSnapshots = dataManager
				.getEIObjects(36);

		byte[] out = new byte[112];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		BAT bat = null;
		byte[] output = null;
		int addiStatus = 0;
		long BATUid = 0;
		// Bytes 6-7 of the reply decide the loop: 0 means more may follow, and 1 means no record
		// came back. Any other value still carries a record but ends the loop.
		while (addiStatus == 0) {
			getControllerConfiguration(
					1,
					2,
					dcmd.get_or_delObj(
							head,
							1,
							18,
							SASUid, -1,
							BASUid, BATUid), out);
			output = Tool.shiftByte(out,16);
			addiStatus = Tool.getInt(output, 6, 2);
			// Runs after addiStatus is read, so a failed reply throws before its data is parsed.
			chkStatus(output);
			if (addiStatus != 1) {
				byte[] rawData = Tool.shiftByte(output, 8);
				bat = new BAT(rawData, this);
				BATs.add(bat);
				if (bat.isVirtualVolume())
					VirtualVols.add(bat);
				if (bat.isVirtualSnapshot())
					VirtualSnapshots.add(bat);
				BATUid = bat.getBATUid();
			}
		}
		// Runs only once every BAT has been collected, so these checks see the full lists.
		checkBASforVirtualVolume();
		checkVirtualVolume();
		checkBASforVirtualSnapshot();
		checkVirtualSnapshots();
		checkBASforVolPairAsync();

	}

	/**
	 * These codes are fixed once, when the class loads. Changing isForNewFirmware later does not
	 * change them.
	 */
	static boolean isForNewFirmware = true;
	public static int createCode = (isForNewFirmware ? 0xA1 : 0x21);
	/**
	 * Evaluated once when the class loads, so deleteCode keeps whatever isForNewFirmware held
	 * then. 162 is 0xA2: the 0x22 that deleteSMS passes in the same position, plus bit 0x80.
	 * Evaluated once when the class is initialized, so changing isForNewFirmware later does not
	 * change the delete code used by deleteBAT_raw.
	 */
	public static int deleteCode = Device.isForNewFirmware ? 162 : 34;
	public static int extendCode = (isForNewFirmware ? 0xA3 : 0x23);


	public synchronized void deleteSAS(SAS sas) throws AgentException,
			EIException {
		byte[] out = new byte[32];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		this
				.getControllerConfiguration(
						1,
						2,
						dcmd.get_or_delObj(head,
								34, 1,
								sas.getSASUid(), -1, -1, -1), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		// An SAS may sit in both list 20 and list 33, so it is removed from both. Removing an
		// absent entry changes nothing.
		dataManager.getEIObjects(20).remove(sas);
		dataManager.getEIObjects(33).remove(sas);
	}

	public synchronized void deleteBAS(BAS bas) throws AgentException,
			EIException {
		byte[] out = new byte[40];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		this
				.getControllerConfiguration(
						1,
						2,
						dcmd.get_or_delObj(head,
								34, 17,
								bas.getSASUid(), -1, bas.getBASUid(), -1), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		dataManager.getEIObjects(22).remove(bas);
		dataManager.getEIObjects(34).remove(bas);
		dataManager.getEIObjects(39).remove(bas);
	}

	public synchronized void deleteBAT(BAT bat) throws AgentException,
			EIException {
		byte[] out = new byte[48];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		this
				.getControllerConfiguration(
						1,
						2,
						dcmd.get_or_delObj(head,deleteCode,
								18, bat.getSASUid(),
								-1, bat.getBASUid(), bat.getBATUid()), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		dataManager.getEIObjects(23).remove(bat);
		dataManager.getEIObjects(35).remove(bat);
		dataManager.getEIObjects(36).remove(bat);
	}

	public synchronized SAS createAndGetSAS(long SASUid, long ldID,
			int partIdx, long SASMeUid, long MEOffset, long MESize)
			throws AgentException, EIException {
		byte[] out = new byte[76];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

		// Shifting left by 11 multiplies by 2048, for example an offset of 3 becomes 6144.
		MEOffset <<= 11;
		MESize <<= 11;
		this
				.getControllerConfiguration(
						1,
						2,
						dcmd
								.create_extend_SASME(
										head,
										createCode,
										SASUid, SASMeUid,
										ldID,
										getPartitionTag(ldID, partIdx),
										MEOffset, MESize,
										9, 0), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		byte[] data = new byte[104];
		// The reply holds the new 8-byte SAS id at bytes 8-15. Zero means nothing was created, and
		// the error code is taken from bytes 2-3.
		if (Tool.getLong(output, 8, 8) == 0) {
			throw new EIException(Tool.getInt(output, 2, 2),
					"Create SAS return id is zero");
		}
		this.getControllerConfiguration(1,
				2,
				dcmd.get_or_deleteObjById(head,
						17, 1,
						Tool.getByte(output, 8, 8)), data);
		chkStatus(Tool.shiftByte(data,16));
		// The object record starts 24 bytes into the raw reply: the 16-byte header plus 8 more
		// bytes.
		SAS sas = new SAS(Tool.shiftByte(data,24),this);
		
		ArrayList list = dataManager.getEIObjects(20);
		if (list==null){
			list = new ArrayList();
		}
		list.add(sas);
		ArrayList poolList = dataManager.getEIObjects(33);
		if (poolList==null){
			poolList = new ArrayList();
		}
		if (sas.isPool()){
			poolList.add(sas);
		}
		return sas;
	}

	public synchronized BAS createAndGetBAS(long SASUid, int ldID,
			int partIdx, int dataBlkIndex, int maxBATBlocksForCreate)
			throws AgentException, EIException {
		byte[] out = new byte[76];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int partTag = -1;
		// If the partition tag cannot be resolved, the raw partIdx is sent in its place.
		try {
			partTag = getPartitionTag(ldID, partIdx);
		} catch (Exception e) {

		}
		if (partTag != -1) {
			this
					.getControllerConfiguration(
							1,
							2,
							dcmd
									.createBAS(
											head,
											SASUid, 0, ldID,
											partTag,

											dataBlkIndex,
											maxBATBlocksForCreate), out);
		} else {
			this
					.getControllerConfiguration(
							1,
							2,
							dcmd
									.createBAS(
											head,
											SASUid, 0, ldID,
											partIdx,
											dataBlkIndex,
											maxBATBlocksForCreate), out);
		}
	
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		// The reply holds a 16-byte id at bytes 8-23, SAS UID then BAS UID. Only the BAS half is
		// checked for zero.
		if (Tool.getLong(output, 16, 8) == 0) {
			throw new EIException(Tool.getInt(output, 2, 2),
					"Create BAS return id is zero");
		}
		byte[] data = new byte[144];
		this.getControllerConfiguration(1,
				2, dcmd
						.get_or_deleteObjById(head, 17,
								17, Tool.getByte(output,
										8, 16)), data);
		chkStatus(Tool.shiftByte(data,16));
		BAS bas = new BAS(Tool.shiftByte(data,24),this);
		
		ArrayList list = dataManager.getEIObjects(22);
		if (list==null){
			list = new ArrayList();
		}
		list.add(bas);
		// These checks run again because the new BAS can change the derived lists.
		checkBASforVirtualVolume();
		checkVirtualVolume();
		checkBASforVirtualSnapshot();
		checkVirtualSnapshots();
		checkBASforVolPairAsync();

		return bas;
	}

	public synchronized BAT createAndGetBAT(long BASUid, long BATUid)
			throws AgentException, EIException {
		byte[] out = new byte[56];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		this.getControllerConfiguration(1,
				2, dcmd.createBAT(head,
						BASUid, BATUid), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		// The 24-byte id at bytes 8-31 ends with the BAT UID, which must be nonzero.
		if (Tool.getLong(output, 24, 8) == 0) {
			throw new EIException(Tool.getInt(output, 2, 2),
					"Create BAT return id is zero");
		}
		byte[] data = new byte[112];
		this.getControllerConfiguration(1,
				2, dcmd
						.get_or_deleteObjById(head, 17,
								18, Tool.getByte(output,
										8, 24)), data);
		chkStatus(Tool.shiftByte(data,16));
		BAT bat = new BAT(Tool.shiftByte(data,24),this);
		
		ArrayList list = dataManager.getEIObjects(23);
		if (list==null){
			list = new ArrayList();
		}
		list.add(bat);
		checkBASforVirtualVolume();
		checkVirtualVolume();
		checkBASforVirtualSnapshot();
		checkVirtualSnapshots();
		checkBASforVolPairAsync();
		return bat;
	}

	public synchronized SASMediaExtent setSASExtend(long SASUid, long ldID,
			int partIdx, long MEOffset, long MESize) throws AgentException,
			EIException {
		byte[] out = new byte[76];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		// Same scaling as createAndGetSAS: MESize 5 becomes 10240.
		MEOffset <<= 11;
		MESize <<= 11;
		this.getControllerConfiguration(1,
				2, dcmd
						.create_extend_SASME(head,
								extendCode,
								SASUid, 0, ldID, getPartitionTag(ldID, partIdx),
								MEOffset, MESize, 9, 0), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		byte[] data = new byte[130];
		this.getControllerConfiguration(1, 2, dcmd
				.get_or_deleteObjById(head, 17,
						2, Tool.getByte(
								output, 8, 16)), data);
		chkStatus(Tool.shiftByte(data,16));

		SASMediaExtent sasMe = null;
		ArrayList list = dataManager.getEIObjects(21);
		byte[] medata = Tool.shiftByte(data,24);
		long uid = Tool.getLong(medata, 8, 8);
		long sasUid = Tool.getLong(medata, 0, 8);
		// The returned extent is accepted only if its UID is nonzero and it belongs to the SAS
		// that was asked for.
		if (uid != 0 && sasUid == SASUid) {
			sasMe = new SASMediaExtent(medata,this);
			if (list==null){
				list = new ArrayList();
			}
			list.add(sasMe);
		} else {
			throw new EIException(1, "Media Extend's ID is 0");
		}
		return sasMe;
	}

	public synchronized void addSnapshotLunFilter(int chlLogicalNum, int scsiId, int lun,int filterType,int writeMode,long VolId,String strMask,String strId, String strName, int priorty)
			throws AgentException, EIException {
		// Descriptor count is 0 for an all-F mask, otherwise 1, plus one per started 8 characters
		// of name. For example, a set mask with a 10-character name gives 1 + 2 = 3.
		int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
		int startDescriptor  = descriptor; 
		if(strName != null && strName.length() > 0)
		{
			descriptor = descriptor + (int)Math.floor(strName.length() / 8);
			if(strName.length() % 8 != 0)
			{
				descriptor++;
			}
		}
		byte [] dataBlock = new byte [20];
		byte [] outputData = new byte [8];
		// Byte 0 holds flags: filterType at bit 1, writeMode at bit 2, and bit 3 when descriptors
		// follow. A filterType above 1 spills into the writeMode bit.
		Tool.setValue(dataBlock, (filterType << 1) | (writeMode << 2) | (descriptor == 0 ? 0 : 0x8), 0, 1);
		Tool.setValue(dataBlock, 0, 1, 1);
		// A priority goes into byte 2 (low two bits) only on 3.7.1 firmware and when one is given.
		// Otherwise bytes 1-2 are zeroed.
		if(support371FW() && priorty != -1)
		{
			Tool.setValue(dataBlock, 0, 1, 1);
			Tool.setValue(dataBlock,  priorty & 0x3, 2, 1);
		}
		else
		{
			Tool.setValue(dataBlock, 0, 1, 2);
		}
		Tool.setValue(dataBlock, 128, 3, 1);
		// VolId fills bytes 4-11, and the id fills bytes 12-19.
		Tool.setValue(dataBlock, VolId, 4, 8);
		if(! supportIscsiIQN())
		{
			byte [] id = new byte[8];
			int i = 7;
			// strId must hold at least 16 hex digits, and its byte order is reversed.
			// "0011223344556677" is stored as 77 66 55 44 33 22 11 00.
			for(; i >= 0; i--)
			{
				id [7 - i] = (byte)Integer.parseInt( strId.substring(i * 2, (i + 1) * 2), 16);
			}
		
			Tool.setValue(dataBlock,  id, 12, 8);
		}
		else
		{
			// In this branch strId is parsed as an int, so more than 8 hex digits or a value above
			// 7FFFFFFF throws NumberFormatException.
			Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
		}
		this.agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId,
				lun, 65535, 0, dataBlock),
				outputData, this.deviceID);
		chkStatus(outputData);
	}

	public synchronized void addSnapshotLunFilter(int chlLogicalNum, int scsiId, int lun,int filterType,int writeMode,long VolId,String strMask,String strId, String strName)
	throws AgentException, EIException {
		
		// -1 means no priority is sent.
		addSnapshotLunFilter(chlLogicalNum, scsiId, lun, filterType,writeMode, VolId,strMask, strId, strName, -1);
	}
	
	public synchronized void addSnapshotLunFilter_mask(int chlLogicalNum, int scsiId, int lun,int filterType,int writeMode,long VolId,String strMask,String strId, String strName, int priorty)
			throws AgentException, EIException {
		byte [] mask = new byte[8];
		int i = 7;
		// The mask is parsed even when it is all F, so it must always hold at least 16 hex digits.
		// Its bytes are reversed the same way as the id.
		for(; i >= 0; i--)
		{
			mask [ 7 - i] = (byte)Integer.parseInt( strMask.substring(i * 2, (i + 1) * 2), 16);
		}
		//(descriptor = mask description + name description)
		int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
		int startDescriptor  = descriptor; 
		if(strName != null && strName.length() > 0)
		{
			descriptor = descriptor + (int)Math.floor(strName.length() / 8);
			if(strName.length() % 8 != 0)
			{
				descriptor++;
			}
		}
		// One 20-byte block for the filter itself plus one per descriptor. For example, 3
		// descriptors give 80 bytes.
		byte [] dataBlock = new byte [20 * (descriptor + 1)];
		byte [] outputData = new byte [8];
		Tool.setValue(dataBlock, (filterType << 1) | (writeMode << 2) | (descriptor == 0 ? 0 : 0x8), 0, 1);
		Tool.setValue(dataBlock, 0, 1, 1);
		if(support371FW() && priorty != -1)
		{
			Tool.setValue(dataBlock, 0, 1, 1);
			Tool.setValue(dataBlock,  priorty & 0x3, 2, 1);
		}
		else
		{
			Tool.setValue(dataBlock, 0, 1, 2);
		}
		Tool.setValue(dataBlock, 128, 3, 1);
		Tool.setValue(dataBlock, VolId, 4, 8);
		if(! supportIscsiIQN())
		{
			byte [] id = new byte[8];
			i = 7;
			for(; i >= 0; i--)
			{
				id [7 - i] = (byte)Integer.parseInt( strId.substring(i * 2, (i + 1) * 2), 16);
			}
		
			Tool.setValue(dataBlock,  id, 12, 8);
		}
		else
		{
			Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
		}
		//Write mask
		if(!strMask.toLowerCase().equals("ffffffffffffffff"))
		{
			// The mask descriptor sits in the first extra block. Flag 0x8 there means name
			// descriptors follow, and the mask goes at bytes 12-19 of that block.
			Tool.setValue(dataBlock, (strName != null && strName.length() > 0) ? 0x8 : 0x0, 20, 1);
			Tool.setValue(dataBlock, 0, 21, 11);
			Tool.setValue(dataBlock, mask, 32, 8);
		}
		//write name description
		i = startDescriptor + 1;
		int j = 0;
		for(; i <= descriptor; i ++)
		{
			// the last name descriptor is marked 0x1, the ones before it 0x9
			Tool.setValue(dataBlock, (i == descriptor) ? 0x1 : 0x9, 20 * i, 1);
			Tool.setValue(dataBlock, 0, 20 * i + 1, 11);
			int startIdx = j * 8;
			int endIdx = startIdx + 8;
			if(strName.length() <= endIdx)
			{
				endIdx = strName.length();
			}
			// The copy length counts characters, so each name character is expected to encode as a
			// single byte.
			byte [] nameBlock = strName.substring(startIdx, endIdx).getBytes();
			Tool.setValue(dataBlock, nameBlock, 20 * i + 12, endIdx - startIdx);
			j++;
		}
		this.agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId,
				lun, 65535, descriptor + 1, dataBlock),
									outputData, this.deviceID);
		chkStatus(outputData);
	}
	
	public synchronized void addSnapshotLunFilter_mask(int chlLogicalNum, int scsiId, int lun,int filterType,int writeMode,long VolId,String strMask,String strId, String strName)
	throws AgentException, EIException {
		addSnapshotLunFilter_mask(chlLogicalNum, scsiId, lun, filterType,writeMode, VolId,strMask, strId, strName, -1);
	}

	public SpaceThresholdDes getSpaceThreadHold(Object SASorBAS) throws AgentException, EIException {
		SpaceThresholdDes rc = null;
		byte[] head = dcmd
				.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1;
		String key;
		int idlen, type;
		// An SAS is addressed by an 8-byte id and type 1, a BAS by a 16-byte id and type 17. Any
		// other object fails the BAS cast.
		if (SASorBAS instanceof SAS) {
			SAS sas = ((SAS) SASorBAS);
			SASUid = sas.getSASUid();
			key = "SASSpaceUtilThresholds";
			idlen = 8;
			type = 1;

		} else {
			BAS bas = ((BAS) SASorBAS);
			SASUid = bas.getSASUid();
			BASUid = bas.getBASUid();
			key = "BASSpaceAllocThresholds";
			idlen = 16;
			type = 17;
		}
		// Room for the reply header, the id, the key and up to 1024 bytes of attribute data.
		byte[] out = new byte[40 + idlen + key.length() + 1024];
		this.getControllerConfiguration(1,
				2, dcmd
						.getObjAttribute(head, type,
															SASUid, -1, BASUid, -1, key), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		int BodyLen = Tool.getInt(output, 20, 2);
		// Length and offset of the attribute value within the reply, after the 16-byte header is
		// dropped.
		int attriLen = Tool.getInt(output, 16, 2);
		int attriOff = Tool.getInt(output, 18, 2);
		// Returns null when the controller holds no value for the key.
		if (attriLen > 0) {
			rc = new SpaceThresholdDes(Tool.getByte(output, attriOff,
					attriLen));
		}
		return rc;
	}

	
	public void setSpaceThreadHold(Object SASorBAS) throws AgentException, EIException {	
		byte[] head = dcmd
				.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1;
		String key;
		int idlen, type;
		SpaceThresholdDes space;
		if (SASorBAS instanceof SAS) {
			SAS sas = ((SAS) SASorBAS);
			SASUid = sas.getSASUid();
			key = "SASSpaceUtilThresholds";
			idlen = 8;
			type = 1;
			space = sas.spaceThres;
		} else {
			BAS bas = ((BAS) SASorBAS);
			SASUid = bas.getSASUid();
			BASUid = bas.getBASUid();
			key = "BASSpaceAllocThresholds";
			idlen = 16;
			type = 17;
			space = bas.spaceThres;
		}
		byte[] attri = space.toAttributeData();
		byte[] out = new byte[24];
		this.getControllerConfiguration(1,
				2, dcmd
						.setObjAttribute(head, type,
															SASUid, -1, BASUid, -1, key,attri), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
	}
	
	
	
	public ArrayList getBackupSchedule(BAS bas) throws AgentException, EIException {
		ArrayList rc = new ArrayList();
		byte[] head = dcmd
				.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1;
		int idlen, type;
			SASUid = bas.getSASUid();
			BASUid = bas.getBASUid();
			String key = "BASBackupSchedule";
			idlen = 16;
			type = 17;
		
		byte[] out = new byte[40 + idlen + key.length() + 1024];
		this.getControllerConfiguration(1,
				2, dcmd
						.getObjAttribute(head, type,
															SASUid, -1, BASUid, -1, key), out);
		byte[] output = Tool.shiftByte(out,16);
		chkStatus(output);
		int BodyLen = Tool.getInt(output, 20, 2);
		int attriLen = Tool.getInt(output, 16, 2);
		int attriOff = Tool.getInt(output, 18, 2);		
		// The attribute is a run of variable-length schedules, each holding its own length in
		// bytes 2-3. For example, 48 bytes made of two 24-byte entries gives two schedules.
		while(attriLen>0){
			int desLen = Tool.getInt(output, attriOff+2, 2);
			BackupSchedule sche = new BackupSchedule(Tool.getByte(output, attriOff,
					desLen));
			rc.add(sche);
			attriOff+=desLen;
			attriLen-=desLen;
		}
		return rc;
	}

	
	public void setBackupSchedule(BAS bas) throws AgentException, EIException {	
	byte[] head = dcmd
			.getObjIdentifierKnow(objInterfaceIdCode);
	long SASUid = -1, BASUid = -1;
	int idlen, type;
 
		SASUid = bas.getSASUid();
		BASUid = bas.getBASUid();
		String key = "BASBackupSchedule";
		idlen = 16;
		type = 17;
	
	byte[] attri ;
	try {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		Iterator i = bas.backups.iterator();
		while(i.hasNext()){
			BackupSchedule bak = (BackupSchedule) i.next();
			// Schedules are joined in the order of bas.backups.
			bs.write(bak.toListData());
		}
		attri = bs.toByteArray();
		
	} catch (Exception e) {
		
		// If the schedules fail to serialise, an empty attribute is sent instead of stopping the
		// call.
		e.printStackTrace();
		attri = new byte[0];
	}
	byte[] out = new byte[24];
	this.getControllerConfiguration(1,
			2, dcmd
					.setObjAttribute(head, type,
														SASUid, -1, BASUid, -1, key,attri), out);
	byte[] output = Tool.shiftByte(out,16);
	chkStatus(output);
}

	public ArrayList getPruneGroup(BAT bat)
		throws AgentException, EIException {
		
		ArrayList rc = new ArrayList();
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1, BATUid = -1;
		int idlen = 16, type = 18;
		//get SASUid , BASUid , BATUid first
		SASUid = bat.getSASUid();
		BASUid = bat.getBASUid();
		BATUid = bat.getBATUid();
		String key = "BATPruneGroup";
		
		// Reply buffer is a fixed 40 bytes, plus the id length and key length, plus 1024 bytes for
		// the value: idlen 16 with "BATPruneGroup" (13 chars) gives 1093 bytes.
		byte []out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1, 2
								,dcmd.getObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key)
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		
		chkStatus(output);		
		Tool.getInt(output, 20, 2);
		// Both fields are 2 bytes read from the shifted copy: length at 16, offset at 18. The
		// offset indexes that same shifted copy.
		int attriLen =      Tool.getInt(output, 16, 2);
		int attriOff =  	Tool.getInt(output, 18, 2);
		// attriLen is the total of all records; each record gives its own length at offset 2 of
		// the record, and that length covers the whole record, so attriOff steps from one record
		// to the next.
		while (attriLen > 0) {
			int desLen =Tool.getInt(output,attriOff+0x2,2);
			BackupSchedule sche=new BackupSchedule(Tool.getByte(output,attriOff,desLen)) ;
			rc.add(sche);
			attriOff+=desLen;
			attriLen-=desLen;
		}	
		return rc;
	}
	public String getLabel(Object SmsOrSmp,String key) throws AgentException, EIException {
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, SMSUid = -1, SMPUid = -1;
		int idlen = -1, type = -1;
		if (SmsOrSmp instanceof SMS) {
			idlen = 16;
			type = 0x21;
			SASUid = ((SMS)SmsOrSmp).getSASUid();
			SMSUid = ((SMS)SmsOrSmp).getSMSUid();
		} else if (SmsOrSmp instanceof SMP) {
			idlen = 24;
			type = 0x22;
			SASUid = ((SMP)SmsOrSmp).getSASUid();
			SMSUid = ((SMP)SmsOrSmp).getSrcSMSUid();
			SMPUid = ((SMP)SmsOrSmp).getSMPUid();
		}
		
		byte []out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1, 2
								,dcmd.getObjAttribute(head, type, SASUid, -1, SMSUid, SMPUid, key)
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		
		int attriLen= 		Tool.getInt(output, 16, 2);
		int attriOff= 		Tool.getInt(output, 18, 2);
		return  new String(Tool.getByte(output, attriOff, attriLen));
		
	}
	
	public String getBATGroupLabel(BAT bat) throws AgentException, EIException {
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int idlen = 24, type = 18;
		// Index 0 is the BAT group label key, shared with setBATGroupLabel.
		String key = dataServiceCode.preDefinedObjAttribute[0];
		
		byte []out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1, 2
				,dcmd.getObjAttribute(head, type, bat.getSASUid(), -1, bat.getBASUid(), bat.getBATUid(), key)
				,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		
		int attriLen= 		Tool.getInt(output, 16, 2);
		int attriOff= 		Tool.getInt(output, 18, 2);
		return  new String(Tool.getByte(output, attriOff, attriLen));
		
	}

	public String getDataServiceAttribute(Object object,String key) throws AgentException, EIException {
		
		String ret = "";
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = 0, BASUid = 0, BATUid = 0;
		int idlen = 0, type = 0;
		//get SASUid , BASUid , BATUid first
		if ( object instanceof SAS) {
			SASUid = ((SAS)object).getSASUid();
			idlen  = 8;
			type   = 0x01; 
		} 
		else if (object instanceof BAS) {
			SASUid = ((BAS)object).getSASUid();
			BASUid = ((BAS)object).getBASUid();
			idlen  = 16;
			type   = 0x11; 
		} 		
		else if (object instanceof BAT) {
			SASUid = ((BAT)object).getSASUid();
			BASUid = ((BAT)object).getBASUid();
			BATUid = ((BAT)object).getBATUid();
			idlen  = 24;
			type   = 0x12;
		} else if (object instanceof SMP) {
			SASUid = ((SMP)object).getSASUid();
			// The id slots are positional: for an SMP the source SMS uid goes in the BAS slot and
			// the SMP uid in the BAT slot.
			BASUid = ((SMP)object).getSrcSMSUid();
			BATUid = ((SMP)object).getSMPUid();
			idlen  = 24;
			type   = 0x22;
		}
		
		byte []out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1, 2
								,dcmd.getObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key)
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		
		try { chkStatus(output);} catch (Exception e) {}
		Tool.getInt(output, 20, 2);
		int attriLen =      Tool.getInt(output, 16, 2);
		int attriOff =  	Tool.getInt(output, 18, 2);
		ret = new String(Tool.getByte(output, attriOff, attriLen));
		return ret;
	}

	public String getBASorBATLabel(Object BASorBAT, boolean name) throws AgentException, EIException {
		String ret = "";
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1, BATUid = -1;
		String key;
		int idlen, type;
		if (BASorBAT instanceof BAS) {
			BAS bas = (BAS)BASorBAT;
			SASUid = bas.getSASUid();
			BASUid = bas.getBASUid();
			// name=true selects the name key (1 for BAS, 3 for BAT), false the other label (2, 4).
			// setBASorBATLabel uses the same indexes, so the two must stay in step.
			key = dataServiceCode.preDefinedObjAttribute[name?1:2] ;
			idlen = 16;
			type  = 0x11; 
		} else { //(BASorBAT instanceof BAT) 
			BAT bat = (BAT)BASorBAT;
			SASUid = bat.getSASUid();
			BASUid = bat.getBASUid();
			BATUid = bat.getBATUid();
			key = dataServiceCode.preDefinedObjAttribute[name?3:4] ;
			idlen = 24;
			type   = 0x12; 
		}
		
		byte []out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1, 2
								,dcmd.getObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key)
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		
		try { chkStatus(output);} catch (Exception e) {}
		
		Tool.getInt(output, 20, 2);
		int attriLen= 		Tool.getInt(output, 16, 2);
		int attriOff= 		Tool.getInt(output, 18, 2);
		ret =  new String(Tool.getByte(output, attriOff, attriLen));
		return ret;
	}
	
	public void setDataServiceObjectLabel(Object object, String key, String value) throws AgentException, EIException{
		// this method for sas, bas, bat, sms, smp
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = 0, BASUid = 0, BATUid = 0;
		int type = -1;
		//get SASUid , BASUid , BATUid first
		if ( object instanceof SAS) {
			type = 0x01; 
			SASUid = ((SAS)object).getSASUid();
		}
		else if ( object instanceof BAS) {
			type = 0x11; 
			SASUid = ((BAS)object).getSASUid();
			BASUid = ((BAS)object).getBASUid();
		}
		else if ( object instanceof BAT) {
			type = 0x12;
			SASUid = ((BAT)object).getSASUid();
			BASUid = ((BAT)object).getBASUid();
			BATUid = ((BAT)object).getBATUid();
		}
		else if ( object instanceof SMS) {
			type = 0x21;
			SASUid = ((SMS)object).getSASUid();
			// An SMS has only one uid below the SAS, carried in the BAS slot.
			BASUid = ((SMS)object).getSMSUid();
		}
		else if ( object instanceof SMP) {
			type = 0x22;
			SASUid = ((SMP)object).getSASUid();
			BASUid = ((SMP)object).getSrcSMSUid();
			BATUid = ((SMP)object).getSMPUid();
		}
		// Setters expect only a 24-byte status reply, so chkStatus reads from a buffer holding no
		// value.
		byte []out = new byte[24];
		getControllerConfiguration(1, 2
				,dcmd.setObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key, value.getBytes())
				,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		chkStatus(output);
	}
	
	public void setSMPLabel(Object SmpOrSms, String key, String value) throws AgentException, EIException {
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, SMSUid = -1, SMPUid = -1;
		int  type = -1;
		if (SmpOrSms instanceof SMS) {
			type = 0x21; 
			SASUid = ((SMS)SmpOrSms).getSASUid();
			SMSUid = ((SMS)SmpOrSms).getSMSUid();
		} else if (SmpOrSms instanceof SMP) {
			type = 0x22; 
			SASUid = ((SMP)SmpOrSms).getSASUid();
			SMSUid = ((SMP)SmpOrSms).getSrcSMSUid();
			SMPUid = ((SMP)SmpOrSms).getSMPUid();
		}
		//we need to trim leading/tailing spaces
		byte [] attri= value.trim().getBytes();
		byte []out = new byte[24];
		getControllerConfiguration(1, 2
								,dcmd.setObjAttribute(head, type, SASUid, -1, SMSUid, SMPUid, key, attri)
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		chkStatus(output);		
	}
	
	public void setBATGroupLabel(BAT bat, String value) throws AgentException, EIException {
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1, BATUid = -1;
		String key =  dataServiceCode.preDefinedObjAttribute[0];
		int  type = 0x12; 
		
		SASUid = bat.getSASUid();
		BASUid = bat.getBASUid();
		BATUid = bat.getBATUid();
		
		//we need to trim leading/tailing spaces
		byte [] attri= value.trim().getBytes();
		byte []out = new byte[24];
		getControllerConfiguration(1, 2
				,dcmd.setObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key, attri)
				,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		chkStatus(output);
	} 

	public void setBASorBATLabel(Object BASorBAT, boolean name, String value) throws AgentException, EIException {
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1, BATUid = -1;
		String key;
		int idlen, type;
		if (BASorBAT instanceof BAS) {
			BAS bas = (BAS)BASorBAT;
			SASUid = bas.getSASUid();
			BASUid = bas.getBASUid();
			key = dataServiceCode.preDefinedObjAttribute[name?1:2];
			idlen = 16;
			type  = 0x11; 
		} else {
			BAT bat = (BAT)BASorBAT;
			SASUid = bat.getSASUid();
			BASUid = bat.getBASUid();
			BATUid = bat.getBATUid();
			key = dataServiceCode.preDefinedObjAttribute[name?3:4] ;
			idlen = 24;
			type   = 0x12; 
		}
		
		//we need to trim leading/tailing spaces
		byte [] attri= value.trim().getBytes();
		byte []out = new byte[24];
		getControllerConfiguration(1, 2
								,dcmd.setObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key, attri)
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		chkStatus(output);		
	}

	public void setPruneGroup(BAT bat) throws AgentException, EIException {
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1, BATUid = -1;
		int idlen = 24, type = 18;
		//get SASUid , BASUid , BATUid first
		SASUid = bat.getSASUid();
		BASUid = bat.getBASUid();
		BATUid = bat.getBATUid();
		String key = "BATPruneGroup";
		byte [] attri;
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			for (Iterator i = bat.backups.iterator();i.hasNext(); ) {
				BackupSchedule bak = (BackupSchedule) i.next();
				bs.write(bak.toListData());
			}
			// Backups are written back to back in list order, the same layout getPruneGroup reads.
			attri= bs.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			// If writing the list fails, the attribute is still set, with zero bytes.
			attri= new byte[0];
		}
		byte []out = new byte[24];
		getControllerConfiguration(1, 2
								,dcmd.setObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key, attri)
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		chkStatus(output);		
	}

	public void initGlobalAttribute() throws AgentException, EIException {
		
		HashMap rc = new HashMap();
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int type = 0;
		int attriLen = 		0;
		int attriOff = 		0;
		byte [] out = null;
		for (int i=0;i<dataServiceCode.GlobalAttribute.length;i++) {
			// "ActivatableFeatures" only adds 19 bytes of headroom to the reply buffer; it is not
			// the requested key.
			out = new byte[40+"ActivatableFeatures".length()+dataServiceCode.GlobalAttribute[i].length()+1024];
			getControllerConfiguration(1, 2
								,dcmd.getObjAttribute(head, type, -1, -1, -1, -1, dataServiceCode.GlobalAttribute[i])
								,out);
			byte []output = (byte [])Tool.shiftByte(out, 16);
			chkStatus(output);		
			int size = 		Tool.getInt(output, 20, 2);
			attriLen =      Tool.getInt(output, 16, 2);
			attriOff =  	Tool.getInt(output, 18, 2);
			rc.put(dataServiceCode.GlobalAttribute[i], new Integer(Tool.getInt(output,attriOff,attriLen)));
		}
		// The map must be registered under 24 before initVolCopySupport runs, because that method
		// writes into the map it gets back from slot 24.
		dataManager.addData(24,rc);
		if(isVolCopySupported_EI ())
			initVolCopySupport();
		
	}

	public void initVolCopySupport() throws AgentException, EIException {
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int type = 0;
		byte [] out = null;
		out = new byte[40+"ActivatableFeatures".length()+"VolumeCopySplitMirrorSupportLevel".length()+1024];
		getControllerConfiguration(1, 2
								,dcmd.getObjAttribute(head, type, -1, -1, -1, -1, "VolumeCopySplitMirrorSupportLevel")
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		chkStatus(output);		
		Tool.getInt(output, 20, 2);
		int attriLen =      Tool.getInt(output, 16, 2);
		int attriOff =  	Tool.getInt(output, 18, 2);
		dataManager.getEIObjectsInMap(24).put("VolumeCopySplitMirrorSupportLevel",new Integer(Tool.getInt(output,attriOff,attriLen)));
	}
	
	public void setSAS_Online_Recover_ClearSuspectData(Object obj, int index, int mask, int value) throws AgentException, EIException {
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		// Type stays 0x01 for all three objects; a media extent fills the second id slot and a BAS
		// the third.
		int type = 0x01; 
		byte [] out = new byte[24];
		if (obj instanceof SAS) {
			getControllerConfiguration(1, 2
					,dcmd.setObjParameter(head, type, ((SAS)obj).getSASUid(), -1, -1, -1
							, index, mask, value, null)	
					,out);
		} 
		else if (obj instanceof SASMediaExtent) {
			getControllerConfiguration(1, 2
					,dcmd.setObjParameter(head, type, ((SASMediaExtent)obj).getSASUid(), ((SASMediaExtent)obj).getMediaExtentUid(), -1, -1
							, index, mask, value, null)	
					,out);			
		}
		else if (obj instanceof BAS) {
			getControllerConfiguration(1, 2
					,dcmd.setObjParameter(head, type, ((BAS)obj).getSASUid(), -1, ((BAS)obj).getBASUid(), -1
							, index, mask, value, null)	
					,out);			
		}
		byte []output = (byte [])Tool.shiftByte(out,16);
		chkStatus(output);
	}
	
	public long setBASActive(long SASUid, long BASUid, long batID, int purge_prune_Id) throws AgentException, EIException {
		// On 371 firmware this delegates with size -1, so no size block is sent and batID comes
		// back unchanged.
		if(support371FW())
			return setBASActive(SASUid, BASUid, batID, purge_prune_Id,-1);
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte [] out = new byte[56];
		
		getControllerConfiguration(1, 2
								,dcmd.setBATActive(head, BASUid, batID , purge_prune_Id)	
								,out);
		byte []output = (byte [])Tool.shiftByte(out,16);
		// The zero-id check reads output at 24 and runs before chkStatus, so a zero id always
		// raises with the code from output offset 2.
		if (Tool.getLong(output,24,8) == 0) 
			throw new EIException(Tool.getInt(output,2,2),"Activate BAT return id is zero");
		chkStatus(output);
		return Tool.getLong(out,40,8);
	}

	/**
	 * Only for 371 firmware; otherwise returns -1 without sending anything. A size of -1 means no
	 * size block, so data stays 12 bytes: words 10, 0 and purge_prune_Id; a real size adds a
	 * 20-byte block, giving 32 bytes. On success the caller's batID is returned as given.
	 */
	public long setBASActive(long SASUid, long BASUid, long batID, int purge_prune_Id, long size ) throws AgentException, EIException {
		if(!support371FW())
			return -1;
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte [] out = new byte[48];
		byte [] data = new byte[size==-1?12:12+20];
		Tool.setValue(data,10,0,4);
		Tool.setValue(data,0,4,4);
		Tool.setValue(data,purge_prune_Id,8,4);
		if(size!=-1){
			Tool.setValue(data,18,12,4);
			Tool.setValue(data,0,16,4);
			Tool.setValue(data,8,20,4);
			// size is shifted left by 11 bits, i.e. multiplied by 2048, and written as 8 bytes:
			// size 3 gives 6144.
			Tool.setValue(data,size<<11,24,8);
		}
		//set param
		getControllerConfiguration(1, 2
								,dcmd.setObjParams(head, 0x12 ,SASUid , -1, BASUid, batID, data)	
								,out);
		
		byte []output = (byte [])Tool.shiftByte(out,16);
		chkStatus(output);
		return batID;
	}

	public void expandBAT(long SASUid, long BASUid, long batID, long size ) throws AgentException, EIException {
		if(!support371FW())
			return;
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte [] out = new byte[48];
		// Same 20-byte block as the size part of the 371 activation (18, 0, 8, then size<<11),
		// sent as the whole parameter data. On older firmware this method returns without sending
		// anything.
		byte [] data = new byte[20];
		Tool.setValue(data,18,0,4);
		Tool.setValue(data,0,4,4);
		Tool.setValue(data,8,8,4);
		Tool.setValue(data,size<<11,12,8);
		//set param
		getControllerConfiguration(1, 2
								,dcmd.setObjParams(head, 0x12 ,SASUid , -1, BASUid, batID, data)	
								,out);
		
		byte []output = (byte [])Tool.shiftByte(out,16);
		chkStatus(output);
	}

	/**
	 * Adds at most one BAS per call: the first one with no affiliated logical media that is not
	 * already in list 34.
	 */
	public void checkBASforVirtualVolume() {
		
		dataManager.getEIObjects(21);
		ArrayList BASs = dataManager.getEIObjects(22);
		ArrayList BASsForVolumes = dataManager.getEIObjects(34);
		
		for(Iterator iBASs = BASs.iterator();iBASs.hasNext();) {
			BAS bas = (BAS)iBASs.next();
			if(bas.getAffLogicalMediaId() != 0 )
				continue;
			if(!BASsForVolumes.contains(bas)){
					BASsForVolumes.add(bas);
					break;
				} 
		}
	}
	/**
	 * Puts into list 35 each BAT whose BAS id string matches a BAS in list 34; BATs already in 35
	 * are not added again. Matching is by id string, not object identity. Reads list 34, so it
	 * runs after checkBASforVirtualVolume.
	 */
	public void checkVirtualVolume() {
		
		ArrayList BASsForVolumes = dataManager.getEIObjects(34);
		ArrayList VirtualVols = dataManager.getEIObjects(35);
		ArrayList BATs = dataManager.getEIObjects(23);
		
		String basIdA;
		String basIdB;
		for (Iterator iBATs = BATs.iterator();iBATs.hasNext();) {
			BAT bat = (BAT)iBATs.next();
			basIdA = bat.getBASIdString();
			for(Iterator iBASs = BASsForVolumes.iterator();iBASs.hasNext();) {
				BAS basv = (BAS)iBASs.next();
				basIdB = basv.getBASIdString();
				if(basIdA.equals(basIdB)){
					if(!VirtualVols.contains(bat)){
						VirtualVols.add(bat);
						break;
					} 
				}
			}
		}
	}

	/**
	 * A BAS goes into list 39 when its affiliated logical media id string equals the id string of
	 * a BAT in list 35. Needs checkVirtualVolume to have filled 35 first.
	 */
	public void checkBASforVirtualSnapshot() {
		
		ArrayList VirtualVols = dataManager.getEIObjects(35);
		ArrayList BASs = dataManager.getEIObjects(22);
		ArrayList BASsForSnapshots = dataManager.getEIObjects(39);
		
		for(Iterator iBASs = BASs.iterator();iBASs.hasNext();) {
			BAS basix = (BAS)iBASs.next();
			
			String logMediaId = basix.getAffLogicalMediaIdString();
			for (Iterator iBATs = VirtualVols.iterator();iBATs.hasNext();) {
				BAT bat = (BAT)iBATs.next();
				String batId = bat.getBATIdString();
				if(logMediaId.equals(batId)){
					if(!BASsForSnapshots.contains(basix)){
						BASsForSnapshots.add(basix);
						break;
					} 
				}
			}				
		}
	}

	/**
	 * Puts into list 36 each BAT whose BAS is in list 39, without duplicates. Runs after
	 * checkBASforVirtualSnapshot.
	 */
	public void checkVirtualSnapshots() {
		
		ArrayList BASsForSnapshots = dataManager.getEIObjects(39);
		ArrayList BATs = dataManager.getEIObjects(23);
		ArrayList VirtualSnapshots = dataManager.getEIObjects(36);
		
		for (Iterator iBATs = BATs.iterator();iBATs.hasNext();) {
			BAT bat = (BAT)iBATs.next();
			String basIdA = bat.getBASIdString();
			for(Iterator iBASs = BASsForSnapshots.iterator();iBASs.hasNext();) {
				BAS basv = (BAS)iBASs.next();
				String basIdB = basv.getBASIdString();
				if(basIdA.equals(basIdB)){
					if(!VirtualSnapshots.contains(bat)){
						VirtualSnapshots.add(bat);
						break;
					} 
				}
			}
		}
	
	}

	/**
	 * Adds to list 40 each BAS whose affiliated logical media id equals that of an SMP's source
	 * SMS. There is no contains check here, so repeats can be added.
	 */
	public void checkBASforVolPairAsync() {
		
		ArrayList BASs = dataManager.getEIObjects(22);
		ArrayList SMPs = dataManager.getEIObjects(32);
		ArrayList BASsForVolPairAsync = dataManager.getEIObjects(40);
		
		for(Iterator iBASs = BASs.iterator();iBASs.hasNext();) {
			BAS basix = (BAS)iBASs.next();
			
			long affUid = basix.getAffLogicalMediaId();
			for (Iterator iSMPs = SMPs.iterator();iSMPs.hasNext();) {
				SMP smp = (SMP)iSMPs.next();
				SMS sms = getSMSObject(smp.getSrcSMSUid());
				if(sms.getAffLogicalMediaId()==affUid)
					BASsForVolPairAsync.add(basix);
					
				sms = getSMSObject(smp.getSrcSMSUid());
				if(sms.getAffLogicalMediaId()==affUid)
					BASsForVolPairAsync.add(basix);
			}				
		}
	}

	/**
	 * Only type 1 is handled. Any other type, and any unexpected exception, gives -1. Status 1
	 * (queue full) is retried at each stage.
	 */
	public synchronized int SendCommandtoTarget(int type, int logChlNo, int deviceId, int deviceLUN,
			byte[] cdb, byte[] inputbuf, int offset) {
		int[] offsetAndCopiedLen = new int[] { offset, 0 };
		int Dataoffset = 0;
		try {
			if (type == 1) { // WritePredefined

				// one Write || error resend
				while (true) {
					long commandtag;
					try {
						int options = 145;
						// issue write command
						commandtag = issueSimpleCmd(logChlNo, deviceId, deviceLUN, options, 32, inputbuf.length, 0,
								cdb);
					} catch (IssueScsiCmdException e) {
						if (e.status == 1) {// should retry if queue is full
							// Retries by issuing a new command; no data has gone out under this
							// tag yet.
							continue;
						} else {
							return -1;
						}
					}
					do {
						int[] oldoffsetAndCopiedLen;
						try {
							oldoffsetAndCopiedLen = issueScsiCmdSend(commandtag, offsetAndCopiedLen[0],
									inputbuf.length - Dataoffset, inputbuf, Dataoffset);
						} catch (IssueScsiCmdException e) {
							if (e.status == 1) {
								// A continue inside this do-while jumps to the loop test.
								// Dataoffset has not moved, so the same chunk is sent again.
								continue;
							} else {
								return -1;
							}
						}
						offsetAndCopiedLen = oldoffsetAndCopiedLen;

						// Each send returns the target offset and the byte count it accepted, and
						// both cursors advance by that count. For example, 128 bytes taken as 64
						// and 64 from offset 0 end at offset 128.
						offsetAndCopiedLen[0] += offsetAndCopiedLen[1];
						Dataoffset += offsetAndCopiedLen[1];

					} while (Dataoffset < inputbuf.length);
					// give zero data , end of command
					while (true) {
						try {
							// A zero-length send with no buffer marks the end of data for this
							// tag.
							issueScsiCmdSend(commandtag, offsetAndCopiedLen[0], 0, null, 0);
						} catch (IssueScsiCmdException e) {
							if (e.status == 1) {// should retry if queue full
								continue;
							} else {
								return -1;
							}
						}
						// io success
						while (true) {
							try {
								issueScsiCmdGetResp(commandtag, 0, 32);
							} catch (IssueScsiCmdException e) {
								// Target status 2 comes back as -2 and is not retried. ioOpStatus
								// 65535 is retried like a full queue.
								if (e.targetStatus == 2) {
									return -2;
								} else if (e.status == 1 || e.ioOpStatus == 65535) {// should retry if
																					// queue full
									continue;
								} else {
									return -1;
								}
							}
							// Returns the final target offset, so a caller starting at 0 gets the
							// bytes written, which is positive for any non-empty buffer.
							return offsetAndCopiedLen[0];
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Sum of 16-bit words, each XORed with a mask that starts at 0xB956 and rotates once per word.
	 */
	public short sdp_checksum(byte[] pBuffer, int nBuffer) {
		int bits = 0xB956, pcurr;
		int i, j, cnt;
		int sum = 0;

		// Works on 16-bit words and rounds an odd length up, e.g. 5 bytes gives 3 words.
		cnt = (nBuffer + 1) >> 1;

		for (i = 0, j = 0; i < cnt; i++, j += 2) {
			pcurr = Tool.getShort(pBuffer, j);
			pcurr = (pcurr ^ bits) & 0xffff;
			sum += pcurr;
			// The sum wraps modulo 0x10000.
			sum &= 0xffff;
			// Rotates the 16-bit mask right by one, with bit 0 moving to bit 15: 0xB956 becomes
			// 0x5CAB, then 0xAE55.
			bits = (((bits & (short) 1) == 1 ? 0x8000 : 0) | (((bits & 0xffff) >> 1)));
			bits &= 0xffff;
		}
		return (short) sum;
	}

	public boolean resetJBOD(int logChlNo, int scsiID, int lunID, boolean includeRED) {
		boolean rc = true;
		byte[] cdb = new byte[10];
		// 0x3B is the SCSI WRITE BUFFER opcode.
		cdb[0] = 0x3B;
		cdb[1] = (byte) 0x81;
		Tool.setValue(cdb, 0, 2, 2);
		Tool.setValue(cdb, 128, 4, 2);

		byte[] buffer = new byte[128];
		Tool.setValue(buffer, 0xFACE, 0, 2);
		Tool.setValue(buffer, 0x101, 2, 2);
		// The length 128 appears here and at CDB offset 4 and must match the buffer size.
		Tool.setValue(buffer, 128, 4, 2);

		// Bytes 8-9 stay zero until the checksum is stored there, so they count as zero in it.
		Tool.setValue(buffer, 0x8B, 6, 2);
		Tool.setValue(buffer, 0, 12, 4);
		Tool.setValue(buffer, 195898285, 16, 4);

		// checksum is calculated over the filled buffer
		Tool.setValue(buffer, sdp_checksum(buffer, buffer.length), 8, 2);
		int[] chls = { logChlNo };
		if (includeRED) {
			Disk disk = getDiskObject(logChlNo, scsiID);
			// With includeRED the command goes to every active alternate channel of the disk
			// instead of logChlNo. An empty array sends nothing and returns true.
			chls = disk.getActiveAltLogicalChl();
		}

		for (int i = 0; i < chls.length; i++) {
			// Up to three attempts per channel. Any result of 0 or less, including -2, counts as a
			// failure.
			int retry = 3;
			while (retry > 0) {
				int result = SendCommandtoTarget(1, chls[i], scsiID, lunID, cdb, buffer, 0);
				if (result > 0) {
					rc = true;
					break;
				}
				retry -= 1;
				rc = false;
			}
		}
		// Holds only the outcome of the last channel.
		return rc;
	}

	static String DISCOVERY_ADDRESS_FILE = "pro_address.cfg";

	public void unRegisterDiscovery(String hostip) {
		HashSet ips = new HashSet();
		byte[] prov_data = null;
		boolean needsave = false;
		try {
			prov_data = this.getAgent().readFileExt3(DISCOVERY_ADDRESS_FILE);
			if ((prov_data != null) && (prov_data.length > 0)) {
				// The file is a packed list of 4-byte addresses.
				for (int i = 0; i < prov_data.length; i += 4) {
					String ip = Tool.getIPString(prov_data, i);

					if (ip.equals(hostip)) {
						needsave = true;
					} else {
						// The HashSet drops duplicate entries and does not keep the file's order.
						ips.add(ip);
					}
				}

			}
		} catch (Exception e) {
		}
		try {
			// If the read fails or hostip is absent, the file is left untouched.
			if (needsave) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				Iterator i = ips.iterator();
				while (i.hasNext()) {
					bout.write(Tool.getIpByte(i.next().toString()));
				}
				bout.close();
				if (bout.size() > 0) {
					this.getAgent().writeFileExt3(DISCOVERY_ADDRESS_FILE, bout.toByteArray());

				} else {
					// When no address remains, the file is written through writeFileExt2 with an
					// empty array.
					this.getAgent().writeFileExt2(DISCOVERY_ADDRESS_FILE, bout.toByteArray(), 0, 1);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void registerDiscovery(String hostip) {
		byte[] prov_data = null;
		boolean needadd = true;
		try {
			prov_data = this.getAgent().readFileExt3(DISCOVERY_ADDRESS_FILE);
			if ((prov_data != null) && (prov_data.length > 0)) {
				for (int i = 0; i < prov_data.length; i += 4) {
					String ip = Tool.getIPString(prov_data, i);

					if (ip.equals(hostip)) {
						needadd = false;
						break;
					}
				}

			}
		} catch (Exception e) {
		}
		try {
			if (needadd) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				if (prov_data != null) {
					// The new 4-byte address is appended after the existing contents.
					bout.write(prov_data);
				}
				bout.write(Tool.getIpByte(hostip));
				bout.close();

				this.getAgent().writeFileExt3(DISCOVERY_ADDRESS_FILE, bout.toByteArray());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public synchronized int deleteAllBATs(long SASUid, long BASUid, long BATUid)
			throws AgentException, EIException {
		byte[] out = new byte[48];

		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		this.getControllerConfiguration(0x1, 0x2,
				dcmd.get_or_delObj(head, 0xAA, 0x12, SASUid, -1L, BASUid, BATUid), out);

		byte[] output = Tool.shiftByte(out, 16);

		// Status 2 at reply offset 4 skips chkStatus and returns the byte at offset 6. Any other
		// status returns 100 once chkStatus passes.
		int sts = Tool.getInt(output, 4, 2);
		if (sts == 2) {
			return Tool.getInt(output, 6, 1);
		} else {
			chkStatus(output);
			return 100;
		}
	}

	/**
	 * 
	 * @param SASUid
	 * @param ldID
	 * @param partIndex
	 * @param dataBlkIndex
	 * @param numOfVBUT    :continues VBUT number
	 * @param maxOfVlt     :allocated vlt
	 * @return
	 * @throws AgentException
	 * @throws EIException
	 */
	public synchronized SMS createAndGetSMS(long SASUid, int ldID, int partIndex, int dataBlkIndex,
			int numOfVBUT, int maxOfVlt) throws AgentException, EIException {
		byte[] out = new byte[40];
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		this.getControllerConfiguration(1, 2,
				dcmd.createSMS(head, SASUid, 0L, ldID, getPartitionTag(ldID, partIndex), dataBlkIndex, numOfVBUT,
						maxOfVlt),
				out);

		// output get 16bytes offset
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);
		// A zero id at reply offset 16 is rejected before the fetch.
		if (Tool.getLong(output, 16, 8) == 0) {
			throw new EIException(Tool.getInt(output, 2, 2), "Create SMS return id is zero");
		}

		// get the new created sms
		byte[] data = new byte[144];
		// The 16 bytes from reply offset 8, which include the new id at 16, select the object. Its
		// record starts after a 24-byte prefix.
		this.getControllerConfiguration(1, 2,
				dcmd.get_or_deleteObjById(head, 0x11, 0x21, Tool.getByte(output, 8, 16)), data);
		chkStatus(Tool.shiftByte(data, 16));
		SMS sms = new SMS(Tool.shiftByte(data, 24), this);

		// SMS objects are cached under key 31 (11 + 20), which create, delete and initAllSMS must
		// share. The list is created on first use.
		ArrayList<SMS> sms_list = dataManager.getEIObjects(11 + 20);
		if (sms_list == null) {
			sms_list = new ArrayList<SMS>();
			dataManager.addData(11 + 20, sms_list);
		}
		sms_list.add(sms);
		return sms;
	}

	public synchronized SMS createAndGetSMS(long SASUid, long mediaID, int dataBlkIndex, int numOfVBUT,
			int maxOfVlt) throws AgentException, EIException {
		byte[] out = new byte[40];
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		this.getControllerConfiguration(1, 2,
				dcmd.createSMS(head, SASUid, 0L, (int) (mediaID & -1L), (int) (mediaID >> 32), dataBlkIndex,
						numOfVBUT, maxOfVlt),
				out);

		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);
		if (Tool.getLong(output, 16, 8) == 0) {
			throw new EIException(Tool.getInt(output, 2, 2), "Create SMS return id is zero");
		}

		// get the new created sms
		byte[] data = new byte[144];
		this.getControllerConfiguration(1, 2,
				dcmd.get_or_deleteObjById(head, 0x11, 0x21, Tool.getByte(output, 8, 16)), data);
		chkStatus(Tool.shiftByte(data, 16));
		SMS sms = new SMS(Tool.shiftByte(data, 24), this);

		ArrayList<SMS> sms_list = dataManager.getEIObjects(11 + 20);
		if (sms_list == null) {
			sms_list = new ArrayList<SMS>();
			dataManager.addData(11 + 20, sms_list);
		}
		sms_list.add(sms);
		return sms;
	}

	/**
	 * 
	 * @param sourceSMSUid
	 * @param destinationSMSUid
	 * @return
	 * @throws AgentException
	 * @throws EIException
	 */
	public synchronized SMP createAndGetSMP(long sourceSMSUid, long destinationSMSUid)
			throws AgentException, EIException {
		byte[] out = new byte[48];
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		this.getControllerConfiguration(1, 2,
				dcmd.createSMP(head, sourceSMSUid, destinationSMSUid), out);
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);
		// For SMP the id sits at offset 24, and the fetch key is the 24 bytes from offset 8.
		if (Tool.getLong(output, 24, 8) == 0) {
			throw new EIException(Tool.getInt(output, 2, 2), "Create SMP return id is zero");
		}

		byte[] data = new byte[96];
		this.getControllerConfiguration(1, 2,
				dcmd.get_or_deleteObjById(head, 0x11, 0x22, Tool.getByte(output, 8, 24)), data);
		chkStatus(Tool.shiftByte(data, 16));
		SMP smp = new SMP(Tool.shiftByte(data, 24), this);

		// Key 32 (12 + 20) holds the SMP cache.
		ArrayList<SMP> smp_list = dataManager.getEIObjects(12 + 20);
		if (smp_list == null) {
			smp_list = new ArrayList<SMP>();
			dataManager.addData(12 + 20, smp_list);
		}
		smp_list.add(smp);
		return smp;

	}

	/**
	 * synchronous snapshot, start to sync after create a SMP
	 * 
	 * @param SASUid
	 * @param srcSMSUid         :source SMS id
	 * @param SMPUid            :SMP id
	 * @param enableInitCopy    : if true, do initial copy from source
	 *                          to target of snapshot, otherwise, mark the
	 *                          difference snapshot bitmap as copied
	 * @throws AgentException
	 * @throws EIException
	 */
	public synchronized void startSyncSMP(long SASUid, long srcSMSUid, long SMPUid,
			boolean enableInitCopy) throws AgentException, EIException {
		// The two bitmaps differ only in bit 0x10, which is set when the initial copy is skipped.
		if (enableInitCopy) {
			this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0x1A, 0x2);
		} else {
			this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0x1A, 0x12);
		}
	}

	/**
	 * synchronous snapshot, start to sync an existing SMP
	 * 
	 * @param SASUid
	 * @param srcSMSUid         :source SMS id
	 * @param SMPUid            :SMP id
	 * @throws AgentException
	 * @throws EIException
	 */
	public synchronized void startSyncSplitExistingSMP(long SASUid, long srcSMSUid, long SMPUid)
			throws AgentException, EIException {
		this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0x3, 0x3);
	}

	/**
	 * synchronous snapshot, sync existing snapshot
	 * 
	 * @param SASUid
	 * @param srcSMSUid
	 * @param SMPUid
	 * @throws AgentException
	 * @throws EIException
	 */
	public synchronized void syncExistingSMP(long SASUid, long srcSMSUid, long SMPUid)
			throws AgentException, EIException {
		this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0xA, 0x2);
	}

	/**
	 * Asynchronous snapshot
	 * 
	 * @param SASUid
	 * @param srcSMSUid
	 * @param SMPUid
	 * @param targetBATUid    : target BAT, must be batOfSmpSnapshot
	 * @param enableInitCopy
	 * @throws AgentException
	 * @throws EIException
	 */
	public synchronized void startAsyncSMP(long SASUid, long srcSMSUid, long SMPUid, long targetBATUid,
			boolean enableInitCopy) throws AgentException, EIException {
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		byte[] out = new byte[48];
		byte[] batId = new byte[8];
		Tool.setValue(batId, targetBATUid, 0, 8);

		byte[] dataBlock = new byte[32];
		Tool.setValue(dataBlock, 7, 0, 4);
		Tool.setValue(dataBlock, 27, 4, 4);
		// As in startSyncSMP, bit 0x10 (3 versus 0x13) is set when the initial copy is skipped.
		Tool.setValue(dataBlock, enableInitCopy ? 3 : 0x13, 8, 4);// enableInitCopy

		Tool.setValue(dataBlock, 32, 12, 4);
		Tool.setValue(dataBlock, 0, 16, 4);
		Tool.setValue(dataBlock, 8, 20, 4);
		Tool.setValue(dataBlock, batId, 24, 8);
		this.getControllerConfiguration(1, 2,
				dcmd.setObjParams(head, 0x22, SASUid, -1L, srcSMSUid, SMPUid, dataBlock), out);
		chkStatus(Tool.shiftByte(out, 16));
	}

	/**
	 * Asynchronous snapshot，sync existing snapshot
	 * 
	 * @param SASUid
	 * @param srcSMSUid
	 * @param SMPUid
	 * @param targetBATUid
	 * @throws AgentException
	 * @throws EIException
	 */
	public synchronized void asyncExistingSMP(long SASUid, long srcSMSUid, long SMPUid, long targetBATUid)
			throws AgentException, EIException {
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		byte[] out = new byte[48];
		byte[] batId = new byte[8];
		Tool.setValue(batId, targetBATUid, 0, 8);

		byte[] dataBlock = new byte[32];
		Tool.setValue(dataBlock, 7, 0, 4);
		// Same block as startAsyncSMP, but with 11 instead of 27 and a fixed 3, the value used
		// there when initial copy is enabled.
		Tool.setValue(dataBlock, 11, 4, 4);
		Tool.setValue(dataBlock, 3, 8, 4);

		Tool.setValue(dataBlock, 32, 12, 4);
		Tool.setValue(dataBlock, 0, 16, 4);
		Tool.setValue(dataBlock, 8, 20, 4);
		Tool.setValue(dataBlock, batId, 24, 8);
		this.getControllerConfiguration(1, 2,
				dcmd.setObjParams(head, 0x22, SASUid, -1L, srcSMSUid, SMPUid, dataBlock), out);
		chkStatus(Tool.shiftByte(out, 16));
	}

	public synchronized void swapSMP(long SASUid, long srcSMSUid, long SMPUid, long SMSUid)
			throws AgentException, EIException {
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		byte[] out = new byte[48];
		byte[] smsId = new byte[8];
		Tool.setValue(smsId, SMSUid, 0, 8);

		byte[] dataBlock = new byte[20];
		Tool.setValue(dataBlock, 2, 0, 4);
		Tool.setValue(dataBlock, 0, 4, 4);
		Tool.setValue(dataBlock, 8, 8, 4);
		Tool.setValue(dataBlock, smsId, 12, 8);
		this.getControllerConfiguration(1, 2,
				dcmd.setObjParams(head, 0x22, SASUid, -1L, srcSMSUid, SMPUid, dataBlock), out);
		chkStatus(Tool.shiftByte(out, 16));

	}

	public synchronized void startCopySMP(long SASUid, long srcSMSUid, long SMPUid)
			throws AgentException, EIException {
		this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0x1B, 0xB);
	}

	public synchronized void splitOffSMP(long SASUid, long srcSMSUid, long SMPUid)
			throws AgentException, EIException {
		this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0x1, 0x1);
	}

	public synchronized void pauseSyncSMP(long SASUid, long srcSMSUid, long SMPUid)
			throws AgentException, EIException {
		this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0x4, 0x4);
	}

	public synchronized void continueSyncSMP(long SASUid, long srcSMSUid, long SMPUid)
			throws AgentException, EIException {
		this.executeSMPCmd(SASUid, srcSMSUid, SMPUid, 0x7, 0x4, 0x0);
	}

	/**
	 * Central function of SMP
	 * 
	 * @param SASUid
	 * @param srcSMSUid
	 * @param SMPUid
	 * @param OpIndex:         operation index
	 * @param controlMap:      operation mask
	 * @param controlBitmap:   operation bitmap
	 * @throws AgentException
	 * @throws EIException
	 */
	private synchronized void executeSMPCmd(long SASUid, long srcSMSUid, long SMPUid, int OpIndex,
			int controlMap, int controlBitmap) throws AgentException, EIException {
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		byte[] out = new byte[48];
		this.getControllerConfiguration(1, 2, dcmd.setObjParameter(head, 0x22, SASUid, -1L, srcSMSUid,
				SMPUid, OpIndex, controlMap, controlBitmap), out);
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);

	}

	/**
	 * Central function of SMP
	 * 
	 * @param SMPUid
	 * @param operation
	 * @param bitmap
	 * @throws AgentException
	 * @throws EIException
	 */
	private synchronized void executeSMPCmd(long SMPUid, int operation, int bitmap)
			throws AgentException, EIException {
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		byte[] out = new byte[48];
		this.getControllerConfiguration(1, 2,
				dcmd.setExecuteSMP(head, SMPUid, operation, bitmap), out);
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);

	}

	public synchronized void deleteSMS(long SASUid, long SMSUid) throws AgentException, EIException {
		byte[] out = new byte[40];
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		this.getControllerConfiguration(1, 2,
				dcmd.get_or_delObj(head, 0x22, 0x21, SASUid, -1L, SMSUid, -1L), out);
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);

		// The cache changes only after chkStatus accepts the delete, and only the first matching
		// entry is removed.
		ArrayList<SMS> sms_list = dataManager.getEIObjects(11 + 20);
		if (sms_list != null) {
			for (Iterator<SMS> i = sms_list.iterator(); i.hasNext();) {
				SMS smd = i.next();
				if (smd.getSMSUid() == SMSUid) {
					i.remove();
					break;
				}

			}
		}
	}

	public synchronized void deleteSMP(long SASUid, long srcSMSUid, long SMPUid)
			throws AgentException, EIException {
		byte[] out = new byte[56];
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);

		// First Delete bat of SMP
		SMP tmpsmp = this.getSMPObject(SMPUid);
		if (tmpsmp != null) {
			ArrayList<BAS> basList = new ArrayList();
			basList.add(tmpsmp.getSrcBASForAsync());
			basList.add(tmpsmp.getDestBASForAsync());
			for (Iterator<BAS> i = basList.iterator(); i.hasNext();) {
				BAS bas = i.next();

				for (Iterator<BAT> j = bas.getBelongBAT().iterator(); j.hasNext();) {
					BAT bat = j.next();
					boolean reTry = false;
					do {
						reTry = false;
						try {
							bat.delMe();
						} catch (EIException ei) {
							ei.printStackTrace();
							// Status 1 is retried every 250 ms with no limit.
							if (ei.status == 1) {
								reTry = true;
								try {
									Thread.sleep(250);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else
								throw ei;
						}
					} while (reTry);
					// Polls the BAT until its status leaves 3. Any exception ends the wait.
					do {
						try {
							bat.device.refreshEIObjectData(bat);
							Thread.sleep(250);
						} catch (Exception ex) {
							break;
						}
					} while (bat.getStatus() == 3);
				}
				boolean reTry = false;
				do {
					reTry = false;
					try {
						bas.delMe();
					} catch (EIException ei) {
						ei.printStackTrace();
						if (ei.status == 1) {
							reTry = true;
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else
							throw ei;
					}
				} while (reTry);

			}
		}
		this.getControllerConfiguration(1, 2,
				dcmd.get_or_delObj(head, Device.deleteCode, 0x22, SASUid, -1L, srcSMSUid, SMPUid), out);
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);

		ArrayList<SMP> smp_list = dataManager.getEIObjects(12 + 20);
		if (smp_list != null) {
			for (Iterator<SMP> i = smp_list.iterator(); i.hasNext();) {
				SMP smd = i.next();
				if (smd.getSMPUid() == SMPUid) {
					i.remove();
					break;
				}
			}
		}
	}

	private synchronized void initAllSMS(long SASUid) throws AgentException, EIException {
		// The list must already exist under key 31; it is not null-checked.
		ArrayList<SMS> sms_list = dataManager.getEIObjects(11 + 20);
		byte[] out = new byte[144];
		byte[] head = dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
		SMS sms = null;
		byte[] output = null;
		int addiStatus = 0;
		long SMSUid = 0;
		while (true) {
			if (addiStatus != 0) {
				break;
			}
			// Each request passes the last uid read, starting from 0, to get the next SMS.
			this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x21, SASUid, -1L, SMSUid, -1L),
					out);

			output = Tool.shiftByte(out, 16);
			// Additional status is read before chkStatus. A value of 1 returns no object, and any
			// nonzero value ends the loop after this pass.
			addiStatus = Tool.getInt(output, 6, 2);
			chkStatus(output);

			if (addiStatus != 1) {
				byte[] rawData = Tool.shiftByte(output, 8);
				sms = new SMS(rawData, this);
				sms_list.add(sms);

				SMSUid = sms.getSMSUid();
			}

		}

	}

    public synchronized void refreshSMPs(long srcSMSUid) throws AgentException, EIException
	{
		ArrayList SMPs = (ArrayList) dataManager.getEIObjects(32);
		
		if (SMPs == null)
		{
			SMPs = new ArrayList();
			dataManager.addData(32, SMPs);
		}
		else 
		{
			// The stored list is never modified here. Entries from other source SMSs are copied
			// into a fresh list that replaces it, so anyone holding the old list keeps its old
			// contents.
			ArrayList tmp = (ArrayList)SMPs.clone();
			
			SMPs = new ArrayList();
			
			Iterator i = tmp.iterator();
			while(i.hasNext())
			{
				SMP smp = (SMP)i.next();
				if (smp.getSrcSMSUid() != srcSMSUid)
					SMPs.add(smp);
			}
			// The new list is registered before fetching. If a request throws, the stored list
			// holds the other SMSs' entries plus those fetched so far.
			dataManager.addData(32, SMPs);
		}
		
		byte []out = new byte[96];
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		
		SMP smp = null;
		byte []output = null;
		int addiStatus = 0;
		long SMPUid = 0;
		// Cursor walk: each request passes the last SMPUid received, starting at 0. addiStatus is
		// read before chkStatus. A value of 1 ends the loop without parsing that reply; any other
		// non-zero value ends it after that record is added.
		while(addiStatus==0)
		{
			getControllerConfiguration( 1, 2, dcmd.get_or_delObj(head, 1, 34,0,-1,srcSMSUid,SMPUid), out);
			output = Tool.shiftByte(out, 16);
			addiStatus = Tool.getInt(output,6,2);
			
			chkStatus(output);
			
			if (addiStatus == 1)
				continue;
			smp = new SMP(Tool.shiftByte(output,8),this);
			SMPUid = smp.getSMPUid();

			SMPs.add(smp);
		}
	}
	
	/**
	 * Needs the lists under 32, 38 and 31 to exist; initAllSMSAndSMP creates them and loads the
	 * SMS list first. The SMS list is cloned so the removals below do not touch the stored one.
	 */
	private synchronized void initAllSMP() throws AgentException, EIException
	{
		ArrayList SMPs = (ArrayList)dataManager.getEIObjects(32);
		ArrayList VirtualSMPs = (ArrayList) dataManager.getEIObjects(38);
		ArrayList smss = (ArrayList) dataManager.getEIObjects(31).clone();
		
		HashMap hashSMPs = new HashMap();
		HashMap virtualSMPMap = new HashMap();
		
		byte []out = new byte[96];
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		SMP smp = null;
		SMS sms = null;
		byte []output = null;
		while (smss.size()>0)
		{
			int addiStatus = 0;
			long SMPUid = 0;
			sms = (SMS) smss.remove(0);
			while(addiStatus==0)
			{
				getControllerConfiguration( 1, 2, dcmd.get_or_delObj(head, 1, 34,0,-1,sms.getSMSUid(),SMPUid), out);
				output = Tool.shiftByte(out, 16);
				addiStatus = Tool.getInt(output,6,2);
				
				chkStatus(output);
				
				if (addiStatus == 1)
					continue;
				byte []rawData = Tool.shiftByte(output,8);
				smp = new SMP(rawData,this);
				// Keyed by SMPIdString, so an SMP reached from more than one SMS is stored once.
				// The final lists follow HashMap order, not reply order.
				hashSMPs.put(smp.getSMPIdString(), smp);
				if (smp.isVirtualSMP())
				    virtualSMPMap.put(smp.getSMPIdString(), smp);
				SMPUid = smp.getSMPUid();
				// Walking stops at an SMP whose destination is the SMS being walked.
				if (smp.getDstSMSUid() == sms.getSMSUid())
				    break;
				
				// the destination SMS is covered by this pass, so it is not walked again
				Iterator i = smss.iterator();
				while (i.hasNext())
				{
					SMS tsms = (SMS) i.next();
					if (tsms.getSMSUid() == smp.getDstSMSUid())
					{
						i.remove();
					    break;
					}
				}
			}
		}
		SMPs.addAll(hashSMPs.values());	
		VirtualSMPs.addAll(virtualSMPMap.values());
	}	

	public synchronized void initAllSMS() throws AgentException, EIException
	{
		ArrayList SMSs = (ArrayList) dataManager.getEIObjects(31);
		if (SMSs == null)
		{
			SMSs = new ArrayList();
			dataManager.addData(31,SMSs);
		}
		else
		{
			// Emptied in place rather than replaced, so holders of this list keep the same object.
			SMSs.clear();
		}
		
		ArrayList sass = dataManager.getEIObjects(20);
		Iterator s = sass.iterator();
		
		while(s.hasNext())
		{
			SAS sas = (SAS) s.next();
			initAllSMS(sas.getSASUid());
		}
	}
	
	public synchronized void initAllSMSAndSMP() throws AgentException, EIException
	{
		ArrayList SMSs = (ArrayList) dataManager.getEIObjects(31);
		
		if (SMSs == null)
		{
			SMSs = new ArrayList();
			dataManager.addData(31,SMSs);
		}
		else
			SMSs.clear();
		
		ArrayList SMPs = (ArrayList) dataManager.getEIObjects(32);
		if (SMPs == null)
		{
			SMPs = new ArrayList();
			dataManager.addData(32, SMPs);
		}
		else
			SMPs.clear();
		
		ArrayList VirtualSMPs = (ArrayList) dataManager.getEIObjects(38);
		if (VirtualSMPs == null)
		{
			VirtualSMPs= new ArrayList();
			dataManager.addData(38,VirtualSMPs);
		}
		else
		    VirtualSMPs.clear();
		
		ArrayList sass = dataManager.getEIObjects(20);
		Iterator s = sass.iterator();
		
		while(s.hasNext())
		{
			SAS sas = (SAS) s.next();
			initAllSMS(sas.getSASUid());
		}
		
		// Must run after the SMS list is filled, since initAllSMP walks the stored SMS list.
		initAllSMP();
	}
	
	public synchronized SMS updateSMS(SMS oldSMS) throws AgentException, EIException
	{
		byte[] data = new byte[144];
		getSMSData(oldSMS.getSASUid(), oldSMS.getSMSUid(), data);
		// Only the bytes after the first 24 become the new source. The passed object is updated in
		// place, and what mapping() gives is returned cast to SMS.
		oldSMS.source = Tool.shiftByte(data, 24);
		return (SMS) oldSMS.mapping();
	}
	
	public synchronized SMP updateSMP(SMP oldSMP) throws AgentException, EIException
	{
	    byte[] data = new byte[124];
        getSMPData(oldSMP.getSASUid(), oldSMP.getSrcSMSUid(),oldSMP.getSMPUid(), data);   
        
        oldSMP.source = Tool.shiftByte(data, 24);
        oldSMP.mapping();
        ArrayList vsmps = dataManager.getEIObjects(38);
        // Drops one occurrence and re-adds it only if the refreshed record is still virtual,
        // keeping list 38 in step with the flag.
        vsmps.remove(oldSMP);
        if (oldSMP.isVirtualSMP())
        {
            vsmps.add(oldSMP);
        }
		return oldSMP;
	}

	/**
	 * The caller's buffer receives the whole reply, prefix included; updateSMS passes 144 bytes.
	 */
	public synchronized void getSMSData(long SASUid, long SMSUid, byte []outputData) throws AgentException, EIException
	{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
	    byte[] output = null;
		int addiStatus = 0;
		
		getControllerConfiguration( 1, 2, dcmd.get_or_delObj(head, 17, 33,SASUid,-1,SMSUid,-1), outputData);
		
		output = Tool.shiftByte(outputData, 16);		
		addiStatus = Tool.getInt(output,6,2);
		chkStatus(output);
	}
	
	public synchronized void getSMPData(long SASUid, long srcSMSUid, long SMPUid, byte []outputData) throws AgentException, EIException
	{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte[] output = null;
		int addiStatus = 0;
		
		getControllerConfiguration( 1, 2, dcmd.get_or_delObj(head, 17, 34,SASUid,-1,srcSMSUid,SMPUid), outputData);
		
		output = Tool.shiftByte(outputData, 16);		
		addiStatus = Tool.getInt(output,6,2);

		chkStatus(output);
	}
	
	public synchronized byte[] getBASData_raw(long SASUid, long BASUid) throws AgentException, EIException
	{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
	    byte[] output = null;
		
		byte[] data = new byte[108];
		
		getControllerConfiguration( 1, 2, dcmd.get_or_delObj(head, 17, 17,SASUid,-1,BASUid,-1), data);
		output = Tool.shiftByte(data, 16);		
		
		chkStatus(output);
	
		return Tool.shiftByte(data, 24);
	}
	
	public synchronized byte[] getBATData_raw(long SASUid,long BASUid, long BATUid) throws AgentException, EIException
	{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
	    byte[] output = null;	
		
		byte[] data = new byte[86 + 32];
		
		getControllerConfiguration( 1, 2, dcmd.get_or_delObj(head, 17, 18,SASUid,-1,BASUid,BATUid), data);
		output = Tool.shiftByte(data, 16);		
		
		chkStatus(output);
	
		return Tool.shiftByte(data, 24);
	}
	
	public synchronized byte[] createAndGetBAT_raw(long BASUid, long BATUid) throws AgentException, EIException
	{
		byte []out = new byte[16 + 40]; 
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		
		getControllerConfiguration( 1, 2, dcmd.createBAT(head, BASUid, BATUid), out);

		byte []output = Tool.shiftByte(out, 16);
		chkStatus(output);
		
		// The new BAT's uid is bytes 24-31 of the status part. Zero is treated as failure and
		// reported with the code from bytes 2-3.
		if (Tool.getLong(output, 24, 8) == 0)
			throw new EIException( Tool.getInt(output, 2, 2), "Create BAT return id is zero" );  

		byte [] data = new byte[86 + 32];
		// poll until the new BAT reports a valid time
		while(true)
		{
			// Looks the BAT up by the 24-byte identifier at output bytes 8-31.
			getControllerConfiguration( 1, 2, dcmd.get_or_deleteObjById(head, 17, 18, Tool.getByte(output, 8, 24)), data);
			chkStatus(Tool.shiftByte(data, 16));
			
			int time = Tool.getInt(data, 56, 4);
			 
			if (time !=0 && time != -1)
				break;
			// Polls every 3.5 s with no retry limit while holding this object's lock. Interrupts
			// are swallowed, so they do not end the wait.
			try	{
				Thread.currentThread().sleep(3500);
			}catch(Exception e){ }
		}
		return Tool.shiftByte(data, 24);
	}
	
	public ArrayList GatherBATs_raw(long SASid, long BASid) throws AgentException, EIException
	{
		ArrayList rc = new ArrayList();
		
		byte []out = new byte[30 + 88];
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		
		EIObject bat = null;
		byte []output = null;
		int addiStatus = 0;
		long BATUid = 0;
		while(addiStatus==0)
		{
			getControllerConfiguration( 1, 2, dcmd.get_or_delObj(head, 1, 18,SASid,-1,BASid,BATUid), out);
			output = Tool.shiftByte(out, 16);
			addiStatus = Tool.getInt(output,6,2);
			
			chkStatus(output);
			
			if (addiStatus == 1)
				continue;
			
			byte [] rawData = Tool.shiftByte(output, 8);
			// The BAT uid is bytes 16-23 of each record, and records with uid 0 are not returned.
			BATUid = Tool.getLong(rawData, 16, 8);
			if (BATUid != 0)
			    rc.add(rawData);
		}
		
		return rc;
	}
	
	public void setBATLabel_raw(long SASUid, long BASUid, long BATUid, boolean name, String value) throws AgentException, EIException
	{
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		
		int idlen = 24;
		
		int type = 18;
		
		String key = dataServiceCode.preDefinedObjAttribute[name?3:4];

		// The value is trimmed and encoded with the platform default charset. name selects
		// attribute key 3, otherwise 4.
		byte[] attri = value.trim().getBytes();
		byte []out = new byte[24]; 
		
		getControllerConfiguration( 1, 2, dcmd.setObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key, attri), out);

		byte []output = Tool.shiftByte(out, 16);
		chkStatus(output);
	}
	
	public String getBATLabel_raw(long SASUid, long BASUid, long BATUid, boolean name) throws AgentException, EIException
	{
		String ret = "";
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		
		int idlen = 24;
		
		int type = 18;
		
		String key = dataServiceCode.preDefinedObjAttribute[name?3:4];
		
		// Room for the 16-byte prefix, a 32-byte id block, the key and up to 1024 bytes of value;
		// a 10-character key gives 1082 bytes.
		byte []out = new byte[16 + (idlen + 8) + key.length() + 1024];
		
		getControllerConfiguration( 1, 2, dcmd.getObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key), out);

		byte []output = Tool.shiftByte(out, 16);
		chkStatus(output);
		
		int attriCount = Tool.getInt(output, 20, 2);
		
		int attriLen = Tool.getInt(output, 16, 2);
		int attriOff = Tool.getInt(output, 18, 2);
		
		// Value length and offset come from status-part bytes 16-17 and 18-19. The bytes are
		// decoded with the platform default charset.
		ret = new String(Tool.getByte(output, attriOff , attriLen));
		
		return ret;
	}
	
	public long setBASActive_raw(long basID, long batID, int purge_prune_Id) throws AgentException, EIException
	{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
				
		byte[] out = new byte[16 + 32 + 8]; 
		getControllerConfiguration( 1, 2, dcmd.setBATActive(head, basID, batID, purge_prune_Id), out);
		
		byte []output = Tool.shiftByte(out, 16);
		chkStatus(output);
		
		// Read from the full buffer: offset 40 is byte 24 of the status part after the 16-byte
		// prefix.
		long id = Tool.getLong(out, 40, 8);
		
		if (0 == id)
		    throw new EIException( 1, "Active BAS failed, return 0 BAT ID" );
		return id;
	}
	
	
	public synchronized void deleteBAT_raw(byte[] bat_data) throws AgentException, EIException
	{
	    byte[] out = new byte[40];
        
	    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        
        // bat_data is laid out as GatherBATs_raw returns it: bytes 0-7 SAS uid, 8-15 BAS uid,
        // 16-23 BAT uid. The same first 24 bytes serve as the identifier for the polling lookup
        // below.
        getControllerConfiguration( 1, 2, 
                dcmd.get_or_delObj(head, deleteCode, 
                     18,Tool.getLong(bat_data, 0, 8),-1,Tool.getLong(bat_data, 8, 8),Tool.getLong(bat_data, 16, 8)), out);
        
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
        
        byte [] data = new byte[96];
        
        // poll until the BAT is gone or reports a valid time
        while(true)
        {
            getControllerConfiguration( 1, 2, dcmd.get_or_deleteObjById(head, 17, 18, Tool.getByte(bat_data, 0, 24)), data);
            
            // Any exception from the status check, whatever its cause, ends the method with a
            // normal return. The BAT is then taken as gone, and communication errors during the
            // wait never reach the caller.
            try
            {
                chkStatus(Tool.shiftByte(data, 16));
            }
            catch (Exception e)
            {
                return;
            }
            int time = Tool.getInt(data, 56, 4);
             
            if (time !=0 && time != -1)
                break;
            
            
            try {
                Thread.currentThread().sleep(3500);
            }catch(Exception e){ }
        }
	}
	
	public void setBackupSchedule_raw(long SASUid, long BASUid, BackupSchedule schedule) throws AgentException, EIException
	{
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		
		int idlen = 16;
		
		int type = 17;
		
		String key = "BASBackupSchedule";

		byte[] attri = null;
		try
		{
		    ByteArrayOutputStream bs = new ByteArrayOutputStream();
		
		    bs.write(schedule.toListData());
		    attri = bs.toByteArray();
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		    attri = new byte[0];
		}
		byte []out = new byte[16 + 8]; 
		
		getControllerConfiguration( 1, 2, dcmd.setObjAttribute(head, type, SASUid, -1, BASUid, -1, key, attri), out);

		byte []output = Tool.shiftByte(out, 16);
		chkStatus(output);
	}
	
	public synchronized int getBASPurgeID_raw(long sasID, long basID) throws AgentException, EIException
	{
	    byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        
        int idlen = 16;
        
        int type = 17;
        
        // Same attribute key that setBackupSchedule_raw writes.
        String key = "BASBackupSchedule"; 
        
        byte []out = new byte[16 + (idlen + 8) + key.length() + 1024];
        
        getControllerConfiguration( 1, 2, dcmd.getObjAttribute(head, type, sasID, -1, basID, -1, key), out);

        byte []output = Tool.shiftByte(out, 16);
        chkStatus(output);
        
        
        int attriLen = Tool.getInt(output, 16, 2);
        int  attriOff = Tool.getInt(output, 18, 2);
        
        // No stored schedule gives -1. Otherwise the attribute's own length at its bytes 2-3
        // replaces the reported one, and the purge id is the 4-byte value at its offset 4.
        if (attriLen > 0)
        {
            attriLen = Tool.getInt(output, attriOff + 2, 2);
            return Tool.getInt(Tool.getByte(output, attriOff , attriLen), 4, 4);
        }
        return -1;
	}
	
	public ArrayList getMediaExtentIds(byte priOrSec) throws AgentException, EIException
	{
		ArrayList rc = new ArrayList();
		int MAX_ENTRY_COUNT = 120;
		// Room for up to 120 entries of 16 bytes after a 44-byte header: 1964 bytes.
		byte []out = new byte[44 + 16 * MAX_ENTRY_COUNT];
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
		
		byte []output = null;
		int addiStatus = 0;
		
		int sqN = 0;
		int index = 0;
		int totalCount = -1;
		
		while(true)
		{
			// totalCount is taken from the first successful page only, so a total of 0 ends the
			// loop after that page.
			if ((totalCount != -1) && (rc.size() >= totalCount))
				break;
			
			getControllerConfiguration(1, 2, dcmd.getMediaExtentIdList(head, sqN, index, MAX_ENTRY_COUNT), out, priOrSec);
			output = Tool.shiftByte(out, 16);
			
			int status = Tool.getInt(output, 4,2);
			addiStatus = Tool.getInt(output, 6,2);
			
			// the list changed while reading; start over
			if ((status == -1) && (addiStatus == 0x11))
			{
				sqN = 0 ;
				index = 0;
				totalCount = -1;
				rc.clear();
				continue;
			}  

			chkStatus(output);
			
			if (totalCount == -1)
				totalCount = Tool.getInt(output, 16, 4);
			
			int getCount = Tool.getInt(output, 20, 2);
			// sqN and index from each reply are sent back on the next request, so paging continues
			// where the controller left off.
			sqN = Tool.getInt(output, 8, 4);
			int MEILO = Tool.getInt(output, 22, 2);
            
            index = Tool.getInt(output, 12, 4);
            
			for (int i = 0 ; i< getCount; i++)
			{
				// Entries are 16 bytes each, starting at offset MEILO of the status part.
				MediaExtentId mediaExtentId = new MediaExtentId(Tool.getByte(output, MEILO + 16 * i, 16), this);   
				
				rc.add(mediaExtentId);
				index++;
			}
		}
        return rc;
	}
	
	public void setMediaExtendedHostInfo(byte []MeId, int masterDeviceUid, byte[] masterIpAddress, String masterHostIQN) throws AgentException, EIException
	{
		byte []out = new byte[44];
		int sqN = 0;
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
		
		byte []extendedHostInfo = dcmd.setExtendedHostInfo(0, 0, false, masterDeviceUid, masterIpAddress, masterHostIQN);
		
		// Operation 2 with sequence 0. unSetMediaExtendedHostInfo sends the same request with a
		// cleared host-info block.
		getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head, 2, 0, 0, sqN, 0, MeId, -1, extendedHostInfo), out);
		
		byte []output = Tool.shiftByte(out, 16);
		chkStatus(output);
		
	}
	
	public void unSetMediaExtendedHostInfo(byte []MeId) throws AgentException, EIException
	{
		byte []out = new byte[44];
		int sqN = 0;
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
		
		byte []extendedHostInfo = dcmd.unSetExtendedHostInfo(0, 0);
		
		getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head, 2, 0, 0, sqN, 0, MeId, -1, extendedHostInfo), out);
		
		byte []output = Tool.shiftByte(out, 16);
		chkStatus(output);
		
	}
	
	public ArrayList getMediaExtendedHostInfo(MediaExtentId mediaExtentId) throws AgentException, EIException
	{
	    ArrayList rc = new ArrayList();
	    int MAX_ENTRY_COUNT = 30;
        byte []out = new byte[44 + 68 * MAX_ENTRY_COUNT];
        byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
        
        byte []output = null;
        int addiStatus = 0;
        
        int sqN = 0;
        int index = 0;
        int totalCount = -1;
        
        while(true)
        {
            if ((totalCount != -1) && (rc.size() >= totalCount))
                break;
            
            getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head,1, 0, 0, sqN, 0, mediaExtentId.source,MAX_ENTRY_COUNT, null), out);
            output = Tool.shiftByte(out, 16);
            
            int status = Tool.getInt(output, 4,2);
            addiStatus = Tool.getInt(output, 6,2);
            
            // the list changed while reading; start over
            if ((status == -1) && (addiStatus == 0x11))
            {
                sqN = 0 ;
                index = 0;
                totalCount = -1;
                rc.clear();
                continue;
            }
            
            chkStatus(output);
            
            if (totalCount == -1)
                totalCount = Tool.getInt(output, 20, 4);
            
            int getCount = Tool.getInt(output, 24, 2);
            sqN = Tool.getInt(output, 12, 4);
            int HILO = Tool.getInt(output, 26, 2);
            
            index = Tool.getInt(output, 16, 4);
            
            for (int i = 0 ; i< getCount; i++)
            {
                // Stops reading a page once the running offset leaves the reply buffer (44 + 68 *
                // 30 = 2084 bytes), even if getCount promises more entries.
                if (HILO>=output.length)
                    break;
              // Each host-info entry is a 16-byte header plus three variable parts whose lengths
              // sit at header offsets 6, 10 and 14.
              int HISL = Tool.getInt(output, HILO + 6, 2);
              int IPL = Tool.getInt(output, HILO + 10, 2);
              int IQL = Tool.getInt(output, HILO + 14, 2);
              
                ExtendedHostInfo extHostInfo = new ExtendedHostInfo(Tool.getByte(output, HILO , 16 + HISL + IPL + IQL), this, mediaExtentId);   
               
                // With part lengths 8, 4 and 32 the entry is 60 bytes, so HILO moves on by 60 to
                // the next entry.
                HILO = HILO + 16 + HISL + IPL + IQL;
                rc.add(extHostInfo);
                index++;
            }
        }
        return rc;
	}
	
	public static void main(String[] args)
	{
		try
		{
			Agent agent = new Agent(args.length > 0 ? args[0] : "203.0.113.10", args.length > 1 ? Integer.parseInt(args[1]) : 58632, (byte)4,false,null,true);
			agent.login();
			
			agent.pauseNRC(30);
			
			Thread.currentThread().sleep(8000);
			
			agent.startNRC();
			agent.close();
		}catch (Exception e)
		{e.printStackTrace();}

	}
}
