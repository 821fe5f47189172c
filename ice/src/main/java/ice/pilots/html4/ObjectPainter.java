package ice.pilots.html4;

/**
 * A component the layout places in a box (the awt Form* controls).
 */
public interface ObjectPainter {

    /** The layout gives the box the painter is placed in; null when it has none. */
    void setObjectBox(ObjectBox box);
    ObjectBox getObjectBox();
}
