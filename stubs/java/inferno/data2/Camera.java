/* Stand-in for the simulator engine (inferno.data2): a security camera, a property set. */
package inferno.data2;

import java.util.HashMap;
import java.util.Map;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import thunderheadeng.util.IPropertySet;

public class Camera implements IPropertySet {
	public enum Type { ORTHO, PERSPECTIVE }

	public static class PTZSpec {
		public final double rangeMin, rangeMax, maxSpeed;

		public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.maxSpeed = maxSpeed;
		}
	}

	public static final Prop<String> PROP_NAME = new Prop<>("name", "");
	public static final Prop<Type> PROP_TYPE = new Prop<>("type", Type.PERSPECTIVE);
	public static final Prop<Point3d> PROP_LOC = new Prop<>("loc", new Point3d());
	public static final Prop<Point3d> PROP_REF = new Prop<>("ref", new Point3d());
	public static final Prop<Vector3d> PROP_UP = new Prop<>("up", new Vector3d(0, 0, 1));
	public static final Prop<Double> PROP_ZOOM = new Prop<>("zoom", 1.0);
	public static final Prop<Point2d> PROP_ZOOM_LOC = new Prop<>("zoomLoc", new Point2d());
	public static final Prop<Double> PROP_FOV = new Prop<>("fov", Math.PI / 4);
	public static final Prop<Boolean> PROP_SECURITY = new Prop<>("security", false);
	public static final Prop<PTZSpec> PROP_PAN_INFO = new Prop<>("pan", null);
	public static final Prop<PTZSpec> PROP_TILT_INFO = new Prop<>("tilt", null);
	public static final Prop<PTZSpec> PROP_ZOOM_INFO = new Prop<>("zoomInfo", null);
	public static final Prop<Vector3d> PROP_PTZ_ORIENT = new Prop<>("ptzOrient", new Vector3d(1, 0, 0));

	public final int index;
	private final Map<Prop<?>, Object> d_vals = new HashMap<>();

	public Camera(int index) {
		this.index = index;
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		d_vals.put(prop, val);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		d_vals.remove(prop);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Prop<T> prop) {
		return d_vals.containsKey(prop) ? (T) d_vals.get(prop) : prop.defVal;
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_vals.containsKey(prop);
	}
}
