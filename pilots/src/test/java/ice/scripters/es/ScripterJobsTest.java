/*
 * Acts as the StormBase callback: createTopLevelContainer records the viewport the engine opens
 * and gives it a Panel, and propertyChange releases a permit for each "contentLoading end". load
 * writes a temporary .js file and renders it, into a new viewport on the first call while view is
 * null and into the recorded one after that. It then waits up to 20 s for a permit and returns
 * that viewport's pilot. The tests drive the console pilot's AWT components and the "ECMAScript"
 * scripter, and check how StormBase's suspend, resume and dispose reach the scripter.
 */
package ice.scripters.es;

import static org.junit.jupiter.api.Assertions.*;

import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.StormCallback;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * What the scripter does, through StormBase and the es console pilot as the example host uses
 * them.
 */
class ScripterJobsTest implements StormCallback, PropertyChangeListener {

	private final StormBase base = new StormBase();
	private final Semaphore loaded = new Semaphore(0);
	/**
	 * Set when a test disposes the engine itself, so dispose below does not run a second time.
	 */
	private boolean disposed;
	private Viewport view;

	ScripterJobsTest() {
		base.setCallback(this);
		base.addPropertyChangeListener(this, null);
	}

	public void propertyChange(PropertyChangeEvent e) {
		if ("contentLoading".equals(e.getPropertyName()) && "end".equals(e.getNewValue())) {
			loaded.release();
		}
	}

	public void init(StormBase base) {
	}

	public Container createTopLevelContainer(Viewport viewport) {
		view = viewport;
		return new Panel();
	}

	public void disposeTopLevelContainer(Viewport viewport) {
	}

	@AfterEach
	void dispose() {
		if (!disposed) {
			base.dispose();
		}
	}

	/** Loads a .js file into the viewport (a new one when none is open) and returns its pilot. */
	private Pilot load(String script) throws Exception {
		File file = File.createTempFile("script", ".js");
		file.deleteOnExit();
		Files.writeString(file.toPath(), script);
		base.renderContent(file.toURI().toURL().toExternalForm(), null, view == null ? null : view.getId());
		assertTrue(loaded.tryAcquire(20, TimeUnit.SECONDS));
		return view.getPilot();
	}

	@Test
	void consoleEvaluatesItsInputAndAppendsTheResult() throws Exception {
		load("var a = [1, 2, 3];\na.length * 7\n");
		// The console's panel holds the input in the centre, the output at the top and the
		// evaluate button at the bottom.
		BorderLayout layout = (BorderLayout) ((Panel) view.getPilotComponent()).getLayout();
		TextArea input = (TextArea) layout.getLayoutComponent(BorderLayout.CENTER);
		TextArea output = (TextArea) layout.getLayoutComponent(BorderLayout.NORTH);
		Button evaluate = (Button) layout.getLayoutComponent(BorderLayout.SOUTH);
		assertEquals("var a = [1, 2, 3];\na.length * 7\n", input.getText());
		ActionEvent press = new ActionEvent(evaluate, ActionEvent.ACTION_PERFORMED, evaluate.getLabel());
		// The listener is called directly on this thread, so the output can be checked right
		// after.
		evaluate.getActionListeners()[0].actionPerformed(press);
		assertEquals("Output\n21\n", output.getText());

		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Script errors are printed to System.err, so it is captured here and restored in finally
		// even if the evaluation throws.
		System.setErr(new PrintStream(printed, true));
		try {
			input.setText("nosuchname()");
			evaluate.getActionListeners()[0].actionPerformed(press);
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("ReferenceError"), printed.toString());
		// An undefined result adds no line to the output, as the final expected text shows.
		input.setText("void 0");
		evaluate.getActionListeners()[0].actionPerformed(press);
		for (String code : new String[] { "a.join('-')", "Date.UTC(2020, 0, 1)", "1/3" }) {
			input.setText(code);
			evaluate.getActionListeners()[0].actionPerformed(press);
		}
		// numbers show as ECMAScript shows them
		assertEquals("Output\n21\n1-2-3\n1577836800000\n0.3333333333333333\n", output.getText());
	}

	@Test
	void javascriptLocationRunsInTheViewportOfThePilot() throws Exception {
		Pilot pilot = load("1");
		Scripter scripter = base.getScripter("ECMAScript");
		assertTrue(scripter instanceof TheScripter);
		assertSame(scripter, base.getScripter("javascript"));
		// A javascript: location maps to the same scripter as the language names.
		assertSame(scripter, base.getScripterForCodeLocation("javascript:void 0"));
		// the pilot that was there before the scripter is one of its drivers
		assertEquals(42, scripter.eval(null, "6 * 7", "t", 1, pilot));

		// The javascript: URL runs in the current page's scope and leaves the pilot in place, so
		// the global it sets is visible below.
		pilot.getPilotContext().renderContent("javascript:answer = 'here'", null, "_self");
		assertSame(pilot, view.getPilot());
		assertEquals("here", scripter.eval(null, "answer", "t", 1, pilot));

		// a new document starts with a clean scope
		load("2");
		assertEquals("undefined", scripter.eval(null, "typeof answer", "t", 1, view.getPilot()));
	}

	@Test
	void suspendResumeAndDisposeOfStormBaseReachTheScripter() throws Exception {
		Pilot pilot = load("1");
		Scripter scripter = base.getScripter("ECMAScript");
		base.suspend();
		// While suspended, eval answers null and does not run the code, so n is still undefined
		// after resume.
		assertNull(scripter.eval(null, "n = 1", "t", 1, pilot));
		base.resume();
		assertEquals("undefined", scripter.eval(null, "typeof n", "t", 1, pilot));
		assertNotNull(view.getDynamicWrapper());
		base.dispose();
		disposed = true;
		// Disposing the engine drops the viewport's dynamic wrapper.
		assertNull(view.getDynamicWrapper());
	}
}
