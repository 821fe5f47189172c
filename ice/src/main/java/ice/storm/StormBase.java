package ice.storm;

import com.dassault_systemes.catweb.tools.browser.BrowserServices;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class StormBase {

    public static final String VERSION = "5.0.6 Enterprise edition";

    public static final String DATE = "19th February 2001";

    private static int refCounter = 0;
    private static Hashtable unloadMethods = new Hashtable();

    static { // print banner and initialize HTTP agent
	try {
	    Properties props = BrowserServices.get().getSystemProperties();

	    String verbose = props.getProperty("ice.browser.verbose");

	    // The banner is printed unless the property is exactly "false".
	    if (verbose==null || !verbose.equals("false")) {
System.out.println("IceStorm Browser "+VERSION);
System.out.println("(c) Example Vendor");
	    }

	    String agent = props.getProperty("ice.browser.http.agent");
	    if (agent==null) {
		// Example: "ICE Browser/5.0.6 Enterprise edition (Java " + java.version + "; " + os.name +
		// " " + os.version + " " + os.arch + ")".
		agent = "ICE Browser/"+VERSION
		    +" (Java "+props.getProperty("java.version")
		    +"; "+props.getProperty("os.name")
		    +" "+props.getProperty("os.version")
		    +" "+props.getProperty("os.arch")+")";
	    }

	    props.put("http.agent", agent);
	} catch (Exception exc) {};
    }

    static final Object INSIDE_TRUSTED_METHOD_KEY = new Object();

    static Object markAsTrustedMethod() {
	return DynEnv.setContextField(INSIDE_TRUSTED_METHOD_KEY,
					        Boolean.TRUE);
    }

    static void restoreTrustedMethodMark(Object oldStateOfTheMark) {
	DynEnv.setContextField(INSIDE_TRUSTED_METHOD_KEY,
					        oldStateOfTheMark);
    }

    static boolean isInsideTrustedMethod() {
	// Any non-null value counts as inside, so restoring a null mark is what clears it.
	return DynEnv.getContextFieldOrNull(INSIDE_TRUSTED_METHOD_KEY) != null;
    }

    private final Object factoryLock = new Object();

    private HistoryManager historyManager;
    private PilotFactory pilotFactory;
    private ScripterFactory scripterFactory;
    private URLClassLoaderFactory classLoaderFactory;
    private String componentToolkitName = "awt";
    private Container container;
    private StormCallback callback;

    private Hashtable scripters = new Hashtable();
    private Vector viewports = new Vector();
    private Viewport activeViewport;

    private final PropertyListenerSet globalListeners =
      new PropertyListenerSet();

    private Hashtable disabledMimeTypes = new Hashtable();

    public StormBase() {
	// Counted here and decremented in dispose; each instance must be disposed once for unload to
	// run.
	refCounter++;

	// the history manager listens to all viewports
	addPropertyChangeListener(getHistoryManager(), null);
    }


    public final synchronized void setHistoryManager(HistoryManager hm) {
	historyManager = hm;
    }

    /**
     * Gets HistoryManager associated with this Storm instance.
     */
    public final synchronized HistoryManager getHistoryManager() {
	if (historyManager==null) {
	    historyManager = new PseudoHistoryManager(this);
	}
	return historyManager;
    }




    /**
     * Sets class looking after pilot creation.
     * If none is set, a DynamicFactory is used.
     */
    public final void setPilotFactory(PilotFactory factory) {
	synchronized(factoryLock) {
	    pilotFactory = factory;
	}
    }

    /**
     * Retrieves currently used PilotFactory.
     */
    public final PilotFactory getPilotFactory() {
	synchronized(factoryLock) {
	    // If neither factory is set, one DynamicFactory serves as both pilot and scripter factory.
	    if (pilotFactory==null) {
		DynamicFactory df = new DynamicFactory();
		pilotFactory = df;
		if (scripterFactory==null) {
		    scripterFactory = df;
		}
	    }
	    return pilotFactory;
	}
    }



    /**
     * Sets class looking after scripter creation.
     */
    public final void setScripterFactory(ScripterFactory factory) {
	synchronized(factoryLock) {
	    scripterFactory = factory;
	}
    }

    /**
     * Retrieves currently used ScripterFactory.
     */
    public final ScripterFactory getScripterFactory() {
	synchronized(factoryLock) {
	    // Same sharing as in getPilotFactory: a set pilot factory is left alone, otherwise both
	    // get the new instance.
	    if (scripterFactory==null) {
		DynamicFactory df = new DynamicFactory();
		if (pilotFactory==null) {
		    pilotFactory = df;
		}
		scripterFactory = df;
	    }
	    return scripterFactory;
	}
    }



    public final void setURLClassLoaderFactory(URLClassLoaderFactory factory) {
	synchronized(factoryLock) {
	    // The first factory set is kept even if it is null, in which case a later call may still
	    // set one.
	    if (classLoaderFactory==null) {
		// only the first factory set is kept
		classLoaderFactory = factory;
	    }
	}
    }

    public final URLClassLoaderFactory getURLClassLoaderFactory() {
	synchronized(factoryLock) {
	    if (classLoaderFactory==null) {
		// Once the default has been created, later calls to setURLClassLoaderFactory are ignored.
		return classLoaderFactory=new DefaultCLF();
	    }
	    return classLoaderFactory;
	}
    }


    /**
     * Sets GUI toolkit name to use.
     * @param toolkitName GUI toolkit name, "awt" by default
     */
    public final void setComponentToolkitName(String toolkitName) {
	componentToolkitName = toolkitName;
    }

    public final String getComponentToolkitName() {
	return componentToolkitName;
    }


    /**
     * Binds storm to the given container.
     * Does nothing if a container or a callback is already set.
     * @param cont Render container.
     * @param viewportName Name of the viewport created for this container.
     */
    public final void setContainer(Container cont, String viewportName) {
	if (callback!=null || container!=null) {
	    // container is already set
	    return;
	}

	container = cont;
	// create default viewport for this window
	Viewport v = new Viewport(viewportName);
	configureViewport(v, null);
    }

    /**
     * Retrieves the container this Storm instance is bound to.
     * The argument is ignored.
     */
    public final Container getContainer(Container parent) {
	return container;
    }


     //-- multiviewport management
    public final void setCallback(StormCallback callback) {
	// A callback and a container exclude each other; whichever is set first wins.
	if (container!=null) {
	    // container is already set
	    return;
	}
	this.callback = callback;
	// init is called on the argument directly, so callback must be non-null.
	this.callback.init(this);
    }

    public final StormCallback getCallback() {
	return callback;
    }


    /**
     * Sets default viewport for render requests.
     */
    public void setActiveViewport(Viewport view) {
	activeViewport = view;
    }

    /**
     * Retrieves default viewport.
     */
    public Viewport getActiveViewport() {
	return activeViewport;
    }


    /**
     * Add a PropertyChangeListener to the listener list.
     * The listener is registered for viewport-related properties.
     *
     * @param listener  The PropertyChangeListener to be added
     * @param viewportName  Name of the viewport to watch.
     *        If this parameter is null, the listener will be registered
     *        for all viewports.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener,
      String viewportName) {
	if (viewportName==null) {
	    // register for all viewports
	    globalListeners.addPropertyChangeListener(listener);
	} else {
	    Viewport v = findViewportByName(viewportName);
	    // A name matching no viewport is silently ignored.
	    if (v!=null) {
		v.addPropertyChangeListener(listener);
	    };
	}
    }

    /**
     * Remove a PropertyChangeListener from the listener list.
     *
     * @param listener  The PropertyChangeListener to be removed
     * @param viewportName Name of the viewport this listener was
     *        registered with.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener,
      String viewportName) {
	if (viewportName==null) {
	    // unregister from all viewports
	    globalListeners.removePropertyChangeListener(listener);
	} else {
	    Viewport v = findViewportByName(viewportName);
	    if (v!=null) {
		v.removePropertyChangeListener(listener);
	    };
	}
    }


    /**
     * Fires P.C. event to all levels of viewports.
     */
    boolean firePropertyChangeEvent(PropertyChangeEvent evt) {
	Viewport v = (Viewport)evt.getSource();

	// traverse up to the top view
	boolean accepted = true;
	for (; v!=null; v=v.getParent()) {
	    // &= is not short-circuited, so every level from the source viewport up to the top still
	    // gets the event even after one returns false; the result is true only if all of them and
	    // the global listeners returned true.
	    accepted &= v.propertyListeners.firePropertyChangeEvent(evt);
	}
	// now forward info to global listeners
	accepted &= globalListeners.firePropertyChangeEvent(evt);
	return accepted;
    }

    /**
     * Returns true if MIME type can be handled by one of the plugged pilots.
     * If MIME type is contained in disabled MIME types table, return value is
     * always false.
     * @param mimeType MIME type
     */
    public boolean isMimeTypeEnabled(String mimeType) {
	boolean enabled = false;
	// A disabled type is reported off even if a pilot supports it.
	if (!disabledMimeTypes.containsKey(mimeType)) {
	    PilotFactory factory = getPilotFactory();
	    // try to locate a pilot supporting the given content/MIME type
	    if (factory!=null) {
		Enumeration en = factory.getAllPilotInfos();
		while (en!=null && en.hasMoreElements()) {
		    PilotInfo info = (PilotInfo)en.nextElement();
		    if (info.isSupportedContentType(mimeType)) {
			enabled = true;
			break;
		    }
		}
	    }
	}
	return enabled;
    }

    /**
     * Enables or disables support for the given MIME type.
     * @param mimeType MIME type to play with.
     * @param state If true, MIME type is enabled.
     */
    public void setMimeTypeEnabled(String mimeType, boolean state) {
	Object o = disabledMimeTypes.get(mimeType);

	// Repeated calls with the same state change nothing.
	if (o!=null && state==true) {
	    disabledMimeTypes.remove(mimeType);
	} else if (o==null && state==false) {
	    disabledMimeTypes.put(mimeType, mimeType);
	}
    }


    /**
     * Queues the given content for rendering into the given viewport.
     * Any loading currently going on in the viewport is stopped first.
     * @param location Location of the document to parse and render.
     * @param contentType MIME type of the document
     * @param viewportName The name of the viewport to render to.
     */
    public void renderContent(String location, String contentType,
      String viewportName) {

	Viewport view = null;
	ContentLoader l = null;

	PilotContext context = null;
	synchronized(this) {
	    view = prepare_viewport(viewportName);
	    if (view==null) {
		// no viewport available
		return;
	    }

	    try {
		URL baseLoc = null;
		Pilot pilot = view.getPilot();
		if (pilot!=null) {
		    baseLoc = pilot.getBaseLocation();
		}
		l = new ContentLoader(baseLoc, location, contentType);
		if (pilot!=null) {
		    l.setReferer(pilot.getCurrentLocation());
		}
	    } catch (Exception exc) {
		exc.printStackTrace();
		return;
	    }
	    // The anchor shortcut is taken only without post data; posting to the current file always
	    // goes through a full load.
	    if (checkForAnchors(l, view) && l.getPostData()==null){
		// as result of anchor, the requested page is
		// already loaded, so there's no need to continue
		return;
	    }
	    stopLoading(view.getId());
	    context = view.getPilotContext();
	    ((DefaultPilotContext)context).queueRenderContent(l);
	}

	// Fired after the lock is released, so listeners run without holding this instance's monitor.
	context.firePropertyChange("viewport", null, "ready");
    }

    /**
     * Checks if the given URL supplied in the loader can be
     * interpreted as anchor only.
     * If yes, this fragment is loaded into the given viewport
     * using pilot capabilities.
     * Moreover, if yes, the anchored page is added as history entry.
     * @return true if anchored fragment is already loaded.
     */
    private boolean checkForAnchors(ContentLoader loader, Viewport view) {
	boolean loaded = false;
	try {
	    URL url = loader.getURL();
	    String refId = url.getRef();
	    Pilot pilot = view.getPilot();
	    if (pilot==null) {
		// loaded = false
	    } else {
		URL currUrl = pilot.getBaseLocation();
		// The reference part is ignored, so a URL to the current file with any or no fragment
		// counts as anchor-only, unless it is posted to. The history entry is recorded before
		// jumping to the fragment.
		if (sameFile(url, currUrl) && !loader.isPost()) {
		    getHistoryManager().goingSomewhere(loader, view.getId());
		    pilot.gotoRef(refId);
		    loaded = true;
		}
	    }
	} catch (Exception exc) {
	    // ignore this stuff - not anchored fragment
	}
	return loaded;
    }


    /**
     * Checks whether protocol, host, port and file are the same.
     * The reference part is not compared.
     */
    private boolean sameFile(URL url, URL currUrl) {
	if (!url.getProtocol().equals(currUrl.getProtocol()))
	    return false;

	String host = url.getHost();
	String chost = currUrl.getHost();

	// Two null hosts match; one null and one non-null do not.
	if (host!=null && chost!=null) {
	    if (!host.equals(chost)) {
		return false;
	    }
	} else if (host!=chost) {
	    return false;
	}

	if (url.getPort()!=currUrl.getPort()) {
	    return false;
	}

	// getFile includes the query, so "/a?x=1" and "/a?x=2" are different files.
	String url_file = url.getFile();
	String curr_file = currUrl.getFile();
	if (url_file!=null && curr_file!=null) {
	    if (!url_file.equals(curr_file)) {
		return false;
	    }
	} else if (url_file!=curr_file) {
	    return false;
	}
	return true;
    }

    /**
     * Queues the resource spec from loader for rendering in the part
     * of the application's window.
     * Any loading currently going on in the viewport is stopped first.
     * @param loader Resource/document used for rendering.
     * @param viewportName Name of the viewport associated with application's
     *        window assigned to this Storm instance
     */
    public void renderContent(ContentLoader loader, String viewportName) {
	Viewport view = null;
	PilotContext context = null;
	synchronized(this) {
	    view = prepare_viewport(viewportName);
	    if (view==null) {
		// no viewport available
		return;
	    }
	    // check for anchor loading (can be shortcircuited)
	    if (checkForAnchors(loader, view) && loader.getPostData()==null) {
		// as result of anchor, the requested page is
		// already loaded, so there's no need to continue
		return;
	    }

	    stopLoading(view.getId());
	    context = view.getPilotContext();
	    ((DefaultPilotContext)context).queueRenderContent(loader);
	}

	context.firePropertyChange("viewport", null, "ready");
    }

    /**
     * Parses resource spec from loader and renders it in the part
     * of the application's window.
     * Any content currently assigned to viewport is disposed before
     * new one is loaded.
     * This call is blocking and runs as a trusted method.
     * @param loader Resource/document used for rendering.
     * @param viewportName Name of the viewport associated with application's
     *        window assigned to this Storm instance
     */
    public void renderContentFully(ContentLoader loader, String viewportName) {
	Viewport view = null;
	// The old mark is kept and put back in the finally block, so a nested trusted call leaves the
	// outer call still marked, and an outermost call restores the previous unmarked value.
	Object oldMark = markAsTrustedMethod();
	try {
	    PilotContext context = null;
	    synchronized(this) {
		view = prepare_viewport(viewportName);
		if (view==null) {
		    // no viewport available
		    return;
		}
		// check for anchor loading (can be shortcircuited)
		if (checkForAnchors(loader, view) && loader.getPostData()==null) {
		    // as result of anchor, the requested page is
		    // already loaded, so there's no need to continue
		    return;
		}

		stopLoading(view.getId());
		do_render_content(loader, view);
		context = view.getPilotContext();
	    }

	    context.firePropertyChange("viewport", null, "ready");
	} finally {
	    restoreTrustedMethodMark(oldMark);
	}
    }

    /**
     * Remove existing rendering from viewport and set it to new state.
     * @param contentType MIME type being used.
     * @param viewportName Name of the viewport associated with application's
     *        window assigned to this Storm instance
     */
    public void clearContent(String contentType, String viewportName) {
	Viewport view = null;
	PilotContext context = null;
	synchronized(this) {
	    // Unlike rendering, loading is stopped before the viewport is looked up or created.
	    stopLoading(viewportName);
	    view = prepare_viewport(viewportName);
	    if (view==null) {
		// no viewport available
		return;
	    }
	    do_clear_content(null, contentType, view);
	    context = view.getPilotContext();
	}
	context.firePropertyChange("viewport", null, "ready");
    }

    private Viewport prepare_viewport(String viewportName) {
	Viewport view = null;
	// A null name reuses the sole viewport only when bound to a container with exactly one
	// top-level viewport; otherwise a new viewport is created.
	if (viewportName!=null) {
	    // external call from user code
	    view = findViewportByName(viewportName);
	} else if (container!=null && viewports.size()==1) {
	    // initial null viewport loading
	    view = (Viewport)viewports.elementAt(0);
	}

	// test if viewport available, else create it
	if (view==null) {
	    // "_blank" gets an unnamed viewport
	    if ("_blank".equals(viewportName)) {
		viewportName = null;
	    }

	    view = new Viewport(viewportName);
	    if (!configureViewport(view, view.getId())) {
		// Null when no container could be assigned, e.g. a container-bound instance that already
		// has its one viewport.
		return null;
	    }
	}
	return view;
    }

    void do_clear_content(ContentLoader loader, String contentType, Viewport view) {

	boolean disabled = disabledMimeTypes.containsKey(contentType);

	synchronized(this) {
	    view.disposeChildren();
	}

	Pilot pilot = view.getPilot();
	if (pilot!=null) {
	    // pilot is associated with viewport
	    if (disabled || !getPilotFactory().isContentTypeSupported(pilot,loader,contentType)) {
		// On stop the old, unsupported pilot is left attached and the scripters are not told to
		// clear the viewport.
		if (view.isStopRequested()) {
		    return;
		}

		view.removePilot();
		pilot = null;
	    } else {
		// reuse this pilot
		if (loader!=null) {
		    contentType = loader.getContentType();
		}

		pilot.clear(contentType);
	    }
	}

	// Scripters are told to clear the viewport both when the pilot is reused and when it is
	// replaced.
	synchronized(this) {
	    reqClearViewport(view);
	}

	if (pilot==null) {
	    // assign different pilot
	    // generate P&C event
	    firePropertyChangeEvent(new PropertyChangeEvent(view,
		    "pilotLoading",null,"begin"));

	    Pilot pilot2;
	    // A disabled type always gets the "application/disabled" pilot, whatever the loader says.
	    if (disabled) {
		pilot2=getPilotFactory().createPilot("application/disabled");
	    } else
	    if (loader!=null) {
		// load pilot according to the given content loader
		// this can be more specific than contentType string itself
		pilot2 = getPilotFactory().createPilot(loader);
		contentType = loader.getContentType();
	    } else {
		// only content/MIME type String is given
		pilot2 = getPilotFactory().createPilot(contentType);
	    }

	    // The viewport is left without a pilot here, since the old one was already removed.
	    if (pilot2==null) {
		// unable to load pilot
		firePropertyChangeEvent(new PropertyChangeEvent(view,
		      "pilotLoading",null, "error"));
		return;
	    }

	    // Registered before the stop check, so the class's unload method is kept even if this
	    // pilot is then dropped.
	    registerUnloadable(pilot2.getClass());

	    if (view.isStopRequested()) {
		return;
	    }

	    // -- attach pilot --
	    pilot2.init(view.getPilotContext(), componentToolkitName);
	    view.setPilot(pilot2);

	    // new pilot sends notification to all scripters
	    registerPilot(pilot2);
	    pilot2.clear(contentType);

	    // generate P&C event
	    firePropertyChangeEvent(new PropertyChangeEvent(view,
		  "pilotLoading", null, "end"));
	}
    }

    void do_render_content(ContentLoader loader, Viewport view) {
	// Any listener on the path returning false vetoes the load; nothing is cleared or parsed then.
	if (!firePropertyChangeEvent(new PropertyChangeEvent(view, "contentLoading",loader,"request"))) {
	    // generate P&C request loading event
	    // the request was vetoed by a listener
	    return;
	}

	// generate P&C connect loading event
	firePropertyChangeEvent(new PropertyChangeEvent(view, "contentLoading", null, "connect"));

	int isException = 0;

	// external content is not rendered here
	if ( loader.getContentType().equals("application/external") ) return;

	// test stop
	if (view.isStopRequested()) {
	    return;
	}

	// first can only clear contents...
	do_clear_content(loader, loader.getContentType(), view);

	if (view.isStopRequested()) {
	    return;
	}

	Pilot pilot = view.getPilot();
	// The history entry is made after clearing and before parsing, so a failed parse still leaves
	// an entry.
	getHistoryManager().goingSomewhere(loader, view.getId());

	if (view.isStopRequested()) {
	    return;
	}

	// loader already failed, don't parse
	if (loader.getException()!=null) {
	    isException = 1;
	}

	if (isException==0) {
	    try {
		// generate P&C begin loading event
		firePropertyChangeEvent(new PropertyChangeEvent(view,
			"contentLoading",null,"begin"));

		// A location already shown by one ancestor is still parsed; only a second ancestor showing
		// it stops parsing. Example: "a.html" whose parent shows "a.html" is parsed; if the
		// grandparent shows it too, it is skipped. The "end" event is still fired when parsing is
		// skipped.
		if (!isRecursiveLoading(view, loader)) {
		    pilot.parse(loader);
		}

		// generate P&C end loading event
		firePropertyChangeEvent(new PropertyChangeEvent(view
		    , "contentLoading",null,"end"));
	    } catch (Exception exc) {
		isException = 1;
		// The first exception is kept; a parse failure does not overwrite one the loader already
		// holds.
		if (loader.getException()==null) {
		    loader.setException(exc);
		}
	    }
	}

	if (isException!=0) {
	    // generate P&C loading error event
	    firePropertyChangeEvent(new PropertyChangeEvent(view,
		    "contentLoading", loader,"error"));
	}
    }

    private final boolean isRecursiveLoading(Viewport view, ContentLoader loader) {
	String loc = loader.getLocation();
	if (loc==null) return false;
	int recurseDepth = 0;
	for (Viewport v=view.getParent(); v!=null; v=v.getParent()) {
	    Pilot p = v.getPilot();
	    if (p==null) continue;

	    String loc2 = p.getCurrentLocation();
	    if (loc2==null) continue;

	    if (loc.equals(loc2)) {
		recurseDepth++;
		if (recurseDepth>1) {
		    return true;
		}
	    }
	}
	return false;
    }



    //--- loader stack management - a.k.a. History management
    /**
     * Reloads current page.
     * @param viewportName Name of the viewport associated with application's
     *        window assigned to this Storm instance
     */
    public void reload(String viewportName) {
	getHistoryManager().reload(viewportName);
    }
    /**
     * Goes back in history.
     * @param viewportName Name of the viewport associated with application's
     *        window assigned to this Storm instance
     */
    public void goBack(String viewportName) {
	getHistoryManager().goBack(viewportName);
    }
    /**
     * Tells whether going back in history is possible.
     * @param viewportName Name of the viewport associated with application's
     *        window assigned to this Storm instance
     */
    public boolean canGoBack(String viewportName) {
	return getHistoryManager().canGoBack(viewportName);
    }
    /**
     * Goes forward in history.
     * @param viewportName Name of the viewport associated with application's
     *        window assigned to this Storm instance
     */
    public void goForward(String viewportName) {
	getHistoryManager().goForward(viewportName);
    }
    /**
     * Tells whether going forward in history is possible.
     * @param viewportName Name of the viewport associated with application's
     *        window assigned to this Storm instance
     */
    public boolean canGoForward(String viewportName) {
	return getHistoryManager().canGoForward(viewportName);
    }


    //-- multiviewport management

    /** Configures the given Viewport.
      * If a viewport with the given name exists, its children are replaced
      * by the children of <b>view</b>. Otherwise <b>view</b> is added as
      * a top level viewport, using either the callback or the bound container.
      * The active viewport is reset.
      * @param view Viewport to configure
      * @param viewportName Name of an existing viewport to update, or null
      * @return false if no container could be assigned to the viewport
      */
    public synchronized boolean configureViewport(Viewport view, String viewportName) {
	activeViewport = null;
	Viewport curr = null;
	if (viewportName!=null) {
	    curr = findViewportByName(viewportName);
	}
	if (curr!=null) {
	    curr.disposeChildren();

	    // kill all Viewport subframes and add the new ones!
	    Enumeration children = view.getChildren();
	    if (children!=null) {

		curr.copyFramesetAndChildrenFrom(view);

		// set up and register the new children
		while (children.hasMoreElements()) {
		    Viewport child = (Viewport)children.nextElement();
		    // Each new child, with its own subtree, gets a fresh context, then is announced to all
		    // scripters.
		    process_new_viewport(child);
		    registerViewport(child);
		}
	    }
	} else if (callback!=null) {
	    // The view is in the list while the callback builds its container, and is taken out again
	    // if none is returned.
	    viewports.addElement(view);
	    Container cont = callback.createTopLevelContainer(view);
	    if (cont==null) {
		viewports.removeElement(view);
		return false;
	    }
	    view.setContainer(cont);
	    process_new_viewport(view);

	    cont.setLayout(new ViewportLayoutManager(view));

	    registerViewport(view);
	} else if (container!=null) {
	    // some browser window is already opened
	    // we can't open one more
	    if (viewports.size()>0) {
		return false;
	    }
	    viewports.addElement(view);
	    process_new_viewport(view);

	    view.setContainer(container);

	    container.setLayout(new ViewportLayoutManager(view));

	    registerViewport(view);
	}
	return true;
    }

	    /**
	      Returns viewport class with the given name.
	     @param viewportName viewport name or id to search for.
	     */
    public synchronized Viewport findViewportByName(String viewportName) {
	Viewport vpt = null;
	// Top-level viewports are searched in the order added; the first match wins.
	for (int i=0; i<viewports.size() && vpt==null; i++) {
	    vpt = ((Viewport)viewports.elementAt(i))
		      .findViewportByName(viewportName);
	}
	return vpt;
    }

    //NON-PUBLIC
    synchronized Viewport findViewportByHistoryId(String historyId) {
        Viewport vpt = null;
        for (int i=0; i<viewports.size() && vpt==null; i++) {
            vpt = ((Viewport)viewports.elementAt(i))
                      .findViewportByHistoryId(historyId);
        }
        return vpt;
    }

    public synchronized void getAllVieports(Vector v) {
	int sz = viewports.size();
	// Appends the top-level viewports and all their descendants to the caller's vector.
	for (int i=0; i!=sz; i++) {
	    ((Viewport)viewports.elementAt(i)).getViewAndAllChildren(v);
	}
    }




    /**
      * Closes given top level viewport.
      * The viewport associated with this viewport name or id is removed
      * and disposed.
      * @param viewportName The name of the viewport to close.
      */
    public synchronized void closeViewport(String viewportName) {
	activeViewport = null;
	Viewport curr = null;
	for (int i=0; i<viewports.size(); i++) {
	    Viewport v = (Viewport)viewports.elementAt(i);
	    // Only top-level viewports are matched, by id or by name.
	    if (v.getId().equals(viewportName) ||
		v.getName().equals(viewportName)) {
		curr = v;
		break;
	    }
	}
	if (curr==null) {
	    return;
	}
	viewports.removeElement(curr);
	curr.dispose();

	if (callback!=null) {
	    callback.disposeTopLevelContainer(curr);
	}
    }

    public synchronized String getViewportState(String viewportName) {
	  Viewport v = findViewportByName(viewportName);
	  if (v==null) {
	      return null;
	  }
	  PilotContext pc = v.getPilotContext();
	  if (pc==null) {
	      return null;
	  }
	  return ((DefaultPilotContext)pc).state;
    }

    /**
      * Stops document loading associated with named viewport
      * and all its children.
      * @param viewportName The name of the viewport from which to stop
      */
    public synchronized void stopLoading(String viewportName) {
	Viewport view = findViewportByName(viewportName);
	if (view!=null) {
	    // generate event
	    firePropertyChangeEvent(new PropertyChangeEvent(view,"contentLoading",null,"stop"));
	    process_stop_loading(view);
	}
    }

    private void process_stop_loading(Viewport view) {
	DefaultPilotContext ctx = (DefaultPilotContext)view.getPilotContext();
	if (ctx==null) {
	    // no pilot context
	    return;
	}
	ctx.stopLoading();

	Enumeration en = view.getChildren();
	while (en!=null && en.hasMoreElements()) {
	    Viewport child = (Viewport)en.nextElement();
	    process_stop_loading(child);
	}
    }



    /**
      * Removes all viewports and disposes all scripters and pilots
      * associated with this instance of Storm.
      * When the last instance is disposed, the registered unload
      * methods are called.
      */
    public synchronized void dispose() {
	// dispose all scripters
	Enumeration en1 = scripters.elements();
	while (en1.hasMoreElements()) {
	    Scripter s = (Scripter)en1.nextElement();
	    // Scripters are disposed before the viewports and their pilots.
	    s.dispose();
	}
	scripters.clear();
	activeViewport = null;

	en1 = viewports.elements();
	while (en1.hasMoreElements()) {
	    Viewport v = (Viewport)en1.nextElement();
		v.dispose();
	}
	viewports.removeAllElements();

	// The counter is shared by all instances; the registered unload methods run only when the last
	// one is disposed.
	refCounter--;

	if (refCounter==0) {
	    unload();
	}
    }

    public static void unload() {
	if (unloadMethods!=null) {
	    Enumeration en2 = unloadMethods.elements();
	    Object[] args = null;
	    while (en2.hasMoreElements()) {
		Method meth = (Method)en2.nextElement();
		try {
		    // Each method is called with no target and no arguments, so only a static unload
		    // method runs; failures are ignored.
		    meth.invoke(null, args);
		} catch (Exception exc) {
		    // ignore the exception - the only thing is that unload
		    // was not called
		}
	    }
	    unloadMethods.clear();
	    // After this, unloadMethods is null until registerUnloadable creates a new table.
	    unloadMethods = null;
	}
    }



    private static void registerUnloadable(Class cl) {
	if (unloadMethods==null) {
	    unloadMethods = new Hashtable();
	}
	// Keyed by class name, so each class is looked up once.
	String key = cl.getName();
	if (!unloadMethods.containsKey(key)) {
	    try {
		// getMethod finds only a public unload with no parameters.
		unloadMethods.put(key, cl.getMethod("unload", null));
	    } catch (NoSuchMethodException exc) {
		// class has no unload method, nothing to register
	    }
	}
    }

    /**
      * Suspends all scripters and the pilots of the top level viewports.
      */
    public synchronized void suspend() {
	Enumeration en = scripters.elements();
	while (en.hasMoreElements()) {
	    ((Scripter)en.nextElement()).suspend();
	}
	// Only the pilots of top-level viewports are suspended, not those of child viewports.
	en = viewports.elements();
	while (en.hasMoreElements()) {
	    Viewport v = (Viewport)en.nextElement();
	    Pilot pilot = v.getPilot();
	    if (pilot!=null) {
		pilot.suspend();
	    }
	}

    }

    /**
      * Resumes all scripters and the pilots of the top level viewports.
      * This method shall be called only if Storm instance has been
      * <i>suspended</i>.
      */
    public synchronized void resume() {
	// scripters
	Enumeration en = scripters.elements();
	while (en.hasMoreElements()) {
	    ((Scripter)en.nextElement()).resume();
	}
	// pilots
	en = viewports.elements();
	// Mirrors suspend: child viewports' pilots are not resumed here.
	while (en.hasMoreElements()) {
	    Viewport v = (Viewport)en.nextElement();
	    Pilot pilot = v.getPilot();
	    if (pilot!=null) {
		pilot.resume();
	    }
	}
    }



    public Scripter getScripterForCodeLocation(String location) {
	// the scripter name precedes the first ':'
	int pos = location.indexOf(':');
	// The name is the text before the first colon: "javascript:f()" gives "javascript"; no colon,
	// or a leading one, gives null.
	if (pos>0) {
	    return getScripter(location.substring(0, pos));
	}
	return null;
    }

    //-- ScripterRegistry interface --
    /**
     * Creates or returns already existing scripter corresponding to the
     * given scripter name/type.
     * A newly created scripter is assigned to all viewports.
     * @param lang Name of the scripting language this scripter
     *        should handle.
     */
    public synchronized Scripter getScripter(String lang) {
	ScripterInfo info = getScripterFactory().getScripterInfo(lang);
	if (info==null) {
	    return null;
	}

	// check if scripter is already registered
	Scripter scr = (Scripter)scripters.get(info);
	if (scr!=null) {
	    return scr;
	}

	// create scripter
	scr = getScripterFactory().createScripter(lang);
	if (scr==null) {
	    return null;
	}

	registerUnloadable(scr.getClass());

	// Stored before init, so a nested getScripter for the same language from init on this thread
	// gets this one.
	scripters.put(info,scr);
	scr.init(this);
	// for all viewports assign script driver for it
	Enumeration vpts = viewports.elements();
	while (vpts.hasMoreElements()) {
	    Viewport v = (Viewport)vpts.nextElement();
	    // The scripter is added to top-level viewports only, but gets a script driver for every
	    // pilot in each subtree.
	    scr.addViewport(v);
	    process_new_scripter(scr, v);
	}
	return scr;
    }

    private void process_new_scripter(Scripter scr, Viewport v) {
	Pilot pilot = v.getPilot();
	if (pilot!=null) {
	    scr.addScriptDriver(pilot);
	}
	Enumeration en = v.getChildren();
	while (en!=null && en.hasMoreElements()) {
	    Viewport ch = (Viewport)en.nextElement();
	    process_new_scripter(scr, ch);
	}
    }

    private void process_new_viewport(Viewport v) {
	// set/update context
	v.setPilotContext(new DefaultPilotContext(this, v));
	Enumeration en = v.getChildren();
	while (en!=null && en.hasMoreElements()) {
	    Viewport ch = (Viewport)en.nextElement();
	    process_new_viewport(ch);
	}
    }

    private void registerPilot(Pilot pilot) {
	Enumeration en = scripters.elements();
	while (en.hasMoreElements()) {
	    Scripter sc = (Scripter)en.nextElement();
	    sc.addScriptDriver(pilot);
	}
    }

    void unregisterPilot(Pilot pilot) {
	Enumeration en = scripters.elements();
	while (en.hasMoreElements()) {
	    Scripter sc = (Scripter)en.nextElement();
	    sc.removeScriptDriver(pilot);
	}
    }

    void registerViewport(Viewport v) {
	Enumeration en = scripters.elements();
	while (en.hasMoreElements()) {
	    Scripter sc = (Scripter)en.nextElement();
	    sc.addViewport(v);
	}
    }



    void unregisterViewport(Viewport view) {
        // The viewport's history and all its listeners are dropped before scripters let go of it.
        getHistoryManager().clearHistoryForViewport(view);
	view.removeAllPropertyChangeListeners();
	Enumeration en = scripters.elements();
	while (en.hasMoreElements()) {
	    Scripter sc = (Scripter)en.nextElement();
	    sc.removeViewport(view);
	}
    }


    private void reqClearViewport(Viewport v) {
	Enumeration en = scripters.elements();
	while (en.hasMoreElements()) {
	    Scripter sc = (Scripter)en.nextElement();
	    sc.clearViewport(v);
	}
    }

}
