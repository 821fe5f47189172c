package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A fixed list of nodes.
 */
class DFlatList implements NodeList {

    private final Vector nodes = new Vector();

    void append(DNode node) { nodes.addElement(node); }

    int indexOf(DNode node) { return nodes.indexOf(node); }

    public Node item(int index) {
        return index >= 0 && index < nodes.size() ? (Node) nodes.elementAt(index) : null;
    }

    public int getLength() { return nodes.size(); }
}
