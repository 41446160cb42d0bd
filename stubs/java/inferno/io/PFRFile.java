/* Stand-in for the simulator engine (inferno.io): the results file, UTF-8 text: a "PFR <version>" line, the occupant
   count, then per frame "frame <t> <n>" and n lines "<index> <x> <y> <z>" for the occupants still in the model. */
package inferno.io;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import javax.vecmath.Point3d;

public class PFRFile {
	public enum Version { V00, V01 }

	public static class Frame {
		public final double time;
		public final List<Point3d> positions = new ArrayList<>();

		public Frame(double time) {
			this.time = time;
		}
	}

	public final Version version;
	public final int occupants;
	public final List<Frame> frames = new ArrayList<>();

	public PFRFile(Version version, int occupants) {
		this.version = version;
		this.occupants = occupants;
	}

	/** writes the results file frame by frame */
	public static class Writer {
		private final PrintWriter d_out;

		public Writer(File f, int occupants) throws IOException {
			d_out = new PrintWriter(f, "UTF-8");
			d_out.println("PFR " + Version.V01);
			d_out.println("occupants " + occupants);
		}

		/** null entries are occupants that have left */
		public void frame(double t, List<Point3d> pos) {
			int n = 0;
			for (Point3d p : pos)
				if (p != null)
					n++;
			d_out.println("frame " + t + " " + n);
			for (int i = 0; i < pos.size(); i++)
				if (pos.get(i) != null)
					d_out.println(i + " " + pos.get(i).x + " " + pos.get(i).y + " " + pos.get(i).z);
		}

		public void close() {
			d_out.close();
		}
	}
}
