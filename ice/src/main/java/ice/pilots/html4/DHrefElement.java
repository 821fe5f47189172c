/*
 * Gives an element typed access to attributes 46 and 63, reading and writing each through the
 * inherited getAttribute and setAttribute methods.
 */
package ice.pilots.html4;

/**
 * An element with href and name (46, 63).
 */
public class DHrefElement extends DElement {

    protected DHrefElement(DDocument doc, int tagId) { super(doc, tagId); }

    public String getHref() { return getAttribute(46); }
    public void setHref(String href) { setAttribute(46, href); }
    public String getName() { return getAttribute(63); }
    public void setName(String name) { setAttribute(63, name); }
}
