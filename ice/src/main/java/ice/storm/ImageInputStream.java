package ice.storm;

import com.dassault_systemes.catweb.base.net.url.PortalURL;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the real image behind an "image:" connection. The real connection is opened on first
 * use; reading stops with an IOException once the connection is asked to stop, and the
 * connection is told when the stream is done.
 */
class ImageInputStream extends InputStream {

    private final ImageConnection connection;
    private final URL realURL;
    private URLConnection realConnection;
    private InputStream in;
    private boolean done = false;

    ImageInputStream(ImageConnection connection, URL realURL) {
	this.connection = connection;
	this.realURL = realURL;
    }

    private URLConnection realConnection() throws IOException {
	if (realURL == null) {
	    throw new IOException("image load stopped");
	}
	if (realConnection == null) {
	    realConnection = new PortalURL(realURL.toExternalForm()).openConnection();
	}
	return realConnection;
    }

    String getContentType() {
	try {
	    return realConnection().getContentType();
	} catch (IOException e) {
	    return null;
	}
    }

    private InputStream stream() throws IOException {
	if (connection.isStopRequested()) {
	    finish();
	    throw new IOException("image load stopped");
	}
	if (in == null) {
	    in = realConnection().getInputStream();
	}
	return in;
    }

    public int read() throws IOException {
	int c = stream().read();
	if (c < 0) {
	    finish();
	}
	return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
	int n = stream().read(b, off, len);
	if (n < 0) {
	    finish();
	}
	return n;
    }

    public void close() throws IOException {
	finish();
	if (in != null) {
	    in.close();
	}
    }

    private void finish() {
	if (!done) {
	    done = true;
	    connection.inputStreamDone();
	}
    }
}
