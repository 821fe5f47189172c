package ice.pilots.html4;

import java.awt.Color;
import java.util.Hashtable;

/**
 * Numbers, colours and lengths as style sheets and attributes write them.
 */
class CSSUtil {

    /** The sixteen HTML 4 colour names, lowercase, to java.awt.Color. */
    static final Hashtable colors = new Hashtable();

    static {
	String[] names = { "black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia",
	    "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua" };
	int[] rgb = { 0x000000, 0xc0c0c0, 0x808080, 0xffffff, 0x800000, 0xff0000, 0x800080, 0xff00ff,
	    0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080, 0x00ffff };
	for (int i = 0; i < names.length; i++) {
	    colors.put(names[i], new Color(rgb[i]));
	}
    }

    /**
     * The leading integer of the string, after white space and an optional sign: "12px" gives
     * 12. Throws NumberFormatException when there is none.
     */
    static int parseInt(String s) {
	s = s.trim();
	int i = 0, n = s.length();
	if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
	    i++;
	}
	while (i < n && Character.isDigit(s.charAt(i))) {
	    i++;
	}
	return Integer.parseInt(s.substring(s.startsWith("+") ? 1 : 0, i));
    }

    /**
     * A colour name, #rgb, #rrggbb (also without '#', as old pages write it in attributes) or
     * rgb(r, g, b); null when the text is none of these.
     */
    static Color parseColor(String s) {
	s = s.trim().toLowerCase();
	Color c = (Color) colors.get(s);
	if (c != null) {
	    return c;
	}
	try {
	    if (s.startsWith("rgb(") && s.endsWith(")")) {
		String[] p = s.substring(4, s.length() - 1).split(",");
		int[] v = new int[3];
		for (int i = 0; i < 3; i++) {
		    String t = p[i].trim();
		    v[i] = t.endsWith("%") ? parseInt(t) * 255 / 100 : parseInt(t);
		    v[i] = Math.max(0, Math.min(255, v[i]));
		}
		return new Color(v[0], v[1], v[2]);
	    }
	    if (s.startsWith("#")) {
		s = s.substring(1);
	    }
	    if (s.length() == 3) {
		s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
	    }
	    if (s.length() == 6) {
		return new Color(Integer.parseInt(s, 16));
	    }
	} catch (RuntimeException e) {
	}
	return null;
    }

    /**
     * A length in pixels: px (or no unit), pt, pc, in, cm, mm, em and ex (of the font size em);
     * Integer.MIN_VALUE when the text is no length. Percentages are not lengths here.
     */
    static int parseLength(String s, int em) {
	s = s.trim().toLowerCase();
	int i = 0, n = s.length();
	while (i < n && "+-.0123456789".indexOf(s.charAt(i)) >= 0) {
	    i++;
	}
	double v;
	try {
	    v = Double.parseDouble(s.substring(0, i));
	} catch (NumberFormatException e) {
	    return Integer.MIN_VALUE;
	}
	String unit = s.substring(i).trim();
	double f;
	if (unit.length() == 0 || unit.equals("px")) {
	    f = 1;
	} else if (unit.equals("em")) {
	    f = em;
	} else if (unit.equals("ex")) {
	    f = em / 2.0;
	} else if (unit.equals("pt")) {
	    f = 4 / 3.0;
	} else if (unit.equals("pc")) {
	    f = 16;
	} else if (unit.equals("in")) {
	    f = 96;
	} else if (unit.equals("cm")) {
	    f = 96 / 2.54;
	} else if (unit.equals("mm")) {
	    f = 9.6 / 2.54;
	} else {
	    return Integer.MIN_VALUE;
	}
	return (int) Math.round(v * f);
    }
}
