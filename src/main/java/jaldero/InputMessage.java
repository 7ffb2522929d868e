/*
 * Copies a received request into a private array and reads header fields from it, either by flag
 * through the pattern table of (flag, offset, size) rows or by raw offset. checkHeaderCRC checks
 * the length, input size, magic bytes and CRC32, and returns 350 if all pass and 351 otherwise.
 */
package jaldero;

import java.util.zip.CRC32;

import tool.Tool;

public class InputMessage {
	//Flag definition
	    final int FD_MAGIC=0x1;
	    final int FD_OPCODE=0x2;
	    final int FD_PACKTYPE=0x4;
	    final int FD_REQUESTID=0x8;
	    final int FD_OUTPUTSIZE=0x10;
	    final int FD_INPUTSIZE=0x20;
	    final int FD_PROMAJOR=0x40;
	    final int FD_RPOMINOR=0x80;
	    final int FD_REQUESTIP=0x100;
	    final int FD_DEVICEID=0x200;
	    final int FD_SINDEX=0x400;
	    final int FD_PWDLEN=0x800;
	    final int FD_FILEPOS=0x1000;
	    final int FD_DATALEN=0x2000;
	    final int FD_ACKINDEX=0x4000;
	    byte[] msg;

		//flag, offset, size
		int[][] pattern={{FD_MAGIC,0,2},{FD_OPCODE,4,2},{FD_PACKTYPE,8,1},{FD_REQUESTID,12,4},
				{FD_OUTPUTSIZE,16,4},{FD_INPUTSIZE,20,4},
				{FD_PROMAJOR,42,1},{FD_RPOMINOR,43,1},{FD_REQUESTIP,44,4},{FD_DEVICEID,40,4},{FD_SINDEX,44,4},
				{FD_PWDLEN,48,1},{FD_FILEPOS,52,4},{FD_DATALEN,56,4},{FD_ACKINDEX,44,4}
				};
		/**
		 * Only the first size bytes of buf are kept.
		 */
		public InputMessage(byte[] buf,int size){
		   msg=new byte[size];
		   System.arraycopy(buf,0,msg,0,size);	    	 
		}			
		/**
		 * Scans the table and reads the first row whose flag matches, returning -1 for an unknown
		 * flag. REQUESTIP, SINDEX and ACKINDEX all read the same bytes at 44.
		 */
		public int getValue(int fd){
			int rc=-1;
			for(int i=0;i<pattern.length;i++){
				if(pattern[i][0]==fd) {
					rc=Tool.getInt(msg, pattern[i][1],pattern[i][2]);
					break;
				}
			}
			return rc;
		}
		public long getValueL(int fd){
			long rc=-1;
			for(int i=0;i<pattern.length;i++){
				if(pattern[i][0]==fd) {
					rc=Tool.getInt(msg, pattern[i][1],pattern[i][2]);
					break;
				}
			}
			return rc;
		}
		public int getValue(int offset,int size){
			int rc=(int)Tool.getInt(msg, offset, size);
			return rc;
		}
	public int checkHeaderCRC() {
		    	int rc=350;	    	
		    	if(msg.length<44){
		    		rc=351;
		    		return rc;
		    	}
		    	// 32 is FD_INPUTSIZE, the 4-byte field at offset 20, and it must fit inside the
		    	// bytes after the 44-byte frame.
		    	int insize=getValue(32);
		    	if(insize<0 || insize>msg.length-44){
		    		rc=351;
		    		return rc;
		    	}
		    	
		    if((msg[0] & 0xff)==0xfa && (msg[1] & 0xff)==0xae){
		       CRC32 crc =new CRC32(); 
		       crc.update(msg,0,msg.length-4);		       
		       long checksum=crc.getValue();
		       crc=null;
		       System.out.println("CRC:"+checksum+" "+Tool.getLong(msg,insize+40,4));
		       // The checksum covers msg.length-4 bytes but is compared with the value at
		       // insize+40; both point at the same place when the message is exactly 44+insize
		       // bytes.
		       if(checksum!=Tool.getLong(msg,insize+40,4)){
		        rc=351;
		        return rc;
		       }
		     
		       return rc;
		    }
		   rc=351; 
		    return rc;
		    
		}
}
