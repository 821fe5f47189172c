/*
 * Connects one viewport to StormBase as its PilotContext; most interface methods forward to the
 * base or the viewport. Loading runs on a background thread: queueRenderContent stores the newest
 * loader and starts a thread if none runs, and run takes loaders one at a time and renders them
 * through the base. stopLoading or dispose make isStopRequested true, so that thread quits at its
 * next check. state reads empty, busy or ready.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.Hashtable;

class DefaultPilotContext implements  PilotContext, Runnable
{
	private StormBase base;
	private Viewport view;
	private Thread thread;
	/**
	 * Newest loader not yet taken by run; a later queue call replaces it.
	 */
	private ContentLoader cl;
	private Object load_lock = new Object();
	String state = "empty";	
	private boolean disposed = false;
	/**
	 * Threads told to stop; run removes the current thread when it exits.
	 */
	private Hashtable threadsToStop = new Hashtable();

	DefaultPilotContext(StormBase base, Viewport viewport)
	{
		this.base = base;
		this.view = viewport;
	}

	void removePilot()
	{
		Pilot p = view.getPilot();
		if(p != null)
		{
			base.unregisterPilot(p);
			p.dispose();
		}
	}

	/**
	 * After this every loader thread of this context sees a stop request, because disposed is
	 * checked before the table.
	 */
	void dispose() {
		disposed = true;
		threadsToStop.clear();
		base.unregisterViewport(view);
	}

	/**
	 * Only the newest loader is kept: queuing A, then B before the thread takes A, renders only B.
	 */
	void queueRenderContent(ContentLoader cl1)
	{
		synchronized(load_lock)
		{
			cl = cl1;
			if (thread == null) {
				thread = new 
					Thread(this, "loader-cl-" + view.getName());
				thread.start();
			}
		}
	}

	void stopLoading() 
	{
		// The thread is detached first so a later queue call starts a fresh one, then flagged and
		// interrupted; the pilot is told to stop even when no thread runs.
		Thread thr = thread;
		thread = null;
		if (thr != null && thr.isAlive()) {
			threadsToStop.put(thr, thr);			
			thr.interrupt();
			state = "ready";
		}	
		
		Pilot pilot = view.getPilot();
		if(pilot != null)
			pilot.stopLoading();		
	}

	/**
	 * Called from a loader thread, so the answer concerns the current thread only.
	 */
	public boolean isStopRequested() {
		if (disposed) {
			return true;
		}
		Thread t = Thread.currentThread();
		return ( threadsToStop.get(t ) != null );
	}

	public void run()
	{
		while( !isStopRequested() )
		{
			ContentLoader cl1 = null;
			synchronized(load_lock){
				// The thread exits only while holding load_lock, with nothing queued or once it was
				// stopped, so a loader queued after a stop is left to the new thread. A loader
				// queued at the same moment is either taken here or finds thread null and starts a
				// new one. Only the thread still held in thread clears it and sets the state.
				if (cl == null || isStopRequested()) {
					threadsToStop.remove(Thread.currentThread());
					if (thread == Thread.currentThread()) {
						thread = null;
						state = "ready";  
					}
					return;
				} else {
					cl1 = cl;
					cl = null;
				}
			}
			// Rendering runs outside load_lock so new loaders can be queued meanwhile.
			state = "busy";
			base.do_render_content(cl1,view);
		}
		threadsToStop.remove(Thread.currentThread());
	}

	//
	// Implementation of PilotContext interface
	//
 	public String getViewportId()
	{
		return view.getId();
	}

	public Object getViewportProperty(String name)
	{
		return view.getProperty(name);
	}

	public void addViewportChild(Viewport v)
	{
		view.addChild(v);
		// Each child viewport gets its own context and so its own loader thread.
		v.setPilotContext(new DefaultPilotContext(base, v));
		base.registerViewport(v);
	}

	public Container getContainer()
	{
		return view.getContainer();
	}

	public void refresh()
	{
		Component c =view.getContainer();
		if(c!=null)
			c.repaint();
	}

	public void becameActive() 
	{
		base.setActiveViewport(this.view);
	}

	public Scripter getScripter(String lang)
	{
		return base.getScripter(lang);
	}

	/**
	 * If a scripter claims the location, its code runs in the named viewport's pilot, or in this
	 * one's when no viewport has that name; otherwise the base loads it.
	 */
	public void renderContent(String location, String dataString, String viewportName)
	{
		viewportName = mapViewportName(viewportName);
		Scripter s = base.getScripterForCodeLocation(location);
		if(s != null)
		{
			Viewport targetView = findViewportByName(viewportName);				
			if(targetView == null) targetView = view;
			s.evalCodeLocation(null ,location ,targetView.getPilot());
		}
		else
		{
			base.renderContent(location ,dataString ,viewportName);
		}
	}
	
	public void renderContent(ContentLoader cl ,String viewportName, boolean isHandlePlugin)
	{
		viewportName = mapViewportName(viewportName);
		// isHandlePlugin chooses renderContentFully over renderContent.
		if(isHandlePlugin)
			base.renderContentFully(cl, viewportName);
		else
			base.renderContent(cl, viewportName);
   }
	public void clearContent(String contentType, String viewportName )
	{
		base.clearContent(contentType,viewportName);
	}
	
	public boolean configureViewport(Viewport v)
	{
		return base.configureViewport(v, view.getId());
	}	

	public Viewport findViewportByName(String viewportName)
	{
		return base.findViewportByName(viewportName);
	}

	public void firePropertyChange(String name, Object o, Object n)
	{
		// The viewport is the event source.
		PropertyChangeEvent pce = new PropertyChangeEvent(view, name, o,n);
		base.firePropertyChangeEvent(pce);
	}

	public boolean isMimeTypeEnabled(String mimeType)
	{
		return base.isMimeTypeEnabled(mimeType);
	}	

	public ClassLoader createURLClassLoader(URL[] codeBases)
	{
		return base.getURLClassLoaderFactory().createURLClassLoader(codeBases);
	}
	
	private String mapViewportName(String viewportName)
	{
		// resolves a viewport name in this tree to its id, otherwise keeps the name
		Viewport vp = view.findViewportInTreeByName(viewportName);
		if(vp!=null)
		{
			return vp.getId();
		}
		return viewportName;
	}
}
