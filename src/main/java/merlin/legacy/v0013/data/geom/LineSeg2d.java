/*
 * Converts a legacy planar segment into a 3D LineSeg lying in the z = 0 plane.
 */
package merlin.legacy.v0013.data.geom;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

/** A pre-0013 2D segment (z = 0); becomes a LineSeg. */
public class LineSeg2d extends PlanarGeom {
	private static final long serialVersionUID = 1L;

	private Point2d p1, p2;

	@Override
	public Object fromLegacy(HashPool<IPrimProps> pool) {
		// New points are built from the coordinates, so the LineSeg shares nothing with these
		// fields.
		return new LineSeg(new Point3d(p1.x, p1.y, 0), new Point3d(p2.x, p2.y, 0));
	}
}
