/*
 * Runs the pager notification thread. initialize() loads the severity, device and recipient
 * settings, chooses a default serial device for the operating system when needed, and then starts
 * the thread. run() opens the device through NPC, polls the shared event queue every 100 ms and
 * pages matching events. When the loop ends, run() releases the device through cleanup() and
 * reports the module offline with m_outString, which holds the reason for any failure.
 */
package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.List;

public class Pager extends ServiceBase
{
	NPC	m_Pager;

	String m_strDevice = "";
	String m_outString = ""; // status message reported when the module goes offline
	
	int m_srvSeverity;

	public Pager(NpcMain npcMain, Integer modId, String modString){
		super(npcMain, modId, modString); // This must be the 1st statement in constructor function;
	}
	
	public int UpdateNotifyProc(String strKeyName, String vname, String oldvalue)
	{
		return 0;
	}


	protected void EvtNotifyProc(Device dev, ArrayList EvtDataList)
	{

	}

	public boolean initialize(){

		boolean bChanged = false;
		
		ConfigHandler.setEnabled( 6, false);
				
		m_srvSeverity    	=  NpcMain.cfgHandler().LoadIntKey("PAGER_SEVERITY");
		
		m_strDevice		= NpcMain.cfgHandler().getProperty("PAGER_DEVICE", "");
		
		this.getRecipAndSeverity("PAGER", "PAGER_RECIPIENT");
		
		
		String osName = System.getProperty("os.name");
		String osArch = System.getProperty("os.arch");
		// On Windows any configured device name is cleared, so InitPager receives an empty string.
		if(osName.startsWith("Windows")){
			
			if ( m_strDevice.length()!=0 ){
				m_strDevice = "";
				bChanged = true;
			}

		}
		if(!osName.startsWith("Windows")){
			// Only an empty device gets a default. On an unrecognized system or Solaris
			// architecture it stays empty, but bChanged is still set, so the empty value is saved.
			if ( m_strDevice.length()==0 ){
				if (osName.startsWith("Solaris") || osName.startsWith("SunOS")) {
					if ( osArch.startsWith("x86"))
						m_strDevice = "cua0";
					else if ( osArch.startsWith("sparc"))
						m_strDevice = "cua/a";				
				}else if (osName.startsWith("Linux")) {
					m_strDevice = "ttyS0";
				} else if (osName.startsWith("AIX")) {
					m_strDevice = "tty0";
				}
				bChanged = true;
			}
		}	

		// Save the fixed device setting for next time
		if(bChanged)
		{
			m_npcMain.saveKeyValueAndSaveCfg2BinFile("PAGER_DEVICE", m_strDevice);

			log.debug("OS: "+osName+", arch: "+osArch);
			log.debug("Smart fix Pager device to: "+m_strDevice);
		}

		start();
		return true;
	}

	public void cleanup()
	{
		baseCleanUp();

		if(m_Pager != null)
		{
			m_Pager.TermPager(); // close the pager device
			m_Pager = null;
		}
	}
	
	public int configCheck(String strServerIp, String strModemList, String oldvalue)
	{
		return 0;
	}
	
	public void run()
	{
		String m_strContent = "";
		
		log.debug("Pager module start...");
		
		ConfigHandler.setEnabled( 6, true);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, null);
		
		boolean bOK = false;
		
		try
		{
			// If the native library or class cannot be loaded, the catches below leave bOK false.
			// The queue loop is then skipped, and m_outString carries the reason into the offline
			// notice.
			m_Pager = new NPC();
			bOK = m_Pager.InitPager(m_strDevice);
		}
		catch(UnsatisfiedLinkError ex)
		{
			NpcMain.writeLog("Pager initial failed in loading IFTNPC libray, check the file and your path setting.");
			m_outString = "SVRMSG:svrMsg6_11";
		}
		catch(Exception e)
		{
			NpcMain.writeLog("Pager initial error, maybe modem is not present");
			m_outString = "SVRMSG:svrMsg6_10";
		}
		catch(NoClassDefFoundError ee)
		{		 
			// The NPC class or its native library could not be loaded.
			NpcMain.writeLog("Pager initial failed in loading IFTNPC libray, check the file and your path setting.");
			m_outString = "SVRMSG:svrMsg6_11";			
		}
		
		if(bOK)
		{
			List queueOBj = this.getQueueObj();

			try
			{
				while(true)
				{
					if(Thread.currentThread().isInterrupted())
					{
						break;
					}
					
					// Only the head of the queue is handled per pass, with a 100 ms sleep between
					// passes.
					if(queueOBj.size() > 0)
					{
						EventBase evtbase = (EventBase)queueOBj.get(0);
						
						ArrayList evtDataList = evtbase.evtObjs;
						
						for(int i=0; i<evtDataList.size(); i++)
						{
							m_strContent = "";
							EventObj eo = (EventObj)evtDataList.get(i);
							
							
							int evtSeverity = eo.severity;
							
							// Walks a copy of the severity list, so changes made to m_vSeverity
							// during sending do not affect this pass.
							List vSev = new ArrayList(m_vSeverity);
							for(int j=0; j<vSev.size(); j++)
							{
								int severity = ((Integer)vSev.get(j)).intValue();
								// An event is paged once for each threshold it meets. With
								// thresholds 1 and 3, an event of severity 3 is sent twice, and
								// one of severity 2 is sent once.
								if(evtSeverity >= severity)
								{
									m_strContent = eo.fullEvtString + "\r\n";
									
									m_Pager.SendPager(m_strContent);
								}
							}
						}
						
						// The event leaves the queue only after every send. An exception in
						// SendPager ends the loop and leaves it queued.
						queueOBj.remove(0);
					}
					
					sleep(100);
				}			
			}
			catch(InterruptedException ie)
			{
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		cleanup();
		log.debug("Pager module stop...");		

		ConfigHandler.setEnabled( 6, false);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, m_outString);
		if(m_Pager != null)
			m_Pager.TermPager();
	}	
}
