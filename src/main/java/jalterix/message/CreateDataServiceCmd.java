/*
 * Builds byte-array request messages that create, query, change and delete storage objects and
 * media extents, along with the identifier and parameter blocks those messages carry. The object
 * commands follow one path. A helper such as getBASstruct or getSASIdStruct fills a fixed-layout
 * block. The builder then puts it behind an 8-byte command header, whose byte 4 is an operation
 * code and byte 5 an object type, and prepends a 4-byte head. The class keeps no fields, so calls
 * are independent and can come in any order. Every field write goes through Tool.setValue except
 * one word, which uses Tool.setValueInBig.
 */
package jalterix.message;

import jalterix.Device;

import tool.Tool;

/**
 * No fields are declared; every method allocates and returns a new array.
 */
public class CreateDataServiceCmd {
	
	//struct createObjectIn.objInterfaceIdentifier
	public byte[] getInitObjInterfaceIdentifier(String identifierString){
		byte maj,min;
		maj=0x00;
		min=0x00;
		byte[] dataBlock=initObjInterfaceIdentifierStruc(identifierString);
			
		// The 12-byte prefix comes before the identifier block. For identifierString "abc",
		// initObjInterfaceIdentifierStruc returns 4+3=7 bytes, so rc is 19 bytes.
		byte[] rc=new byte[12+dataBlock.length];
		
		Tool.setValue(rc, 0, 0, 4);
		Tool.setValue(rc, maj, 4, 1);
		Tool.setValue(rc, min, 5, 1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, dataBlock.length, 8, 2);
		// Bytes 10-11 hold 12, the offset where the next line copies the block, and bytes 8-9 hold
		// its length.
		Tool.setValue(rc, 12, 10, 2);
		Tool.setValue(rc, dataBlock ,12, dataBlock.length);
		
		return rc;
	}
	//struct objIdentKnown
	public byte[] getObjIdentifierKnow(int objInterfaceIdCode){
		// Four bytes: the interface id code in the first two and two reserved zero bytes after it.
		byte[] rc=new byte[4];
		Tool.setValue(rc, objInterfaceIdCode, 0, 2);
		Tool.setValue(rc, 0, 2, 2);//rsvd
		return rc;
	}
	/**
	 * Builds the identifier block: a two-byte id that is always 0, a two-byte length, then the
	 * string bytes. The length comes from String.length(), and that same count sizes the array and
	 * limits the copy from getBytes().
	 */
	public byte[] initObjInterfaceIdentifierStruc(String identifierString){
				
		String OII=identifierString;
		int OIIL=OII.length();
		int ObjInterfaceId=0;
		
		// For "abc" this allocates 7 bytes, with 3 written at offset 2 and the text starting at
		// offset 4.
		byte[] rc=new byte[4+OIIL];
		Tool.setValue(rc, ObjInterfaceId, 0, 2);
		Tool.setValue(rc, OIIL, 2, 2);
		Tool.setValue(rc, OII.getBytes(), 4, OIIL);
		return rc;
		
	}
	//struct createExtendedSASME_Parm
	public byte[] create_extend_SASME(byte[] head, int op, long SASUid, long MEUid, long ldID, int partIdx, long MEOffset, long MESize, int dataAreaSectionSize, int inodeTableEntrySize){
		// The 52-byte block from getSASMEstruct follows an 8-byte command header. op goes to byte
		// 4, and the constant 1 goes to byte 5, the slot the other builders fill with an object
		// type.
		byte[] dataBlock=getSASMEstruct(SASUid, MEUid, ldID, partIdx, MEOffset, MESize, dataAreaSectionSize, inodeTableEntrySize);
		
		byte[] rc=new byte[8+dataBlock.length];
		byte maj=0x00;
		byte min=0x00;
		rc[0]=maj;
		rc[1]=min;
		// Bytes 2-3 carry 1, the value the create, get, set and delete builders in this class all
		// write here.
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, op, 4, 1);
		Tool.setValue(rc, 1, 5, 1);
		Tool.setValue(rc, 0, 6, 2);
		Tool.setValue(rc, dataBlock,8 ,dataBlock.length);

		// The result is the 4-byte head followed by rc: 12+52=64 bytes, which equals 4+rc.length.
		byte[] ret=new byte[12+dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
//struct M4Parms
	public byte[] getSASMEstruct(long SASUid, long MEUid, long ldID, int partIdx, long MEOffset, long MESize, int dataAreaSectionSize, int inodeTableEntrySize){
		byte maj=0x00;
		byte min=0x00;
		// Fixed 52-byte block. The two uids take 8 bytes each at 4 and 12, ldID and partIdx take 4
		// bytes at 20 and 24, and the offset and size take 8 bytes at 28 and 36. Bytes 46-51 are
		// zeroed.
		byte[] rc=new byte[52];
		rc[0]=maj;
		rc[1]=min;
		
		Tool.setValue(rc, 0, 2, 2);
		Tool.setValue(rc, SASUid, 4, 8);
		Tool.setValue(rc, MEUid, 12, 8);
		Tool.setValue(rc, ldID, 20, 4);
		Tool.setValue(rc, partIdx, 24, 4);
		Tool.setValue(rc, MEOffset, 28, 8);
		Tool.setValue(rc, MESize, 36, 8);
		// Each of the two size arguments gets a single byte of room.
		Tool.setValue(rc, dataAreaSectionSize, 44, 1);
		Tool.setValue(rc, inodeTableEntrySize, 45, 1);
		Tool.setValue(rc, 0, 46, 2);
		Tool.setValue(rc, 0, 48, 4);
		
		return rc;
	}
	
	//struct createObjectIn BASUid-->objIdentifier.objIdentUid
	public byte[] createBAS(byte[] head, long SASUid, long BASUid, int ldID, int partIdx, int dataBlkIndex, int maxBATBlocksForCreate){
		// The 52-byte block sits after an 8-byte header, so rc is 60 bytes and the returned array
		// is 64.
		byte[] dataBlock=getBASstruct(SASUid, BASUid, ldID, partIdx, dataBlkIndex, maxBATBlocksForCreate);
		
		byte maj,min;
		maj=0x00;
		min=0x00;
		byte[] rc=new byte[8+dataBlock.length];
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, Device.createCode, 4, 1);
		// Type 17 is the value the type switches below map to the BAS identifier block.
		Tool.setValue(rc, 17, 5, 1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);
		
		byte[] ret=new byte[12+dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	//struct createObjectIn SMSUid-->objIdentifier.objIdentUid
	public byte[] createSMS(byte[] head, long SASUid, long SMSUid, int ldID, int partIdx, int dataBlkIndex, int numOfVBUT, int maxOfVLT){
		// getCreateSMSstruct returns 48 bytes, so rc is 56 bytes and the result 60.
		byte[] dataBlock=getCreateSMSstruct(SASUid, SMSUid, ldID, partIdx, dataBlkIndex, numOfVBUT, maxOfVLT);
		
		byte maj,min;
		maj=0x00;
		min=0x00;
		byte[] rc=new byte[8+dataBlock.length];
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, Device.createCode, 4, 1);
		// Type 33 matches the SMS case of the type switches below.
		Tool.setValue(rc, 33, 5, 1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);
		
		byte[] ret=new byte[12+dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	//struct createObjectIn SMPUid-->objIdentifier.objIdentUid
	public byte[] createSMP(byte[] head,long sourceSMSUid,long destinationSMSUid){
		// The two SMS uids are passed as the source and destination uids of getCreateSMPstruct.
		// Its 36-byte block makes the result 48 bytes.
		byte[] dataBlock=getCreateSMPstruct(sourceSMSUid, destinationSMSUid);
		
		byte maj,min;
		maj=0x00;
		min=0x00;
		byte[] rc=new byte[8+dataBlock.length];
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, Device.createCode, 4, 1);
		// Type 34 matches the SMP case of the type switches.
		Tool.setValue(rc, 34, 5, 1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);
		
		byte[] ret=new byte[12+dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	//struct createObjectIn BATUid-->objIdentifier.objIdentUid
	
	public byte[] createBAT(byte[] head,long BASUid,long BATUid){
		// getBATstruct returns 28 bytes, so rc is 36 bytes and the result 40.
		byte[] dataBlock= getBATstruct(BASUid, BATUid);
		byte[] rc=new byte[8+dataBlock.length];
		byte maj,min;
		maj=0x00;
		min=0x00;
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, Device.createCode, 4, 1);
		// Type 18 is the BAT type used in the type switches.
		Tool.setValue(rc, 18, 5, 1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);

		byte[] ret=new byte[12+dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	/**
	 * 28-byte BAT block. Bytes 4-11 are not written and stay zero from allocation. The BAS uid
	 * sits at 12 and the BAT uid at 20.
	 */
	public byte[] getBATstruct(long BASUid,long BATUid){
		byte maj,min;
		maj=0x00;
		min=0x00;
		byte[] rc=new byte[28];
		rc[0]=maj;
		rc[1]=min;

		Tool.setValue(rc, 0, 2, 2);
		Tool.setValue(rc, BASUid, 12, 8);
		Tool.setValue(rc, BATUid, 20, 8);
		
		return rc;
	}
	//struct setBATActive
	public byte[] setBATActive(byte[] head,long BASUid,long BATUid,int purge_prune_Id){
		// getActStruct returns 32 bytes, so rc is 40 bytes and the result 44.
		byte[] dataBlock=getActStruct( BASUid, BATUid, purge_prune_Id);
		byte maj,min;
		maj=0x00;
		min=0x00;
		byte[] rc=new byte[8+dataBlock.length];
		// These stores go into dataBlock, whose bytes 0-1 getActStruct already set to zero. Bytes
		// 0-1 of rc stay zero from allocation.
		dataBlock[0]=maj;
		dataBlock[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		// Operation code 37 with type 18, the BAT type. setExecuteSMP uses the same code 37 with
		// type 34.
		Tool.setValue(rc, 37,4,1);
		Tool.setValue(rc, 18, 5, 1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);
		
		byte[] ret=new byte[12+dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	//execute an SMP operation
	public byte[] setExecuteSMP(byte[] head,long SMPUid,int operationMask,int operationBitmap){
		// getExecuteStruct returns 16 bytes, giving rc 24 bytes and the result 28.
		byte[] dataBlock=getExecuteStruct(SMPUid, operationMask, operationBitmap);
		byte maj,min;
		maj=0x00;
		min=0x00;
		byte[] rc=new byte[8+dataBlock.length];
		dataBlock[0]=maj;
		dataBlock[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, 37,4,1);
		Tool.setValue(rc, 34, 5, 1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);
		
		byte[] ret=new byte[12+dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	/**
	 * 16-byte block: two version bytes and two zero bytes, the SMP uid at 4, then the mask and the
	 * bitmap as two bytes each at 12 and 14.
	 */
	public byte[] getExecuteStruct(long SMPUid,int operationMask,int operationBitmap){
		byte maj,min;
		maj=0x00;
		min=0x00;
		byte[] rc=new byte[16];
		rc[0]=maj;
		rc[1]=min;
		
		Tool.setValue(rc, 0, 2, 2);
		Tool.setValue(rc, SMPUid, 4, 8);
		Tool.setValue(rc, operationMask, 12, 2);
		Tool.setValue(rc, operationBitmap, 14, 2);
		
		return rc;
	}
	/**
	 * 32-byte block laid out like the 28 bytes of getBATstruct, with purge_prune_Id added as four
	 * bytes at 28. Bytes 4-11 stay zero.
	 */
	public byte[] getActStruct(long BASUid,long BATUid,int purge_prune_Id){
		byte maj,min;
		maj=0x00;
		min=0x00;
		byte[] rc=new byte[32];
		rc[0]=maj;
		rc[1]=min;
		
		Tool.setValue(rc, 0, 2, 2);
		Tool.setValue(rc, BASUid, 12, 8);
		Tool.setValue(rc, BATUid, 20, 8);
		Tool.setValue(rc, purge_prune_Id, 28, 4);
		
		return rc;
	}
	/*
	 * struct BASparms.createBASParms
	 * */
	public byte[] getBASstruct(long SASUid,long BASUid,int ldID,int partIdx,int dataBlkIndex,int maxBATBlocksForCreate){
		// Fixed 52 bytes. Bytes 20-27 and 44-51 are zeroed explicitly, dataBlkIndex gets only byte
		// 36, and bytes 37-39 are zero before maxBATBlocksForCreate at 40.
		byte[] rc=new byte[52];
		byte maj,min;
		maj=0x00;
		min=0x00;
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 0, 2, 2);
		Tool.setValue(rc, SASUid, 4, 8);
		Tool.setValue(rc, BASUid, 12, 8);
		Tool.setValue(rc, 0, 20, 8);
		Tool.setValue(rc, ldID, 28, 4);
		Tool.setValue(rc, partIdx, 32, 4);
		Tool.setValue(rc, dataBlkIndex, 36, 1);
		Tool.setValue(rc, 0, 37, 3);
		Tool.setValue(rc, maxBATBlocksForCreate, 40, 4);
		Tool.setValue(rc, 0, 44, 8);
		
		return rc;
	}
	/*
	 * struct BASparms.createBASParms, VVUid in place of ldID and partIdx
	 * */
	public byte[] getBASstruct(long SASUid,long BASUid,long VVUid,int dataBlkIndex,int maxBATBlocksForCreate){
		// Same 52-byte layout as the other getBASstruct overload.
		byte[] rc=new byte[52];
		byte maj,min;
		maj=0x00;
		min=0x00;
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 0, 2, 2);
		Tool.setValue(rc, SASUid, 4, 8);
		Tool.setValue(rc, BASUid, 12, 8);
		Tool.setValue(rc, 0, 20, 8);
		// The 8-byte VVUid covers bytes 28-35, the span that ldID and partIdx fill in the overload
		// above.
		Tool.setValue(rc, VVUid, 28, 8);
		Tool.setValue(rc, dataBlkIndex, 36, 1);
		Tool.setValue(rc, 0, 37, 3);
		Tool.setValue(rc, maxBATBlocksForCreate, 40, 4);
		Tool.setValue(rc, 0, 44, 8);
		
		return rc;
	}
	//struct SMSparms.createSMSParms
	public byte[] getCreateSMSstruct(long SASUid,long SMSUid,int ldID,int partIdx,int dataBlkIndex,int NumOfVBUT,int maxOfVLT){
		// 48 bytes. Bytes 0-39 follow the same layout as getBASstruct. NumOfVBUT then takes four
		// bytes at 40 and maxOfVLT two at 44, and bytes 46-47 are zero.
		byte[] rc=new byte[48];
		byte maj,min;
		maj=0x00;
		min=0x00;
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 0, 2, 2);
		Tool.setValue(rc, SASUid, 4, 8);
		Tool.setValue(rc, SMSUid, 12, 8);
		Tool.setValue(rc, 0, 20, 8);
		Tool.setValue(rc, ldID, 28, 4);
		Tool.setValue(rc, partIdx, 32, 4);
		Tool.setValue(rc, dataBlkIndex, 36, 1);
		Tool.setValue(rc, 0, 37, 3);
		Tool.setValue(rc, NumOfVBUT, 40, 4);
		Tool.setValue(rc, maxOfVLT, 44, 2);
		Tool.setValue(rc, 0, 46, 2);
		
		return rc;
	}
	//struct SMPparms.createSMPParms
	public byte[] getCreateSMPstruct(long sourceSMPUid,long destinationSMPUid){
		// 36 bytes. Bytes 4-11 are left zero, the two uids sit at 12 and 20, and bytes 28-35 are
		// zeroed.
		byte[] rc=new byte[36];
		byte maj,min;
		maj=0x00;
		min=0x00;
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 0, 2, 2);
		Tool.setValue(rc, sourceSMPUid, 12, 8);
		Tool.setValue(rc, destinationSMPUid, 20, 8);
		Tool.setValue(rc, 0, 28, 8);
		return rc;
	}
	/*
	 * get object attribute
	 * struct getObjAttribute & objAttriIdent
	 * */
	public byte[] getObjAttribute(byte[] head,int type,long SASUid,long MEUid,long BASUidOrSMSUid,long BATUidOrSMPUid,String key){
		// Types map to identifier blocks as follows: 0 uses the text "ActivatableFeatures" and
		// ignores every uid; 1 is SAS; 2 is SAS+ME; 17 is SAS+BAS; 18 is SAS+BAS+BAT; 33 is
		// SAS+SMS; 34 is SAS+source+SMP. Any other type leaves idBlock null, and the allocation
		// below then throws NullPointerException.
		byte[] idBlock=null;

		byte maj,min;
		maj=0x00;
		min=0x00;
		switch (type){
		case 0:
			idBlock=getGlobalAttributeIdStruct("ActivatableFeatures");
			break;
		case 1:
			idBlock=getSASIdStruct(SASUid);
			break;
		case 2:
			idBlock=getMEIdStruct(SASUid, MEUid);
			break;
		case 17:
			idBlock=getBASIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 18:
			idBlock=getBATIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		case 33:
			idBlock=getSMSIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 34:
			idBlock=getSMPIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		}
		// A 20-byte header, then idBlock, then the key bytes. For type 1 and key "abc", rc is
		// 8+8+3+12=31 bytes and the result 35.
		byte[] rc=new byte[8+idBlock.length+key.length()+12];
		
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, 19,4,1);
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, idBlock.length, 8, 2);
		// Offset/length pairs describe the two variable parts. The idBlock length is at 8 with its
		// offset 20 at 10. The key length is at 12 with its offset 20+idBlock.length at 14. In the
		// example above the key starts at 28.
		Tool.setValue(rc, 20, 10, 2);
		Tool.setValue(rc, key.length(), 12, 2);
		Tool.setValue(rc, 20+idBlock.length, 14, 2);
		// Bytes 16-17 hold 1024 and bytes 18-19 zero. setObjAttribute uses the same four bytes for
		// the attribute data's length and offset.
		Tool.setValue(rc, 1024, 16, 2);
		Tool.setValue(rc, 0, 18, 2);
		Tool.setValue(rc, idBlock, 20, idBlock.length);
		Tool.setValue(rc, key.getBytes(), 20+idBlock.length, key.length());
		
		byte[] ret=new byte[4+rc.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}

	/**
	 * set object attribute
	 * @param head
	 * @param type
	 * @param SASUid
	 * @param MEUid
	 * @param BASUidOrSMSUid
	 * @param BATUidOrSMPUid
	 * @param key
	 * @param attriData
	 * @return
	 * */
	public byte[] setObjAttribute(byte[] head,int type,long SASUid,long MEUid,long BASUidOrSMSUid,long BATUidOrSMPUid,String key,byte[]attriData){
		// Same type mapping as getObjAttribute, but type 0 has no case here. Like any unlisted
		// type, it leaves idBlock null.
		byte[] idBlock=null;

		byte maj,min;
		maj=0x00;
		min=0x00;
		switch (type){
		case 1:
			idBlock=getSASIdStruct(SASUid);
			break;
		case 2:
			idBlock=getMEIdStruct(SASUid, MEUid);
			break;
		case 17:
			idBlock=getBASIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 18:
			idBlock=getBATIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		case 33:
			idBlock=getSMSIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 34:
			idBlock=getSMPIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		}
		// Operation code 20, with room for attriData after the key. For type 2, key "ab" and 4
		// data bytes, rc is 8+16+2+4+12=42 bytes.
		byte[] rc=new byte[8+idBlock.length+key.length()+attriData.length+12];
		
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, 20,4,1);
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, idBlock.length, 8, 2);
		Tool.setValue(rc, 20, 10, 2);
		Tool.setValue(rc, key.length(), 12, 2);
		Tool.setValue(rc, 20+idBlock.length, 14, 2);
		Tool.setValue(rc, attriData.length, 16, 2);
		// A third pair, with its length at 16 and its offset here, locates attriData. In the
		// example above the data starts at 20+16+2=38.
		Tool.setValue(rc, 20+idBlock.length+key.length(), 18, 2);
		Tool.setValue(rc, idBlock, 20, idBlock.length);
		Tool.setValue(rc, key.getBytes(), 20+idBlock.length, key.length());
		Tool.setValue(rc, attriData, 20+idBlock.length+key.length(), attriData.length);
		
		byte[] ret=new byte[4+rc.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	/**
	 * set parameter
	 * @param head
	 * @param type
	 * @param SASUid
	 * @param MEUid
	 * @param BASUidOrSMSUid
	 * @param BATUidOrSMPUid
	 * @param index
	 * @param mask
	 * @param value
	 * @return
	 */
	public byte[] setObjParameter(byte[] head,int type,long SASUid,long MEUid,long BASUidOrSMSUid,long BATUidOrSMPUid,int index,int mask,int value){
		// Every public switch on type maps the same values to the same block builders. Only the
		// set of values covered differs between methods.
		byte[] idBlock=null;
		byte maj,min;
		maj=0x00;
		min=0x00;
		switch (type){
		case 1:
			idBlock=getSASIdStruct(SASUid);
			break;
		case 2:
			idBlock=getMEIdStruct(SASUid, MEUid);
			break;
		case 17:
			idBlock=getBASIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 18:
			idBlock=getBATIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		case 33:
			idBlock=getSMSIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 34:
			idBlock=getSMPIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		}
		// There is no offset/length pair here: idBlock starts right at byte 8 and is followed by a
		// 4-byte prefix and a 12-byte index/mask/value body. For type 2, rc is 8+16+4+12=40 bytes
		// and the result 44.
		byte[] rc=new byte[8+idBlock.length+4+12];
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, 18,4,1);
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, idBlock, 8, idBlock.length);

		// 0xc, the 12-byte body size, goes into the first two prefix bytes, and the next two stay
		// zero. For type 2, the index, mask and value then land at 28, 32 and 36.
		Tool.setValue(rc, 0xc, 8+idBlock.length, 2);
		Tool.setValue(rc, index, 12+idBlock.length, 4);
		Tool.setValue(rc, mask, 16+idBlock.length, 4);
		Tool.setValue(rc, value, 20+idBlock.length, 4);
		
		byte[] ret=new byte[4+rc.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	/**
	 * set Byte's parameter
	 * @param head
	 * @param type
	 * @param SASUid
	 * @param MEUid
	 * @param BASUidOrSMSUid
	 * @param BATUidOrSMPUid
	 * @param dataBlock
	 * @return
	 */
	public byte[] setObjParams(byte[] head,int type,long SASUid,long MEUid,long BASUidOrSMSUid,long BATUidOrSMPUid, byte[] dataBlock){
		byte[] idBlock=null;
		byte maj,min;
		maj=0x00;
		min=0x00;
		switch (type){
		case 1:
			idBlock=getSASIdStruct(SASUid);
			break;
		case 2:
			idBlock=getMEIdStruct(SASUid, MEUid);
			break;
		case 17:
			idBlock=getBASIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 18:
			idBlock=getBATIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		case 33:
			idBlock=getSMSIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 34:
			idBlock=getSMPIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		}
		// Here the body is the caller's dataBlock rather than index, mask and value. Its length
		// sits in the first two bytes of the 4-byte prefix, and the data starts at
		// 12+idBlock.length. For type 1 and 6 data bytes, rc is 8+8+4+6=26 bytes.
		byte[] rc=new byte[8+idBlock.length+4+dataBlock.length];
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, 18,4,1);
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, idBlock, 8, idBlock.length);

		Tool.setValue(rc, dataBlock.length, 8+idBlock.length, 2);
		Tool.setValue(rc, dataBlock, 8+idBlock.length+4, dataBlock.length);
		
		byte[] ret=new byte[4+rc.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	/**
	 * set parameter
	 * @param head
	 * @param type
	 * @param SASUid
	 * @param MEUid
	 * @param BASUidOrSMSUid
	 * @param BATUidOrSMPUid
	 * @param index
	 * @param value
	 * @return
	 */
	public byte[] setObjParameter(byte[] head,int type,long SASUid,long MEUid,long BASUidOrSMSUid,long BATUidOrSMPUid,int index,int value){
		byte[] idBlock=null;
		byte maj,min;
		maj=0x00;
		min=0x00;
		switch (type){
		case 1:
			idBlock=getSASIdStruct(SASUid);
			break;
		case 2:
			idBlock=getMEIdStruct(SASUid, MEUid);
			break;
		case 17:
			idBlock=getBASIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 18:
			idBlock=getBATIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		case 33:
			idBlock=getSMSIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 34:
			idBlock=getSMPIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		}
		// Layout matches the mask overload of setObjParameter: the prefix, then index, mask and
		// value at 12, 16 and 20 past idBlock.
		byte[] rc=new byte[8+idBlock.length+4+12];
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, 18,4,1);
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, idBlock, 8, idBlock.length);

		Tool.setValue(rc, 0xc, 8+idBlock.length, 2);
		Tool.setValue(rc, index, 12+idBlock.length, 4);
		// The mask slot is written as zero, so this call produces the same bytes as the mask
		// overload called with mask 0.
		Tool.setValue(rc, 0, 16+idBlock.length, 4);
		Tool.setValue(rc, value, 20+idBlock.length, 4);
		
		byte[] ret=new byte[4+rc.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	
	/**
	 * set parameter
	 * @param head
	 * @param type
	 * @param SASUid
	 * @param MEUid
	 * @param BASUid
	 * @param BATUid
	 * @param index
	 * @param mask
	 * @param value
	 * @param Stringdata
	 * @return
	 */
	public byte[] setObjParameter(byte[] head,int type,long SASUid,long MEUid,long BASUid,long BATUid,int index,int mask,int value,byte[] Stringdata){
		// Only types 1, 2, 17 and 18 are handled here. Types 33 and 34, like any other value,
		// leave idBlock null.
		byte[] idBlock=null;
		byte maj,min;
		maj=0x00;
		min=0x00;
		switch (type){
		case 1:
			idBlock=getSASIdStruct(SASUid);
			break;
		case 2:
			idBlock=getMEIdStruct(SASUid, MEUid);
			break;
		case 17:
			idBlock=getBASIdStruct(SASUid, BASUid);
			break;
		case 18:
			idBlock=getBATIdStruct(SASUid, BASUid, BATUid);
			break;
		}
		byte[] rc;
		// A null Stringdata means no string data, so only the fixed 12-byte body is allocated.
		if(Stringdata==null){
			rc=new byte[8+idBlock.length+4+12];
		}else{
			rc=new byte[8+idBlock.length+4+12+ Stringdata.length];
		}
		
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, 18,4,1);
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, idBlock, 8, idBlock.length);

		// The body size grows from 12 by the Stringdata length. With a 5-byte string and type 1,
		// this field reads 17, value sits at 28 and the string begins at 32, making rc
		// 8+8+4+12+5=37 bytes.
		Tool.setValue(rc, 0xc+(Stringdata==null?0:Stringdata.length), 8+idBlock.length, 2);
		Tool.setValue(rc, index, 12+idBlock.length, 4);
		Tool.setValue(rc, mask, 16+idBlock.length, 4);
		// Both branches write value the same way. Only the non-null branch appends the string
		// after it.
		if(Stringdata==null){
			Tool.setValue(rc, value, 20+idBlock.length, 4);
		}else{
			Tool.setValue(rc,value, 20+idBlock.length, 4);
			Tool.setValue(rc,Stringdata, 24+idBlock.length, Stringdata.length);
		}
		
		byte[] ret=new byte[4+rc.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	/**
	 * set parameter
	 * @param head
	 * @param type
	 * @param SASUid
	 * @param MEUid
	 * @param BASUid
	 * @param BATUid
	 * @param index
	 * @param Stringdata
	 * @return
	 */
	public byte[] setObjParameter(byte[] head,int type,long SASUid,long MEUid,long BASUid,long BATUid,int index,byte[] Stringdata){
		// Types 1, 2, 17 and 18 only, as in the Stringdata overload above.
		byte[] idBlock=null;
		byte maj,min;
		maj=0x00;
		min=0x00;
		switch (type){
		case 1:
			idBlock=getSASIdStruct(SASUid);
			break;
		case 2:
			idBlock=getMEIdStruct(SASUid, MEUid);
			break;
		case 17:
			idBlock=getBASIdStruct(SASUid, BASUid);
			break;
		case 18:
			idBlock=getBATIdStruct(SASUid, BASUid, BATUid);
			break;
		}
		// Stringdata must be non-null, since its length is read here to size rc.
		byte[] rc=new byte[8+idBlock.length+4+12+ Stringdata.length];
		
		
		
		
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, 18,4,1);
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, idBlock, 8, idBlock.length);
		
		Tool.setValue(rc, 0xc+Stringdata.length, 8+idBlock.length, 2);
		Tool.setValue(rc, index, 12+idBlock.length, 4);
		Tool.setValue(rc, 0, 16+idBlock.length, 4);
		// The mask slot is zero and the value slot carries the string length. The size therefore
		// appears both here and, plus 12, in the prefix. For a 5-byte string and type 17, the
		// string starts at 24+16=40.
		Tool.setValue(rc, Stringdata.length, 20+idBlock.length, 4);
		Tool.setValue(rc,Stringdata, 24+idBlock.length, Stringdata.length);
		
		
		
		byte[] ret=new byte[4+rc.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	/*
	 * get or delete object by id
	 * struct getObj & delObj:same struct
	 * */
	public byte[] get_or_delObj(byte[] head,int op,int type,long SASUid,long MEUid,long BASUidOrSMSUid,long BATUidOrSMPUid){
		// Uses the same identifier blocks as the attribute builders, except type 0, and sends them
		// with the caller's op code. Any unlisted type leaves dataBlock null.
		byte[] dataBlock=null;

		byte maj,min;
		maj=0x00;
		min=0x00;
		switch (type){
		case 1:
			dataBlock=getSASIdStruct(SASUid);
			break;
		case 2:
			dataBlock=getMEIdStruct(SASUid, MEUid);
			break;
		case 17:
			dataBlock=getBASIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 18:
			dataBlock=getBATIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		case 33:
			dataBlock=getSMSIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 34:
			dataBlock=getSMPIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		}
		// The identifier follows the 8-byte header directly. For type 18, the 24-byte block gives
		// rc 32 bytes and the result 36.
		byte[] rc=new byte[8+dataBlock.length];
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, op, 4, 1);
		Tool.setValue(rc,type,5,1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);
		
		byte[] ret=new byte[12+dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
		
	}
	//get or delete object by id determined
	public byte[] get_or_deleteObjById(byte[] head,int op,int type,byte[] dataBlock){
		// Same header as get_or_delObj, but the caller supplies the finished identifier block, so
		// no switch limits the type value.
		byte maj,min;
		maj=0x00;
		min=0x00;
		byte[] rc=new byte[8+dataBlock.length];
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, op, 4, 1);
		Tool.setValue(rc,type,5,1);
		Tool.setValue(rc, 0, 6, 2); //RSVD
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);
		
		// 4+rc.length equals the 12+dataBlock.length used by get_or_delObj.
		byte[] ret=new byte[4+rc.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}

	//struct objIdent.objIdentGlobalAttr
	public byte[] getGlobalAttributeIdStruct(String globalAttriId){
		
		// The array is exactly as long as the encoded string, with no length field or terminator.
		// For "ActivatableFeatures" in an ASCII-compatible default charset, that is 19 bytes.
		byte[] rc=new byte[globalAttriId.getBytes().length];
		Tool.setValue(rc, globalAttriId.getBytes(), 0, globalAttriId.getBytes().length );
		return rc;
	}
	//struct objIdent.objIdentSAS
	public byte[] getSASIdStruct(long SASUid){
		// Eight bytes holding the SAS uid. Every larger identifier block below starts with the
		// same eight bytes.
		byte[] rc=new byte[8];
		Tool.setValue(rc, SASUid, 0, 8);
		return rc;
	}
	//struct objIdent.objIdentME
	public byte[] getMEIdStruct(long SASUid,long MEUid){
		// 16 bytes: the SAS uid at 0 and the ME uid at 8. getBASIdStruct and getSMSIdStruct share
		// this layout with their own second uid.
		byte[] rc=new byte[16];
		Tool.setValue(rc, SASUid, 0, 8);
		Tool.setValue(rc, MEUid, 8, 8);
		return rc;
	}
	//struct objIdent.objIdentBAS
	public byte[] getBASIdStruct(long SASUid,long BASUid){
		byte[] rc=new byte[16];
		Tool.setValue(rc, SASUid, 0, 8);
		Tool.setValue(rc, BASUid, 8, 8);
		return rc;
	}
	//struct objIdent.objIdentSMS
	public byte[]getSMSIdStruct(long SASUid,long SMSUid){
		byte[] rc=new byte[16];
		Tool.setValue(rc, SASUid, 0, 8);
		Tool.setValue(rc, SMSUid, 8, 8);
		return rc;
	}
	//struct objIdent.objIdentSMP
	public byte[]getSMPIdStruct(long SASUid,long srcSMPUid,long SMPUid){
		// 24 bytes in three 8-byte slots, the same shape as getBATIdStruct.
		byte[] rc=new byte[24];
		Tool.setValue(rc, SASUid, 0, 8);
		Tool.setValue(rc, srcSMPUid, 8, 8);
		Tool.setValue(rc, SMPUid, 16, 8);
		return rc;
	}
	//struct objIdent.objIdentBAT
	public byte[] getBATIdStruct(long SASUid,long BASUid,long BATUid){
		byte[] rc=new byte[24];
		Tool.setValue(rc, SASUid, 0, 8);
		Tool.setValue(rc, BASUid, 8, 8);
		Tool.setValue(rc, BATUid, 16, 8);
		return rc;
	}
	//struct getMediaExtentIdList
	public byte[] getMediaExtentIdList(byte[] head, int listUpdateSN, int indexOfEntryToGet, int maxEntries){
		byte maj,min;
		maj=0x00;
		min=0x00;
		// Fixed 16-byte body: 1 at bytes 2-3, then a 4-byte sequence number, start index and entry
		// limit. The result is 20 bytes.
		byte[] rc=new byte[16];
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, listUpdateSN, 4, 4);
		Tool.setValue(rc, indexOfEntryToGet, 8, 4);
		Tool.setValue(rc, maxEntries, 12, 4);
		
		byte[] ret=new byte[4+rc.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	//struct getMediaExtentParameters
	public byte[] getMediaExtentParameters(byte[] head, int formatMajVer, int formatMinVer, byte[] MeId){
		byte maj,min;
		maj=0x00;
		min=0x00;
		byte[] rc=new byte[8+MeId.length];
		rc[0]=maj;
		rc[1]=min;
		// Bytes 2-3 carry 2, and the next field holds 8, the offset where MeId is written below.
		Tool.setValue(rc, 2, 2, 2);
		Tool.setValue(rc, 8, 4, 2);
		// The format versions take one byte each at 6 and 7. With a 16-byte MeId the result is
		// 4+8+16=28 bytes.
		Tool.setValue(rc, formatMajVer, 6, 1);
		Tool.setValue(rc, formatMinVer, 7, 1);
		Tool.setValue(rc, MeId, 8, MeId.length);
		
		byte[] ret=new byte[4+rc.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	//struct accessibilityLockManipulation
	public byte[] mediaExtentAccessibilityManipulation(byte[] head, int op, int MEformatMajVer, int MEformatMinVer,int sequenceNo,int index,byte[] MeId,int maxEntry,byte[] extendedHostInfo){
		byte maj,min;
		maj=0x00;
		min=0x00;
		// A 24-byte fixed part plus MeId, plus room for extendedHostInfo whenever it is non-null,
		// whatever op is.
		byte[] rc=new byte[24+MeId.length+(extendedHostInfo==null?0:extendedHostInfo.length)];
		rc[0]=maj;
		rc[1]=min;
		Tool.setValue(rc, 3, 2, 2);
		
		Tool.setValue(rc, op, 4, 1);
		// Bytes 8-9 hold 24, the offset where MeId starts. Bytes 5-7 are left zero.
		Tool.setValue(rc, 24, 8, 2);
		Tool.setValue(rc, MEformatMajVer, 10, 1);
		Tool.setValue(rc, MEformatMinVer, 11, 1);
		Tool.setValue(rc, sequenceNo, 12, 4);
		Tool.setValue(rc, index, 16, 4);
		Tool.setValue(rc, MeId, 24, MeId.length);
	
		// Only op 2 with host info stores an offset/length pair at 20 and 22, for info placed
		// right after MeId. With a 16-byte MeId and 36 bytes of info, the pair is 40 and 36.
		if(op==2&&extendedHostInfo!=null){
			Tool.setValue(rc, 24+MeId.length, 20, 2);
			Tool.setValue(rc, extendedHostInfo.length, 22, 2);
			Tool.setValue(rc, extendedHostInfo, 24+MeId.length, extendedHostInfo.length);
		}else{
			// Otherwise the same four bytes at 20 hold maxEntry, so the two uses of this slot
			// never appear together.
			Tool.setValue(rc, maxEntry, 20, 4);
		}
		
		byte[] ret=new byte[4+rc.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		return ret;
	}
	//extended host info

	public byte[] setExtendedHostInfo(int formatMajVer,int formatMinVer,boolean readOnly,int masterDeviceUid,byte[] masterIpAddress,String masterHostIQN){
		
		// The size is a 16-byte header, plus 12 bytes for a device uid unless it is -1, plus 4 and
		// the address length for an address, plus 4 and the IQN length for an IQN. Device uid 5, a
		// 4-byte address and no IQN give 16+12+8=36 bytes.
		byte[] rc=new byte[16+(masterDeviceUid==-1?0:12)+(masterIpAddress==null?0:(4+masterIpAddress.length))+(masterHostIQN==null?0:4+masterHostIQN.length())];
		rc[0]=(byte)formatMajVer;
		rc[1]=(byte)formatMinVer;
		// -1 means no device uid. Header bytes 4-7 then hold offset 0 and length 0, the same
		// pattern used for the other absent parts.
		if(masterDeviceUid==-1){//NAN
			Tool.setValue(rc, 0,4,2);
			Tool.setValue(rc, 0, 6, 2);
		}else{
			// When present, the device part always sits at offset 16 with length 12.
			Tool.setValue(rc, 16,4,2);
			Tool.setValue(rc, 12, 6, 2);
			byte[] tmp=new byte[12];
			tmp[0]=0x00;
			tmp[1]=0x00;
			tmp[2]=0x00;
			tmp[3]=0x00;
			// Bytes 4-7 of this part are a fixed constant copied as is.
			tmp[4]=(byte)0x50;
			tmp[5]=(byte)0x0d;
			tmp[6]=(byte)0x02;
			tmp[7]=(byte)0x31;
			int by4Big=0;
			int by4;
			// readOnly sets bit 31, and masterDeviceUid fills the lower bits by OR, so readOnly
			// with uid 5 gives 0x80000005. A negative uid other than -1 sets bit 31 by itself.
			// This word is written with setValueInBig.
			by4=(readOnly==true?1:0)<<31;
			by4Big=by4 | masterDeviceUid;
			Tool.setValueInBig(tmp, by4Big, 8, 4);
			Tool.setValue(rc, tmp, 16,tmp.length);
		}
		if(masterIpAddress==null){//NAN
			Tool.setValue(rc, 0, 8, 2);
			Tool.setValue(rc, 0, 10, 2);
		}else{
			// The address part follows the device part: at offset 16 without a device uid and 28
			// with one.
			Tool.setValue(rc,16+(masterDeviceUid==-1?0:12), 8, 2);
			Tool.setValue(rc,4+masterIpAddress.length, 10, 2);
			byte[] tmp=new byte[4+masterIpAddress.length];
			tmp[0]=0x00;
			tmp[1]=0x00;
			// Byte 2 is 0x01 for a 4-byte address and 0x11 for any other length. Bytes 0-1 and 3
			// stay zero.
			tmp[2]=(byte) (0x01 | (masterIpAddress.length!=4?0x01<<4:0));
			Tool.setValue(tmp, masterIpAddress, 4, masterIpAddress.length);
			Tool.setValue(rc, tmp, 16+(masterDeviceUid==-1?0:12),tmp.length);
		}
		if(masterHostIQN==null){
			Tool.setValue(rc, 0, 12, 2);
			Tool.setValue(rc, 0, 14, 2);
		}else{
			// The IQN part comes after whichever earlier parts exist. With uid 5 and a 4-byte
			// address it starts at 36.
			Tool.setValue(rc,16+(masterDeviceUid==-1?0:12)+(masterIpAddress==null?0:(4+masterIpAddress.length)), 12, 2);
			Tool.setValue(rc,4+masterHostIQN.length(), 14, 2);
			byte[] tmp=new byte[4+masterHostIQN.length()];
			tmp[0]=0x00;
			tmp[1]=0x00;
			short by2;
			// Two bytes combine 0x01 with the IQN length shifted left by 4, so a 10-character IQN
			// gives 0xA1. The cast to short keeps only 16 bits, so lengths above 4095 lose their
			// high bits.
			by2=(short) (0x01 | masterHostIQN.length()<<4);
			Tool.setValue(tmp, by2, 2, 2);
			Tool.setValue(tmp, masterHostIQN.getBytes(), 4, masterHostIQN.length());
			Tool.setValue(rc, tmp, 16+(masterDeviceUid==-1?0:12)+(masterIpAddress==null?0:(4+masterIpAddress.length)),tmp.length);
		}
		return rc;
	}
	/**
	 * Builds the empty extended host info: a 16-byte header whose three offset/length pairs each
	 * point at 16, the end of the header, with length 0. setExtendedHostInfo instead stores 0 as
	 * the offset of an absent part.
	 */
	public byte[] unSetExtendedHostInfo(int formatMajVer,int formatMinVer){
		byte[] rc=new byte[16];
		
		rc[0]=(byte)formatMajVer;
		rc[1]=(byte)formatMinVer;
		Tool.setValue(rc, 16, 4, 2);
		Tool.setValue(rc, 0, 6, 2);
		Tool.setValue(rc, 16,8, 2);
		Tool.setValue(rc, 0, 10, 2);
		Tool.setValue(rc,16, 12, 2);
		Tool.setValue(rc,0, 14, 2);
		return rc;
	}
}
