/*
 * Holds one agent's IP, port and SSL flag, plus an untyped list of DeviceInfor entries that
 * callers add to and remove from.
 */
package jaldero;

import java.util.ArrayList;

public class AgentInfor
{
	 public String ip;
	 public int port;
	 public boolean useSSL;
	 ArrayList devices = new ArrayList();
	 
	 public AgentInfor(String ip,int port,boolean useSSL)
	 {
	 	this.ip = ip;
	 	this.port = port;
	 	this.useSSL = useSSL;
	 }
	 
	 public void addDevice(DeviceInfor dev)
	 {
	 	this.devices.add(dev);
	 }
	 
	 public void removeDevice(DeviceInfor dev)
	 {
	 	this.devices.remove(dev);
	 }
}
