/*
 * Copies the program's output log file to a location the user picks, after making sure the log
 * exists.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import thunderheadeng.gui.OutputLog;

/** Help > Save Output Log: copies the program's output log to a file the user chooses. */
public class SaveOutputLogAction extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new SaveOutputLogAction(),
			Intl.intl("Save &Output Log...,-,Save the program's output log"), UIHook.AWT);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		File log = OutputLog.getLogFile();
		if (log == null || !log.exists()) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("There is no output log."),
					Intl.intl("Save Output Log"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		JFileChooser fc = new JFileChooser();
		// The chooser proposes the log's own file name in its default directory.
		fc.setSelectedFile(new File(log.getName()));
		if (fc.showSaveDialog(app.getActiveFrame()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		try {
			// System.out is flushed first so output still buffered there can reach the log before
			// the copy.
			System.out.flush();
			// The chooser does not ask before overwriting; an existing file is replaced.
			Files.copy(log.toPath(), fc.getSelectedFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), e.getMessage(), Intl.intl("Save Output Log"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
