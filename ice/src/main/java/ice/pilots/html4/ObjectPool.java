package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.ImageCache;
import ice.storm.PilotContext;
import ice.storm.Viewport;
import ice.util.event_thread.EventDispatchThread;

import java.applet.Applet;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The images, form controls and embedded objects of a document: images load through the
 * ImageCache and are counted while they load (outstandingImages); controls come from the
 * ComponentFactory; iframes, objects and applets load on a thread of their own.
 */
class ObjectPool implements ImageObserver {

    private final DDocument doc;
    private final ComponentFactory factory;
    private final ThePilot pilot;
    /** the screen layout, told when images get their size or pixels */
    CSSLayout layout;
    /** element -> Image, element -> ObjectPainter */
    private final Hashtable images = new Hashtable(), controls = new Hashtable();
    /** element -> Image, while it loads */
    private final Hashtable loading = new Hashtable();
    /** element -> EmbeddedObject; element -> element, of the objects whose type no pilot takes */
    private final Hashtable embedded = new Hashtable(), refused = new Hashtable();
    /**
     * The viewport's event thread, where image load events wait for the body's load event; looked
     * up once, since the lookup takes the browser's lock.
     */
    private final EventDispatchThread events;

    ObjectPool(DDocument doc, ComponentFactory factory, ThePilot pilot) {
	this.doc = doc;
	this.factory = factory;
	this.pilot = pilot;
	Viewport vp = pilot.getPilotViewport();
	events = vp == null ? null : vp.getEventDispatchThread();
    }

    /** The image of an img element, loading it the first time; null when there is none. */
    synchronized Image getImage(DElement el) {
	Image img = (Image) images.get(el);
	String src = el.getAttribute(102);
	if (img == null && src != null && pilot.canLoadImages()) {
	    URL url = doc.resolveURL(src);
	    img = url == null ? null : ImageCache.getInstance().getImage(url);
	    if (img != null) {
		images.put(el, img);
		loading.put(el, img);
		if (Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, this)) {
		    done(img, true);
		}
	    }
	}
	return img;
    }

    /** The control of an input, select or textarea element, made the first time when create. */
    synchronized ObjectPainter getControl(DElement el, boolean create) {
	ObjectPainter p = (ObjectPainter) controls.get(el);
	String type = el.getAttribute(111);
	if (p == null && create && factory != null && !(el.tagId == 47 && "hidden".equalsIgnoreCase(type))) {
	    p = factory.createFormControl(el);
	    if (p != null) {
		controls.put(el, p);
	    }
	}
	return p;
    }

    /**
     * The embedded object of an iframe (src), an object (data, of a type a pilot handles) or an
     * applet (code), made and loaded the first time when create.
     */
    synchronized EmbeddedObject getEmbedded(DElement el, boolean create) {
	EmbeddedObject eo = (EmbeddedObject) embedded.get(el);
	final PilotContext pc = pilot.getPilotContext();
	int tag = el.tagId;
	// iframe src, object data, applet code
	String src = el.getAttribute(tag == 45 ? 102 : tag == 60 ? 33 : 24);
	if (eo != null || !create || factory == null || pc == null || src == null || refused.get(el) != null) {
	    return eo;
	}
	ContentLoader cl = null;
	// the type of an object that declares none takes a connection: the embed thread asks for it
	final boolean ask = tag == 60 && el.getAttribute(111) == null;
	if (tag != 5) {
	    URL url = doc.resolveURL(src);
	    if (url == null) {
		return null;
	    }
	    cl = new ContentLoader(url, el.getAttribute(111));
	    if (tag == 60 && !ask && !pc.isMimeTypeEnabled(cl.getContentType())) {
		return null;
	    }
	    // no history entry for what an embedded viewport shows
	    cl.setIframe(true);
	}
	final EmbeddedObject o = eo = new EmbeddedObject(el, cl);
	embedded.put(el, eo);
	if (cl != null && !ask) {
	    pc.addViewportChild(eo);
	}
	new Thread("embedded") {
	    public void run() {
		try {
		    if (!ask || accept(o, pc)) {
			embed(o, pc);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}.start();
	return eo;
    }

    /**
     * Whether a pilot takes the content of an object that declares no type; if not, the object
     * gives way to its content, laid out again.
     */
    private boolean accept(EmbeddedObject eo, PilotContext pc) {
	boolean ok = pc.isMimeTypeEnabled(eo.loader.getContentType());
	synchronized (this) {
	    if (embedded.get(eo.element) != eo) {
		return false;
	    }
	    if (ok) {
		pc.addViewportChild(eo);
	    } else {
		embedded.remove(eo.element);
		refused.put(eo.element, eo.element);
	    }
	}
	if (!ok) {
	    pilot.refresh();
	}
	return ok;
    }

    /**
     * Renders the content of eo, or loads its applet from the code base and the archive jars,
     * and shows it in its container.
     */
    private void embed(EmbeddedObject eo, PilotContext pc) throws Exception {
	if (eo.loader != null) {
	    // the container comes first, so that a frameset's frames are laid out in it as in a window
	    if (!eo.show(factory, null)) {
		return;
	    }
	    pc.renderContent(eo.loader, eo.getId(), true);
	} else {
	    DElement el = eo.element;
	    String cb = el.getAttribute(25), code = el.getAttribute(24);
	    eo.codeBase = doc.resolveURL(cb == null ? "./" : cb.endsWith("/") ? cb : cb + "/");
	    Vector v = new Vector();
	    v.addElement(eo.codeBase);
	    StringTokenizer st = new StringTokenizer(el.getAttribute(9) == null ? "" : el.getAttribute(9), ", ");
	    while (st.hasMoreTokens()) {
		v.addElement(new URL(eo.codeBase, st.nextToken()));
	    }
	    URL[] urls = new URL[v.size()];
	    v.copyInto(urls);
	    if (code.endsWith(".class")) {
		code = code.substring(0, code.length() - 6);
	    }
	    eo.applet = (Applet) pc.createURLClassLoader(urls).loadClass(code.replace('/', '.')).newInstance();
	    eo.applet.setStub(eo);
	    if (!eo.show(factory, eo.applet)) {
		return;
	    }
	}
	CSSLayout l = layout;
	if (l != null && l.listener != null) {
	    l.listener.validateComponents();
	}
    }

    /** Takes the boxes from the controls and embedded objects, before a layout gives them new ones. */
    synchronized void detachControls() {
	for (Enumeration e = controls.elements(); e.hasMoreElements();) {
	    ((ObjectPainter) e.nextElement()).setObjectBox(null);
	}
	for (Enumeration e = embedded.elements(); e.hasMoreElements();) {
	    ((EmbeddedObject) e.nextElement()).setBox(null);
	}
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
	CSSLayout l = layout;
	if ((flags & (WIDTH | HEIGHT)) != 0 && l != null && l.listener != null) {
	    l.listener.reqReflow();
	}
	if ((flags & (ALLBITS | FRAMEBITS | ERROR | ABORT)) != 0) {
	    done(img, (flags & (ERROR | ABORT)) == 0);
	}
	if ((flags & (SOMEBITS | FRAMEBITS | ALLBITS)) != 0 && l != null && l.listener != null) {
	    l.listener.reqRepaint();
	}
	if ((flags & FRAMEBITS) != 0) {
	    return l != null && l.doImageAnimation;
	}
	return (flags & (ALLBITS | ERROR | ABORT)) == 0;
    }

    /** An image has finished loading (ok) or failed: its elements get their load event. */
    private void done(Image img, boolean ok) {
	Vector found = new Vector();
	synchronized (this) {
	    for (Enumeration e = loading.keys(); e.hasMoreElements();) {
		Object el = e.nextElement();
		if (loading.get(el) == img) {
		    found.addElement(el);
		}
	    }
	    for (int i = 0; i < found.size(); i++) {
		loading.remove(found.elementAt(i));
	    }
	}
	for (int i = 0; ok && events != null && i < found.size(); i++) {
	    final DElement el = (DElement) found.elementAt(i);
	    events.preschedule(new Runnable() {
		public void run() {
		    doc.processEvent(new DOMEvent(DOMEvent.LOAD, el));
		}
	    });
	}
	if (pilot.bodyOnloadSent) {
	    bodyLoaded();
	}
	if (found.size() > 0) {
	    fireOutstandingImagesEvent();
	}
    }

    /** The body has had its load event: the image load events held for it go on. */
    void bodyLoaded() {
	if (events != null) {
	    events.invokePrescheduledLater();
	}
    }

    /** Stops the images that still load; they no longer count. */
    void stopImageLoading() {
	stopLoading();
	fireOutstandingImagesEvent();
    }

    private synchronized void stopLoading() {
	for (Enumeration e = loading.elements(); e.hasMoreElements();) {
	    ImageCache.getInstance().stopLoading((Image) e.nextElement());
	}
	loading.clear();
    }

    void fireOutstandingImagesEvent() {
	pilot.firePropertyChange("outstandingImages", null, String.valueOf(loading.size()));
    }

    synchronized void clear() {
	stopLoading();
	for (Enumeration e = images.elements(); e.hasMoreElements();) {
	    ImageCache.getInstance().release((Image) e.nextElement());
	}
	detachControls();
	for (Enumeration e = embedded.elements(); e.hasMoreElements();) {
	    ((EmbeddedObject) e.nextElement()).close();
	}
	images.clear();
	controls.clear();
	embedded.clear();
	refused.clear();
    }
}
