package ice.pilots.html4;

import ice.storm.DynEnv;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.Event;

/**
 * The document: html > head + body (or frameset), the HTTP headers and cookies it came with,
 * its base URL and target, and the dispatch of its DOM events.
 */
public class DDocument extends DNode implements Document {

    /** bumped on every change of the tree or of an attribute that matters to layout */
    int mutation;
    boolean isFrameset;
    ThePilot pilot;
    /** false for text/plain: the text is shown as it is */
    boolean htmlMode = true;
    /** cookie name -> value */
    final Hashtable cookies = new Hashtable();
    private final Hashtable http = new Hashtable();
    private URL url;
    private String charset;
    private DAllList all;

    /** Set-Cookie attributes, which are no cookies */
    private static final String COOKIE_ATTRS = " path domain expires max-age secure httponly version comment ";

    DDocument() {
        super(null, 0);
        doc = this;
    }

    public short getNodeType() { return DOCUMENT_NODE; }
    public String getNodeName() { return "#document"; }

    void setPilot(ThePilot pilot) { this.pilot = pilot; }

    String getHttpProperty(String name) { return (String) http.get(name); }

    void setHttpProperty(String name, String value) { http.put(name, value); }

    /** Keeps the name=value pairs of a Set-Cookie or Cookie header. */
    void parseDocumentCookie(String cookie) {
        String[] pairs = cookie.split(";");
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i].trim();
            int eq = pair.indexOf('=');
            String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
            if (name.length() > 0 && (i == 0 || COOKIE_ATTRS.indexOf(" " + name.toLowerCase() + " ") < 0)) {
                cookies.put(name, eq < 0 ? "" : pair.substring(eq + 1).trim());
            }
        }
    }

    /** The location of the document. */
    void setBaseURL(URL url) { this.url = url; }

    /** The href of the page's base element, resolved, or else the document's location. */
    URL getBaseURL() {
        DElement base = getBase(46);
        if (base != null) {
            try {
                return new URL(url, base.getAttribute(46));
            } catch (MalformedURLException e) {
            }
        }
        return url;
    }

    /** The first base element in the head with the attribute, or null. */
    private DElement getBase(int attrId) {
        DNode head = getHead();
        for (DNode n = head == null ? null : head.first; n != null; n = n.next) {
            if (n.tagId == 8 && ((DElement) n).getAttribute(attrId) != null) {
                return (DElement) n;
            }
        }
        return null;
    }

    void setDefaultCharset(String charset) { this.charset = charset; }

    public String getInputEncoding() { return charset; }

    /** The URL resolved against the base, or null when it is no URL. */
    URL resolveURL(String spec) {
        try {
            return new URL(getBaseURL(), spec);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The target of the page's base element, else "_self". */
    String getBaseTarget() {
        DElement base = getBase(108);
        return base == null ? "_self" : base.getAttribute(108);
    }

    public Element getDocumentElement() { return (DElement) child(this, 43); }

    DElement getDBody() { return (DElement) child(child(this, 43), 13); }

    DNode getHead() { return child(child(this, 43), 41); }

    private static DNode child(DNode node, int tagId) {
        DNode n = node == null ? null : node.first;
        while (n != null && n.tagId != tagId) {
            n = n.next;
        }
        return n;
    }

    public NodeList getElementsByTagName(String name) { return new DNodeList(this, name); }

    public Element getElementById(String id) {
        return all().getElementById(id);
    }

    /** All elements, in document order; it numbers them (sourceIndex). */
    DAllList all() {
        if (all == null) {
            all = new DAllList(this, true);
        }
        return all;
    }

    /** The cookies as name=value pairs joined by "; ". */
    String getCookie() {
        StringBuffer b = new StringBuffer();
        for (Enumeration e = cookies.keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            b.append(b.length() > 0 ? "; " : "").append(name).append('=').append(cookies.get(name));
        }
        return b.toString();
    }

    /** The text of the title element, white space collapsed; "" when there is none. */
    public String getTitle() {
        DNode t = child(getHead(), 86);
        return t == null ? "" : DOMBuilder.collapse(t.getTextContent());
    }

    /** Sets the text of the title element, made in the head when missing, and announces it. */
    public void setTitle(String title) {
        DNode head = getHead(), t = child(head, 86);
        if (t == null && head != null) {
            head.add(t = createElement(86));
        }
        if (t != null) {
            t.setTextContent(title);
        }
        if (pilot != null) {
            pilot.firePropertyChange("title", null, DOMBuilder.collapse(title));
        }
    }

    // script members: 0x4000 marks a method, 0x8000 a field

    private static final int Method_write = 1, Method_writeln = 2, Method_open = 3, Method_close = 4,
        Method_getElementById = 5, Method_getElementsByName = 6;
    private static final int FieldOnly_all = 1, FieldOnly_cookie = 2, FieldOnly_title = 3;

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        int id = toDynamicId(name);
        if (0 != (id & 0x4000)) {
            return execDynamicMethod(id & ~0x4000, args, env);
        }
        return super.execDynamicMethod(name, args, env);
    }

    public Object getDynamicValue(String name, DynEnv env) {
        int id = toDynamicId(name);
        if (0 != (id & 0x4000)) {
            return env.wrapMethod(this, name);
        } else if (0 != (id & 0x8000)) {
            switch (id & ~0x8000) {
                case FieldOnly_all: return all();
                case FieldOnly_cookie: return getCookie();
                default: return getTitle();
            }
        }
        return super.getDynamicValue(name, env);
    }

    /** all is read-only; an assigned cookie is kept as a Set-Cookie header would be. */
    public int setDynamicValue(String name, Object value, DynEnv env) {
        int id = toDynamicId(name);
        if (id == (0x8000 | FieldOnly_cookie)) {
            parseDocumentCookie(env.toStr(value));
        } else if (id == (0x8000 | FieldOnly_title)) {
            setTitle(env.toStr(value));
        } else if (id == 0) {
            return super.setDynamicValue(name, value, env);
        }
        return id == (0x8000 | FieldOnly_all) || 0 != (id & 0x4000) ? 2 : 1;
    }

    /** write and writeln join their arguments; open starts a new document, as a first write does. */
    private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
        switch (id) {
            case Method_write:
            case Method_writeln:
            case Method_open:
                String s = id == Method_open ? "" : env.fuseArgsToString(args);
                if (pilot != null) {
                    pilot.do_document_write(id == Method_writeln ? s + "\n" : s);
                }
                break;
            case Method_close:
                if (pilot != null) {
                    pilot.do_document_close();
                }
                break;
            case Method_getElementById:
                return getElementById(env.toStr(args[0]));
            case Method_getElementsByName:
                NodeList l = all().getElementsByName(env.toStr(args[0]));
                return l != null ? l : new DFlatList();
        }
        return VOID_MARK;
    }

    /** One candidate by length (and first letter for five), then the equals check. */
    private static int toDynamicId(String name) {
        int id = 0;
        String full = null;
        switch (name.length()) {
            case 3: full = "all"; id = 0x8000 | FieldOnly_all; break;
            case 4: full = "open"; id = 0x4000 | Method_open; break;
            case 5:
                switch (name.charAt(0)) {
                    case 'w': full = "write"; id = 0x4000 | Method_write; break;
                    case 'c': full = "close"; id = 0x4000 | Method_close; break;
                    case 't': full = "title"; id = 0x8000 | FieldOnly_title; break;
                }
                break;
            case 6: full = "cookie"; id = 0x8000 | FieldOnly_cookie; break;
            case 7: full = "writeln"; id = 0x4000 | Method_writeln; break;
            case 14: full = "getElementById"; id = 0x4000 | Method_getElementById; break;
            case 17: full = "getElementsByName"; id = 0x4000 | Method_getElementsByName; break;
        }
        return full != null && full.equals(name) ? id : 0;
    }

    /**
     * Capture listeners from the document down to the target's parent, then the target, then (when
     * the event bubbles) the ancestors up to the document; stopPropagation ends the listeners and
     * handlers, not the nodes' claims on the default action. Last the default action of
     * defaultActionTarget, unless prevented.
     */
    void processEvent(DOMEvent evt) {
        DNode target = evt.target;
        if (target == null) {
            return;
        }
        Vector path = new Vector();
        for (DNode n = target.parent; n != null; n = n.parent) {
            path.addElement(n);
        }
        evt.eventPhase = Event.CAPTURING_PHASE;
        for (int i = path.size(); --i >= 0 && !evt.cancel;) {
            ((DNode) path.elementAt(i)).fireListeners(evt, true);
        }
        evt.eventPhase = Event.AT_TARGET;
        target.bubbleEvent(evt);
        evt.eventPhase = Event.BUBBLING_PHASE;
        for (int i = 0; evt.canBubble && i < path.size(); i++) {
            ((DNode) path.elementAt(i)).bubbleEvent(evt);
        }
        if (!evt.cancelDefault && evt.defaultActionTarget != null) {
            evt.defaultActionTarget.processDefaultAction(evt);
        }
    }

    /** A DOMUIEvent for the mouse, key, focus and blur types; they bubble and are cancelable. */
    DOMEvent createDOMEvent(int typeId) {
        if (typeId >= DOMEvent.CLICK && typeId <= DOMEvent.KEYUP || typeId == DOMEvent.FOCUS || typeId == DOMEvent.BLUR) {
            return new DOMUIEvent(typeId);
        }
        return new DOMEvent(typeId);
    }

    DElement createElement(int tagId) { return DOM.getInstance().createElement(this, tagId); }

    public Element createElement(String name) {
        int id = DOM.tagId(name.toLowerCase());
        if (id == 0) {
            throw notSupported();
        }
        return createElement(id);
    }

    public Text createTextNode(String data) { return new DText(this, data); }

    TheView getDefaultView() { return pilot == null ? null : pilot.getView(); }

    void setHtmlMode(boolean html) { htmlMode = html; }

    /**
     * Empties the document for the next page; the pilot's persistent listeners are put back. The
     * URL stays until a parse sets the next one, so a page a script writes keeps the writer's.
     */
    void clear() {
        dispose();
        isFrameset = false;
        http.clear();
        cookies.clear();
        unlinkAllSlots();
        if (pilot != null) {
            pilot.appendPersistentListeners();
        }
    }

    void dispose() {
        first = last = null;
        removeAllListeners();
        mutation++;
    }

    public DocumentType getDoctype() { throw notSupported(); }
    public DOMImplementation getImplementation() { throw notSupported(); }
    public DocumentFragment createDocumentFragment() { throw notSupported(); }
    public Comment createComment(String a0) { throw notSupported(); }
    public CDATASection createCDATASection(String a0) { throw notSupported(); }
    public ProcessingInstruction createProcessingInstruction(String a0, String a1) { throw notSupported(); }
    public Attr createAttribute(String a0) { throw notSupported(); }
    public EntityReference createEntityReference(String a0) { throw notSupported(); }
    public Node importNode(Node a0, boolean a1) { throw notSupported(); }
    public Element createElementNS(String a0, String a1) { throw notSupported(); }
    public Attr createAttributeNS(String a0, String a1) { throw notSupported(); }
    public NodeList getElementsByTagNameNS(String a0, String a1) { throw notSupported(); }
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
