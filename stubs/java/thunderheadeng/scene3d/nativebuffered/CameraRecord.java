/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A saved camera state (location, reference point, up, zoom, clip range and frustum). */
public class CameraRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    public Point3d loc = new Point3d();
    public Point3d ref = new Point3d();
    public Vector3d up = new Vector3d(0, 0, 1);
    public double zoom = 1;
    public javax.vecmath.Point2d zoomLoc = new javax.vecmath.Point2d(); // the zoom centre on the view plane (2D: WriteViews, WriteMesh)
    public double near;
    public double far;
    public Serializable frustum;
}
