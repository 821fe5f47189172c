package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// SKELETON (owner: DOM): a list of nodes
class DFlatList implements NodeList {

    void append(DNode node) { }
    int indexOf(DNode node) { return -1; }
    public Node item(int index) { return null; }
    public int getLength() { return 0; }
}
