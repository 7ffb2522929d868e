package jalterix;

import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.PAGE110;
import jalterix.data.PAGE21;
import jalterix.data.PAGE24;
import jalterix.data.filterObject;
import jalterix.dataService.BAT;
import jalterix.event.Event;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Properties;
import tool.Tool;

public class Device implements Cloneable {

    /**
     * Each row is {page, subpage, payload size}. The class and field names join the two numbers as
     * digits, so {2,4,450} becomes PAGE24 and {1,10,24} becomes PAGE110. Readers allocate size+12
     * bytes, because 12 header bytes are dropped before parsing.
     */
    public static final int[][] CFG_PAGES={
        {0,0,96},{1,8,256},{1,9,16},{1,10,24},{2,1,24},{2,4,450},{3,1,24},
        {4,1,20},{5,1,24},{5,2,64},{6,1,24},{6,2,56},{6,9,256}
    };
    public int uid;
    public int deviceID;
    public DataManager dataManager=new DataManager();
    String eiSpecVer="";
    public boolean support361FW=false;
    public boolean supportIscsiIQN=true;
    Properties sntpCfg=new Properties(); 
       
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
    
    
    Agent agent;	//must be set if invoke remote method
    CreateEICmd cmd;
    CreateGeneralTargetCmd tcmd;
    CreateDataServiceCmd dcmd;
		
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
}
