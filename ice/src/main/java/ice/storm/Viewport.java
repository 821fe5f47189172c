/*
 * Viewport models a tree of display areas in which each node shows either a pilot-built AWT
 * component or a frameset that lays out its child viewports. Children are attached with addChild,
 * optionally between beginFrameset and endFrameset calls that build the nested frameset structure.
 * Container assignment, disposal and name lookups recurse down the children, while HTML target
 * names and location queries climb parent links. Static state covers a counter for generated ids,
 * a context-view slot held in DynEnv and one lazily started event thread shared by every viewport.
 */
package ice.storm;

import ice.util.event_thread.EventDispatchThread;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Viewport {

	/**
	 * Private key object for the context-view slot in DynEnv, so only this class can read or
	 * replace that slot.
	 */
	private static final Object CONTEXT_VIEW_KEY= new Object();

	private String id;	// the unique id of this viewport
	private String name;	// preferred name, not necessarily unique
	protected Viewport parent= null;	// this field is only set on child viewports
	// the subviews or frames of this viewport
	protected Vector children= new Vector();
	protected DefaultPilotContext pilotContext= null;
	protected Container container= null;
	// the assigned pilot; this can also be null, especially on frameset viewports
	protected Pilot pilot= null;
	// an AWT component built by the pilot; administered by the container
	protected Component pilotComponent= null;
	// a view is either a pilot component or a frameset (not both)
	protected FramesetInfo frameset= null;
	// used temporarily to build the frameset structure
	protected FramesetInfo curFrameset= null;
	// the arbitrary object binding extension mechanism
	protected Hashtable params= null;
	// The property listener support
	protected final PropertyListenerSet propertyListeners= new PropertyListenerSet();

	/**
	 * Name used when the constructor receives null; ids still differ because the counter is
	 * appended.
	 */
	static final String NONAME= "_no_name";
	private static int viewportCounter= 0;	// To create unique ids for viewports.

	/**
	 * Example: the first viewport built with a null name gets "__" + "_no_name" + "1", that is
	 * "___no_name1".
	 */
	private static String makeDefaultId(String prefix) {
		viewportCounter++;
		return "__"+prefix+viewportCounter;
	}

	public Viewport() {
		this(null);
	}
	/**
	 * The id is derived from the name given here and is not updated by later setName calls, so
	 * finding a viewport by id keeps working after a rename.
	 */
	public Viewport(String name) {
		if (name != null){
			this.name= name;
		}
		else {
			this.name= NONAME;
		}
		this.id= makeDefaultId(this.name);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Null or empty names are ignored; the change is announced through the pilot context, not
		// the local propertyListeners, and only when a context is attached.
		if (name != null && name.length() != 0) {
			if (pilotContext != null) {
				pilotContext.firePropertyChange("nameChange", this.name, name);
			}
			this.name= name;
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyListeners.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyListeners.removePropertyChangeListener(listener);
	}
	public void removeAllPropertyChangeListeners() {
		propertyListeners.removeAllPropertyChangeListeners();
	}

	public Container getContainer() {
		return container;
	}

	/**
	 * Follows AWT parents up to the root component; returns null when no container is assigned.
	 */
	public Container getTopLevelContainer() {
		Container c= container;
		if (c != null) {
			for (;;) {
				Container parentContainer= c.getParent();
				if (parentContainer == null) {
					break;
				}
				else {
					c= parentContainer;
				}
			}
		}
		return c;
	}

	/**
	 * Every viewport in the subtree gets the same container, so frames add their components to the
	 * container of the top viewport.
	 */
	void setContainer(Container container) {
		this.container= container;
		if (children.size() > 0) {
			for (int i= 0; i < children.size(); i++) {
				((Viewport) children.elementAt(i)).setContainer(container);
			}
		}
	}

	// Arbitrary Property Extension Mechanism

	public void setProperty(Object key, Object value) {
		// The table is created on first use; Hashtable throws NullPointerException for a null key
		// or value.
		if (params == null)
            { params= new Hashtable(); }
		params.put(key, value);
	}
	public void removeProperty(Object key) {
		if (params == null) {
			return;
		}
		params.remove(key);
	}
	public Object getProperty(Object key) {
		if (params == null) {
			return null;
		}
		return params.get(key);
	}


	void setPilotContext(DefaultPilotContext pilotContext) {
		this.pilotContext= pilotContext;
	}

	PilotContext getPilotContext() {
		return pilotContext;
	}

	/**
	 * A viewport without a pilot context reports that a stop was requested.
	 */
	public boolean isStopRequested() {
		if (pilotContext != null) {
			return pilotContext.isStopRequested();
		}
		else {
			return true;
		}
	}

	/**
	 * The first call sets the root frameset; later calls nest the new frameset inside the current
	 * one and make it the insertion point until endFrameset.
	 */
	public void beginFrameset(int[] cols, int[] colUnits, int[] rows, int[] rowUnits) {
		FramesetInfo newFS= new FramesetInfo(cols, colUnits, rows, rowUnits);
		if (frameset == null) {
			frameset= newFS;
			curFrameset= newFS;
		}
		else {
			curFrameset.addChild(newFS);
			curFrameset= newFS;
		}
	}
	public void endFrameset() {
		// Moves the insertion point one level up; with no open frameset the call does nothing.
		if (curFrameset != null) {
			curFrameset= curFrameset.getParent();
		}
	}

	public void addChild(Viewport child) {
		// Once a frameset exists and its construction has been closed, further children are
		// dropped without being recorded.
		if (frameset != null && curFrameset == null) {
			return;
		}
		child.setParent(this);
		children.addElement(child);
		if (curFrameset != null) {
			FramesetInfo fs= curFrameset;
			// Climbs from the innermost open frameset to the first one with room; the outermost
			// frameset receives the child even if canAddChild is false.
			while (fs.getParent() != null && !fs.canAddChild()) {
				fs= fs.getParent();
			}
			fs.addChild(child);
		}
	}

	public Enumeration getChildren() {
		// An empty list yields null rather than an empty enumeration, so callers must check for
		// null.
		if (children.size() == 0) {
			return null;
		}
		else {
			return children.elements();
		}
	}

	public int getChildrenCount() {
		return children.size();
	}
	public Viewport getChildByIndex(int index) {
		if (0 <= index && index < children.size()) {
			return (Viewport)children.elementAt(index);
		}
		else {
			return null;
		}
	}
	int getChildIndex(Viewport child) {
		return children.indexOf(child);
	}
	private String historyId= null;
	/**
	 * A child's id is built from its index at each level going up, then the parent pilot's
	 * location. Example: child 2 of a viewport that is child 0 of the top gives "_2_0_" plus that
	 * location. The result is cached, so later moves or navigation do not change it; top-level
	 * viewports return their plain id uncached.
	 */
	String getHistoryId() {
		if (historyId != null) {
			return historyId;
		}
		Viewport parent= getParent();
		if (parent == null) {
			return id;
		}
		historyId= "";
		Viewport c= this;
		Viewport t= parent;
		while (t != null) {
			historyId= historyId +"_"+t.getChildIndex(c);
			c= t;
			t= t.getParent();
		}
		historyId= historyId +"_"+parent.getPilot().getCurrentLocation();
		return historyId;
	}
	public Viewport getParent() {
		return parent;
	}
	void setParent(Viewport parent) {
		// Only the first parent sticks; copyFramesetAndChildrenFrom writes the field directly to
		// reparent.
		if (this.parent != null) {
			return;
		}
		this.parent= parent;
	}
	public boolean isTopLevel() {
		return parent == null;
	}
	/**
	 * Pre-order walk: this viewport is visited before its children, in insertion order.
	 */
	public void iterate(ViewportVisitor v) {
		if (v == null) {
			return;
		}
		v.visit(this);
		for (int i= 0; i < children.size(); i++) {
			((Viewport) children.elementAt(i)).iterate(v);
		}
	}
	public void getViewAndAllChildren(final Vector allViews) {
		allViews.addElement(this);
		final Vector v= children;
		for (int i= 0, N= v.size(); i != N; i++) {
			final Viewport w= (Viewport)v.elementAt(i);
			w.getViewAndAllChildren(allViews);
		}
	}
	public Viewport findViewportByName(String name) {
		// This viewport is checked first, then each child subtree depth-first; a null name throws
		// NullPointerException.
		if (name.equals(id) || name.equals(this.name)) {
			return this;
		}
		for (int i= 0, N= children.size(); i != N; i++) {
			Viewport result= ((Viewport)children.elementAt(i)).findViewportByName(name);
			if (result != null) {
				return result;
			}
		}
		return null;
	}
	Viewport findViewportByHistoryId(String hid) {
		if (hid.equals(getHistoryId())) {
			return this;
		}
		for (int i= 0, N= children.size(); i != N; i++) {
			Viewport result= ((Viewport)children.elementAt(i)).findViewportByHistoryId(hid);
			if (result != null) {
				return result;
			}
		}
		return null;
	}
	public Viewport findImmediateChild(String name) {
		for (int i= 0, N= children.size(); i != N; i++) {
			Viewport child= ((Viewport)children.elementAt(i));
			if (name.equals(child.id) || name.equals(child.name)) {
				return child;
			}
		}
		return null;
	}
	public Viewport getImmediateChildWithProperty(Object key, Object value) {
		for (int i= 0, N= children.size(); i != N; i++) {
			Viewport child= ((Viewport)children.elementAt(i));
			// Values are compared by identity, not equals.
			if (child.getProperty(key) == value) {
				return child;
			}
		}
		return null;
	}

	// This method implements the HTML algorithm for targets:
	//		_top
	//		_parent
	//		_self
	//		  A targeted anchor tag will search for a view with the given name,
	//      starting with the current frame, and ending at the top-level frame.
	//      The target _self means to target the frame.
	//      The target _top means to target the top-level frame.
	//      The target _parent means to target the parent frame,
	//      except that if there is no parent frame, then the _parent
	//      will be the same as _self.
	public Viewport findViewportInTreeByName(String name) {
		// Switching on the length avoids string comparisons for names that cannot be one of the
		// reserved targets.
		switch (name.length()) {
		case 4:
			if ("_top".equals(name)) {
				Viewport t= this;
				while (true) {
					Viewport p= t.getParent();
					if (p == null) {
						return t;
					}
					else {
						t= p;
					}
				}
			}
			break;
		case 5:
			if ("_self".equals(name)) {
				return this;
			}
			break;
		case 7:
			if ("_parent".equals(name)) {
				Viewport result= getParent();
				if (result == null) {
					result= this;
				}
				return result;
			}
			break;
		default:
		}
		// Each step searches an ancestor's whole subtree, so sibling and cousin frames are found
		// before giving up at the root.
		Viewport t= this;
		do {
			Viewport r= t.findViewportByName(name);
			if (r != null) {
				return r;
			}
			t= t.getParent();
		} while (t != null);
		return null;
	}
	// The pilotComponent is the most-specific pilot component maintained by the viewport.
	public Component getPilotComponent() {
		return pilotComponent;
	}

	public Pilot getPilot() {
		return pilot;
	}

	/**
	 * Returns the first non-null pilot going from this viewport up to the root, which lets
	 * frameset viewports report the location of an enclosing pilot.
	 */
	public Pilot getParentChainPilot() {
		Viewport t= this;
		do {
			Pilot p= t.getPilot();
			if (p != null) {
				return p;
			}
			t= t.getParent();
		} while (t != null);
		return null;
	}
	/**
	 * Children are dropped and the old pilot removed with state kept (false), so the pilot context
	 * is not told to remove its pilot. The new pilot's existing component is reused through
	 * getComponent, and pilotContext must be set whenever that component is added to a container,
	 * because the location change is fired on it.
	 */
	void activatePilot(final Pilot pilot) {
		if (children.size() > 0) {
			disposeChildren(false);
		}

		removePilot(false);
		this.pilot= pilot;

		if (children.size() == 0 && this.pilot != null) {
			pilotComponent= this.pilot.getComponent();
			if (pilotComponent != null && container != null) {
				container.add(pilotComponent);
				container.validate();
				pilotContext.firePropertyChange("location", null, this.pilot.getCurrentLocation());
			}
		}
	}
	/**
	 * The previous pilot is removed with its state destroyed. While children exist no component is
	 * built; disposeChildren builds it later. With no children the pilot must be non-null.
	 */
	public void setPilot(final Pilot pilot) {
		removePilot();

		this.pilot= pilot;

		if (children.size() == 0) {
			pilotComponent= this.pilot.createComponent();
			if (pilotComponent != null && container != null) {
				container.add(pilotComponent);
				container.validate();
			}
		}
	}
	private void removePilot(boolean destroyState) {

		if (pilot == null) {
			return;
		}
		if (pilotContext != null) {
			// The pilot context is only notified when state is to be destroyed.
			if (destroyState) {
				pilotContext.removePilot();
			}
		}
		if (pilotComponent != null) {
			if (container != null) {
				container.remove(pilotComponent);
			}
			pilotComponent= null;
		}
		pilot= null;
	}
	public void removePilot() {
		removePilot(true);
	}
	public void dispose() {
		dispose(true);
	}
	/**
	 * Order matters: pilot component and children go first, while container and context are still
	 * set, and the links are cleared last.
	 */
	void dispose(boolean cleanForReuse) {
		removePilot(cleanForReuse);
		disposeChildren(cleanForReuse);
		if (pilotContext != null) {
			pilotContext.dispose();
		}
		container= null;
		parent= null;
		pilotContext= null;
	}

	public void disposeChildren() {
		disposeChildren(true);
	}
	void disposeChildren(boolean cleanForReuse) {
		for (int i= 0; i < children.size(); i++) {
			((Viewport) children.elementAt(i)).dispose(cleanForReuse);
		}
		children.removeAllElements();
		// A pilot installed while children were present gets its component built here, so the
		// viewport goes back to showing its pilot.
		if (pilot != null && pilotComponent == null) {
			pilotComponent= pilot.createComponent();
			if (pilotComponent != null && container != null) {
				container.add(pilotComponent);
				container.validate();
			}
		}
		if (frameset != null) {
			frameset.dispose();
		}
		frameset= null;
		curFrameset= null;
	}
	/**
	 * Moves rather than copies: src loses its frameset and its children list is set to null, so
	 * src must not be used for child operations afterwards.
	 */
	void copyFramesetAndChildrenFrom(Viewport src) {
		if (pilotComponent != null) {
			if (container != null) {
				container.remove(pilotComponent);
			}
			pilotComponent= null;
		}

		frameset= src.frameset;
		children= src.children;
		src.frameset= null;
		src.children= null;

		for (int i= 0; i < children.size(); i++) {
			Viewport child= (Viewport) children.elementAt(i);
			// Assigned directly because setParent ignores children that already have a parent.
			child.parent= this;
			child.setContainer(container);
		}
	}

	// Lays out the pilot component, or the frameset if there is no pilot component.
	public void viewportLayout(int x, int y, int width, int height) {
		// A pilot component takes precedence; the frameset is laid out only when there is none.
		if (pilotComponent != null) {
			pilotComponent.setBounds(x,y,width,height);
		}
		else {
			if (frameset != null) {
				frameset.layout(x,y,width,height);
			}
		}
	}

	public String getLocation() {
		Pilot p= getParentChainPilot();
		if (p != null) {
			return p.getCurrentLocation();
		}
		return null;
	}

	public URL getLocationURL() {
		Pilot p= getParentChainPilot();
		if (p != null) {
			return p.getCurrentLocationURL();
		}
		return null;
	}

	public URL getBaseURL() {
		Pilot p= getParentChainPilot();
		if (p != null) {
			return p.getBaseLocation();
		}
		return null;
	}

	// The runtime wrapper for this viewport.
	private DynamicObject dynamicWrapper;

	public DynamicObject getDynamicWrapper() {
		return dynamicWrapper;
	}

	public void setDynamicWrapper(DynamicObject newWrapper) {
		dynamicWrapper = newWrapper;
	}

	public static Viewport setContextView(Viewport view) {
		return (Viewport)DynEnv.setContextField(CONTEXT_VIEW_KEY, view);
	}

	public static Viewport contextView() {
		return (Viewport)DynEnv.getContextFieldOrNull(CONTEXT_VIEW_KEY);
	}

	public static URL getContextViewBaseURL() {
		URL url= null;
		Viewport view= Viewport.contextView();
		if (view != null) {
			url = view.getBaseURL();
		}
		return url;
	}

	/**
	 * When the pilot supplies no document object, or there is no pilot, a new DocumentProxy is
	 * returned on each call.
	 */
	public DynamicObject getDocumentObject() {
		DynamicObject documentObject= null;
		final Pilot p= getPilot();
		if (p != null) {
			documentObject= p.getDocumentObject();
		}
		if (documentObject == null) {
			documentObject= new DocumentProxy(this);
		}
		return documentObject;
	}

	// The class static event thread, shared by all viewports and created on first use.
	private volatile static EventDispatchThread eventThread;

	public EventDispatchThread getEventDispatchThread() {
		// Creation and start happen under the class lock, so only one thread is started; the
		// volatile field makes it visible to callers that read it after the block.
		synchronized (Viewport.class) {
			if (eventThread == null) {
				eventThread= new EventDispatchThread();
				eventThread.start();
			}
		}
		return eventThread;
	}

}
