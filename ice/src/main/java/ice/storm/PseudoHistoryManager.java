package ice.storm;

import java.beans.PropertyChangeEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The default HistoryManager: a list of entries per top-level viewport. An entry is made when a
 * viewport of the tree goes somewhere new, and remembers which viewport that was and the
 * locations that all the viewports of the tree showed. A frame's first load belongs to the entry
 * of its frameset; loads from history and into iframes make no entry. A page's form state is kept
 * when it is left and given back when it is shown again from history.
 */
class PseudoHistoryManager implements HistoryManager {

    private static class Entry {
	final String historyId;	// the viewport that went somewhere
	final Hashtable locations;	// history id -> location, for the whole tree
	final Hashtable snapshots = new Hashtable();	// history id -> snapshot of the pilot

	Entry(String historyId, Hashtable locations) {
	    this.historyId = historyId;
	    this.locations = locations;
	}
    }

    private static class History {
	final Vector entries = new Vector();
	int index = -1;

	Entry current() {
	    return index < 0 ? null : (Entry) entries.elementAt(index);
	}
    }

    private final StormBase base;
    private final Hashtable histories = new Hashtable();	// top-level viewport id -> History
    private final Hashtable pendingSnapshots = new Hashtable();	// viewport -> snapshot

    PseudoHistoryManager(StormBase base) {
	this.base = base;
    }

    private static Viewport topOf(Viewport v) {
	while (v.getParent() != null) {
	    v = v.getParent();
	}
	return v;
    }

    private synchronized History historyOf(Viewport v) {
	String topId = topOf(v).getId();
	History h = (History) histories.get(topId);
	if (h == null) {
	    h = new History();
	    histories.put(topId, h);
	}
	return h;
    }

    private History historyOf(String viewportName) {
	Viewport v = base.findViewportByName(viewportName);
	return v == null ? null : historyOf(v);
    }

    public synchronized void goingSomewhere(ContentLoader loader, String viewportId) {
	Viewport v = base.findViewportByName(viewportId);
	String location = loader.getLocation();
	if (v == null || location == null || loader.isFromHistory() || loader.isIframe()) {
	    return;
	}
	History h = historyOf(v);
	Entry current = h.current();
	String hid = v.getHistoryId();
	if (current != null && !v.isTopLevel() && !current.locations.containsKey(hid)) {
	    // the first load of a frame
	    current.locations.put(hid, location);
	    return;
	}
	Hashtable locations = (current != null && !v.isTopLevel())
	    ? (Hashtable) current.locations.clone() : new Hashtable();
	locations.put(hid, location);
	h.entries.setSize(h.index + 1);
	h.entries.addElement(new Entry(hid, locations));
	h.index++;
    }

    public void reload(String viewportName) {
	Viewport v = base.findViewportByName(viewportName);
	String location = v == null ? null : v.getLocation();
	if (location != null) {
	    // queued directly: renderContent would take the same location for an anchor
	    base.stopLoading(viewportName);
	    ((DefaultPilotContext) v.getPilotContext()).queueRenderContent(new ContentLoader(location, true));
	}
    }

    public void goBack(String viewportName) {
	go(viewportName, -1);
    }

    public void goForward(String viewportName) {
	go(viewportName, 1);
    }

    /**
     * Going back changes the viewport that went somewhere in the current entry, going forward
     * the one of the next entry.
     */
    private void go(String viewportName, int step) {
	Viewport target;
	ContentLoader loader;
	synchronized (this) {
	    History h = historyOf(viewportName);
	    if (h == null || h.index + step < 0 || h.index + step >= h.entries.size()) {
		return;
	    }
	    Entry from = h.current();
	    Entry to = (Entry) h.entries.elementAt(h.index + step);
	    String hid = step < 0 ? from.historyId : to.historyId;
	    target = base.findViewportByHistoryId(hid);
	    String location = (String) to.locations.get(hid);
	    if (target == null || location == null) {
		return;
	    }
	    keepSnapshot(from, target);
	    h.index += step;
	    loader = prepareFromHistory(to, target, location);
	}
	base.renderContent(loader, target.getId());
    }

    private void keepSnapshot(Entry entry, Viewport v) {
	Pilot pilot = v.getPilot();
	Object snapshot = pilot == null ? null : pilot.getSnapshot();
	if (snapshot != null) {
	    entry.snapshots.put(v.getHistoryId(), snapshot);
	} else {
	    entry.snapshots.remove(v.getHistoryId());
	}
    }

    private ContentLoader prepareFromHistory(Entry entry, Viewport v, String location) {
	Object snapshot = entry.snapshots.get(v.getHistoryId());
	if (snapshot != null) {
	    pendingSnapshots.put(v, snapshot);
	} else {
	    pendingSnapshots.remove(v);
	}
	return new ContentLoader(location, true);
    }

    public boolean canGoBack(String viewportName) {
	History h = historyOf(viewportName);
	return h != null && h.index > 0;
    }

    public boolean canGoForward(String viewportName) {
	History h = historyOf(viewportName);
	return h != null && h.index + 1 < h.entries.size();
    }

    public synchronized void clearHistoryForViewport(Viewport viewport) {
	pendingSnapshots.remove(viewport);
	if (viewport.isTopLevel()) {
	    histories.remove(viewport.getId());
	}
    }

    public void propertyChange(PropertyChangeEvent evt) {
	if (!(evt.getSource() instanceof Viewport)) {
	    return;
	}
	Viewport v = (Viewport) evt.getSource();
	String name = evt.getPropertyName();
	Object value = evt.getNewValue();
	if ("contentLoading".equals(name) && "request".equals(value)) {
	    ContentLoader loader = (ContentLoader) evt.getOldValue();
	    if (loader != null && !loader.isFromHistory()) {
		synchronized (this) {
		    Entry current = historyOf(v).current();
		    if (current != null) {
			keepSnapshot(current, v);
		    }
		}
	    }
	} else if ("contentLoading".equals(name) && "end".equals(value)) {
	    Object snapshot = pendingSnapshots.remove(v);
	    if (snapshot != null && v.getPilot() != null) {
		v.getPilot().applySnapshot(snapshot);
	    }
	} else if ("viewport".equals(name) && "childrenReady".equals(value)) {
	    showChildrenFromHistory(v);
	}
    }

    /**
     * A frameset shown from history: each frame shows again what it showed in the current entry.
     */
    private void showChildrenFromHistory(Viewport v) {
	Vector loads = new Vector();
	synchronized (this) {
	    Entry current = historyOf(v).current();
	    Enumeration en = v.getChildren();
	    while (current != null && en != null && en.hasMoreElements()) {
		Viewport child = (Viewport) en.nextElement();
		String location = (String) current.locations.get(child.getHistoryId());
		if (location != null) {
		    loads.addElement(child);
		    loads.addElement(prepareFromHistory(current, child, location));
		}
	    }
	}
	for (int i = 0; i < loads.size(); i += 2) {
	    base.renderContent((ContentLoader) loads.elementAt(i + 1), ((Viewport) loads.elementAt(i)).getId());
	}
    }
}
