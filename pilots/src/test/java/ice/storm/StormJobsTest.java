/*
 * Acts as the host of a StormBase that shows images through the image pilot.
 * createTopLevelContainer opens a Frame for each top-level viewport and records it in views and
 * frames, and disposeTopLevelContainer notes the viewports closed. propertyChange logs each event
 * but "viewport" as "name=value" together with the thread that sent it. load and await synchronize
 * on the test itself: await waits for a marker after a log index, then joins that event's thread
 * so the load is over before assertions. stop disposes base unless a test has already done so and
 * set it to null.
 */
package ice.storm;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ice.pilots.image.ThePilot;

import java.awt.*;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * The engine driven through StormBase as a host drives it, with the image pilot.
 * The test is the host: it opens a Frame for each top-level viewport and logs every event.
 */
class StormJobsTest implements StormCallback, PropertyChangeListener {

    static final String END = "contentLoading=end", ERROR = "contentLoading=error";
    /**
     * Color.getRGB and BufferedImage.getRGB on a TYPE_INT_RGB image both include full alpha, so
     * pixels compare with these directly.
     */
    static final int RED = Color.RED.getRGB(), BLUE = Color.BLUE.getRGB();

    @TempDir File dir;
    StormBase base;
    final Vector views = new Vector();	// in the order the engine asked for windows
    /**
     * Keyed by viewport; the viewports test also adds its own Frame, keyed by itself, so stop
     * disposes it too.
     */
    final Hashtable frames = new Hashtable();
    final Vector closed = new Vector();
    final Vector log = new Vector();	// "name=value" of each event but "viewport"
    Thread loader;	// the thread of the last event

    @BeforeEach void start() {
	base = new StormBase();
	base.setCallback(this);
	base.addPropertyChangeListener(this, null);
    }

    @AfterEach void stop() {
	if (base != null) base.dispose();
	for (Enumeration en = frames.elements(); en.hasMoreElements();) ((Frame) en.nextElement()).dispose();
    }

    public void init(StormBase b) {}

    public Container createTopLevelContainer(Viewport v) {
	Frame f = new Frame(v.getName());
	f.setSize(300, 200);
	f.setVisible(true);
	views.addElement(v);
	frames.put(v, f);
	return f;
    }

    public void disposeTopLevelContainer(Viewport v) {
	closed.addElement(v);
    }

    /**
     * Synchronized with await, which sleeps on this object until notifyAll signals a new entry.
     */
    public synchronized void propertyChange(PropertyChangeEvent e) {
	if (!e.getPropertyName().equals("viewport")) {
	    log.addElement(e.getPropertyName() + "=" + e.getNewValue());
	    loader = Thread.currentThread();
	    notifyAll();
	}
    }

    /** Waits until an event from index n on is a or b and its thread is done; returns the events from n. */
    List await(int n, String a, String b) throws InterruptedException {
	Thread t;
	synchronized (this) {
	    long end = System.currentTimeMillis() + 10000;
	    // Only entries from index n on count; a null b never matches, because every logged entry
	    // is a string.
	    while (!log.subList(n, log.size()).contains(a) && !log.subList(n, log.size()).contains(b)) {
		// After 10 s the test fails and prints the whole log.
		assertTrue(System.currentTimeMillis() < end, "no " + a + " in " + log);
		wait(1000);
	    }
	    t = loader;
	}
	// Joining the sending thread lets the engine finish the work that follows the event before the
	// caller looks at the viewport.
	t.join(10000);
	return new Vector(log.subList(n, log.size()));
    }

    List load(URL url, String viewportName) throws Exception {
	// The index is taken before rendering, so older END entries are ignored.
	int n = log.size();
	base.renderContent(url.toExternalForm(), null, viewportName);
	return await(n, END, ERROR);
    }

    /** An image file, red above and blue below. */
    URL image(String name, int w, int h) throws Exception {
	BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	Graphics g = bi.getGraphics();
	g.setColor(Color.RED);
	g.fillRect(0, 0, w, h / 2);
	g.setColor(Color.BLUE);
	// Rows 0 to h/2 - 1 are red and the rest blue; for a height of 40 that is rows 0-19 and 20-39.
	g.fillRect(0, h / 2, w, h);
	File f = new File(dir, name);
	// The format comes from the extension, "png" or "gif".
	ImageIO.write(bi, name.substring(name.indexOf('.') + 1), f);
	return f.toURI().toURL();
    }

    static BufferedImage paint(Component c) {
	BufferedImage bi = new BufferedImage(c.getSize().width, c.getSize().height, BufferedImage.TYPE_INT_RGB);
	// Paints into an image off screen, so the result does not depend on the window's visibility.
	c.paint(bi.getGraphics());
	return bi;
    }

    /** What the screen shows of c once it holds what test asks, or after 10 s. */
    static BufferedImage screen(Component c, Predicate<BufferedImage> test) throws Exception {
	Robot robot = new Robot();
	BufferedImage shot = null;
	// Tries up to 100 screenshots 100 ms apart and returns the last one, even when none passed the
	// test.
	for (int i = 0; i < 100 && (shot == null || !test.test(shot)); i++, Thread.sleep(100))
	    shot = robot.createScreenCapture(new Rectangle(c.getLocationOnScreen(), c.getSize()));
	return shot;
    }

    /** Starts an image load and watches it. */
    static class Watch implements ImageObserver {
	int flags;

	Watch(Image img) {
	    // prepareImage answers true when the image is already complete, in which case no update
	    // may arrive, so ALLBITS is set here.
	    if (Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, this)) flags = ALLBITS;
	}

	public synchronized boolean imageUpdate(Image img, int f, int x, int y, int w, int h) {
	    flags |= f;
	    notifyAll();
	    // Returning false once the load has ended stops further updates.
	    return (f & (ALLBITS | ERROR | ABORT)) == 0;
	}

	/** How the load ended: ALLBITS when the image came whole, 0 when it did not end. */
	synchronized int end() throws InterruptedException {
	    long end = System.currentTimeMillis() + 10000;
	    while ((flags & (ALLBITS | ERROR | ABORT)) == 0 && System.currentTimeMillis() < end) wait(1000);
	    return flags & (ALLBITS | ERROR | ABORT);
	}
    }

    @Test void imageCenteredScrolledZoomedPrinted() throws Exception {
	load(image("a.png", 60, 40), "main");
	Viewport v = base.findViewportByName("main");
	ThePilot pilot = (ThePilot) v.getPilot();
	Container view = (Container) v.getPilotComponent();
	Component impl = view.getComponent(0);
	assertEquals(ImageObserver.ALLBITS, new Watch(pilot.getImage()).end());
	// Top-left corner of the 60x40 image centred in the component.
	int x = (impl.getSize().width - 60) / 2, y = (impl.getSize().height - 40) / 2;
	BufferedImage shot = paint(impl);
	assertEquals(RED, shot.getRGB(x, y));
	// The pixel left of that corner is not red, which shows the image is centred.
	assertNotEquals(RED, shot.getRGB(x - 1, y));
	// With 256 as one, eight times the 60x40 image gives the 480x320 of the comment.
	pilot.setZoom(8 * 256);	// 480x320, more than the view
	// Row 150 is still inside the red top half, which ends at row 159 of the zoomed image.
	assertEquals(RED, paint(impl).getRGB(0, 150));
	impl.getKeyListeners()[0].keyPressed(new KeyEvent(impl, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
	// The down key scrolled by 20 on the third child, so screen row 150 shows image row 170, which
	// is blue.
	assertEquals(20, ((Scrollbar) view.getComponent(2)).getValue());
	assertEquals(BLUE, paint(impl).getRGB(0, 150));
	StormPrinter printer = pilot.createPrinter();
	printer.setPageSize(100, 100);
	// The image fits on one 100x100 page, so the second call to layoutNextPage answers false.
	assertTrue(printer.layoutNextPage());
	BufferedImage page = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
	printer.printPage(page.getGraphics());
	assertEquals(RED, page.getRGB(10, 10));
	assertEquals(BLUE, page.getRGB(69, 49));
	assertFalse(printer.layoutNextPage());
	int bg = impl.getBackground().getRGB();
	pilot.setZoom(128);	// what the zoomed image painted around the small one goes
	// The corner goes back to the background once the zoomed painting is cleared.
	assertEquals(bg, screen(impl, i -> i.getRGB(0, 0) == bg).getRGB(0, 0));
	// At half size the 30x20 image spans x+15 to x+45 and y+10 to y+30, so (x+30, y+12) falls in
	// its red top half.
	assertEquals(RED, screen(impl, i -> i.getRGB(x + 30, y + 12) == RED).getRGB(x + 30, y + 12));
	base.clearContent("image/png", "main");
	// After clearContent the same point shows the background.
	assertEquals(bg, screen(impl, i -> i.getRGB(x + 30, y + 12) == bg).getRGB(x + 30, y + 12));
    }

    /** Hears one viewport's events, and vetoes its loads when asked to. */
    static class Named implements PropertyChangeListener, VetoableChangeListener {
	final Vector got = new Vector();
	boolean veto;

	public void propertyChange(PropertyChangeEvent e) {}

	public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
	    // Logged from the vetoable path, which sees the same events as the main log.
	    if (!e.getPropertyName().equals("viewport")) got.addElement(e.getPropertyName() + "=" + e.getNewValue());
	    // Vetoing "request" stops the load before it connects.
	    if (veto && "request".equals(e.getNewValue())) throw new PropertyVetoException("vetoed", e);
	}
    }

    @Test void eventsReachListenersInOrderAndAVetoStopsTheLoad() throws Exception {
	URL a = image("a.png", 8, 8), b = image("b.png", 8, 8), c = image("c.png", 8, 8);
	load(a, "main");
	Named named = new Named();
	base.addPropertyChangeListener(named, "main");
	String loc = b.toExternalForm();
	List expected = Arrays.asList("contentLoading=stop", "contentLoading=request", "contentLoading=connect",
	    "contentLoading=begin", "location=" + loc, "title=" + loc, END);
	// The order of events for a load into a viewport that is already showing a page.
	assertEquals(expected, load(b, "main"));
	assertEquals(expected, named.got);
	named.veto = true;
	int n = log.size();
	base.renderContent(c.toExternalForm(), null, "main");
	await(n, "contentLoading=request", null);
	// Only stop and request are logged after the veto, and the location remains b.
	assertEquals(expected.subList(0, 2), log.subList(n, log.size()));
	assertEquals(loc, base.findViewportByName("main").getLocation());
    }

    @Test void history() throws Exception {
	URL a = image("a.png", 8, 8), b = image("b.gif", 8, 8);
	load(a, "main");
	load(b, "main");
	assertTrue(base.canGoBack("main"));
	assertFalse(base.canGoForward("main"));
	int n = log.size();
	base.goBack("main");
	assertTrue(await(n, END, ERROR).contains("location=" + a));
	assertFalse(base.canGoBack("main"));
	assertTrue(base.canGoForward("main"));
	n = log.size();
	base.goForward("main");
	assertTrue(await(n, END, ERROR).contains("location=" + b));
	n = log.size();
	base.reload("main");
	assertTrue(await(n, END, ERROR).contains("location=" + b));
	// A reload leaves the history as it was, with no forward entry.
	assertFalse(base.canGoForward("main"));
	n = log.size();
	base.renderContent(b + "#part", null, "main");	// an anchor in the file shown
	base.goBack("main");	// to b, from the entry the anchor made
	// Going to an anchor in the shown file, then back, sends no events but adds a history entry,
	// so forward becomes possible.
	assertEquals(n, log.size());
	assertTrue(base.canGoForward("main"));

	// two frames show one frameset: back goes to the inner frame that went, not to its twin
	Files.writeString(new File(dir, "in.html").toPath(), "<frameset cols=*><frame src=a.png></frameset>");
	Files.writeString(new File(dir, "two.html").toPath(), "<frameset cols=*,*><frame src=in.html><frame src=in.html></frameset>");
	base.renderContent(new URL(a, "two.html").toExternalForm(), null, "main");
	// two.html, its two in.html frames and their two images give five END events; each pass moves
	// n just past the END it found.
	for (int ends = 0; ends < 5; ends++) n += await(n, END, null).indexOf(END) + 1;
	// The second frame of main, then the frame inside it.
	Viewport inner = base.findViewportByName("main").getChildByIndex(1).getChildByIndex(0);
	load(b, inner.getId());
	n = log.size();
	base.goBack("main");
	await(n, END, ERROR);
	// Back undoes the load in that inner frame only, returning it to a.png.
	assertEquals(a.toExternalForm(), inner.getLocation());
    }

    @Test void viewports() throws Exception {
	URL a = image("a.png", 8, 8), b = image("b.png", 8, 8);
	load(a, "main");
	// _blank opens a second top-level viewport, which creates a second Frame.
	load(b, "_blank");
	assertEquals(2, views.size());
	Viewport main = (Viewport) views.elementAt(0), blank = (Viewport) views.elementAt(1);
	assertSame(main, base.findViewportByName("main"));
	assertSame(blank, base.findViewportByName(blank.getId()));
	assertEquals("ready", base.getViewportState("main"));
	ThePilot pilot = (ThePilot) blank.getPilot();
	base.closeViewport(blank.getId());
	assertEquals(Arrays.asList(blank), closed);
	assertNull(base.findViewportByName(blank.getId()));
	// Closing the viewport reaches the host's dispose callback and releases the pilot's image.
	assertNull(pilot.getImage());

	base.addPropertyChangeListener(new PropertyChangeListener() {
	    public void propertyChange(PropertyChangeEvent e) {
		// Stopping on connect ends the load before it begins, so the viewport keeps showing a.
		if ("connect".equals(e.getNewValue())) base.stopLoading("main");
	    }
	}, "main");
	int n = log.size();
	base.renderContent(b.toExternalForm(), null, "main");
	await(n, "contentLoading=connect", null);
	assertFalse(log.subList(n, log.size()).contains("contentLoading=begin"));
	assertEquals("ready", base.getViewportState("main"));
	assertEquals(a.toExternalForm(), main.getLocation());
	base.clearContent("image/gif", "main");
	assertNull(((ThePilot) main.getPilot()).getImage());

	StormBase solo = new StormBase();
	Frame f = new Frame();
	frames.put(f, f);
	f.setSize(200, 100);
	f.setVisible(true);
	// Without a callback, the engine has only this Frame to hold viewports.
	solo.setContainer(f, "solo");
	solo.addPropertyChangeListener(this, null);
	n = log.size();
	solo.renderContent(a.toExternalForm(), null, null);
	await(n, END, ERROR);
	solo.renderContent(b.toExternalForm(), null, "_blank");	// no room for a second viewport
	Vector all = new Vector();
	solo.getAllVieports(all);
	assertEquals(1, all.size());
	Insets in = f.getInsets();
	// The pilot component fills the Frame inside its insets.
	assertEquals(new Rectangle(in.left, in.top, 200 - in.left - in.right, 100 - in.top - in.bottom),
	    solo.findViewportByName("solo").getPilotComponent().getBounds());
	solo.dispose();
    }

    @Test void disabledMimeType() throws Exception {
	URL a = image("a.png", 8, 8);
	load(image("b.gif", 8, 8), "main");	// an image pilot is there already
	base.setMimeTypeEnabled("image/png", false);
	assertFalse(base.isMimeTypeEnabled("image/png"));
	assertTrue(base.isMimeTypeEnabled("image/gif"));
	// With png disabled, the load reports pilotLoading=error and leaves the viewport with no pilot
	// or component.
	assertTrue(load(a, "main").contains("pilotLoading=error"));
	Viewport v = base.findViewportByName("main");
	assertNull(v.getPilot());
	assertNull(v.getPilotComponent());
	base.setMimeTypeEnabled("image/png", true);
	assertTrue(base.isMimeTypeEnabled("image/png"));
	assertTrue(load(a, "main").contains(END));
	assertTrue(v.getPilot() instanceof ThePilot);
    }

    @Test void imageCache() throws Exception {
	ImageCache cache = ImageCache.getInstance();
	URL a = image("a.png", 30, 20);
	Image img = cache.getImage(a);
	assertSame(img, cache.getImage(a));
	ImageCache.Entry e = cache.findEntry(a);
	assertEquals("image", e.mapped.getProtocol());
	// Two getImage calls hold two references; the entry's mapped URL uses the "image" protocol.
	assertEquals(2, e.ref);
	assertEquals(ImageObserver.ALLBITS, new Watch(img).end());
	assertEquals(30, img.getWidth(null));
	// The cache is shared through getInstance, so the expiry is set back to 30 below; one release
	// per get drops the count to zero.
	cache.setExpire(1);
	cache.release(img);
	cache.release(img);
	cache.flushImages(false);
	// The first flush is within the expiry, so the entry stays; after 1.1 s the next flush removes
	// it.
	assertSame(e, cache.findEntry(a));
	Thread.sleep(1100);
	cache.flushImages(false);
	cache.setExpire(30);
	assertNull(cache.findEntry(a));

	// a load stopped while the server is sending the image
	final byte[] png = Files.readAllBytes(new File(a.toURI()).toPath());
	// sent marks the first 10 bytes written, more lets the server write 10 more after the load is
	// stopped, and rest holds back the remainder until finally.
	final CountDownLatch sent = new CountDownLatch(1), more = new CountDownLatch(1), rest = new CountDownLatch(1);
	HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
	server.createContext("/", new HttpHandler() {
	    public void handle(HttpExchange x) throws IOException {
		x.getResponseHeaders().set("Content-Type", "image/png");
		x.sendResponseHeaders(200, png.length);
		OutputStream out = x.getResponseBody();
		try {
		    out.write(png, 0, 10);
		    out.flush();
		    sent.countDown();
		    more.await(10, TimeUnit.SECONDS);
		    out.write(png, 10, 10);
		    out.flush();
		    rest.await(30, TimeUnit.SECONDS);
		    out.write(png, 20, png.length - 20);
		} catch (InterruptedException ie) {
		}
		out.close();
	    }
	});
	server.start();
	try {
	    Image b = cache.getImage(new URL("http://localhost:" + server.getAddress().getPort() + "/b.png"));
	    Watch watch = new Watch(b);
	    assertTrue(sent.await(10, TimeUnit.SECONDS));
	    cache.stopLoading(b);
	    more.countDown();
	    // The watch sees the load end, through an error or abort rather than running on.
	    assertNotEquals(0, watch.end());
	    assertEquals(-1, b.getHeight(null));	// the height comes after the bytes sent
	} finally {
	    rest.countDown();
	    server.stop(0);
	}
    }

    /** An image pilot that notes what reaches it. */
    public static class Noting extends ThePilot {
	/**
	 * Records calls in the order they arrive.
	 */
	String calls = "";

	public void suspend() { calls += "suspend "; }
	public void resume() { calls += "resume "; }
	public void dispose() { calls += "dispose"; super.dispose(); }
    }

    @Test void suspendResumeDispose() throws Exception {
	base.setPilotFactory(new PilotFactory() {
	    public Enumeration getAllPilotInfos() { return null; }
	    public boolean isContentTypeSupported(Pilot p, ContentLoader l, String type) { return true; }
	    // Every load gets a Noting pilot, whatever the content type.
	    public Pilot createPilot(String type) { return new Noting(); }
	    public Pilot createPilot(ContentLoader l) { return new Noting(); }
	});
	load(image("a.png", 8, 8), "main");
	Noting pilot = (Noting) base.findViewportByName("main").getPilot();
	base.suspend();
	base.resume();
	base.dispose();
	assertEquals("suspend resume dispose", pilot.calls);
	assertNull(base.findViewportByName("main"));
	// Disposing emptied the host Frame.
	assertEquals(0, ((Frame) frames.elements().nextElement()).getComponentCount());
	// Nulling base keeps stop from disposing it a second time.
	base = null;
    }
}
