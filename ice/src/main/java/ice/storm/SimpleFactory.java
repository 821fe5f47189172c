/*
 * Builds pilots and scripters by reflection from a registry that Cache.loadInfos reads line by
 * line. Lookups scan the registered infos in load order, so the first entry matching a content
 * type or language wins. Each new instance comes from the class's no-argument constructor. Null is
 * returned when nothing matches or creation fails.
 */
package ice.storm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Creates pilots and scripters from the class names its cache lists.
 */
class SimpleFactory implements PilotFactory, ScripterFactory {

    /**
     * The registry: one entry a line, "pilot <class> <content types...>" or
     * "scripter <class> <language names...>"; '#' starts a comment.
     */
    static class Cache {
	final Vector pilots = new Vector();
	final Vector scripters = new Vector();

	/**
	 * The stream is read as UTF-8 and is not closed here; closing it is left to the caller.
	 */
	void loadInfos(InputStream in, URL base) throws IOException {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	    String line;
	    while ((line = reader.readLine()) != null) {
		// Text after '#' is dropped before tokenizing, so "pilot a.B text/html # html" still gives
		// three tokens.
		int n = line.indexOf('#');
		if (n >= 0) {
		    line = line.substring(0, n);
		}
		StringTokenizer st = new StringTokenizer(line);
		// A line needs a kind, a class and at least one name. Blank lines, comment lines and
		// shorter lines are skipped.
		if (st.countTokens() < 3) {
		    continue;
		}
		String kind = st.nextToken();
		String className = st.nextToken();
		String[] names = new String[st.countTokens()];
		for (int i = 0; i < names.length; i++) {
		    names[i] = st.nextToken();
		}
		// Lines of any other kind are ignored.
		if (kind.equals("pilot")) {
		    pilots.addElement(new PilotInfo(className, names));
		} else if (kind.equals("scripter")) {
		    scripters.addElement(new ScripterInfo(className, names));
		}
	    }
	}
    }

    protected final Cache cache = new Cache();

    public Enumeration getAllPilotInfos() {
	return cache.pilots.elements();
    }

    private PilotInfo findPilotInfo(String contentType) {
	for (int i = 0; i < cache.pilots.size(); i++) {
	    PilotInfo info = (PilotInfo) cache.pilots.elementAt(i);
	    if (info.isSupportedContentType(contentType)) {
		return info;
	    }
	}
	return null;
    }

    /**
     * True when the pilot is of the class registered for the type.
     */
    public boolean isContentTypeSupported(Pilot pilot, ContentLoader loader, String contentType) {
	// An explicit content type takes precedence over the loader's.
	if (contentType == null && loader != null) {
	    contentType = loader.getContentType();
	}
	PilotInfo info = findPilotInfo(contentType);
	// The class name must match exactly, so a subclass of the registered class does not count.
	return info != null && info.className.equals(pilot.getClass().getName());
    }

    public Pilot createPilot(String contentType) {
	PilotInfo info = findPilotInfo(contentType);
	return info == null ? null : (Pilot) newInstance(info.className);
    }

    public Pilot createPilot(ContentLoader loader) {
	return createPilot(loader.getContentType());
    }

    public ScripterInfo getScripterInfo(String lang) {
	// The first registered scripter naming the language wins, with case ignored.
	for (int i = 0; i < cache.scripters.size(); i++) {
	    ScripterInfo info = (ScripterInfo) cache.scripters.elementAt(i);
	    if (info.isSupportedLanguage(lang)) {
		return info;
	    }
	}
	return null;
    }

    public Scripter createScripter(String lang) {
	ScripterInfo info = getScripterInfo(lang);
	return info == null ? null : (Scripter) newInstance(info.className);
    }

    private static Object newInstance(String className) {
	try {
	    // Any failure, such as an unknown class or no callable no-argument constructor, prints the
	    // trace and yields null. The caller's cast then needs the class to be a Pilot or Scripter.
	    return Class.forName(className).getDeclaredConstructor().newInstance();
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }
}
