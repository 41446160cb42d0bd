/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import javax.vecmath.Point3d;

/** A renderable made of lines and points. */
public class GenericActor {
    private Color d_color = Color.WHITE;
    private double d_lineWidth = 1;
    private int d_stippleFactor;
    private short d_stipple = (short) 0xFFFF;
    private int d_pointSize = 1;
    private final List<Point3d[]> d_lines = new ArrayList<>();
    private final List<Point3d> d_points = new ArrayList<>();

    public void setColor(Color c) { d_color = c; }
    public void setLineWidth(double w) { d_lineWidth = w; }
    public void setLineStipplePattern(int factor, short pattern) { d_stippleFactor = factor; d_stipple = pattern; }
    public void setPointSize(int size) { d_pointSize = size; }

    public void resetData() {
        d_lines.clear();
        d_points.clear();
    }

    public void addLine(Point3d p1, Point3d p2) {
        d_lines.add(new Point3d[] { new Point3d(p1), new Point3d(p2) });
    }

    public void addPoint(Point3d p) {
        d_points.add(new Point3d(p));
    }

    public void finalizeData() {
    }

    public List<Point3d[]> getLines() { return d_lines; }
    public List<Point3d> getPoints() { return d_points; }
}
