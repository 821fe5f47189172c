/*
 * Makes a class loader over the given code base URLs.
 */
package ice.storm;

import java.net.URL;

public interface URLClassLoaderFactory {

    ClassLoader createURLClassLoader(URL[] codeBases);
}
