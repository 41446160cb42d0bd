package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;

/**
 * Undo and redo of the model. Edits are bracketed by {@link #begin(String)} and {@link #end(MerlinData)};
 * the entries inserted in between form one undo step.
 */
public class Undo {

	/** One recorded change. {@link #restore} undoes it and returns the entry that reverses the undo. */
	public interface RestoreOp {
		RestoreOp restore(MerlinData data);
	}

	private static class Step {
		final String name;
		final List<RestoreOp> ops;

		Step(String name, List<RestoreOp> ops) {
			this.name = name;
			this.ops = ops;
		}
	}

	private static class History {
		final LinkedList<Step> undo = new LinkedList<Step>();
		final LinkedList<Step> redo = new LinkedList<Step>();
	}

	private static final Map<MerlinData, History> s_hist = new WeakHashMap<MerlinData, History>();
	private static int s_depth;
	private static String s_name;
	private static List<RestoreOp> s_ops;

	public static final UIHook UI_HOOK_UNDO = new UIHook(new AMerlinOp() {
		@Override
		public void run(MerlinApp app, MerlinData data) {
			undo(data);
		}
	}, Intl.intl("&Undo,Z,Undo"), UIHook.loadIcon("thunderheadeng/gui/graphics/Undo16.gif"));

	public static final UIHook UI_HOOK_REDO = new UIHook(new AMerlinOp() {
		@Override
		public void run(MerlinApp app, MerlinData data) {
			redo(data);
		}
	}, Intl.intl("&Redo,Y,Redo"), UIHook.loadIcon("thunderheadeng/gui/graphics/Redo16.gif"));

	static {
		UI_HOOK_UNDO.getOp().setEnabled(false);
		UI_HOOK_REDO.getOp().setEnabled(false);
	}

	private static synchronized History hist(MerlinData data) {
		return s_hist.computeIfAbsent(data, d -> new History());
	}

	public static synchronized void begin(String name) {
		if (s_depth++ == 0) {
			s_name = name;
			s_ops = new ArrayList<RestoreOp>();
		}
	}

	public static void end(MerlinData data) {
		synchronized (Undo.class) {
			if (s_depth == 0 || --s_depth > 0)
				return;
			if (!s_ops.isEmpty()) {
				History h = hist(data);
				h.undo.push(new Step(s_name, s_ops));
				h.redo.clear();
			}
			s_ops = null;
		}
		changed(data);
	}

	/** Closes a step left open by an operation that failed, keeping what it recorded. */
	static void endAll(MerlinData data) {
		synchronized (Undo.class) {
			if (s_depth == 0)
				return;
			s_depth = 1;
		}
		end(data);
	}

	public static synchronized boolean canUndo(MerlinData data) {
		return !hist(data).undo.isEmpty();
	}

	public static synchronized boolean canRedo(MerlinData data) {
		return !hist(data).redo.isEmpty();
	}

	/** Undoes the last step; returns false if there is none. */
	public static boolean undo(MerlinData data) {
		return apply(data, true);
	}

	/** Redoes the last undone step; returns false if there is none. */
	public static boolean redo(MerlinData data) {
		return apply(data, false);
	}

	private static boolean apply(MerlinData data, boolean undo) {
		History h = hist(data);
		Step s;
		synchronized (Undo.class) {
			LinkedList<Step> from = undo ? h.undo : h.redo;
			if (from.isEmpty())
				return false;
			s = from.pop();
		}
		List<RestoreOp> inverse = new ArrayList<RestoreOp>();
		data.beginWrite();
		try {
			for (int i = s.ops.size() - 1; i >= 0; --i)
				inverse.add(s.ops.get(i).restore(data));
		} finally {
			data.endWrite();
		}
		synchronized (Undo.class) {
			(undo ? h.redo : h.undo).push(new Step(s.name, inverse));
		}
		changed(data);
		return true;
	}

	private static void changed(MerlinData data) {
		data.modified = true;
		data.getEvents().changed(data, MerlinData.MODIFIED_CHANGED);
		updateHooks(data);
	}

	private static void updateHooks(MerlinData data) {
		MerlinApp app = MerlinApp.getApp();
		if (data == null || app == null || app.getData() != data)
			return;
		boolean u = canUndo(data), r = canRedo(data);
		UI_HOOK_UNDO.getOp().setEnabled(u);
		UI_HOOK_REDO.getOp().setEnabled(r);
	}

	/** Records an entry; outside begin/end it is a step of its own. */
	public static void insertEntry(MerlinData data, RestoreOp op) {
		synchronized (Undo.class) {
			if (s_ops != null) {
				s_ops.add(op);
				return;
			}
			History h = hist(data);
			h.undo.push(new Step("", new ArrayList<RestoreOp>(Collections.singletonList(op))));
			h.redo.clear();
		}
		updateHooks(data);
	}

	/** Recomputes the topology (MerlinData.updateTopology). */
	private static final RestoreOp TOPOLOGY = new RestoreOp() {
		@Override
		public RestoreOp restore(MerlinData data) {
			data.updateTopology();
			return this;
		}
	};

	/**
	 * Updates the doors' joins (MerlinData.updateTopology); the open step, if it changed something, recomputes them
	 * after its objects are restored, when it is undone or redone.
	 */
	public static void updateTopology(MerlinData data) {
		synchronized (Undo.class) {
			if (s_ops != null && !s_ops.isEmpty()) {
				if (s_ops.get(0) != TOPOLOGY)
					s_ops.add(0, TOPOLOGY);
				s_ops.add(TOPOLOGY);
			}
		}
		data.updateTopology();
	}

	/** An edit that cannot be undone was made: forget the history of data. */
	public static void insertEntry_breakChain(MerlinData data) {
		synchronized (Undo.class) {
			History h = hist(data);
			h.undo.clear();
			h.redo.clear();
			if (s_ops != null)
				s_ops.clear();
		}
		updateHooks(data);
	}

	/** Records the state of obj (if it is IRestorable); undo restores it. */
	public static void insertUndoEntry_restore(MerlinData data, Object obj) {
		if (obj instanceof IRestorable)
			insertEntry(data, restoreOp((IRestorable) obj, ((IRestorable) obj).getRestoreObj()));
	}

	/** Records the state of every IRestorable in objs. */
	public static void insertUndoEntry_restore(MerlinData data, Collection<?> objs) {
		for (Object o : objs)
			insertUndoEntry_restore(data, o);
	}

	private static RestoreOp restoreOp(IRestorable obj, Object state) {
		return d -> {
			Object now = obj.getRestoreObj();
			obj.restoreFrom(state);
			return restoreOp(obj, now);
		};
	}

	/** Records the value of propKey on each object; undo sets them back. */
	public static void insertUndoEntry_propRestore(MerlinData data, Collection<? extends ICompElement> objs, Object propKey) {
		List<ICompElement> list = new ArrayList<ICompElement>(objs);
		insertEntry(data, propOp(list, propKey, values(list, propKey)));
	}

	private static List<Object> values(List<ICompElement> objs, Object propKey) {
		List<Object> vals = new ArrayList<Object>(objs.size());
		for (ICompElement o : objs)
			vals.add(o.getProperty(propKey));
		return vals;
	}

	private static RestoreOp propOp(List<ICompElement> objs, Object propKey, List<Object> vals) {
		return d -> {
			List<Object> now = values(objs, propKey);
			for (int i = 0; i < objs.size(); ++i)
				objs.get(i).setProperty(propKey, vals.get(i));
			return propOp(objs, propKey, now);
		};
	}

	/** obj is about to be removed from its parent; undo puts it back at the same place. */
	public static void insertUndoEntry_add(MerlinData data, Object obj) {
		Object parent = data.hierarchy.getParent(obj);
		if (!(parent instanceof Composite) || !(obj instanceof ICompElement))
			return;
		Composite<?> c = (Composite<?>) parent;
		insertEntry(data, addOp(c, indexOf(c, obj), Collections.singletonList((ICompElement) obj)));
	}

	/** obj (e.g. an action of a behavior) is about to be removed; undo inserts it at its index. */
	public static void insertUndoEntry_insert(MerlinData data, Object obj) {
		insertUndoEntry_add(data, obj);
	}

	/** objs are about to be added to parent; undo removes them. */
	public static void insertUndoEntry_delete(MerlinData data, Composite<?> parent, Collection<? extends ICompElement> objs) {
		insertEntry(data, deleteOp(parent, new ArrayList<ICompElement>(objs)));
	}

	private static int indexOf(Composite<?> c, Object obj) {
		int i = 0;
		for (Object m : c.getMembers()) {
			if (m == obj)
				return i;
			++i;
		}
		return i;
	}

	private static RestoreOp addOp(Composite<?> parent, int index, List<ICompElement> objs) {
		return d -> {
			parent.insert(objs, Math.min(index, parent.getMembers().size()));
			return deleteOp(parent, objs);
		};
	}

	private static RestoreOp deleteOp(Composite<?> parent, List<ICompElement> objs) {
		return d -> {
			int index = objs.isEmpty() ? 0 : indexOf(parent, objs.get(0));
			d.selection.deselectAll(objs);
			for (ICompElement o : objs)
				parent.remove(o);
			return addOp(parent, index, objs);
		};
	}
}
