/*
 * Process-wide, reference-counted image cache keyed both by URL and by Image. On a miss, getImage
 * normally has the toolkit load a synthetic image:N URL. The ImageConnection for that URL calls
 * getRealURL to obtain the real URL and to register itself, so stopLoading can interrupt it. If
 * mapping is disabled, the bytes are read directly instead. release decrements the count, and an
 * image reaching zero gets a die time timeout seconds ahead. flushImages unlinks expired entries,
 * or all entries when forced, and flushes their images. Entries sit in a singly linked list plus
 * two hashtables, changed under the instance lock.
 */
package ice.storm;

import com.dassault_systemes.catweb.base.net.url.PortalURL;

import ice.util.net.URLStreamHandlerFactory;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

public  class ImageCache  
{
   /**
    * ref counts outstanding getImage calls; mapped is the exact synthetic URL object, matched by
    * identity in getRealURL; ic is the latest connection, used by stopLoading.
    */
   class Entry 
   {
      Entry next;
      Image image;
      URL url;
      int ref;
      long dieTime;
      URL     mapped;
      ImageConnection ic;
      Entry(Image image,URL url,URL mapped)
      {
         this.image = image;
         this.url = url;
         this.mapped = mapped;
      }

      boolean flushBeforeReload = false;
      boolean stopped = false;
   }

   /**
    * setInstance takes effect only before the first getInstance, which otherwise creates a default
    * cache.
    */
   private static
   ImageCache instance;

    public static
    void setInstance(ImageCache imageCache)
    {
      if (instance == null) {
         instance = imageCache;
      }
    }


   static public 
      ImageCache getInstance() 
      {
         if (instance==null) {
            instance = new ImageCache();
         }
         return instance;
      }


   /**
    * Counts entries with no references that are still linked; flushImages returns early while it
    * is 0.
    */
   private int toUnload = 0;
   protected int numEntries = 0;
   protected Entry first;
   protected Hashtable urlToEntry;
   protected Hashtable imageToEntry;

   /** Time in seconds before an unreferenced image expires.
    */
   protected int timeout = 30;
   
   private int theCounter = 0;
   private boolean doNotUseImageConnection = false;



   protected ImageCache() 
   {
      urlToEntry = new Hashtable();
      imageToEntry = new Hashtable();
      // Registers the image protocol handler by class name so the synthetic URLs can be opened.
      URLStreamHandlerFactory.addStreamHandler("image","ice.storm.ImageHandler");
   }


   public 
   void setExpire(int expire)
   {
      // Applies only to images released afterwards, since dieTime is computed in release.
      this.timeout = expire;
   }

   public
   int getExpire()
   {
      return timeout;
   }


   public void
   dispose()
   {
      flushImages(true);
   }


   // Maps real url to url used during the load process
   private URL map(URL url)
   {
      // Each call numbers a new URL, image:1, image:2 and so on. Once creating one fails, every
      // later image uses its real URL.
      if (doNotUseImageConnection) {
         return url;
      }
      theCounter++;
      try {
         return new URL("image:"+theCounter);
      } catch (Exception errIgnore) {
      }
      doNotUseImageConnection = true;
      return url;
   }

   /* Called from inside ImageConnection */
   URL getRealURL(URL mappedURL,ImageConnection ic) 
   {
      // A stopped entry records flushBeforeReload and gives the connection no real URL. A URL
      // matching no entry also yields null.
      synchronized(this) {
         Entry e = first;
         for(;e!=null;e=e.next) {
            if (e.mapped==mappedURL) {
               e.ic = ic;
               if (e.stopped) {
                  e.flushBeforeReload = true;
                  return null;
               }
               return e.url;
            }
         }
      }
      return null;
   }

   public Image 
   getImage(URL url)
   {
      Entry entry = findEntry(url);
      if (entry==null) {
         URL imageURL = map(url);
         Image image = null;
         if (imageURL!=null) {
            // The protocol test separates a synthetic URL, loaded by the toolkit through
            // ImageConnection, from the real-URL fallback.
            if (imageURL.getProtocol().startsWith("image")) {
               image = Toolkit.getDefaultToolkit().getImage(imageURL);
            } else {
                try {
                    URLConnection conn = null;
                    try {
                        // The fallback first tries a PortalURL connection on the real URL and then
                        // the URL's own connection. Errors are printed and leave image null.
                        PortalURL pu = new PortalURL(url.toExternalForm());
                        conn = pu.openConnection();
                    }catch (Exception e) {
                    }
                    if (conn == null)
                        conn = imageURL.openConnection();
                    try (InputStream in = conn.getInputStream()) {
                        image = Toolkit.getDefaultToolkit().createImage(readInputStream(in));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
         }
         // A failed load returns null and caches nothing, so the next call tries again.
         if (image==null) {
            return null;
         }
         entry = new Entry(image, url,imageURL);
         addEntry(entry);
      } else {
         // A cache hit clears stopped so getRealURL again hands out the real URL, and flushes a
         // partly loaded image once so it reloads.
         entry.stopped = false;
         if (entry.flushBeforeReload) {
             entry.flushBeforeReload = false;
            entry.image.flush();
         }
         // An entry at zero references was counted in toUnload; reviving it removes it from that
         // count.
         if (entry.ref==0) {
            toUnload--;
         }
      }
      // Every successful getImage must be balanced by one release for the entry to expire.
      entry.ref++;
      return entry.image;
   }


    private byte[] readInputStream(InputStream in)
    {
        // The first read sizes the result and each later chunk is appended by copying into a
        // larger array. On an empty stream read returns -1, new byte[-1] throws, and the empty
        // array is returned.
        byte[] result = new byte[0];
        byte[] tmp = new byte[1024];

        try {
            int s = in.read(tmp);
            result = new byte[s];
            System.arraycopy(tmp, 0, result, 0, s);
            while (s > 0) {
                s = in.read(tmp);
                if (s > 0) {
                    byte[] tmp2 = new byte[result.length + s];
                    System.arraycopy(result, 0, tmp2, 0, result.length);
                    System.arraycopy(tmp, 0, tmp2, result.length, s);
                    result = tmp2;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

   public  void
   stopLoading(Image image)
   {
      // Images this cache did not create are ignored.
      Entry e = findEntry(image);
      if (e==null) {
         return;
      }
      ImageConnection ic = e.ic;
      e.ic = null;
      if (ic!=null) {
         // A running connection is interrupted, and the image is flushed on reload only if it had
         // not finished.
         e.flushBeforeReload = ic.reqToStop();
      }
      // The toolkit fetches an interrupted image again on its next drawing; getRealURL refuses
      // that connection until getImage asks for the image again and clears stopped.
      e.stopped = true;
   }



   public  void
   release(Image image)
   {
      Entry entry = findEntry(image);
      if (entry!=null) {
         entry.ref--;
         if (entry.ref==0) {
            toUnload++;
            // With the default 30 seconds, dieTime is the current time plus 30000 ms.
            entry.dieTime = System.currentTimeMillis()+timeout*1000;
         }
      }
   }


   public  void
   flushImages(boolean forceAll)
   {
      Vector v = null;
      // With timeout 0, unreferenced images stay until a forced flush.
      if (forceAll==false && (toUnload==0 || timeout==0)) {
         // quick test without locking
         return;
      }
      synchronized(this) {
         long now = System.currentTimeMillis();
         Entry current = first, prev = null;
         while (current!=null) {
            // Forcing removes referenced entries too; toUnload is decremented only for those it
            // counted.
            if ((current.ref==0 && current.dieTime<=now) || forceAll == true) {
               if (v==null) {
                  v = new Vector();
               }
               v.addElement(current.image);
               urlToEntry.remove(current.url);
               imageToEntry.remove(current.image);
               if (prev!=null) {
                  prev.next = current.next;
               } else {
                  this.first = current.next;
               }
               if (current.ref==0) {
                  toUnload--;
               }
               numEntries--;
               // prev stays put after an unlink, so it still precedes the next entry.
               current = current.next; 
            } else {
               prev = current;
               current = current.next;
            }
         }
      }
      if (v!=null) {
         // Flush the removed images outside the lock
         for(int i=0;i<v.size();i++) {
            ((Image)v.elementAt(i)).flush();
         }
      }
   }
    
   protected synchronized Entry
   findEntry(Image i) 
   {
       return (Entry)imageToEntry.get(i);
   }

   protected synchronized Entry
   findEntry(URL u) 
   {
      return (Entry)urlToEntry.get(u);
   }


   protected synchronized void
   addEntry(Entry entry) 
   {
      // New entries are prepended, so the list runs newest first.
      entry.next = first;
      first = entry;
      urlToEntry.put(entry.url,entry);
      imageToEntry.put(entry.image,entry);
      numEntries++;
   }
}
