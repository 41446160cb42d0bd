/*
 * Opens a model file: run asks on the UI thread whether to save the current model and lets the
 * user choose a file, starting in the remembered directory. open then reads the file into a
 * separate result with MerlinIO and only then replaces the live model under the write lock.
 * Conversion warnings are shown after the lock is released, and the chosen path is remembered only
 * when reading succeeds.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IWarning;

/** File > Open: asks to save a modified model, then reads a model file into the application's model. */
public class Open extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new Open(), Intl.intl("&Open...,O,Open a model"),
			UIHook.loadIcon("thunderheadeng/gui/graphics/Open16.gif"));

	static final FileNameExtensionFilter FILTER = new FileNameExtensionFilter(Intl.intl("Pathfinder Files (*.pth)"), "pth");

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// A null result means the user stopped at either the save prompt or the file chooser.
		String fn = data.ui(() -> {
			if (!app.promptSaveIfModified())
				return null;
			guiFileChooser fc = app.getFileChooser();
			fc.setFileFilter(FILTER);
			String dir = MerlinPrefs.getString(MerlinPrefs.OPEN_DIR_PREF);
			if (dir != null)
				fc.setCurrentDirectory(new File(dir), false);
			if (fc.showOpenDialog(app.getActiveFrame()) != JFileChooser.APPROVE_OPTION)
				return null;
			return fc.getSelectedFile().getPath();
		});
		// The remembered value is the absolute path of the file itself, which Save's chooser also
		// uses as a start location.
		if (fn != null && open(app, data, fn))
			MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, new File(fn).getAbsolutePath());
	}

	/**
	 * Reads the model file filename into data (which takes over the file's content and name) and shows the
	 * warnings of the conversion of an older file. Errors are reported to the user; returns whether it was read.
	 */
	public static boolean open(MerlinApp app, MerlinData data, String filename) {
		// app may be null, as in a run with no window; errors are then only printed and warnings
		// are not shown.
		java.awt.Component parent = app == null ? null : app.getActiveFrame();
		MerlinIO io = new MerlinIO();
		MerlinIO.OpenResult res;
		try {
			// The progress callback ignores every update.
			res = io.openModel(parent, filename, p -> {
			});
		} catch (CancelledException e) {
			// Cancelling leaves data as it was and shows nothing.
			return false;
		} catch (MerlinIO.BadVersionException | IOException e) {
			e.printStackTrace();
			// A version error shows its own message; other read errors show their cause when there
			// is one, else the exception's message.
			String msg = e instanceof MerlinIO.BadVersionException ? e.getMessage()
					: String.format(Intl.intl("Unable to open %s:\n%s"), filename, e.getCause() != null ? e.getCause() : e.getMessage());
			if (app != null)
				JOptionPane.showMessageDialog(parent, msg, Intl.intl("Error Opening File"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The name is set on the read result so that loadFrom passes it to data with the content.
		res.data.filename = filename;
		data.beginWrite();
		try {
			data.loadFrom(res.data);
			if (io.isTopologyResetNeeded())
				data.updateTopology();
			Undo.insertEntry_breakChain(data);
			// Listeners hear of the modified state and the model reset while the write lock is
			// still held.
			data.getEvents().changed(data, MerlinData.MODIFIED_CHANGED);
			data.getEvents().changed(data, MerlinData.MODEL_RESET);
		} finally {
			data.endWrite();
		}
		// Warnings wait until the lock is released, so the modal dialog does not hold up other
		// users of the model.
		if (app != null && res.warnings != null && !res.warnings.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (IWarning w : res.warnings.getWarnings())
				sb.append(w.getInfo(0)).append('\n').append(w.getInfo(1)).append("\n\n");
			JOptionPane.showMessageDialog(parent, sb.toString().trim(), Intl.intl("Model Conversion"), JOptionPane.WARNING_MESSAGE);
		}
		return true;
	}
}
