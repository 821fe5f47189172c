package ice.pilots.html4;

import ice.storm.DynEnv;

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
        DNode n = ancestor(71);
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

    // script members text and selected (0x8000: fields); value is the attribute

    private static final int FieldOnly_text = 1, FieldOnly_selected = 2;

    public Object getDynamicValue(String name, DynEnv env) {
        switch (toDynamicId(name)) {
            case 0x8000 | FieldOnly_text: return getText();
            case 0x8000 | FieldOnly_selected: return DynEnv.wrapBoolean(getSelected());
        }
        return super.getDynamicValue(name, env);
    }

    /** A new text is shown by the select's control. */
    public int setDynamicValue(String name, Object value, DynEnv env) {
        switch (toDynamicId(name)) {
            case 0x8000 | FieldOnly_text:
                setText(env.toStr(value));
                DNode select = ancestor(71);
                if (select != null) {
                    ((DElement) select).valueChanged();
                }
                return 1;
            case 0x8000 | FieldOnly_selected: setSelected(env.toBoolean(value)); return 1;
        }
        return super.setDynamicValue(name, value, env);
    }

    private static int toDynamicId(String name) {
        int id = 0;
        String full = null;
        switch (name.length()) {
            case 4: full = "text"; id = 0x8000 | FieldOnly_text; break;
            case 8: full = "selected"; id = 0x8000 | FieldOnly_selected; break;
        }
        return full != null && full.equals(name) ? id : 0;
    }
}
