package ice.pilots.html4;

import ice.storm.DynamicList;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The elements below start with the tag name ("*" for all), in document order. The list is
 * live: it is gathered again when the document has changed. Scripts see it as a list.
 */
class DNodeList extends DynamicList implements NodeList {

    private final DNode start;
    private final int tagId;
    private final boolean all;
    private Vector items;
    private int mutation;

    DNodeList(DNode start, String tagName) {
        this.start = start;
        all = tagName.equals("*");
        tagId = DOM.tagId(tagName.toLowerCase());
    }

    private Vector items() {
        int m = start.doc.mutation;
        if (items == null || mutation != m) {
            Vector v = new Vector();
            gather(start, v);
            items = v;
            mutation = m;
        }
        return items;
    }

    private void gather(DNode node, Vector v) {
        for (DNode n = node.first; n != null; n = n.next) {
            if (n instanceof DElement && (all || n.tagId == tagId)) {
                v.addElement(n);
            }
            gather(n, v);
        }
    }

    public Node item(int index) {
        Vector v = items();
        return index >= 0 && index < v.size() ? (Node) v.elementAt(index) : null;
    }

    public int getLength() { return items().size(); }

    protected Object script_item(int index) { return item(index); }

    protected Object script_namedItem(String name) { return DFlatList.named(this, name); }
}
