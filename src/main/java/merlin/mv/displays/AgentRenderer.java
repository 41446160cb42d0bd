/*
 * Holds the occupant displays and the draw settings for the occupant renderer, and computes the
 * box around all occupants.
 */
package merlin.mv.displays;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.function.Supplier;
import javax.vecmath.Point3d;
import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.Camera;

/** Draws the occupants (stand-in: keeps their displays and the draw settings; reports their bounds). */
public class AgentRenderer implements BoundsCalculator.IBounded {
    /** Half the size of an occupant's box, in metres. */
    public static final double AGENT_RADIUS = 0.25, AGENT_HEIGHT = 1.8;
    private final Supplier<Camera> d_camera;
    /**
     * A copy-on-write list, so getBounds can iterate while displays are added or removed.
     * getDisplays hands out this same live list.
     */
    private final List<AAgentDisplay> d_displays = new CopyOnWriteArrayList<>();
    private boolean d_immediate;
    private boolean d_hwVP10, d_hwGLSL140;
    private long d_maxVBSize;
    /**
     * Stored as an ordinal, so this default is 4.
     */
    private int d_agentType = AgentDisplayType.CYLINDERS.ordinal();
    /**
     * Defaults to 0, profile colour.
     */
    private int d_colorBy;

    public AgentRenderer(Supplier<Camera> camera) {
        d_camera = camera;
    }

    public void add(AAgentDisplay d) {
        d_displays.add(d);
    }

    public void remove(AAgentDisplay d) {
        d_displays.remove(d);
    }

    public void clear() {
        d_displays.clear();
    }

    public List<AAgentDisplay> getDisplays() {
        return d_displays;
    }

    public void forceImmediate(boolean b) { d_immediate = b; }

    public void enableHardwareSkinning(boolean vp10, boolean glsl140) {
        d_hwVP10 = vp10;
        d_hwGLSL140 = glsl140;
    }

    public void setMaxVBSize(long size) { d_maxVBSize = size; }

    /** One of the AgentDisplayType ordinals. */
    public void setAgentType(int type) { d_agentType = type; }

    public int getAgentType() { return d_agentType; }

    /** 0 profile colour, 1 movement group, 2 movement group template. */
    public void setAgentColorBy(int colorBy) { d_colorBy = colorBy; }

    public int getAgentColorBy() { return d_colorBy; }

    /**
     * Read through the supplier on every call, so it follows whichever camera the supplier
     * currently returns.
     */
    public Camera getCamera() { return d_camera.get(); }

    @Override
    public AABox getBounds() {
        // With no displays, the result is a fresh AABox.
        AABox box = new AABox();
        for (AAgentDisplay d : d_displays)
            box.add(bounds(d.location()));
        return box;
    }

    /**
     * A box 0.5 wide in x and y, centred on p, rising AGENT_HEIGHT above p.z. For example,
     * p=(1,2,0) gives (0.75,1.75,0) to (1.25,2.25,1.8).
     */
    static AABox bounds(Point3d p) {
        return new AABox(p.x - AGENT_RADIUS, p.y - AGENT_RADIUS, p.z, p.x + AGENT_RADIUS, p.y + AGENT_RADIUS, p.z + AGENT_HEIGHT);
    }
}
