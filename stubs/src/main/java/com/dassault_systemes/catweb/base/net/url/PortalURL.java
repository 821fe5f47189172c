/*
 * Stand-in for the host program's portal URLs. The host resolves its own locations here; this
 * stand-in knows none of them, so every location opens as a plain java.net.URL.
 */
package com.dassault_systemes.catweb.base.net.url;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class PortalURL {

    private final URL url;

    public PortalURL(String spec) throws MalformedURLException {
	url = new URL(spec);
    }

    public PortalURL(URL context, String spec) throws MalformedURLException {
	url = new URL(context, spec);
    }

    public URLConnection openConnection() throws IOException {
	return url.openConnection();
    }

    public String toString() {
	return url.toExternalForm();
    }
}
