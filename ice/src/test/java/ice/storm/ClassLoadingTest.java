/*
 * Checks how the browser loads embedded classes and how its security manager treats them. Test
 * classes are compiled into a temporary folder with the system Java compiler, then loaded through
 * the factory and through URLClassLoader_jdk11 directly. The sandbox test runs main in a second
 * JVM, because an installed security manager applies to the whole process. That JVM gets a policy
 * that grants the class path every permission. In it main makes the same checks three ways and
 * prints the three results for the test to match: through Act from the class path, through a Probe
 * subclass loaded from the code base and called directly, and through that Probe when the browser
 * calls it while rendering a page.
 */
package ice.storm;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Panel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Embedded code loaded from a folder and a jar off the class path, and the sandbox around it. */
public class ClassLoadingTest {

    @TempDir
    Path tmp;

    /** Compiles the class {@code name} from {@code code} into {@code dir}, which it returns. */
    private Path compile(String dir, String name, String code) throws IOException {
	// Sources go in a folder per class name, apart from the output folder that becomes the class
	// path entry.
	Path src = Files.createDirectories(tmp.resolve("src-" + name));
	Path out = Files.createDirectories(tmp.resolve(dir));
	Files.writeString(src.resolve(name + ".java"), code);
	// Compiles against the test class path so that Probe can extend Act; a nonzero status fails
	// the test.
	assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(),
		"-cp", System.getProperty("java.class.path"), src.resolve(name + ".java").toString()));
	return out;
    }

    private static URL url(Path p) throws IOException {
	return p.toUri().toURL();
    }

    @Test
    void factoryLoadsFromAFolderAndGrowsWithTheSameFirstURL() throws Exception {
	URL a = url(compile("a", "InA", "public class InA {}"));
	URL b = url(compile("b", "InB", "public class InB {}"));
	URLClassLoaderFactory clf = new StormBase().getURLClassLoaderFactory();

	// A loader made for a alone sees InA but not InB.
	ClassLoader loader = clf.createURLClassLoader(new URL[] {a});
	assertSame(loader, loader.loadClass("InA").getClassLoader());
	assertThrows(ClassNotFoundException.class, () -> loader.loadClass("InB"));

	// Asking again with the same first URL returns the same loader, which now also searches b.
	assertSame(loader, clf.createURLClassLoader(new URL[] {a, b}));
	assertSame(loader, loader.loadClass("InB").getClassLoader());
    }

    @Test
    void ownLoaderTakesClassesFromTheJarAndResourcesFromTheCodeBase() throws Exception {
	Path classes = compile("classes", "InJar", "public class InJar {}");
	File jar = tmp.resolve("code.jar").toFile();
	// Builds a jar holding the class and a text resource; closing the stream finishes the jar
	// file.
	try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
	    out.putNextEntry(new JarEntry("InJar.class"));
	    out.write(Files.readAllBytes(classes.resolve("InJar.class")));
	    out.putNextEntry(new JarEntry("jar.txt"));
	    out.write("from the jar".getBytes());
	}
	Path base = Files.createDirectories(tmp.resolve("base"));
	Files.writeString(base.resolve("res.txt"), "from the code base");

	// The code base folder is searched first and the jar second.
	URLClassLoader_jdk11 loader = new URLClassLoader_jdk11(new URL[] {url(base), jar.toURI().toURL()});
	assertSame(loader, loader.loadClass("InJar").getClassLoader());
	// Resources are found both in the folder and in the jar, through a stream and through a URL.
	try (InputStream in = loader.getResourceAsStream("res.txt")) {
	    assertEquals("from the code base", new String(in.readAllBytes()));
	}
	try (InputStream in = loader.getResource("jar.txt").openStream()) {
	    assertEquals("from the jar", new String(in.readAllBytes()));
	}
	try (InputStream in = loader.getResource("res.txt").openStream()) {
	    assertEquals("from the code base", new String(in.readAllBytes()));
	}
    }

    /**
     * Writes a file, connects to another host and to the code base's host by name, sets the
     * priority of a thread it made and of the browser's, and keeps how each went. A class loaded
     * into the sandbox subclasses it, so that its own frame is on the stack.
     */
    public static class Act implements PropertyChangeListener {
	/**
	 * The arguments as main gets them: code base, file to write, other host, port.
	 */
	private final String[] args;
	private String result;
	/**
	 * A thread the loaded code did not make; it sleeps so that it is still alive when its priority
	 * is set.
	 */
	static final Thread browser = new Thread(() -> {
	    try {
		Thread.sleep(60000);
	    } catch (InterruptedException e) {
	    }
	}, "browser");

	public Act(String[] args) {
	    this.args = args;
	}

	public void propertyChange(PropertyChangeEvent e) {
	    // Five results in order: write a file, connect to the other host, connect to localhost,
	    // set the priority of a thread made here, and set the browser thread's priority.
	    result = attempt(null) + " " + attempt(args[2]) + " " + attempt("localhost") + " " + attempt(new Thread("own"))
		+ " " + attempt(browser);
	}

	private String attempt(Object target) {
	    // A SecurityException counts as refused, while an IOException shows its own text, so a
	    // refusal and a failed connection never look alike.
	    try {
		if (target == null) {
		    new FileOutputStream(args[1]).close();
		} else if (target instanceof Thread) {
		    ((Thread) target).setPriority(Thread.MIN_PRIORITY);
		} else {
		    new Socket((String) target, Integer.parseInt(args[3])).close();
		}
		return "allowed";
	    } catch (SecurityException x) {
		return "refused";
	    } catch (IOException x) {
		return x.toString();
	    }
	}

	public String toString() {
	    return result;
	}
    }

    /** The sandboxed JVM: args are the code base, a file to write, a host and a port. */
    public static void main(String[] args) throws Exception {
	// Installing the manager at run time relies on the java.security.manager=allow property that
	// the test passes.
	System.setSecurityManager(new SecurityManager_jdk11());
	// The thread is a daemon, so its sleep does not keep this JVM alive after main ends.
	Act.browser.setDaemon(true);
	Act.browser.start();
	StormBase base = new StormBase();
	// The page is rendered in the viewport named probe, which is looked up again at the end.
	base.setContainer(new Panel(), "probe");
	Act own = new Act(args);
	// Act comes from the class path, which the policy grants everything, so every check is
	// expected to pass.
	own.propertyChange(null);
	// Probe is loaded from the code base and called directly, so its own frame is on the stack.
	Act loaded = (Act) new URLClassLoader_jdk11(new URL[] {new URL(args[0])}).loadClass("Probe")
		.getConstructor(String[].class).newInstance((Object) args);
	loaded.propertyChange(null);
	// Keeps the direct result before rendering replaces it.
	String alone = loaded.toString();
	base.addPropertyChangeListener(loaded, null);
	// The test expects the listener to be called while the page renders, so toString then gives
	// the result from inside the render.
	base.renderContentFully(new ContentLoader(new URL(args[0] + "page.html"), null), "probe");
	System.out.println("own: " + own + ", loaded: " + alone + ", loaded in render: " + loaded + ", shown: "
		+ base.findViewportByName("probe").getPilot().getClass().getName());
    }

    @Test
    void sandboxRefusesLoadedCodeOutsideTrustedMethods() throws Exception {
	URL base = url(compile("sandboxed", "Probe", "public class Probe extends ice.storm.ClassLoadingTest.Act {"
		+ " public Probe(String[] a) { super(a); }"
		+ " public void propertyChange(java.beans.PropertyChangeEvent e) { super.propertyChange(e); } }"));
	Files.writeString(Path.of(base.toURI()).resolve("page.html"), "<title>page</title>a page");
	// the policy grants the application's class path all permissions, as a host's does
	String policy = "";
	// Each class path entry gets AllPermission; a folder's URI ends with a slash, and the added
	// dash covers everything under it.
	for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
	    File f = new File(e);
	    policy += "grant codeBase \"" + f.toURI() + (f.isDirectory() ? "-" : "") + "\" { permission java.security.AllPermission; };\n";
	}
	Path policyFile = Files.writeString(tmp.resolve("policy"), policy);
	// Port 0 picks a free port; the server only needs to accept connections so that they succeed.
	try (ServerSocket server = new ServerSocket(0)) {
	    // the file code base counts as on the local host; 127.0.0.2 is another address of it
	    File log = tmp.resolve("log").toFile();
	    // The child's arguments are the code base URL, a file to write, the other host and the
	    // server's port, in the order Act reads them.
	    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
		    "-Djava.security.manager=allow", "-Djava.security.policy=" + policyFile, "-Dice.browser.verbose=false",
		    "-cp", System.getProperty("java.class.path"), ClassLoadingTest.class.getName(),
		    base.toString(), tmp.resolve("written").toString(), "127.0.0.2",
		    String.valueOf(server.getLocalPort())).redirectErrorStream(true).redirectOutput(log).start();
	    // The test fails if the child has not ended within 60 seconds; all of its output, errors
	    // included, goes to the log.
	    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
	    String out = Files.readString(log.toPath());
	    // Loaded code called directly may reach only its own host and its own thread, but when
	    // called from the browser's render it gets all five.
	    assertTrue(out.endsWith("own: allowed allowed allowed allowed allowed, loaded: refused refused allowed allowed refused,"
		    + " loaded in render: allowed allowed allowed allowed allowed, shown: ice.pilots.html4.ThePilot" + System.lineSeparator()), out);
	}
    }
}
