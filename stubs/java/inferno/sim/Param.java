/* Stand-in for the simulator engine (inferno.sim): the run parameters and output file names. */
package inferno.sim;

import inferno.io.FileUtil;
import java.io.File;
import java.io.PrintStream;

public class Param {
	public boolean show_vis, reactive_steering, inertia, vel_from_density = true, door_flow_from_density, handle_collisions,
			occ_csv_file_as_one, smvDataEnable;
	public double max_time, specific_flowrate_max = 1.32, density_max = 1.88, boundary_layer = 0.15, dt_csv_data = 1,
			dt_init = 0.025, dt_vis = 1, dt_wall_meta = 0.5, dt_snapshot = 0, min_flowrate_factor = 0.25, max_trim_error = 0.1,
			low_speed_threshold = 0.1, door_flow_density_min = 0.54, door_flow_density_max = 3.8, smvHypoxiaLimit;
	public long smvDataLastModified;
	public String imported_geom, views, smvDataFilePath;
	public String out_occ_time_history, out_geom_time_history, out_room_usage, out_door_usage, out_summary, out_performance,
			out_snapshot_base, out_results, out_report;
	public PrintStream out = System.out, err = System.err;

	public Param(String root, String dir) {
		File d = new File(dir);
		out_occ_time_history = FileUtil.getOccsFn(d, root).getPath();
		out_geom_time_history = FileUtil.getGeomHistoryFn(d, root).getPath();
		out_room_usage = FileUtil.getNodesFn(d, root).getPath();
		out_door_usage = FileUtil.getDoorsFn(d, root).getPath();
		out_summary = FileUtil.getSummaryFn(d, root).getPath();
		out_performance = FileUtil.getPerformanceFn(d, root).getPath();
		out_snapshot_base = new File(d, root + "_snapshot").getPath();
		out_results = FileUtil.getResultsFn(d, root).getPath();
		out_report = FileUtil.getReportFn(d, root).getPath();
		imported_geom = FileUtil.getVisFn(d, root).getPath();
		views = FileUtil.getViewsFn(d, root).getPath();
	}

	/** the value of the public field of that name */
	public Object get(String key) {
		try {
			return getClass().getField(key).get(this);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	public File getSnapshotFile() {
		return new File(out_snapshot_base + ".txt");
	}

	/** the files a run writes */
	public File[] getOuputFiles() {
		String[] fs = { out_occ_time_history, out_geom_time_history, out_room_usage, out_door_usage, out_summary, out_performance,
				out_results, out_report };
		File[] r = new File[fs.length];
		for (int i = 0; i < fs.length; i++)
			r[i] = new File(fs[i]);
		return r;
	}
}
