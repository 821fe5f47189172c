package ice.pilots.html4;

// SKELETON (owner: DOM): img
public class DImageElement extends DElement {

    protected DImageElement(DDocument doc, int tagId) { super(doc, tagId); }

    public boolean getIsMap() { return false; }
}
