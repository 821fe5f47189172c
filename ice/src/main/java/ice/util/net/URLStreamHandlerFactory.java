package ice.util.net;

import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Hashtable;

/**
 * The JVM's URL stream handler factory, installed on the first call to addStreamHandler. It
 * creates the handler class registered for a protocol; other protocols keep the JVM's own.
 */
public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {

    private static final Hashtable handlerClasses = new Hashtable();
    private static boolean installed = false;

    public static synchronized void addStreamHandler(String protocol, String className) {
	handlerClasses.put(protocol.toLowerCase(), className);
	if (!installed) {
	    installed = true;
	    try {
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
	    } catch (Error alreadySet) {
		// another factory owns the JVM; URLs of this protocol then fail to parse
	    }
	}
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
	String className = (String) handlerClasses.get(protocol.toLowerCase());
	if (className == null) {
	    return null;
	}
	try {
	    return (URLStreamHandler) Class.forName(className).getDeclaredConstructor().newInstance();
	} catch (Exception e) {
	    return null;
	}
    }
}
