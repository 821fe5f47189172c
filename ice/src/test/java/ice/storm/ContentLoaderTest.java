/*
 * Runs a local HTTP server that records each request's method, Referer, Content-type and body,
 * then posts to it twice through ContentLoader. The first post sends a Referer with an anchor
 * along with form data. The second takes the connection early and posts a stream. The records are
 * checked after the server stops.
 */
package ice.storm;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ContentLoaderTest {

    @Test void refererWithoutItsAnchorAndPostDataReachTheServer() throws Exception {
	final Vector got = new Vector();	// per request: method, Referer, Content-type, body
	// Port 0 binds a free port on localhost.
	HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
	server.createContext("/", new HttpHandler() {
	    public void handle(HttpExchange x) throws IOException {
		got.addElement(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Referer") + " "
		    + x.getRequestHeaders().getFirst("Content-type") + " " + new String(x.getRequestBody().readAllBytes()));
		x.getResponseHeaders().set("Content-Type", "text/plain");
		// A length of 2 matches the two bytes of ok.
		x.sendResponseHeaders(200, 2);
		x.getResponseBody().write("ok".getBytes());
		x.close();
	    }
	});
	server.start();
	try {
	    String url = "http://localhost:" + server.getAddress().getPort() + "/form";
	    ContentLoader l = new ContentLoader(null, url, null);
	    l.setReferer("http://example.invalid/page.html#part");
	    // A null type is expected to send the data as application/x-www-form-urlencoded.
	    l.setPostData(null, "a=1&b=2".getBytes());
	    assertEquals("ok", new String(l.getInputStream().readAllBytes()));
	    assertEquals("text/plain", l.getContentType());
	    // a connection taken before the load still gets the body
	    l = new ContentLoader(null, url, null);
	    assertNotNull(l.getURLConnection());
	    // A posted stream with a null type goes out as multipart/form-data.
	    l.setPostStream(null, new ByteArrayInputStream("part".getBytes()));
	    assertEquals("ok", new String(l.getInputStream().readAllBytes()));
	    assertEquals(url, l.getLocation());
	} finally {
	    server.stop(0);
	}
	// The Referer arrives without its anchor; the second request set none, so the server records
	// null.
	assertEquals("POST http://example.invalid/page.html application/x-www-form-urlencoded a=1&b=2", got.elementAt(0));
	assertEquals("POST null multipart/form-data part", got.elementAt(1));
    }
}
