package jalterix;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.LdOpSetting;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.PAGE110;
import jalterix.data.PAGE52;
import jalterix.data.filterObject;
import jalterix.data.lunObject;
import jalterix.dataService.BAS;
import jalterix.dataService.SAS;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;
import jalterix.message.SystemFunction;
import jalterix.view.model.ParseDef;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import tool.CaseInsensitiveProperties;
import tool.Tool;
import tool.UnicodeProperties;

public class Device implements Cloneable {
	Agent agent;

	CreateEICmd cmd;
	CreateGeneralTargetCmd tcmd;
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

	public Component creater;
	public static String modelDefinePath = "modelDefines/";
	public final int BLOCK_SIZE = 9;
	public String agentVer = "";
	public static final int[][] CFG_PAGES = {  
			{ 0, 0, 96 }, { 1, 8, 256 }, { 1, 9, 16 }, { 1, 10, 24 },
			{ 2, 1, 24 }, { 2, 4, 450 }, { 3, 1, 24 }, { 4, 1, 20 },
			{ 5, 1, 24 }, { 5, 2, 64 }, { 6, 1, 24 }, { 6, 2, 56 }, { 6, 9, 256 } };

	public static final int[][] PageDataValidValueListIndex = { { 6, 2, 4 },
			{ 6, 2, 5 }, { 6, 2, 6 }, { 6, 2, 7 }, { 6, 2, 8 } };

	public static final int[][] HostSideValidValueListIndex = { { 6, 1, 4 },
			{ 6, 1, 5 }, { 6, 1, 7 }, { 6, 1, 8 } };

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
	public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap(
			new HashMap());
	public DataManager dataManager = new DataManager();
	public SystemFunction systemFunction = new SystemFunction(this);
	public static String codeBase = "";

	private boolean supportDateTime = false;
	String eiSpecVer = "";
	public boolean support347FW = false;
	public boolean support348FW = false;
	public boolean support349FW = false;
	public boolean support351FW = false;
	public boolean support361FW = false;
	public boolean support371FW = false;
	public boolean supportFruId = true;
	public boolean supportSnapshot = false;

	public boolean assignByControllerSlot = false;
	public boolean supportMediaExtentAccess = false; 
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

	@SuppressWarnings("unchecked")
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
			if (chl.getChannelType() == Channel.FIBER) {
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
}
