/*
 * URLConnection for the cache's synthetic image URLs: the constructor asks the shared ImageCache
 * for the real URL and wraps it in an ImageInputStream. The first thread to request the content
 * type or the stream is recorded so reqToStop can interrupt it. inputStreamDone clears that thread
 * and marks the load finished.
 */
package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class ImageConnection extends URLConnection 
{
   private ImageInputStream in;
   private volatile boolean reqStop = false;
   private volatile Thread imageThread = null;
   private volatile boolean done = false;

   ImageConnection(URL imageURL)
   {
      super(imageURL);
      // realURL is null for a stopped or unknown entry and is passed to ImageInputStream as it is.
      URL realURL = ImageCache.getInstance().getRealURL(url,this);
      in = new ImageInputStream(this,realURL);
   }


   boolean
   reqToStop()
   {
      reqStop = true;
      Thread th = imageThread;
      if (th!=null && th.isAlive()) {
         th.interrupt();
      }
      // True means the load had not finished, which makes the cache flush the image before reuse.
      return !done;
   }

   boolean
   isStopRequested()
   {
      return reqStop;
   }

   void
   inputStreamDone()
   {
        imageThread=null;
        done=true;
   }

   public String
   getContentType() 
   { 
      if (imageThread==null) {
         imageThread = Thread.currentThread();
      }
      return in.getContentType();
   }

   /**
    * Nothing to do: the stream already exists from the constructor.
    */
   public void 
   connect() 
   {}


   public InputStream 
   getInputStream() throws IOException
   {
      if (imageThread==null) {
         imageThread = Thread.currentThread();
      }
      return in;
   }

}
