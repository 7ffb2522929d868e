package com.quadefen.Jnpc.utl;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import tool.Base64;
import tool.Ipv6Tool;

public class Email extends ServiceBase
{
	public String			m_strContent = "";		// Mail Message
	String					m_strDeviceId = "";		// Device ID
	boolean					m_bUpdate = false;		// Status: Is Update ?

	Socket					m_socket = null;
	String					m_strSmtpSvr;			// SMTP server
	String					m_strSender;			// Sender's address
	String					m_subject;				// Subject of sending a EMAIL
	String					m_strAccount;			// "authorized account name" for sending an EMAIL
	String					m_strPassword;			// "authorized password" for sending an EMAIL
	int						m_portSmtp = 25;

	BufferedReader			input;
	PrintWriter				output;

	public Email(NpcMain npcMain, Integer modId, String modString)
	{
		super(npcMain, modId, modString);
	}


	public boolean initialize()
	{
		ConfigHandler.setEnabled(3, false);

		m_strSmtpSvr = NpcMain.cfgHandler().getProperty("EMAIL_SMTP_SERVER", "");
		m_strAccount = NpcMain.cfgHandler().getProperty("EMAIL_SMTP_AUTH_ACCOUNT", "");
		m_strPassword = NpcMain.cfgHandler().getProperty("EMAIL_SMTP_AUTH_PASSWORD", "");

		if (m_strSmtpSvr.length() == 0)	// SMTP server is non-exist
		{
			NpcMain.writeLog("SMTP server is not exist!");
			return false;
		}

		m_strSender = NpcMain.cfgHandler().getProperty("EMAIL_SENDER_MAIL_BOX", "");
		if (m_strSender.length() == 0)	// non-exist sender's mail box
		{
			NpcMain.writeLog("Sender mail box is not exist!");
			return false;
		}

		m_subject = NpcMain.cfgHandler().getProperty("EMAIL_SUBJECT", "");

		// get recipients
		getRecipAndSeverity("Email", "EMAIL_RECIPIENT");

		try
		{
			Socket localsocket = new Socket(Ipv6Tool.getConnectIp(m_strSmtpSvr, m_portSmtp,5000), m_portSmtp);
			localsocket.close();
		} catch (IOException e)
		{
			NpcMain.writeLog ("EMAIL: SMTP server " + m_strSmtpSvr +
					           " cannot connect when initializing ... will try it when sending");
			log.debug("",e);
		}

		start();
		return true;
	}

	public void cleanup()
	{
		baseCleanUp();
	}

	boolean startMailSocket()
	{
		try
		{
			m_socket = new Socket(Ipv6Tool.getConnectIp(m_strSmtpSvr, m_portSmtp,5000), m_portSmtp);		
			input = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
			output = new PrintWriter(m_socket.getOutputStream(), true);
			return true;
		}
		catch (IOException e)
		{
			NpcMain.writeLog ("EMAIL: SMTP server " + m_strSmtpSvr +
							           " cannot connect ...");
			log.debug("",e);
			return false;
		}
	}

	void closeMailSocket()
	{
		try
		{
			sendOut("quit");
			input.readLine();
		} catch (Exception e)
		{}

		if (m_socket != null)
		{
			try
			{
				m_socket.close();
			} catch (IOException e)
			{}

			try
			{
				input.close();
			} catch (IOException e)
			{}

			output.close();
			m_socket = null;
			input = null;
			output = null;
		}
	}

	String EmailSend(ArrayList strMailAddr, String subject, String content)
	{
    	String recv = "";
		int n = 0;
    	String[] strList = null;
		try
		{
	    	// Wait for the server greeting
	    	while (true)
	    	{
    			recv = readIn();
    			if (! recv.startsWith("220-")) break;
	    	}
	    	if (! recv.startsWith("220 ")) return recv;

			sendOut("EHLO jnpc");

	    	while (true)
	    	{
	    		recv = readIn();
				if (recv.startsWith("250-AUTH ") || recv.startsWith("250 AUTH "))
				{
					strList = recv.substring(9).split(" ");
				}
    			if (! recv.startsWith("250-")) break;
	    	}
	    	if (! recv.startsWith("250 ")) return recv;
		} catch (Exception e)
		{
   			return null;
		}

    	/**************************************
    	*    The ESMTP service extension       *
    	***************************************/

    	boolean authed = true;
    	String useAuth = "";
    	/***************************************
    	*      AUTH LOGIN
    	*
    	*      C: AUTH LOGIN
		*         S: 334 <Base64 encoded "Username:" >
		*      C: <Base64 encoded username>
		*         S: 334 <Base64 encoded "Password:" >
		*      C: <Base64 encoded password>
    	***************************************/
    	String strTemp = "";
    	if (!m_strAccount.equals("")) {
    		if ( strList!=null && strList.length > 0) {
    			for ( int i = 0 ; i< strList.length ; i++){
    				authed = false;
    	    		if (strList[i].equals("LOGIN")) {
            			sendOut("AUTH LOGIN");
            			if (String.valueOf(readIn()).startsWith("334")) {
    			    		strTemp = String.valueOf(Base64.encode(m_strAccount.getBytes()));
    			    		sendSecret(""+strTemp);
    			    		if (String.valueOf(readIn()).startsWith("334")) {
    			    			strTemp = String.valueOf(Base64.encode(m_strPassword.getBytes()));
    			    			sendSecret(""+strTemp);
    			    			if (String.valueOf(readIn()).startsWith("235")) {
    			    				authed = true;
    			    				break;
                    			}
     		       			}
    			    	}
                    } else if (strList[i].equals("PLAIN")){
                    	sendOut("AUTH PLAIN");
            			if (String.valueOf(readIn()).startsWith("334")) {
            				strTemp = "\u0000"+m_strAccount+"\u0000"+m_strPassword;
    			    		sendSecret(String.valueOf(Base64.encode(strTemp.getBytes())));
    			    		if (String.valueOf(readIn()).startsWith("235")) {
    			    			authed = true;
                				break;
                			}
    			    	}
            		}
    			}
    		}
    	}

		int i = n;
		while (n < strMailAddr.size())
		{
			try
			{
	      sendOut("MAIL FROM: <"+m_strSender+">");
	      recv = readIn();
	      if (! recv.startsWith("250 ")) return recv;

	      boolean ok = false;
	      String strRecvs = "";
	      for(i=n;i<strMailAddr.size();i++)
	      {
		  	n++;

	    	  String buf = "";
	    	  sendOut("RCPT TO: <"+(String)strMailAddr.get(i)+">");

	    	  recv = readIn();
	    	  if (recv.startsWith("452")) { n--; break; }
	    	  strRecvs += (String)strMailAddr.get(i)+ ";";
		  	  if (recv.startsWith("250")) ok = true;
	      }

	      if (! ok) return recv;

	      sendOut("DATA");
	      recv = readIn();

	      if (! recv.startsWith("354 ")) return recv;

	      String str1 = "From: "+m_strSender+"\r\n";
	      str1 += "To: "+strRecvs+"\r\n";
		  str1 += "Subject: "+ subject+"\r\n\r\n\r\n";
		  str1 += content +"\r\n" +".";
		  sendOut(str1);
		  recv = readIn();
		  if (! recv.startsWith("250 ")) return recv;
		  if (n >= strMailAddr.size()) return recv;
	    } catch (Exception e)
		  {
	    	log.debug("",e);
	    	return null;
		  }
		}

	  	return recv;
	}

	protected void EvtNotifyProc(Device device, ArrayList events)
	{
		// just a empty procedure
	}

	protected int UpdateNotifyProc(String key, String value, String strPair)
	{
		if (key.compareTo("EMAIL_SUBJECT") == 0)
		{
			m_subject = value;
			log.debug("Email: mail subject changed to '" + value + "'");
		} else if (key.compareTo("EMAIL_SENDER_MAIL_BOX") == 0)
		{
			m_strSender = value;
		} else if( key.compareTo("EMAIL_SMTP_SERVER") == 0 ||
				key.compareTo("EMAIL_SMTP_AUTH_ACCOUNT") == 0 ||
				key.compareTo("EMAIL_SMTP_AUTH_PASSWORD") == 0 )
		{
			if( key.compareTo("EMAIL_SMTP_SERVER") == 0 )
			{
				if (value.compareTo(m_strSmtpSvr) == 0)
					return -1;
				m_strSmtpSvr = value;
			} else if( key.compareTo("EMAIL_SMTP_AUTH_ACCOUNT") == 0 )
			{
				if (value.compareTo(m_strAccount) == 0)
					return -1;
				m_strAccount = value;
				return 0;
			} else if( key.compareTo("EMAIL_SMTP_AUTH_PASSWORD") == 0 )
			{
				if (value.compareTo(m_strPassword) == 0)
					return -1;
				m_strPassword = value;
				return 0;
			}
			try
			{
				Socket localsocket = new Socket(Ipv6Tool.getConnectIp(m_strSmtpSvr, m_portSmtp,5000), m_portSmtp);
				localsocket.close();
			} catch (IOException e)
			{
				NpcMain.writeLog ("EMAIL: SMTP server " + m_strSmtpSvr +
					           " cannot connect after SMTP IP was changed ... will try it when sending");
				log.debug("",e);
			}
		}

		return 0;
	}

	private void sendOut (String str)
	{
		log.error ("C> "+str);
		output.write(str+"\r\n");
		output.flush();
	}
	// like sendOut, but keeps credentials out of the log
	private void sendSecret (String str)
	{
		log.error ("C> ******");
		output.write(str+"\r\n");
		output.flush();
	}
	private String readIn ()
	{
		String recv = "";
		try
		{
			recv = input.readLine();
		}
		catch (IOException e)
		{
			log.debug("",e);;
		}

		log.error ("S> "+recv);
		return recv;
	}

	public int configCheck(String key, String value, String strPair)
	{
		return 0;
	}

	public void run()
	{
		int i = 0;
		log.debug("Email module start...");
		ConfigHandler.setEnabled(3, true);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED, null);

		List queueOBj = getQueueObj();

		try
		{
			ArrayList recvList = new ArrayList();
			do
			{
				if (Thread.currentThread().isInterrupted()) break;
				// can dequeue()
				if(queueOBj.size() > 0)
				{
					// Take the first queued node
					EventBase evtBase = (EventBase)queueOBj.get(0);
					ArrayList evtDataList = evtBase.evtObjs;

					for (int svrty=1; svrty<=3; svrty++)
					{
						recvList.clear();
						m_strContent = "";
						for (int j=0; j<evtDataList.size(); j++)
						{
							EventObj evt = (EventObj)evtDataList.get(j);
							int evtSeverity = evt.severity;
							if (evtSeverity >= svrty)
							{
								m_strContent += evt.time;
								m_strContent += ", " + evt.evtString + "\r\n";
							}
						}
						if (m_strContent.length() == 0) continue;

						List vRecip = new ArrayList(m_vRecipient), vSev = new ArrayList(m_vSeverity);
						for (i=0; i<vRecip.size() && i<vSev.size(); i++)
						{
							String recip = (String)vRecip.get(i);
							if (recip.length() == 0) continue;
							int severity = ((Integer)vSev.get(i)).intValue();

							// level 0 (none given) takes every event, as in the other services
							if (Math.max(severity, 1) == svrty)
								recvList.add(recip);
						}

						if (! startMailSocket())
						{
							NpcMain.writeLog ("Email: connect to SMTP server failed, in severity "+svrty);
							continue;
						}

						String recv = EmailSend (recvList, m_subject+", "+
								        "Name:"+evtBase.ctlName+ ", "+
								        "UID "+evtBase.uid +", " +
				                        "IP "+evtBase.ip +", " +
								        "mail date/time: "+NpcMain.generateDateTimeString()
								        , m_strContent);
						if (recv==null)
						{
							NpcMain.writeLog ("Error to send email, in severity "+svrty);
						}
						else if (! recv.startsWith("250 "))
						{
							NpcMain.writeLog (recv);
						}
						closeMailSocket();
					}

					// remove Node
					queueOBj.remove(0);
				}

				sleep(100);
			}
			while(true);
		}
		catch(InterruptedException e)
		{
			// leave gracefully as being interrupted
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		cleanup();
		log.debug("Email module stop...");
		ConfigHandler.setEnabled(3, false);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, null);
	}
}
