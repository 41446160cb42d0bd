/*
 * Opens a fixed file or web address with the system's handler, chosen by the Type given when the
 * action is made, and reports any failure to the user in a message.
 */
package merlin.actions;

import java.io.File;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import thunderheadeng.gui.Win32;

/** Opens a document file or a web address with the system's viewer or browser. */
public class OpenExternalLinkAction extends AMerlinOp {
	public enum Type {
		FILE, URL
	}

	private final Type d_type;
	private final String d_target;

	public OpenExternalLinkAction(Type type, String target) {
		d_type = type;
		d_target = target;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		try {
			if (d_type == Type.FILE) {
				Win32.launchViaExtension(new File(d_target));
			} else {
				Win32.launchURL(d_target);
			}
		} catch (Exception | Error e) {
			JOptionPane.showMessageDialog(app == null ? null : app.getActiveFrame(),
					Intl.intl("Unable to open ") + d_target, Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
