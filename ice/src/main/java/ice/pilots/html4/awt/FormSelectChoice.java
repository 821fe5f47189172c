/*
 * Stands in an AWT drop-down for a select element. It registers as the element's control and
 * copies the options' texts into its items and the selected index into its choice. When the user
 * picks an item, it marks that option selected. setObjectBox sizes it, and syncLocation and
 * applyVisibility place and show it over its box.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Choice;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A drop-down select: its options' texts, the selected one chosen.
 */
class FormSelectChoice extends Choice
	implements ObjectPainter, Movable, PropertyChangeListener, ItemListener {

	private final DSelectElement element;
	private ObjectBox box;

	FormSelectChoice(DElement element) {
		this.element = (DSelectElement) element;
		element.setControl(this);
		propertyChange(null);
		addItemListener(this);
	}

	/** Fills the items again when the options' texts changed. */
	public void propertyChange(PropertyChangeEvent e) {
		int n = element.getLength();
		// Compares the counts first, then the texts item by item, stopping at the first
		// difference; options A,B against items A,C rebuild every item.
		boolean same = n == getItemCount();
		for (int i = 0; same && i < n; i++) {
			same = getItem(i).equals(((DOptionElement) element.item(i)).getText());
		}
		if (!same) {
			removeAll();
			for (int i = 0; i < n; i++) {
				add(((DOptionElement) element.item(i)).getText());
			}
		}
		int selected = element.getSelectedIndex();
		// Index -1 (no selection) leaves the choice alone, since Choice.select needs an index in
		// range.
		if (selected >= 0 && selected != getSelectedIndex()) {
			select(selected);
		}
	}

	public void itemStateChanged(ItemEvent e) {
		((DOptionElement) element.item(getSelectedIndex())).setSelected(true);
	}

	public void setObjectBox(ObjectBox box) {
		this.box = box;
		setSize(getPreferredSize());
	}

	public ObjectBox getObjectBox() { return box; }
	public void syncLocation(int dx, int dy) { FormInputText.place(this, box, dx, dy); }
	public void applyVisibility() { setVisible(box != null && box.checkIfVisible()); }
}
