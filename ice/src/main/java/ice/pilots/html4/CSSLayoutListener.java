/*
 * Declares the calls a layout makes on the view that shows it: scroll position and view size,
 * requests to reflow, repaint or clear, cursor changes, automatic-layout brackets and automatic
 * repainting.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

/**
 * What the layout asks of the view that shows it (awt.DocView).
 */
public interface CSSLayoutListener {

    Point getScrollPosition(Point p);
    void setScrollPosition(int x, int y);
    Dimension getViewDimension(Dimension d);
    void beginAutoLayout();
    void endAutoLayout();
    void reqReflow();
    void reqRepaint();
    void reqRepaint(int x, int y, int w, int h);
    void reqClear();
    void setCursor(int cursor);
    void validateComponents();
    void setAutoRepaint(boolean flag);
    boolean doesAutoRepaint();
}
