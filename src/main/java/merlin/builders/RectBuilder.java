package merlin.builders;

import javax.vecmath.Point3d;
import merlin.data.MerlinData;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PolyLine;

/** A rectangle on the working plane from two opposite corners. */
public class RectBuilder extends PlanarGeomBuilder {
    public RectBuilder(MerlinData data, WorkingPlane plane, IGeomBuilder geomBuilder) {
        super(data, plane, geomBuilder);
    }

    @Override
    protected boolean isComplete() {
        return d_points.size() >= 2;
    }

    @Override
    protected int getMinPoints() {
        return 2;
    }

    /** The corners of the rectangle spanned by two points, counter-clockwise, at the first point's height. */
    public static Point3d[] corners(Point3d a, Point3d b) {
        double x0 = Math.min(a.x, b.x), x1 = Math.max(a.x, b.x), y0 = Math.min(a.y, b.y), y1 = Math.max(a.y, b.y);
        return new Point3d[] { new Point3d(x0, y0, a.z), new Point3d(x1, y0, a.z), new Point3d(x1, y1, a.z), new Point3d(x0, y1, a.z) };
    }

    @Override
    protected IGeom makeGeom() {
        Point3d a = d_points.get(0), b = d_points.get(1);
        if (Math.abs(a.x - b.x) < 1e-6 || Math.abs(a.y - b.y) < 1e-6)
            return null;
        return new PolyLine(shape(corners(a, b)));
    }
}
