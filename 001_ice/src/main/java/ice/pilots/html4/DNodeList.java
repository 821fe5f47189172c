package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// SKELETON (owner: DOM): the elements below start with the tag name, live
class DNodeList implements NodeList {

    DNodeList(DNode start, String tagName) { }

    public Node item(int index) { return null; }
    public int getLength() { return 0; }
}
