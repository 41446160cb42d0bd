package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import org.junit.After;
import org.junit.Test;

public class ShowFileTest extends SimFixture {
	@After
	public void close() throws Exception {
		System.clearProperty("open.command");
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
		assertEquals(2, shown.size());
		assertTrue(shown.get(1).contains("Have you run the simulation?"));

		SimFixture.simulate(app, data);
		File opened = new File(tmp.getRoot(), "opened"), script = new File(tmp.getRoot(), "open.sh");
		java.nio.file.Files.write(script.toPath(), ("#!/bin/sh\necho \"$1\" > '" + opened + "'\n").getBytes());
		script.setExecutable(true);
		System.setProperty("open.command", script.getPath());
		ShowFile.SHOW_SUMMARY_HOOK.getOp().run(app, data);
		for (int i = 0; i < 100 && opened.length() == 0; i++) Thread.sleep(50);
		assertEquals(new File(tmp.getRoot(), "m_summary.txt").getPath(), SimFixture.read(opened).trim());
	}
}
