/*
 * Keeps the document tree as singly linked sibling chains: each node has a parent link, first and
 * last child pointers, and a next-sibling pointer. Each node also has a linked chain of attributes
 * keyed by integer id and a lazily created vector of event listeners. add and the DOM mutation
 * methods relink these chains and increment doc.mutation, which live lists such as DNodeList
 * compare to know when to gather again. Events reach a node through fireListeners and bubbleEvent,
 * which run the registered listeners and the pilot's script handlers before the node's own
 * processBubbledEvent hook. Script slot access asks the document's pilot first and falls back to
 * DynamicObject.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.util.Vector;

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

/**
 * A node of the html4 document tree: its children, attributes by id and event listeners.
 * Changes of the tree bump the document's mutation count.
 */
public abstract class DNode extends DynamicObject implements Node, EventTarget {

    /**
     * The owning document: its mutation counter rises on structural changes, and its pilot, when
     * not null, takes part in event handling and script slot lookups.
     */
    DDocument doc;
    DNode parent;
    /**
     * There is no previous-sibling link, so getPreviousSibling and removeChild walk the parent's
     * chain from first, which takes time linear in the number of siblings.
     */
    DNode next;
    /**
     * Both are null for a node without children; last lets add append in constant time.
     */
    DNode first, last;
    int tagId;
    /**
     * Head of the attribute chain; setDAttr pushes new attributes at the front, so the chain runs
     * in reverse order of first setting.
     */
    private DAttr attrs;
    /** an Object[] {type, listener, Boolean capture} for each listener */
    private Vector listeners;

    DNode(DDocument doc, int tagId) {
        this.doc = doc;
        this.tagId = tagId;
    }

    public DNode getFirstDChild() { return first; }

    public DNode getParentDNode() { return parent; }

    /** The nearest ancestor with the tag id, or null. */
    DNode ancestor(int tagId) {
        // The walk starts at the parent, so this node never matches, even when its own tag id
        // equals the argument.
        DNode n = parent;
        while (n != null && n.tagId != tagId) {
            n = n.parent;
        }
        return n;
    }

    /** The tag id of an element, 0 for other nodes. */
    public int getNameId() { return tagId; }

    DAttr getDAttr(int attrId) {
        DAttr a = attrs;
        // A linear search of the chain; the result is null when no attribute has the id.
        while (a != null && a.nameId != attrId) {
            a = a.next;
        }
        return a;
    }

    /**
     * A null value removes the attribute. mutate: whether the change counts as a mutation of the
     * document (relayout).
     */
    void setDAttr(int attrId, Object value, boolean mutate) {
        // There are three cases: an existing attribute gets a non-null value in place, a new
        // non-null value is pushed at the head, and a null value unlinks an existing attribute; a
        // null value for an absent attribute changes nothing.
        DAttr a = getDAttr(attrId);
        if (a != null && value != null) {
            a.value = value;
        } else if (value != null) {
            a = new DAttr(attrId, value);
            a.next = attrs;
            attrs = a;
        } else if (a != null) {
            if (attrs == a) {
                attrs = a.next;
            } else {
                // Finds the predecessor of a; the loop ends because getDAttr found a in this same
                // chain.
                DAttr b = attrs;
                while (b.next != a) {
                    b = b.next;
                }
                b.next = a.next;
            }
        }
        // The count rises whenever mutate is set, even when the chain did not change, for example
        // when removing an absent attribute.
        if (mutate) {
            doc.mutation++;
        }
    }

    /**
     * setDAttr removes an attribute on null rather than storing null, so through it a null result
     * here means the attribute is absent.
     */
    Object getDAttrValueOrNull(int attrId) {
        DAttr a = getDAttr(attrId);
        return a == null ? null : a.value;
    }

    /** Run for the target and, when the event bubbles, each ancestor; may claim the default action. */
    protected void processBubbledEvent(DOMEvent evt) { }

    protected void processDefaultAction(DOMEvent evt) { }

    /** Appends a child that is no other node's child. */
    void add(DNode c) {
        // c is not unlinked from a former parent; insertBefore detaches it first, and a node left
        // in two chains would corrupt both.
        c.parent = this;
        c.next = null;
        // last == null marks an empty child list, in which case the new node is the first child as
        // well as the last.
        if (last == null) {
            first = c;
        } else {
            last.next = c;
        }
        last = c;
        doc.mutation++;
    }

    // org.w3c.dom.Node
    public String getNodeName() { throw notSupported(); }
    public String getNodeValue() throws DOMException { return null; }
    public void setNodeValue(String nodeValue) throws DOMException { throw notSupported(); }
    public abstract short getNodeType();
    public Node getParentNode() { return parent; }

    /** A live list of the children. */
    public NodeList getChildNodes() {
        // Nothing is cached: each item and getLength call walks the chain again, so the list
        // reflects later changes at a cost linear in the number of children.
        return new NodeList() {
            public Node item(int index) {
                DNode n = first;
                while (n != null && index > 0) {
                    n = n.next;
                    index--;
                }
                // A negative index skips the loop and yields null; an index past the end runs off
                // the chain, so item(2) with two children stops at n == null and also yields null.
                return index < 0 ? null : n;
            }
            public int getLength() {
                int n = 0;
                for (DNode c = first; c != null; c = c.next) {
                    n++;
                }
                return n;
            }
        };
    }

    public Node getFirstChild() { return first; }
    public Node getLastChild() { return last; }

    public Node getPreviousSibling() {
        // A root has no siblings; otherwise the parent's chain is scanned from its first child for
        // the node whose next is this.
        DNode n = parent == null ? null : parent.first;
        if (n == this) {
            return null;
        }
        while (n != null && n.next != this) {
            n = n.next;
        }
        return n;
    }

    public Node getNextSibling() { return next; }
    public NamedNodeMap getAttributes() { return null; }
    public Document getOwnerDocument() { return doc; }

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        // The checks run in order (same document, not this node or one of its ancestors, ref a
        // child here), and nothing is changed before all of them pass.
        if (!(newChild instanceof DNode) || ((DNode) newChild).doc != doc) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "not of this document");
        }
        DNode c = (DNode) newChild, ref = (DNode) refChild;
        // Walking up from this node keeps a node from becoming its own descendant, which would
        // make the parent chain cyclic.
        for (DNode n = this; n != null; n = n.parent) {
            if (n == c) {
                throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "an ancestor");
            }
        }
        if (ref != null && ref.parent != this) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child");
        }
        // Inserting a node before itself returns at once and leaves its position and the mutation
        // count alone.
        if (c == ref) {
            return c;
        }
        // The node is detached first so that it sits in only one chain; since c != ref, detaching
        // it never moves ref.
        if (c.parent != null) {
            c.parent.removeChild(c);
        }
        if (ref == null) {
            add(c);
            return c;
        }
        // prev is read after the removal above, so it is never c itself.
        DNode prev = (DNode) ref.getPreviousSibling();
        // When ref was the first child, c becomes first; last stays as it is because ref still
        // follows c.
        if (prev == null) {
            first = c;
        } else {
            prev.next = c;
        }
        c.next = ref;
        c.parent = this;
        doc.mutation++;
        return c;
    }

    /**
     * Any error from insertBefore is thrown before oldChild is removed; otherwise the two steps
     * raise the mutation count once each, and the removed old child is returned.
     */
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        insertBefore(newChild, oldChild);
        return removeChild(oldChild);
    }

    public Node removeChild(Node oldChild) throws DOMException {
        DNode c = (DNode) oldChild;
        if (c == null || c.parent != this) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child");
        }
        // prev has to be found before unlinking, because getPreviousSibling walks the parent's
        // chain from first.
        DNode prev = (DNode) c.getPreviousSibling();
        if (prev == null) {
            first = c.next;
        } else {
            prev.next = c.next;
        }
        // When c was the last child, last moves back to prev, which is null if c was the only
        // child.
        if (last == c) {
            last = prev;
        }
        // Clearing both links leaves c detached, as add requires if c is inserted again.
        c.parent = c.next = null;
        doc.mutation++;
        return c;
    }

    public Node appendChild(Node newChild) throws DOMException {
        // A null reference makes insertBefore append through add once its document and ancestor
        // checks have passed.
        return insertBefore(newChild, null);
    }

    public boolean hasChildNodes() { return first != null; }
    public Node cloneNode(boolean deep) { throw notSupported(); }
    public void normalize() { throw notSupported(); }
    public boolean isSupported(String feature, String version) { return false; }
    public String getNamespaceURI() { return null; }
    public String getPrefix() { return null; }
    public void setPrefix(String prefix) throws DOMException { throw notSupported(); }
    public String getLocalName() { return null; }
    public boolean hasAttributes() { return attrs != null; }
    public String getBaseURI() { throw notSupported(); }
    public short compareDocumentPosition(Node other) throws DOMException { throw notSupported(); }

    /** The text of all text nodes below, in document order. */
    public String getTextContent() throws DOMException {
        // Each child contributes its own getTextContent, so the text is joined depth first; a
        // childless node using this method gives the empty string.
        StringBuffer b = new StringBuffer();
        for (DNode c = first; c != null; c = c.next) {
            b.append(c.getTextContent());
        }
        return b.toString();
    }

    /** Replaces the children with one text node. */
    public void setTextContent(String textContent) throws DOMException {
        // Each removeChild call detaches one child and raises the mutation count, and add raises
        // it once more for the new text node.
        while (first != null) {
            removeChild(first);
        }
        add(new DText(doc, textContent));
    }

    public boolean isSameNode(Node other) { return this == other; }
    public String lookupPrefix(String namespaceURI) { throw notSupported(); }
    public boolean isDefaultNamespace(String namespaceURI) { throw notSupported(); }
    public String lookupNamespaceURI(String prefix) { throw notSupported(); }
    public boolean isEqualNode(Node arg) { throw notSupported(); }
    public Object getFeature(String feature, String version) { return null; }
    public Object setUserData(String key, Object data, UserDataHandler handler) { throw notSupported(); }
    public Object getUserData(String key) { throw notSupported(); }

    // org.w3c.dom.events.EventTarget

    /** A listener added twice with the same type and phase is kept once. */
    public void addEventListener(String type, EventListener listener, boolean useCapture) {
        // A null listener is ignored, and an identical registration is kept only once.
        if (listener != null && findListener(type, listener, useCapture) == null) {
            if (listeners == null) {
                listeners = new Vector();
            }
            listeners.addElement(new Object[] {type, listener, Boolean.valueOf(useCapture)});
        }
    }

    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
        // Nothing happens when no matching entry exists, including when no listener was ever
        // added.
        Object entry = findListener(type, listener, useCapture);
        if (entry != null) {
            listeners.removeElement(entry);
        }
    }

    private Object findListener(String type, EventListener listener, boolean useCapture) {
        Vector v = listeners;
        for (int i = 0; v != null && i < v.size(); i++) {
            Object[] e = (Object[]) v.elementAt(i);
            // The listener is compared by identity, the type by equals, and the phase by the
            // Boolean stored when it was added.
            if (e[1] == listener && e[0].equals(type) && e[2].equals(Boolean.valueOf(useCapture))) {
                return e;
            }
        }
        return null;
    }

    void removeAllListeners() {
        listeners = null;
    }

    /** Calls this node's listeners of the event's type for one phase (capture or not). */
    void fireListeners(DOMEvent evt, boolean capture) {
        // A node without listeners returns before currentNode is set; bubbleEvent sets currentNode
        // itself before calling here.
        Vector v = listeners;
        if (v == null) {
            return;
        }
        evt.currentNode = this;
        // The event carries a numeric type id, which is mapped back to the type string the
        // listeners were registered under.
        String type = DOMEvent.mapEventIdToType(evt.typeId);
        // Copying the vector before the loop lets a listener add or remove listeners on this node
        // without disturbing the current pass; such changes apply from the next call.
        Object[] all = v.toArray();
        for (int i = 0; i < all.length; i++) {
            Object[] e = (Object[]) all[i];
            if (e[0].equals(type) && ((Boolean) e[2]).booleanValue() == capture) {
                ((EventListener) e[1]).handleEvent(evt);
            }
        }
    }

    /** The event at the target or bubbling through: listeners, script handlers, the node's claim. */
    void bubbleEvent(DOMEvent evt) {
        evt.currentNode = this;
        // When cancel is set, listeners and script handlers are skipped, but processBubbledEvent
        // still runs, so the node can still claim the default action.
        if (!evt.cancel) {
            fireListeners(evt, false);
            if (doc.pilot != null) {
                doc.pilot.evalScriptHandlerListeners(this, evt);
            }
        }
        processBubbledEvent(evt);
    }

    /** Dispatches the event with this node as target; false when its default was prevented. */
    public boolean dispatchEvent(Event evt) throws EventException {
        // Only DOMEvent instances can be dispatched; the document's processEvent routes the event,
        // and the result is read from cancelDefault after it returns.
        DOMEvent e = (DOMEvent) evt;
        e.target = this;
        doc.processEvent(e);
        return !e.cancelDefault;
    }

    // DynamicObject: the pilot's hooks come first

    public boolean hasSlot(String key, DynEnv env) {
        ThePilot p = doc.pilot;
        // The pilot's answer is asked first; the DynamicObject slots are consulted when there is
        // no pilot or the pilot answers false.
        return p != null && p.hasSlotOnNode(this, key, env) || super.hasSlot(key, env);
    }

    public Object getSlot(String key, DynEnv env) {
        ThePilot p = doc.pilot;
        if (p != null) {
            Object v = p.getSlotOnNode(this, key, env);
            // NOT_FOUND from the pilot means fall through to DynamicObject; any other value, null
            // included, is returned as it is.
            if (v != NOT_FOUND) {
                return v;
            }
        }
        return super.getSlot(key, env);
    }

    public void setSlot(String key, Object value, DynEnv env) {
        ThePilot p = doc.pilot;
        // A true result from setSlotOnNode means the pilot took the value; otherwise the value is
        // stored as a DynamicObject slot.
        if (p == null || !p.setSlotOnNode(this, key, value, env)) {
            super.setSlot(key, value, env);
        }
    }

    public void deleteSlot(String key) {
        // Unlike the getters and setters, deleting and unlinking always reach both the pilot and
        // the DynamicObject slots.
        if (doc.pilot != null) {
            doc.pilot.deleteSlotOnNode(this, key);
        }
        super.deleteSlot(key);
    }

    public void unlinkAllSlots() {
        if (doc.pilot != null) {
            doc.pilot.unlinkAllSlotsOnNode(this);
        }
        super.unlinkAllSlots();
    }

    /**
     * The exception is returned rather than thrown, so callers write throw notSupported() and the
     * compiler sees that the method ends there.
     */
    static DOMException notSupported() {
        return new DOMException(DOMException.NOT_SUPPORTED_ERR, "not supported");
    }
}
