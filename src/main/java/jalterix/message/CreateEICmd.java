/*
 * Builds request byte arrays for a controller command protocol; the caller sends each one and gets
 * nothing else back. Most methods allocate a new buffer, write two header bytes (fixed values or
 * the caller's major and minor), a two-byte opcode at offset 2, and then command fields at fixed
 * offsets, usually after a four-byte header. All multi-byte writes and array copies go through
 * Tool.setValue(target, value, offset, width). Several families share one opcode and are told
 * apart by a sub-code byte, such as 0x0037 with an action byte at 8, 0x0008 with a sub-code at 4,
 * and 0x0059 with a selector at 4. The class has no fields, so its methods can be called in any
 * order on any instance.
 */
package jalterix.message;

import jalterix.EIException;
import jalterix.data.Disk;
import jalterix.data.LogicalDrive;

import java.util.ArrayList;

import tool.Tool;

/**
 * Stateless request builder; each method returns its own buffer except setIssueSCSICmd, which
 * returns the caller's array.
 */
public class CreateEICmd {
	/**
	 * Reads a configuration page; the spec bytes follow the 8-byte header at offset 8, so the
	 * result is 8 + spec.length bytes.
	 */
	public byte[] getControllerConfig(int page,int subpage,byte[] spec) {
		byte[] rc=new byte[8+spec.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0001,2,2);//OpCode
		// && binds tighter than ||, so byte 5 is set to 1 for exactly two pairs, page 0 subpage 0
		// and page 5 subpage 2, and stays 0 otherwise.
		if (page==0&&subpage==0||page==5&&subpage==2)
			rc[5]=1;
		rc[6]=(byte)page;
		rc[7]=(byte)subpage;
		Tool.setValue(rc,spec,8,spec.length);
		return rc;
	}
	/**
	 * Same header as the spec overload, with nothing after byte 7.
	 */
	public byte[] getControllerConfig(int page,int subpage) {
		byte[] rc=new byte[8];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0001,2,2);//OpCode
		if (page==0&&subpage==0||page==5&&subpage==2)
			rc[5]=1;
		rc[6]=(byte)page;
		rc[7]=(byte)subpage;
		return rc;
	}
	/**
	 * Writes a configuration page. An optional port block and a length/reserved pair sit before
	 * the data. With page 1, subpage 0, port 2 and a 6-byte spec the size is 12+4+6=22: port at 8,
	 * zeros at 9..11, length 6 at 12..13, zeros at 14..15 and spec at 16..21. With port 0 and an
	 * empty spec the size is 16, and dataIndex fills 12..15 in place of data.
	 */
	public byte[] setControllerConfig(int page,int subpage,int portNumber,byte[] spec,int dataIndex){
		int bytecount=12;
		if(portNumber>0)
			bytecount+=4;
		if(spec.length==0)
			bytecount+=4;
		else
			bytecount+=spec.length;
		byte[] rc=new byte[bytecount];
		rc[0] = (byte)0x00;
		rc[1] = (byte)0x01;
		Tool.setValue(rc,0x02,2,2);
		if (page==0&&subpage==0||page==5&&subpage==2)
			rc[5]=1;
		rc[6] = (byte)page;
		rc[7] = (byte)subpage;
		int off=8;
		// The port block is added when bytecount counts it (portNumber > 0) but written when
		// portNumber != 0.
		if (portNumber!=0){
			rc[8] = (byte)portNumber;
			// off+=1 moves off to 9 before the 3 zero bytes go at 9..11; the next line brings off
			// to 12 so the length field follows the port block.
			Tool.setValue(rc,0x00,off+=1,3);
			off+=3;
		}
		Tool.setValue(rc,spec.length,off,2);
		off+=2;
		Tool.setValue(rc,0x00,off,2);
		off+=2;
		// An empty spec is replaced by the 4-byte dataIndex, which matches the 4 bytes reserved
		// for it in bytecount above; the length field still says 0.
		if(spec.length==0)
			Tool.setValue(rc,dataIndex,off,4);
		else
			Tool.setValue(rc,spec,off,spec.length);
		return rc;
	}
	/**
	 * Same as the port-less form of the overload above with a non-empty spec: length at 8..9,
	 * zeros at 10..11 and spec at 12.
	 */
	public byte[] setControllerConfig(int page,int subpage,byte[] spec){
		int bytecount=12+spec.length;
		byte[] rc=new byte[bytecount];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x02,2,2);
		if (page==0&&subpage==0||page==5&&subpage==2)
			rc[5]=1;
		rc[6] = (byte)page;
		rc[7] = (byte)subpage;
		Tool.setValue(rc,spec.length,8,2);
		Tool.setValue(rc,0x00,10,2);
		Tool.setValue(rc,spec,12,spec.length);
		return rc;
	}
	/**
	 * A bare 4-byte header with no parameters.
	 */
	public byte[] getDateTime(){
		byte[] rc=new byte[4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0005,2,2);//OpCode
		return rc;
	}
	/**
	 * The length of the data goes in 4..5 and the data itself from 8, so the buffer is 8 +
	 * spec.length bytes.
	 */
	public byte[] setDateTime(byte[] spec) {
		byte[] rc = new byte[8+spec.length];
		rc[0] = (byte)0x00;
		rc[1] = (byte)0x01;
		Tool.setValue(rc,0x0006,2,2);//OpCode
		Tool.setValue(rc,spec.length,4,2);//size
		Tool.setValue(rc,0x0,6,2);//reserve
		Tool.setValue(rc,spec,8,spec.length);
		return rc;
	}
	/**
	 * Bytes 0 and 1 come from the caller's version arguments, not fixed values; cid and devType
	 * are cast to one byte each, keeping their low 8 bits.
	 */
	public byte[] getChannelData(int cid,int devType,int proMajVer,int proMinVer){
		byte[] rc=new byte[6];
		rc[0]=(byte)proMajVer;
		rc[1]=(byte)proMinVer;
		Tool.setValue(rc,0x0011,2,2);//OpCode
		rc[4]=(byte)cid;
		rc[5]=(byte)devType;
		return rc;
	}
	/**
	 * Same addressing as getChannelData, followed by a two-byte spec length at 6..7 and the spec
	 * from 8.
	 */
	public byte[] setChannelData(int cid,int devType,int proMajVer,int proMinVer,byte[] spec){
		byte[] rc=new byte[8+spec.length];
		rc[0]=(byte)proMajVer;
		rc[1]=(byte)proMinVer;
		Tool.setValue(rc,0x0012,2,2);//OpCode
		rc[4]=(byte)cid;
		rc[5]=(byte)devType;
		Tool.setValue(rc,spec.length,6,2);//size
		Tool.setValue(rc,spec,8,spec.length);
		return rc;
	}
	/**
	 * Seven bytes: header plus channel, id and lun in one byte each.
	 */
	public byte[] getScsiTargetConfig(int proMajVer,int proMinVer,int cid,int id,int lun){
		byte[] rc=new byte[7];
		rc[0]=(byte)proMajVer;
		rc[1]=(byte)proMinVer;
		Tool.setValue(rc,0x0013,2,2);//OpCode
		rc[4]=(byte)cid;
		rc[5]=(byte)id;
		rc[6]=(byte)lun;
		return rc;
	}
	/**
	 * Byte 7 pads the address to 8 bytes; the spec length goes in 8..9, reserved 10..11, and the
	 * data from 12.
	 */
	public byte[] setScsiTargetConfig(int proMajVer,int proMinVer,int cid,int id,int lun,byte[] spec){
		byte[] rc=new byte[12+spec.length];
		rc[0]=(byte)proMajVer;
		rc[1]=(byte)proMinVer;
		Tool.setValue(rc,0x0014,2,2);//OpCode
		rc[4]=(byte)cid;
		rc[5]=(byte)id;
		rc[6]=(byte)lun;
		rc[7]=(byte)0x00;
		Tool.setValue(rc,spec.length,8,2);//size
		Tool.setValue(rc,0x0,10,2);//reserve
		Tool.setValue(rc,spec,12,spec.length);
		return rc;
	}
	/**
	 * Page 0 gets an 8-byte buffer and any other page a 20-byte one. Bytes 0..1 and everything
	 * past byte 5 are left at Java's zero default.
	 */
	public byte[] setResetStatistic(int pageNum,int flag){
		byte[] rc;
		if(pageNum==0) {//set Page0 command
			rc=new byte[8];
		}else{
			rc=new byte[20];
		}
		Tool.setValue(rc,0x008A,2,2);//OpCode
		rc[4]=(byte)pageNum;
		rc[5]=(byte)flag;
		return rc;
	}

	/**
	 * A fixed 24-byte request. Eight bytes are taken from each array into 8..15 and 16..23, and
	 * byte 6 stays zero.
	 */
	public byte[] getStatistic(int pageNum,int flag,int qualifier,byte[] parameterTargetQualifier,byte[] descriptor){
		byte[] rc=new byte[24];
		Tool.setValue(rc,0x0089,2,2);//OpCode
		rc[4]=(byte)pageNum;
		rc[5]=(byte)flag;
		rc[7]=(byte)qualifier;
		Tool.setValue(rc,parameterTargetQualifier,8,8);
		Tool.setValue(rc,descriptor,16,8);
		return rc;
	}



	/**
	 * The two leading bytes are both 0x00 here, unlike the 0x00 0x01 pair most methods use.
	 */
	public byte[] getPeripheralDevice() {
		byte[] rc=new byte[4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x00;
		Tool.setValue(rc,0x0029,2,2);
		return rc;
	}
	/**
	 * Channel and device type are masked to 8 bits; bytes 6..7 stay zero and the drive id fills
	 * 8..11.
	 */
	public byte[] getSCSIDriveDeviceList(int logicalChl, int devType,int logicalDriveID) {
		byte[] rc=new byte[12];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0021,2,2);//OpCode
		rc[4]=(byte)(logicalChl&0xff);
		rc[5]=(byte)(devType&0xff);
		Tool.setValue(rc,logicalDriveID,8,4);
		return rc;
	}
	/**
	 * Eight bytes: channel, id and lun each masked to one byte at 4..6, with byte 7 zero.
	 */
	public byte[] getSCSIDriveDevice(int logicalChl, int id, int lun) {
		byte[] rc=new byte[8];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0022,2,2);
		rc[4]=(byte)(logicalChl&0xff);
		rc[5]=(byte)(id&0xff);
		rc[6]=(byte)(lun&0xff);
		return rc;
	}
	/**
	 * The id goes in the four bytes after the header.
	 */
	public byte[] getLogicalDriveList(int id) {
		byte[] rc=new byte[8];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0031,2,2);
		Tool.setValue(rc,id,4,4);
		return rc;
	}
	/**
	 * Identical to getLogicalDrive347 except that byte 1 is 0x01 rather than 0x02.
	 */
	public byte[] getLogicalDrive342(long ldid) {
		byte[] rc=new byte[8];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0032,2,2);
		Tool.setValue(rc,ldid,4,4);
		return rc;
	}
	/**
	 * Byte 1 is 0x02 here; everything else, including opcode 0x0032 and the 4-byte id, matches
	 * getLogicalDrive342.
	 */
	public byte[] getLogicalDrive347(long ldid) {
		byte[] rc=new byte[8];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x02;
		Tool.setValue(rc,0x0032,2,2);
		Tool.setValue(rc,ldid,4,4);
		return rc;
	}
	/**
	 * Layout is id at 4..7, spec length at 8..9, reserved 10..11 and spec from 12, with the
	 * caller's Major and Minor in bytes 0 and 1.
	 */
	public byte[] setLogicalDrive(int Major,int Minor,int ldid, byte[] spec) {
		byte[] rc=new byte[8+4+spec.length];
		rc[0]=(byte)Major;
		rc[1]=(byte)Minor;
		Tool.setValue(rc,0x0033,2,2);//OpCode
		Tool.setValue(rc,ldid,4,4);
		Tool.setValue(rc,spec.length,8,2);
		Tool.setValue(rc,0x00,10,2);
		Tool.setValue(rc,spec,12,spec.length);
		// A hex dump of the finished request is printed as a side effect before returning.
		Tool.printHexBytes(rc, "setLogicalDrive i");
		return rc;
	}
	/**
	 * Opcode 0x0034 with the drive id at 4..7.
	 */
	public byte[] deleteLogicalDrive(int LDid) {
		byte[] rc=new byte[8];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0034,2,2);
		Tool.setValue(rc,LDid,4,4);
		return rc;
	}
	/**
	 * Byte 8 is the action byte of the 0x0037 family; 0x90 is the same value
	 * LogicalDriveExpandAbort writes, and bytes 9..11 are explicitly zeroed.
	 */
	public byte[] abortLogicalDrive(int LDid){
		byte[] rc=new byte[12];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0037,2,2);
		Tool.setValue(rc,LDid,4,4);
		rc[8]=(byte)0x90;
		Tool.setValue(rc,0x00,9,3);
		return rc;
	}
	/**
	 * Produces the same bytes as setLogicalDrive with Major 0 and Minor 1, including opcode
	 * 0x0033, but prints no hex dump.
	 */
	public byte[] shutdownLogicalDrive(int LDid, byte[] spec) {
		byte[] rc=new byte[8+4+spec.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0033,2,2);//OpCode
		Tool.setValue(rc,LDid,4,4);
		Tool.setValue(rc,spec.length,8,2);
		Tool.setValue(rc,0x00,10,2);
		Tool.setValue(rc,spec,12,spec.length);
		return rc;
	}
	/**
	 * The 16-byte layout uses action 0x10 at 8 and an online flag at 10, with the size in the four
	 * bytes at 12. isLD chooses 0x01 or 0x02 for byte 1.
	 */
	public byte[] expandLogicalDrive(boolean isLD, int LDid, long sizeInBytes, boolean isOnline) {
		byte[] rc=new byte[16];
		rc[0]=(byte)0x00;
		rc[1]= isLD ? (byte)0x01 : (byte)0x02;
		Tool.setValue(rc,0x0037,2,2);
		Tool.setValue(rc,LDid,4,4);
		rc[8]=(byte)0x10;
		rc[9]=(byte)0x00;
        rc[10]=isOnline ? (byte)0x01 : (byte)0x00;//1:Online;0:Off-Line
		rc[11]=(byte)0x00;
		Tool.setValue(rc,sizeInBytes,12,4);
		return rc;
	}
	/**
	 * Opcode 0x0039 carrying only the drive id.
	 */
	public byte[] completedLogicalDrive(int LDid) {
		byte[] rc=new byte[8];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0039,2,2);
		Tool.setValue(rc,LDid,4,4);
		return rc;
	}
	/**
	 * Builds 12 header bytes, with the disk count at 10..11, followed by one 4-byte entry per
	 * disk. With 3 disks the buffer is 24 bytes and the entries start at 12, 16 and 20. The raw
	 * list is cast element by element, so any non-Disk element throws ClassCastException.
	 */
	public byte[] LogicalDriveAddDisks(int LDid, ArrayList disk) {
		byte[] rc=new byte[8+4+disk.size()*4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0037,2,2);
		Tool.setValue(rc,LDid,4,4);
		rc[8]=(byte)0x11;
		rc[9]=(byte)0x00;
		Tool.setValue(rc,disk.size(),10,2);
		int offset=8+4;
		// Each entry is channel, SCSI id and LUN in one byte each, then a zero pad; offset++
		// advances one byte per field so entries stay 4 bytes apart.
		for(int i=0;i<disk.size();i++){
			Disk dsk=(Disk)disk.get(i);
			Tool.setValue(rc,dsk.getLogicalChannelNumber(),offset++,1);
			Tool.setValue(rc,dsk.getScsiID(),offset++,1);
			Tool.setValue(rc,dsk.getKeyIndex("SCSILUN"),offset++,1);//SCSILUN
			Tool.setValue(rc,0x00,offset++,1);
		}
		return rc;
	}

	/**
	 * Action 0x11 as in LogicalDriveAddDisks, but the count at 10..11 is left zero and no disk
	 * entries follow.
	 */
	public byte[] LogicalDriveRebuildAddConti(int LDid) {
		byte[] rc=new byte[8+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0037,2,2);
		Tool.setValue(rc,LDid,4,4);
		rc[8]=(byte)0x11;
		return rc;
	}
	/**
	 * Action 0x01; flag occupies byte 10. isLd chooses 0x01 or 0x02 for byte 1, as in
	 * expandLogicalDrive.
	 */
	public byte[] LogicalDriveRegenerateParity(boolean isLd, int LDid,int flag) {
		byte[] rc=new byte[8+4];
		rc[0]=(byte)0x00;
		rc[1]= isLd ? (byte)0x01 : (byte)0x02;
		Tool.setValue(rc,0x0037,2,2);
		Tool.setValue(rc,LDid,4,4);
		rc[8]=(byte)0x01;
		rc[9]=(byte)0x00;
		Tool.setValue(rc,flag,10,1);
		rc[11]=(byte)0x00;
		return rc;
	}
	/**
	 * Action byte 0 with bytes 8..11 all zero; the explicit writes match the array's default
	 * zeros.
	 */
	public byte[] LogicalDriveRebuild(int LDid) {
		byte[] rc=new byte[8+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0037,2,2);
		Tool.setValue(rc,LDid,4,4);
		rc[8]=(byte)0x00;
		rc[9]=(byte)0x00;
		rc[10]=(byte)0x00;
		rc[11]=(byte)0x00;
		return rc;
	}
	/**
	 * Produces exactly the same 12 bytes as LogicalDriveRebuildAbort for the same id.
	 */
	public byte[] LogicalDriveRegenerateParityAbort(int LDid){
		byte[] rc=new byte[8+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0037,2,2);
		Tool.setValue(rc,LDid,4,4);
		rc[8]=(byte)0x80;
		return rc;
	}

	/**
	 * Action 0x90, the same bytes abortLogicalDrive builds, except that here bytes 9..11 are left
	 * zero by default instead of written.
	 */
	public byte[] LogicalDriveExpandAbort(int LDid){
		byte[] rc=new byte[8+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0037,2,2);
		Tool.setValue(rc,LDid,4,4);
		rc[8]=(byte)0x90;
		return rc;
	}
	/**
	 * Action 0x80, identical to LogicalDriveRegenerateParityAbort.
	 */
	public byte[] LogicalDriveRebuildAbort(int LDid){
		byte[] rc=new byte[8+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0037,2,2);
		Tool.setValue(rc,LDid,4,4);
		rc[8]=(byte)0x80;
		return rc;
	}
	/**
	 * Action 0x12 as in LogicalDriveMigrate, with no parameter block or disk list.
	 */
	public byte[] LogicalDriveRebuildMigrateConti(int LDid){
		byte[] rc=new byte[8+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0037,2,2);
		Tool.setValue(rc,LDid,4,4);
		rc[8]=(byte)0x12;
		return rc;
	}
	/**
	 * The request is 28 bytes plus 4 per disk. Action 0x12 goes at 8, the disk count at 10..11,
	 * and stripSize cast to one byte at 12 with zeros at 13..15. After that come raidLev at 16,
	 * allmem at 17, nonRedundant at 18..19 and the shifted block count in the 8 bytes at 20..27.
	 * Disk entries use the same 4-byte form as LogicalDriveAddDisks and start at 28.
	 */
	public byte[] LogicalDriveMigrate(int LDid,int stripSize,int raidLev,int allmem,int nonRedundant,long numberofBlock,ArrayList disk) {
		byte[] rc=new byte[8+4+4+4+4+4+disk.size()*4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0037,2,2);
		Tool.setValue(rc,LDid,4,4);
		rc[8]=(byte)0x12;
		rc[9]=(byte)0x00;
		Tool.setValue(rc,disk.size(),10,2);
		Tool.setValue(rc,(byte)stripSize,12,1);
		Tool.setValue(rc,0x0,13,3);
		Tool.setValue(rc,raidLev,16,1);
		//allmem
		Tool.setValue(rc,allmem,17,1);
		//nonRedundant
		Tool.setValue(rc,nonRedundant,18,2);
		//numberofBlock
		Tool.setValue(rc,numberofBlock<<11,20,8);
		int offset=8+4+4+4+4+4;
		for(int i=0;i<disk.size();i++){
			Disk dsk=(Disk)disk.get(i);
			Tool.setValue(rc,dsk.getLogicalChannelNumber(),offset++,1);
			Tool.setValue(rc,dsk.getScsiID(),offset++,1);
    		Tool.setValue(rc,dsk.getKeyIndex("SCSILUN"),offset++,1);//SCSILUN
			Tool.setValue(rc,0x00,offset++,1);
		}
		return rc;
	}
	/**
	 * The layout matches LogicalDriveMigrate, but each member is a LogicalDrive written as a
	 * 4-byte id at 28, 32 and so on. Every list element must be a LogicalDrive, or the cast
	 * throws.
	 */
	public byte[] LogicalVolumeMigrate(int LVid,int stripSize,int raidLev,int allmem,int nonRedundant,long numberofBlock,ArrayList LD) {
		byte[] rc=new byte[8+4+4+4+4+4+LD.size()*4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0037,2,2);
		Tool.setValue(rc,LVid,4,4);
		rc[8]=(byte)0x12;
		rc[9]=(byte)0x00;
		Tool.setValue(rc,LD.size(),10,2);
		Tool.setValue(rc,(byte)stripSize,12,1);
		Tool.setValue(rc,0x0,13,3);
		Tool.setValue(rc,raidLev,16,1);
		//allmem
		Tool.setValue(rc,allmem,17,1);
		//nonRedundant
		Tool.setValue(rc,nonRedundant,18,2);
		//numberofBlock
		Tool.setValue(rc,numberofBlock<<(20-stripSize),20,8);
		int offset=8+4+4+4+4+4;
		for(int i=0;i<LD.size();i++){
			LogicalDrive ld=(LogicalDrive)LD.get(i);
			Tool.setValue(rc,ld.getLogicalDriveID(),offset,4);
			offset+=4;
		}
		return rc;
	}
	/**
	 * The spare's channel, id and lun go at 4..6 and LDid at 8..11 in both branches. Only byte 7
	 * differs: modeflag when support347FW is true, zero otherwise.
	 */
	public byte[] AddSpareDisk(boolean support347FW,int LDid, int LogicalChannelNumber, int scsiID, int SCSILUN, int modeflag) {
		byte[] rc=new byte[12];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0035,2,2);
		//interleave Ch
		Tool.setValue(rc,LogicalChannelNumber,4,1);
		//interleave ID
		Tool.setValue(rc,scsiID,5,1);
		//interleave lun
		Tool.setValue(rc,SCSILUN,6,1);
		if(!support347FW){
			rc[7]=(byte)0x00;
			//LD ID
			Tool.setValue(rc,LDid,8,4);
		}else{
			Tool.setValue(rc,modeflag,7,1);
			//LD ID
			Tool.setValue(rc,LDid,8,4);
		}

		return rc;
	}
	/**
	 * Bytes 4..7 are zero because no drive id applies. Mode goes at 8, priority at 10, and the
	 * disk address at 12..14.
	 */
	public byte[] DiskMediaScan(int mode, int priority, int channel,int scsiID,int SCSILUN) {
		byte[] rc=new byte[16];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0037,2,2);
		Tool.setValue(rc,0x00,4,4);
		Tool.setValue(rc,mode,8,1);
		rc[9]=(byte)0x00;
		Tool.setValue(rc,priority,10,1);
		rc[11]=(byte)0x00;
		Tool.setValue(rc,channel,12,1);
		Tool.setValue(rc,scsiID,13,1);
		Tool.setValue(rc,SCSILUN,14,1);
		rc[15]=(byte)0x00;
		return rc;
	}

	/**
	 * Same 16-byte layout as DiskMediaScan with a fixed mode byte of 0x91 and a zero priority.
	 */
	public byte[] DiskMediaScanAbort(int channel,int scsiID,int SCSILUN){
		byte[] rc= new byte[16];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0037,2,2);
		Tool.setValue(rc,0x00,4,4);
		Tool.setValue(rc,0x91,8,1);
		rc[9]=(byte)0x00;
		rc[10]=(byte)0x00;
		rc[11]=(byte)0x00;
		Tool.setValue(rc,channel,12,1);
		Tool.setValue(rc,scsiID,13,1);
		Tool.setValue(rc,SCSILUN,14,1);
		rc[15]=(byte)0x00;
		return rc;
	}
	/**
	 * Shares opcode 0x0039 with completedLogicalDrive, but the id field is zero and the disk
	 * address follows at 8..10.
	 */
	public byte[] completedDiskMediaScan(int channel, int SCSIID, int LUN){
		byte[] rc=new byte[12];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0039,2,2);
		Tool.setValue(rc,0x00,4,4);
		Tool.setValue(rc,channel,8,1);
		Tool.setValue(rc,SCSIID,9,1);
		Tool.setValue(rc,LUN,10,1);
		rc[11]=(byte)0x00;
		return rc;
	}
	/**
	 * Reuses opcode 0x0032 of getLogicalDrive342/347 and appends a 16-byte descriptor block after
	 * the zero id.
	 */
	public byte[] getLogicalDriveStripValueList(int raidLevel){
		byte[] rc = new byte[24];
    	rc[0] = (byte)0x00;
    	rc[1] = (byte)0x01;
    	Tool.setValue(rc,0x0032,2,2);//Logical Drive Information
    	Tool.setValue(rc,0x00,4,4);//must be "0", not the LD ID
		Tool.setValue(rc,0x00,8,4);//Descriptor type
		Tool.setValue(rc,0x03,12,4);//Descriptor count
		Tool.setValue(rc,0x0F,16,4);//Stripe Value List Descriptor Bit Mask
		Tool.setValue(rc,raidLevel,20,4);//RAID Level
		return rc;
	}
	/**
	 * The spec is copied straight after the 4-byte header, with no id or length field.
	 */
	public byte[] setNewLogicalDrive(byte[] spec){
		byte[] rc=new byte[4+spec.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0033,2,2);//OpCode
		Tool.setValue(rc,spec,4,spec.length);
		return rc;
	}

	/**
	 * Byte 1 is 0x02, and four zero bytes sit between the header and the spec, so the spec starts
	 * at 8 rather than 4.
	 */
	public byte[] setNewLogicalDrive347(byte[] spec){
		byte[] rc=new byte[8+spec.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x02;
		Tool.setValue(rc,0x0033,2,2);//OpCode
		Tool.setValue(rc,0x00,4,4);
		Tool.setValue(rc,spec,8,spec.length);
		return rc;
	}

	/**
	 * Opcode 0x0037 with the id at 4..7 and the spec copied from 8; the spec supplies the action
	 * byte itself.
	 */
	public byte[] setLogicalDiskRebuild(int LDid,byte[] spec) {

		byte[] rc=new byte[8+spec.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0037,2,2);//OpCode
		Tool.setValue(rc,LDid,4,4);
		Tool.setValue(rc,spec,8,spec.length);
		return rc;
	}

	/**
	 * Byte 8 is 0 here, while getPartitionData and getDataServicePartitionIdx write index+1 there;
	 * any index of 0 or more therefore gives a nonzero byte.
	 */
	public byte[] getPartitionAllData(long lvid){
		byte[] rc =new byte[12];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0041,2,2);//OpCode
		Tool.setValue(rc,lvid,4,4);
		Tool.setValue(rc,0x00,8,1);
		Tool.setValue(rc,0x00,9,3);
		return rc;
	}
	/**
	 * Same as the single-argument overload, but bytes 0 and 1 come from maj and min.
	 */
	public byte[] getPartitionAllData(int maj, int min,long lvid){
		byte[] rc =new byte[12];
		rc[0]=(byte)maj;
		rc[1]=(byte)min;
		Tool.setValue(rc,0x0041,2,2);//OpCode
		Tool.setValue(rc,lvid,4,4);
		Tool.setValue(rc,0x00,8,1);
		Tool.setValue(rc,0x00,9,3);
		return rc;
	}
	/**
	 * The partition index is sent 1-based: partitionIdx 0 becomes 1 at byte 8.
	 */
	public byte[] getDataServicePartitionIdx(long lvid,int partitionIdx){
		byte[] rc = new byte[12];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0041,2,2);//OpCode
		Tool.setValue(rc,lvid,4,4);
		Tool.setValue(rc,partitionIdx+1,8,1);
		Tool.setValue(rc,0x00,9,3);
		return rc;
	}
	/**
	 * Like getDataServicePartitionIdx, but with caller-supplied header bytes; PartitionIdex 2 is
	 * sent as 3.
	 */
	public byte[] getPartitionData(int maj, int min,long lvid,int PartitionIdex){
		byte[] rc =new byte[12];
		rc[0]=(byte)maj;
		rc[1]=(byte)min;
		Tool.setValue(rc,0x0041,2,2);//OpCode
		Tool.setValue(rc,lvid,4,4);
		Tool.setValue(rc,PartitionIdex+1,8,1);
		Tool.setValue(rc,0x00,9,3);
		return rc;
	}
	/**
	 * Byte 8 holds the number of 16-byte entries in spec, by integer division: 48 bytes give 3,
	 * and 50 bytes also give 3.
	 */
	public byte[] setPartitionData(long id,byte[] spec){
		byte[] rc= new byte[12+spec.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0042,2,2);//OpCode
		Tool.setValue(rc,id,4,4);
		Tool.setValue(rc,spec.length/16,8,1);
		Tool.setValue(rc,0x00,9,3);
		Tool.setValue(rc,spec,12,spec.length);
		return rc;
	}
	/**
	 * The fixed part is 24 bytes and the name bytes follow. partitionID+1 goes at 10, the name's
	 * byte length at 20..21, and 0x18 (24) at 22..23, which is the offset where the name starts.
	 * The length comes from getBytes(), so it counts bytes in the platform default charset rather
	 * than characters.
	 */
	public byte[] setPartitionData(long id,int partitionID, String partitionName){
		byte[] rc=new byte[24+partitionName.getBytes().length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0042,2,2);
		Tool.setValue(rc,id,4,4);

		Tool.setValue(rc,0x0,8,1);
		Tool.setValue(rc,0x0,9,1);
		Tool.setValue(rc,partitionID+1,10,1);
		Tool.setValue(rc,0x0,11,1);
		Tool.setValue(rc,0x0,12,8);
		Tool.setValue(rc,partitionName.getBytes().length,20,2);
		Tool.setValue(rc, 0x18,22,2);
		Tool.setValue(rc,partitionName.getBytes(),24,partitionName.getBytes().length);
		return rc;
	}
	/************SCSI LUN**************/

	public byte[] getScsiLunDef(int Channel ,int target_id,int lun_id,int hostid_idx,int hostid_cnt)
	{
		// Target byte is target_id % 16 with bit 0x80 set, so target 18 is sent as 0x82. Host id
		// index and count are two bytes each at 8..11.
		byte[] rc= new byte[12];
		rc[0]=(byte) 0x00;
		rc[1]=(byte) 0x01;
		Tool.setValue(rc,(int)0x0051,2,2);
		rc[4]=(byte)Channel;
		rc[5]=(byte)(target_id%16|0x80);
		rc[6]=(byte)lun_id;
		rc[7]=(byte) 0x00;
		Tool.setValue(rc, hostid_idx,8,2);
		Tool.setValue(rc, hostid_cnt,10,2);
		return rc;
	}
	public byte[] setScsiLunDef(int Channel ,int target_id,int lun_id,int hostid_idx,int hostid_cnt,byte[] spec)
	{
		// Same addressing as getScsiLunDef, with the spec copied from 12; the buffer size takes
		// spec.length when it is allocated.
		byte[] rc = new byte[12+spec.length];
		rc[0]=(byte) 0x00;
		rc[1]=(byte) 0x01;
		Tool.setValue(rc,(int)0x0052,2,2);
		rc[4]=(byte)Channel;
		rc[5]=(byte)(target_id%16|0x80);
		rc[6]=(byte)lun_id;
		rc[7]=(byte) 0x00;
		Tool.setValue(rc, hostid_idx,8,2);
		Tool.setValue(rc, hostid_cnt,10,2);
		if(spec != null)
		Tool.setValue(rc,spec,12,spec.length);
		return rc;
	}
	public byte[] deleteScsiLun(int Channel ,int target_id,int lun_id)
	{
		// Seven bytes: header plus channel, flagged target and lun.
		byte[] rc= new byte[7];
		rc[0]=(byte) 0x00;
		rc[1]=(byte) 0x01;
		Tool.setValue(rc,(int)0x0053,2,2);
		rc[4]=(byte)Channel;
		rc[5]=(byte)(target_id%16|0x80);
		rc[6]=(byte)lun_id;
		return rc;
	}
	//头文件中wwn也调用scsi lun的命令
	public byte[] addWwn(int count,byte[] spec)
	{
		// Opcode 0x0052, the same one setScsiLunDef uses, with 0xff channel, 0x00 target and 0xff
		// lun. The index field at 8..9 is 0xffff and count goes in 10..11.
		byte[] rc = new byte[12+spec.length];
		rc[0]=(byte) 0x00;
		rc[1]=(byte) 0x01;
		Tool.setValue(rc,(int)0x0052,2,2);
		rc[4]=(byte)0xff;
		rc[5]=(byte)0x00;
		rc[6]=(byte)0xff;
		rc[7]=(byte) 0x00;
		Tool.setValue(rc, 0xffff,8,2);
		Tool.setValue(rc, count,10,2);
		Tool.setValue(rc,spec,12,spec.length);
		return rc;
	}
	public byte[] deleteWwn(int index)
	{
		// Mirrors addWwn with the two fields swapped: the index goes in 8..9 and 0xffff in 10..11,
		// and nothing follows.
		byte[] rc = new byte[12];
		rc[0]=(byte) 0x00;
		rc[1]=(byte) 0x01;
		Tool.setValue(rc,(int)0x0052,2,2);
		rc[4]=(byte)0xff;
		rc[5]=(byte)0x00;
		rc[6]=(byte)0xff;
		rc[7]=(byte) 0x00;

		Tool.setValue(rc, index,8,2);
		Tool.setValue(rc,0xffff, 10,2);
		return rc;
	}

	/**
	 * Byte 4 packs the low 4 bits of the channel with nodeType in bit 7: channel 3 and nodeType 1
	 * give 0x83. Bits of nodeType above bit 0 fall outside the byte when it is cast.
	 */
	public byte[] getHostIdList(int logicalChannelNum, int nodeType, int idSequenceNum, int maxIdCount ,int startIdx) {
		byte[] rc=new byte[20];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x00;
		Tool.setValue(rc,0x0059,2,2);
		rc[4]=(byte) (logicalChannelNum&0xf | nodeType<<7);
		Tool.setValue(rc,0x00,5,3);
		Tool.setValue(rc,idSequenceNum,8,4);
		Tool.setValue(rc,maxIdCount,12,4);
		Tool.setValue(rc,startIdx,16,4);
		return rc;
	}

	//IPSAN
	public byte[] getHostIdList_OverallAttributeCnt(){
		// Selector 2 at byte 4 and nothing else, in 8 bytes.
		byte[] rc=new byte[8];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0059,2,2);
		rc[4]= 0x02;
		rc[5]=(byte)0x00;
		rc[6]=(byte)0x00;
		rc[7]=(byte)0x00;
		return rc;
	}

	/**
	 * Selector 1 at byte 4. The channel/nodeType byte is packed as in getHostIdList but moves to
	 * 8, and the three counters move 4 bytes later, to 12..23.
	 */
	public byte[] getHostIdList_NodeAttribute(int Channel,int nodeType,int idSequenceNum, int maxIdCount, int startIdx){

		byte[] rc=new byte[24];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0059,2,2);
		rc[4]=0x01;
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)(Channel&0x0f | nodeType<<7);
		Tool.setValue(rc,0x00,9,3);
		Tool.setValue(rc,idSequenceNum,12,4);
		Tool.setValue(rc,maxIdCount,16,4);
		Tool.setValue(rc,startIdx,20,4);
		return rc;
	}

	/**
	 * The size depends on opcode: 0x00 gives an 8-byte header, 0x01 gives 20 bytes, and 0x02 and
	 * 0x81 give 20 bytes plus spec.
	 */
	public byte[] getHostIdList_iscsiHostAttribute(int opcode, int attriIdNo,int attriIdCode, int getMultiAttri, int offsetOfAttri, int amountOfRetData, byte[] spec){
		byte[] rc=null;

		switch (opcode)
		{
			case 0x00:
				rc=new byte[8];
				break;
			case 0x01:
				rc=new byte[20];
				break;
			case 0x02:
				rc=new byte[20+spec.length];
				break;
			case 0x81:
				rc=new byte[20+spec.length];
				break;
			default:
				break;
		}

		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0059,2,2);
		rc[4]=(byte)0x02;
		Tool.setValue(rc,0x00,5,1);
		// Masking with 0x87 keeps bit 7 and the low three bits, so 0x81 passes through unchanged.
		rc[6]=(byte)(opcode &0x87);
		Tool.setValue(rc,0x00,7,1);

		switch (opcode)
		{
			case 0x01:
				Tool.setValue(rc,attriIdNo,8,4);
				// The two-byte field packs the low 8 bits of attriIdCode with getMultiAttri at bit
				// 15: code 0x05 with multi 1 gives 0x8005.
				Tool.setValue(rc,attriIdCode&0x0ff | getMultiAttri<<15,12,2);
				Tool.setValue(rc,offsetOfAttri,14,2);
				// Only the low 24 bits of the return amount are kept, written into a 4-byte field.
				Tool.setValue(rc,amountOfRetData&0xffffff,16,4);
				break;
			case 0x02:
				Tool.setValue(rc,attriIdNo,8,4);
				Tool.setValue(rc,attriIdCode&0x0ff | getMultiAttri<<15,12,2);
				Tool.setValue(rc,offsetOfAttri,14,2);
				Tool.setValue(rc,amountOfRetData&0xffffff,16,4);
				Tool.setValue(rc,spec,20,spec.length);
				break;
			case 0x81:
				Tool.setValue(rc,attriIdNo,8,4);
				Tool.setValue(rc,attriIdCode&0x0ff | getMultiAttri<<15,12,2);
				Tool.setValue(rc,offsetOfAttri,14,2);
				Tool.setValue(rc,amountOfRetData&0xffffff,16,4);
				Tool.setValue(rc,spec,20,spec.length);
				break;
			default:
				break;
		}
		return rc;
	}
	/**
	 * Sub-code 0x14 under opcode 0x0008, with para at 8 and the spec from 12.
	 */
	public byte[] getScheduledTask(int para,byte[] spec){
		byte[] rc=new byte[12+spec.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		rc[4]=(byte)0x14;
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)para;
		Tool.setValue(rc,0x00,9,3);
		Tool.setValue(rc,spec,12,spec.length);
		return rc;
	}
	public byte[] setScheduledTask(int sequenceNumber, int IntervalElm,boolean isExeOnCtlrInit, long curDate, int intervalSeconds, byte[] spec){
		// The layout is a 16-byte command header and a 30-byte task block, then the name
		// "MediaScan" (9 bytes) and the spec, so an 8-byte spec gives a 63-byte buffer.
		byte[] rc=new byte[46+"MediaScan".length()+spec.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		rc[4]=(byte)0x14;
		Tool.setValue(rc,0x00,5,3);

		rc[8]=(byte)0x01;
		Tool.setValue(rc,0x00,9,3);
		Tool.setValue(rc,sequenceNumber,12,4);
		//SkipRequest
		rc[16]=(byte)0x00;
		rc[17]=(byte)0x00;
		// This byte holds the length of the task record after offset 16 (30 + 9 + spec.length). It
		// fits one byte while spec is at most 216 bytes.
		rc[18]=(byte)(30+"MediaScan".length()+spec.length);
		rc[19]=(byte)0x00;
		//IntervalElment
		Tool.setValue(rc,IntervalElm,20,4);
		//Task Execution On Controller Initialization
		int ExeOnCtlrInit = isExeOnCtlrInit ? 1 : 0;
		Tool.setValue(rc,ExeOnCtlrInit,24,4);
		//ScheduledStartDate
		//changed from ms to s
		Tool.setValue(rc,curDate/1000,28,4);
		//IntervalSeconds
		Tool.setValue(rc,intervalSeconds,32,4);
		//ValidDaysOfWeek
		Tool.setValue(rc,0x00,36,2);
		//Task Identifying String Length
		int TISL = "MediaScan".length();
		Tool.setValue(rc,TISL,38,2);
		//Task Identifying String Offset
		int TISO = 30;
		Tool.setValue(rc,TISO,40,2);
		//Task Parameter Data Length
		int TPDL = spec.length;
		Tool.setValue(rc,TPDL,42,2);
		//Task Parameter Data Offset
		int TPDO = TISO + TISL;
		// Both offsets count from byte 16: the name starts at 16+30=46 and the parameters at
		// 16+39=55.
		Tool.setValue(rc,TPDO,44,2);
		//Task Identifying String
		Tool.setValue(rc,"MediaScan".getBytes(),16+TISO,TISL);
		//Task Parameter Data
		Tool.setValue(rc,spec,16+TPDO,TPDL);
		return rc;
	}
	/**
	 * Bytes 0..3 are all zero, not a header and opcode. Byte 4 is inverted: isExeConcurrent true
	 * writes 0 and false writes 1. type picks how arg fills 8..11: 0 takes three single bytes, 1
	 * takes one byte, 0x11 takes four bytes, and 0x12/0x19/0x1a write zeros. Any other type leaves
	 * 8..11 zero.
	 */
	public byte[] setMediaScanSchedule(int mode,int type,boolean isExeConcurrent, int[] arg)throws EIException{
		byte[] rc=new byte[12];
		rc[0]=(byte)0x0;
		rc[1]=(byte)0x0;
		Tool.setValue(rc,0x0,2,2);//reseved
		int exeConcurrent = isExeConcurrent ? 0 : 1;
		Tool.setValue(rc,exeConcurrent,4,1);
		Tool.setValue(rc,mode,5,1);
		rc[6]=(byte)0x0;
		rc[7]=(byte)type;
		try{
			switch(type){
				case 0x0:
					rc[8]=(byte)arg[0];
					rc[9]=(byte)arg[1];
					rc[10]=(byte)arg[2];
					break;
				case 0x1:
					Tool.setValue(rc,arg[0],8,1);
					Tool.setValue(rc, 0x00, 9,3);
					break;
				case 0x11:
					Tool.setValue(rc,arg[0],8,4);
					break;
				case 0x12:
				case 0x19:
				case 0x1a:
					Tool.setValue(rc,0x0,8,4);
					break;
				default:
					break;
			}
			return rc;
		}catch(Exception ex){
			throw new EIException(8,"Set Media Scan Schedule, parameters are invalid.");
		}
	}
	//PowerSaving
	public byte[] setPowerSaving(int mode,int time,int type,int[] arg)throws EIException{
		byte[] rc= new byte[12];
		rc[0]=(byte)0x0;
		rc[1]=(byte)0x0;
		Tool.setValue(rc,0x00,2,2);
		Tool.setValue(rc,0x0,4,1);
		Tool.setValue(rc,mode,5,1);
		rc[6]=(byte)time;
		rc[7]=(byte)type;
		try{
			switch(type){
				case 0x11:
					Tool.setValue(rc,arg[0],8,4);
					break;
				case 0x12:
					Tool.setValue(rc,0x0,8,4);
					break;
				default:
					break;
			}
			return rc;
		}catch(Exception ex){
			throw new EIException(8,"Set Media Scan Schedule, parameters are invalid.");
		}
	}

	/**
	 * Same task layout as setScheduledTask, but with the 14-byte name "DrivePowerSave" and with
	 * interval, start-on-init, start date and interval seconds all zero. The parameters therefore
	 * start at 16+30+14=60.
	 */
	public byte[] setPowerSavingTask(int sequenceNumber, int IntervalElm, byte[] spec){
		byte[] rc=new byte[46+"DrivePowerSave".length()+spec.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		rc[4]=(byte)0x14;
		Tool.setValue(rc,0x00,5,3);

		rc[8]=(byte)0x01;
		Tool.setValue(rc,0x00,9,3);
		Tool.setValue(rc,sequenceNumber,12,4);
		//SkipRequest
		rc[16]=(byte)0x00;
		rc[17]=(byte)0x00;
		rc[18]=(byte)(30+"DrivePowerSave".length()+spec.length);
		rc[19]=(byte)0x00;
		//IntervalElment
		Tool.setValue(rc,0,20,4);
		//Task Execution On Controller Initialization
		Tool.setValue(rc,0,24,4);
		//ScheduledStartDate
		Tool.setValue(rc,0,28,4);
		//IntervalSeconds
		Tool.setValue(rc,0,32,4);
		//ValidDaysOfWeek
		Tool.setValue(rc,0x00,36,2);
		//Task Identifying String Length
		int TISL = "DrivePowerSave".length();
		Tool.setValue(rc,TISL,38,2);
		//Task Identifying String Offset
		int TISO = 30;
		Tool.setValue(rc,TISO,40,2);
		//Task Parameter Data Length
		int TPDL = spec.length;
		Tool.setValue(rc,TPDL,42,2);
		//Task Parameter Data Offset
		int TPDO = TISO + TISL;
		Tool.setValue(rc,TPDO,44,2);
		//Task Identifying String
		Tool.setValue(rc,"DrivePowerSave".getBytes(),16+TISO,TISL);
		//Task Parameter Data
		Tool.setValue(rc,spec,16+TPDO,TPDL);
		return rc;
	}
	/*************CONFIGURATION DATA******************/

	public byte[] getLogicalVolumeList() {
		// A 4-byte header with opcode 0x0061 and no parameters.
		byte[] rc=new byte[4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0061,2,2);
		return rc;
	}
	public byte[] getLogicalVolume(long id) {
		byte[] rc=new byte[8];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0062,2,2);
		Tool.setValue(rc,id,4,4);
		return rc;
	}
	/**
	 * The spec follows the header directly, with no id or length field.
	 */
	public byte[] setLogicalVolume(byte[] spec) {
		byte[] rc=new byte[4+spec.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0063,2,2);
		Tool.setValue(rc,spec,4,spec.length);
		return rc;
	}
	/**
	 * An id at 4..7 and 0xff at 8 come before the spec length at 10..11 and the spec at 12.
	 */
	public byte[] setLogicalVolume(int id,byte[] spec) {
		byte[] rc = new byte[8+4+spec.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0063,2,2);
		Tool.setValue(rc,id,4,4);
		Tool.setValue(rc, 0xff,8,1);
		Tool.setValue(rc, 0x00,9,1);
		Tool.setValue(rc, spec.length, 10, 2);
		Tool.setValue(rc,spec,12,spec.length);
		return rc;
	}
	/**
	 * A 16-byte form with zeros at 8..11 where the id overload puts 0xff and the length, and the
	 * expansion size in the four bytes at 12.
	 */
	public byte[] setLogicalVolume(int id,long expandSize) {
		byte[] rc = new byte[16];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0063,2,2);
		Tool.setValue(rc,id,4,4);
		Tool.setValue(rc, 0x00,8,4);
		Tool.setValue(rc, expandSize, 12, 4);
		return rc;
	}
	public byte[] deleteLogicalVolume(int id) {
		byte[] rc=new byte[8];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0064,2,2);
		Tool.setValue(rc,id,4,4);
		return rc;
	}
	/**
	 * Online and offline differ only in opcode, 0x0065 versus 0x0066, each followed by the 4-byte
	 * id.
	 */
	public byte[] setLogicalVolumeOnline(int id) {
		byte[] rc=new byte[8];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0065,2,2);
		Tool.setValue(rc,id,4,4);
		return rc;
	}
	public byte[] setLogicalVolumeOffline(int id) {
		byte[] rc=new byte[8];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0066,2,2);
		Tool.setValue(rc,id,4,4);
		return rc;
	}
	/*************TARGET DEVICES******************/
	public byte[] setDisk(int Cid,int ID,int LUN,byte[] spec) {
		// Channel, id and lun go at 4..6. A spec of exactly 4 bytes is sent with a length field of
		// 0 at 8..9; any other size sends its real length. The spec is copied from 12 in both
		// cases.
		byte[] rc=new byte[8+4+spec.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0023,2,2);
		Tool.setValue(rc,Cid,4,1);
		Tool.setValue(rc,ID,5,1);
		Tool.setValue(rc,LUN,6,1);
		Tool.setValue(rc,0x00,7,1);
		if(spec.length == 4){
			Tool.setValue(rc,0x00,8,2);
		}else{
			Tool.setValue(rc,spec.length,8,2);
		}
		Tool.setValue(rc,0x00,10,2);
		Tool.setValue(rc,spec,12,spec.length);
		return rc;
	}
	/**
	 * LockTime goes at byte 8, and all other bytes from 7 to 15 are zero.
	 */
	public byte[] scanScsiDevice(int Cid,int ID,int LUN,int LockTime){
		byte[] rc=new byte[16];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0024,2,2);//OpCode
		Tool.setValue(rc,Cid,4,1);
		Tool.setValue(rc,ID,5,1);
		Tool.setValue(rc,LUN,6,1);
		Tool.setValue(rc,0x0,7,1);
		Tool.setValue(rc,LockTime,8,1);
		Tool.setValue(rc,0x0,9,3);
		Tool.setValue(rc,0x0,12,4);
		return rc;
	}

	/**
	 * identifyScsiDevice, addClearScsiDevice, lowLevelFormatDrive, abortSCSIDrvOp and
	 * getFormatReadWriteTestStatus all build the same 16 bytes from the same arguments; they
	 * differ only in what the caller passes. blocknum sits at byte 10, and 11..15 are zeroed.
	 */
	public byte[] identifyScsiDevice(int Cid,int ID,int LUN,int LockTime,int blocknum){
		byte[] rc=new byte[16];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0024,2,2);//OpCode
		Tool.setValue(rc,Cid,4,1);
		Tool.setValue(rc,ID,5,1);
		Tool.setValue(rc,LUN,6,1);
		Tool.setValue(rc,LockTime,8,1);
		Tool.setValue(rc,0x0,9,1);
		Tool.setValue(rc,blocknum,10,1);
		// Zeroes five bytes, 11..15, so nothing follows the blocknum byte.
		Tool.setValue(rc,0x0,11,5);
		return rc;
	}
	/**
	 * Byte-for-byte the same as identifyScsiDevice for equal arguments.
	 */
	public byte[] 	addClearScsiDevice(int Cid, int ID, int LUN, int LockTime, int blocknum){
		byte[] rc=new byte[16];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc, 0x0024, 2 ,2);//OpCode
		Tool.setValue(rc, Cid, 4 ,1);
		Tool.setValue(rc, ID, 5,1);
		Tool.setValue(rc, LUN, 6,1);
		Tool.setValue(rc, LockTime, 8,1);
		Tool.setValue(rc, 0x0, 9, 1);
		Tool.setValue(rc, blocknum, 10, 1);
		Tool.setValue(rc, 0x0, 11, 5);
		return rc;
	}

	public byte[] lowLevelFormatDrive(int Cid, int ID, int LUN, int LockTime, int blocknum){

		// Same layout as identifyScsiDevice.
		byte[] rc=new byte[16];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc, 0x0024, 2 ,2);//OpCode
		Tool.setValue(rc, Cid, 4 ,1);
		Tool.setValue(rc, ID, 5,1);
		Tool.setValue(rc, LUN, 6,1);
		Tool.setValue(rc, LockTime, 8,1);
		Tool.setValue(rc, 0x0, 9, 1);
		Tool.setValue(rc, blocknum, 10, 1);
		Tool.setValue(rc, 0x0, 11, 5);
		return rc;

	}

	public byte[] abortSCSIDrvOp(int Cid, int ID, int LUN, int LockTime, int blocknum){

		// Same layout as identifyScsiDevice.
		byte[] rc=new byte[16];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc, 0x0024, 2 ,2);//OpCode
		Tool.setValue(rc, Cid, 4 ,1);
		Tool.setValue(rc, ID, 5,1);
		Tool.setValue(rc, LUN, 6,1);
		Tool.setValue(rc, LockTime, 8,1);
		Tool.setValue(rc, 0x0, 9, 1);
		Tool.setValue(rc, blocknum, 10, 1);
		Tool.setValue(rc, 0x0, 11, 5);
		return rc;

	}

	public byte[] readWriteTestDrive(int Cid, int ID, int LUN, int LockTime, int blocknum,int Bir){

		// The shared 16-byte layout, plus Bir in 12..13.
		byte[] rc=new byte[16];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc, 0x0024, 2 ,2);//OpCode
		Tool.setValue(rc, Cid, 4 ,1);
		Tool.setValue(rc, ID, 5,1);
		Tool.setValue(rc, LUN, 6,1);
		Tool.setValue(rc, LockTime, 8,1);
		Tool.setValue(rc, 0x0, 9, 1);
		Tool.setValue(rc, blocknum, 10, 1);
		Tool.setValue(rc, 0x0, 11, 5);
		// This write must come after the zeroing of 11..15 above, which would otherwise wipe Bir.
		Tool.setValue(rc, Bir, 12,2);
		Tool.setValue(rc, 0x0, 14, 2);
		return rc;

	}

	public byte[] getFormatReadWriteTestStatus(int Cid, int ID, int LUN, int LockTime, int blocknum){

		// Same layout as identifyScsiDevice.
		byte[] rc=new byte[16];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc, 0x0024, 2 ,2);//OpCode
		Tool.setValue(rc, Cid, 4 ,1);
		Tool.setValue(rc, ID, 5,1);
		Tool.setValue(rc, LUN, 6,1);
		Tool.setValue(rc, LockTime, 8,1);
		Tool.setValue(rc, 0x0, 9, 1);
		Tool.setValue(rc, blocknum, 10, 1);
		Tool.setValue(rc, 0x0, 11, 5);


		return rc;

	}


	/*****************MISC********************/
	public byte[] miscControllerDiagnostics(int para,int rst){
		// para 0 gets 12 bytes so that rst fits in 10..11; any other para gets 10 bytes and no rst
		// field.
		byte[] rc= null;
		if (para==0x0)
			rc=new byte[12];
		else
			rc=new byte[10];

		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x03,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)para;
		rc[9]=(byte)0x00;
		if (para==0x0)
			Tool.setValue(rc,rst,10,2);
		return rc;
	}
	/**
	 * Nine bytes: sub-code 0x02 and para at byte 8.
	 */
	public byte[] miscFlushCache(int para) {
		byte[] rc=new byte[9];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x02,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)para;
		return rc;
	}
	/**
	 * Sub-code 0x01, para at 8, and zero padding to 12 bytes.
	 */
	public byte[] miscResetCtlrOrEngageFirmware(int para) {
		byte[] rc=new byte[12];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x01,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)para;
		Tool.setValue(rc,0x00,9,3);
		return rc;
	}
	/**
	 * Sub-code 0x21 and no parameters.
	 */
	public byte[] miscMuteBeeper() {
		byte[] rc=new byte[8];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x21,4,1);
		Tool.setValue(rc,0x00,5,3);
		return rc;
	}
	public byte[] miscCheckOrSetPassword(int para, String password){
		// The buffer rounds the password length up to a multiple of 4, so 5 characters reserve 8
		// bytes, 8 reserve 8 and 0 reserve 0; the pad bytes stay zero. The real length goes in
		// byte 11.
		int dl=password.length();
		if (dl%4!=0)
			dl=dl+4-dl%4;
		byte[] rc=new byte[8+4+dl];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x11,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)para;
		Tool.setValue(rc,0x00,9,2);
		rc[11]=(byte)(password.length());
		Tool.setValue(rc,password.getBytes(),12,password.length());
		return rc;
	}
	
	public byte[] miscRestoreFactoryDefault(int para){
		byte[] rc=new byte[9];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x81,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)para;
		return rc;
	}
	
	/**
	 * Sub-code 0x8E with 1 at byte 8, the requested length at 12..15 and zeros at 16..19.
	 */
	public byte[] miscGetControllerRawData(int len){
		byte[] rc=new byte[4+4+4+4+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x8E,4,1);
		Tool.setValue(rc,0x00,5,3);
		Tool.setValue(rc,0x01,8,1);
		Tool.setValue(rc,0x00,9,3);
		Tool.setValue(rc,len,12,4);
		Tool.setValue(rc,0x00,16,4);
		return rc;
	}
	/**
	 * reroute goes at byte 8 and para at byte 9, the reverse of their order in the parameter list.
	 */
	public byte[] miscRerouteCfgData(int para,int reroute,int mode) {
		byte[] rc=new byte[12];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x12,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)reroute;
		rc[9]=(byte)para;
		rc[10]=(byte)mode;
		rc[11]=(byte)0x00;
		return rc;
	}
	/**
	 * Starts a configuration download: sub-code 0x84 with 0x02 at byte 8 and the total length at
	 * 12..15, while 10..11 stay zero.
	 */
	public byte[] miscInitDownloadCfgData(int len){
		byte[] rc=new byte[4+4+4+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x84,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)0x02;
		Tool.setValue(rc,0x00,9,3);
		Tool.setValue(rc,len,12,4);
		return rc;
	}
	/**
	 * A download record: same sub-code and byte 8 as miscInitDownloadCfgData, with the chunk
	 * length at 10..11 and offset at 12..15. offset is written into the header only and is not
	 * used to index spec; len bytes of spec are copied from 16.
	 */
	public byte[] miscDownloadCfgDataRecord(byte[] spec,int offset,int len){
		byte[] rc=new byte[4+4+4+4+len];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x84,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)0x02;
		rc[9]=(byte)0x00;
		Tool.setValue(rc,len,10,2);
		Tool.setValue(rc,offset,12,4);
		Tool.setValue(rc,spec,16,len);
		return rc;
	}
	/**
	 * Starts a configuration upload with 0x01 at byte 8, and prints a hex dump of the request.
	 */
	public byte[] miscInitUploadCfgData(){
		byte[] rc=new byte[4+4+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x84,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)0x01;
		Tool.setValue(rc,0x00,9,3);
		Tool.printHexBytes(rc,"out");
		return rc;		
	}
	/**
	 * An upload record request: the chunk length goes at 10..11 and the offset at 12..15, with no
	 * data attached.
	 */
	public byte[] miscGetUploadCfgDataRecord(int len,int offset){
		byte[] rc=new byte[4+4+4+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x84,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)0x01;
		rc[9]=(byte)0x00;
		Tool.setValue(rc,len,10,2);
		Tool.setValue(rc,offset,12,4);
		return rc;
	}
	/**
	 * type is cast to a byte before the two-byte field at 10..11 is written.
	 */
	public byte[] miscGetLicenseKeyInfo(int type){
		byte[] rc=new byte[4+4+4+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x84,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)0x21;
		rc[9]=(byte)0x01;
		Tool.setValue(rc,(byte)type,10,2);
		Tool.setValue(rc,0x00,12,4);
		return rc;
	}
	/**
	 * 0x22 at byte 8 with the total length at 12..15, as the counterpart of
	 * miscDownloadLicenseKeyRecord.
	 */
	public byte[] miscDownloadLicenseKey(int len){
		byte[] rc=new byte[4+4+4+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x84,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)0x22;
		rc[9]=(byte)0x00;
		Tool.setValue(rc,0x00,10,2);
		Tool.setValue(rc,len,12,4);
		return rc;
	}
	/**
	 * The same header as miscDownloadLicenseKey, with the record length at 10..11, the offset at
	 * 12..15 and the data from 16.
	 */
	public byte[] miscDownloadLicenseKeyRecord(byte[] spec,int offset){
		byte[] rc=new byte[4+4+4+4+spec.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x84,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)0x22;
		rc[9]=(byte)0x00;
		Tool.setValue(rc,spec.length,10,2);
		Tool.setValue(rc,offset,12,4);
		Tool.setValue(rc,spec,16,spec.length);
		return rc;
	}
	/**
	 * Sent as a single 32-byte record at offset 0 in the license-record layout; inside the block,
	 * bytes 12..15 hold 1, and the trial variant writes 2 there.
	 */
	public byte[] miscActivateLicenseKey(){
		byte[] data=new byte[0x20];
		Tool.setValue(data,0x00,0,0x20);
		Tool.setValue(data,0x01,12,4);
		byte[] rc=new byte[4+4+4+4+data.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x84,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)0x22;
		rc[9]=(byte)0x00;
		Tool.setValue(rc,0x20,10,2);
		Tool.setValue(rc,0x00,12,4);
		Tool.setValue(rc,data,16,data.length);
		return rc;
	}
	/**
	 * Identical to miscActivateLicenseKey except for the value 2 at bytes 12..15 of the data
	 * block.
	 */
	public byte[] miscActivateTrialKey(){
		byte[] data=new byte[0x20];
		Tool.setValue(data,0x00,0,0x20);
		Tool.setValue(data,0x02,12,4);
		byte[] rc=new byte[4+4+4+4+data.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x84,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)0x22;
		rc[9]=(byte)0x00;
		Tool.setValue(rc,0x20,10,2);
		Tool.setValue(rc,0x00,12,4);
		Tool.setValue(rc,data,16,data.length);
		return rc;
	}
	/**
	 * Saving leaves 9..15 zero. Restoring sets byte 9 to 1 only when option is 1; option 0 and any
	 * other value leave it zero, so they produce the same bytes as a save with the same para.
	 */
	public byte[] miscSaveRestoreCfgData(int para,boolean isRestore,int option){
		byte[] rc=new byte[8+4+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x84,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)para;
		if (!isRestore)
			Tool.setValue(rc,0x00,9,7);
		else{
			switch(option){
				case 0:
					Tool.setValue(rc,0x00,9,1);
					Tool.setValue(rc,0x00,10,6);
					break;
				case 1:
					Tool.setValue(rc,0x01,9,1);
					Tool.setValue(rc,0x00,10,6);
					break;
				default:
					Tool.setValue(rc,0x00,9,7);
					break;
			}
		}
		return rc;
	}
	/**
	 * Fixed 0x13 at byte 8 and no other parameters.
	 */
	public byte[] miscSaveRestoreCfgDataPollStatus(){
		byte[] rc=new byte[8+4+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x84,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)0x13;
		Tool.setValue(rc,0x00,9,7);
		return rc;		
	}
	/**
	 * Byte 1 is 0x00 here. The three lengths go at 8, 12 and 16 and the image data from 20, all in
	 * one request.
	 */
	public byte[] miscDownloadFirmware(int blen,int flen,int alen,byte[] spec){
		byte[] rc=new byte[8+4+4+4+spec.length];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x00;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x82,4,1);
		Tool.setValue(rc,0x00,5,3);
		Tool.setValue(rc,blen,8,4);
		Tool.setValue(rc,flen,12,4);
		Tool.setValue(rc,alen,16,4);
		Tool.setValue(rc,spec,20,spec.length);
		return rc;
	}
	/**
	 * First record of a split download: zeros at 8..11 push the three lengths to 12, 16 and 20,
	 * and no data is attached.
	 */
	public byte[] miscDownloadFirmwareFirstRecord(int blen,int flen,int alen){
		byte[] rc=new byte[8+4+4+4+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x82,4,1);
		Tool.setValue(rc,0x00,5,3);
		Tool.setValue(rc,0x00,8,4);
		Tool.setValue(rc,blen,12,4);
		Tool.setValue(rc,flen,16,4);
		Tool.setValue(rc,alen,20,4);
		return rc;
	}
	/**
	 * Later records carry len at 8..11, offset at 12..15 and len bytes of spec from 16; offset is
	 * not used to index spec.
	 */
	public byte[] miscDownloadFirmwareSubsequentRecord(byte[] spec,int offset,int len){
		byte[] rc=new byte[8+4+4+len];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x82,4,1);
		Tool.setValue(rc,0x00,5,3);
		Tool.setValue(rc,len,8,4);
		Tool.setValue(rc,offset,12,4);
		Tool.setValue(rc,spec,16,len);
		return rc;
	}
	/**
	 * Announces an identifier download with 0x04 at 8, kind at 9 and the length at 12..15.
	 */
	public byte[] miscDownloadSnOrMcOrFruId(int len,int kind){
		byte[] rc=new byte[8+4+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x87,4,1);
		Tool.setValue(rc,0x00,5,3);
		Tool.setValue(rc,0x04,8,1);
		rc[9]=(byte)kind;
		Tool.setValue(rc,0x00,10,2);
		Tool.setValue(rc,len,12,4);
		return rc;
	}

	/**
	 * The buffer is 16 bytes plus the payload that the typecode selects: 4 bytes for SN and a
	 * length byte plus data for each of MC and FRU.
	 */
	public byte[] miscDownloadSnOrMcOrFruId(int typecode, int option,int plen,int SN,byte[] MC,byte[] FRU){
		// typecode is a bit set: 0x01 adds 4 bytes for SN, 0x02 adds a length byte plus MC, and
		// 0x04 does the same for FRU. For 0x07 with a 6-byte MC and a 10-byte FRU, dl is 4+7+11=22
		// and the buffer is 38 bytes. An array is read only when its bit is set, so an unselected
		// MC or FRU may be null.
		int dl=0;
		if (typecode>=0x01&&typecode<=0x07){
			if ((typecode&0x01)!=0)
				dl+=4;
			if ((typecode&0x02)!=0)
				dl+=1+MC.length;
			if ((typecode&0x04)!=0)
				dl+=1+FRU.length;
		}
		byte[] rc=new byte[8+4+4+dl];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x87,4,1);
		Tool.setValue(rc,0x00,5,3);
		Tool.setValue(rc,0x04,8,1);
		rc[9]=(byte)typecode;
		Tool.setValue(rc,plen,10,2);
		Tool.setValue(rc,option,12,4);
		// Each case writes the selected parts in SN, MC, FRU order, so a typecode outside 1..7
		// gets no payload.
		switch (typecode)
		{
			case 0x01:
				Tool.setValue(rc, SN, 16, 4);
				break;
			case 0x02:
				Tool.setValue(rc, MC.length,16,1);
				Tool.setValue(rc, MC,17, MC.length);
				break;
			case 0x03:
				Tool.setValue(rc, SN, 16, 4);
				Tool.setValue(rc, MC.length,20,1);
				Tool.setValue(rc, MC,21, MC.length);
				break;
			case 0x04:
				Tool.setValue(rc, FRU.length,16,1);
				Tool.setValue(rc, FRU,17, FRU.length);
				break;
			case 0x05:
				Tool.setValue(rc, SN, 16, 4);
				Tool.setValue(rc, FRU.length,20,1);
				Tool.setValue(rc, FRU,21, FRU.length);
				break;
			case 0x06:
				Tool.setValue(rc, MC.length,16,1);
				Tool.setValue(rc, MC,17, MC.length);
				// The FRU length byte sits at 17 + MC.length and the FRU data follows it; the
				// same holds in case 0x07 at 21 + MC.length.
				Tool.setValue(rc,FRU.length,17+MC.length,1);
				Tool.setValue(rc, FRU, 18+MC.length, FRU.length);
				break;
			case 0x07:
				// SN takes 16..19, which pushes the MC length to 20 and MC to 21, compared with
				// case 0x06.
				Tool.setValue(rc, SN, 16, 4);
				Tool.setValue(rc, MC.length,20,1);
				Tool.setValue(rc, MC,21, MC.length);
				Tool.setValue(rc,FRU.length,21+MC.length,1);
				Tool.setValue(rc, FRU, 22+MC.length, FRU.length);
				break;
			default:
				break;
		}
		return rc;
	}


	/**
	 * para and kind at bytes 8 and 9, with no length or offset.
	 */
	public byte[] miscGetSnOrMcOrFruId(int para, int kind){
		byte[] rc=new byte[8+4+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x87,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)para;
		rc[9]=(byte)kind;
		return rc;
	}
	/**
	 * The same header as miscGetSnOrMcOrFruId, plus a chunk length at 10..11 and offset at 12..15.
	 */
	public byte[] miscUploadSnOrMcOrFruId(int para,int kind, int len,int offset){
		byte[] rc=new byte[8+4+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x87,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)para;
		rc[9]=(byte)kind;
		Tool.setValue(rc,len,10,2);
		Tool.setValue(rc,offset,12,4);
		return rc;
	}
	/**
	 * Shares sub-code 0x8e with miscGetControllerRawData; code goes at 8, len at 12..15 and offset
	 * at 16..19.
	 */
	public byte[] miscUploadSimpleCoreDumpData(int code, int len,int offset){
		byte[] rc=new byte[8+4+4+4];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x8e,4,1);
		Tool.setValue(rc,0x00,5,3);
		Tool.setValue(rc,code,8,1);
		Tool.setValue(rc,0x00,9,3);
		Tool.setValue(rc,len,12,4);
		Tool.setValue(rc,offset,16,4);
		return rc;
	}
	//service
	public byte[] miscGetService(int para){
		// Sub-code 0x31 with para at byte 8.
		byte[] rc=new byte[12];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0008,2,2);
		Tool.setValue(rc,0x31,4,1);
		Tool.setValue(rc,0x00,5,3);
		rc[8]=(byte)para;
		Tool.setValue(rc,0x00,9,3);
		return rc;
	}

	public byte[] setIssueSCSICmd(int scsieventcode,byte[] spec){
		// rc is the caller's array, so bytes 0..7 of spec are overwritten in place and the same
		// reference is returned; spec must be at least 8 bytes.
		byte[] rc =spec;
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0018,2,2);
		rc[4]=(byte)scsieventcode;
		Tool.setValue(rc,0x00,5,3);
		return rc;
	}
	
	/**
	 * Uses opcode 0x0002, the same one setControllerConfig writes, with page and subpage at 6..7
	 * and showselect at 12..15.
	 */
	public byte[] getPageValidValueList(int pagecode,int subpagecode,int showselect) {
		byte[] rc = new byte[16];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0002,2,2);
		rc[6]=(byte)pagecode;
		rc[7]=(byte)subpagecode;
		rc[8]=(byte)0x00;
		Tool.setValue(rc,showselect,12,4);
		return rc;
	}
	/**
	 * A non-null spec is placed at 8 and pushes the tail back by its length. A 4-byte spec gives
	 * 20 bytes with showselect at 16..18 and select at 19. A null spec gives 16 bytes with
	 * showselect at 12..14 and select at 15.
	 */
	public byte[] getPageValidValueList(int pagecode,int subpagecode,byte[] spec,int showselect,int select) {
		int sl=0;
		if (spec!=null)
			sl=spec.length;
		byte[] rc = new byte[16+sl];
		rc[0]=(byte)0x00;
		rc[1]=(byte)0x01;
		Tool.setValue(rc,0x0002,2,2);
		rc[6]=(byte)pagecode;
		rc[7]=(byte)subpagecode;
		if(spec!=null)
			Tool.setValue(rc,spec,8,sl);
		else
			Tool.setValue(rc,0x00,8,2);
		Tool.setValue(rc,showselect,12+sl,3);
		Tool.setValue(rc,select,15+sl,1);
		return rc;
	}

	/**
	 * Matches setControllerConfig with page 2, subpage 1, portIdx and a 12-byte spec: the length
	 * 12 at 12..13 covers bytes 16..27, where 2 sits at 16..19 and the baud rate index at 24..27.
	 */
	public byte[] setRs232Baudrate(int portIdx, int baudrateIdx) {
		byte[] rc = new byte[28];
		Tool.setValue(rc, 0x00, 0, 28);

		rc[0] = (byte) 0x00;
		rc[1] = (byte) 0x01;

		Tool.setValue(rc,0x0002,2,2);
		rc[6]=(byte)0x02;
		rc[7]=(byte)0x01;
		rc[8]=(byte)portIdx;
		Tool.setValue(rc,12,12,2);
		Tool.setValue(rc,2,16,4);
		Tool.setValue(rc,baudrateIdx,24,4);

		return rc;
	}

	/**
	 * Same frame as setRs232Baudrate, with 1 at 16..19, 1 at 20..21 and the termination type at
	 * 24..27.
	 */
	public byte[] setRs232Termination(int portIdx, int terminationType) {
		byte[] rc = new byte[28];
		Tool.setValue(rc, 0x00, 0, 28);

		rc[0] = (byte) 0x00;
		rc[1] = (byte) 0x01;

		Tool.setValue(rc,0x0002,2,2);
		rc[6]=(byte)0x02;
		rc[7]=(byte)0x01;
		rc[8]=(byte)portIdx;
		Tool.setValue(rc,12,12,2);
		Tool.setValue(rc,1,16,4);
		Tool.setValue(rc,1,20,4);
		Tool.setValue(rc,terminationType,24,4);
		
		return rc;
	}

	/**
	 * Builds opcode 0x0012, the same one setChannelData uses, with a single 12-byte record at
	 * 8..19: 0x15, 0xffffffff, 0. The length field at 6..7 counts bytes after the 8-byte header,
	 * so it reads 12, and the first 20 bytes of the zeroed scratch block are returned.
	 */
	public byte[] clearIP(int maj,int min, int cid) {
		int dataLength=0;
		byte[] datablock = new byte[112 + 4 + 4 + 4 + 4 + 4 + 4];
		Tool.setValue(datablock, 0x00, 0, datablock.length);

		datablock[0] = (byte) maj;
		datablock[1] = (byte) min;
		Tool.setValue(datablock, 0x0012, 2, 2);
		datablock[4] = (byte) cid;
		datablock[5] = (byte) 0x00;

		Tool.setValue(datablock, 0x15, dataLength + 8, 4);
		Tool.setValue(datablock,0xffffffff,dataLength+12,4);
		Tool.setValue(datablock,0x00,dataLength+16,4);
		dataLength+=12;

		Tool.setValue(datablock, dataLength, 6, 2);//DataBlockLength
		byte[] rc = new byte[dataLength + 8];
		Tool.setValue(rc, datablock, 0, rc.length);
		return rc;
	}


	/**
	 * An address family counts as changing when its mode is positive and either differs from the
	 * current mode or equals 1; mode 2 with current 2 does not count, while 1 with current 1 does.
	 * If neither family changes, the result is an 8-byte header with length 0. Otherwise a (1, 2,
	 * 2) record is followed by one 0x14 record whose count/value are (2, 0x401) for both, (1, 1)
	 * for IPv4 only or (1, 4) for IPv6 only, giving 32 bytes.
	 */
	public  byte[] setNetChannelMode(int maj,int min, int cid,int dhcpMode,int currdhcpMode,int dhcpMode6,int currdhcpMode6){
		int dataLength=0;
		byte[] datablock = new byte[112 + 4 + 4 + 4 + 4 + 4 + 4];
		Tool.setValue(datablock, 0x00, 0, datablock.length);

		datablock[0] = (byte) maj;
		datablock[1] = (byte) min;
		Tool.setValue(datablock, 0x0012, 2, 2);
		datablock[4] = (byte) cid;
		datablock[5] = (byte) 0x00;

		if ((dhcpMode > 0 && (dhcpMode!=currdhcpMode||dhcpMode==1))||(dhcpMode6 > 0 && (dhcpMode6!=currdhcpMode6||dhcpMode6==1)))
		{
			Tool.setValue(datablock, 1, dataLength+ 8, 4);
			Tool.setValue(datablock, 2, dataLength+ 12, 4);
			Tool.setValue(datablock, 2, dataLength+ 16, 4);
			dataLength+=12;

			if((dhcpMode > 0 && (dhcpMode!=currdhcpMode||dhcpMode==1)) && (dhcpMode6 > 0 && (dhcpMode6!=currdhcpMode6||dhcpMode6==1)))
			{
				Tool.setValue(datablock, 0x14, dataLength+ 8, 4);
				Tool.setValue(datablock, 2, dataLength+12, 4);
				Tool.setValue(datablock, 0x401, dataLength+16, 4);
				dataLength+=12;
			}else if(dhcpMode > 0 && (dhcpMode!=currdhcpMode||dhcpMode==1))
			{
				Tool.setValue(datablock, 0x14, dataLength+ 8, 4);
				Tool.setValue(datablock, 1, dataLength+12, 4);
				Tool.setValue(datablock,1,dataLength+16,4);
				dataLength+=12;
			}else if(dhcpMode6 > 0 && (dhcpMode6!=currdhcpMode6||dhcpMode6==1))
			{
				Tool.setValue(datablock, 0x14, dataLength+ 8, 4);
				Tool.setValue(datablock, 1, dataLength+12, 4);
				Tool.setValue(datablock,4,dataLength+16,4);
				dataLength+=12;
			}

		}
		Tool.setValue(datablock, dataLength, 6, 2);//DataBlockLength
		byte[] rc = new byte[dataLength + 8];
		Tool.setValue(rc, datablock, 0, rc.length);
		return rc;
	}

	public byte[] setIPV4(int maj,int min, byte[] ipaddress,byte[] netmask,byte[] gateway,byte[] ipaddress1,byte[] netmask1,byte[] gateway1,int cid)
	{
		// Non-short-circuit & evaluates all three null checks, and state is true only when the
		// second address, mask and gateway are all present. One record gives 32 bytes: 0x15 at 8,
		// the count at 12, a record header at 16..19 with 3 at 18, and address, mask and gateway
		// at 20, 24 and 28. A second record starts at 32 with 0x8003 at 34 and ends at 48.
		boolean state = ipaddress1 !=null&netmask1!=null&gateway1!=null;
		int listcount=0,packetlen=0;
		if (state)
		{listcount=2;packetlen=48;}else
		{listcount=1;packetlen=32;}
		byte[] datablock = new byte[packetlen];
		Tool.setValue(datablock, 0x00, 0, datablock.length);

		datablock[0] = (byte) maj;
		datablock[1] = (byte) min;
		Tool.setValue(datablock, 0x0012, 2, 2);
		datablock[4] = (byte) cid;
		datablock[5] = (byte) 0x00;

		int dataLength=0;
		int formatMajor=0x00,formatMinor=0x01;
		Tool.setValue(datablock, 0x15, dataLength + 8, 4);
		Tool.setValue(datablock, listcount, dataLength + 12, 4);
		//1 record
		Tool.setValue(datablock, formatMajor, dataLength + 16, 1);
		Tool.setValue(datablock, formatMinor, dataLength + 16 + 1, 1);
		Tool.setValue(datablock, 3, dataLength + 16 + 2, 2);
		Tool.setValue(datablock, ipaddress, dataLength + 16 + 4, 4);
		Tool.setValue(datablock, netmask, dataLength + 16 + 4 + 4, 4);
		Tool.setValue(datablock, gateway, dataLength + 16 + 4 + 4 + 4, 4);
		// dataLength counts from byte 8, so the first record leaves it at 24 (32-8); the second
		// adds 16, making 40.
		dataLength += 8+16;


		//2 record
		if (ipaddress1 != null && netmask1 != null && gateway1 != null)
		{
			Tool.setValue(datablock, formatMajor, dataLength + 8, 1);
			Tool.setValue(datablock, formatMinor, dataLength + 8 + 1, 1);
			Tool.setValue(datablock, 0x8003, dataLength + 8 + 2, 2);
			Tool.setValue(datablock, ipaddress1, dataLength + 8 + 4, 4);
			Tool.setValue(datablock, netmask1, dataLength + 8 + 4 + 4, 4);
			Tool.setValue(datablock, gateway1, dataLength + 8 + 4 + 4 + 4, 4);
			dataLength+=16;
		}
		Tool.setValue(datablock, dataLength, 6, 2);//DataBlockLength
		

		byte[] rc = new byte[dataLength + 8];
		Tool.setValue(rc, datablock, 0, rc.length);
		return rc;

	}

	public byte[] setIPV6(int maj,int min, byte[] ipaddress,byte[] netmask,byte[] gateway,byte[] ipaddress1,byte[] netmask1,byte[] gateway1,int cid)
	{
		// Same structure as setIPV4 with 16-byte values: record one carries 0x070C at 18 and
		// values at 20, 36 and 52, ending at 68. Record two starts at 68 with 0x870C at 70 and
		// values at 72, 88 and 104, ending at 120.
		boolean state = ipaddress1 !=null&netmask1!=null&gateway1!=null;
		int listcount=0,packetlen=0;
		if (state)
		{listcount=2;packetlen=120;}else
		{listcount=1;packetlen=68;}
		byte[] datablock = new byte[packetlen];
		Tool.setValue(datablock, 0x00, 0, datablock.length);

		datablock[0] = (byte) maj;
		datablock[1] = (byte) min;
		Tool.setValue(datablock, 0x0012, 2, 2);
		datablock[4] = (byte) cid;
		datablock[5] = (byte) 0x00;

		int dataLength=0;
		int formatMajor=0x00,formatMinor=0x01;
		Tool.setValue(datablock, 0x15, dataLength + 8, 4);
		Tool.setValue(datablock, listcount, dataLength + 12, 4);
		//1 record
		Tool.setValue(datablock, formatMajor, dataLength + 16, 1);
		Tool.setValue(datablock, formatMinor, dataLength + 16 + 1, 1);
		Tool.setValue(datablock, 0x070C, dataLength + 16 + 2, 2);
		Tool.setValue(datablock, ipaddress, dataLength + 16 + 4, 16);
		Tool.setValue(datablock, netmask, dataLength + 16 + 4 + 16, 16);
		Tool.setValue(datablock, gateway, dataLength + 16 + 4 + 16 + 16, 16);
		// 12 header bytes after byte 8 plus three 16-byte values give 60, which is 68-8.
		dataLength += 12+48;


		//2 record
		if (ipaddress1 != null && netmask1 != null && gateway1 != null)
		{
			Tool.setValue(datablock, formatMajor, dataLength + 8, 1);
			Tool.setValue(datablock, formatMinor, dataLength + 8 + 1, 1);
			Tool.setValue(datablock, 0x870C, dataLength + 8 + 2, 2);
			Tool.setValue(datablock, ipaddress1, dataLength + 8 + 4, 16);
			Tool.setValue(datablock, netmask1, dataLength + 8 + 4 + 16, 16);
			Tool.setValue(datablock, gateway1, dataLength + 8 + 4 + 16 + 16, 16);
			dataLength+=4+48;
		}
		Tool.setValue(datablock, dataLength, 6, 2);//DataBlockLength


		byte[] rc = new byte[dataLength + 8];
		Tool.setValue(rc, datablock, 0, rc.length);
		return rc;

	}

	public byte[] setNetChannel(byte[] ipaddress,byte[] netmask,byte[] gateway,int cid, int dhcpMode,int currdhcpMode)
	{
		// The mode picks the records written after the 8-byte header. Mode 0 writes a reset
		// record, (1, 2, 0) if currdhcpMode is positive or else (0x15, 0xffffffff, 0), followed by
		// a 20-byte static record 0x15, 1, address, mask and gateway, for 40 bytes in total. Modes
		// 1..3 write (1, 2, 2) and (0x14, 1, mode) for 32 bytes. Any other mode writes an optional
		// (1, 2, 0) and then (0x15, 0xffffffff, 0), the same record clearIP sends.
		int dataLength=0;
		byte[] datablock = new byte[40+40+20];
		Tool.setValue(datablock, 0x00, 0, datablock.length);

		datablock[0] = (byte) 0x00;
		datablock[1] = (byte) 0x01;
		Tool.setValue(datablock, 0x0012, 2, 2);
		datablock[4] = (byte) cid;
		datablock[5] = (byte) 0x00;

		if (dhcpMode == 0x00)
		{
			if (currdhcpMode > 0x00)
			{

			Tool.setValue(datablock, 0x01, dataLength+ 8, 4);
			Tool.setValue(datablock, 0x02, dataLength+ 12, 4);
			Tool.setValue(datablock, 0x00, dataLength+16, 4);
			dataLength += 12;
			}
			else
			{
			Tool.setValue(datablock, 0x15, dataLength+ 8, 4);
			Tool.setValue(datablock, 0xffffffff, dataLength+12, 4);
			Tool.setValue(datablock, 0x00, dataLength+16, 4);
			dataLength += 12;
			}

			Tool.setValue(datablock, 0x15, dataLength+ 8, 4);
			Tool.setValue(datablock, 0x01, dataLength+12, 4);
			// Each of the three 4-byte fields takes exactly 4 bytes from its array, so IPv4 values
			// are expected here.
			Tool.setValue(datablock, ipaddress, dataLength+16, 4);
			Tool.setValue(datablock, netmask, dataLength+20, 4);
			Tool.setValue(datablock, gateway, dataLength+24, 4);
			dataLength += 20;

		}
		else if (dhcpMode > 0x00 && dhcpMode <= 0x03)
		{
			Tool.setValue(datablock, 0x01, dataLength+ 8, 4);
			Tool.setValue(datablock, 0x02, dataLength+ 12, 4);
			Tool.setValue(datablock, 0x02, dataLength+16, 4);
			dataLength += 12;

			Tool.setValue(datablock, 0x14, dataLength+ 8, 4);
			Tool.setValue(datablock, 0x01, dataLength+12, 4);
			Tool.setValue(datablock, dhcpMode, dataLength+16, 4);
			dataLength += 12;

		}
		else
		{
		if (currdhcpMode > 0x00)
		{

			Tool.setValue(datablock, 1, dataLength + 8, 4);
			Tool.setValue(datablock, 2, dataLength + 12, 4);
			Tool.setValue(datablock, 0, dataLength + 16, 4);
			dataLength += 12;

		}
		Tool.setValue(datablock, 0x15, dataLength + 8, 4);
		Tool.setValue(datablock, 0xffffffff, dataLength + 12, 4);
		Tool.setValue(datablock, 0x00, dataLength + 16, 4);
		dataLength += 12;
		}
		// The stored length counts bytes after the header, and the copy keeps dataLength + 8 bytes
		// of the 100-byte scratch block.
		Tool.setValue(datablock, dataLength, 6, 2);//DataBlockLength
		byte[] rc = new byte[dataLength + 8];
		Tool.setValue(rc, datablock, 0, rc.length);
		return rc;

	}

	/**
	 * Delegates with familyType 0, so byte 1 of the request is 0.
	 */
	public byte[] readEvent(int logType, int elevel, int param) {
		return readEventWithAboveFormat(0, logType, elevel, param);
	}

	/**
	 * Opcode 0x0081 with familyType in byte 1, log type and severity at 4 and 5, and param at
	 * 8..11; bytes 6..7 stay zero.
	 */
	public byte[] readEventWithAboveFormat(int familyType, int logType, int severity, int param) {
		byte[] rc = new byte[12];
		rc[0] = (byte) 0x00;
		rc[1] = (byte) familyType ;
		Tool.setValue(rc, 0x0081, 2, 2);
		rc[4] = (byte) logType;
		rc[5] = (byte) severity;
		Tool.setValue(rc, param, 8, 4);
		return rc;
	}

}
