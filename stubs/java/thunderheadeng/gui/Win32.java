/* Stand-in for the maker's thunderheadeng.gui.Win32: opens a file with the desktop's program for its type. */
package thunderheadeng.gui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class Win32 {
	public static void launchViaExtension(File f) throws IOException {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
			Desktop.getDesktop().open(f);
		else
			new ProcessBuilder("xdg-open", f.getAbsolutePath()).inheritIO().start();
	}
}
