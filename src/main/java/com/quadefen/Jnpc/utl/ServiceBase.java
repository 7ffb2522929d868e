/*
 * Turns device events into queued notification records for one delivery service, run on its own
 * daemon thread. A device callback enters through eventsNotify, which filters events by the
 * service's severity threshold, formats them and appends one EventBase per call to a synchronized
 * queue. The subclass's run loop reads that queue through getQueueObj. Recipients and their
 * per-recipient severities sit in two parallel lists, filled from configuration by
 * getRecipAndSeverity and edited live through updateNotify. baseCleanUp interrupts the thread,
 * empties the queue and drops the service from NpcMain's service table.
 */
package com.quadefen.Jnpc.utl;

import jalterix.Device;
import jalterix.event.Event;
import jalterix.event.EventTime;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import tool.PrintfFormat;

public abstract class ServiceBase extends Thread {

	static Logger log = Logger.getLogger("jnpc_log");
	public static int OFFLINED = 0;
	public static int ONLINED = 1;
	NpcMain m_npcMain = null;
	int m_modId;
	int m_severity;
	/**
	 * Shared between callers of eventsNotify, which append, and the service thread, which reads
	 * through getQueueObj; the synchronized wrapper guards single calls only.
	 */
	private List m_Queue = Collections.synchronizedList(new ArrayList());
	/**
	 * Kept parallel with m_vSeverity: entry n is the recipient and entry n of m_vSeverity is the
	 * lowest event severity it receives.
	 */
	List m_vRecipient = Collections.synchronizedList(new ArrayList());
	List m_vSeverity = Collections.synchronizedList(new ArrayList());
	String m_strCtlName = "";
	String m_strService = "";

	public ServiceBase(NpcMain main, int modId, String serviceName) {
		super();
		this.setDaemon(true);
		m_npcMain = main;
		m_modId = modId;
		m_strService = serviceName;
		// Threshold for eventsNotify, read from the key built from the service name, e.g. "SMS"
		// gives "SMS_SEVERITY".
		m_severity = NpcMain.cfgHandler().LoadIntKey(m_strService
				+ "_SEVERITY");
	}

	public abstract void run();

	public abstract boolean initialize();

	public abstract void cleanup();

	protected abstract void EvtNotifyProc(Device device, ArrayList events);

	protected abstract int UpdateNotifyProc(String key, String value,
			String oldValue);

	public abstract int configCheck(String key, String value, String oldValue);

	protected List getQueueObj() {
		return m_Queue;
	}

	protected void clearQueue() {
		m_Queue.clear();
	}

	/**
	 * Builds one EventBase for the device and adds an EventObj for each event at or above
	 * m_severity; the batch is queued, and EvtNotifyProc is called with the full unfiltered list,
	 * only when at least one event passed.
	 */
	public void eventsNotify(Device device, ArrayList events) {
		EventBase evtBase = new EventBase();

		// set controller info
		evtBase.uid = device.uid;
		evtBase.model = device.getModelName();
		evtBase.ip = NpcMain.covert2StanrdIp(device.getAgent().ip);
		// set default value if the info is not available
		if (evtBase.model == null)
			evtBase.model = "N/A";
		evtBase.ctlName = device.getControllerName();
		if (evtBase.ctlName == null)
			evtBase.ctlName = "N/A";

		try {
			for (int i = 0; i < events.size(); i++) {
				Event evt = (Event) events.get(i);

				int severity = evt.evtTime.severity;
				if (severity >= m_severity) {
					EventTime time = evt.evtTime;

					// add new data
					EventObj obj = new EventObj();
					obj.severity = severity;
					// Only severities 1 to 3 get a label; any other value leaves severityStr
					// empty, so evtString gets no bracketed prefix below.
					if (severity == 1)
						obj.severityStr = "Notification";
					else if (severity == 2)
						obj.severityStr = "Warning";
					else if (severity == 3)
						obj.severityStr = "Alert";
					else
						obj.severityStr = "";

					// Each field except the year is zero-padded to two digits, so a month of 5
					// becomes "05".
					obj.time = (time.year + "/"
							+ new PrintfFormat("%02d").sprintf(time.month)
							+ "/" + new PrintfFormat("%02d").sprintf(time.day)
							+ " "
							+ new PrintfFormat("%02d").sprintf(time.hour)
							+ ":"
							+ new PrintfFormat("%02d").sprintf(time.minute)
							+ ":" + new PrintfFormat("%02d").sprintf(time.second));
					obj.orgEvtString = evt.evtString;
					obj.evtString = evt.evtString;
					if (obj.severityStr.length() != 0) {
						obj.evtString = "[" + obj.severityStr + "] "
								+ evt.evtString;
					}
					// Gives "<time>, IP <ip>,Name:<ctlName>, ID <uid>, [Warning] <text>" for a
					// severity 2 event.
					obj.fullEvtString = obj.time + ", IP " + evtBase.ip + ","
							+ "Name:" + evtBase.ctlName + ", " + "ID "
							+ evtBase.uid + ", " + obj.evtString;
					evtBase.evtObjs.add(obj);
				}
			}
			if (evtBase.evtObjs.size() > 0) {
				m_Queue.add(evtBase);
				EvtNotifyProc(device, events);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues one fixed test event with no device and without calling EvtNotifyProc; the EventBase
	 * is queued even when the threshold filters out its single object.
	 */
	public void dummyEventsNotify() {
		EventBase evtBase = new EventBase();
		// set controller info
		evtBase.uid = 1234;
		evtBase.model = "IFT Dummy Model";
		evtBase.ip = "127.0.0.1";
		evtBase.ctlName = "Dummy Device";

		try {
			int severity = 1;
			if (severity >= m_severity) {
				// add new data
				EventObj obj = new EventObj();
				obj.time = NpcMain.generateDateTimeString();
				obj.severity = severity;
				obj.orgEvtString = "Dummy: Controller Initialization Completed";
				obj.evtString = "Name:" + evtBase.ctlName + ", " + "ID "
						+ evtBase.uid + ", " + obj.orgEvtString;
				// the full text most services send, as eventsNotify builds it
				obj.fullEvtString = obj.time + ", IP " + evtBase.ip + "," + obj.evtString;
				evtBase.evtObjs.add(obj);
			}

			m_Queue.add(evtBase);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys are split at the first underscore, so "SMS_RECIPIENT2" gives "RECIPIENT2" and
	 * "SMS_SEVERITY" gives "SEVERITY"; the subclass's UpdateNotifyProc result is returned.
	 */
	public int updateNotify(String key, String value, String oldValue) {
		int nPos = key.indexOf("_");
		if (nPos == -1)
			return -1;
		String strVariable = key.substring(nPos + 1);
		int idx = value.lastIndexOf(",");
		if (strVariable.regionMatches(0, "RECIPIENT", 0, 9)) {
			int listIndex = 0;
			// The digits after "RECIPIENT" are a 1-based slot, so "RECIPIENT2" maps to list index
			// 1.
			listIndex = Integer.parseInt(strVariable.substring(9));

			// check and correct the severity type
			if (m_vRecipient.size() < listIndex) { // add item
				// If the value has no comma, the whole value is the recipient and its severity
				// is 0, as getRecipAndSeverity reads it.
				String severity = idx == -1 ? "" : value.substring(idx + 1);
				if (severity.length() == 0)
					m_vSeverity.add(new Integer("0"));
				else {
					Integer nSeverity;
					try {
						nSeverity = new Integer(severity);
					} catch (NumberFormatException e) {
						return -1;
					}
					m_vSeverity.add(nSeverity);
				}
				// An index past the end appends instead of placing at that slot, so slot 5 on a
				// two-entry list becomes entry three; the value is split at its last comma, so
				// "a,b,2" gives recipient "a,b" and severity 2.
				m_vRecipient.add(idx == -1 ? value : value.substring(0, idx));
			} else if (value.length() != 0) {
				String severity = idx == -1 ? "" : value.substring(idx + 1);
				Integer nSeverity = new Integer(severity.length() == 0 ? "0"
						: severity);
				// Replaces an existing slot; an empty text after the comma means severity 0.
				m_vRecipient.set(listIndex - 1, idx == -1 ? value : value.substring(0, idx));
				m_vSeverity.set(listIndex - 1, nSeverity);
			} else if (value.length() == 0) { // remove item
				m_vRecipient.remove(listIndex - 1);
				m_vSeverity.remove(listIndex - 1);
			}
		} else if (strVariable.compareTo("SEVERITY") == 0) {
			// A new threshold takes effect for the next eventsNotify call.
			changeSeverity(Integer.parseInt(value));
		}
		return UpdateNotifyProc(key, value, oldValue);
	}

	/**
	 * The interrupt is what ends a subclass run loop that polls isInterrupted or sleeps; the queue
	 * is cleared so no stale events are sent by a later instance.
	 */
	protected void baseCleanUp() {
		if (!isInterrupted())
			interrupt();

		// remove data from the list
		clearQueue();

		// remove this service from Service table
		NpcMain.removeService(m_strService);
	}

	public String toString() {
		return "RootAgent " + m_strService + " module";
	}

	/**
	 * Reads strRecipt1, strRecipt2 and so on until a key is missing, appending to the lists that
	 * are already there; it returns false when nothing was found at all or a severity after the
	 * last comma is not a number.
	 */
	protected boolean getRecipAndSeverity(String strService, String strRecipt) {
		int i = 0;
		while (true) {
			String value = NpcMain.cfgHandler().getProperty(
					strRecipt + (i + 1));
			if (value == null) {
				if (m_vRecipient.size() == 0) {
					NpcMain.writeLog(strService
							+ ": no recipient value is exist!");
					return false;
				} else
					break;
			}
			int idx = value.lastIndexOf(",");
			if (idx == -1) {
				m_vSeverity.add(new Integer("0"));
				m_vRecipient.add(value);
			} else {
				String severity = value.substring(idx + 1);
				if (severity.length() == 0)
					m_vSeverity.add(new Integer("0"));
				else {
					Integer nSeverity;
					try {
						nSeverity = new Integer(severity);
					} catch (NumberFormatException e) {
						NpcMain.writeLog(strService + ": recipient" + i
								+ " severity type error");
						return false;
					}
					m_vSeverity.add(nSeverity);
				}
				m_vRecipient.add(value.substring(0, idx));
			}
			++i;
		}
		return true;
	}

	public void changeSeverity(int newSeverity) {
		m_severity = newSeverity;
	}

	/**
	 * Static check of a proposed value that returns 0 to accept or a nonzero code to reject; keys
	 * other than the three listed are always accepted.
	 */
	public static int totalServiceOfflineCheckProc(String key, String value,
			String oldValue) {
		// Tests run in order, so "0123" gives 9002 before its length is looked at, "123" gives
		// 9003, and an empty value or any four digits not starting with 0 fall through to 0.
		if (key.equals("SMS_PINCODE")) {
			if (value.startsWith("0"))
				return 9002;
			else if (value.length() > 0 && value.length() < 4)
				return 9003;
			else if (value.length() > 4)
				return 9004;
		} else if (key.equals("FAX_DEVICE")) {
			try {
				int COM = Integer.parseInt(value);
				// Only ports 1 and 2 are accepted; a value that does not parse takes the same
				// rejection code.
				if (COM > 0 && COM <= 2)
					return 0;
				else
					return 5001;
			} catch (Exception e) {
				return 5001;
			}
		} else if (key.equals("SMS_COM_PORT")) {
			try {
				int COM = Integer.parseInt(value);
				if (COM > 0 && COM <= 2)
					return 0;
				else
					return 9005;
			} catch (Exception e) {
				return 9005;
			}
		}

		return 0;
	}
}
