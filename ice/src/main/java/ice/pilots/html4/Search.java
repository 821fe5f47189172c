package ice.pilots.html4;

import java.awt.Dimension;
import java.util.Vector;

/**
 * Finds text in the document, selects it and scrolls to it.
 */
public class Search {

    private final CSSLayout layout;
    /** where the next search starts in the document's text */
    private int from;

    Search(DDocument doc, CSSLayout layout) {
	this.layout = layout;
    }

    /**
     * Finds the next occurrence of text (ignoring case) after the last one found, selects it and
     * scrolls to it; false when there is none.
     */
    public boolean find(String text) {
	Box f;
	synchronized (layout) {
	    Vector t = layout.texts;
	    StringBuffer all = new StringBuffer();
	    int[] starts = new int[t.size()];
	    for (int i = 0; i < t.size(); i++) {
		Box b = (Box) t.elementAt(i);
		if (i > 0) {
		    all.append(CSSLayout.separator((Box) t.elementAt(i - 1), b));
		}
		starts[i] = all.length();
		all.append(b.text);
	    }
	    int k = all.toString().toLowerCase().indexOf(text.toLowerCase(), from);
	    if (k < 0 || text.length() == 0) {
		return false;
	    }
	    from = k + 1;
	    int i1 = piece(starts, k), i2 = piece(starts, k + text.length() - 1);
	    layout.select(i1, k - starts[i1], i2, k + text.length() - starts[i2]);
	    f = (Box) t.elementAt(i1);
	}
	CSSLayoutListener l = layout.listener;
	if (l != null) {
	    Dimension v = l.getViewDimension(new Dimension());
	    l.setScrollPosition(Math.max(0, f.x + f.w - v.width), Math.max(0, f.y - v.height / 3));
	    l.reqRepaint();
	}
	return true;
    }

    /** The text piece that holds position k of the text. */
    private static int piece(int[] starts, int k) {
	int i = starts.length - 1;
	while (i > 0 && starts[i] > k) {
	    i--;
	}
	return i;
    }
}
