/*
 * Starts the engine on the single page named on the command line and acts as its host, taking the
 * engine's callbacks for top-level windows and its property changes. main turns a path that exists
 * locally into a file URL, then registers one Browser object as both callback and listener before
 * asking for the content. Each window is a Frame kept in a table keyed by its viewport, and
 * disposing of the last one disposes of the engine.
 */
package example;

import ice.storm.StormBase;
import ice.storm.StormCallback;
import ice.storm.Viewport;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Hashtable;

/**
 * Does what a host program does: a window for each top-level viewport the engine asks for, the
 * page title in its title bar, and the loading events on standard output.
 * Usage: Browser <file or URL>
 */
public class Browser implements StormCallback, PropertyChangeListener {

    /**
     * Set only in init; the window-closing handler and disposeTopLevelContainer both use it.
     */
    private StormBase base;
    /**
     * A raw table whose keys are Viewport objects and whose values are the Frame made for each;
     * when it becomes empty, the engine is disposed.
     */
    private final Hashtable frames = new Hashtable();	// viewport -> Frame

    public static void main(String[] args) throws Exception {
	if (args.length != 1) {
	    System.err.println("usage: Browser <file or URL>");
	    return;
	}
	String location = args[0];
	File file = new File(location);
	// Only a path that exists is converted; anything else is passed on unchanged as a URL.
	if (file.exists()) {
	    location = file.getAbsoluteFile().toURI().toURL().toExternalForm();
	}
	StormBase base = new StormBase();
	Browser browser = new Browser();
	base.setCallback(browser);
	base.addPropertyChangeListener(browser, null);
	base.renderContent(location, null, null);
    }

    public void init(StormBase base) {
	this.base = base;
    }

    public Container createTopLevelContainer(final Viewport viewport) {
	Frame frame = new Frame(viewport.getName());
	frame.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		// The frame is not disposed here; frames are removed and disposed only in
		// disposeTopLevelContainer.
		base.closeViewport(viewport.getId());
	    }
	});
	frame.setSize(800, 600);
	frame.setVisible(true);
	// Recorded so that title changes and disposal can find this frame by its viewport.
	frames.put(viewport, frame);
	return frame;
    }

    public void disposeTopLevelContainer(Viewport viewport) {
	// remove gives null for a viewport that has no frame here, and that case is skipped.
	Frame frame = (Frame) frames.remove(viewport);
	if (frame != null) {
	    frame.dispose();
	}
	// Once no frame is left, the whole engine is disposed.
	if (frames.isEmpty()) {
	    base.dispose();
	}
    }

    public void propertyChange(PropertyChangeEvent evt) {
	String name = evt.getPropertyName();
	// The source is cast to Viewport, so every property event is expected to come from a viewport.
	Viewport viewport = (Viewport) evt.getSource();
	// A title goes to the viewport's frame, and the three loading properties are printed as "name
	// viewport: value"; any other property is ignored.
	if (name.equals("title")) {
	    Frame frame = (Frame) frames.get(viewport);
	    if (frame != null) {
		frame.setTitle(String.valueOf(evt.getNewValue()));
	    }
	} else if (name.equals("location") || name.equals("statusLine") || name.equals("contentLoading")) {
	    System.out.println(name + " " + viewport.getName() + ": " + evt.getNewValue());
	}
    }
}
