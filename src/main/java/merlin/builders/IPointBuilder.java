package merlin.builders;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.data.MerlinData;

/** A tool settings object that works from points clicked in the view. */
public interface IPointBuilder {
    MerlinData getData();

    /**
     * A click: onPlane is where the pick ray meets the working plane (null if it does not),
     * begin/dir the pick ray itself.
     */
    void pointPicked(Point3d onPlane, Point3d begin, Vector3d dir);

    /** The cursor moved (onPlane may be null). */
    default void cursorMoved(Point3d onPlane) {
    }

    /** Drops any points picked so far. */
    void reset();
}
