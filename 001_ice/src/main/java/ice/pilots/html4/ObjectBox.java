package ice.pilots.html4;

import java.awt.Point;

// SKELETON (owner: LAYOUT): the box of an image, form control or embedded object
public class ObjectBox {

    /** Whether the box is laid out and inside the visible part of the document. */
    public boolean checkIfVisible() { return false; }

    /** Adds the box's position in the document to p. */
    public void findAbsolutePosition(Point p) { }
}
