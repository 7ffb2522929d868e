package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import tool.Tool;

/**
 * <h1>OUTLINE</h1>
 * This class describes channel information, parsed from the <b>channel.def</b> layout.
 * <h2>DESCRIPTION</h2>
 * Channel extends <code>EIObject</code> and, on firmware supporting it, also holds the
 * interface chip attribute list of the channel.
 */
public class Channel extends EIObject{
	// Channel type
	public static int SCSI = 0x0;
	public static int PCI = 0x1;
	public static int FIBER = 0x2;
	public static int PATA = 0x3;
	public static int SATA = 0x4;
	public static int SAS = 0x5;
	public static int Network = 0x11;// network capability
	public static int iSCSI = 0x20;// iSCSI capability

	// Host/Drive or RCC
	public static int DRIVE = 0x0;
	public static int HOST = 0x1;
	public static int RCC = 0x201;
	public static int DrvRCC = 0x200;
	public static int SupportDataService = 0x400;
	public static int EnableDataService = 0x000;

    /**
     * 通道信息处理变量 
     */
    public static final int MAX = 0;
    public static final int MIN = 1;
    public static final int DEFAULT = 2;
    public static final int CURRENT = 3;

    /**
     * Channel的构造函数
     * @param source byte[], Channel信息的byte[]形式表示
     * @param device Device, Channel所属的Device
     */
	public Channel(byte[] source, Device device) {
		// 10 is the object type used to look channels up in dataManager.getEIObjects(10) elsewhere
		// in this class.
		super(source, 10, "channel.def", device);
        // below 2 query try to detemine this channel if can change channel mode
        // Try #1. ask agent
        try{
            initChannelModeChangable();
        }catch(Exception ex){
            queryChangeModeSuccess = false;
            Tool.printDebugMsg(ex);
            // Try #2. old 4030/4031. if old say yes
            try{
                canChangeChlMode = initChangeChlModeFunc();
            }catch(Exception ex1){
                Tool.printDebugMsg(ex1);
            }

        }
        // The chip attribute list is built only on 348 firmware. Without it attributeList stays
        // null, and getChipInformation guards on the same flag before using it.
        try {
	        if (device.support348FW){
	            attributeList = new channelInterfaceChipAttributeList(getChipAttribute(),device);
	        }
		}
		catch (Exception e) {
            Tool.printDebugMsg(e);
		}
        // Host channels take their IDs from the SCSI-ID bitmap, which can hold several IDs. Drive
        // channels have exactly one primary and one secondary drive-side ID.
        if (isHost()) {// Host
            setPID(getHostIdList(true));
            setSID(getHostIdList(false));
        } else { // Drive
            int[] priDrvId = { getDriveId(true) };
            int[] secDrvId = { getDriveId(false) };
            setPID(priDrvId);
            setSID(secDrvId);
        }
	}
	
    private String[][] hostIdentifier;
    private String[][] ctlrIdentifier;
    public void initChannelIdentifier(){
        try {
            if(device.hasPortNameList()){
                hostIdentifier = device.getHostIdentifier(this.getLogicalChannelNumber(),0);
            }
            ctlrIdentifier = device.getHostIdentifier(this.getLogicalChannelNumber(),1);
        }
        catch (EIException ex) {
        }
        catch (AgentException ex) {
        }
    }

    /** primary HWM.PID */
    public HashMap pscsiid = new HashMap();  // PCM.SCSIID
    /** secondary HWM.SID */
    public HashMap sscsiid = new HashMap();  // PCM.SCSIID
    /**
     * 设置PID：移除不在列表中的旧ID，列表中不存在的则增加
     * @param PidList int[]，待设置的PID
     * @return boolean，操作的结果,true/false
     */
    public boolean setPID(int PidList[]){
        boolean rc = true;
        // Remove old one first
        HashMap pscsiidClone = (HashMap)pscsiid.clone();
        ArrayList ids = new ArrayList(pscsiidClone.values());
        for(int i=0;i<ids.size();i++){
          SCSIID scsiId = (SCSIID)ids.get(i);
          int id = scsiId.scsiid;
          int j=0;
          for(j=0;j<PidList.length;j++){
            if(PidList[j]==id){
              break;
            }
          }
          if(j==PidList.length){// not exist in ids // remove
            pscsiid.remove(new Integer(scsiId.scsiid));
          }
        }

        for(int i=0;i<PidList.length;i++){
            Integer key = new Integer(PidList[i]);
            if (!pscsiid.containsKey(key)) {// pscsiid does not contain key
                SCSIID scsi = new SCSIID(this.getLogicalChannelNumber(),
                                         PidList[i]);
                pscsiid.put(key,scsi);
            }
        }
        return rc;
    }

    /**
     * Same sync rule as setPID, applied to the secondary map sscsiid.
     */
    public boolean setSID(int SidList[]){
        boolean rc = true;

        // Remove old one first
        HashMap sscsiidClone = (HashMap)sscsiid.clone();
        ArrayList ids = new ArrayList(sscsiidClone.values());
        for(int i=0;i<ids.size();i++){
          SCSIID scsiId = (SCSIID)ids.get(i);
          int id = scsiId.scsiid;
          int j=0;
          for(j=0;j<SidList.length;j++){
            if(SidList[j]==id){
              break;
            }
          }
          if(j==SidList.length){// not exist in ids // remove
            sscsiid.remove(new Integer(scsiId.scsiid));
          }
        }


        for(int i=0;i<SidList.length;i++){
            Integer key = new Integer(SidList[i]);
            if (!sscsiid.containsKey(key)) {// sscsiid does not contain key
                SCSIID scsi = new SCSIID(this.getLogicalChannelNumber(),
                                         SidList[i]);
                sscsiid.put(key,scsi);
            }
        }
        return rc;
    }

	public int getHostWwpnCount() {
        int rc = 0;
        if(hostIdentifier!=null){
            rc = hostIdentifier.length;
        }
        return rc;
    }

    /**
     * Column 2 of a host identifier row is the port name. idx must be below getHostWwpnCount().
     * With no identifiers the result is "".
     */
    public String getHostWwpn(int idx) {
        String rc = "";
        if(hostIdentifier!=null){
            rc = hostIdentifier[idx][2];
        }
        return rc;
    }


    /**
     * 根据board ID或型号来确定当前通道是否可改变通道模式
     * board ID 0x73 (4030-6): 物理通道0-5可改变
     * board ID 0x74 (4031-6): 物理通道4、5可改变
     * @return boolean，是否可改变，true-可改变，false-不可改变
     */
    public boolean initChangeChlModeFunc() {
        boolean ret = false;
        // board ID 0x73
        if (device.getBoardID().equals("0x73") || device.getModelName().startsWith("FF-R4030-6") ||
            device.getModelName().startsWith("FF-S4030-6")) {
            if ((this.getPhysicalChannelNumber() == 0)||(this.getPhysicalChannelNumber() == 1)
                 ||(this.getPhysicalChannelNumber() == 2) ||(this.getPhysicalChannelNumber() == 3)
                 ||(this.getPhysicalChannelNumber() == 4)||(this.getPhysicalChannelNumber() == 5)
            )
                ret = true;
        }
        // board ID 0x74
        if (device.getBoardID().equals("0x74") || device.getModelName().startsWith("F16F-R4031-6") ||
            device.getModelName().startsWith("F16F-S4031-6")) {
            if ((this.getPhysicalChannelNumber() == 4)||
                (this.getPhysicalChannelNumber() == 5)
            )
                ret = true;
        }

        return ret;
    }

    public static final int TYPE_IP = 0;
    public static final int TYPE_NET_MASK = 1;
    public static final int TYPE_GATEWAY = 2;

    /**
     * Agent answer 0 or 1 sets the flag. Any other value leaves canChangeChlMode unchanged, at its
     * false default.
     */
    private void initChannelModeChangable() throws AgentException{
        // ask agent
        int type = device.getAgent().misInfor(0, this.getPhysicalChannelNumber(), device.deviceID);
        // 0x00 -> UnChangable
        // 0x01 -> Changable
        switch (type) {
        case 0:
            canChangeChlMode = false;
            break;
        case 1:
            canChangeChlMode = true;
            break;
        }
    }

    public boolean canChangeChlMode = false;

    public boolean queryChangeModeSuccess = true;
    public static final boolean CHANGE_CHANNEL_MODE = true;
    /*
     * channel.def
     */
    /*
     * 取得这个通道的逻辑通道号
     */
    public int getLogicalChannelNumber() {
        return getIntValue("logicalchannelnumber");
    }

    /*
     * 取得这个通道的物理通道号
     */
    public int getPhysicalChannelNumber() {
        return getIntValue("physicalchannelnumber");
    }

    /*
     * 取得这个通道的通道类型
     */
    public int getChannelType() {
        return getIntValue("channeltype");
    }

    /*
     * 取得这个通道的Chip Attribute Stings List Offset
     */
    public int getChipAttributeStringsListOffset() {
        return getIntValue("ChannelInterfaceChipAttributeStringsListOffset");
    }

    /**
     * byte[0:1]: ID.
     * byte[2:3]: name len.
     * byte[4-n]: name
     * @return byte[]
     */
    public byte[] getChipAttribute() {
        // The offset field counts 32-bit words, so it is scaled by 4 to get a byte position. The
        // record is a 2-byte ID, a 2-byte name length, then the name. For example, offset 10 with
        // name length 6 returns 10 bytes from byte 40.
        int ASLO = getChipAttributeStringsListOffset() * 4;
        int ASLL = Tool.getInt(Tool.getByte(source, ASLO + 2, 2), 0, 2); //chip name length
        return Tool.getByte(source, ASLO, ASLL + 4); // get total chip rec in bytes
    }

	/** Chip 所有 ATTR 種類內容 */
	private channelInterfaceChipAttributeList attributeList;

	/**
	 * 取得channel相關IC訊息
	 * 要注意回傳可能為null (未支援348韌體時)
	 * @param type int 傳入的型別
	 * @return String[]
	 */
	public String[] getChipInformation(int type) {
		// Returns null when the device lacks 348 firmware or the attribute list was not built. Otherwise two passes over the attribute
		// strings: first counting the comma-separated parts of column type so the array can be
		// sized exactly, then copying them in list order.
		if (!device.support348FW || attributeList == null)
			return null;
		String[] rc = null;
		int cnt = 0;
		// 第一次取得count數量
		ArrayList strList = attributeList.getStringArrayList();
		for (int i = 0; i < strList.size(); i++) {
			String[] strArray = (String[]) strList.get(i);
			String[] tmpStrArray = strArray[type].split(",");
			cnt += tmpStrArray.length;
		}
		rc = new String[cnt];
		// 第二次取得資料
		int rcIdx = 0;
		for (int i = 0; i < strList.size(); i++) {
			String[] strArray = (String[]) strList.get(i);
			String[] tmpStrArray = strArray[type].split(",");
			for (int j = 0; j < tmpStrArray.length; j++) {
				rc[rcIdx++] = tmpStrArray[j];
			}
		}
		return rc;
	}//...end of getChipInformation

    /**
     * 取得Board类型的这个通道是RCC还是Host/Drive(原始的通道类型) 
     */
    public int getChannelMode() {
        return getIntValue("channelmodeflags");
    }

    /*
     * Host/Drive for board类型的通道
     */
    public int getDriveHostMode() {
        return getIntValue("channelmodeflags") & 0x201;
    }

    /*
     * Board类型的这个通道是RCC还是Host/Drive(原始的通道类型)
     */
  public String getChannelModeString() {
    String mode = "";
    // Only bits 0 (host) and 9 (RCC) are kept, so other mode flags do not affect the label. Both
    // set means RCC; bit 9 alone means Drive+RCC.
    switch (this.getChannelMode() & 0x201) {
      case 0:
        mode = "Drive";
        break;
      case 1:
        mode = "Host";
        break;
      case 0x200:
        mode = "Drive+RCC";
        break;
      case 0x201:
        mode = "RCC";
        break;
      default:
        mode = "Unknow";
        break;

    }
    return mode;
  }

	/*
	 * ChannelModeFlags bit 1: 終端是否啟用
	 */
    public boolean getTerminatorEnable() {
        return (getIntValue("ChannelModeFlags") & 0x0002)>0;
    }

    /**
     * 支援最大的SCSI-ID
     * @return int
     */
    public int getMaxSupportSCSIID() {
        return getIntValue("MaxSupportedSCSIID");
    }

    /**
     * 單一SCSI-ID下支援的最大LUN,支援的LUN0-LUN_MAX
     * @return int
     */
    public int getMaxSupportLun() {
        return getIntValue("MaxSupportedSCSILUNperID");
    }

    /**
     * 此通道支援的最大傳輸頻率
     * @return int
     */
    public int getMaxXferClock() {
        return getIntValue("MaximumSync.TransferPeriod");
    }

    /**
     * 最小的傳輸頻率
     * @return int
     */
    public int getMinXferClock() {
        return getIntValue("MininumSync.TransferPeriod");
    }

    /**
     * 預設的傳輸頻率
     * @return int
     */
    public int getDefaultXferClock() {
        return getIntValue("DefaultSync.TransferPeriod");
    }

    /**
     * 目前的傳輸頻率
     * @return int
     */
    public int getCurrentXferClock() {
        return getIntValue("CurrentSync.TransferPeriod");
    }

    /**
     * 最大的傳輸offset
     * @return int
     */
    public int getMaxXferOffset() {
        return getIntValue("MaximumSync.TransferOffset");
    }

    /**
     * 最小的傳輸offset
     * @return int
     */
    public int getMinXferOffset() {
        return getIntValue("MininumSync.TransferOffset");
    }

    /**
     * 預設的傳輸offset
     * @return int
     */
    public int getDefaultXferOffset() {
        return getIntValue("DefaultSync.TransferOffset");
    }

    /**
     * 目前的傳輸offset
     * @return int
     */
    public int getCurrentXferOffset() {
        return getIntValue("CurrentSync.TransferOffset");
    }

    /**
     * 最大的傳輸寬度
     * @return int
     */
    public int getMaxXferWidth() {
        return getIntValue("MaximumDataTransferWidthIndex");
    }

    /**
     * 最小的傳輸寬度
     * @return int
     */
    public int getMinXferWidth() {
        return getIntValue("MinimumDataTransferWidthIndex");
    }

    /**
     * 預設的傳輸寬度
     * @return int
     */
    public int getDefaultXferWidth() {
        return getIntValue("DefaultDataTransferWidthIndex");
    }

    /**
     * 目前的傳輸寬度
     * @return int
     */
    public int getCurrentXferWidth() {
        return getIntValue("CurrentDataTransferWidthIndex");
    }

    /**
     * 最大的tag數量
     * @return int
     */
    public int getMaxTagCount() {
        return getIntValue("MaximumTagCount");
    }

    /**
     * 預設的tag數量
     * @return int
     */
    public int getDefaultTagCount() {
        return getIntValue("DefaultTagCount");
    }

    /**
     * 以BitMap的格式表示SCSI-ID可用與否
     * @return long
     */
    public long getIDBitmap() {
        return getLongValue("ChannelSCSIIDBitmap");
    }
    public byte[] getIDBitmapInBytes() {
        return getByteValue("ChannelSCSIIDBitmap");
    }


    /**
     * 以BitMap的格式取得這個通道下不需要FW Scan的SCSI-ID
     * @return long
     */
    public long getIDBitmapScan() {
        return getLongValue("BitmapofSCSIIDswhicharenottobescannedbyFW");
    }

    /**
     * 在光纖通道下取得HOST ID的起始值
     * @return int
     */
    public int getFiberHostIDBase() {
        if ((this.getChannelType() & 0x3f) == FIBER) {
            // Bits 5 and up of the ID base field give a group number, and each group spans 16 IDs.
            // For example, a raw value of 0x40 gives (0x40 >> 5) * 16 = 32.
            return (this.getIntValue("FibreHostChannelIDBase") >> 5) * 16;
        } else
            return 0;
    }

  public boolean isNetHost() {
    boolean rc = false;
    int type = this.getChannelType() & 0x3f;
    if (this.isHost() && type==Network) {
      rc = true;
    }
    return rc;
  }


    //HOST.
    public boolean isHost() {
        boolean ret = false;
        int modeOfHostOrDrive = getChannelMode() & 0x201;
        if (modeOfHostOrDrive == Channel.HOST)
            ret = true;
        return ret;
    }
    //DRV.
    public boolean isDrive() {
        boolean ret = false;
        int modeOfHostOrDrive = getChannelMode() & 0x201;
        if ((modeOfHostOrDrive == Channel.DRIVE) &&(getChannelType() != Channel.Network))
            ret = true;
        return ret;
    }

    public boolean isRCC() {
        boolean ret = false;
        // Bit 6 of the channel type marks a fixed-RCC channel. Here bit 0 of the mode alone picks
        // RCC (set) or host, instead of the 0x201 pattern. Network channels are never RCC.
        int fixRcc = (this.getChannelType() & 0x40) > 0 ? 1 : 0;

        int modeOfHostOrDrive = getChannelMode() & 0x201;
        if (fixRcc > 0) {
            // rcc or host
            if ( (getChannelMode() & 0x01) == 0)
                ret = false;
            else {
                ret = true;
                if (getChannelType() ==  Channel.Network) {
                	ret = false;
                }
            }
        } else if (modeOfHostOrDrive == Channel.RCC) {
            ret = true;
            if (getChannelType() ==  Channel.Network)
            	ret = false;
        }
        return ret;
    }

    /**
     * Mirror of isRCC: on fixed-RCC channels a clear bit 0 means drive+RCC. Otherwise the mode
     * must equal 0x200 exactly. Network channels are excluded.
     */
    public boolean isDriveRCC() {
        boolean ret = false;
        int fixRcc = (this.getChannelType() & 0x40) > 0 ? 1 : 0;

        int modeOfHostOrDrive = getChannelMode() & 0x201;
        if (fixRcc > 0) {
            if ( (getChannelMode() & 0x01) == 0) {
            	ret = true;
                if (getChannelType() ==  Channel.Network) {
                	ret = false;
                }
            }
            else {
                ret = false;
            }
        } else if (modeOfHostOrDrive == Channel.DrvRCC){
        	ret = true;
            if (getChannelType() ==  Channel.Network)
            	ret = false;
        }
        return ret;
    }

    /**
     * 判断是否为SAS Host通道
     * @return boolean: True(Host_SAS), False(other type)
     */
    public boolean isSASHost() {
        boolean rc = false;
        if (getDriveHostMode() == Channel.HOST && getChannelType() == Channel.SAS) {
            rc = true;
        }
        return rc;
    }

    /**
     * 判断是否支持data service connection
     * @return boolean: True(channel mode has SupportDataService flag), False(otherwise)
     */
    public boolean supportDataServiceConnection() {
        if (!device.support371FW()) {
            return false;
        }
        // EnableDataService is 0, so the mask test in enableDataServiceConnection is always true
        // once the 371 firmware check passes.
        return ((getChannelMode() & SupportDataService) == SupportDataService);
    }

    /**
     * 判断是否启用data service connection
     * @return boolean: True(channel mode has EnableDataService flag), False(otherwise)
     */
    public boolean enableDataServiceConnection() {
        if (!device.support371FW()) {
            return false;
        }
        return ((getChannelMode() & EnableDataService) == EnableDataService);
    }

    /*
     * AlternateChannelInformation:
     * bit 6 (activeAlternative): 備援的通道是Active
     * bit 7 :                    備援的通道是Inactive
     */
    public static int activeAlternative = 0x40;
    public int getAltChlStatus() {
        return getIntValue("AlternateChannelInformation");
    }

    /*
     * 此PCL備援的物件是Active
     */
    public boolean getAltChannelActive() {
        if ((getAltChlStatus() & activeAlternative) > 0)
            return true;
        else
            return false;
    }

    /*
     * 此PCL備援的物件是Inactive
     */
    public boolean getAltChannelInactive() {
        if ((getAltChlStatus() & 0x80) > 0)
            return true;
        else
            return false;
    }

    /*
     * Alternate Channel Information bits 0-4: the logical channel number of the alternate channel
     */
    public int getAltLogicalChannelNumber() {
        return getIntValue("AlternateChannelInformation") & 0x1f;
    }

    public int getFibreConnectionMode() {
        return getIntValue("channelmodeflags") & 0x2000;
    }

    /**
     * 取得该通道下所有主机ID,从低地址到高地址排序
     * @return int[]
     */
    public int[] getHostIdList(boolean primary){
        ArrayList ids = new ArrayList();
        int base = 0;
        if((this.getChannelType() & 0x3f)==Channel.FIBER){
            base = this.getFiberHostIDBase();
        }
        byte[] bitmap = getByteValue("ChannelSCSIIDBitmap");
        int stByte = 0;
        if (!primary) {
            stByte = 2;
        }
        for(int all=0;all<2;all++){
          byte one=bitmap[stByte];
          for(int i=0;i<8;i++){
            if((one&0x01)==1){
              ids.add(new Integer(i+all*8+base));
            }
            // Shifting a signed byte sign-extends it, but only the low bit is tested and exactly 8
            // shifts are done, so the result is unaffected.
            one >>= 1;
          }
          stByte += 1;
        }
        //stuff them in the received order
        int rc[] = new int[ids.size()];
        for(int i=0;i<ids.size();i++){
          rc[i] = ((Integer)ids.get(i)).intValue();
        }
        return rc;
    }

    /**
     * 取得主/副控制器在drive端的SCSI ID
     * @return int
     */
    public int getDriveId(boolean primary) {
        if (primary) {
            return getIntValue("PrimaryControllerDrive-sideChannelSCSIID");
        } else {
            return getIntValue("SecondaryControllerDrive-sideSCSIID");
        }
    }

    /*
     * netchannelmodeflags bit 0
     */
    public int getNetChannelMode() {
        int rc = 0;
         rc = getIntValue("netchannelmodeflags") & 0x01;

        return rc;
    }
 /*
     * Get Current Tranfer Speed
     *0 Link not detected
     *1 Link detected - currently negotiating
     *2 10Mb, half-duplex
     *3 100Mb, half-duplex
     *4 1Gb, half-duplex
     *8 10Mb, full-duplex
     *9 100Mb, full-duplex
     *A 1Gb, full-duplex
     *FF Link detected but negotiation failed
     */
  public String getCurrentTransferSpeed(){
    String rc = "";

    int speed = this.getIntValue("CurrentNegotiatedTransferSpeed");

     switch(speed){
      case 0:
        rc = "Link not detected";
        break;
      case 1:
        rc = "Link detected - currently negotiating";
        break;
      case 2:
        rc = "10Mb, half-duplex";
        break;
      case 3:
        rc = "100Mb, half-duplex";
        break;
      case 4:
        rc = "1Gb, half-duplex";
        break;
      case 8:
        rc = "10Mb, full-duplex";
        break;
      case 9:
        rc = "100Mb, full-duplex";
        break;
      case 0x0A:
        rc = "1Gb, full-duplex";
        break;
      case 0xFF:
        rc = "Link detected but negotiation failed";
        break;
      default:
        break;
     }
    return rc;
  }


/*
      * LAN address ChipMACAddress[0:5]
      * Six 8-bit registers representing the LAN port MAC
      */
  public String getMacHexString(){
    StringBuffer rc = new StringBuffer();
    byte[] mac = this.getByteValue("chipmacaddress");
    for(int i=0;i<6;i++){
        // Each byte becomes exactly two hex digits, high nibble first, so leading zeros are kept.
        // Six bytes always give a 12-character uppercase string with no separators.
        rc.append(Integer.toHexString((mac[i] & 0xF0)>> 4));
        rc.append(Integer.toHexString(mac[i] & 0x0F));
    }
    return rc.toString().toUpperCase();
  }

  public int getDL() {
    return getIntValue("Dynamically-assignedIPAddressListLength");
  }

  public int getDO() {
    return getIntValue("Dynamically-assignedIPAddressListOffset");
  }


    /**
     * 取得LAN host IP Address Type
     * @return int: -1 not a network channel; 0 no or more than one mechanism; otherwise the mechanism type
     */
    public int getLANType() {
        int iptype = 0;

        if (this.getChannelType() != Channel.Network) {
            return -1;
        }
        ArrayList mechList = new ArrayList();
        getIPEntry(mechList);

        if (mechList.size() > 1)
	    iptype = 0;
        else if (mechList.size() == 1) {
            int type = ( (Integer) mechList.get(0)).intValue();
            if (type == 0x01) {
                iptype = 1;
            } else if (type == 0x02) {
                iptype = 2;
            } else if (type == 0x03) {
                iptype = 3;
            }
        }

        return iptype;
    }

    /**
     * 取得LAN host IPv4/IPv6 Address Type
     * @return int[]: int[0] is ipv4 type, int[1] is ipv6 type
     */
    public int[] getV6ChannelType() {
        int rc[] = new int[2];

        ArrayList mechList = new ArrayList();
        int iptype = 0;
        int v6iptype = 0;

	getV6IPEntry(mechList);
	Iterator m = mechList.iterator();
	while(m.hasNext()){
          // All mechanisms are scanned. Types 1-3 set the v4 type, the last one seen wins, and
          // type 4 sets the v6 flag.
          Object t = m.next();
	  int type = ( (Integer)t).intValue();
	
          if (type == 0x01) {
            iptype = 1;
          } else if (type == 0x02) {
            iptype = 2;
          } else if (type == 0x03) {
            iptype = 3;
          } else if (type == 0x04) {
            v6iptype = 1;
          } 
	}
	
	rc[0] = iptype;
	rc[1] = v6iptype;

        return rc;
    }

  /**
   * Get IPv6 LAN Configuration Entry
   * @param mechList ArrayList
   * @return byte[][]: byte[0](dynamic address entries),
   *                   byte[1](static address entries)
   */
    public byte[][] getV6IPEntry(ArrayList mechList) {
        byte rc[][] = new byte[2][];
        int len=0;
        int off=0;

        len = this.getIntValue("DynamicIPAssignmentMechanismListLength");
        if (len>0) {
            off = this.getIntValue("DynamicIPAssignmentMechanismListOffset");
            for (int i=0;i<len;i++) {
              // one byte per mechanism entry
              mechList.add(new Integer(Tool.getInt(source, off+i, 1)));
            }
	      
            len = this.getIntValue("Dynamically-assignedIPAddressListLength");
            off = this.getIntValue("Dynamically-assignedIPAddressListOffset");
            rc[0] = Tool.getByte(source, off, len);
        }

        len = this.getIntValue("StaticIPAddressEntryListLength");
        if (len>0) {
            off = this.getIntValue("StaticIPAddressEntryListOffset");
            len = this.getIntValue("StaticIPAddressEntryListLength");
	    rc[1] = Tool.getByte(source, off, len);
        }

        return rc;
    }

    /**
     * Get LAN Configuration Entry
     * @param mechList ArrayList
     * @return byte[]
     */
    public byte[] getIPEntry(ArrayList mechList) {
        byte rc[] = null;
        int len=0;
        int off=0;

        len = this.getIntValue("DynamicIPAssignmentMechanismListLength");
        if (len>0) {
            off = this.getIntValue("DynamicIPAssignmentMechanismListOffset");
            for (int i=0;i<len;i++) {
              mechList.add(new Integer(Tool.getInt(source, off+i, 1)));
            }
            len = this.getIntValue("Dynamically-assignedIPAddressListLength");
            off = this.getIntValue("Dynamically-assignedIPAddressListOffset");
            rc = Tool.getByte(source, off, len);
        }
        else {
            len = this.getIntValue("StaticIPAddressEntryListLength");
            if (len>0) {
                off = this.getIntValue("StaticIPAddressEntryListOffset");
                len = this.getIntValue("StaticIPAddressEntryListLength");
                rc = Tool.getByte(source, off, len);
            }
            else {
	      rc=new byte[12]; 
            }            
        }

        return rc;
    }

    /**
     * Maps the (value, "P"/"S") rows into fixed slots: 0 primary v4, 1 primary v6, 2 secondary v4,
     * 3 secondary v6. A value containing "." counts as v4. With null input the result is all ""
     * and sized by supportRedundantIP.
     */
    private String[] parseIP(String in[][]) {
        String out[] = null;

        if (in == null) {
            if (device.supportRedundantIP()) {
                out = new String[4];            
            }
            else {
                out = new String[2];
            }
        }
        else {
            out = new String[in.length];
        }

        for (int i = 0; i < out.length; i++) {
            out[i] = "";
        }

        if (in == null) {
            //No IP is configured!!
            return out;
        }

        for (int i = 0; i < in.length; i++) {
            // entries with "." are IPv4, others are IPv6 or prefix lengths
            // Primary
            if ( (in[i][1].equalsIgnoreCase("P") && in[i][0].indexOf(".")!= -1)) {
                out[0] = in[i][0];
            }

            if ( (in[i][1].equalsIgnoreCase("P") && in[i][0].indexOf(".")==-1)) {
                out[1] = in[i][0];
            }

            // Secondary
            if (in.length > 2) {
                if ( (in[i][1].equalsIgnoreCase("S") && in[i][0].indexOf(".")!= -1)) {
                    out[2] = in[i][0];
                }

                if ( (in[i][1].equalsIgnoreCase("S") && in[i][0].indexOf(".")==-1)) {
                    out[3] = in[i][0];
                }
            }
        }
        return out;
    }

    /**
     * Get IP address string array
     * @param IPEntry byte[] from getIPEntry(mechList);
     * @throws EIException
     * @return String[] out[0] primary v4
     *                  out[1] primary v6
     *                  out[2] secondary v4
     *                  out[3] secondary v6
     */
    public String[] getIPStringArray(byte[] IPEntry) throws EIException {
        return parseIP(this.toIPFormatArray(IPEntry, Channel.TYPE_IP));
    }

    /**
     * Get IP Mask address string array
     * @param IPEntry byte[]
     * @throws EIException
     * @return String[] out[0] primary v4 mask
     *                  out[1] primary v6 prefix
     *                  out[2] secondary v4 mask
     *                  out[3] secondary v6 prefix
     */
    public String[] getIPMaskStringArray(byte[] IPEntry) throws EIException {
        return parseIP(this.toIPFormatArray(IPEntry, Channel.TYPE_NET_MASK));
    }

    /**
     * Get IP Gateway address string array
     * @param IPEntry byte[]
     * @throws EIException
     * @return String[] out[0] primary v4
     *                  out[1] primary v6
     *                  out[2] secondary v4
     *                  out[3] secondary v6
     */
    public String[] getIPGateStringArray(byte[] IPEntry) throws EIException {
        return parseIP(this.toIPFormatArray(IPEntry, Channel.TYPE_GATEWAY));
    }

    /**
     * Get IP address string
     * @param IPEntry byte[] from getIPEntry(mechList);
     * @throws EIException
     * @return String
     */
    public String getIPString(byte[] IPEntry) throws EIException,
        UnknownHostException {
        return this.toIPFormat(IPEntry, 0);
    }

    /**
     * Get IP Mask address string
     * @param IPEntry byte[]
     * @throws EIException
     * @return String
     */
    public String getIPMaskString(byte[] IPEntry) throws EIException,
        UnknownHostException {
        return this.toIPFormat(IPEntry, 4);
    }

    /**
     * Get IP Gateway address string
     * @param IPEntry byte[]
     * @throws EIException
     * @return String
     */
    public String getIPGateString(byte[] IPEntry) throws EIException,
        UnknownHostException {
        return this.toIPFormat(IPEntry, 8);
    }

    /**
     * Get Supported Trasfer Speed
     * @return int    SupportedTransferSpeed
     */
    public int getSupportTransferSpeed() {
        return this.getIntValue("SupportedTransferSpeed");
    }

    /**
     * Get Supported IP Assign Mechanism
     * @return int	SupportedDynamicIPAssignmentMechanisms
     */
    public int getIPAssignMechs() {
        return getIntValue("SupportedDynamicIPAssignmentMechanisms");
    }

    public String getWwnn(){
      String wwnn = "";
      try{
        String ids[][] = device.getHostIdentifier(this.getLogicalChannelNumber(),1);
        if(ids != null){
           wwnn = ids[0][1];
        }
      }
      catch (Exception ex) {
      }
      return wwnn;
    }

    public String getWwpn(){
      String wwpn = "";
      try{
        String ids[][] = device.getHostIdentifier(this.getLogicalChannelNumber(),1);
        if(ids != null){
           wwpn = ids[0][2];
        }
      }
      catch (Exception ex) {
      }
      return wwpn;
    }


    /**
     * for iSCSI, to check if two hosts of the is in the same portal group
     * @return int, >= 0: the grp id for the hosts.
     * 			-1: it isn't a host network channel
     */
    public int getIscsiGroupIdx() {
      int rc = -1;
      if(((this.getChannelType() & 0x3f) == Channel.Network) && this.isHost()) {
        rc = this.getIntValue("FibreHostChannelIDBase") >> 5;
      }
      return rc;
    }

  public void setChannelIscsiGroup(int index, int mask, int value)throws AgentException, EIException {
      device.setChannelIscsiGroup(this, index, mask, value);
  }

    /**
     * The IDs are applied to this channel first. For iSCSI-group channels that may change IDs,
     * every channel in the same group gets the same IDs too, through the same method.
     */
    public void setScsiId(int[] pids, int[] sids) throws AgentException,EIException {
        device.setChannelScsiIds(this, pids, sids);
        if (this.canChangeIscsiId() && this.canChangeId()) {
            ArrayList sameGrp = device.getChsByGroupId(getIscsiGroupIdx());
            Iterator i = sameGrp.iterator();
            while (i.hasNext()) {
                Channel ch = (Channel) i.next();
                ch.setScsiId(pids, sids);
            }
        }
    }


    public void setScsiIdInMap(byte[] idMap)throws AgentException,EIException {
        device.setChannelScsiIdInMap(this, idMap);
    }

    /**
     * Convert IP Address to string array
     * @param IPEntry byte[]
     * @return String[][]
     */
    private String[][] toIPFormatArray(byte[] IPEntry, int type) {
        // The row count follows supportRedundantIP, 4 rows with it and 2 without. parseIP sizes
        // its output from this row count, so the two must stay in step.
        String rc[][] = null;

        if(device.supportRedundantIP()) {
            rc = new String[4][2];
        }
        else {
	          rc = new String[2][2];
	      }

        for (int i = 0; i < rc.length; i++) {
            for (int j = 0; j < rc[i].length; j++) {
                rc[i][j] = "";
            }
        }

        // The rows are filled with "" first, but empty input returns null, not the blank array.
        // parseIP depends on that null to build its own blank result.
        if (IPEntry == null || IPEntry.length == 0) {
            return null;
        }


        int base = 0;
        int entryLen = 0;
        int offset = 0;

        // Walks entries packed back to back: each has a 4-byte header whose low 4 bits of the
        // 16-bit word at header+2 give the body length in 32-bit words, so the next header starts
        // at base + 4 + entryLen. Stops once rc is full or the next length word would start past
        // the buffer end.
        for (int i = 0, modIdx = 2; i < rc.length && modIdx <= IPEntry.length;
                         base = base + entryLen + 4, i++, modIdx = base + 2) {
            entryLen = 4 * (Tool.getInt(IPEntry, modIdx, 2) & 0x0f);
            int IPL = 4;
            int NML = 4;
            int GTL = 4;
            boolean primary = true;
            
            // Bits 8, 9 and 10 each mark the address, mask or gateway as 16 bytes instead of 4.
            // Only IPL decides which branch formats the value, but type * IPL also sets the
            // offset.
            if ( (Tool.getInt(IPEntry, modIdx, 2) & 0x0100) == 0x0100) { //bit 8
                IPL = 16;
            }

            if ( (Tool.getInt(IPEntry, modIdx, 2) & 0x0200) == 0x0200) { //bit 9
                NML = 16;
            }

            if ( (Tool.getInt(IPEntry, modIdx, 2) & 0x0400) == 0x0400) { //bit 10
                GTL = 16;
            }

            // Bit 15 set marks the entry as the secondary controller's ("S"). Otherwise the entry
            // is primary ("P").
            if ( (Tool.getInt(IPEntry, modIdx, 2) & 0x8000) == 0x8000) { //bit 15
                primary = false;
            }            
	    
            // Each body holds address, mask and gateway in that order, each IPL bytes wide, so
            // type 0/1/2 selects the slot. For a 16-byte entry asking for the gateway (type 2),
            // offset = base + 4 + 32.
            offset = base + 4 + type * IPL; //from last base

            InetAddress iAddr = null;
            if (IPL == 4) {
                try {
                  iAddr = InetAddress.getByAddress(Tool.getByte(IPEntry, offset, 4));
                  rc[i][0] = iAddr.getHostAddress().toString();
                  rc[i][1] = primary?"P":"S";
                }
                catch (Exception ex) {
                  //could not get it corrently
                  ex.printStackTrace();
                }
            }
            else {
                if (type == Channel.TYPE_NET_MASK) {
                    // prefix length = number of set bits in the 16-byte mask
                    int psLen = 0;
                    StringBuffer buf = new StringBuffer();
                    // Reads the 16-byte mask as eight 2-byte words (even j only) and appends each
                    // as binary. Leading zeros are dropped by toBinaryString, which does not
                    // change the count of '1' characters below.
                    for(int j=0;j<16;j++){
                      if(j%2==0)
                          buf.append(Integer.toBinaryString(((Tool.getInt(IPEntry,j+offset,2))))); 
                    }

                    // Prefix length is the count of set bits, so an address with a 64-bit prefix
                    // yields "64". This assumes the mask bits are contiguous.
                    for (int j = 0; j < buf.toString().length(); j++) {
                        if (buf.toString().charAt(j) == '1') {
                            psLen = psLen + 1;
                        }
                    }
                    rc[i][0] = Integer.toString(psLen);
                    rc[i][1] = primary?"P":"S";
                }
                else if (type == Channel.TYPE_IP ||
                                type == Channel.TYPE_GATEWAY) {
                    try {
                      iAddr = InetAddress.getByAddress(Tool.getByte(
                          IPEntry, offset, 16));
                      rc[i][0] = iAddr.getHostAddress().toString().toUpperCase();
                      rc[i][1] = primary?"P":"S";
                    }
                    catch (Exception ex) {
                      ex.printStackTrace();
                  }
                }
            }
        }

        return rc;
    }

    /**
     * 取得以ip4格式表示的IP Address
     * @return String
     * @throws EIException
     */
    private String toIPFormat(byte[] IPEntry, int offset) throws EIException {
        if (IPEntry == null || IPEntry.length == 0) {
            return "";
        }

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            buf.append(Integer.toString( (int) (IPEntry[i+offset] & 0x000000FF)));
            if (i != 3) {
                buf.append(".");
            }
        }
        return buf.toString();
    }

    public int getCurrentNetXferSpeed() {
        // The first matching channel's speed is returned. If no channel matches, the result is 0.
        Channel chl = null;
        ArrayList chls = device.dataManager.getEIObjects(10);
        for (int i = 0; i < chls.size(); i++) {
            chl = (Channel) chls.get(i);
            if (chl.getLogicalChannelNumber() == this.getLogicalChannelNumber() &&
                // skip client info
                (chl.getChannelMode() &0x201) != 1 &&
                chl.getChannelType() == Channel.Network) {
                return chl.getIntValue("CurrentNegotiatedTransferSpeed");
            }
        }

        return 0;
    }

  @Override
  public String toString(){
    return "Channel(L:"+this.getLogicalChannelNumber()+",P:"+this.getPhysicalChannelNumber()+",type:"+this.getChannelType()+",mode:"+this.getChannelMode()+")";
  }

  public void setChannelParameter(int index,int mask,int value) throws AgentException,
      EIException {
    device.setChannelParameter(this,index,mask,value);
  }

  public boolean canChangeId(){
      boolean rc = false;

      int fixRcc = (this.getChannelType() & 0x40) > 0 ? 1 : 0;
      int channelType = this.getChannelType() & 0x3f;
      int modeOfHostOrDrive = getChannelMode() & 0x201;

      // Any channel with the RCC bit (0x200) set, drive+RCC included, cannot change IDs.
      if ( (getChannelMode() & 0x200) == 0x200 || modeOfHostOrDrive == Channel.RCC) {
          return false;
      }

      // A network channel qualifies only when it has the smallest physical number in its iSCSI
      // group, so the group's IDs are set once, through that channel.
      if ((channelType == Channel.FIBER) ||
          (channelType == Channel.SCSI) ||
      (device.supportIscsiGroup() && ( (this.getChannelType() & 0x3f) == Channel.Network) &&
          (this.getPhysicalChannelNumber()
           == device.getSmallestChNumByGroupId(getIscsiGroupIdx()))) ||
          isSASHost()
          ) {
          rc = true;
      }
      return rc;
  }


    public boolean canChangeMode() {
        boolean rc = true;
        int modeOfHostOrDrive = getChannelMode() & 0x201;
        int channelType = this.getChannelType() & 0x3f;

        // When the agent answered, its answer is final. Otherwise non-host PATA/SATA/SAS and iSCSI
        // types are refused, and the rest must also pass the board table.
        if (queryChangeModeSuccess) {
            rc = canChangeChlMode;
        } else {
            // below are in no-change category cause #1, only host
            if ( ( (modeOfHostOrDrive & 1) == 0) && ( (channelType == Channel.PATA) ||
                (channelType == Channel.SATA) || (channelType == Channel.SAS))) {
                rc = false;
            } else if ( (channelType == Channel.iSCSI)) {
                rc = false;
            }
	    
            if (rc) {
                rc = initChangeChlModeFunc();
            }
        }
        return rc;
    }
    
    public boolean canChlChangeSyncClk() {
        int type = this.getChannelType() & 0x3f;

        if (isRCC() || (isDrive() && type == Channel.SAS) || (isHost() && type == Channel.Network))
            return false;

        return true;
    }

    public boolean canChangeIscsiId() {
        if (device.supportIscsiGroup() && (getChannelType() & 0x3f) == Channel.iSCSI) {
            return true;
        } else {
            return false;
        }

    }
    
    /**
     * Only fibre channels qualify, and only on the drive side: drive, drive+RCC, or a fixed-RCC
     * channel with bit 0 clear.
     */
    public boolean enableIssueLip() {
        boolean rc = false;
        int type = this.getChannelType() & 0x3f;
        int fixRcc = (this.getChannelType() & 0x40) > 0 ? 1 : 0;

        if (type !=Channel.FIBER)
            return rc;
        
        int modeOfHostOrDrive = getChannelMode() & 0x201;
        if (fixRcc > 0) {
            // rcc or host
            if ( (getChannelMode() & 0x01) == 0)
                rc = true;
            else {
                rc = false;
            }
        } else if (modeOfHostOrDrive == Channel.DRIVE){
                rc = true;
        } else if (modeOfHostOrDrive == Channel.DrvRCC){
            rc = true;
        }
        
        return rc;
    }

    /*
     * Physical channel number of the redundant (alternate) drive channel, or null.
     */
    public String getRedundantPhyChl() {
        String rc = null;
        // Requires the whole mode value to be exactly 0, a plain drive with no other flags. The
        // alternate is found by its logical channel number and reported by its physical number.
        if(rc == null && (getAltChannelActive() || getAltChannelInactive()) && getChannelMode() == 0x00) {
            ArrayList allChls = device.dataManager.getEIObjects(10);
            for (int i = 0; i < allChls.size(); i++) {
                Channel chl = (Channel) allChls.get(i);
                if (chl.getChannelMode() == 0x00 && chl.getLogicalChannelNumber() == getAltLogicalChannelNumber()) {
                    int alt = chl.getPhysicalChannelNumber();
                    rc = String.valueOf(alt);
                    break;
                }
            }
        }
        return rc;
    }

    /*
     * Alternate info string for an RCC channel, or null.
     */
    public String getRccAlt() {
        String rc = null;

        Channel altChl = null;
        ArrayList allChls = device.dataManager.getEIObjects(10);
        for (int i = 0; i < allChls.size(); i++) {
            Channel chl = (Channel) allChls.get(i);
            if (chl.getLogicalChannelNumber() == getAltLogicalChannelNumber()) {
                altChl = chl;
                break;
            }
        }
        
        int mode = getChannelMode();
        int modeOfHostOrDrive = mode & 0x201;
        if (modeOfHostOrDrive == Channel.RCC) {
            if (altChl != null && getChannelMode() == 0x00) {
                int alt = getPhysicalChannelNumber();
                // The status compared to 1 is the full AlternateChannelInformation value, not a
                // single bit.
                rc = alt + ", " + (getAltChlStatus() == 1 ? "C" : "D");
            } else {
                rc = getCurrentXferClock() > 1 ? "C" : "D";
            }
        }

        return rc;
    }


}//...end of class Channel
