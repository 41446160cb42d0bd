/* Stand-in for the maker's thunderheadeng.gui.Win32: opens a file with the desktop's program for its type, or a web
   address with the desktop's browser (or either with the program the setting "open.command" names). */
package thunderheadeng.gui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

public class Win32 {
	public static void launchViaExtension(File f) throws IOException {
		String cmd = System.getProperty("open.command");
		if (cmd != null)
			new ProcessBuilder(cmd, f.getAbsolutePath()).inheritIO().start();
		else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
			Desktop.getDesktop().open(f);
		else
			new ProcessBuilder("xdg-open", f.getAbsolutePath()).inheritIO().start();
	}

	public static void launchURL(String url) throws IOException {
		String cmd = System.getProperty("open.command");
		if (cmd == null && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			Desktop.getDesktop().browse(URI.create(url));
		else
			new ProcessBuilder(cmd != null ? cmd : "xdg-open", url).inheritIO().start();
	}
}
