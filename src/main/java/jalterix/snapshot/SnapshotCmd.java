/*
 * Builds binary requests for a host snapshot service, sends them through Agent.ndPassThrough and
 * parses the fixed-size replies into counts, handles and SnapVol, SnapPart, SnapVss or DBSetting
 * objects. Every command first calls initCmd, which clears the shared in_bs buffer and writes an
 * 8-byte header through IPB, then appends its own body, sends the buffer and calls checkStatus
 * before reading reply fields from byte 12 on. Because in_bs and IPB belong to the instance, one
 * command must finish before another starts on the same object. The lock and unlock helpers chain
 * getVols with lockVol or unlockVol.
 */
package jalterix.snapshot;

import jalterix.Agent;
import jalterix.AgentException;
import jalterix.data.SnapPart;
import jalterix.data.SnapVol;
import jalterix.data.SnapVss;
import jalterix.dataService.BAS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tool.LittleEndianDataOutputStream;
import tool.Tool;

public class SnapshotCmd {
	/**
	 * Written first in every request by initCmd; checkStatus does not look at the reply's first
	 * bytes.
	 */
	public static int HEAD_CODE = 0xfdfa0000;
	static final int HEAD_LEN = 4;
	public static byte PRO_MAJ = 0x00;
	public static byte PRO_MIN = 0x00;

	Agent agent;

	/**
	 * Both stay -1 until login succeeds; login also fills server_os.
	 */
	public int server_ver_maj = -1;
	public int server_ver_min = -1;
	public String server_os;

	/**
	 * Request buffer reused by every command; its content is only meaningful between a method's
	 * initCmd call and its ndPassThrough call.
	 */
	ByteArrayOutputStream in_bs = new ByteArrayOutputStream();

	/**
	 * Every request field is written through this stream, so it all lands in in_bs.
	 */
	LittleEndianDataOutputStream IPB = new LittleEndianDataOutputStream(in_bs);

	public SnapshotCmd(Agent agent) {
		this.agent = agent;
	}

	/**
	 * Header layout: 4-byte magic, major and minor protocol bytes, 2-byte command code, 8 bytes in
	 * total; reset drops any earlier request.
	 */
	public void initCmd(short cmd) throws IOException {
		in_bs.reset();
		IPB.writeInt(HEAD_CODE);
		IPB.writeByte(PRO_MAJ);
		IPB.writeByte(PRO_MIN);
		IPB.writeShort(cmd);

	}

	public void checkStatus(byte[] buf) throws SnapshotException {
		// Bytes 6-7 sit where the command code goes in the request header and bytes 8-9 hold the
		// status; any nonzero status is raised with both values.
		int op = Tool.getInt(buf, 6, 2);
		int sts = Tool.getInt(buf, 8, 2);
		if (sts != 0) {
			throw new SnapshotException(op, sts);
		}

	}

	public void login(String user, String pwd) throws AgentException,
			SnapshotException, IOException {
		initCmd((short) 1);
		// Length/offset pairs: the user name starts at byte 12 of the request (8-byte header plus
		// these four shorts, 4 * 2 = 8 bytes is wrong; 8 + 8 = 16 total, so offset 12 is counted
		// from after the magic), and the password follows it. The lengths are byte counts of the
		// text encoded in the default charset, matching the bytes sent.
		byte[] userBytes = user.getBytes();
		byte[] pwdBytes = pwd.getBytes();
		IPB.writeShort(userBytes.length);
		IPB.writeShort(12);

		IPB.writeShort(pwdBytes.length);
		IPB.writeShort(userBytes.length + 12);

		IPB.write(userBytes);
		IPB.write(pwdBytes);

		in_bs.flush();

		// Only 512 reply bytes are requested, which bounds the OS name read below.
		byte[] out = new byte[512];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 512, 0);
		checkStatus(out);

		// ver major,  short
		server_ver_maj = Tool.getInt(out, 12, 2);
		// ver minor,  short
		server_ver_min = Tool.getInt(out, 14, 2);
		// os len, short
		int len = Tool.getInt(out, 16, 2);
		// With a 512-byte reply, len may be at most 492, so bytes 20 to 20 + len stay inside out.
		if (len < 0 || len > out.length - 20) {
			throw new IOException("Invalid OS name length: " + len);
		}
		// Decoded with the platform default charset, the same one used to encode the user name and
		// password.
		server_os = new String(Tool.getByte(out, 20, len));
	}

	public ArrayList getVols() throws AgentException, SnapshotException,
			IOException {
		ArrayList rc = new ArrayList();
		// Command 2 carries no body beyond the header.
		initCmd((short) 2);
		in_bs.flush();
		byte[] out = new byte[10240];
		// Only 1024 bytes are requested even though the array holds 10240, which is why the loop
		// below is bounded by 1024.
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 1024, 0);

		checkStatus(out);
		int count = Tool.getInt(out, 12, 2);

		// Records are 32 bytes starting at offset 16; the bound stops at the 1024 bytes requested,
		// so a large count stops after 31 records instead of reading past the received data.
		for (int i = 0; i < count && 16 + 32 * i <= 1024 - 32; i++) {
			rc.add(new SnapVol(Tool.getByte(out, 16 + 32 * i, 32), agent));
		}

		return rc;
	}

	public ArrayList getParts(SnapVol vol) throws AgentException,
			SnapshotException, IOException {
		ArrayList rc = new ArrayList();
		initCmd((short) 3);
		// Body: 4-byte disk number, the volume type bytes, three zero bytes (a short and a byte),
		// then the 8-byte UID.
		IPB.writeInt(vol.getPhysicalDiskNum());
		IPB.write(vol.getVolType());
		IPB.writeShort(0x00);
		IPB.write(0x00);
		IPB.writeLong(vol.getUId());

		in_bs.flush();
		byte[] out = new byte[1024];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 1024, 0);

		checkStatus(out);
		int count = Tool.getInt(out, 12, 2);

		// 60-byte records start at 16; the bound 1024 - 60 = 964 lets i reach 15, so at most 16
		// partitions are read whatever count says.
		for (int i = 0; i < count && 16 + 60 * i <= out.length - 60; i++) {
			rc.add(new SnapPart(Tool.getByte(out, 16 + 60 * i, 60), agent));
		}

		return rc;
	}

	/**
	 * Asks the host to rescan its bus.
	 * 
	 * @param ability
	 * @throws AgentException
	 * @throws SnapshotException
	 * @throws IOException
	 */
	public void rescanbus(int ability) throws AgentException,
			SnapshotException, IOException {
		// The body is one ability byte plus three zero bytes, making a 12-byte request; the
		// 12-byte reply covers just the header and status.
		initCmd((short) 6);
		// ability - byte
		IPB.writeByte(ability);
		// rev - 3bytes
		IPB.writeByte(0x0);
		IPB.writeByte(0x0);
		IPB.writeByte(0x0);
		in_bs.flush();
		byte[] out = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}

	public void addDBSet(List dbs) throws AgentException, SnapshotException,
			IOException {
		// Body is a short count followed by each setting's toByte bytes in list order; an empty
		// list sends count 0 and nothing else.
		initCmd((short) 256);
		IPB.writeShort(dbs.size());
		for (Iterator i = dbs.iterator(); i.hasNext();) {
			DBSetting db = (DBSetting) i.next();
			IPB.write(db.toByte());
		}
		in_bs.flush();
		byte[] out = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}

	public void addDBSet(DBSetting db) throws AgentException,
			SnapshotException, IOException {
		// Same layout as the list form with the count fixed at 1.
		initCmd((short) 256);
		IPB.writeShort(1);
		IPB.write(db.toByte());

		in_bs.flush();
		byte[] out = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}

	public void removeDBSet(List dbs) throws AgentException,
			SnapshotException, IOException {
		// Same layout as addDBSet(List) under command 257.
		initCmd((short) 257);
		IPB.writeShort(dbs.size());
		for (Iterator i = dbs.iterator(); i.hasNext();) {
			DBSetting db = (DBSetting) i.next();
			IPB.write(db.toByte());
		}
		in_bs.flush();
		byte[] out = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}

	public void removeDBSet(DBSetting db) throws AgentException,
			SnapshotException, IOException {
		initCmd((short) 257);
		IPB.writeShort(1);
		IPB.write(db.toByte());
		in_bs.flush();
		byte[] out = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}

	public ArrayList getAllDBSet() throws AgentException, SnapshotException,
			IOException {
		// Paged read: each request sends the number of settings already received as its start
		// position, and the reply gives the total at 12, this page's count at 14 and records from
		// 16. Example: total 25, first page 20 gives count 20, the next request starts at 20 and
		// gets 5, count becomes 25 and the loop ends.
		int tol = 0;
		int count = 0;

		ArrayList rc = new ArrayList();
		do {
			initCmd((short) 258);
			IPB.writeShort(count);
			IPB.writeShort(0);

			in_bs.flush();
			byte[] out = new byte[1024];
			agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 1024, 0);
			checkStatus(out);
			tol = Tool.getInt(out, 12, 2);
			int r_count = Tool.getInt(out, 14, 2);
			count += r_count;
			if (r_count > 0)
				rc.addAll(DBSetting.read2Objs(out, 16));
		} while (tol > count);
		return rc;
	}

	public char assignDrv(char drvLetter, String volName) throws AgentException,
			SnapshotException, IOException {
		// The name is copied into a zero-padded 50-byte field; a name longer than 50 bytes makes
		// arraycopy throw IndexOutOfBoundsException. The other volume commands build the same
		// field.
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		
		System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		
		initCmd((short) 7);
		IPB.write(volbyte);
		
		// A zero drvLetter sends flag 1 with letter byte 0; any other letter sends flag 0 and the
		// letter's low byte.
		if (drvLetter == 0) {
			IPB.writeByte(1);
		} else {
			IPB.writeByte(0);
		}
		IPB.writeByte(drvLetter);
		
		in_bs.flush();
		byte[] out = new byte[16];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 16, 0);
		checkStatus(out);
		// Returns reply byte 12 as a char, the letter the host reports back.
		return (char) Tool.getInt(out, 12, 1);
	}

	public void removePath(String volName, String path)
			throws AgentException, SnapshotException, IOException {
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		initCmd((short) 8);
		IPB.write(volbyte);
		// A null path sends length 0 and no bytes, the same as an empty string.
		if (path == null) {
			IPB.writeShort(0);
		} else {
			byte[] dd = path.getBytes();
			IPB.writeShort(dd.length);
			IPB.write(dd);
		}
		in_bs.flush();
		byte[] out = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}

	public void dismount(String volName, int handle) throws AgentException,
			SnapshotException, IOException {
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		initCmd((short) 9);
		IPB.write(volbyte);
		IPB.writeInt(handle);
		in_bs.flush();
		byte[] out = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}
	
	public byte[] lockVol(String volName, int ldid, int partTag,int flushflag) throws AgentException,
	SnapshotException, IOException {
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		// Body: 50-byte name, then flushflag, ldid and partTag as 4-byte ints, in that order.
		initCmd((short)0x0010);
		IPB.write(volbyte);
		IPB.writeInt(flushflag);
		IPB.writeInt(ldid);
		IPB.writeInt(partTag);
		in_bs.flush();
		byte[] out = new byte[96];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 96, 0);
		try {
			checkStatus(out);
		}
		catch(SnapshotException e) {
			// a status of 0xFFFF means no handles were returned
			if ( ( e.status != -1) && (( e.status & 0xFFFF) != 0xFFFF) )
				throw e;
			return null;
		}
		// Handle count is a 4-byte int at 12, with handles 4 bytes each from 16; a 96-byte reply
		// allows at most (96 - 16) / 4 = 20 handles.
		int hc = Tool.getInt(out, 12, 4);
		if (hc < 0 || hc > (out.length - 16) / 4) {
			throw new IOException("Invalid handle count: " + hc);
		}
	 	// The raw handle bytes are returned as-is so they can be passed unchanged to unlockVol.
	 	byte[] rc = Tool.getByte(out, 16, hc*4);
		return rc;
	}
	
	public void unlockVol(String volName, int ldid, int partTag, byte[] handles) throws AgentException,
	SnapshotException, IOException {
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		// Field order differs from lockVol: a zero short, the handle count (8 handle bytes give
		// 2), the handle bytes, then ldid and partTag. A null handles array, as lockVol returns
		// when no handles come back, fails at handles.length.
		initCmd((short)0x0011);
		IPB.write(volbyte);
		IPB.writeShort(0);
		IPB.writeInt(handles.length/4);
		IPB.write(handles);
		IPB.writeInt(ldid);
		IPB.writeInt(partTag);
		in_bs.flush();
		byte[] out = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}
	
	public byte[] lockHostLunByBAS(BAS bas, int flushflag) throws AgentException, SnapshotException, IOException {
		// Takes the first volume from a fresh getVols round trip whose LD/LV id and partition tag
		// match; getVols finishes its own command before lockVol calls initCmd, so the shared
		// buffer is not mixed.
		SnapVol disk_bas = null;
		for (Iterator i = getVols().iterator(); i.hasNext();) {
			SnapVol disk = (SnapVol) i.next();
			if (disk.getLdLvId() == bas.getLdLvId() &&
					disk.getPartTag() == bas.getPartitionTag()) {
				disk_bas = disk;
				break;
			}
		}
		if ( disk_bas == null) {
			throw new IOException("Can't find BAS disk on host");
		}
		// Builds a Windows physical-drive device path from the matched disk number.
		String bas_disk_name = "\\\\.\\PhysicalDrive" + disk_bas.getPhysicalDiskNum();
		
		return lockVol(bas_disk_name, bas.getLdLvId(), bas.getPartitionTag(), flushflag);
		
	}
	
	
	public byte[] lockHostLunByBAS(long basId, int ldlvId, int ldTag,
			int flushflag) throws AgentException, SnapshotException, IOException {
		SnapVol disk_bas = null;
		System.err.println("lock disk0:" + ldlvId + "," + ldTag);
		// Same lookup as the BAS overload, using the ids passed in and printing each candidate to
		// standard error.
		for (Iterator i = getVols().iterator(); i.hasNext();) {
			SnapVol disk = (SnapVol) i.next();
			System.err.println("lock disk:" + disk.getLdLvId() + "," + disk.getPartTag());
			if (disk.getLdLvId() == ldlvId &&
					disk.getPartTag() == ldTag) {
				disk_bas = disk;
				break;
			}
		}
		if ( disk_bas == null) {
			throw new IOException("Can't find BAS disk on host");
		}
		String bas_disk_name = "\\\\.\\PhysicalDrive" + disk_bas.getPhysicalDiskNum();
		
		return lockVol(bas_disk_name, ldlvId, ldTag, flushflag);
	}

	/**
	 * No lookup: the given disk number goes straight into the device path.
	 */
	public byte[] lockHostLunByDisk(int ldId, int partTag, int diskNo,
			int flushflag) throws AgentException, SnapshotException, IOException {
		
		SnapVol disk_bas = null;
		String bas_disk_name = "\\\\.\\PhysicalDrive" + diskNo;
		
		return lockVol(bas_disk_name, ldId, partTag, flushflag);
		
		
	}
	public void unLockHostLunByBAS(BAS bas, byte[] handles) throws AgentException, SnapshotException, IOException {
		SnapVol disk_bas = null;
		// Same lookup as lockHostLunByBAS, so lock and unlock resolve the same disk when the
		// host's volume list is unchanged.
		for (Iterator i = getVols().iterator(); i.hasNext();) {
			SnapVol disk = (SnapVol) i.next();
			if (disk.getLdLvId() == bas.getLdLvId() &&
					disk.getPartTag() == bas.getPartitionTag()) {
				disk_bas = disk;
				break;
			}
		}
		if ( disk_bas == null) {
			throw new IOException("Can't find BAS disk on host");
		}
		String bas_disk_name = "\\\\.\\PhysicalDrive" + disk_bas.getPhysicalDiskNum();
		unlockVol(bas_disk_name, bas.getLdLvId(), bas.getPartitionTag(), handles);
	}
	
	public void unLockHostLunByBAS(long bas_id, int ldlvId, int ld_tag,
			byte[] handles) throws AgentException, SnapshotException, IOException {
		SnapVol disk_bas = null;
		for (Iterator i = getVols().iterator(); i.hasNext();) {
			SnapVol disk = (SnapVol) i.next();
			if (disk.getLdLvId() == ldlvId &&
					disk.getPartTag() == ld_tag) {
				disk_bas = disk;
				break;
			}
		}
		if ( disk_bas == null) {
			throw new IOException("Can't find BAS disk on host");
		}
		String bas_disk_name = "\\\\.\\PhysicalDrive" + disk_bas.getPhysicalDiskNum();
		unlockVol(bas_disk_name, ldlvId, ld_tag, handles);
	}
	

	public void unLockHostLunByDisk(int ldlvId, int ld_tag, int diskNo,
			byte[] handles) throws AgentException, SnapshotException, IOException {

		// Skips the volume lookup and unlocks by the given disk number.
		String bas_disk_name = "\\\\.\\PhysicalDrive" + diskNo;
		unlockVol(bas_disk_name, ldlvId, ld_tag, handles);
	}
	
	public SnapVss vssCreateSnap(String volName,String exposeName) throws AgentException, SnapshotException, IOException {
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		initCmd((short)0x0050);
		IPB.write(volbyte);
		// A null or empty exposeName sends length 0 with no name bytes.
		if(exposeName!=null&&exposeName.length()>0){
			byte[] data=exposeName.getBytes();
			IPB.writeShort(data.length);
			IPB.write(data);
		}
		else{
			IPB.writeShort(0);
		}
		in_bs.flush();
		byte[] out = new byte[124];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 124, 0);
		checkStatus(out);
		// The snapshot record starts at 12 and holds its variable length 48 bytes in; the record
		// is 56 fixed bytes plus len, so with 124 bytes len can be at most 56.
		int len = Tool.getInt(out,12+48, 2);
		if (len < 0 || 12 + 56 + len > out.length) {
			throw new IOException("Invalid snapshot record length: " + len);
		}
		return new SnapVss(Tool.getByte(out, 12, 56 + len), agent);		
	}
	
	public void vssDelSnap(SnapVss vsssnap) throws AgentException, SnapshotException, IOException
	{
		initCmd((short) 81);
		// Sends the snapshot ID bytes exactly as the SnapVss object holds them.
		IPB.write(vsssnap.getSnapshotID());
		in_bs.flush();
		byte[] out = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);		
	}
	
	public void vssDelAllSnap(String volName) throws AgentException, SnapshotException, IOException {
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		java.lang.System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		// Deletes by volume only; the body is just the 50-byte name field.
		initCmd((short) 82);
		IPB.write(volbyte);
		in_bs.flush();
		byte[] out = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);	
		
	
	}
	
	public ArrayList vssGetAllSnap(String volName) throws AgentException, SnapshotException, IOException {
		ArrayList rc=new ArrayList();
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		java.lang.System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		initCmd((short) 83);
		IPB.write(volbyte);
		
		in_bs.flush();
		byte[] out = new byte[2048];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 2048, 0);
		checkStatus(out);
		
		// Records vary in length, so offset moves by 56 + len each time. Example: a first record
		// with len 10 spans 16 to 81 and the next starts at 82.
		int count = Tool.getInt(out, 12, 4);
		int offset=16;
		for (int i = 0; i < count && offset + 56 <= out.length; i++) {
			int len = Tool.getInt(out, offset+48, 2);
			// Parsing stops at the first record that would run past 2048 bytes, and the snapshots
			// read so far are returned.
			if (len < 0 || offset + 56 + len > out.length) {
				break;
			}
			SnapVss snap = new SnapVss(Tool.getByte(out, offset, 56 + len),agent);		
			rc.add(snap);
			offset=offset+56 + len;		
		}	
		return rc;
	}
	
}
