/*
 * Runs the html4 pilot in a visible Frame through StormBase, with pages from temporary files or a
 * local server, and checks the laid-out result. It covers boxes and styles, scrolling and zoom
 * from key and mouse events, focus moves, anchor positions, printing, search, stopping a load, and
 * releasing caches on dispose. The engine works on its own threads, so checks poll with until,
 * which FormJobsTest also uses. Boxes are read while holding the layout's lock. heard records
 * every property change as name and new value.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import ice.storm.StormBase;
import ice.storm.StormPrinter;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Showing a page, scroll, zoom, selection, focus, anchors, print, search, stop and unload, through
 * StormBase in a Frame.
 */
class LayoutJobsTest {

    @TempDir Path dir;
    Frame frame = new Frame();
    StormBase base = new StormBase();
    Vector<String> heard = new Vector<>();

    @BeforeEach void start() {
        frame.setSize(500, 400);
        base.setContainer(frame, "main");
        frame.setVisible(true);
        base.addPropertyChangeListener(e -> heard.add(e.getPropertyName() + " " + e.getNewValue()), null);
    }

    @AfterEach void stop() {
        base.dispose();
        frame.dispose();
    }

    /** Shows the page and waits until it is laid out and has had its load event. */
    ThePilot load(String location) throws Exception {
        base.renderContent(location, null, "main");
        // The expected location is the URL's external form, so it is compared in the spelling a
        // URL gives the file URI.
        String url = new URL(location).toExternalForm();
        ThePilot[] p = new ThePilot[1];
        until(() -> (p[0] = (ThePilot) base.findViewportByName("main").getPilot()) != null && p[0].bodyOnloadSent
            && url.equals(p[0].getCurrentLocation()) && p[0].getView().layout.isLayoutValid());
        return p[0];
    }

    String file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toUri().toString();
    }

    /** Waits up to 10 s for c; a condition that throws (a page being rebuilt) is not met yet. */
    static void until(BooleanSupplier c) throws Exception {
        // 400 rounds of 25 ms make the 10 s. The last check runs c outside holds, so a failure
        // shows as the assertion or the condition's own exception.
        for (int i = 0; i < 400 && !holds(c); i++) Thread.sleep(25);
        assertTrue(c.getAsBoolean());
    }

    static boolean holds(BooleanSupplier c) {
        try {
            return c.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    static DNode el(ThePilot p, String id) {
        // A null id stands for the whole document.
        return id == null ? p.getDDocument() : (DNode) p.getDDocument().getElementById(id);
    }

    /** The element's first box, read while the layout thread is not rebuilding them; null when none. */
    static Box box(ThePilot p, String id) {
        CSSLayout l = p.getView().layout;
        synchronized (l) {
            return l.root == null ? null : CSSLayout.first(l.root, el(p, id));
        }
    }

    static String text(ThePilot p, String id) {
        return LayoutRulesTest.text(p.getView().layout, el(p, id));
    }

    /** The first text piece of an element. */
    static Box piece(ThePilot p, String id) {
        CSSLayout l = p.getView().layout;
        synchronized (l) {
            for (Object o : l.texts) {
                // Returns the first piece in texts whose node lies inside the element.
                if (CSSLayout.inside(((Box) o).node, el(p, id))) return (Box) o;
            }
        }
        return null;
    }

    static int scrollY(ThePilot p) {
        return p.getScrollPosition(new Point()).y;
    }

    /** The page panel, which paints the page and hears its keys and mouse. */
    static Component panel(ThePilot p) {
        // The page panel is child 0 of the pilot's component, and the scroll bar is child 1.
        return ((Container) p.getComponent()).getComponent(0);
    }

    static void key(ThePilot p, int code) {
        Component c = panel(p);
        KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
        // Key listeners are called directly, so the key does not depend on where focus is.
        for (KeyListener l : c.getKeyListeners()) l.keyPressed(e);
    }

    @Test void pageShows() throws Exception {
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir.toFile(), "i.png"));
        ThePilot p = load(file("a.html", "<title>T</title><style>h1 { color: navy }</style><body bgcolor=yellow>"
            + "<h1 id=h>Head</h1><p id=p>a <b>b</b> &amp; <!-- c -->d</p><ul><li id=l>x</ul><ol><li>y<li id=o>z</ol>"
            + "<table><tr><td id=c1>1<td id=c2>2<tr><td id=c3>3</table><img id=i src=i.png><pre id=r>a  b</pre>"));
        assertTrue(heard.contains("title T"));
        assertEquals(CSSUtil.colors.get("navy"), box(p, "h").style.color);
        assertEquals(CSSUtil.colors.get("yellow"), CSSLayout.first(p.getView().layout.root, p.getDDocument().getDBody()).style.background);
        assertEquals("a b & d", text(p, "p"));
        assertEquals("disc", box(p, "l").marker);
        assertEquals("2.", box(p, "o").marker);
        Box c1 = box(p, "c1"), c2 = box(p, "c2"), c3 = box(p, "c3");
        // Cells of one row share y and advance in x. The next row starts at the first cell's x,
        // below the first row.
        assertTrue(c1.y == c2.y && c2.x > c1.x && c3.x == c1.x && c3.y >= c1.y + c1.h);
        // The image box reaches its 30 by 20 size only after the image loads, so it is polled.
        until(() -> box(p, "i").w == 30 && box(p, "i").h == 20);
        assertEquals("a  b", text(p, "r"));
        // A .txt file is shown as plain text, with markup, double space and newline kept.
        ThePilot t = load(file("t.txt", "x  <b>\ny"));
        assertEquals("x  <b>\ny", text(t, null));
    }

    @Test void scrollZoomSelectFocus() throws Exception {
        ThePilot p = load(file("u.html", "<style>div { height: 900px }</style><a id=a href=x>first link</a><div></div>"
            + "<input id=in> <a id=b href=y>last</a><div></div>"));
        Component c = panel(p);
        until(() -> piece(p, "a") != null);
        Box a = piece(p, "a");
        // Drag events from the left to the right edge of the link's first text piece select
        // exactly the link text.
        for (int x : new int[] { a.x + 1, a.x + 1, a.x + a.w - 1 }) {
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x, a.y + 3, 0, false));
        }
        assertEquals("first link", p.getSelectedText());
        // VK_ADD zooms in; here that gives 116, and the same text piece grows wider.
        key(p, KeyEvent.VK_ADD);
        until(() -> p.getZoom() == 116 && piece(p, "a") != null && piece(p, "a").w > a.w);

        key(p, KeyEvent.VK_PAGE_DOWN);
        until(() -> scrollY(p) > 300);
        key(p, KeyEvent.VK_HOME);
        until(() -> scrollY(p) == 0);
        key(p, KeyEvent.VK_END);
        // End scrolls to the layout height minus 400, the frame height set in start.
        until(() -> scrollY(p) == p.getView().layout.getHeight() - 400);
        Scrollbar bar = (Scrollbar) ((Container) p.getComponent()).getComponent(1);
        bar.setValue(100);
        // The adjustment listener is called by hand with the value 100, as a drag of the bar
        // would.
        bar.getAdjustmentListeners()[0].adjustmentValueChanged(new AdjustmentEvent(bar, 0, 0, 100));
        until(() -> scrollY(p) == 100);

        // The first Tab puts the page's focus on the first link. The second moves it to the input.
        key(p, KeyEvent.VK_TAB);
        assertSame(el(p, "a"), p.getView().layout.focusManager.focused);
        key(p, KeyEvent.VK_TAB);
        // the input, 900 px down, gets the keys once the focus event has scrolled it into view
        Component in = (Component) p.getView().layout.pool.getControl((DElement) el(p, "in"), false);
        until(in::isFocusOwner);
        // Tab in the input goes to the page's focus manager
        in.dispatchEvent(new KeyEvent(in, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t'));
        assertSame(el(p, "b"), p.getView().layout.focusManager.focused);
        // and the page panel takes the keys back from the input
        until(c::isFocusOwner);
    }

    @Test void anchors() throws Exception {
        String u = file("n.html", "<style>div { height: 1500px }</style><div></div><a name=here>here</a><div></div>"
            + "<h2 id=x>x</h2><div></div>");
        // The fragment scrolls to the named anchor, which lies below the 1500 px div.
        ThePilot p = load(u + "#here");
        int here = p.getView().layout.getRefPos("here");
        assertTrue(here > 1500);
        until(() -> scrollY(p) == here);
        p.gotoRef("x");
        until(() -> scrollY(p) == box(p, "x").y);
        p.gotoRef("top");
        until(() -> scrollY(p) == 0);
        p.gotoRef("x");
        // gotoRef with "top" or null both return to the top; getRefPos gives -1 for an unknown
        // name.
        p.gotoRef(null);
        until(() -> scrollY(p) == 0);
        assertEquals(-1, p.getView().layout.getRefPos("nowhere"));
        // A paint whose clip is wider than the panel (a scroll bar just shown) takes the pending scroll.
        Component c = panel(p);
        int[] y = new int[1];
        // Setting the scroll and painting both run in one task on the AWT event thread, so no
        // other paint falls between them.
        EventQueue.invokeAndWait(() -> {
            p.setScrollPosition(0, 300);
            Graphics g = new BufferedImage(c.getWidth() + 17, c.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics();
            g.setClip(0, 0, c.getWidth() + 17, c.getHeight());
            c.paint(g);
            y[0] = scrollY(p);
        });
        assertEquals(300, y[0]);
    }

    @Test void printAndSearch() throws Exception {
        ThePilot p = load(file("l.html", "<style>div { height: 2000px }</style><p>words and words</p><div></div><p>a needle here</p>"));
        StormPrinter pr = p.createPrinter();
        pr.setPageSize(300, 500);
        int pages = 0, ink = 0;
        // layoutNextPage is false after the last page. At 500 px per page the 2000 px div alone
        // needs at least four pages.
        for (BufferedImage img; pr.layoutNextPage(); pages++) {
            pr.printPage((img = new BufferedImage(300, 500, BufferedImage.TYPE_INT_RGB)).getGraphics());
            // ink gathers any non-white bit in the top 40 rows of the first page, which shows text
            // was drawn there.
            for (int x : img.getRGB(0, 0, 300, 40, null, 0, 300)) ink |= pages == 0 ? ~x & 0xffffff : 0;
        }
        assertTrue(pages >= 5 && ink > 0);
        Search s = p.getSearch();
        // find ignores case, selects the match and scrolls to it. A second find for the same word
        // fails, since there is only one match. A fresh Search finds nothing for a missing word.
        assertTrue(s.find("NEEDLE"));
        assertEquals("needle", p.getSelectedText());
        until(() -> scrollY(p) > 1500);
        assertFalse(s.find("needle"));
        assertFalse(p.getSearch().find("nothing"));
    }

    @Test void stopLoadingAndUnload() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        BufferedImage noise = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // Random pixels keep the PNG from compressing, so it is large enough to still be
        // downloading when the load is stopped.
        for (int i = 0; i < 40000; i++) noise.setRGB(i % 200, i / 200, (int) (Math.random() * 0xffffff));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", out);
        byte[] png = out.toByteArray();
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            requests.incrementAndGet();
            x.getResponseHeaders().add("Content-Type", "image/png");
            x.sendResponseHeaders(200, png.length);
            try {
                // Sends 2000 bytes every 100 ms until the image is sent or the latch is released,
                // so the image stays outstanding.
                for (int i = 0; i < png.length && stopped.getCount() > 0; i += 2000, Thread.sleep(100)) {
                    x.getResponseBody().write(png, i, Math.min(2000, png.length - i));
                    x.getResponseBody().flush();
                }
            } catch (Exception e) { }
            x.close();
        });
        server.start();
        try {
            ThePilot p = load(file("s.html", "<img src=http://localhost:" + server.getAddress().getPort() + "/s.png width=40 height=40>"));
            // Just after load the image is still counted as outstanding. stopLoading brings the
            // count to 0.
            assertTrue(heard.contains("outstandingImages 1") && !heard.contains("outstandingImages 0"));
            Thread.sleep(1000);
            base.stopLoading("main");
            assertTrue(heard.contains("outstandingImages 0"));
            // drawing the interrupted image must not fetch it again
            Thread.sleep(300);
            panel(p).repaint();
            Thread.sleep(1000);
            // Even after a repaint, the server has had only the one request.
            assertEquals(1, requests.get());
        } finally {
            stopped.countDown();
            server.stop(0);
        }
        // Disposing the StormBase empties the font cache and float pool, and the user-agent style
        // sheet is built anew when next asked for.
        DStyleSheet ua = CSSManager.getUaStyle();
        assertFalse(FontCache.fonts.isEmpty());
        base.dispose();
        assertTrue(FontCache.fonts.isEmpty() && FloatManager.pool.isEmpty());
        assertNotSame(ua, CSSManager.getUaStyle());
        // A fresh StormBase gives the AfterEach dispose one that has not been disposed yet.
        base = new StormBase();
    }
}
