package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.Viewport;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.net.URL;

/**
 * A child viewport shown in the page, with its layout box: the content of an iframe or object,
 * or an applet, whose AppletStub it is.
 */
public class EmbeddedObject extends Viewport implements AppletStub {

    private ObjectBox box;
    final DElement element;
    /** what an iframe or object shows; null for an applet */
    final ContentLoader loader;
    URL codeBase;
    Applet applet;
    /** active: the applet runs; gone: the page has let the object go */
    private boolean active, gone;
    private int width, height;

    EmbeddedObject(DElement element, ContentLoader loader) {
	super(element.getAttribute(63));
	this.element = element;
	this.loader = loader;
    }

    public ObjectBox getBox() {
	return box;
    }

    void setBox(ObjectBox box) {
	this.box = box;
    }

    /** The size the layout gives the object; its container takes it. */
    void setSize(int w, int h) {
	width = w;
	height = h;
	if (container != null) {
	    container.setSize(w, h);
	}
    }

    /**
     * Makes the container, with c in it (an applet; null for content, which its pilot adds), unless
     * the page has gone; an applet is then initialised and started.
     */
    synchronized boolean show(ComponentFactory factory, Component c) {
	if (gone) {
	    return false;
	}
	pilotComponent = c;
	container = factory.createEmbeddedContainer(this, c);
	container.setSize(width, height);
	if (applet != null) {
	    ((DAppletElement) element).setApplet(applet);
	    applet.init();
	    applet.start();
	    active = true;
	    ((DAppletElement) element).setLoaded();
	}
	return true;
    }

    /** The page goes: a running applet is stopped and destroyed. */
    synchronized void close() {
	gone = true;
	if (active) {
	    active = false;
	    applet.stop();
	    applet.destroy();
	}
    }

    // AppletStub

    public boolean isActive() {
	return active;
    }

    public URL getDocumentBase() {
	return element.doc.getBaseURL();
    }

    public URL getCodeBase() {
	return codeBase;
    }

    /** The value of the applet's param of that name, in any case. */
    public String getParameter(String name) {
	for (DNode n = element.getFirstDChild(); n != null; n = n.next) {
	    if (n.tagId == 65 && name.equalsIgnoreCase(((DElement) n).getAttribute(63))) {
		return ((DElement) n).getAttribute(114);
	    }
	}
	return null;
    }

    public AppletContext getAppletContext() {
	return null;
    }

    /** The applet asks for another size: the element takes it and the page is laid out again. */
    public void appletResize(int w, int h) {
	element.setAttribute(119, String.valueOf(w));
	element.setAttribute(45, String.valueOf(h));
	element.doc.pilot.refresh();
    }
}
