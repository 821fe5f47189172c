package ice.pilots.html4;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

// SKELETON (owner: LAYOUT): the focused link or control; Tab and mouse presses move it
public class FocusManager implements EventListener {

    public FocusManager(DDocument doc, CSSLayout layout) { }

    public void handleEvent(Event evt) { }
}
