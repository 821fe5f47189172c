package ice.storm;

import java.beans.PropertyChangeListener;

/**
 * Keeps the visited locations. StormBase registers it as a listener for all viewports.
 */
public interface HistoryManager extends PropertyChangeListener {

    /**
     * Called when the loader's location is about to be shown in the viewport.
     */
    void goingSomewhere(ContentLoader loader, String viewportId);

    void reload(String viewportName);

    void goBack(String viewportName);

    void goForward(String viewportName);

    boolean canGoBack(String viewportName);

    boolean canGoForward(String viewportName);

    void clearHistoryForViewport(Viewport viewport);
}
