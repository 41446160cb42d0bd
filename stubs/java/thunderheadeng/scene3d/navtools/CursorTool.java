/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): navigation tools working on the stand-in cameras. */
package thunderheadeng.scene3d.navtools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.View;

/** A tool driven by the mouse over a view; hands the events to its function. */
public class CursorTool extends Tool implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
    /** A pick ray: a start point and a unit direction. */
    public static class Ray {
        public final Point3d begin = new Point3d();
        public final Vector3d dir = new Vector3d();
    }

    /** A cursor position: the screen point and where it was taken. */
    public static class CursorPoint {
        public final Point referenceSnap = new Point();
        public final Point3d point = new Point3d();
    }

    private final IToolController d_controller;
    @SuppressWarnings("rawtypes")
    private final AToolFunction d_func;
    private View d_view;
    private boolean d_guidesVisible;
    private boolean d_pointerVisible = true;
    private final CursorPoint d_p1 = new CursorPoint();
    private final CursorPoint d_p2 = new CursorPoint();

    public CursorTool(IToolController controller, AToolFunction<?> func) {
        d_controller = controller;
        d_func = func;
    }

    public AToolFunction<?> getFunction() {
        return d_func;
    }

    public IToolController getController() {
        return d_controller;
    }

    public void setView(View view) {
        d_view = view;
    }

    public View getView() {
        return d_view;
    }

    public Camera getCamera() {
        return d_view == null ? null : d_view.getCamera();
    }

    public void setGuidesVisible(boolean b) {
        d_guidesVisible = b;
    }

    public boolean isGuidesVisible() {
        return d_guidesVisible;
    }

    public void setPointerVisible(boolean b) {
        d_pointerVisible = b;
    }

    public boolean isPointerVisible() {
        return d_pointerVisible;
    }

    /** Where the last button press was. */
    public CursorPoint getP1() {
        return d_p1;
    }

    /** Where the cursor is now. */
    public CursorPoint getP2() {
        return d_p2;
    }

    /** The ray from the camera through a point of the component. */
    public Ray getPickRay(Point p) {
        Ray ray = new Ray();
        Component c = getAttachedComponent();
        Camera cam = getCamera();
        if (cam != null)
            cam.getPickRay(p.x, p.y, c == null ? 0 : c.getWidth(), c == null ? 0 : c.getHeight(), ray.begin, ray.dir);
        return ray;
    }

    public void repaint() {
        if (getAttachedComponent() != null)
            getAttachedComponent().repaint();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void activate() {
        Component c = getAttachedComponent();
        if (c != null) {
            c.addMouseListener(this);
            c.addMouseMotionListener(this);
            c.addMouseWheelListener(this);
            c.addKeyListener(this);
            Cursor cur = d_func.getCursor(this);
            c.setCursor(cur);
        }
        d_func.activate(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deactivate() {
        d_func.deactivate(this);
        Component c = getAttachedComponent();
        if (c != null) {
            c.removeMouseListener(this);
            c.removeMouseMotionListener(this);
            c.removeMouseWheelListener(this);
            c.removeKeyListener(this);
            c.setCursor(null);
        }
    }

    private void track(CursorPoint cp, MouseEvent e) {
        cp.referenceSnap.setLocation(e.getPoint());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void mousePressed(MouseEvent e) {
        if (getAttachedComponent() != null) getAttachedComponent().requestFocusInWindow();
        track(d_p1, e);
        track(d_p2, e);
        d_func.mousePressed(this, e);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void mouseReleased(MouseEvent e) {
        track(d_p2, e);
        d_func.mouseReleased(this, e);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void mouseClicked(MouseEvent e) {
        d_func.mouseClicked(this, e);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void mouseDragged(MouseEvent e) {
        track(d_p2, e);
        d_func.mouseDragged(this, e);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void mouseMoved(MouseEvent e) {
        track(d_p2, e);
        d_func.mouseMoved(this, e);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void mouseWheelMoved(MouseWheelEvent e) {
        d_func.mouseWheelMoved(this, e);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void keyPressed(KeyEvent e) {
        d_func.keyPressed(this, e);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void keyReleased(KeyEvent e) {
        d_func.keyReleased(this, e);
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }
}
