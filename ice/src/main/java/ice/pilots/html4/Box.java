package ice.pilots.html4;

import java.util.Vector;

/**
 * A box of the layout, in document coordinates: a block, an anonymous block holding lines, a
 * table, row or cell, or a piece of a line (text, an object, an anchor).
 */
class Box {

    static final int BLOCK = 0, ANON = 1, TABLE = 2, ROW = 3, CELL = 4, TEXT = 5, OBJECT = 6,
	BR = 7, ANCHOR = 8;

    int kind;
    DNode node;
    CSSStyle style;
    /** the border box; the bottom margin, collapsed with the last child's */
    int x, y, w, h, mb;
    /** blocks: their boxes; anonymous blocks: their line pieces and floats, once laid out */
    Vector kids;
    /** anonymous blocks: what the lines are made of (TEXT with the whole text, OBJECT, BR, ANCHOR, floats) */
    Vector items;
    /** while building: the anonymous block inline content goes to */
    Box open;
    /** text pieces: the text and how far it reaches above the baseline */
    String text;
    int ascent;
    /** text pieces: the anonymous block of the line, whether a forced break ends the line, the place in CSSLayout.texts */
    Box up;
    boolean brk;
    int index;
    /** list items: the marker ("3.", or the type of a bullet) and its baseline */
    String marker;
    int markerY;
    /** cells: place and span in the grid; tables: the column widths */
    int col, row, colspan, rowspan;
    int[] cols;

    Box(int kind, DNode node, CSSStyle style) {
	this.kind = kind;
	this.node = node;
	this.style = style;
    }

    void shift(int dx, int dy) {
	x += dx;
	y += dy;
	markerY += dy;
	if (kids != null) {
	    for (int i = 0; i < kids.size(); i++) {
		((Box) kids.elementAt(i)).shift(dx, dy);
	    }
	}
    }
}
