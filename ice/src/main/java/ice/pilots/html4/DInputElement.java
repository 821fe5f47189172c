package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.NodeList;

/**
 * input: the value and checked state the user gives, by default those of the value(114) and
 * checked(19) attributes. Checking a radio button unchecks the others of its name in its form.
 */
public class DInputElement extends DElement {

    private String value;
    private Boolean checked;

    protected DInputElement(DDocument doc, int tagId) { super(doc, tagId); }

    public String getName() { return getAttribute(63); }

    /** The type(111) in lowercase, "text" when none is given. */
    public String getType() {
        String type = getAttribute(111);
        return type == null ? "text" : type.toLowerCase();
    }

    public String getValue() {
        if (value != null) {
            return value;
        }
        String v = getAttribute(114);
        return v == null ? "" : v;
    }

    public void setValue(String value) {
        this.value = value;
        valueChanged();
    }

    /** Back to the value and checked state of the attributes. */
    void resetValue() {
        value = null;
        checked = null;
        valueChanged();
    }

    /** A click as the user gives it; its default action submits or resets the form. */
    public void click() {
        DOMEvent e = doc.createDOMEvent(DOMEvent.CLICK);
        e.target = this;
        e.defaultActionTarget = this;
        doc.processEvent(e);
        // raised from AWT, like the events ComponentFactory.uiEvent hands on
        doc.pilot.afterAWTEventHandling();
    }

    protected void processDefaultAction(DOMEvent evt) {
        DNode form = ancestor(32);
        if (evt.typeId == DOMEvent.CLICK && form != null && getType().equals("submit")) {
            ((DFormElement) form).submit(this);
        } else if (evt.typeId == DOMEvent.CLICK && form != null && getType().equals("reset")) {
            ((DFormElement) form).reset();
        }
    }

    public boolean getChecked() {
        return checked != null ? checked.booleanValue() : getAttribute(19) != null;
    }

    public void setChecked(boolean checked) {
        this.checked = Boolean.valueOf(checked);
        String name = getName();
        if (checked && name != null && getType().equals("radio")) {
            DNode form = this;
            while (form.parent != null && form.tagId != 32) {
                form = form.parent;
            }
            NodeList inputs = new DNodeList(form, "input");
            for (int i = 0; i < inputs.getLength(); i++) {
                DInputElement other = (DInputElement) inputs.item(i);
                if (other != this && name.equals(other.getName()) && other.getType().equals("radio")
                        && other.getChecked()) {
                    other.checked = Boolean.FALSE;
                    other.valueChanged();
                }
            }
        }
        valueChanged();
    }

    // script members value and checked (0x8000: fields)

    private static final int FieldOnly_value = 1, FieldOnly_checked = 2;

    public Object getDynamicValue(String name, DynEnv env) {
        switch (toDynamicId(name)) {
            case 0x8000 | FieldOnly_value: return getValue();
            case 0x8000 | FieldOnly_checked: return DynEnv.wrapBoolean(getChecked());
        }
        return super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        switch (toDynamicId(name)) {
            case 0x8000 | FieldOnly_value: setValue(env.toStr(value)); return 1;
            case 0x8000 | FieldOnly_checked: setChecked(env.toBoolean(value)); return 1;
        }
        return super.setDynamicValue(name, value, env);
    }

    private static int toDynamicId(String name) {
        int id = 0;
        String full = null;
        switch (name.length()) {
            case 5: full = "value"; id = 0x8000 | FieldOnly_value; break;
            case 7: full = "checked"; id = 0x8000 | FieldOnly_checked; break;
        }
        return full != null && full.equals(name) ? id : 0;
    }
}
