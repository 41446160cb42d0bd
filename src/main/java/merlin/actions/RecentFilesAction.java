/*
 * Keeps up to MAX model paths, most recent first, and a Recent Files menu that opens them. init
 * reads the list from the preferences and store writes it back; between those, each model event
 * moves the model's current file to the front. Every rebuild creates one menu item per path, and
 * each item asks to save the current model before opening its file.
 */
package merlin.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** File > Recent Files: the last model files opened or saved, kept in the preferences. */
public class RecentFilesAction implements IEventObserver {
	/**
	 * Bounds both the list length and the number of preference keys read and written.
	 */
	private static final int MAX = 8;
	private final MerlinData d_data;
	private final List<String> d_files = new ArrayList<>();
	private final JMenu d_menu = new JMenu(Intl.intl("Recent Files"));

	public RecentFilesAction(MerlinData data) {
		d_data = data;
		data.getEvents().addObserver(this);
	}

	/**
	 * Keys run RecentFile0 to RecentFile7, each defaulting to an empty string.
	 */
	private static TypedProp<String> key(int i) {
		return new TypedProp<>("RecentFile" + i, "");
	}

	public void init(TeciProps props) {
		d_files.clear();
		for (int i = 0; i < MAX; ++i) {
			String f = props.getString(key(i));
			// Empty or missing slots are skipped, so gaps in the stored keys close up.
			if (f != null && !f.isEmpty()) {
				d_files.add(f);
			}
		}
		rebuildMenu();
	}

	public void store(TeciProps props) {
		for (int i = 0; i < MAX; ++i) {
			// Slots past the list are written empty so entries left from a longer list are
			// cleared.
			props.set(key(i), i < d_files.size() ? d_files.get(i) : "");
		}
	}

	public JMenu getMenu() {
		return d_menu;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getFiles() {
		return d_files;
	}

	/** Puts the model's file first in the list when it changed. */
	@Override
	public void update(Events e) {
		String fn = d_data.filename;
		// Runs on every model event, so most calls stop here: no file yet, or the file is already
		// first.
		if (fn == null || (!d_files.isEmpty() && d_files.get(0).equals(fn))) {
			return;
		}
		// Removing any earlier copy keeps each path once; for [a, b, c], opening c gives [c, a,
		// b], and a ninth entry is cut off.
		d_files.remove(fn);
		d_files.add(0, fn);
		while (d_files.size() > MAX) {
			d_files.remove(MAX);
		}
		// Events may come from any thread, so the menu is rebuilt later on the Swing event thread.
		javax.swing.SwingUtilities.invokeLater(this::rebuildMenu);
	}

	private void rebuildMenu() {
		d_menu.removeAll();
		for (int i = 0; i < d_files.size(); ++i) {
			String f = d_files.get(i);
			// The label is the position from 1 and the bare file name; the full path goes in the
			// tooltip.
			JMenuItem item = new JMenuItem((i + 1) + " " + new File(f).getName());
			item.setToolTipText(f);
			item.addActionListener(e -> UIHook.run(d_menu, Intl.intl("Open"), new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData data) {
					if (app.promptSaveIfModified()) {
						Open.open(app, data, f);
					}
				}
			}, UIHook.AWT));
			d_menu.add(item);
		}
		// The menu is disabled while the list is empty.
		d_menu.setEnabled(!d_files.isEmpty());
	}
}
