/*
 * Probes one agent address in a background thread: it logs in through an Agent, reads its device
 * list and marks the job passed if the IO link is still up, flipping SSL after each failed
 * attempt. A companion Monitor thread times each attempt and closes the agent's IO if one runs
 * past the timeout, so a hung login fails. The Monitor sets stillWork false when it ends, and
 * reset refuses to restart until then. toTableVector and toSyncByte render the result for the
 * configuration table and the proxy sync packet.
 */
package jaldero;

import jalterix.Agent;

import java.util.Vector;

import org.apache.log4j.Logger;

import tool.Tool;

public class ConnectJob
implements Runnable
{
	static Logger log = Logger.getLogger("jnpc_log");
  public boolean useSSL = false;
  public String ip;
  public int port;
  public boolean stillWork = false;
  public boolean pass = false;

  /**
   * Attempts left; 2 lets the job try once in each SSL mode.
   */
  int tryTime = 2;
  Agent agent = null;
  Monitor monitor = null;

  public ConnectJob(String ip, int port, boolean start)
  {
    this.ip = ip;
    this.port = port;
    // With start false the job stays idle until reset launches it.
    if (start)
    {
      stillWork = true;
      monitor = new Monitor();
      monitor.start();
      new Thread(this).start();
    }
  }

  public synchronized void reset()
  {		
		log.debug("job reset:"+ip);    	  				  			    	
    // While a previous run's Monitor is still alive the call is ignored, so a second probe is not
    // started on top of a running one.
    if (stillWork)
    {
			log.debug("job still on connecting ip "+ip);    	  				  			    	
      return;
    }
    if (agent != null)
    {
			System.out.println("ConnectJob reset(), job try to close exists agent ip = "+ip);    	  				  			    	
      try
      {
        agent.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      agent = null;
    }
    stillWork = true;
    // Restores a fresh job's state; useSSL keeps whatever the last attempt left.
    tryTime = 2;
    pass = false;

    monitor = new Monitor();
    monitor.start();
    new Thread(this).start();

  }

  public void run()
  {		
		log.debug("job start:"+ip);    	  				  			    	
    // Each failure flips useSSL and spends a try; e.g. starting with useSSL false, a failed plain
    // attempt leaves tryTime 1 and useSSL true, and a failed SSL attempt leaves tryTime 0 and
    // useSSL false again, ending with pass false.
    while (!pass && tryTime > 0)
    {
		  try
      {
        log.debug("job start connect agent on ip:"+ip+" ssl:"+useSSL);    	  				  			    	
        // checkIn starts the Monitor's timeout before login can block; checkOut after the attempt
        // stops it.
        monitor.checkIn();
        log.debug("new Agent object "+ip);    	  				  			    	
        agent = new Agent(this.ip, this.port, (byte) 4, useSSL);
        agent.login();
        agent.getAllComm();
        		log.debug("job connect getAllComm on ip:"+ip+" devices:"+agent.devices.size());    	  				  			    	
        if (!agent.IO_DOWN)
        {
          pass = true;
					log.debug("job connect device: "+ip+", ssl:"+useSSL);    	  				  			    	
        }
        else
        {
          useSSL = !useSSL;
          tryTime--;
        }
      }
      catch (Exception e2)
      {
        useSSL = !useSSL;
        tryTime--;
      }
      // IO is closed after every attempt, even a passing one; the Agent object and its device list
      // are kept.
      if (agent!=null)
      	agent.closeIo();
      monitor.checkOut();
    }
		log.debug("connectjob finsh:"+ip+" try:"+tryTime+ " pass:"+pass);    	  				  			    	
    // Zeroing tryTime makes the Monitor's loop condition false before stopIt interrupts its wait.
    tryTime = 0;
    monitor.stopIt();
  }

  class Monitor extends Thread
  {
    int timeout = 10*1000; //10 seconds
    boolean connecting = false;

    public synchronized void checkIn()
    {
      connecting = true;
      this.notifyAll();
    }

    public synchronized void checkOut()
    {
      connecting = false;
      this.notifyAll();
    }

    public synchronized void stopIt()
    {
      connecting = false;
      this.interrupt();
    }

    public void run()
    {
      synchronized (this)
      {
        log.debug("monitor start:"+ip);    	  				  			    	
        try
        {
          while (!pass && tryTime > 0)
          {
            // Sleeps until an attempt checks in; either checkOut or the timeout ends the next
            // wait, and connecting tells the two apart.
            while (!connecting)
              this.wait();
            if (connecting)
            {
              this.wait(timeout);
              if (connecting) { //still working
				    	  log.debug("monitor timeout chk ip:"+ip+" pass:"+pass+" tryTime:"+tryTime);   
                if (!pass && tryTime > 0)
                { //still working and we need to close it
                  if (agent != null)
                  {
				    	  	log.debug("Monitor0: close agent ip:"+ip);   
                    agent.closeIo();        // force the login() to quit
                    log.debug("Monitor1: close agent ip:"+ip);   
                  } else 
				    	  	log.debug("agent "+ip+" is null"); 
                }
              }
            }
          }
        }
        catch (InterruptedException e)
        {
        }
        // Reached on normal loop exit or on the interrupt from stopIt; only after this can reset
        // start a new run.
        stillWork = false;
				log.debug("Monitor finish on:"+ip);    	  				  			    	
      }
    }
  }

  public String toString()
  {
    if (pass)
      return "Work Agent:" + ip + ",ssl:" + useSSL;
    else
      return "Failed Agent:" + ip;

  }

  public Vector toTableVector()
  {
    Vector row = new Vector();
    row.add(ip);
    row.add(new Integer(port));
    if(pass)
    {
    	row.add(new Boolean(useSSL));
			row.add( new Integer(agent.devices.size()) );    
			row.add("Valid");    	
    }
    else
    {
			row.add("N/A");			//ssl
			row.add("N/A");			//size
			row.add("Not Valid");    	
    }    	

    return row;
  }

	public byte[] toSyncByte()
	{
    // Four address bytes from Tool.getIpByte, then the port in the 2 bytes at offset 4, filling
    // one 6-byte slot of the sync packet.
    byte[] rc = new byte[6];
    System.arraycopy(Tool.getIpByte(ip), 0, rc, 0, 4);
    Tool.setValue(rc, port, 4,2);
    return rc;
	}
	
	public void clear()
	{
		try{	agent.close();		}catch(Exception ex){}		
		if(monitor!=null)
		{
			try{	monitor.interrupt();		}catch(Exception ex){}
			monitor = null;
		}
		agent = null;
	}
}
