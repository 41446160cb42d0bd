/*
 * Drives the object manager dialogs through their buttons and checks after each step that the
 * dialog's list matches the model's composite. The profiles test first writes a one-profile
 * library file and stores its path in the preferences, so Add From Library opens it. It then runs
 * New, Rename, an Apply that is undone, a Delete with an unsaved edit pending, and an add from the
 * library. The other test runs the same New check over three more managers, taken from a table.
 */
package merlin.actions;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.Dialogs;
import merlin.gui.LibraryDlg;
import merlin.gui.MerlinUDF;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;
import merlin.gui.stat.CurvePnl;
import merlin.io.MerlinOOS;
import thunderheadeng.util.stat.StdNormCurve;

/** Model > Edit Profiles (and the other object managers), driven through their buttons. */
public class EditObjectsTest {
	/**
	 * A fresh folder for each test, holding the library file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MerlinApp app;
	MerlinData d;

	/**
	 * Reads on the event thread the names shown in the window's first JList; each element is cast
	 * to ICompElement.
	 */
	static List<String> listed(Window w) throws Exception {
		return Dialogs.onEdt(() -> {
			List<String> out = new ArrayList<>();
			ListModel<?> m = Dialogs.all(w, JList.class).get(0).getModel();
			for (int i = 0; i < m.getSize(); i++)
				out.add(((ICompElement) m.getElementAt(i)).getName());
			return out;
		});
	}

	List<String> names(Composite<?> c) {
		List<String> out = new ArrayList<>();
		for (Object o : c.getMembers())
			out.add(((ICompElement) o).getName());
		return out;
	}

	/**
	 * Searches the flattened composite, so nested profiles count too; returns the first exact name
	 * match, or null.
	 */
	OccProfile profile(String name) {
		for (OccProfile p : d.profiles.flatten(OccProfile.class))
			if (p.getName().equals(name))
				return p;
		return null;
	}

	/**
	 * Unit-free mean of the profile's maximum-velocity curve.
	 */
	static double speed(OccProfile p) {
		return p.getProperty(OccProfile.PROP_MAXVEL).getAvg().getValueNoUnit();
	}

	/** Chooses the kind of the curve after the label and types its values (those of the kind's shown fields). */
	static void curve(Window w, String label, String kind, String... values) throws Exception {
		// The label locates the CurvePnl right after it, and choosing the kind decides which
		// fields are visible. Values go into the visible fields in component order, and the
		// assertion checks there are exactly as many visible fields as values.
		Dialogs.onEdt(() -> {
			CurvePnl c = (CurvePnl) Dialogs.after(w, label);
			Dialogs.all(c, JComboBox.class).get(0).setSelectedItem(kind);
			int i = 0;
			for (MerlinUDF f : Dialogs.all(c, MerlinUDF.class))
				if (f.isVisible())
					f.setText(values[i++]);
			assertEquals(values.length, i);
			return null;
		});
	}

	@Test
	public void profilesNewRenameEditUndoDeleteAndAddFromLibrary() throws Exception {
		app = AppFixture.app();
		d = app.getData();
		New.reset(d);
		// a library of one profile, the one the library dialog opens
		OccProfile fast = new OccProfile();
		fast.setName("Fast");
		File lib = tmp.newFile("a.pflib");
		try (FileOutputStream out = new FileOutputStream(lib)) {
			MerlinOOS oos = new MerlinOOS(out);
			oos.writeObject(new ArrayList<>(Arrays.asList(fast)));
			oos.flush();
		}
		// Points the library dialog at the file just written, so its list holds only "Fast".
		MerlinPrefs.set(MerlinPrefs.LIB_DLG_LAST_LIB, lib.getPath());

		EditObjects.UI_HOOK_PROFILE.run(null);
		Window w = Dialogs.waitFor(x -> x instanceof ProfilesDlg);
		assertEquals(names(d.profiles), listed(w));
		// Remembered so the later delete can be shown not to disturb the head of the list.
		String first = listed(w).get(0);

		Dialogs.press(w, "New...");
		Dialogs.type("Runner", "OK");
		// An empty task run on the event thread returns only after earlier queued events, so the
		// model and list reflect the answer.
		Dialogs.onEdt(() -> null);
		assertNotNull(profile("Runner"));
		assertTrue(listed(w).contains("Runner"));

		Dialogs.press(w, "Rename...");
		Dialogs.type("Sprinter", "OK");
		Dialogs.onEdt(() -> null);
		OccProfile sprinter = profile("Sprinter");
		assertNotNull(sprinter);
		assertNull(profile("Runner"));
		assertTrue(listed(w).contains("Sprinter"));

		// edit the selected profile's speed into a normal distribution and Apply: saved into the model, one undo step
		double before = speed(sprinter);
		curve(w, "Speed:", "Normal", "0.5", "2", "1.2", "0.3");
		Dialogs.press(w, "Apply");
		Dialogs.onEdt(() -> null);
		StdNormCurve sp = (StdNormCurve) sprinter.getProperty(OccProfile.PROP_MAXVEL);
		// Field order min, max, mean, standard deviation matches the order of the values typed
		// into the curve.
		assertArrayEquals(new double[] { 0.5, 2, 1.2, 0.3 }, new double[] { sp.getMin().getValueNoUnit(),
				sp.getMax().getValueNoUnit(), sp.getAvg().getValueNoUnit(), sp.getStdDev().getValueNoUnit() }, 1e-9);
		assertTrue(Undo.undo(d));
		assertEquals(before, speed(sprinter), 1e-9);

		// an unsaved edit goes with its deleted profile: no prompt offers it to the profile after it
		Dialogs.press(w, "New...");
		Dialogs.type("Walker", "OK");
		Dialogs.onEdt(() -> {
			// Selects Sprinter again before editing, so the unsaved Constant edit belongs to the
			// profile about to be deleted.
			Dialogs.all(w, JList.class).get(0).setSelectedValue(sprinter, false);
			return null;
		});
		assertEquals(Arrays.asList("Sprinter", "Walker"), listed(w).subList(listed(w).size() - 2, listed(w).size()));
		curve(w, "Speed:", "Constant", "3");
		Dialogs.press(w, "Delete...");
		Dialogs.type(null, "Yes");
		// Polls up to 5 s for the delete to take Sprinter off the list.
		for (int i = 0; i < 100 && listed(w).contains("Sprinter"); i++)
			Thread.sleep(50);
		// Any showing window asking to save changes is dismissed with No, so it does not stay open
		// when the null assertion fails.
		Window prompt = Dialogs.onEdt(() -> Arrays.stream(Window.getWindows()).filter(x -> x.isShowing() && Dialogs.text(x).contains("Save changes to")).findFirst().orElse(null));
		if (prompt != null)
			Dialogs.press(prompt, "No");
		assertNull(prompt);
		// Waits until both the event thread and the worker thread have run their queues.
		MenuActionsTest.idle();
		assertNull(profile("Sprinter"));
		assertFalse(listed(w).contains("Sprinter"));
		assertEquals(first, listed(w).get(0));

		Dialogs.press(w, "Add From Library...");
		Window lw = Dialogs.waitFor(x -> x instanceof LibraryDlg);
		Dialogs.onEdt(() -> {
			Dialogs.all(lw, JList.class).get(0).setSelectedIndex(0);
			return null;
		});
		Dialogs.press(lw, "Add to Model >>");
		Dialogs.press(lw, "Close");
		Dialogs.gone(lw);
		Dialogs.onEdt(() -> null);
		assertNotNull(profile("Fast"));
		assertTrue(listed(w).contains("Fast"));

		Dialogs.press(w, "Cancel");
		Dialogs.gone(w);
	}

	/** The other managers list their objects and make new ones. */
	@Test
	public void vehicleShapesTeamsAndTemplates() throws Exception {
		app = AppFixture.app();
		d = app.getData();
		New.reset(d);
		// Each row holds the hook that opens a manager, that dialog's class and the model
		// composite it lists.
		Object[][] cases = { { EditObjects.UI_HOOK_VEHICLE_SHAPE, VehicleShapesDlg.class, d.vehicleShapes },
				{ EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM, AssistedEvacTeamsDlg.class, d.assistedEvacTeams },
				{ EditObjects.UI_HOOK_OCC_GROUP_TYPES, OccGroupTypesDlg.class, d.occGroupTypes } };
		for (Object[] c : cases) {
			((UIHook) c[0]).run(null);
			Window w = Dialogs.waitFor(x -> ((Class<?>) c[1]).isInstance(x));
			Composite<?> root = (Composite<?>) c[2];
			assertEquals(names(root), listed(w));
			Dialogs.press(w, "New...");
			Dialogs.type("Made", "OK");
			Dialogs.onEdt(() -> null);
			assertTrue(names(root).contains("Made"));
			// The list and the model must have the same count, not only the new name.
			assertEquals(names(root).size(), listed(w).size());
			Dialogs.press(w, "OK");
			Dialogs.gone(w);
		}
	}
}
