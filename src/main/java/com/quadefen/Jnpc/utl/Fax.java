/*
 * Runs a fax notification service. At startup it loads the recipients and their severity levels
 * into m_RecvMap, opens the device and starts a thread. That thread polls the event queue every
 * 100 ms and hands each queued batch to the buffer of every recipient. Each FaxRecvObj keeps the
 * events that pass both the service-wide and its own severity threshold, and faxes them as one
 * text once MAX_COUNT is reached. Config updates can change MAX_COUNT and add, replace or remove
 * recipients while the thread runs.
 */
package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fax extends ServiceBase
{
	int                   MAX_COUNT;

	FileOutputStream m_faxFile = null;
	NPC m_Faxer;
	String m_strDevice = "";
	String m_localStationId = "";
	String m_outString = "";
	ArrayList m_vKey = new ArrayList();
	/**
	 * Synchronized map, but run and UpdateNotifyProc also lock it explicitly so that a lookup and
	 * the get that follows it cannot interleave with a replace.
	 */
	Map m_RecvMap = Collections.synchronizedMap(new HashMap());
	int m_srvSeverity;

	public Fax(NpcMain npcMain, Integer modId, String modString)
	{
		super(npcMain, modId, modString);
	}

	protected int UpdateNotifyProc(String key, String value, String strPair)
	{
		if (key.equals("FAX_MAXCONUT"))
			MAX_COUNT = Integer.parseInt(value);

		else if (key.startsWith("FAX_RECIPIENT"))
		{
			synchronized (m_RecvMap)
			{
				String oldkey = null;
				if (strPair != null && strPair.length() != 0)
				{
					// strPair carries the previous "recipient,severity" entry, so its first field
					// is the key to drop before the new value is stored.
					oldkey = strPair.split("[,]")[0];
					m_RecvMap.remove(oldkey);
				}

				if (value.length() != 0)
				{
					// "recipient,severity"; without a severity the recipient gets every event.
					String args[] = value.split("[,]");
					if (args[0].length() != 0)
					{
						// For example, "a@x,2" stores recipient a@x at level 2, and "a@x" stores
						// it at level 0. A non-numeric severity throws NumberFormatException here.
						FaxRecvObj obj = new FaxRecvObj(args[0],
							args.length > 1 ? Integer.parseInt(args[1]) : 0);
						m_RecvMap.put(args[0],obj);
					}
				} else if (oldkey != null)
				{
					m_RecvMap.remove(oldkey);
				}
			}
			return 0;
		}
		return 0;
	}

	protected void EvtNotifyProc(Device device, ArrayList events)
	{
	}

	public boolean initialize()
	{
		ConfigHandler.setEnabled(5, false);
		// If "faxfile" cannot be created in the working directory, initialize fails before the
		// thread is started.
		try { m_faxFile = new FileOutputStream("faxfile");
		} catch (Exception e){ return false; }

		m_srvSeverity = NpcMain.cfgHandler().LoadIntKey("FAX_SEVERITY");
		m_strDevice = m_npcMain.checkAndFixFaxDevice();
		MAX_COUNT = NpcMain.cfgHandler().LoadIntKey("FAX_MAXCONUT");

		getRecipAndSeverity("FAX","FAX_RECIPIENT");
		for (int i=0; i<m_vRecipient.size(); i++)
		{
			String strRecv = (String)m_vRecipient.get(i);
			int severity = ((Integer)m_vSeverity.get(i)).intValue();

			FaxRecvObj obj = new FaxRecvObj(strRecv, severity);
			m_RecvMap.put(strRecv,obj);
		}

		String os = System.getProperty("os.name");
		// The station id is read only on Solaris/SunOS. Elsewhere InitFax gets an empty string.
		if (os.startsWith("Solaris") || os.startsWith("SunOS"))
			m_localStationId = NpcMain.cfgHandler().getProperty("FAX_LOCAL_STATION_ID","");

		start();
		return true;
	}

	public void cleanup()
	{
		// Do the common clean up procedures first
		baseCleanUp();

		if (m_Faxer != null)
		{
			m_Faxer.TermFax();
			m_Faxer = null;
		}

		if (m_faxFile != null)
		{
			try { m_faxFile.close(); } catch (Exception e) {}
			m_faxFile = null;
		}
	}

	public int configCheck(String key, String value, String strPair)
	{
		return 0;
	}

	public void run()
	{
		log.debug("Fax module start...");
		ConfigHandler.setEnabled(5, true);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId,ONLINED,null);

		boolean bInited = false;
		try
		{
			m_Faxer = new NPC();
			// This result decides whether the queue is served. On false or on any caught error the
			// thread goes straight to cleanup and reports OFFLINED, passing m_outString as the
			// message key.
			bInited = m_Faxer.InitFax(m_strDevice, "", m_localStationId);
		}
		catch (UnsatisfiedLinkError e)
		{
			NpcMain.writeLog ("Fax initial failed in loading IFTNPC libray, check the file and your path setting.");
			m_outString = "SVRMSG:svrMsg5_11";
		}
		catch (Exception e)
		{
			NpcMain.writeLog ("Fax initial error, maybe modem is not present or pin code not match");
			m_outString = "SVRMSG:svrMsg5_10";
		}
		catch (NoClassDefFoundError e)
		{
			NpcMain.writeLog ("Fax initial failed in loading IFTNPC libray, check the file and your path setting.");
			m_outString = "SVRMSG:svrMsg5_11";
		}

		if (bInited == true)
		{
			List queueOBj = getQueueObj();
			try
			{
				do
				{
					if (Thread.currentThread().isInterrupted()) break;
					// can dequeue()
					if(queueOBj.size() > 0)
					{
						// Take the first queued node
						EventBase evtBase = (EventBase)queueOBj.get(0);
						ArrayList evtDataList = evtBase.evtObjs;

						// Events reach only recipients that are listed in m_vRecipient and also
						// still have an entry in m_RecvMap.
						for (int i=0; i<m_vRecipient.size(); i++)
						{
							String strRecipient = (String)m_vRecipient.get(i);
							synchronized (m_RecvMap)
							{
								if (m_RecvMap.containsKey(strRecipient))
								{
									FaxRecvObj recvObj = (FaxRecvObj)m_RecvMap.get(strRecipient);
									recvObj.addEvents(evtDataList);
								}
							}
						}

						// remove Node
						queueOBj.remove(0);
					}

					sleep(100);
				}
				while(true);
			}
			catch(InterruptedException e)
			{
				// leave gracefully as being interrupted
			}	
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		cleanup();
		log.debug("FAX module stop...");
		ConfigHandler.setEnabled(5, false);
		// m_outString stays empty unless fax initialization failed.
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId,OFFLINED,m_outString);
	}

	class FaxRecvObj
	{
		int m_severity;
		String m_recvData;
		ArrayList m_evtList = new ArrayList();

		FaxRecvObj(String recv, int severity)
		{
			m_recvData = recv;
			m_severity = severity;
		}

		synchronized void addEvents(ArrayList eventData)
		{
			for (int j=0; j<eventData.size(); j++)
			{
				EventObj evt = (EventObj)eventData.get(j);
				int evtSeverity = evt.severity;
				// Both thresholds must be met. For example, with m_srvSeverity 2 and a recipient
				// at level 0, an event of severity 1 is skipped and one of severity 3 is kept.
				if (evtSeverity >= m_srvSeverity &&
					evtSeverity >= m_severity)
					m_evtList.add(evt.fullEvtString);

				// The check runs inside the loop, so a fax can go out mid-batch. With MAX_COUNT 3
				// and 5 qualifying events, one fax is sent after the third and two events stay
				// buffered. A failed send keeps the buffer, so every later event retries with the
				// grown list.
				if (m_evtList.size() > 0 && m_evtList.size() >= MAX_COUNT)
				{
					log.debug("Ready to send FAX " + m_recvData +
						      getEventsString());
					if (! m_Faxer.SendFax(m_recvData, getEventsString()) )
					   NpcMain.writeLog ("Fax to "+ m_recvData+" failed!");
					else
						m_evtList.clear();
				}
			}
		}

		synchronized int getEventsCount(ArrayList events)
		{
			return m_evtList.size();
		}

		/**
		 * Each event is followed by "\n", and an empty buffer gives "". The lock is reentrant, so
		 * addEvents can call this while holding it.
		 */
		synchronized String getEventsString()
		{
			String str = "";
			for (int i=0; i<m_evtList.size(); i++)
				str += (String)m_evtList.get(i) + "\n";
			return str;
		}
	}
}
