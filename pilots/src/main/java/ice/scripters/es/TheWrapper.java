package ice.scripters.es;

import ice.storm.DynamicObject;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script object of a DynamicObject. A read asks getDynamicValue, then the slots; a write goes
 * to setDynamicValue and is stored as a slot when that answers SETD_NOT_FOUND; indexes use the
 * int slots. The wrapper of a TheWindow is a global scope: it keeps Rhino's globals and the
 * script's own variables as its own properties, after the names the window answers.
 */
final class TheWrapper extends ScriptableObject {

	final DynamicObject dobj;
	private final TheDynEnv env;

	TheWrapper(DynamicObject dobj, TheDynEnv env, Scriptable scope) {
		this.dobj = dobj;
		this.env = env;
		if (scope != null) {
			setParentScope(scope);
			setPrototype(getObjectPrototype(scope));
		}
	}

	public String getClassName() {
		return "Object";
	}

	public Object get(String name, Scriptable start) {
		Object value = dobj.getDynamicValue(name, env);
		if (value == DynamicObject.NOT_FOUND) {
			value = dobj.getSlot(name, env);
		}
		return value == DynamicObject.NOT_FOUND ? super.get(name, start) : env.toJS(value);
	}

	public Object get(int index, Scriptable start) {
		Object value = dobj.getSlot(index, env);
		return value == DynamicObject.NOT_FOUND ? super.get(index, start) : env.toJS(value);
	}

	public boolean has(String name, Scriptable start) {
		return dobj.hasDynamicValue(name, env) || dobj.hasSlot(name, env) || super.has(name, start);
	}

	public boolean has(int index, Scriptable start) {
		return dobj.hasSlot(index, env) || super.has(index, start);
	}

	public void put(String name, Scriptable start, Object value) {
		Object v = env.toNative(value);
		if (dobj.setDynamicValue(name, v, env) == DynamicObject.SETD_NOT_FOUND) {
			if (dobj instanceof TheWindow) {
				super.put(name, start, value);
			} else {
				dobj.setSlot(name, v, env);
			}
		}
	}

	public void put(int index, Scriptable start, Object value) {
		dobj.setSlot(index, env.toNative(value), env);
	}

	public void delete(String name) {
		dobj.deleteSlot(name);
		super.delete(name);
	}

	public void delete(int index) {
		dobj.deleteSlot(index);
		super.delete(index);
	}

	public Object[] getIds() {
		Object[] own = super.getIds();
		Object[] ids = dobj.getEnumeratableIds(env, own.length);
		System.arraycopy(own, 0, ids, 0, own.length);
		return ids;
	}
}
