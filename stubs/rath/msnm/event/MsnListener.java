package rath.msnm.event;

import rath.msnm.SwitchboardSession;
import rath.msnm.entity.MsnFriend;

/**
 * Stand-in for the MSN client library's listener: the callbacks the stand-in messenger makes.
 */
public interface MsnListener
{
	void loginComplete(MsnFriend self);

	void switchboardSessionStarted(SwitchboardSession ss);

	void whoJoinSession(SwitchboardSession ss, MsnFriend friend);

	void switchboardSessionEnded(SwitchboardSession ss);
}
