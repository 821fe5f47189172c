/*
 * Draws the pilot's image inside the container, shifted by the scroll offsets sx and sy and
 * centered when smaller than the panel. getWidth and getHeight report the image's zoomed size
 * instead of the panel's, and the container uses them for its scrollbar ranges.
 */
package ice.pilots.image.awt;

import ice.pilots.image.ThePilot;

import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class TheImpl extends Panel implements FocusListener {
    private ThePilot pilot;
    int sx = 0;
    int sy = 0;

    TheImpl(ThePilot pilot) {
	this.pilot = pilot;
	addFocusListener(this);
    }

    public void focusGained(FocusEvent e) {
	pilot.getPilotContext().becameActive();
    }

    public void focusLost(FocusEvent e) {
    }

    public boolean isFocusTraversable() {
	return true;
    }

    public int getWidth() {
	return pilot.getWidth();
    }

    public int getHeight() {
	return pilot.getHeight();
    }

    public void update(Graphics g) {
	g.clearRect(0, 0, getSize().width, getSize().height);
	paint(g);
    }

    public void paint(Graphics g) {
	int x = 0;
	int y = 0;
	// Example: a panel 500 wide with an image 300 wide gives x = 100.
	if (getWidth() < getSize().width) x = (getSize().width-getWidth())/2;
	if (getHeight() < getSize().height) y = (getSize().height-getHeight())/2;
	g.translate(sx+x, sy+y);
	pilot.paint(g);
	// Undoes the translation so later drawing on g is not shifted.
	g.translate(-sx-x, -sy-y);
    }
}
