package ice.pilots.html4;

// SKELETON (owner: DOM): form
public class DFormElement extends DElement {

    protected DFormElement(DDocument doc, int tagId) { super(doc, tagId); }
}
