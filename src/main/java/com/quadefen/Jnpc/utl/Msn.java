package com.quadefen.Jnpc.utl;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rath.msnm.MSNMessenger;
import rath.msnm.SwitchboardSession;
import rath.msnm.entity.MsnFriend;
import rath.msnm.event.MsnAdapter;
import rath.msnm.ftp.FileMessageProcessor;
import rath.msnm.msg.MimeMessage;

/**
 * Notification service that relays queued event text to MSN recipients over switchboard sessions.
 * The worker thread (run) logs in, opens a session per recipient and sends one message per
 * recipient per queued event.
 */
public class Msn extends ServiceBase {

	static int RETRY_COUNT = 3;
	static int RETRY_TIME = 10;
	int WAIT_JOIN_SESSION_TIME = 15000;
	
	MSNMessenger msnm = new MSNMessenger("", "");
	
	/**
	 * Handshake flag for loginMsn(): it is cleared before a login and set only by the listener's
	 * loginComplete or loginError. Starting at true keeps a stray callback before the first login
	 * harmless.
	 */
	volatile boolean m_loginHandled = true;
	volatile boolean m_loginFailed = false;
	/**
	 * While true, cleanup() only reports the module online and leaves the messenger alone. run()
	 * clears it after login, and again on the failure path, so that the final cleanup() really
	 * logs out.
	 */
	volatile boolean m_initialing = true;
	
	String m_handle;
	String m_password;
	
	String m_outString = ""; // status message reported when the module goes offline
	String m_strContent = "";
	/**
	 * Alias of this; nothing in the shown code reads it.
	 */
	Msn m_currentObj = this;
	
	/**
	 * Maps a recipient login name to its open SwitchboardSession. It is filled by buildSessions()
	 * and by the listener's whoJoinSession callback, and entries are dropped when a user parts.
	 */
	Map m_sessionMap = Collections.synchronizedMap(new HashMap());
	/**
	 * Set by the listener when someone joins a session or a session is abandoned; sendMessage()
	 * polls it to end its wait early.
	 */
	volatile boolean m_inSession = false;
	
	public Msn(NpcMain npcMain, Integer modId, String modString)
	{
		super(npcMain, modId, modString); // This must be the 1st statement in constructor function;
	}
	
	/**
	 * Tries to log in up to RETRY_COUNT times, blocking until the listener answers each attempt,
	 * and waits RETRY_TIME seconds between failures. With the defaults of 3 and 10, that is at
	 * most about 30 s of back-off plus server time. The arguments are ignored and the cached
	 * m_handle and m_password are used instead.
	 */
	boolean loginMsn(String loginId, String password)
	{
		m_loginHandled = false;
		m_loginFailed = false;
		int nCount;
		
		for(nCount=0; nCount<RETRY_COUNT; nCount++)
		{
			m_loginHandled = false;
			msnm.login(m_handle, m_password);
		
			try
			{
				// Wait until the listener reports the login result
				while(m_loginHandled != true)
				{
					// If neither listener callback ever fires, this loop never ends.
					sleep(100);
				}

				// We got the login result from server, so if login succeeded...jump out of the loop.
				if(msnm.isLoggedIn())
					break;
				
				// Login failed...wait and try again after RETRY_TIME seconds
				log.debug("MSN will try login again after " + RETRY_TIME + "sec...");
				sleep(RETRY_TIME * 1000);
			}
			catch(Exception e)
			{
			}
		}
		
		// All retries done, still failed...
		if(!msnm.isLoggedIn())
		{
			return false;
		}
		else
			return true;
	}
	
	/**
	 * With null, it covers every configured recipient; otherwise it covers only loginName. An
	 * existing session is recorded in the map. Without one, doCall starts a new session whose join
	 * arrives later through whoJoinSession. It never waits for that.
	 */
	private void buildSessions(String loginName){
		
		try{			
			if ( loginName == null) {
				for(int i=0; i<m_vRecipient.size();i++){
					String login = (String)m_vRecipient.get(i);		
					SwitchboardSession ss ;		
					if((ss = msnm.findSwitchboardSession(login)) != null) {
						
						// find a session, then check if session already in session-map...
						if(!(m_sessionMap.containsKey(login)))
							m_sessionMap.put(login, ss);					
					}else{
						try {
	               			// Available session not exist, open a new one for this session...
	               			msnm.doCall(login);
	               		} catch (Exception e) {		
	       					e.printStackTrace();
	               		}
					}			
				}
				
			}else{
				SwitchboardSession ss ;
				
				if((ss = msnm.findSwitchboardSession(loginName)) != null){
					
					// find a session, then check if session already in session-map...
					if(!(m_sessionMap.containsKey(loginName)))
						m_sessionMap.put(loginName, ss);					
				}else{
					try {        		
               			// Available session not exist, open a new one for this session...
               			msnm.doCall(loginName);
               		} catch (Exception e) {		
       					e.printStackTrace();
               		}
				}		
			}
		}catch (Exception e) {
			e.printStackTrace();			
		}				
	}
	boolean isLoginSucceeded(){
		return msnm.isLoggedIn();
	}
	
	/**
	 * Reads the settings and starts the worker thread. It returns false without starting when no
	 * MSN user name is configured. Login happens later in run(), not here.
	 */
	public boolean initialize()
	{
		ConfigHandler.setEnabled(8, false);
		
		// MSN settings...
		m_handle = NpcMain.cfgHandler().getProperty("MSN_USERNAME", "");
		if(m_handle.length()==0)
		{
			m_outString = "SVRMSG:svrMsg8_10";
			NpcMain.writeLog(m_outString);

			m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, m_outString);
			return false;
		}
		m_password = NpcMain.cfgHandler().getProperty("MSN_PASSWORD", "");

		this.getRecipAndSeverity("MSN", "MSN_RECIPIENT");
		
		// Registered before start() so that the login callbacks that loginMsn() waits on are
		// delivered.
		msnm.addMsnListener(new MsnListener());

		msnm.setInitialStatus("NLN");
		
		FileMessageProcessor.setAutoReceive(false);
		
		start();
		
		return true;
	}
	
	protected void EvtNotifyProc(Device dev, ArrayList EvtDataList) {
	}
	
	/**
	 * A change to the account logs out, clears all sessions and logs in again, blocking the
	 * caller. A recipient value is "login,suffix"; the login is the text before the last comma. A
	 * value without a comma makes substring throw.
	 */
	protected int UpdateNotifyProc(String kname, String vname, String oldvalue) {		
		
		// MSN handle and password edits share a single handler.
		if((kname.compareTo("MSN_USERNAME")==0) || (kname.compareTo("MSN_PASSWORD")==0))
		{
			try{
				if(kname.compareTo("MSN_USERNAME")==0)
				{
					m_handle = vname;	// Refresh cached login handle name
				}
				else if(kname.compareTo("MSN_PASSWORD")==0)
				{
					m_password = vname; // Refresh cached password
				}
				
				// Need re-login with new account, so clear session-map first...
				m_sessionMap.clear();
				
				msnm.logout();
				try{
					sleep(1000*2);
				}catch (Exception e) {
					return -1;					
				}
				
				//login to msn account
				if(!loginMsn(m_handle, m_password))
					return -1;
				
				return 0;
			} catch (Exception e) {		
					return -1;
			}
		}
		
		if( kname.startsWith("MSN_RECIPIENT"))
		{
			String oldLoginName = "";
			if(oldvalue != null)
			{
				// A null oldvalue means a newly added recipient, so no old login name exists.
				oldLoginName = oldvalue.lastIndexOf(",") < 0 ? oldvalue : oldvalue.substring(0, oldvalue.lastIndexOf(","));
			}

			if(m_sessionMap.containsKey(oldLoginName) && oldvalue != null)
			{ // update MSN recip
				SwitchboardSession sess = (SwitchboardSession)m_sessionMap.get(oldLoginName);
				try {
					// An empty new value means the recipient was removed.
					if(vname.length() == 0)
					{ // delete-recipient event
						sess.close();
						m_sessionMap.remove(oldLoginName);
						return 0;
					}

					String newLoginName = vname.lastIndexOf(",") < 0 ? vname : vname.substring(0, vname.lastIndexOf(","));
					if(!(m_sessionMap.containsKey(newLoginName)))
					{
						if(newLoginName.compareTo(oldLoginName) != 0)
						{
							// close the old session, then start new MSN session
							sess.close();
							m_sessionMap.remove(oldLoginName);
							buildSessions(newLoginName);
						}
						return 0;
					}
					return 0;
				}
				catch( Exception ex )
				{
					return 0;
				}
			}

			if( oldvalue == null )
			{ // start new MSN session...
				String newLoginName = vname.lastIndexOf(",") < 0 ? vname : vname.substring(0, vname.lastIndexOf(","));
    				if(m_sessionMap.containsKey(newLoginName))
    				{ // if find login-name exist, give up
    					return 0;
    				}
    				this.buildSessions(newLoginName);
			}
		}

		return 0;
	}
	
	/**
	 * Synchronized so that only one send at a time drives the shared messenger and session map. If
	 * the status is offline, it logs in again first; if that fails, it interrupts the current
	 * thread, which ends run()'s loop.
	 */
	synchronized void sendMessage( String Login, String Msg ){
		if (msnm == null) return;
	    
		try
		{			
			SwitchboardSession ss;
			
			// Re-connect to MSN server if we are offline.
			if( msnm.getMyStatus().compareTo( "FLN" ) == 0 )
			{
				if(!loginMsn(m_handle, m_password))
				{
					Thread.currentThread().interrupt();
					NpcMain.writeLog("MSN sendMessage() failed when retry login, module stop...");
					return;
				}
			}

			msnm.setMyStatus("NLN");
			
			buildSessions(Login);


			// MSN session start is asynchronous, so wait if the session is not there yet.
			if( !(m_sessionMap.containsKey( Login )) )
			{
				m_inSession = false;
				
				buildSessions( Login );
				
				// Wait for the session callback or until WAIT_JOIN_SESSION_TIME is up...
				for( int nTime=0; !m_inSession && nTime < WAIT_JOIN_SESSION_TIME; nTime+=100 )
				{
					sleep( 100 );
				}					
			}

			if(m_sessionMap.containsKey( Login ))
			{			
				ss = (SwitchboardSession)m_sessionMap.get( Login );
			
				MimeMessage msg = new MimeMessage(Msg);
				msg.setKind(2);
				msg.setEffectCode("");
				
				ss.sendMessage(msg);
			}
		}
		catch (Exception ex )
		{
		}
	}
	
	/**
	 * Called both from run() and from the listener's logoutNotify. Before login completes, it only
	 * reports status; afterwards it logs out and nulls msnm, so later sendMessage calls return at
	 * once.
	 */
	public synchronized void cleanup(){
		if(m_initialing)
		{
			m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, "SVRMSG:svrMsg8_11" );
		}
		else
		{		
			baseCleanUp();

			try
			{
				if( msnm != null ){
					msnm.logout();
					msnm = null;
				}
			}
			catch(Exception e)
			{
			}

		}
	}
	
	public int configCheck(String key, String value, String oldvalue)
	{
		return 0;
	}
	
	void addRemoveFriends(){
		
	}
	
	class MsnListener extends MsnAdapter
	{

		public void loginComplete(MsnFriend am) {
			log.debug("MSN login completed");
			m_loginHandled = true;
		}

		// Handles being logged out externally, e.g. kicked by another login
		public void logoutNotify()
		{
			// A logout after a failed login attempt is expected, so it is not treated as a kick.
			if(!m_loginFailed)
			{
				NpcMain.writeLog("MSN was logout, maybe kicked by another PC or MSN system...");

				m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, "SVRMSG:svrMsg8_12");				
				cleanup();
			}
		}

		public void whoAddedMe(MsnFriend am) {
		}

		public void userOffline(String loginName)
		{
			NpcMain.writeLog("MSN user " + loginName + " go offline......");
		}
		
		public void loginError(String err)
		{
			if (err.equals ("911"))
			{
				m_outString = "MSN login err.911 - Authentication failed";
			} 
			else if (err.equals ("921"))
			{
				m_outString = "MSN login err.921 - Server too busy";
			}
			else
			{
				m_outString = "MSN login err."+err;
			}
			log.error(m_outString);
			
			m_loginFailed = true;			
			// Set last so that loginMsn() sees m_loginFailed already updated when it wakes.
			m_loginHandled = true;
		}

		public void allListUpdated() {
		}
		
		public void addFailed(int err) {
			switch (err) { // currently need not be localized
		    case 205:
		    case 208:
		      // we don't know if it was invalid input or not,
		      // so combine the two into one message
		      log.error ("add.fail.unknown-user"); 
		      break;
		    case 210:
		      log.error ("add.fail.overflow"); 
		      break;
		    case 215:
		      log.error ("add.fail.exist"); 
		      break;
		    default:
		      break;
		    }
		}

		  
		public void listOnline(MsnFriend am) {
		}
		
		public void buddyListModified() {
		}

		public void switchboardSessionStarted (SwitchboardSession ss) {
			log.debug ("Switchboard Session Started");
		}

		public void switchboardSessionEnded (SwitchboardSession ss) {
			log.debug ("Switchboard Session Ended");		
		}
		
		public void whoJoinSession(SwitchboardSession ss, MsnFriend mf) {
	
			String loginName = mf.getLoginName();
			
			if(!(m_sessionMap.containsKey(loginName)))
				m_sessionMap.put(loginName, ss);
			
			m_inSession = true;
		}

		public void switchboardSessionAbandon (SwitchboardSession ss, String t) {
			m_inSession = true;
		}
		
		public void whoPartSession(SwitchboardSession ss, MsnFriend mf)
		{
			// Only users who were in the map get a new call; unknown users are ignored.
			if(m_sessionMap.remove(mf.getLoginName()) == null)
				return;				
							
			try {        		
       			// Session was left, open a new one for this user...
       			msnm.doCall(mf.getLoginName());
       		} catch (Exception e) {		
       		}
		}
	}
	
	/**
	 * Worker loop. It polls the shared queue every 100 ms and, for each recipient, joins every
	 * event at or above that recipient's severity into one message. Recipients with an empty name,
	 * or with no matching events, get nothing. The head of the queue is removed only after all
	 * recipients are handled.
	 */
	public void run(){
		log.debug("MSN module start...");
		ConfigHandler.setEnabled( 8, true);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, null);
		
		if(!loginMsn(m_handle, m_password))
		{
			NpcMain.writeLog("MSN has login failed, service will be terminated");
			if(m_outString.length() == 0)
				m_outString = "MSN has login failed, service will be terminated";			
		}
		else
		{
			// build sessions for all recipients
			buildSessions(null);

			// Login done, now set initializing flag to false to let cleanup() really work...
			m_initialing = false;
			
			List queueOBj = this.getQueueObj();
			
			try
			{
				while(true)
				{
					if(Thread.currentThread().isInterrupted())
					{
						break;
					}
					
					if(queueOBj.size() > 0)
					{						
						EventBase evtbase = (EventBase)queueOBj.get(0);
						
						ArrayList evtDataList = evtbase.evtObjs;
						
						List vRecip = new ArrayList(m_vRecipient), vSev = new ArrayList(m_vSeverity);
						for(int j=0; j<vRecip.size() && j<vSev.size(); j++)
						{
							m_strContent = "";
							String recip = (String)vRecip.get(j);
							if(recip.length() == 0)
								continue;
							
							int severity = ((Integer)vSev.get(j)).intValue();
							for(int i=0; i<evtDataList.size(); i++)
							{
								EventObj eo = (EventObj)evtDataList.get(i);
																
								int evtSeverity = eo.severity;
								if(evtSeverity >= severity)
								{
									m_strContent += eo.fullEvtString + "\r\n";
								}
							}
							if (m_strContent.length()> 0){
								sendMessage( recip, m_strContent);
							}
						}
						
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

		// Clear the flag so that cleanup() really releases the messenger.
		m_initialing = false;

		cleanup();
		log.debug("MSN module stop...");
		ConfigHandler.setEnabled( 8, false);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, m_outString);
	}
}
