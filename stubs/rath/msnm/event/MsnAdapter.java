package rath.msnm.event;

import rath.msnm.SwitchboardSession;
import rath.msnm.entity.MsnFriend;

/**
 * Stand-in for the MSN client library's adapter: an MsnListener that ignores every callback.
 */
public class MsnAdapter implements MsnListener
{
	public void loginComplete(MsnFriend self)
	{
	}

	public void switchboardSessionStarted(SwitchboardSession ss)
	{
	}

	public void whoJoinSession(SwitchboardSession ss, MsnFriend friend)
	{
	}

	public void switchboardSessionEnded(SwitchboardSession ss)
	{
	}
}
