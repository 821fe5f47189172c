package ice.pilots.html4;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

/**
 * Computes the style of elements for one medium: the cascade of ua.css, the user sheet, the
 * presentational attributes and the page's style elements, by origin, specificity and order,
 * over the properties inherited from the parent.
 */
class CSSMatcher {

    private final CSSManager manager;
    private final String media;
    /** percent; scales the font sizes */
    int zoom = 100;
    private Vector sheets = new Vector();
    private int sheetsMutation = -1;

    CSSMatcher(CSSManager manager, String media) {
	this.manager = manager;
	this.media = media;
    }

    /** The style of el; parent is its parent's style, null for the root element. */
    CSSStyle getStyle(DElement el, CSSStyle parent) {
	Vector keys = new Vector(), decls = new Vector();
	String cls = classes(el);
	collect(CSSManager.getUaStyle(), 0, 0, el, cls, keys, decls);
	collect(CSSManager.getUserStyle(), 1, 0, el, cls, keys, decls);
	String[] hints = hints(el);
	if (hints.length > 0) {
	    add(keys, decls, 2L << 48, hints);
	}
	if (parent == null) {
	    updateSheets();
	}
	for (int i = 0; i < sheets.size(); i++) {
	    collect((DStyleSheet) sheets.elementAt(i), 3, i, el, cls, keys, decls);
	}
	CSSStyle s;
	if (parent == null) {
	    s = new CSSStyle();
	    s.size = FontCache.baseSize * zoom / 100;
	    s.display = CSSStyle.BLOCK;
	} else {
	    s = parent.inherit();
	}
	int parentSize = s.size;
	// font-size first, as the other lengths in em refer to it
	for (int pass = 0; pass < 2; pass++) {
	    for (int i = 0; i < decls.size(); i++) {
		String[] d = (String[]) decls.elementAt(i);
		for (int j = 0; j < d.length; j += 2) {
		    if (d[j].equals("font-size") == (pass == 0)) {
			s.set(d[j], d[j + 1], parentSize, zoom);
		    }
		}
	    }
	}
	if (!s.borderOn) {
	    s.border = new int[4];
	}
	if ((s.floating != 0 || s.fixed) && s.display == CSSStyle.INLINE) {
	    s.display = CSSStyle.BLOCK;
	}
	s.font = FontCache.getFont(s.family, s.size, s.bold, s.italic);
	s.metrics = FontCache.getMetrics(s.font);
	return s;
    }

    /** The page's style elements, built again when the document changed. */
    private void updateSheets() {
	DDocument doc = manager.doc;
	if (doc.mutation != sheetsMutation) {
	    sheetsMutation = doc.mutation;
	    sheets = new Vector();
	    findSheets(doc);
	}
    }

    private void findSheets(DNode n) {
	for (DNode c = n.getFirstDChild(); c != null; c = c.next) {
	    if (c.tagId == 76) {
		DElement e = (DElement) c;
		DStyleSheet sheet = DOM.getInstance().createDStyleSheet(1, e, null, e.getAttribute(60));
		if (c.getFirstDChild() instanceof DText) {
		    try {
			new CSSBuilder().build(sheet, new StringReader(((DText) c.getFirstDChild()).data), null);
		    } catch (IOException ex) {
		    }
		}
		sheets.addElement(sheet);
	    } else {
		findSheets(c);
	    }
	}
    }

    private void collect(DStyleSheet sheet, int origin, int sheetNo, DElement el, String cls, Vector keys, Vector decls) {
	if (!DStyleSheet.mediaMatches(sheet.media, media)) {
	    return;
	}
	for (int i = 0; i < sheet.rules.size(); i++) {
	    DStyleSheet.Rule r = (DStyleSheet.Rule) sheet.rules.elementAt(i);
	    if (DStyleSheet.mediaMatches(r.media, media) && matches(r, el, cls)) {
		add(keys, decls, ((long) origin << 48) | ((long) r.spec << 24) | (sheetNo << 16) | i, r.decls);
	    }
	}
    }

    /** Inserts the declarations in the order of their keys. */
    private static void add(Vector keys, Vector decls, long key, String[] d) {
	int i = keys.size();
	while (i > 0 && ((Long) keys.elementAt(i - 1)).longValue() > key) {
	    i--;
	}
	keys.insertElementAt(new Long(key), i);
	decls.insertElementAt(d, i);
    }

    /** cls: el's classes as classes(el) gives them, or null to have them read */
    static boolean matches(DStyleSheet.Rule r, DElement el, String cls) {
	DStyleSheet.Sel[] s = r.sels;
	int k = s.length - 1;
	if (!matches(s[k], el, cls)) {
	    return false;
	}
	DNode n = el.parent;
	for (k--; k >= 0; k--) {
	    while (n != null && !(n instanceof DElement && matches(s[k], (DElement) n, null))) {
		n = n.parent;
	    }
	    if (n == null) {
		return false;
	    }
	    n = n.parent;
	}
	return true;
    }

    private static boolean matches(DStyleSheet.Sel s, DElement e, String cls) {
	if ((s.tag != 0 && s.tag != e.tagId) || (s.link && (e.tagId != 1 || e.getAttribute(46) == null))
		|| (s.id != null && !s.id.equals(e.getAttribute(50)))) {
	    return false;
	}
	if (s.classes.length > 0) {
	    cls = cls == null ? classes(e) : cls;
	    if (cls == null) {
		return false;
	    }
	    for (int i = 0; i < s.classes.length; i++) {
		if (cls.indexOf(" " + s.classes[i] + " ") < 0) {
		    return false;
		}
	    }
	}
	return true;
    }

    /** The class attribute of e, its names one space apart and between spaces; null when none. */
    private static String classes(DElement e) {
	String cls = e.getAttribute(21);
	return cls == null ? null : " " + cls.trim().replaceAll("\\s+", " ") + " ";
    }

    /** The presentational attributes of el as declarations. */
    private static String[] hints(DElement el) {
	Vector v = new Vector();
	String a;
	int tag = el.tagId;
	hint(v, "background-color", el.getAttribute(12));
	switch (tag) {
	case 13: // body: text, and the margins a frame gives
	    hint(v, "color", el.getAttribute(109));
	    hint(v, "margin-left", pixels(el.getAttribute(58)));
	    hint(v, "margin-right", pixels(el.getAttribute(58)));
	    hint(v, "margin-top", pixels(el.getAttribute(57)));
	    hint(v, "margin-bottom", pixels(el.getAttribute(57)));
	    break;
	case 1: // a link takes the link colour of body
	    DElement body = el.doc.getDBody();
	    if (el.getAttribute(46) != null && body != null) {
		hint(v, "color", body.getAttribute(55));
	    }
	    break;
	case 31: // font: color, face, size
	    hint(v, "color", el.getAttribute(27));
	    hint(v, "font-family", el.getAttribute(40));
	    if ((a = el.getAttribute(100)) != null) {
		try {
		    int n = CSSUtil.parseInt(a);
		    n = a.trim().startsWith("+") || a.trim().startsWith("-") ? 3 + n : n;
		    String[] sizes = { "x-small", "small", "medium", "large", "x-large", "xx-large", "48px" };
		    hint(v, "font-size", sizes[Math.max(1, Math.min(7, n)) - 1]);
		} catch (NumberFormatException e) {
		}
	    }
	    break;
	case 5: // applet, iframe, object
	case 45:
	case 60:
	case 46: // img
	case 79: // table
	    if ((a = el.getAttribute(6)) != null) {
		a = a.toLowerCase();
		if (a.equals("left") || a.equals("right")) {
		    hint(v, "float", a);
		} else if (a.equals("center") && tag == 79) {
		    hint(v, "margin-left", "auto");
		    hint(v, "margin-right", "auto");
		}
	    }
	    hint(v, "width", pixels(el.getAttribute(119)));
	    hint(v, "height", pixels(el.getAttribute(45)));
	    if ((a = el.getAttribute(13)) != null) {
		int n = a.length() == 0 ? 1 : toInt(a, 0);
		hint(v, "border", n + "px solid" + (tag == 79 ? " gray" : ""));
	    }
	    break;
	case 81: // td, th: the border and cellpadding of their table
	case 84:
	    hint(v, "width", pixels(el.getAttribute(119)));
	    hint(v, "height", pixels(el.getAttribute(45)));
	    DNode t = el.parent;
	    while (t != null && t.tagId != 79) {
		t = t.parent;
	    }
	    if (t != null) {
		String b = ((DElement) t).getAttribute(13);
		if (b != null && (b.length() == 0 || toInt(b, 0) > 0)) {
		    hint(v, "border", "1px solid gray");
		}
		hint(v, "padding", pixels(((DElement) t).getAttribute(14)));
	    }
	    break;
	}
	// align of blocks and cells
	if ((tag == 64 || tag == 26 || (tag >= 35 && tag <= 40) || tag == 81 || tag == 84 || tag == 87
		|| tag == 16) && (a = el.getAttribute(6)) != null) {
	    hint(v, "text-align", a);
	}
	String[] d = new String[v.size()];
	v.copyInto(d);
	return d;
    }

    private static void hint(Vector v, String property, String value) {
	if (value != null) {
	    v.addElement(property);
	    v.addElement(value);
	}
    }

    /** "50%" stays, "200" becomes "200px"; null stays null. */
    private static String pixels(String a) {
	if (a == null || a.trim().endsWith("%")) {
	    return a;
	}
	return toInt(a, 0) + "px";
    }

    /** The whole number at the start of the attribute value a; dflt when a is null or has none. */
    static int toInt(String a, int dflt) {
	try {
	    return a == null ? dflt : CSSUtil.parseInt(a);
	} catch (NumberFormatException e) {
	    return dflt;
	}
    }
}
