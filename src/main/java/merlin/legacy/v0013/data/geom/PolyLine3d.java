/*
 * Converts a legacy 3D polyline into a group of LineSegs, one per consecutive point pair.
 */
package merlin.legacy.v0013.data.geom;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

/** A pre-0013 3D polyline; becomes a group of LineSegs. */
public class PolyLine3d extends Geom3D {
	private static final long serialVersionUID = 1L;

	private Point3d[] pts;

	@Override
	public Object fromLegacy(HashPool<IPrimProps> pool) {
		List<IGeom> segs = new ArrayList<IGeom>();
		// Each point is copied into a new Point3d; a null or single-point array leaves the list
		// empty, e.g. four points give three segments.
		for (int i = 1; pts != null && i < pts.length; ++i)
			segs.add(new LineSeg(new Point3d(pts[i - 1]), new Point3d(pts[i])));
		return GeomUtil.group(segs);
	}
}
