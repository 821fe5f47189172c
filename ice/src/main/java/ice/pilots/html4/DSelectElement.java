package ice.pilots.html4;

import org.w3c.dom.Node;

/**
 * select: its options in document order (those of its optgroups too).
 */
public class DSelectElement extends DElement {

    private DNodeList options;

    protected DSelectElement(DDocument doc, int tagId) { super(doc, tagId); }

    public String getName() { return getAttribute(63); }

    public boolean getMultiple() { return getAttribute(62) != null; }

    public int getLength() { return options().getLength(); }

    public Node item(int index) { return options().item(index); }

    private DNodeList options() {
        if (options == null) {
            options = new DNodeList(this, "option");
        }
        return options;
    }

    /** The first selected option; with none, 0 for a single choice that has options, else -1. */
    public int getSelectedIndex() {
        int n = getLength();
        for (int i = 0; i < n; i++) {
            if (((DOptionElement) item(i)).getSelected()) {
                return i;
            }
        }
        return n > 0 && !getMultiple() ? 0 : -1;
    }
}
