/*
 * Drives a StormBase inside a real AWT Frame, rendering HTML files written into a temporary
 * directory. JUnit makes a new instance per test, so each test gets a fresh frame and base. start
 * attaches the base to the frame under the viewport name "main", and stop disposes both. Loading
 * and layout are asynchronous, so the tests poll with until and shown rather than asserting at
 * once. The helpers find viewports by name, read their html pilots and compare embedded containers
 * against their layout boxes.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import ice.storm.StormBase;
import ice.storm.Viewport;

import java.applet.Applet;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Frames, iframes, objects and applets through StormBase, the html4 and image pilots. */
class EmbedJobsTest {

    @TempDir Path dir;
    Frame frame = new Frame();
    StormBase base = new StormBase();

    /**
     * The 500x400 size fixes the numbers the frameset test expects, e.g. 30% of 500 gives the
     * first frame a width of 150.
     */
    @BeforeEach void start() {
        frame.setSize(500, 400);
        base.setContainer(frame, "main");
        frame.setVisible(true);
    }

    @AfterEach void stop() {
        base.dispose();
        frame.dispose();
    }

    /**
     * Returns the file URI as a string, which is the form renderContent loads.
     */
    String file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toUri().toString();
    }

    /**
     * Each page's only content is its own name, e.g. "b" writes b.html containing the text b.
     */
    void pages(String... names) throws Exception {
        for (String s : names) file(s + ".html", s);
    }

    /** Waits up to 10 s for c; a condition that throws (a page being rebuilt) is not met yet. */
    static void until(BooleanSupplier c) throws Exception {
        // 400 tries of 25 ms make the 10 s. The final assert evaluates c once more, so a condition
        // that still throws fails the test with its exception.
        for (int i = 0; i < 400 && !holds(c); i++) Thread.sleep(25);
        assertTrue(c.getAsBoolean());
    }

    static boolean holds(BooleanSupplier c) {
        try {
            return c.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The html pilot of a viewport once it shows the page named and has had its load event. */
    ThePilot shown(String viewport, String page) throws Exception {
        // The one-element array lets the lambda hand the pilot it found back to the caller.
        ThePilot[] p = new ThePilot[1];
        until(() -> {
            Viewport v = base.findViewportByName(viewport);
            // This is null while the viewport is missing or shows a non-html pilot, such as the
            // image pilot.
            p[0] = v == null || !(v.getPilot() instanceof ThePilot) ? null : (ThePilot) v.getPilot();
            // String.valueOf covers a null location. The leading "/" keeps "a.html" from matching
            // a page such as "ba.html".
            return p[0] != null && p[0].bodyOnloadSent && String.valueOf(p[0].getCurrentLocation()).endsWith("/" + page);
        });
        return p[0];
    }

    Rectangle bounds(String viewport) {
        return base.findViewportByName(viewport).getPilotComponent().getBounds();
    }

    static DElement el(ThePilot p, String id) {
        return (DElement) p.getDDocument().getElementById(id);
    }

    static void click(ThePilot p, String id) {
        ((DAnchorElement) el(p, id)).click();
    }

    /** Whether the container of the object is shown at its box, less the scroll. */
    static boolean placed(ThePilot p, EmbeddedObject eo, int w, int h) {
        Container c = eo.getContainer();
        ObjectBox b = eo.getBox();
        Point s = p.getScrollPosition(new Point());
        // For example, a box at y 80 with the page scrolled by 60 must give a container at y 20.
        return c != null && b != null && c.isVisible() && c.getBounds().equals(new Rectangle(b.x - s.x, b.y - s.y, w, h));
    }

    @Test void framesetsShowTheirPagesInTheirPlaces() throws Exception {
        pages("a", "b", "c");
        base.renderContent(file("f.html", "<frameset cols=\"30%,*\"><frame name=a src=a.html scrolling=no marginwidth=40>"
            + "<frameset rows=\"*,2*\"><frame name=b src=b.html><frame name=c src=c.html></frameset></frameset>"), null, "main");
        ThePilot a = shown("a", "a.html");
        shown("b", "b.html");
        shown("c", "c.html");
        // The columns "30%,*" give 150 and 350. The rows "*,2*" split the 400 height into thirds,
        // checked as 133 and 266.
        assertEquals(new Rectangle(0, 0, 150, 400), bounds("a"));
        assertEquals(new Rectangle(150, 0, 350, 133), bounds("b"));
        assertEquals(new Rectangle(150, 133, 350, 266), bounds("c"));
        assertEquals(1, ((Container) a.getComponent()).getComponentCount());
        // marginwidth=40 shifts the body's first layout box to x 40.
        assertEquals(40, CSSLayout.first(a.getView().layout.root, a.getDDocument().getDBody()).x);
        frame.setSize(600, 300);
        // At 600x300, 30% gives 180, and the first row gets a third of 300, so c starts at y 100
        // with height 200.
        until(() -> bounds("a").equals(new Rectangle(0, 0, 180, 300)) && bounds("c").equals(new Rectangle(180, 100, 420, 200)));
    }

    @Test void targetsLoadIntoFramesAndBackRestoresThem() throws Exception {
        file("nav.html", "<a id=t href=b.html target=content>b</a> <a id=top href=t.html target=_top>top</a>");
        file("inner.html", "<frameset rows=\"50%,*\"><frame name=in1 src=x.html><frame name=in2 src=y.html></frameset>");
        file("x.html", "<a id=up href=p.html target=_parent>up</a>");
        pages("y", "b", "t", "p");
        base.renderContent(file("f.html", "<frameset cols=\"100,*\"><frame name=nav src=nav.html>"
            + "<frame name=content src=inner.html></frameset>"), null, "main");
        ThePilot nav = shown("nav", "nav.html");
        // target=_parent from in1 replaces the "content" frame that holds inner.html, so in1 no
        // longer exists.
        click(shown("in1", "x.html"), "up");
        shown("content", "p.html");
        assertNull(base.findViewportByName("in1"));
        // Going back restores the inner frameset with both of its frames.
        base.goBack("main");
        shown("in1", "x.html");
        shown("in2", "y.html");
        click(nav, "t");
        shown("content", "b.html");
        // _top replaces the whole main page, so the nav frame disappears.
        click(nav, "top");
        shown("main", "t.html");
        assertNull(base.findViewportByName("nav"));
        base.goBack("main");
        shown("nav", "nav.html");
        shown("content", "b.html");
        // The second step back returns to the first frameset load, so the history is then
        // exhausted.
        base.goBack("main");
        shown("in2", "y.html");
        assertFalse(base.canGoBack("main"));
    }

    @Test void iframeAndObjectShowInThePageAndScrollWithIt() throws Exception {
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("picture.png").toFile());
        pages("in");
        // The 1500px div makes the page taller than the frame, so it can scroll.
        ThePilot p = shown("main", "e.html", "<style>div { height: 1500px }</style><p>top</p><iframe name=ifr src=in.html"
            + " width=200 height=100></iframe><object id=o data=picture.png width=40 height=30></object><div></div>");
        // The iframe's viewport is itself an EmbeddedObject, and its parent is the main viewport.
        EmbeddedObject f = (EmbeddedObject) base.findViewportByName("ifr");
        EmbeddedObject o = p.objectPool.getEmbedded(el(p, "o"), false);
        assertSame(base.findViewportByName("main"), f.getParent());
        shown("ifr", "in.html");
        until(() -> o.getPilot() instanceof ice.pilots.image.ThePilot && ((ice.pilots.image.ThePilot) o.getPilot()).getImage() != null);
        until(() -> placed(p, f, 200, 100) && placed(p, o, 40, 30));
        assertSame(f.getContainer(), f.getPilotComponent().getParent());
        // Scrolling by 60 must move both containers up by 60 to stay at their boxes.
        p.setScrollPosition(0, 60);
        until(() -> p.getScrollPosition(new Point()).y == 60 && placed(p, f, 200, 100) && placed(p, o, 40, 30));
        // Reload builds a new iframe viewport and adds no history entry.
        base.reload("main");
        until(() -> base.findViewportByName("ifr") != f);
        shown("ifr", "in.html");
        assertFalse(base.canGoBack("main"));
        // an iframe whose page is a frameset: the frames are laid out in the iframe's container
        file("fs.html", "<frameset cols=\"50%,*\"><frame name=l src=in.html><frame name=r src=in.html></frameset>");
        // Inside the 300-wide iframe, "50%,*" puts frame r at x 150 with width 150, and r's
        // component sits in the iframe's container.
        ThePilot q = shown("main", "fi.html", "<iframe name=box src=fs.html width=300 height=200></iframe>");
        until(() -> placed(q, (EmbeddedObject) base.findViewportByName("box"), 300, 200)
            && bounds("r").equals(new Rectangle(150, 0, 150, 200))
            && base.findViewportByName("r").getPilotComponent().getParent() == base.findViewportByName("box").getContainer());
    }

    @Test void appletsFromAFolderAndAJarRunInThePage() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src")), classes = Files.createDirectories(dir.resolve("classes"));
        // The applet sets its name to its "word" parameter and appends " stopped" on stop, so the
        // name records both calls.
        Files.writeString(src.resolve("Hello.java"), "public class Hello extends java.applet.Applet {"
            + " public void init() { setName(getParameter(\"word\")); }"
            + " public void stop() { setName(getName() + \" stopped\"); } }");
        // Compiling at test time needs a JDK. A result of 0 means the compilation succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
            src.resolve("Hello.java").toString()));
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(Files.createDirectories(dir.resolve("jar"))
                .resolve("hello.jar").toFile()))) {
            out.putNextEntry(new JarEntry("Hello.class"));
            out.write(Files.readAllBytes(classes.resolve("Hello.class")));
        }
        // The first param is named "Word" but the applet reads "word", so the "folder" assertion
        // shows that parameter names match regardless of case. code is given with and without
        // ".class".
        ThePilot p = shown("main", "a.html", "<applet id=a code=Hello.class codebase=classes width=100 height=50>"
            + "<param name=Word value=folder>no applets</applet><applet id=j code=Hello archive=hello.jar codebase=jar"
            + " width=100 height=50><param name=word value=jar></applet>");
        DAppletElement ae = (DAppletElement) el(p, "a"), je = (DAppletElement) el(p, "j");
        until(() -> ae.getApplet() != null && ae.getApplet().isActive() && je.getApplet() != null && je.getApplet().isActive());
        Applet a = ae.getApplet(), j = je.getApplet();
        assertEquals("folder", a.getName());
        assertEquals("jar", j.getName());
        // codebase is resolved against the page and ends with a slash.
        assertTrue(a.getCodeBase().toString().endsWith("/classes/"));
        assertEquals(p.getCurrentLocationURL(), a.getDocumentBase());
        EmbeddedObject eo = p.objectPool.getEmbedded(ae, false);
        until(() -> placed(p, eo, 100, 50) && a.isShowing());
        // Resizing the applet must resize its container to 120x60.
        a.resize(120, 60);
        until(() -> placed(p, eo, 120, 60));
        // Leaving the page must call stop, which leaves the applet inactive.
        shown("main", "n.html", "next");
        assertEquals("folder stopped", a.getName());
        assertFalse(a.isActive());
    }

    @Test void frameNamesAndTargets() throws Exception {
        file("n.html", "<a id=i href=i2.html target=ifr>i</a> <a id=r href=r2.html target=right>r</a> <a id=s href=s.html>s</a>");
        file("r.html", "<iframe name=ifr src=i.html></iframe>");
        pages("i", "i2", "r2", "s");
        base.renderContent(file("f.html", "<frameset cols=\"50%,*\"><frame name=\"\" src=n.html>"
            + "<frame name=right src=r.html></frameset>"), null, "main");
        until(() -> base.findViewportByName("main").getChildrenCount() == 2);
        Viewport left = base.findViewportByName("main").getChildByIndex(0);
        // A frame with an empty name gets the name "_no_name", so the test looks it up by its id.
        assertEquals("_no_name", left.getName());
        ThePilot n = shown(left.getId(), "n.html");
        shown("ifr", "i.html");
        click(n, "i");
        shown("ifr", "i2.html");
        // Loading r2.html into "right" replaces the page that held the iframe, so "ifr" is gone.
        click(n, "r");
        shown("right", "r2.html");
        assertNull(base.findViewportByName("ifr"));
        // A link without a target loads into the frame the link is in.
        click(n, "s");
        shown(left.getId(), "s.html");
    }

    @Test void embeddedContainersFollowTheirBoxes() throws Exception {
        pages("in");
        ThePilot p = shown("main", "s.html", "<style>div { height: 1500px }</style><iframe id=f name=ifr src=in.html"
            + " width=200 height=100></iframe><object id=u data=x.bin type=application/x-none>fallback</object><div></div>");
        EmbeddedObject f = (EmbeddedObject) base.findViewportByName("ifr");
        until(() -> placed(p, f, 200, 100));
        // An object of an unknown type gets no embedded object, and its fallback text is laid out
        // instead.
        assertNull(p.objectPool.getEmbedded(el(p, "u"), false));
        boolean fallback = false;
        for (Object b : p.getView().layout.texts) fallback |= ((Box) b).text.equals("fallback");
        assertTrue(fallback);
        // At scroll 600 the 100-high iframe is out of view, so its container is hidden. The sleep
        // checks that it stays hidden.
        p.setScrollPosition(0, 600);
        assertFalse(f.getContainer().isVisible());
        Thread.sleep(500);
        assertFalse(f.getContainer().isVisible());
        p.setScrollPosition(0, 10);
        // At scroll 10 the iframe starts above the view, so its container's y is negative.
        until(() -> placed(p, f, 200, 100) && f.getContainer().getY() < 0);
        el(p, "f").getParentNode().removeChild(el(p, "f"));
        // After the element is removed and the page refreshed, the object loses its box and hides
        // its container.
        p.refresh();
        until(() -> f.getBox() == null && !f.getContainer().isVisible());
    }

    ThePilot shown(String viewport, String page, String html) throws Exception {
        // Writes the page, renders it into the named viewport, then waits as the two-argument
        // shown does.
        base.renderContent(file(page, html), null, viewport);
        return shown(viewport, page);
    }
}
