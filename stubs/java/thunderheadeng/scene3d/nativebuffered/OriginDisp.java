/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** Draws the origin axes in 2D views. */
public class OriginDisp {
    private Color d_color;

    public void setColor(Color c) { d_color = c; }
    public Color getColor() { return d_color; }
}
