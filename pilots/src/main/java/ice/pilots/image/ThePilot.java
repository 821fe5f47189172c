/*
 * Displays a single image document by reading its bytes, decoding them with the AWT toolkit and
 * tracking the image size as decoding proceeds. createComponent loads a toolkit-specific container
 * by class name and falls back to the awt one. That container calls back into paint, getWidth and
 * getHeight. While the image loads, the toolkit calls imageUpdate, which records width and height
 * and asks the context and the container to refresh. zoom is fixed-point, with 256 meaning
 * unscaled; setSize replaces it with an explicit drawing size.
 */
package ice.pilots.image;

import ice.storm.ContentLoader;
import ice.storm.LPilot;
import ice.storm.PilotContext;
import ice.storm.StormPrinter;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ThePilot extends LPilot implements ImageObserver {

    private static final int BUFFERSIZE = 8192;

    private Image theImage = null;
    /**
     * -1 means no forced size; paint uses the forced size only when both values are non-negative.
     */
    private int forcedWidth = -1;
    private int forcedHeight = -1;
    /**
     * Placeholder size used until the decoder reports real dimensions.
     */
    private int width = 20;
    private int height = 20;
    private URL theURL = null;
    private String toolkit;
    private ImageComponent component;

    public void init(PilotContext c, String s) {
	context = c;
	toolkit = s;
    }

    public Component createComponent() {
	// For example, toolkit "awt" gives ice.pilots.image.awt.TheContainer. On any failure with
	// another toolkit, it retries once with "awt".
	String cname = "ice.pilots.image." + toolkit + ".TheContainer";
	try {
	    component = (ImageComponent)Class.forName(cname).newInstance();
	    component.init(this);
	} catch (Exception e) {
	    if (!toolkit.equals("awt")) {
		toolkit = "awt";
		createComponent();
	    }
	}
	return (Component)component;
    }

    public StormPrinter createPrinter() {
	return new ThePrinter(this);
    }

    void flushImage() {
	if (theImage != null) {
	    theImage.flush();
	    theImage = null;
	}
    }

    public void clear(String part) {
	flushImage();
	if (component != null)
	    component.updateYourself();
    }

    public void parse(ContentLoader cl) throws IOException {
	theURL = cl.getURL();
	firePropertyChange("location", null, cl.getLocation());
	firePropertyChange("title", null, cl.getLocation());

	// PNG content is first tried through a decoder class loaded by reflection. If that yields no
	// producer, theImage stays null and the generic byte-reading path below runs.
	if( "image/png".equalsIgnoreCase(cl.getContentType()) ){
		ImageProducer prod = createPngImageProducer(cl);
		if( prod != null )
			theImage = Toolkit.getDefaultToolkit().createImage(prod);
	}
    
    if( theImage == null ){
		InputStream in = cl.getInputStream();
		try {
		    byte[] ibuf = new byte[BUFFERSIZE];
		    byte[] data = new byte[BUFFERSIZE];
		    int length = 0;
		    boolean fin = false;
		    int read = 0;
		    while (!fin) {
		        read = in.read(ibuf);
				if (read == -1) {
				    fin = true;
				    break;
				}
				// The strict comparison also grows the buffer when a chunk would exactly fill it.
				// Growth at least doubles: 8192 bytes held plus 8192 read gives 16384.
				if (data.length - length > read) {
				    System.arraycopy(ibuf, 0, data, length, read);
				    length += read;
				} else {
				    byte[] data2 = new byte[Math.max(data.length*2, data.length+read)];
				    System.arraycopy(data, 0, data2, 0, length);
				    data = data2;
				    System.arraycopy(ibuf, 0, data, length, read);
				    length += read;
				}
		    }
		    // trim the buffer to the bytes actually read
		    byte[] data2 = new byte[length];
		    System.arraycopy(data, 0, data2, 0, length);
		    theImage = Toolkit.getDefaultToolkit().createImage(data2);
		} finally {
		    in.close();
		}
	}
	if (theImage == null) return;
	// prepareImage starts decoding in the background with this pilot as observer. getWidth and
	// getHeight return -1 while a size is unknown, so the previous values stay until imageUpdate
	// supplies them.
	Toolkit.getDefaultToolkit().prepareImage(theImage, -1, -1, this);
	int width2 = theImage.getWidth(this);
	int height2 = theImage.getHeight(this);
	if (width2 > 0) width = width2;
	if (height2 > 0) height = height2;
    }

    public Image getImage() {
	return theImage;
    }

    public void dispose() {
	flushImage();
    }

    public int getWidth() {
	// Example: width 200 at zoom 384 gives (200*384)>>8 = 300.
	return (width*zoom)>>8;
    }
    public int getHeight() {
	return (height*zoom)>>8;
    }
    public void setSize(int width, int height) {
	forcedWidth = width;
	forcedHeight = height;
    }

    public URL getBaseLocation() {
	return theURL;
    }

    public void setZoom(int zoom) {
	super.setZoom(zoom);
	getPilotContext().refresh();
	if (component != null)
	    component.updateYourself();
    }

    public void paint(Graphics g) {
	if (theImage == null) return;
	if (forcedWidth >= 0 && forcedHeight >= 0) {
	    // Scales the whole source image into the forced rectangle, ignoring zoom.
	    g.drawImage(theImage, 0, 0, forcedWidth, forcedHeight, 0, 0, width, height, this);
	} else if (zoom != 256) {
	    int swidth = (width*zoom)>>8;
	    int sheight = (height*zoom)>>8;
	    g.drawImage(theImage, 0, 0, swidth, sheight, 0, 0, width, height, this);
    	} else {
	    g.drawImage(theImage, 0, 0, width, height, this);
	}
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
	if ((flags & ImageObserver.WIDTH) != 0) width = w;
	if ((flags & ImageObserver.HEIGHT) != 0) height = h;
	// Size changes, new animation frames and completion all trigger a redraw.
	if ((flags & (ImageObserver.HEIGHT|ImageObserver.WIDTH|ImageObserver.FRAMEBITS|ImageObserver.ALLBITS)) != 0) {
	    getPilotContext().refresh();
	    if (component != null) component.updateYourself();
	}
	// Returning false stops further notifications once the image is complete, failed or aborted.
	return (flags & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0;
    }
    
    ImageProducer createPngImageProducer(ContentLoader cl){
    	ImageProducer prod = null;
    	try {
			// Any failure, including the class not being found, leaves prod null.
			prod = (ImageProducer)Class.forName("com.sixlegs.image.png.PngImage")
				.getConstructor(new Class[] { InputStream.class })
				.newInstance(new Object[] { cl.getInputStream() });
		} catch (Exception e) {
		}
		return prod;
    }

}
