/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of render layers drawn on top of each other. */
public class OverlayLayout {
    private final List<Object> d_layers = new ArrayList<>();

    public void add(Object layer) {
        d_layers.add(layer);
    }

    /** Adds a layer in a corner box of the given size (fractions of the view). */
    public void add(Object layer, int corner, float w, float h) {
        d_layers.add(layer);
    }

    public List<Object> getLayers() {
        return d_layers;
    }
}
