package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * The HTML lexer: decodes the page (ISO-8859-1 unless the content type or a meta element names
 * a charset; a meta naming another charset restarts the decoding once), cuts it into text, tags
 * and comments, and feeds the DOMBuilder. Comments, doctypes and processing instructions are
 * dropped; the text of script, style, title and textarea is raw up to their end tag (entities
 * decoded in title and textarea only). Text that scripts write is parsed by parse(boolean,
 * boolean), while or after the page parses.
 */
class Lex2 {

    private final DOMBuilder builder;
    private InputStream in;
    private String encoding;
    /** while the page itself is lexed: a meta may restart it */
    private boolean page;
    private boolean restarted;
    /** the charset to restart with, when a meta named one */
    private String restart;
    private final StringBuffer generated = new StringBuffer();
    /** the raw text element (script, style, textarea, title) still open, or 0 */
    private int raw;

    private static final Hashtable ENTITIES = new Hashtable();

    static {
        // a number gives the code of the next name, each name one more than the one before
        String[] t = ("34 quot 38 amp 39 apos 60 lt 62 gt 160 nbsp iexcl cent pound curren yen"
            + " brvbar sect uml copy ordf laquo not shy reg macr deg plusmn sup2 sup3 acute micro"
            + " para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave Aacute Acirc"
            + " Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml"
            + " ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml"
            + " Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave eacute"
            + " ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml"
            + " divide oslash ugrave uacute ucirc uuml yacute thorn yuml 338 OElig oelig 352 Scaron"
            + " scaron 376 Yuml 402 fnof 710 circ 732 tilde 913 Alpha Beta Gamma Delta Epsilon Zeta"
            + " Eta Theta Iota Kappa Lambda Mu Nu Xi Omicron Pi Rho 931 Sigma Tau Upsilon Phi Chi"
            + " Psi Omega 945 alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu"
            + " xi omicron pi rho sigmaf sigma tau upsilon phi chi psi omega 977 thetasym upsih"
            + " 982 piv 8194 ensp emsp 8201 thinsp 8204 zwnj zwj lrm rlm 8211 ndash mdash 8216"
            + " lsquo rsquo sbquo 8220 ldquo rdquo bdquo 8224 dagger Dagger bull 8230 hellip 8240"
            + " permil 8242 prime Prime 8249 lsaquo rsaquo 8254 oline 8260 frasl 8364 euro 8465"
            + " image 8472 weierp 8476 real 8482 trade 8501 alefsym 8592 larr uarr rarr darr harr"
            + " 8629 crarr 8656 lArr uArr rArr dArr hArr 8704 forall 8706 part exist 8709 empty"
            + " 8711 nabla isin notin 8715 ni 8719 prod 8721 sum minus 8727 lowast 8730 radic 8733"
            + " prop infin 8736 ang 8743 and or cap cup int 8756 there4 8764 sim 8773 cong 8776"
            + " asymp 8800 ne equiv 8804 le ge 8834 sub sup nsub 8838 sube supe 8853 oplus 8855"
            + " otimes 8869 perp 8901 sdot 8968 lceil rceil lfloor rfloor 9001 lang rang 9674 loz"
            + " 9824 spades 9827 clubs 9829 hearts diams").split(" ");
        int code = 0;
        for (int i = 0; i < t.length; i++) {
            if (Character.isDigit(t[i].charAt(0))) {
                code = Integer.parseInt(t[i]);
            } else {
                ENTITIES.put(t[i], new Integer(code++));
            }
        }
    }

    Lex2(DOMBuilder builder) {
        this.builder = builder;
        builder.lex = this;
    }

    void setInputStream(InputStream in, String encoding) {
        this.in = in;
        this.encoding = encoding;
    }

    /** The charset the page was read with. */
    String getEncoding() { return encoding; }

    /** Reads and builds the whole page. */
    void parse() throws IOException {
        byte[] bytes = in.readAllBytes();
        if (!isSupported(encoding)) {
            encoding = "ISO-8859-1";
        }
        while (true) {
            String text = lines(new String(bytes, encoding));
            if (text.startsWith("\ufeff")) {
                text = text.substring(1);
            }
            if (!builder.doc.htmlMode) {
                builder.plainText(text);
                return;
            }
            page = true;
            lex(text, true);
            page = false;
            if (restart == null) {
                break;
            }
            encoding = restart;
            restart = null;
            restarted = true;
            builder.reset();
        }
        builder.finish();
    }

    /** A meta element names the page's charset: once, another one restarts the page with it. */
    void charset(String cs) {
        if (page && !restarted && isSupported(cs) && !Charset.forName(cs).equals(Charset.forName(encoding))) {
            restart = cs;
        }
    }

    static boolean isSupported(String cs) {
        try {
            return cs != null && Charset.isSupported(cs);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Line ends as \n. */
    private static String lines(String s) {
        return s.indexOf('\r') < 0 ? s : s.replace("\r\n", "\n").replace('\r', '\n');
    }

    void appendGeneratedContent(String text) {
        generated.append(lines(text));
    }

    /**
     * Builds what scripts wrote so far; a tag cut off at its end waits for more text unless
     * finish, which also ends the document. The first text written after the page starts a new
     * tree.
     */
    void parse(boolean firstForGeneration, boolean finish) throws IOException {
        if (firstForGeneration) {
            builder.reset();
        }
        String s = generated.toString();
        generated.setLength(0);
        generated.insert(0, s.substring(lex(s, finish)));
        if (finish) {
            builder.finish();
        }
    }

    /** Lexes s; returns where it stopped: at a construct cut off by the end of s, unless finish. */
    private int lex(String s, boolean finish) {
        int p = 0, n = s.length();
        while (p < n && restart == null) {
            if (raw != 0) {
                int e = find(s, "</" + DOM.tagName(raw), p);
                if (e < 0 && !finish) {
                    return p;
                }
                e = e < 0 ? n : e;
                builder.text(raw == 82 || raw == 86 ? entities(s.substring(p, e)) : s.substring(p, e));
                raw = 0;
                p = e;
                continue;
            }
            int lt = s.indexOf('<', p);
            if (lt != p) {
                lt = lt < 0 ? n : lt;
                builder.text(entities(s.substring(p, lt)));
                p = lt;
                continue;
            }
            int q = markup(s, p);
            if (q < 0) {
                if (!finish) {
                    return p;
                }
                q = n;
            }
            p = q;
        }
        return p;
    }

    /** Where a case-blind pattern starting with '<' first occurs from p, or -1. */
    private static int find(String s, String pattern, int p) {
        for (int i = s.indexOf('<', p); i >= 0; i = s.indexOf('<', i + 1)) {
            if (s.regionMatches(true, i, pattern, 0, pattern.length())) {
                return i;
            }
        }
        return -1;
    }

    /** Markup at p ('<'): returns the index after it, or -1 when s ends inside it. */
    private int markup(String s, int p) {
        int n = s.length();
        if (p + 1 >= n) {
            return -1;
        }
        char c = s.charAt(p + 1);
        if (c == '!' || c == '?') {
            boolean comment = s.startsWith("<!--", p);
            int e = comment ? s.indexOf("-->", p + 4) : s.indexOf('>', p);
            return e < 0 ? -1 : e + (comment ? 3 : 1);
        }
        int i = c == '/' ? p + 2 : p + 1;
        if (i >= n) {
            return -1;
        }
        if (!Character.isLetter(s.charAt(i))) {
            builder.text("<");
            return p + 1;
        }
        int j = i;
        while (j < n && !isSpace(c = s.charAt(j)) && c != '>' && c != '/') {
            j++;
        }
        int id = DOM.tagId(s.substring(i, j).toLowerCase());
        DElement e = id == 0 || i == p + 2 ? null : builder.doc.createElement(id);
        while (true) {
            while (j < n && (isSpace(c = s.charAt(j)) || c == '/')) {
                j++;
            }
            if (j >= n) {
                return -1;
            }
            if (s.charAt(j) == '>') {
                break;
            }
            int k = j;
            while (j < n && !isSpace(c = s.charAt(j)) && c != '>' && c != '=' && c != '/') {
                j++;
            }
            String name = s.substring(k, j).toLowerCase(), value = name;
            while (j < n && isSpace(s.charAt(j))) {
                j++;
            }
            if (j < n && s.charAt(j) == '=') {
                j++;
                while (j < n && isSpace(s.charAt(j))) {
                    j++;
                }
                if (j >= n) {
                    return -1;
                }
                char q = s.charAt(j);
                if (q == '"' || q == '\'') {
                    k = s.indexOf(q, j + 1);
                    if (k < 0) {
                        return -1;
                    }
                    value = s.substring(j + 1, k);
                    j = k + 1;
                } else {
                    for (k = j; j < n && !isSpace(c = s.charAt(j)) && c != '>'; j++) {
                    }
                    value = s.substring(k, j);
                }
                value = entities(value);
            }
            int a = DOM.attrId(name);
            if (e != null && a != 0 && e.getDAttr(a) == null) {
                e.setDAttr(a, value, false);
            }
        }
        j++;
        if (e != null) {
            builder.start(e);
            if (id == 70 || id == 76 || id == 82 || id == 86) {
                raw = id;
            }
            if ((id == 66 || id == 82) && j < n && s.charAt(j) == '\n') {
                j++;
            }
        } else if (id != 0 && i == p + 2) {
            builder.end(id);
        }
        return j;
    }

    private static boolean isSpace(char c) {
        return c <= ' ';
    }

    /** Decodes the named and numeric character entities; what is none stays as it is. */
    static String entities(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer b = new StringBuffer(s.length());
        int p = 0, n = s.length();
        for (; amp >= 0; amp = s.indexOf('&', p)) {
            b.append(s, p, amp);
            int j = amp + 1, code = -1;
            if (j < n && s.charAt(j) == '#') {
                int radix = 10;
                if (++j < n && (s.charAt(j) == 'x' || s.charAt(j) == 'X')) {
                    radix = 16;
                    j++;
                }
                int k = j;
                while (j < n && Character.digit(s.charAt(j), radix) >= 0) {
                    j++;
                }
                try {
                    code = j > k ? Integer.parseInt(s.substring(k, j), radix) : -1;
                } catch (NumberFormatException e) {
                }
            } else {
                while (j < n && Character.isLetterOrDigit(s.charAt(j))) {
                    j++;
                }
                Integer c = (Integer) ENTITIES.get(s.substring(amp + 1, j));
                code = c == null ? -1 : c.intValue();
            }
            if (code < 0 || code > Character.MAX_CODE_POINT) {
                b.append('&');
                p = amp + 1;
                continue;
            }
            b.appendCodePoint(code);
            p = j < n && s.charAt(j) == ';' ? j + 1 : j;
        }
        return b.append(s, p, n).toString();
    }
}
