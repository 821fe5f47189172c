/*
 * Stand-in for the host program's class loader interface: a loader whose code bases can grow.
 */
package com.dassault_systemes.catweb.ice;

import java.net.URL;

public interface IURLClassLoader {

    void addURLs(URL[] urls);
}
