/*
 * Checks navigation through StormBase and the html4 pilot: link clicks into the same or new
 * windows, meta refresh, header info and cookies over HTTP, and DOM listeners kept across loads. A
 * property change listener turns each statusLine change and each finished contentLoading into a
 * string in events. next takes these one at a time, so every step can check what the engine
 * announced. Pages are written as file URLs in a temporary directory; the HTTP case uses a local
 * server.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import ice.storm.StormBase;
import ice.storm.StormCallback;
import ice.storm.Viewport;

import java.awt.Container;
import java.awt.Panel;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.events.EventListener;

/**
 * Links, refresh, page info over HTTP and persistent listeners, through StormBase and the html4
 * pilot.
 */
class HtmlJobsTest {

    @TempDir Path dir;
    StormBase base = new StormBase();
    /** "statusLine value" and "end viewport-name location" as the engine announces them */
    LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    Vector<Viewport> windows = new Vector<>();

    @BeforeEach void start() {
        base.setCallback(new StormCallback() {
            public void init(StormBase b) { }
            // Every viewport that asks for a top-level container is recorded. windows.size()
            // therefore counts main plus each window a link opened.
            public Container createTopLevelContainer(Viewport v) { windows.add(v); return new Panel(); }
            public void disposeTopLevelContainer(Viewport v) { }
        });
        base.addPropertyChangeListener(e -> {
            Viewport v = (Viewport) e.getSource();
            if (e.getPropertyName().equals("statusLine")) {
                events.add("statusLine " + e.getNewValue());
            } else if (e.getPropertyName().equals("contentLoading") && "end".equals(e.getNewValue())) {
                events.add("end " + v.getName() + " " + v.getPilot().getCurrentLocation());
            }
        }, null);
    }

    @AfterEach void stop() { base.dispose(); }

    String next() throws Exception {
        String e = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(e, "no event");
        return e;
    }

    ThePilot load(String location) throws Exception {
        base.renderContent(location, null, "main");
        // The end event must name main and end with the file name, because the location is only
        // matched on its last segment.
        assertTrue(next().matches("end main .*" + location.replaceAll(".*/", "")));
        return (ThePilot) base.findViewportByName("main").getPilot();
    }

    String file(String name, String html) throws Exception {
        return Files.writeString(dir.resolve(name), html).toUri().toString();
    }

    /** A mouse event on the text of an element, as the layout sends it. */
    static void mouse(ThePilot p, int type, String id, int button) {
        DDocument doc = p.getDDocument();
        DOMUIEvent e = (DOMUIEvent) doc.createDOMEvent(type);
        DNode node = (DNode) doc.getElementById(id);
        // The event is aimed at the element's first child, its text, so it has to bubble up to the
        // element. The fixed position 3,4 is what an ismap link appends.
        e.target = node.first != null ? node.first : node;
        e.setButton((short) button);
        e.setPosX(3);
        e.setPosY(4);
        doc.processEvent(e);
    }

    @Test void links() throws Exception {
        String a = file("a.html", "<a id=s href=b.html>same</a><a id=n href=b.html target=_blank>new</a>"
            + "<a id=i href=map.html><img id=m ismap src=x.gif></a>");
        String c = file("c.html", "<head><base target=_blank></head><a id=t href=b.html>t</a>");
        file("b.html", "b");
        file("map.html", "m");
        ThePilot p = load(a);
        mouse(p, DOMEvent.MOUSEOVER, "s", 0);
        // Hovering a link shows its resolved URL in the status line, and mouseout clears it to
        // empty.
        assertTrue(next().matches("statusLine file:.*/b.html"));
        mouse(p, DOMEvent.MOUSEOUT, "s", 0);
        assertEquals("statusLine ", next());
        // target=_blank opens a new unnamed window, and so does the plain link clicked with button
        // 1 set. Together with main that makes three windows.
        mouse(p, DOMEvent.CLICK, "n", 0);
        assertTrue(next().matches("end _no_name .*/b.html"));
        mouse(p, DOMEvent.CLICK, "s", 1);
        assertTrue(next().matches("end _no_name .*/b.html"));
        assertEquals(3, windows.size());
        mouse(p, DOMEvent.CLICK, "m", 0);
        // Clicking the ismap image follows its link with the click position appended as ?3,4.
        assertTrue(next().matches("end main .*/map.html\\?3,4"));
        // The base target _blank applies to a link with no target of its own. Back on page a, the
        // plain link with button 0 loads in main, so four windows in all.
        mouse(load(c), 1, "t", 0);
        assertTrue(next().matches("end _no_name .*/b.html"));
        mouse(load(a), 1, "s", 0);
        assertTrue(next().matches("end main .*/b.html"));
        assertEquals(4, windows.size());
    }

    @Test void refresh() throws Exception {
        String r = file("r.html", "<meta http-equiv=refresh content=\"1; URL=next.html\">r");
        file("next.html", "n");
        load(r);
        // After one second the refresh loads next.html into main.
        assertTrue(next().matches("end main .*/next.html"));
        load(r);
        load(file("o.html", "o"));
        // Loading another page before the refresh fires cancels it, so no event follows within two
        // seconds.
        assertNull(events.poll(2, TimeUnit.SECONDS));
    }

    @Test void pageInfoOverHttp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            byte[] page = "<p>\u00e9</p>".getBytes("UTF-8");
            x.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            x.getResponseHeaders().add("Set-Cookie", "k=v; Path=/");
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        server.start();
        try {
            // The Content-Type header is kept as page info and Set-Cookie lands in the document's
            // cookies. The header's charset decodes é.
            ThePilot p = load("http://localhost:" + server.getAddress().getPort() + "/p.html");
            assertEquals("text/html; charset=UTF-8", p.getPageInfo("content-type"));
            assertEquals("v", p.getDDocument().cookies.get("k"));
            assertEquals("\u00e9", p.getDDocument().getDBody().getTextContent());
        } finally {
            server.stop(0);
        }
    }

    @Test void persistentListeners() throws Exception {
        String a = file("a.html", "<a id=x href=#>x</a>");
        Vector<String> heard = new Vector<>();
        EventListener l = e -> heard.add(e.getType());
        // A persistent listener added while one page is shown hears clicks on a later page's
        // document. Once removed, a click after loading a page again is no longer heard.
        load(a).addPersistentDOMEventListener("click", l, false);
        ThePilot p = load(file("b.html", "<a id=x href=#>x</a>"));
        ((DAnchorElement) p.getDDocument().getElementById("x")).click();
        assertEquals("[click]", heard.toString());
        p.removePersistentDOMEventListener("click", l, false);
        ((DAnchorElement) load(a).getDDocument().getElementById("x")).click();
        assertEquals(1, heard.size());
    }
}
