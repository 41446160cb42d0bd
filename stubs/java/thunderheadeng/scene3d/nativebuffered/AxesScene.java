/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** The small orientation-axes overlay. */
public class AxesScene {
    private Color d_bg, d_axis, d_box, d_text;
    private Camera d_baseCamera;

    public void setBackgroundColor(Color c) { d_bg = c; }
    public void setAxisColor(Color c) { d_axis = c; }
    public void setBoxColor(Color c) { d_box = c; }
    public void setTextColor(Color c) { d_text = c; }
    public void setBaseCamera(Camera c) { d_baseCamera = c; }
    public Camera getBaseCamera() { return d_baseCamera; }
}
