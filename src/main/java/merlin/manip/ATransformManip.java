package merlin.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.NewObject;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.IPointBuilder;
import merlin.builders.NewCompUtil;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.util.MerlinProps;
import thunderheadeng.geometry.IMutableGeomSrc;

/**
 * A transform of the selected objects (move, rotate, mirror), set by clicked points or the
 * tool's panel and applied to the objects as one undo step.
 */
public abstract class ATransformManip extends MerlinProps implements IPointBuilder {
    private final List<Object> d_selection = new ArrayList<>();
    protected final List<Point3d> d_points = new ArrayList<>();

    public void setSelection(Collection<?> objs) {
        d_selection.clear();
        d_selection.addAll(objs);
        changed(null);
    }

    public List<Object> getSelection() {
        return d_selection;
    }

    @Override
    public MerlinData getData() {
        return MerlinApp.getApp().getData();
    }

    @Override
    public void pointPicked(Point3d onPlane, Point3d begin, Vector3d dir) {
        if (onPlane == null)
            return;
        d_points.add(onPlane);
        if (d_points.size() >= getPointCount()) {
            setFromPoints(d_points);
            d_points.clear();
            apply(getData());
        }
        changed(null);
    }

    @Override
    public void reset() {
        d_points.clear();
        changed(null);
    }

    /** How many clicked points define the transform. */
    protected abstract int getPointCount();

    /** Sets the transform from clicked points. */
    protected abstract void setFromPoints(List<Point3d> pts);

    public abstract Matrix4d getTransform();

    protected abstract String getUndoName();

    /** How many copies apply adds, the n-th transformed n times; 0: apply transforms the selection. */
    protected int getCopies() {
        return 0;
    }

    /** Transforms the selection, or adds its transformed copies, as one undo step. */
    public void apply(MerlinData data) {
        UIHook.run(null, getUndoName(), new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData d) {
                Matrix4d m = getTransform();
                d.beginWrite();
                Undo.begin(getUndoName());
                try {
                    // the selection given by the view, else the current one
                    List<Object> objs = new ArrayList<>(d_selection.isEmpty() ? TransformAction.getValidObjs(d) : d_selection);
                    if (getCopies() > 0) {
                        addCopies(d, objs, m);
                    } else {
                        for (Object o : objs) {
                            if (!(o instanceof IMutableGeomSrc))
                                continue;
                            if (o instanceof IRestorable)
                                Undo.insertUndoEntry_restore(d, (IRestorable) o);
                            ((IMutableGeomSrc) o).transform(m);
                        }
                        NewCompUtil.sortEgressComps(d, objs);
                    }
                    Undo.updateTopology(d);
                } finally {
                    Undo.end(d);
                    d.endWrite();
                }
            }
        }, 0);
    }

    /** Adds getCopies() copies of the floors' components and the occupants among objs, the n-th transformed n times. */
    private void addCopies(MerlinData d, List<Object> objs, Matrix4d m) {
        Matrix4d mn = new Matrix4d(m);
        for (int n = 1; n <= getCopies(); n++, mn.mul(m, mn)) {
            for (Object o : objs) {
                Object parent = d.hierarchy.getParent(o);
                boolean comp = d.hierarchy.isDescendent(d.floors, o);
                if (!(parent instanceof Composite) || !(comp || o instanceof EgressAgent))
                    continue;
                ICompElement c = (ICompElement) (o instanceof EgressRoom ? ((EgressRoom) o).copy() : ((IRestorable) o).getRestoreObj());
                ((IMutableGeomSrc) c).transform(mn);
                c.setName(NewObject.uniqueName((Composite<?>) d.hierarchy.getPath(o)[1], c.getName(), null));
                if (comp)
                    NewCompUtil.addEgressComps(d, false, Collections.singletonList(c));
                else
                    AddObject.add(d, (Composite<?>) parent, ((Composite<?>) parent).size(), c);
            }
        }
    }
}
