/*
 * Converts a legacy 2D polyline into grouped z = 0 LineSegs, one per consecutive point pair.
 */
package merlin.legacy.v0013.data.geom;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

/** A pre-0013 2D polyline (z = 0); becomes a group of LineSegs. */
public class PolyLine2d extends PlanarGeom {
	private static final long serialVersionUID = 1L;

	private Point2d[] pts;

	@Override
	public Object fromLegacy(HashPool<IPrimProps> pool) {
		List<IGeom> segs = new ArrayList<IGeom>();
		// Starting at index 1 pairs each point with the one before; three points give two
		// segments, while a null array or one point gives none.
		for (int i = 1; pts != null && i < pts.length; ++i)
			segs.add(new LineSeg(new Point3d(pts[i - 1].x, pts[i - 1].y, 0), new Point3d(pts[i].x, pts[i].y, 0)));
		return GeomUtil.group(segs);
	}
}
