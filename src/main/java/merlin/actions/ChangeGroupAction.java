/*
 * Context-menu operation that moves the selected objects into another group. canRun requires every
 * selected element to have a Composite parent. run gets the candidate groups from targets under a
 * read lock and lets the user choose one in a combo box. move then removes each object from its
 * parent and appends them all to the chosen group in one undo step.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

/** Context menu Change Group: moves the selected objects into another group that can hold them. */
public class ChangeGroupAction extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new ChangeGroupAction(),
			Intl.intl("&Change Group...,-,Move the selected objects to another group"), UIHook.AWT);

	@Override
	protected boolean canRun(MerlinData data) {
		for (ICompElement o : data.selection.getSelected(ICompElement.class)) {
			if (!(data.hierarchy.getParent(o) instanceof Composite)) {
				return false;
			}
		}
		return !data.selection.isEmpty();
	}

	/** The groups that can hold all of objs: in the same top-level list, not inside any of them. */
	@SuppressWarnings("rawtypes")
	public static List<Composite> targets(MerlinData data, List<ICompElement> objs) {
		List<Composite> result = new ArrayList<>();
		Object root = null;
		// root becomes the top-level child that is the first object or contains it; if several
		// match, the last one wins.
		for (IMerlinObj r : data.getChildren()) {
			if (r == objs.get(0) || data.hierarchy.isDescendent(r, objs.get(0))) {
				root = r;
			}
		}
		// Nothing qualifies when that top-level child is not a Composite or is the first object
		// itself.
		if (!(root instanceof Composite) || root == objs.get(0)) {
			return result;
		}
		List<Composite> cands = new ArrayList<>();
		cands.add((Composite) root);
		// The candidates are the root plus every Composite that MerlinUtil.flatten finds inside
		// it; the contains check below drops duplicates.
		cands.addAll(MerlinUtil.flatten(java.util.Collections.singletonList((Composite) root), Composite.class));
		for (Composite c : cands) {
			boolean ok = !result.contains(c);
			for (ICompElement o : objs) {
				// A group qualifies only if, for every object, it is neither the object nor inside
				// it, its filter accepts the object, and it is the root or lies under it. Only the
				// first object decides which root is used.
				ok &= o != c && !data.hierarchy.isDescendent(o, c) && c.getFilter().test(o)
						&& (c == root || data.hierarchy.isDescendent(root, c));
			}
			if (ok) {
				result.add(c);
			}
		}
		return result;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void run(MerlinApp app, MerlinData data) {
		List<ICompElement> sel = selected(data, ICompElement.class);
		List<Composite> targets;
		data.beginRead();
		try {
			targets = targets(data, sel);
		} finally {
			data.endRead();
		}
		// An empty list still shows the dialog; OK with no item chosen does nothing.
		JComboBox<Composite> combo = new JComboBox<>(targets.toArray(new Composite[0]));
		if (JOptionPane.showConfirmDialog(app.getActiveFrame(), combo, Intl.intl("Change Group"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION
				|| combo.getSelectedItem() == null) {
			return;
		}
		move(data, sel, (Composite<?>) combo.getSelectedItem());
	}

	/** Moves objs to the end of group, with undo. */
	public static void move(MerlinData data, List<ICompElement> objs, Composite<?> group) {
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("Change Group"));
			for (ICompElement o : objs) {
				Object p = data.hierarchy.getParent(o);
				if (p instanceof Composite) {
					// Each removal is recorded before it happens, so undo can put the object back
					// in its old parent.
					Undo.insertUndoEntry_add(data, o);
					((Composite<?>) p).remove(o);
				}
			}
			// The whole list is appended after the group's last member, in selection order.
			AddObject.add(data, group, group.size(), objs);
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
