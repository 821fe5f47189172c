/*
 * Stand-in for the host program's browser services (the CAD system's web portal that embeds the
 * browser). It answers from this JVM: its system properties, its files, and a class loader on
 * java.net.URLClassLoader.
 */
package com.dassault_systemes.catweb.tools.browser;

import com.dassault_systemes.catweb.ice.IURLClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Properties;

public class BrowserServices {

    private static final BrowserServices instance = new BrowserServices();

    public static BrowserServices get() {
	return instance;
    }

    public Properties getSystemProperties() {
	return System.getProperties();
    }

    public String getSystemProperty(String name) {
	return System.getProperty(name);
    }

    public File getFile(String path) {
	return new File(path);
    }

    public InputStream newFileInputStream(File file) throws IOException {
	return new FileInputStream(file);
    }

    /**
     * The loader's parent is the one that loaded the asking factory, so embedded code sees the
     * engine's classes.
     */
    public ClassLoader newURLClassLoader(Object factory, URL[] urls) {
	return new HostClassLoader(urls, factory.getClass().getClassLoader());
    }

    static class HostClassLoader extends URLClassLoader implements IURLClassLoader {

	HostClassLoader(URL[] urls, ClassLoader parent) {
	    super(urls, parent);
	}

	public void addURLs(URL[] urls) {
	    for (int i = 0; i < urls.length; i++) {
		if (!Arrays.asList(getURLs()).contains(urls[i])) {
		    addURL(urls[i]);
		}
	    }
	}
    }
}
