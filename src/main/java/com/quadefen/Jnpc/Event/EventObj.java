package com.quadefen.Jnpc.Event;

/**
 * One event as the notification services send it: severity, its label, the time and the
 * event text in its raw, labelled and full ("time, IP, Name, ID, text") forms.
 */
public class EventObj
{
	public int severity;
	public String severityStr = "";
	public String time = "";
	public String orgEvtString = "";
	public String evtString = "";
	public String fullEvtString = "";
}
