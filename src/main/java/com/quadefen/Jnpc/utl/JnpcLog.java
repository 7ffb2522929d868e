/*
 * Keeps a log file and, on a daemon thread, mails the whole file to one receiver over SMTP at a
 * fixed period given in hours. initalize must succeed before the thread starts: it truncates and
 * opens the file and loads the server, sender, receiver, credentials and period from
 * configuration. Each period, run opens a socket on port 25, EmailSend carries out the SMTP dialog
 * over the shared input and output streams, and closeMailSocket sends QUIT and closes them.
 * write2Log appends to the same file, so mail errors are recorded there; closeJnpcLog closes the
 * streams and interrupts the thread.
 */
package com.quadefen.Jnpc.utl;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import tool.Base64;
import tool.Ipv6Tool;

public class JnpcLog extends Thread
{

   static Logger log = Logger.getLogger("jnpc_log");
   NpcMain       main;
   Socket        m_socket   = null;
   String        m_filename = null;
   String        m_strSmtpSvr;
   String        m_strSender;
   String        m_strAccount;
   String        m_strPassword;
   String        m_receiver = "";
   int           m_portSmtp = 25;
   int           m_sendTime;
   BufferedReader input;
   PrintWriter fileoutput;
   PrintWriter output;

   public JnpcLog(NpcMain obj, String logFilename)
   {
      main = obj;
      m_filename = logFilename;
      // Daemon status must be set before start; it lets the JVM exit while this thread is still
      // sleeping.
      setDaemon(true);
   }

   /**
    * The first argument is a configuration key; only the SMTP server, sender and receiver can
    * change at runtime, taking effect at the next mailing, and every key returns 0.
    */
   public int variableUpdateProc(String fileName, String value)
   {
      if (fileName.compareTo("LOG_SMTP") == 0)
      {
         setSmtpServer(value);
      } else if (fileName.compareTo("LOG_SENDER_MAIL_BOX") == 0)
      {
         setSender(value);
      } else if (fileName.compareTo("LOG_RECEIVER") == 0)
      {
         setReceiver(value);

      }

      return 0;
   }

   boolean startMailSocket()
   {

      try
      {
         // The writer autoflushes only on println, so sendOut flushes explicitly after each write.
         m_socket = new Socket(Ipv6Tool.getConnectIp(m_strSmtpSvr, m_portSmtp, 5000), m_portSmtp);
         input = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
         output = new PrintWriter(m_socket.getOutputStream(), true);
         return true;

      } catch (IOException e)
      {
         // run then writes a connect failure line to the log file and waits for the next period.
         return false;
      }
   }

   void closeMailSocket()
   {
      try
      {
         // QUIT is sent and its reply read before closing; any exception is ignored so run can go
         // on to the next period.
         sendOut("quit");
         readIn();
         if (m_socket != null)
         {
            m_socket.close();
            input.close();
            output.close();
            // Nulling the fields keeps closeJnpcLog from closing these streams again.
            m_socket = null;
            input = null;
            output = null;
         }
      }
      catch (Exception ex)
      {
      }
   }

   public boolean initalize()
   {
      try
      {
         // Opening with append set to false empties any existing file at startup.
         fileoutput = new PrintWriter(new FileOutputStream(m_filename, false), true);
      } catch (FileNotFoundException e)
      {
         log.error("Create JNPC log file failed");
         return false;
      }

      m_strSmtpSvr = (NpcMain.cfgHandler().getProperty("LOG_SMTP", ""));
      if (m_strSmtpSvr.length() == 0)
      {
         main.writeLog("Jnpclog: SMTP server is not exist!  Log start failed");
         return false;
      }

      m_strAccount = (NpcMain.cfgHandler().getProperty("LOG_SMTP_AUTH_ACCOUNT", ""));
      m_strPassword = (NpcMain.cfgHandler().getProperty("LOG_SMTP_AUTH_PASSWORD", ""));

      m_strSender = (NpcMain.cfgHandler().getProperty("LOG_SENDER_MAIL_BOX", ""));
      if (m_strSender.length() == 0)
      {
         main.writeLog("Jnpclog: Sender's email is not exist!  Log start failed");
         return false;
      }

      m_receiver = (NpcMain.cfgHandler().getProperty("LOG_RECEIVER", ""));
      // The receiver must not be empty.
      if (m_receiver.length() == 0)
      {
         main.writeLog("Jnpclog: Receiver's email is not exist!  Log start failed");
         return false;
      }

      // The period is in hours; zero or negative is rejected because run sleeps that long between
      // mailings.
      m_sendTime = NpcMain.cfgHandler().LoadIntKey("LOG_SEND_PERIOD");
      if (m_sendTime <= 0)
      {
         main.writeLog("Jnpclog: LOG_SEND_PERIOD is illegal, must > 0.  Log start failed");
         return false;
      }
      return true;
   }

   public void closeJnpcLog()
   {
      try
      {
         if (m_socket != null)
         {
            m_socket.close();
            input.close();
            output.close();
         }
         if (fileoutput != null)
         {
            fileoutput.close();
         }

         // The interrupt wakes run from its sleep, and the resulting InterruptedException ends the
         // thread through its outer catch.
         this.interrupt();
      } catch (Exception ex)
      {
      }
   }

   public void write2Log(String text)
   {
      try
      {
         // Nothing is written before initalize has opened the file, and write errors are
         // swallowed.
         if (fileoutput != null)
         {
            fileoutput.write(text + "\n");
            fileoutput.flush();
         }
      } catch (Exception ex)
      {
      }

   }

   private void sendOut(String line)
   {
      // Every client line, including the Base64 account name during AUTH LOGIN, is logged at error
      // level with a C> prefix.
      log.error("C> " + line);
      output.write(line + "\r\n");
      output.flush();
   }

   // sends a credential line without writing it to the log
   private void sendOutHidden(String line)
   {
      log.error("C> ****");
      output.write(line + "\r\n");
      output.flush();
   }

   private String readIn()
   {
      String recv = "";
      try
      {
         // At end of stream readLine gives null; an IOException leaves the empty string.
         recv = input.readLine();
      } catch (IOException ex)
      {
      }

      log.error("S> " + recv);
      return recv;
   }

   /**
    * Runs one SMTP session over the open socket and returns the last server reply, or null if an
    * exception breaks the greeting, envelope or data steps; a reply beginning "250 " means the
    * message was accepted. The order is greeting, EHLO, optional AUTH, MAIL FROM, one RCPT TO per
    * address, then DATA.
    */
   String EmailSend(ArrayList mailAddrs, String subject, String content)
   {
      String recv = "";
      String data = "";
      String arg;
      int recipients = 0;
      String[] auths = null;

      try
      {

         do // skip meesages that start with 220-
         {
            recv = readIn();
         }
         while (recv.startsWith("220-"));

         // Multi-line replies put a hyphen after the code and the last line a space, so only "220
         // " counts as the end of the greeting.
         if (!recv.startsWith("220 "))
         {
            return recv;
         }

         arg = "EHLO jnpc";
         sendOut(arg);

         do
         {
            recv = readIn();

            if (recv.startsWith("250-AUTH ") || recv.startsWith("250 AUTH "))
            {
               // Removes the 9 characters of "250-AUTH " or "250 AUTH "; for example "250-AUTH
               // LOGIN PLAIN" yields LOGIN and PLAIN.
               auths = recv.substring(9).split(" ");
            }
         }
         while (recv.startsWith("250-"));

         if (!recv.startsWith("250 "))
         {
            return recv;
         }

      } catch (Exception ex)
      {
         return null;
      }
      boolean pass = true;
      String useAuth = "";

      // Mechanisms are tried in the order the server listed them, and the loop stops at the first
      // 235 reply; names other than LOGIN and PLAIN are skipped, and with no AUTH line no login is
      // attempted.
      if ((auths != null) && (auths.length > 0))
      {
         String authStr = null;

         for (int i = 0; i < auths.length; i++)
         {
            pass = false;
            if (auths[i].equals("LOGIN"))
            {
               sendOut("AUTH LOGIN");
               if (readIn().startsWith("334"))
               {
                  // AUTH LOGIN sends the account and then the password, each Base64 encoded, each
                  // only after a 334 prompt.
                  sendOut(String.valueOf(Base64.encode(m_strAccount.getBytes())));
                  if (readIn().startsWith("334"))
                  {
                     sendOutHidden(String.valueOf(Base64.encode(m_strPassword.getBytes())));
                     if (readIn().startsWith("235"))
                     {
                        pass = true;
                        break;
                     }
                  }
               }
            } else if (auths[i].equals("PLAIN"))
            {
               sendOut("AUTH PLAIN");
               if (readIn().startsWith("334"))
               {
                  // PLAIN packs an empty authorization id, the account and the password, separated
                  // by NUL characters, into one Base64 string.
                  data = "\0" + m_strAccount + "\0" + m_strPassword;
                  sendOutHidden(String.valueOf(Base64.encode(data.getBytes())));
                  if (readIn().startsWith("235"))
                  {
                     pass = true;
                     break;
                  }
               }
            }
         }
      }

      // recipients starts at 0, so this block runs whenever the list is non-empty; an empty list
      // returns the last EHLO reply.
      if (recipients < mailAddrs.size())
      {
         try
         {
            arg = "MAIL FROM: <" + m_strSender + ">";
            sendOut(arg);
            recv = readIn();

            if (!recv.startsWith("250 "))
            {
               return recv;
            }

            String buf = "";
            int valid = 0;
            String strRecvs = "";

            for (int i = recipients; i < mailAddrs.size(); i++)
            {

               recipients++;
               buf = "";
               arg = "RCPT TO: <" + (String) mailAddrs.get(i) + ">";

               sendOut(arg);
               // Every address sent joins the To header, each followed by a semicolon, as in
               // a@x;b@y; whether or not the server accepts it.
               strRecvs += ((String) mailAddrs.get(i) + ";");

               recv = readIn();

               // A 452 reply stops adding recipients; the message still goes to those already
               // accepted.
               if (recv.startsWith("452"))
               {
                  break;
               }

               if (recv.startsWith("250"))
               {
                  valid++;
               }
            }

            // With no 250 reply the last RCPT reply is returned and no DATA is sent.
            if (valid == 0)
            {
               return recv;
            }

            arg = "DATA";

            sendOut(arg);
            recv = readIn();
            if (!recv.startsWith("354 "))
            {
               return recv;
            }

            data = "From: " + m_strSender + "\r\n";
            data += "To: " + strRecvs + "\r\n";
            // The headers end with a blank line, and the third CRLF adds an empty first body line.
            data += "Subject: " + subject + "\r\n\r\n\r\n";
            // The body ends with CRLF followed by a lone ".", and sendOut adds the last CRLF. Body
            // lines that begin with "." are escaped by doubling the dot.
            data += ((content.startsWith(".") ? "." : "") + content.replace("\n.", "\n..") + "\r\n.");

            sendOut(data);
            recv = readIn();
            if (!recv.startsWith("250 "))
            {
               return recv;
            }

            return recv;

         } catch (Exception ex)
         {
            ex.printStackTrace();
            return null;
         }
      }

      return recv;
   }

   public void sendJnpcLogMail()
   {
      try
      {

         ArrayList recvList = new ArrayList();
         recvList.add(m_receiver);

         String recv = "";
         // The whole file is read into memory, its lines rejoined with CRLF as the mail body.
         BufferedReader file = new BufferedReader(new FileReader(m_filename));
         String content = "", tmp;
         while ((tmp = file.readLine()) != null)
         {
            content += (tmp + "\r\n");
         }
         file.close();
         log.debug("JnpcLog: [" + m_sendTime + " hr]send mail to " + m_receiver + "...");

         // A null result writes a generic line to the log file; any reply not beginning "250 " is
         // written as received.
         if ((recv = EmailSend(recvList, "Jnpc log", content)) == null)
         {
            write2Log("JnpcLog: mail exception");
         } else if (!recv.startsWith("250 "))
         {
            write2Log("JnpcLog: " + recv);
         }

      } catch (Exception ex)
      {
      }
   }

   public int getSendTime()
   {
      return m_sendTime;
   }

   public void setSender(String senderMailBox)
   {
      m_strSender = senderMailBox;
   }

   public void setSmtpServer(String SmtpServer)
   {
      m_strSmtpSvr = SmtpServer;
   }

   public void setReceiver(String receiver)
   {
      m_receiver = receiver;
   }

   public void run()
   {
      try
      {
         while (!this.currentThread().isInterrupted())
         {
            // m_sendTime is in hours. For example, 24 gives 24*60*60*1000 = 86,400,000 ms, a
            // long so that periods of 597 hours and more do not overflow.
            this.sleep(m_sendTime * 60 * 60 * 1000L);

            main.writeCtlrStatus();

            File file = new File(m_filename);
            // File.length is 0 for both an empty and a missing file, so no connection is made in
            // either case.
            if (file.length() == 0)
            {
               continue;
            }

            if (!startMailSocket())
            {
               write2Log("JnpcLog: Connect to SMTP " + m_strSmtpSvr + " failed");
               continue;
            } else
            {
               sendJnpcLogMail();
               closeMailSocket();
            }

         }
      } catch (Exception ex0)
      {
      };
   }

}
