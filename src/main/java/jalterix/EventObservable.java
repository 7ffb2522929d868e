package jalterix;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * The event observers of one Agent. New events are gathered in eventBuf; notifyEvtReady hands
 * them to the observers as a List and empties the buffer for the next batch.
 */
public class EventObservable extends Observable {
	public List eventBuf = new ArrayList();

	public void notifyEvtReady() {
		List evts = new ArrayList(eventBuf);
		eventBuf.clear();
		setChanged();
		notifyObservers(evts);
	}
}
