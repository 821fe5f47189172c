package ice.pilots.html4;

import org.w3c.dom.Node;

// SKELETON (owner: DOM): select; its options in document order
public class DSelectElement extends DElement {

    protected DSelectElement(DDocument doc, int tagId) { super(doc, tagId); }

    public String getName() { return null; }
    public int getLength() { return 0; }
    public Node item(int index) { return null; }
}
