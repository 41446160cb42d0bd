/* Stand-in for PyroSim's loader jar (pyroloader): reads FDS input files; PyroSim's own .psm format is not public. */
package pyroloader;

/** A texture coordinate. */
public class PyroPoint2d {
	public final double x, y;

	public PyroPoint2d(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
