package ice.pilots.html4;

import ice.storm.StormPrinter;

import java.awt.Graphics;

/**
 * Lays the document out for print, as wide as a page, and cuts it into pages between lines.
 */
class ThePrinter extends CSSLayout implements StormPrinter {

    private int pageWidth, pageHeight;
    /** the part of the document on the current page; top is -1 before the first page */
    private int top = -1, bottom;

    ThePrinter(DDocument doc, CSSMatcher matcher) {
	super(doc, matcher);
    }

    public void setPageSize(int width, int height) {
	pageWidth = width;
	pageHeight = height;
	top = -1;
    }

    /** Goes to the next page (the first one: lays the document out); false after the last. */
    public boolean layoutNextPage() {
	if (top < 0) {
	    layout(pageWidth, pageHeight);
	    top = 0;
	} else if (bottom >= getHeight()) {
	    return false;
	} else {
	    top = bottom;
	}
	bottom = pageEnd(top, top + pageHeight);
	return true;
    }

    public void printPage(Graphics g) {
	Graphics pg = g.create();
	pg.clipRect(0, 0, pageWidth, bottom - top);
	pg.translate(0, -top);
	paint(pg);
	paintFixed(pg);
	pg.dispose();
    }

    public void dispose() {
	super.dispose();
    }
}
