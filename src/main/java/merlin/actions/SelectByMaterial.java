/*
 * Selects all objects that reference a material used by the selected imported geometry. Two passes
 * over the material references run under one read lock: the first collects the materials the
 * selection uses, the second every source referencing any of them.
 */
package merlin.actions;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.util.Dependencies;

/** Context menu Select by Material: selects all imported geometry that uses a material of the selected geometry. */
public class SelectByMaterial extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectByMaterial(),
			Intl.intl("Select by &Material,-,Select all geometry with the same material"));

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.getSelected(ImportedGeom.class).isEmpty();
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// Identity sets treat separate objects as separate even when they are equal.
		Set<Object> found = Collections.newSetFromMap(new IdentityHashMap<>());
		data.beginRead();
		try {
			Set<Object> sel = Collections.newSetFromMap(new IdentityHashMap<>());
			sel.addAll(data.selection.getSelected(ImportedGeom.class));
			Set<Object> mats = Collections.newSetFromMap(new IdentityHashMap<>());
			int flag = Dependencies.Type.TYPE_MATERIAL.flag;
			// The first pass accepts every target and keeps only the materials whose source is
			// selected.
			Dependencies.getObjReferences(data, flag, o -> true, (src, mat) -> {
				if (sel.contains(src)) {
					mats.add(mat);
				}
			});
			// The second pass is filtered to the collected materials, and any source referencing
			// one is kept, whatever its type.
			Dependencies.getObjReferences(data, flag, mats::contains, (src, mat) -> found.add(src));
		} finally {
			data.endRead();
		}
		select(data, found);
	}
}
