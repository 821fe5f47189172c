package ice.pilots.html4;

import java.util.Vector;

/**
 * A style sheet: its rules in the order they were read.
 */
class DStyleSheet {

    /** The media the sheet applies to (the style element's media attribute), or null for all. */
    final String media;
    /** Rule objects, in order. */
    final Vector rules = new Vector();

    DStyleSheet(int kind, DNode owner, String href, String media) {
	this.media = media;
    }

    /** One selector and the declarations it carries. */
    static class Rule {
	/** compound selectors, left to right, each a descendant of the one before it */
	Sel[] sels;
	/** property and value, alternately */
	String[] decls;
	/** ids * 10000 + classes and pseudo-classes * 100 + types */
	int spec;
	/** the media list of the enclosing @media block, or null */
	String media;
    }

    /** A compound selector: type (0 for any), id, classes and :link. */
    static class Sel {
	int tag;
	String id;
	String[] classes;
	boolean link;
    }

    /** Whether a media list ("screen, print") holds the medium or "all"; null and "" hold all. */
    static boolean mediaMatches(String list, String medium) {
	if (list == null || list.trim().length() == 0) {
	    return true;
	}
	String[] parts = list.toLowerCase().split(",");
	for (int i = 0; i < parts.length; i++) {
	    String m = parts[i].trim();
	    if (m.equals("all") || m.equals(medium)) {
		return true;
	    }
	}
	return false;
    }
}
