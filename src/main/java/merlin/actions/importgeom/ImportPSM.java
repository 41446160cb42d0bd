/*
 * Imports geometry from FDS4 (.data), FDS6 (.fds) and PyroSim (.psm) files. It loads the file
 * through a PyroLoader taken from a jar in the application resources, then passes the loaded model
 * to PyroImporter.importPyroData. read chooses the loader call by file extension, lets
 * cancellation through as CancelledException and turns every other failure into an IOException.
 * initDefaultOptions and cleanup do nothing, and getCard supplies no wizard card.
 */
package merlin.actions.importgeom;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CancelledException;
import merlin.data.MerlinData;

import pyroloader.PyroLoadOptions;
import pyroloader.PyroLoader;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.IPropertySet;

public class ImportPSM
implements IImporter {

	@Override
	public String[] getFileFilters() {
		// Entries alternate between an extension and its localized description, so the array holds
		// two strings for each of the three formats.
		return new String[] {
			"data", Intl.intl("FDS4 Input File"),
			"fds", Intl.intl("FDS6 Input File"),
			"psm", Intl.intl("PyroSim File")
		};
	}

	@Override
	public void initDefaultOptions(MerlinData data, String filename,
			IPropertySet opts) {
	}

	@Override
	public AWizardCard<IPropertySet> getCard(IPropertySet opts) {
		return null;
	}

	@Override
	public void cleanup(IPropertySet opts) {
	}

	@Override
	public Result read(MerlinApp app, String filename, IPropertySet opts)
	throws IOException, CancelledException {
		try {
			String ext = FilenameManager.getExtension(filename);
			// Matching ignores case, so "model.FDS" takes the FDS route; any other extension falls
			// through to Result.EMPTY.
			if (ext.equalsIgnoreCase("data") || ext.equalsIgnoreCase("fds"))
				return importFDS(app, filename, opts);
			if (ext.equalsIgnoreCase("psm"))
				return importPSM(app, filename, opts);
		} catch (CancelledException e) {
			// Caught ahead of the Throwable handler so that a cancellation is not wrapped into an
			// IOException.
			throw e;
		} catch (Throwable t) {
			if (t instanceof IOException)
				throw ((IOException)t);
			// An IOException wrapped one level deep is unwrapped so callers see the original I/O
			// error; anything else becomes an IOException with t as its cause.
			if (t.getCause() instanceof IOException)
				throw (IOException)t.getCause();
			throw new IOException(t);
		}
		
		// Reached only when the extension matched none of the three formats.
		return Result.EMPTY;
	}

	private static Result importPSM(MerlinApp app, String filename, IPropertySet opts)
	throws Throwable, CancelledException {
		System.out.println("importing PSM file: "+filename);
		Result result = Result.EMPTY;
		try {
			PyroLoader loader = getPyroLoader(app);
			Object model = loader.loadPyroSim(MerlinApp.getApp().getActiveFrame(),
					filename, getPyroLoadOptions());
			result = PyroImporter.importPyroData(app, filename, opts, model);
		} catch (CancellationException e) {
			// The loader reports a user cancel as java.util.concurrent.CancellationException; it
			// becomes the shared CancelledException instance, which read rethrows unchanged.
			throw CancelledException.INSTANCE;
		}
		
		return result;
	}

	private static Result importFDS(MerlinApp app, String filename, IPropertySet opts)
	throws Throwable, CancelledException {
		System.out.println("importing FDS file: "+filename);
		Result result = Result.EMPTY;
		try {
			PyroLoader loader = getPyroLoader(app);
			Object model = loader.loadFDS(MerlinApp.getApp().getActiveFrame(),
					filename, getPyroLoadOptions());
			result = PyroImporter.importPyroData(app, filename, opts, model);
		} catch (CancellationException e) {
			throw CancelledException.INSTANCE;
		}
		
		return result;
	}

	private static PyroLoader getPyroLoader(MerlinApp app) {
		PyroLoader loader;
		// Development builds try the debug jar first; if validate throws, the error is printed and
		// the release jar is used, which is not validated here.
		if (MerlinApp.isDev()) {
			String debugJar = app.getResourceFile("pyrosim-lite/pyrosim_d.jar");
			loader = PyroLoader.get(debugJar);
			try {
				loader.validate();
				return loader;
			} catch (Exception e) {
				System.err.println("Could not load debug PyroSim jar: "+debugJar);
			}
		}
		
		return PyroLoader.get(app.getResourceFile("pyrosim-lite/pyrosim.jar"));
	}
	
	private static PyroLoadOptions getPyroLoadOptions() {
		// A new options object is built for each load: it carries the application name, install
		// directory and active frame, turns hole cutting on, and limits geometry to the types
		// PyroGeomConverter reports as supported.
		PyroLoadOptions opts = new PyroLoadOptions();
		MerlinApp app = MerlinApp.getApp();
		opts.setApplicationData(app.getAppName(), app.getInstallDir(), app.getActiveFrame());
		opts.setCutHoles(true);
		opts.setSupportedGeomTypes(PyroGeomConverter.getSupportedPyroGeomTypes());
		return opts;
	}
}
