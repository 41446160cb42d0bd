/*
 * Builds the model view on the event thread, puts it in a frame of its own and drives it as a user
 * would. Menu items are clicked by their text path, toolbar tools are made current, and mouse
 * events are dispatched at pixels computed from world points in a fixed top view. Each test starts
 * from a reset model of the app that AppFixture returns. Exceptions left uncaught on any thread
 * are gathered in d_errors, which most tests check is empty at the end. After each action, sync()
 * waits for the worker and event queues, so the assertions see the finished result. The tests
 * cover view menu options and their stored preferences, the creation and transform tools,
 * behaviour actions, hiding, floors, snapping, background images and walls.
 */
package merlin.mv;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.New;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.geom.*;
import merlin.data.egress.scripting.*;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.GradientBG;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;

/** The model view built as MerlinApp builds it (behind the licence check), in a window of its own. */
public class ModelViewTest {
	/**
	 * The app from AppFixture; setUp assigns it again before every test.
	 */
	static MerlinApp s_app;
	MerlinData d_data;
	ModelView d_mv;
	JFrame d_frame;
	/**
	 * Filled by the default uncaught-exception handler that setUp installs.
	 */
	final List<Throwable> d_errors = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		s_app = AppFixture.app();
		d_data = s_app.getData();
		// Clearing the model keeps objects made by earlier tests out of the counts that all()
		// returns.
		New.reset(d_data);
		// The handler is installed before the view is built, so exceptions raised while it is
		// being built are gathered too.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			e.printStackTrace();
			d_errors.add(e);
		});
		d_mv = newView();
		SwingUtilities.invokeAndWait(() -> {
			d_frame = new JFrame();
			// The frame is shown so that layout gives the render component the width and height
			// that pixel() maps world points onto.
			d_frame.getContentPane().add(d_mv.getMainPanel());
			d_frame.setSize(1000, 800);
			d_frame.setVisible(true);
		});
		// Work queued while the view was being built is finished before the test starts.
		sync();
	}

	@After
	public void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(() -> d_frame.dispose());
		// The handler is removed so exceptions from later code are not added to this test's list.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	ModelView newView() throws Exception {
		// A one-element array carries the view out of the lambda, which cannot assign to a local
		// variable.
		ModelView[] mv = new ModelView[1];
		SwingUtilities.invokeAndWait(() -> mv[0] = new ModelView(d_data, s_app.getColorManager()));
		return mv[0];
	}

	/** Puts a new view, made under the options set now, in the frame in place of the old one. */
	void showNewView() throws Exception {
		SwingUtilities.invokeAndWait(() -> d_frame.getContentPane().removeAll());
		d_mv = newView();
		SwingUtilities.invokeAndWait(() -> {
			d_frame.getContentPane().add(d_mv.getMainPanel());
			d_frame.validate();
		});
	}

	/** Waits until the worker thread and the event thread have done what was queued. */
	static void sync() throws Exception {
		// Each round waits for a no-op queued through UIHook and then for an empty task on the
		// event thread. The second round catches work that one side queued for the other during
		// the first round. If a latch is not released within 10 s, the test fails.
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			UIHook.run(null, "sync", new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData data) {
					done.countDown();
				}
			}, 0);
			assertTrue(done.await(10, TimeUnit.SECONDS));
			SwingUtilities.invokeAndWait(() -> {});
		}
	}

	static <T extends Component> T find(Container c, Class<T> type, String text) {
		// A JMenu keeps its items in its popup, so they are reached through getMenuComponents and
		// not through getComponents.
		Component[] kids = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component k : kids) {
			// With text null, the first component of the type matches. Otherwise a button matches
			// by its own text, or by its action's NAME. The search is depth-first and returns the
			// first match in component order.
			if (type.isInstance(k) && (text == null || k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			if (type.isInstance(k) && k instanceof AbstractButton && ((AbstractButton) k).getAction() != null
					&& text.equals(((AbstractButton) k).getAction().getValue(javax.swing.Action.NAME)))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	void click(String menuPath) throws Exception {
		// Each part is the text of a button found under the one matched before, starting from the
		// View menu. A text that itself contains a slash can't be reached this way.
		String[] parts = menuPath.split("/");
		Container c = d_mv.getMainMenu();
		for (String p : parts) {
			Container next = find(c, AbstractButton.class, p);
			assertNotNull(p, next);
			c = next;
		}
		JMenuItem it = (JMenuItem) c;
		SwingUtilities.invokeAndWait(it::doClick);
		sync();
	}

	boolean selected(String menuPath) {
		Container c = d_mv.getMainMenu();
		for (String p : menuPath.split("/"))
			c = find(c, AbstractButton.class, p);
		return ((AbstractButton) c).isSelected();
	}

	/** Makes the tool of the toolbar button with this name current, as a click on the button does. */
	void tool(String name) throws Exception {
		AbstractButton b = find(d_mv.getMainPanel(), AbstractButton.class, name);
		assertNotNull(name, b);
		SwingUtilities.invokeAndWait(() -> {
			// The button is clicked only when it is not yet selected.
			if (!b.isSelected())
				b.doClick();
		});
		sync();
	}

	void topView() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The top camera sits at (10, 2, 100) looking down at (10, 2, 0) with y up. pixel()
			// relies on this straight-down view of the plane z = 0.
			d_mv.setMainCamera(d_mv.getCamera(ModelView.CAM_TOP));
			d_mv.resetCurrentCamera();
			Camera cam = d_mv.getMainView().getCamera();
			cam.set(new Point3d(10, 2, 100), new Point3d(10, 2, 0), new Vector3d(0, 1, 0));
			cam.zoom(0.2);
		});
	}

	/** The pixel of the render component showing the world point x, y of the plane z = 0 in the top view. */
	Point pixel(double x, double y) {
		RenderComponent rc = d_mv.getRenderComp();
		Camera cam = d_mv.getMainView().getCamera();
		int w = rc.getWidth(), h = rc.getHeight();
		Point3d o = new Point3d(), ox = new Point3d(), oy = new Point3d();
		Vector3d dir = new Vector3d();
		// Rays are cast through three corners of the component: top-left, top-right and
		// bottom-left. Only their origins are used, and their x and y span the screen on the plane
		// when every ray points straight down, as it does after topView.
		cam.getPickRay(0, 0, w, h, o, dir);
		cam.getPickRay(w, 0, w, h, ox, dir);
		cam.getPickRay(0, h, w, h, oy, dir);
		// Solves (px, py) = u(ax, ay) + v(bx, by) by Cramer's rule, giving u and v as fractions of
		// the width and height. For example, with ax = 20, ay = 0, bx = 0 and by = -16, det is
		// -320. A point 5 to the right of o then gives u = (5 * -16) / -320 = 0.25, that is a
		// quarter of the width, and v = 0.
		double ax = ox.x - o.x, ay = ox.y - o.y, bx = oy.x - o.x, by = oy.y - o.y, px = x - o.x, py = y - o.y;
		double det = ax * by - ay * bx;
		return new Point((int) Math.round((px * by - py * bx) / det * w), (int) Math.round((ax * py - ay * px) / det * h));
	}

	void clickAt(double x, double y, int count) throws Exception {
		RenderComponent rc = d_mv.getRenderComp();
		Point p = pixel(x, y);
		SwingUtilities.invokeAndWait(() -> {
			// Press, release and click share one timestamp. count is the click count, so 2 makes
			// the click a double click, which the polygon tool uses to close a shape.
			long t = System.currentTimeMillis();
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
				rc.dispatchEvent(new MouseEvent(rc, id, t, InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, count, false, MouseEvent.BUTTON1));
		});
		sync();
	}

	void clicks(double... xy) throws Exception {
		// Takes pairs of x and y, one single click per pair, in order.
		for (int i = 0; i < xy.length; i += 2)
			clickAt(xy[i], xy[i + 1], 1);
	}

	long gridSnappers() {
		// Counts the grid snappers among the locator's extra snappers. These belong to the model
		// and outlive any one view.
		return d_data.geomLocation.getLocator().getExtra().stream().filter(o -> o instanceof Snappers.GridSnapper).count();
	}

	@Test
	public void viewBuildsAndViewMenuOptionsAreSavedAndRestored() throws Exception {
		assertTrue(SwingUtilities.isDescendingFrom(d_mv.getRenderComp(), d_mv.getMainPanel()));
		assertTrue(SwingUtilities.isDescendingFrom(d_mv.getToolPropsPanel(), d_mv.getMainPanel()));
		// Each name may be the button's text or its action's NAME.
		for (String b : new String[] {"Add Rectangular Room", "Add Polygonal Room", "dor", "Copy/Move Objects", "Measure", "Top", "Reset View to All Objects"})
			assertNotNull(b, find(d_mv.getMainPanel(), AbstractButton.class, b));
		// The Dev button appears only when the system property dev is set while the view is being
		// built, as the dev tool test does.
		assertNull("Dev only with -Ddev", find(d_mv.getMainPanel(), AbstractButton.class, "Dev"));
		assertEquals("View", d_mv.getMainMenu().getText());

		// occupant display and colour: one choice each
		assertTrue(selected("Occupant Display/Show as Cylinders") && selected("Occupant Color/Default"));
		assertFalse(selected("Occupant Color/By Movement Group Template"));
		click("Occupant Display/Show as Disks");
		assertEquals(2, d_mv.getAgentRenderer().getAgentType());
		assertFalse(selected("Occupant Display/Show as Cylinders"));
		click("Occupant Color/By Movement Group");
		assertEquals(1, d_mv.getAgentRenderer().getAgentColorBy());
		assertFalse(selected("Occupant Color/Default"));

		// visibility toggles filter the display
		merlin.data.egress.agents.EgressAgent agent = new merlin.data.egress.agents.EgressAgent("a", new Point3d());
		// The filter answers for an agent that is not in the model. Each click on Show Occupants
		// flips its answer, and two clicks restore it.
		assertFalse(d_data.displayFilter.filter(agent));
		click("Show Occupants");
		assertTrue(d_data.displayFilter.filter(agent));
		click("Show Occupants");
		assertFalse(d_data.displayFilter.filter(agent));

		// the snap grid is used in the top view while it is shown
		topView();
		click("Show Snap Grid");
		click("Show Origin");
		long off = gridSnappers();
		click("Show Snap Grid");
		// Counted after the first two clicks, the next click on Show Snap Grid must add exactly
		// one grid snapper to the locator.
		assertEquals(off + 1, gridSnappers());

		// units, reset and fill view
		click("Units/English");
		assertEquals(merlin.unitsystem.EnglishUS.getInstance(), d_data.getUnitSystem());
		click("Units/SI");
		assertEquals(merlin.unitsystem.SIUS.getInstance(), d_data.getUnitSystem());
		Camera cam = d_mv.getMainView().getCamera();
		// The centre is first put at (50, 50, 0), so Reset View must move it by more than 1.
		SwingUtilities.invokeAndWait(() -> cam.set(new Point3d(50, 50, 10), new Point3d(50, 50, 0), new Vector3d(0, 1, 0)));
		click("Reset View to All Objects");
		assertTrue(cam.getCenter().distance(new Point3d(50, 50, 0)) > 1);
		// Seen from (60, 50, 10) toward (50, 50, 0), the view direction is (-10, 0, -10).
		// Normalized, this is (-√0.5, 0, -√0.5), which Fill View must keep while it moves the
		// centre.
		SwingUtilities.invokeAndWait(() -> cam.set(new Point3d(60, 50, 10), new Point3d(50, 50, 0), new Vector3d(0, 0, 1)));
		click("Fill View");
		assertTrue(cam.getCenter().distance(new Point3d(50, 50, 0)) > 1);
		Vector3d view = cam.getViewVector();
		view.normalize();
		assertTrue(view.toString(), view.epsilonEquals(new Vector3d(-Math.sqrt(0.5), 0, -Math.sqrt(0.5)), 1e-6));

		// saved in the preferences and restored by the next view
		click("Color Rooms/By Floor");
		assertEquals(merlin.mv.displays.MerlinDispProps.ColorBy.FLOOR, d_mv.getDisplayProps().getColorBy());
		boolean guides = selected("Show Cursor Guides");
		// Cursor Guides is flipped relative to its current state, so the check holds whatever
		// state was stored before.
		click("Show Cursor Guides");
		SwingUtilities.invokeAndWait(d_mv::savePreferences);
		d_mv = newView();
		assertEquals(merlin.mv.displays.MerlinDispProps.ColorBy.FLOOR, d_mv.getDisplayProps().getColorBy());
		assertTrue(selected("Color Rooms/By Floor"));
		assertEquals(!guides, selected("Show Cursor Guides"));
		// Both options are set back and saved, so the stored preferences hold the default room
		// colours and the first state of the cursor guides again.
		click("Color Rooms/Default");
		click("Show Cursor Guides");
		SwingUtilities.invokeAndWait(d_mv::savePreferences);

		// colour scheme: a colour chosen in the menu colours the view, is saved with the program's preferences and
		// restored as the program restores it at start; Restore Defaults undoes it
		chooseColor("Color Scheme/Background (Top)...", Color.ORANGE);
		assertEquals(Color.ORANGE, background(d_mv));
		SwingUtilities.invokeAndWait(s_app::savePreferences);
		// A new view built with colours loaded from the saved preferences must show the chosen
		// orange.
		MerlinColors restored = new MerlinColors();
		restored.load(s_app.getPrefs());
		ModelView[] mv = new ModelView[1];
		SwingUtilities.invokeAndWait(() -> mv[0] = new ModelView(d_data, restored));
		assertEquals(Color.ORANGE, background(mv[0]));
		click("Color Scheme/Restore Defaults");
		// Restore Defaults must bring back the background colour of a freshly made MerlinColors.
		assertEquals(new MerlinColors().getColor(MerlinColors.BACKGROUND_COLOR), background(d_mv));
		SwingUtilities.invokeAndWait(s_app::savePreferences);
		assertTrue(d_errors.toString(), d_errors.isEmpty());
	}

	static Color background(ModelView mv) {
		// Reads the first colour of the gradient that is the first layer of the render component's
		// root panel.
		return ((GradientBG) mv.getRenderComp().getRootPanel().getLayoutManager().getLayers().get(0)).getColors()[0];
	}

	/** Picks a colour in the modal colour chooser that a menu item opens: opened later, closed from here with OK. */
	void chooseColor(String menuPath, Color c) throws Exception {
		Container m = d_mv.getMainMenu();
		for (String p : menuPath.split("/"))
			m = find(m, AbstractButton.class, p);
		// invokeLater and not invokeAndWait: the dialog is modal, so the click would block until
		// the dialog closes. The test thread polls for the dialog instead.
		SwingUtilities.invokeLater(((JMenuItem) m)::doClick);
		JColorChooser ch = null;
		// Polls up to 200 times, every 25 ms, for a showing JDialog that holds a JColorChooser.
		for (int i = 0; i < 200 && ch == null; i++) {
			Thread.sleep(25);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ch == null)
					ch = find(w, JColorChooser.class, null);
		}
		assertNotNull(menuPath, ch);
		JColorChooser fch = ch;
		SwingUtilities.invokeAndWait(() -> {
			fch.setColor(c);
			// The OK button is found by the look-and-feel text that UIManager gives for the colour
			// chooser's OK label.
			find(SwingUtilities.getWindowAncestor(fch), JButton.class, UIManager.getString("ColorChooser.okText")).doClick();
		});
		sync();
	}

	<T> List<T> all(Class<T> type) {
		// A copy taken now, so later changes to the model don't show in the list.
		return new ArrayList<>(d_data.allObjs(type));
	}

	@Test
	public void creationToolsBuildFromPickedPointsAndTransformToolsMoveRotateMirror() throws Exception {
		topView();
		tool("Add Rectangular Room");
		// Each rectangle takes two corner clicks: (0, 0) to (10, 8), then (10, 0) to (20, 8).
		clicks(0, 0, 10, 8, 10, 0, 20, 8);
		assertEquals(2, all(EgressRoom.class).size());
		tool("Add Polygonal Room");
		clicks(0, 12, 6, 12, 3, 16);
		// A double click on the last corner closes the triangle.
		clickAt(3, 16, 2);
		assertEquals(3, all(EgressRoom.class).size());
		tool("Add a Thin Wall");
		// The thin wall at x = 5 crosses the first room from y = -1 to y = 9 and splits it, which
		// gives four rooms.
		clicks(5, -1, 5, 9);
		assertEquals(4, all(EgressRoom.class).size());
		tool("dor");
		// The click at (10, 4) is on the edge the two rectangles share, so the door gets both
		// rooms.
		clickAt(10, 4, 1);
		EgressDoor door = all(EgressDoor.class).get(0);
		assertNotNull(door.getRoom1());
		assertNotNull(door.getRoom2());
		tool("Create Stairs (1 Pt)");
		clickAt(20, 4, 1);
		assertEquals(1, all(EgressStair.class).size());
		tool("Add an Occupant");
		clickAt(15, 2, 1);
		assertEquals(1, all(merlin.data.egress.agents.EgressAgent.class).size());
		tool("Add Occupants to a Rectangle");
		clicks(11, 5, 19, 7);
		int occs = all(merlin.data.egress.agents.EgressAgent.class).size();
		// One occupant was placed before, so more than two means the rectangle added at least two.
		assertTrue("" + occs, occs > 2);
		tool("Add Occupant Source");
		clicks(12, 1, 14, 3);
		assertEquals(1, d_data.occSources.size());
		tool("Add Measurement Region");
		clicks(16, 1, 18, 3);
		assertEquals(1, all(merlin.data.MeasurementRegionObj.class).size());

		// The only room whose min x is above 9 is the one over [10, 20] x [0, 8].
		EgressRoom r = all(EgressRoom.class).stream().filter(x -> x.getBounds().getMinX() > 9).findFirst().get();
		d_data.beginWrite();
		try {
			d_data.selection.set(r);
		} finally {
			d_data.endWrite();
		}
		sync();
		tool("Copy/Move Objects");
		// Moves by (0, -10), so [10, 20] x [0, 8] becomes [10, 20] x [-10, -2].
		clicks(10, 0, 10, -10);
		assertBounds(r, 10, -10, 20, -2);
		tool("Rotate Objects");
		// Pivot (10, -10), a reference point along +x and a target point along +y: a quarter turn
		// counter-clockwise. The corner (20, -2), at (10, 8) from the pivot, goes to (-8, 10) from
		// it, that is (2, 0), which gives [2, 10] x [-10, 0].
		clicks(10, -10, 20, -10, 10, 0);
		assertBounds(r, 2, -10, 10, 0);
		tool("Mir");
		// Mirrors about the line x = 0 through (0, 0) and (0, 1), so x from 2 to 10 becomes -10 to
		// -2.
		clicks(0, 0, 0, 1);
		assertBounds(r, -10, -10, -2, 0);
		// Undo reverses only the mirror, the last step.
		assertTrue(merlin.actions.Undo.undo(d_data));
		assertBounds(r, 2, -10, 10, 0);
		assertTrue(d_errors.toString(), d_errors.isEmpty());
	}

	static void assertBounds(EgressRoom r, double... minMax) {
		thunderheadeng.geometry.AABox b = r.getBounds();
		// Bounds are given as min x, min y, max x and max y, each within 0.15.
		assertArrayEquals(b.toString(), minMax, new double[] {b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY()}, 0.15);
	}

	void select(Object o) throws Exception {
		// The selection is changed inside beginWrite and endWrite, and finally makes sure endWrite
		// runs even when set throws.
		d_data.beginWrite();
		try {
			d_data.selection.set(o);
		} finally {
			d_data.endWrite();
		}
		sync();
	}

	/** Runs the behaviour tool named in the selection panel's "Add Action" list, clicks the points and Create. */
	void addAction(String name, Runnable fill, double... xy) throws Exception {
		// The first DropDownButton in the tool panel is the Add Action list. The named action must
		// be enabled, and it is invoked on the event thread with a null event.
		DropDownButton add = find(d_mv.getToolPropsPanel(), DropDownButton.class, null);
		javax.swing.Action a = java.util.Arrays.stream(add.getActions()).filter(x -> name.equals(x.getValue(javax.swing.Action.NAME))).findFirst().get();
		assertTrue(name, a.isEnabled());
		SwingUtilities.invokeAndWait(() -> a.actionPerformed(null));
		sync();
		clicks(xy);
		// fill runs on the event thread after the clicks and before Create, to set fields the tool
		// left empty.
		if (fill != null)
			SwingUtilities.invokeAndWait(fill);
		AbstractButton create = find(d_mv.getToolPropsPanel(), AbstractButton.class, "Create");
		SwingUtilities.invokeAndWait(create::doClick);
		sync();
	}

	@Test
	public void behaviourToolsAddActionsToTheSelectedBehaviour() throws Exception {
		// The view is built while profile switching is enabled. The preference is cleared right
		// after, so the views of later tests are built without it.
		MerlinPrefs.set(MerlinPrefs.ENABLE_PROFILE_SWITCHING, true);
		try {
			showNewView();
		} finally {
			MerlinPrefs.set(MerlinPrefs.ENABLE_PROFILE_SWITCHING, false);
		}
		topView();
		tool("Add Rectangular Room");
		// Rooms [0, 5] x [0, 4] and [5, 10] x [0, 4]. Doors are clicked at (5, 2) on their shared
		// edge and at (10, 2) on the outer edge.
		clicks(0, 0, 5, 4, 5, 0, 10, 4);
		tool("dor");
		clicks(5, 2, 10, 2);
		Behavior b = new Behavior("B");
		Behavior b2 = new Behavior("B2");
		d_data.beginWrite();
		try {
			d_data.behaviors.add(b);
			d_data.behaviors.add(b2);
		} finally {
			d_data.endWrite();
		}
		select(b);
		// The click at (2, 2) picks the left room, whose max x is checked below.
		addAction("Goto Rooms...", null, 2, 2);
		addAction("Wait...", null);
		// The distribution editor in the tool panel is set to an urn that holds only b2.
		addAction("Change Behavior...", () -> dist().setValue(new Urn<>(b2)));
		merlin.data.egress.agents.OccProfile prof = d_data.profiles.flatten(merlin.data.egress.agents.OccProfile.class).iterator().next();
		addAction("Change Profile...", () -> dist().setValue(new Urn<>(prof)));
		addAction("Goto Exits...", null, 10, 2);
		List<?> acts = b.getMembers();
		assertEquals(acts.toString(), 5, acts.size());
		assertEquals(1, ((GotoRooms) acts.get(0)).getRooms().size());
		assertTrue(((GotoRooms) acts.get(0)).getRooms().iterator().next().getBounds().getMaxX() < 5.1);
		assertEquals(10, ((Wait) acts.get(1)).get(Wait.TIME).getMax().getValue(org.jscience.physics.units.SI.SECOND), 1e-9);
		assertEquals(java.util.Collections.singleton(b2), ((ChangeBehavior) acts.get(2)).get(ChangeBehavior.PROP_BEHAVIOR_DIST).getWeights().keySet());
		assertEquals(java.util.Collections.singleton(prof), ((ChangeProfile) acts.get(3)).get(ChangeProfile.PROP_PROFILE_DIST).getWeights().keySet());
		assertEquals(1, ((java.util.Set<?>) ((GotoExits) acts.get(4)).get(GotoExits.PROP_EXITS)).size());

		// a terminal action is last: no second one, other actions go before it
		assertNull(find(d_mv.getToolPropsPanel(), DropDownButton.class, null));
		select(b);
		DropDownButton add = find(d_mv.getToolPropsPanel(), DropDownButton.class, null);
		for (javax.swing.Action a : add.getActions())
			assertEquals(a.getValue(javax.swing.Action.NAME).toString(), !"Goto Exits...".equals(a.getValue(javax.swing.Action.NAME)) && !"Goto Refuge Rooms...".equals(a.getValue(javax.swing.Action.NAME)), a.isEnabled());
		addAction("Wait...", null);
		// The new Wait goes in at index 4, which moves Goto Exits to index 5.
		assertTrue(b.getMembers().get(4) instanceof Wait);
		assertTrue(b.getMembers().get(5) instanceof GotoExits);
		assertTrue(merlin.actions.Undo.undo(d_data));
		assertEquals(5, b.getMembers().size());
		assertTrue(d_errors.toString(), d_errors.isEmpty());
	}

	@SuppressWarnings("unchecked")
	<T extends merlin.data.IMerlinObj> merlin.gui.DistributionEditor<T> dist() {
		return find(d_mv.getToolPropsPanel(), merlin.gui.DistributionEditor.class, null);
	}

	@Test
	public void devToolSplitsTheSelectedRoomWithTheWallsAsked() throws Exception {
		// The property is set only while this view is built, so it is the only view that gets the
		// Dev button.
		System.setProperty("dev", "");
		try {
			showNewView();
		} finally {
			System.clearProperty("dev");
		}
		topView();
		tool("Add Rectangular Room");
		clicks(0, 0, 10, 4);
		select(all(EgressRoom.class).get(0));
		AbstractButton dev = find(d_mv.getMainPanel(), AbstractButton.class, "Dev");
		// invokeLater, because the Dev button opens a modal dialog. The loop then waits up to 200
		// times 50 ms for a showing dialog titled Num Walls.
		SwingUtilities.invokeLater(dev::doClick);
		javax.swing.JDialog dlg = null;
		for (int i = 0; i < 200 && dlg == null; i++) {
			Thread.sleep(50);
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing() && "Num Walls".equals(((javax.swing.JDialog) w).getTitle()))
					dlg = (javax.swing.JDialog) w;
		}
		assertNotNull(dlg);
		javax.swing.JDialog d = dlg;
		SwingUtilities.invokeAndWait(() -> {
			find(d, javax.swing.text.JTextComponent.class, null).setText("2");
			find(d, AbstractButton.class, "OK").doClick();
		});
		sync();
		// Two walls cut the room into three rooms, and one Undo brings back the single room.
		assertEquals(3, all(EgressRoom.class).size());
		assertTrue(merlin.actions.Undo.undo(d_data));
		assertEquals(1, all(EgressRoom.class).size());
		assertTrue(d_errors.toString(), d_errors.isEmpty());
	}

	@Test
	public void hiddenSnapGridDoesNotSnap() throws Exception {
		// the views of earlier tests, gone, left their snappers in the model's locator
		d_data.geomLocation.getLocator().getExtra().forEach(d_data.geomLocation.getLocator()::remove);
		topView();
		click("Show Snap Grid");
		click("Show Origin");
		tool("Add Rectangular Room");
		// The corners are off whole coordinates. With the grid hidden, the room keeps them
		// exactly.
		clicks(30.3, 0.4, 33.7, 3.2);
		assertBounds(all(EgressRoom.class).get(0), 30.3, 0.4, 33.7, 3.2);
		click("Show Snap Grid");
		clicks(30.3, 4.4, 33.7, 7.2);
		// With the grid shown, each corner moves to the nearest whole coordinate: 30.3 to 30, 4.4
		// to 4, 33.7 to 34 and 7.2 to 7.
		assertBounds(all(EgressRoom.class).get(1), 30, 4, 34, 7);
		click("Show Origin");
		assertTrue(d_errors.toString(), d_errors.isEmpty());
	}

	/** Sets the number field labelled so in the tool's panel, as typing in it does. */
	void setField(String label, double v) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Every spinner in the tool panel whose parent also holds a label with exactly this
			// text is set, so the label and the spinner must share a parent.
			for (javax.swing.JSpinner sp : merlin.gui.Dialogs.all(d_mv.getToolPropsPanel(), javax.swing.JSpinner.class))
				for (Component c : sp.getParent().getComponents())
					if (c instanceof javax.swing.JLabel && label.equals(((javax.swing.JLabel) c).getText()))
						sp.setValue(v);
		});
		sync();
	}

	void press(String button) throws Exception {
		AbstractButton b = find(d_mv.getToolPropsPanel(), AbstractButton.class, button);
		SwingUtilities.invokeAndWait(b::doClick);
		sync();
	}

	/** Room00 [0,10]x[0,8] and Room01 [10,20]x[0,8] drawn in the top view, and doors clicked at the points xy. */
	void twoRooms(double... xy) throws Exception {
		topView();
		tool("Add Rectangular Room");
		clicks(0, 0, 10, 8, 10, 0, 20, 8);
		tool("dor");
		clicks(xy);
	}

	@Test
	public void copyMoveToolCopiesOrMovesTheSelectionAndDoorsJoinTheRoomsTheyTouch() throws Exception {
		// The door at (10, 4) joins the two rooms.
		twoRooms(10, 4);
		EgressDoor door = all(EgressDoor.class).get(0);
		EgressRoom left = all(EgressRoom.class).get(0), right = all(EgressRoom.class).get(1);
		select(right);
		// copies by one and two times the offset, as one undo step
		tool("Copy/Move Objects");
		press("Copy");
		setField("Copies:", 2);
		// In copy mode with two copies, the offset (0, 10) adds rooms at y 10 to 18 and 20 to 28,
		// while the original stays at y 0 to 8.
		clicks(10, 0, 10, 10);
		List<EgressRoom> rooms = all(EgressRoom.class);
		assertEquals(4, rooms.size());
		assertBounds(rooms.get(1), 10, 0, 20, 8);
		assertBounds(rooms.get(2), 10, 10, 20, 18);
		assertBounds(rooms.get(3), 10, 20, 20, 28);
		assertTrue(merlin.actions.Undo.undo(d_data));
		assertEquals(2, all(EgressRoom.class).size());
		// the room moved away leaves the door, which becomes an exit until the move is undone
		press("Copy");
		clicks(10, 0, 30, 0);
		assertBounds(right, 30, 0, 40, 8);
		// After the move, the door's second connected room is null.
		assertEquals(java.util.Arrays.asList(left, null), java.util.Arrays.asList(door.getConnectedComps()));
		assertTrue(door.isExit());
		assertTrue(merlin.actions.Undo.undo(d_data));
		assertEquals(java.util.Arrays.asList(left, right), java.util.Arrays.asList(door.getConnectedComps()));
		assertTrue(d_errors.toString(), d_errors.isEmpty());
	}

	@Test
	public void stairDirectionAndOccupantsToggleTheirDisplay() throws Exception {
		// Found with find and not with click(), because the item's text holds a slash that click()
		// would split.
		JMenuItem dir = find(d_mv.getMainMenu(), JMenuItem.class, "Show Stair/Ramp Direction");
		SwingUtilities.invokeAndWait(dir::doClick);
		sync();
		assertFalse(d_mv.getDisplayProps().getStairDrawOption(merlin.mv.displays.MerlinDispProps.STAIR_DIRECTION));
		SwingUtilities.invokeAndWait(dir::doClick);
		sync();
		assertTrue(d_mv.getDisplayProps().getStairDrawOption(merlin.mv.displays.MerlinDispProps.STAIR_DIRECTION));

		topView();
		tool("Add an Occupant");
		clickAt(2, 2, 1);
		// The renderer has one display for each occupant shown.
		assertEquals(1, d_mv.getAgentRenderer().getDisplays().size());
		click("Show Occupants");
		assertEquals(0, d_mv.getAgentRenderer().getDisplays().size());
		click("Show Occupants");
		assertEquals(1, d_mv.getAgentRenderer().getDisplays().size());
		assertTrue(d_errors.toString(), d_errors.isEmpty());
	}

	@Test
	public void newAndMovedComponentsGoToTheFloorThatHoldsThem() throws Exception {
		topView();
		tool("Add Rectangular Room");
		clicks(0, 0, 10, 8);
		EgressRoom r = all(EgressRoom.class).get(0);
		merlin.data.egress.Floor ground = d_data.activeFloor();
		// a stair rising 6 m, more than the floor height, makes a floor at its top
		tool("Create Stairs (1 Pt)");
		// The stair clicked at (10, 4) rises 6 m; the stair stays in the ground floor, and a
		// second floor is made at z = 6.
		setField("Rise (m):", 6);
		clickAt(10, 4, 1);
		assertEquals(2, d_data.floors.size());
		merlin.data.egress.Floor top = d_data.floors.getMembers().get(1);
		assertEquals(6, top.getWorkingZ().getValueNoUnit(), 1e-9);
		assertTrue(d_data.hierarchy.isDescendent(ground, all(EgressStair.class).get(0)));
		// a copy 6 m up enters the model in the top floor, and so does the room moved there
		select(r);
		tool("Copy/Move Objects");
		// With Z set to 6, the first Apply in copy mode puts a copy in the top floor. Pressing
		// Copy again switches copying off, so the second Apply moves r there, while the active
		// floor stays the ground floor.
		setField("Z:", 6);
		press("Copy");
		press("Apply");
		assertTrue(d_data.hierarchy.isDescendent(top, all(EgressRoom.class).get(1)));
		press("Copy");
		press("Apply");
		assertTrue(d_data.hierarchy.isDescendent(top, r));
		assertSame(ground, d_data.activeFloor());
		// Undo reverses only the move, which puts r back in the ground floor.
		assertTrue(merlin.actions.Undo.undo(d_data));
		assertTrue(d_data.hierarchy.isDescendent(ground, r));
		assertTrue(d_errors.toString(), d_errors.isEmpty());
	}

	/** A hidden room and occupant have no display and can't be picked; after Show All Objects they can. */
	@Test
	public void hiddenObjectsAreNeitherShownNorPicked() throws Exception {
		twoRooms();
		tool("Add an Occupant");
		clicks(15, 2);
		d_data.beginWrite();
		EgressRoom r = all(EgressRoom.class).get(1);
		Object occ = all(merlin.data.egress.agents.EgressAgent.class).get(0);
		d_data.selection.set(java.util.Arrays.asList(r, occ));
		d_data.endWrite();
		// The Hide operation runs through UIHook on the selected room and occupant.
		UIHook.run(null, "Hide", merlin.actions.Hide.UI_HOOK.getOp(), 0);
		sync();
		assertEquals(0, d_mv.getAgentRenderer().getDisplays().size());
		assertFalse(d_mv.getMainScene().getObjects().stream().anyMatch(o -> o instanceof merlin.mv.displays.GeomDispMgr.GeomDisplay && ((merlin.mv.displays.GeomDispMgr.GeomDisplay) o).obj == r));
		tool("Select/Edit");
		// A click at (15, 6) falls inside the hidden room, and one at (15, 2) on the hidden
		// occupant. Both must leave the selection empty.
		for (double y : new double[] {6, 2}) {
			clickAt(15, y, 1);
			assertTrue(d_data.selection.isEmpty());
		}
		UIHook.run(null, "Show All", merlin.actions.ShowAll.UI_HOOK.getOp(), 0);
		sync();
		// After Show All, a click on the occupant picks the occupant and not the room under it.
		clickAt(15, 2, 1);
		assertEquals(java.util.Collections.singletonList(occ), new ArrayList<>(d_data.selection.getSelected(Object.class)));
	}

	@Test
	public void hidingAFloorOrAGroupHidesWhatItHolds() throws Exception {
		twoRooms();
		tool("Add an Occupant");
		clicks(15, 2);
		tool("Select/Edit");
		EgressRoom r = all(EgressRoom.class).get(1);
		Object occ = all(merlin.data.egress.agents.EgressAgent.class).get(0);
		// a click inside the room picks nothing while its floor is hidden, and the room after Undo;
		// a click on the occupant picks the room under it while the Occupants group is hidden
		Object[][] cases = {{d_data.activeFloor(), 6.0, null, r}, {d_data.agents, 2.0, r, occ}};
		for (Object[] c : cases) {
			select(c[0]);
			UIHook.run(null, "Hide", merlin.actions.Hide.UI_HOOK.getOp(), 0);
			sync();
			clickAt(15, (Double) c[1], 1);
			assertEquals(c[2] == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(c[2]), new ArrayList<>(d_data.selection.getSelected(Object.class)));
			// Undoing Hide shows the object again before the second click.
			assertTrue(merlin.actions.Undo.undo(d_data));
			sync();
			clickAt(15, (Double) c[1], 1);
			assertEquals(java.util.Collections.singletonList(c[3]), new ArrayList<>(d_data.selection.getSelected(Object.class)));
		}
	}

	@Test
	public void backgroundImageGetsItsDisplay() throws Exception {
		java.io.File png = java.io.File.createTempFile("plan", ".png");
		png.deleteOnExit();
		// A blank 200 by 100 PNG is written to a temporary file and added as a background image.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		merlin.data.image.RasterImage img = merlin.actions.AddBGImage.add(d_data, "plan", thunderheadeng.image.ImageManager.getImage(png.getPath(), 3, 0), 20);
		sync();
		List<Object> shown = d_mv.getBGImageScene().getObjects();
		// The background-image scene holds one display, bound to the added image.
		assertEquals(1, shown.size());
		assertSame(img, ((merlin.mv.displays.GeomDispMgr.GeomDisplay) shown.get(0)).obj);
	}

	@Test
	public void thickWallSplitsARoomAmongOtherObjects() throws Exception {
		topView();
		tool("Add Rectangular Room");
		// The scene is filled with rooms, a thin wall, doors, stairs, ramps, occupants, a source
		// and a measurement region, so the thick wall is cut among objects of every kind and must
		// add exactly one room without raising an exception.
		clicks(0, 0, 10, 8, 10, 0, 20, 8);
		tool("Add Polygonal Room");
		clicks(0, 12, 6, 12, 3, 16);
		clickAt(3, 16, 2);
		tool("Add a Thin Wall");
		clicks(5, -1, 5, 9);
		tool("dor");
		clicks(10, 4, 20, 6);
		tool("Create Stairs (1 Pt)");
		clickAt(14, 8, 1);
		tool("Create Stairs (2 Pt)");
		clicks(3, 8, 3, 12);
		tool("Create Ramp (1 Pt)");
		clickAt(14, 0, 1);
		tool("Create Ramp (2 Pt)");
		clicks(1, 8, 1, 12);
		tool("Add an Occupant");
		clicks(15, 2, 2, 2);
		tool("Add Occupants to a Rectangle");
		clicks(11, 5, 19, 7);
		tool("Add Occupant Source");
		clicks(12, 1, 14, 3);
		tool("Add Measurement Region");
		clicks(16, 1, 18, 3);
		int rooms = all(EgressRoom.class).size();
		tool("Add a Thick Wall");
		clicks(15, -1, 15, 9);
		assertTrue(d_errors.toString(), d_errors.isEmpty());
		assertEquals(rooms + 1, all(EgressRoom.class).size());
	}

	/** The doors of a room the wall cuts join the pieces they touch, within the wall's undo step. */
	@Test
	public void thickWallJoinsTheCutRoomsDoorsToItsPieces() throws Exception {
		// The door at (10, 4) joins the two rooms, and the second door at (20, 4) lies on the
		// outer edge of the right room.
		twoRooms(10, 4, 20, 4);
		List<EgressRoom> rooms = all(EgressRoom.class);
		EgressDoor door = all(EgressDoor.class).get(0), exit = all(EgressDoor.class).get(1);
		tool("Add a Thick Wall");
		clicks(15, -1, 15, 9);
		// After the cut at x = 15, index 1 holds the right piece and the new room at index 2 is
		// the left piece, which ends near x = 14.9.
		EgressRoom right = all(EgressRoom.class).get(1), mid = all(EgressRoom.class).get(2);
		assertBounds(mid, 10, 0, 14.9, 8);
		// The door at x = 10 now joins the first room to the left piece, and the door at x = 20
		// belongs to the right piece with no second room.
		assertEquals(java.util.Arrays.asList(rooms.get(0), mid), java.util.Arrays.asList(door.getConnectedComps()));
		assertEquals(java.util.Arrays.asList(right, null), java.util.Arrays.asList(exit.getConnectedComps()));
		assertTrue(merlin.actions.Undo.undo(d_data));
		// Undo gives the door its first two rooms back, in the same order as the list taken before
		// the cut.
		assertEquals(rooms, java.util.Arrays.asList(door.getConnectedComps()));
	}
}
