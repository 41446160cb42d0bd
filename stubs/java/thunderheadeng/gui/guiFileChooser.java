/* Stand-in for the maker's thunderheadeng.gui.guiFileChooser: a file chooser. */
package thunderheadeng.gui;

import java.io.File;

import javax.swing.JFileChooser;

public class guiFileChooser extends JFileChooser {
	public guiFileChooser() {
	}

	public guiFileChooser(String dir) {
		super(dir);
	}

	/** Opens in the folder; with selectFile, a file path also becomes the selected file. */
	public void setCurrentDirectory(File f, boolean selectFile) {
		if (f == null) {
			setCurrentDirectory(null);
			return;
		}
		if (f.isFile()) {
			setCurrentDirectory(f.getParentFile());
			if (selectFile)
				setSelectedFile(f);
		} else
			setCurrentDirectory(f);
	}
}
