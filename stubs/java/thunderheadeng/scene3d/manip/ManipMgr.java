/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): manipulation of objects by handles in the view. */
package thunderheadeng.scene3d.manip;

import java.util.ArrayList;
import java.util.List;
import thunderheadeng.geometry.IMutableGeomSrc;

/**
 * Keeps track of the object being dragged by its handles in the view and tells listeners
 * when a drag starts and ends. The stand-in draws no handles, so nothing starts a drag.
 */
public class ManipMgr {
    /** Told when a manipulation begins and ends. */
    public interface IManipListener {
        void manipStarted(ManipMgr mgr, Object obj);

        void manipEnded(ManipMgr mgr, Object obj, boolean commit);
    }

    private final Object d_displays;
    private final List<IManipListener> d_listeners = new ArrayList<>();
    private Object d_manipulated;
    private IMutableGeomSrc d_current;

    public ManipMgr(Object displays) {
        d_displays = displays;
    }

    public void addListener(IManipListener l) {
        d_listeners.add(l);
    }

    public void removeListener(IManipListener l) {
        d_listeners.remove(l);
    }

    public boolean isManipulating(Object obj) {
        return d_manipulated != null && d_manipulated == obj;
    }

    public IMutableGeomSrc getCurrentManipObj() {
        return d_current;
    }
}
