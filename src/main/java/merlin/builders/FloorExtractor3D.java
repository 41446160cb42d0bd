package merlin.builders;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.util.MerlinProps;

/** Settings of floor extraction from imported geometry: the clicked point gives the floor height. */
public class FloorExtractor3D extends MerlinProps implements IPointBuilder {
    private Point3d d_seed;

    @Override
    public MerlinData getData() {
        return MerlinApp.getApp().getData();
    }

    /** The last clicked point on the working plane, or null. */
    public Point3d getSeed() {
        return d_seed;
    }

    @Override
    public void pointPicked(Point3d onPlane, Point3d begin, Vector3d dir) {
        d_seed = onPlane;
        changed(null);
    }

    @Override
    public void reset() {
        d_seed = null;
        changed(null);
    }
}
