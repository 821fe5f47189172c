package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A checkbox or radio button, checked as its element is. none is the hidden member of a radio
 * group: selecting it unchecks the group, which AWT does not let a radio button do itself.
 */
class FormInputCheckbox extends Checkbox
	implements ObjectPainter, Movable, PropertyChangeListener, ItemListener {

	private final DInputElement element;
	private final Checkbox none;
	private ObjectBox box;

	FormInputCheckbox(DElement element, Checkbox none) {
		this.element = (DInputElement) element;
		this.none = none;
		element.setControl(this);
		propertyChange(null);
		addItemListener(this);
	}

	public void propertyChange(PropertyChangeEvent e) {
		boolean checked = element.getChecked();
		if (checked != getState()) {
			if (checked || none == null || getCheckboxGroup() == null) {
				setState(checked);
			} else {
				none.setState(true);
			}
		}
	}

	/** A group that has a checked button (another page's, as groups are kept by name) unchecks it. */
	public void setCheckboxGroup(CheckboxGroup g) {
		super.setCheckboxGroup(g);
		propertyChange(null);
	}

	public void itemStateChanged(ItemEvent e) {
		element.setChecked(getState());
	}

	public void setObjectBox(ObjectBox box) {
		this.box = box;
		setSize(getPreferredSize());
	}

	public ObjectBox getObjectBox() { return box; }
	public void syncLocation(int dx, int dy) { FormInputText.place(this, box, dx, dy); }
	public void applyVisibility() { setVisible(box != null && box.checkIfVisible()); }
}
