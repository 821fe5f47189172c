/*
 * Checks TheDynEnv's ECMAScript conversions directly and runs script through TheScripter against
 * DynamicObjects defined here. The constructor ties the Viewport "t" to an anonymous Pilot and
 * registers it with the scripter both as a viewport and as a script driver, which eval relies on.
 * The pilot's window hooks answer "status" and "Box" and count modifiedByScript calls. Thing and
 * Things show how getDynamicValue, setDynamicValue, execDynamicMethod and the DynamicList item
 * hooks appear in script as properties, methods and indices. Names they don't handle fall through
 * to DynamicObject's slots.
 */
package ice.scripters.es;

import static org.junit.jupiter.api.Assertions.*;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.awt.Component;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Undefined;

/**
 * ECMAScript's conversions in TheDynEnv, and the paths between scripts and DynamicObjects.
 */
class BridgeTest {

	/** A field "size" kept as a short, a method "add", and the slots of DynamicObject. */
	static class Thing extends DynamicObject {
		/**
		 * Stored as a short, so a script write goes through toShort; 70000 is out of range and
		 * raises a RangeError in script.
		 */
		short size;

		public Object getDynamicValue(String name, DynEnv env) {
			if (name.equals("size")) return DynEnv.wrapInt(size);
			// Returning a wrapped method makes a script call this.add(...) come back through
			// execDynamicMethod with the same name.
			if (name.equals("add")) return env.wrapMethod(this, name);
			return super.getDynamicValue(name, env);
		}

		public int setDynamicValue(String name, Object value, DynEnv env) {
			// Only size is handled here; any other name becomes a slot of DynamicObject.
			if (!name.equals("size")) return super.setDynamicValue(name, value, env);
			size = env.toShort(value);
			return SETD_OK;
		}

		public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
			if (!name.equals("add")) return super.execDynamicMethod(name, args, env);
			// Both arguments go through toInt, so add(2, '3') gives 5 rather than "23".
			return DynEnv.wrapInt(env.toInt(args[0]) + env.toInt(args[1]));
		}
	}

	/** Two items, the first also named "first". */
	static class Things extends DynamicList {
		final Thing[] items = { new Thing(), new Thing() };
		/**
		 * Out of range gives null, which script sees as undefined (this[5] below).
		 */
		protected Object script_item(int i) { return i >= 0 && i < 2 ? items[i] : null; }
		protected Object script_namedItem(String n) { return n.equals("first") ? items[0] : null; }
		/**
		 * A fixed length, so a script write of length has no effect.
		 */
		protected int getLength() { return 2; }
	}

	private final TheScripter scripter = new TheScripter();
	private final TheDynEnv env = new TheDynEnv(scripter);
	private final Viewport view = new Viewport("t");
	private final Thing document = new Thing();
	/**
	 * The window's "status" is read and written here by the pilot's hooks.
	 */
	private Object status = "ok";
	/**
	 * Counts modifiedByScript calls; one test expects 5 after its evals.
	 */
	private int modified;

	/** A pilot that adds "status" and the constructor "Box" to the window. */
	private final Pilot pilot = new Pilot() {
		public void parse(ContentLoader loader) {}
		public Component createComponent() { return null; }
		public Viewport getPilotViewport() { return view; }
		public DynamicObject getDocumentObject() { return document; }
		public void modifiedByScript() { modified++; }

		public Object getDynamicValueOnWindow(DynamicObject base, String name, DynEnv env) {
			if (name.equals("status")) return status;
			// Box is a method of the window, so both "new Box(7)" and "Box(mine)" land in
			// execDynamicMethodOnWindow.
			if (name.equals("Box")) return env.wrapMethod(base, name);
			return super.getDynamicValueOnWindow(base, name, env);
		}

		public int setDynamicValueOnWindow(DynamicObject base, String name, Object value, DynEnv env) {
			if (!name.equals("status")) return super.setDynamicValueOnWindow(base, name, value, env);
			status = value;
			return DynamicObject.SETD_OK;
		}

		public Object execDynamicMethodOnWindow(DynamicObject base, String name, Object[] args, DynEnv env) {
			if (!name.equals("Box")) return super.execDynamicMethodOnWindow(base, name, args, env);
			DynamicObject box = new DynamicObject();
			// The new object keeps the first argument in slot v, which the script reads back.
			box.setSlot("v", args[0], env);
			return box;
		}
	};

	BridgeTest() {
		view.setPilot(pilot);
		scripter.addViewport(view);
		scripter.addScriptDriver(pilot);
	}

	private Object eval(DynamicObject thisObj, String code) {
		return scripter.eval(thisObj, code, "test", 1, pilot);
	}

	@Test
	void conversionsFollowEcmaScript() {
		assertFalse(env.toBoolean(""));
		assertTrue(env.toBoolean("0"));
		assertFalse(env.toBoolean(Double.NaN));
		assertFalse(env.toBoolean(Undefined.instance));
		assertTrue(env.toBoolean(new DynamicObject()));
		assertEquals(16, env.toDouble(" 0x10 "));
		assertEquals(0, env.toDouble(""));
		assertEquals(0, env.toDouble(null));
		assertTrue(Double.isNaN(env.toDouble("12px")));
		assertTrue(Double.isNaN(env.toDouble(Undefined.instance)));
		// 4294967297 is 2^32 + 1 and wraps to 1; 2147483648 wraps to Integer.MIN_VALUE; "-1.9"
		// truncates toward zero to -1.
		assertEquals(1, env.toInt(4294967297.0));
		assertEquals(Integer.MIN_VALUE, env.toInt(2147483648.0));
		assertEquals(-1, env.toInt("-1.9"));
		assertEquals(0, env.toInt(Double.NaN));
		assertEquals(1000000000000L, env.toLong("1e12"));
		assertEquals("1", env.toStr(1.0));
		// From 1e21 on, numbers print in exponent form.
		assertEquals("1e+21", env.toStr(1e21));
		assertEquals("null", env.toStr(null));
		// an object converts through its script toString, also outside a script
		assertEquals("thing", env.toStr(new DynamicObject() {
			public String script_toString() { return "thing"; }
		}));
		// Only canonical non-negative integers count as an index: "03", 2.5 and -4 all give -1.
		assertEquals(3, env.toPossibleIndex("3"));
		assertEquals(-1, env.toPossibleIndex("03"));
		assertEquals(-1, env.toPossibleIndex(2.5));
		assertEquals(-1, env.toPossibleIndex(-4));
		assertEquals(-4, env.toPossibleInt(-4.0));
		// Long.MIN_VALUE is the answer for a value that isn't an integer.
		assertEquals(Long.MIN_VALUE, env.toPossibleInt("x"));
		// An integral double becomes an Integer, anything else stays a Double, and undefined
		// becomes null.
		assertEquals(Integer.valueOf(3), env.toNative(3.0));
		assertEquals(Double.valueOf(2.5), env.toNative(2.5));
		assertNull(env.toNative(Undefined.instance));
	}

	@Test
	void objectsReadWriteAndCallThroughTheirDynamicMembersAndSlots() {
		Thing thing = new Thing();
		// '12' is stored as the short 12, so the sum is numeric 13, not "121".
		assertEquals(13, eval(thing, "this.size = '12'; this.size + 1"));
		assertEquals(12, thing.size);
		// size is answered by the getter, so it never becomes a slot.
		assertFalse(thing.hasSlot("size", env));
		assertEquals(5, eval(thing, "this.add(2, '3')"));
		assertEquals(true, eval(thing, "try { this.size = 70000; false } catch (e) { e instanceof RangeError }"));

		// Names the Thing doesn't handle, numeric keys included, become slots; key 2 is then read
		// back as an int.
		assertEquals("x", eval(thing, "this.extra = 'x'; this[2] = true; this.me = this; this.extra"));
		assertEquals("x", thing.getSlot("extra", env));
		assertEquals(Boolean.TRUE, thing.getSlot(2, env));
		assertSame(thing, thing.getSlot("me", env));
		assertEquals(true, eval(thing, "this.me === this && 'size' in this && 'extra' in this && 2 in this && !('no' in this)"));
		// for-in lists only the slots, in insertion order; size and add are not enumerated.
		assertEquals("extra,2,me", eval(thing, "var k = []; for (var p in this) k.push(p); k.join()"));
		assertEquals(false, eval(thing, "delete this.extra; 'extra' in this"));
	}

	@Test
	void listsAnswerItemNamedItemAndLength() {
		Things list = new Things();
		// Numeric and string indices, item(), namedItem() and named property access all reach the
		// same objects.
		assertEquals(true, eval(list, "this.item(1) === this[1] && this.item('1') === this['1']"
			+ " && this.namedItem('first') === this[0] && this.first === this.item('first')"
			+ " && this[5] === undefined"));
		assertEquals(2, eval(list, "this.length = 5; this.length"));
		// Enumeration gives length, then the indices 0 and 1; the name "first" is not listed.
		assertEquals("length,0,1", eval(list, "var k = []; for (var p in this) k.push(p); k.join()"));
		// this[0] is the Java item itself, so the script's write lands in its short field.
		assertEquals(7, eval(list, "this[0].size = 7; this.first.size"));
		assertEquals(7, list.items[0].size);
	}

	@Test
	void globalScopeIsTheWindowOfThePilotsViewport() {
		// The global scope is the window of the pilot's viewport, and document comes from
		// getDocumentObject.
		assertEquals(true, eval(null, "window === this && window.window === window && document === document"));
		assertEquals(true, eval(document, "this === document"));
		assertEquals("ok", eval(null, "status"));
		// new Box(7).v plus Box(2).v gives 9, with mine held as a window global.
		assertEquals(9, eval(null, "status = 'set'; mine = 2; new Box(7).v + Box(mine).v"));
		assertEquals("set", status);
		assertEquals(2, eval(null, "Math.max(window.mine, 1)"));
		assertEquals(5, modified);

		// Clearing the viewport drops the globals the scripts made.
		scripter.clearViewport(view);
		assertEquals("undefined", eval(null, "typeof mine"));
		scripter.removeScriptDriver(pilot);
		// With no script driver left, eval answers null.
		assertNull(eval(null, "1"));
	}

	@Test
	void handlersAreFunctionsOfEventWithTheGivenThis() {
		Thing thing = new Thing();
		DynamicObject event = new DynamicObject();
		event.setSlot("type", "click", env);
		// A handler given as text is a function body: return works, this is thing, and event is
		// the passed object, so 1 + 1 then "click" gives "2click".
		assertEquals("2click", scripter.evalEventHandler(thing, "return this.add(1, 1) + event.type", event, "t", 1, pilot));
		eval(thing, "this.onclick = function (e) { return this.size + e.type; }");
		Object stored = thing.getSlot("onclick", env);
		// A stored function handler gets the event as its argument; size is still 0 on this new
		// Thing.
		assertEquals("0click", scripter.evalEventHandler(thing, stored, event, "t", 1, pilot));
		// A null this makes the handler run with the window as this.
		assertEquals(Boolean.FALSE, scripter.evalEventHandler(null, "return this !== window", null, "t", 1, pilot));
	}
}
