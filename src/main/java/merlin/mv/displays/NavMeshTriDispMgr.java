package merlin.mv.displays;

import merlin.data.MerlinData;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;

/** Shows the triangles of the navigation mesh when switched on (stand-in: remembers the setting). */
public class NavMeshTriDispMgr {
    private final MerlinData d_data;
    private final ModelScene d_scene;
    private boolean d_visible;

    public NavMeshTriDispMgr(MerlinData data, ModelScene scene) {
        d_data = data;
        d_scene = scene;
    }

    public void update(Events events) {
    }

    public void setVisible(boolean visible) {
        d_visible = visible;
    }

    public boolean isVisible() {
        return d_visible;
    }
}
