/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): navigation tools working on the stand-in cameras. */
package thunderheadeng.scene3d.navtools;

import java.net.URL;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Helpers for the navigation tools. */
public class NavtoolUtil {
    /** The usual 3D navigation: left button selects, right orbits, middle drags, wheel zooms. */
    public static CompositeFunc<CursorTool> newCompositeNav3DTool(AToolFunction<?> orbit, AToolFunction<?> zoom,
            AToolFunction<?> drag, SelectionFunc select) {
        return new CompositeFunc<>(select, orbit, drag, zoom);
    }

    static Icon icon(String name) {
        URL url = ClassLoader.getSystemResource("thunderheadeng/gui/graphics/" + name);
        return url == null ? null : new ImageIcon(url);
    }
}
