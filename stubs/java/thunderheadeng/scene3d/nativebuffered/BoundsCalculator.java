/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;

/** Computes the bounds of the objects in some scenes (those that report bounds). */
public class BoundsCalculator {
    /** An object in a scene that knows its bounds. */
    public interface IBounded {
        AABox getBounds();
    }

    private final AABox d_box = new AABox();

    public void add(ModelScene scene) {
        for (Object o : scene.getObjects())
            if (o instanceof IBounded) add(((IBounded) o).getBounds());
        for (Object o : scene.getRenderableObjects())
            if (o instanceof IBounded) add(((IBounded) o).getBounds());
    }

    private void add(AABox b) {
        if (b != null && b.isValid()) d_box.add(b);
    }

    public AABox getBounds() {
        return new AABox(d_box);
    }
}
