package merlin;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** What Pathfinder does with an exception nobody caught: prints it and tells the user. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final CrashHandler INSTANCE = new CrashHandler();

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		e.printStackTrace();
		MerlinApp app = MerlinApp.getApp();
		if (app != null && !java.awt.GraphicsEnvironment.isHeadless()) {
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(app.getActiveFrame(),
					Intl.intl("An unexpected error occurred:") + "\n" + e, Intl.intl("Error"),
					JOptionPane.ERROR_MESSAGE));
		}
	}
}
