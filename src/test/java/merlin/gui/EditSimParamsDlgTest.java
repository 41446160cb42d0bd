/*
 * Tests the Simulation Parameters dialog, opened through its menu action. Each bad entry is
 * refused with a message and the dialog stays open: an empty time step, a negative one, and a
 * minimum angle of 50 once edge length is constrained. Nothing reaches the model while entries are
 * refused. Valid entries are stored on OK, and one undo reverts them together.
 */
package merlin.gui;

import static org.junit.Assert.*;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

import merlin.AppFixture;
import merlin.actions.EditSimParams;
import merlin.actions.New;
import merlin.actions.Undo;
import merlin.data.MerlinData;

/** Simulation > Simulation Parameters, through its menu action. */
public class EditSimParamsDlgTest {
	/**
	 * Sets the text field that follows the label in its container, on the event thread.
	 */
	static void set(Window w, String label, String text) throws Exception {
		Dialogs.onEdt(() -> {
			((JTextField) Dialogs.after(w, label)).setText(text);
			return null;
		});
	}

	@Test
	public void showsTabsRefusesBadFieldsAndOkStoresWithUndo() throws Exception {
		MerlinData d = AppFixture.app().getData();
		New.reset(d);
		double dt = d.simParams.dtSim.getValueNoUnit();
		EditSimParams.UI_HOOK.run(null);
		Window w = Dialogs.waitFor(x -> x instanceof EditSimParamsDlg);
		JTabbedPane tabs = Dialogs.all(w, JTabbedPane.class).get(0);
		assertEquals(6, tabs.getTabCount());
		assertEquals(dt, ((MerlinUDF) Dialogs.after(w, "Time Step Size:")).getValue().getValueNoUnit(), 1e-12);

		set(w, "Time Step Size:", "");
		Dialogs.press(w, "OK");
		Dialogs.answer("A value is required.", "OK");
		set(w, "Time Step Size:", "-1");
		Dialogs.press(w, "OK");
		Dialogs.answer("Invalid Entry", "OK");
		set(w, "Time Step Size:", "0.05");
		Dialogs.onEdt(() -> {
			for (JCheckBox c : Dialogs.all(w, JCheckBox.class))
				if (c.getText().equals("Constrain Edge Length"))
					c.doClick();
			return null;
		});
		set(w, "Min Angle:", "50");
		Dialogs.press(w, "OK");
		Dialogs.answer("Invalid Entry", "OK");
		assertTrue(w.isShowing());
		// The refusals left the stored time step unchanged.
		assertEquals(dt, d.simParams.dtSim.getValueNoUnit(), 1e-12);

		set(w, "Min Angle:", "30");
		Dialogs.press(w, "OK");
		Dialogs.gone(w);
		// Lets the work queued by OK finish before the model is read.
		Dialogs.onEdt(() -> null);
		assertEquals(0.05, d.simParams.dtSim.getValueNoUnit(), 1e-12);
		assertTrue(d.simParams.maxEdgeLengthFlag);
		assertEquals(30, d.simParams.minAngle, 1e-12);
		// One undo restores both the time step and the edge flag, so OK records a single step.
		assertTrue(Undo.undo(d));
		assertEquals(dt, d.simParams.dtSim.getValueNoUnit(), 1e-12);
		assertFalse(d.simParams.maxEdgeLengthFlag);
	}
}
