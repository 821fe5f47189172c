/*
 * Lets a pilot reach the engine for its viewport: its id, properties and container, scripters by
 * language, loading or clearing content in named viewports, finding viewports, firing property
 * changes and making class loaders.
 */
package ice.storm;

import java.awt.Container;
import java.net.URL;

/**
 * What a pilot may ask of the engine about the viewport it renders into.
 */
public interface PilotContext {

    String getViewportId();

    Object getViewportProperty(String name);

    void addViewportChild(Viewport v);

    Container getContainer();

    void refresh();

    void becameActive();

    Scripter getScripter(String lang);

    void renderContent(String location, String dataString, String viewportName);

    void renderContent(ContentLoader cl, String viewportName, boolean isHandlePlugin);

    void clearContent(String contentType, String viewportName);

    boolean configureViewport(Viewport v);

    /**
     * Pilot.getPilotViewport passes its own getViewportId here to find the viewport it renders
     * into.
     */
    Viewport findViewportByName(String name);

    void firePropertyChange(String name, Object oldValue, Object newValue);

    boolean isMimeTypeEnabled(String mimeType);

    ClassLoader createURLClassLoader(URL[] codeBases);
}
