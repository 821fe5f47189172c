package ice.pilots.html4;

// SKELETON (owner: DOM): textarea
public class DTextAreaElement extends DElement {

    protected DTextAreaElement(DDocument doc, int tagId) { super(doc, tagId); }

    public String getName() { return null; }
    public String getValue() { return null; }
    public void setValue(String value) { }
}
