package ice.pilots.html4;

import ice.storm.DynamicObject;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

// SKELETON (owner: DOM): a node of the html4 document tree
public abstract class DNode extends DynamicObject implements Node, EventTarget {

    DDocument doc;
    DNode parent;
    DNode next;
    int tagId;

    DNode(DDocument doc, int tagId) {
	this.doc = doc;
	this.tagId = tagId;
    }

    public DNode getFirstDChild() { return null; }

    public DNode getParentDNode() { return parent; }

    /** The tag id of an element, 0 for other nodes. */
    public int getNameId() { return tagId; }

    DAttr getDAttr(int attrId) { return null; }

    /** mutate: whether the change counts as a mutation of the document (relayout). */
    void setDAttr(int attrId, Object value, boolean mutate) { }

    Object getDAttrValueOrNull(int attrId) { return null; }

    protected void processBubbledEvent(DOMEvent evt) { }

    protected void processDefaultAction(DOMEvent evt) { }

    // org.w3c.dom.Node
    public String getNodeName() { throw notSupported(); }
    public String getNodeValue() throws DOMException { return null; }
    public void setNodeValue(String nodeValue) throws DOMException { throw notSupported(); }
    public abstract short getNodeType();
    public Node getParentNode() { return parent; }
    public NodeList getChildNodes() { throw notSupported(); }
    public Node getFirstChild() { return getFirstDChild(); }
    public Node getLastChild() { throw notSupported(); }
    public Node getPreviousSibling() { throw notSupported(); }
    public Node getNextSibling() { return next; }
    public NamedNodeMap getAttributes() { return null; }
    public Document getOwnerDocument() { return doc; }
    public Node insertBefore(Node newChild, Node refChild) throws DOMException { throw notSupported(); }
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException { throw notSupported(); }
    public Node removeChild(Node oldChild) throws DOMException { throw notSupported(); }
    public Node appendChild(Node newChild) throws DOMException { throw notSupported(); }
    public boolean hasChildNodes() { return getFirstDChild() != null; }
    public Node cloneNode(boolean deep) { throw notSupported(); }
    public void normalize() { throw notSupported(); }
    public boolean isSupported(String feature, String version) { return false; }
    public String getNamespaceURI() { return null; }
    public String getPrefix() { return null; }
    public void setPrefix(String prefix) throws DOMException { throw notSupported(); }
    public String getLocalName() { return null; }
    public boolean hasAttributes() { return false; }
    public String getBaseURI() { throw notSupported(); }
    public short compareDocumentPosition(Node other) throws DOMException { throw notSupported(); }
    public String getTextContent() throws DOMException { throw notSupported(); }
    public void setTextContent(String textContent) throws DOMException { throw notSupported(); }
    public boolean isSameNode(Node other) { return this == other; }
    public String lookupPrefix(String namespaceURI) { throw notSupported(); }
    public boolean isDefaultNamespace(String namespaceURI) { throw notSupported(); }
    public String lookupNamespaceURI(String prefix) { throw notSupported(); }
    public boolean isEqualNode(Node arg) { throw notSupported(); }
    public Object getFeature(String feature, String version) { return null; }
    public Object setUserData(String key, Object data, UserDataHandler handler) { throw notSupported(); }
    public Object getUserData(String key) { throw notSupported(); }

    // org.w3c.dom.events.EventTarget
    public void addEventListener(String type, EventListener listener, boolean useCapture) { }
    public void removeEventListener(String type, EventListener listener, boolean useCapture) { }
    public boolean dispatchEvent(Event evt) throws EventException { throw notSupported(); }

    static DOMException notSupported() {
	return new DOMException(DOMException.NOT_SUPPORTED_ERR, "not supported");
    }
}
