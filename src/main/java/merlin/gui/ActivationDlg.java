/*
 * Shows the licence manager's description, then one line saying whether it reports authorization.
 * The dialog has only a Close button.
 */
package merlin.gui;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import merlin.Intl;
import merlin.PathfinderLM;
import thunderheadeng.gui.guiDialog;

/** Shows the licence manager's state. Activation is not offered: the licence manager refuses every licence. */
public class ActivationDlg extends guiDialog {
	public ActivationDlg(JFrame owner, PathfinderLM lm) {
		super(owner, Intl.intl("Pathfinder License"), CLOSE);
		JTextArea text = new JTextArea(lm.getDescription() + "\n\n"
				+ (lm.isAuthorized() ? Intl.intl("Pathfinder is licensed.")
						: Intl.intl("Pathfinder is not licensed. Activation is not available.")));
		// The text is read-only, wrapped at word boundaries about 40 columns wide, and lets the
		// dialog background show through.
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setColumns(40);
		text.setOpaque(false);
		getDialogPane().add(text, BorderLayout.CENTER);
		// The dialog is packed first, so that centring on the owner uses its final size.
		pack();
		setLocationRelativeTo(owner);
	}
}
