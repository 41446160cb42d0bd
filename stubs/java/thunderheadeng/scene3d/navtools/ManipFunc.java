/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): navigation tools working on the stand-in cameras. */
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.picking.GeomPicker;

/** Drags the handles of the manipulated objects. The stand-in draws no handles, so nothing is ever grabbed. */
public class ManipFunc extends AToolFunction<CursorTool> {
    private final IToolController d_controller;
    private final ManipMgr d_mgr;
    private final GeomPicker d_picker;
    private final int d_handleSize;
    private final Object d_units;

    public ManipFunc(IToolController controller, ManipMgr mgr, GeomPicker picker, int handleSize, Object units) {
        d_controller = controller;
        d_mgr = mgr;
        d_picker = picker;
        d_handleSize = handleSize;
        d_units = units;
    }

    /** Whether a press at this event grabs a handle. */
    public boolean grabs(CursorTool tool, MouseEvent e) {
        return false;
    }

    /** The manipulator first, else another function. */
    static class OrElse extends AToolFunction<CursorTool> {
        private final ManipFunc d_manip;
        @SuppressWarnings("rawtypes")
        private final AToolFunction d_other;
        private boolean d_grabbed;

        OrElse(ManipFunc manip, AToolFunction<?> other) {
            d_manip = manip;
            d_other = other;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void mousePressed(CursorTool tool, MouseEvent e) {
            d_grabbed = d_manip.grabs(tool, e);
            (d_grabbed ? d_manip : d_other).mousePressed(tool, e);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void mouseDragged(CursorTool tool, MouseEvent e) {
            (d_grabbed ? d_manip : d_other).mouseDragged(tool, e);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void mouseReleased(CursorTool tool, MouseEvent e) {
            (d_grabbed ? d_manip : d_other).mouseReleased(tool, e);
            d_grabbed = false;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void mouseMoved(CursorTool tool, MouseEvent e) {
            d_other.mouseMoved(tool, e);
        }
    }
}
