package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.EntryPointFactory;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/** Showing and hiding model objects. */
public class Visibility {

	/**
	 * Shows the objects of toShow and hides those of toHide, each as its entry point says; with undo, as one
	 * undo step "Set Visibility".
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setVisibility(MerlinData data, Collection<? extends ICompElement> toShow,
			Collection<? extends ICompElement> toHide, boolean undo) {
		List<ICompElement> all = new ArrayList<ICompElement>(toShow);
		all.addAll(toHide);
		data.beginWrite();
		try {
			if (undo) {
				Undo.begin(merlin.Intl.intl("Set Visibility"));
				Undo.insertUndoEntry_propRestore(data, all, MerlinData.VISIBILITY);
			}
			for (ICompElement o : toShow)
				((merlin.EntryPoint) EntryPointFactory.get(o)).setVisible(data, o, true);
			for (ICompElement o : toHide)
				((merlin.EntryPoint) EntryPointFactory.get(o)).setVisible(data, o, false);
			if (undo)
				Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
