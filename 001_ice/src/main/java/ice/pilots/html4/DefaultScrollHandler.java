package ice.pilots.html4;

// SKELETON (owner: LAYOUT)
public class DefaultScrollHandler implements ScrollHandler {

    public DefaultScrollHandler(DocumentView view) { }

    public void scrollRequest(int request) { }
    public void scrollRequest(int x, int y) { }
    public void dispose() { }
}
