package ice.scripters.es;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;
import ice.storm.Viewport;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Converts between Rhino's values and the engine's by ECMAScript's rules. The wrappers of
 * DynamicObjects are kept in their objects under this env.
 */
final class TheDynEnv extends DynEnv {

	private final TheScripter scripter;

	TheDynEnv(TheScripter scripter) {
		this.scripter = scripter;
	}

	public Scripter getScripter() {
		return scripter;
	}

	public Object wrapMethod(DynamicObject dobj, String methodName) {
		return new Method(dobj, methodName, this, scope());
	}

	public boolean toBoolean(Object a) {
		return a instanceof DynamicObject || a instanceof Scriptable || ScriptRuntime.toBoolean(a);
	}

	public double toDouble(Object a) {
		return ScriptRuntime.toNumber(toPrimitive(a, ScriptRuntime.NumberClass));
	}

	public int toInt(Object a) {
		return ScriptRuntime.toInt32(toDouble(a));
	}

	public long toLong(Object a) {
		// The cast truncates like ToInteger, NaN gives 0 and the infinities the long bounds.
		return (long) toDouble(a);
	}

	public String toStr(Object a) {
		return ScriptRuntime.toString(toPrimitive(a, ScriptRuntime.StringClass));
	}

	/**
	 * The engine's form of a script value: the DynamicObject of a wrapper, the Java object of a
	 * Java wrapper, a String for any string, an Integer for an int-valued number, null for
	 * undefined. Functions and other script objects stay as they are.
	 */
	public Object toNative(Object a) {
		if (a instanceof TheWrapper) {
			return ((TheWrapper) a).dobj;
		}
		if (a instanceof Wrapper) {
			return ((Wrapper) a).unwrap();
		}
		if (a instanceof CharSequence) {
			return a.toString();
		}
		if (a instanceof Number && !(a instanceof Integer)) {
			double d = ((Number) a).doubleValue();
			if (d == (int) d) {
				return wrapInt((int) d);
			}
			return wrapDouble(d);
		}
		return Undefined.isUndefined(a) ? null : a;
	}

	/**
	 * The int a number or a string in canonical form ("7", not "07") stands for exactly, or
	 * Long.MIN_VALUE.
	 */
	public long toPossibleInt(Object value) {
		double d;
		if (value instanceof Number) {
			d = ((Number) value).doubleValue();
		} else if (value instanceof CharSequence) {
			String s = value.toString();
			d = ScriptRuntime.toNumber(s);
			if (!s.equals(ScriptRuntime.numberToString(d, 10))) {
				return Long.MIN_VALUE;
			}
		} else {
			return Long.MIN_VALUE;
		}
		return d == (int) d ? (int) d : Long.MIN_VALUE;
	}

	/**
	 * The index a value stands for, or -1.
	 */
	public long toPossibleIndex(Object value) {
		long i = toPossibleInt(value);
		return i >= 0 ? i : -1;
	}

	public int checkBound(int value, int minInclusive, int maxInclusive) {
		if (value < minInclusive || value > maxInclusive) {
			throw ScriptRuntime.rangeError(value + " is not in " + minInclusive + ".." + maxInclusive);
		}
		return value;
	}

	/**
	 * The script value of an engine value: DynamicObjects get their one wrapper.
	 */
	Object toJS(Object v) {
		if (!(v instanceof DynamicObject)) {
			return Context.javaToJS(v, scope());
		}
		DynamicObject dobj = (DynamicObject) v;
		Object w = dobj.getScriptWrapper(this);
		if (w == null) {
			w = new TheWrapper(dobj, this, scope());
			Object old = dobj.setScriptWrapperIfAbsent(this, w);
			if (old != null) {
				w = old;
			}
		}
		return w;
	}

	/**
	 * ToPrimitive: an object gives its default value, read in a Context.
	 */
	private Object toPrimitive(Object a, Class hint) {
		if (a instanceof DynamicObject) {
			a = toJS(a);
		}
		if (!(a instanceof Scriptable)) {
			return a;
		}
		Context.enter();
		try {
			return ((Scriptable) a).getDefaultValue(hint);
		} finally {
			Context.exit();
		}
	}

	/**
	 * The global scope of the viewport whose script runs on this thread, or null.
	 */
	private Scriptable scope() {
		Viewport view = Viewport.contextView();
		DynamicObject window = view == null ? null : view.getDynamicWrapper();
		return window == null ? null : (Scriptable) window.getScriptWrapper(this);
	}

	/**
	 * A method of a DynamicObject as a script function, bound to its object; new calls it too.
	 */
	static final class Method extends BaseFunction {

		private final DynamicObject dobj;
		private final String name;
		private final TheDynEnv env;

		Method(DynamicObject dobj, String name, TheDynEnv env, Scriptable scope) {
			if (scope != null) {
				setParentScope(scope);
				setPrototype(getFunctionPrototype(scope));
			}
			this.dobj = dobj;
			this.name = name;
			this.env = env;
		}

		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			Object[] nativeArgs = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				nativeArgs[i] = env.toNative(args[i]);
			}
			Object result = dobj.execDynamicMethod(name, nativeArgs, env);
			if (result == DynamicObject.NOT_FOUND) {
				throw ScriptRuntime.typeError(name + " is not a function");
			}
			// VOID_MARK, a method with no result
			return result == null ? Undefined.instance : env.toJS(result);
		}

		public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
			Object result = call(cx, scope, null, args);
			if (!(result instanceof Scriptable)) {
				throw ScriptRuntime.typeError(name + " is not a constructor");
			}
			return (Scriptable) result;
		}

		public String getFunctionName() {
			return name;
		}
	}
}
