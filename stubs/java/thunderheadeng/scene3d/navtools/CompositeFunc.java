/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): navigation tools working on the stand-in cameras. */
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import javax.swing.SwingUtilities;

/** Hands the left button to one function, the right to a second, the middle to a third and the wheel to a fourth. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CompositeFunc<T extends CursorTool> extends AToolFunction<T> {
    private final AToolFunction d_left, d_right, d_middle, d_wheel;
    private AToolFunction d_active;

    public CompositeFunc(AToolFunction<?> left, AToolFunction<?> right, AToolFunction<?> middle, AToolFunction<?> wheel) {
        d_left = left;
        d_right = right;
        d_middle = middle;
        d_wheel = wheel;
    }

    private AToolFunction pick(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) return d_right;
        if (SwingUtilities.isMiddleMouseButton(e)) return d_middle;
        return d_left;
    }

    @Override
    public void activate(T tool) {
        d_left.activate(tool);
    }

    @Override
    public void deactivate(T tool) {
        d_left.deactivate(tool);
    }

    @Override
    public void mousePressed(T tool, MouseEvent e) {
        d_active = pick(e);
        d_active.mousePressed(tool, e);
    }

    @Override
    public void mouseReleased(T tool, MouseEvent e) {
        (d_active != null ? d_active : pick(e)).mouseReleased(tool, e);
        d_active = null;
    }

    @Override
    public void mouseClicked(T tool, MouseEvent e) {
        pick(e).mouseClicked(tool, e);
    }

    @Override
    public void mouseDragged(T tool, MouseEvent e) {
        (d_active != null ? d_active : pick(e)).mouseDragged(tool, e);
    }

    @Override
    public void mouseMoved(T tool, MouseEvent e) {
        d_left.mouseMoved(tool, e);
    }

    @Override
    public void mouseWheelMoved(T tool, MouseWheelEvent e) {
        d_wheel.mouseWheelMoved(tool, e);
    }
}
