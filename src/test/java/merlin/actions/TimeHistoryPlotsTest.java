package merlin.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;
import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.Plot2dDlg;
import org.junit.Test;

public class TimeHistoryPlotsTest extends SimFixture {
	/** View Room Usage and View Door Flow Rates plot the run's CSV files, one series per room or door; before a run
	 * the file is missing and the user is told. */
	@Test
	public void roomUsageAndDoorFlow() throws Exception {
		MerlinData data = SimFixture.model();
		MerlinApp app = AppFixture.app();
		// The run's CSV names come from this file name: m.pth gives m_rooms.csv.
		data.filename = new File(tmp.getRoot(), "m.pth").getPath();
		List<String> shown = new ArrayList<>();
		// Started first because the message dialog blocks the call below until it is answered.
		Thread t = SimFixture.answerLater("Unable to locate file", "OK", shown);
		TimeHistoryPlots.UI_HOOK_ROOM_USAGE.getOp().run(app, data);
		t.join();
		assertTrue(shown.toString(), shown.get(0).contains("m_rooms.csv"));
		SimFixture.closeAll();

		// Writes the CSV files the plots read.
		SimFixture.simulate(app, data);
		TimeHistoryPlots.UI_HOOK_ROOM_USAGE.getOp().run(app, data);
		Plot2dDlg dlg = SimFixture.window(Plot2dDlg.class);
		assertArrayEquals(new String[] {"Room01", "Room02"}, dlg.getSeriesNames());
		assertEquals(dlg.getCountMode(), dlg.getMode());
		SimFixture.closeAll();

		TimeHistoryPlots.UI_HOOK_DOOR_FLOW.getOp().run(app, data);
		dlg = SimFixture.window(Plot2dDlg.class);
		assertArrayEquals(new String[] {"Door01", "Exit01"}, dlg.getSeriesNames());
		assertEquals(dlg.getFlowRateMode(), dlg.getMode());
		// a file that can't be read leaves the plot as it was
		File bad = tmp.newFile("bad.csv");
		// The x in the time column of the last row makes the file unreadable.
		java.nio.file.Files.write(bad.toPath(), "t,X\n0,1\nx,2\n".getBytes());
		t = SimFixture.answerLater("Could not read file", "OK", shown);
		assertFalse(dlg.load(bad));
		t.join();
		assertArrayEquals(new String[] {"Door01", "Exit01"}, dlg.getSeriesNames());
		Plot2dDlg shownDlg = dlg;
		// Painting into an offscreen image draws the loaded series; an exception while painting
		// fails the test.
		SwingUtilities.invokeAndWait(() -> shownDlg.getContentPane().paint(new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics()));
	}
}
