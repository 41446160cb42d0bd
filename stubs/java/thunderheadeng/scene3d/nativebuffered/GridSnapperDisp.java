/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** Draws the snap grid in 2D views. */
public class GridSnapperDisp {
    private double d_spacing;
    private Color d_gridColor, d_pointColor;

    public GridSnapperDisp(double spacing) {
        d_spacing = spacing;
    }

    public void setSpacing(double spacing) { d_spacing = spacing; }
    public double getSpacing() { return d_spacing; }

    public void setColors(Color grid, Color points) {
        d_gridColor = grid;
        d_pointColor = points;
    }
}
