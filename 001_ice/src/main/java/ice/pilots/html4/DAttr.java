package ice.pilots.html4;

// SKELETON (owner: DOM): an attribute of a node
class DAttr {

    final int nameId;
    Object value;

    DAttr(int nameId, Object value) {
	this.nameId = nameId;
	this.value = value;
    }

    /** A string, or a function set by a script. */
    Object getObjectValue() { return value; }
}
