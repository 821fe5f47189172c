package ice.util.event_thread;

import java.util.Vector;

/**
 * Runs events that were prescheduled while a document was parsing or a script handler was
 * running. They wait until invokePrescheduledLater hands them to this thread, which runs them
 * one at a time, in the order they were prescheduled.
 */
public class EventDispatchThread extends Thread {

    private final Vector prescheduled = new Vector();
    private final Vector queue = new Vector();

    public EventDispatchThread() {
	super("event-dispatch");
	setDaemon(true);
    }

    /**
     * Keeps the event until the next invokePrescheduledLater.
     */
    public void preschedule(Runnable event) {
	prescheduled.addElement(event);
    }

    public void invokePrescheduledLater() {
	synchronized (queue) {
	    synchronized (prescheduled) {
		for (int i = 0; i < prescheduled.size(); i++) {
		    queue.addElement(prescheduled.elementAt(i));
		}
		prescheduled.removeAllElements();
	    }
	    queue.notifyAll();
	}
    }

    public void run() {
	while (true) {
	    Runnable event;
	    synchronized (queue) {
		while (queue.isEmpty()) {
		    try {
			queue.wait();
		    } catch (InterruptedException e) {
			return;
		    }
		}
		event = (Runnable) queue.elementAt(0);
		queue.removeElementAt(0);
	    }
	    try {
		event.run();
	    } catch (RuntimeException e) {
		e.printStackTrace();
	    }
	}
    }
}
