package ice.pilots.html4;

/**
 * Scrolls a document view. Requests: 1 up, 2 down, 3 left, 4 right, 5 page up, 6 page down,
 * 7 home, 8 end.
 */
public interface ScrollHandler {

    void scrollRequest(int request);
    /** Scrolls so that the point is visible. */
    void scrollRequest(int x, int y);
    void dispose();
}
