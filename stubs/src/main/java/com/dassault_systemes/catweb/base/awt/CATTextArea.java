/*
 * Stand-in for the host program's text area: a plain AWT TextArea.
 */
package com.dassault_systemes.catweb.base.awt;

import java.awt.TextArea;

public class CATTextArea extends TextArea {

    public CATTextArea(int rows, int columns) {
	super(rows, columns);
    }

    public CATTextArea(String text, int rows, int columns) {
	super(text, rows, columns);
    }
}
