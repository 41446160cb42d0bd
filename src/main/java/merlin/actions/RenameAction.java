/*
 * Renames the single selected named object. run asks for the new name, filled with the current
 * one, and rename records the old names for undo before setting the new one on every object
 * passed.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

/** Context menu Rename: gives the selected object a new name. */
public class RenameAction extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new RenameAction(), Intl.intl("&Rename...,-,Rename the selected object"),
			UIHook.AWT);

	@Override
	protected boolean canRun(MerlinData data) {
		// Exactly one object must be selected, and it must be INamed.
		return data.selection.getSelectionCount() == 1 && !data.selection.getSelected(INamed.class).isEmpty();
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<INamed> objs = selected(data, INamed.class);
		if (objs.isEmpty()) {
			return;
		}
		String name = (String) JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("Name:"),
				Intl.intl("Rename"), JOptionPane.PLAIN_MESSAGE, null, null, objs.get(0).getName());
		// Cancelled, empty or all-space input changes nothing; the name is trimmed and not checked
		// for uniqueness.
		if (name != null && !name.trim().isEmpty()) {
			rename(data, objs, name.trim());
		}
	}

	/** Names every object of objs name, with undo. */
	public static void rename(MerlinData data, Collection<?> objs, String name) {
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("Rename"));
			List<ICompElement> comps = new ArrayList<>();
			for (Object o : objs) {
				if (o instanceof ICompElement) {
					comps.add((ICompElement) o);
				}
			}
			// The restore entry for the name property of the ICompElement objects is recorded
			// before any name changes, so undo brings the old names back.
			Undo.insertUndoEntry_propRestore(data, comps, NamedMerlinObj.NAME);
			for (Object o : objs) {
				if (o instanceof INamed) {
					((INamed) o).setName(name);
				}
			}
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
