/*
 * Gray panel holding an embedded object inside the document panel. The document panel calls
 * syncLocation and applyVisibility, which place it at its box's absolute position minus the scroll
 * offset and show it only while the box reports itself visible.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;

import java.awt.Color;
import java.awt.Panel;
import java.awt.Point;

public class EmbeddedObjectContainer extends Panel implements Movable {
	EmbeddedObject owner;

	EmbeddedObjectContainer(EmbeddedObject owner) {
		this.owner = owner;
		setBackground(Color.lightGray);
		setForeground(Color.black);
	}

	public void setSize(int w, int h) {
		super.setSize(w, h);
		validate();
	}

	public void applyVisibility() {
		ObjectBox box = owner.getBox();
		if (box != null) {
			setVisible(box.checkIfVisible());
		} else {
			setVisible(false);
		}
	}

	public void syncLocation(int dx, int dy) {
		ObjectBox box = owner.getBox();
		if (box != null) {
			Point origin = new Point(0, 0);
			box.findAbsolutePosition(origin);
			// A box at (300, 900) with offset (0, 800) lands at (300, 100).
			setLocation(origin.x-dx, origin.y-dy);
		}
	}
}
