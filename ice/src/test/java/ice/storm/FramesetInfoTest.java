/*
 * Lays out frames through FramesetInfo and checks where each one lands. Each test builds a grid
 * from lists of sizes and types for columns and rows. It adds one recording Frame per cell in row
 * order and reads back the rectangle that viewportLayout was given.
 */
package ice.storm;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class FramesetInfoTest {

    /**
     * The size type codes, which match the codes CoordsList gives for px, percent and star.
     */
    static final int PERCENT = 1, WEIGHT = 2, FIXED = 0;

    /** A frame that notes where the frameset puts it. */
    static class Frame extends Viewport {
	Rectangle at;

	public void viewportLayout(int x, int y, int width, int height) {
	    at = new Rectangle(x, y, width, height);
	}
    }

    /** Lays out a grid of frames; returns them row by row. */
    static Frame[] layout(int[] cols, int[] colTypes, int[] rows, int[] rowTypes, int width, int height) {
	FramesetInfo fs = new FramesetInfo(cols, colTypes, rows, rowTypes);
	Frame[] frames = new Frame[cols.length * rows.length];
	for (int i = 0; i < frames.length; i++) {
	    fs.addChild(frames[i] = new Frame());
	}
	fs.layout(0, 0, width, height);
	return frames;
    }

    /** The widths of one row of columns. */
    static String widths(int[] cols, int[] types, int width) {
	// A single row of 100 percent, so only the columns vary.
	Frame[] frames = layout(cols, types, new int[] { 100 }, new int[] { PERCENT }, width, 10);
	String s = "";
	for (int i = 0; i < frames.length; i++) {
	    s += (i == 0 ? "" : " ") + frames[i].at.width;
	}
	return s;
    }

    @Test void percentFixedAndWeightedColumns() {
	assertEquals("200 600", widths(new int[] { 25, 75 }, new int[] { PERCENT, PERCENT }, 800));
	// The fixed 100 comes first, then the remaining 300 is split 1:2 by weight.
	assertEquals("100 100 200", widths(new int[] { 100, 1, 2 }, new int[] { FIXED, WEIGHT, WEIGHT }, 400));
	// 50 percent of 1000 is 500, the fixed column takes 100, and the weighted column gets the 400
	// left over.
	assertEquals("500 400 100", widths(new int[] { 50, 1, 100 }, new int[] { PERCENT, WEIGHT, FIXED }, 1000));
    }

    @Test void sizesThatDoNotFillAreScaledInProportion() {
	// With no weight to take up the slack, 300 and 200 are scaled by 1000/500 to 600 and 400, and
	// two columns of 600 shrink to 500 each.
	assertEquals("600 400", widths(new int[] { 300, 200 }, new int[] { FIXED, FIXED }, 1000));
	assertEquals("500 500", widths(new int[] { 600, 600 }, new int[] { FIXED, FIXED }, 1000));
	assertEquals("400 600", widths(new int[] { 20, 30 }, new int[] { PERCENT, PERCENT }, 1000));
	// percentages that ask more than the fixed sizes leave share what is left by their values
	assertEquals("200 400 400", widths(new int[] { 200, 50, 50 }, new int[] { FIXED, PERCENT, PERCENT }, 1000));
    }

    @Test void framesFillTheGridRowByRow() {
	// Rows are 20 fixed, then 50 percent each of the 100 left; the two equal weights split 200
	// into 100 each.
	Frame[] f = layout(new int[] { 1, 1 }, new int[] { WEIGHT, WEIGHT },
	    new int[] { 20, 50, 50 }, new int[] { FIXED, PERCENT, PERCENT }, 200, 120);
	// f[1] is row 0, column 1, and f[5] is row 2, column 1, at y 20 + 50 = 70.
	assertEquals(new Rectangle(100, 0, 100, 20), f[1].at);
	assertEquals(new Rectangle(0, 20, 100, 50), f[2].at);
	assertEquals(new Rectangle(100, 70, 100, 50), f[5].at);
    }
}
