package jalterix;

/**
 * Receiver of the periodic status notifications of an Agent (see NotifyHandleThread):
 * code is the notification opcode (114 data update, 113 connection lost, 59, 61, 350, 362),
 * type the data-update type, the other arguments its fields.
 */
public interface NotifyHandler {
	void notifyCall(int code, int type, int deviceUID, int int3);

	void notifyCall(int code, int type, int deviceUID, int int3, int int4, long int5, int int6, int int7);
}
