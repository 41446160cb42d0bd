package merlin.mv.tools;

import java.awt.Color;
import java.util.List;
import javax.vecmath.Point3d;
import merlin.mv.ModelView;
import merlin.mv.displays.IMerlinDisplay;
import merlin.mv.displays.PointsDisplay;
import org.jscience.physics.units.SI;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.units.UnitDouble;

/** Measures the length of a path clicked on the working plane; a double click or Enter ends it and reports the length. */
public class MeasureTool extends CursorTool {
    /** Receives each finished measurement. */
    public interface IMeasureListener {
        void measurementMade(UnitDouble measure);
    }

    private final PointsDisplay d_display = new PointsDisplay(Color.YELLOW);
    private IMeasureListener d_listener;

    public MeasureTool(ModelView view) {
        super(view, new Func());
        ((Func) getFunction()).d_tool = this;
    }

    public void setListener(IMeasureListener listener) {
        d_listener = listener;
    }

    public IMerlinDisplay getDisplay() {
        return d_display;
    }

    /** The total length of the path through the points, metres. */
    public static double length(List<Point3d> pts) {
        double len = 0;
        for (int i = 1; i < pts.size(); i++)
            len += pts.get(i - 1).distance(pts.get(i));
        return len;
    }

    private static class Func extends ClickFunc {
        private MeasureTool d_tool;

        Func() {
            super(0);
        }

        @Override
        protected void pointsChanged() {
            d_tool.d_display.setPoints(d_points, false);
        }

        @Override
        protected void done(CursorTool tool, List<Point3d> pts) {
            if (pts.size() > 1 && d_tool.d_listener != null)
                d_tool.d_listener.measurementMade(new UnitDouble(length(pts), SI.METER));
        }
    }
}
