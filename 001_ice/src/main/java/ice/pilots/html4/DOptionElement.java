package ice.pilots.html4;

// SKELETON (owner: DOM): option
public class DOptionElement extends DElement {

    protected DOptionElement(DDocument doc, int tagId) { super(doc, tagId); }

    public void setText(String text) { }
    public void setValue(String value) { }
    public boolean getSelected() { return false; }
    public void setSelected(boolean selected) { }
}
