/*
 * Prints the pilot's image as a single page. layoutNextPage reports a page only on its first call,
 * and printPage draws the image at a 10-pixel offset from the page corner.
 */
package ice.pilots.image;

import ice.storm.StormPrinter;

import java.awt.Graphics;

class ThePrinter implements StormPrinter {

    private int pageWidth;
    private int pageHeight;
    private ThePilot pilot = null;
    private boolean first = true;

    ThePrinter(ThePilot pilot) {
	this.pilot = pilot;
    }

    public void setPageSize(int width, int height) {
	pageWidth = width-20;
	pageHeight = height-10;
    }

    public boolean layoutNextPage() {
	if (first) {
	    first = false;
	    return true;
	} else {
	    return false;
	}
    }

    public void printPage(Graphics g) {
	g.drawImage(pilot.getImage(), 10, 10, null, null);
    }

    public void dispose() {
    }
}
