package ice.storm;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler of the "image:" URLs that ImageCache maps real image URLs to.
 */
public class ImageHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL url) {
	return new ImageConnection(url);
    }
}
