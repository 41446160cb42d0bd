package merlin.actions.importgeom;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.CancelledException;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.material.MaterialCache;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/** File > Import: reads a geometry file (FDS input) into a new group of the imported geometry. */
public class Import extends AMerlinOp {
	/** Event key on the model: geometry was imported. */
	public static final Object MODEL_IMPORTED = "Import.MODEL_IMPORTED";

	public static final UIHook UI_HOOK = new UIHook(new Import(), Intl.intl("&Import...,I,Import geometry"),
			UIHook.loadIcon("thunderheadeng/gui/graphics/Import16.gif"), UIHook.AWT);

	/** The importers, each for its file extensions. */
	public static List<IImporter> getImporters() {
		return Arrays.asList(new ImportPSM());
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		JFileChooser fc = new JFileChooser(app.getWorkingDir());
		for (IImporter imp : getImporters()) {
			String[] f = imp.getFileFilters();
			for (int i = 0; i + 1 < f.length; i += 2) {
				fc.addChoosableFileFilter(new FileNameExtensionFilter(f[i + 1] + " (*." + f[i] + ")", f[i]));
			}
		}
		if (fc.showOpenDialog(app.getActiveFrame()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = fc.getSelectedFile();
		try {
			if (importFile(app, data, file.getPath()) == null) {
				JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("Unknown file type: ") + file.getName(),
						Intl.intl("Import"), JOptionPane.ERROR_MESSAGE);
			}
		} catch (CancelledException e) {
			// nothing imported
		} catch (IOException e) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), e.getMessage(), Intl.intl("Import Failed"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/** The importer that reads files with the extension of filename, or null. */
	public static IImporter getImporter(String filename) {
		String name = filename.toLowerCase();
		for (IImporter imp : getImporters()) {
			String[] f = imp.getFileFilters();
			for (int i = 0; i < f.length; i += 2) {
				if (name.endsWith("." + f[i].toLowerCase())) {
					return imp;
				}
			}
		}
		return null;
	}

	/**
	 * Reads filename and adds what it holds to the imported geometry, in a group named after the file.
	 * Returns the group, or null if no importer reads such files.
	 */
	public static GeomComposite<ICompElement> importFile(MerlinApp app, MerlinData data, String filename)
			throws IOException, CancelledException {
		IImporter imp = getImporter(filename);
		if (imp == null) {
			return null;
		}
		IPropertySet opts = new PropertySet();
		MaterialCache cache = new MaterialCache(data.materials);
		opts.set(ImportOptions.MAT_CACHE, () -> cache);
		IImporter.Result result;
		try {
			imp.initDefaultOptions(data, filename, opts);
			result = imp.read(app, filename, opts);
		} finally {
			imp.cleanup(opts);
		}
		GeomComposite<ICompElement> group = new GeomComposite<>(new File(filename).getName());
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("Import"));
			AddObject.add(data, data.materials, data.materials.size(), cache.getAdded());
			group.addAll(result.objs);
			AddObject.add(data, data.sceneGeom, data.sceneGeom.size(), group);
			Undo.end(data);
			data.getEvents().changed(data, MODEL_IMPORTED);
		} finally {
			data.endWrite();
		}
		return group;
	}
}
