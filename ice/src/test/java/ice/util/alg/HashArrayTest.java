/*
 * Tests a map that keeps int keys and object keys as separate entries in insertion order. It also
 * checks that ensureEntry creates an entry only once, with NOT_FOUND as a placeholder value, and
 * that sealing rejects put and remove but leaves reads working.
 */
package ice.util.alg;

import static org.junit.jupiter.api.Assertions.*;

import ice.util.Defs;

import org.junit.jupiter.api.Test;

class HashArrayTest {

    @Test void intAndObjectKeysAreApartAndKeepTheirOrder() {
	HashArray h = new HashArray();
	assertNull(h.put(1, "int"));
	// A boxed Integer 1 gets its own entry, so it does not overwrite the int key 1.
	assertNull(h.put(Integer.valueOf(1), "object"));
	h.put("b", "x");
	assertEquals("x", h.put("b", "b"));	// a new value keeps the place
	h.put("c", "c");
	assertEquals("int", h.get(1));
	assertEquals("object", h.get(Integer.valueOf(1)));
	assertEquals("c", h.remove("c"));
	assertNull(h.get("c"));
	assertEquals("b", h.putIfAbsent("b", "other"));
	// After "c" is removed, three entries remain in insertion order: int 1, Integer 1, then "b".
	HashArray.Entry[] e = h.getEntries();
	assertEquals(3, e.length);
	assertTrue(e[0].isIndex());
	assertEquals(1, e[0].index());
	assertFalse(e[1].isIndex());
	assertEquals(Integer.valueOf(1), e[1].key());
	assertEquals("b", e[2].value);
    }

    @Test void ensureEntryAddsNotFoundOnceAndSealStopsChanges() {
	HashArray h = new HashArray(Defs.NO_SYNCHRONIZATION);
	HashArray.Entry e = h.ensureEntry("k");
	assertSame(Defs.NOT_FOUND, e.value);
	e.value = "v";
	assertSame(e, h.ensureEntry("k"));
	assertEquals("v", h.get("k"));
	h.sealObject();
	// On an existing key, ensureEntry still returns the same entry after sealing, without
	// throwing.
	assertSame(e, h.ensureEntry("k"));
	try {
	    h.put("k", "w");
	    fail("a sealed map changed");
	} catch (IllegalStateException expected) {
	}
	try {
	    h.remove("k");
	    fail("a sealed map changed");
	} catch (IllegalStateException expected) {
	}
	assertEquals("v", h.get("k"));
    }
}
