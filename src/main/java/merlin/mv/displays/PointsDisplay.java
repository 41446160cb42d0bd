package merlin.mv.displays;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import javax.vecmath.Point3d;
import thunderheadeng.scene3d.nativebuffered.GenericActor;

/** A display made of one line/point actor (for the points a tool has picked so far). */
public class PointsDisplay implements IMerlinDisplay {
    protected final GenericActor d_actor = new GenericActor();

    public PointsDisplay(Color color) {
        d_actor.setColor(color);
        d_actor.setLineWidth(2);
        d_actor.setPointSize(6);
    }

    /** Shows the points joined by lines (closed if asked). */
    public void setPoints(List<Point3d> pts, boolean closed) {
        d_actor.resetData();
        for (int i = 0; i < pts.size(); i++) {
            d_actor.addPoint(pts.get(i));
            if (i > 0) d_actor.addLine(pts.get(i - 1), pts.get(i));
        }
        if (closed && pts.size() > 2) d_actor.addLine(pts.get(pts.size() - 1), pts.get(0));
        d_actor.finalizeData();
    }

    @Override
    public List<Object> getDisplayObjs() {
        return Collections.singletonList(d_actor);
    }
}
