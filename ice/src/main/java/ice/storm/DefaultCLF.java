/*
 * Hands out one class loader per first code base: the first request for a given first URL makes a
 * loader through BrowserServices and caches it under that URL's text. Later requests with the same
 * first URL add their code bases to that loader. The cache is static, so all factories share it.
 */
package ice.storm;

import com.dassault_systemes.catweb.ice.IURLClassLoader;
import com.dassault_systemes.catweb.tools.browser.BrowserServices;

import java.net.URL;
import java.util.Hashtable;

class DefaultCLF implements URLClassLoaderFactory
{
	private static final String JDK12_LOADER = "java.net.URLClassLoader";
	private static Hashtable classLoaderTable = new Hashtable();
	private static DefaultCLF defaultInstance = null;

	/**
	 * Entry point that makes the shared default factory on first use.
	 */
	static ClassLoader newURLClassLoader(URL[] codeBases)
	{
		if (defaultInstance == null) {
			defaultInstance = new DefaultCLF();
		}
		return defaultInstance.createURLClassLoader(codeBases);
	}

	public ClassLoader createURLClassLoader(URL[] codeBases)
	{
		IURLClassLoader loader = null;
									
		// The table is shared by every factory, so it is the lock.
		synchronized (classLoaderTable)
		{
			// Null or empty code bases give null.
			if(codeBases != null && codeBases.length > 0)		
			{			
				String key = codeBases[0].toExternalForm();			
				loader = (IURLClassLoader)classLoaderTable.get(key);						
				if(loader != null)							
				{								
					loader.addURLs(codeBases);				
				}							
				else							
				{								
					loader = (IURLClassLoader) BrowserServices.get().newURLClassLoader(this, codeBases);				
					classLoaderTable.put(key, loader);			
				}		
			}		
		}
		return (ClassLoader)loader;	
	}
}
