/*
 * Serves one client socket on its own thread. Each read of up to 4124 bytes becomes an
 * InputMessage, its header CRC is checked, and the value getValue(2) returns picks a handler.
 * Handlers read fixed byte offsets from the request and query the shared JaldeRo server (device
 * threads, log lists, uid set, passwords, RSA key). Each handler leaves its reply in outMsgBytes
 * and returns a status code. If that status is not 350 or no reply was built, run builds a generic
 * status reply instead, then writes and flushes it. hasAuthenticate records which password slots
 * this connection has proven, and handleSetPassword requires that proof.
 */
package jaldero;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.SAFTE.Battery;
import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.TemperatureSensor;
import jalterix.SAFTE.VoltageSensor;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import tool.Tool;

public class ClientHandler extends Thread
{
	JaldeRo server;
	Socket so;
	BufferedInputStream in;
	BufferedOutputStream out;
	/**
	 * Reused receive buffer that each read overwrites; a request is parsed only from what a single
	 * read returns, so it can be at most 4124 bytes.
	 */
	byte[] buf = new byte[4124];
	int readbytes;
	/**
	 * Reply for the current request. Handlers set it, and run falls back to a reply from createMsg
	 * when it is null or the status is not 350.
	 */
	byte[] outMsgBytes;
	InputMessage inMsg;
	CreateOutputMsg cmd = new CreateOutputMsg(); 
	/**
	 * One flag per entry of server.password. A successful handleGetAuthenticateKey for an index
	 * sets its flag, and handleSetPassword checks it; flags last for the life of the connection.
	 */
	boolean[] hasAuthenticate;
	/**
	 * Event count seen by the last handleGetDeviceErrInfo check on this connection, so later
	 * checks report only the growth since then.
	 */
	int lastEvtCnt = 0;
	  
	public ClientHandler(Socket so,JaldeRo server,ThreadGroup parent)
	{
		super(parent,so.getInetAddress().getHostAddress());
	 	this.so = so;
	 	this.server = server;
	 	  
	 	// The array length is fixed from server.password at construction, and handleSetPassword
	 	// rejects any index at or beyond it.
	 	this.hasAuthenticate = new boolean[server.password.length];
	 	for(int i=0;i<hasAuthenticate.length;i++)
	 	{
	 	   hasAuthenticate[i] = false;
	 	} 
	}

	public void run()
	{	  
	    try
	    {
		in = new BufferedInputStream(so.getInputStream());
		out=new BufferedOutputStream(so.getOutputStream());

		// Loops until read returns -1 at end of stream, treating each read as one complete
		// request.
		while( (readbytes=in.read(buf))!=-1)
		{
			inMsg = new InputMessage(buf, readbytes);
			// 取得命令後，開始處理

			int rc = inMsg.checkHeaderCRC();
			  // Only a header check result of 350 leads to dispatch; any other value skips the
			  // switch and goes back to the client as the reply status.
			  if(rc == 350)
			  {
			      switch(inMsg.getValue(2))
			      {
			          case 106:
			              rc = handleGetDeviceComponentInfo(inMsg);
			              break;
	 			  case 86:
				      rc =handleSetPassword();
				      break;
				  case 85:
				      rc = handleGetAuthenticateKey();
				      break;
				  case 80:
				      rc = handleGetAllDevice();
				      break;
				  case 87:
				      rc = handleGetDevicePage();
				      break;
				  case 88:
				      rc = handleGetDeviceErrInfo_1();
				      break;
				  case 81:
				      rc = handleGetEvtLogSize();
				      break;
				  case 9:
				      rc = handleGetEvtLog_1();
				      break;
				  case 84:
				      rc = handleAddProxy();
				      break;
				  case 83:
				      rc = handleAddPrimary();
				      break;
				  default:
					//	Not supported command:
					rc = 348;
				      break;
			      }
			  }
			  // A non-350 status, or a handler that built no reply, gets a plain status reply
			  // carrying rc; otherwise the handler's outMsgBytes is sent unchanged.
			  if(rc != 350 || this.outMsgBytes == null )
			      this.outMsgBytes = cmd.createMsg(inMsg,rc);
			 
			out.write(outMsgBytes);
			out.flush(); 
		}
	    }
	    catch(IOException e)
	    {
		e.printStackTrace();
	    }
	    finally
	    {
		// Runs after end of stream and after an IOException alike, so the socket is closed on
		// every exit from the loop.
		close();
	    }
	    
	    System.out.println("client stop");
	}


	/**
	 * Byte 40 of the request picks the list. A value of 0 sends the live device threads, with the
	 * deviceThreads lock held while the reply is built; any other value runs initLogList(null) and
	 * then sends server.allLogs.
	 */
	public int handleGetAllDevice()
	{
	     int rc = 350;
	
	     int type = Tool.getInt(this.inMsg.msg, 40, 1);  
	     if(type == 0)
	     {
		 synchronized(server.deviceThreads)
		 {
		     this.outMsgBytes = cmd.createGetAllDevice(inMsg, server.deviceThreads);
		 }
	     }
	     else
	     {
	         server.initLogList(null);
		 this.outMsgBytes = cmd.createGetAllDevice(inMsg, server.allLogs);
	     }
	     
	     return rc;
	}

	/**
	 * Bytes 40-43 hold the device uid, and bytes 44 and 45 the page and subpage. An unknown uid
	 * returns 349, a null page 354, and any reflection or invocation failure 357.
	 */
	public int handleGetDevicePage()
	{
	     int rc = 350;

	     int uid = Tool.getInt(this.inMsg.msg, 40, 4);
	     int page = Tool.getInt(this.inMsg.msg, 44, 1);  
	     int subpage = Tool.getInt(this.inMsg.msg, 45, 1);  
	     
	     DeviceHandler devH =  server.getDeviceThreadByUID(uid);

	     if(devH == null)
		return 349;

	     devH.device.getPageSize(page, subpage);
	     
	     EIObject pagedata = null;
	         
	     try
	     {	         
	         // page data is fetched through the Device.getPage<page><subpage>() method
	         String pagemethod = "getPage"+page+subpage;
	         // The method name joins page and subpage in decimal, so page 3 subpage 1 calls
	         // getPage31(). A null parameter list selects the no-argument method, and a missing
	         // one throws NoSuchMethodException, which becomes 357.
	         pagedata = (EIObject)Device.class.getMethod(pagemethod,null). 
                 invoke(devH.device,null);   

		System.out.println("handleGetDevicePage "+page+subpage+", "+pagedata);
	   
	         if(pagedata == null) return 354;
	      }
	     catch(Exception ex)
	     {
	         return 357;  
	     }
	     
	    // Only the source of the fetched EIObject goes into the reply.
	    this.outMsgBytes = cmd.createGetDevicePage(inMsg, devH, pagedata.source);
	
	     return rc;
	}
	
	/**
	 * Reads the uid from bytes 40-43, runs initLogList, and answers 349 when the server holds no
	 * log for that uid; otherwise it replies with that log's size.
	 */
	public int handleGetEvtLogSize()
	{
	     int rc = 350;

	     int uid = Tool.getInt(this.inMsg.msg, 40, 4);  
	     server.initLogList(null);
	     if(!server.hasLogUID(uid))
		 return 349;

	     this.outMsgBytes = cmd.createGetEvtLogSize(this.inMsg, uid, server.getLogSize(uid));
	     
	     return rc;
	}


	public int handleGetEvtLog()
	{
	     int rc = 350;

	     int uid = Tool.getInt(this.inMsg.msg, 40, 4);  
	     server.initLogList(null);
	     if(!server.hasLogUID(uid))
		 return 349;
	     
	     int sIndex = Tool.getInt(this.inMsg.msg, 44, 4); 
	     // A start index of 0 is mapped to 1, so a request for index 0 and one for index 1 return
	     // the same entries. The count comes from getValue(16).
	     sIndex = (sIndex == 0 ? 1:sIndex);

	     int size = this.inMsg.getValue(16);
	     
	     this.outMsgBytes = cmd.createGetEventLog(this.inMsg, server.getLogByte(uid, sIndex, size), sIndex, uid);
	
	     return rc;
	}


	/**
	 * The uid must still be known to the server's log list, but the events come from the device's
	 * agent. The start index is used as sent, with no mapping of 0 to 1. The agent's bytes go
	 * through Tool.shiftByte with 48 before the reply is built.
	 */
	public int handleGetEvtLog_1()
	{
	     int rc = 350;

	     int uid = Tool.getInt(this.inMsg.msg, 40, 4);  
	     server.initLogList(null);
	     if(!server.hasLogUID(uid))
		 return 349;
	     
	     int sIndex = Tool.getInt(this.inMsg.msg, 44, 4); 

	     DeviceHandler devH =  server.getDeviceThreadByUID(uid);
	     
	     int size = this.inMsg.getValue(16);
	     
	     try
	     {
	     	this.outMsgBytes = cmd.createGetEventLog(this.inMsg, 
	         Tool.shiftByte(devH.device.getAgent().getEventByte(sIndex, size,devH.device.deviceID),48), 
		  sIndex, uid);
	     }
	     catch(Exception ex)
	     {
	     	ex.printStackTrace();
	     	// An AgentException supplies its own status as the reply code; any other exception
	     	// gives 355.
	     	rc = ex instanceof AgentException ? ((AgentException) ex).status : 355;
	     }
	
	     return rc;
	}

	
	
	/**
	 * Bytes 40-43 give an IP and bytes 44-45 a port. The server queues a job for that pair, and
	 * the IP is also added to the agent list of NpcMain's config handler when one exists.
	 */
	public int handleAddPrimary()
	{
	     int rc = 350;

		 String ip = Tool.getIPString(this.inMsg.msg, 40);
		 int port =  Tool.getInt(this.inMsg.msg, 44, 2);  

	     server.addJob(ip, port);
	     
	     if(NpcMain.cfgHandler()!=null)
	     	NpcMain.cfgHandler().addAgentIP(ip);  
	     
		 this.outMsgBytes = cmd.createMsg(inMsg,rc);
	     return rc;
	}

	public int handleAddProxy()
	{
	     int rc = 350;

	     String ip = Tool.getIPString(this.inMsg.msg, 40);
	     // Only the IP at bytes 40-43 is used; no port is read for a proxy.
	     server.addProxy(ip);
	     
		 this.outMsgBytes = cmd.createMsg(inMsg,rc);
	    
	     return rc;
	}
	
	/**
	 * Checks a password against slot pwIndex, taken from byte 44. On a match it marks that slot
	 * proven for this connection and replies with the client's address, RSA-encrypted with the
	 * server key.
	 */
	public int handleGetAuthenticateKey()
	{
	     int rc = 350;

		int pwIndex = Tool.getInt(this.inMsg.msg, 44, 1);  
	     
		// The password length comes from getValue(2048), and the password bytes start at offset
		// 52. A length that runs past the buffer is rejected with 345 before anything is copied.
		int len = this.inMsg.getValue(2048);
		if(52 + len > inMsg.msg.length)
			return 345;
		byte[] pwd = new byte[len];
		// A zero length leaves pwd empty, so the empty string is what gets checked.
		if(len != 0)
		   System.arraycopy(inMsg.msg, 52, pwd, 0, len);  
		
		if(!server.checkPWD(new String(pwd), pwIndex))
			return 345;

		hasAuthenticate[pwIndex] = true;
	
		// the client's IP address, RSA-encrypted and sent back in reversed byte order
		byte[] ip = so.getInetAddress().getAddress();
		// The BigInteger is built from the decimal string of the long that Tool.getLong reads from
		// the first four address bytes.
		BigInteger value = new BigInteger(String.valueOf(Tool.getLong(ip, 0, 4)));
		value = server.rsa.encrypt(value);

		// toByteArray is big-endian two's complement and may start with a zero sign byte; after
		// the reversal below, that byte ends up last.
		byte[] ori = value.toByteArray();
		byte[] rev = new byte[ori.length];

		// Reverses the byte order, e.g. {0x01,0x02,0x03} becomes {0x03,0x02,0x01}.
		for(int i=0;i<rev.length;i++)
			rev[i] = ori[rev.length-i-1];

	    this.outMsgBytes = cmd.createGetAuthenticateKey(inMsg, rev);
	
	     return rc;
	}

	/**
	 * Replaces a password slot with the request's bytes, but only after this connection has proven
	 * that same slot. An out-of-range or unproven index gives 370, and a length that runs past the
	 * buffer gives 355.
	 */
	public int handleSetPassword()
	{
	     int rc = 350;


	     int pwIndex = Tool.getInt(this.inMsg.msg, 44, 1); 
	     
		 
	     int len = this.inMsg.getValue(2048);
		 // The index is compared with the array length before the flag is read, so a too-large
		 // index returns 370 instead of throwing.
		 if((pwIndex >= this.hasAuthenticate.length) || (!hasAuthenticate[pwIndex]))
			 return 370; 
		 if(52 + len > inMsg.msg.length)
			 return 355;
		
		 byte[] pwd = new byte[len];
		 if(len != 0) 
		   System.arraycopy(inMsg.msg, 52, pwd, 0, len);

		 // Written into the server's password array rather than a per-connection copy. new String
		 // uses the platform default charset.
		 server.password[pwIndex] = new String(pwd);
	     this.outMsgBytes = cmd.createMsg(inMsg, rc);
    
	     return rc;
	}
	
	/**
	 * Reports the errData maps each DeviceHandler already keeps, without probing the devices.
	 * dataLen starts at 8 and, for each reported device, grows by 32 plus the byte lengths of the
	 * model and controller names plus 4 per errData key. For example, one device with names "A"
	 * and "BC" and two entries gives 8+32+1+2+8=51.
	 */
	public int handleGetDeviceErrInfo_1()
	{
	     int rc = 350;

	     DeviceHandler devH;	
	     HashMap errDevice = new HashMap();
	     int dataLen = 8;
	     int unitNo;		

	     int uid = 0;
	     String ip = "";
	     

	     Iterator it;
	     server.initLogList(null);
	 
	     //to avoid ConcurrentModificationException
	         HashSet nuids;
	         // The uid set is copied while its lock is held and then iterated without the lock, so
	         // changes to the set meanwhile cannot disturb this loop.
	         synchronized(server.uids)
	         {
                    nuids = new HashSet(server.uids);
	         }
	         
	        it = nuids.iterator();
	        
		 while(it.hasNext())
		 {
			try
			{		
				// Each entry is a string of the form "ip uid" split on a space; a malformed entry
				// is logged and skipped.
				String[] fields = ((String)it.next()).split(" ");
				ip = fields[0];
				uid = new Integer(fields[1]);
			}
			catch(Exception ex)
			{
			    ex.printStackTrace(); 
			    continue;
			}

			devH = server.getDeviceThread(ip, uid);	
			if(devH == null || devH.errData == null ||uid == 0 || !devH.isJobExist()) continue;
			
			dataLen+=32;
			// Name lengths are counted as bytes in the platform default charset, so they must
			// match how createGetDeviceErrInfo encodes the names.
			dataLen+=devH.device.getModelName().getBytes().length;
			dataLen+=devH.device.getControllerName().getBytes().length;

			// 4 bytes for every error entry collected by the DeviceHandler
			Iterator iter = devH.errData.keySet().iterator();
			while(iter.hasNext())
			{
				unitNo = (Integer)iter.next();
				dataLen+=4;
			}

			if(devH.errData != null)
				errDevice.put(devH.device, devH.errData);
		}
		
		this.outMsgBytes = cmd.createGetDeviceErrInfo(inMsg, errDevice,dataLen);
	     return rc;
	}
	
	/**
	 * Probes each device directly and builds a fresh count map. Codes are 202 for bad disks, 203
	 * for logical drives, 208 for redundancy, 205 and 204 for failed SAFTE type 1 and type 2
	 * devices, 206 and 207 for out-of-range type 3 and type 5 sensors, 210 for failed type 11
	 * batteries, and 209 for new events. A code is added only when its count is above zero, and
	 * each added code adds 4 to dataLen.
	 */
	public int handleGetDeviceErrInfo()
	{
	     int rc = 350;

	     DeviceHandler devH;
	     HashMap errDevice = new HashMap();
	     
	     HashMap errData ;
	     int dataLen = 8;
	     int ecnt, i;
		

	     int uid = 0;
	     String ip = "";
	     

	     Iterator it;
	     server.initLogList(null);
	     // Unlike handleGetDeviceErrInfo_1, this method iterates the uid set in place and holds
	     // its lock for the whole probe of every device.
	     synchronized(server.uids)
	     {
		 it = server.uids.iterator();
		 while(it.hasNext())
		 {
		    try
		     {
			String[] fields = ((String)it.next()).split(" ");
			ip = fields[0];
			uid = new Integer(fields[1]);

		     }
		    catch(Exception ex)
		    {
			ex.printStackTrace(); 
			continue;
		    }

		    devH = server.getDeviceThread(ip, uid);	
		    if(devH == null || uid == 0 || !devH.isJobExist()) continue;
		    dataLen+=32;
		    dataLen+=devH.device.getModelName().getBytes().length;
		    dataLen+=devH.device.getControllerName().getBytes().length;
		    
		    errData = new HashMap();

		    ecnt = 0;

		    //@@@@@@@@@ Disk index (1)
		    System.out.println("---check disk "+devH.ip+" reqId "+Tool.getInt(inMsg.msg, 12, 4));
		    Disk disk;
		    // A null list from getEIObjects(11) skips the disk loop and leaves the count at zero.
		    ArrayList disks = (ArrayList)devH.device.dataManager.getEIObjects(11);
		    for(i = 0;disks!=null && i < disks.size();i++)
		    {
		    	disk = (Disk)disks.get(i);
		    	if(!disk.isGood())
				{
				    ecnt++; 
				}
		    }
		    if(ecnt > 0) 
		    {					
			errData.put(new Integer(202), new Integer(ecnt));				
			dataLen+=4;
		    }
		    
		    //@@@@@@@@@ LD index (2)
		    System.out.println("---check ld "+devH.ip);
		    ecnt = 0;
		    ArrayList lds = (ArrayList)devH.device.dataManager.getEIObjects(12);
		    for(i = 0;lds!=null && i < lds.size();i++)
		    {
				LogicalDrive ld = (LogicalDrive)lds.get(i);	
				
				// Only the low three bits of the status are compared: status 0x0C gives 4 and
				// counts, while 0x0B gives 3 and does not.
				if((ld.getStatus()&7) >= 4)
				{
				    ecnt++;  
				}
		    }
		    if(ecnt > 0) 
		    {					
			errData.put(new Integer(203), new Integer(ecnt));
			dataLen+=4;
		    }

		    //@@@@@@@@@ Redundant controller Configuration (3)
		    System.out.println("---check redundant "+devH.ip);
		    ecnt = 0;
		    // When this is set, the temperature, voltage and battery checks below are skipped for
		    // this device.
		    boolean isRedundantFail = false;
		    // Redundancy is checked only when the configuration is nonzero and its low three bits
		    // are not all set. Any redundant status other than 17 or 18 then counts as one fault.
		    if(devH.device.getRedundantCfg() != 0 && (devH.device.getRedundantCfg() & 7) != 7) 
		    {
			int rStatus = devH.device.getPeripheralDeviceStatus().getRedundantStatus();
			if(rStatus != 17 && rStatus != 18) 
			{
			    ecnt = 1;
			    errData.put(new Integer(208), new Integer(ecnt));
			    dataLen+=4;
			    isRedundantFail = true;
			}
		    }
		    
		    //@@@@@@@@@ SAFTE devices of type 1
		    ecnt = 0;
		    System.out.println("devH.device.SAFTEDevices "+devH.device.SAFTEDevices);
		    if(devH.device.SAFTEDevices != null)
		    {
		        try
		        {
		            Iterator iter = devH.device.SAFTEDevices.keySet().iterator();
		            while(iter.hasNext())
		            {								
				SAFTEUnit unit = (SAFTEUnit)iter.next();
		     
				// Each unit's device list is copied before iterating, while the catch below still
				// covers a change to the keySet during the outer loop.
				CopyOnWriteArrayList list = new CopyOnWriteArrayList();
				list.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(unit));
				Iterator iter2 = list.iterator();
				while(iter2.hasNext())
				{
					SAFTEDevice tmp = (SAFTEDevice)iter2.next();
					if(tmp.typeCode == 1)
					{
						devH.device.getDeviceStatus(tmp);
						if(tmp.isFail())
						{
							ecnt++;
						}
					}	
				}
		            }
		            // If an exception stops the loop part-way, this put is skipped, so the partial
		            // count is only logged and not reported.
		            if(ecnt > 0)
		            {					
		                errData.put(new Integer(205), new Integer(ecnt));
		                dataLen+=4;
		            }
		        }
		        catch(ConcurrentModificationException exCm)
		        {
		            System.out.println("ConcurrentModificationException errCnt "+ecnt);
		            exCm.printStackTrace();
		        }
		        catch(Exception ex)
		        {
		            System.out.println("Exception errCnt "+ecnt);
		            ex.printStackTrace();
		        }
		        
		        System.out.println("---check fan "+devH.ip);
		        //@@@@@@@@@ Fan
		        ecnt = 0;
		        
		        try
		        {
		            Iterator iter = devH.device.SAFTEDevices.keySet().iterator();
		            while(iter.hasNext())
		            {								
				SAFTEUnit unit = (SAFTEUnit)iter.next();
		     
				CopyOnWriteArrayList list = new CopyOnWriteArrayList();
				list.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(unit));
				Iterator iter2 = list.iterator();
				while(iter2.hasNext())
				{
					SAFTEDevice tmp = (SAFTEDevice)iter2.next();
					if(tmp.typeCode == 2)
					{
						devH.device.getDeviceStatus(tmp);
						if(tmp.isFail())
						{
							ecnt++;
						}
					}	
				}
		            }
		            if(ecnt > 0)
		            {					
		                errData.put(new Integer(204), new Integer(ecnt));
		                dataLen+=4;
		            }
		        }
		        catch(ConcurrentModificationException exCm)
		        {
		            System.out.println("ConcurrentModificationException errCnt "+ecnt);
		            exCm.printStackTrace();
		        }
		        catch(Exception ex)
		        {
		            System.out.println("Exception errCnt "+ecnt);
		            ex.printStackTrace();
		        }
		        
		        System.out.println("---check temp "+devH.ip);
		        //@@@@@@@@@ Temperature
		        ecnt = 0;
		        
		        try
		        {
		            Iterator iter = devH.device.SAFTEDevices.keySet().iterator();
		            while(iter.hasNext())
		            {								
				SAFTEUnit unit = (SAFTEUnit)iter.next();
				
				CopyOnWriteArrayList list = new CopyOnWriteArrayList();
				list.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(unit));
				Iterator iter2 = list.iterator();                
				
				while(iter2.hasNext())
				{
				    SAFTEDevice tmp = (SAFTEDevice)iter2.next();
				    
				    if(tmp.typeCode == 3)
				    {
					// Temperature, voltage and battery readings count only on units whose typeCode
					// is 2, and only when no redundancy fault was found.
					if(!isRedundantFail && unit.typeCode == 2)
					{
					    devH.device.getDeviceStatus(tmp);
					    if(!((TemperatureSensor)tmp).isWithinSafeRange())
					    {
						ecnt++;
					    }
					}
				    }	
				}
		            }
		            if(ecnt > 0)
		            {					
				errData.put(new Integer(206), new Integer(ecnt));
				dataLen+=4;
		            }
		        }
		        catch(ConcurrentModificationException exCm)
		        {
		            System.out.println("ConcurrentModificationException errCnt "+ecnt);
		            exCm.printStackTrace();
		        }
		        catch(Exception ex)
		        {
		            System.out.println("Exception errCnt "+ecnt);
		            ex.printStackTrace();
		        }
		        
		        System.out.println("---check volt "+devH.ip);
		        //@@@@@@@@@ Voltage
		        ecnt = 0;
		        
		        try
		        {                
		            Iterator iter = devH.device.SAFTEDevices.keySet().iterator();
		            while(iter.hasNext())
		            {								
				SAFTEUnit unit = (SAFTEUnit)iter.next();
				CopyOnWriteArrayList list = new CopyOnWriteArrayList();
				list.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(unit));
				Iterator iter2 = list.iterator();
		     
				while(iter2.hasNext())
				{
				    SAFTEDevice tmp = (SAFTEDevice)iter2.next();
				    
				    if(tmp.typeCode == 5)
				    {
					if(!isRedundantFail && unit.typeCode == 2)
					{
					    devH.device.getDeviceStatus(tmp);
					    if(!((VoltageSensor)tmp).isWithinSafeRange())
					    {
						ecnt++;
					    }
					}
				    }	
				}
		            }
		            if(ecnt > 0)
		            {					
				errData.put(new Integer(207), new Integer(ecnt));
				dataLen+=4;
		            }
		        }
		        catch(ConcurrentModificationException exCm)
		        {
		            System.out.println("ConcurrentModificationException  errCnt"+ecnt);
		            exCm.printStackTrace();
		        }
		        catch(Exception ex)
		        {
		            System.out.println("Exception errCnt"+ecnt);
		            ex.printStackTrace();
		        }
		        
		        System.out.println("---check bbu "+devH.ip);
		        //@@@@@@@@@ BBU status
		        ecnt = 0;
		       
		        	try
					{
						Iterator iter = devH.device.SAFTEDevices.keySet().iterator();
						while(iter.hasNext())
						{								
							SAFTEUnit unit = (SAFTEUnit)iter.next();
							
							CopyOnWriteArrayList list = new CopyOnWriteArrayList();
							list.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(unit));
							Iterator iter2 = list.iterator();
							while(iter2.hasNext())
							{
								SAFTEDevice tmp = (SAFTEDevice)iter2.next();
								
								if(tmp.typeCode == 11)
								{
									if(!isRedundantFail && unit.typeCode == 2)
									{
										devH.device.getDeviceStatus(tmp);
										if(((Battery)tmp).isFail())
										{
											ecnt++;
										}
									}
								}	
							}
						}
						if(ecnt > 0)
						{					
							errData.put(new Integer(210), new Integer(ecnt));
							dataLen+=4;
						}
					}
					catch(ConcurrentModificationException exCm)
					{
						System.out.println("ConcurrentModificationException bbu"+ecnt);
						exCm.printStackTrace();
					}
					catch(Exception ex)
					{
						System.out.println("Exception bbu"+ecnt);
						ex.printStackTrace();
					}
		    }         

		    System.out.println("check event");

		    // check how many new events here
		    int curEvtCnt = server.getLogSize(devH.uid);

		    // lastEvtCnt is one field shared across devices and calls, so each device's count is
		    // compared with whatever the previous device or call left. A drop in the count adds
		    // nothing and leaves the field unchanged.
		    if(lastEvtCnt < curEvtCnt)
		    {
		        ecnt = curEvtCnt - lastEvtCnt;
		        errData.put(new Integer(209), new Integer(ecnt));
		        dataLen+=4;
		        lastEvtCnt = curEvtCnt;
		    }
		    
		    // Every device that passes the uid and handler checks is added, even with an empty
		    // map, because its 32 bytes and name lengths were already counted.
		    errDevice.put(devH.device, errData);
		    
		    errData = null;
	      }
	    }

	    this.outMsgBytes = cmd.createGetDeviceErrInfo(inMsg, errDevice,dataLen);
	    return rc;
	} 

	/**
	 * Uses its inMsg parameter rather than the field. It accepts only major, minor and dataType
	 * equal to 0, and returns 348 for anything else.
	 */
	public int handleGetDeviceComponentInfo(InputMessage inMsg)
	{
		int deviceUid = inMsg.getValue(40,4);
		int major = inMsg.getValue(44,1);
		int minor = inMsg.getValue(45,1);
		int dataType = inMsg.getValue(48,1);
		
		if(major != 0 || minor != 0) return 348;
		if(dataType != 0) return 348;
		
		int rc = 349;
	    DeviceHandler devH;		
	    HashMap errData = new HashMap();
	    int dataLen = 0;

	    int uid = 0;
	    String ip = "";
	    Iterator it;
	    server.initLogList(null);

	    //to avoid ConcurrentModificationException
	    HashSet nuids;
	    synchronized(server.uids)
	    {
			nuids = new HashSet(server.uids);
	    }
	        
	    it = nuids.iterator();
	    while(it.hasNext())
	    {
	    	try
	    	{		
	    		String[] fields = ((String)it.next()).split(" ");
	    		ip = fields[0];
	    		uid = new Integer(fields[1]);
			}
			catch(Exception ex)
			{
			    ex.printStackTrace(); 
			    continue;
			}
			
			// Entries for other uids are skipped. A match sets rc to 355 before the handler
			// lookup, so any early return reports 355, while finding no match at all leaves 349.
			if(deviceUid != uid) continue;
			rc = 355;
			devH = server.getDeviceThread(ip, uid);	
			if(devH == null || devH.componentData == null ||uid == 0 || !devH.isJobExist())  return rc;
			
 			rc = 350;
			
			// The reply length is 40 plus both name byte lengths plus COMPONENT_SIZE per component
			// entry. For example, names of 5 and 7 bytes with 3 entries give 52 plus 3 times
			// COMPONENT_SIZE.
			dataLen=40;
 			dataLen+=devH.device.getModelName().getBytes().length;
			dataLen+=devH.device.getControllerName().getBytes().length;
			

 			dataLen+=DeviceHandler.COMPONENT_SIZE*devH.componentData.size();
 			outMsgBytes = cmd.createGetDeviceComponentInfo(inMsg, devH, dataLen);
			
		}
		return rc;
	}

	
	/**
	 * Closing the socket also closes the streams taken from it, so in and out are not closed
	 * separately. A close failure only prints a message.
	 */
	public void close()
	{
	 try{
	     so.close();
	 }
	 catch(IOException e)
	 {
	     System.out.println("client handler close");   
	 }
	}
}
