/*
 * Runs a simulation on a small model and then calls the Behemoth hook twice. The first call must
 * start one external viewer process that loads the results file, and the second must reuse that
 * same viewer. The viewer's progress lines are read from System.out, which the test points at an
 * in-memory buffer. close puts the original stream back and kills any viewer processes left as
 * descendants of the test JVM.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;
import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import org.junit.After;
import org.junit.Test;

public class BehemothTest extends SimFixture {
	/**
	 * The JVM's own stream, kept so close can restore it after viewResults redirects output into a
	 * buffer.
	 */
	private final PrintStream d_out = System.out;

	@After
	public void close() throws Exception {
		System.setOut(d_out);
		for (ProcessHandle h : viewers()) h.destroy();
	}

	private static List<ProcessHandle> viewers() {
		// Searches all descendants of this JVM, not just direct children; a process whose command
		// line can't be read counts as "" and is skipped.
		return ProcessHandle.current().descendants().filter(h -> h.info().commandLine().orElse("").contains("ResultsViewer")).collect(Collectors.toList());
	}

	private static void waitFor(ByteArrayOutputStream out, String s) throws InterruptedException {
		// Polls up to 400 times at 50 ms, about 20 s in all, then asserts with the whole captured
		// output as the failure message.
		for (int i = 0; i < 400 && !out.toString().contains(s); i++) Thread.sleep(50);
		assertTrue(out.toString(), out.toString().contains(s));
	}

	/** View 3D Results starts the viewer, which connects back and gets the results file (GET_PID, LOAD_RESULTS);
	 * asking again for the same model refreshes that viewer (GET_PID, REFRESH) instead of starting another. */
	@Test
	public void viewResults() throws Exception {
		// Climbs from the icon resource's directory until a parent holds stubs/install, so
		// install.dir points the action at that stub install.
		File d = new File(Behemoth.class.getResource("/merlin/icons/run16.png").toURI());
		while (!new File(d, "stubs/install").isDirectory()) d = d.getParentFile();
		System.setProperty("install.dir", new File(d, "stubs/install").getPath());
		MerlinData data = SimFixture.model();
		MerlinApp app = AppFixture.app();
		data.filename = new File(tmp.getRoot(), "m.pth").getPath();
		SimFixture.simulate(app, data);
		javax.swing.SwingUtilities.invokeAndWait(() -> app.getMainFrame().setVisible(true));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes each printed line reach the buffer at once, so waitFor can see it.
		System.setOut(new PrintStream(out, true));

		Behemoth.UI_HOOK.getOp().run(app, data);
		String pfr = new File(tmp.getRoot(), "m.pfr").getPath();
		waitFor(out, "command 2 " + pfr);
		assertTrue(out.toString(), out.toString().contains("command 1"));
		assertTrue(out.toString(), out.toString().contains("loaded " + pfr + ": PFR"));
		assertEquals(1, viewers().size());

		Behemoth.UI_HOOK.getOp().run(app, data);
		waitFor(out, "command 0 " + pfr);
		assertEquals(1, viewers().size());
	}
}
