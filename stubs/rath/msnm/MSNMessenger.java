package rath.msnm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import rath.msnm.entity.MsnFriend;
import rath.msnm.event.MsnListener;

/**
 * Stand-in for the MSN client library's messenger (the MSN network is gone). login completes at
 * once through loginComplete; doCall opens a switchboard session that the called user joins at
 * once; messages sent through a session go to MSN_LOG (see SwitchboardSession).
 */
public class MSNMessenger
{
	public static final String MSN_LOG = "msn.log";

	String m_login;
	String m_initialStatus = "NLN";
	String m_status = "FLN";	// FLN = offline
	ArrayList m_listeners = new ArrayList();
	HashMap m_sessions = new HashMap();	// login name of the called user -> SwitchboardSession

	public MSNMessenger(String login, String password)
	{
		m_login = login;
	}

	public void addMsnListener(MsnListener l)
	{
		m_listeners.add(l);
	}

	public void setInitialStatus(String status)
	{
		m_initialStatus = status;
	}

	/** Any account is accepted; the listeners get loginComplete before this returns. */
	public void login(String login, String password)
	{
		m_login = login;
		m_status = m_initialStatus;
		for (int i=0; i<m_listeners.size(); i++)
			((MsnListener)m_listeners.get(i)).loginComplete(new MsnFriend(login));
	}

	public boolean isLoggedIn()
	{
		return !m_status.equals("FLN");
	}

	public String getMyStatus()
	{
		return m_status;
	}

	public void setMyStatus(String status) throws IOException
	{
		if (!isLoggedIn())
			throw new IOException("MSN: not logged in");
		m_status = status;
	}

	/** Ends all sessions and goes offline. */
	public synchronized void logout()
	{
		ArrayList sessions = new ArrayList(m_sessions.values());
		for (int i=0; i<sessions.size(); i++)
			((SwitchboardSession)sessions.get(i)).close();
		m_status = "FLN";
	}

	public synchronized SwitchboardSession findSwitchboardSession(String loginName)
	{
		return (SwitchboardSession)m_sessions.get(loginName);
	}

	/** Opens a session with loginName, who joins it at once. */
	public synchronized void doCall(String loginName) throws IOException
	{
		if (!isLoggedIn())
			throw new IOException("MSN: not logged in");
		SwitchboardSession ss = new SwitchboardSession(this, loginName);
		m_sessions.put(loginName, ss);
		for (int i=0; i<m_listeners.size(); i++)
		{
			MsnListener l = (MsnListener)m_listeners.get(i);
			l.switchboardSessionStarted(ss);
			l.whoJoinSession(ss, new MsnFriend(loginName));
		}
	}

	/** Drops a closed session and tells the listeners. */
	synchronized void sessionEnded(SwitchboardSession ss)
	{
		if (m_sessions.get(ss.m_friend) != ss)
			return;
		m_sessions.remove(ss.m_friend);
		for (int i=0; i<m_listeners.size(); i++)
			((MsnListener)m_listeners.get(i)).switchboardSessionEnded(ss);
	}
}
