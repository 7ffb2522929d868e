/*
 * Sends queued device events as text messages through a modem opened by the NPC native wrapper.
 * initialize loads port, PIN, retry and pacing settings and the recipient list, then starts the
 * thread. run opens the modem, waits ten seconds, and while not interrupted takes the head of the
 * queue and sends each event's text to every recipient whose severity threshold it meets. Settings
 * that need the modem reopened tear the service down and ask NpcMain to start it again. Both
 * cleanup and the end of run report the status change through the dynamic config object.
 */
package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.List;

public class Sms extends ServiceBase {

	boolean m_initialing = true;
	boolean m_sending = false;
	int RETRY_TIMES;
	/**
	 * Message text is cut to this many characters before sending.
	 */
	int m_nMaxMessageLength = 160;
	NPC m_Sms = null;
	int m_srvSeverity;
	int m_nPort;
	int m_nSleepMilisec;
	String m_strPinCode = "";
	String m_strTerminator = "";
	String m_outString = "";

	public Sms(NpcMain main, Integer modId, String modString) {
		super(main, modId, modString);
	}

	protected void EvtNotifyProc(Device device, ArrayList events) {
	}

	public synchronized boolean initialize() {

		ConfigHandler.setEnabled(9, false);
		m_srvSeverity = NpcMain.cfgHandler().LoadIntKey("SMS_SEVERITY");
		m_nPort = NpcMain.cfgHandler().LoadIntKey("SMS_COM_PORT");
		m_strPinCode = NpcMain.cfgHandler().getProperty("SMS_PINCODE", "");
		m_nSleepMilisec = NpcMain.cfgHandler().LoadIntKey("SMS_SEND_PERIOD");
		RETRY_TIMES = NpcMain.cfgHandler().LoadIntKey("SMS_RETRY_TIMES");
		getRecipAndSeverity("SMS", "SMS_RECIPIENT");

		// Starting the thread here means initialize can be called only once per instance.
		start();
		return true;
	}

	protected int UpdateNotifyProc(String key, String value, String oldValue) {
		if (key.equals("SMS_COM_PORT")) {
			if (NpcMain.isNumberic(value)) {
				// Port and PIN changes need the modem reopened, so the service is torn down and
				// a new one is started, as a thread starts only once.
				cleanup();
				m_npcMain.setServiceStatus(m_strService, true);
			}
		} else if (key.equals("SMS_PINCODE")) {
			if (NpcMain.isNumberic(value)) {
				cleanup();
				m_npcMain.setServiceStatus(m_strService, true);
			}
		} else if (key.equals("SMS_RETRY_TIMES")) {
			if (NpcMain.isNumberic(value))
				RETRY_TIMES = Integer.parseInt(value);
		}
		return 0;
	}

	public void cleanup() {
		// Until run has finished opening the modem, cleanup only reports status and leaves the
		// thread and modem alone.
		if (m_initialing)
			m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId,
					ServiceBase.ONLINED, "SVRMSG:svrMsg9_11");
		else {
			baseCleanUp();
			// m_Sms is non-null only after run created the modem wrapper.
			if (m_Sms != null) {
				try {
					// run() itself calls cleanup(), so it must not wait for itself
					if (Thread.currentThread() != this)
						this.join();
					log.debug("SMS: Waiting run() end...");
					// run()'s own cleanup() has already closed the modem when it ended first
					if (m_Sms != null)
						m_Sms.TermSms();
					m_Sms = null;
				} catch (Exception e) {
					log.error("SMS: cleanup error: " + e);
				}
			}
		}
	}

	public int configCheck(String key, String value, String oldValue) {
		if (key.equals("SMS_PINCODE")) {

			// A PIN change is checked by applying it to the open modem with the old and new codes;
			// with no modem open it is accepted.
			if (m_Sms != null && !m_Sms.ChangePinSms(oldValue, value)) {
				log.error("SMS: change pin code failed");
				return 9001;
			}
		}
		return 0;
	}

	public void run() {

		EventBase evtBase;
		String m_strContent = "";
		log.debug("SMS module start...");
		ConfigHandler.setEnabled(9, true);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId,
				ServiceBase.ONLINED, null);
		int result = -1;
		try {
			m_Sms = new NPC();
			// A nonzero result keeps the send loop from running; the thread then goes straight to
			// cleanup and reports m_outString.
			result = m_Sms.InitSms(m_nPort, m_strPinCode, -1);
			if (result != 0) {
				m_outString = "SVRMSG:svrMsg9_10";
				NpcMain.writeLog(m_outString);
			}
		} catch (java.lang.IllegalThreadStateException e) {
			NpcMain.writeLog("SMS initial failed because the SMS thread is not stopped");
		} catch (java.lang.UnsatisfiedLinkError e) {
			NpcMain.writeLog("SMS initial failed in loading IFTNPC libray, check the file and your path setting.");
			m_outString = "SVRMSG:svrMsg9_12";
		} catch (Exception e) {
			NpcMain.writeLog("Sms initial error, maybe modem is not present or pin code not match");
			m_outString = "SVRMSG:svrMsg9_10";
		} catch (java.lang.NoClassDefFoundError e) {
			NpcMain.writeLog("SMS initial failed in loading IFTNPC libray, check the file and your path setting.");
			m_outString = "SVRMSG:svrMsg9_12";
		}
		try {
			// Fixed ten-second wait after opening the modem, before any sending.
			this.sleep(10000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.debug("InitSms return " + result + ", str " + m_outString);
		if (result == 0) {
			m_initialing = false;

			List queueOBj = getQueueObj();
			try {
				// An interrupt that lands during a sleep throws InterruptedException, which ends
				// the loop like the isInterrupted check does.
				while (!Thread.currentThread().isInterrupted()) {
					if (queueOBj.size() > 0) {
						// send the queued events by SMS
						evtBase = (EventBase) queueOBj.get(0);
						ArrayList evtDataList = evtBase.evtObjs;
						for (int i = 0; i < evtDataList.size(); i++) {
							m_strContent = "";
							EventObj evt = (EventObj) evtDataList.get(i);
							int evtSeverity = evt.severity;
							// Copies are taken for each event so that recipient edits from
							// updateNotify cannot change the lists during iteration; the bound on
							// both sizes covers lists of different lengths.
							List vRecip = new ArrayList(m_vRecipient), vSev = new ArrayList(m_vSeverity);
							for (int j = 0; j < vRecip.size() && j < vSev.size(); j++) {
								String recip = (String) vRecip.get(j);
								String strTel = recip.replaceAll("-", "");

								int severity = ((Integer) vSev.get(j))
										.intValue();
								if (evtSeverity >= severity) {
									m_strContent = evt.fullEvtString;
									// Truncation counts characters: a 200-character line is cut to
									// its first 160.
									if (m_strContent.length() > m_nMaxMessageLength) {
										m_strContent = m_strContent.substring(
												0, m_nMaxMessageLength);
									}

									int retry = 0;
									m_sending = true;
									// SendSms is tried at most RETRY_TIMES + 1 times, e.g. 3 times
									// for 2, with the send period slept between tries; after the
									// last failure the recipient is skipped.
									while (true) {
										if (m_Sms.SendSms(strTel, m_strContent))
											break;
										else {
											if (retry == RETRY_TIMES)
												break;
											else {
												retry++;
												NpcMain.writeLog("Send SMS to "
														+ recip
														+ " failed, try "
														+ retry);
												Thread.currentThread().sleep(
														m_nSleepMilisec);
											}
										}
									}
									m_sending = false;
									// Pacing: each message that was attempted is followed by the
									// send period.
									Thread.currentThread().sleep(
											m_nSleepMilisec);
								}
							}
						}
						// The head is removed only after all its events were sent, so producers
						// may keep appending behind it.
						queueOBj.remove(0);
					}
					this.sleep(100);
				}
			} catch (InterruptedException e) {

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cleared here so that the cleanup call below, and any later one, does the full teardown
		// even when the modem never opened.
		m_initialing = false;
		m_sending = false;
		cleanup();
		ConfigHandler.setEnabled(9, false);
		log.debug("SMS module stop...");
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId,
				ServiceBase.OFFLINED, m_outString);
	}

}
