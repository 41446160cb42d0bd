/* Stand-in for PyroSim's loader jar (pyroloader): reads FDS input files; PyroSim's own .psm format is not public. */
package pyroloader;

import java.util.Collection;

/**
 * A geometry primitive: type 1 container (getChildren), 3 mesh (getSubType, getVerts, getIndices),
 * 4 axis-aligned box (getCorners), 5 polygon (getLoops).
 */
public interface IPyroGeom {
	int getType();

	int getSubType();

	int getNumPrims();

	/** {min, max} of a box. */
	PyroPoint3d[] getCorners();

	PyroPoint3d[] getBoundingBox();

	/** Polygon loops: the outer boundary first, then holes. */
	PyroPoint3d[][] getLoops();

	PyroPoint3d[] getVerts();

	int[] getIndices();

	Collection<IPyroGeom> getChildren();
}
