/*
 * Two shared instances set the PROP_OPT_INCLUDE flag of deep-selected ImportedGeom, one to true
 * and one to false. targets picks the geometry whose flag differs from the instance's value.
 * canRun offers an instance only when a target exists. run records the old flags for undo and sets
 * the new one under the write lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

/** Context menu Include in / Exclude from Room Extraction: whether imported geometry is used to build rooms. */
public class ImportedGeomOpts extends ASelectionOp {
	public static final UIHook INCLUDE_IN_ROOM_EXTRACTION_HOOK = new UIHook(new ImportedGeomOpts(true),
			Intl.intl("&Include in Room Extraction,-,Use the selected geometry when rooms are extracted"));
	public static final UIHook EXCLUDE_FROM_ROOM_EXTRACTION_HOOK = new UIHook(new ImportedGeomOpts(false),
			Intl.intl("E&xclude from Room Extraction,-,Ignore the selected geometry when rooms are extracted"));

	private final boolean d_include;

	private ImportedGeomOpts(boolean include) {
		super();
		d_include = include;
		update(null);
	}

	/** The selected geometry whose setting differs from this action's. */
	private List<ImportedGeom> targets(MerlinData data) {
		List<ImportedGeom> objs = new ArrayList<>();
		for (ImportedGeom g : data.selection.getDeepSelected(ImportedGeom.class)) {
			// A null flag never equals the Boolean, so geometry with no setting is always a
			// target.
			if (!Boolean.valueOf(d_include).equals(g.getProperty(ImportedGeom.PROP_OPT_INCLUDE))) {
				objs.add(g);
			}
		}
		return objs;
	}

	@Override
	protected boolean canRun(MerlinData data) {
		return !targets(data).isEmpty();
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		data.beginWrite();
		try {
			// Targets are recomputed under the lock, so only geometry still differing is recorded
			// and changed.
			List<ImportedGeom> objs = targets(data);
			Undo.begin(d_include ? Intl.intl("Include in Room Extraction") : Intl.intl("Exclude from Room Extraction"));
			// Old flags are saved before any change so undo restores each one.
			Undo.insertUndoEntry_propRestore(data, objs, ImportedGeom.PROP_OPT_INCLUDE);
			for (ImportedGeom g : objs) {
				g.setProperty(ImportedGeom.PROP_OPT_INCLUDE, d_include);
			}
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
