package ice.pilots.html4;

import ice.storm.DynEnv;

/**
 * form: the scope of its controls' radio groups.
 */
public class DFormElement extends DElement {

    protected DFormElement(DDocument doc, int tagId) { super(doc, tagId); }

    /** Submits without the submit event. Minimal for the contract with issue 6, which writes it. */
    public void submit() {
    }

    /** Resets after the reset event. Minimal for the contract with issue 6, which writes it. */
    public void reset() {
        DOMEvent e = doc.createDOMEvent(20);
        e.target = this;
        doc.processEvent(e);
    }

    // script members submit() and reset() (0x4000: methods)

    private static final int Method_submit = 1, Method_reset = 2;

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        switch (toDynamicId(name)) {
            case 0x4000 | Method_submit: submit(); return VOID_MARK;
            case 0x4000 | Method_reset: reset(); return VOID_MARK;
        }
        return super.execDynamicMethod(name, args, env);
    }

    public Object getDynamicValue(String name, DynEnv env) {
        return toDynamicId(name) != 0 ? env.wrapMethod(this, name) : super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        return toDynamicId(name) != 0 ? 2 : super.setDynamicValue(name, value, env);
    }

    private static int toDynamicId(String name) {
        int id = 0;
        String full = null;
        switch (name.length()) {
            case 5: full = "reset"; id = 0x4000 | Method_reset; break;
            case 6: full = "submit"; id = 0x4000 | Method_submit; break;
        }
        return full != null && full.equals(name) ? id : 0;
    }
}
