package merlin.actions.importgeom;

import java.util.function.Supplier;

import merlin.data.material.MaterialCache;
import thunderheadeng.util.IPropertySet;

/** The options an import is run with. */
public class ImportOptions {
	/** Gives the cache that maps imported materials onto the model's materials. */
	public static final IPropertySet.Prop<Supplier<MaterialCache>> MAT_CACHE = new IPropertySet.Prop<>(
			"ImportOptions.MAT_CACHE", null);
}
