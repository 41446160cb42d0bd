/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** A gradient background layer. */
public class GradientBG {
    private final int d_orientation;
    private final int d_start;
    private final float d_fraction;
    private Color d_c1, d_c2;

    public GradientBG(int orientation, int start, float fraction) {
        d_orientation = orientation;
        d_start = start;
        d_fraction = fraction;
    }

    public void setColors(Color c1, Color c2) {
        d_c1 = c1;
        d_c2 = c2;
    }

    public Color[] getColors() {
        return new Color[] { d_c1, d_c2 };
    }
}
