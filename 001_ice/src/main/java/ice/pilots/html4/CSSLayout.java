package ice.pilots.html4;

import java.awt.Graphics;

// SKELETON (owner: LAYOUT): lays out and paints a document
public class CSSLayout {

    CSSLayoutListener listener;
    /** the selected text (toString) */
    StringBuffer selection = new StringBuffer();
    boolean doImageAnimation = true;
    static boolean forceGC = false;

    CSSLayout(DDocument doc, CSSMatcher matcher) { }

    public void addCSSLayoutListener(CSSLayoutListener l) { listener = l; }
    void setObjectPool(ObjectPool pool) { }
    public void setFocusManager(FocusManager fm) { }
    public void layout(int width, int height) { }
    public void postLayout() { }
    public void paint(Graphics g) { }
    public void paintFixed(Graphics g) { }
    public boolean containsFixedBoxes() { return false; }
    public void checkAutoLayout() { }
    void validateLayout() { }
    boolean isLayoutValid() { return true; }
    void setWaitForRef(String ref) { }
    /** The y of the anchor, or -1 when there is none. */
    int getRefPos(String ref) { return -1; }
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public void setZoom(int zoom) { }
    public int getZoom() { return 100; }
    public void setSelection(int x1, int y1, int x2, int y2, int sx, int sy) { }
    public void clearSelection() { }
    public void handleEvent(DOMUIEvent evt) { }
    void clear() { }
    void dispose() { }
}
