/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): navigation tools working on the stand-in cameras. */
package thunderheadeng.scene3d.navtools;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.scene3d.nativebuffered.ModelScene;

/** The owner of the view the cursor tools work in. */
public interface IToolController {
    /** The scene tools draw into, and an optional overlay scene (may be null). */
    ModelScene[] getToolScenes();

    IAnimSession getAnimSession();
}
