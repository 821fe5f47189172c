/*
 * Reads the file named storm in the working directory and passes it, with that directory as a file
 * URL, to the inherited cache's loadInfos. Any failure leaves the factory as the superclass built
 * it.
 */
package ice.storm;

import com.dassault_systemes.catweb.tools.browser.BrowserServices;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

class DynamicFactory extends SimpleFactory {

   DynamicFactory () 
   {
      String base = null;
      try {
         base = BrowserServices.get().getSystemProperty("user.dir");
      } catch (RuntimeException rte) {
      }
      // A missing or unreadable user.dir property (a thrown RuntimeException leaves base null)
      // skips loading entirely.
      if (base == null) {
         return;
      }
      File baseFile = BrowserServices.get().getFile(base);
      if (baseFile.isDirectory()) {
         InputStream is = null;
         URL url;
         try {
            String path = baseFile.getAbsolutePath();
            if (File.separatorChar=='\\') {
               path = path.replace('\\','/');
               path = "file://localhost/" + path;
            } else {
               path = "file://localhost" + path;
            }
            // The trailing slash makes the URL name the directory itself, not a file within it.
            if (!path.endsWith("/")) {
               path = path + "/";
            }
            url = new URL(path);
            File fileForStorm = BrowserServices.get().getFile(baseFile.getPath() + File.separator + "storm");
            is = BrowserServices.get().newFileInputStream(fileForStorm);
            try {
               cache.loadInfos(is, url);
            } finally {
               is.close();
            }
         } catch (Exception e) {
         }
      } 
   }
}
