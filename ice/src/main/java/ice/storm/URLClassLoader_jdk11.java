/*
 * Loads classes and resources for downloaded code: the first URL is the codebase, and a second
 * URL, if any, names a jar read through JarCache_jdk11 before the codebase. Class and resource
 * lookups try the system loader first. getSecurityContext hands the codebase to
 * SecurityManager_jdk11 as the origin for its connection checks.
 */
package ice.storm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class URLClassLoader_jdk11 extends ClassLoader
{
	private URL codebase = null;
	private URL[] urls = null;

	URLClassLoader_jdk11(URL[] urls)
	{
		this.urls = urls;
		// Needs at least one URL; every URL after the first is cached, though lookups here read
		// only the jar at index 1.
		codebase = urls[0];
		// We load the rest of the JAR files as caches
		for (int i = 1; i < urls.length; i++)
			JarCache_jdk11.getInstance().addJarFile(urls[i]);
	}

	public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		Class clazz = findLoadedClass(name);
		if (clazz == null)
		{
			try
			{
				// System classes come first, so downloaded bytes cannot redefine a class the
				// system loader has.
				clazz = findSystemClass(name);
				return clazz;
			}
			catch (ClassNotFoundException x)
			{
				// ignore
			}

			try
			{
				byte[] classBytes = getResourceAsByteArray(name.replace('.', '/') + ".class");
				if (classBytes != null)
				{
					// A failure to read or define is printed and ends in the
					// ClassNotFoundException below.
					clazz = defineClass(name, classBytes, 0, classBytes.length);
				}
			}
			catch (Exception x)
			{
				x.printStackTrace();
			}
		}
		if (clazz == null)
			throw new ClassNotFoundException("Class <" + name + "> not found anywhere");
		if (resolve)
		{
			resolveClass(clazz);
		}
		return clazz;
	}

	public byte[] getResourceAsByteArray(String name)
	{
		byte[] data = null;
		if (urls.length > 1)
		{
			String res = "jar:" + urls[1] + "!/" + name;
			data = JarCache_jdk11.getInstance().getResource(res);
		}

		if (data == null && codebase != null)
		{
			try (InputStream in = (new URL(codebase, name)).openStream())
			{
				int bytesRead = 0;
				byte[] buf = new byte[4096];

				// The buffer doubles when full: a 5000-byte file fills 4096 bytes, grows to 8192,
				// takes the last 904, then read returns -1 and the copy is trimmed to 5000. An
				// IOException leaves data null.
				int read = in.read(buf, bytesRead, buf.length - bytesRead);
				while (read > 0)
				{
					bytesRead += read;
					if (bytesRead == buf.length)
					{
						byte[] temp = new byte[buf.length * 2];
						System.arraycopy(buf, 0, temp, 0, buf.length);
						buf = temp;
					}
					read = in.read(buf, bytesRead, buf.length - bytesRead);
				}
				data = new byte[bytesRead];
				System.arraycopy(buf, 0, data, 0, bytesRead);
			}
			catch (IOException ioe)
			{
			}
		}
		return data;
	}

	public URL getResource(String name)
	{
		URL url = ClassLoader.getSystemResource(name);
		if (url != null)
			return url;

		if (urls.length > 1)
			try
			{
				url = new URL("jar:" + urls[1].toString() + "!/" + name);
				// The jar URL is used only when the cache holds that entry; the codebase URL below
				// is built without checking that the resource exists.
				if (JarCache_jdk11.getInstance().getResource(url.toString()) != null)
					return url;
			}
			catch (MalformedURLException x)
			{
			}

		if (codebase != null)
		{
			try
			{
				url = new URL(codebase, name);
			}
			catch (Exception x)
			{
			}
		}
		return url;
	}

	public InputStream getResourceAsStream(String name)
	{
		InputStream i = ClassLoader.getSystemResourceAsStream(name);
		if (i != null)
			return i;

		byte buffer[] = null;
		if (urls.length > 1)
		{
			buffer = getResourceAsByteArray(name);
			if (buffer != null)
				i = new ByteArrayInputStream(buffer);
		}

		if (i == null && codebase != null)
		{
			try
			{
				URL url = getResource(name);
				URLConnection c = url.openConnection();
				i = c.getInputStream();
				if (c instanceof HttpURLConnection)
				{
					HttpURLConnection httpConnection = (HttpURLConnection) c;
					int code = httpConnection.getResponseCode();

					// An HTTP error status gives null rather than the error body.
					if (code >= 400)
						i = null;
				}
			} catch (Exception x) {}
		}
		return i;
	}

	public Object getSecurityContext()
	{
		return codebase;
	}
}
