package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * The fonts and font metrics of all pilots, and the base (medium) and minimum font sizes.
 */
class FontCache {

    static final int BASE_SIZE = 16, MIN_SIZE = 6;
    /** the pixel size of medium, which the zoom scales */
    static int baseSize = BASE_SIZE;
    /** no font is made smaller than this */
    static int minSize = MIN_SIZE;
    static final Hashtable fonts = new Hashtable();
    private static final Hashtable metrics = new Hashtable();
    /** lowercase family name -> family name, of the fonts the system has */
    private static Hashtable families;
    private static Graphics graphics;

    static synchronized void clear() {
	fonts.clear();
	metrics.clear();
	families = null;
	baseSize = BASE_SIZE;
	minSize = MIN_SIZE;
    }

    static void setMinFontSize(int size) {
	minSize = size;
    }

    static void setBaseFontSize(int size) {
	baseSize = size;
    }

    /** A font of the first family of the CSS list that the system has, at least minSize high. */
    static synchronized Font getFont(String family, int size, boolean bold, boolean italic) {
	size = Math.max(size, minSize);
	int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
	String key = family + "/" + size + "/" + style;
	Font f = (Font) fonts.get(key);
	if (f == null) {
	    f = new Font(resolve(family), style, size);
	    fonts.put(key, f);
	}
	return f;
    }

    static synchronized FontMetrics getMetrics(Font f) {
	FontMetrics m = (FontMetrics) metrics.get(f);
	if (m == null) {
	    if (graphics == null) {
		graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
	    }
	    m = graphics.getFontMetrics(f);
	    metrics.put(f, m);
	}
	return m;
    }

    private static String resolve(String list) {
	String[] names = list.split(",");
	for (int i = 0; i < names.length; i++) {
	    String n = names[i].trim().replace("\"", "").replace("'", "").toLowerCase();
	    if (n.equals("serif") || n.equals("cursive")) {
		return "Serif";
	    } else if (n.equals("sans-serif") || n.equals("fantasy")) {
		return "SansSerif";
	    } else if (n.equals("monospace")) {
		return "Monospaced";
	    }
	    // the system's families are listed (slow) only when a name that is not generic comes up
	    if (families == null) {
		families = new Hashtable();
		String[] all = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (int j = 0; j < all.length; j++) {
		    families.put(all[j].toLowerCase(), all[j]);
		}
	    }
	    if (families.get(n) != null) {
		return (String) families.get(n);
	    }
	}
	return "Serif";
    }
}
