/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A view of a scene in a render component; its camera is always the scene's current camera. */
public class View {
    private final RenderComponent d_comp;
    private final ModelScene d_scene;

    public View(RenderComponent comp, ModelScene scene) {
        d_comp = comp;
        d_scene = scene;
    }

    public Camera getCamera() {
        return d_scene.getCamera();
    }

    public ModelScene getScene() {
        return d_scene;
    }

    public RenderComponent getComponent() {
        return d_comp;
    }

    /** The pick ray through a pixel of the component. */
    public void getPickRay(double x, double y, Point3d begin, Vector3d dir) {
        getCamera().getPickRay(x, y, d_comp.getWidth(), d_comp.getHeight(), begin, dir);
    }
}
