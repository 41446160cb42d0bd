/* Stand-in for PyroSim's loader jar (pyroloader): reads FDS input files; PyroSim's own .psm format is not public. */
package pyroloader;

/** A point of the loaded geometry. */
public class PyroPoint3d {
	public final double x, y, z;

	public PyroPoint3d(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
