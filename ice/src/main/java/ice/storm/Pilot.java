package ice.storm;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

/**
 * A pilot renders one content type into a viewport. StormBase creates it through the pilot
 * factory, calls init with the viewport's context, then clear and parse for each document.
 */
public abstract class Pilot {

    protected PilotContext context;

    public void init(PilotContext context, String toolkit) {
	this.context = context;
    }

    public PilotContext getPilotContext() {
	return context;
    }

    public String getViewportId() {
	return context.getViewportId();
    }

    public Viewport getPilotViewport() {
	return context.findViewportByName(context.getViewportId());
    }

    public void dispose() {
    }

    /**
     * Prepares the pilot for a new document of the given type.
     */
    public void clear(String contentType) {
    }

    public abstract void parse(ContentLoader loader) throws IOException;

    public abstract Component createComponent();

    /**
     * The component createComponent made, for pilots that keep it.
     */
    public Component getComponent() {
	return null;
    }

    public URL getBaseLocation() {
	return null;
    }

    public URL getCurrentLocationURL() {
	return getBaseLocation();
    }

    public String getCurrentLocation() {
	URL url = getCurrentLocationURL();
	return url == null ? null : url.toExternalForm();
    }

    /**
     * Scrolls to the named anchor of the document shown.
     */
    public void gotoRef(String ref) {
    }

    public void suspend() {
    }

    public void resume() {
    }

    public void stopLoading() {
    }

    public void firePropertyChange(String name, Object oldValue, Object newValue) {
	context.firePropertyChange(name, oldValue, newValue);
    }

    /**
     * The object scripts see as document; null lets the viewport give a DocumentProxy.
     */
    public DynamicObject getDocumentObject() {
	return null;
    }

    // Members of the window object that the pilot adds for scripts; the base knows none.

    public Object execDynamicMethodOnWindow(DynamicObject base, String name, Object[] args, DynEnv env) {
	return DynamicObject.NOT_FOUND;
    }

    public Object getDynamicValueOnWindow(DynamicObject base, String name, DynEnv env) {
	return DynamicObject.NOT_FOUND;
    }

    public int setDynamicValueOnWindow(DynamicObject base, String name, Object value, DynEnv env) {
	return DynamicObject.SETD_NOT_FOUND;
    }

    public StormPrinter createPrinter() {
	return null;
    }

    /**
     * The state of the document that the history keeps when the document is left, or null.
     */
    public Object getSnapshot() {
	return null;
    }

    public void applySnapshot(Object snapshot) {
    }

    /**
     * Called by the scripter after a script ran in this pilot.
     */
    public void modifiedByScript() {
    }
}
