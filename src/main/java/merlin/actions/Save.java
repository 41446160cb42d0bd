package merlin.actions;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;
import thunderheadeng.gui.guiFileChooser;

/** File > Save: writes the model to its file, asking for a file name when it has none. */
public class Save extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new Save(), Intl.intl("&Save,S,Save the model"),
			UIHook.loadIcon("thunderheadeng/gui/graphics/Save16.gif"));

	@Override
	public void run(MerlinApp app, MerlinData data) {
		saveToFile(app, data, false);
	}

	/**
	 * Saves data to its file; with saveAs, or if it has no file yet, asks for one first.
	 * Returns false if the user cancelled or writing failed (the failure is reported).
	 */
	public static boolean saveToFile(MerlinApp app, MerlinData data, boolean saveAs) {
		String fn = data.filename;
		if (saveAs || fn == null) {
			fn = data.ui(() -> chooseFile(app, data.filename));
			if (fn == null)
				return false;
		}
		data.beginRead();
		try {
			MerlinIO.writeModel(fn, data);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			if (app != null)
				JOptionPane.showMessageDialog(app.getActiveFrame(),
						String.format(Intl.intl("Unable to save %s:\n%s"), fn, e.getMessage()),
						Intl.intl("Error Saving File"), JOptionPane.ERROR_MESSAGE);
			return false;
		} finally {
			data.endRead();
		}
		data.filename = fn;
		data.modified = false;
		data.getEvents().changed(data, MerlinData.MODIFIED_CHANGED);
		return true;
	}

	private static String chooseFile(MerlinApp app, String current) {
		if (app == null)
			return null;
		guiFileChooser fc = app.getFileChooser();
		fc.setFileFilter(Open.FILTER);
		String dir = current != null ? current : MerlinPrefs.getString(MerlinPrefs.OPEN_DIR_PREF);
		if (dir != null)
			fc.setCurrentDirectory(new File(dir), true);
		while (true) {
			if (fc.showSaveDialog(app.getActiveFrame()) != JFileChooser.APPROVE_OPTION)
				return null;
			File f = fc.getSelectedFile();
			if (!f.getName().toLowerCase().endsWith(".pth"))
				f = new File(f.getPath() + ".pth");
			if (f.exists() && JOptionPane.showConfirmDialog(app.getActiveFrame(),
					String.format(Intl.intl("%s already exists.\nDo you want to replace it?"), f.getName()),
					Intl.intl("Save As"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				continue;
			MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getAbsolutePath());
			return f.getPath();
		}
	}
}
