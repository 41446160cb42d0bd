package merlin.mv.tools.behaviors;

import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;
import merlin.builders.IPointBuilder;
import merlin.builders.WorkingPlane;
import merlin.mv.tools.MerlinTool;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;

/** Hands left clicks (with the point on the working plane) to a behavior builder that takes points. */
class PickFunc extends AToolFunction<MerlinTool<?>> {
    @Override
    public void mouseReleased(MerlinTool<?> tool, MouseEvent e) {
        if (!(tool.props() instanceof IPointBuilder) || !SwingUtilities.isLeftMouseButton(e))
            return;
        IPointBuilder b = (IPointBuilder) tool.props();
        CursorTool.Ray ray = tool.getPickRay(e.getPoint());
        b.pointPicked(new WorkingPlane(b.getData()).intersect(ray.begin, ray.dir), ray.begin, ray.dir);
        tool.repaint();
    }
}
