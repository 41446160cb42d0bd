/*
 * Asks for text and makes every named model element whose name contains it, ignoring case, the
 * selection. A message follows when nothing matches.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

/** Edit > Find: selects the objects whose names contain the text the user types. */
public class FindAction extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new FindAction(), Intl.intl("&Find...,F,Find objects by name"),
			UIHook.AWT);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		String text = JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("Find objects named:"),
				Intl.intl("Find"), JOptionPane.QUESTION_MESSAGE);
		// Cancel (null) or empty text ends the action with the selection unchanged.
		if (text == null || text.isEmpty()) {
			return;
		}
		List<INamed> found = find(data, text);
		// select runs even when nothing matched, with an empty list.
		select(data, found);
		if (found.isEmpty()) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("No objects found."), Intl.intl("Find"),
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/** The named objects of the model whose names contain text, ignoring case. */
	public static List<INamed> find(MerlinData data, String text) {
		List<INamed> found = new ArrayList<>();
		// Both sides are lowercased in the default locale. For example, "door" matches "Front Door
		// 2".
		String t = text.toLowerCase();
		data.beginRead();
		try {
			for (INamed o : MerlinUtil.flatten(data.getChildren(), INamed.class)) {
				// Elements with a null name never match.
				if (o.getName() != null && o.getName().toLowerCase().contains(t)) {
					found.add(o);
				}
			}
		} finally {
			data.endRead();
		}
		return found;
	}

	private static void select(MerlinData data, List<INamed> objs) {
		ASelectionOp.select(data, objs);
	}
}
