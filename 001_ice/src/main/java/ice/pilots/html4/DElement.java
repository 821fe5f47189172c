package ice.pilots.html4;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.html.HTMLElement;

// SKELETON (owner: DOM): an element; attributes are kept by attribute id (html4-ids.md)
public class DElement extends DNode implements HTMLElement {

    /** the position in document order, written by DAllList */
    int sourceIndex = -1;

    protected DElement(DDocument doc, int tagId) {
	super(doc, tagId);
    }

    public short getNodeType() { return ELEMENT_NODE; }

    public String getAttribute(int attrId) { return null; }

    public void setAttribute(int attrId, String value) { }

    /** The attribute's value as an int, or -1 when it is missing or no number. */
    public int getAttributeAsInt(String name) { return -1; }

    public String getId() { throw notSupported(); }
    public String getClassName() { throw notSupported(); }
    public void setId(String a0) { throw notSupported(); }
    public String getTitle() { throw notSupported(); }
    public void setTitle(String a0) { throw notSupported(); }
    public String getLang() { throw notSupported(); }
    public void setLang(String a0) { throw notSupported(); }
    public String getDir() { throw notSupported(); }
    public void setDir(String a0) { throw notSupported(); }
    public void setClassName(String a0) { throw notSupported(); }
    public void setAttribute(String a0, String a1) { throw notSupported(); }
    public String getAttribute(String a0) { throw notSupported(); }
    public String getTagName() { throw notSupported(); }
    public void removeAttribute(String a0) { throw notSupported(); }
    public Attr getAttributeNode(String a0) { throw notSupported(); }
    public Attr setAttributeNode(Attr a0) { throw notSupported(); }
    public Attr removeAttributeNode(Attr a0) { throw notSupported(); }
    public NodeList getElementsByTagName(String a0) { throw notSupported(); }
    public String getAttributeNS(String a0, String a1) { throw notSupported(); }
    public void setAttributeNS(String a0, String a1, String a2) { throw notSupported(); }
    public void removeAttributeNS(String a0, String a1) { throw notSupported(); }
    public Attr getAttributeNodeNS(String a0, String a1) { throw notSupported(); }
    public Attr setAttributeNodeNS(Attr a0) { throw notSupported(); }
    public NodeList getElementsByTagNameNS(String a0, String a1) { throw notSupported(); }
    public boolean hasAttribute(String a0) { throw notSupported(); }
    public boolean hasAttributeNS(String a0, String a1) { throw notSupported(); }
    public TypeInfo getSchemaTypeInfo() { throw notSupported(); }
    public void setIdAttribute(String a0, boolean a1) { throw notSupported(); }
    public void setIdAttributeNS(String a0, String a1, boolean a2) { throw notSupported(); }
    public void setIdAttributeNode(Attr a0, boolean a1) { throw notSupported(); }
}
