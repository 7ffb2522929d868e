package jalterix.vds.event;

/**
 * One event-log record of a VDS agent (client type 7): its index in the log and the record bytes
 * as the agent sent them.
 */
public class VdsEvent {
	public long index;
	public byte[] source;

	public static VdsEvent getEvent(byte[] rec, long index) {
		VdsEvent evt = new VdsEvent();
		evt.source = rec;
		evt.index = index;
		return evt;
	}
}
