/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import javax.swing.JPanel;

/** The render surface: an ordinary Swing panel. Nothing is drawn on it. */
public class RenderComponent extends JPanel {
    private final RootPanel d_root = new RootPanel();

    public RenderComponent() {
        setFocusable(true);
    }

    public RootPanel getRootPanel() {
        return d_root;
    }

    /** Renders immediately (stand-in: repaints the panel). */
    public void render() {
        repaint();
    }

    public void redraw() {
        repaint();
    }
}
