package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Component;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A text input: shows the element's value and gives it what the user types.
 */
class FormInputText extends TextField
	implements ObjectPainter, Movable, PropertyChangeListener, TextListener {

	private final DInputElement element;
	private ObjectBox box;

	FormInputText(DElement element) {
		// size(100) is the width in characters, 20 when not given
		super(FormTextArea.size(element, "size", 20));
		this.element = (DInputElement) element;
		element.setControl(this);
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
		setSize(getPreferredSize());
	}

	public ObjectBox getObjectBox() { return box; }
	public void syncLocation(int dx, int dy) { place(this, box, dx, dy); }
	public void applyVisibility() { setVisible(box != null && box.checkIfVisible()); }

	/** Puts a control at its box's place in the document less the scroll offset. */
	static void place(Component c, ObjectBox box, int dx, int dy) {
		if (box != null) {
			Point origin = new Point(0, 0);
			box.findAbsolutePosition(origin);
			c.setLocation(origin.x - dx, origin.y - dy);
		}
	}
}
