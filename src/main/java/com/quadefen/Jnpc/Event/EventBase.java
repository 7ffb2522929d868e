package com.quadefen.Jnpc.Event;

import java.util.ArrayList;

/**
 * One controller's batch of events as queued for a notification service: the controller's
 * identity and the EventObj of each event that passed the service's severity filter.
 */
public class EventBase
{
	public int uid;
	public String model = "";
	public String ip = "";
	public String ctlName = "";
	// EventObj entries
	public ArrayList evtObjs = new ArrayList();
}
