package ice.scripters.es;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Viewport;

/**
 * The window of a viewport's scripts; its wrapper is their global scope. window and document are
 * its own; other names go to the members the viewport's pilot adds.
 */
final class TheWindow extends DynamicObject {

	private final Viewport view;

	TheWindow(Viewport view) {
		this.view = view;
	}

	public Object getDynamicValue(String name, DynEnv env) {
		switch (toDynamicId(name)) {
			case FIELD_MASK | FieldOnly_window:
				return this;
			case FIELD_MASK | FieldOnly_document:
				return view.getDocumentObject();
		}
		Pilot pilot = view.getPilot();
		Object value = pilot == null ? NOT_FOUND : pilot.getDynamicValueOnWindow(this, name, env);
		return value == NOT_FOUND ? super.getDynamicValue(name, env) : value;
	}

	public int setDynamicValue(String name, Object value, DynEnv env) {
		if (toDynamicId(name) != 0) {
			return SETD_IGNORE;
		}
		Pilot pilot = view.getPilot();
		return pilot == null ? SETD_NOT_FOUND : pilot.setDynamicValueOnWindow(this, name, value, env);
	}

	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		Pilot pilot = view.getPilot();
		Object result = pilot == null ? NOT_FOUND : pilot.execDynamicMethodOnWindow(this, name, args, env);
		return result == NOT_FOUND ? super.execDynamicMethod(name, args, env) : result;
	}

	private static final int
		FieldOnly_window = 1,
		FieldOnly_document = 2;

	// Returns the field id of a script name with FIELD_MASK, or 0
	private static int toDynamicId(String s) {
		String X = null;
		int id = 0;
		switch (s.length()) {
			case 6: X = "window"; id = FIELD_MASK | FieldOnly_window; break;
			case 8: X = "document"; id = FIELD_MASK | FieldOnly_document; break;
		}
		if (X != null && X.equals(s)) {
			return id;
		}
		return 0;
	}
}
