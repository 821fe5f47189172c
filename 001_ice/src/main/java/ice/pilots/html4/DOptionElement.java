package ice.pilots.html4;

/**
 * option: its selected state, by default that of the selected(98) attribute; selecting one
 * option of a single choice unselects the others.
 */
public class DOptionElement extends DElement {

    private Boolean selected;

    protected DOptionElement(DDocument doc, int tagId) { super(doc, tagId); }

    /** The text with white space collapsed. */
    public String getText() { return DOMBuilder.collapse(getTextContent()); }

    public void setText(String text) { setTextContent(text); }

    public void setValue(String value) { setAttribute(114, value); }

    public boolean getSelected() {
        return selected != null ? selected.booleanValue() : getAttribute(98) != null;
    }

    /** Back to the selected attribute; the select tells its control. */
    void resetSelected() { selected = null; }

    public void setSelected(boolean selected) {
        this.selected = Boolean.valueOf(selected);
        DNode n = parent;
        while (n != null && n.tagId != 71) {
            n = n.parent;
        }
        if (n != null) {
            DSelectElement select = (DSelectElement) n;
            if (selected && !select.getMultiple()) {
                for (int i = 0; i < select.getLength(); i++) {
                    DOptionElement o = (DOptionElement) select.item(i);
                    if (o != this) {
                        o.selected = Boolean.FALSE;
                    }
                }
            }
            select.valueChanged();
        }
    }
}
