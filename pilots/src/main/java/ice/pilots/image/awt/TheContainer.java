/*
 * Shows the pilot's image in a scrollable AWT panel, with an inner image panel in the center and
 * scrollbars to the south and east. Scrollbar ranges follow the image's zoomed size and the
 * panel's visible size. They are recomputed on every layout and whenever the pilot calls
 * updateYourself. Scrollbar moves and arrow keys both go through updateView, which copies the
 * negated scroll positions into the image panel's offsets and repaints it. Pressing the mouse on
 * the image panel gives it focus, so arrow keys then reach keyPressed.
 */
package ice.pilots.image.awt;

import ice.pilots.image.ImageComponent;
import ice.pilots.image.ThePilot;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class TheContainer extends Panel implements ImageComponent, AdjustmentListener, MouseListener, KeyListener {

    private Scrollbar vbar;
    private Scrollbar hbar;
    private TheImpl impl;

    public void init(ThePilot pilot) {
	impl = new TheImpl(pilot);
	impl.addMouseListener(this);
	impl.addKeyListener(this);
	setLayout(new BorderLayout());
	hbar = new Scrollbar(Scrollbar.HORIZONTAL);
	vbar = new Scrollbar(Scrollbar.VERTICAL);
	hbar.addAdjustmentListener(this);
	vbar.addAdjustmentListener(this);
	add(impl, "Center");
	add(hbar, "South");
	add(vbar, "East");
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
	updateView();
    }

    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mousePressed(MouseEvent e) {
	impl.requestFocus();
    }
    public void mouseReleased(MouseEvent e) {}

    public void keyPressed(KeyEvent e) {
	int x = 0;
	int y = 0;
	switch (e.getKeyCode()) {
	case KeyEvent.VK_UP:
	    y = -vbar.getUnitIncrement();
	    break;
	case KeyEvent.VK_DOWN:
	    y = vbar.getUnitIncrement();
	    break;
	case KeyEvent.VK_LEFT:
	    x = -hbar.getUnitIncrement();
	    break;
	case KeyEvent.VK_RIGHT:
	    x = hbar.getUnitIncrement();
	    break;
	}
	// Scrollbar.setValue clamps into range, so pressing an arrow at an edge leaves the position
	// unchanged.
	if (x != 0)
	    hbar.setValue(hbar.getValue()+x);
	if (y != 0)
	    vbar.setValue(vbar.getValue()+y);
	if (x != 0 || y != 0)
	    updateView();
    }
    public void keyReleased(KeyEvent e) {}
    public void keyTyped(KeyEvent e) {}

    public void doLayout() {
	super.doLayout();
	updateScrollbars();
    }

    private void updateScrollbars() {
	// The visible amount is the panel's on-screen size and the maximum is impl.getWidth, which
	// returns the pilot's zoomed image width rather than the panel width.
	hbar.setValues(hbar.getValue(), impl.getSize().width, 0, impl.getWidth());
	vbar.setValues(vbar.getValue(), impl.getSize().height, 0, impl.getHeight());
	hbar.setUnitIncrement(20);
	vbar.setUnitIncrement(20);
	hbar.setBlockIncrement(Math.max(impl.getSize().width, 20));
	vbar.setBlockIncrement(Math.max(impl.getSize().height, 20));
	updateView();
    }

    private void updateView() {
	impl.sx = -hbar.getValue();
	impl.sy = -vbar.getValue();
	impl.repaint();
    }
    
    public void updateYourself(){
    	updateScrollbars();
    }
}
