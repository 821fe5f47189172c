package ice.pilots.html4;

import java.util.Vector;

/**
 * The floats of one block formatting context, in document coordinates: where they are, and the
 * room they leave to lines and to other floats. Instances are pooled.
 */
class FloatManager {

    static final Vector pool = new Vector();
    /** int[]{x, y, w, h} of the left and the right floats */
    private final Vector lefts = new Vector(), rights = new Vector();

    static FloatManager get() {
	synchronized (pool) {
	    if (pool.size() > 0) {
		FloatManager fm = (FloatManager) pool.lastElement();
		pool.removeElementAt(pool.size() - 1);
		return fm;
	    }
	}
	return new FloatManager();
    }

    void release() {
	lefts.removeAllElements();
	rights.removeAllElements();
	pool.addElement(this);
    }

    static void clearPool() {
	pool.removeAllElements();
    }

    /** The left edge of the room at y, not left of x0. */
    int left(int y, int x0) {
	for (int i = 0; i < lefts.size(); i++) {
	    int[] f = (int[]) lefts.elementAt(i);
	    if (y >= f[1] && y < f[1] + f[3]) {
		x0 = Math.max(x0, f[0] + f[2]);
	    }
	}
	return x0;
    }

    /** The right edge of the room at y, not right of x1. */
    int right(int y, int x1) {
	for (int i = 0; i < rights.size(); i++) {
	    int[] f = (int[]) rights.elementAt(i);
	    if (y >= f[1] && y < f[1] + f[3]) {
		x1 = Math.min(x1, f[0]);
	    }
	}
	return x1;
    }

    /** The next y below y where a float at y ends; -1 when no float is at y. */
    int next(int y) {
	int n = -1;
	for (int s = 0; s < 2; s++) {
	    Vector v = s == 0 ? lefts : rights;
	    for (int i = 0; i < v.size(); i++) {
		int[] f = (int[]) v.elementAt(i);
		if (y >= f[1] && y < f[1] + f[3] && (n < 0 || f[1] + f[3] < n)) {
		    n = f[1] + f[3];
		}
	    }
	}
	return n;
    }

    /** The bottom of the lowest float, or y0 when there is none lower. */
    int bottom(int y0) {
	for (int s = 0; s < 2; s++) {
	    Vector v = s == 0 ? lefts : rights;
	    for (int i = 0; i < v.size(); i++) {
		int[] f = (int[]) v.elementAt(i);
		y0 = Math.max(y0, f[1] + f[3]);
	    }
	}
	return y0;
    }

    /**
     * Where a float w wide goes: at y or lower, where it fits between x0 and x1 beside the
     * floats already there (or where no float is); returns {x, y}.
     */
    int[] spot(boolean left, int w, int y, int x0, int x1) {
	while (true) {
	    int l = left(y, x0), r = right(y, x1);
	    int n = next(y);
	    if (r - l >= w || n < 0) {
		return new int[] { left ? l : r - w, y };
	    }
	    y = n;
	}
    }

    void add(boolean left, int x, int y, int w, int h) {
	(left ? lefts : rights).addElement(new int[] { x, y, w, h });
    }
}
