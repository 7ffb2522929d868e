/*
 * Answers discovery requests on a multicast socket: a background thread receives datagrams and,
 * for each two-byte request 0xFA 0xFE, sends back the local IPv4 address, the port and a version
 * string. The reply goes to the address and port given to the constructor.
 */
package com.quadefen.Jnpc.utl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class MottagareSvr
      implements Runnable
{
   static Logger log = Logger.getLogger("jnpc_log");
   /**
    * Built around this object when the instance is created; start may be called only once, as a
    * thread cannot be started twice.
    */
   Thread aktivitet = new Thread(this);
   MulticastSocket so;
   InetAddress iadr = null;
   int port;

   /**
    * Sent until setVersion supplies a non-null value.
    */
   String m_version = "1.0";
   Hashtable m_npcSvrs = new Hashtable();

   public MottagareSvr(MulticastSocket sock, InetAddress iadr, int port)
   {
      so = sock;
      this.iadr = iadr;
      this.port = port;
   }

   public void setVersion(String version)
   {
      if (version != null)
      {
         m_version = version;
      }
   }

   public void start()
   {
      aktivitet.start();
   }

   public void run()
   {
      runJnpc();
   }

   private void runJnpc()
   {
      byte data[] = new byte[1024];
      try
      {
         while (true)
         {
            // A fresh packet each pass resets its length to the full 1024 bytes, which receive
            // shrinks to the size of the datagram it got.
            DatagramPacket packet = new DatagramPacket(data, data.length);
            so.receive(packet);
            // two-byte discovery request 0xFA 0xFE
            if (packet.getLength() == 2)
            {
                if(data[0] == (byte)0xFA && data[1]==(byte)0xFE) {
                   sandNpcSvrData(m_version);
                }
            }

         }
      } catch (IOException ie)
      {
         // A receive error ends the loop and with it the thread; send errors are handled inside
         // sandNpcSvrData.
         log.debug("I/O wrong");
      }

   }

   /**
    * Reply layout: bytes 0-1 marker, 2-5 address, 6-9 port, 10 version length, then the version
    * bytes; for port 5000 and version 1.0 the port bytes are 0x88 0x13 0x00 0x00 and the packet is
    * 14 bytes long.
    */
   private void sandNpcSvrData(String version)
   {
      byte data[] = new byte[1024];
      int i, length = 0;

      data[0] = (byte) 0xfa;
      data[1] = (byte) 0xfe;
      InetAddress tiadr = null;

      try
      {
         tiadr = InetAddress.getLocalHost();
      }
      catch (Exception e)
      {
         log.debug("local host lookup failed");
         return;
      }
      // Only the first 4 address bytes are copied, so the reply layout assumes an IPv4 local
      // address.
      System.arraycopy(tiadr.getAddress(), 0, data, 2, 4);
      // port as 4 bytes, least significant first
      int convertvalue = port;
      for (i = 6; i < 10; i++)
      {
         data[i] = (byte) (convertvalue & 0xff);
         convertvalue >>= 8;
      }
      // Only the low 8 bits of the version length fit in this byte.
      data[10] = (byte) (version.length() & 0xff);
      length = 11 + version.length();
      System.arraycopy(version.getBytes(), 0, data, 11, version.length());

      // Sent to the constructor's address and port, not to the source of the request.
      DatagramPacket packet = new DatagramPacket(data, length, iadr, port);
      log.debug(iadr.getHostAddress());
      try
      {
         log.debug("send out");
         so.send(packet);
      }
      catch (IOException ie)
      {
         log.debug("io error");
      }

   }

}
