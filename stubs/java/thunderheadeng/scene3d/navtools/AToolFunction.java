/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): navigation tools working on the stand-in cameras. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/** What a cursor tool does with the mouse and keys. Every hook does nothing unless overridden. */
public abstract class AToolFunction<T extends CursorTool> {
    public Cursor getCursor(T tool) {
        return null;
    }

    public void activate(T tool) {
    }

    public void deactivate(T tool) {
    }

    public void mousePressed(T tool, MouseEvent e) {
    }

    public void mouseReleased(T tool, MouseEvent e) {
    }

    public void mouseClicked(T tool, MouseEvent e) {
    }

    public void mouseMoved(T tool, MouseEvent e) {
    }

    public void mouseDragged(T tool, MouseEvent e) {
    }

    public void mouseWheelMoved(T tool, MouseWheelEvent e) {
    }

    public void keyPressed(T tool, KeyEvent e) {
    }

    public void keyReleased(T tool, KeyEvent e) {
    }
}
