package merlin.builders;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.geom.Geometry;

/** The horizontal plane new geometry is drawn on: z = the active floor's working height. */
public class WorkingPlane {
    private final MerlinData d_data;

    public WorkingPlane(MerlinData data) {
        d_data = data;
    }

    /** The working height in model units (metres). */
    public double getZ() {
        Floor f = d_data.activeFloor();
        return f == null ? 0 : f.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
    }

    /** Where a ray meets the plane, or null if it runs parallel to it or points away. */
    public Point3d intersect(Point3d begin, Vector3d dir) {
        double z = getZ();
        if (Math.abs(dir.z) < 1e-12)
            return null;
        double t = (z - begin.z) / dir.z;
        if (t < 0)
            return null;
        return new Point3d(begin.x + t * dir.x, begin.y + t * dir.y, z);
    }
}
