package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.DoorGeom;
import merlin.data.egress.geom.EgressDoor;
import merlin.gui.RunSimDlg;
import org.junit.Test;

public class RunInfernoTest extends SimFixture {
	/** Run Simulation on a model with no file: it is saved first, the input file and the engine's outputs are
	 * written next to it, and the dialog follows the run to its end. */
	@Test
	public void runSimulation() throws Exception {
		MerlinData data = SimFixture.model();
		MerlinApp app = AppFixture.app();
		File pth = new File(tmp.getRoot(), "two rooms.pth");
		// The save chooser is answered ahead of time, because a model with no file is saved before
		// the run.
		SimFixture.chooseLater(pth);
		new RunInferno(false).run(app, data);
		assertEquals(pth.getPath(), data.filename);
		assertTrue(pth.exists());
		RunSimDlg dlg = SimFixture.window(RunSimDlg.class);
		SimFixture.waitState(dlg, RunSimDlg.FINISHED);
		assertEquals(3, dlg.getOccsTotal());
		assertEquals(0, dlg.getOccsRem());
		// the last one, from (1,1) through the door's end (5,2) to the exit's middle (10,2.5), at 1.19 m/s
		assertEquals((Math.sqrt(17) + Math.sqrt(25.25)) / 1.19, dlg.getSimTime(), 0.03);
		String txt = SimFixture.read(new File(tmp.getRoot(), "two rooms.txt"));
		for (String s : new String[] {"0: \"Room01\"", "2: \"Door01\"", "door      2", "exit_door 3", "[navmesh]", "\"name\":\"Occupant02\""})
			assertTrue(s, txt.contains(s));
		assertTrue(SimFixture.read(new File(tmp.getRoot(), "two rooms_summary.txt")).contains("exited: 3"));
		assertTrue(new File(tmp.getRoot(), "two rooms.pfr").exists());
		// The log is read after a short pause, since its last line may come after the state turns
		// FINISHED.
		Thread.sleep(200);
		// sqrt(17)+sqrt(25.25) is about 4.12+5.02=9.15 m. At 1.19 m/s that takes about 7.69 s, so
		// the log shows 7.6.
		assertTrue(dlg.getLogText(), dlg.getLogText().contains("Finished at 7.6"));
	}

	/** The quick check stops the run on a model error (a door joined to nothing); the thorough check: no enabled exit is a critical error that stops the run; an occupant that cannot reach
	 * its exit is a warning that asks whether to go on. */
	@Test
	public void checksStopOrAsk() throws Exception {
		MerlinData data = SimFixture.model();
		MerlinApp app = AppFixture.app();
		data.filename = new File(tmp.newFolder(), "m.pth").getPath();
		data.beginWrite();
		// The stray door is added as one undoable step inside a write.
		Undo.begin("stray");
		// Its ends (20,20) and (21,20) touch no room, so the door joins nothing.
		merlin.builders.NewCompUtil.addEgressComps(data, true, java.util.Collections.singletonList(new EgressDoor("Stray", false, null, null, new DoorGeom(SimFixture.p(20, 20), SimFixture.p(21, 20)))));
		Undo.end(data);
		data.endWrite();
		List<String> shown = new ArrayList<>();
		// The answering thread starts first, because the check shows its message and waits for an
		// answer.
		Thread t = SimFixture.answerLater("The model contains errors", "OK", shown);
		try {
			RunInferno.quickCheckForErrors(app, data);
			fail();
		} catch (CancelledException expected) {
		}
		t.join();

		data = SimFixture.model();
		data.filename = new File(tmp.newFolder(), "m.pth").getPath();
		SimFixture.s_exit.setEnabled(false);
		t = SimFixture.answerLater("requires at least one exit door", "Investigate", shown);
		try {
			RunInferno.prepareEngine(app, data, null, false);
			fail();
		} catch (CancelledException expected) {
		}
		t.join();
		// shown collects every message answered in all three cases, so index 1 is the second
		// message.
		assertTrue(shown.toString(), shown.get(1).contains("must be fixed"));
		SimFixture.closeAll();

		data = SimFixture.model();
		data.filename = new File(tmp.newFolder(), "m.pth").getPath();
		SimFixture.addLostOccupant(data);
		t = SimFixture.answerLater("Lost cannot reach", "Cancel", shown);
		try {
			RunInferno.prepareEngine(app, data, null, false);
			fail();
		} catch (CancelledException expected) {
		}
		t.join();
		assertTrue(shown.toString(), shown.get(2).contains("might cause problems"));
		// Answering Ignore lets preparation go on. The engine then has the model's 3 occupants
		// plus the lost one.
		SimFixture.answerLater("Lost cannot reach", "Ignore", shown);
		RunInferno.InfernoData id = RunInferno.prepareEngine(app, data, null, false);
		assertEquals(4, id.engine.getAgentCount());
	}

	/** The dialog's Resume, Cancel and Stop act on the engine; Resume Simulation continues the stopped run. */
	@Test
	public void pauseResumeCancelStop() throws Exception {
		MerlinData data = SimFixture.model();
		MerlinApp app = AppFixture.app();
		data.filename = new File(tmp.getRoot(), "m.pth").getPath();
		File summary = new File(tmp.getRoot(), "m_summary.txt");
		List<String> shown = new ArrayList<>();

		RunSimDlg dlg = start(app, data);
		SimFixture.click(dlg, "Resume");
		SimFixture.waitState(dlg, RunSimDlg.FINISHED);
		assertEquals(0, dlg.getOccsRem());

		// The earlier run's outputs now exist, so every later start asks before overwriting them.
		SimFixture.answerLater("will be overwritten", "Yes", shown);
		dlg = start(app, data);
		SimFixture.click(dlg, "Cancel");
		SimFixture.waitState(dlg, RunSimDlg.FINISHED);
		assertEquals(3, dlg.getOccsRem());
		assertTrue(dlg.isCanceled());
		assertTrue(SimFixture.read(summary).contains("remaining: 3"));
		// Cancel writes a summary with all 3 occupants remaining but no snapshot. Stop, below,
		// writes one.
		assertFalse(new File(tmp.getRoot(), "m_snapshot.txt").exists());

		SimFixture.answerLater("will be overwritten", "Yes", shown);
		dlg = start(app, data);
		SimFixture.click(dlg, "Stop");
		SimFixture.waitState(dlg, RunSimDlg.FINISHED);
		assertTrue(new File(tmp.getRoot(), "m_snapshot.txt").exists());
		SimFixture.closeAll();

		SimFixture.answerLater("will be overwritten", "Yes", shown);
		// Resume continues from the snapshot that Stop left.
		new ResumeInferno().run(app, data);
		dlg = SimFixture.window(RunSimDlg.class);
		SimFixture.waitState(dlg, RunSimDlg.FINISHED);
		assertEquals(0, dlg.getOccsRem());
		assertTrue(SimFixture.read(summary).contains("exited: 3"));
	}

	/** prepares the engine, paused, and runs it in the dialog as Run Simulation does */
	private static RunSimDlg start(MerlinApp app, MerlinData data) throws Exception {
		RunSimDlg dlg = new RunSimDlg(null);
		RunInferno.InfernoData id = RunInferno.prepareEngine(app, data, dlg::doModeless, false);
		assertNotNull(id);
		// Paused before the run thread starts, so the dialog reaches PAUSED and waits for a
		// button.
		id.engine.pause();
		// The run goes on its own thread while the test drives the dialog's buttons.
		new Thread(() -> RunInferno.run(dlg, id.filename, id.dir, id.engine)).start();
		SimFixture.waitState(dlg, RunSimDlg.PAUSED);
		return dlg;
	}
}
