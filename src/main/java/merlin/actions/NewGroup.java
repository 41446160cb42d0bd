package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * Model > New Group: adds a group to the selected group (or to the active floor's working group).
 * From the context menu, selected objects of one group go into a new group made beside them.
 */
public class NewGroup extends ASelectionOp {
	public static final UIHook MENU_HOOK = new UIHook(new NewGroup(false), Intl.intl("New &Group...,-,Create a new group"),
			UIHook.AWT);
	public static final UIHook CONTEXT_HOOK = new UIHook(new NewGroup(true),
			Intl.intl("New &Group...,-,Create a new group"), UIHook.AWT);

	private final boolean d_context;

	private NewGroup(boolean context) {
		super();
		d_context = context;
		update(null);
	}

	@Override
	protected boolean canRun(MerlinData data) {
		// The menu entry can always run; the context entry needs a parent found from the
		// selection.
		return !d_context || getParent(data) != null;
	}

	/** The group the new group goes into, found from the selection. */
	private static Composite<?> getParent(MerlinData data) {
		Collection<ICompElement> sel = data.selection.getSelected(ICompElement.class);
		// A single selected group is itself the parent.
		if (sel.size() == 1 && sel.iterator().next() instanceof Composite) {
			return (Composite<?>) sel.iterator().next();
		}
		Composite<?> parent = null;
		for (ICompElement o : sel) {
			Object p = data.hierarchy.getParent(o);
			// All selected objects must share one group as parent; otherwise the result is null,
			// as it is when nothing is selected.
			if (!(p instanceof Composite) || (parent != null && parent != p)) {
				return null;
			}
			parent = (Composite<?>) p;
		}
		return parent;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<ICompElement> sel;
		Composite<?> parent;
		data.beginRead();
		try {
			// The selection is copied so it stays fixed after the read lock is freed.
			sel = new ArrayList<>(data.selection.getSelected(ICompElement.class));
			parent = getParent(data);
			if (parent == null) {
				parent = data.floors.getActive().getWorkingGeomGroup();
			}
		} finally {
			data.endRead();
		}
		addNewGroup(app, data, sel, parent);
	}

	/**
	 * Asks for a name and adds a new group to parent; the objects of objs that are members of parent move into it.
	 * Returns the group, or null if cancelled.
	 */
	public static Composite<?> addNewGroup(MerlinApp app, MerlinData data, Collection<?> objs, Composite<?> parent) {
		// The name is asked before the write lock is taken. A null app gives the prompt no owner
		// frame.
		String name = NewObject.promptForName(app == null ? null : app.getActiveFrame(), data,
				NewObject.uniqueName(parent, parent.getNewGroupName(), null), parent, Composite.class,
				Intl.intl("New Group"), null);
		if (name == null) {
			return null;
		}
		// The parent makes the group, so the group's kind and filter follow the parent's.
		Composite<?> group = parent.newGroup(name);
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("New Group"));
			List<ICompElement> move = new ArrayList<>();
			for (Object o : objs) {
				if (o != parent && parent.contains(o) && group.getFilter().test((ICompElement) o)) {
					move.add((ICompElement) o);
				}
			}
			// The group takes the place of its first moved member, or goes at the end if none
			// move. Given a b c d e f, moving c and f gives a b group d e, with the group at index
			// 2.
			int index = parent.size();
			for (ICompElement o : move) {
				index = Math.min(index, parent.indexOf(o));
			}
			for (ICompElement o : move) {
				Undo.insertUndoEntry_add(data, o);
				parent.remove(o);
			}
			// Removed objects all sat at or after index, so their removal leaves the insert
			// position valid.
			AddObject.add(data, parent, index, group);
			AddObject.add(data, group, 0, move);
			Undo.end(data);
			data.selection.set(java.util.Collections.singletonList(group));
		} finally {
			data.endWrite();
		}
		return group;
	}
}
