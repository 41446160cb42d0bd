/* Stand-in for the maker's thunderheadeng.gui.Application: the base of a desktop program. It keeps the
 * preferences (a defaults file in the install folder, the user's file in the application-data folder), the
 * resource and library folders, the main frame, the wait cursor and safe mode, and loads native libraries by
 * name. Settings: system properties "install.dir" (install folder, default the working folder) and
 * "appdata.dir" (parent of the per-program data folders, default ~/.config); "-safe" or -Dsafemode = safe mode. */
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import thunderheadeng.util.TeciProps;

public class Application {
	private static Application s_app;

	protected TeciProps d_props;
	private final String d_name;
	private final boolean d_safeMode;
	private final ResourcePaths d_resPaths;
	private final JFrame d_mainFrame;
	private int d_waitCount = 0;
	private String d_workingDir = System.getProperty("user.dir");

	public Application(String name, String[] args) {
		s_app = this;
		d_name = name;
		d_safeMode = Arrays.asList(args).contains("-safe") || System.getProperty("safemode") != null;
		d_resPaths = new ResourcePaths(this, new String[] { "lib" });
		loadLibraries();
		try {
			d_props = loadPreferences();
		} catch (IOException e) {
			d_props = new TeciProps();
		}
		if (d_safeMode)
			loadSafeModeProps(d_props);
		d_mainFrame = new JFrame(name);
		d_mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		d_mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				quit(true);
			}
		});
		d_mainFrame.setSize(1024, 768);
		d_mainFrame.setLocationRelativeTo(null);
		d_mainFrame.setJMenuBar(createMenuBar());
	}

	public static Application getApp() {
		return s_app;
	}

	public String getAppName() {
		return d_name;
	}

	/** The path of a file found in the resource folders (see ResourcePaths.get). */
	public String getResourceFile(String name) {
		return d_resPaths.get(name);
	}

	/** Tells the user of an error. */
	public void error(String title, String msg) {
		JOptionPane.showMessageDialog(getActiveFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
	}

	public static String getInstallFolder() {
		return new File(System.getProperty("install.dir", System.getProperty("user.dir"))).getAbsolutePath();
	}

	public String getInstallDir() {
		return getInstallFolder();
	}

	public static String getAppDataDir(String appName) {
		String base = System.getProperty("appdata.dir",
				System.getProperty("user.home") + File.separator + ".config");
		return base + File.separator + appName;
	}

	/** The user's preferences file. */
	public static String getPrefsFilename(String appName) {
		return getAppDataDir(appName) + File.separator + appName + ".props";
	}

	/** The program-wide defaults file, in the install folder. */
	public static String getPrefsProgramDataFilename(String appName) {
		return getInstallFolder() + File.separator + appName + ".props";
	}

	protected TeciProps loadPreferences() throws IOException {
		TeciProps props = new TeciProps();
		File f = new File(getPrefsFilename(d_name));
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				props.load(in);
			}
		}
		return props;
	}

	protected void loadSafeModeProps(TeciProps props) {
	}

	protected void loadLibraries() {
	}

	public TeciProps getPrefs() {
		return d_props;
	}

	public String getPreference(String key) {
		return d_props.getProperty(key);
	}

	public void setPreference(String key, String value) {
		d_props.setProperty(key, value);
	}

	public void savePreferences() {
		File f = new File(getPrefsFilename(d_name));
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			d_props.store(out, d_name);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isSafeMode() {
		return d_safeMode;
	}

	public ResourcePaths getResourcePaths() {
		return d_resPaths;
	}

	public JFrame getMainFrame() {
		return d_mainFrame;
	}

	/** The focused frame of this program, else the main frame. */
	public JFrame getActiveFrame() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		return (w instanceof JFrame) ? (JFrame) w : d_mainFrame;
	}

	/** Registers a secondary frame of this program: it takes the main frame's icons and closes with it. */
	public void addFrame(JFrame f) {
		f.setIconImages(d_mainFrame.getIconImages());
		d_mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				f.dispose();
			}
		});
	}

	public JMenuBar createMenuBar() {
		return new JMenuBar();
	}

	public String getWorkingDir() {
		return d_workingDir;
	}

	public void setWorkingDir(String dir) {
		d_workingDir = dir;
	}

	public synchronized void beginWaitCursor() {
		if (d_waitCount++ == 0)
			d_mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public synchronized void endWaitCursor() {
		if (d_waitCount > 0 && --d_waitCount == 0)
			d_mainFrame.setCursor(Cursor.getDefaultCursor());
	}

	/** Loads a native library found by name, ignoring case, in the program's library folders (the resource
	 * folders, relative to the install folder), java.library.path, and the system's library folders. */
	public void loadLib(String name) {
		List<File> dirs = new ArrayList<>();
		for (String d : d_resPaths.getDirs())
			dirs.add(new File(d).isAbsolute() ? new File(d) : new File(getInstallDir(), d));
		for (String d : System.getProperty("java.library.path", "").split(File.pathSeparator))
			if (!d.isEmpty())
				dirs.add(new File(d));
		dirs.add(new File(System.getProperty("java.home"), "lib"));
		for (String d : new String[] { "/lib", "/usr/lib", "/lib64", "/usr/lib64", "/usr/local/lib",
				"/lib/x86_64-linux-gnu", "/usr/lib/x86_64-linux-gnu", "/lib/aarch64-linux-gnu", "/usr/lib/aarch64-linux-gnu" })
			dirs.add(new File(d));
		String lname = name.toLowerCase();
		String[] exact = { System.mapLibraryName(name).toLowerCase(), "lib" + lname + ".so", lname + ".so", lname + ".dll" };
		for (File dir : dirs) {
			String[] files = dir.list();
			if (files == null)
				continue;
			Arrays.sort(files);
			String found = null;
			for (String f : files) {
				String lf = f.toLowerCase();
				if (Arrays.asList(exact).contains(lf)) {
					found = f;
					break;
				}
				if (found == null && lf.startsWith("lib" + lname + ".so."))
					found = f;
			}
			if (found != null) {
				System.load(new File(dir, found).getAbsolutePath());
				return;
			}
		}
		throw new UnsatisfiedLinkError("Library not found: " + name + " in " + dirs);
	}

	public void quit(boolean exitFromCB) {
		savePreferences();
		d_mainFrame.dispose();
		System.exit(0);
	}
}
