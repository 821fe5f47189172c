package ice.pilots.html4;

import java.awt.Point;

/**
 * Scrolls the view in small steps (ice.browser.scroll=smooth): a third of the way each 15 ms.
 */
public class SmoothScrollHandler extends DefaultScrollHandler implements Runnable {

    private Thread thread;
    private int tx, ty;

    public SmoothScrollHandler(DocumentView view) {
	super(view);
    }

    synchronized void go(int x, int y) {
	tx = x;
	ty = y;
	if (thread == null) {
	    thread = new Thread(this, "html4-scroll");
	    thread.setDaemon(true);
	    thread.start();
	}
    }

    public void run() {
	// the view shows a new position only once it has painted it, so the steps are counted here
	Point p = view.getScrollPosition(new Point());
	int x = p.x, y = p.y;
	while (true) {
	    synchronized (this) {
		if (thread != Thread.currentThread()) {
		    return;
		}
		if (x == tx && y == ty) {
		    thread = null;
		    return;
		}
		x = step(x, tx);
		y = step(y, ty);
	    }
	    view.setScrollPosition(x, y);
	    try {
		Thread.sleep(15);
	    } catch (InterruptedException e) {
		return;
	    }
	}
    }

    private static int step(int from, int to) {
	int d = (to - from) / 3;
	return d != 0 ? from + d : to;
    }

    public synchronized void dispose() {
	thread = null;
    }
}
