/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

/** Renders a component's scenes into an image file (stand-in: keeps the layout only). */
public class RenderFile {
    private final RenderComponent d_comp;
    private final RootPanel d_root = new RootPanel();

    public RenderFile(RenderComponent comp) {
        d_comp = comp;
    }

    public RootPanel getRootPanel() {
        return d_root;
    }

    public RenderComponent getComponent() {
        return d_comp;
    }
}
