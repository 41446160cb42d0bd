package merlin.actions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.DoorGeom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.Behavior;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A model (two rooms joined by a door, an exit door on the outside wall, occupants), made in the model of
 * AppFixture's program; for the tests that extend it, a temporary folder and the windows left showing closed. */
public class SimFixture {
	/**
	 * A fresh folder for each test, removed after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Disposes whatever a test left showing, so that the window scans of a later test don't find a
	 * stale dialog.
	 */
	@After
	public void closeWindows() throws Exception {
		closeAll();
	}

	/**
	 * Set by each call of model() and addLostOccupant's caller's model, so they hold the objects
	 * of the latest model only.
	 */
	static EgressRoom s_room1, s_room2;
	static EgressDoor s_door, s_exit;

	static Point3d p(double x, double y) {return new Point3d(x, y, 0);}

	/** Resets the program's model to: room 1 [0,5]x[0,5], room 2 [5,10]x[0,5]; the door on x=5, the exit on x=10;
	 * occupants in room 1. */
	static MerlinData model(Point3d... occs) throws Exception {
		MerlinData data = AppFixture.app().getData();
		New.reset(data);
		// The write lock is held for the whole build, and released in finally so a failing step
		// doesn't leave it held.
		data.beginWrite();
		try {
			// Begin and end make the whole build one undo step.
			Undo.begin("model");
			s_room1 = new EgressRoom("Room01", RoomUtil.newPolygonModel(new Point3d[] {p(0, 0), p(5, 0), p(5, 5), p(0, 5)}), 0);
			s_room2 = new EgressRoom("Room02", RoomUtil.newPolygonModel(new Point3d[] {p(5, 0), p(10, 0), p(10, 5), p(5, 5)}), 0);
			NewCompUtil.addEgressComps(data, true, Arrays.asList(s_room1, s_room2));
			s_door = new EgressDoor("Door01", false, s_room1, s_room2, new DoorGeom(p(5, 2), p(5, 3)));
			s_exit = new EgressDoor("Exit01", false, s_room2, null, new DoorGeom(p(10, 2), p(10, 3)));
			NewCompUtil.addEgressComps(data, true, Arrays.asList(s_door, s_exit));
			// Takes the first profile and behavior of the reset model; next() throws if the model
			// has none.
			OccProfile prof = data.profiles.flatten(OccProfile.class).iterator().next();
			Behavior beh = data.behaviors.flatten(Behavior.class).iterator().next();
			for (Point3d o : occs) {
				// Each occupant is appended and takes the generator's current name, which is then
				// advanced, so names follow one another.
				AddObject.add(data, data.agents, data.agents.size(), new EgressAgent(data.occNameGen.getCurrentName(), o, prof, beh));
				data.occNameGen.nextName();
			}
			// Done once, after all rooms, doors and occupants are in.
			data.updateTopology();
			Undo.end(data);
		} finally {
			data.endWrite();
		}
		return data;
	}

	/** Adds Room03 ([20,25]x[0,5], no door) holding the occupant Lost. */
	static void addLostOccupant(MerlinData data) {
		data.beginWrite();
		try {
			Undo.begin("lost");
			EgressRoom r3 = new EgressRoom("Room03", RoomUtil.newPolygonModel(new Point3d[] {p(20, 0), p(25, 0), p(25, 5), p(20, 5)}), 0);
			NewCompUtil.addEgressComps(data, true, Arrays.asList(r3));
			// Needs at least one occupant, else next() throws; Lost shares its profile parent and
			// behavior.
			EgressAgent a = data.agents.flatten(EgressAgent.class).iterator().next();
			AddObject.add(data, data.agents, data.agents.size(), new EgressAgent("Lost", p(22, 2), a.getProfile().getProfParent(), a.getBehavior()));
			data.updateTopology();
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}

	/**
	 * Three occupants, all inside room 1 [0,5]x[0,5].
	 */
	static MerlinData model() throws Exception {return model(p(1, 1), p(2, 4), p(4, 2.5));}

	/** Waits (up to 30 s) for a showing dialog holding the text, then presses its button labelled button; returns the
	 * dialog's texts. */
	static String answer(String text, String button) throws Exception {
		// 600 tries with a 50 ms pause each make the 30 s.
		for (int i = 0; i < 600; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					StringBuilder sb = new StringBuilder();
					texts(w, sb);
					if (!sb.toString().contains(text)) continue;
					AbstractButton b = find(w, button);
					if (b != null) {
						Thread.sleep(300); // the option pane resets its value when its dialog has shown
						SwingUtilities.invokeAndWait(b::doClick);
						return sb.toString();
					}
				}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with " + text);
	}

	/** answer() on a thread of its own, for a dialog that blocks the caller. */
	static Thread answerLater(String text, String button, List<String> shown) {
		Thread t = new Thread(() -> {
			try {
				shown.add(answer(text, button));
			} catch (Throwable e) {
				shown.add("ERROR " + e);
				try {
					closeAll(); // frees the caller
				} catch (Exception e2) {
				}
			}
		});
		// A daemon, so a thread still waiting doesn't keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Waits for the showing file chooser and approves the file. */
	static Thread chooseLater(java.io.File f) {
		Thread t = new Thread(() -> {
			for (int i = 0; i < 600; i++) {
				for (Window w : Window.getWindows()) {
					javax.swing.JFileChooser fc = w.isShowing() ? chooser(w) : null;
					if (fc != null) {
						// Runs on the event thread; this thread ends without waiting for it. If no
						// chooser shows within about 30 s, the thread ends without choosing.
						SwingUtilities.invokeLater(() -> {
							fc.setSelectedFile(f);
							fc.approveSelection();
						});
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Depth first; returns the first chooser found, or null.
	 */
	private static javax.swing.JFileChooser chooser(Component c) {
		if (c instanceof javax.swing.JFileChooser) return (javax.swing.JFileChooser) c;
		if (c instanceof Container) for (Component k : ((Container) c).getComponents()) {
			javax.swing.JFileChooser f = chooser(k);
			if (f != null) return f;
		}
		return null;
	}

	/** Runs the simulation of the model (which has a file name) to its end, as Run Simulation does. */
	static void simulate(MerlinApp app, MerlinData data) throws Exception {
		RunInferno.InfernoData id = RunInferno.prepareEngine(app, data, null, false);
		id.engine.run();
		id.engine.waitUntilFinished(50);
	}

	/** Presses the button labelled label in c, on the event thread. */
	static void click(Component c, String label) throws Exception {
		AbstractButton b = find(c, label);
		if (b == null) throw new AssertionError("no button " + label);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/** Waits (up to 30 s) until the dialog shows the state. */
	static void waitState(merlin.gui.RunSimDlg dlg, int state) throws InterruptedException {
		// Up to 600 polls 50 ms apart.
		for (int i = 0; i < 600 && dlg.getState() != state; i++) Thread.sleep(50);
		if (dlg.getState() != state) throw new AssertionError("state " + dlg.getState() + ", not " + state);
	}

	/** Closes the windows left showing. */
	static void closeAll() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing()) w.dispose();
		});
	}

	static String read(java.io.File f) throws java.io.IOException {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** The showing window of the class, waiting up to 30 s. */
	static <T extends Window> T window(Class<T> c) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			for (Window w : Window.getWindows())
				if (c.isInstance(w) && w.isShowing()) return c.cast(w);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + c.getSimpleName());
	}

	/**
	 * One line per label, text component, table row (first column only) and option pane message,
	 * depth first.
	 */
	private static void texts(Component c, StringBuilder sb) {
		if (c instanceof javax.swing.JLabel) sb.append(((javax.swing.JLabel) c).getText()).append('\n');
		if (c instanceof javax.swing.text.JTextComponent) sb.append(((javax.swing.text.JTextComponent) c).getText()).append('\n');
		if (c instanceof javax.swing.JTable)
			for (int r = 0; r < ((javax.swing.JTable) c).getRowCount(); r++) sb.append(((javax.swing.JTable) c).getValueAt(r, 0)).append('\n');
		if (c instanceof javax.swing.JOptionPane) sb.append(((javax.swing.JOptionPane) c).getMessage()).append('\n');
		if (c instanceof Container) for (Component k : ((Container) c).getComponents()) texts(k, sb);
	}

	static AbstractButton find(Component c, String label) {
		// The text must equal label exactly; a null label throws.
		if (c instanceof AbstractButton && label.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
		if (c instanceof Container) for (Component k : ((Container) c).getComponents()) {
			AbstractButton b = find(k, label);
			if (b != null) return b;
		}
		return null;
	}
}
