/*
 * Turns CSS text into DStyleSheet rules in two passes. build reads the whole Reader into a string
 * and replaces each comment and each SGML comment mark with one space, and parse then walks that
 * text rule by rule. parse finds each head and its brace-matched body, recurses into @media bodies
 * carrying their media text, and hands ordinary rules to addRules. addRules splits the
 * declarations into name/value pairs that every selector of the group shares, and parseSelector
 * turns each selector into a Rule with its specificity.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.Vector;

/**
 * Reads CSS text into a style sheet: rules with type, class, id, descendant and grouped
 * selectors and :link, their declarations, comments, and @media blocks (kept with their media
 * list). Other at-rules and selectors it does not know are skipped.
 */
class CSSBuilder {

    void build(DStyleSheet sheet, Reader in, URL base) throws IOException {
	StringBuffer sb = new StringBuffer();
	char[] buf = new char[4096];
	int n;
	// Stops at the end of the stream, when read returns -1.
	while ((n = in.read(buf)) > 0) {
	    sb.append(buf, 0, n);
	}
	String s = sb.toString();
	// comments, and the SGML comment marks that hide a sheet from old browsers
	StringBuffer out = new StringBuffer();
	int i = 0;
	while (i < s.length()) {
	    if (s.startsWith("/*", i)) {
		int e = s.indexOf("*/", i + 2);
		// A comment with no closing mark swallows the rest of the text.
		i = e < 0 ? s.length() : e + 2;
		out.append(' ');
	    } else if (s.startsWith("<!--", i) || s.startsWith("-->", i)) {
		// Skips the four characters of <!-- or the three of -->.
		i += s.charAt(i) == '<' ? 4 : 3;
		out.append(' ');
	    } else {
		out.append(s.charAt(i++));
	    }
	}
	parse(sheet, out.toString(), null);
    }

    private void parse(DStyleSheet sheet, String s, String media) {
	int i = 0, n = s.length();
	while (i < n) {
	    char c = s.charAt(i);
	    // Separators and stray closing braces between rules are skipped one character at a time.
	    if (c == ';' || c == '}' || Character.isWhitespace(c)) {
		i++;
		continue;
	    }
	    int open = s.indexOf('{', i);
	    int semi = s.indexOf(';', i);
	    String head = s.substring(i, open < 0 ? n : open).trim();
	    // An at-rule whose semicolon comes before any brace, or that has no brace at all, ends at
	    // that semicolon and is dropped.
	    if (head.startsWith("@") && semi >= 0 && (open < 0 || semi < open)) {
		// @import, @charset
		i = semi + 1;
		continue;
	    }
	    // With no opening brace left, no further rule can start, so parsing stops.
	    if (open < 0) {
		break;
	    }
	    // An unmatched brace makes the body run to the end of the text.
	    int close = matchingBrace(s, open);
	    String body = s.substring(open + 1, close);
	    if (head.startsWith("@media")) {
		// The media text, e.g. "print" from "@media print", goes with every rule inside; a nested
		// @media passes its own text instead, and other braced at-rules are skipped whole.
		parse(sheet, body, head.substring(6).trim());
	    } else if (!head.startsWith("@")) {
		addRules(sheet, head, body, media);
	    }
	    // When the brace was unmatched, close is s.length(), and this ends the loop.
	    i = close + 1;
	}
    }

    /**
     * Counts braces from the opening one and returns the index of the brace that brings the depth
     * back to zero, or s.length() when no brace does.
     */
    private static int matchingBrace(String s, int open) {
	int depth = 0;
	for (int i = open; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '{') {
		depth++;
	    } else if (c == '}' && --depth == 0) {
		return i;
	    }
	}
	return s.length();
    }

    private void addRules(DStyleSheet sheet, String selectors, String body, String media) {
	Vector d = new Vector();
	String[] decls = body.split(";");
	for (int i = 0; i < decls.length; i++) {
	    int c = decls[i].indexOf(':');
	    if (c > 0) {
		String value = decls[i].substring(c + 1).trim();
		// Everything from the first '!' onwards is cut, so "red !important" keeps "red" and the
		// importance is not recorded.
		int imp = value.indexOf('!');
		if (imp >= 0) {
		    value = value.substring(0, imp).trim();
		}
		// Names are lower-cased; values keep their case. Entries with no colon after their first
		// character are dropped.
		d.addElement(decls[i].substring(0, c).trim().toLowerCase());
		d.addElement(value);
	    }
	}
	// A flat array with each name at an even index and its value after it; the same array serves
	// every rule of the group.
	String[] pairs = new String[d.size()];
	d.copyInto(pairs);
	String[] group = selectors.split(",");
	for (int i = 0; i < group.length; i++) {
	    // Each selector of "h1, p.x" gets its own Rule, and an unsupported one is left out without
	    // affecting the others.
	    DStyleSheet.Rule r = parseSelector(group[i].trim());
	    if (r != null) {
		r.decls = pairs;
		r.media = media;
		sheet.rules.addElement(r);
	    }
	}
    }

    /** null for a selector this builder does not support, which then never matches */
    static DStyleSheet.Rule parseSelector(String text) {
	// Parts separated by white space become the chain of Sels, outermost first; e.g. "ul li.a"
	// gives two.
	String[] parts = text.split("\\s+");
	if (text.length() == 0 || text.indexOf('>') >= 0 || text.indexOf('+') >= 0
		|| text.indexOf('[') >= 0) {
	    return null;
	}
	DStyleSheet.Rule r = new DStyleSheet.Rule();
	r.sels = new DStyleSheet.Sel[parts.length];
	for (int p = 0; p < parts.length; p++) {
	    DStyleSheet.Sel sel = new DStyleSheet.Sel();
	    Vector classes = new Vector();
	    String s = parts[p];
	    int i = 0;
	    // The type name runs up to the first '.', '#' or ':'.
	    while (i < s.length() && ".#:".indexOf(s.charAt(i)) < 0) {
		i++;
	    }
	    String type = s.substring(0, i).toLowerCase();
	    if (type.length() > 0 && !type.equals("*")) {
		sel.tag = DOM.tagId(type);
		// An unknown type name rejects the whole selector.
		if (sel.tag <= 0) {
		    return null;
		}
		// Weights: 1 per type, 100 per class or :link, and 10000 per id; e.g. "ul li.a" scores 1 +
		// 1 + 100 = 102.
		r.spec += 1;
	    }
	    while (i < s.length()) {
		char kind = s.charAt(i);
		int j = i + 1;
		while (j < s.length() && ".#:".indexOf(s.charAt(j)) < 0) {
		    j++;
		}
		String name = s.substring(i + 1, j);
		// An empty name, as in "p." or "a:", rejects the selector.
		if (name.length() == 0) {
		    return null;
		}
		if (kind == '.') {
		    classes.addElement(name);
		    r.spec += 100;
		} else if (kind == '#') {
		    sel.id = name;
		    r.spec += 10000;
		} else if (name.equalsIgnoreCase("link")) {
		    // :link is matched without regard to case and weighs the same as a class.
		    sel.link = true;
		    r.spec += 100;
		} else {
		    // :visited, :hover and the like: never matched here
		    return null;
		}
		i = j;
	    }
	    sel.classes = new String[classes.size()];
	    classes.copyInto(sel.classes);
	    r.sels[p] = sel;
	}
	return r;
    }
}
