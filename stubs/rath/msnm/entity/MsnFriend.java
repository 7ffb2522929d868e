package rath.msnm.entity;

/**
 * Stand-in for the MSN client library's user entry: an MSN user known by login name.
 */
public class MsnFriend
{
	String m_loginName;

	public MsnFriend(String loginName)
	{
		m_loginName = loginName;
	}

	public String getLoginName()
	{
		return m_loginName;
	}
}
