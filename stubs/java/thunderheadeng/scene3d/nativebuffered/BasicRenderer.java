/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A render layer drawing some scenes (and tools) with a camera. */
public class BasicRenderer {
    private final Camera d_camera;
    private final List<Object> d_items = new ArrayList<>();

    public BasicRenderer() {
        this((Camera) null);
    }

    public BasicRenderer(ModelScene... scenes) {
        this((Camera) null, scenes);
    }

    public BasicRenderer(Camera camera, ModelScene... scenes) {
        d_camera = camera;
        d_items.addAll(Arrays.asList(scenes));
    }

    public void add(Object item) {
        d_items.add(item);
    }

    public void clear() {
        d_items.clear();
    }

    public Camera getCamera() {
        return d_camera;
    }

    public List<Object> getItems() {
        return d_items;
    }
}
