package merlin.mv.displays;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import merlin.data.egress.agents.OccProfile;

/**
 * The display of one occupant. Subclasses supply the occupant's data; the renderer reads it
 * through these hooks. (The native peer of the original renderer is not needed by the stand-in.)
 */
public abstract class AAgentDisplay {
    private Object d_nativeClass;

    /** The class the renderer uses for this display. */
    protected Object resolveNativeClass() {
        return getClass();
    }

    /** Called by subclasses once their fields are set. */
    protected void nativeConstructed(Object nativeClass) {
        d_nativeClass = nativeClass;
    }

    protected abstract AgentDisplayType getDisplayType();

    protected abstract long getProfileSeed();

    protected abstract long getOrientSeed();

    protected abstract Point3d getLocation();

    protected abstract OccProfile getProfile();

    protected abstract boolean isTestAgent();

    public abstract Point3f getColor();

    public abstract Point3f getGroupColor();

    public abstract Point3f getGroupTemplateColor();

    public abstract Object getSelectionObj();

    /** The location, for the renderer and the bounds. */
    public Point3d location() {
        return getLocation();
    }
}
