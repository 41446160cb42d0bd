package merlin.actions;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.AppFixture;
import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.DoorGeom;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

/** The menu, toolbar and context-menu actions that change the model, each run as its menu item runs it (the
 * UIHook's actionPerformed, on the thread its flags name) on the program's model and selection. */
public class MenuActionsTest {
	MerlinApp app;
	MerlinData d;
	EgressRoom room1, room2;
	EgressDoor door, exit;

	static Point3d p(double x, double y) {
		return new Point3d(x, y, 0);
	}

	/** Room1 [0,5]x[0,5] and Room2 [5,10]x[0,5] joined by a door, an exit on x=10, occupants Occ0..Occ2 in room 1.
	 * It becomes the program's model; the window's tree and model view keep watching the program's first one. */
	void model() throws Exception {
		// The app's own model is stored only on the first call, so later tests never mistake a
		// test model for it.
		app = AppFixture.app();
		s_appData = s_appData == null ? app.getData() : s_appData;
		d = new MerlinData(true);
		d.getEvents(); // objects report their changes to the model whose events were asked for last
		setData(d);
		d.beginWrite();
		try {
			room1 = new EgressRoom("Room1", RoomUtil.newPolygonModel(new Point3d[] {p(0, 0), p(5, 0), p(5, 5), p(0, 5)}), 0);
			room2 = new EgressRoom("Room2", RoomUtil.newPolygonModel(new Point3d[] {p(5, 0), p(10, 0), p(10, 5), p(5, 5)}), 0);
			NewCompUtil.addEgressComps(d, true, Arrays.asList(room1, room2));
			door = new EgressDoor("Door", false, room1, room2, new DoorGeom(p(5, 2), p(5, 3)));
			exit = new EgressDoor("Exit", false, room2, null, new DoorGeom(p(10, 2), p(10, 3)));
			NewCompUtil.addEgressComps(d, true, Arrays.asList(door, exit));
			// Occupants are added from 2 down to 0, each at the end, so the list reads Occ2, Occ1,
			// Occ0; occupant i stands at (1+i, 1+i), inside Room1.
			for (int i = 2; i >= 0; i--)
				AddObject.add(d, d.agents, d.agents.size(), new EgressAgent("Occ" + i, p(1 + i, 1 + i), d.profiles.getMembers().get(0), d.behaviors.getMembers().get(0)));
			// Run after the doors are added, so each door is joined to the rooms it touches.
			d.updateTopology();
		} finally {
			d.endWrite();
		}
	}

	/**
	 * Static because JUnit makes a new instance for each test, and the original model must survive
	 * across all of them.
	 */
	static MerlinData s_appData;

	void setData(MerlinData data) throws Exception {
		// Replaces the app's private d_data field directly; this throws if the field is not there.
		java.lang.reflect.Field f = MerlinApp.class.getDeclaredField("d_data");
		f.setAccessible(true);
		f.set(app, data);
	}

	@org.junit.After
	public void restoreData() throws Exception {
		// getEvents is called again so objects report their changes to the app's model again.
		if (s_appData != null) {
			setData(s_appData);
			s_appData.getEvents();
		}
	}

	/**
	 * Adds a room spanning [x0,x1]x[0,5] at z 0, then updates the topology under the write lock so
	 * doors join it.
	 */
	EgressRoom addRoom(String name, double x0, double x1) {
		EgressRoom r = new EgressRoom(name, RoomUtil.newPolygonModel(new Point3d[] {p(x0, 0), p(x1, 0), p(x1, 5), p(x0, 5)}), 0);
		d.beginWrite();
		try {
			NewCompUtil.addEgressComps(d, true, Arrays.asList(r));
			d.updateTopology();
		} finally {
			d.endWrite();
		}
		return r;
	}

	/**
	 * Unchecked: a wrong target type fails with ClassCastException at the caller's assignment, and
	 * an empty composite fails on index -1.
	 */
	static <T> T last(Composite<?> c) {
		@SuppressWarnings("unchecked")
		T t = (T) c.getMembers().get(c.size() - 1);
		return t;
	}

	void select(Object... objs) {
		ASelectionOp.select(d, Arrays.asList(objs));
	}

	/** Runs the hook as its menu item does; answers shows the texts to type (or the choice to pick) in the dialogs it
	 * opens, one each, pressing OK. */
	void perform(UIHook hook, String... answers) throws Exception {
		// Refreshes selection-driven enablement, so isEnabled reflects the selection just set by
		// select.
		if (hook.getOp() instanceof ASelectionOp)
			((ASelectionOp) hook.getOp()).update(null);
		assertTrue(hook.getValue(Action.NAME) + " is enabled", hook.isEnabled());
		// Each answer waits for its own dialog in order; as a daemon, a stuck answering thread
		// cannot keep the JVM alive.
		Thread t = new Thread(() -> {
			for (String a : answers)
				answer(a);
		});
		t.setDaemon(true);
		t.start();
		hook.actionPerformed(new ActionEvent(app.getMainFrame(), ActionEvent.ACTION_PERFORMED, ""));
		// Draining the queues before the join lets the action's dialogs open. A thread still alive
		// after 10 s means some answer found no dialog.
		idle();
		t.join(10000);
		assertFalse("dialogs not answered", t.isAlive());
		idle();
	}

	/** Waits until the event thread and the worker thread have run what is queued. */
	static void idle() throws Exception {
		// The first wait drains events queued so far. The latch is released once the no-op runs on
		// the worker, and the last wait runs events the worker posted meanwhile.
		SwingUtilities.invokeAndWait(() -> {});
		CountDownLatch done = new CountDownLatch(1);
		UIHook.run(null, "", new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData data) {
				done.countDown();
			}
		}, 0);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(() -> {});
	}

	static void answer(String text) {
		// Up to 200 rounds of at least 50 ms each, so the search gives up after about 10 s or
		// more.
		for (int i = 0; i < 200; i++) {
			try {
				Thread.sleep(50);
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()) {
						Thread.sleep(200); // let the dialog finish opening, then read its widgets on the event thread
						boolean[] done = new boolean[1];
						// Each text field gets the text, and each combo box selects the last item
						// whose text contains it. A file chooser instead takes the text as a path
						// and approves at once. The last button labelled OK is clicked only after
						// every field is filled.
						SwingUtilities.invokeAndWait(() -> {
							List<Component> cs = new ArrayList<>();
							collect(w, cs);
							AbstractButton ok = null;
							for (Component c : cs) {
								if (c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText()))
									ok = (AbstractButton) c;
								if (c instanceof javax.swing.JFileChooser) {
									((javax.swing.JFileChooser) c).setSelectedFile(new java.io.File(text));
									((javax.swing.JFileChooser) c).approveSelection();
									done[0] = true;
									return;
								}
								if (c instanceof JTextField)
									((JTextField) c).setText(text);
								if (c instanceof JComboBox) {
									JComboBox<?> cb = (JComboBox<?>) c;
									for (int k = 0; k < cb.getItemCount(); k++)
										if (String.valueOf(cb.getItemAt(k)).contains(text))
											cb.setSelectedIndex(k);
								}
							}
							if (ok != null) {
								ok.doClick();
								done[0] = true;
							}
						});
						// Waits for the dialog to close, so the next answer cannot find this one
						// again.
						if (done[0]) {
							while (w.isShowing())
								Thread.sleep(20);
							return;
						}
					}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("no dialog to answer " + text);
	}

	/**
	 * Pre-order depth-first collection of every descendant, not including c itself.
	 */
	static void collect(Container c, List<Component> out) {
		for (Component k : c.getComponents()) {
			out.add(k);
			if (k instanceof Container)
				collect((Container) k, out);
		}
	}

	/**
	 * Visibility as the model tree's entry point for the object reports it.
	 */
	boolean visible(Object o) {
		return EntryPointFactory.get(o).tvEntryPoint.isVisible(d, o);
	}

	List<String> names(Collection<?> objs) {
		List<String> out = new ArrayList<>();
		for (Object o : objs)
			out.add(((ICompElement) o).getName());
		return out;
	}

	@Test
	public void hideShowShowOnlySelectedShowAll() throws Exception {
		model();
		select(room1);
		perform(Hide.UI_HOOK);
		assertFalse(visible(room1));
		assertTrue(visible(room2));
		perform(Undo.UI_HOOK_UNDO);
		assertTrue(visible(room1));
		perform(Undo.UI_HOOK_REDO);
		assertFalse(visible(room1));
		perform(Show.UI_HOOK);
		assertTrue(visible(room1));
		// Show Only Selected leaves room1 alone visible: room2 and the occupants are hidden.
		perform(FilterVisible.UI_HOOK);
		assertTrue(visible(room1));
		assertFalse(visible(room2));
		assertFalse(visible(d.agents.getMembers().get(0)));
		perform(ShowAll.UI_HOOK);
		assertTrue(visible(room2) && visible(d.agents.getMembers().get(0)));
	}

	@Test
	public void disableAndEnable() throws Exception {
		model();
		select(room1, door);
		((ASelectionOp) EnableAction.UI_ENABLE_HOOK.getOp()).update(null);
		assertFalse("nothing to enable", EnableAction.UI_ENABLE_HOOK.isEnabled());
		perform(EnableAction.UI_DISABLE_HOOK);
		assertFalse(room1.isEnabled() || door.isEnabled());
		assertTrue(room2.isEnabled());
		perform(EnableAction.UI_ENABLE_HOOK);
		assertTrue(room1.isEnabled() && door.isEnabled());
	}

	@Test
	public void renameAndSortAlphabetically() throws Exception {
		model();
		// Index 1 holds Occ1 because of the reversed insertion in model.
		EgressAgent occ1 = (EgressAgent) d.agents.getMembers().get(1);
		select(occ1);
		perform(RenameAction.UI_HOOK, "Boss");
		assertEquals("Boss", occ1.getName());
		select(d.agents);
		perform(SortAlphaAction.UI_HOOK);
		assertEquals(Arrays.asList("Boss", "Occ0", "Occ2"), names(d.agents.getMembers()));
	}

	@Test
	public void sortByFloorAndSetActiveFloor() throws Exception {
		model();
		Floor ground = d.floors.getActive();
		// At +3 m and -3 m, the sort must place the active floor between them.
		Floor upper = new Floor("Upper", SIUS.newud(3, 0)), lower = new Floor("Lower", SIUS.newud(-3, 0));
		d.beginWrite();
		try {
			AddObject.add(d, d.floors, d.floors.size(), Arrays.asList(upper, lower));
		} finally {
			d.endWrite();
		}
		select(d.floors);
		perform(SortByFloor.UI_HOOK);
		assertEquals(Arrays.asList(lower, ground, upper), d.floors.getMembers());
		select(upper);
		perform(SetActiveFloor.UI_HOOK);
		assertSame(upper, d.floors.getActive());
	}

	@Test
	public void newGroupAndChangeGroup() throws Exception {
		model();
		// Room1's parent before grouping, expected to contain the new group.
		Composite<?> geom = (Composite<?>) d.hierarchy.getParent(room1);
		select(room2, room1);
		perform(NewGroup.CONTEXT_HOOK, "Wing");
		Composite<?> wing = (Composite<?>) d.hierarchy.getParent(room1);
		assertEquals("Wing", wing.getName());
		// Room2 is selected first, yet the group sits at index 0, where room1 was.
		assertEquals("in the place of its first member", 0, geom.indexOf(wing));
		assertSame(wing, d.hierarchy.getParent(room2));
		assertSame(geom, d.hierarchy.getParent(wing));
		select(room2);
		// The answer picks the combo item with geom's name, moving room2 back out of Wing.
		perform(ChangeGroupAction.UI_HOOK, geom.getName());
		assertSame(geom, d.hierarchy.getParent(room2));
		assertSame(wing, d.hierarchy.getParent(room1));
	}

	@Test
	public void addRandomizeReseedAndReduceOccupants() throws Exception {
		model();
		select(room2);
		// Four new occupants all land in room2, for a total of 3 + 4 = 7.
		perform(AddOccupants.UI_HOOK, "4");
		List<EgressAgent> added = new ArrayList<>(d.selection.getSelected(EgressAgent.class));
		assertEquals(4, added.size());
		assertEquals(7, d.agents.flatten(EgressAgent.class).size());
		for (EgressAgent a : added)
			assertSame(room2, a.getRoom());
		Point3d before = new Point3d(added.get(0).getLocation());
		long seed = added.get(0).getProfileSeed();
		perform(RandomizeOccPositions.UI_HOOK);
		assertNotEquals(before, added.get(0).getLocation());
		assertSame(room2, added.get(0).getRoom());
		perform(NewAgentSeeds.UI_HOOK);
		assertNotEquals(seed, added.get(0).getProfileSeed());
		// With 50 entered, 5 of the 7 occupants remain.
		perform(ReducePopulation.UI_HOOK, "50");
		assertEquals(5, d.agents.flatten(EgressAgent.class).size());
	}

	@Test
	public void movementGroupAndOccupantSourceFromSelection() throws Exception {
		model();
		List<EgressAgent> occs = new ArrayList<>(d.agents.flatten(EgressAgent.class));
		select(occs.get(0), occs.get(1));
		perform(CreateSingleGroupAction.UI_HOOK, "Pair");
		OccGroupObj g = d.occGroups.flatten(OccGroupObj.class).iterator().next();
		assertEquals("Pair", g.getName());
		assertEquals(2, g.flatten(merlin.data.Proxy.class).size());
		select(room1);
		perform(AddOccupantSourceAction.UI_HOOK);
		OccSourceObj src = d.occSources.flatten(OccSourceObj.class).iterator().next();
		assertSame(room1, src.getComponent());
	}

	@Test
	public void doorsOfSelectedRoomLetOccupantsOnlyOut() throws Exception {
		model();
		select(room2);
		perform(MakeDoorsOneway.UI_HOOK);
		// Each door of room2 becomes one-way out of it: the door at x=5 toward room1 (west), the
		// exit at x=10 outward (east).
		assertEquals(DoorUtil.constVariant(EgressDoorDir.WEST), door.getRawState());
		assertEquals(DoorUtil.constVariant(EgressDoorDir.EAST), exit.getRawState());
	}

	@Test
	public void unitSystemButtons() throws Exception {
		model();
		perform(UnitsAction.ENGLISH_ACTION);
		assertSame(EnglishUS.getInstance(), d.getUnitSystem());
		perform(UnitsAction.SI_ACTION);
		assertSame(SIUS.getInstance(), d.getUnitSystem());
	}

	@Test
	public void newProfileBehaviorViewAndTour() throws Exception {
		model();
		select(d.profiles);
		perform(NewObject.UI_HOOK_PROFILE, "Child");
		assertEquals("Child", ((ICompElement) last(d.profiles)).getName());
		perform(NewBehavior.MENU_HOOK, "Run");
		merlin.data.egress.scripting.Behavior run = last(d.behaviors);
		assertEquals("Run", run.getName());
		assertTrue(run.flatten(merlin.data.egress.scripting.IBehaviorAction.class).iterator().next() instanceof merlin.data.egress.scripting.GotoExits);
		perform(NewViewFromCamera.MENU_HOOK, "Front");
		merlin.data.camera.Camera cam = last(d.cameras);
		assertEquals("Front", cam.getName());
		assertNotNull(cam.getCameraState());
		select(cam);
		perform(NewCameraTour.CONTEXT_CAMERAS_HOOK, "Walk");
		merlin.data.camera.CameraTour tour = last(d.cameras);
		assertEquals("Walk", tour.getName());
		assertEquals(1, tour.size());
	}

	@Test
	public void tourPreviewEndsOnTheLastView() throws Exception {
		model();
		// Two key frames with eyes at x=1 and x=2, each reached in 0.3 s; the last frame's eye
		// (2,-10,5) is where the camera must end.
		merlin.data.camera.CameraTour tour = new merlin.data.camera.CameraTour("Walk");
		for (int x = 1; x <= 2; x++) {
			merlin.data.camera.CameraTourKeyFrame f = new merlin.data.camera.CameraTourKeyFrame();
			thunderheadeng.scene3d.nativebuffered.CameraRecord rec = new thunderheadeng.scene3d.nativebuffered.CameraRecord();
			rec.loc.set(x, -10, 5);
			rec.ref.set(x, 0, 0);
			f.set(merlin.data.camera.CameraTourKeyFrame.CAMDATA, rec);
			f.set(merlin.data.camera.CameraTourKeyFrame.TREACH, new thunderheadeng.units.UnitDouble(0.3, org.jscience.physics.units.SI.SECOND));
			tour.add(f);
		}
		d.beginWrite();
		d.cameras.add(tour);
		d.endWrite();
		select(tour);
		perform(StartCameraTourPreview.UI_HOOK);
		// Polls up to 5 s for the preview to stop before the final idle and assertions.
		for (int i = 0; i < 100 && StartCameraTourPreview.isStarted(app); i++)
			Thread.sleep(50);
		idle();
		assertFalse(StartCameraTourPreview.isStarted(app));
		assertEquals(new Point3d(2, -10, 5), app.getModelView().getMainView().getCamera().getEye());
	}

	@Test
	public void mergeSeparateAndCleanUpRooms() throws Exception {
		model();
		// Far spans [20,25], away from the other rooms; Out is created with no rooms and sits on
		// Far's edge at x=25.
		EgressRoom far = addRoom("Far", 20, 25);
		EgressDoor out = new EgressDoor("Out", false, null, null, new DoorGeom(p(25, 2), p(25, 3)));
		d.beginWrite();
		NewCompUtil.addEgressComps(d, true, Arrays.asList(out));
		d.endWrite();
		select(room1, far);
		perform(merlin.actions.geomops.MergeGeom.UI_HOOK);
		// Merging room1 with Far gives room1 two faces reaching x=25, and Far leaves the
		// hierarchy.
		assertNull("merged room deleted", d.hierarchy.getParent(far));
		assertEquals(2, room1.getModel().getFaces().size());
		assertEquals(25, room1.getBounds().getMaxX(), 1e-9);
		select(room1);
		perform(merlin.actions.geomops.SeparateGeom.UI_HOOK);
		assertEquals(5, room1.getBounds().getMaxX(), 1e-9);
		// Separating splits room1 back to [0,5]; the other part is named "Room1 1", starts at x=20
		// and takes over Out.
		EgressRoom part = null;
		for (EgressRoom r : d.floors.flatten(EgressRoom.class))
			if (r.getName().equals("Room1 1"))
				part = r;
		assertEquals(20, part.getBounds().getMinX(), 1e-9);
		assertSame(part, out.getRoom1());
		assertTrue(Undo.undo(d));
		assertSame(room1, out.getRoom1());
		assertTrue(Undo.redo(d));
		assertSame(part, out.getRoom1());
		// Vertices listed clockwise seen from above, so the face normal points down (c < 0) until
		// cleanup flips it.
		EgressRoom down = new EgressRoom("Down", RoomUtil.newPolygonModel(new Point3d[] {p(30, 0), p(30, 5), p(35, 5), p(35, 0)}), 0);
		d.beginWrite();
		NewCompUtil.addEgressComps(d, true, Arrays.asList(down));
		d.endWrite();
		assertTrue("wound clockwise: faces down", down.getModel().getFaces().get(0).plane.c < 0);
		select(down);
		perform(merlin.actions.geomops.CleanupRooms.UI_HOOK);
		assertTrue("cleaned up: faces up", down.getModel().getFaces().get(0).plane.c > 0);
		Undo.undo(d);
		assertTrue("undone", down.getModel().getFaces().get(0).plane.c < 0);
	}

	/** The door between the merged rooms goes with them; the exit joins the merged room, after Undo and Redo too. */
	@Test
	public void mergeDeletesTheDoorBetweenTheRoomsAndRedoKeepsTheJoins() throws Exception {
		model();
		select(room1, room2);
		perform(merlin.actions.geomops.MergeGeom.UI_HOOK);
		// The second pass repeats the checks on the state after Redo, so the joins are shown to
		// survive it.
		for (int i = 0; i < 2; i++) {
			assertNull(d.hierarchy.getParent(door));
			assertEquals(Arrays.asList(room1, null), Arrays.asList(exit.getConnectedComps()));
			assertTrue(Undo.undo(d));
			assertEquals(Arrays.asList(room1, room2), Arrays.asList(door.getConnectedComps()));
			assertTrue(Undo.redo(d));
		}
	}

	@Test
	public void closeGapsAndSetZ() throws Exception {
		model();
		// Near begins 0.05 right of Room2's edge at x=10, and Above's corner is 0.08 right of it;
		// a 0.1 tolerance snaps both to 10.
		EgressRoom near = addRoom("Near", 10.05, 15);
		// above Near, its corner nearer Near's corner before the snap than Room2's
		EgressRoom above = new EgressRoom("Above", RoomUtil.newPolygonModel(new Point3d[] {p(10.08, 5), p(15, 5), p(15, 10), p(10.08, 10)}), 0);
		d.beginWrite();
		NewCompUtil.addEgressComps(d, true, Arrays.asList(above));
		d.endWrite();
		select(room2, near, above);
		perform(CloseGapsAction.UI_HOOK, "0.1");
		assertEquals(10, near.getBounds().getMinX(), 1e-9);
		assertEquals(15, near.getBounds().getMaxX(), 1e-9);
		assertEquals(10, above.getBounds().getMinX(), 1e-9);
		select(room2);
		perform(SetZAction.UI_HOOK, "2");
		assertEquals(2, room2.getBounds().getMinZ(), 1e-9);
		assertEquals(0, room1.getBounds().getMinZ(), 1e-9);
		// undone, the doors join the rooms they touch again
		assertTrue(Undo.undo(d));
		assertEquals(Arrays.asList(room1, room2), Arrays.asList(door.getConnectedComps()));
		assertTrue(Undo.undo(d));
		assertEquals(Arrays.asList(room2, null), Arrays.asList(exit.getConnectedComps()));
	}

	@Test
	public void elevatorFromSelectedRoom() throws Exception {
		model();
		select(room2);
		perform(CreateElevator.UI_HOOK, "Lift");
		// Room2 leaves the floor tree and becomes the elevator's room; the door and the exit on it
		// become its two elevator doors.
		merlin.data.egress.elevators.Elevator el = d.elevators.flatten(merlin.data.egress.elevators.Elevator.class).iterator().next();
		assertEquals("Lift", el.getName());
		assertNull(d.hierarchy.getParent(room2));
		assertEquals(Arrays.asList("Room2"), names(el.getDeepMembers(merlin.data.egress.elevators.ElevatorRoom.class)));
		assertEquals(2, el.getDeepMembers(merlin.data.egress.elevators.ElevatorDoor.class).size());
	}

	@Test
	public void backgroundImageQuadAndRoomExtraction() throws Exception {
		model();
		java.io.File png = java.io.File.createTempFile("plan", ".png");
		png.deleteOnExit();
		// A 40x20 pixel image. Answering 8 for the width keeps the 2:1 aspect ratio, so the far
		// corner is (8,4,0).
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		perform(AddBGImage.UI_HOOK, png.getPath(), "8");
		merlin.data.image.RasterImage img = last(d.sceneGeom);
		Point3d[] corners = AddBackgroundQuad.corners(img);
		assertEquals(new Point3d(8, 4, 0), corners[2]);
		perform(AddBackgroundQuad.UI_HOOK);
		merlin.data.ImportedGeom quad = last(d.sceneGeom);
		// The quad is selected after it is created, so the include and exclude hooks below act on
		// it.
		assertTrue(d.selection.isSelected(quad));
		perform(ImportedGeomOpts.EXCLUDE_FROM_ROOM_EXTRACTION_HOOK);
		assertEquals(false, quad.getProperty(merlin.data.ImportedGeom.PROP_OPT_INCLUDE));
		perform(ImportedGeomOpts.INCLUDE_IN_ROOM_EXTRACTION_HOOK);
		assertEquals(true, quad.getProperty(merlin.data.ImportedGeom.PROP_OPT_INCLUDE));
	}
}
