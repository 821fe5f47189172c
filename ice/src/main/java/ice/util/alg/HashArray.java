package ice.util.alg;

import ice.util.Defs;

import java.util.LinkedHashMap;

/**
 * A map with Object keys and int keys side by side; the int key 1 and the Integer key 1 are
 * different keys. Entries keep their insertion order. Every call takes the map's lock unless it
 * was built with Defs.NO_SYNCHRONIZATION, and no change is allowed after sealObject.
 */
public class HashArray {

    public static final class Entry {
	public Object value;
	private final Object key;
	private final int index;
	private final boolean isIndex;

	Entry(Object key, int index, boolean isIndex) {
	    this.key = key;
	    this.index = index;
	    this.isIndex = isIndex;
	}

	public Object key() {
	    return key;
	}

	public int index() {
	    return index;
	}

	public boolean isIndex() {
	    return isIndex;
	}
    }

    // the map key of an int key
    private static final class Index {
	final int index;

	Index(int index) {
	    this.index = index;
	}

	public boolean equals(Object o) {
	    return o instanceof Index && ((Index) o).index == index;
	}

	public int hashCode() {
	    return index;
	}
    }

    private final LinkedHashMap map = new LinkedHashMap();
    private final boolean sync;
    private boolean sealed = false;

    public HashArray() {
	this(0);
    }

    public HashArray(int flags) {
	sync = (flags & Defs.NO_SYNCHRONIZATION) == 0;
    }

    public Object get(Object key) {
	Entry e = getEntry(key);
	return e == null ? null : e.value;
    }

    public Object get(int index) {
	Entry e = getEntry(index);
	return e == null ? null : e.value;
    }

    public Entry getEntry(Object key) {
	return find(key);
    }

    public Entry getEntry(int index) {
	return find(new Index(index));
    }

    public Object put(Object key, Object value) {
	return store(key, new Entry(key, 0, false), value);
    }

    public Object put(int index, Object value) {
	return store(new Index(index), new Entry(null, index, true), value);
    }

    public Object remove(Object key) {
	return drop(key);
    }

    public Object remove(int index) {
	return drop(new Index(index));
    }

    /**
     * Returns the value already stored under the key, or null after storing the given one.
     */
    public Object putIfAbsent(Object key, Object value) {
	if (sync) {
	    synchronized (this) {
		return unlockedPutIfAbsent(key, value);
	    }
	}
	return unlockedPutIfAbsent(key, value);
    }

    /**
     * A new entry's value is Defs.NOT_FOUND.
     */
    public Entry ensureEntry(Object key) {
	if (sync) {
	    synchronized (this) {
		return unlockedEnsureEntry(key);
	    }
	}
	return unlockedEnsureEntry(key);
    }

    public boolean isEmpty() {
	if (sync) {
	    synchronized (this) {
		return map.isEmpty();
	    }
	}
	return map.isEmpty();
    }

    /**
     * The entries in insertion order.
     */
    public Entry[] getEntries() {
	if (sync) {
	    synchronized (this) {
		return (Entry[]) map.values().toArray(new Entry[map.size()]);
	    }
	}
	return (Entry[]) map.values().toArray(new Entry[map.size()]);
    }

    public void sealObject() {
	sealed = true;
    }

    private Entry find(Object mapKey) {
	if (sync) {
	    synchronized (this) {
		return (Entry) map.get(mapKey);
	    }
	}
	return (Entry) map.get(mapKey);
    }

    private Object store(Object mapKey, Entry fresh, Object value) {
	if (sync) {
	    synchronized (this) {
		return unlockedStore(mapKey, fresh, value);
	    }
	}
	return unlockedStore(mapKey, fresh, value);
    }

    private Object drop(Object mapKey) {
	if (sync) {
	    synchronized (this) {
		return unlockedDrop(mapKey);
	    }
	}
	return unlockedDrop(mapKey);
    }

    private void checkNotSealed() {
	if (sealed) {
	    throw new IllegalStateException("sealed");
	}
    }

    private Object unlockedStore(Object mapKey, Entry fresh, Object value) {
	checkNotSealed();
	Entry e = (Entry) map.get(mapKey);
	if (e == null) {
	    fresh.value = value;
	    map.put(mapKey, fresh);
	    return null;
	}
	Object old = e.value;
	e.value = value;
	return old;
    }

    private Object unlockedDrop(Object mapKey) {
	checkNotSealed();
	Entry e = (Entry) map.remove(mapKey);
	return e == null ? null : e.value;
    }

    private Object unlockedPutIfAbsent(Object key, Object value) {
	Entry e = (Entry) map.get(key);
	if (e != null) {
	    return e.value;
	}
	unlockedAdd(key, value);
	return null;
    }

    private Entry unlockedEnsureEntry(Object key) {
	Entry e = (Entry) map.get(key);
	return e != null ? e : unlockedAdd(key, Defs.NOT_FOUND);
    }

    /** A new entry for an Object key the map does not hold. */
    private Entry unlockedAdd(Object key, Object value) {
	checkNotSealed();
	Entry e = new Entry(key, 0, false);
	e.value = value;
	map.put(key, e);
	return e;
    }
}
