/*
 * Exercises the html4 DOM without any viewport. parse feeds bytes through Lex2 and a DOMBuilder
 * into a fresh DDocument, and tree prints the result as a compact string that the expected values
 * are written in. Later tests check event dispatch phases and cancellation, lookups in DAllList by
 * index, id and name, and the script-facing members of events and anchors through the stub
 * environment ENV. A bare ThePilot is built to check how handler attribute names and events map to
 * numeric ids.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/** The rules the html4 pilot rests on: the parser, event dispatch, DAllList, script members. */
class DomRulesTest {

    /**
     * Minimal DynEnv for the script members. It has no scripter and wraps a method name as the
     * text "method name", so a looked-up method can be compared as a string. Only Boolean.TRUE
     * counts as true, and every value becomes text through String.valueOf. The numeric conversions
     * return fixed 0 or -1 and checkBound passes its value through, so no assertion here may rest
     * on them.
     */
    static final DynEnv ENV = new DynEnv() {
        public Scripter getScripter() { return null; }
        public Object wrapMethod(DynamicObject o, String name) { return "method " + name; }
        public boolean toBoolean(Object a) { return Boolean.TRUE.equals(a); }
        public double toDouble(Object a) { return 0; }
        public int toInt(Object a) { return 0; }
        public long toPossibleInt(Object a) { return -1; }
        public int checkBound(int v, int min, int max) { return v; }
        public long toLong(Object a) { return 0; }
        public String toStr(Object a) { return String.valueOf(a); }
        public Object toNative(Object a) { return a; }
        public long toPossibleIndex(Object a) { return -1; }
    };

    /**
     * Parses a page the way a load does: a new document, a lexer building into it, then the input
     * bytes with an optional encoding hint. The html flag chooses an HTML document. The encodings
     * test shows that with false the whole input becomes text inside a pre.
     */
    static DDocument parse(byte[] page, String encoding, boolean html) throws Exception {
        DDocument doc = DOM.getInstance().createDDocument(html);
        Lex2 lex = new Lex2(new DOMBuilder(doc, null));
        lex.setInputStream(new ByteArrayInputStream(page), encoding);
        lex.parse();
        // Stores the encoding the lexer ended with. After a meta charset this differs from the
        // hint, as when a null hint ends as UTF-8.
        doc.setDefaultCharset(lex.getEncoding());
        return doc;
    }

    static DDocument parse(String page) throws Exception {
        // Each char below 256 becomes one byte, so the text reaches the lexer unchanged when it
        // decodes as ISO-8859-1. The null encoding leaves the choice to the lexer.
        return parse(page.getBytes("ISO-8859-1"), null, true);
    }

    /** The tree as tag(children) and 'text'. */
    static String tree(DNode n) {
        // Text nodes print as their quoted data and other nodes as their tag name. The document
        // node prints an empty name, which is why every expected tree starts with "(html".
        String s = n instanceof DText ? "'" + ((DText) n).data + "'" : DOM.tagName(n.tagId);
        for (DNode c = n.first; c != null; c = c.next) {
            // The first child opens the parenthesis, the last closes it and others are separated
            // by a space. An only child gets both, as in title('T').
            s += (c == n.first ? "(" : " ") + tree(c) + (c.next == null ? ")" : "");
        }
        return s;
    }

    /**
     * The expected tree shows what the parser supplies: html, head and body around loose content,
     * title moved into head, whitespace after title and inside table dropped, and a tbody
     * inserted. A p is closed by the next p or by ul, and li, dt, dd and option are closed by
     * their siblings. The </b> inside the cell is ignored, so y and z join and w stays inside b.
     */
    @Test void impliedTags() throws Exception {
        assertEquals("(html(head(title('T')) body(p('a') p('b' i('c')) ul(li('x') li('y'))"
            + " dl(dt('t') dd('d')) table(tbody(tr(td('1') td('2' b('3'))) tr(th('4'))))"
            + " select(option('o') option('p')) b('x' table(tbody(tr(td('yz')))) 'w') p('q') div('r'))))",
            tree(parse("<!DOCTYPE html><title>T</title> <p>a<p>b<i>c<ul><li>x<li>y</ul><dl><dt>t<dd>d</dl>"
                + "<table> <tr><td>1<td>2<b>3<tr><th>4</table><select><option>o<option>p</select>"
                + "<b>x<table><tr><td>y</b>z</td></tr></table>w</b><p>q<div>r</div></body>")));
        // A frameset document gets no body: the frameset follows head directly and sets
        // isFrameset.
        DDocument frames = parse("<frameset cols=\"1,2\"><frame src=a><frame></frameset>");
        assertEquals("(html(head frameset(frame frame)))", tree(frames));
        assertTrue(frames.isFrameset);
    }

    @Test void textEntitiesAndAttributes() throws Exception {
        // In the expected tree the comment vanishes and numeric and named references decode, while
        // an unknown name stays literal. &copy and &amp decode even without a semicolon. Script
        // text stays raw, but textarea decodes references, and both textarea and pre drop one
        // newline right after the start tag (\n\n1 becomes \n1).
        DDocument doc = parse("x<!-- c -->y &lt;&#65;&#x42;&eacute;&nbsp;&bogus;&copy &amp"
            + "<a id=a href=q?a=1&amp;b=2 title='t u' checked>l</a><script>if (a<b) x='</p>&amp;'</script>"
            + "<textarea>\n&lt;</textarea><pre>\n\n1</pre>");
        assertEquals("(html(head body('xy <AB\u00e9\u00a0&bogus;\u00a9 &' a('l') script('if (a<b) x='</p>&amp;'')"
            + " textarea('<') pre('\n1'))))", tree(doc));
        DElement a = (DElement) doc.getElementById("a");
        // Attributes are read by numeric id or by name in any case. The unquoted href keeps its
        // decoded &amp;, a bare attribute such as checked reads as its own name, and an absent one
        // reads null.
        assertEquals("q?a=1&b=2", a.getAttribute(46));
        assertEquals("t u", a.getAttribute("TITLE"));
        assertEquals("checked", a.getAttribute(19));
        assertNull(a.getAttribute("bogus"));
    }

    @Test void encodings() throws Exception {
        // The meta charset inside the bytes switches decoding to UTF-8, so the two-byte é comes
        // out as one char.
        byte[] utf8 = "<meta http-equiv=Content-Type content='text/html; charset=UTF-8'>\u00e9".getBytes("UTF-8");
        DDocument doc = parse(utf8, null, true);
        assertEquals("\u00e9", doc.getDBody().getTextContent());
        assertEquals("UTF-8", doc.getInputEncoding());
        byte[] plain = "<b>\u00e9".getBytes("UTF-8");
        // With no hint and no meta, the same bytes decode as ISO-8859-1, one char per byte. An
        // unknown hint name falls back to ISO-8859-1 as well.
        assertEquals("\u00c3\u00a9", parse(plain, null, true).getDBody().getTextContent());
        assertEquals("ISO-8859-1", parse(plain, "bogus", true).getInputEncoding());
        assertEquals("\u00e9", parse(plain, "UTF-8", true).getDBody().getTextContent());
        // With html false nothing is parsed as markup: the whole input, tags included, becomes
        // text in a pre.
        assertEquals("(html(head body(pre('<b>\u00e9'))))", tree(parse(plain, "UTF-8", false)));
    }

    @Test void writtenText() throws Exception {
        DDocument doc = DOM.getInstance().createDDocument(true);
        Lex2 lex = new Lex2(new DOMBuilder(doc, null));
        // The first piece ends inside a tag. parse(true, false) builds p('a') but keeps the
        // unfinished "<b" pending rather than making it text. The second piece then completes the
        // b element and finishes the document.
        lex.appendGeneratedContent("<p>a<b");
        lex.parse(true, false);
        assertEquals("(html(head body(p('a'))))", tree(doc));
        lex.appendGeneratedContent(">b</p>c");
        lex.parse(false, true);
        assertEquals("(html(head body(p('a' b('b')) 'c')))", tree(doc));
    }

    /**
     * Listeners log their phase number: 1 for capture, 2 at target, 3 for bubble. The capturing
     * listener added on the target itself (tc) never appears, so at the target only its
     * non-capturing listener runs.
     */
    @Test void dispatchOrder() throws Exception {
        DDocument doc = parse("<div id=o><b>x</b></div>");
        StringBuffer log = new StringBuffer();
        DNode o = (DNode) doc.getElementById("o");
        // An element that names itself the default action target while bubbling, so its
        // processDefaultAction logs "default" once dispatch is over.
        DElement t = new DElement(doc, 73) {
            protected void processBubbledEvent(DOMEvent e) { e.defaultActionTarget = this; }
            protected void processDefaultAction(DOMEvent e) { log.append("default"); }
        };
        o.first.appendChild(t);
        doc.addEventListener("click", e -> log.append("dc" + e.getEventPhase() + " "), true);
        doc.addEventListener("click", e -> log.append("db" + e.getEventPhase() + " "), false);
        o.addEventListener("click", e -> log.append("oc" + e.getEventPhase() + " "), true);
        o.addEventListener("click", e -> log.append("ob" + e.getEventPhase() + " "), false);
        t.addEventListener("click", e -> log.append("t" + e.getEventPhase() + " "), false);
        t.addEventListener("click", e -> log.append("tc "), true);
        // An event made by the document bubbles. dispatchEvent returns true when nothing prevented
        // the default.
        assertTrue(t.dispatchEvent(doc.createDOMEvent(DOMEvent.CLICK)));
        assertEquals("dc1 oc1 t2 ob3 db3 default", log.toString());
        log.setLength(0);
        // An event built from its id alone runs capture and target but no bubble listeners. The
        // default action still runs.
        t.dispatchEvent(new DOMEvent(DOMEvent.CLICK));
        assertEquals("dc1 oc1 t2 default", log.toString());
        log.setLength(0);
        // stopPropagation in o's later bubble listener ends bubbling after ob3, so db3 is missing.
        // preventDefault in the document's capture listener suppresses "default" and makes
        // dispatchEvent return false.
        o.addEventListener("click", e -> e.stopPropagation(), false);
        doc.addEventListener("click", e -> e.preventDefault(), true);
        assertFalse(t.dispatchEvent(doc.createDOMEvent(DOMEvent.CLICK)));
        assertEquals("dc1 oc1 t2 ob3 ", log.toString());
    }

    @Test void allListTables() throws Exception {
        DDocument doc = parse("<p id=a name=a>1</p><p name=b>2</p><p id=b>3</p><p name=b>4</p>");
        // DAllList counts elements in document order, with html, head and body at 0 to 2. The four
        // p's are therefore items 3 to 6, and the last p's sourceIndex is 6.
        DAllList all = new DAllList(doc, true);
        DElement p1 = (DElement) all.item(3), p2 = (DElement) all.item(4), p4 = (DElement) all.item(6);
        assertEquals(7, all.getLength());
        assertNull(all.item(7));
        assertEquals(6, p4.sourceIndex);
        // script_namedItem returns the single element when a name or id matches once, and a
        // DFlatList when several match. "b" matches two name=b and one id=b, three in all.
        // namedItem returns only the first of them, getElementById only the id match, and
        // getElementsByName only the name attribute matches.
        assertSame(p1, all.script_namedItem("a"));
        DFlatList b = (DFlatList) all.script_namedItem("b");
        assertEquals(3, b.getLength());
        assertSame(p2, all.namedItem("b"));
        assertSame(all.item(5), all.getElementById("b"));
        assertEquals(2, all.getElementsByName("b").getLength());
        assertSame(p1, all.getElementsByName("a").item(0));
        // A created element appended to the body is found by id at once. Inserting a node before
        // itself returns that node and leaves it last, so the body keeps its four p's plus this
        // element at index 4.
        DElement span = doc.createElement(73);
        span.setId("c");
        doc.getDBody().appendChild(span);
        assertSame(span, doc.getElementById("c"));
        assertSame(span, doc.getDBody().insertBefore(span, span));
        assertNull(span.getNextSibling());
        assertSame(p1, doc.getDBody().getChildNodes().item(0));
        assertSame(span, doc.getDBody().getChildNodes().item(4));
    }

    @Test void eventMembers() throws Exception {
        DDocument doc = parse("<p id=p>t</p>");
        DNode p = (DNode) doc.getElementById("p");
        // The target is the text inside p. srcElement answers the element around it, while
        // toElement answers the target itself and fromElement answers relatedNode. A misspelled
        // member gives NOT_FOUND.
        DOMEvent e = new DOMEvent(DOMEvent.MOUSEOVER, p.first);
        e.relatedNode = doc.getDBody();
        assertEquals("mouseover", e.getDynamicValue("type", ENV));
        assertSame(p, e.getDynamicValue("srcElement", ENV));
        assertSame(doc.getDBody(), e.getDynamicValue("fromElement", ENV));
        assertSame(p.first, e.getDynamicValue("toElement", ENV));
        assertSame(DynamicObject.NOT_FOUND, e.getDynamicValue("tineStamp", ENV));
        assertEquals("method preventDefault", e.getDynamicValue("preventDefault", ENV));
        // setDynamicValue answers 2 for a method name and 1 when the value was taken. Setting
        // cancelBubble to true sets the cancel flag.
        assertEquals(2, e.setDynamicValue("stopPropagation", null, ENV));
        assertEquals(1, e.setDynamicValue("cancelBubble", Boolean.TRUE, ENV));
        assertTrue(e.cancel);
        e.execDynamicMethod("preventDefault", new Object[0], ENV);
        assertEquals(Boolean.TRUE, e.execDynamicMethod("isDefaultCancelled", new Object[0], ENV));
        // initEvent with a known name sets type and bubbles. For a name without an id the type
        // reads back null, and mapEventIdToType likewise answers null for an id with no name.
        e.execDynamicMethod("initEvent", new Object[] {"click", Boolean.TRUE}, ENV);
        assertEquals("click", e.getType());
        assertTrue(e.getBubbles());
        e.execDynamicMethod("initEvent", new Object[] {"custom"}, ENV);
        assertNull(e.getDynamicValue("type", ENV));
        assertEquals(25, DOMEvent.mapEventTypeToId("contextmenu"));
        assertNull(DOMEvent.mapEventIdToType(26));
    }

    @Test void anchorMembers() throws Exception {
        DDocument doc = parse("<a id=a href=x target=t onclick=f()>l</a>");
        DAnchorElement a = (DAnchorElement) doc.getElementById("a");
        // target reads and writes the target attribute, while an absent rel reads null rather than
        // NOT_FOUND. click is a method, so setting it answers 2.
        assertEquals("t", a.getDynamicValue("target", ENV));
        assertEquals(1, a.setDynamicValue("target", "u", ENV));
        assertEquals("u", a.getAttribute(108));
        assertNull(a.getDynamicValue("rel", ENV));
        assertEquals(2, a.setDynamicValue("click", null, ENV));
        assertSame(DynamicObject.NOT_FOUND, a.getDynamicValue("targe", ENV));
        StringBuffer log = new StringBuffer();
        doc.addEventListener("click", e -> log.append(e.getType()), false);
        // click called from script dispatches a click that reaches the document's listener.
        a.execDynamicMethod("click", new Object[0], ENV);
        assertEquals("click", log.toString());
        ThePilot pilot = new ThePilot();
        // getScriptEventHandler gives the handler attribute's text for an event that has one, and
        // null for an event without.
        assertEquals("f()", pilot.getScriptEventHandler(new DOMEvent(DOMEvent.CLICK), a));
        assertNull(pilot.getScriptEventHandler(new DOMEvent(DOMEvent.MOUSEDOWN), a));
    }

    @Test void pilotEventIds() {
        ThePilot p = new ThePilot();
        String[] names = {"onblur", "onclick", "oncrazy", "onClick", "onchange", "onresize", "onkeydown",
            "ondblclick", "onmouseover", "onmouseenter"};
        // Only lower-case on-names with a handler attribute map to ids; onClick, unknown names,
        // onresize and onmouseenter give -1. getEventHandlerAttr maps events to the same ids,
        // giving -1 for resize.
        int[] ids = {69, 71, -1, -1, 70, -1, 74, 72, 81, -1};
        for (int i = 0; i < names.length; i++) {
            assertEquals(ids[i], p.propertyNameToEventAttributeId(names[i]), names[i]);
        }
        assertEquals(71, p.getEventHandlerAttr(new DOMEvent(DOMEvent.CLICK)));
        assertEquals(69, p.getEventHandlerAttr(new DOMEvent(DOMEvent.BLUR)));
        assertEquals(-1, p.getEventHandlerAttr(new DOMEvent(DOMEvent.RESIZE)));
    }
}
