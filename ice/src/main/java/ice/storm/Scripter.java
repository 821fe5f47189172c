package ice.storm;

/**
 * Runs the scripts of one language for the viewports of a StormBase. The pilots it evaluates for
 * are its script drivers.
 */
public abstract class Scripter {

    public abstract void init(StormBase base);

    public abstract void dispose();

    public abstract void suspend();

    public abstract void resume();

    public abstract void addViewport(Viewport viewport);

    public abstract void removeViewport(Viewport viewport);

    /**
     * The viewport is about to show a new document.
     */
    public abstract void clearViewport(Viewport viewport);

    public abstract void addScriptDriver(Pilot pilot);

    public abstract void removeScriptDriver(Pilot pilot);

    public abstract Object eval(DynamicObject thisObj, String code, String sourceName, int line, Pilot pilot);

    /**
     * The code is the handler's source text or a function a script stored.
     */
    public abstract Object evalEventHandler(DynamicObject thisObj, Object code, Object event,
	String location, int line, Pilot pilot);

    /**
     * Runs what follows the scheme of a location such as "javascript:...".
     */
    public abstract Object evalCodeLocation(DynamicObject thisObj, String location, Pilot pilot);
}
