/*
 * Drives form submission end to end. Each test loads a page from a local HttpServer into a
 * StormBase viewport and works the AWT controls the layout made by calling their listeners
 * directly. It then takes what the server received from the got queue. Requests for pages the test
 * loaded itself are kept out of got, so request returns the next submission. show waits until a
 * named viewport has the location, its load event and a valid layout, and only from then do the
 * controls exist.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import ice.storm.StormBase;
import ice.storm.StormCallback;
import ice.storm.Viewport;

import java.awt.*;
import java.awt.event.*;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Forms: submit, reset, a prevented submit, back, and the rules, against a local server. */
class FormJobsTest {

    /**
     * Shared form body with one named control of each kind, plus submit go and reset no. Each test
     * puts its own form start tag in front, so action, method, enctype and target can vary.
     */
    static final String FORM = "<input id=t name=t value=a><input id=p type=password name=p>"
        + "<input type=hidden name=h value=hv><input id=c type=checkbox name=c value=on1>"
        + "<input id=r1 type=radio name=r value=1 checked><input id=r2 type=radio name=r value=2>"
        + "<select id=s name=s><option>one<option value=2>two</select><textarea id=ta name=ta>x</textarea>"
        + "<input id=go type=submit name=go value=Go><input id=no type=reset></form>";

    StormBase base = new StormBase();
    Vector<Frame> frames = new Vector<>();
    HttpServer server;
    /** pages by path (in ISO-8859-1 when the path starts so, else UTF-8); requests other than the loads are
     * recorded; other paths answer "answer n" */
    Hashtable<String, String> pages = new Hashtable<>();
    Vector<String> loads = new Vector<>();
    /**
     * Each recorded request, in arrival order: method and URI, and when a body is present also the
     * content type and body.
     */
    LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
    /**
     * Number of default answers served so far. The nth unknown request gets "answer n", which lets
     * a test see that a viewport shows this round's answer.
     */
    int answers;

    @BeforeEach void start() throws Exception {
        base.setCallback(new StormCallback() {
            public void init(StormBase b) { }
            // Each top-level viewport gets a visible Frame so its controls have real peers. The
            // frames are kept so they can be disposed and counted.
            public Container createTopLevelContainer(Viewport v) {
                Frame f = new Frame();
                f.setSize(500, 400);
                f.setVisible(true);
                frames.add(f);
                return f;
            }
            public void disposeTopLevelContainer(Viewport v) { }
        });
        // Port 0 takes a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            String page = pages.get(x.getRequestURI().getPath());
            String cs = x.getRequestURI().getPath().startsWith("/ISO") ? "ISO-8859-1" : "UTF-8";
            // The comparison uses the full URI with its query. A request to a loaded path with
            // another query is therefore still recorded.
            if (!loads.contains(x.getRequestURI().toString())) {
                String type = x.getRequestHeaders().getFirst("Content-type"), body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
                // The multipart boundary changes per request, so it is cut from the content type
                // and replaced by B everywhere in the recorded line. That keeps the expected text
                // fixed.
                String b = type != null && type.contains("boundary=") ? type.substring(type.indexOf("boundary=") + 9) : "B";
                got.add(x.getRequestMethod() + " " + x.getRequestURI() + (type == null ? "" : " " + type + " " + body).replace(b, "B"));
            }
            // The increment comes before use, so the first answer is "answer 1".
            page = page != null ? page : "<p>answer " + ++answers;
            x.getResponseHeaders().add("Content-Type", "text/html; charset=" + cs);
            // The body is encoded in the charset named in the header, so paths starting /ISO
            // really send Latin-1 bytes.
            byte[] bytes = page.getBytes(cs);
            x.sendResponseHeaders(200, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        server.start();
    }

    @AfterEach void stop() {
        base.dispose();
        server.stop(0);
        for (Frame f : frames) f.dispose();
    }

    String url(String path) { return "http://localhost:" + server.getAddress().getPort() + path; }

    static void until(BooleanSupplier c) throws Exception {
        LayoutJobsTest.until(c);
    }

    /** The viewport's page once it shows the location and is laid out. */
    ThePilot show(String viewport, String path) throws Exception {
        ThePilot[] p = new ThePilot[1];
        // The viewport and its pilot are looked up again each round, as a load can replace them.
        // The assignment inside the condition keeps the pilot that met every condition.
        until(() -> base.findViewportByName(viewport) != null
            && (p[0] = (ThePilot) base.findViewportByName(viewport).getPilot()) != null && p[0].bodyOnloadSent
            && url(path).equals(p[0].getCurrentLocation()) && p[0].getView().layout.isLayoutValid());
        return p[0];
    }

    ThePilot load(String path, String page) throws Exception {
        // The page is stored without its query, as the server looks it up. loads keeps the full
        // path so that only this exact URI is left out of got.
        pages.put(path.replaceAll("\\?.*", ""), page);
        loads.add(path);
        base.renderContent(url(path), null, "main");
        return show("main", path);
    }

    /**
     * After five seconds with no request this gives null, which fails the next assertEquals
     * instead of hanging.
     */
    String request() throws Exception { return got.poll(5, TimeUnit.SECONDS); }

    static DElement el(ThePilot p, String id) { return (DElement) p.getDDocument().getElementById(id); }

    static Component control(ThePilot p, String id) { return (Component) p.getView().layout.pool.getControl(el(p, id), false); }

    static void type(ThePilot p, String id, String text) {
        TextComponent t = (TextComponent) control(p, id);
        t.setText(text);
        // Each TextListener is called by hand with a TEXT_VALUE_CHANGED event, so the form hears
        // the new text as an edit.
        for (TextListener l : t.getListeners(TextListener.class)) l.textValueChanged(new TextEvent(t, TextEvent.TEXT_VALUE_CHANGED));
    }

    static void choose(ThePilot p, String id, int index) {
        ItemSelectable c = (ItemSelectable) control(p, id);
        // A Choice is selected by index. Any other control here is a Checkbox (checkbox or radio);
        // it is just turned on and the index is ignored.
        if (c instanceof Choice) ((Choice) c).select(index); else ((Checkbox) c).setState(true);
        for (ItemListener l : ((Component) c).getListeners(ItemListener.class)) l.itemStateChanged(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c, ItemEvent.SELECTED));
    }

    static void press(ThePilot p, String id) {
        Button b = (Button) control(p, id);
        // The button's action listeners are called directly instead of posting a mouse event.
        for (ActionListener l : b.getActionListeners()) l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, ""));
    }

    /** What the controls show: t, p, c, r1, r2, the choice of s, ta. */
    static String shown(ThePilot p) {
        return ((TextField) control(p, "t")).getText() + "," + ((TextField) control(p, "p")).getText() + ","
            + ((Checkbox) control(p, "c")).getState() + "," + ((Checkbox) control(p, "r1")).getState() + ","
            + ((Checkbox) control(p, "r2")).getState() + "," + ((Choice) control(p, "s")).getSelectedIndex() + ","
            + ((TextArea) control(p, "ta")).getText();
    }

    static void fill(ThePilot p) {
        // Moves every control away from its default: t and p typed, c checked, r2 chosen over r1,
        // s on its second option, and ta given a space.
        type(p, "t", "typed");
        type(p, "p", "pw");
        choose(p, "c", 0);
        choose(p, "r2", 0);
        choose(p, "s", 1);
        type(p, "ta", "a b");
    }

    @Test void submitSendsTheSuccessfulControls() throws Exception {
        // The successful controls in form order. r1 is gone once r2 is picked, s sends its option
        // value 2, and the space in ta becomes +. Only the pressed submit go is sent; the reset is
        // not.
        String sent = "t=typed&p=pw&h=hv&c=on1&r=2&s=2&ta=a+b&go=Go", multipart = "";
        for (String pair : sent.split("&")) {
            // The same pairs as multipart parts, each with its name and its raw value, with +
            // turned back into a space.
            multipart += "--B\r\nContent-Disposition: form-data; name=\"" + pair.replaceAll("=.*", "") + "\"\r\n\r\n"
                + pair.replaceAll(".*=", "").replace('+', ' ') + "\r\n";
        }
        // Three ways to reach the viewport named out: a form target, a base target, and a form
        // target with multipart. The GET carries the data in the query and the POSTs in the body.
        String[] forms = { "<form action=/act target=out>", "<base target=out><form action=/act method=post>",
            "<form action=/act method=POST enctype=multipart/form-data target=out>" };
        String[] expected = { "GET /act?" + sent, "POST /act application/x-www-form-urlencoded " + sent,
            "POST /act multipart/form-data; boundary=B " + multipart + "--B--\r\n" };
        for (int i = 0; i < 3; i++) {
            ThePilot p = load("/f" + i + ".html", forms[i] + FORM);
            fill(p);
            press(p, "go");
            assertEquals(expected[i], request());
            // The GET answer is shown at the query URL and the POST answers at /act.
            ThePilot out = show("out", i == 0 ? "/act?" + sent : "/act");
            until(() -> ("answer " + answers).equals(out.getDDocument().getDBody().getTextContent()));
        }
        // The main frame plus one out frame, which the three rounds reuse.
        assertEquals(2, frames.size());
    }

    @Test void resetPutsTheDefaultsBack() throws Exception {
        ThePilot p = load("/f.html", "<form action=/act>" + FORM);
        fill(p);
        press(p, "no");
        // Reset puts the defaults back both in the AWT controls and in the DOM: t is a, p empty, c
        // off, r1 on, s on its first option, and ta is x.
        assertEquals("a,,false,true,false,0,x", shown(p));
        assertTrue(((DInputElement) el(p, "r1")).getChecked() && ((DTextAreaElement) el(p, "ta")).getValue().equals("x"));
    }

    @Test void aPreventedSubmitSendsNothing() throws Exception {
        ThePilot p = load("/f.html", "<form id=f action=/act>" + FORM);
        // This listener cancels every submit event, so pressing go sends nothing. The later
        // submit() call still sends with the listener in place. It sends the current t, an empty
        // p, the default r1, and s as its option text, since that option has no value.
        el(p, "f").addEventListener("submit", e -> e.preventDefault(), false);
        type(p, "t", "stopped");
        press(p, "go");
        type(p, "t", "sent");
        ((DFormElement) el(p, "f")).submit();
        assertEquals("GET /act?t=sent&p=&h=hv&r=1&s=one&ta=x", request());
    }

    @Test void backShowsTheValuesGiven() throws Exception {
        ThePilot p = load("/f.html", "<form action=/act>" + FORM);
        fill(p);
        press(p, "go");
        // "GET /act?" is nine characters, so the rest is the query the main viewport now shows.
        show("main", "/act?" + request().substring(9));
        base.goBack("main");
        ThePilot b = show("main", "/f.html");
        // Going back shows the values the user gave, not the page's defaults, once the restored
        // page is laid out.
        until(() -> shown(b).equals("typed,,true,false,true,1,a b"));
    }

    @Test void successfulControlsAndNoAction() throws Exception {
        // A form with no action submits to its own page, with the old query replaced by the form
        // data.
        ThePilot p = load("/self.html?old=1", "<form><input name=t value=x disabled><input value=unnamed>"
            + "<input type=checkbox name=cb checked><input type=checkbox name=un><input type=radio name=none value=1>"
            + "<select name=m multiple><option selected>a<option selected disabled>b<option value=c selected>cc</select>"
            + "<select name=one><option>p<option>q</select><input type=button name=b value=B><input type=reset name=r value=R>"
            + "<input type=submit name=s1 value=S1><input id=s2 type=submit name=s2 value=S2><input type=file name=f></form>");
        ((DInputElement) el(p, "s2")).click();
        // Only successful controls count. Left out are the disabled, unnamed and unchecked inputs,
        // the radio with none checked, button, reset, the unpressed submit, the file input and the
        // disabled option b. An option without a value sends its text, and a single select with
        // nothing selected sends its first option.
        assertEquals("GET /self.html?cb=on&m=a&m=c&one=p&s2=S2", request());
    }

    @Test void namesAndValuesAreEncodedInTheCharset() throws Exception {
        // Names and values are percent-encoded as bytes of the page's charset, with space as + and
        // the newline as %0D%0A. The euro sign, absent from ISO-8859-1, is sent there as %3F.
        String[][] cases = { { "UTF-8", "a+b%26%3D%C3%A9=1+2%263%3D4%C3%A9%E2%82%AC&n=1%0D%0A2" },
            { "ISO-8859-1", "a+b%26%3D%E9=1+2%263%3D4%E9%3F&n=1%0D%0A2" } };
        for (String[] c : cases) {
            ThePilot p = load("/" + c[0] + ".html", "<form id=f method=post action=/act>"
                + "<input name=\"a b&amp;=&#233;\" value=\"1 2&amp;3=4&#233;&#8364;\"><textarea id=n name=n></textarea></form>");
            ((DTextAreaElement) el(p, "n")).setValue("1\n2");
            ((DFormElement) el(p, "f")).submit();
            assertEquals("POST /act application/x-www-form-urlencoded " + c[1], request());
            // the answer is shown before the next page, whose load would race it
            show("main", "/act");
        }
    }
}
