package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Scrolls the view at once: by a line of 20 pixels, by a page, to the top or the end.
 */
public class DefaultScrollHandler implements ScrollHandler {

    static final int LINE = 20;
    final DocumentView view;

    public DefaultScrollHandler(DocumentView view) {
	this.view = view;
    }

    public void scrollRequest(int request) {
	Point p = view.getScrollPosition(new Point());
	Dimension v = view.getViewDimension(new Dimension());
	int x = p.x, y = p.y, page = Math.max(LINE, v.height - LINE);
	switch (request) {
	case 1: y -= LINE; break;
	case 2: y += LINE; break;
	case 3: x -= LINE; break;
	case 4: x += LINE; break;
	case 5: y -= page; break;
	case 6: y += page; break;
	case 7: y = 0; break;
	case 8: y = view.getDocumentDimension(new Dimension()).height; break;
	default: return;
	}
	scrollTo(x, y);
    }

    /** When the point is out of sight, scrolls it to a third of the view from the top left. */
    public void scrollRequest(int x, int y) {
	if (!view.isVisibleOnScreen(x, y)) {
	    Point p = view.getScrollPosition(new Point());
	    Dimension v = view.getViewDimension(new Dimension());
	    scrollTo(view.isVisibleOnScreen(x, p.y) ? p.x : x - v.width / 3, y - v.height / 3);
	}
    }

    /** Scrolls to x, y, kept within the document. */
    void scrollTo(int x, int y) {
	Dimension v = view.getViewDimension(new Dimension()), d = view.getDocumentDimension(new Dimension());
	go(Math.max(0, Math.min(x, d.width - v.width)), Math.max(0, Math.min(y, d.height - v.height)));
    }

    /** Scrolls to x, y, which lie within the document. */
    void go(int x, int y) {
	view.setScrollPosition(x, y);
    }

    public void dispose() {
    }
}
