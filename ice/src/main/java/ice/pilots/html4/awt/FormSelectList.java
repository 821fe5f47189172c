/*
 * Stands in an AWT list of rows for a select element, allowing several selected rows when the
 * select is multiple. It registers as the element's control, copies the option texts into rows and
 * each option's selected state onto its row. Each row the user toggles is passed back to its
 * option. setObjectBox sizes it, and syncLocation and applyVisibility place and show it.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A select shown as a list of rows: its options' texts, the selected ones selected; several when
 * the select is multiple.
 */
class FormSelectList extends List
	implements ObjectPainter, Movable, PropertyChangeListener, ItemListener {

	private final DSelectElement element;
	private ObjectBox box;

	FormSelectList(DElement element, int rows) {
		super(rows, ((DSelectElement) element).getMultiple());
		this.element = (DSelectElement) element;
		element.setControl(this);
		propertyChange(null);
		addItemListener(this);
	}

	/** Fills the items again when the options' texts changed. */
	public void propertyChange(PropertyChangeEvent e) {
		int n = element.getLength();
		// Rebuilds the rows only when the count or some text differs.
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
		// Every row is set from its option, so rows whose options were deselected are cleared too.
		for (int i = 0; i < n; i++) {
			if (((DOptionElement) element.item(i)).getSelected()) {
				select(i);
			} else {
				deselect(i);
			}
		}
	}

	public void itemStateChanged(ItemEvent e) {
		// For a List item event the item is the row index as an Integer; isIndexSelected tells
		// whether that row was selected or deselected.
		int i = ((Integer) e.getItem()).intValue();
		((DOptionElement) element.item(i)).setSelected(isIndexSelected(i));
	}

	public void setObjectBox(ObjectBox box) {
		this.box = box;
		setSize(getPreferredSize());
	}

	public ObjectBox getObjectBox() { return box; }
	public void syncLocation(int dx, int dy) { FormInputText.place(this, box, dx, dy); }
	public void applyVisibility() { setVisible(box != null && box.checkIfVisible()); }
}
