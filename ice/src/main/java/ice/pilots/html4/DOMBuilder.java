package ice.pilots.html4;

import ice.storm.ContentLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Builds the document tree from the lexer's tags and text, as HTML 4 implies it: html, head and
 * body (or frameset) are always there, head elements before any content go in the head, and
 * start tags end the elements HTML 4 lets them end (p, li, dt/dd, option, td/th, tr, the table
 * sections, a). The open elements are the current node and its ancestors.
 */
class DOMBuilder {

    private static final int EMPTY = 1, BLOCK = 2, HEAD = 4, NOWS = 8, SCOPE = 16, LIST = 32,
        DL = 64, SELECT = 128, TABLE = 256, SECTION = 512, ROW = 1024, CELL = 2048, P = 4096,
        LI = 8192, DTDD = 16384, OPTION = 32768, A = 65536;

    private static final int[] FLAGS = new int[92];

    static {
        flag("area base basefont br col frame hr img input isindex link meta param", EMPTY);
        flag("address blockquote center dir div dl fieldset form h1 h2 h3 h4 h5 h6 hr isindex"
            + " menu noframes noscript ol p pre table ul", BLOCK);
        flag("base link meta script style title", HEAD);
        flag("html head table tbody thead tfoot tr colgroup select frameset", NOWS);
        flag("applet button caption object table td th", SCOPE);
        flag("dir menu ol ul", LIST);
        flag("dl", DL);
        flag("select", SELECT);
        flag("table", TABLE);
        flag("tbody tfoot thead", SECTION);
        flag("tr", ROW);
        flag("td th", CELL);
        flag("p", P);
        flag("li", LI);
        flag("dd dt", DTDD);
        flag("option", OPTION);
        flag("a", A);
    }

    private static void flag(String names, int flag) {
        String[] t = names.split(" ");
        for (int i = 0; i < t.length; i++) {
            FLAGS[DOM.tagId(t[i])] |= flag;
        }
    }

    final DDocument doc;
    private final ThePilot pilot;
    /** the lexer feeding this builder, told of a charset a meta element names */
    Lex2 lex;
    private DElement html, head, body;
    private DNode cur;

    DOMBuilder(DDocument doc, ThePilot pilot) {
        this.doc = doc;
        this.pilot = pilot;
    }

    private void ensureHtml() {
        if (html == null) {
            html = doc.createElement(43);
            head = doc.createElement(41);
            doc.add(html);
            html.add(head);
            cur = head;
        }
    }

    private void openBody(DElement e) {
        body = e;
        html.add(e);
        cur = e;
        if (e.tagId == 34) {
            doc.isFrameset = true;
        } else if (pilot != null) {
            pilot.moveToBodyTmpBodyEventHandlers();
        }
    }

    /** A start tag, with its attributes set. */
    void start(DElement e) {
        int t = e.tagId;
        ensureHtml();
        if (t == 43 || t == 41 || t == 13 && body != null) {
            copyAttributes(e, t == 43 ? html : t == 41 ? head : body);
            return;
        }
        if (body == null) {
            if (t == 13 || t == 34) {
                openBody(e);
                return;
            }
            if ((FLAGS[t] & HEAD) == 0 || cur != head) {
                openBody(doc.createElement(13));
            }
        }
        if ((FLAGS[t] & BLOCK) != 0) {
            close(0, P, SCOPE);
        }
        if (t == 62) {
            close(0, OPTION, SCOPE | SELECT);
        }
        switch (FLAGS[t] & (LI | DTDD | OPTION | A | CELL | ROW | SECTION)) {
            case LI: close(0, LI, SCOPE | LIST); break;
            case DTDD: close(0, DTDD, SCOPE | DL); break;
            case OPTION: close(0, OPTION, SCOPE | SELECT); break;
            case A: close(0, A, SCOPE); break;
            case CELL:
                close(0, CELL, ROW | TABLE);
                imply(TABLE, 80);
                imply(SECTION, 87);
                break;
            case ROW:
                close(0, ROW, SECTION | TABLE);
                imply(TABLE, 80);
                break;
            case SECTION: close(0, SECTION, TABLE); break;
        }
        cur.add(e);
        if ((FLAGS[t] & EMPTY) == 0) {
            cur = e;
        }
        if (t == 57 && lex != null) {
            String cs = e.getAttribute(18), content = e.getAttribute(31);
            if (cs == null && content != null && "content-type".equalsIgnoreCase(e.getAttribute(49))) {
                int i = content.toLowerCase().indexOf("charset=");
                cs = i < 0 ? null : content.substring(i + 8).trim();
            }
            if (cs != null) {
                lex.charset(cs);
            }
        }
    }

    private static void copyAttributes(DElement from, DElement to) {
        for (int id = 1; id < 120; id++) {
            Object v = from.getDAttrValueOrNull(id);
            if (v != null && to.getDAttr(id) == null) {
                to.setDAttr(id, v, true);
            }
        }
    }

    /** Opens an implied element (tbody, tr) when the current node has the flag. */
    private void imply(int flag, int tagId) {
        if ((FLAGS[cur.tagId] & flag) != 0) {
            DElement e = doc.createElement(tagId);
            cur.add(e);
            cur = e;
        }
    }

    /**
     * Ends the nearest open element with the tag id or one of the match flags, and all opened
     * inside it, unless an element with one of the stop flags is nearer. Body and head stay open.
     */
    private void close(int tagId, int match, int stop) {
        for (DNode n = cur; n != null && n != body && n != head && n != html; n = n.parent) {
            int f = FLAGS[n.tagId];
            if (n.tagId == tagId || (f & match) != 0) {
                cur = n.parent;
                return;
            }
            if ((f & stop) != 0) {
                return;
            }
        }
    }

    /** An end tag: the table parts end within their table, others within their cell. */
    void end(int t) {
        ensureHtml();
        if (t == 86 && cur.tagId == 86 && pilot != null) {
            pilot.firePropertyChange("title", null, collapse(cur.getTextContent()));
        }
        DNode script = t == 70 && cur.tagId == 70 ? cur : null;
        int f = FLAGS[t];
        close(t, 0, t == 79 ? 0 : (f & (CELL | ROW | SECTION)) != 0 || t == 16 ? TABLE : SCOPE);
        if (script != null && pilot != null) {
            runScript((DElement) script);
        }
    }

    /**
     * Runs a script whose type(111), else language(54), names ECMAScript or JavaScript (the
     * default): its src(102) resolved against the page, else its text. It runs after its end
     * tag, so what it writes is built in its place.
     */
    private void runScript(DElement e) {
        String lang = e.getAttribute(111) != null ? e.getAttribute(111) : e.getAttribute(54);
        lang = lang == null ? "javascript" : lang.toLowerCase();
        if (lang.indexOf("javascript") < 0 && lang.indexOf("ecmascript") < 0) {
            return;
        }
        String src = e.getAttribute(102);
        String code = src == null ? e.getTextContent() : load(doc.resolveURL(src), e.getAttribute(18));
        pilot.doScriptEval("ECMAScript", code, null);
    }

    /** The text at url in the charset, else the page's, else ISO-8859-1; null when unreadable. */
    private String load(URL url, String charset) {
        InputStream in = url == null ? null : new ContentLoader(url, (String) null).getInputStream();
        if (in == null) {
            return null;
        }
        try {
            byte[] bytes = in.readAllBytes();
            in.close();
            String[] tries = {charset, lex == null ? null : lex.getEncoding(), "ISO-8859-1"};
            for (int i = 0;; i++) {
                try {
                    if (tries[i] != null) {
                        return new String(bytes, tries[i]);
                    }
                } catch (Exception x) {
                }
            }
        } catch (IOException x) {
            return null;
        }
    }

    /** Text, joined to the text before it; white space is dropped where no text belongs. */
    void text(String s) {
        if (s.length() == 0) {
            return;
        }
        ensureHtml();
        boolean white = s.trim().length() == 0;
        if (body == null && cur == head) {
            if (white) {
                return;
            }
            openBody(doc.createElement(13));
        }
        if (white && (FLAGS[cur.tagId] & NOWS) != 0) {
            return;
        }
        if (cur.last instanceof DText) {
            ((DText) cur.last).appendData(s);
        } else {
            cur.add(new DText(doc, s));
        }
    }

    /** The whole text of a text/plain document, shown preformatted. */
    void plainText(String s) {
        finish();
        cur.add(doc.createElement(66));
        cur.last.add(new DText(doc, s));
    }

    /** The end of the text: a document always has a body or frameset. */
    void finish() {
        ensureHtml();
        if (body == null) {
            openBody(doc.createElement(13));
        }
    }

    /** Drops what was built, for a new start. */
    void reset() {
        doc.first = doc.last = null;
        doc.mutation++;
        doc.isFrameset = false;
        html = head = body = null;
        cur = null;
    }

    /** The text trimmed, with each run of white space made one space. */
    static String collapse(String s) {
        StringBuffer b = new StringBuffer();
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= ' ') {
                space = b.length() > 0;
            } else {
                if (space) {
                    b.append(' ');
                }
                space = false;
                b.append(c);
            }
        }
        return b.toString();
    }
}
