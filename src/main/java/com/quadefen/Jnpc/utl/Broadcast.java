/*
 * Forwards queued events to configured recipients as text messages over two independent paths. The
 * first is an ONC RPC exchange over UDP: a portmap GETPORT call finds the wall service's port on
 * the recipient, and a second call sends the text there. The second path is a messenger thread
 * pair: a NetBIOS node-status query over UDP 137 finds the recipient's name, then the text goes
 * over a TCP 139 session. The service thread polls the queue every 100 ms and filters each event
 * object against per-recipient severity thresholds. All RPC threads share one socket, the send and
 * receive buffers, their cursors, the transaction ID and wPort, so each thread holds the
 * m_bSendBuf lock for its whole exchange.
 */
package com.quadefen.Jnpc.utl;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import tool.Ipv6Tool;
import tool.Tool;

/*
* This module just bring the event as broadcast.
****************************************************************************/
public class Broadcast extends ServiceBase
{
    /**
     * Call-header constants: message type 0 (call) and RPC version 2, written into every call by
     * BuildCallDataHead.
     */
    int                 RPC_TYPE_CALL = 0;
    int                 RPC_MSG_VERS = 2;

    /**
     * Program, version, GETPORT procedure and well-known port for the first transaction of each
     * recipient.
     */
    int                 PORTMAP_PROG = 100000;
    int                 PORTMAP_PROG_VER = 2;
    int                 PROTMAP_PROC_GETPORT = 3;
    int                 PORTMAP_PORT = 111;

    /**
     * Target of the second transaction; its UDP port is not fixed but taken from the portmap reply
     * into wPort.
     */
    int                 WALL_PROG = 100008;
    int                 WALL_PROG_VER = 1;
    int                 WALL_PROC = 2;

    /**
     * Sent in the GETPORT arguments so the portmapper answers with the UDP port of the wall
     * program.
     */
    int                 IPPROTO_UDP = 17;

    /**
     * initialize scans local ports from the end value down to the start value and binds the first
     * that is free.
     */
    int                 PRIVILEGE_PORT_END = 1023;
    int                 PRIVILEGE_PORT_START = 600;

    /**
     * Seconds: the whole retry window of DoRpcTransaction and the wait of each single receive in
     * ReadReply.
     */
    int                 DEF_TRANS_TIME_OUT = 60;
    int                 DEF_RECV_TIME_OUT = 5;

    /**
     * Passed to DecodeReply; only the portmap action reads a result word after an accepted reply.
     */
    int                 ACT_GET_RESULT_PORTMAP = 0;
    int                 ACT_GET_RESULT_VOID = 1;
    
    /**
     * Uppercased local host name, used as the calling name in the messenger session.
     */
    String              host;
    
    /**
     * m_sock is shared by every RPC thread; wPort is set by DecodeReplyAccepted and cleared before
     * each portmap call; m_uiXid is the running transaction ID.
     */
    DatagramSocket      m_sock = null;
    int                 m_nPort = 0;
    int                 wPort = 0;
    boolean             m_bUpdate = false;
    int                 m_maxReceiver;
    int                 m_srvSeverity;
    int                 m_uiXid = 0;
    String              m_strKey, m_strValue;

    /**
     * XdrPut methods do no bounds check, so call header (40 bytes), length word and padded text
     * must fit in 4096 bytes; longer text throws inside the sending thread.
     */
    byte[]              m_bSendBuf = new byte[4096];
    int                 m_sendPoint = 0;
    int                 m_recvPoint = 0;
    byte[]              m_bRecvBuf = new byte[4096];

    /**************************************************************************/
    /*
    * constructor
    */

    public Broadcast(NpcMain m_npcMain, Integer ModuleId, String name)
    {
        super(m_npcMain, ModuleId, name);
                
        try{        	
            // If the host name cannot be resolved, the fixed name is used as the calling name
            // instead.
            host = InetAddress.getLocalHost().getHostName();
            host = host.toUpperCase();
        } catch (Exception e) {
        	host="ROOTAGENT";
        }
    }

    protected void EvtNotifyProc(Device dev, java.util.ArrayList evtdatas){}
    protected int UpdateNotifyProc(String strTmpKey, String strTmpValue, String strTmpValid){return 0;}

    /*
    * initial
    */
    public boolean initialize()
    {
        boolean enable = false;

        // The module is flagged disabled here and flagged enabled only once run starts.
        ConfigHandler.setEnabled(4,  enable);

        /*
        * get config information
        */
        m_srvSeverity = NpcMain.cfgHandler().LoadIntKey("BROADCAST_SEVERITY");
        getRecipAndSeverity("BROADCAST", "BROADCAST_RECIPIENT");

        /*
        * Open UDP socket and bind free port 600-1023
        */
        try
        {
            // unbound, so that the loop below can bind it
            m_sock = new DatagramSocket(null);
        }
        catch (Exception e)
        {
        }

        // Downward scan: a SocketException on a busy port moves to the next lower one. If every
        // port fails, the loop ends with m_nPort at 599, the socket stays unbound, and that value
        // is what gets logged.
        m_nPort = PRIVILEGE_PORT_END;
        while (m_nPort >= PRIVILEGE_PORT_START)
        {
            try
            {
                m_sock.bind(new InetSocketAddress(m_nPort));   // success

                break;
            }
            catch (SocketException e)   // Creation failed
            {
            	m_nPort--;
            }
        } // while

        log.debug("Broadcast bind in port " + m_nPort);


        /*
        * success to start.
        */
        start();    //service thread.

        // Returns true whether or not a port was bound.
        return true;
    }

    public void cleanup()
    {

    	baseCleanUp();
        // Called from run after the loop ends, so the socket is closed only when the service
        // thread stops.
        m_sock.close();

    }

    //将一个int型写成4个byte型邮寄
    void XdrPutLong(int ui)
    {
        // Big-endian XDR word: 0x40000001 becomes 40 00 00 01. The cursor moves 4 bytes.
        m_bSendBuf[m_sendPoint++] = (byte)((ui >> 24) & 255);
        m_bSendBuf[m_sendPoint++] = (byte)((ui >> 16) & 255);
        m_bSendBuf[m_sendPoint++] = (byte)((ui >> 8) & 255);
        m_bSendBuf[m_sendPoint++] = (byte)(ui & 255);
    }

    //将一个byte[]型的数组整个copy到现有byte[]数组的尾部
    void XdrPutBytes(byte[] pb)
    {
        // Appends raw bytes at the cursor. Callers pad to a multiple of 4 themselves.
        System.arraycopy(pb, 0, m_bSendBuf, m_sendPoint, pb.length);
        m_sendPoint += pb.length;
    }

    //在现有的数组里面填入uiLen个0
    void XdrPutNullBytes(int uiLen)
    {
        // Writes the zero padding that XDR needs after opaque data.
        Arrays.fill(m_bSendBuf, m_sendPoint, (m_sendPoint + uiLen), (byte)0);
        m_sendPoint += uiLen;
    }

    int XdrGetLong()
    {
        // Reads a big-endian word at m_recvPoint. Each byte is sign-extended when widened, so the
        // masks keep only its 8 bits: bytes 00 00 00 6F give 111, and FF in any position still
        // yields just 0xFF there.
        int ui = m_bRecvBuf[m_recvPoint++];
        int uiLow;
        int uiHigh;
        ui = ((ui << 24) & 0xFF000000);
        uiLow = m_bRecvBuf[m_recvPoint++];
        uiLow = ((uiLow << 16) & 0x00FF0000);
        ui += uiLow;
        uiLow = m_bRecvBuf[m_recvPoint++];
        uiHigh = ((uiLow << 8) & 0x0000FF00);
        ui += uiHigh;
        uiLow = m_bRecvBuf[m_recvPoint++];
        uiLow = (uiLow & 0x000000FF);
        ui += uiLow;
        return ui;
    }

    /*
    * rpc functions
    */
    void BuildCallDataHead(int uiProg, int uiVer, int uiProc)
    {
        // Every call is built from offset 0, so the first four bytes of m_bSendBuf always hold the
        // ID of the last built call, which ReadReply compares against.
        m_sendPoint = 0;

        // IDs stay between 0x40000000 and 0x5fffffff. After 0x5fffffff is used, the post-increment
        // leaves 0x60000000, and the next call resets to 0x40000000. The zero case covers the
        // first call.
        if( m_uiXid == 0 || m_uiXid > 0x5fffffff )
        {
            m_uiXid = 0x40000000;
            log.debug("Set uix = " + m_uiXid);
        }

        // Six header words: ID, type, version, program, version, procedure.
        XdrPutLong(m_uiXid++);
        XdrPutLong(RPC_TYPE_CALL);
        XdrPutLong(RPC_MSG_VERS);
        XdrPutLong(uiProg);
        XdrPutLong(uiVer);
        XdrPutLong(uiProc);

        //No use for RPC over UDP
        XdrPutLong(0);  //credential length
        // Together these four zero words form an AUTH_NONE credential and verifier with empty
        // bodies, making a 40-byte header.
        XdrPutLong(0);  //credential value
        XdrPutLong(0);  //verify length
        XdrPutLong(0);  //verify value
    }

    void BuildParamsPortMap(int uiProg, int uiVer)
    {
        // GETPORT arguments are program, version, protocol and port, giving a 56-byte call.
        XdrPutLong(uiProg);
        XdrPutLong(uiVer);

        XdrPutLong(IPPROTO_UDP);
        XdrPutLong(0);  //port (ignored)
    }

    //构造rwall命令，利用从portmap得到的端口发送数据
    void BuildParamsWall(byte[] sMsg)
    {
        // XDR opaque data: a length word, then the bytes, then zero padding to a multiple of 4.
        // For 37 bytes the residue is 1, so 3 pad bytes are added, for 44 bytes in all.
        int uiLen = sMsg.length;
        int uiResidue = (uiLen % 4);

        if (uiResidue != 0)
            uiResidue = (4 - uiResidue);

        XdrPutLong(uiLen);
        XdrPutBytes(sMsg);
        XdrPutNullBytes(uiResidue);
    }

    int DecodeReplyAccepted(int action)
    {
        int ui;
        int uiLow;
        int uiHigh;

        // DecodeReply has already consumed ID, message type and reply status. This reads the
        // verifier flavor, then requires a zero verifier length because no verifier body is
        // skipped; any non-zero length returns -1.
        ui = XdrGetLong();

        if ( (uiLow = XdrGetLong()) != 0)  //unix rpc authentication
        {
            log.error("Reply authentication flavor error: " + ui);
            return -1;
        }

        // Status 0 means success. For a portmap reply, the next word is the port, where 0 means
        // not registered; the caller checks that.
        ui = XdrGetLong();  //Decode accept status

        if (ui == 0)
        {
            if(action == ACT_GET_RESULT_PORTMAP)
            	wPort = XdrGetLong();  //wall port

            return 0;
        }
        else
        {
            // For a non-zero status, two further words are read and logged.
            uiLow = XdrGetLong();
            uiHigh = XdrGetLong();

            log.error("Reply accepted error: status=" + ui + ", low=" + uiLow + ", high=" + uiHigh);

            return -1;
        }
    }

    int DecodeReplyRejected()
    {
        int ui;
        int uiLow;
        int uiHigh;

        // Status 0 carries the low and high supported versions; status 1 carries an auth reason.
        // Every path returns -1.
        ui = XdrGetLong();

        switch (ui)
        {
            case 0:     //RPC_MISMATCH = 0;
                uiLow = XdrGetLong();
                uiHigh = XdrGetLong();
                log.error("Reply rejected: RPC mismatch, low=" + uiLow + ", high=" + uiHigh);
                break;
            case 1:     //AUTH_ERROR = 1;
                ui = XdrGetLong();
                log.error("Reply rejected: authentication why=" + ui);
                break;
            default:
                log.error("Reply rejected: unknown status: " + ui);
                break;
        }

        return -1;
    }

    //解析portmap端口查询的包
    int DecodeReply(int action)
    {
        int ui;

        /*
        *Reply is formated as:
        *Single long for transaction ID, a long for message type,
        *a long for reply status, ...
        */
        m_recvPoint = 0;

        // The ID is not checked here, since ReadReply already matched it. Message type 1 means a
        // reply.
        ui = XdrGetLong();  //trasaction ID
        ui = XdrGetLong();  //message type

        if (ui != 1)
        {
            log.error("Reply direction error: " + ui);
            return -1;
        }

        // Reply status chooses the accepted or denied decoder.
        ui = XdrGetLong();

        switch (ui)
        {
             case 0: //_MSG_ACCEPTED = 0;
                return DecodeReplyAccepted(action);

             case 1: //MSG_DENIED = 1;
                return DecodeReplyRejected();

             default:
                return -1;
        }
    }

    void timeoutProc()
    {
    }

    /**
     * The parameter wPort shadows the field of the same name. Returns -1 if the name does not
     * resolve or the send throws, and 0 otherwise.
     */
    int SendRequest(byte[] buf, String strIp, int wPort)
    {
        try
        {          
        		InetAddress address = null;
        		
        		try{ 	
        			address = InetAddress.getByName(strIp);        			
        		}catch(Exception e){
        			e.printStackTrace();
        			return -1;
        		}
        		
            Ipv6Tool.sendDatagramPacket(m_sock, buf, address, wPort);
                                 
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    //返回值 0表示成功， -1表示发生异常， 1表示发生其它错误
    int ReadReply()
    {
        // Clears the buffer so that bytes of an earlier, longer reply do not stay behind a shorter
        // one.
        Arrays.fill(m_bRecvBuf, (byte)0);

        try
        {
            DatagramPacket packet = new DatagramPacket(m_bRecvBuf, m_bRecvBuf.length);

            // Each receive waits at most 5 s. A timeout returns -1, and DoRpcTransaction then
            // gives up without resending.
            m_sock.setSoTimeout(DEF_RECV_TIME_OUT*1000);
                                                           
            m_sock.receive(packet);            
            
            // A reply shorter than 4 bytes, or whose first four bytes differ from the request's
            // transaction ID, returns 1. This is the only result that makes DoRpcTransaction
            // resend.
            if( packet.getLength() < 4 || (Byte2Int(m_bSendBuf, 0) != Byte2Int(m_bRecvBuf, 0)) )
            	return 1;
            
            return 0; //succeed, 'm_bRecvBuf' contains rpc reply info.
        }
        catch(java.net.SocketTimeoutException e)
        {
            log.debug("Broadcast: unix receive timeout");
            return -1;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }
    
    int Byte2Int(byte[] data, int beg)
    {
        // Returns -1 when the array is shorter than beg+3.
        if( data.length < beg + 3 )
            return -1;

        // Assembles the four bytes low byte first. Both sides of the comparison in ReadReply go
        // through the same function, so byte order does not matter there.
        return (((data[beg+1] << 8) & 65280) + data[beg] + ((data[beg+2] << 16) & 16711680) + ((data[beg+3] << 24) & 0xff000000));
    }

    //成功 0, 失败或者时间已过 -1
    int DoRpcTransaction(byte[] pack, String strIp, int wPort)
    {
        // Sends and reads repeatedly within a 60 s window. A matching reply returns 0, a send
        // failure or receive timeout returns -1, and only foreign or short packets cause a resend,
        // counted in i.
        int iRet = 0;
        int i = 0;

        Date date = new Date();
        long iCurTm = date.getTime();
        long iFinalTm = iCurTm + DEF_TRANS_TIME_OUT * 1000L;

        while (iCurTm < iFinalTm)
        {
            if (SendRequest(pack, strIp, wPort) < 0)
            	return -1;

            m_recvPoint = 0;

            if ( (iRet = ReadReply()) <= 0)
                return iRet;

            iCurTm = new Date().getTime();
            i++;
        }

        timeoutProc();   //not implemented currently

        log.error("Broadcast: unix Transaction timeout: retry " + i + " times in " + DEF_TRANS_TIME_OUT + " seconds");

        return -1;
    }

    int BroadcastGenerate(EventBase evtBase, EventObj evtObj)
    {
        int     severity;

        // Copies both lists, then pairs recipient i with threshold i, stopping at the shorter
        // list.
        List vRecip = new ArrayList(m_vRecipient), vSev = new ArrayList(m_vSeverity);
        for(int i =0; i < vRecip.size() && i < vSev.size() ; i++)
        {
            String  recip = (String) vRecip.get(i);

            if(recip.length() == 0)
            	continue;

            severity = ((Integer)vSev.get(i)).intValue();

            // An event goes to a recipient only if its severity is at least that recipient's
            // threshold. With a threshold of 3, severity 2 is skipped and severity 3 is sent.
            if( evtObj.severity < severity)
            	continue;

            String msg = evtObj.time+", "+"IP "+m_npcMain.getLocalIP()+", Name:"+evtBase.ctlName+", "+"ID "+evtBase.uid+", "+evtObj.orgEvtString;
            
            ArrayList args = new ArrayList();
            args.add(recip);
            args.add(msg);
                     
            // The messenger path starts its own threads in its constructor and runs alongside the
            // RPC thread below.
            new WindowsMessenger(recip, msg);
            
            // One thread per recipient and event. The lock on m_bSendBuf makes the threads run
            // their exchanges one after another, so a slow recipient delays the ones queued behind
            // it.
            new TempThread(args){
					public void run(){										
						synchronized (m_bSendBuf)
						{
							String recip = (String)args.get(0);
							String evtString = (String)args.get(1);	            					

							Arrays.fill(m_bSendBuf, (byte)0);
							Arrays.fill(m_bRecvBuf, (byte)0);

							// Cleared so that a port from an earlier recipient is never reused
							// when a portmap reply carries no result.
							wPort = 0;

							BuildCallDataHead(PORTMAP_PROG, PORTMAP_PROG_VER, PROTMAP_PROC_GETPORT);
							BuildParamsPortMap(WALL_PROG, WALL_PROG_VER);

							// The datagram must hold exactly the built call (56 bytes here), not
							// the whole 4096-byte buffer.
							byte[] out = new byte[m_sendPoint];
													
							try {
								System.arraycopy(m_bSendBuf, 0, out, 0, m_sendPoint);
							} catch (Exception ee) { 
								log.debug("m_bSendBuf size:" + m_bSendBuf.length + " out: " + 	out.length + " m_sendPoint: " + m_sendPoint);
							}

							// Short-circuit order matters: DecodeReply runs only after a reply
							// with the matching ID is in m_bRecvBuf.
							if ( DoRpcTransaction(out, recip, PORTMAP_PORT) < 0  || DecodeReply(ACT_GET_RESULT_PORTMAP) < 0)
								return;
							
							// The portmapper answers port 0 when the wall program is not
							// registered on that host.
							if(wPort == 0)
							{
								log.error("rwall server not registered: " + recip);
								return;
							}
							
							log.debug("br: rwall sever port=" + wPort);            			            			
                        			            			            			
							// Rebuilding from offset 0 with a new transaction ID also changes what
							// ReadReply matches replies against.
							BuildCallDataHead(WALL_PROG, WALL_PROG_VER, WALL_PROC);
							BuildParamsWall(evtString.getBytes());
                        			
							out = new byte[m_sendPoint];							
							System.arraycopy(m_bSendBuf, 0, out, 0, m_sendPoint);
                        							
                        			// The wall procedure returns no value; only error statuses are
                        			// decoded.
                        			if (DoRpcTransaction(out, recip, wPort) < 0
                        				|| DecodeReply(ACT_GET_RESULT_VOID) < 0)
                        			return;            			
                        		}
					}
				}.start();
                    
        } // for

        // Always returns 0, since the sending runs in the spawned threads.
        return 0;
    }

    public int configCheck(String strKey, String strValue, String strValid)
    {
        return 0;
    }

    /*
    *   This thread is to handle event from eventlog.
    */
    public void run()
    {
        log.debug("Broadcast module start...");

        // Enables the module and reports it online before polling starts.
        ConfigHandler.setEnabled(4,  true);
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED, null);

        //
        //Read data from list.
        //
        List    queueOBj = getQueueObj();

        try
        {

            // Only the head event is handled per pass, and it is removed after all of its event
            // objects are processed. An interrupt during the 100 ms sleep raises
            // InterruptedException and leaves the loop.
            while(! currentThread().isInterrupted())
            {
                if(queueOBj.size() > 0)
                {
                    /*
                    * Get the first event object.
                    */
                    EventBase  evtBase = (EventBase) queueOBj.get(0);
                    ArrayList   evtDataList = evtBase.evtObjs;

                    for(int j =0; j < evtDataList.size(); j++)
                        BroadcastGenerate(evtBase, (EventObj) evtDataList.get(j));

                    queueOBj.remove(0);
                }

                sleep(100); //ms
            }

        }
        catch (InterruptedException e) {}
        catch(Exception ee)
        {
            ee.printStackTrace();
        }

        //-----------------------------------------------------------------------------
        //This is really to clean all resource.
        //-----------------------------------------------------------------------------
        cleanup();
        // The module is disabled and reported offline only after the socket is closed.
        log.debug("Broadcast module stop...");
        ConfigHandler.setEnabled(4,  false);
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, null);

    }
    
    /**
     * The constructor opens a UDP socket and starts two threads. The first is this object, acting
     * as a 10 s watchdog. The second is SendThread, which does the name query and message send.
     * When time runs out, the watchdog closes the socket, which ends any blocked receive.
     */
    class WindowsMessenger extends Thread
    {
        /**
         * TIMEOUT is in milliseconds. waitTime is increased by the watchdog and reset by
         * SendThread just before it starts receiving.
         */
        int TIMEOUT=10*1000;
        int waitTime=0;
        String receiver;
        String msg;

        DatagramSocket socket;
        short transID=0;
        SendThread handler;

        WindowsMessenger(String recv, String message)
        {
        	handler = new SendThread();
        	
            this.setDaemon(true);

            receiver = new String(recv);
            msg = new String(message);

            // If the UDP socket cannot be opened, neither thread is started and nothing is sent.
            if (!startNbnsNameService())
            	return;
           
            this.start();
            handler.setDaemon(true);
            handler.start();
        }

        // Utilities to do basic int/byte conversion.
        // data[begin+len] -> data[end]
        int byte2Int(byte[] data, int begin, int len)
        {
            // Low byte first: {0x34, 0x12} gives 0x1234.
            int result=0;
            int offset=0;

            for (int i=begin; i<begin+len; i++){
                result += (data[i]&0xff)<<(offset*8);
                offset++;
            }

            return result;
        }

        //value[byte len] -> data[begin + len]
        void writeInt2Byte(byte[] data, int value, int begin, int len)
        {
            // Low byte first: 0x1234 with len 2 writes 34 12 at begin.
            int offset=0;

            for (int i=begin; i<begin+len; i++){
                data[i]=(byte)((value>>(8*offset))&0xff);
                offset++;
            }
        }

        // Network utilities
        int byte2IntNet(byte[] data, int begin, int len)
        {
            // High byte first: {0x12, 0x34} gives 0x1234.
            int result=0;
            int offset=0;

            for (int i=begin+len-1; i>=begin; i--){
                result += (data[i]&0xff)<<(offset*8);
                offset++;
            }

            return result;
        }

        //value[byte len] -> data[begin + len]
        void writeInt2ByteNet(byte[] data, int value, int begin, int len)
        {
            // High byte first. This writes the big-endian session length in the TCP frames.
            int offset=0;

            for (int i=begin+len-1; i>=begin; i--){
                data[i]=(byte)((value>>(8*offset))&0xff);
                offset++;
            }
        }

        byte[]  level2EncodeNBTName(byte[] data)
        {
            // NetBIOS first-level encoding into 34 bytes: a length byte of 32, then two letters
            // per name byte (nibble plus 0x41), then a zero. Only the first 15 bytes of the name
            // are used, missing ones become a space ("CA"), and the 16th pair "AD" always encodes
            // 0x03. So "PC1" starts "FADDDB".
            byte[] b=new byte[34];

            Arrays.fill(b, (byte)0);
            b[0]=0x20;

            for (int i=0;i<16; i++ ){
                if (i<15){
                    if (i < data.length){
                        b[1+i*2] = (byte)(((data[i]&0xf0)>>4)+0x41);
                        b[1+i*2+1] = (byte)((data[i]&0xf)+0x41);
                    }else{
                        b[1+i*2] = 0x43;
                        b[1+i*2+1] = 0x41;
                    }
                }else{
                    b[1+i*2] = 0x41;
                    b[1+i*2+1] = 0x44;
                }
            }

            return b;
        }

        byte[] level2EncodeNBT(byte[] data)
        {
            // Same encoding, but all 16 bytes come from data, with space padding, so the wildcard
            // query name is kept whole.
            byte[] b=new byte[34];

            Arrays.fill(b, (byte)0);
            b[0]=0x20;

            for (int i=0;i<16; i++ ){
                if (i < data.length){
                    b[1+i*2] = (byte)(((data[i]&0xf0)>>4)+0x41);
                    b[1+i*2+1] = (byte)((data[i]&0xf)+0x41);
                }else{
                    b[1+i*2] = 0x43;
                    b[1+i*2+1] = 0x41;
                }
            }

            return b;
        }

        boolean startNbnsNameService()
        {
            try{
                // Bound to any free local port. SendThread receives the query reply on this same
                // socket.
                socket= new DatagramSocket();
            }catch (Exception e){
                e.printStackTrace();
                m_npcMain.writeLog("Broadcast: The Windows Messenger socket could not be opened....");
                return false;
            }
 
            return true;
        }

        // This method send a Query Request packet to the Net Bios Name Server
        // to get the net Bios name from Ip
        String sendNbnsNameServiceQueryRequest(String ip)
        {
            // Always returns null; the reply is read by SendThread. The check before the increment
            // means the ID sent is never 0.
            String destName=null;

            // Build DatagramPacket with Nbns query request data
            if (transID==-1)
                transID=0;
            transID++;

            // Flags 0 and one question, with no other records. Header, encoded name and tail total
            // 50 bytes.
            byte[] header={
                (byte)((transID&0xff00)>>8), (byte)(transID&0xff), 0x0,0x0,     // transaction ID, flags
                0x0,0x1,                                                        // question (1 record)
                0x0,0x0, 0x0,0x0, 0x0,0x0                                       // num/authoritative/addition resource record
            };

            byte[] query = { 0x2a, 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0 };  // NetBIOS name 2A... : all computers
            // A node-status query asks the host for its name table, which SendThread reads for a
            // name.
            byte[] tail = {0x0,0x21, 0x0,0x1 };                      // resource record type 0x21  resource record classification 0x1


            byte[] encoded = level2EncodeNBT(query);
            byte[] b = new byte[header.length + encoded.length + tail.length];
            System.arraycopy(header, 0, b, 0, header.length);
            System.arraycopy(encoded, 0, b, header.length, encoded.length);
            System.arraycopy(tail, 0, b, header.length+encoded.length, tail.length);
        
            // Send Nbns Name Query Request to Nbns server  on UDP port 137
            try
            {
                // A send failure is only printed. SendThread still waits for a reply until the
                // watchdog closes the socket.
                Ipv6Tool.sendDatagramPacket(socket, b, ip, 137);
            } catch (Exception ex){
                ex.printStackTrace();
            }

            return destName;
        }

        private void sendMessenger(String strCalling, String strCalled, String calleIp)
        {
            byte[]			b;
            int 			size;
            byte[]			called, calling,seqno;
            String 		strBlock;
            int			blockCnt, leftSize;
            int			i,offset;
            int			dataLen;
            Socket			sock = null;
            InputStream		in;
            OutputStream	out;

            try
            {
                // An empty message returns before any connection is made.
                if (msg.length()==0)
                	return;

                // The result is unused; an unresolvable address throws here and is caught below.
                InetAddress.getByName(calleIp);
                sock = new Socket(Ipv6Tool.getConnectIp(calleIp, 139, 5000), 139);
                
                in = sock.getInputStream();
                out = sock.getOutputStream();

                // send message name session
                b = new byte[72];
                // Session request frame: a 4-byte header with length 0x44 = 68, which is two
                // 34-byte encoded names, for 72 bytes in all.
                Arrays.fill(b, (byte)0);
                b[0] = (byte)0x81;			//Message type : Session Request
                b[3] = (byte)0x44;			//Length field

                called = level2EncodeNBTName(strCalled.getBytes());
                calling = level2EncodeNBTName(strCalling.getBytes());
                System.arraycopy(called, 0, b, 4, called.length);
                System.arraycopy(calling, 0, b, 4+called.length, calling.length);

                out.write(b, 0, 72);
                out.flush();

                // get Response
                b = new byte[256];
                Arrays.fill(b, (byte)0);
                // The reply is read but not checked; sending goes on regardless of its content.
                size = in.read(b);

                // send message transmit type
                b = new byte[256];
                Arrays.fill(b, (byte)0);
                // Frame layout as built: a 4-byte session header, a 0xFF "SMB" header from offset
                // 4 with the command at 8, a byte count at 37–38, and data from 39. Each name is
                // written after a 0x04 marker and is followed by one zero byte, which is left over
                // from the fill.
                offset = dataLen = 39;

                b[4] = (byte)0xFF;			// Length Message header
                System.arraycopy("SMB".getBytes(), 0, b, 5, 3);
                b[offset++] = (byte)0x04;	// Length Body string
                System.arraycopy(strCalling.getBytes(), 0, b, offset, strCalling.length());
                offset += strCalling.length()+1;
                b[offset++] = (byte)0x04;	// Length Body string
                System.arraycopy(strCalled.getBytes(), 0, b, offset, strCalled.length());
                offset += strCalled.length()+1;

                // Example: 100 characters, calling "HOST", called "PC1". The names end at 50. The
                // 0x01 marker and the length take 50–52, and the text runs to 153. So the session
                // length is 149 and the byte count is 114.
                if (msg.length()<=128){	// one blok transmss
                    b[8] = (byte)0xD0;		// write and raw transmission
                    b[offset++] = (byte)0x01;	// activity message format
                    writeInt2Byte(b, msg.length(), offset, 2);
                    offset += 2;
                    System.arraycopy(msg.getBytes(), 0, b, offset, msg.length());
                    offset += msg.length();
                    writeInt2ByteNet(b, (offset-4), 2, 2);
                    writeInt2Byte(b, (offset-dataLen), 37, 2);
                    out.write(b, 0, offset);
                    out.flush();
                }else{		//multiple blocs
                    // The start frame carries only the names. The two bytes at 37–38 of its reply
                    // are kept as the ID for every block and for the end frame.
                    b[8] = (byte)0xD5;		// start multiple message transmission
                    writeInt2ByteNet(b, (offset-4), 2, 2);
                    writeInt2Byte(b, (offset-dataLen), 37, 2);
                    out.write(b, 0, offset);
                    Tool.printHexBytes(b, offset);
                    log.debug("");
                    out.flush();

                    // get response
                    b = new byte[512];
                    size = in.read(b);
                    seqno = new byte[2];
                    seqno[0] = b[37];
                    seqno[1] = b[38];

                    // Rounds up: 300 characters gives 3 blocks of 128, 128 and 44.
                    blockCnt = msg.length()/128+((msg.length()%128)>0?1:0);
                    leftSize = msg.length();

                    for (i=0; i<blockCnt; i++){
                        b = new byte[256];
                        Arrays.fill(b, (byte)0);

                        if (leftSize < 128)
                            strBlock = msg.substring(128*i);
                        else
                            strBlock = msg.substring(128*i, 128*i+(leftSize>128?128:leftSize));

                        leftSize -= strBlock.length();

                        b[4] = (byte)0xFF;			// Length Message header
                        System.arraycopy("SMB".getBytes(), 0, b, 5, 3);
                        b[8] = (byte)0xD7;			// send block message
                        // Block frame: 0x01 at 36, the ID at 37–38, then text length plus 3 at
                        // 39–40, a 0x01 marker at 41, and the text length at 42–43. For a
                        // 44-character block the text fills 44–87, so the session length is 84.
                        offset = 36;
                        b[offset++] = (byte)0x01;	// activity message format
                        b[offset++] = seqno[0];		// id high
                        b[offset++] = seqno[1];		// id low

                        writeInt2Byte(b, strBlock.length()+3, offset, 2);
                        offset += 2;

                        b[offset++] = (byte)0x01;	// message start
                        writeInt2Byte(b, strBlock.length(), offset, 2);
                        offset += 2;
                        System.arraycopy(strBlock.getBytes(), 0, b, offset, strBlock.length());

                        offset += strBlock.length();
                        writeInt2ByteNet(b, (offset-4), 2, 2);

                        out.write(b, 0, offset );

                        out.flush();
                        Tool.printHexBytes(b, offset);
                        log.debug("");

                        // get response
                        b = new byte[256];
                        size = in.read(b);
                    }// end for

                    // write blocks end multiple
                    b = new byte[256];
                    Arrays.fill(b, (byte)0);

                    b[4] = (byte)0xFF;			// Length Message header
                    System.arraycopy("SMB".getBytes(), 0, b, 5, 3);
                    b[8] = (byte)0xD6;			//send blocks end multiple
                    b[36] = (byte)0x01;	// activity message format
                    b[37] = seqno[0];		// id high
                    b[38] = seqno[1];		// id low
                    // The end frame is a fixed 41 bytes, so the session length is 37. Bytes 39–40
                    // stay zero.
                    writeInt2ByteNet(b, 37, 2, 2);
                    out.write(b, 0, 41);
                    out.flush();
                    Tool.printHexBytes(b, 41);
                    log.debug("");
                }

                b = new byte[256];
                // The final reply is read and ignored. The finally block closes the socket again,
                // which has no further effect.
                size = in.read(b);
                sock.close();

            }catch (Exception e){
                e.printStackTrace();
            }finally{
                if (sock != null){
                    try{
                        sock.close();
                    }catch (Exception ex){
                    }
                }
            }
        }

        String getWorkstationName(byte[] data, int offset)
        {
            // Returns the bytes from offset up to the first zero or space, or null if neither
            // occurs. Name-table entries are space-padded, so "PC1" followed by 12 spaces gives
            // "PC1".
            String name=null;
            int	size=-1;
            int i;

            for (i=offset; i<data.length; i++){
                if (data[i]==0||data[i]==0x20){
                    size=i;
                    break;
                }
            }

            if (size!=-1)
                name=new String(data, offset, i-offset);

            return name;
        }

        public void run()
        {
            try{
            	// Sleeps in 100 ms steps until an interrupt or until waitTime reaches 10000.
            	// Closing the UDP socket then makes a blocked receive in SendThread throw and end.
            	while (!Thread.currentThread().isInterrupted() && !handler.isInterrupted() && waitTime<TIMEOUT)
                {
                    Thread.currentThread().sleep(100);
                    waitTime+=100;
                }

                socket.close();
                if (!handler.isInterrupted())
                    handler.interrupt();
            }catch (Exception e){
            }
        }

        class SendThread extends Thread
        {
            SendThread()
            {
            	super("SendThread");            	
            }

            public void run()
            {
                //send package and handle reply
                sendNbnsNameServiceQueryRequest(receiver);
                byte[] data = new byte[512];
                String destName = null;

                try{
                    // Read Reply
                    Arrays.fill(data, (byte)0);
                    DatagramPacket pack = new DatagramPacket(data, data.length);
                    // Restarts the watchdog count, so the 10 s are measured from the start of
                    // receiving.
                    waitTime = 0;

                    while (true) {
                        socket.receive(pack);
                        // Datagrams from any other port are ignored, and receiving continues.
                        if (pack.getPort()!=137)
                            continue;

                        // Start of the answer data: 12-byte header, 34-byte echoed name, 2-byte
                        // type, 2-byte class and 4-byte TTL sum to 54. The data length is at
                        // 54–55, the name count at 56 and the first name at 57.
                        int offset = 54;
                        // Get and test the Nbns header; keep waiting until a response arrives
                        int flag=byte2IntNet(data, 2, 2);
                        // Bit 0x8000 marks a response, and the low 4 bits are the result code.
                        // Flag 0x8400 passes as a successful response. Any response returns after
                        // handling, whether or not it succeeded.
                        if ((flag&0x8000)>0){
                            if ((flag&0xf)==0){
                                // name query request success, find how many name have there.
                                byte2IntNet(data, offset, 2);
                                offset += 2;
                                int numberOfName = data[offset]&0xff;

                                // A table with no names ends the thread without sending.
                                if (numberOfName<=0)
                                	return;

                                offset++;

                                // get destName
                                destName = getWorkstationName(data, offset);

                                // The first name in the table becomes the called name, the local
                                // host name the calling one, and the TCP session goes to the
                                // recipient's IP.
                                if (destName!=null)
                                	sendMessenger(host, destName, receiver);
                            }else{
                                log.debug("Broadcast: Name query error: " + (flag&0xf));
                            }
                            return;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
    }
};
