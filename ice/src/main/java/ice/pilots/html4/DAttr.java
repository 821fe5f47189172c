package ice.pilots.html4;

/**
 * An attribute of a node, kept by attribute id in a list on the node.
 */
class DAttr {

    final int nameId;
    Object value;
    DAttr next;

    DAttr(int nameId, Object value) {
        this.nameId = nameId;
        this.value = value;
    }

    /** A string, or a function set by a script. */
    Object getObjectValue() { return value; }
}
