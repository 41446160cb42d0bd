/*
 * Saves a model to a file and opens one back with version checks and user prompts. Version gives
 * each file format a number, parsed from its constant's name unless one is given, and the last
 * constant is the current format that MerlinOOS writes into every saved file. openModel reads the
 * file through MerlinOIS and rejects files it cannot open as too old. It asks before loading newer
 * ones and gives readModel a dialog-backed DecisionMaker. It then returns the data with the
 * reader's warnings and records on this instance whether topology must be recomputed.
 */
package merlin.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.MerlinData;

import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IWarning;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.WarningReport;

public class MerlinIO {
	public final static int FS_OPTIONS 	= 3;
	public final static int TECI_VERSION 	= 16;	// this is written into the output stream

	/** File format versions; the number of each is taken from the trailing digits of its name */
	public enum Version {
		/**
		 * A constant without an explicit number takes the digits after the last non-digit of its
		 * name, so VER_0012 has num 12. The numbers jump from 33 to 100, so getVersion of any
		 * value in between returns null.
		 */
		VER_ALPHA(0), VER_0001, VER_0002, VER_0003, VER_0004, VER_0005, VER_0006, VER_0007, VER_0008, VER_0009("2009.1.0408"), VER_0010, VER_0011, VER_0012("2009.2.1018"), VER_0013("Internal"), VER_0014("Internal"), VER_0015, VER_0016("up to 2011.0.0214 (Beta)"), VER_0017, VER_0018("up through 2011.0.0419 (Beta)"), VER_0019, VER_0020, VER_0021, VER_0022, VER_0023, VER_0024, VER_0025, VER_0026("2012.1.0802"), VER_0027, VER_0028, VER_0029, VER_0030("2013.1.0730"), VER_0031, VER_0032("2013.1.1011"), VER_0033,
		VER_0100, VER_0101, VER_0102, VER_0103, VER_0104, VER_0105, VER_0106, VER_0107, VER_0108, VER_0109, VER_0110, VER_0111, VER_0112, VER_0113, VER_0114, VER_0115, VER_0116, VER_0117, VER_0118, VER_0119, VER_0120, VER_0121, VER_0122, VER_0123, VER_0124, VER_0125, VER_0126, VER_0127, VER_0128, VER_0129,
		;			// ADD NEW VERSIONS, AT END

		public final int num;
		public final String version;

		Version() { this(null, null); }
		Version(Integer num) { this(null, num); }
		Version(String version) { this(version, null); }
		Version(String version, Integer num) {
			this.version = version;
			// A given number wins; otherwise the name must end in digits or parseNum throws while
			// the enum is being initialized.
			this.num = num != null ? num : parseNum(name());
		}

		/**
		 * Scans back from the end to the last non-digit. For "VER_0009" that is the underscore at
		 * index 3, so len becomes 4 and "0009" parses to 9. If the final character is not a digit,
		 * len keeps the full length and the method throws.
		 */
		private static int parseNum(String s) throws InvalidParameterException {
			int len = s.length();
			for (int i = len-1; i >= 0; --i) {
				if (!Character.isDigit(s.charAt(i))) {
					len = i + 1;
					break;
				}
			}
			if (len >= s.length())
				throw new InvalidParameterException();
			return Integer.parseInt(s.substring(len));
		}

		/**
		 * The current format is the last declared constant, not the largest number, so constants
		 * must stay in ascending num order for this and the comparisons below to agree.
		 */
		public static Version curr() { return values()[values().length-1]; }

		/**
		 * Comparisons use num rather than declaration order; for example
		 * VER_0033.isPrior(VER_0100) is true because 33 < 100.
		 */
		public boolean isPrior(Version v) { return num < v.num; }

		public boolean isPrior(int n) { return num < n; }

		public boolean isVersion(Version v) { return num == v.num; }

		public boolean isVersion(int n) { return num == n; }

		public boolean isLater(Version v) { return num > v.num; }

		public boolean isLater(int n) { return num > n; }

		public static Version getVersion(int num) {
			for (Version v : values())
				if (v.num == num)
					return v;
			return null;
		}
	}

	// Tracks whether the topology needs to be recalculated after loading.
	private boolean topologyResetNeeded = false;

	/**
	 * Reflects only the most recent successful openModel call on this same instance; it is false
	 * before any such call.
	 */
	public boolean isTopologyResetNeeded() {
		return topologyResetNeeded;
	}

	public static void writeModel(String filename, MerlinData data) throws IOException {
		// Try-with-resources closes the whole stream chain even if writing fails. The MerlinOOS
		// constructor has already written the header before writeModel serializes the data.
		try (MerlinOOS os = new MerlinOOS(new BufferedOutputStream(new FileOutputStream(filename)))) {
			os.writeModel(data);
		}
	}

	/**
	 * Pairs the loaded model with the warnings the reader collected while reading it.
	 */
	public static class OpenResult {
		public final MerlinData data;
		public final WarningReport<? extends IWarning> warnings;

		public OpenResult(MerlinData data, WarningReport<? extends IWarning> warnings) {
			this.data = data;
			this.warnings = warnings;
		}
	}

	public OpenResult openModel(Component parent, String filename, Consumer<TaskProgress> progress) throws IOException, CancelledException, BadVersionException {
		MerlinOIS ois = null;
		try {
			FileInputStream fis = new FileInputStream(filename);
			BufferedInputStream bis = new BufferedInputStream(fis);

			ois = new MerlinOIS(bis, progress);
			// A file the reader cannot handle is rejected with tooNew false before readModel is
			// called.
			if (!ois.canOpenVersion()) {
				String msg = String.format(Intl.intl("The file was made with an old version of %s."), "Pathfinder");
				throw new BadVersionException(msg, false);
			}

			// Any answer other than Yes, including closing the dialog, aborts the load; the first
			// catch turns the CancellationException into CancelledException.
			if (ois.isNewer()) {
				final String title = String.format(Intl.intl("Newer %s File"), "Pathfinder");
				final String msg = String.format(Intl.intl("This file was created with %s, which is newer\nthan this version.  Would you like to try to open it anyway?\nNOTE: Some newer features may be lost if the file is resaved."), "Pathfinder " + ois.getRevision());
				if (JOptionPane.showConfirmDialog(parent, msg, title, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
					throw new CancellationException();
			}

			MerlinOIS.DecisionMaker dm = new MerlinOIS.DecisionMaker();
			// The callback is handed to readModel. Yes or No picks the new or the old defaults,
			// while Cancel or closing the dialog throws CancellationException to abort the load.
			dm.pre104UseNewDefaults = () -> {
				String m2 = Intl.intl("Some occupant profile defaults have changed. Would you like to\nuse the new defaults where old defaults were used previously?\nNOTE: The new defaults can be loaded later in the Advanced tab\nof the profiles dialog.");
				int ret = JOptionPane.showConfirmDialog(parent, m2, Intl.intl("Use New Defaults?"), JOptionPane.YES_NO_CANCEL_OPTION);
				if (ret == JOptionPane.YES_OPTION)
					return true;
				else if (ret == JOptionPane.NO_OPTION)
					return false;
				else
					throw new CancellationException();
			};

			MerlinData data = ois.readModel(dm);
			// Set only after a successful read, so a failed open leaves the value from any earlier
			// call on this instance.
			topologyResetNeeded = ois.isTopologyResetNeeded();
			return new OpenResult(data, ois.getWarnings());
		} catch (CancellationException e) {
			throw new CancelledException();
		} catch (BadVersionException e) {
			// Rethrown as is so the catch-all below does not wrap it in an IOException.
			throw e;
		} catch (Throwable e) {
			// test version again after the model was read
			if (ois != null && ois.isNewer()) {
				// A failure while reading a newer file is reported as a version problem with
				// tooNew true instead of the underlying error.
				String msg = String.format(Intl.intl("The file was made with a newer version of %s."), "Pathfinder");
				throw new BadVersionException(msg, true);
			}

			// Every other failure, including runtime exceptions and errors, reaches the caller as
			// an IOException, wrapping the original when it is not one already.
			throw e instanceof IOException ? (IOException)e : new IOException(e);
		} finally {
			// Close errors are printed rather than thrown, so they never replace the result or the
			// exception from the try block.
			try {
				if (ois != null)
					ois.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public static class BadVersionException extends Exception {
		public final boolean tooNew;	// is file from too new a version?

		public BadVersionException(String msg, boolean tooNew) {
			super(msg);
			this.tooNew = tooNew;
		}
	}
}
