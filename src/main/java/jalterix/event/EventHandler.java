package jalterix.event;

import jalterix.Device;

/**
 * Event decoding context of one device (null for the proxy's log window). The controller
 * carries each event's text in the record, so there are no message tables to load.
 */
public class EventHandler {
	public Device device;

	public EventHandler(Device device) {
		this.device = device;
	}

	/**
	 * Prepares decoding; with the text in the record there is nothing to prepare.
	 */
	public void init(Object o) {
	}
}
