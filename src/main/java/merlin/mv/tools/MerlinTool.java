package merlin.mv.tools;

import java.awt.Point;
import javax.vecmath.Point3d;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;

/** A model view tool working from a settings object (builder or manipulator) given by setProps. */
public abstract class MerlinTool<T extends MerlinProps> extends CursorTool {
    protected final ModelView d_view;
    private T d_props;

    protected MerlinTool(ModelView view, AToolFunction<?> func) {
        super(view, func);
        d_view = view;
    }

    public void setProps(T props) {
        d_props = props;
    }

    public T props() {
        return d_props;
    }

    public ModelView getModelView() {
        return d_view;
    }

    /** Where the cursor point meets the working plane (z = the active floor's working height), or null. */
    public Point3d pickOnPlane(WorkingPlane plane, Point p) {
        Ray ray = getPickRay(p);
        return plane.intersect(ray.begin, ray.dir);
    }

    /** The same, on the working plane of the data. */
    public Point3d pickOnPlane(MerlinData data, Point p) {
        return pickOnPlane(new WorkingPlane(data), p);
    }
}
