/*
 * Runs a notification service that logs into a messaging network through a plugin class loaded by
 * name, then forwards queued events to configured recipients as text messages. The constructor
 * creates and initialises the plugin. initialize reads the login id and password, registers the
 * status listener and starts the service. run retries login, waits for the listener to report an
 * online status, then loops over the event queue until interrupted. The listener writes icqStatus,
 * which run and awaitStatus poll, and m_initialing decides whether cleanup only reports status or
 * also logs out and drops the plugin.
 */
package com.quadefen.Jnpc.utl;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.selvarix.MessagingNetwork;
import org.selvarix.MessagingNetworkException;
import org.selvarix.MessagingNetworkListener;
import org.selvarix.test.ICQMessagingTest;
import org.selvarix.util.joe.StringUtil;

public class Icq2k extends ServiceBase
{

    /**
     * Number of retries after the first login attempt; run's loop goes from 0 to this value
     * inclusive, so 3 gives four attempts.
     */
    int RETRY_COUNT = 3;
    boolean m_bUpdate = false;
    String m_strContent = "";
    String m_loginId;
    String m_passwrod;
    String m_outString = "";
    /**
     * Stays true until run reaches the online main loop or finishes; while it is set, cleanup only
     * sends a status notification and leaves the plugin in place.
     */
    boolean m_initialing = true;
    /**
     * Last status reported by the listener's statusChanged; volatile so that the polling in
     * awaitStatus and run sees writes made from the callback.
     */
    volatile int icqStatus = MessagingNetwork.STATUS_OFFLINE;

    private static Logger CAT = Logger.getLogger(org.selvarix.test.ICQMessagingTest_Applet.class.getName());
    /**
     * Supplies the plugin class name and the comma-separated contact id list read by the
     * constructor.
     */
    ICQMessagingTest cfg = new ICQMessagingTest();

    /**
     * Null after the full cleanup path has run; UpdateNotifyProc checks for this before logging in
     * again.
     */
    private MessagingNetwork m_plugin;

    String contactList;

    public Icq2k(NpcMain npc, Integer modId, String name)
    {
        super(npc, modId, name);

        // get the messaging network implementation and init it
        try
        {

            // The class is created reflectively with newInstance, so it needs an accessible
            // no-argument constructor, and the cast fails unless it implements MessagingNetwork.
            String className = cfg.REQPARAM_MESSAGING_NETWORK_IMPL_CLASS_NAME.trim();

            CAT.info(new StringBuffer().append("Instantiating class \"").append(className).append("\"...").toString());
            Class clazz = Class.forName(className);
            m_plugin = (MessagingNetwork)clazz.newInstance();

            m_plugin.init();
        }
        catch (Throwable tr)
        {
            CAT.error("exception", tr);
            // Any failure here, whether a missing class or a throwing init, stops the whole JVM
            // with exit status 1.
            System.exit(1);
        }

        // extract and hang contact list

        contactList = null;

        // Joins the comma-separated ids one per line with no trailing newline, so "111,222"
        // becomes 111 and 222 on separate lines; empty tokens such as in "111,,222" are dropped by
        // StringTokenizer.
        StringBuffer sb = new StringBuffer();
        {
            StringTokenizer st = new StringTokenizer(cfg.REQPARAM_CONTACT_LIST_LOGIN_IDS, ",");
            while (st.hasMoreTokens())
            {
                sb.append(st.nextToken());
                if (st.hasMoreTokens())
                {
                    sb.append("\n");
                }
            }
        }
        contactList = sb.toString();
    }

    public boolean initialize()
    {
        ConfigHandler.setEnabled(7, false);

        m_loginId = (NpcMain.cfgHandler().getProperty("ICQ_NUMBER", ""));
        // An empty ICQ_NUMBER marks the service offline with the svrMsg7_10 message and returns
        // false before the password is read or a listener registered, so run never starts.
        if (m_loginId.length() == 0)
        {

            m_outString = "SVRMSG:svrMsg7_10";
            NpcMain.writeLog(m_outString);
            m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, m_outString);
            return false;
        }
        m_passwrod = (NpcMain.cfgHandler().getProperty("ICQ_PASSWORD", ""));
        // Registered before start so that status changes caused by the first login reach
        // icqStatus.
        m_plugin.addMessagingNetworkListener(new IcqMessagingNetworkListener());
        getRecipAndSeverity("ICQ", "ICQ_RECIPIENT");

        // initialize returns true as soon as the thread is launched, before any login has been
        // tried.
        this.start();
        return true;
    }

    public void cleanup()
    {
        // Before run reaches its main loop, cleanup (also reached from statusChanged on offline)
        // only sends a notification; the logout and release path needs m_initialing cleared, which
        // run does before its own final call.
        if (m_initialing)
        {
            m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED, "SVRMSG:svrMsg7_11");
        }
        else
        {
            super.baseCleanUp();

            // logout when done
            try
            {
                // A logout failure is logged and does not stop the release of the plugin below.
                m_plugin.logout(m_loginId);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                log.error("ICQ logout fail!");
            }

            // The plugin is released here. Any later call on m_plugin would throw a
            // NullPointerException, so config updates check for null first.
            m_plugin = null; 
        }
    }

    /**
     * Returns true when the plugin's login returns without throwing, using the m_loginId and
     * m_passwrod fields; this does not yet mean the network is online, so callers then wait on
     * icqStatus.
     */
    boolean login(String id, String pw)
    {
        try
        {
            m_plugin.login(m_loginId, m_passwrod, null, 1);
            return true;
        }
        catch (MessagingNetworkException e)
        {
            NpcMain.writeLog("ICQ " + m_loginId + " login fail!");
            NpcMain.writeLog(e);
            // The exception text kept here may become the message of run's final OFFLINED
            // notification.
            m_outString = e.getMessage();
            return false;
        }

    }

    // The network may report the status of a login only after login returns; this waits up to
    // 10 seconds while it is still offline.
    void awaitStatus() throws InterruptedException
    {
        for (int w = 0; w < 100 && icqStatus == MessagingNetwork.STATUS_OFFLINE; w++)
        {
            this.sleep(100);
        }
    }

    void logout()
    {
        try
        {
            // Errors are logged and swallowed so that a config update can still go on to a fresh
            // login.
            m_plugin.logout(m_loginId);
        }
        catch (Throwable tr)
        {
            CAT.error("exception", tr);
        }
    }

    //****************************** NPC interface *************************************
    protected void EvtNotifyProc(Device dev, ArrayList evtObjs)
    {
    }

    protected int UpdateNotifyProc(String key, String value, String oldValue)
    {

        // Only the two credential keys act here; any other key returns 0 with no effect.
        if ((key.compareTo("ICQ_NUMBER") == 0) || key.compareTo("ICQ_PASSWORD") == 0)
        {
            if (key.compareTo("ICQ_NUMBER") == 0)
            {
                m_loginId = value;
            }
            else if (key.compareTo("ICQ_PASSWORD") == 0)
            {
                m_passwrod = value;
            }
            // After cleanup has released the plugin, the new value is only stored, as no login can
            // follow.
            if (m_plugin == null)
            {
                return 0;
            }
            // A new credential is applied by logging out, pausing 100 ms and logging in again; an
            // interrupted pause returns -1 without the new login.
            this.logout();

            try
            {
                this.sleep(100);
            }
            catch (Exception e)
            {
                return -1;
            }

            this.login(m_loginId, m_passwrod);
        }
        return 0;
    }

    public int configCheck(String key, String value, String oldValue)
    {
        return 0;
    }

    //********************************************************************************

    public void run()
    {

        log.debug("ICQ2K module start...");
        ConfigHandler.setEnabled(7, true);
        // Reports online with no message before any login; the svrMsg7_1 notification below
        // follows only a confirmed online status.
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED, null);

        for (int i = 0; i <= RETRY_COUNT; i++)
        {
            // A failed first attempt is retried at once; failures on later attempts pause 10
            // seconds first, and an interrupted pause ends the retries.
            if (login(m_loginId, m_passwrod) == false)
            {

                if (i != 0)
                {
                    try
                    {
                        this.sleep(10000);
                    }
                    catch (Exception e)
                    {
                        break;
                    }
                }
                if (RETRY_COUNT == 0)
                {
                    break;
                }
                log.debug("Login failed, ICQ will try again after 10sec...");
            }
            else
            {
                // icqStatus is set asynchronously by the listener's statusChanged. A login call
                // that returns true only counts as success once the status has turned online,
                // which is awaited for up to 10 seconds; otherwise the loop moves on to the next
                // attempt.
                try
                {
                    awaitStatus();
                }
                catch (Exception e)
                {
                    break;
                }
                // A busy status does not end the loop, so another attempt follows a busy report.
                if (icqStatus == MessagingNetwork.STATUS_ONLINE)
                {
                    break;
                }
                else if (icqStatus == MessagingNetwork.STATUS_BUSY)
                {
                }
            }
        }

        // The outcome is judged by the listener-set status, not by login's return value; four
        // logins that all return true but never turn online still end here.
        if (icqStatus != MessagingNetwork.STATUS_ONLINE)
        {
            m_outString = new StringBuffer().append("ICQ has failed after retrying ").append(this.RETRY_COUNT).append(" times, service will be terminated").toString();
            NpcMain.writeLog(m_outString);
        }
        else
        {
            // Once this is cleared, a later offline report keeps the plugin, and the main loop
            // logs in again before its next send.
            m_initialing = false;
            m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED, "SVRMSG:svrMsg7_1");

            //service main loop
            List queueOBj = getQueueObj();
            try
            {
                while (!this.currentThread().isInterrupted())
                {
                    if (queueOBj.size() > 0)
                    {
                        // Only the head entry is read, and it is removed once every recipient has
                        // been handled, so queued events are sent in order, one entry per pass.
                        EventBase evtBase = (EventBase)queueOBj.get(0);
                        ArrayList evtDataList = evtBase.evtObjs;

                        // Both lists are copied so that changes to m_vRecipient or m_vSeverity
                        // during sending do not affect this pass; they pair by index and the
                        // shorter list sets the count.
                        List vRecip = new ArrayList(m_vRecipient), vSev = new ArrayList(m_vSeverity);
                        for (int i = 0; i < vRecip.size() && i < vSev.size(); i++)
                        {
                            m_strContent = "";
                            String recip = (String)vRecip.get(i);
                            // Empty recipient entries are skipped without the 3 second pause.
                            if (recip.length() == 0)
                            {
                                continue;
                            }

                            int severity = ((Integer)vSev.get(i)).intValue();

                            for (int j = 0; j < evtDataList.size(); j++)
                            {
                                EventObj evt = (EventObj)evtDataList.get(j);
                                int evtSeverity = evt.severity;
                                // An event is included when its severity is at least the
                                // recipient's threshold; with threshold 3 and events of severity
                                // 2, 3 and 5, the message holds the last two, each ending in CRLF.
                                if (evtSeverity >= severity)
                                {
                                    m_strContent = m_strContent + evt.fullEvtString + "\r\n";
                                }
                            }

                            if (m_strContent.length() > 0)
                            {
                                // If the connection has gone offline since startup, log in again
                                // and wait up to 10 seconds; the send is made after the wait.
                                if (icqStatus == MessagingNetwork.STATUS_OFFLINE)
                                {
                                    login(m_loginId, m_passwrod);
                                    awaitStatus();
                                }
                                m_plugin.sendMessage(m_loginId, recip, m_strContent);
                            }
                            // Each non-empty recipient costs 3 seconds, even when no event met its
                            // threshold.
                            this.sleep(3000);
                        }
                        queueOBj.remove(0);

                    }

                    this.sleep(100);
                }
            }

            catch (InterruptedException e)
            {
            }
            catch (Throwable tr)
            {
                // Any other error also ends the main loop; the code below then cleans up and
                // reports offline.
                CAT.error("exception", tr);
                tr.printStackTrace();
            }
        }

        // Cleared here too so that cleanup takes the logout and release path whenever run
        // finishes, including after failed logins.
        m_initialing = false;
        cleanup();
        log.debug("ICQ module stop...");
        ConfigHandler.setEnabled(7, false);
        // m_outString carries the reason: the retry failure text, a login exception message, or an
        // empty string if neither was set.
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, m_outString);
    }

    /**
     * Receives the plugin's callbacks; incoming messages and contacts are only logged, while
     * status changes drive the service.
     */
    class IcqMessagingNetworkListener implements MessagingNetworkListener
    {

        public void messageReceived(byte networkId, String from, String to, String text)
        {
            CAT.info(new StringBuffer().append("incoming message from ").append(from).append(" to ").append(to).append(" (len: ").append(text.length()).append("):\r\n\"").append(text).append("\"").toString());
        }

        public void contactsReceived(byte networkId, String from, String to, String[] contactsUins, String[] contactsNicks)
        {
            // Pairs each nick with the uin at the same index, so contactsUins is read for as many
            // entries as contactsNicks has.
            StringBuffer sb = new StringBuffer(new StringBuffer().append("incoming contacts from ").append(from).append(" to ").append(to).append(", number of contacts=").append(contactsNicks.length).append(":\r\n").toString());

            for (int i = 0; i < contactsNicks.length; i++)
            {
                sb.append(new StringBuffer().append("  nick=").append(StringUtil.toPrintableString(contactsNicks[i])).append("\r\n").append("  uin =").append(StringUtil.toPrintableString(contactsUins[i])).append("\r\n").toString());
            }
            String s = sb.toString();
            CAT.info(s);
        }

        public void statusChanged(byte networkId, String srcLoginId, String dstLoginId, int status, int reasonCategory, String reasonMessage)
        {

            // Kept for status codes outside the three handled cases, which are still stored in
            // icqStatus.
            String status_s = new StringBuffer().append("invalid: ").append(status).append(" (BUGGG!)").toString();
            // Stored before the switch so that any code, known or not, is visible to awaitStatus
            // and run.
            icqStatus = status;
            switch (status)
            {
                case MessagingNetwork.STATUS_ONLINE: status_s = "online";
                    break;

                case MessagingNetwork.STATUS_BUSY: status_s = "busy";
                    break;

                case MessagingNetwork.STATUS_OFFLINE:
                    status_s = "offline";
                    // While initialising this only reports the status; after login the plugin is
                    // kept so that the main loop can log in again before the next message is sent.
                    if (m_initialing)
                    {
                        cleanup();
                    }
                    break;
            }
            log.debug(new StringBuffer().append("ICQ status: ").append(status_s).toString());
        }
    }

}
