package merlin.actions.importgeom;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.MerlinApp;
import merlin.actions.CancelledException;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.util.IPropertySet;

/** Reads one kind of geometry file into model objects for File > Import. */
public interface IImporter {
	/** What an import brings: the objects to add to the model's imported geometry. */
	class Result {
		public static final Result EMPTY = new Result(Collections.emptyList());

		public final List<ICompElement> objs;

		public Result(Collection<? extends ICompElement> objs) {
			this.objs = Collections.unmodifiableList(new java.util.ArrayList<>(objs));
		}
	}

	/** Pairs of extension and description of the files this importer reads. */
	String[] getFileFilters();

	void initDefaultOptions(MerlinData data, String filename, IPropertySet opts);

	/** A page of import options, or null if there are none. */
	AWizardCard<IPropertySet> getCard(IPropertySet opts);

	void cleanup(IPropertySet opts);

	Result read(MerlinApp app, String filename, IPropertySet opts) throws IOException, CancelledException;
}
