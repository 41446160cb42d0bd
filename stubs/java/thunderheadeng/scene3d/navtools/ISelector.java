/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): navigation tools working on the stand-in cameras. */
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;

/** Applies a pick to the selection (the picked object may be null: clicked on nothing). */
public interface ISelector {
    void select(Object picked, MouseEvent e);
}
