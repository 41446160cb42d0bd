package merlin.builders;

import java.util.ArrayList;
import java.util.List;
import javax.vecmath.Point3d;
import merlin.data.MerlinData;
import merlin.util.MerlinProps;
import thunderheadeng.geometry.objs.IGeom;

/**
 * Collects points picked on the working plane and, once the shape is complete, turns them into
 * a geometry handed to a geometry builder (which makes the model object).
 */
public abstract class PlanarGeomBuilder extends MerlinProps {
    /** Makes a model object from finished geometry. */
    public interface IGeomBuilder {
        void build(MerlinData data, PlanarGeomBuilder builder, IGeom geom);
    }

    protected final MerlinData d_data;
    protected final WorkingPlane d_plane;
    protected IGeomBuilder d_geomBuilder;
    protected final List<Point3d> d_points = new ArrayList<>();
    protected Point3d d_cursor;
    private Point3d[] d_lastShape = new Point3d[0];

    protected PlanarGeomBuilder(MerlinData data, WorkingPlane plane, IGeomBuilder geomBuilder) {
        d_data = data;
        d_plane = plane;
        d_geomBuilder = geomBuilder;
    }

    public MerlinData getData() {
        return d_data;
    }

    public WorkingPlane getWorkingPlane() {
        return d_plane;
    }

    public IGeomBuilder getGeomBuilder() {
        return d_geomBuilder;
    }

    public List<Point3d> getPoints() {
        return d_points;
    }

    /** The point under the cursor (rubber band), or null. */
    public Point3d getCursor() {
        return d_cursor;
    }

    public void setCursor(Point3d p) {
        d_cursor = p;
        changed(null);
    }

    /** Adds a picked point; builds the object when the shape is complete. */
    public void addPoint(Point3d p) {
        d_points.add(new Point3d(p));
        if (isComplete())
            finish();
        else
            changed(null);
    }

    /** Ends the shape now (e.g. on a double click), building it if it is usable. */
    public void finish() {
        IGeom geom = d_points.size() >= getMinPoints() ? makeGeom() : null;
        d_lastShape = d_shape;
        d_points.clear();
        d_cursor = null;
        if (geom != null)
            d_geomBuilder.build(d_data, this, geom);
        changed(null);
    }

    /** The points of the shape last built (set by makeGeom through shape()). */
    public Point3d[] getLastShape() {
        return d_lastShape;
    }

    private Point3d[] d_shape = new Point3d[0];

    /** Records the points of the shape being built and returns them. */
    protected Point3d[] shape(Point3d[] pts) {
        d_shape = pts;
        return pts;
    }

    public void reset() {
        d_points.clear();
        d_cursor = null;
        changed(null);
    }

    /** Whether the shape may be displayed closed. */
    public boolean isClosedShape() {
        return true;
    }

    protected abstract boolean isComplete();

    protected abstract int getMinPoints();

    protected abstract IGeom makeGeom();
}
