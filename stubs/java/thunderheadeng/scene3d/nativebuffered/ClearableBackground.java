/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

/** A layer that clears the colour and/or depth buffer. */
public class ClearableBackground {
    public final boolean clearColor;
    public final boolean clearDepth;

    public ClearableBackground(boolean clearColor, boolean clearDepth) {
        this.clearColor = clearColor;
        this.clearDepth = clearDepth;
    }
}
