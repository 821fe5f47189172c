/*
 * Stands in an AWT button for a button, submit or reset input. It registers as the element's
 * control, shows the element's value as its label and clicks the element when pressed.
 * setObjectBox sizes it, and syncLocation and applyVisibility keep it at its box's place and
 * visibility.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A button input (button, submit or reset) labelled with the element's value; pressing it clicks
 * the element.
 */
class FormInputButton extends Button
	implements ObjectPainter, Movable, PropertyChangeListener, ActionListener {

	private final DInputElement element;
	/** the label when the value is empty */
	private final String label;
	private ObjectBox box;

	FormInputButton(DElement element, String kind) {
		this.element = (DInputElement) element;
		label = kind.equals("submit") ? "Submit" : kind.equals("reset") ? "Reset" : "";
		element.setControl(this);
		// propertyChange ignores its event, so passing null here sets the first label.
		propertyChange(null);
		addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		element.click();
	}

	public void propertyChange(PropertyChangeEvent e) {
		String v = element.getValue();
		// An empty value shows the kind's label, e.g. a submit with value "" reads Submit.
		setLabel(v.length() > 0 ? v : label);
	}

	public void setObjectBox(ObjectBox box) {
		this.box = box;
		setSize(getPreferredSize());
	}

	public ObjectBox getObjectBox() { return box; }
	public void syncLocation(int dx, int dy) { FormInputText.place(this, box, dx, dy); }
	public void applyVisibility() { setVisible(box != null && box.checkIfVisible()); }
}
