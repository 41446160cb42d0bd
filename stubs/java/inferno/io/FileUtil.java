/* Stand-in for the simulator engine (inferno.io): the names of the simulator's files, <root><suffix> in a folder. */
package inferno.io;

import java.io.File;

public class FileUtil {
	public static File getInputFn(File dir, String root) { return new File(dir, root + ".txt"); }
	public static File getVisFn(File dir, String root) { return new File(dir, root + ".geom"); }
	public static File getViewsFn(File dir, String root) { return new File(dir, root + "_views.json"); }
	public static File getResultsFn(File dir, String root) { return new File(dir, root + ".pfr"); }
	public static File getDoorsFn(File dir, String root) { return new File(dir, root + "_doors.csv"); }
	public static File getNodesFn(File dir, String root) { return new File(dir, root + "_rooms.csv"); }
	public static File getSummaryFn(File dir, String root) { return new File(dir, root + "_summary.txt"); }
	public static File getPerformanceFn(File dir, String root) { return new File(dir, root + "_performance.txt"); }
	public static File getReportFn(File dir, String root) { return new File(dir, root + "_report.pdf"); }
	public static File getOccsFn(File dir, String root) { return new File(dir, root + "_occupants.csv"); }
	public static File getGeomHistoryFn(File dir, String root) { return new File(dir, root + "_geom.csv"); }
	public static File getSnapshotFn(File dir, String root) { return new File(dir, root + "_snapshot.txt"); }
}
