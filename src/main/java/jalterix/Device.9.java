package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.Channel;
import jalterix.data.DataManager;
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
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import tool.Tool;

/**
 * The command methods are synchronized on this Device, so pass-through exchanges made through one
 * instance never interleave.
 */
public class Device implements Cloneable
{
	Agent agent;
	CreateEICmd cmd;
	 public int deviceID;
	/**
	 * Keys are SAFTEUnit objects and values are CopyOnWriteArrayList lists of SAFTEDevice, as
	 * getSAFTEDevice casts them.
	 */
	public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap(new HashMap());
  public DataManager dataManager = new DataManager();
    
    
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
  
  
  
}
