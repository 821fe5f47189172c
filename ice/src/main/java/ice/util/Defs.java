package ice.util;

/**
 * Constants and small helpers shared by the engine.
 */
public final class Defs {

    /** Marks a value that is not there; unique, so it differs from null and from every value. */
    public static final Object NOT_FOUND = new Object();

    /** HashArray flag: the map is used by one thread only and takes no lock. */
    public static final int NO_SYNCHRONIZATION = 1;

    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    private Defs() {
    }

    /**
     * An empty array is shared, since it can not be changed.
     */
    public static Object[] newObjectArray(int length) {
	return length == 0 ? EMPTY_OBJECT_ARRAY : new Object[length];
    }
}
