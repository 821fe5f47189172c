package ice.pilots.html4.awt;

/**
 * A component of DocPanel that follows its box as the page scrolls.
 */
public interface Movable {

    /** Places the component at its box, less the scroll offset. */
    void syncLocation(int dx, int dy);
    /** Shows the component when its box is visible. */
    void applyVisibility();
}
