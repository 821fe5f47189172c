/*
 * A text area kept in step with a textarea element's value in both directions. The constructor
 * makes it the element's control and copies the value in. From then on, each edit is written back
 * through textValueChanged, and propertyChange pulls the element's value in. The equality check in
 * propertyChange stops a value that comes back unchanged from being set again. The ObjectBox given
 * by setObjectBox decides where the area is placed and whether it shows.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.TextArea;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A textarea of rows(92) by cols(28) characters (2 by 20 when not given), in step with its
 * element's value.
 */
class FormTextArea extends TextArea
	implements ObjectPainter, Movable, PropertyChangeListener, TextListener {

	private final DTextAreaElement element;
	private ObjectBox box;

	FormTextArea(DElement element) {
		// The sizes come from the element's rows and cols attributes. A value of 0 or less falls
		// back to 2 rows or 20 columns.
		super("", size(element, "rows", 2), size(element, "cols", 20));
		this.element = (DTextAreaElement) element;
		element.setControl(this);
		// The event argument is never read, so a null event just copies the element's current
		// value into the text. This runs before addTextListener, so the initial fill is not
		// written back to the element.
		propertyChange(null);
		addTextListener(this);
	}

	public void propertyChange(PropertyChangeEvent e) {
		String v = element.getValue();
		if (!v.equals(getText())) {
			setText(v);
		}
	}

	public void textValueChanged(TextEvent e) {
		element.setValue(getText());
	}

	public void setObjectBox(ObjectBox box) {
		this.box = box;
		// Once a box is attached, the area is sized to the preferred size its rows and columns
		// give.
		setSize(getPreferredSize());
	}

	/**
	 * For example, rows="5" gives 5, while rows="0" or a negative count gives the default passed
	 * in.
	 */
	static int size(DElement element, String name, int otherwise) {
		int n = element.getAttributeAsInt(name);
		return n > 0 ? n : otherwise;
	}

	public ObjectBox getObjectBox() { return box; }
	/**
	 * Placement is shared with FormInputText.place, which is given this component, its box and the
	 * scroll offsets.
	 */
	public void syncLocation(int dx, int dy) { FormInputText.place(this, box, dx, dy); }
	/**
	 * The area stays hidden while no box has been set.
	 */
	public void applyVisibility() { setVisible(box != null && box.checkIfVisible()); }
}
