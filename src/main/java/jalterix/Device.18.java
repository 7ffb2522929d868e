package jalterix;

import jalterix.data.DataManager;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.BackupSchedule;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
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
 * Reads and writes data-service object attributes and parameters on the controller. Each call
 * builds the object identifier from objInterfaceIdCode through dcmd, sends it with
 * getControllerConfiguration(1, 2, ...) and reads the reply out of a copy shifted by 16.
 */
public class Device implements Cloneable{

	CreateDataServiceCmd dcmd;
	public DataManager dataManager = new DataManager();
	public boolean support371FW = false;
	public int objInterfaceIdCode = -1;

	public ArrayList getPruneGroup(BAT bat)
		throws AgentException, EIException {
		
		ArrayList rc = new ArrayList();
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1, BATUid = -1;
		int idlen = 16, type = 18;
		//get SASUid , BASUid , BATUid first
		SASUid = bat.getSASUid();
		BASUid = bat.getBASUid();
		BATUid = bat.getBATUid();
		String key = "BATPruneGroup";
		
		// Reply buffer is a fixed 40 bytes, plus the id length and key length, plus 1024 bytes for
		// the value: idlen 16 with "BATPruneGroup" (13 chars) gives 1093 bytes.
		byte []out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1, 2
								,dcmd.getObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key)
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		
		chkStatus(output);		
		Tool.getInt(output, 20, 2);
		// Both fields are 2 bytes read from the shifted copy: length at 16, offset at 18. The
		// offset indexes that same shifted copy.
		int attriLen =      Tool.getInt(output, 16, 2);
		int attriOff =  	Tool.getInt(output, 18, 2);
		// attriLen is the total of all records; each record gives its own length at offset 2 of
		// the record, and that length covers the whole record, so attriOff steps from one record
		// to the next.
		while (attriLen > 0) {
			int desLen =Tool.getInt(output,attriOff+0x2,2);
			BackupSchedule sche=new BackupSchedule(Tool.getByte(output,attriOff,desLen)) ;
			rc.add(sche);
			attriOff+=desLen;
			attriLen-=desLen;
		}	
		return rc;
	}
	public String getLabel(Object SmsOrSmp,String key) throws AgentException, EIException {
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, SMSUid = -1, SMPUid = -1;
		int idlen = -1, type = -1;
		if (SmsOrSmp instanceof SMS) {
			idlen = 16;
			type = 0x21;
			SASUid = ((SMS)SmsOrSmp).getSASUid();
			SMSUid = ((SMS)SmsOrSmp).getSMSUid();
		} else if (SmsOrSmp instanceof SMP) {
			idlen = 24;
			type = 0x22;
			SASUid = ((SMP)SmsOrSmp).getSASUid();
			SMSUid = ((SMP)SmsOrSmp).getSrcSMSUid();
			SMPUid = ((SMP)SmsOrSmp).getSMPUid();
		}
		
		byte []out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1, 2
								,dcmd.getObjAttribute(head, type, SASUid, -1, SMSUid, SMPUid, key)
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		
		int attriLen= 		Tool.getInt(output, 16, 2);
		int attriOff= 		Tool.getInt(output, 18, 2);
		return  new String(Tool.getByte(output, attriOff, attriLen));
		
	}
	
	public String getBATGroupLabel(BAT bat) throws AgentException, EIException {
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int idlen = 24, type = 18;
		// Index 0 is the BAT group label key, shared with setBATGroupLabel.
		String key = dataServiceCode.preDefinedObjAttribute[0];
		
		byte []out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1, 2
				,dcmd.getObjAttribute(head, type, bat.getSASUid(), -1, bat.getBASUid(), bat.getBATUid(), key)
				,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		
		int attriLen= 		Tool.getInt(output, 16, 2);
		int attriOff= 		Tool.getInt(output, 18, 2);
		return  new String(Tool.getByte(output, attriOff, attriLen));
		
	}

	public String getDataServiceAttribute(Object object,String key) throws AgentException, EIException {
		
		String ret = "";
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = 0, BASUid = 0, BATUid = 0;
		int idlen = 0, type = 0;
		//get SASUid , BASUid , BATUid first
		if ( object instanceof SAS) {
			SASUid = ((SAS)object).getSASUid();
			idlen  = 8;
			type   = 0x01; 
		} 
		else if (object instanceof BAS) {
			SASUid = ((BAS)object).getSASUid();
			BASUid = ((BAS)object).getBASUid();
			idlen  = 16;
			type   = 0x11; 
		} 		
		else if (object instanceof BAT) {
			SASUid = ((BAT)object).getSASUid();
			BASUid = ((BAT)object).getBASUid();
			BATUid = ((BAT)object).getBATUid();
			idlen  = 24;
			type   = 0x12;
		} else if (object instanceof SMP) {
			SASUid = ((SMP)object).getSASUid();
			// The id slots are positional: for an SMP the source SMS uid goes in the BAS slot and
			// the SMP uid in the BAT slot.
			BASUid = ((SMP)object).getSrcSMSUid();
			BATUid = ((SMP)object).getSMPUid();
			idlen  = 24;
			type   = 0x22;
		}
		
		byte []out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1, 2
								,dcmd.getObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key)
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		
		try { chkStatus(output);} catch (Exception e) {}
		Tool.getInt(output, 20, 2);
		int attriLen =      Tool.getInt(output, 16, 2);
		int attriOff =  	Tool.getInt(output, 18, 2);
		ret = new String(Tool.getByte(output, attriOff, attriLen));
		return ret;
	}

	public String getBASorBATLabel(Object BASorBAT, boolean name) throws AgentException, EIException {
		String ret = "";
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1, BATUid = -1;
		String key;
		int idlen, type;
		if (BASorBAT instanceof BAS) {
			BAS bas = (BAS)BASorBAT;
			SASUid = bas.getSASUid();
			BASUid = bas.getBASUid();
			// name=true selects the name key (1 for BAS, 3 for BAT), false the other label (2, 4).
			// setBASorBATLabel uses the same indexes, so the two must stay in step.
			key = dataServiceCode.preDefinedObjAttribute[name?1:2] ;
			idlen = 16;
			type  = 0x11; 
		} else { //(BASorBAT instanceof BAT) 
			BAT bat = (BAT)BASorBAT;
			SASUid = bat.getSASUid();
			BASUid = bat.getBASUid();
			BATUid = bat.getBATUid();
			key = dataServiceCode.preDefinedObjAttribute[name?3:4] ;
			idlen = 24;
			type   = 0x12; 
		}
		
		byte []out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1, 2
								,dcmd.getObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key)
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		
		try { chkStatus(output);} catch (Exception e) {}
		
		Tool.getInt(output, 20, 2);
		int attriLen= 		Tool.getInt(output, 16, 2);
		int attriOff= 		Tool.getInt(output, 18, 2);
		ret =  new String(Tool.getByte(output, attriOff, attriLen));
		return ret;
	}
	
	public void setDataServiceObjectLabel(Object object, String key, String value) throws AgentException, EIException{
		// this method for sas, bas, bat, sms, smp
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = 0, BASUid = 0, BATUid = 0;
		int type = -1;
		//get SASUid , BASUid , BATUid first
		if ( object instanceof SAS) {
			type = 0x01; 
			SASUid = ((SAS)object).getSASUid();
		}
		else if ( object instanceof BAS) {
			type = 0x11; 
			SASUid = ((BAS)object).getSASUid();
			BASUid = ((BAS)object).getBASUid();
		}
		else if ( object instanceof BAT) {
			type = 0x12;
			SASUid = ((BAT)object).getSASUid();
			BASUid = ((BAT)object).getBASUid();
			BATUid = ((BAT)object).getBATUid();
		}
		else if ( object instanceof SMS) {
			type = 0x21;
			SASUid = ((SMS)object).getSASUid();
			// An SMS has only one uid below the SAS, carried in the BAS slot.
			BASUid = ((SMS)object).getSMSUid();
		}
		else if ( object instanceof SMP) {
			type = 0x22;
			SASUid = ((SMP)object).getSASUid();
			BASUid = ((SMP)object).getSrcSMSUid();
			BATUid = ((SMP)object).getSMPUid();
		}
		// Setters expect only a 24-byte status reply, so chkStatus reads from a buffer holding no
		// value.
		byte []out = new byte[24];
		getControllerConfiguration(1, 2
				,dcmd.setObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key, value.getBytes())
				,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		chkStatus(output);
	}
	
	public void setSMPLabel(Object SmpOrSms, String key, String value) throws AgentException, EIException {
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, SMSUid = -1, SMPUid = -1;
		int  type = -1;
		if (SmpOrSms instanceof SMS) {
			type = 0x21; 
			SASUid = ((SMS)SmpOrSms).getSASUid();
			SMSUid = ((SMS)SmpOrSms).getSMSUid();
		} else if (SmpOrSms instanceof SMP) {
			type = 0x22; 
			SASUid = ((SMP)SmpOrSms).getSASUid();
			SMSUid = ((SMP)SmpOrSms).getSrcSMSUid();
			SMPUid = ((SMP)SmpOrSms).getSMPUid();
		}
		//we need to trim leading/tailing spaces
		byte [] attri= value.trim().getBytes();
		byte []out = new byte[24];
		getControllerConfiguration(1, 2
								,dcmd.setObjAttribute(head, type, SASUid, -1, SMSUid, SMPUid, key, attri)
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		chkStatus(output);		
	}
	
	public void setBATGroupLabel(BAT bat, String value) throws AgentException, EIException {
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1, BATUid = -1;
		String key =  dataServiceCode.preDefinedObjAttribute[0];
		int  type = 0x12; 
		
		SASUid = bat.getSASUid();
		BASUid = bat.getBASUid();
		BATUid = bat.getBATUid();
		
		//we need to trim leading/tailing spaces
		byte [] attri= value.trim().getBytes();
		byte []out = new byte[24];
		getControllerConfiguration(1, 2
				,dcmd.setObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key, attri)
				,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		chkStatus(output);
	} 

	public void setBASorBATLabel(Object BASorBAT, boolean name, String value) throws AgentException, EIException {
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1, BATUid = -1;
		String key;
		int idlen, type;
		if (BASorBAT instanceof BAS) {
			BAS bas = (BAS)BASorBAT;
			SASUid = bas.getSASUid();
			BASUid = bas.getBASUid();
			key = dataServiceCode.preDefinedObjAttribute[name?1:2];
			idlen = 16;
			type  = 0x11; 
		} else {
			BAT bat = (BAT)BASorBAT;
			SASUid = bat.getSASUid();
			BASUid = bat.getBASUid();
			BATUid = bat.getBATUid();
			key = dataServiceCode.preDefinedObjAttribute[name?3:4] ;
			idlen = 24;
			type   = 0x12; 
		}
		
		//we need to trim leading/tailing spaces
		byte [] attri= value.trim().getBytes();
		byte []out = new byte[24];
		getControllerConfiguration(1, 2
								,dcmd.setObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key, attri)
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		chkStatus(output);		
	}

	public void setPruneGroup(BAT bat) throws AgentException, EIException {
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		long SASUid = -1, BASUid = -1, BATUid = -1;
		int idlen = 24, type = 18;
		//get SASUid , BASUid , BATUid first
		SASUid = bat.getSASUid();
		BASUid = bat.getBASUid();
		BATUid = bat.getBATUid();
		String key = "BATPruneGroup";
		byte [] attri;
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			for (Iterator i = bat.backups.iterator();i.hasNext(); ) {
				BackupSchedule bak = (BackupSchedule) i.next();
				bs.write(bak.toListData());
			}
			// Backups are written back to back in list order, the same layout getPruneGroup reads.
			attri= bs.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			// If writing the list fails, the attribute is still set, with zero bytes.
			attri= new byte[0];
		}
		byte []out = new byte[24];
		getControllerConfiguration(1, 2
								,dcmd.setObjAttribute(head, type, SASUid, -1, BASUid, BATUid, key, attri)
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		chkStatus(output);		
	}

	public void initGlobalAttribute() throws AgentException, EIException {
		
		HashMap rc = new HashMap();
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int type = 0;
		int attriLen = 		0;
		int attriOff = 		0;
		byte [] out = null;
		for (int i=0;i<dataServiceCode.GlobalAttribute.length;i++) {
			// "ActivatableFeatures" only adds 19 bytes of headroom to the reply buffer; it is not
			// the requested key.
			out = new byte[40+"ActivatableFeatures".length()+dataServiceCode.GlobalAttribute[i].length()+1024];
			getControllerConfiguration(1, 2
								,dcmd.getObjAttribute(head, type, -1, -1, -1, -1, dataServiceCode.GlobalAttribute[i])
								,out);
			byte []output = (byte [])Tool.shiftByte(out, 16);
			chkStatus(output);		
			int size = 		Tool.getInt(output, 20, 2);
			attriLen =      Tool.getInt(output, 16, 2);
			attriOff =  	Tool.getInt(output, 18, 2);
			rc.put(dataServiceCode.GlobalAttribute[i], new Integer(Tool.getInt(output,attriOff,attriLen)));
		}
		// The map must be registered under 24 before initVolCopySupport runs, because that method
		// writes into the map it gets back from slot 24.
		dataManager.addData(24,rc);
		if(isVolCopySupported_EI ())
			initVolCopySupport();
		
	}

	public void initVolCopySupport() throws AgentException, EIException {
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int type = 0;
		byte [] out = null;
		out = new byte[40+"ActivatableFeatures".length()+"VolumeCopySplitMirrorSupportLevel".length()+1024];
		getControllerConfiguration(1, 2
								,dcmd.getObjAttribute(head, type, -1, -1, -1, -1, "VolumeCopySplitMirrorSupportLevel")
								,out);
		byte []output = (byte [])Tool.shiftByte(out, 16);
		chkStatus(output);		
		Tool.getInt(output, 20, 2);
		int attriLen =      Tool.getInt(output, 16, 2);
		int attriOff =  	Tool.getInt(output, 18, 2);
		dataManager.getEIObjectsInMap(24).put("VolumeCopySplitMirrorSupportLevel",new Integer(Tool.getInt(output,attriOff,attriLen)));
	}
	
	public void setSAS_Online_Recover_ClearSuspectData(Object obj, int index, int mask, int value) throws AgentException, EIException {
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		// Type stays 0x01 for all three objects; a media extent fills the second id slot and a BAS
		// the third.
		int type = 0x01; 
		byte [] out = new byte[24];
		if (obj instanceof SAS) {
			getControllerConfiguration(1, 2
					,dcmd.setObjParameter(head, type, ((SAS)obj).getSASUid(), -1, -1, -1
							, index, mask, value, null)	
					,out);
		} 
		else if (obj instanceof SASMediaExtent) {
			getControllerConfiguration(1, 2
					,dcmd.setObjParameter(head, type, ((SASMediaExtent)obj).getSASUid(), ((SASMediaExtent)obj).getMediaExtentUid(), -1, -1
							, index, mask, value, null)	
					,out);			
		}
		else if (obj instanceof BAS) {
			getControllerConfiguration(1, 2
					,dcmd.setObjParameter(head, type, ((BAS)obj).getSASUid(), -1, ((BAS)obj).getBASUid(), -1
							, index, mask, value, null)	
					,out);			
		}
		byte []output = (byte [])Tool.shiftByte(out,16);
		chkStatus(output);
	}
	
	public long setBASActive(long SASUid, long BASUid, long batID, int purge_prune_Id) throws AgentException, EIException {
		// On 371 firmware this delegates with size -1, so no size block is sent and batID comes
		// back unchanged.
		if(support371FW())
			return setBASActive(SASUid, BASUid, batID, purge_prune_Id,-1);
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte [] out = new byte[56];
		
		getControllerConfiguration(1, 2
								,dcmd.setBATActive(head, BASUid, batID , purge_prune_Id)	
								,out);
		byte []output = (byte [])Tool.shiftByte(out,16);
		// The zero-id check reads output at 24 and runs before chkStatus, so a zero id always
		// raises with the code from output offset 2.
		if (Tool.getLong(output,24,8) == 0) 
			throw new EIException(Tool.getInt(output,2,2),"Activate BAT return id is zero");
		chkStatus(output);
		return Tool.getLong(out,40,8);
	}

	/**
	 * Only for 371 firmware; otherwise returns -1 without sending anything. A size of -1 means no
	 * size block, so data stays 12 bytes: words 10, 0 and purge_prune_Id; a real size adds a
	 * 20-byte block, giving 32 bytes. On success the caller's batID is returned as given.
	 */
	public long setBASActive(long SASUid, long BASUid, long batID, int purge_prune_Id, long size ) throws AgentException, EIException {
		if(!support371FW())
			return -1;
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte [] out = new byte[48];
		byte [] data = new byte[size==-1?12:12+20];
		Tool.setValue(data,10,0,4);
		Tool.setValue(data,0,4,4);
		Tool.setValue(data,purge_prune_Id,8,4);
		if(size!=-1){
			Tool.setValue(data,18,12,4);
			Tool.setValue(data,0,16,4);
			Tool.setValue(data,8,20,4);
			// size is shifted left by 11 bits, i.e. multiplied by 2048, and written as 8 bytes:
			// size 3 gives 6144.
			Tool.setValue(data,size<<11,24,8);
		}
		//set param
		getControllerConfiguration(1, 2
								,dcmd.setObjParams(head, 0x12 ,SASUid , -1, BASUid, batID, data)	
								,out);
		
		byte []output = (byte [])Tool.shiftByte(out,16);
		chkStatus(output);
		return batID;
	}

	public void expandBAT(long SASUid, long BASUid, long batID, long size ) throws AgentException, EIException {
		if(!support371FW())
			return;
		
		byte []head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte [] out = new byte[48];
		// Same 20-byte block as the size part of the 371 activation (18, 0, 8, then size<<11),
		// sent as the whole parameter data. On older firmware this method returns without sending
		// anything.
		byte [] data = new byte[20];
		Tool.setValue(data,18,0,4);
		Tool.setValue(data,0,4,4);
		Tool.setValue(data,8,8,4);
		Tool.setValue(data,size<<11,12,8);
		//set param
		getControllerConfiguration(1, 2
								,dcmd.setObjParams(head, 0x12 ,SASUid , -1, BASUid, batID, data)	
								,out);
		
		byte []output = (byte [])Tool.shiftByte(out,16);
		chkStatus(output);
	}

	/**
	 * Adds at most one BAS per call: the first one with no affiliated logical media that is not
	 * already in list 34.
	 */
	public void checkBASforVirtualVolume() {
		
		dataManager.getEIObjects(21);
		ArrayList BASs = dataManager.getEIObjects(22);
		ArrayList BASsForVolumes = dataManager.getEIObjects(34);
		
		for(Iterator iBASs = BASs.iterator();iBASs.hasNext();) {
			BAS bas = (BAS)iBASs.next();
			if(bas.getAffLogicalMediaId() != 0 )
				continue;
			if(!BASsForVolumes.contains(bas)){
					BASsForVolumes.add(bas);
					break;
				} 
		}
	}
	/**
	 * Puts into list 35 each BAT whose BAS id string matches a BAS in list 34; BATs already in 35
	 * are not added again. Matching is by id string, not object identity. Reads list 34, so it
	 * runs after checkBASforVirtualVolume.
	 */
	public void checkVirtualVolume() {
		
		ArrayList BASsForVolumes = dataManager.getEIObjects(34);
		ArrayList VirtualVols = dataManager.getEIObjects(35);
		ArrayList BATs = dataManager.getEIObjects(23);
		
		String basIdA;
		String basIdB;
		for (Iterator iBATs = BATs.iterator();iBATs.hasNext();) {
			BAT bat = (BAT)iBATs.next();
			basIdA = bat.getBASIdString();
			for(Iterator iBASs = BASsForVolumes.iterator();iBASs.hasNext();) {
				BAS basv = (BAS)iBASs.next();
				basIdB = basv.getBASIdString();
				if(basIdA.equals(basIdB)){
					if(!VirtualVols.contains(bat)){
						VirtualVols.add(bat);
						break;
					} 
				}
			}
		}
	}

	/**
	 * A BAS goes into list 39 when its affiliated logical media id string equals the id string of
	 * a BAT in list 35. Needs checkVirtualVolume to have filled 35 first.
	 */
	public void checkBASforVirtualSnapshot() {
		
		ArrayList VirtualVols = dataManager.getEIObjects(35);
		ArrayList BASs = dataManager.getEIObjects(22);
		ArrayList BASsForSnapshots = dataManager.getEIObjects(39);
		
		for(Iterator iBASs = BASs.iterator();iBASs.hasNext();) {
			BAS basix = (BAS)iBASs.next();
			
			String logMediaId = basix.getAffLogicalMediaIdString();
			for (Iterator iBATs = VirtualVols.iterator();iBATs.hasNext();) {
				BAT bat = (BAT)iBATs.next();
				String batId = bat.getBATIdString();
				if(logMediaId.equals(batId)){
					if(!BASsForSnapshots.contains(basix)){
						BASsForSnapshots.add(basix);
						break;
					} 
				}
			}				
		}
	}

	/**
	 * Puts into list 36 each BAT whose BAS is in list 39, without duplicates. Runs after
	 * checkBASforVirtualSnapshot.
	 */
	public void checkVirtualSnapshots() {
		
		ArrayList BASsForSnapshots = dataManager.getEIObjects(39);
		ArrayList BATs = dataManager.getEIObjects(23);
		ArrayList VirtualSnapshots = dataManager.getEIObjects(36);
		
		for (Iterator iBATs = BATs.iterator();iBATs.hasNext();) {
			BAT bat = (BAT)iBATs.next();
			String basIdA = bat.getBASIdString();
			for(Iterator iBASs = BASsForSnapshots.iterator();iBASs.hasNext();) {
				BAS basv = (BAS)iBASs.next();
				String basIdB = basv.getBASIdString();
				if(basIdA.equals(basIdB)){
					if(!VirtualSnapshots.contains(bat)){
						VirtualSnapshots.add(bat);
						break;
					} 
				}
			}
		}
	
	}

	/**
	 * Adds to list 40 each BAS whose affiliated logical media id equals that of an SMP's source
	 * SMS. There is no contains check here, so repeats can be added.
	 */
	public void checkBASforVolPairAsync() {
		
		ArrayList BASs = dataManager.getEIObjects(22);
		ArrayList SMPs = dataManager.getEIObjects(32);
		ArrayList BASsForVolPairAsync = dataManager.getEIObjects(40);
		
		for(Iterator iBASs = BASs.iterator();iBASs.hasNext();) {
			BAS basix = (BAS)iBASs.next();
			
			long affUid = basix.getAffLogicalMediaId();
			for (Iterator iSMPs = SMPs.iterator();iSMPs.hasNext();) {
				SMP smp = (SMP)iSMPs.next();
				SMS sms = getSMSObject(smp.getSrcSMSUid());
				if(sms.getAffLogicalMediaId()==affUid)
					BASsForVolPairAsync.add(basix);
					
				sms = getSMSObject(smp.getSrcSMSUid());
				if(sms.getAffLogicalMediaId()==affUid)
					BASsForVolPairAsync.add(basix);
			}				
		}
	}
}
