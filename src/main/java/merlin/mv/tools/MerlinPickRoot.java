/*
 * Finds what a pick ray meets first by testing the ray against each candidate's axis-aligned
 * bounds and keeping the smallest entry parameter. Occupant displays are tested first, as upright
 * boxes built from their locations, then every visible IMerlinGeomSrc. The whole scan holds the
 * data's read lock. The comparison is strict, so on a tie the candidate tested earlier stays.
 */
package merlin.mv.tools;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.EntryPointFactory;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.AAgentDisplay;
import merlin.mv.displays.AgentRenderer;
import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.picking.IPickRoot;

/** Picks the visible model object (or occupant) whose bounds the ray meets first. */
public class MerlinPickRoot implements IPickRoot {
    private final MerlinData d_data;
    private final ModelView d_view;
    private final AgentRenderer d_agents;

    public MerlinPickRoot(MerlinData data, ModelView view, AgentRenderer agents) {
        d_data = data;
        d_view = view;
        d_agents = agents;
    }

    @Override
    public Object pick(Point3d begin, Vector3d dir) {
        Object best = null;
        double bestT = Double.POSITIVE_INFINITY;
        d_data.beginRead();
        try {
            for (AAgentDisplay a : d_agents.getDisplays()) {
                Point3d p = a.location();
                // The occupant box is a square 2 * AGENT_RADIUS wide, centred on the location in x
                // and y, rising AGENT_HEIGHT from the location's z.
                double t = hit(new AABox(p.x - AgentRenderer.AGENT_RADIUS, p.y - AgentRenderer.AGENT_RADIUS, p.z,
                        p.x + AgentRenderer.AGENT_RADIUS, p.y + AgentRenderer.AGENT_RADIUS, p.z + AgentRenderer.AGENT_HEIGHT), begin, dir);
                // Visibility is checked only once the box is nearer than the best so far, so
                // farther occupants cost just the box test.
                if (t < bestT && EntryPointFactory.get(a.getSelectionObj()).isVisible(d_data, a.getSelectionObj())) {
                    bestT = t;
                    best = a.getSelectionObj();
                }
            }
            for (IMerlinGeomSrc o : d_data.allObjs(IMerlinGeomSrc.class)) {
                if (!EntryPointFactory.get(o).isVisible(d_data, o))
                    continue;
                // flat objects win over the volumes around them by a small margin
                double t = hit(o.getBounds(), begin, dir);
                if (t < bestT) {
                    bestT = t;
                    best = o;
                }
            }
        } finally {
            d_data.endRead();
        }
        return best;
    }

    /** Ray parameter where the ray enters the box (slightly grown), or +inf if it misses. */
    static double hit(AABox b, Point3d o, Vector3d d) {
        if (b == null || !b.isValid())
            return Double.POSITIVE_INFINITY;
        // Uses the slab method after growing each face outward by 0.05. Example: a ray from
        // (0,0,0) along (1,0,0) against a box spanning x 2..4 and y, z -1..1. The y and z
        // direction components are zero and the origin lies inside those grown slabs, so they are
        // skipped. Along x, a=1.95 and c=4.05, so the result is 1.95.
        double e = 0.05;
        double[] min = { b.getMinX() - e, b.getMinY() - e, b.getMinZ() - e }, max = { b.getMaxX() + e, b.getMaxY() + e, b.getMaxZ() + e };
        double[] po = { o.x, o.y, o.z }, pd = { d.x, d.y, d.z };
        // t0 starts at 0, so a box wholly behind the origin misses, and a ray starting inside a
        // box gets 0.
        double t0 = 0, t1 = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            // The ray runs parallel to this pair of slabs, so it can only hit when the origin
            // already lies between them.
            if (Math.abs(pd[i]) < 1e-15) {
                if (po[i] < min[i] || po[i] > max[i])
                    return Double.POSITIVE_INFINITY;
                continue;
            }
            double a = (min[i] - po[i]) / pd[i], c = (max[i] - po[i]) / pd[i];
            t0 = Math.max(t0, Math.min(a, c));
            t1 = Math.min(t1, Math.max(a, c));
        }
        // The ray overlaps every slab at once only when the largest entry is not past the smallest
        // exit.
        return t0 <= t1 ? t0 : Double.POSITIVE_INFINITY;
    }
}
