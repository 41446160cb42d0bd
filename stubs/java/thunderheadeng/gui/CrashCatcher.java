/* Stand-in for the maker's thunderheadeng.gui.CrashCatcher: the default handler of uncaught exceptions. It
 * writes a crash report (program, version, thread, stack) to the application-data folder and hands the
 * exception to the program's own handler; report() does the same for an error the program caught. */
package thunderheadeng.gui;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class CrashCatcher implements Thread.UncaughtExceptionHandler {
	private final String d_app, d_version;
	private final Thread.UncaughtExceptionHandler d_handler;
	private final int d_maxReports;
	private int d_reports = 0;

	private CrashCatcher(String app, String version, Thread.UncaughtExceptionHandler handler, int maxReports) {
		d_app = app;
		d_version = version;
		d_handler = handler;
		d_maxReports = maxReports;
	}

	/** Becomes the default handler (and that of the given threads); at most maxReports reports are written. */
	public static CrashCatcher install(String app, String version, Thread.UncaughtExceptionHandler handler,
			int maxReports, Thread[] threads) {
		CrashCatcher c = new CrashCatcher(app, version, handler, maxReports);
		Thread.setDefaultUncaughtExceptionHandler(c);
		for (Thread t : threads)
			t.setUncaughtExceptionHandler(c);
		return c;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		write(null, t, e);
		if (d_handler != null)
			d_handler.uncaughtException(t, e);
		else
			e.printStackTrace();
	}

	/** Reports an error the program caught: writes the report and tells the user. */
	public void report(Component parent, String msg, Thread t, Throwable e) {
		File f = write(msg, t, e);
		guiUtil.showError(parent, "Error", msg + (f == null ? "" : "\nReport: " + f), e);
	}

	private synchronized File write(String msg, Thread t, Throwable e) {
		if (d_reports >= d_maxReports)
			return null;
		d_reports++;
		File dir = new File(Application.getAppDataDir(d_app));
		dir.mkdirs();
		File f = new File(dir, d_app + "_crash_" + System.currentTimeMillis() + ".txt");
		try (PrintWriter w = new PrintWriter(new FileWriter(f))) {
			w.println(d_app + " " + d_version + "  " + new Date());
			if (msg != null)
				w.println(msg);
			w.println("Thread: " + (t == null ? "?" : t.getName()));
			if (e != null)
				e.printStackTrace(w);
			return f;
		} catch (IOException ex) {
			return null;
		}
	}
}
