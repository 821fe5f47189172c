/*
 * Lays out small HTML pages and checks the styles and geometry that the layout gives them, then
 * checks CoordsList and Counters on their own. Each layout test first calls lay, which parses the
 * page, builds a screen layout at the given width and keeps the document and layout in fields. The
 * box and text helpers then read those fields, and the next test overwrites them. The expected
 * coordinates show an 8 pixel margin on each side of the body.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The rules the layout rests on: the cascade, line wrapping, tables, floats, CoordsList, Counters. */
class LayoutRulesTest {

    DDocument doc;
    CSSLayout layout;

    /**
     * The height passed to layout is 300 in every test; only the width changes.
     */
    void lay(String page, int width) throws Exception {
        doc = DomRulesTest.parse(page);
        CSSManager m = new CSSManager();
        m.setDocument(doc);
        layout = m.createCSSLayout("screen");
        layout.layout(width, 300);
    }

    /**
     * Gets the box for the element with that id, as CSSLayout.first finds it when searching from
     * the root box.
     */
    Box box(String id) {
        return CSSLayout.first(layout.root, (DNode) doc.getElementById(id));
    }

    /** The laid out text of e, as the selection gives it. */
    static String text(CSSLayout l, DNode e) {
        String s = "";
        Box prev = null;
        synchronized (l) {
            for (Object o : l.texts) {
                Box b = (Box) o;
                if (CSSLayout.inside(b.node, e)) {
                    // A separator goes only between two boxes that are both kept, so the result
                    // never starts with one.
                    s += (prev == null ? "" : CSSLayout.separator(prev, b)) + b.text;
                    prev = b;
                }
            }
        }
        return s;
    }

    /** The name of an HTML colour, or null. */
    static String name(Color c) {
        // Scans the colour table and returns the first name whose colour equals c.
        for (Object k : CSSUtil.colors.keySet()) if (CSSUtil.colors.get(k).equals(c)) return (String) k;
        return null;
    }

    @Test void cascade() throws Exception {
        // The later p rule beats the earlier one, and the print and commented rules are skipped;
        // class, id and descendant selectors beat plain type rules.
        lay("<style>p { color: red } .c { color: green } #i { color: blue } p { color: maroon }"
            + " @media print { p { color: lime } } /* p { color: aqua } */ div p { font-weight: bold }"
            + " a:link { color: olive } td { background-color: navy } ul.x li { color: teal }</style>"
            + "<body text=gray><p id=m>m</p><p class=c id=c>c</p><p class='c d' id=i>i<b id=b>b</b></p>"
            + "<div><p id=d>d</p></div><font color=red size=+2><i id=f>f</i></font><span id=s>s</span>"
            + "<a href=x><i id=a>a</i></a><table id=w width=50 border=2><tr><td bgcolor=red id=t>.</table>"
            + "<ul class=x><li id=l>l</ul>", 400);
        String colors = "";
        for (String id : "m c i b f s a l".split(" ")) colors += id + "=" + name(box(id).style.color) + " ";
        // b inherits blue from its p, f takes red from the font attribute, and s falls back to the
        // body's text attribute.
        assertEquals("m=maroon c=green i=blue b=blue f=red s=gray a=olive l=teal ", colors);
        assertTrue(box("d").style.bold && !box("m").style.bold);
        // The test expects font size=+2 to come out as 24.
        assertEquals(24, box("f").style.size);
        // The td rule from the style sheet beats the cell's bgcolor attribute.
        assertEquals("navy", name(box("t").style.background));
        assertEquals(50, box("w").w);
        assertEquals(2, box("w").style.border[0]);
        // A table border of 2 gives each cell a border of 1.
        assertEquals(1, box("t").style.border[0]);
        assertNull(box("m").style.background);
    }

    @Test void lineWrapping() throws Exception {
        lay("<p id=p>aaa bbb ccc ddd eee</p><pre id=r>a long line that is not wrapped at all</pre>"
            + "<p align=center id=c>c</p><p id=b>x<br>y</p>", 120);
        assertEquals("aaa bbb ccc ddd eee", text(layout, box("p").node));
        // The lines are the kids of the paragraph's first child box.
        Vector<Box> lines = ((Box) box("p").kids.get(0)).kids;
        // At width 120 with 8 on each side, every line must fit between x 8 and x 112.
        for (Box f : lines) assertTrue(f.x >= 8 && f.x + f.w <= 112);
        assertTrue(lines.size() > 1 && lines.get(0).y < lines.get(1).y);
        Box r = (Box) box("r").kids.get(0);
        assertEquals(1, r.kids.size());
        // The pre text stays on one line, wider than the 104 pixels between the margins.
        assertTrue(((Box) r.kids.get(0)).w > 104);
        Box c = (Box) ((Box) box("c").kids.get(0)).kids.get(0);
        // Centred text has its middle at half of 120, give or take one pixel of rounding.
        assertTrue(Math.abs(c.x + c.w / 2 - 60) <= 1);
        Box b = (Box) box("b").kids.get(0);
        assertEquals(((Box) b.kids.get(0)).x, ((Box) b.kids.get(1)).x);
        assertTrue(((Box) b.kids.get(1)).y > ((Box) b.kids.get(0)).y);
    }

    @Test void tables() throws Exception {
        lay("<table cellspacing=0 cellpadding=0><tr><td id=a>aa<td id=b rowspan=2>b<br>b<br>b"
            + "<tr><td id=c>c<tr><td id=d colspan=2>a wide cell</table>"
            + "<table id=w width=300><tr><td id=e>e<td>f</table>", 400);
        Box a = box("a"), b = box("b"), c = box("c"), d = box("d");
        // With no spacing or padding, a, c and d share column 0, and b starts where a ends.
        assertTrue(a.x == c.x && c.x == d.x && b.x == a.x + a.w);
        // b spans both rows, so its height is the sum of their heights; d spans both columns, so
        // it is as wide as a and b together.
        assertEquals(a.h + c.h, b.h);
        assertEquals(c.y + c.h, d.y);
        assertEquals(a.w + b.w, d.w);
        assertEquals(300, box("w").w);
        // With two columns in a table 300 wide, e gets more than 140 even though its text is
        // short.
        assertTrue(box("e").w > 140);
    }

    @Test void floats() throws Exception {
        lay("<style>#l { float: left; width: 50px; height: 40px } #r { float: right; width: 30px; height: 10px }"
            + "</style><div id=l></div><div id=r></div><p id=p>x<br>y<br>z<br>w<br>v</p>", 300);
        Box l = box("l"), r = box("r");
        // The left float sits on the 8 pixel margin, and the right one ends 8 short of 300.
        assertEquals(8, l.x);
        assertEquals(292, r.x + r.w);
        Vector pieces = ((Box) box("p").kids.get(0)).kids;
        Box first = (Box) pieces.get(0), last = (Box) pieces.get(pieces.size() - 1);
        // The first line starts right of the left float at 8 + 50 = 58 and lies above its bottom;
        // the last line, below the float, is back at 8.
        assertEquals(58, first.x);
        assertTrue(first.y < l.y + l.h);
        assertEquals(8, last.x);
        assertTrue(last.y >= l.y + l.h);
    }

    @Test void coordsList() {
        CoordsList l = new CoordsList("*, 10%,20 80px");
        // The type is 2 for a star, 1 for a percentage and 0 for a plain or px length, and a
        // star's value is 1; commas and spaces both separate entries.
        assertArrayEquals(new int[] { 2, 1, 0, 0 }, l.getListOfTypes());
        assertArrayEquals(new int[] { 1, 10, 20, 80 }, l.getListOfValues());
        l = new CoordsList("0");
        assertArrayEquals(new int[] { 1 }, l.getListOfTypes());
        // The test expects a lone 0 to read as 100 percent.
        assertArrayEquals(new int[] { 100 }, l.getListOfValues());
    }

    static Vector pair(String name, int value) {
        // Counters take a two-element Vector: the counter name, then its Integer amount.
        Vector v = new Vector();
        v.add(name);
        v.add(value);
        return v;
    }

    @Test void counters() {
        Counters c = new Counters();
        Vector outer = pair("c", 0), inner = pair("c", 5);
        c.resetCounters(outer);
        c.incCounters(pair("c", 1));
        c.incCounters(pair("c", 1));
        c.resetCounters(inner);
        c.incCounters(pair("c", 1));
        // A reset to 0 and two increments make the outer c 2, and the nested reset to 5 plus one
        // makes 6. The false form gives the innermost value only.
        assertEquals("6", c.getCounterValue("c", false, ".", 0));
        // The true form joins every level, outermost first, with the separator.
        assertEquals("2.6", c.getCounterValue("c", true, ".", 0));
        // Removing the inner reset brings back the outer value.
        c.removeCounters(inner);
        assertEquals("2", c.getCounterValue("c", false, ".", 0));
        // Incrementing a counter that was never reset gives just its amount.
        c.incCounters(pair("n", 3));
        assertEquals("3", c.getCounterValue("n", false, ".", 0));
        // Twenty nested resets of g leave 19 innermost and leave c as it was.
        for (int i = 0; i < 20; i++) c.resetCounters(pair("g", i));
        assertEquals("19", c.getCounterValue("g", false, ".", 0));
        assertEquals("2", c.getCounterValue("c", true, ".", 0));
        assertEquals("2", c.getCounterValue("c", false, ".", 0));
        // An unknown counter gives an empty string.
        assertEquals("", c.getCounterValue("none", false, ".", 0));
        assertEquals("iv.", CSSLayout.marker("lower-roman", "4"));
        // 28 is past Z at 26, so it takes two letters, AB; each marker ends with a dot.
        assertEquals("AB.", CSSLayout.marker("upper-alpha", "28"));
    }
}
