/*
 * Menu actions that open an output file of the last simulation run with the program the system
 * associates with its extension. Each hook carries a strategy that turns the saved model file's
 * directory and root name into the summary, performance or PDF report path. When the model was
 * never saved or the file is missing, a dialog asks whether the simulation has been run.
 */
package merlin.actions;

import inferno.io.FileUtil;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.gui.Win32;

public class ShowFile extends AMerlinOp {
    public static final UIHook SHOW_SUMMARY_HOOK = new UIHook(new ShowFile(new IFilename() {
        @Override
        public File get(File dir, String rootFn) {
            return FileUtil.getSummaryFn(dir, rootFn);
        }
    }), Intl.intl("Show Summary File"));
    public static final UIHook SHOW_PERFORMANCE_HOOK = new UIHook(new ShowFile(new IFilename() {
        @Override
        public File get(File dir, String rootFn) {
            return FileUtil.getPerformanceFn(dir, rootFn);
        }
    }), Intl.intl("Show Performance File"));
    public static final UIHook SHOW_REPORT_HOOK = new UIHook(new ShowFile(new IFilename() {
        @Override
        public File get(File dir, String rootFn) {
            return FileUtil.getReportFn(dir, rootFn);
        }
    }), Intl.intl("Show PDF Report"), UIHook.AWT);

    private final IFilename d_filename;

    public ShowFile(IFilename filename) {
        d_filename = filename;
    }

    /**
     * Returns null for unsaved data. Otherwise the target lies in the model file's directory,
     * under the root name from InfernoUtil.
     */
    private File getDefaultFile(MerlinData lastData) {
        if (lastData.filename == null)
            return null;

        final File mdmlFile = new File(lastData.filename);
        final String rootFn = InfernoUtil.rootFn(mdmlFile.getPath());
        return d_filename.get(mdmlFile.getParentFile(), rootFn);
    }

    @Override
    public void run(MerlinApp app, MerlinData lastData) {
        final File filename = getDefaultFile(lastData);
        if (filename == null || !filename.exists()) {
            final String txt = Intl.intl("Unable to locate file. Have you run the simulation?");
            JOptionPane.showMessageDialog(app.getMainFrame(), txt);
            return;
        }

        try {
            // Launch failures are only printed to the console, not shown to the user.
            Win32.launchViaExtension(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private interface IFilename {
        File get(File dir, String rootFn);
    }
}
