package ice.pilots.html4;

/**
 * The view of a document that scripts see (document.defaultView): it moves the focus.
 */
public class TheView {

    CSSLayout layout;

    TheView(DDocument doc, CSSLayout layout) {
	this.layout = layout;
    }

    void dispose() {
	layout = null;
    }

    void clear() {
	FocusManager fm = layout == null ? null : layout.focusManager;
	if (fm != null) {
	    fm.focused = null;
	}
    }

    /** null takes the focus away */
    void giveFocus(DElement element) {
	FocusManager fm = layout == null ? null : layout.focusManager;
	if (fm != null) {
	    fm.setFocus(element);
	}
    }
}
