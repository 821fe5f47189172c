package ice.pilots.html4;

// SKELETON (owner: LAYOUT)
public class TheView {

    TheView(DDocument doc, CSSLayout layout) { }

    void dispose() { }
    void clear() { }
    /** null takes the focus away */
    void giveFocus(DElement element) { }
}
