package jalterix.event;

import jalterix.Agent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import tool.Tool;

/**
 * One controller event, parsed from its event-log record. The record layout is defined here
 * once (the offsets below); the controller carries the event text in the record itself.
 * <pre>
 *  offset size  meaning
 *   0      1    event type: 0x01 controller, 0x11 drive, 0x12 channel, 0x21 logical drive/volume,
 *               0x3F general target (SAF-TE/SES), 0x7F data service
 *   1      1    severity: 1 notification, 2 warning, 3 alert
 *   2      1    event code (controller and logical drive events)
 *   3      1    event modifier (controller events)
 *   4      2    year
 *   6..10  1    month (1-12), day, hour, minute, second
 *  11      1    1 = the logical drive event is about a logical volume
 *  12      1    logical channel number (drive, channel and logical drive events)
 *  13      1    SCSI id (drive and logical drive events)
 *  16      4    logical drive / volume id (drive and logical drive events)
 *  20      4    unit descriptor (general target events)
 *  24      4    source flags: bit 31 (0x80 in byte 27) from the secondary controller,
 *               bit 30 (0x40 in byte 27) slot-fixed assignment
 *  28      4    device descriptor (general target events)
 *  32      ..   event text, ASCII, zero padded to the end of the record
 * </pre>
 * A record is EVTSIZE bytes; under Agent protocol 3.2 it is the first 0x3c bytes of the same
 * layout, so its text is shorter. Multi-byte numbers are little-endian.
 */
public class Event {
	public static final int EVTSIZE = 0x98;
	public static final int TYPE = 0, SEVERITY = 1, CODE = 2, MODIFIER = 3, YEAR = 4, MONTH = 6,
			DAY = 7, HOUR = 8, MINUTE = 9, SECOND = 10, LV = 11, CHANNEL = 12, SCSI_ID = 13,
			LD_ID = 16, UNIT_DESC = 20, SOURCE = 24, DEVICE_DESC = 28, TEXT = 32;

	public int evtType;
	public EventTime evtTime = new EventTime();
	public String evtString;
	//index of the event in the controller's event log
	public long index;
	byte[] source;

	protected Event(byte[] rec, long index) {
		source = Tool.getByte(rec, 0, Math.min(rec.length, EVTSIZE));
		this.index = index;
		evtType = get(TYPE, 1);
		evtTime.severity = get(SEVERITY, 1);
		evtTime.year = get(YEAR, 2);
		evtTime.month = get(MONTH, 1);
		evtTime.day = get(DAY, 1);
		evtTime.hour = get(HOUR, 1);
		evtTime.minute = get(MINUTE, 1);
		evtTime.second = get(SECOND, 1);
		evtString = new String(source, TEXT, source.length - TEXT, StandardCharsets.US_ASCII).trim();
	}

	/**
	 * Parses one record as read through the agent.
	 */
	public static Event getEvent(byte[] rec, Agent agent, long index) {
		return getEvent(rec, agent.evtParsing, index);
	}

	/**
	 * Parses one record; extra bytes after EVTSIZE (a proxy log record keeps its index and
	 * checksum there) are ignored. The text comes with the record, so the handler adds nothing.
	 */
	public static Event getEvent(byte[] rec, EventHandler handler, long index) {
		return new Event(rec, index);
	}

	private int get(int off, int len) {
		return Tool.getInt(source, off, len);
	}

	/**
	 * Appends text to the event string and to the text in the record, cut to the record's room.
	 */
	public void appendEvtString(String s) {
		evtString = evtString + s;
		byte[] b = evtString.getBytes(StandardCharsets.US_ASCII);
		Arrays.fill(source, TEXT, source.length, (byte) 0);
		System.arraycopy(b, 0, source, TEXT, Math.min(b.length, source.length - TEXT));
	}

	/** The raw record (at most EVTSIZE bytes). */
	public byte[] getSourceByte() {
		return source;
	}

	/** The fixed part of the record, before the text; its bytes 24-27 are the source flags. */
	public byte[] getEventSource() {
		return Tool.getByte(source, 0, TEXT);
	}

	/** 1 when the event came from the secondary controller, else 0. */
	public int Event_getSource() {
		return (get(SOURCE + 3, 1) & 0x80) >> 7;
	}

	/** The event time in the local time zone. */
	public long getTimeInMillSecs() {
		Calendar c = new GregorianCalendar(evtTime.year, evtTime.month - 1, evtTime.day,
				evtTime.hour, evtTime.minute, evtTime.second);
		return c.getTimeInMillis();
	}

	/** One log-table row: index, severity, type, time in milliseconds, text. */
	public Vector toTableVector2() {
		Vector v = new Vector();
		v.add(Long.valueOf(index));
		v.add(Integer.valueOf(evtTime.severity));
		v.add(Integer.valueOf(evtType));
		v.add(Long.valueOf(getTimeInMillSecs()));
		v.add(evtString);
		return v;
	}

	public int Controller_getCode() {
		return get(CODE, 1);
	}

	public int Controller_getModifier() {
		return get(MODIFIER, 1);
	}

	public int Drive_getLogicalChlNum() {
		return get(CHANNEL, 1);
	}

	public int Drive_getScsiID() {
		return get(SCSI_ID, 1);
	}

	public int Drive_getLDId() {
		return get(LD_ID, 4);
	}

	public int LD_getCode() {
		return get(CODE, 1);
	}

	public int LD_getLDId() {
		return get(LD_ID, 4);
	}

	public boolean LD_isLV() {
		return get(LV, 1) != 0;
	}

	public int LD_getLogicalChlNum() {
		return get(CHANNEL, 1);
	}

	public int LD_getScsiID() {
		return get(SCSI_ID, 1);
	}

	public int Gene_getUnitDescriptor() {
		return get(UNIT_DESC, 4);
	}

	public int Gene_getDeviceDescriptor() {
		return get(DEVICE_DESC, 4);
	}
}
