package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import org.junit.After;
import org.junit.Test;

public class ShowFileTest extends SimFixture {
	@After
	public void close() throws Exception {
		// System properties are JVM-wide, so they are cleared to keep them out of later tests.
		System.clearProperty("open.command");
		System.clearProperty("install.dir");
	}

	/** A script noting, a line each, what it was asked to open; set as the program that opens files. */
	private File recorder() throws Exception {
		File opened = tmp.newFile("opened"), script = new File(tmp.getRoot(), "open.sh");
		// The script appends its first argument and a newline to opened, one line per request.
		java.nio.file.Files.write(script.toPath(), ("#!/bin/sh\necho \"$1\" >> '" + opened + "'\n").getBytes());
		script.setExecutable(true);
		System.setProperty("open.command", script.getPath());
		return opened;
	}

	/** Show Summary File: before a run (or before the model has a file) the code's message shows; after a run the
	 * summary is handed to the program that opens files (here a script noting what it was asked to open). */
	@Test
	public void showSummaryFile() throws Exception {
		MerlinData data = SimFixture.model();
		MerlinApp app = AppFixture.app();
		List<String> shown = new ArrayList<>();
		Thread t = SimFixture.answerLater("Unable to locate file", "OK", shown);
		ShowFile.SHOW_SUMMARY_HOOK.getOp().run(app, data);
		t.join();

		data.filename = new File(tmp.getRoot(), "m.pth").getPath();
		t = SimFixture.answerLater("Unable to locate file", "OK", shown);
		ShowFile.SHOW_SUMMARY_HOOK.getOp().run(app, data);
		t.join();
		// Both cases showed the message. The second, which has a file but no run, asks whether the
		// simulation was run.
		assertEquals(2, shown.size());
		assertTrue(shown.get(1).contains("Have you run the simulation?"));

		SimFixture.simulate(app, data);
		File opened = recorder();
		ShowFile.SHOW_SUMMARY_HOOK.getOp().run(app, data);
		// The open happens in the background, so this polls up to 5 s for the script's line.
		for (int i = 0; i < 100 && opened.length() == 0; i++) Thread.sleep(50);
		assertEquals(new File(tmp.getRoot(), "m_summary.txt").getPath(), SimFixture.read(opened).trim());
	}

	/** Help's manuals (placeholders in the install folder) and web pages go to the same program as the summary file. */
	@Test
	public void helpMenuOpensManualsAndPages() throws Exception {
		MerlinApp app = AppFixture.app();
		File opened = recorder();
		System.setProperty("install.dir", "stubs/install");
		JMenu[] help = new JMenu[1];
		SwingUtilities.invokeAndWait(() -> help[0] = app.createHelpMenu());
		List<String> lines = new ArrayList<>();
		// Clicks the first five Help items in turn. The loop stops early if an item writes no
		// line, so each item must add exactly one line before the next is clicked.
		for (int i = 0; i == lines.size() && i < 5; i++) {
			SwingUtilities.invokeAndWait(help[0].getItem(i)::doClick);
			for (int k = 0; k < 100 && lines.size() == i; k++) {
				Thread.sleep(50);
				lines = java.nio.file.Files.readAllLines(opened.toPath());
			}
		}
		// Manuals come through as absolute paths under the install folder's doc directory.
		String doc = new File("stubs/install/doc").getAbsolutePath() + File.separator;
		assertEquals(Arrays.asList(doc + "users_guide.pdf", doc + "results_users_guide.pdf", "http://www.vendor.example/pathfinder/support/",
				doc + "tech_ref.pdf", "http://www.vendor-forum.example/forum/index.php/board,2.0.html"), lines);
	}
}
