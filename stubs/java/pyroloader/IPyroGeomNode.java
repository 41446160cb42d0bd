/* Stand-in for PyroSim's loader jar (pyroloader): reads FDS input files; PyroSim's own .psm format is not public. */
package pyroloader;

import java.util.List;
import java.util.Map;

/** A node of an object's geometry tree: a primitive, a transform and child nodes. */
public interface IPyroGeomNode {
	/** A kind of per-primitive-vertex value. */
	final class Elem<T> {
		public final Class<T> type;

		public Elem(Class<T> type) {
			this.type = type;
		}
	}

	Elem<Double> CREASE = new Elem<>(Double.class);
	Elem<Boolean> CCW = new Elem<>(Boolean.class);
	Elem<PyroPoint3d> NORMAL = new Elem<>(PyroPoint3d.class);

	IPyroGeomNode[] getChildren();

	IPyroGeom getGeom();

	/** The 4 x 4 transform, row by row. */
	double[] getTransform();

	/** Per primitive of this node's geometry, the values per vertex; a null entry means the default. */
	<T> T[][] getElements(double[] xformST, Elem<T> elem, List<IPyroPrimProps> props);

	/** Texture coordinates per UV set name; empty if there are none. */
	Map<String, PyroPoint2d[][]> getUVElements(double[] xformST, List<IPyroPrimProps> props);
}
