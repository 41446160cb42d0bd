/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

/** The root layer of a render target; holds the layout of render layers. */
public class RootPanel {
    private OverlayLayout d_layout;

    public void setLayoutManager(OverlayLayout layout) {
        d_layout = layout;
    }

    public OverlayLayout getLayoutManager() {
        return d_layout;
    }
}
