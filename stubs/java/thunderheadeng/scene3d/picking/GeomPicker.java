/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): picking by rays from the stand-in cameras. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import thunderheadeng.scene3d.nativebuffered.View;

/** Picks objects of a pick root along rays through a view. */
public class GeomPicker {
    private final IPickRoot d_root;
    private final View d_view;

    public GeomPicker(IPickRoot root, View view) {
        d_root = root;
        d_view = view;
    }

    public View getView() {
        return d_view;
    }

    public IPickRoot getRoot() {
        return d_root;
    }

    public Object pick(Point3d begin, Vector3d dir) {
        return d_root.pick(begin, dir);
    }
}
