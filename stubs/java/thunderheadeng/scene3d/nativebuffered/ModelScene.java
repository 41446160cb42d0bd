/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** A scene: a camera, draw options and the objects shown in it. */
public class ModelScene {
    private Camera d_camera;
    private SceneRenderOptions d_drawProps = new SceneRenderOptions();
    private final List<Object> d_objects = new CopyOnWriteArrayList<>();
    private final List<Object> d_renderables = new CopyOnWriteArrayList<>();
    private boolean d_immediate;

    public Camera getCamera() {
        return d_camera;
    }

    public void setCamera(Camera camera) {
        d_camera = camera;
    }

    public SceneRenderOptions getDrawProps() {
        return d_drawProps;
    }

    public void setDrawProps(SceneRenderOptions props) {
        d_drawProps = props;
    }

    public void addObjects(Object... objs) {
        for (Object o : objs)
            if (o instanceof Collection) d_objects.addAll((Collection<?>) o);
            else if (o != null) d_objects.add(o);
    }

    public void removeObjects(Object... objs) {
        for (Object o : objs)
            if (o instanceof Collection) d_objects.removeAll((Collection<?>) o);
            else d_objects.remove(o);
    }

    public void addRenderableObjects(Object... objs) {
        for (Object o : objs)
            if (o != null && !d_renderables.contains(o)) d_renderables.add(o);
    }

    public void removeRenderableObjects(Object... objs) {
        d_renderables.removeAll(Arrays.asList(objs));
    }

    public List<Object> getObjects() {
        return d_objects;
    }

    public List<Object> getRenderableObjects() {
        return d_renderables;
    }

    public void forceImmediate(boolean force) {
        d_immediate = force;
    }

    public boolean isImmediate() {
        return d_immediate;
    }
}
