/*
 * Keeps a named view as a CameraRecord under PROP_STATE, reached through getCameraState and
 * setCameraState, and can mark the camera as a security camera with pan, tilt and zoom limits and
 * a rest direction. Storage, change events and undo come from ACameraObj; this class only declares
 * the Props and which of them are listed.
 */
package merlin.data.camera;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/** A saved view; a security camera also has pan, tilt and zoom ranges. */
public class Camera extends ACameraObj {
    static final long serialVersionUID = 1L;

    /** A pan, tilt or zoom range and its maximum rate. */
    public static class PTZSpec implements Serializable {
        static final long serialVersionUID = 1L;
        /**
         * Treated as plain values: equals compares all three fields, so a spec equal to the
         * default counts as default in setIfNotDefault, which compares with Objects.equals.
         */
        public final double rangeMin, rangeMax, maxSpeed;

        public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
            this.rangeMin = rangeMin;
            this.rangeMax = rangeMax;
            this.maxSpeed = maxSpeed;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PTZSpec)) return false;
            PTZSpec p = (PTZSpec)o;
            return p.rangeMin == rangeMin && p.rangeMax == rangeMax && p.maxSpeed == maxSpeed;
        }

        @Override
        public int hashCode() { return Objects.hash(rangeMin, rangeMax, maxSpeed); }
    }

    public static final IPropertySet.Prop<Boolean> PROP_SECURITY = new IPropertySet.Prop<>("Camera.SECURITY", false);
    /**
     * Default pan range is -π to π, a full turn, with a top rate of π/4; tilt below spans -π/2 to
     * π/2 and zoom 1 to 10 at rate 1.
     */
    public static final IPropertySet.Prop<PTZSpec> PROP_PAN_INFO =
        new IPropertySet.Prop<>("Camera.PAN_INFO", new PTZSpec(-Math.PI, Math.PI, Math.PI / 4));
    public static final IPropertySet.Prop<PTZSpec> PROP_TILT_INFO =
        new IPropertySet.Prop<>("Camera.TILT_INFO", new PTZSpec(-Math.PI / 2, Math.PI / 2, Math.PI / 4));
    public static final IPropertySet.Prop<PTZSpec> PROP_ZOOM_INFO = new IPropertySet.Prop<>("Camera.ZOOM_INFO", new PTZSpec(1, 10, 1));
    /** The direction the camera faces at rest. */
    public static final IPropertySet.Prop<Vector3d> PROP_PTZ_ORIENT = new IPropertySet.Prop<>("Camera.PTZ_ORIENT", new Vector3d(1, 0, 0));
    public static final IPropertySet.Prop<CameraRecord> PROP_STATE = new IPropertySet.Prop<>("Camera.STATE", null);

    /**
     * PROP_STATE is left out, so ACameraObj.getProperty answers NOT_SUPPORTED for it and it is
     * read only through getCameraState.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, PROP_SECURITY, PROP_PAN_INFO, PROP_TILT_INFO,
        PROP_ZOOM_INFO, PROP_PTZ_ORIENT);

    /**
     * The state is stored through set, which also fires a change event for PROP_STATE during
     * construction.
     */
    public Camera(String name, CameraRecord state) {
        super(name);
        set(PROP_STATE, state);
    }

    public CameraRecord getCameraState() { return get(PROP_STATE); }

    public void setCameraState(CameraRecord state) { set(PROP_STATE, state); }

    @Override
    protected Set<Object> propTypes() { return PROP_TYPES; }
}
