/* Stand-in for the maker's thunderheadeng.gui.OutputLog: copies what the program prints (stdout and stderr)
 * into a log file in its application-data folder, besides printing it as before. */
package thunderheadeng.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class OutputLog {
	private static PrintStream s_origOut, s_origErr;
	private static OutputStream s_file;
	private static File s_logFile;

	/** The log file of the running program, or null before begin. */
	public static File getLogFile() {
		return s_logFile;
	}

	public static synchronized void begin(String appName) {
		if (s_file != null)
			return;
		try {
			File dir = new File(Application.getAppDataDir(appName));
			dir.mkdirs();
			s_logFile = new File(dir, appName + "_log.txt");
			s_file = new FileOutputStream(s_logFile);
		} catch (IOException e) {
			return;
		}
		s_origOut = System.out;
		s_origErr = System.err;
		System.setOut(new PrintStream(new Tee(s_origOut, s_file), true));
		System.setErr(new PrintStream(new Tee(s_origErr, s_file), true));
	}

	public static synchronized void end() {
		if (s_file == null)
			return;
		System.setOut(s_origOut);
		System.setErr(s_origErr);
		try {
			s_file.close();
		} catch (IOException e) {
		}
		s_file = null;
	}

	private static class Tee extends OutputStream {
		private final OutputStream a, b;

		Tee(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public void write(int c) throws IOException {
			a.write(c);
			synchronized (OutputLog.class) {
				if (s_file != null)
					b.write(c);
			}
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			a.write(buf, off, len);
			synchronized (OutputLog.class) {
				if (s_file != null)
					b.write(buf, off, len);
			}
		}

		@Override
		public void flush() throws IOException {
			a.flush();
			b.flush();
		}
	}
}
