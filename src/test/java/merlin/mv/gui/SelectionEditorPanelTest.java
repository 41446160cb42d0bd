/*
 * Tests drive the selection editor that ModelView builds: each setUp resets the shared application
 * model and builds rooms, a door, a stair, an occupant and an occupant source. Each test then
 * selects a model object inside a write section and reads or operates the Swing components the
 * panel shows for it. The panel sits in a static field and is created at most once, on the event
 * thread, so all tests in a run share one panel, which follows whatever the model holds after
 * New.reset. Component lookup walks the container tree depth first: labels gathers label texts,
 * comps gathers every component, and after searches that order for a control following a label.
 * Edits are made on the event thread and then checked against the model and Undo.undo.
 */
package merlin.mv.gui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;
import org.junit.Before;
import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.mv.ModelView;
import merlin.actions.New;
import merlin.actions.NewObject;
import merlin.actions.Undo;
import merlin.actions.UnitsAction;
import merlin.builders.*;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.*;
import merlin.data.egress.scripting.*;
import merlin.data.value.ConstFunction1d;
import merlin.gui.Dialogs;
import merlin.gui.DistributionEditor;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

/** The selection editor as ModelView builds it, following the selection of the program's model. */
public class SelectionEditorPanelTest {
	/**
	 * The application's model, fetched again in each setUp; the same object the shared panel was
	 * built on.
	 */
	MerlinData d;
	/**
	 * Static because JUnit makes a new test instance for each test, and the panel must outlive
	 * them.
	 */
	static Container d_sep;

	@Before
	public void setUp() throws Exception {
		MerlinApp app = AppFixture.app();
		d = app.getData();
		if (d_sep == null) // made once, before File > New: its editors show the model the user has now
			SwingUtilities.invokeAndWait(() -> d_sep = new ModelView(d, app.getColorManager()).getToolPropsPanel());
		// Runs before any builder below, so the objects those builders add are the first of their
		// kind that first() finds.
		New.reset(d);
		// The four points span x 0 to 10 and y 0 to 4, meeting at x = 5. The door at (5,2) lies on
		// that line, the stair at (10,2) on the far edge, the occupant at (1,1) inside the left
		// half and the source box (6,1)-(8,3) inside the right half.
		RectBuilder rb = new RectBuilder(d, new WorkingPlane(d), new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, null));
		rb.addPoint(new Point3d(0, 0, 0));
		rb.addPoint(new Point3d(5, 4, 0));
		rb.addPoint(new Point3d(5, 0, 0));
		rb.addPoint(new Point3d(10, 4, 0));
		new DoorBuilder(d).pointPicked(new Point3d(5, 2, 0), null, null);
		new StairBuilder(d, CorridorBuilder.Mode.ONE_POINT).pointPicked(new Point3d(10, 2, 0), null, null);
		new AgentDropper(d).pointPicked(new Point3d(1, 1, 0), null, null);
		new OccSourceBuilder().build(d, null, new AABoxGeom(new AABox(new Point3d(6, 1, 0), new Point3d(8, 3, 0))));
	}

	/** Selects o and returns the texts of the labels the panel then shows. */
	List<String> select(Object o) throws Exception {
		// The write section is closed in finally, so a set that throws still reaches endWrite.
		d.beginWrite();
		try {
			d.selection.set(java.util.Collections.singleton(o));
		} finally {
			d.endWrite();
		}
		List<String> texts = new ArrayList<>();
		// Reads the component tree on the event thread and blocks until the texts are gathered, so
		// the caller gets a finished list.
		SwingUtilities.invokeAndWait(() -> labels(d_sep, texts));
		return texts;
	}

	/**
	 * Depth first, in component order; labels with null text are skipped and duplicate texts are
	 * kept. A JLabel is itself a Container, so its children are searched too.
	 */
	static void labels(Container c, List<String> out) {
		for (Component k : c.getComponents()) {
			if (k instanceof JLabel && ((JLabel) k).getText() != null)
				out.add(((JLabel) k).getText());
			if (k instanceof Container)
				labels((Container) k, out);
		}
	}

	<T> T first(Class<T> type) {
		// Takes whichever object the model's iterator gives first, and throws
		// NoSuchElementException when the model has none of that type.
		return d.allObjs(type).iterator().next();
	}

	/** The control placed right after the label with this text. */
	<T extends Component> T after(String label, Class<T> type) {
		// Despite "right after", any components may lie between: for a label "Width:" followed by
		// a panel and then a JTextField, the field is returned. If one label with this text has no
		// later control of the type, the next label with the same text is tried; null means no
		// match at all.
		List<Component> all = new ArrayList<>();
		comps(d_sep, all);
		for (int i = 0; i < all.size(); i++)
			if (all.get(i) instanceof JLabel && label.equals(((JLabel) all.get(i)).getText()))
				for (int j = i + 1; j < all.size(); j++)
					if (type.isInstance(all.get(j)))
						return type.cast(all.get(j));
		return null;
	}

	/**
	 * Pre-order: a container is added before its descendants, which is what after() relies on to
	 * put a label ahead of the controls that follow it.
	 */
	static void comps(Container c, List<Component> out) {
		for (Component k : c.getComponents()) {
			out.add(k);
			if (k instanceof Container)
				comps((Container) k, out);
		}
	}

	/**
	 * Checks only that each label is present; other labels may also be shown. The failure message
	 * lists everything shown.
	 */
	static void has(List<String> shown, String... labels) {
		for (String l : labels)
			assertTrue(l + " in " + shown, shown.contains(l));
	}

	@Test
	public void sectionsFollowTheSelection() throws Exception {
		has(select(first(EgressRoom.class)), "Area:", "Density:", "Accepted Profiles:");
		has(select(first(EgressDoor.class)), "Width:", "State:");
		has(select(first(EgressStair.class)), "Riser:", "Tread:", "Top Door:", "Bottom Door:", "One-way:");
		has(select(first(EgressAgent.class)), "Profile:", "Behavior:");
		has(select(first(OccSourceObj.class)), "Flow Rate:", "Enforce Flow Rate:", "Profile:", "Behavior:", "Component:", "Movement Group Template:");
		// The model's first behavior, whose first member is the action selected below.
		Behavior b = d.behaviors.getMembers().get(0);
		List<String> shown = select(b);
		has(shown, "Behavior:", "Initial Delay:", "Add Action:");
		assertFalse(shown.contains("Exits:"));
		shown = select(b.getMembers().get(0));
		has(shown, "Behavior:", "Action:", "Exits:");
		assertFalse("no action after a terminal one", shown.contains("Add Action:"));

		// Cameras are added inside a write section, the same way select() changes the selection.
		merlin.data.camera.Camera cam = new merlin.data.camera.Camera("C", null);
		merlin.data.camera.CameraTour tour = new merlin.data.camera.CameraTour("T");
		d.beginWrite();
		try {
			d.cameras.add(cam);
			d.cameras.add(tour);
		} finally {
			d.endWrite();
		}
		has(select(tour), "Begin Time:", "Path Generation:", "Total Time:");
		// The property holds only while the camera is selected and is cleared in finally, so it is
		// not carried into other tests.
		System.setProperty("fp", "");
		try {
			has(select(cam), "Pan Axis (X):", "Min:", "Max:", "Max Speed:");
		} finally {
			System.clearProperty("fp");
		}
	}

	@Test
	public void anEditIsOneUndoStep() throws Exception {
		EgressDoor door = first(EgressDoor.class);
		select(door);
		javax.swing.JTextField width = after("Width:", javax.swing.JTextField.class);
		// Runs the action the field's input map binds to Enter, just as a real key press would, on
		// the event thread.
		SwingUtilities.invokeAndWait(() -> {
			width.setText("150");
			javax.swing.KeyStroke enter = javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0);
			SwingUtilities.notifyAction(width.getActionMap().get(width.getInputMap().get(enter)), enter,
					new java.awt.event.KeyEvent(width, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_ENTER, '\n'), width, 0);
		});
		// The entry 150 reads as 1.5 m, so under SI units the field takes plain numbers in
		// centimetres.
		assertEquals(1.5, door.getUDWidth().getValue(org.jscience.physics.units.SI.METER), 1e-9);

		OccSourceObj src = first(OccSourceObj.class);
		select(src);
		javax.swing.JComboBox<?> enforce = after("Enforce Flow Rate:", javax.swing.JComboBox.class);
		// The property is read with a fresh Random, here and after each change.
		boolean before = src.get(OccSourceObj.PROP_ENFORCE_FLOWRATE).getValue(new java.util.Random());
		// The index flips the value: from true, index 1 gives false; from false, index 0 gives
		// true.
		SwingUtilities.invokeAndWait(() -> enforce.setSelectedIndex(before ? 1 : 0));
		assertEquals(!before, src.get(OccSourceObj.PROP_ENFORCE_FLOWRATE).getValue(new java.util.Random()));

		// The first undo reverts only the combo change, leaving the width at 1.5. The second
		// reverts the width, and the source built in setUp is still there, so each edit was
		// exactly one step.
		assertTrue(Undo.undo(d));
		assertEquals(before, src.get(OccSourceObj.PROP_ENFORCE_FLOWRATE).getValue(new java.util.Random()));
		assertEquals(1.5, door.getUDWidth().getValue(org.jscience.physics.units.SI.METER), 1e-9);
		assertTrue(Undo.undo(d));
		assertNotEquals(1.5, door.getUDWidth().getValue(org.jscience.physics.units.SI.METER), 1e-9);
		assertTrue(d.allObjs(OccSourceObj.class).contains(src));
	}

	/** One click on a check box bound to a property sets the property, with undo. */
	@Test
	public void oneClickOnACheckBoxSetsTheProperty() throws Exception {
		EgressRoom room = first(EgressRoom.class);
		select(room);
		// get() throws if no check box with the text Visible is shown.
		javax.swing.AbstractButton vis = Dialogs.all(d_sep, thunderheadeng.gui.guiMultiStateCheckBox.class).stream().filter(c -> "Visible".equals(c.getText())).findFirst().get();
		SwingUtilities.invokeAndWait(vis::doClick);
		// A single click gives false, so the room was visible before it.
		assertEquals(false, room.getProperty(MerlinData.VISIBILITY));
		assertTrue(Undo.undo(d));
		assertNotEquals(false, room.getProperty(MerlinData.VISIBILITY));
	}

	/** View > Units (the toolbar's buttons): the quantity fields show their values in the units switched to. */
	@Test
	public void quantityFieldsFollowTheUnitSystem() throws Exception {
		select(first(EgressDoor.class));
		javax.swing.JTextField width = after("Width:", javax.swing.JTextField.class);
		String si = width.getText();
		try {
			SwingUtilities.invokeAndWait(() -> UnitsAction.ENGLISH_ACTION.actionPerformed(null));
			// An empty task on the event thread returns only after the events queued before it
			// have run, so the fields have been refreshed by the time the text is checked.
			SwingUtilities.invokeAndWait(() -> {});
			assertTrue(width.getText(), width.getText().endsWith(" in"));
		} finally {
			// SI is restored in finally, so later tests see the unit system they expect.
			SwingUtilities.invokeAndWait(() -> UnitsAction.SI_ACTION.actionPerformed(null));
			SwingUtilities.invokeAndWait(() -> {});
		}
		assertEquals(si, width.getText());
	}

	/** Edit Speed Modifier: the factor set in the dialog is the room's after OK. */
	@Test
	public void speedModifierDialogSetsTheRoom() throws Exception {
		EgressRoom room = first(EgressRoom.class);
		select(room);
		List<Component> all = new ArrayList<>();
		comps(d_sep, all);
		// Picks the first visible HTMLBtn whose parent uses a CardLayout.
		HTMLBtn factor = (HTMLBtn) all.stream().filter(c -> c instanceof HTMLBtn && c.isVisible() && c.getParent().getLayout() instanceof java.awt.CardLayout).findFirst().get();
		// invokeLater leaves the test thread free to wait for the dialog the click opens;
		// invokeAndWait would not return while a modal dialog shown by the click stayed open.
		SwingUtilities.invokeLater(factor::doClick);
		Window w = Dialogs.waitFor(x -> x instanceof guiDialog && "Edit Speed Modifier".equals(((guiDialog) x).getTitle()));
		Dialogs.onEdt(() -> {
			// Sets row 0, column 1 of the dialog's first table to the dimensionless 0.5 that the
			// assertion below reads back.
			Dialogs.all(w, guiTable.class).get(0).setValueAt(new UnitDouble(0.5, Unit.ONE), 0, 1);
			return null;
		});
		Dialogs.press(w, "OK");
		Dialogs.gone(w);
		SwingUtilities.invokeAndWait(() -> {});
		SpeedModifier sm = (SpeedModifier) room.getProperty(IEgressOccupiable.SPEED_MODIFIER);
		assertEquals(0.5, sm.value.getEntries().get(0).val.getValue(Unit.ONE), 1e-9);
	}

	/** On an occupant source, the Behavior distribution dialog and the Flow Rate dialog set the model, with undo. */
	@Test
	public void occupantSourceDialogsSetTheModel() throws Exception {
		Behavior walk = new Behavior("Walk", new GotoExits());
		// addAndSelect also changes the selection, which is why the source is selected again
		// afterwards.
		NewObject.addAndSelect(d, d.behaviors, walk, "New Behavior");
		OccSourceObj src = first(OccSourceObj.class);
		select(src);
		JEditorPane link = Dialogs.all(after("Behavior:", DistributionEditor.class), JEditorPane.class).get(0);
		// The link is activated with a null URL, asynchronously, for the same reason the buttons
		// are clicked with invokeLater.
		SwingUtilities.invokeLater(() -> link.fireHyperlinkUpdate(new HyperlinkEvent(link, HyperlinkEvent.EventType.ACTIVATED, null)));
		Window w = Dialogs.waitFor(x -> x instanceof guiDialog && "Behavior".equals(((guiDialog) x).getTitle()));
		Dialogs.onEdt(() -> {
			guiTable t = Dialogs.all(w, guiTable.class).get(0);
			// Column 0 gets 0 for row 0 and 100 for row 1. The assertion expects Walk to end with
			// a weight of 1.0, so those two entries become the shares 0 and 1.
			t.setValueAt(0.0, 0, 0);
			t.setValueAt(100.0, 1, 0);
			return null;
		});
		Dialogs.press(w, "OK");
		Dialogs.gone(w);
		SwingUtilities.invokeAndWait(() -> {});
		java.util.Map<Behavior, Double> wts = src.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
		assertEquals(wts.toString(), 1.0, wts.getOrDefault(walk, 0.0), 1e-9);

		HTMLBtn flow = after("Flow Rate:", HTMLBtn.class);
		SwingUtilities.invokeLater(flow::doClick);
		// The flow-rate dialog is found by its showing a MerlinUDF field rather than by title.
		Window w2 = Dialogs.waitFor(x -> x instanceof guiDialog && x.isShowing() && !Dialogs.all((guiDialog) x, MerlinUDF.class).isEmpty());
		MerlinUDF rate = Dialogs.all(w2, MerlinUDF.class).get(0);
		Dialogs.onEdt(() -> {
			rate.setText("-3");
			return null;
		});
		Dialogs.press(w2, "OK");
		Dialogs.answer("The value is out of range.", "OK"); // the flow rate's declared range refuses it
		Dialogs.onEdt(() -> {
			rate.setText("2.5");
			return null;
		});
		Dialogs.press(w2, "OK");
		Dialogs.gone(w2);
		SwingUtilities.invokeAndWait(() -> {});
		// Both values are read in the same unit, SIUS.unit(8).
		assertEquals(2.5, ((ConstFunction1d) src.get(OccSourceObj.PROP_FLOW_RATE)).val.getValue(SIUS.unit(8)), 1e-9);
		assertTrue(Undo.undo(d));
		// One undo brings back the 1.0 the source had before, so the refused -3 added no undo
		// step.
		assertEquals(1.0, ((ConstFunction1d) src.get(OccSourceObj.PROP_FLOW_RATE)).val.getValue(SIUS.unit(8)), 1e-9);
	}

	/** The occupant's Behavior combo lists the behaviors the model has now. */
	@Test
	public void occupantCombosListTheModelsCurrentObjects() throws Exception {
		EgressAgent occ = first(EgressAgent.class);
		select(occ);
		// The combo is taken before the new behavior exists; the assertion below checks that the
		// same combo object later lists it.
		javax.swing.JComboBox<?> behaviors = after("Behavior:", javax.swing.JComboBox.class);
		Behavior walk = new Behavior("Walk", new GotoExits());
		NewObject.addAndSelect(d, d.behaviors, walk, "New Behavior");
		select(occ);
		List<Object> listed = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < behaviors.getItemCount(); i++)
				listed.add(behaviors.getItemAt(i));
		});
		assertTrue(listed.toString(), listed.contains(walk));
	}

	/** Model changes made on another thread reach the panel's fields on the event thread. */
	@Test
	public void fieldsAreUpdatedOnTheEventThread() throws Exception {
		select(first(EgressDoor.class));
		javax.swing.JTextField width = after("Width:", javax.swing.JTextField.class);
		// A copy-on-write list, since the filter may be called on threads other than the test
		// thread.
		List<Boolean> onEdt = new java.util.concurrent.CopyOnWriteArrayList<>();
		((javax.swing.text.AbstractDocument) width.getDocument()).setDocumentFilter(new javax.swing.text.DocumentFilter() {
			@Override
			public void replace(FilterBypass fb, int off, int len, String text, javax.swing.text.AttributeSet a) throws javax.swing.text.BadLocationException {
				onEdt.add(SwingUtilities.isEventDispatchThread());
				super.replace(fb, off, len, text, a);
			}
		});
		// Selecting away and back makes the panel write the door's width into the field again,
		// with select() running on the test thread.
		select(first(EgressRoom.class));
		select(first(EgressDoor.class));
		((javax.swing.text.AbstractDocument) width.getDocument()).setDocumentFilter(null);
		// Requiring the list to be non-empty ensures that at least one write was seen, so the test
		// cannot pass without any write.
		assertTrue(onEdt.toString(), !onEdt.isEmpty() && !onEdt.contains(false));
	}
}
