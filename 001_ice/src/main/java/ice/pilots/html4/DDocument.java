package ice.pilots.html4;

import java.net.URL;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.Document;

// SKELETON (owner: DOM): the document
public class DDocument extends DNode implements Document {

    /** bumped on every change of the tree or of an attribute that matters to layout */
    int mutation;
    boolean isFrameset;
    ThePilot pilot;

    DDocument() {
	super(null, 0);
	doc = this;
    }

    public short getNodeType() { return DOCUMENT_NODE; }

    void setPilot(ThePilot pilot) { this.pilot = pilot; }

    String getHttpProperty(String name) { return null; }

    void setHttpProperty(String name, String value) { }

    void parseDocumentCookie(String cookie) { }

    void setBaseURL(URL url) { }

    URL getBaseURL() { return null; }

    void setDefaultCharset(String charset) { }

    /** The URL resolved against the base, or null when it is no URL. */
    URL resolveURL(String spec) { return null; }

    /** The target of the page's base element, or null. */
    String getBaseTarget() { return null; }

    DElement getDBody() { return null; }

    DNode getHead() { return null; }

    /** Capture, target, bubble, then the default action of defaultActionTarget unless prevented. */
    void processEvent(DOMEvent evt) { }

    /** A DOMUIEvent for UI types. */
    DOMEvent createDOMEvent(int typeId) { return new DOMEvent(typeId); }

    DElement createElement(int tagId) { return null; }

    TheView getDefaultView() { return null; }

    void setHtmlMode(boolean html) { }

    void clear() { }

    void dispose() { }

    public DocumentType getDoctype() { throw notSupported(); }
    public DOMImplementation getImplementation() { throw notSupported(); }
    public Element getDocumentElement() { throw notSupported(); }
    public Element createElement(String a0) { throw notSupported(); }
    public DocumentFragment createDocumentFragment() { throw notSupported(); }
    public Text createTextNode(String a0) { throw notSupported(); }
    public Comment createComment(String a0) { throw notSupported(); }
    public CDATASection createCDATASection(String a0) { throw notSupported(); }
    public ProcessingInstruction createProcessingInstruction(String a0, String a1) { throw notSupported(); }
    public Attr createAttribute(String a0) { throw notSupported(); }
    public EntityReference createEntityReference(String a0) { throw notSupported(); }
    public NodeList getElementsByTagName(String a0) { throw notSupported(); }
    public Node importNode(Node a0, boolean a1) { throw notSupported(); }
    public Element createElementNS(String a0, String a1) { throw notSupported(); }
    public Attr createAttributeNS(String a0, String a1) { throw notSupported(); }
    public NodeList getElementsByTagNameNS(String a0, String a1) { throw notSupported(); }
    public Element getElementById(String a0) { throw notSupported(); }
    public String getInputEncoding() { throw notSupported(); }
    public String getXmlEncoding() { throw notSupported(); }
    public boolean getXmlStandalone() { throw notSupported(); }
    public void setXmlStandalone(boolean a0) { throw notSupported(); }
    public String getXmlVersion() { throw notSupported(); }
    public void setXmlVersion(String a0) { throw notSupported(); }
    public boolean getStrictErrorChecking() { throw notSupported(); }
    public void setStrictErrorChecking(boolean a0) { throw notSupported(); }
    public String getDocumentURI() { throw notSupported(); }
    public void setDocumentURI(String a0) { throw notSupported(); }
    public Node adoptNode(Node a0) { throw notSupported(); }
    public DOMConfiguration getDomConfig() { throw notSupported(); }
    public void normalizeDocument() { throw notSupported(); }
    public Node renameNode(Node a0, String a1, String a2) { throw notSupported(); }
}
