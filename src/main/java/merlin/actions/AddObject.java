package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/** Adds objects to a composite of the model, with undo. Call inside beginWrite and Undo.begin/end. */
public class AddObject {

	public static void add(MerlinData data, Composite<?> parent, int index, ICompElement obj) {
		add(data, parent, index, Collections.singletonList(obj));
	}

	public static void add(MerlinData data, Composite<?> parent, int index, Collection<? extends ICompElement> objs) {
		List<ICompElement> list = new ArrayList<ICompElement>(objs);
		Undo.insertUndoEntry_delete(data, parent, list);
		parent.insert(list, index);
	}
}
