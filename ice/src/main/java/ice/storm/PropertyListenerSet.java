package ice.storm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Vector;

/**
 * The property change listeners of a viewport, or of all viewports. A listener that is also a
 * VetoableChangeListener is asked through vetoableChange and may veto.
 */
class PropertyListenerSet {

    private final Vector listeners = new Vector();

    void addPropertyChangeListener(PropertyChangeListener listener) {
	if (!listeners.contains(listener)) {
	    listeners.addElement(listener);
	}
    }

    void removePropertyChangeListener(PropertyChangeListener listener) {
	listeners.removeElement(listener);
    }

    void removeAllPropertyChangeListeners() {
	listeners.removeAllElements();
    }

    /**
     * Every listener hears the event; false when one of them vetoed it.
     */
    boolean firePropertyChangeEvent(PropertyChangeEvent evt) {
	Object[] all = listeners.toArray();
	boolean accepted = true;
	for (int i = 0; i < all.length; i++) {
	    if (all[i] instanceof VetoableChangeListener) {
		try {
		    ((VetoableChangeListener) all[i]).vetoableChange(evt);
		} catch (PropertyVetoException e) {
		    accepted = false;
		}
	    } else {
		((PropertyChangeListener) all[i]).propertyChange(evt);
	    }
	}
	return accepted;
    }
}
