/*
 * Sends each queued event as an SNMPv1 trap over UDP, building the whole BER-encoded packet by
 * hand. initialize() reads the local host address, specific trap id, community and two dotted OIDs
 * from configuration, and calls start() only if all of them parse. run() then polls the event
 * queue every 500 ms. For each recipient and severity pair and each event that meets that
 * severity, it calls TrapGenerate and sends the bytes to port 162 on a new DatagramSocket.
 * UpdateNotifyProc can replace the community and local address while the module runs, and the next
 * trap built uses the new values.
 */
package com.quadefen.Jnpc.utl;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tool.Ipv6Tool;

/**
 * SnmpTrap.java<b>
 * SNMP uses two separate ports: port 161 is used for sending and receiving SNMP requests and responses, 
 * and port 162 is used for notifications.
 */
public class SnmpTrap extends ServiceBase {
	/**
	 * An SNMPv1 message carries version number 0 in its version field.
	 */
	int SNMP_VERSION_1 = 0; // # version 1 for the protocol
	/**
	 * Generic trap 6 is enterpriseSpecific, so the trap type is given by the specific-trap field,
	 * which TrapGenerate fills from m_specTrapId.
	 */
	int GENERIC_TRAP_TYPE = 6;
	int ASN_BOOLEAN = (0x01);
	int ASN_INTEGER = 0x02;
	int ASN_BIT_STR = (0x03);
	int ASN_OCTET_STR = (0x04);
	int ASN_OBJECT_ID = (0x06);	
	int ASN_PRINTABLE_STR = (19);
	int ASN_T61_STR = (20);
	/**
	 * Tag 0x10 with the constructed bit 0x20 gives 0x30, the BER SEQUENCE tag.
	 */
	int ASN_SEQUENCE =(0x10|0x20);
	int ASN_SET = (0x11|0x20);

	int ASN_SEQUENCE_OF = ASN_SEQUENCE;

	int ASN_SET_OF = ASN_SET;
	int ASN_CONTEXT = (0x80);
	int ASN_CONTEXT_CONTRUCT = ((0x80)|(0x20));
	int ASN_APPLICATION = (0x40);

	/**
	 * Context-specific constructed tag 4 (0xA4) is the SNMPv1 Trap-PDU tag.
	 */
	int ASN_TRAP_PDU_HEADER = (ASN_CONTEXT_CONTRUCT|4);
	/**
	 * Application tag 3 (0x43) is TimeTicks, and application tag 0 (0x40) is IpAddress.
	 */
	int ASN_TIME_TICKS = (ASN_APPLICATION|3);
	int ASN_IP_ADDR = 		(ASN_APPLICATION|0);
	
	int SNMAP_TRAP_PORT = 162;
	int PKT_BUF_SZ = 4096;

	/**
	 * Parsed from SNMP_VARIABLE_OID and used as the name of the single varbind. m_EnterpriseOid
	 * fills the enterprise field.
	 */
	int[] m_VariableOid=null;
 	int[] m_EnterpriseOid =null;
	int m_offset= 0;
	
	int m_specTrapId;
    int m_maxReceiver= 0;
    /**
     * Holds 4 bytes for an IPv4 address or 16 for IPv6, and is copied unchanged into the
     * agent-addr field.
     */
    byte[] m_ipValue; // Local host IP address bytes
    /**
     * The trap time-stamp counts from this point, which initialize() sets in milliseconds.
     */
    long m_initTime;
    String m_strHostIP;
    String m_strCommunity;
 
 	/**
 	 * 決定字串中的不可印字元,以.取代
 	 */
 	 boolean m_chgNonPrtChar= false;
	boolean m_bUpdate= false;
	/**
	 * 傳送字串內容
	 */
	String m_strContent= "";

	protected void EvtNotifyProc(Device Sender, ArrayList evtLs)
	{
	}
	
	/**
	 * Handles only two keys and returns 0 for every key. If the new host cannot be resolved,
	 * m_strHostIP changes but m_ipValue keeps the old bytes.
	 */
	protected int UpdateNotifyProc(String evtKey, String evtVal, String devId)
	{
		if(evtKey.compareTo("SNMP_COMMUNITY")==0)
		{
			m_strCommunity=evtVal;
		}
		else if(evtKey.compareTo("SNMP_LOCAL_HOST")==0)
		{
			m_strHostIP= evtVal;
			try
			{
				InetAddress addres= InetAddress.getByName(m_strHostIP);
				m_ipValue= addres.getAddress();
			}
			catch(UnknownHostException e)
			{
			}
		}
		return 0;
	}
	
	boolean InitVariableOid()
	{
		int i;
		String strVariable;
		strVariable= NpcMain.cfgHandler().getProperty("SNMP_VARIABLE_OID", "");
		if(strVariable.length()== 0)
		{
			NpcMain.writeLog("SNMP_VARIABLE_OID is invalid");
			return false;
		}
		String[] values= StringUtl.split(strVariable, '.');
		m_VariableOid= new int[values.length];
		try
		{
			for(i=0; i< values.length; i++)
			{
				m_VariableOid[i] = Integer.parseInt(values[i]);
			}
			return true;
		}
		catch(NumberFormatException e)
		{
			NpcMain.writeLog("InitVariableOid() parse error: not a invalid number");
			return false;
		}
	}
	
	/**
	 * Same parsing as InitVariableOid, but for the enterprise OID placed at the head of the
	 * Trap-PDU.
	 */
	boolean InitEnterpriseOid()
	{
		int i;
		String strVariable;
		strVariable= NpcMain.cfgHandler().getProperty("SNMP_ENTERPRISE_OID", "");
		if(strVariable.length()== 0)
		{
			NpcMain.writeLog("SNMP_ENTERPRISE_OID is invalid");
			return false;
		}
		String[] values= StringUtl.split(strVariable, '.');
		m_EnterpriseOid= new int[values.length];
		try
		{
			for(i= 0; i< values.length; i++)
			{
				m_EnterpriseOid[i] = Integer.parseInt(values[i]);
			}
			return true;
		}
		catch(NumberFormatException e)
		{
			NpcMain.writeLog("InitEnterpriseOid() parse error: not a invalid number");
			return false;
		}
	}
	
	public SnmpTrap( NpcMain npcMain, Integer modId, String mod_name )
	{
		super(npcMain, modId, mod_name);
	}
	
	/**
	 * Order matters: if the host lookup fails, the method returns before the OIDs are read.
	 * m_initTime is set and start() is called only after both OIDs parse.
	 */
	public boolean initialize()
	{
		ConfigHandler.setEnabled(2, false );
		m_chgNonPrtChar= NpcMain.cfgHandler().LoadBooleanKey("SNMP_CHANGE_NON_PRINTABLE_CHARACTER");
		getRecipAndSeverity("SNMP", "SNMP_RECIPIENT");
		m_strHostIP= NpcMain.cfgHandler().getProperty("SNMP_LOCAL_HOST", "");
		try
		{
			InetAddress addres= InetAddress.getByName(m_strHostIP);
			m_ipValue= addres.getAddress();
		}
		catch(UnknownHostException e)
		{
			e.printStackTrace();
			return false;
		}
		m_specTrapId= NpcMain.cfgHandler().LoadIntKey("SNMP_SPECIFIC_TRAP_ID");
		m_strCommunity= NpcMain.cfgHandler().getProperty("SNMP_COMMUNITY", "public");
		if(InitEnterpriseOid() && InitVariableOid())
		{
			m_initTime= (new Date()).getTime();
			start();
			return true;
		}
		return false;
	}

	public void cleanup()
	{
		baseCleanUp();
	}

	/**
	 * Works on the bytes of the default charset, so each byte outside 0x20..0x7e becomes '.', and
	 * a multi-byte character turns into several dots. For example, "a\tb" becomes "a.b".
	 */
	String chgNonPrintChar(String strOrg)
	{
		String strResult= "";
		byte strBNyte[]= strOrg.getBytes();
		for(int i= 0; i< strBNyte.length; i++)
		{
			int  value=strBNyte[i]&0xff;
			if(value>=0x20 && value<=0x7e)
			{
				strResult= strResult+(char)strBNyte[i];
			}
			else
			{
				strResult= strResult+".";
			}
		}
		return strResult;
	}


	/**
	 * Finds the shortest unsigned encoding. Each mask tests one byte plus the top bit of the byte
	 * below it. For 0x80, the 0x7f80 mask hits and gives 2 bytes (00 80), and the leading zero
	 * keeps the value from reading as negative. For 300 the result is 01 2C.
	 */
	byte[] Asn1MakeUint32(int uiVal,int bType)
	{
		int	iSize, i, point;
		int uiMask;
		byte[] data, header;
		// With the top bit set, a fifth byte (zero) is needed so the value reads as unsigned.
		if((uiVal&0x80000000)!= 0)
			iSize= 5;
		else
		{
			for(iSize= 4, uiMask= 0x7f800000; iSize> 1; uiMask>>= 8, iSize-- )
			{
				if((uiVal&uiMask)!= 0)
					break;
			}
		}
		header= Asn1MakeHeader(bType, iSize);
		data= new byte[iSize+ header.length];
		System.arraycopy(header, 0, data, 0, header.length);
		point= header.length;
		// BER integers are big-endian: the low byte goes last
		for(i= iSize; i!= 0; i--)
		{
			data[point+ i- 1]= (byte)(uiVal&0xff);
			uiVal>>>= 8;
		}
		return data;
	}

	/**
	 * Each mask checks whether the top bits are all 0 or all 1, which means the top byte only
	 * repeats the sign. The arithmetic shift widens the mask as iSize drops. For 200 the result is
	 * 00 C8, for -1 it is FF, and for 6 it is 06.
	 */
	byte[] Asn1MakeInt32(int iVal,int bType)
	{
		int iSize, i, point;
		int uiMask;
		byte[] data, header;
		// Drop leading bytes that are pure sign extension
		for(iSize= 4, uiMask= 0xff800000; iSize> 1; uiMask>>= 8, iSize-- )
		{
			if(((iVal&uiMask)!= 0)&&((iVal&uiMask)!= uiMask))
				break;
		}
		header= Asn1MakeHeader(bType, iSize);
		data= new byte[iSize+ header.length];
		System.arraycopy(header, 0, data, 0, header.length);
		point= header.length;
		// big-endian, as above
		for(i= iSize; i!= 0; i--)
		{
			data[point+ i- 1]= (byte)(iVal&0xff);
			iVal>>= 8;
		}
		return data;
	}

	/**
	 * Wraps raw bytes as tag, length, bytes. TrapGenerate uses it for the community and the agent
	 * IP address.
	 */
	byte[] Asn1MakeStr(byte[] pbStr, int bType)
	{
		byte [] data,header;
		int iLen = pbStr.length;
		header= Asn1MakeHeader(bType, iLen);
		data= new byte[iLen+ header.length];
		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(pbStr, 0, data, header.length, iLen);
		return data;
	}
	
//	Encodes an OID, sub-identifiers as base-128 septets.
	byte[] Asn1MakeOid(int bType, int[] puiOid, int iLen)
	{
		int uiMask, uiTestMask;
		int iBits, iTestBits;
		byte[] abOidBuf= new byte[1024];
//		个数为iLen的sid值：oids,实际存放的是byte
		byte[] data, header;
		int i, bufPoint= 0, point= 0;
		abOidBuf[bufPoint++]= (byte)(40* puiOid[0]+ puiOid[1]);
		iLen-= 2;
		point+= 2;
		while(iLen-- > 0)
		{
//				Get current sub-id.
			i= puiOid[point++];
			
			if (i < 127)
				abOidBuf[bufPoint++]= (byte)i;
			else
			{
//		Find the proper MSB mask.
				uiMask= (0x7f);
				uiTestMask= 0x7f;
				iBits= 0;
				iTestBits= 0; 
				while(uiTestMask != 0)
				{
					if((i&uiTestMask)!= 0)
					{
						uiMask= uiTestMask;
						iBits= iTestBits;
					}
					uiTestMask<<= 7;
					iTestBits+= 7;
				}
//				Now encode the sub-identifier starting with the leading non-null septet.
				for(; uiMask!= 0x7f; uiMask>>= 7, iBits-= 7)
				{
					if(uiMask == 0x1e00000)
					{
						uiMask= 0xfe00000;
					}
					abOidBuf[bufPoint++]= (byte)(0x80| ((i&uiMask)>> iBits));
				}
				abOidBuf[bufPoint++]= (byte)(i&uiMask);
			}
		}
		iLen= bufPoint;
		header= Asn1MakeHeader(bType, iLen);
		data= new byte[iLen+ header.length];
		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(abOidBuf, 0, data, header.length, iLen);
		return data;
	}
	
	/**
	 * Uses the short form below 128. Otherwise it writes 0x81 or 0x82 followed by one or two
	 * length bytes, so 200 becomes 81 C8 and 300 becomes 82 01 2C. Lengths of 65536 or more return
	 * null, and Asn1MakeHeader passes that null on.
	 */
	byte[] Asn1MakeLen(int iLen)
	{
		byte[] pb = null;
		if (iLen< 128)
    	{
    		pb= new byte[1];
    		pb[0]= (byte)iLen;
    	}
		else if(iLen< 256)
		{
			pb= new byte[2];
			pb[0]= (byte)0x81;
			pb[1]= (byte)iLen;			
		}
		else if(iLen< 65536)
		{
			pb= new byte[3];
			pb[0]= (byte)0x82;
		    pb[1]= (byte)(iLen>>8);
		    pb[2]= (byte)(iLen&0xff);
		}
		else
		{
			log.error("Ans1MakeLen error");
		}
    	return pb;
	}
	
	/**
	 * Returns the tag byte followed by the length bytes from Asn1MakeLen. Every header also adds
	 * its size to m_offset.
	 */
	byte[] Asn1MakeHeader(int bType, int iLen)
	{
		int i;
		byte [] pb, buf;
		pb= Asn1MakeLen(iLen);
		if(pb== null)
			return null;
		buf= new byte[pb.length+ 1];
		buf[0]= (byte)bType;
    	for(i= 1; i< buf.length; i++)
    		buf[i]= pb[i- 1];
    	m_offset+= buf.length;
		return buf;
	}
    
//  Entry point to build the actual packet.
	byte[] TrapGenerate(String sMsg)
	{
		int sMsgLen= sMsg.getBytes().length;
		byte[] bTrapPduHeader, bVersion, bOctet, bObjId, bSeq1, bSeq2, bSeq3;
		byte[] bIp, bstrOctet, bObjId2, bInt, bInt2, bTimeTick;
		bOctet = Asn1MakeHeader(ASN_OCTET_STR, sMsgLen);
		bObjId = Asn1MakeOid(ASN_OBJECT_ID, m_VariableOid, m_VariableOid.length);
		// bSeq1 is the single varbind, and bSeq2 is the varbind list that wraps it.
		bSeq1 = Asn1MakeHeader(ASN_SEQUENCE, sMsgLen+ bOctet.length+ bObjId.length);
		bSeq2 = Asn1MakeHeader(ASN_SEQUENCE, sMsgLen+ bOctet.length+ bObjId.length+ bSeq1.length);
		// Timeticks are hundredths of a second; getTime() is milliseconds.
		bTimeTick = Asn1MakeUint32((int)(((new Date()).getTime()-m_initTime)/10), ASN_TIME_TICKS);
		bInt  = Asn1MakeInt32(m_specTrapId, ASN_INTEGER);
		bInt2 = Asn1MakeInt32(GENERIC_TRAP_TYPE, ASN_INTEGER);
		// The length of the IP address comes from m_ipValue and is not fixed at 4.
		bIp   = Asn1MakeStr(m_ipValue, ASN_IP_ADDR);
		bObjId2  = Asn1MakeOid(ASN_OBJECT_ID, m_EnterpriseOid, m_EnterpriseOid.length);

		// The PDU length must cover every field nested inside it, including the varbind message
		// bytes; sMsgLen is the getBytes() length of the message.
		bTrapPduHeader = Asn1MakeHeader(ASN_TRAP_PDU_HEADER, sMsgLen+ bOctet.length+ bObjId.length+
									bSeq2.length+ bSeq1.length+ bTimeTick.length+
									bInt.length+ bInt2.length+ bIp.length+ bObjId2.length);
		bstrOctet = Asn1MakeStr(m_strCommunity.getBytes(), ASN_OCTET_STR);
		bVersion  = Asn1MakeInt32(SNMP_VERSION_1, ASN_INTEGER);

// SNMP Message
		bSeq3= Asn1MakeHeader(ASN_SEQUENCE, bSeq1.length+bSeq2.length+bOctet.length+
				bObjId.length+ sMsgLen+ bVersion.length+ bstrOctet.length+ bTrapPduHeader.length+
				bTimeTick.length+bInt.length+bInt2.length+bIp.length+ bObjId2.length);
		
		// The buffer is exactly the sum of all pieces. Each header counts only the bytes that
		// follow it, so the copy order below must match the nesting.
		byte data[]= new byte[sMsgLen+ bOctet.length+ bObjId.length+ bSeq1.length+ bSeq2.length+ bSeq3.length+
		                      bTrapPduHeader.length+ bVersion.length+ bstrOctet.length+
							  bTimeTick.length+bInt.length+bInt2.length+bIp.length+ bObjId2.length];
		int offset= 0;
		
		System.arraycopy(bSeq3, 0, data, offset, bSeq3.length);
		offset= bSeq3.length;
// SnmpInt32
		System.arraycopy(bVersion, 0, data, offset, bVersion.length);
		offset+= bVersion.length;
// SnmpString
		System.arraycopy(bstrOctet, 0, data, offset, bstrOctet.length);
		offset+= bstrOctet.length;		
		
//	SnpPduHeader
		System.arraycopy(bTrapPduHeader, 0, data, offset, bTrapPduHeader.length);
		offset+= bTrapPduHeader.length;
		// Enterprise OID
		System.arraycopy(bObjId2, 0, data, offset, bObjId2.length);
		offset+= bObjId2.length;
//压入ip地址
		System.arraycopy(bIp, 0, data, offset, bIp.length);
		offset+= bIp.length;	
//	SnmpPduPrologue
		System.arraycopy(bInt2, 0, data, offset, bInt2.length);
		offset+= bInt2.length;
		System.arraycopy(bInt, 0, data, offset, bInt.length);
		offset+= bInt.length;
		System.arraycopy(bTimeTick, 0, data, offset, bTimeTick.length);
		offset+= bTimeTick.length;
//	varbind
		System.arraycopy(bSeq2, 0, data, offset, bSeq2.length);
		offset+= bSeq2.length;
		System.arraycopy(bSeq1, 0, data, offset, bSeq1.length);
		offset+= bSeq1.length;

		System.arraycopy(bObjId, 0, data, offset, bObjId.length);
		offset+= bObjId.length;

		System.arraycopy(bOctet, 0, data, offset, bOctet.length);
		offset+= bOctet.length;

		// Copies all sMsgLen bytes of the default-charset encoding.
		System.arraycopy(sMsg.getBytes(), 0, data, offset, sMsgLen);
		return data;
	}

	/**
	 * Sets every byte of buf to zero.
	 */
	void clearBuffer(byte buf[])
	{
		for(int i= 0; i< buf.length; i++)
			buf[i]= 0;
	}

	/**
	 * Accepts every key and value by returning 0.
	 */
	public int configCheck(String key, String val, String singleName)
	{
		return 0;
	} 

	/**
	 * Handles one queued batch per pass. The recipient and severity lists are copied, then walked
	 * in pairs up to the shorter list. Each event meeting a recipient's severity becomes its own
	 * trap. The batch is removed only after every send has succeeded.
	 */
	public void run()
	{
		String strTmp= "";
		String m_outString= "";
		boolean bVal= false;
		byte [] res;
		log.debug("SNMP trap module start...");
		ConfigHandler.setEnabled(2, true);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED, null);
		// With no host address the loop never runs, and the module goes offline with the svrMsg2_1
		// message.
		if(m_strHostIP.length()== 0)
		{
			NpcMain.writeLog("Please set the SNMP IP first");
			m_outString= "SVRMSG:svrMsg2_1";
			bVal= false;
		}
		else
			bVal= true;
		List queueOBj= getQueueObj();
		try
		{
			while((bVal==true)&&!Thread.currentThread().isInterrupted())
			{
				if(queueOBj.size()>0)
				{
					EventBase evtBase;
					ArrayList evtDataList;
					evtBase=(EventBase)queueOBj.get(0);
					evtDataList= evtBase.evtObjs;
					List vRecip = new ArrayList(m_vRecipient), vSev = new ArrayList(m_vSeverity);
					for(int i= 0; i< vRecip.size() && i < vSev.size(); i++)
					{
						strTmp= (String)vRecip.get(i);
						if(strTmp.length()== 0)
							continue;
						int severity= ((Integer)vSev.get(i)).intValue();
						for(int j= 0; j< evtDataList.size(); j++ )
						{
							EventObj evt;
							m_strContent= "";
							evt= (EventObj)evtDataList.get(j);
							int evtSeverity= evt.severity;
							// m_strContent is reset for each event, so it holds at most one
							// event's text, or stays empty and the event is skipped.
							if(evtSeverity>= severity)
								m_strContent= m_strContent+ evt.fullEvtString;
							if(m_strContent.length() == 0 )
								continue;
							if(m_chgNonPrtChar)
								m_strContent= chgNonPrintChar(m_strContent);
	            			res= TrapGenerate(m_strContent);
							// Each packet gets its own socket, which finally closes even if the
							// send throws.
							DatagramSocket socket = new DatagramSocket();
							try
							{
								Ipv6Tool.sendDatagramPacket(socket,res,strTmp,SNMAP_TRAP_PORT);
							}
							finally
							{
								socket.close();
							}
						}
					}
// Remove the combined event from the list.
					queueOBj.remove(0);
				}
				// The module sleeps after every pass, busy or idle, so the queue drains at most
				// one batch per 500 ms.
				sleep(500);
			}
		}
	    catch(InterruptedException e)
		{
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    	// Reached on interrupt, on any exception and on an empty host address, so the module
    	// always goes offline and reports status.
    	cleanup();
	    log.debug("SNMP module stop...");
		ConfigHandler.setEnabled(2, false );
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, m_outString);
	}
}
