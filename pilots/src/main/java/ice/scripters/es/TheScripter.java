package ice.scripters.es;

import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * The ECMAScript scripter, on Rhino. Each viewport gets its own global scope, made at its first
 * script and dropped when the viewport shows a new document.
 */
public class TheScripter extends Scripter {

	private final TheDynEnv env = new TheDynEnv(this);
	private final Vector viewports = new Vector();
	private final Vector drivers = new Vector();
	private boolean suspended;

	public void init(StormBase base) {
	}

	public void dispose() {
		for (int i = 0; i < viewports.size(); i++) {
			clearViewport((Viewport) viewports.elementAt(i));
		}
		viewports.removeAllElements();
		drivers.removeAllElements();
	}

	public void suspend() {
		suspended = true;
	}

	public void resume() {
		suspended = false;
	}

	public void addViewport(Viewport viewport) {
		if (!viewports.contains(viewport)) {
			viewports.addElement(viewport);
		}
	}

	public void removeViewport(Viewport viewport) {
		clearViewport(viewport);
		viewports.removeElement(viewport);
	}

	public void clearViewport(Viewport viewport) {
		viewport.setDynamicWrapper(null);
	}

	public void addScriptDriver(Pilot pilot) {
		if (!drivers.contains(pilot)) {
			drivers.addElement(pilot);
		}
	}

	public void removeScriptDriver(Pilot pilot) {
		drivers.removeElement(pilot);
	}

	public Object eval(DynamicObject thisObj, String code, String sourceName, int line, Pilot pilot) {
		return run(thisObj, code, null, false, sourceName, line, pilot);
	}

	public Object evalEventHandler(DynamicObject thisObj, Object code, Object event,
		String location, int line, Pilot pilot) {
		return run(thisObj, code, event, true, location, line, pilot);
	}

	public Object evalCodeLocation(DynamicObject thisObj, String location, Pilot pilot) {
		return run(thisObj, location.substring(location.indexOf(':') + 1), null, false, location, 1, pilot);
	}

	/**
	 * Runs a script, or a handler (source text as the body of a function of event, or a
	 * function) with the given this, in the global scope of the pilot's viewport. Errors are
	 * printed and give null, as does undefined. Objects, and numbers that are no int, come back as
	 * ECMAScript's ToString shows them.
	 */
	private Object run(DynamicObject thisObj, Object code, Object event, boolean handler,
		String source, int line, Pilot pilot) {
		Viewport view = pilot == null ? null : pilot.getPilotViewport();
		if (suspended || view == null || !drivers.contains(pilot)) {
			return null;
		}
		Context cx = Context.enter();
		Viewport oldView = Viewport.setContextView(view);
		try {
			cx.setOptimizationLevel(-1);
			cx.setLanguageVersion(Context.VERSION_ES6);
			Scriptable scope = scope(view, cx);
			Scriptable self = thisObj == null ? scope : (Scriptable) env.toJS(thisObj);
			Object result;
			if (!handler) {
				Function script = (Function) cx.compileString((String) code, source, line, null);
				result = script.call(cx, scope, self, ScriptRuntime.emptyArgs);
			} else {
				Function f = code instanceof Function ? (Function) code
					: cx.compileFunction(scope, "function(event){" + code + "\n}", source, line, null);
				result = f.call(cx, scope, self, new Object[] { env.toJS(event) });
			}
			result = env.toNative(result);
			return result instanceof Scriptable || result instanceof Double ? Context.toString(result) : result;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			Viewport.setContextView(oldView);
			Context.exit();
			pilot.modifiedByScript();
		}
	}

	/**
	 * The global scope of a viewport: the wrapper of its window object, which the viewport keeps.
	 */
	private Scriptable scope(Viewport view, Context cx) {
		DynamicObject window = view.getDynamicWrapper();
		if (window == null) {
			window = new TheWindow(view);
			view.setDynamicWrapper(window);
		}
		TheWrapper scope = (TheWrapper) window.getScriptWrapper(env);
		if (scope == null) {
			scope = new TheWrapper(window, env, null);
			cx.initSafeStandardObjects(scope);
			window.setScriptWrapperIfAbsent(env, scope);
		}
		return scope;
	}
}
