package merlin.mv;

import java.util.Observable;
import javax.vecmath.Point3d;
import merlin.geom.Geometry;
import thunderheadeng.units.UnitDouble;

/** Point snappers of the model view. */
public class Snappers {
    /** Snaps points in the XY plane to a square grid (or only to the origin). */
    public static class GridSnapper extends Observable {
        private UnitDouble d_spacing;
        private boolean d_originOnly;

        public GridSnapper(UnitDouble spacing) {
            d_spacing = spacing;
        }

        public UnitDouble getSpacing() {
            return d_spacing;
        }

        public void setSpacing(UnitDouble spacing) {
            d_spacing = spacing;
            setChanged();
            notifyObservers(spacing);
        }

        public void setOriginOnly(boolean originOnly) {
            d_originOnly = originOnly;
        }

        public boolean isOriginOnly() {
            return d_originOnly;
        }

        /** The grid point nearest p (z kept), or null when only the origin is snapped to and p is farther than tol. */
        public Point3d snap(Point3d p, double tol) {
            if (d_originOnly)
                return Math.hypot(p.x, p.y) <= tol ? new Point3d(0, 0, p.z) : null;
            double s = d_spacing.getValue(Geometry.LENGTH_UNIT);
            if (s <= 0)
                return null;
            return new Point3d(Math.round(p.x / s) * s, Math.round(p.y / s) * s, p.z);
        }
    }
}
