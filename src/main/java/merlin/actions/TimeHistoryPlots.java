package merlin.actions;

import inferno.io.FileUtil;
import inferno.io.PFRFile;
import inferno.io.PFRReader;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JFrame;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.Plot2dDlg;
import merlin.gui.guiUtil;

/**
 * 2d time history plot dialogs
 */
public class TimeHistoryPlots {

    /**
     * The menu text joins two localized strings with ",-," between them, and UIHook takes it as
     * one string.
     */
    public static final UIHook UI_HOOK_DOOR_FLOW = new UIHook(new DoorFlow(), intl("View Door &Flow Rates...")+",-,"+intl("View Door Flow Rates..."), guiUtil.loadMerlinIcon("results2D16.gif"));
    public static final UIHook UI_HOOK_ROOM_USAGE = new UIHook(new RoomUsage(), intl("View Room &Usage...")+",-,"+intl("View Room Usage..."), guiUtil.loadMerlinIcon("results2D16.gif"));

    /**
     * sizes a Plot2dDlg to two thirds of the main frame and shows it
     */
    private static void showDlg(MerlinApp app, Plot2dDlg dlg) {
        JFrame jf = app.getMainFrame();
        // Integer division rounds down, so a 1200x900 main frame gives an 800x600 dialog.
        dlg.setSize((2 * jf.getWidth()) / 3, (2 * jf.getHeight()) / 3);
        dlg.setLocationRelativeTo(app.getMainFrame());
        dlg.setVisible(true);
    }

    /**
     * maps from results file to a charset, requires that results file is UTF-8 (version V01+)
     */
    private static class CharsetMap implements Function<File, Optional<Charset>> {
        private final String suffix;

        public CharsetMap(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public Optional<Charset> apply(File f) {
            String fn = f.getName();
            if (fn.endsWith(suffix)) {
                // With suffix "_doors.csv", "model_doors.csv" becomes "model", the base name
                // passed to getResultsFn.
                fn = fn.substring(0, fn.length() - suffix.length());
                f = FileUtil.getResultsFn(f.getParentFile(), fn);
                if (f.exists()) {
                    try {
                        if (PFRReader.getVersion(PFRReader.read(f)).compareTo(PFRFile.Version.V01) < 0) {
                            return Optional.empty();
                        }
                    } catch (Throwable eIgnored) {
                    }
                }
            }

            return Optional.of(StandardCharsets.UTF_8);
        }
    }

    /**
     * view door flow rates
     */
    private static class DoorFlow extends Results2DOp {
        public DoorFlow() {
            super("_doors.csv", (d) -> FileUtil.getDoorsFn(d.getParentFile(), d.getName()), (dlg) -> dlg.getFlowRateMode());
        }
    }

    /**
     * view room usage
     */
    private static class RoomUsage extends Results2DOp {
        public RoomUsage() {
            super("_rooms.csv", (d) -> FileUtil.getNodesFn(d.getParentFile(), d.getName()), (dlg) -> dlg.getCountMode());
        }
    }

    /**
     * Common to all the time history plot dlg launchers
     */
    private static class Results2DOp extends AMerlinOp {
        private final String fnSuffix;
        private final Function<File, File> fnMap;
        private final Function<Plot2dDlg, Plot2dDlg.IMode> modeMap;

        /**
         * @param fnSuffix suffix of the time history data file
         * @param fnMap maps merlin file name to the plot's time history data file
         * @param modeMap just gets the mode for the plot
         */
        public Results2DOp(String fnSuffix, Function<File, File> fnMap, Function<Plot2dDlg, Plot2dDlg.IMode> modeMap) {
            this.fnSuffix = fnSuffix;
            this.fnMap = fnMap;
            this.modeMap = modeMap;
        }

        /**
         * default time history data file for the current model
         *
         * @param data
         * @return the data file, or null if the model has no file name
         */
        private File getDefaultFile(MerlinData data) {
            if (data.filename != null) {
                File merlinFile = new File(data.filename);
                // fnMap receives a File in the model's directory named by this root, not the model
                // file itself.
                String fn = InfernoUtil.rootFn(merlinFile.getPath());
                return fnMap.apply(new File(merlinFile.getParentFile(), fn));
            }
            return null;
        }

        @Override
        public void run(MerlinApp app, MerlinData data) {
            // The map uses the same suffix as fnMap's target file, so the dialog's data file can
            // be traced back to its results file.
            Plot2dDlg dlg = new Plot2dDlg(new CharsetMap(fnSuffix));
            app.addFrame(dlg);
            dlg.open(app, data, getDefaultFile(data));
            showDlg(app, dlg);
        }
    }
}
