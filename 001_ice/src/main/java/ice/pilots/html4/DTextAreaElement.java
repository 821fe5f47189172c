package ice.pilots.html4;

/**
 * textarea: the value the user gives, by default its text.
 */
public class DTextAreaElement extends DElement {

    private String value;

    protected DTextAreaElement(DDocument doc, int tagId) { super(doc, tagId); }

    public String getName() { return getAttribute(63); }

    public String getValue() { return value != null ? value : getTextContent(); }

    /** Back to its text. */
    void resetValue() {
        value = null;
        valueChanged();
    }

    public void setValue(String value) {
        this.value = value;
        valueChanged();
    }
}
