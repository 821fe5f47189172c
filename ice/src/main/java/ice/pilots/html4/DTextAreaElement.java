/*
 * Holds a textarea's current value, which overrides its text content once set, until resetValue
 * drops it; each change calls valueChanged, and scripts read and write it through the value
 * member.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

/**
 * textarea: the value the user gives, by default its text.
 */
public class DTextAreaElement extends DElement {

    private String value;

    protected DTextAreaElement(DDocument doc, int tagId) { super(doc, tagId); }

    public String getName() { return getAttribute(63); }

    /**
     * A null field means no value was set, so the live text content is returned; setValue(null)
     * therefore acts like resetValue.
     */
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

    // the script member value

    public Object getDynamicValue(String name, DynEnv env) {
        return "value".equals(name) ? getValue() : super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        if ("value".equals(name)) {
            // env.toStr turns any script value into the string stored here.
            setValue(env.toStr(value));
            return 1;
        }
        return super.setDynamicValue(name, value, env);
    }
}
