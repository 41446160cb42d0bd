/*
 * Drives the application's Swing window from JUnit to check start-up: the menus and panels built,
 * command-line handling, opening and reopening a model, the context menu for a selection, and the
 * tree's auto-expand. Most tests share one application from AppFixture and do their Swing work
 * through invokeAndWait on the event thread. Empty invokeAndWait calls let events queued by an
 * earlier step run before assertions. One test instead starts a separate JVM running
 * LicenceRefusedStart and checks its output and exit code.
 */
package merlin;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import merlin.actions.Open;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.gui.FloorComboBox;
import merlin.io.MerlinIO;
import merlin.io.MerlinIOTest;
import merlin.treeview.TreeView;

public class MerlinAppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void windowAndMenusAreBuiltBehindTheLicenceCheck() throws Exception {
		MerlinApp app = AppFixture.app();
		// The fixture's held list must hold exactly one task, the queued licence check, so
		// everything checked below was built without it running.
		assertEquals("the licence check is queued, not run", 1, AppFixture.s_held.size());
		JFrame f = app.getMainFrame();
		List<String> menus = new ArrayList<>();
		// Each menu becomes one string "Text:item|item|". Plain items without an Action get "(no
		// action)", while submenus are exempt, so a single contains check finds any item lacking a
		// handler.
		SwingUtilities.invokeAndWait(() -> {
			JMenuBar bar = f.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				JMenu m = bar.getMenu(i);
				StringBuilder sb = new StringBuilder(m.getText() + ":");
				for (Component c : m.getMenuComponents())
					if (c instanceof JMenuItem)
						sb.append(((JMenuItem) c).getText()).append(((JMenuItem) c).getAction() == null && !(c instanceof JMenu) ? "(no action)" : "").append('|');
				menus.add(sb.toString());
			}
		});
		String all = String.join("\n", menus);
		assertEquals(all, 7, menus.size());
		// Each string is searched anywhere in the joined text. The first one also fixes the order
		// of the File items; the short ones such as "Exit" only require the text to appear.
		for (String s : new String[] {"File:New|Open...|Save|Save As...", "Recent", "Exit", "Edit:Undo|Redo|Delete", "Find", "Hide", "Preferences",
				"Model:New Group", "Add Occupants", "New Camera Tour", "Merge", "Simulation:", "Run Simulation", "Results:", "Help:", "License", "About"})
			assertTrue(s + " in\n" + all, all.contains(s));
		assertFalse(all, all.contains("(no action)"));

		List<Component> comps = new ArrayList<>();
		// collect walks the whole content pane depth first, so components inside nested panels are
		// counted.
		collect(f.getContentPane(), comps);
		assertEquals(1, comps.stream().filter(c -> c instanceof FloorComboBox).count());
		assertEquals(1, comps.stream().filter(c -> c instanceof TreeView).count());
		assertSame(app.getTreeView(), comps.stream().filter(c -> c instanceof TreeView).findFirst().get());
		assertTrue(comps.contains(app.getTreeView().getExpandAllButton()) && comps.contains(app.getTreeView().getCollapseAllButton())
				&& comps.contains(app.getTreeView().getAutoExpandButton()));
		assertTrue("model view in the window", comps.contains(app.getModelView().getMainPanel()));
		long toolButtons = comps.stream().filter(c -> c instanceof AbstractButton && ((AbstractButton) c).getAction() != null).count();
		// Only a lower bound, counting every button in the content pane that carries an Action.
		assertTrue("toolbar buttons: " + toolButtons, toolButtons >= 12);
	}

	/** The start-up block's argument handling: -szWxH sizes the window, the first readable file is opened. */
	@Test
	public void argumentsSizeTheWindowAndOpenTheModel() throws Exception {
		MerlinApp app = AppFixture.app();
		File model = tmp.newFile("m.pth");
		MerlinIO.writeModel(model.getPath(), MerlinIOTest.model());
		File[] init = new File[1];
		// The array carries procArgs' result out of the lambda. -sz800x600 sets the frame to 800
		// by 600, and neither -x nor the missing none.pth is returned; the readable model is.
		SwingUtilities.invokeAndWait(() -> init[0] = app.procArgs(new String[] {"-sz800x600", "-x", new File(tmp.getRoot(), "none.pth").getPath(), model.getPath()}));
		assertEquals(800, app.getMainFrame().getWidth());
		assertEquals(600, app.getMainFrame().getHeight());
		assertEquals(model, init[0]);
		// procArgs only chooses the file; opening it is a separate call.
		assertTrue(Open.open(app, app.getData(), init[0].getPath()));
		MerlinData d = app.getData();
		assertEquals(model.getPath(), d.filename);
		assertEquals(2, d.agents.flatten(EgressAgent.class).size());

		// File > New empties the model; File > Recent Files opens it again
		SwingUtilities.invokeAndWait(() -> merlin.actions.New.UI_HOOK.actionPerformed(null));
		// Flushes events queued by the New action so the emptied model is what gets checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(0, d.agents.flatten(EgressAgent.class).size());
		assertNull(d.filename);
		JMenuItem[] recent = new JMenuItem[1];
		SwingUtilities.invokeAndWait(() -> {
			// Menu 0 is File. The first item of its Recent Files submenu should be the model
			// opened above, labelled "1" plus the file name.
			for (Component c : app.getMainFrame().getJMenuBar().getMenu(0).getMenuComponents())
				if (c instanceof JMenu && ((JMenu) c).getText().equals("Recent Files"))
					recent[0] = ((JMenu) c).getItem(0);
		});
		assertEquals("1 m.pth", recent[0].getText());
		SwingUtilities.invokeAndWait(recent[0]::doClick);
		SwingUtilities.invokeAndWait(() -> {});
		// The same d is checked throughout, so both New and reopening must change the existing
		// data object rather than replace it.
		assertEquals(model.getPath(), d.filename);
		assertEquals(2, d.agents.flatten(EgressAgent.class).size());
	}

	/** The real start in a JVM of its own: the licence is refused, ActivationDlg shows it, closing it quits. */
	@Test
	public void refusedLicenceShowsActivationDlgAndClosingItQuits() throws Exception {
		File out = tmp.newFile("out.txt");
		// Runs this JVM's java executable with the same class path and native library path, plus
		// an empty appdata folder from the temporary rule. Output and errors go to one file.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dappdata.dir=" + tmp.newFolder("appdata"), LicenceRefusedStart.class.getName())
				.redirectErrorStream(true).redirectOutput(out).start();
		// LicenceRefusedStart exits with 2 if no dialog shows within about 20 s (400 polls of 50
		// ms), and with 3 if the program is still running 20 s after the Close click.
		assertTrue("program still running", p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		String text = new String(java.nio.file.Files.readAllBytes(out.toPath()));
		// Exit code 0 therefore means the program ended by itself after Close, not through either
		// of LicenceRefusedStart's own exits.
		assertEquals(text, 0, p.exitValue());
		assertTrue(text, text.contains("MAIN WINDOW SHOWN: true"));
		// The dialog's text fields are joined with spaces and line breaks flattened, so the
		// phrases are matched on one line.
		assertTrue(text, text.contains("DIALOG: Pathfinder 2018.04: not licensed") && text.contains("Activation is not available."));
	}

	/** The context menu (of the tree and the model view) holds the actions that apply to the selection. */
	@Test
	public void contextMenuFollowsTheSelection() throws Exception {
		// Reads the context menu as rebuilt for the room just selected.
		addSelectedRoom(AppFixture.app().getData());
		List<String> items = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : MerlinApp.getContextMenu().getComponents())
				if (c instanceof JMenuItem)
					items.add(((JMenuItem) c).getText());
		});
		for (String s : new String[] {"Disable", "Add Occupants...", "Add Occupant Source", "Set Z...", "Hide Objects", "Delete...", "Rename..."})
			assertTrue(s + " in " + items, items.contains(s));
		// These must be absent for a room, showing the menu follows the selection rather than
		// listing every action.
		for (String s : new String[] {"Enable", "Merge", "Randomize Positions", "New Profile..."})
			assertFalse(s + " in " + items, items.contains(s));
	}

	/** Empties the model, then adds a room and selects it (as the view's tools do). */
	static void addSelectedRoom(MerlinData d) {
		// Resets the shared model first, since all tests reuse one application.
		merlin.actions.New.reset(d);
		// A right triangle with 4-unit legs in the plane z = 0.
		merlin.data.egress.geom.EgressRoom room = new merlin.data.egress.geom.EgressRoom("Room", merlin.data.egress.geom.RoomUtil.newPolygonModel(
				new javax.vecmath.Point3d[] {new javax.vecmath.Point3d(0, 0, 0), new javax.vecmath.Point3d(4, 0, 0), new javax.vecmath.Point3d(4, 4, 0)}), 0);
		// Adding and selecting happen between beginWrite and endWrite. endWrite is in finally so a
		// failure while adding still ends the write.
		d.beginWrite();
		try {
			merlin.builders.NewCompUtil.addEgressComps(d, true, java.util.Arrays.asList(room));
			d.selection.set(java.util.Collections.singletonList(room));
		} finally {
			d.endWrite();
		}
	}

	/** With the tree's auto-expand button (A) off, the tree shows a new selection without opening down to it; on, it
	 * opens. */
	@Test
	public void treeOpensToTheSelectionOnlyWithAutoExpand() throws Exception {
		MerlinApp app = AppFixture.app();
		TreeView tv = app.getTreeView();
		// Starts from a fully collapsed tree with auto-expand off.
		SwingUtilities.invokeAndWait(() -> {
			tv.getAutoExpandButton().setSelected(false);
			tv.getCollapseAllButton().doClick();
		});
		try {
			addSelectedRoom(app.getData());
			// Lets the selection change reach the tree before visibility is checked.
			SwingUtilities.invokeAndWait(() -> {});
			SwingUtilities.invokeAndWait(() -> assertFalse(tv.isVisible(tv.getSelectionPath())));
		} finally {
			// Switched back on in finally, so the shared application keeps auto-expand on even if
			// the assertion fails.
			SwingUtilities.invokeAndWait(() -> tv.getAutoExpandButton().setSelected(true));
		}
		// The second add resets the model again, giving a fresh selection that the tree must now
		// open down to.
		addSelectedRoom(app.getData());
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> assertTrue(tv.isVisible(tv.getSelectionPath())));
	}

	/**
	 * Adds every descendant component, each parent before its children.
	 */
	static void collect(Container c, List<Component> out) {
		for (Component k : c.getComponents()) {
			out.add(k);
			if (k instanceof Container)
				collect((Container) k, out);
		}
	}
}
