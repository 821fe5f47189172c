/*
 * Turns a DDocument into positioned boxes and paints them. layout rebuilds the Box tree only when
 * the document's mutation count has changed since the last build; otherwise it places the existing
 * boxes again for the given width. block stacks children with collapsed margins, Lines wraps
 * inline items around floats held by a FloatManager, and tableWidth and grid size and place table
 * cells. The results (root, texts, fixed, docWidth, docHeight) are shared with painting,
 * hit-testing and selection, which lock this object. The selection refers to text pieces by their
 * index in texts.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.util.BitSet;
import java.util.Vector;

/**
 * Lays out and paints a document: the boxes are built from the tree and the matcher's styles
 * when the document changed, and laid out again for each width. Blocks stack, inline content is
 * wrapped into lines around the floats, tables are grids; position: fixed boxes are painted
 * apart by paintFixed. Also finds what is under the pointer and keeps the selection.
 */
public class CSSLayout {

    /**
     * A single listener that addCSSLayoutListener replaces; it is null after dispose, and each use
     * checks for null.
     */
    CSSLayoutListener listener;
    /** the selected text (toString) */
    StringBuffer selection = new StringBuffer();
    boolean doImageAnimation = true;
    static boolean forceGC = false;

    private static final int AUTO = CSSStyle.AUTO;
    /**
     * The margins, borders and paddings of anonymous blocks, which have none of their own.
     */
    private static final int[] ZERO = new int[4];
    private static final Color SELECTED = new Color(0xb0c8f0);

    final DDocument doc;
    final CSSMatcher matcher;
    ObjectPool pool;
    FocusManager focusManager;
    /**
     * The box of the document's first element; null before a build and after clear.
     */
    Box root;
    /** the text pieces, in document order */
    final Vector texts = new Vector();
    /**
     * The position: fixed boxes met during the last layout; paintFixed paints them and elementAt
     * tries them first.
     */
    private final Vector fixed = new Vector();
    /**
     * The list-item counters while building; each build clears them.
     */
    private final Counters counters = new Counters();
    /**
     * builtMutation is the doc.mutation the boxes were built for (-1 forces a rebuild).
     * layoutWidth is the width of the last layout, and a change in it drops the selection. maxX is
     * the rightmost box edge seen during the layout.
     */
    private int builtMutation = -1, layoutWidth = -1, docWidth, docHeight, maxX;
    private boolean laidOut;
    /**
     * The anchor to scroll to once a valid layout can find it.
     */
    private String waitRef;
    /** the selection: from text piece selFrom at selFromOff to selTo at selToOff */
    private int selFrom = -1, selFromOff, selTo, selToOff;
    /**
     * over is the element the pointer was last over, used for mouseover and mouseout; down is
     * where the last button went down, used for click.
     */
    private DElement over, down;

    CSSLayout(DDocument doc, CSSMatcher matcher) {
	this.doc = doc;
	this.matcher = matcher;
    }

    public void addCSSLayoutListener(CSSLayoutListener l) {
	listener = l;
    }

    void setObjectPool(ObjectPool pool) {
	this.pool = pool;
	// Only the first layout set on a pool becomes its on-screen layout; others share the pool
	// without taking it.
	if (pool.layout == null) {
	    pool.layout = this;
	}
    }

    public void setFocusManager(FocusManager fm) {
	focusManager = fm;
    }

    /** Whether this is the layout shown on the screen (its controls are the live ones). */
    private boolean onScreen() {
	return pool != null && pool.layout == this;
    }

    // building the boxes

    private void build() {
	// Recorded first so that isLayoutValid can later compare it with the document's count.
	builtMutation = doc.mutation;
	root = null;
	counters.clear();
	if (onScreen()) {
	    // The on-screen layout detaches its controls before object() asks the pool for them again.
	    pool.detachControls();
	}
	// Only the first element child of the document becomes the root; nodes before it are skipped,
	// and the loop stops once root is set.
	for (DNode n = doc.getFirstDChild(); n != null && root == null; n = n.next) {
	    if (n instanceof DElement) {
		CSSStyle s = matcher.getStyle((DElement) n, null);
		root = new Box(Box.BLOCK, n, s);
		root.kids = new Vector();
		content(root, n, s);
	    }
	}
    }

    /** Builds the children of el, whose style is s, into block b. */
    private void content(Box b, DNode el, CSSStyle s) {
	for (DNode n = el.getFirstDChild(); n != null; n = n.next) {
	    if (n instanceof DText) {
		String t = ((DText) n).data;
		// Only for elements with tagId 66 is a newline right at the start of the first text child
		// dropped; e.g. "\nabc" becomes "abc".
		if (t != null && el.tagId == 66 && n == el.getFirstDChild() && t.startsWith("\n")) {
		    t = t.substring(1);
		}
		// Text emptied in this way, or empty to begin with, makes no piece.
		if (t != null && t.length() > 0) {
		    // The text takes its parent element's style, s.
		    Box item = new Box(Box.TEXT, n, s);
		    item.text = t;
		    inline(b, item);
		}
	    } else if (n instanceof DElement) {
		element(b, (DElement) n, s);
	    }
	}
    }

    private void element(Box b, DElement e, CSSStyle ps) {
	// The parent's style is passed in so that inherited values carry down.
	CSSStyle s = matcher.getStyle(e, ps);
	int tag = e.tagId, d = s.display;
	// display: none drops the element together with all of its content.
	if (d == CSSStyle.NONE) {
	    return;
	}
	ObjectBox o;
	// These tags show only the object the pool gives; when there is none, nothing is shown and
	// their content is not laid out.
	if (tag == 46 || tag == 47 || tag == 71 || tag == 82) {
	    o = object(e, s);
	    if (o != null) {
		inline(b, o);
	    }
	} else if ((tag == 5 || tag == 45 || tag == 60) && (o = object(e, s)) != null) {
	    // an applet, iframe or object that embeds nothing has its content laid out below instead
	    inline(b, o);
	} else if (tag == 14) {
	    inline(b, new Box(Box.BR, e, s));
	} else if (d == CSSStyle.INLINE) {
	    // An inline element with attribute 50, or tag 1 with attribute 63 (the attributes findRef
	    // matches), leaves a zero-size ANCHOR piece that gives it a position; its content follows
	    // inline.
	    if (e.getAttribute(50) != null || (tag == 1 && e.getAttribute(63) != null)) {
		inline(b, new Box(Box.ANCHOR, e, s));
	    }
	    content(b, e, s);
	} else {
	    Box k = new Box(d == CSSStyle.TABLE ? Box.TABLE : Box.BLOCK, e, s);
	    k.kids = new Vector();
	    // A float joins the inline items of the open anonymous block, so the line filler places it
	    // beside the text.
	    if (s.floating != 0) {
		inline(b, k);
	    } else {
		// Closing the open anonymous block makes any inline content after this block start a new
		// anonymous block below it.
		b.open = null;
		b.kids.addElement(k);
	    }
	    if (d == CSSStyle.TABLE) {
		table(k, e, s);
	    } else {
		list(k, e, s);
	    }
	}
    }

    /** The content of a block, with the list counters of ol, ul and li. */
    private void list(Box k, DElement e, CSSStyle s) {
	Vector reset = null;
	int tag = e.tagId;
	// These four tags restart the list-item counter at attribute 104 less one (default 1, so 0);
	// e.g. a value of 5 resets it to 4, so the first item shows 5.
	if (tag == 61 || tag == 90 || tag == 25 || tag == 56) {
	    reset = new Vector();
	    reset.addElement("list-item");
	    reset.addElement(new Integer(CSSMatcher.toInt(e.getAttribute(104), 1) - 1));
	    counters.resetCounters(reset);
	}
	// The counter goes up before the marker is formed, so the marker shows the new value.
	if (s.display == CSSStyle.LIST_ITEM) {
	    Vector inc = new Vector();
	    inc.addElement("list-item");
	    inc.addElement(new Integer(1));
	    counters.incCounters(inc);
	    k.marker = marker(s.listType, counters.getCounterValue("list-item", false, ".", 0));
	}
	content(k, e, s);
	// The reset ends with the element, so an outer list resumes its own count.
	if (reset != null) {
	    counters.removeCounters(reset);
	}
    }

    /** The rows of a table and of its row groups, and its captions. */
    private void table(Box t, DElement e, CSSStyle s) {
	for (DNode n = e.getFirstDChild(); n != null; n = n.next) {
	    if (!(n instanceof DElement)) {
		continue;
	    }
	    DElement c = (DElement) n;
	    CSSStyle cs = matcher.getStyle(c, s);
	    if (cs.display == CSSStyle.ROW_GROUP) {
		// Row groups are flattened: their rows join t's kids directly, in document order.
		table(t, c, cs);
	    } else if (cs.display == CSSStyle.CAPTION) {
		// Captions become plain blocks among the table's kids; grid places them above all rows.
		Box k = new Box(Box.BLOCK, c, cs);
		k.kids = new Vector();
		t.kids.addElement(k);
		content(k, c, cs);
	    } else if (cs.display == CSSStyle.ROW) {
		Box r = new Box(Box.ROW, c, cs);
		r.kids = new Vector();
		t.kids.addElement(r);
		for (DNode m = c.getFirstDChild(); m != null; m = m.next) {
		    if (m instanceof DElement) {
			DElement ce = (DElement) m;
			CSSStyle ss = matcher.getStyle(ce, cs);
			// Only children styled as cells become cells; anything else inside a row is dropped.
			if (ss.display == CSSStyle.CELL) {
			    Box k = new Box(Box.CELL, ce, ss);
			    k.kids = new Vector();
			    // Spans below 1 are raised to 1.
			    k.colspan = Math.max(1, CSSMatcher.toInt(ce.getAttribute(29), 1));
			    k.rowspan = Math.max(1, CSSMatcher.toInt(ce.getAttribute(93), 1));
			    r.kids.addElement(k);
			    list(k, ce, ss);
			}
		    }
		}
	    }
	}
    }

    private ObjectBox object(DElement e, CSSStyle s) {
	// Without a pool there are no images, controls or embedded objects in the layout.
	if (pool == null) {
	    return null;
	}
	ObjectBox o = new ObjectBox(this, e, s);
	if (e.tagId == 46) {
	    o.image = pool.getImage(e);
	} else if (e.tagId == 5 || e.tagId == 45 || e.tagId == 60) {
	    // Only the on-screen layout ties the embedded object to its box, and size() then resizes
	    // it.
	    o.embedded = pool.getEmbedded(e, onScreen());
	    if (o.embedded == null) {
		return null;
	    }
	    if (onScreen()) {
		o.embedded.setBox(o);
	    }
	} else {
	    o.painter = pool.getControl(e, onScreen());
	    if (o.painter == null) {
		return null;
	    }
	    if (onScreen()) {
		o.painter.setObjectBox(o);
	    }
	}
	return o;
    }

    /** Adds a piece of inline content (or a float) to the open anonymous block of b. */
    private static void inline(Box b, Box item) {
	// Opens an anonymous block as the last kid of b when none is open; items keep going into it
	// until a block child closes it.
	if (b.open == null) {
	    b.open = new Box(Box.ANON, b.node, b.style);
	    b.open.items = new Vector();
	    b.kids.addElement(b.open);
	}
	b.open.items.addElement(item);
    }

    /** The marker of a list item: "3.", "c.", "iv." or the name of a bullet; null for none. */
    static String marker(String type, String value) {
	// A value that is not a number counts as 1.
	int n;
	try {
	    n = Integer.parseInt(value);
	} catch (NumberFormatException e) {
	    n = 1;
	}
	if (type.equals("none")) {
	    return null;
	} else if (type.equals("disc") || type.equals("circle") || type.equals("square")) {
	    return type;
	}
	String m = String.valueOf(n);
	// Letters count in bijective base 26: for 28, k = 28 gives 'b', then k = 27 / 26 = 1 gives
	// 'a', so "ab."; 26 gives "z.".
	if (n > 0 && (type.endsWith("alpha") || type.endsWith("latin"))) {
	    m = "";
	    for (int k = n; k > 0; k = (k - 1) / 26) {
		m = (char) ('a' + (k - 1) % 26) + m;
	    }
	} else if (n > 0 && n < 4000 && type.endsWith("roman")) {
	    String[] r = { "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i" };
	    int[] v = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
	    m = "";
	    for (int i = 0, k = n; i < v.length; i++) {
		for (; k >= v[i]; k -= v[i]) {
		    m += r[i];
		}
	    }
	}
	// Upper-case types change only the letters, and every form ends in ".".
	return (type.startsWith("upper") ? m.toUpperCase() : m) + ".";
    }

    // laying out

    public synchronized void layout(int width, int height) {
	// A rebuild happens when the document has mutated since the last build or was never built; a
	// new width alone only places the boxes again.
	boolean rebuilt = builtMutation != doc.mutation || root == null;
	if (rebuilt) {
	    build();
	}
	if (rebuilt || width != layoutWidth) {
	    // Selection offsets point at text pieces that a rebuild or new wrapping renumbers, so the
	    // selection is dropped.
	    selFrom = -1;
	    selection.setLength(0);
	}
	layoutWidth = width;
	// This pass fills texts and fixed again.
	texts.removeAllElements();
	fixed.removeAllElements();
	// The document is at least as wide as the layout width, and maxX grows with any box that
	// reaches further right.
	maxX = width;
	if (root != null) {
	    // The root starts at its own top margin, because absorbs never lets the root collapse with
	    // its children, and it has no outer floats.
	    block(root, 0, topMargin(root), width, null);
	}
	// Set once the boxes are placed: the event thread reads it (End, the scroll bars) meanwhile.
	docHeight = root == null ? 0 : root.y + root.h + root.mb;
	docWidth = maxX;
	laidOut = true;
    }

    private static int margin(int m) {
	return m == AUTO ? 0 : m;
    }

    /** The border-box width of b in a containing block cw wide (less b's margins). */
    private int boxWidth(Box b, int cw) {
	CSSStyle s = b.style;
	// ex is the horizontal borders plus paddings, added to a given width or percentage, which set
	// the content width.
	int ex = s.border[1] + s.border[3] + s.padding[1] + s.padding[3];
	cw -= margin(s.margin[1]) + margin(s.margin[3]);
	if (b.kind == Box.TABLE) {
	    return tableWidth(b, cw, null);
	} else if (s.width != AUTO) {
	    return s.width + ex;
	} else if (s.widthPct >= 0) {
	    // e.g. 50% of cw 600 with 10 px of padding on each side gives 300 + 20 = 320.
	    return cw * s.widthPct / 100 + ex;
	} else if (s.floating != 0 || s.fixed) {
	    // Floats and fixed boxes shrink to fit: as wide as their widest content but no wider than
	    // cw, and never narrower than their narrowest; e.g. min 80, max 500, cw 300 gives 300.
	    int[] m = measure(b);
	    return Math.max(m[0], Math.min(m[1], cw));
	}
	// Other blocks fill the containing block less their margins.
	return cw;
    }

    /**
     * Lays out b with its border box's top at y in a containing block at x, cw wide; fm holds
     * the floats around it (null where b starts its own).
     */
    private void block(Box b, int x, int y, int cw, FloatManager fm) {
	CSSStyle s = b.style;
	boolean anon = b.kind == Box.ANON;
	int[] m = anon ? ZERO : s.margin, bo = anon ? ZERO : s.border, p = anon ? ZERO : s.padding;
	int ml = margin(m[3]);
	// Anonymous blocks and cells take exactly cw; grid passes a cell the width of its columns.
	int w = anon || b.kind == Box.CELL ? cw : boxWidth(b, cw);
	// Auto horizontal margins take the free space: both auto centres the box, and only the left
	// auto pushes it right; e.g. cw 600 and w 400 with both auto gives a left margin of 100.
	if (!anon && b.kind != Box.CELL && (m[3] == AUTO || m[1] == AUTO)) {
	    int free = cw - w - ml - margin(m[1]);
	    ml += m[3] == AUTO && m[1] == AUTO ? free / 2 : m[3] == AUTO ? free : 0;
	}
	b.x = x + ml;
	b.y = y;
	b.w = w;
	// cx, cy and cwid are the content box, inside the borders and padding.
	int cx = b.x + bo[3] + p[3], cy = y + bo[0] + p[0], cwid = w - bo[1] - bo[3] - p[1] - p[3];
	// A new float context starts where fm is null (the root, captions and cells from grid) and in
	// cells, floats and fixed boxes; other blocks share their parent's floats.
	boolean bfc = fm == null || (!anon && (b.kind == Box.CELL || s.floating != 0 || s.fixed));
	FloatManager own = bfc ? FloatManager.get() : fm;
	int ch;
	if (anon) {
	    ch = lines(b, cx, cy, cwid, own);
	} else if (b.kind == Box.TABLE) {
	    ch = grid(b, cx, cy);
	} else {
	    ch = stack(b, cx, cy, cwid, own);
	}
	if (bfc) {
	    // A box with its own floats takes its height from own.bottom, so floats can make it
	    // taller; get and release are paired here.
	    ch = own.bottom(cy + ch) - cy;
	    own.release();
	}
	// A set height is only a minimum: taller content still stretches the box.
	if (!anon && s.height != AUTO) {
	    ch = Math.max(ch, s.height);
	}
	b.h = ch + bo[0] + p[0] + bo[2] + p[2];
	maxX = Math.max(maxX, b.x + b.w);
	if (b.marker != null) {
	    // The marker sits on the first line's baseline, or one ascent below the content top when
	    // there is no line.
	    b.markerY = baseline(b, cy + s.metrics.getAscent());
	}
	// For other blocks, stack has already set mb, collapsed with the last child's; anonymous
	// blocks have none, and tables keep their own.
	if (anon || b.kind == Box.TABLE) {
	    b.mb = anon ? 0 : margin(m[2]);
	}
    }

    /** The baseline of the first line in b, or dflt. */
    private static int baseline(Box b, int dflt) {
	// Searches depth first through the kids in flow, skipping floats; an object's bottom counts as
	// its baseline, and AUTO means not found in the recursion.
	for (int i = 0; b.kids != null && i < b.kids.size(); i++) {
	    Box k = (Box) b.kids.elementAt(i);
	    if (k.kind == Box.TEXT) {
		return k.y + k.ascent;
	    } else if (k.style.floating == 0 && k.kind == Box.OBJECT) {
		return k.y + k.h;
	    } else if (k.style.floating == 0 && k.kids != null) {
		int r = baseline(k, AUTO);
		if (r != AUTO) {
		    return r;
		}
	    }
	}
	return dflt;
    }

    /**
     * Stacks the block children of b from cy down; returns their height. Vertical margins
     * collapse: of neighbours, and of b with its first and last child where nothing stands
     * between them.
     */
    private int stack(Box b, int cx, int cy, int cw, FloatManager fm) {
	int cur = cy, pending = 0;
	boolean first = true;
	// lead is the first flowing kid when b's top margin collapses with it; it starts right at cur,
	// because its margin is already part of b's topMargin.
	Box lead = absorbs(b, 0) ? firstFlow(b) : null;
	for (int i = 0; i < b.kids.size(); i++) {
	    Box k = (Box) b.kids.elementAt(i);
	    boolean anon = k.kind == Box.ANON;
	    // Fixed boxes are laid out where they stand and collected into fixed, but they take no
	    // room in the flow.
	    if (!anon && k.style.fixed) {
		block(k, cx, cur + pending, cw, null);
		fixed.addElement(k);
		continue;
	    }
	    // Between siblings, the larger of the previous bottom margin and this top margin wins: 20
	    // then 30 gives a gap of 30, not 50.
	    int mt = topMargin(k), top = k == lead ? cur : cur + (first ? mt : Math.max(pending, mt));
	    if (k.kind == Box.TABLE) {
		// beside the floats
		int l = fm.left(top, cx);
		// The table's containing block is narrowed to the room between the left and right floats
		// at its top.
		block(k, l, top, fm.right(top, cx + cw) - l, fm);
	    } else {
		block(k, cx, top, cw, fm);
	    }
	    // An anonymous block that laid out to no height, being only white space, neither moves cur
	    // nor stops margins from collapsing.
	    if (anon && k.h == 0) {
		continue;
	    }
	    cur = k.y + k.h;
	    pending = k.mb;
	    first = false;
	}
	b.mb = b.kind == Box.ANON ? 0 : margin(b.style.margin[2]);
	// When the bottom margin collapses, the last child's margin leaves the content height and
	// merges into b's own: a child mb of 20 with a b margin of 10 gives b.mb 20, and those 20 no
	// longer add to the height.
	if (absorbs(b, 2)) {
	    b.mb = Math.max(b.mb, pending);
	    pending = 0;
	}
	return cur + pending - cy;
    }

    /** Whether b's top (side 0) or bottom (2) margin collapses with its first or last child's. */
    private boolean absorbs(Box b, int side) {
	CSSStyle s = b.style;
	// Only in-flow blocks other than the root, with no border or padding on that side, collapse;
	// the bottom also needs height auto.
	return b.kind == Box.BLOCK && b != root && !s.fixed && s.floating == 0
	    && s.border[side] + s.padding[side] == 0 && (side == 0 || s.height == AUTO);
    }

    /** The top margin of k, collapsed with those of its first children. */
    private int topMargin(Box k) {
	if (k.kind == Box.ANON) {
	    return 0;
	}
	int m = margin(k.style.margin[0]);
	Box f = absorbs(k, 0) ? firstFlow(k) : null;
	// Recurses while the first children absorb: margins of 10, 0 and 25 down such a chain give 25.
	return f == null || f.kind == Box.ANON || f.style.fixed ? m : Math.max(m, topMargin(f));
    }

    /** The first child of b that is more than white space. */
    private static Box firstFlow(Box b) {
	for (int i = 0; i < b.kids.size(); i++) {
	    Box f = (Box) b.kids.elementAt(i);
	    if (f.kind != Box.ANON || !blank(f)) {
		return f;
	    }
	}
	return null;
    }

    /** Whether an anonymous block holds nothing but white space. */
    private static boolean blank(Box a) {
	for (int i = 0; i < a.items.size(); i++) {
	    Box it = (Box) a.items.elementAt(i);
	    // Text with whiteSpace 1, any item that is not text, or text that is not all blanks makes
	    // the block count as content.
	    if (it.kind != Box.TEXT || it.style.whiteSpace == 1 || it.text.trim().length() > 0) {
		return false;
	    }
	}
	return true;
    }

    private int lines(Box a, int x0, int y0, int cw, FloatManager fm) {
	// kids is rebuilt from items at each layout; items keep what build made.
	a.kids = new Vector();
	Lines l = new Lines(a, x0, y0, cw, fm);
	for (int i = 0; i < a.items.size(); i++) {
	    l.add((Box) a.items.elementAt(i));
	}
	// The last line is closed without a forced break.
	l.newLine(false);
	// Floats still waiting for room are placed after the last line.
	while (l.pending.size() > 0) {
	    Box f = (Box) l.pending.elementAt(0);
	    l.pending.removeElementAt(0);
	    l.floatBox(f, true);
	}
	return l.y - y0;
    }

    /** Fills the lines of an anonymous block, one after the other. */
    private class Lines {
	final Box a;
	final int x0, x1;
	final FloatManager fm;
	/** the top of the line, its room from left to right, where the next piece goes */
	int y, left, right, x;
	/**
	 * line holds the pieces of the current line, which have no y yet; pending holds floats that
	 * did not fit beside it.
	 */
	final Vector line = new Vector(), pending = new Vector();
	/**
	 * content means the line holds something that is not an anchor. space means white space was
	 * seen since the last word, and spaceNode is the text it came from.
	 */
	boolean content, space;
	DNode spaceNode;

	Lines(Box a, int x0, int y0, int cw, FloatManager fm) {
	    this.a = a;
	    this.x0 = x0;
	    this.x1 = x0 + cw;
	    this.fm = fm;
	    y = y0;
	    // The room of the first line is set by the floats already at y0.
	    edges();
	    x = left;
	}

	void edges() {
	    left = fm.left(y, x0);
	    right = fm.right(y, x1);
	}

	void add(Box it) {
	    // Blocks and tables among the items are floats, since element() adds only floating blocks
	    // here, and so are floating objects.
	    if (it.kind == Box.BLOCK || it.kind == Box.TABLE || (it.kind == Box.OBJECT && it.style.floating != 0)) {
		floatBox(it, false);
	    } else if (it.kind == Box.TEXT) {
		text(it);
	    } else if (it.kind == Box.BR) {
		newLine(true);
	    } else if (it.kind == Box.ANCHOR) {
		piece(new Box(Box.ANCHOR, it.node, it.style), 0, 0);
	    } else {
		ObjectBox o = (ObjectBox) it;
		size(o, x1 - x0);
		// A pending space goes before the object only when the line already has content; a space
		// at the start of a line is dropped.
		int sw = space && content ? a.style.metrics.charWidth(' ') : 0;
		space = false;
		// whiteSpace 2 objects never wrap; others start a new line when they would pass the right
		// edge.
		if (content && o.style.whiteSpace != 2 && x + sw + o.w > right) {
		    newLine(false);
		    sw = 0;
		}
		// On an empty line, the object goes down past the floats until it fits, or stays where it
		// is once no floats remain.
		if (!content) {
		    fit(o.w);
		}
		x += sw;
		piece(o, o.w, o.h);
	    }
	}

	void text(Box it) {
	    String t = it.text;
	    // whiteSpace 1: each source line becomes one unwrapped word, tabs fill up to the next
	    // multiple of 8 columns and carriage returns are dropped, so "ab\tc" becomes "ab", six
	    // spaces and "c"; each newline forces a break.
	    if (it.style.whiteSpace == 1) {
		for (int i = 0; true;) {
		    int j = t.indexOf('\n', i);
		    String seg = t.substring(i, j < 0 ? t.length() : j);
		    StringBuffer sb = new StringBuffer();
		    for (int k = 0; k < seg.length(); k++) {
			char c = seg.charAt(k);
			if (c == '\t') {
			    do {
				sb.append(' ');
			    } while (sb.length() % 8 != 0);
			} else if (c != '\r') {
			    sb.append(c);
			}
		    }
		    if (sb.length() > 0) {
			word(it, sb.toString(), false);
		    }
		    // The last segment, with no newline after it, ends the loop without a forced break.
		    if (j < 0) {
			return;
		    }
		    newLine(true);
		    i = j + 1;
		}
	    }
	    // Otherwise each run of white space collapses into one pending space and each word is
	    // placed, wrapping only where whiteSpace is 0.
	    for (int i = 0, n = t.length(); i < n;) {
		if (Character.isWhitespace(t.charAt(i))) {
		    if (!space) {
			space = true;
			spaceNode = it.node;
		    }
		    i++;
		    continue;
		}
		int j = i;
		while (j < n && !Character.isWhitespace(t.charAt(j))) {
		    j++;
		}
		word(it, t.substring(i, j), it.style.whiteSpace == 0);
		i = j;
	    }
	}

	void word(Box it, String w, boolean wrap) {
	    FontMetrics m = it.style.metrics;
	    boolean sp = space && content;
	    space = false;
	    int ww = m.stringWidth(w), sw = sp ? m.charWidth(' ') : 0;
	    // A word that would pass the right edge once its space is added starts a new line and
	    // loses the space.
	    if (content && wrap && x + sw + ww > right) {
		newLine(false);
		sp = false;
	    }
	    // Only the first thing on a line calls fit, so a word wider than the room may go down
	    // below the floats.
	    if (!content) {
		fit(ww);
	    }
	    Box last = line.isEmpty() ? null : (Box) line.lastElement();
	    // Only a text piece directly before can be extended.
	    if (last != null && last.kind != Box.TEXT) {
		last = null;
	    }
	    // When the space came from the previous text node and this word is from another node, the
	    // space is added to the previous piece, so it is selected and underlined with that text.
	    if (sp && last != null && last.node == spaceNode && last.node != it.node) {
		// the space belongs to the text before
		last.text += " ";
		last.w = last.style.metrics.stringWidth(last.text);
		x = last.x + last.w;
		sp = false;
	    }
	    String t = (sp ? " " : "") + w;
	    // Words of the same node and style merge into one piece: "a" then " b" gives "a b",
	    // measured again as a whole.
	    if (last != null && last.node == it.node && last.style == it.style) {
		last.text += t;
		last.w = m.stringWidth(last.text);
		x = last.x + last.w;
	    } else {
		Box f = new Box(Box.TEXT, it.node, it.style);
		f.text = t;
		f.up = a;
		f.ascent = m.getAscent();
		piece(f, m.stringWidth(t), m.getAscent() + m.getDescent());
	    }
	}

	void piece(Box f, int w, int h) {
	    f.x = x;
	    f.w = w;
	    f.h = h;
	    x += w;
	    line.addElement(f);
	    // Anchors have no size and do not make the line count as content.
	    content |= f.kind != Box.ANCHOR;
	}

	/** On an empty line, goes down past the floats until w fits. */
	void fit(int w) {
	    int n;
	    // Moves y down to the next float edge (fm.next gives a negative value when there is none)
	    // and takes the room there; stops once w fits or no floats are left.
	    while (w > right - left && (n = fm.next(y)) >= 0) {
		y = n;
		edges();
		x = left;
	    }
	}

	/** Places a float now, or after the line when it does not fit beside the line's content. */
	void floatBox(Box f, boolean now) {
	    CSSStyle s = f.style;
	    // w is the width of the margin box, which is what the float takes up in the FloatManager.
	    int ml = margin(s.margin[3]), mt = margin(s.margin[0]);
	    int w;
	    if (f.kind == Box.OBJECT) {
		size((ObjectBox) f, x1 - x0);
		w = f.w + ml + margin(s.margin[1]);
	    } else {
		w = boxWidth(f, x1 - x0) + ml + margin(s.margin[1]);
	    }
	    // A float that comes after content and would pass the right edge waits for the end of the
	    // line; now is false only when called from add.
	    if (!now && content && x + w > right) {
		pending.addElement(f);
		return;
	    }
	    boolean toLeft = s.floating == 1;
	    // spot gives where a float w wide fits at or below y: at[0] is x and at[1] is y.
	    int[] at = fm.spot(toLeft, w, y, x0, x1);
	    if (f.kind == Box.OBJECT) {
		f.x = at[0] + ml;
		f.y = at[1] + mt;
	    } else {
		// A block float is laid out below its top margin; block gives it a float context of its
		// own because it floats.
		block(f, at[0], at[1] + mt, w, fm);
	    }
	    // Registered with its full margin box, so later lines and floats avoid it.
	    fm.add(toLeft, at[0], at[1], w, f.h + mt + margin(s.margin[2]));
	    a.kids.addElement(f);
	    int oldLeft = left;
	    edges();
	    // A left float placed on the current line pushes the pieces already on it right by the
	    // amount the left edge moved: a float 100 wide moves them 100.
	    if (left != oldLeft && at[1] == y) {
		for (int i = 0; i < line.size(); i++) {
		    ((Box) line.elementAt(i)).x += left - oldLeft;
		}
		x += left - oldLeft;
	    }
	    x = Math.max(x, left);
	}

	/** Ends the line (also an empty one when forced): places its pieces and aligns them. */
	void newLine(boolean forced) {
	    // A line that is not forced and holds only anchors, or nothing, gives its anchors the
	    // current y and takes no height.
	    if (!content && !forced) {
		for (int i = 0; i < line.size(); i++) {
		    Box f = (Box) line.elementAt(i);
		    f.y = y;
		    a.kids.addElement(f);
		}
		line.removeAllElements();
		return;
	    }
	    int asc = 0, desc = 0;
	    // An empty forced line, such as the second of two breaks in a row, is as tall as the
	    // block's own font.
	    if (!content) {
		FontMetrics m = a.style.metrics;
		asc = m.getAscent() + m.getLeading();
		desc = m.getDescent();
	    }
	    for (int i = 0; i < line.size(); i++) {
		Box f = (Box) line.elementAt(i);
		if (f.kind == Box.TEXT) {
		    FontMetrics m = f.style.metrics;
		    asc = Math.max(asc, m.getAscent() + m.getLeading());
		    desc = Math.max(desc, m.getDescent());
		} else if (f.kind == Box.OBJECT) {
		    // Objects stand on the baseline, so their whole height counts as ascent.
		    asc = Math.max(asc, f.h);
		}
	    }
	    int base = y + asc;
	    // align 1 centres the line and 2 right-aligns it, within the room left after the last
	    // piece: with right 500 and x 300, dx is 100 or 200. When the line overflows, there is no
	    // shift.
	    int align = a.style.align, dx = align == 1 ? (right - x) / 2 : align == 2 ? right - x : 0;
	    dx = Math.max(dx, 0);
	    for (int i = 0; i < line.size(); i++) {
		Box f = (Box) line.elementAt(i);
		f.x += dx;
		// Text hangs from the baseline by its ascent, objects stand on it, and anchors take the
		// top of the line.
		f.y = f.kind == Box.TEXT ? base - f.ascent : f.kind == Box.OBJECT ? base - f.h : y;
		if (f.kind == Box.TEXT) {
		    // Text pieces are numbered in the order their lines are completed, and the selection
		    // relies on these numbers.
		    f.index = texts.size();
		    texts.addElement(f);
		    // brk marks the pieces of a line ended by a forced break, so that separator gives a
		    // newline after them.
		    f.brk = forced;
		}
		a.kids.addElement(f);
	    }
	    maxX = Math.max(maxX, x + dx);
	    y = base + desc;
	    line.removeAllElements();
	    content = false;
	    space = false;
	    edges();
	    x = left;
	    // Floats that waited for this line are placed now, at the top of the next line.
	    while (pending.size() > 0) {
		Box f = (Box) pending.elementAt(0);
		pending.removeElementAt(0);
		floatBox(f, true);
	    }
	}
    }

    /** Sizes an image or control: its attributes and style, else its own size. */
    private void size(ObjectBox o, int cw) {
	CSSStyle s = o.style;
	// The width is set, or a percentage of cw, or else AUTO; the height can only be set.
	int w = s.width != AUTO ? s.width : s.widthPct >= 0 ? cw * s.widthPct / 100 : AUTO, h = s.height;
	int iw = -1, ih = -1;
	if (o.image != null) {
	    iw = o.image.getWidth(pool);
	    ih = o.image.getHeight(pool);
	} else if (o.painter != null) {
	    Dimension d = ((Component) o.painter).getPreferredSize();
	    iw = d.width;
	    ih = d.height;
	} else if (o.embedded != null) {
	    // HTML's default size of an embedded object
	    iw = 300;
	    ih = 150;
	}
	// An unknown or zero size, such as an image whose size is not known yet, falls back to 16 ×
	// 16.
	if (iw <= 0 || ih <= 0) {
	    iw = ih = 16;
	}
	if (w == AUTO && h == AUTO) {
	    w = iw;
	    h = ih;
	} else if (w == AUTO) {
	    // When only one dimension is given, the other follows the intrinsic ratio: width 100 for a
	    // 200 × 50 image gives height 25.
	    w = h * iw / ih;
	} else if (h == AUTO) {
	    h = w * ih / iw;
	}
	o.w = w + s.border[1] + s.border[3] + s.padding[1] + s.padding[3];
	o.h = h + s.border[0] + s.border[2] + s.padding[0] + s.padding[2];
	o.placed = true;
	// Only the on-screen layout, to which the embedded object is tied, resizes it.
	if (o.embedded != null && o.embedded.getBox() == o) {
	    o.embedded.setSize(o.w, o.h);
	}
    }

    // tables

    private static int spacing(Box t) {
	// Attribute 15 of the table, 2 by default, is the gap around and between cells.
	return CSSMatcher.toInt(((DElement) t.node).getAttribute(15), 2);
    }

    private static Vector rows(Box t) {
	Vector v = new Vector();
	for (int i = 0; i < t.kids.size(); i++) {
	    Box k = (Box) t.kids.elementAt(i);
	    if (k.kind == Box.ROW) {
		v.addElement(k);
	    }
	}
	return v;
    }

    /**
     * Puts the cells in the grid, measures the columns and gives them their widths within avail;
     * returns the table's width. narrow, when given, measures (a percentage not applied) and takes
     * the narrowest width the table can be at [0].
     */
    private int tableWidth(Box t, int avail, int[] narrow) {
	CSSStyle s = t.style;
	boolean measure = narrow != null;
	int sp = spacing(t);
	Vector rows = rows(t);
	int nr = rows.size(), nc = 0;
	// taken[r] marks the grid columns of row r already covered by cells spanning down from the
	// rows above.
	BitSet[] taken = new BitSet[nr];
	for (int r = 0; r < nr; r++) {
	    taken[r] = taken[r] == null ? new BitSet() : taken[r];
	    Vector cells = ((Box) rows.elementAt(r)).kids;
	    for (int i = 0, col = 0; i < cells.size(); i++) {
		Box c = (Box) cells.elementAt(i);
		// Each cell takes the first free column at or after where the previous cell ended.
		while (taken[r].get(col)) {
		    col++;
		}
		c.col = col;
		c.row = r;
		// Row spans are cut at the last row: a cell at column 0 spanning 2 rows makes the first
		// cell of the next row start at column 1.
		for (int rr = r; rr < Math.min(nr, r + c.rowspan); rr++) {
		    taken[rr] = taken[rr] == null ? new BitSet() : taken[rr];
		    taken[rr].set(col, col + c.colspan);
		}
		col += c.colspan;
		nc = Math.max(nc, col);
	    }
	}
	// ex is everything except the columns: the side borders and paddings and nc + 1 spacings, so 3
	// columns with spacing 2 and no border give 8.
	int ex = s.border[1] + s.border[3] + s.padding[1] + s.padding[3] + (nc + 1) * sp;
	// target is the table width asked for, or -1 for auto; percentages are ignored while
	// measuring.
	int target = s.width != AUTO ? s.width : s.widthPct >= 0 && !measure ? avail * s.widthPct / 100 : -1;
	int[] min = new int[nc], max = new int[nc];
	boolean[] fix = new boolean[nc];
	// Single-column cells are measured first and spanning ones second, so a span only adds what
	// its columns still lack.
	for (int pass = 0; pass < 2; pass++) {
	    for (int r = 0; r < nr; r++) {
		Vector cells = ((Box) rows.elementAt(r)).kids;
		for (int i = 0; i < cells.size(); i++) {
		    Box c = (Box) cells.elementAt(i);
		    if ((c.colspan == 1) == (pass == 0)) {
			int[] m = measure(c);
			// A percentage cell width takes that share of the table's content width: with target
			// 500, ex 8 and 50%, it is (500 - 8) / 2 = 246.
			if (c.style.widthPct > 0 && !measure) {
			    m[0] = m[1] = Math.max(m[0], ((target >= 0 ? target : avail) - ex) * c.style.widthPct / 100);
			}
			// A column with a set width, or a percentage width in a single-column cell, is fixed
			// and gets no extra room.
			fix[c.col] |= pass == 0 && (c.style.width != AUTO || (c.style.widthPct > 0 && !measure));
			spread(min, c.col, c.colspan, sp, m[0]);
			spread(max, c.col, c.colspan, sp, Math.max(m[0], m[1]));
		    }
		}
	    }
	}
	int minT = 0, maxT = 0, flex = 0, flexN = 0;
	for (int i = 0; i < nc; i++) {
	    max[i] = Math.max(max[i], min[i]);
	    minT += min[i];
	    maxT += max[i];
	    if (!fix[i]) {
		flex += max[i];
		flexN++;
	    }
	}
	if (flexN == 0) {
	    // all columns have their width: they all grow
	    flex = maxT;
	    flexN = nc;
	    fix = new boolean[nc];
	}
	if (measure) {
	    // With no target, Math.min(maxT, -ex) is never above minT, so the narrowest width is minT
	    // + ex.
	    narrow[0] = Math.max(minT, target >= 0 ? target - ex : Math.min(maxT, -ex)) + ex;
	}
	// The columns get at least all their minimums; then the target if there is one, else all their
	// maximums if avail allows: minT 100, maxT 400 and avail - ex 300 give 300.
	int inner = Math.max(minT, target >= 0 ? target - ex : Math.min(maxT, avail - ex));
	int[] cols = new int[nc];
	int used = 0;
	for (int i = 0; i < nc; i++) {
	    // Room beyond all maximums goes to the flexible columns in proportion to their maximums,
	    // or evenly when those are all 0. Otherwise each column gets its minimum plus the same
	    // share of max - min.
	    if (inner >= maxT) {
		int extra = inner - maxT;
		cols[i] = max[i] + (fix[i] ? 0 : flex == 0 ? extra / flexN : (int) ((long) extra * max[i] / flex));
	    } else {
		cols[i] = min[i] + (int) ((long) (max[i] - min[i]) * (inner - minT) / Math.max(1, maxT - minT));
	    }
	    used += cols[i];
	}
	if (nc > 0) {
	    // Rounding leftovers go to the last column so that the columns add up to inner: mins 50
	    // and 50, maxes 100 and 300 and inner 200 give 66 and 133, then 134.
	    cols[nc - 1] += inner - used;
	}
	t.cols = cols;
	return inner + ex;
    }

    /** Widens the columns col .. col+span-1 so that they hold need. */
    private static void spread(int[] a, int col, int span, int sp, int need) {
	// have is the columns' current widths plus the spacings between them, which the span also
	// covers.
	int have = (span - 1) * sp;
	for (int i = col; i < col + span; i++) {
	    have += a[i];
	}
	for (int i = col; i < col + span && need > have; i++) {
	    // Each column in turn gets an even share of what is still missing, rounded up: need 100
	    // over two columns of 10 with spacing 2 starts with have 22, the first gets 39 and the
	    // second 39, so have is 100.
	    a[i] += (need - have + (col + span - 1 - i)) / (col + span - i);
	    have = (span - 1) * sp;
	    for (int j = col; j < col + span; j++) {
		have += a[j];
	    }
	}
    }

    /** Lays out the captions and the rows of table t; returns their height. */
    private int grid(Box t, int cx, int cy) {
	int sp = spacing(t), nc = t.cols.length;
	// colX[i] is the left edge of column i, and colX[nc] is one spacing past the last column.
	int[] colX = new int[nc + 1];
	colX[0] = cx + sp;
	for (int i = 0; i < nc; i++) {
	    colX[i + 1] = colX[i] + t.cols[i] + sp;
	}
	int y = cy;
	for (int i = 0; i < t.kids.size(); i++) {
	    Box k = (Box) t.kids.elementAt(i);
	    // Captions span the table's width and stack above the rows, wherever they stand among the
	    // kids.
	    if (k.kind == Box.BLOCK) {
		block(k, cx, y, colX[nc] - cx, null);
		y = k.y + k.h;
	    }
	}
	Vector rows = rows(t);
	int nr = rows.size();
	int[] rowY = new int[nr], rowH = new int[nr];
	y += sp;
	for (int r = 0; r < nr; r++) {
	    Box row = (Box) rows.elementAt(r);
	    rowY[r] = y;
	    // The row's styled height, if positive, is its minimum.
	    rowH[r] = Math.max(0, row.style.height);
	    for (int i = 0; i < row.kids.size(); i++) {
		Box c = (Box) row.kids.elementAt(i);
		int end = Math.min(nc, c.col + c.colspan);
		// A cell is laid out at its row's top, as wide as its spanned columns with the spacings
		// between them; spans past the last column are cut.
		block(c, colX[c.col], y, colX[end] - sp - colX[c.col], null);
		if (c.rowspan == 1) {
		    rowH[r] = Math.max(rowH[r], c.h);
		}
	    }
	    // A cell spanning down to this row makes the row tall enough for the part of the cell the
	    // rows above leave: a cell 100 high that starts 60 higher needs 40 here.
	    for (int rr = 0; rr < r; rr++) {
		Vector cells = ((Box) rows.elementAt(rr)).kids;
		for (int i = 0; i < cells.size(); i++) {
		    Box c = (Box) cells.elementAt(i);
		    if (c.rowspan > 1 && Math.min(nr, rr + c.rowspan) - 1 == r) {
			rowH[r] = Math.max(rowH[r], c.h - (y - rowY[rr]));
		    }
		}
	    }
	    y += rowH[r] + sp;
	}
	for (int r = 0; r < nr; r++) {
	    Box row = (Box) rows.elementAt(r);
	    row.x = colX[0];
	    row.y = rowY[r];
	    row.w = colX[nc] - sp - colX[0];
	    row.h = rowH[r];
	    for (int i = 0; i < row.kids.size(); i++) {
		Box c = (Box) row.kids.elementAt(i);
		int last = Math.min(nr, r + c.rowspan) - 1;
		// h runs from this row's top to the bottom of the cell's last row.
		int h = rowY[last] + rowH[last] - rowY[r];
		// Attribute 113 of the cell, else of its row, aligns the content vertically: "top",
		// "bottom", or centred for anything else.
		String va = ((DElement) c.node).getAttribute(113);
		if (va == null) {
		    va = ((DElement) row.node).getAttribute(113);
		}
		int dy = "top".equalsIgnoreCase(va) ? 0 : "bottom".equalsIgnoreCase(va) ? h - c.h : (h - c.h) / 2;
		// The cell's content moves down by dy, and the cell stretches to the full height of its
		// rows.
		for (int j = 0; j < c.kids.size(); j++) {
		    ((Box) c.kids.elementAt(j)).shift(0, dy);
		}
		c.markerY += dy;
		c.h = h;
	    }
	}
	return y - cy;
    }

    /** The narrowest and the widest border-box width b can take. */
    private int[] measure(Box b) {
	CSSStyle s = b.style;
	boolean anon = b.kind == Box.ANON;
	int ex = anon ? 0 : s.border[1] + s.border[3] + s.padding[1] + s.padding[3];
	// A set width gives both values, except for cells, which get their width from their column.
	if (!anon && s.width != AUTO && b.kind != Box.CELL) {
	    return new int[] { s.width + ex, s.width + ex };
	}
	int min = 0, max = 0;
	if (b.kind == Box.TABLE) {
	    int[] m = new int[2];
	    // With almost unlimited room, tableWidth returns the widest width and sets m[0] to the
	    // narrowest.
	    m[1] = tableWidth(b, Integer.MAX_VALUE / 2, m);
	    return m;
	} else if (anon) {
	    int cur = 0;
	    for (int i = 0; i < b.items.size(); i++) {
		Box it = (Box) b.items.elementAt(i);
		CSSStyle is = it.style;
		if (it.kind == Box.TEXT) {
		    FontMetrics m = is.metrics;
		    // min is the widest word, or for whiteSpace 1 the widest source line, or for
		    // whiteSpace 2 the whole run, which cannot break; cur adds up the current line for
		    // max.
		    String[] words = is.whiteSpace == 1 ? it.text.split("\n", -1) : it.text.split("[ \t\r\n\f]+", -1);
		    int run = 0;
		    for (int j = 0; j < words.length; j++) {
			int w = m.stringWidth(words[j]);
			if (is.whiteSpace == 1 && j > 0) {
			    max = Math.max(max, cur);
			    cur = 0;
			}
			run = is.whiteSpace == 2 ? run + w + m.charWidth(' ') : w;
			min = Math.max(min, run);
			cur += w + (is.whiteSpace == 1 ? 0 : m.charWidth(' '));
		    }
		} else if (it.kind == Box.BR) {
		    max = Math.max(max, cur);
		    cur = 0;
		} else if (it.kind == Box.OBJECT) {
		    // Objects are sized with no containing width, so a percentage width counts as 0.
		    size((ObjectBox) it, 0);
		    min = Math.max(min, it.w);
		    cur += it.w;
		} else if (it.kind != Box.ANCHOR) {
		    int[] k = measure(it);
		    int mx = margin(is.margin[1]) + margin(is.margin[3]);
		    min = Math.max(min, k[0] + mx);
		    cur += k[1] + mx;
		}
	    }
	    max = Math.max(max, cur);
	} else {
	    // A block needs as much as its most demanding child on each count, margins included.
	    for (int i = 0; i < b.kids.size(); i++) {
		Box k = (Box) b.kids.elementAt(i);
		int[] km = measure(k);
		int mx = k.kind == Box.ANON ? 0 : margin(k.style.margin[1]) + margin(k.style.margin[3]);
		min = Math.max(min, km[0] + mx);
		max = Math.max(max, km[1] + mx);
	    }
	}
	if (!anon && s.width != AUTO) {
	    min = Math.max(min, s.width);
	    max = min;
	}
	return new int[] { min + ex, max + ex };
    }

    // after the layout

    public void postLayout() {
	if (!isLayoutValid()) {
	    return;
	}
	// waitRef stays set while the anchor has no box yet, so a later layout can still scroll to it.
	String ref = waitRef;
	int y = ref == null ? -1 : getRefPos(ref);
	if (y >= 0 && listener != null) {
	    waitRef = null;
	    listener.setScrollPosition(0, y);
	}
	if (doc.pilot != null) {
	    doc.pilot.sendBodyLoadEvent();
	}
    }

    public void checkAutoLayout() {
	validateLayout();
    }

    void validateLayout() {
	if (!isLayoutValid() && listener != null) {
	    listener.reqReflow();
	}
    }

    boolean isLayoutValid() {
	// Invalid until the first layout, and again after any document mutation, setZoom or clear
	// until the next layout.
	return laidOut && builtMutation == doc.mutation;
    }

    /** Scrolls to the anchor once it is laid out, in the postLayout of the reflow it asks for. */
    void setWaitForRef(String ref) {
	waitRef = ref;
	if (isLayoutValid() && listener != null) {
	    listener.reqReflow();
	}
    }

    /** The y of the anchor (an a name or an element id), or -1 when there is none. */
    int getRefPos(String ref) {
	DElement el = ref == null ? null : findRef(doc, ref);
	Point p = el == null ? null : elementPos(el);
	return p == null ? -1 : p.y;
    }

    private static DElement findRef(DNode n, String ref) {
	for (DNode c = n.getFirstDChild(); c != null; c = c.next) {
	    if (c instanceof DElement) {
		DElement e = (DElement) c;
		// Depth first in document order; the first element whose attribute 50 equals ref, or tag 1
		// with attribute 63 equal to it, wins.
		if (ref.equals(e.getAttribute(50)) || (c.tagId == 1 && ref.equals(e.getAttribute(63)))) {
		    return e;
		}
		if ((e = findRef(c, ref)) != null) {
		    return e;
		}
	    }
	}
	return null;
    }

    /** The top left of the first box of el or of its content; null when it has none. */
    synchronized Point elementPos(DNode el) {
	Box b = root == null ? null : first(root, el);
	return b == null ? null : new Point(b.x, b.y);
    }

    static Box first(Box b, DNode el) {
	// Preorder: the first box that is not anonymous and whose node is el or lies inside it, so an
	// element without a box of its own is found through its first content.
	if (b.kind != Box.ANON && inside(b.node, el)) {
	    return b;
	}
	for (int i = 0; b.kids != null && i < b.kids.size(); i++) {
	    Box r = first((Box) b.kids.elementAt(i), el);
	    if (r != null) {
		return r;
	    }
	}
	return null;
    }

    static boolean inside(DNode n, DNode el) {
	for (; n != null; n = n.parent) {
	    if (n == el) {
		return true;
	    }
	}
	return false;
    }

    public int getWidth() {
	return docWidth;
    }

    public int getHeight() {
	return docHeight;
    }

    /** Where a page that may end at limit had better end: above a line it would cut. */
    synchronized int pageEnd(int top, int limit) {
	int end = limit;
	for (int i = 0; i < texts.size(); i++) {
	    Box f = (Box) texts.elementAt(i);
	    // Only lines starting below top can move the end, so a line taller than a page still goes
	    // on one; limit 1000 with a line from 990 to 1010 gives 990.
	    if (f.y < limit && f.y + f.h > limit && f.y > top) {
		end = Math.min(end, f.y);
	    }
	}
	return end;
    }

    public void setZoom(int zoom) {
	synchronized (this) {
	    // Zoom is at least 10; clearing builtMutation forces a rebuild, so styles are computed
	    // again at the new zoom.
	    matcher.zoom = Math.max(10, zoom);
	    builtMutation = -1;
	}
	// The reflow is requested outside the lock.
	if (listener != null) {
	    listener.reqReflow();
	}
    }

    public int getZoom() {
	return matcher.zoom;
    }

    // painting

    public synchronized void paint(Graphics g) {
	Rectangle c = g.getClipBounds();
	// Without a clip, the whole document is painted.
	if (c == null) {
	    c = new Rectangle(0, 0, docWidth, docHeight);
	}
	Color bg = root == null ? null : root.style.background;
	// When the root has no background, the first kid with tag 13 that has one gives it; otherwise
	// white is used.
	for (int i = 0; root != null && bg == null && i < root.kids.size(); i++) {
	    Box k = (Box) root.kids.elementAt(i);
	    if (k.node.tagId == 13) {
		bg = k.style.background;
	    }
	}
	g.setColor(bg == null ? Color.white : bg);
	g.fillRect(c.x, c.y, c.width, c.height);
	if (root != null) {
	    paint(g, root, c);
	}
    }

    /** Paints the position: fixed boxes; g is in the coordinates of the view. */
    public synchronized void paintFixed(Graphics g) {
	Rectangle c = g.getClipBounds();
	for (int i = 0; i < fixed.size(); i++) {
	    paint(g, (Box) fixed.elementAt(i), c == null ? new Rectangle(0, 0, docWidth, docHeight) : c);
	}
    }

    public boolean containsFixedBoxes() {
	return fixed.size() > 0;
    }

    private static boolean isFixed(Box k) {
	return (k.kind == Box.BLOCK || k.kind == Box.TABLE) && k.style.fixed;
    }

    private void paint(Graphics g, Box b, Rectangle c) {
	CSSStyle s = b.style;
	if (b.kind == Box.TEXT || b.kind == Box.OBJECT) {
	    // Only text and objects are culled against the clip, and only vertically; other boxes
	    // always recurse.
	    if (b.y < c.y + c.height && b.y + b.h > c.y) {
		if (b.kind == Box.TEXT) {
		    text(g, b);
		} else {
		    object(g, (ObjectBox) b);
		}
	    }
	    return;
	}
	if (b.kind != Box.ANON && b.kind != Box.ANCHOR) {
	    if (s.background != null) {
		g.setColor(s.background);
		g.fillRect(b.x, b.y, b.w, b.h);
	    }
	    borders(g, b);
	    if (b.marker != null) {
		marker(g, b);
	    }
	}
	for (int i = 0; b.kids != null && i < b.kids.size(); i++) {
	    Box k = (Box) b.kids.elementAt(i);
	    // Fixed boxes are left out of the flow here; paintFixed paints them.
	    if (!isFixed(k)) {
		paint(g, k, c);
	    }
	}
    }

    private static void borders(Graphics g, Box b) {
	int[] w = b.style.border;
	// Each side is a filled rectangle in the border colour, else the text colour.
	if (w[0] + w[1] + w[2] + w[3] > 0) {
	    g.setColor(b.style.borderColor != null ? b.style.borderColor : b.style.color);
	    g.fillRect(b.x, b.y, b.w, w[0]);
	    g.fillRect(b.x, b.y + b.h - w[2], b.w, w[2]);
	    g.fillRect(b.x, b.y, w[3], b.h);
	    g.fillRect(b.x + b.w - w[1], b.y, w[1], b.h);
	}
    }

    private static void marker(Graphics g, Box b) {
	FontMetrics m = b.style.metrics;
	// Markers are drawn 6 px to the left of the box.
	int x = b.x - 6, y = b.markerY;
	g.setColor(b.style.color);
	g.setFont(b.style.font);
	// Numbered markers end in "." and end at that point. Bullets are d wide, about two fifths of
	// the ascent but at least 5, and centred a third of the ascent above the baseline.
	if (b.marker.endsWith(".")) {
	    g.drawString(b.marker, x - m.stringWidth(b.marker), y);
	    return;
	}
	int d = Math.max(5, m.getAscent() * 2 / 5), top = y - m.getAscent() / 3 - d / 2;
	if (b.marker.equals("disc")) {
	    g.fillOval(x - d, top, d, d);
	} else if (b.marker.equals("circle")) {
	    g.drawOval(x - d, top, d - 1, d - 1);
	} else {
	    g.fillRect(x - d, top, d, d);
	}
    }

    private void text(Graphics g, Box b) {
	CSSStyle s = b.style;
	FontMetrics m = s.metrics;
	// Inline elements paint their background behind each piece; a block's background is painted by
	// its own box.
	if (s.display == CSSStyle.INLINE && s.background != null) {
	    g.setColor(s.background);
	    g.fillRect(b.x, b.y, b.w, b.h);
	}
	// Pieces from selFrom to selTo are highlighted, the two end pieces only from or up to their
	// offsets.
	if (selFrom >= 0 && b.index >= selFrom && b.index <= selTo) {
	    int from = b.index == selFrom ? selFromOff : 0, to = b.index == selTo ? selToOff : b.text.length();
	    if (from < to) {
		g.setColor(SELECTED);
		g.fillRect(b.x + m.stringWidth(b.text.substring(0, from)), b.y,
		    m.stringWidth(b.text.substring(from, to)), b.h);
	    }
	}
	int base = b.y + b.ascent;
	g.setColor(s.color);
	g.setFont(s.font);
	g.drawString(b.text, b.x, base);
	if (s.underline) {
	    g.drawLine(b.x, base + 1, b.x + b.w - 1, base + 1);
	}
	if (s.strike) {
	    g.drawLine(b.x, base - b.ascent / 3, b.x + b.w - 1, base - b.ascent / 3);
	}
	// A piece inside the focused element gets a grey outline.
	DElement f = focusManager == null ? null : focusManager.focused;
	if (f != null && inside(b.node, f)) {
	    g.setColor(Color.gray);
	    g.drawRect(b.x - 1, b.y, b.w + 1, b.h - 1);
	}
    }

    private void object(Graphics g, ObjectBox o) {
	CSSStyle s = o.style;
	int x = o.x + s.border[3] + s.padding[3], y = o.y + s.border[0] + s.padding[0];
	int w = o.w - s.border[1] - s.border[3] - s.padding[1] - s.padding[3];
	int h = o.h - s.border[0] - s.border[2] - s.padding[0] - s.padding[2];
	// When there is no image, or drawImage reports it not fully drawn, a control of a layout not
	// on screen is filled light grey, and anything but an on-screen control gets a grey outline.
	if (o.image == null || !g.drawImage(o.image, x, y, w, h, pool)) {
	    if (o.painter != null && !onScreen()) {
		g.setColor(Color.lightGray);
		g.fillRect(x, y, w, h);
	    }
	    if (o.painter == null || !onScreen()) {
		g.setColor(Color.gray);
		g.drawRect(x, y, w - 1, h - 1);
	    }
	}
	borders(g, o);
    }

    // events

    /**
     * Sends a mouse event to the element under the pointer, with mouseover and mouseout as the
     * pointer moves from one element to another and click when a button went down and up on the
     * same one; key events go to the focused element, else to the body.
     */
    public void handleEvent(DOMUIEvent e) {
	int type = e.getTypeId();
	DElement body = doc.getDBody();
	// Key events skip hit-testing and carry no position; -1 tells dispatch so.
	if (type >= DOMEvent.KEYPRESS && type <= DOMEvent.KEYUP) {
	    DElement t = focusManager != null && focusManager.focused != null ? focusManager.focused : body;
	    if (t != null) {
		dispatch(e, t, null, -1, -1);
	    }
	    return;
	}
	// Document coordinates are the view position plus the scroll.
	int x = e.getPosX() + e.getScrollX(), y = e.getPosY() + e.getScrollY();
	ObjectPainter p = e.getObjectPainter();
	// An event from a control goes to the element of that control's object box.
	DElement t = p != null && p.getObjectBox() != null ? (DElement) p.getObjectBox().node
	    : elementAt(e.getPosX(), e.getPosY(), x, y);
	// mouseout, the pointer leaving the view, has no target; elsewhere an empty spot targets the
	// body.
	t = type == DOMEvent.MOUSEOUT ? null : t == null ? body : t;
	if (type == DOMEvent.MOUSEOVER || type == DOMEvent.MOUSEMOVE || type == DOMEvent.MOUSEOUT) {
	    // Only a change of element sends mouseout to the old one and mouseover to the new, each
	    // naming the other as related; the cursor is a hand inside any tag-1 element with
	    // attribute 46.
	    if (t != over) {
		DElement old = over;
		over = t;
		if (old != null) {
		    dispatch(copy(e, DOMEvent.MOUSEOUT), old, t, x, y);
		}
		if (t != null) {
		    dispatch(copy(e, DOMEvent.MOUSEOVER), t, old, x, y);
		}
		if (listener != null) {
		    listener.setCursor(link(t) ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR);
		}
	    }
	    // mousemove itself follows the over/out pair; incoming mouseover and mouseout are not
	    // passed on as such.
	    if (type == DOMEvent.MOUSEMOVE && t != null) {
		dispatch(e, t, null, x, y);
	    }
	} else if (t != null) {
	    dispatch(e, t, null, x, y);
	    if (type == DOMEvent.MOUSEDOWN) {
		down = t;
	    } else if (type == DOMEvent.MOUSEUP) {
		// a button control (an ActionListener) clicks its element itself
		if (down == t && !(p instanceof ActionListener)) {
		    dispatch(copy(e, DOMEvent.CLICK), t, null, x, y);
		}
		down = null;
	    }
	}
    }

    private static boolean link(DNode n) {
	for (; n != null; n = n.parent) {
	    if (n.tagId == 1 && ((DElement) n).getAttribute(46) != null) {
		return true;
	    }
	}
	return false;
    }

    private DOMUIEvent copy(DOMUIEvent e, int type) {
	// A new event of the other type with e's modifiers, button and scroll; dispatch sets its
	// position.
	DOMUIEvent c = (DOMUIEvent) doc.createDOMEvent(type);
	c.setAltKey(e.getAltKey());
	c.setCtrlKey(e.getCtrlKey());
	c.setShiftKey(e.getShiftKey());
	c.setButton(e.getButton());
	c.setScrollX(e.getScrollX());
	c.setScrollY(e.getScrollY());
	return c;
    }

    /** Sends e to t; a mouse event at x, y in the document gets its position in t's box. */
    private void dispatch(DOMUIEvent e, DElement t, DElement related, int x, int y) {
	e.setTarget(t);
	e.relatedNode = related;
	// An x below 0 marks an event with no position, and a target with no box keeps the event's own
	// position.
	Point p = x < 0 ? null : elementPos(t);
	if (p != null) {
	    e.setPosX(x - p.x);
	    e.setPosY(y - p.y);
	}
	doc.processEvent(e);
    }

    /** The element under a point: of a fixed box at vx, vy in the view, else at x, y. */
    synchronized DElement elementAt(int vx, int vy, int x, int y) {
	Box b = null;
	// Fixed boxes are tried from last to first in view coordinates, then the flow in document
	// coordinates.
	for (int i = fixed.size() - 1; i >= 0 && b == null; i--) {
	    b = boxAt((Box) fixed.elementAt(i), vx, vy);
	}
	if (b == null && root != null) {
	    b = boxAt(root, x, y);
	}
	DNode n = b == null ? null : b.node;
	// A text piece's node is a text node, so its nearest element ancestor is returned.
	while (n != null && !(n instanceof DElement)) {
	    n = n.parent;
	}
	return (DElement) n;
    }

    private static Box boxAt(Box b, int x, int y) {
	// Kids are tried from last to first, so a later box, painted on top, wins; a box counts only
	// when none of its kids holds the point, and anonymous boxes never count.
	for (int i = b.kids == null ? -1 : b.kids.size() - 1; i >= 0; i--) {
	    Box k = (Box) b.kids.elementAt(i);
	    Box r = isFixed(k) ? null : boxAt(k, x, y);
	    if (r != null) {
		return r;
	    }
	}
	if (b.kind != Box.ANON && x >= b.x && x < b.x + b.w && y >= b.y && y < b.y + b.h) {
	    return b;
	}
	return null;
    }

    // selection

    /** Selects the text from x1, y1 to x2, y2 in the view scrolled to sx, sy. */
    public void setSelection(int x1, int y1, int x2, int y2, int sx, int sy) {
	synchronized (this) {
	    int[] a = textPos(x1 + sx, y1 + sy), b = textPos(x2 + sx, y2 + sy);
	    // With no text at all nothing changes; otherwise textPos always gives b, falling back to
	    // the last piece.
	    if (a == null) {
		return;
	    }
	    // The ends are ordered by piece index and then offset, so dragging upwards works too.
	    if (a[0] > b[0] || (a[0] == b[0] && a[1] > b[1])) {
		int[] t = a;
		a = b;
		b = t;
	    }
	    select(a[0], a[1], b[0], b[1]);
	}
	if (listener != null) {
	    listener.reqRepaint();
	}
    }

    public void clearSelection() {
	synchronized (this) {
	    selFrom = -1;
	    selection.setLength(0);
	}
	if (listener != null) {
	    listener.reqRepaint();
	}
    }

    /** Selects from text piece i1 at offset o1 to piece i2 at o2. */
    synchronized void select(int i1, int o1, int i2, int o2) {
	selFrom = i1;
	selFromOff = o1;
	selTo = i2;
	selToOff = o2;
	selection.setLength(0);
	// Each piece in the range adds its text, joined to the one before as separator decides.
	for (int i = i1; i <= i2; i++) {
	    Box f = (Box) texts.elementAt(i);
	    if (i > i1) {
		selection.append(separator((Box) texts.elementAt(i - 1), f));
	    }
	    selection.append(f.text.substring(i == i1 ? o1 : 0, i == i2 ? o2 : f.text.length()));
	}
    }

    /** What stands between two text pieces that follow each other: a line break, a space or nothing. */
    static String separator(Box a, Box b) {
	// A forced break or another anonymous block gives a newline, another baseline in the same
	// block (a wrapped line) gives a space, and pieces on one line get nothing.
	return a.brk || a.up != b.up ? "\n" : a.y + a.ascent != b.y + b.ascent ? " " : "";
    }

    /** The text piece and offset at x, y in the document; null when there is no text. */
    private int[] textPos(int x, int y) {
	for (int i = 0; i < texts.size(); i++) {
	    Box f = (Box) texts.elementAt(i);
	    // The first piece, in line order, whose bottom is below y and that lies on a lower line or
	    // reaches past x; a point above a piece maps to its start.
	    if (y < f.y + f.h && (y < f.y || x < f.x + f.w)) {
		int k = 0;
		if (y >= f.y) {
		    FontMetrics m = f.style.metrics;
		    // The offset passes each character whose middle is left of x: a first character 10 px
		    // wide counts once x - f.x reaches 5.
		    while (k < f.text.length() && m.stringWidth(f.text.substring(0, k + 1))
			    - m.charWidth(f.text.charAt(k)) / 2 <= x - f.x) {
			k++;
		    }
		}
		return new int[] { i, k };
	    }
	}
	int n = texts.size();
	// A point past all text maps to the end of the last piece.
	return n == 0 ? null : new int[] { n - 1, ((Box) texts.elementAt(n - 1)).text.length() };
    }

    void clear() {
	synchronized (this) {
	    // Forgets every layout result and the pointer and selection state, so the next layout
	    // rebuilds everything.
	    root = null;
	    texts.removeAllElements();
	    fixed.removeAllElements();
	    builtMutation = -1;
	    laidOut = false;
	    waitRef = null;
	    over = down = null;
	    selFrom = -1;
	    selection.setLength(0);
	    docWidth = docHeight = 0;
	}
	if (listener != null) {
	    listener.reqClear();
	}
    }

    synchronized void dispose() {
	// Drops the links to the listener, pool and focus manager; the code that uses them checks for
	// null first.
	listener = null;
	pool = null;
	focusManager = null;
	root = null;
	texts.removeAllElements();
	fixed.removeAllElements();
    }
}
