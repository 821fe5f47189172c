/*
 * Enforces a sandbox on code loaded by a loader of a different class than the one that loaded this
 * manager, and on scripts that run through ScriptRuntime. Most checks ask isTrusted, which uses
 * classLoaderDepth to walk up the call stack to the first such foreign-loaded class or script
 * frame; -1 means none was found. Network checks compare the target host with the codebase URL
 * that getSecurityContext takes from the nearest URLClassLoader_jdk11 on the stack. The inCheck
 * flag, shared by the synchronized checks, lets the JDK work that a check triggers pass instead of
 * being refused.
 */
package ice.storm;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class SecurityManager_jdk11 extends SecurityManager
{
	/**
	 * The class of the loader that loaded this manager, left null when the bootstrap loader did; a
	 * class whose loader is null or of this class counts as local.
	 */
	private Class classLoaderClass = null;

	// Set while a check runs: what the JDK does for the check itself (loading a class, reading its
	// file or a library, looking up a host) passes then.
	protected boolean inCheck;

	// The group of the threads that code which is not trusted makes.
	private ThreadGroup untrustedThreads = new ThreadGroup("untrusted");

	public SecurityManager_jdk11()
	{
		ClassLoader cl = getClass().getClassLoader();
		if (cl != null)
		{
			classLoaderClass = cl.getClass();
		}
	}

	/**
	 * Yields the codebase URL of the nearest foreign loader when that loader is a
	 * URLClassLoader_jdk11, else null; checkConnect refuses a connection when there is no URL
	 * origin.
	 */
	public Object getSecurityContext()
	{
		ClassLoader cl = currentClassLoader();
		if (cl instanceof URLClassLoader_jdk11)
		{
			return ((URLClassLoader_jdk11) cl).getSecurityContext();
		}
		return null;
	}

	private boolean isTrusted()
	{
		// A ScriptRuntime frame also makes the depth differ from -1, so script code is not trusted
		// here and only passes where a check adds isJS.
		if (classLoaderDepth() == -1)
		{
			// The agent is local or was bootstrapped locally
			return true;
		}
		if (StormBase.isInsideTrustedMethod())
		{
			return true;
		}
		getSecurityContext();
		return false;
	}

	public synchronized void checkCreateClassLoader()
	{
		// Refuses only when the foreign class sits at depth 2, where it called the JDK method that
		// asked; foreign code farther up the stack passes.
		switch (classLoaderDepth())
		{
			case 2 : if (!isTrusted()) throw new SecurityException ("classloader");
		}
	}
	
	/**
	 * Code that is not trusted may change only its own thread and the running threads of its own
	 * group, see getThreadGroup; a thread not started yet or ended runs nothing. A thread group it
	 * may change only by its own call (depth 3): the JDK makes threads in its groups for it.
	 */
	public synchronized void checkAccess(Thread t)
	{
		// Passes for a thread that is not alive, the caller's own thread, a thread whose group is
		// untrustedThreads or inside it (parentOf counts the group itself), or trusted or script
		// code.
		if (t.isAlive() && t != Thread.currentThread() && !untrustedThreads.parentOf(t.getThreadGroup()) && !isTrusted() && !isJS())
		{
			throw new SecurityException ("thread " + t.getName());
		}
	}

	public synchronized void checkAccess(ThreadGroup t)
	{
		if (classLoaderDepth() == 3 && !untrustedThreads.parentOf(t) && !isTrusted())
		{
			throw new SecurityException ("threadgroup " + t.getName());
		}
	}

	/** The group of the new threads that code which is not trusted makes. */
	public ThreadGroup getThreadGroup()
	{
		// Placing the new threads of untrusted code in untrustedThreads is what lets checkAccess
		// grant that code control over them.
		return isTrusted() || isJS() ? super.getThreadGroup() : untrustedThreads;
	}

	public synchronized void checkExit(int status)
	{
		if (!isTrusted())
		{
			throw new SecurityException ("exit " + String.valueOf(status));
		}
	}

	public synchronized void checkExec(String cmd)
	{
		System.out.println ("Checking " + cmd);
		if (!isTrusted())
		{
			throw new SecurityException ("exec " + cmd);
		}
	}

	public synchronized void checkLink(String lib)
	{
		// This never consults isTrusted: foreign code at depth 2 or 3 may load no native library,
		// while depth -1 or deeper foreign frames pass.
		switch (classLoaderDepth())
		{
			case 2 : 
			case 3 : 
				throw new SecurityException ("link " + lib);
		}
	}

	public synchronized void checkPropertiesAccess()
	{
		switch (classLoaderDepth())
		{
			case 2 : throw new SecurityException ("properties");
		}
	}

	public synchronized void checkPropertyAccess(String s)
	{
		if (isTrusted())
		{
			return;
		}
		// Untrusted code may read every other single property; only these five names are refused.
		if (s.equals("java.home") || s.equals("java.class.path") || s.equals("user.name") || s.equals("user.home") || s.equals("user.dir")) throw new SecurityException ("properties attempt to access " + s);
	}

	public synchronized void checkRead(String s)
	{
		// Unlike the variant with a context, this passes while inCheck is set.
		if (!inCheck && !isTrusted() && !isJS())
		{
			throw new SecurityException ("file.read " + s);
		}
	}

	public synchronized void checkRead(String s, Object context)
	{
		if (!isTrusted() && !isJS())
		{
			throw new SecurityException ("file.read " + s);
		}
	}

	public synchronized void checkWrite(String s)
	{
		if (!isTrusted())
		{
			throw new SecurityException ("file.write " + s);
		}
	}

	public void checkDelete(String s)
	{
		if (!isTrusted())
		{
			throw new SecurityException ("file.delete " + s);
		}
	}

	public synchronized void checkRead(FileDescriptor fd)
	{
		// An invalid descriptor is refused even for trusted code; untrusted code passes only when
		// the socket input stream class is on the stack.
		if ((!isTrusted() && !inClass("java.net.SocketInputStream")) || !fd.valid())
		{
			throw new SecurityException ("fd.read");
		}
	}

	public synchronized void checkWrite(FileDescriptor fd)
	{
		if ((!isTrusted() && !inClass("java.net.SocketOutputStream")) || !fd.valid())
		{
			throw new SecurityException ("fd.write");
		}
	}

	public synchronized void checkListen(int port)
	{
		if (!isTrusted())
		{
			throw new SecurityException ("socket.listen " + String.valueOf(port));
		}
	}

	public synchronized void checkAccept(String host, int port)
	{
		if (!isTrusted())
		{
			throw new SecurityException ("socket.accept " + host + ":" + String.valueOf(port));
		}
	}

	public void checkMulticast(InetAddress ma)
	{
		if (!isTrusted())
		{
			throw new SecurityException ("checkmulticast");
		}
	}

	public void checkMulticast(InetAddress ma, byte b)
	{
		if (!isTrusted())
		{
			throw new SecurityException ("checkmulticast");
		}
	}

	public synchronized void checkConnect(String host, int port)
	{
		// inCheck covers the host lookups made by the private checkConnect, since InetAddress may
		// call this check again during them.
		if (inCheck || isTrusted() || isJS())
		{
			return;
		}
		Object context = getSecurityContext();
		if (context!=null && context instanceof URL)
			checkConnect(((URL) context).getHost(), host);
		else
			throw new SecurityException ("checkConnect To " + host + ":" + port);
	}

	private synchronized void checkConnect(String serverHostNameCurrent, String serverHostNameNew)
	{
		try
		{
			inCheck = true;
			// Passes on equal names or an empty target; otherwise both names are resolved and
			// compared, so with codebase host "a.test" the target "b.test" passes only if both
			// resolve to the same address; an unknown host is refused.
			if (serverHostNameCurrent.equals(serverHostNameNew) || !(serverHostNameNew.length() > 0))
			{
				return;
			}
			try
			{
				InetAddress serverNew = InetAddress.getByName(serverHostNameNew);
				InetAddress serverCurr = InetAddress.getByName(serverHostNameCurrent);
	
				if (!serverCurr.equals(serverNew))
				{
					throw new SecurityException ("checkConnect To " + serverHostNameNew + " From " + serverHostNameCurrent +
																			 "\nURL = " + getSecurityContext());
				}
				else
				{
					return;
				}
			}
			catch (UnknownHostException x)
			{
				throw new SecurityException ("checkConnect To " + serverHostNameNew + " From " + serverHostNameCurrent);
			}
		}
		finally
		{
			inCheck = false;
		}
	}

	public void checkConnect(String host, int port, Object context)
	{
		// The check without a context runs first and already enforces the codebase origin; the
		// given context is then checked too, and one that is not a URL is refused.
		checkConnect(host, port);
		if (context != null)
		{
			if (context instanceof URL)
			{
				checkConnect(((URL) context).getHost(), host);
			}
			else
			{
				throw new SecurityException ("checkConnect (unknown context). To " + host);
			}
		}
	}

	public synchronized boolean checkTopLevelWindow(Object window)
	{
		// Answers false instead of throwing, leaving the refusal to the caller.
		if (!isTrusted() && !isJS())
		{
			return false;
		}
		return true;
	}

	public synchronized void checkPackageAccess(String pkg)
	{
		// The application's loader asks this about each class it loads, also those this check needs.
		if (!inCheck)
		{
			inCheck = true;
			try
			{
				checkPackage(pkg);
			}
			finally
			{
				inCheck = false;
			}
		}
	}

	private void checkPackage(String pkg)
	{
		if (isTrusted())
		{
			return;
		}
		// Walks each dotted prefix but not the full name: for "java.awt.peer", i is 4 then 8,
		// testing "java" then "java.awt"; a name with no dot tests nothing. Boolean.getBoolean is
		// true only when the property reads "true", ignoring case.
		for (int i = pkg.indexOf('.'); i > 0; i = pkg.indexOf('.', i + 1))
		{
			String subPkg = pkg.substring (0, i);
			if (Boolean.getBoolean("package.restrict.access." + subPkg))
			{
				throw new SecurityException ("checkpackageaccess " + pkg);
			}
		}
	}

	public synchronized void checkPackageDefinition(String pkg)
	{
		if (isTrusted())
		{
			return;
		}
		// Same prefix walk as checkPackage, against the definition properties, but with no inCheck
		// guard.
		for (int i = pkg.indexOf('.'); i > 0; i = pkg.indexOf('.', i + 1))
		{
			String subPkg = pkg.substring (0, i);
			if (Boolean.getBoolean("package.restrict.definition." + subPkg))
			{
				throw new SecurityException ("checkpackagedefinition " + pkg);
			}
		}
	}

	public synchronized void checkSetFactory()
	{
		switch (classLoaderDepth())
		{
			case 2 : if (!isTrusted()) throw new SecurityException ("cannotsetfactory");
		}
	}

	public void checkPrintJobAccess()
	{
		if (!isTrusted())
		{
			throw new SecurityException ("getPrintJob");
		}
	}

	public void checkSystemClipboardAccess()
	{
		if (!isTrusted())
		{
			throw new SecurityException ("checksystemclipboardaccess");
		}
	}

	public void checkAwtEventQueueAccess()
	{
		if (!isTrusted())
		{
			throw new SecurityException ("checkawteventqueueaccess");
		}
	}

	public void checkMemberAccess(Class clazz, int which)
	{
		// Zero is Member.PUBLIC; any other kind is allowed only when no foreign loader is on the
		// stack or it is the loader of the inspected class.
		if (which != 0)
		{
			ClassLoader cl = currentClassLoader();
			if (cl != null && cl != clazz.getClassLoader())
			{
				throw new SecurityException ("checkmemberaccess");
			}
		}
	}

	public void checkSecurityAccess(String perm)
	{
		if (!isTrusted() && !inClassLoader())
		{
			throw new SecurityException ("checksecurityaccess " + perm);
		}
	}

	public int classLoaderDepth()
	{
		// When a check method here calls this, frames 0 and 1 belong to this manager, hence i - 1:
		// a foreign class at index 3 gives depth 2, the caller of the JDK method that asked. A
		// ScriptRuntime frame ends the walk even when it is loaded locally.
		Class[] classes = getClassContext();
		for (int i = 0; i < classes.length; i++)
		{
			ClassLoader cl = loaderOf(classes[i]);
			if (classes[i].getName().equals("org.mozilla.javascript.ScriptRuntime"))
			{
				// This is a JavaScript request
				return i - 1;
			}
			if (cl != null && cl.getClass() != classLoaderClass)
			{
				return i - 1;
			}
		}
		return -1;
	}

	/**
	 * Reads the loader with this manager's own rights, as JDK 1.1's manager did: the code on the
	 * stack may not hold the getClassLoader permission.
	 */
	private static ClassLoader loaderOf(final Class c)
	{
		return (ClassLoader) AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				return c.getClassLoader();
			}
		});
	}

	/**
	 * The loader of the nearest class on the stack that was not loaded by the application's own
	 * loader, or null.
	 */
	protected ClassLoader currentClassLoader()
	{
		Class[] classes = getClassContext();
		for (int i = 0; i < classes.length; i++)
		{
			ClassLoader cl = loaderOf(classes[i]);
			// Same loader test as classLoaderDepth, but yields the loader itself and ignores
			// script frames.
			if (cl != null && cl.getClass() != classLoaderClass)
			{
				return cl;
			}
		}
		return null;
	}

	protected boolean inClassLoader()
	{
		return currentClassLoader() != null;
	}

	protected boolean inClass(String name)
	{
		Class[] classes = getClassContext();
		for (int i = 0; i < classes.length; i++)
		{
			// Matches the exact class name at any depth.
			if (classes[i].getName().equals(name))
			{
				return true;
			}
		}
		return false;
	}

	private boolean isJS()
	{
		return inClass("org.mozilla.javascript.ScriptRuntime");
	}
}
