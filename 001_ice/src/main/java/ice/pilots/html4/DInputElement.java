package ice.pilots.html4;

// SKELETON (owner: DOM): input; the value and checked state the user gives
public class DInputElement extends DElement {

    protected DInputElement(DDocument doc, int tagId) { super(doc, tagId); }

    public String getName() { return null; }
    public String getType() { return null; }
    public String getValue() { return null; }
    public void setValue(String value) { }
    public boolean getChecked() { return false; }
    public void setChecked(boolean checked) { }
}
