package ice.pilots.html4;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * The focused link or control: Tab (Shift+Tab back) and mouse presses move it; the element that
 * gets it hears focus, with its place in the document, and the one that loses it blur.
 */
public class FocusManager implements EventListener {

    private final DDocument doc;
    private final CSSLayout layout;
    DElement focused;

    public FocusManager(DDocument doc, CSSLayout layout) {
	this.doc = doc;
	this.layout = layout;
    }

    public void handleEvent(Event evt) {
	DOMUIEvent e = (DOMUIEvent) evt;
	if (e.getTypeId() == DOMEvent.KEYDOWN && e.getKeyCode() == KeyEvent.VK_TAB) {
	    setFocus(next(e.getShiftKey()));
	} else if (e.getTypeId() == DOMEvent.MOUSEDOWN) {
	    DNode n = (DNode) e.getTarget();
	    while (n != null && !focusable(n)) {
		n = n.parent;
	    }
	    setFocus((DElement) n);
	}
    }

    private static boolean focusable(DNode n) {
	int tag = n.tagId;
	return (tag == 1 && ((DElement) n).getAttribute(46) != null) || tag == 71 || tag == 82
	    || (tag == 47 && !"hidden".equalsIgnoreCase(((DElement) n).getAttribute(111)));
    }

    /** The focusable element that is laid out after (or before) the focused one, wrapping round. */
    private DElement next(boolean back) {
	DAllList all = doc.all();
	int n = all.getLength(), at = back ? 0 : n - 1;
	if (focused != null && all.item(focused.sourceIndex) == focused && focusable(focused)
		&& layout.elementPos(focused) != null) {
	    at = focused.sourceIndex;
	}
	for (int k = 1; k <= n; k++) {
	    DElement e = (DElement) all.item((at + (back ? n - k : k)) % n);
	    if (focusable(e) && layout.elementPos(e) != null) {
		return e;
	    }
	}
	return null;
    }

    /** Gives el the focus (null takes it away). */
    void setFocus(DElement el) {
	DElement old = focused;
	if (el == old) {
	    return;
	}
	focused = el;
	if (old != null) {
	    DOMEvent blur = doc.createDOMEvent(DOMEvent.BLUR);
	    blur.setTarget(old);
	    doc.processEvent(blur);
	}
	if (el != null) {
	    DOMUIEvent focus = (DOMUIEvent) doc.createDOMEvent(DOMEvent.FOCUS);
	    focus.setTarget(el);
	    Point p = layout.elementPos(el);
	    if (p != null) {
		focus.setPosX(p.x);
		focus.setPosY(p.y);
	    }
	    ObjectPainter c = layout.pool == null ? null : layout.pool.getControl(el, false);
	    ObjectPainter was = old == null || layout.pool == null ? null : layout.pool.getControl(old, false);
	    if (c != null) {
		giveKeys((Component) c, el);
	    } else if (was != null && ((Component) was).getParent() != null) {
		// the page panel that holds the old control takes the keys back
		((Component) was).getParent().requestFocus();
	    }
	    doc.processEvent(focus);
	}
	if (layout.listener != null) {
	    layout.listener.reqRepaint();
	}
    }

    /**
     * Gives the control the keyboard focus. AWT refuses it while the control is hidden, out of
     * view until the focus event scrolls to it, so it is asked again once the control is shown.
     */
    private void giveKeys(final Component c, final DElement el) {
	if (c.isShowing()) {
	    c.requestFocus();
	    return;
	}
	c.addHierarchyListener(new HierarchyListener() {
	    public void hierarchyChanged(HierarchyEvent e) {
		if (c.isShowing()) {
		    c.removeHierarchyListener(this);
		    if (focused == el) {
			c.requestFocus();
		    }
		}
	    }
	});
    }
}
