/*
 * Builds the AWT side of the HTML view: createDocView makes the DocView whose docPanel hosts the
 * page, and the other create methods put form controls and embedded containers on that panel. The
 * docPanel and each form control get this object as key, mouse, motion and focus listener. Mouse
 * input on them is turned into DOM UI events with document-relative coordinates and handed to
 * uiEvent, and gaining focus marks the viewport active. createDocView must run first, since the
 * other create methods and the listeners use docView.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ThePilot;
import ice.storm.ViewportLayoutManager;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;

public class TheFactory extends ComponentFactory
	implements FocusListener, MouseListener, MouseMotionListener {
	
        /**
         * Set by createDocView; while it is null, createFormControl returns null.
         */
        DocView docView;

        /**
         * One radio group per name attribute value, kept for the factory's whole life, so radios
         * with the same name share one group.
         */
        private Hashtable cgs      = new Hashtable();
        /**
         * For each name in cgs, an extra Checkbox joined to the same group and handed to every
         * radio of that name.
         */
        private Hashtable cgs_none = new Hashtable();

	protected Component createDocView(ThePilot thePilot, int policy) {
		docView = new DocView(thePilot, cssLayout(), policy);
		// The panel listens too, so moves and presses on bare document area become DOM events.
		listenTo(docView.docPanel);
		return docView;
	}

	/**
	 * Picks the control from the element's local name and, for input, its type attribute, compared
	 * case-insensitively; a missing type means text. Unknown elements or input types give null,
	 * and nothing is added or listened to.
	 */
	public ObjectPainter createFormControl(DElement formElement) {
		if (docView == null) {
			return null;
		}

		Component thePainter = null;
		
		String name = formElement.getLocalName();
	        if (name.equalsIgnoreCase("input")) {
			String type = formElement.getAttribute("type");
			if (type == null || type.equalsIgnoreCase("text")) {
					thePainter = new FormInputText(formElement);
			}
			else if (type.equalsIgnoreCase("password")) {
					// The same text field, with each typed character shown as '*'.
					thePainter = new FormInputText(formElement);
					((TextField)thePainter).setEchoChar('*');
			} else if (type.equalsIgnoreCase("button")) {
					thePainter = new FormInputButton(formElement, "button");
			} else if (type.equalsIgnoreCase("submit")) {
					thePainter = new FormInputButton(formElement, "submit");
			} else if (type.equalsIgnoreCase("reset")) {
					thePainter = new FormInputButton(formElement, "reset");
			} else if (type.equalsIgnoreCase("file")) {
					// A file input is a plain text field prefilled with a fixed text.
					thePainter = new FormInputText(formElement);
					((TextField) thePainter).setText("FileName here");
			}
			else if (type.equalsIgnoreCase("checkbox")) {
				// Checkboxes get no group and no extra box.
				thePainter = new FormInputCheckbox(formElement, null);
			}
			else if (type.equalsIgnoreCase("radio")) {
				CheckboxGroup cg = null;
				Checkbox no_cb = null;
				String name_attval = formElement.getAttribute("name");
				// Without a name the radio gets no group and a null extra box, so it stands alone.
				if (name_attval != null) {
					no_cb = (Checkbox) cgs_none.get(name_attval);
					cg = (CheckboxGroup) cgs.get(name_attval);
					// The first radio with this name makes the group and the extra box joined to
					// it and stores both; later radios with that name reuse them.
					if (cg == null) {
						cg = new CheckboxGroup();
						no_cb =  new Checkbox();
						no_cb.setCheckboxGroup(cg);
						cgs.put(name_attval, cg);
						cgs_none.put(name_attval, no_cb);
					}
				}
				thePainter = new FormInputCheckbox(formElement, no_cb);
				if (cg != null) {
					Checkbox cb = (Checkbox) thePainter;
					cb.setCheckboxGroup(cg);
				}
			}
		}
		else if (name.equalsIgnoreCase("textarea")) {
			thePainter = new FormTextArea(formElement);
		} else if (name.equalsIgnoreCase("select")) {
			int size = formElement.getAttributeAsInt("size");
			// A size of at most 1 gives a drop-down choice; size="4" gives a list showing 4 rows.
			if (size <= 1) {
					thePainter = new FormSelectChoice(formElement);
			} else
				thePainter = new FormSelectList(formElement, size);
		}
		// Added to the doc panel so it is laid out and painted with the page.
		if (thePainter != null &&  docView != null)
			docView.docPanel.add(thePainter);

		listenTo(thePainter);
		// The cast needs each Form* class to be an ObjectPainter; null passes through.
		return (ObjectPainter) thePainter;
	}

	/**
	 * Wraps the embedded component in a container whose layout follows the embedded object,
	 * starting at 10 by 10, then puts it on the doc panel; validate lays the panel out again at
	 * once. Needs docView to be set.
	 */
	public Container createEmbeddedContainer(EmbeddedObject embeddedObject,
		Component theObject) {
		EmbeddedObjectContainer theC =
			new EmbeddedObjectContainer(embeddedObject);
		theC.setLayout(new ViewportLayoutManager(embeddedObject));

		theC.setSize(10, 10);
		if (theObject != null)
			theC.add(theObject);

		docView.docPanel.add(theC);
		docView.docPanel.validate();
		return theC;
	}

	public String getMedia() {
		return "screen";
	}

	public void dispose() {
		if (docView != null)
			docView.dispose();
	}

	/**
	 * Null is ignored so createFormControl can pass an unknown control straight through.
	 */
	void listenTo(Component c) {
		if (c == null)
			return;
			
		// Tab goes to the key listeners (the FocusManager), not to AWT's focus traversal.
		c.setFocusTraversalKeysEnabled(false);
		c.addKeyListener(this);
		c.addMouseMotionListener(this);
		c.addMouseListener(this);
		c.addFocusListener(this);
	}
	//
	//  FocusListener interface
	//

	public void focusGained(FocusEvent e) {
		// Any listened component gaining focus makes this pilot's viewport the active one.
		docView.thePilot.getPilotContext().becameActive();
	}

	public void focusLost(FocusEvent e) {
	}

	//
	//  Mouse listener interface
	//

	private DOMUIEvent _translateMouseEvent(MouseEvent e) {
		// Returns null for kinds with no DOM type. Page and client coordinates are both the
		// document-relative point, scroll comes from the panel's sx and sy, and screen coordinates
		// are set only while the source is showing.
		DOMUIEvent domEvent = null;
		int originX = _translateX(e);
		int originY = _translateY(e);
		int id = -1;
		
		// maps AWT mouse event ids to DOM UI event type ids
		switch(e.getID()) {
		// Drags and plain moves both become MOUSEMOVE.
		case MouseEvent.MOUSE_DRAGGED:
			id = DOMEvent.MOUSEMOVE;
			break;
		case MouseEvent.MOUSE_PRESSED:
			id = DOMEvent.MOUSEDOWN;
			break;
		case MouseEvent.MOUSE_RELEASED:
			id = DOMEvent.MOUSEUP;
			break;
		// A click makes no DOM event, since id stays -1 and null is returned; clicked directly,
		// the doc panel takes focus so key input reaches it.
		case MouseEvent.MOUSE_CLICKED:
			if (e.getSource() == docView.docPanel) {
				docView.docPanel.requestFocus();
			}
			break;
		case MouseEvent.MOUSE_EXITED:
			id = DOMEvent.MOUSEOUT;
			break;
		case MouseEvent.MOUSE_ENTERED:
			id = DOMEvent.MOUSEOVER;
			break;
		case MouseEvent.MOUSE_MOVED:
			id = DOMEvent.MOUSEMOVE;
			break;
		}
		if (id >= 0) {
			domEvent = createDomUIEvent(id);
			domEvent.setPosX(originX);
			domEvent.setPosY(originY);
			domEvent.setScrollX(docView.docPanel.sx);
			domEvent.setScrollY(docView.docPanel.sy);
			domEvent.setClientCoords(originX, originY);
			// A failure while reading the screen position is ignored; the event goes out without
			// screen coordinates.
			try {
				Component source = e.getComponent();
				if (source.isShowing()) {
					Point where = source.getLocationOnScreen();
					domEvent.setScreenCoords(where.x + e.getX(),
						where.y + e.getY() );
				}
			} catch (Exception ex) {}
			
		}
		return domEvent;
	}

	/**
	 * Adds the x offsets of the source and each parent below docPanel to the event x. Example: a
	 * field at x 30 inside a panel at x 5 in docPanel, clicked at x 2, gives 37. If docPanel is
	 * never reached, offsets up to the top are summed.
	 */
	private int _translateX(MouseEvent event) {
		int rv = 0;
		Component comp = event.getComponent();
		while (comp != null && comp != docView.docPanel) {
			Point p = comp.getLocation();
			rv += p.x;
			comp = comp.getParent();
		}
		return rv + event.getX();
	}

	/**
	 * Same walk as _translateX, for y.
	 */
	private int _translateY(MouseEvent event) {
		int rv = 0;
		Component comp = event.getComponent();
		while (comp != null && comp != docView.docPanel) {
			Point p = comp.getLocation();
			rv += p.y;
			comp = comp.getParent();
		}
		return rv + event.getY();
	}

	private void handleMouseEvent(MouseEvent event) {

		DOMUIEvent domEvent = _translateMouseEvent(event);
		// Clicks and unmapped kinds dispatch nothing.
		if (domEvent == null) {
			return;
		}

		uiEvent(domEvent, event);

		// If a handler cancelled the default action, the AWT event is consumed so it is marked
		// handled.
		if (domEvent.isDefaultCancelled()) {
			event.consume();
		}
	}

	public void mouseMoved(MouseEvent e) {
		
		handleMouseEvent(e);
	}
	public void mouseDragged(MouseEvent e) {		
		handleMouseEvent(e);
	}
	public void mouseClicked(MouseEvent e) {
		
		handleMouseEvent(e);
	}
	public void mouseEntered(MouseEvent e) {
		handleMouseEvent(e);
	}
	public void mouseExited(MouseEvent e) {
		handleMouseEvent(e);
	}
	public void mousePressed(MouseEvent e) {
		handleMouseEvent(e);
	}
	public void mouseReleased(MouseEvent e) {
		
		handleMouseEvent(e);
	}

}
