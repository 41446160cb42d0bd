/*
 * Turns a data store from the PyroSim/FDS loader into an import result: a group of converted
 * obstructions and a "Mesh Boundaries" group of the grid objects. The model arrives as Object and
 * is cast to IPyroDataStore, which is then passed to PyroGeomConverter with the options.
 */
package merlin.actions.importgeom;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import pyroloader.IPyroDataStore;
import thunderheadeng.util.IPropertySet;

/** Turns a model loaded by the PyroSim/FDS loader into imported geometry: obstructions, vents and grid boundaries. */
public class PyroImporter {
	public static IImporter.Result importPyroData(MerlinApp app, String filename, IPropertySet opts, Object model) {
		PyroGeomConverter conv = new PyroGeomConverter(opts, (IPyroDataStore) model);
		List<ICompElement> objs = new ArrayList<>();
		ICompElement obsts = conv.convertObjects(Intl.intl("Obstructions"));
		// Each group is added only when it is non-empty, so the result holds no empty group.
		if (!((Composite<?>) obsts).isEmpty()) {
			objs.add(obsts);
		}
		List<ICompElement> grids = conv.convertGrids();
		if (!grids.isEmpty()) {
			GeomComposite<ICompElement> g = new GeomComposite<>(Intl.intl("Mesh Boundaries"));
			g.addAll(grids);
			objs.add(g);
		}
		return new IImporter.Result(objs);
	}
}
