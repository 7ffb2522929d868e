package jalterix;
import jalterix.data.DataManager;
import jalterix.data.EIObject;
import jalterix.dataService.BackupSchedule;
import jalterix.dataService.ExtendedHostInfo;
import jalterix.dataService.MediaExtentId;
import jalterix.dataService.SAS;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.dataService.dataServiceCode;
import jalterix.message.CreateDataServiceCmd;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import tool.Tool;

/**
 * Most methods are synchronized on this instance, so controller exchanges and updates to the
 * dataManager lists through them run one at a time, including while polling loops sleep.
 */
public class Device implements  Cloneable
{
	public DataManager dataManager = new DataManager();
	
	Agent agent;
	
	CreateDataServiceCmd dcmd;
	
	public int objInterfaceIdCode = -1;
	
	public int objInterfaceIdCode_mediaExtentAccess = -1;
	
	/**
	 * Evaluated once when the class is initialized, so changing isForNewFirmware later does not
	 * change the delete code used by deleteBAT_raw.
	 */
	public static int deleteCode = isForNewFirmware ? 162 : 34;

    public synchronized void refreshSMPs(long srcSMSUid) throws AgentException, EIException
	{
		ArrayList SMPs = (ArrayList) dataManager.getEIObjects(32);
		
		if (SMPs == null)
		{
			SMPs = new ArrayList();
			dataManager.addData(32, SMPs);
		}
		else 
		{
			// The stored list is never modified here. Entries from other source SMSs are copied
			// into a fresh list that replaces it, so anyone holding the old list keeps its old
			// contents.
			ArrayList tmp = (ArrayList)SMPs.clone();
			
			SMPs = new ArrayList();
			
			Iterator i = tmp.iterator();
			while(i.hasNext())
			{
				SMP smp = (SMP)i.next();
				if (smp.getSrcSMSUid() != srcSMSUid)
					SMPs.add(smp);
			}
			// The new list is registered before fetching. If a request throws, the stored list
			// holds the other SMSs' entries plus those fetched so far.
			dataManager.addData(32, SMPs);
		}
		
		byte []out = new byte[96];
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		
		SMP smp = null;
		byte []output = null;
		int addiStatus = 0;
		long SMPUid = 0;
		// Cursor walk: each request passes the last SMPUid received, starting at 0. addiStatus is
		// read before chkStatus. A value of 1 ends the loop without parsing that reply; any other
		// non-zero value ends it after that record is added.
		while(addiStatus==0)
		{
			getControllerConfiguration( 1, 2, dcmd.get_or_delObj(head, 1, 34,0,-1,srcSMSUid,SMPUid), out);
			output = Tool.shiftByte(out, 16);
			addiStatus = Tool.getInt(output,6,2);
			
			chkStatus(output);
			
			if (addiStatus == 1)
				continue;
			smp = new SMP(Tool.shiftByte(output,8),this);
			SMPUid = smp.getSMPUid();

			SMPs.add(smp);
		}
	}
	
	/**
	 * Needs the lists under 32, 38 and 31 to exist; initAllSMSAndSMP creates them and loads the
	 * SMS list first. The SMS list is cloned so the removals below do not touch the stored one.
	 */
	private synchronized void initAllSMP() throws AgentException, EIException
	{
		ArrayList SMPs = (ArrayList)dataManager.getEIObjects(32);
		ArrayList VirtualSMPs = (ArrayList) dataManager.getEIObjects(38);
		ArrayList smss = (ArrayList) dataManager.getEIObjects(31).clone();
		
		HashMap hashSMPs = new HashMap();
		HashMap virtualSMPMap = new HashMap();
		
		byte []out = new byte[96];
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		SMP smp = null;
		SMS sms = null;
		byte []output = null;
		while (smss.size()>0)
		{
			int addiStatus = 0;
			long SMPUid = 0;
			sms = (SMS) smss.remove(0);
			while(addiStatus==0)
			{
				getControllerConfiguration( 1, 2, dcmd.get_or_delObj(head, 1, 34,0,-1,sms.getSMSUid(),SMPUid), out);
				output = Tool.shiftByte(out, 16);
				addiStatus = Tool.getInt(output,6,2);
				
				chkStatus(output);
				
				if (addiStatus == 1)
					continue;
				byte []rawData = Tool.shiftByte(output,8);
				smp = new SMP(rawData,this);
				// Keyed by SMPIdString, so an SMP reached from more than one SMS is stored once.
				// The final lists follow HashMap order, not reply order.
				hashSMPs.put(smp.getSMPIdString(), smp);
				if (smp.isVirtualSMP())
				    virtualSMPMap.put(smp.getSMPIdString(), smp);
				SMPUid = smp.getSMPUid();
				// Walking stops at an SMP whose destination is the SMS being walked.
				if (smp.getDstSMSUid() == sms.getSMSUid())
				    break;
				
				// the destination SMS is covered by this pass, so it is not walked again
				Iterator i = smss.iterator();
				while (i.hasNext())
				{
					SMS tsms = (SMS) i.next();
					if (tsms.getSMSUid() == smp.getDstSMSUid())
					{
						i.remove();
					    break;
					}
				}
			}
		}
		SMPs.addAll(hashSMPs.values());	
		VirtualSMPs.addAll(virtualSMPMap.values());
	}	

	public synchronized void initAllSMS() throws AgentException, EIException
	{
		ArrayList SMSs = (ArrayList) dataManager.getEIObjects(31);
		if (SMSs == null)
		{
			SMSs = new ArrayList();
			dataManager.addData(31,SMSs);
		}
		else
		{
			// Emptied in place rather than replaced, so holders of this list keep the same object.
			SMSs.clear();
		}
		
		ArrayList sass = dataManager.getEIObjects(20);
		Iterator s = sass.iterator();
		
		while(s.hasNext())
		{
			SAS sas = (SAS) s.next();
			initAllSMS(sas.getSASUid());
		}
	}
	
	public synchronized void initAllSMSAndSMP() throws AgentException, EIException
	{
		ArrayList SMSs = (ArrayList) dataManager.getEIObjects(31);
		
		if (SMSs == null)
		{
			SMSs = new ArrayList();
			dataManager.addData(31,SMSs);
		}
		else
			SMSs.clear();
		
		ArrayList SMPs = (ArrayList) dataManager.getEIObjects(32);
		if (SMPs == null)
		{
			SMPs = new ArrayList();
			dataManager.addData(32, SMPs);
		}
		else
			SMPs.clear();
		
		ArrayList VirtualSMPs = (ArrayList) dataManager.getEIObjects(38);
		if (VirtualSMPs == null)
		{
			VirtualSMPs= new ArrayList();
			dataManager.addData(38,VirtualSMPs);
		}
		else
		    VirtualSMPs.clear();
		
		ArrayList sass = dataManager.getEIObjects(20);
		Iterator s = sass.iterator();
		
		while(s.hasNext())
		{
			SAS sas = (SAS) s.next();
			initAllSMS(sas.getSASUid());
		}
		
		// Must run after the SMS list is filled, since initAllSMP walks the stored SMS list.
		initAllSMP();
	}
	
	public synchronized SMS updateSMS(SMS oldSMS) throws AgentException, EIException
	{
		byte[] data = new byte[144];
		getSMSData(oldSMS.getSASUid(), oldSMS.getSMSUid(), data);
		// Only the bytes after the first 24 become the new source. The passed object is updated in
		// place, and what mapping() gives is returned cast to SMS.
		oldSMS.source = Tool.shiftByte(data, 24);
		return (SMS) oldSMS.mapping();
	}
	
	public synchronized SMP updateSMP(SMP oldSMP) throws AgentException, EIException
	{
	    byte[] data = new byte[124];
        getSMPData(oldSMP.getSASUid(), oldSMP.getSrcSMSUid(),oldSMP.getSMPUid(), data);   
        
        oldSMP.source = Tool.shiftByte(data, 24);
        oldSMP.mapping();
        ArrayList vsmps = dataManager.getEIObjects(38);
        // Drops one occurrence and re-adds it only if the refreshed record is still virtual,
        // keeping list 38 in step with the flag.
        vsmps.remove(oldSMP);
        if (oldSMP.isVirtualSMP())
        {
            vsmps.add(oldSMP);
        }
		return oldSMP;
	}

	/**
	 * The caller's buffer receives the whole reply, prefix included; updateSMS passes 144 bytes.
	 */
	public synchronized void getSMSData(long SASUid, long SMSUid, byte []outputData) throws AgentException, EIException
	{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
	    byte[] output = null;
		int addiStatus = 0;
		
		getControllerConfiguration( 1, 2, dcmd.get_or_delObj(head, 17, 33,SASUid,-1,SMSUid,-1), outputData);
		
		output = Tool.shiftByte(outputData, 16);		
		addiStatus = Tool.getInt(output,6,2);
		chkStatus(output);
	}
	
	public synchronized void getSMPData(long SASUid, long srcSMSUid, long SMPUid, byte []outputData) throws AgentException, EIException
	{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte[] output = null;
		int addiStatus = 0;
		
		getControllerConfiguration( 1, 2, dcmd.get_or_delObj(head, 17, 34,SASUid,-1,srcSMSUid,SMPUid), outputData);
		
		output = Tool.shiftByte(outputData, 16);		
		addiStatus = Tool.getInt(output,6,2);

		chkStatus(output);
	}
	
	public synchronized byte[] getBASData_raw(long SASUid, long BASUid) throws AgentException, EIException
	{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
	    byte[] output = null;
		
		byte[] data = new byte[108];
		
		getControllerConfiguration( 1, 2, dcmd.get_or_delObj(head, 17, 17,SASUid,-1,BASUid,-1), data);
		output = Tool.shiftByte(data, 16);		
		
		chkStatus(output);
	
		return Tool.shiftByte(data, 24);
	}
	
	public synchronized byte[] getBATData_raw(long SASUid,long BASUid, long BATUid) throws AgentException, EIException
	{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
	    byte[] output = null;	
		
		byte[] data = new byte[86 + 32];
		
		getControllerConfiguration( 1, 2, dcmd.get_or_delObj(head, 17, 18,SASUid,-1,BASUid,BATUid), data);
		output = Tool.shiftByte(data, 16);		
		
		chkStatus(output);
	
		return Tool.shiftByte(data, 24);
	}
	
	public synchronized byte[] createAndGetBAT_raw(long BASUid, long BATUid) throws AgentException, EIException
	{
		byte []out = new byte[16 + 40]; 
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		
		getControllerConfiguration( 1, 2, dcmd.createBAT(head, BASUid, BATUid), out);

		byte []output = Tool.shiftByte(out, 16);
		chkStatus(output);
		
		// The new BAT's uid is bytes 24-31 of the status part. Zero is treated as failure and
		// reported with the code from bytes 2-3.
		if (Tool.getLong(output, 24, 8) == 0)
			throw new EIException( Tool.getInt(output, 2, 2), "Create BAT return id is zero" );  

		byte [] data = new byte[86 + 32];
		// poll until the new BAT reports a valid time
		while(true)
		{
			// Looks the BAT up by the 24-byte identifier at output bytes 8-31.
			getControllerConfiguration( 1, 2, dcmd.get_or_deleteObjById(head, 17, 18, Tool.getByte(output, 8, 24)), data);
			chkStatus(Tool.shiftByte(data, 16));
			
			int time = Tool.getInt(data, 56, 4);
			 
			if (time !=0 && time != -1)
				break;
			// Polls every 3.5 s with no retry limit while holding this object's lock. Interrupts
			// are swallowed, so they do not end the wait.
			try	{
				Thread.currentThread().sleep(3500);
			}catch(Exception e){ }
		}
		return Tool.shiftByte(data, 24);
	}
	
	public ArrayList GatherBATs_raw(long SASid, long BASid) throws AgentException, EIException
	{
		ArrayList rc = new ArrayList();
		
		byte []out = new byte[30 + 88];
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		
		EIObject bat = null;
		byte []output = null;
		int addiStatus = 0;
		long BATUid = 0;
		while(addiStatus==0)
		{
			getControllerConfiguration( 1, 2, dcmd.get_or_delObj(head, 1, 18,SASid,-1,BASid,BATUid), out);
			output = Tool.shiftByte(out, 16);
			addiStatus = Tool.getInt(output,6,2);
			
			chkStatus(output);
			
			if (addiStatus == 1)
				continue;
			
			byte [] rawData = Tool.shiftByte(output, 8);
			// The BAT uid is bytes 16-23 of each record, and records with uid 0 are not returned.
			BATUid = Tool.getLong(rawData, 16, 8);
			if (BATUid != 0)
			    rc.add(rawData);
		}
		
		return rc;
	}
	
	public void setBATLabel_raw(long SASUid, long BASUid, long BATUid, boolean name, String value) throws AgentException, EIException
	{
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		
		int idlen = 24;
		
		int type = 18;
		
		String key = dataServiceCode.preDefinedObjAttribute[name?3:4];

		// The value is trimmed and encoded with the platform default charset. name selects
		// attribute key 3, otherwise 4.
		byte[] attri = value.trim().getBytes();
		byte []out = new byte[24]; 
		
		getControllerConfiguration( 1, 2, dcmd.setObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key, attri), out);

		byte []output = Tool.shiftByte(out, 16);
		chkStatus(output);
	}
	
	public String getBATLabel_raw(long SASUid, long BASUid, long BATUid, boolean name) throws AgentException, EIException
	{
		String ret = "";
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		
		int idlen = 24;
		
		int type = 18;
		
		String key = dataServiceCode.preDefinedObjAttribute[name?3:4];
		
		// Room for the 16-byte prefix, a 32-byte id block, the key and up to 1024 bytes of value;
		// a 10-character key gives 1082 bytes.
		byte []out = new byte[16 + (idlen + 8) + key.length() + 1024];
		
		getControllerConfiguration( 1, 2, dcmd.getObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key), out);

		byte []output = Tool.shiftByte(out, 16);
		chkStatus(output);
		
		int attriCount = Tool.getInt(output, 20, 2);
		
		int attriLen = Tool.getInt(output, 16, 2);
		int attriOff = Tool.getInt(output, 18, 2);
		
		// Value length and offset come from status-part bytes 16-17 and 18-19. The bytes are
		// decoded with the platform default charset.
		ret = new String(Tool.getByte(output, attriOff , attriLen));
		
		return ret;
	}
	
	public long setBASActive_raw(long basID, long batID, int purge_prune_Id) throws AgentException, EIException
	{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
				
		byte[] out = new byte[16 + 32 + 8]; 
		getControllerConfiguration( 1, 2, dcmd.setBATActive(head, basID, batID, purge_prune_Id), out);
		
		byte []output = Tool.shiftByte(out, 16);
		chkStatus(output);
		
		// Read from the full buffer: offset 40 is byte 24 of the status part after the 16-byte
		// prefix.
		long id = Tool.getLong(out, 40, 8);
		
		if (0 == id)
		    throw new EIException( 1, "Active BAS failed, return 0 BAT ID" );
		return id;
	}
	
	
	public synchronized void deleteBAT_raw(byte[] bat_data) throws AgentException, EIException
	{
	    byte[] out = new byte[40];
        
	    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        
        // bat_data is laid out as GatherBATs_raw returns it: bytes 0-7 SAS uid, 8-15 BAS uid,
        // 16-23 BAT uid. The same first 24 bytes serve as the identifier for the polling lookup
        // below.
        getControllerConfiguration( 1, 2, 
                dcmd.get_or_delObj(head, deleteCode, 
                     18,Tool.getLong(bat_data, 0, 8),-1,Tool.getLong(bat_data, 8, 8),Tool.getLong(bat_data, 16, 8)), out);
        
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
        
        byte [] data = new byte[96];
        
        // poll until the BAT is gone or reports a valid time
        while(true)
        {
            getControllerConfiguration( 1, 2, dcmd.get_or_deleteObjById(head, 17, 18, Tool.getByte(bat_data, 0, 24)), data);
            
            // Any exception from the status check, whatever its cause, ends the method with a
            // normal return. The BAT is then taken as gone, and communication errors during the
            // wait never reach the caller.
            try
            {
                chkStatus(Tool.shiftByte(data, 16));
            }
            catch (Exception e)
            {
                return;
            }
            int time = Tool.getInt(data, 56, 4);
             
            if (time !=0 && time != -1)
                break;
            
            
            try {
                Thread.currentThread().sleep(3500);
            }catch(Exception e){ }
        }
	}
	
	public void setBackupSchedule_raw(long SASUid, long BASUid, BackupSchedule schedule) throws AgentException, EIException
	{
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		
		int idlen = 16;
		
		int type = 17;
		
		String key = "BASBackupSchedule";

		byte[] attri = null;
		try
		{
		    ByteArrayOutputStream bs = new ByteArrayOutputStream();
		
		    bs.write(schedule.toListData());
		    attri = bs.toByteArray();
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		    attri = new byte[0];
		}
		byte []out = new byte[16 + 8]; 
		
		getControllerConfiguration( 1, 2, dcmd.setObjAttribute(head, type, SASUid, -1, BASUid, -1, key, attri), out);

		byte []output = Tool.shiftByte(out, 16);
		chkStatus(output);
	}
	
	public synchronized int getBASPurgeID_raw(long sasID, long basID) throws AgentException, EIException
	{
	    byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        
        int idlen = 16;
        
        int type = 17;
        
        // Same attribute key that setBackupSchedule_raw writes.
        String key = "BASBackupSchedule"; 
        
        byte []out = new byte[16 + (idlen + 8) + key.length() + 1024];
        
        getControllerConfiguration( 1, 2, dcmd.getObjAttribute(head, type, sasID, -1, basID, -1, key), out);

        byte []output = Tool.shiftByte(out, 16);
        chkStatus(output);
        
        
        int attriLen = Tool.getInt(output, 16, 2);
        int  attriOff = Tool.getInt(output, 18, 2);
        
        // No stored schedule gives -1. Otherwise the attribute's own length at its bytes 2-3
        // replaces the reported one, and the purge id is the 4-byte value at its offset 4.
        if (attriLen > 0)
        {
            attriLen = Tool.getInt(output, attriOff + 2, 2);
            return Tool.getInt(Tool.getByte(output, attriOff , attriLen), 4, 4);
        }
        return -1;
	}
	
	public ArrayList getMediaExtentIds(byte priOrSec) throws AgentException, EIException
	{
		ArrayList rc = new ArrayList();
		int MAX_ENTRY_COUNT = 120;
		// Room for up to 120 entries of 16 bytes after a 44-byte header: 1964 bytes.
		byte []out = new byte[44 + 16 * MAX_ENTRY_COUNT];
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
		
		byte []output = null;
		int addiStatus = 0;
		
		int sqN = 0;
		int index = 0;
		int totalCount = -1;
		
		while(true)
		{
			// totalCount is taken from the first successful page only, so a total of 0 ends the
			// loop after that page.
			if ((totalCount != -1) && (rc.size() >= totalCount))
				break;
			
			getControllerConfiguration(1, 2, dcmd.getMediaExtentIdList(head, sqN, index, MAX_ENTRY_COUNT), out, priOrSec);
			output = Tool.shiftByte(out, 16);
			
			int status = Tool.getInt(output, 4,2);
			addiStatus = Tool.getInt(output, 6,2);
			
			// the list changed while reading; start over
			if ((status == -1) && (addiStatus == 0x11))
			{
				sqN = 0 ;
				index = 0;
				totalCount = -1;
				rc.clear();
				continue;
			}  

			chkStatus(output);
			
			if (totalCount == -1)
				totalCount = Tool.getInt(output, 16, 4);
			
			int getCount = Tool.getInt(output, 20, 2);
			// sqN and index from each reply are sent back on the next request, so paging continues
			// where the controller left off.
			sqN = Tool.getInt(output, 8, 4);
			int MEILO = Tool.getInt(output, 22, 2);
            
            index = Tool.getInt(output, 12, 4);
            
			for (int i = 0 ; i< getCount; i++)
			{
				// Entries are 16 bytes each, starting at offset MEILO of the status part.
				MediaExtentId mediaExtentId = new MediaExtentId(Tool.getByte(output, MEILO + 16 * i, 16), this);   
				
				rc.add(mediaExtentId);
				index++;
			}
		}
        return rc;
	}
	
	public void setMediaExtendedHostInfo(byte []MeId, int masterDeviceUid, byte[] masterIpAddress, String masterHostIQN) throws AgentException, EIException
	{
		byte []out = new byte[44];
		int sqN = 0;
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
		
		byte []extendedHostInfo = dcmd.setExtendedHostInfo(0, 0, false, masterDeviceUid, masterIpAddress, masterHostIQN);
		
		// Operation 2 with sequence 0. unSetMediaExtendedHostInfo sends the same request with a
		// cleared host-info block.
		getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head, 2, 0, 0, sqN, 0, MeId, -1, extendedHostInfo), out);
		
		byte []output = Tool.shiftByte(out, 16);
		chkStatus(output);
		
	}
	
	public void unSetMediaExtendedHostInfo(byte []MeId) throws AgentException, EIException
	{
		byte []out = new byte[44];
		int sqN = 0;
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
		
		byte []extendedHostInfo = dcmd.unSetExtendedHostInfo(0, 0);
		
		getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head, 2, 0, 0, sqN, 0, MeId, -1, extendedHostInfo), out);
		
		byte []output = Tool.shiftByte(out, 16);
		chkStatus(output);
		
	}
	
	public ArrayList getMediaExtendedHostInfo(MediaExtentId mediaExtentId) throws AgentException, EIException
	{
	    ArrayList rc = new ArrayList();
	    int MAX_ENTRY_COUNT = 30;
        byte []out = new byte[44 + 68 * MAX_ENTRY_COUNT];
        byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
        
        byte []output = null;
        int addiStatus = 0;
        
        int sqN = 0;
        int index = 0;
        int totalCount = -1;
        
        while(true)
        {
            if ((totalCount != -1) && (rc.size() >= totalCount))
                break;
            
            getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head,1, 0, 0, sqN, 0, mediaExtentId.source,MAX_ENTRY_COUNT, null), out);
            output = Tool.shiftByte(out, 16);
            
            int status = Tool.getInt(output, 4,2);
            addiStatus = Tool.getInt(output, 6,2);
            
            // the list changed while reading; start over
            if ((status == -1) && (addiStatus == 0x11))
            {
                sqN = 0 ;
                index = 0;
                totalCount = -1;
                rc.clear();
                continue;
            }
            
            chkStatus(output);
            
            if (totalCount == -1)
                totalCount = Tool.getInt(output, 20, 4);
            
            int getCount = Tool.getInt(output, 24, 2);
            sqN = Tool.getInt(output, 12, 4);
            int HILO = Tool.getInt(output, 26, 2);
            
            index = Tool.getInt(output, 16, 4);
            
            for (int i = 0 ; i< getCount; i++)
            {
                // Stops reading a page once the running offset leaves the reply buffer (44 + 68 *
                // 30 = 2084 bytes), even if getCount promises more entries.
                if (HILO>=output.length)
                    break;
              // Each host-info entry is a 16-byte header plus three variable parts whose lengths
              // sit at header offsets 6, 10 and 14.
              int HISL = Tool.getInt(output, HILO + 6, 2);
              int IPL = Tool.getInt(output, HILO + 10, 2);
              int IQL = Tool.getInt(output, HILO + 14, 2);
              
                ExtendedHostInfo extHostInfo = new ExtendedHostInfo(Tool.getByte(output, HILO , 16 + HISL + IPL + IQL), this, mediaExtentId);   
               
                // With part lengths 8, 4 and 32 the entry is 60 bytes, so HILO moves on by 60 to
                // the next entry.
                HILO = HILO + 16 + HISL + IPL + IQL;
                rc.add(extHostInfo);
                index++;
            }
        }
        return rc;
	}
	
	public static void main(String[] args)
	{
		try
		{
			Agent agent = new Agent("203.0.113.10",58632,(byte)4,false,null,true);
			agent.login();
			
			agent.pauseNRC(30);
			
			Thread.currentThread().sleep(8000);
			
			agent.startNRC();
			agent.close();
		}catch (Exception e)
		{e.printStackTrace();}

	}
}
