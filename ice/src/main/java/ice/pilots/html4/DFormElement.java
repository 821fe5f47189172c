package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.PilotContext;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Vector;

import org.w3c.dom.NodeList;

/**
 * form: the scope of its controls' radio groups. Submits its successful controls (HTML 4) to its
 * action(5) by method(61) and enctype(39), in the document's charset, into its target(108) or the
 * page's base target; resets its controls to their defaults.
 */
public class DFormElement extends DElement {

    protected DFormElement(DDocument doc, int tagId) { super(doc, tagId); }

    /** The submit button's path: the submit event, then the submission unless it is prevented. */
    void submit(DInputElement button) {
        if (dispatch(DOMEvent.SUBMIT)) {
            send(button);
        }
    }

    /** Submits without the submit event, as a script's form.submit() does. */
    public void submit() { send(null); }

    /** The reset event, then, unless it is prevented, every control back to its default. */
    public void reset() {
        if (!dispatch(DOMEvent.RESET)) {
            return;
        }
        NodeList all = new DNodeList(this, "*");
        for (int i = 0; i < all.getLength(); i++) {
            DNode n = (DNode) all.item(i);
            if (n.tagId == 47) {
                ((DInputElement) n).resetValue();
            } else if (n.tagId == 82) {
                ((DTextAreaElement) n).resetValue();
            } else if (n.tagId == 71) {
                DSelectElement s = (DSelectElement) n;
                for (int j = 0; j < s.getLength(); j++) {
                    ((DOptionElement) s.item(j)).resetSelected();
                }
                s.valueChanged();
            }
        }
    }

    /** Dispatches submit or reset at the form; false when its default was prevented. */
    private boolean dispatch(int type) {
        DOMEvent e = new DOMEvent(type, this);
        e.canBubble = e.cancelable = true;
        doc.processEvent(e);
        return !e.cancelDefault;
    }

    /**
     * The successful controls, name and value by turns in document order: named and not disabled;
     * checked checkboxes and radios, selected options, text, password, hidden and textarea values
     * and the submit button pressed.
     */
    private Vector successful(DInputElement button) {
        Vector v = new Vector();
        NodeList all = new DNodeList(this, "*");
        for (int i = 0; i < all.getLength(); i++) {
            DElement e = (DElement) all.item(i);
            String name = e.getAttribute(63);
            if (name == null || name.length() == 0 || e.getAttribute(38) != null) {
                continue;
            }
            String value = null;
            if (e.tagId == 47) {
                DInputElement in = (DInputElement) e;
                String type = in.getType();
                if (type.equals("checkbox") || type.equals("radio")) {
                    // a checked box without a value sends "on"
                    if (in.getChecked()) {
                        value = in.getAttribute(114) == null && in.getValue().length() == 0 ? "on" : in.getValue();
                    }
                } else if (type.equals("text") || type.equals("password") || type.equals("hidden") || in == button) {
                    value = in.getValue();
                }
            } else if (e.tagId == 82) {
                value = ((DTextAreaElement) e).getValue().replaceAll("\r\n|\r|\n", "\r\n");
            } else if (e.tagId == 71) {
                DSelectElement s = (DSelectElement) e;
                for (int j = 0; j < s.getLength(); j++) {
                    DOptionElement o = (DOptionElement) s.item(j);
                    boolean on = s.getMultiple() ? o.getSelected() : j == s.getSelectedIndex();
                    if (on && o.getAttribute(38) == null) {
                        v.addElement(name);
                        v.addElement(o.getAttribute(114) != null ? o.getAttribute(114) : o.getText());
                    }
                }
            }
            if (value != null) {
                v.addElement(name);
                v.addElement(value);
            }
        }
        return v;
    }

    /** Renders the answer to the submission in the target, through the pilot context. */
    private void send(DInputElement button) {
        ThePilot pilot = doc.pilot;
        PilotContext pc = pilot == null ? null : pilot.getPilotContext();
        if (pc == null) {
            return;
        }
        String action = getAttribute(5);
        URL url = action == null || action.length() == 0 ? pilot.getCurrentLocationURL() : doc.resolveURL(action);
        if (url == null) {
            return;
        }
        Vector pairs = successful(button);
        String cs = doc.getInputEncoding();
        Charset charset = Charset.forName(Lex2.isSupported(cs) ? cs : "ISO-8859-1");
        String target = getAttribute(108);
        if (target == null || target.length() == 0) {
            target = doc.getBaseTarget();
        }
        if (!"post".equalsIgnoreCase(getAttribute(61))) {
            // the query replaces the action's own
            String s = url.toExternalForm();
            int cut = s.indexOf('?') >= 0 ? s.indexOf('?') : s.indexOf('#');
            pc.renderContent((cut < 0 ? s : s.substring(0, cut)) + "?" + urlencoded(pairs, charset), null, target);
            return;
        }
        ContentLoader cl = new ContentLoader(url, null);
        cl.setReferer(pilot.getCurrentLocation());
        if ("multipart/form-data".equalsIgnoreCase(getAttribute(39))) {
            String boundary = "----------" + Long.toHexString(System.currentTimeMillis());
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < pairs.size(); i += 2) {
                b.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(pairs.elementAt(i)).append("\"\r\n\r\n").append(pairs.elementAt(i + 1)).append("\r\n");
            }
            b.append("--").append(boundary).append("--\r\n");
            cl.setPostStream("multipart/form-data; boundary=" + boundary,
                new ByteArrayInputStream(b.toString().getBytes(charset)));
        } else {
            cl.setPostData("application/x-www-form-urlencoded", urlencoded(pairs, charset).getBytes(charset));
        }
        pc.renderContent(cl, target, false);
    }

    /** application/x-www-form-urlencoded: name=value pairs joined by &. */
    private static String urlencoded(Vector pairs, Charset charset) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < pairs.size(); i += 2) {
            b.append(i == 0 ? "" : "&").append(URLEncoder.encode((String) pairs.elementAt(i), charset))
                .append('=').append(URLEncoder.encode((String) pairs.elementAt(i + 1), charset));
        }
        return b.toString();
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
