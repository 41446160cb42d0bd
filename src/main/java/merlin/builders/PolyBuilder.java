/*
 * Gathers polygon corners and completes the shape when a later pick lands within 1 mm of the first
 * one.
 */
package merlin.builders;

import javax.vecmath.Point3d;
import merlin.data.MerlinData;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PolyLine;

/** A polygon on the working plane; closed by picking its first point again (or by finish()). */
public class PolyBuilder extends PlanarGeomBuilder {
    private static final double CLOSE_TOL = 1e-3;

    public PolyBuilder(MerlinData data, WorkingPlane plane, IGeomBuilder geomBuilder) {
        super(data, plane, geomBuilder);
    }

    @Override
    protected boolean isComplete() {
        int n = d_points.size();
        // More than three points are required, so a closing pick counts only after three corners;
        // four points with the last on the first make a triangle.
        return n > 3 && d_points.get(n - 1).distance(d_points.get(0)) < CLOSE_TOL;
    }

    @Override
    protected int getMinPoints() {
        return 3;
    }

    @Override
    protected IGeom makeGeom() {
        int n = d_points.size();
        // Drops the closing point; after finish() on an open shape, all picked points are kept as
        // corners.
        if (n > 3 && d_points.get(n - 1).distance(d_points.get(0)) < CLOSE_TOL)
            n--;
        // shape() records the corners so that getLastShape returns them to the geometry builder.
        return n < 3 ? null : new PolyLine(shape(d_points.subList(0, n).toArray(new Point3d[n])));
    }
}
