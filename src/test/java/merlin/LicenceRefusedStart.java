package merlin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import merlin.gui.ActivationDlg;

/** Run in a JVM of its own by MerlinAppTest: starts the program as merlin.Pathfinder does, waits for the licence
 * dialog, prints what it shows and closes it as a user would. The program must then quit by itself. */
public class LicenceRefusedStart {
	public static void main(String[] args) throws Exception {
		Pathfinder.main(args);
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof ActivationDlg && w.isShowing()) {
					StringBuilder sb = new StringBuilder();
					texts(w, sb);
					System.out.println("MAIN WINDOW SHOWN: " + MerlinApp.getApp().getMainFrame().isShowing());
					System.out.println("DIALOG: " + sb.toString().replace('\n', ' '));
					SwingUtilities.invokeLater(() -> find(w, "Close").doClick());
					Thread.sleep(20000);
					System.exit(3);
				}
			Thread.sleep(50);
		}
		System.exit(2);
	}

	static void texts(Container c, StringBuilder sb) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextComponent)
				sb.append(((JTextComponent) k).getText()).append(' ');
			if (k instanceof Container)
				texts((Container) k, sb);
		}
	}

	static AbstractButton find(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
				return (AbstractButton) k;
			AbstractButton b = k instanceof Container ? find((Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}
}
