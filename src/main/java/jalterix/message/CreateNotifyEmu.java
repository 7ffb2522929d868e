package jalterix.message;

import tool.Tool;

/**
 * Builds emulated "data update" notifications (opcode 114), laid out as the agent sends them, so
 * that NotifyHandleThread refreshes the objects an event concerns. Payload: [40] uid, [44] update
 * type, fields from [46], [56] command code (2; -1, i.e. 0xFFFF, for emulated ones).
 */
public class CreateNotifyEmu {
	public static final int DATA_UPDATE = 114;

	int uid;

	public void setUid(int uid) {
		this.uid = uid;
	}

	private byte[] update(int type, int cmdCode) {
		byte[] p = CreateAgentCmd.packet(DATA_UPDATE, 20, 0);
		Tool.setValue(p, uid, 40, 4);
		Tool.setValue(p, type, 44, 1);
		Tool.setValue(p, cmdCode, 56, 2);
		return p;
	}

	private byte[] update(int type, int b46, int b47, int cmdCode) {
		byte[] p = update(type, cmdCode);
		Tool.setValue(p, b46, 46, 1);
		Tool.setValue(p, b47, 47, 1);
		return p;
	}

	/** type 0: page [46], subpage [47] */
	public byte[] pageNotifyEmu(int page, int subpage, int cmdCode) {
		return CreateAgentCmd.seal(update(0, page, subpage, cmdCode));
	}

	/** type 1: logical channel [46], 1 drive / 2 host channel [47] */
	public byte[] channelNotifyEmu(int chl, int chlType, int cmdCode) {
		return CreateAgentCmd.seal(update(1, chl, chlType, cmdCode));
	}

	/** type 2: logical drive or volume id [46] (4), 1 LD / 2 LV [50] */
	public byte[] ldNotifyEmu(int id, int type, int cmdCode) {
		byte[] p = update(2, cmdCode);
		Tool.setValue(p, id, 46, 4);
		Tool.setValue(p, type, 50, 1);
		return CreateAgentCmd.seal(p);
	}

	/** type 4: host LUN mapping, channel [46], id [47], lun [48] */
	public byte[] mappingNotifyEmu(int chl, int id, int lun, int cmdCode) {
		byte[] p = update(4, chl, id, cmdCode);
		Tool.setValue(p, lun, 48, 1);
		return CreateAgentCmd.seal(p);
	}

	/** type 5: drive at channel [46], id [47]; 255 (-1) means all */
	public byte[] driveNotifyEmu(int chl, int id, int cmdCode) {
		return CreateAgentCmd.seal(update(5, chl, id, cmdCode));
	}

	/** type 6: controller down */
	public byte[] ctlrDownNotifyEmu(int cmdCode) {
		return CreateAgentCmd.seal(update(6, cmdCode));
	}

	/** type 9: peripheral device (redundancy) status, event type [46] */
	public byte[] redundantNotifyEmu(int evtType, int cmdCode) {
		byte[] p = update(9, cmdCode);
		Tool.setValue(p, evtType, 46, 1);
		return CreateAgentCmd.seal(p);
	}

	/** type 10: data service, operation [46], object type [47], object id [48] (8) */
	public byte[] dataServiceNotifyEmu(int op, int objType, long objId, int cmdCode) {
		byte[] p = update(10, op, objType, cmdCode);
		Tool.setValue(p, objId, 48, 8);
		return CreateAgentCmd.seal(p);
	}
}
