/*
 * Runs HTML pages with scripts through a StormBase shown in a visible Frame, then checks the DOM,
 * the layout boxes, the AWT controls and script values. Each test writes its pages into the
 * temporary directory, or serves them from a local HTTP server, and calls load. load renders into
 * the viewport "main" and waits for a new "contentLoading end" in heard, then for the pilot's body
 * onload and a valid layout. The helpers eval, el, box, click and cells then reach the pilot's
 * scripter, document, CSSLayout and component. box and click lock the CSSLayout so they read its
 * boxes between rebuilds.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import ice.storm.StormBase;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scripts in pages and the rules of the script members, through StormBase in a Frame. */
class ScriptJobsTest {

    /**
     * Each page lives here as a file URI, so relative src and href values in a page resolve to
     * sibling files in this directory.
     */
    @TempDir Path dir;
    Frame frame = new Frame();
    StormBase base = new StormBase();
    /**
     * The listener adds to this from engine threads; ends also locks it while streaming, because a
     * Vector's stream does not lock on its own.
     */
    Vector<String> heard = new Vector<>();

    @BeforeEach void start() {
        frame.setSize(500, 400);
        base.setContainer(frame, "main");
        frame.setVisible(true);
        // Every event becomes "name value", for example "contentLoading end" or "title bye"; no
        // viewport name is given here, unlike the "main" used for the container.
        base.addPropertyChangeListener(e -> heard.add(e.getPropertyName() + " " + e.getNewValue()), null);
    }

    @AfterEach void stop() {
        // The engine is disposed before the Frame that holds its viewport.
        base.dispose();
        frame.dispose();
    }

    /** Shows the page and waits until it is parsed, laid out and has had its load event. */
    ThePilot load(String location) throws Exception {
        // The count is taken before rendering, so an end left over from an earlier page can't
        // satisfy the wait below.
        int ends = ends();
        base.renderContent(location, null, "main");
        until(() -> ends() > ends);
        ThePilot p = (ThePilot) base.findViewportByName("main").getPilot();
        // The end event alone is not enough: assertions on boxes need the onload handlers run and
        // the layout rebuilt.
        until(() -> p.bodyOnloadSent && p.getView().layout.isLayoutValid());
        return p;
    }

    int ends() {
        synchronized (heard) {
            return (int) heard.stream().filter(s -> s.equals("contentLoading end")).count();
        }
    }

    /**
     * Writes or overwrites the file and returns its file URI, which load and relative links use.
     */
    String file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toUri().toString();
    }

    static void until(BooleanSupplier c) throws Exception {
        // Polls through the helper of EmbedJobsTest, so both tests share one timeout rule.
        EmbedJobsTest.until(c);
    }

    Object eval(ThePilot p, String code) {
        return base.getScripter("ECMAScript").eval(null, code, "test", 1, p);
    }

    static DElement el(ThePilot p, String id) {
        // Yields null when no element has the id, which the tests use to show an element is gone.
        return (DElement) p.getDDocument().getElementById(id);
    }

    /** The element's first box, read while the layout thread is not rebuilding them; null when none. */
    static Box box(ThePilot p, String id) {
        CSSLayout l = p.getView().layout;
        synchronized (l) {
            // Before the first layout the root is null, so the answer is null rather than an
            // exception.
            return l.root == null ? null : CSSLayout.first(l.root, el(p, id));
        }
    }

    /** A press and release of the first button on the first text of the element, once it is laid out. */
    static void click(ThePilot p, String id) throws Exception {
        CSSLayout layout = p.getView().layout;
        Box[] text = new Box[1];
        // Polls because the text boxes appear only after the layout thread has built them; the
        // lock keeps layout.texts from changing during the loop.
        until(() -> {
            synchronized (layout) {
                for (Object o : layout.texts) {
                    // The null check keeps the first text box in layout order that lies inside the
                    // element, not the last one.
                    if (text[0] == null && CSSLayout.inside(((Box) o).node, el(p, id))) text[0] = (Box) o;
                }
                return text[0] != null;
            }
        });
        // Mouse events go to the first child of the pilot's container, the component that paints
        // the page.
        Component c = ((Container) p.getComponent()).getComponent(0);
        for (int type : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
            // The point is 1 pixel right and 3 down from the text box's corner, so it falls on the
            // text; only a press and a release are sent, and the tests' onclick handlers run from
            // this pair.
            c.dispatchEvent(new MouseEvent(c, type, 0, InputEvent.BUTTON1_DOWN_MASK, text[0].x + 1, text[0].y + 3, 1,
                false, MouseEvent.BUTTON1));
        }
    }

    static String cells(ThePilot p) {
        String s = "";
        // Joins the text of every td in document order, so the table in the first test reads
        // "0123".
        for (int i = 0; i < p.getDDocument().getElementsByTagName("td").getLength(); i++) {
            s += p.getDDocument().getElementsByTagName("td").item(i).getTextContent();
        }
        return s;
    }

    /**
     * Writes made while the page parses go in where their script stands, and writes after load
     * replace the whole document.
     */
    @Test void writtenRowsShowInPlaceAndAWriteAfterLoadReplacesThePage() throws Exception {
        file("rows.js", "document.write('<tr><td id=c2>' + (1 + 1) + '</td></tr>')");
        ThePilot p = load(file("w.html", "<table id=t><tr><td id=c0>0</td></tr>"
            + "<script>document.write('<tr><td id=c1>', 1, '</td>'); document.writeln('</tr>')</script>"
            + "<script src=rows.js></script><tr><td id=c3>3</td></tr></table>"
            + "<a id=w href=# onclick=\"document.write('<p id=n>ne'); document.write('w</p>'); "
            + "document.close(); document.write('<p id=m>last</p><a id=x href=next.html>next</a>')\">w</a>"));
        // c1 comes from a write with several arguments plus writeln, c2 from the external rows.js,
        // and c3 from the markup after both scripts, so the order shows each write landed in
        // place.
        assertEquals("0123", cells(p));
        // Each cell's box lies below the one before it, so the written rows were laid out as rows
        // of the same table.
        for (int i = 1; i < 4; i++) assertTrue(box(p, "c" + i).y > box(p, "c" + (i - 1)).y);
        click(p, "w");
        // The handler's write after close() opens a fresh document, so only m and x remain: the
        // table and n are gone.
        until(() -> el(p, "m") != null && p.getView().layout.isLayoutValid());
        assertNull(el(p, "t"));
        assertNull(el(p, "n"));
        assertEquals("last", box(p, "m").node.getTextContent());
        // the written page keeps the URL of the page that wrote it
        file("next.html", "next");
        click(p, "x");
        // A relative href in the written page resolves against w.html's directory.
        until(() -> String.valueOf(base.findViewportByName("main").getLocation()).endsWith("/next.html"));
    }

    @Test void handlersChangeThePageAndSeeTheirEvent() throws Exception {
        file("gone.html", "gone");
        // Link l cancels its own navigation; link s changes another element and a field and
        // records what it sees of the event; span b gets a handler assigned by script.
        ThePilot p = load(file("h.html", "<p><a id=l href=gone.html onclick=\"return false\">keep</a><p id=p>para</p>"
            + "<p><a id=s href=#s onclick=\"document.getElementById('p').bgColor = 'red'; "
            + "document.getElementById('f').value = 'typed'; "
            + "r = window.event.type + ' ' + event.srcElement.id + ' ' + (this == event.srcElement)\">set</a>"
            + "<p><span id=b>bee</span><p><input id=f value=old maxlength=5>"
            + "<script>document.getElementById('b').onclick = function() { late = event.srcElement.tagName }</script>"));
        click(p, "l");
        boolean[] delivered = { false };
        // Queues a flag-setting job on the viewport's event dispatch thread before the click;
        // waiting for the flag below comes before the text field is read.
        p.getPilotViewport().getEventDispatchThread().preschedule(() -> delivered[0] = true);
        click(p, "s");
        // window.event and the bare name event give the same click, whose source element is s and
        // equals this inside the handler.
        assertEquals("click s true", eval(p, "r"));
        until(() -> delivered[0]);
        assertEquals("typed", ((TextField) p.getView().layout.pool.getControl(el(p, "f"), false)).getText());
        // The bgColor set by script reaches the box style as CSSUtil's red, which is polled
        // because restyling is not immediate.
        until(() -> box(p, "p") != null && CSSUtil.colors.get("red").equals(box(p, "p").style.background));
        click(p, "b");
        // A function assigned to onclick by script also sees event, and tagName is upper case.
        assertEquals("SPAN", eval(p, "late"));
        assertEquals("5", eval(p, "document.getElementById('f').maxLength"));	// attribute names in any case
        // Gives link l's default action time to happen if it were going to, since "return false"
        // should have stopped it.
        Thread.sleep(300);
        assertTrue(p.getCurrentLocation().endsWith("h.html"));
    }

    @Test void loadUnloadAndSubmitHandlers() throws Exception {
        ThePilot p = load(file("a.html", "<body onload=\"document.title += 'L'\" onunload=\"document.title = 'bye'\">"
            + "<form id=f onsubmit=\"return false\"></form><form id=g onsubmit=\"return true\" onreset=\"r = 'reset'\">"
            + "</form>"));
        until(() -> p.getDDocument().getTitle().equals("L"));
        // After a refresh the title is still "L", not "LL", so the refresh did not fire onload
        // again.
        p.refresh();
        until(() -> p.getView().layout.isLayoutValid());
        assertEquals("L", p.getDDocument().getTitle());
        // dispatchEvent answers false when onsubmit returns false and true when it returns true.
        assertFalse(el(p, "f").dispatchEvent(p.getDDocument().createDOMEvent(DOMEvent.SUBMIT)));
        assertTrue(el(p, "g").dispatchEvent(p.getDDocument().createDOMEvent(DOMEvent.SUBMIT)));
        // reset() runs the form's onreset handler, which sets r.
        assertEquals("reset", eval(p, "document.getElementById('g').reset(); r"));
        ThePilot q = load(file("b.html", "<script>window.onload = function() { document.title += 'W' }</script>b"));
        // Loading b.html fired a.html's onunload, whose title change reached the listener.
        assertTrue(heard.contains("title bye"));
        // An onload assigned to window by script runs like the body attribute does.
        until(() -> q.getDDocument().getTitle().equals("W"));
    }

    @Test void cachedImagesHearTheirLoadOnTheirOwnPage() throws Exception {
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("i.png").toFile());
        ThePilot p = load(file("a.html", "<img src=i.png onload=\"document.title += 'A'\">"));
        until(() -> p.getDDocument().getTitle().equals("A"));
        // The second page uses the same image file as the first, and its onload still fires, on
        // the second page's document.
        ThePilot q = load(file("b.html", "<img src=i.png onload=\"document.title += 'B'\">"));
        until(() -> q.getDDocument().getTitle().equals("B"));
    }

    @Test void collectionsOptionsAndCookies() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below; every path gets the
        // same page.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            byte[] page = ("<form id=fm><select id=s><option>x</select><input name=q id=q1>"
                + "<input type=checkbox name=q id=q2></form><p id=a name=n>1</p><p name=n>2</p><script>"
                + "var all = document.all; r = [all.length, all.item(0).tagName, all.namedItem('n').length,"
                + " all.tags('p').length, all.fm.tagName, document.getElementById('q1').name,"
                + " document.getElementsByName('q').length, document.cookie].join();"
                + " document.cookie = 'c=d; path=/'</script>").getBytes();
            // The cookie set by the response header is the only cookie the inline script can see
            // while the page parses.
            x.getResponseHeaders().add("Set-Cookie", "k=v; Path=/");
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        server.start();
        try {
            ThePilot p = load("http://localhost:" + server.getAddress().getPort() + "/c.html");
            // During parsing document.all has 11 elements starting with HTML, two elements named
            // n, two p elements, the form by its id, the input's name q, and two elements named q.
            assertEquals("11,HTML,2,2,FORM,q,2,k=v", eval(p, "r"));
            // After the script sets c=d, both cookies are present in either order.
            assertTrue(((String) eval(p, "document.cookie")).matches("(k=v; c=d|c=d; k=v)"));
            Choice c = (Choice) p.getView().layout.pool.getControl(el(p, "s"), false);
            // An Option appended to the select by script gets its value "1" and adds a second item
            // "a" to the AWT Choice.
            assertEquals("1", eval(p, "var o = new Option('a', '1'); document.getElementById('s').appendChild(o); o.value"));
            assertEquals(2, c.getItemCount());
            assertEquals("a", c.getItem(1));
        } finally {
            server.stop(0);
        }
    }

    @Test void scriptLanguagesAndLists() throws Exception {
        ThePilot p = load(file("l.html", "<script type=text/vbscript>vb = 1</script><script language=JavaScript1.2>js = 1"
            + "</script><script src=missing.js></script><p id=x name=n>1</p><p name=x id=y>2</p><p name=x>3</p>"));
        // The vbscript block is skipped while the JavaScript1.2 block runs, and the missing
        // external file does not stop the page.
        assertEquals("undefined,1", eval(p, "[typeof vb, js].join()"));
        // Tracing the answer: assigning length has no effect (still 9 at the end). all.x collects
        // the element with id x and both elements named x (3), and item('x', 1) is the second of
        // these, id y. namedItem('n') finds the element with id x. tags() ignores case.
        // getElementsByName matches name attributes only, so it finds 2 for x and 0 for z.
        assertEquals("3,y,y,x,x,undefined,3,y,x,2,0,9", eval(p, "var all = document.all; all.length = 0;"
            + " [all.x.length, all.item('x', 1).id, all.y.id, all.namedItem('n').id, all.x[0].id, typeof all.nothing,"
            + " all.tags('P').length, all.tags('p').y.id, all.tags('p')[2].name, document.getElementsByName('x').length,"
            + " document.getElementsByName('z').length, all.length].join()"));
    }

    @Test void membersOfElementsEventsAndForms() throws Exception {
        ThePilot p = load(file("m.html", "<div onclick=\"log += 'div'\"><a id=a href=#a target=t accesskey=k"
            + " onclick=\"log += event.type + event.bubbles; event.cancelBubble = true; event.type = 'x'; r = event.type\">"
            + "a</a></div><a id=c href=gone.html onclick=\"event.preventDefault(); d = event.isDefaultCancelled()\">c</a>"
            + "<textarea id=t>old</textarea><select id=s><option id=o>x</select><input id=k type=checkbox>"
            + "<select id=g><optgroup id=og><option id=p>x</optgroup></select>"));
        // Writes to tagName, onclick-as-string, click and visited are ignored, while the expando
        // foo and title stick. href stays "#a" as written. The handler logs "clicktrue", and
        // cancelBubble keeps the div from logging. Its write to event.type is ignored.
        // preventDefault on c makes isDefaultCancelled true, and window.event has no source
        // element once the handler is done.
        assertEquals("A,true,string,5,#a,k,true,t1,function,clicktrue,click,true,true", eval(p, "log = '';"
            + " var a = document.getElementById('a'); a.tagName = 'B'; a.title = 't1'; a.foo = 5; a.target = '_top';"
            + " a.visited = 1; a.click = 1; a.click(); document.getElementById('c').click();"
            + " [a.tagName, a.rel === null, typeof a.onclick, a.foo, a.href, a.accessKey, a.visited, a.title,"
            + " typeof a.click, log, r, d, window.event.srcElement === null].join()"));
        DElement a = el(p, "a");
        assertEquals("_top", a.getAttribute(108));
        // A script expando does not become an attribute.
        assertNull(a.getAttribute("foo"));
        // Each assignment here is checked below: a null title drops the attribute, document.title
        // is trimmed and its spaces collapsed, document.all can't be replaced, and form values
        // reach their AWT controls.
        eval(p, "a.title = null; document.title = ' a  b '; document.all = 1;"
            + " document.getElementById('t').value = 'new'; document.getElementById('o').text = 'y';"
            + " document.getElementById('o').selected = true;"
            + " document.getElementById('k').checked = true; document.getElementById('og').appendChild(new Option('w'))");
        assertNull(a.getAttribute(110));
        assertEquals("a b", eval(p, "document.title"));
        assertEquals("object", eval(p, "typeof document.all"));
        ObjectPool pool = p.getView().layout.pool;
        assertEquals("new", ((TextArea) pool.getControl(el(p, "t"), false)).getText());
        assertEquals("y", ((Choice) pool.getControl(el(p, "s"), false)).getItem(0));
        assertTrue(((Checkbox) pool.getControl(el(p, "k"), false)).getState());
        Choice g = (Choice) pool.getControl(el(p, "g"), false);
        // An option appended inside an optgroup becomes a second Choice item.
        assertEquals(2, g.getItemCount());
        eval(p, "document.getElementById('p').text = 'z'");
        // Changing the text of the option inside the optgroup updates the Choice's first item.
        assertEquals("z", g.getItem(0));
        assertEquals("true,y", eval(p, "var o = document.getElementById('o'); [o.selected, o.text].join()"));
    }
}
