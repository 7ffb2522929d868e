package jalterix.event;

/**
 * Time and severity of one controller event, as read from its record (see Event).
 */
public class EventTime {
	public int year, month, day, hour, minute, second;
	//1 notification, 2 warning, 3 alert
	public int severity;
}
