package ice.pilots.html4;

import ice.storm.StormPrinter;

import java.awt.Graphics;

// SKELETON (owner: LAYOUT): lays the document out in pages
class ThePrinter extends CSSLayout implements StormPrinter {

    ThePrinter(DDocument doc, CSSMatcher matcher) { super(doc, matcher); }

    public void setPageSize(int width, int height) { }
    public boolean layoutNextPage() { return false; }
    public void printPage(Graphics g) { }
    public void dispose() { }
}
