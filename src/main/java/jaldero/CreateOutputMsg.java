/*
 * Builds reply frames that answer a parsed request. Each frame has a 40-byte header, a payload
 * starting at offset 40, and a CRC32 in the last 4 bytes. Every public builder follows the same
 * order: allocate 44 plus the payload length, call setHeader, write the payload at fixed offsets
 * through Tool.setValue, and call setCRC last. Each result is also kept in the shared field rc, so
 * every call replaces the previous frame there.
 */
package jaldero;

import jalterix.Device;
import jalterix.concurrent.ConcurrentHashMap;

import com.quadefen.Jnpc.NpcMain;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import tool.Tool;

public class CreateOutputMsg {
	/**
	 * Forty header bytes plus four CRC bytes, so a frame with an n-byte payload is 44+n long and
	 * its CRC starts at 40+n.
	 */
	final int BASESIZE=44;
	/**
	 * Holds the frame built by the most recent call to any builder.
	 */
	public byte[] rc;
	public CreateOutputMsg(){
		
	}
	/**
	 * Header-only reply that carries the caller's status and no payload, so the CRC sits at offset
	 * 40.
	 */
	public byte[] createMsg(InputMessage inMsg,int statusCode){
		 rc=new byte[BASESIZE];
		 setHeader(inMsg.msg,rc,statusCode,0);
		 setCRC(rc);
		 return rc;
	}
	/**
	 * Works on one snapshot of the group's threads. A first pass sizes the frame and a second pass
	 * fills it, and both keep only DeviceHandlers whose device is non-null with a nonzero uid, so
	 * the number of filled slots matches the allocation.
	 */
	public byte[] createGetAllDevice(InputMessage inMsg, ThreadGroup devicesGroup) {
		int count=devicesGroup.activeCount();
		Thread[] ts=new Thread[count];
		devicesGroup.enumerate(ts);
		count=0; int j=0;
		for(int i=0;i<ts.length;i++){
			if(ts[i] instanceof DeviceHandler){
				DeviceHandler devH=(DeviceHandler)ts[i];					
				if(devH.device!=null){
					System.out.println("devH.device "+devH.device);
					if(devH.device.uid!=0){   
						count++;  //ignore those device uid is zero
					}
				}
				
			}
		}
		// Each device takes a 16-byte record; three devices give 44+48=92 bytes.
		rc=new byte[BASESIZE+(count*16)];
		setHeader(inMsg.msg,rc,350,count*16);
		int j1=0;
		for(int i=0;i<ts.length;i++){
			try{
			if(ts[i] instanceof DeviceHandler){
				DeviceHandler devH=(DeviceHandler)ts[i];					
				if(devH.device!=null){
					
					if(devH.device.uid!=0){						
						// Record j starts at 40+16j: deviceID (4), uid (4), IPv4 bytes (4), port
						// (2), SSL flag (1), and one byte left at zero.
						Tool.setValue(rc, devH.device.deviceID, BASESIZE-4+(j1*16), 4);
						Tool.setValue(rc, devH.device.uid, BASESIZE+(j1*16), 4);
						byte[] ips=toIPByte(NpcMain.covert2StanrdIp(devH.device.getAgent().ip)); 
						Tool.setValue(rc, ips, BASESIZE+4+(j1*16), 4);
						Tool.setValue(rc, devH.device.getAgent().port, BASESIZE+8+(j1*16), 2);
						Tool.setValue(rc, devH.device.getAgent().useSSL?1:0, BASESIZE+10+(j1*16), 1);			
						j1++;
					}
				}
			}
			}catch(Exception e){
				// A failure inside a record leaves j1 unchanged, so the next device is written
				// into the same slot.
				e.printStackTrace();
			}
		}
		setCRC(rc);
		return rc;
	}
	/**
	 * Payload is deviceID at 40, uid at 44 and the page bytes from 48, so its length is the page
	 * length plus 8.
	 */
	public byte[] createGetDevicePage(InputMessage inMsg, DeviceHandler devH,byte[] pagedata) {
		rc=new byte[BASESIZE+pagedata.length+8];
		setHeader(inMsg.msg,rc,350,pagedata.length+8);
		Tool.setValue(rc, devH.device.deviceID, BASESIZE-4, 4);
		Tool.setValue(rc, devH.device.uid, BASESIZE, 4);
		System.arraycopy(pagedata, 0, rc, BASESIZE+4, pagedata.length);
		setCRC(rc);
		return rc;
	}
	/**
	 * Uses the same 16-byte slots as the thread-based overload but fills only the uid at 44+16i,
	 * so the other fields of each slot stay zero.
	 */
	public byte[] createGetAllDevice(InputMessage inMsg, List log) {
		int count=log.size();
		rc=new byte[BASESIZE+(count*16)];
		setHeader(inMsg.msg,rc,350,count*16);		
		for(int i=0;i<count;i++){
			LogName ln=(LogName)log.get(i);
			Tool.setValue(rc, ln.uid, BASESIZE+(i*16), 4);
		}
		setCRC(rc);
		return rc;
	}
	/**
	 * A one-byte length at 40 is followed by three zero bytes and then the key bytes from 44.
	 */
	public byte[] createGetAuthenticateKey(InputMessage inMsg, byte[] enval) {
		 rc=new byte[BASESIZE+4+enval.length];
		 setHeader(inMsg.msg,rc,350,4+enval.length);
		 Tool.setValue(rc, enval.length, BASESIZE-4, 1);
		 System.arraycopy(enval, 0, rc, BASESIZE, enval.length);
		 setCRC(rc);
		 return rc;
	}
	/**
	 * Eight-byte payload holding the uid at 40 and the size at 44.
	 */
	public byte[] createGetEvtLogSize(InputMessage inMsg, int uid, int size) {
		 rc=new byte[BASESIZE+8];		 
		 setHeader(inMsg.msg,rc,350,8);		
		 Tool.setValue(rc, uid, BASESIZE-4, 4);
		 Tool.setValue(rc, size, BASESIZE, 4);
		 setCRC(rc);
		 return rc;
	}
	/**
	 * Payload is the uid at 40, the index at 44 and the event bytes from 48; createGetEvent lays
	 * out the same frame.
	 */
	public byte[] createGetEventLog(InputMessage inMsg, byte[] evtByte,int index,int uid) {
		 rc=new byte[BASESIZE+evtByte.length+8];		 
		 setHeader(inMsg.msg,rc,350,evtByte.length+8);		
		 Tool.setValue(rc, uid, BASESIZE-4, 4);
		 Tool.setValue(rc, index, BASESIZE, 4);
		 System.arraycopy(evtByte, 0, rc, BASESIZE+4, evtByte.length);
		 setCRC(rc);
		 return rc;
	}
	public byte[] createGetEvent(InputMessage inMsg, byte[] evtByte,int index,int uid) {
		 rc=new byte[BASESIZE+evtByte.length+8];		 
		 setHeader(inMsg.msg,rc,350,evtByte.length+8);		
		 Tool.setValue(rc, uid, BASESIZE-4, 4);
		 Tool.setValue(rc, index, BASESIZE, 4);
		 System.arraycopy(evtByte, 0, rc, BASESIZE+4, evtByte.length);
		 setCRC(rc);
		 return rc;
	}
	public byte[] createGetDeviceErrInfo(InputMessage inMsg, HashMap errDevice, 
			int dataLen) {
		// dataLen is computed by the caller and must cover the index plus every device record
		// written below, or writes fall outside rc.
		rc=new byte[BASESIZE+dataLen];
		 setHeader(inMsg.msg,rc,350,dataLen);
		 // copy version and data type from the request
		    
		    int major=Tool.getInt(inMsg.msg, BASESIZE-4, 1);
		    // Bytes 40, 41 and 44 of the request are echoed to the same positions in the reply.
		    int minor=Tool.getInt(inMsg.msg, BASESIZE-3, 1);
		    int dataType=Tool.getInt(inMsg.msg, BASESIZE, 1);
		    int cntDev=errDevice.size();
		    Tool.setValue(rc, major, BASESIZE-4, 1);
		    Tool.setValue(rc, minor, BASESIZE-3, 1);
		    Tool.setValue(rc, dataType, BASESIZE, 1);
		    Tool.setValue(rc, cntDev, BASESIZE+2, 2);

			// Data structure (offsets relative to the data area):
			// 1, offset 6, amount of devices; device sets from offset 8, every set is 8 bytes
			//      sub1 => uid ==> 4 bytes
			//      sub1 => length of each device errinfo  => len = 2 bytes
			//      sub1 => offset to each device errinfo  => len = 2 bytes
			// 2, device 1 structure
			//      sub1 => deviceid ==> 4 bytes
			//      sub1 => ip ==> 4 bytes
			//      sub1 => port ==> 4 bytes
			//      sub1 => https/inband ==> 1 bytes  bit0 https, bit1 inband
			//      sub1 => modelname length => 2 bytes
			//      sub1 => offset to modelname from each device errinfo  => len = 2 bytes
			//      sub1 => controller name length => 2 bytes
			//      sub1 => offset to controller name from each device errinfo  => len = 2 bytes
			//      sub1 => number of data => example number 2  ==> 1 bytes
			//      sub1 => 1 bytes/2 bytes listed COMPONENT
		    // 3, device 2 structure, as the same as device 1 ,
		    // ***** note **** , don't change the sequence of the offset
		    int offset=8+(errDevice.size()*(4+2+2));
		    // Offsets here are relative to the payload start (absolute 40); with two devices the
		    // index entries sit at 8 and 16 and the first record at 8+2*8=24.
		    int len=0;
        Iterator it1=errDevice.keySet().iterator();
        int i=0;
        while(it1.hasNext()){
            try{
            Device device=(Device)it1.next();
            ConcurrentHashMap errData=(ConcurrentHashMap)errDevice.get(device);
            int cnt =errData.size();
            String modelName=device.getPage18().getModelName();
            String ctlrName= device.getPage18().getControllerName();
            // The record size is 24 fixed bytes, plus 4 per component, plus the byte lengths of
            // both names. For three components, model "AB" and controller "C" that is
            // 24+12+2+1=39. Names are measured with getBytes, so multi-byte characters count per
            // byte.
            len=8+16+(cnt*4)+modelName.getBytes().length
    					+ctlrName.getBytes().length;				
		int j=0;
		int errCnt = errData.size();
		Tool.setValue(rc, device.uid, BASESIZE+4+(i*8), 4);
		Tool.setValue(rc, len, BASESIZE+8+(i*8), 2);
		Tool.setValue(rc, offset, BASESIZE+8+2+(i*8), 2);
		Tool.setValue(rc, device.deviceID, offset+40, 4);
		Tool.setValue(rc, Tool.getIpByte(device.getAgent().ip), offset+44, 4);
		Tool.setValue(rc, device.getAgent().port, offset+48, 4);
		int tmp=0;
		// Bit 0 is SSL and bit 1 is inband, so both set gives 3.
		tmp|=(device.getAgent().useSSL)?1:0;
		tmp|=(device.getAgent().inband)?2:0;
		Tool.setValue(rc, tmp, offset+52, 1);
		Tool.setValue(rc, modelName.getBytes().length, offset+54, 2);
		// The model name follows the component list at record+24+4*errCnt, and the controller name
		// follows the model name.
		Tool.setValue(rc, offset+8+4+4+4+2+2+(errCnt*4), offset+56, 2);
		if(modelName.length()>0){
                    try{
			Tool.setValue(rc, modelName.getBytes(), offset+64+(errCnt*4), modelName.getBytes().length);
                    }catch(ArrayIndexOutOfBoundsException e){
		            e.printStackTrace();
                    }
		}
		Tool.setValue(rc, ctlrName.getBytes().length, offset+58, 2);
		Tool.setValue(rc, offset+8+4+4+4+2+2+(errCnt*4)+modelName.getBytes().length, offset+60, 2);
		if(ctlrName.length()>0){
			Tool.setValue(rc, ctlrName.getBytes(), offset+64+(errCnt*4)+modelName.getBytes().length, ctlrName.getBytes().length);
		}
		Tool.setValue(rc, errCnt, offset+62, 1);
		Iterator itt=errData.keySet().iterator();
        while(itt.hasNext()){                
		Integer COMPONENT=(Integer)itt.next();
		int cntErr=(Integer) errData.get(COMPONENT);
		Tool.setValue(rc, COMPONENT.intValue(), offset+64+(j*4), 1);
		Tool.setValue(rc, cntErr, offset+66+(j*4), 2);
		j++;
        }
		// The next device record starts directly after this one.
		offset+=len;
			}catch(Exception e){
				e.printStackTrace();
				// A failed device has its 8-byte index entry zeroed, and offset is not advanced,
				// so the following device reuses the same record space.
				Tool.setValue(rc, 0, BASESIZE+4+(i*8), 8);
			}
			i++;
		}
		setCRC(rc);
		return rc;
	}
	public byte[] createGetDeviceComponentInfo(InputMessage inMsg, DeviceHandler dh, int dataLen) {
		rc=new byte[BASESIZE+dataLen];
		 setHeader(inMsg.msg,rc,350,dataLen);
		 // The handler writes the whole payload starting at 40.
		 dh.makeDeviceComponentInfoData(rc,BASESIZE-4,0);
		 setCRC(rc);
		 return rc;
	}
	public void setHeader(byte[] in, byte[] out, int status, int inputSize) {
	 	// The request must hold at least 40 bytes. Magic, opcode and request id are echoed from
	 	// it, while packet type, status and size are replaced.
	 	System.arraycopy(in, 0, out,0,BASESIZE-4);
	 	out[8]=1;  // set the packetType to ACK
	 	// The status fills bytes 16–17, and clearing 18–19 zeroes the rest of the request's 4-byte
	 	// field at 16.
	 	out[18]=0;
	 	out[19]=0;
	 	Tool.setValue(out, status, 16, 2);
	 	Tool.setValue(out, inputSize, 20, 4);
	}
	private void setHeader(byte[] out, int opCode, int status, int inputSize) {
	    // Builds the header from scratch rather than from a request: magic at 0, header length 40
	    // at 2 and opcode at 4. The other header bytes rely on the array being newly zeroed.
	    Tool.setValue(out,0xAFFA, 0, 2);
		 	Tool.setValue(out,BASESIZE-4, 2, 2);
		 	Tool.setValue(out,opCode, 4, 2);	
	 	out[8]=1;  // set the packetType to ACK	 	
	 	Tool.setValue(out, status, 16, 2);
	 	Tool.setValue(out, inputSize, 20, 4);
	}
	private static void setCRC(byte[] msg){
	    // The checksum covers everything before the final 4 bytes, so it must be computed after
	    // every other write.
	    int len=msg.length-4;        //CRC offset        
	    CRC32 crc =new CRC32();
	    crc.update(msg,0,len);
	    long rc=crc.getValue();
	    for(int i=0;i<4;i++){
		// Least significant byte first: 0x12345678 is stored as 78 56 34 12.
		msg[len+i]=(byte)(rc & 0xff);
		rc>>=8;
	    }    	    
	}
	private static byte[] toIPByte(String ip){
	    byte[] rc=new byte[4];
		try {
			// Literal addresses convert directly; a name may trigger a DNS lookup. On failure four
			// zero bytes are returned.
			rc = InetAddress.getByName(ip).getAddress();
		} catch (Exception e) {			
			e.printStackTrace();
		}	      
		return rc;
	}



	
}
