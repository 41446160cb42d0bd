/*
 * Opens a modeless window holding a SelectionEditorPanel over the model. The window is 360 by 480
 * pixels and centred on the main frame. The action is offered only while something is selected.
 */
package merlin.actions;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JScrollPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.mv.gui.SelectionEditorPanel;

/** Context menu Properties: a window with the property editor of the selected objects. */
public class EditProps extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new EditProps(),
			Intl.intl("&Properties...,-,Edit the properties of the selected objects"), UIHook.AWT);

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.isEmpty();
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		JDialog dlg = new JDialog(app.getMainFrame(), Intl.intl("Properties"));
		dlg.getContentPane().add(new JScrollPane(new SelectionEditorPanel(data)), BorderLayout.CENTER);
		dlg.setSize(360, 480);
		dlg.setLocationRelativeTo(app.getMainFrame());
		// The dialog is modeless, so setVisible returns at once and run ends while the window
		// stays open.
		dlg.setVisible(true);
	}
}
