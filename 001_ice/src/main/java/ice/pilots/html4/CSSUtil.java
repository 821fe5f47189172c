package ice.pilots.html4;

import java.util.Hashtable;

// SKELETON (owner: LAYOUT)
class CSSUtil {

    /** the sixteen HTML 4 colour names -> java.awt.Color */
    static final Hashtable colors = new Hashtable();

    /** The leading integer of the string; throws NumberFormatException when there is none. */
    static int parseInt(String s) { return Integer.parseInt(s.trim()); }
}
