package ice.pilots.html4;

/**
 * img: an ismap image inside a link sends the click position with it.
 */
public class DImageElement extends DElement {

    protected DImageElement(DDocument doc, int tagId) { super(doc, tagId); }

    public boolean getIsMap() { return getAttribute(51) != null; }
}
