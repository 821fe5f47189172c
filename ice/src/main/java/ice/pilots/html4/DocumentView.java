package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

/**
 * What the scroll handlers ask of the view (awt.DocView).
 */
public interface DocumentView {

    Point getScrollPosition(Point p);
    void setScrollPosition(int x, int y);
    Dimension getViewDimension(Dimension d);
    Dimension getDocumentDimension(Dimension d);
    boolean isVisibleOnScreen(int x, int y);
}
