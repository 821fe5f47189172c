package ice.pilots.html4;

import ice.storm.DynEnv;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Attr;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.html.HTMLElement;

/**
 * An element; attributes are kept by attribute id (html4-ids.md). Names are looked up ignoring
 * case; an attribute HTML 4 does not know has no value.
 */
public class DElement extends DNode implements HTMLElement {

    /** the position in document order, written by DAllList */
    int sourceIndex = -1;

    /** the AWT control that shows a form element's value; told when the value changes */
    private PropertyChangeListener control;

    protected DElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    public short getNodeType() { return ELEMENT_NODE; }
    public String getNodeName() { return getTagName(); }
    public String getTagName() { return DOM.tagName(tagId).toUpperCase(); }
    public String getLocalName() { return DOM.tagName(tagId); }

    public String getAttribute(int attrId) {
        Object v = getDAttrValueOrNull(attrId);
        return v == null ? null : v.toString();
    }

    public void setAttribute(int attrId, String value) {
        setDAttr(attrId, value, true);
    }

    /** null when the element has no such attribute. */
    public String getAttribute(String name) {
        int id = DOM.attrId(name.toLowerCase());
        return id == 0 ? null : getAttribute(id);
    }

    public void setAttribute(String name, String value) {
        int id = DOM.attrId(name.toLowerCase());
        if (id == 0) {
            throw notSupported();
        }
        setAttribute(id, value);
    }

    public void removeAttribute(String name) {
        int id = DOM.attrId(name.toLowerCase());
        if (id != 0) {
            setDAttr(id, null, true);
        }
    }

    public boolean hasAttribute(String name) { return getAttribute(name) != null; }

    /** The attribute's value as an int, or -1 when it is missing or no number. */
    public int getAttributeAsInt(String name) {
        String v = getAttribute(name);
        if (v != null) {
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    public NodeList getElementsByTagName(String name) { return new DNodeList(this, name); }

    /** The control calls this when it is made for the element. */
    public void setControl(PropertyChangeListener control) { this.control = control; }

    /** Tells the control that the value it shows changed. */
    void valueChanged() {
        PropertyChangeListener c = control;
        if (c != null) {
            c.propertyChange(new PropertyChangeEvent(this, "value", null, null));
        }
    }

    // script members: tagName, appendChild, the event handler properties and the attributes by
    // their HTML names in any case (null when not set); 0x4000 marks a method, 0x8000 a field

    private static final int FieldOnly_tagName = 1, Method_appendChild = 1;

    /** The attribute id of a handler property (onclick ...), else -1. */
    private int handlerId(String name) {
        return doc.pilot == null ? -1 : doc.pilot.propertyNameToEventAttributeId(name);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        if (toDynamicId(name) == (0x4000 | Method_appendChild)) {
            // a select's control shows the options appended to it or to its optgroups
            Object child = appendChild((DNode) args[0]);
            valueChanged();
            DNode select = ancestor(71);
            if (select != null) {
                ((DElement) select).valueChanged();
            }
            return child;
        }
        return super.execDynamicMethod(name, args, env);
    }

    public Object getDynamicValue(String name, DynEnv env) {
        int id = toDynamicId(name);
        if (0 != (id & 0x4000)) {
            return env.wrapMethod(this, name);
        } else if (0 != (id & 0x8000)) {
            return getTagName();
        }
        id = handlerId(name);
        id = id >= 0 ? id : DOM.attrId(name.toLowerCase());
        return id != 0 ? getDAttrValueOrNull(id) : super.getDynamicValue(name, env);
    }

    /**
     * A handler property keeps the value as it is (source text or a function); an attribute keeps
     * its text, and null removes it. tagName and appendChild cannot be set.
     */
    public int setDynamicValue(String name, Object value, DynEnv env) {
        if (toDynamicId(name) != 0) {
            return 2;
        }
        int id = handlerId(name);
        if (id >= 0) {
            setDAttr(id, value, false);
            return 1;
        }
        id = DOM.attrId(name.toLowerCase());
        if (id == 0) {
            return super.setDynamicValue(name, value, env);
        }
        setDAttr(id, value == null ? null : env.toStr(value), true);
        return 1;
    }

    private static int toDynamicId(String name) {
        int id = 0;
        String full = null;
        switch (name.length()) {
            case 7: full = "tagName"; id = 0x8000 | FieldOnly_tagName; break;
            case 11: full = "appendChild"; id = 0x4000 | Method_appendChild; break;
        }
        return full != null && full.equals(name) ? id : 0;
    }

    // org.w3c.dom.html.HTMLElement: id(50), class(21), title(110), lang(53), dir(37)
    public String getId() { return getAttribute(50); }
    public void setId(String v) { setAttribute(50, v); }
    public String getClassName() { return getAttribute(21); }
    public void setClassName(String v) { setAttribute(21, v); }
    public String getTitle() { return getAttribute(110); }
    public void setTitle(String v) { setAttribute(110, v); }
    public String getLang() { return getAttribute(53); }
    public void setLang(String v) { setAttribute(53, v); }
    public String getDir() { return getAttribute(37); }
    public void setDir(String v) { setAttribute(37, v); }

    public Attr getAttributeNode(String a0) { throw notSupported(); }
    public Attr setAttributeNode(Attr a0) { throw notSupported(); }
    public Attr removeAttributeNode(Attr a0) { throw notSupported(); }
    public String getAttributeNS(String a0, String a1) { throw notSupported(); }
    public void setAttributeNS(String a0, String a1, String a2) { throw notSupported(); }
    public void removeAttributeNS(String a0, String a1) { throw notSupported(); }
    public Attr getAttributeNodeNS(String a0, String a1) { throw notSupported(); }
    public Attr setAttributeNodeNS(Attr a0) { throw notSupported(); }
    public NodeList getElementsByTagNameNS(String a0, String a1) { throw notSupported(); }
    public boolean hasAttributeNS(String a0, String a1) { throw notSupported(); }
    public TypeInfo getSchemaTypeInfo() { throw notSupported(); }
    public void setIdAttribute(String a0, boolean a1) { throw notSupported(); }
    public void setIdAttributeNS(String a0, String a1, boolean a2) { throw notSupported(); }
    public void setIdAttributeNode(Attr a0, boolean a1) { throw notSupported(); }
}
