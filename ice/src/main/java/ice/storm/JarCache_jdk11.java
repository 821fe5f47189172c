package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * The entries of the jar files that URLClassLoader_jdk11 loads from, each jar read once.
 */
class JarCache_jdk11 {

    private static JarCache_jdk11 instance;

    // jar URL -> (entry name -> bytes)
    private final Hashtable jars = new Hashtable();

    static synchronized JarCache_jdk11 getInstance() {
	if (instance == null) {
	    instance = new JarCache_jdk11();
	}
	return instance;
    }

    synchronized void addJarFile(URL jarURL) {
	String key = jarURL.toString();
	if (jars.containsKey(key)) {
	    return;
	}
	Hashtable entries = new Hashtable();
	try {
	    InputStream in = jarURL.openStream();
	    try {
		JarInputStream jar = new JarInputStream(in);
		JarEntry entry;
		while ((entry = jar.getNextJarEntry()) != null) {
		    if (!entry.isDirectory()) {
			entries.put(entry.getName(), jar.readAllBytes());
		    }
		}
	    } finally {
		in.close();
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
	jars.put(key, entries);
    }

    /**
     * The bytes of "jar:<jar URL>!/<entry>", or null when the jar was not added or has no such
     * entry.
     */
    synchronized byte[] getResource(String name) {
	int n = name.indexOf("!/");
	if (!name.startsWith("jar:") || n < 0) {
	    return null;
	}
	Hashtable entries = (Hashtable) jars.get(name.substring(4, n));
	return entries == null ? null : (byte[]) entries.get(name.substring(n + 2));
    }
}
