/*
 * Holds an element's computed style, in pixels, for the layout. CSSMatcher builds one: it starts
 * from a fresh instance for the root, or from inherit() on the parent's style for any other
 * element. It then calls set() once per matched declaration in cascade order, and font-size comes
 * first because lengths in em resolve against size. Afterwards it fills in font and metrics.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;

/**
 * The computed style of an element: the properties the layout knows, in pixels.
 */
class CSSStyle {

    /**
     * Each constant is an index into DISPLAY, because set() assigns the index of the matching
     * keyword, so both lists must stay in the same order.
     */
    static final int NONE = 0, INLINE = 1, BLOCK = 2, LIST_ITEM = 3, TABLE = 4, ROW_GROUP = 5,
	ROW = 6, CELL = 7, CAPTION = 8;
    private static final String[] DISPLAY = { "none", "inline", "block", "list-item", "table",
	"table-row-group", "table-row", "table-cell", "table-caption" };
    /** a margin of auto, a width or height not given */
    static final int AUTO = Integer.MIN_VALUE;
    /** font sizes of xx-small .. xx-large for a medium of 16 */
    private static final String[] SIZES = { "xx-small", "x-small", "small", "medium", "large",
	"x-large", "xx-large" };
    /**
     * These pair with SIZES by index. For example, with baseSize 16 and zoom 100, large gives 18 *
     * 16 * 100 / 1600 = 18.
     */
    private static final int[] SIZE_PX = { 9, 10, 13, 16, 18, 24, 32 };

    int display = INLINE;
    Color color = Color.black;
    Color background;
    String family = "serif";
    int size;
    boolean bold, italic, underline, strike;
    /** 0 left, 1 center, 2 right */
    int align;
    /** 0 normal, 1 pre, 2 nowrap */
    int whiteSpace;
    String listType = "disc";
    /** 0 none, 1 left, 2 right */
    int floating;
    boolean fixed;
    /** top, right, bottom, left */
    int[] margin = new int[4], padding = new int[4], border = { 3, 3, 3, 3 };
    boolean borderOn;
    Color borderColor;
    /**
     * When widthPct is 0 or more, the width is a percentage and width stays AUTO. When widthPct is
     * -1, width holds pixels or AUTO.
     */
    int width = AUTO, widthPct = -1, height = AUTO;
    Font font;
    FontMetrics metrics;

    /** A style for a child: the inherited properties copied, the others initial. */
    CSSStyle inherit() {
	// Fields that are not copied keep their initial values: display INLINE, no background, zero
	// margins and padding, no float, and AUTO sizes.
	CSSStyle s = new CSSStyle();
	s.color = color;
	s.family = family;
	s.size = size;
	s.bold = bold;
	s.italic = italic;
	s.underline = underline;
	s.strike = strike;
	s.align = align;
	s.whiteSpace = whiteSpace;
	s.listType = listType;
	return s;
    }

    /** Applies one declaration; parentSize is the font size em and % refer to for font-size. */
    void set(String p, String v, int parentSize, int zoom) {
	// Keywords are compared in lower case, while color and font-family take the value as written.
	String lv = v.toLowerCase();
	Color c;
	if (p.equals("display")) {
	    // A keyword outside the list leaves display unchanged.
	    for (int i = 0; i < DISPLAY.length; i++) {
		if (lv.equals(DISPLAY[i])) {
		    display = i;
		}
	    }
	    // Column and column-group displays are hidden, and header and footer groups are treated as
	    // ordinary row groups.
	    if (lv.startsWith("table-column")) {
		display = NONE;
	    } else if (lv.startsWith("table-header") || lv.startsWith("table-footer")) {
		display = ROW_GROUP;
	    }
	} else if (p.equals("color")) {
	    if ((c = CSSUtil.parseColor(v)) != null) {
		color = c;
	    }
	} else if (p.equals("background-color") || p.equals("background")) {
	    // Each token is tried in turn, so the last colour or transparent wins. Tokens that
	    // parseColor rejects are skipped.
	    String[] t = lv.split("\\s+");
	    for (int i = 0; i < t.length; i++) {
		if (t[i].equals("transparent")) {
		    background = null;
		} else if ((c = CSSUtil.parseColor(t[i])) != null) {
		    background = c;
		}
	    }
	} else if (p.equals("font-family")) {
	    family = v;
	} else if (p.equals("font-size")) {
	    setFontSize(lv, parentSize, zoom);
	} else if (p.equals("font-weight")) {
	    // Numeric weights count as bold by their first digit. For example, 700 is bold and 500 is
	    // not.
	    bold = lv.equals("bold") || lv.equals("bolder") || lv.startsWith("6") || lv.startsWith("7")
		|| lv.startsWith("8") || lv.startsWith("9");
	} else if (p.equals("font-style")) {
	    italic = lv.equals("italic") || lv.equals("oblique");
	} else if (p.equals("text-decoration")) {
	    underline = lv.indexOf("underline") >= 0;
	    strike = lv.indexOf("line-through") >= 0;
	} else if (p.equals("text-align")) {
	    align = lv.equals("center") ? 1 : lv.equals("right") ? 2 : 0;
	} else if (p.equals("white-space")) {
	    whiteSpace = lv.equals("pre") ? 1 : lv.equals("nowrap") ? 2 : 0;
	} else if (p.equals("list-style-type")) {
	    listType = lv;
	} else if (p.equals("float")) {
	    floating = lv.equals("left") ? 1 : lv.equals("right") ? 2 : 0;
	} else if (p.equals("position")) {
	    fixed = lv.equals("fixed");
	} else if (p.equals("width")) {
	    // Width is reset on every declaration, so a later declaration replaces both fields.
	    width = AUTO;
	    widthPct = lv.endsWith("%") ? parsePct(lv) : -1;
	    if (widthPct < 0 && !lv.equals("auto")) {
		width = length(lv);
	    }
	} else if (p.equals("height")) {
	    height = lv.equals("auto") ? AUTO : length(lv);
	} else if (p.startsWith("margin")) {
	    // For example, margin-top leaves the suffix -top and sets one side, while plain margin
	    // leaves an empty suffix and sets all four.
	    sides(margin, p.substring(6), lv, true);
	} else if (p.startsWith("padding")) {
	    sides(padding, p.substring(7), lv, false);
	} else if (p.equals("border-width")) {
	    sides(border, "", lv, false);
	} else if (p.equals("border-color")) {
	    if ((c = CSSUtil.parseColor(lv)) != null) {
		borderColor = c;
	    }
	} else if (p.equals("border-style")) {
	    borderOn = !lv.equals("none") && !lv.equals("hidden");
	} else if (p.equals("border")) {
	    // Each token is taken as a width, a colour, or otherwise a style. With 1px solid gray,
	    // every side becomes 1, borderOn becomes true, and the colour is gray. A shorthand of just
	    // 1px leaves borderOn false.
	    String[] t = lv.split("\\s+");
	    borderOn = false;
	    for (int i = 0; i < t.length; i++) {
		int w = boxLength(t[i]);
		if (w != AUTO) {
		    sides(border, "", t[i], false);
		} else if ((c = CSSUtil.parseColor(t[i])) != null) {
		    borderColor = c;
		} else {
		    borderOn = !t[i].equals("none") && !t[i].equals("hidden");
		}
	    }
	}
    }

    private void setFontSize(String v, int parentSize, int zoom) {
	for (int i = 0; i < SIZES.length; i++) {
	    if (v.equals(SIZES[i])) {
		size = SIZE_PX[i] * FontCache.baseSize * zoom / 1600;
		return;
	    }
	}
	if (v.equals("larger")) {
	    // For example, a parent size of 20 gives 24 for larger and 16 for smaller.
	    size = parentSize * 6 / 5;
	} else if (v.equals("smaller")) {
	    size = parentSize * 5 / 6;
	} else if (v.endsWith("%")) {
	    int p = parsePct(v);
	    if (p >= 0) {
		size = parentSize * p / 100;
	    }
	} else if (v.endsWith("em") || v.endsWith("ex")) {
	    // Em and ex scale the parent's size, which is already zoomed, so only absolute lengths
	    // below are multiplied by zoom.
	    int s = CSSUtil.parseLength(v, parentSize);
	    if (s > 0) {
		size = s;
	    }
	} else {
	    int s = CSSUtil.parseLength(v, parentSize);
	    if (s > 0) {
		size = s * zoom / 100;
	    }
	}
    }

    /** The sides a margin, padding or border-width property (with its suffix) sets. */
    private void sides(int[] a, String suffix, String v, boolean auto) {
	// For padding and border widths, a single unreadable token drops the whole declaration.
	String[] t = v.split("\\s+");
	int[] l = new int[t.length];
	for (int i = 0; i < t.length; i++) {
	    l[i] = auto && t[i].equals("auto") ? AUTO : boxLength(t[i]);
	    if (l[i] == AUTO && !auto) {
		return;
	    }
	}
	int side = suffix.equals("-top") ? 0 : suffix.equals("-right") ? 1 : suffix.equals("-bottom")
	    ? 2 : suffix.equals("-left") ? 3 : -1;
	if (side >= 0) {
	    a[side] = l[0];
	} else if (l.length > 0) {
	    // This follows the one-to-four value rule. For example, 1px 2px gives top and bottom 1 and
	    // right and left 2, and with three values left copies right.
	    a[0] = l[0];
	    a[1] = l.length > 1 ? l[1] : l[0];
	    a[2] = l.length > 2 ? l[2] : l[0];
	    a[3] = l.length > 3 ? l[3] : a[1];
	}
    }

    /** A border or box length: a length or thin, medium, thick; percentages count 0; AUTO if none. */
    private int boxLength(String v) {
	if (v.equals("thin")) {
	    return 1;
	} else if (v.equals("medium")) {
	    return 3;
	} else if (v.equals("thick")) {
	    return 5;
	} else if (v.endsWith("%")) {
	    // Percentages count as 0 because no containing width is known here.
	    return 0;
	}
	return length(v);
    }

    private int length(String v) {
	// Em lengths refer to this style's current size, which is why font-size has to be applied
	// first.
	int l = CSSUtil.parseLength(v, size);
	return l == Integer.MIN_VALUE ? AUTO : l;
    }

    private static int parsePct(String v) {
	try {
	    // The fraction is truncated, so 33.7% gives 33. An unparsable number yields -1, which
	    // callers read as not a percentage.
	    return (int) Double.parseDouble(v.substring(0, v.length() - 1));
	} catch (NumberFormatException e) {
	    return -1;
	}
    }
}
