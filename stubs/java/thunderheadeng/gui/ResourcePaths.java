/* Stand-in for the maker's thunderheadeng.gui.ResourcePaths: a list of folders (relative ones against the
 * program's install folder) in which a named resource file is looked for. */
package thunderheadeng.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResourcePaths {
	private final Application d_app;
	private final List<String> d_dirs;

	public ResourcePaths(Application app, String[] dirs) {
		d_app = app;
		d_dirs = new ArrayList<>(Arrays.asList(dirs));
	}

	public void addDir(String dir) {
		d_dirs.add(dir);
	}

	public List<String> getDirs() {
		return d_dirs;
	}

	private File resolve(String dir, String name) {
		File d = new File(dir);
		if (!d.isAbsolute())
			d = new File(d_app.getInstallDir(), dir);
		return new File(d, name);
	}

	/** The path of the first existing file of this name in the folders, else its path in the first folder. */
	public String get(String name) {
		for (String d : d_dirs) {
			File f = resolve(d, name);
			if (f.exists())
				return f.getAbsolutePath();
		}
		return resolve(d_dirs.isEmpty() ? "" : d_dirs.get(0), name).getAbsolutePath();
	}
}
