package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

/**
 * The box of an image or form control (its painter), or of an embedded object.
 */
public class ObjectBox extends Box {

    private final CSSLayout layout;
    Image image;
    ObjectPainter painter;
    /** the iframe, object or applet shown in the box */
    EmbeddedObject embedded;
    /** set when a layout has given the box its place */
    boolean placed;

    ObjectBox(CSSLayout layout, DElement element, CSSStyle style) {
	super(OBJECT, element, style);
	this.layout = layout;
    }

    /** Whether the box is laid out and inside the visible part of the document. */
    public boolean checkIfVisible() {
	CSSLayoutListener l = layout.listener;
	if (l == null || !placed) {
	    return false;
	}
	Point p = l.getScrollPosition(new Point());
	Dimension d = l.getViewDimension(new Dimension());
	return x < p.x + d.width && x + w > p.x && y < p.y + d.height && y + h > p.y;
    }

    /** Adds the box's position in the document to p. */
    public void findAbsolutePosition(Point p) {
	p.x += x;
	p.y += y;
    }
}
