/*
 * Describes one document request and fetches it on demand. The constructors record a URL, an open
 * connection or a ready stream; getContentType, getURL and getInputStream call make only while
 * their value is still missing. make opens the connection, sends Referer and any POST body, then
 * fills in type, stream, URL and location from it. Failures are stored with setException instead
 * of thrown, and once one is stored make does nothing, so setReferer and the POST setters must be
 * called before the first make.
 */
package ice.storm;

import com.dassault_systemes.catweb.base.net.url.PortalURL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class ContentLoader {

	private String location;
	private URL url;
	private URLConnection uc;
	private String type;
	private InputStream inputStream;
	private Hashtable params;
	private String referer;
	private String postType;
	private byte[] postData;
	private InputStream postStream;
	private boolean fromHistory = false;
	private boolean iframe = false;
	private Exception exceptionObject;
	/**
	 * True when getURLConnection opened the connection without request setup, so the next make
	 * still sends Referer and POST data on it.
	 */
	private boolean lazyMake = false;

	ContentLoader(String aLocation, boolean isFromHistory) {
		this(null, aLocation, null);
		fromHistory = isFromHistory;
	}

	public ContentLoader(URL thLoc, String thType) {
		url = thLoc;
		type = thType;
	}

	public ContentLoader(URL theDocBase, String initialLoc, String thType) {
		//try to acquire urlconnection if possible, if not, use this.url 
		try {
			if (theDocBase != null)
				this.url  = new URL(theDocBase, initialLoc);
			else
				this.url = new URL(initialLoc);
		} catch (Exception e) {
			try {
				PortalURL theURL = null; 
				if(theDocBase != null)
					theURL = new PortalURL(theDocBase, initialLoc);
				else
					theURL = new PortalURL(initialLoc);					
				if(theURL != null)
				{
					uc =  theURL.openConnection();
					location = theURL.toString();
				}
			}
			catch(Exception ex)
			{
				setException(ex);
			}
		}
		if(this.location == null) //if urlConnection could not be acquired, reset to old location
			this.location = initialLoc;
		type = thType;
	}
	public ContentLoader(URLConnection theUc, String thType) {
		uc = theUc;
		type = thType;
	}

	public ContentLoader(URL thLoc, InputStream is, String thType) {
		url = thLoc;
		inputStream = is;
		type = thType;
	}

	/**
	 * Returns at once when there is nothing to open or an error is already recorded.
	 */
	private void make() {
		if (url == null && uc == null)
			return;
		if (getException() != null)
			return;
		try {
			// Opens and sets up a connection when none exists, or finishes one left by
			// getURLConnection.
			if(uc == null || lazyMake )
			{
				if (uc == null)
				{
					try{						
						// PortalURL is tried first; its failure is only printed, then java.net.URL
						// opens the connection.
						uc =  new PortalURL(url.toExternalForm()).openConnection();
					}
					catch(Exception t){
						t.printStackTrace();
					}
					if(uc == null)
						uc = url.openConnection();
				}				
				try{
					if (referer != null) {
						//do not pass along the reference name if specified
						int ri = referer.indexOf("#");
						if (ri != -1) {
							referer = referer.substring(0, ri);
						}
						uc.setRequestProperty("Referer", referer);
					}
					// setDoOutput must come before getOutputStream, and the body is written before
					// getInputStream so it goes out with the request.
					if (postType != null && postData != null) {
						uc.setDoOutput(true);
						uc.setRequestProperty("Content-type", postType);
						OutputStream os = uc.getOutputStream();
						os.write(postData);
						os.flush();
						os.close();
					}
					if (postType != null && postStream != null) {
						uc.setDoOutput(true);
						uc.setRequestProperty("Content-type", postType);
						OutputStream os = uc.getOutputStream();
						// Copies the stream in 8192-byte chunks until read returns -1.
						byte[] buffer = new byte[8192];
						boolean done = false;
						while (!done) {
							int readed = postStream.read(buffer);
							if (readed == -1) {
								done = true;
							} else {
								os.write(buffer, 0, readed);
							}
						}
						os.flush();
						os.close();
					}
				}
				catch(Exception e){
					// A setup failure is recorded, but make still goes on to read type and stream.
					e.printStackTrace();
					setException(e);	
				}

				lazyMake = false;
			}
			// A type given to the constructor or setContentType wins over the connection's.
			if (type == null) {
				type = uc.getContentType();
			}
			if (inputStream == null) {
				try {
					inputStream = uc.getInputStream();
				} catch (Exception e) {
					// Only this not-found error, matched by class name, becomes a small HTML page
					// showing its message; any other error goes to the outer catch and is
					// recorded.
					if (e.getClass().getName().equals(
							"ice.net.URLNotFoundException")) {
						String errorDoc =
							"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html\"></head><body>"
								+ "<b><font size=+1>Page not found: </font></b>"
								+ e.getMessage()
								+ "</body>"
								+ "</html>";
						inputStream =
							new ByteArrayInputStream(errorDoc.getBytes());
					} else
						throw e;
				}
			}
			// URL and location are taken from the connection after the read has started.
			url = uc.getURL();
			if (url != null) {
				location = url.toExternalForm();
			}
		} catch (Exception e) {
			e.printStackTrace();
			setException(e);
		}
	}

	public void setIframe(boolean is) {
		iframe = is;
	}

	boolean isIframe() {
		return iframe;
	}

	public boolean isFromHistory() {
		return fromHistory;
	}

	void setContentType(String s) {
		type = s;
	}

	public void setReferer(String s) {
		referer = s;
	}

	public void setPostData(String aType, byte[] thedata) {
		if (aType == null)
			aType = "application/x-www-form-urlencoded";
		postType = aType;
		postData = thedata;
	}

	public void setPostStream(String aType, InputStream is) {
		if (aType == null)
			aType = "multipart/form-data";
		postType = aType;
		postStream = is;
	}

	/**
	 * True once either POST setter has run.
	 */
	boolean isPost() {
		return postType != null;
	}

	public byte[] getPostData() {
		return postData;
	}

	/**
	 * make runs only while type is unknown; if it stays unknown, content/unknown is cached.
	 */
	public String getContentType() {
		if (type == null)
			make();
		if (type == null)
			type = "content/unknown";
		return type;
	}

	public URL getURL() {
		if (url == null)
			make();
		return url;
	}

	/**
	 * Opens a bare connection from url without Referer or POST body and sets lazyMake so a later
	 * make adds them. With a null url the open fails, the error is recorded and null is returned.
	 */
	public URLConnection getURLConnection() {

		if (uc == null) {
			try {
				uc = url.openConnection();
				lazyMake = true;
			} catch (Exception e) {
				setException(e);
			}
		}
		return uc;
	}

	public InputStream getInputStream() {
		if (inputStream == null){
			make();
		}
		return inputStream;
	}

	/**
	 * Falls back to url's text while no location is set.
	 */
	public String getLocation() {
		if (location == null && url != null)
			location = url.toExternalForm();
		return location;
	}

	public void setParams(Hashtable nvpairs) {
		params = nvpairs;
	}

	public Hashtable getParams() {
		return params;
	}

	public void setException(Exception e)
	{
		exceptionObject = e;
	}

	public Exception getException()
	{
		return exceptionObject;
	}
}
