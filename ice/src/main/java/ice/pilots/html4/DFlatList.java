package ice.pilots.html4;

import ice.storm.DynamicList;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A fixed list of nodes; scripts see it as a list (item, namedItem, length).
 */
class DFlatList extends DynamicList implements NodeList {

    private final Vector nodes = new Vector();

    void append(DNode node) { nodes.addElement(node); }

    int indexOf(DNode node) { return nodes.indexOf(node); }

    public Node item(int index) {
        return index >= 0 && index < nodes.size() ? (Node) nodes.elementAt(index) : null;
    }

    public int getLength() { return nodes.size(); }

    protected Object script_item(int index) { return item(index); }

    protected Object script_namedItem(String name) { return named(this, name); }

    /** The first element of the list whose id or name is the name, or null. */
    static Object named(NodeList list, String name) {
        for (int i = 0; i < list.getLength(); i++) {
            Object e = list.item(i);
            if (e instanceof DElement && (name.equals(((DElement) e).getAttribute(50))
                    || name.equals(((DElement) e).getAttribute(63)))) {
                return e;
            }
        }
        return null;
    }
}
