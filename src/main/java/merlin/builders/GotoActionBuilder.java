/*
 * Builds one of four "go to" behavior actions from targets and a waypoint gathered by clicks or by
 * setTargets; the type, fixed at construction, chooses which. A WAYPOINT click stores the point. A
 * ROOMS or EXITS click finds a filter-accepted room containing the point, or an exit door within
 * half a metre, and toggles it in the target set. ELEVATORS clicks pick nothing, so elevators
 * arrive only through setTargets. create casts the untyped set to what each action expects, and
 * isValid states per type what must be chosen.
 */
package merlin.builders;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.RefugeFilter;

/**
 * Makes the "go to" actions: a waypoint (a clicked point), elevators, rooms (those the filter
 * accepts) or exits. Clicking in the view picks the point, or toggles the room / exit door there.
 */
public class GotoActionBuilder extends ABehaviorActionBuilder implements IPointBuilder {
    public enum Type { WAYPOINT, ELEVATORS, ROOMS, EXITS }

    /** How near (metres) a click must be to a door to pick it. */
    private static final double PICK_TOL = 0.5;
    private final Type d_type;
    /**
     * Raw-typed; pointPicked applies it to rooms. A RefugeFilter is also passed on to GotoRooms
     * and makes ROOMS valid with no targets.
     */
    private final Predicate<?> d_filter;
    /**
     * Holds rooms, doors or elevators in insertion order; create casts them according to d_type.
     */
    private final Set<Object> d_targets = new LinkedHashSet<>();
    private Point3d d_point;

    public GotoActionBuilder(MerlinData data, Type type) {
        this(data, type, x -> true);
    }

    public GotoActionBuilder(MerlinData data, Type type, Predicate<?> filter) {
        super(data);
        d_type = type;
        d_filter = filter;
    }

    public Type getType() {
        return d_type;
    }

    public Predicate<?> getFilter() {
        return d_filter;
    }

    /** The chosen rooms, doors or elevators. */
    public Set<Object> getTargets() {
        return d_targets;
    }

    public void setTargets(Set<?> targets) {
        d_targets.clear();
        if (targets != null)
            d_targets.addAll(targets);
        changed(null);
    }

    public Point3d getPoint() {
        return d_point;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void pointPicked(Point3d onPlane, Point3d begin, Vector3d dir) {
        if (onPlane == null)
            return;
        d_data.beginRead();
        try {
            Object hit = null;
            if (d_type == Type.WAYPOINT) {
                d_point = onPlane;
            } else if (d_type == Type.ROOMS) {
                // If several accepted rooms contain the point, the last one iterated wins, not the
                // smallest.
                for (IEgressOccupiable r : d_data.allObjs(IEgressOccupiable.class))
                    if (contains(r, onPlane) && ((Predicate) d_filter).test(r))
                        hit = r;
            } else if (d_type == Type.EXITS) {
                // Likewise the last exit door within PICK_TOL wins, not the nearest one.
                for (EgressDoor d : d_data.allObjs(EgressDoor.class))
                    if (d.isExit() && d.getDoorGeom().distance(onPlane) < PICK_TOL)
                        hit = d;
            }
            // Toggle: remove returns true when the target was already chosen, so a second click on
            // it deselects it.
            if (hit != null && !d_targets.remove(hit))
                d_targets.add(hit);
        } finally {
            d_data.endRead();
        }
        // Listeners are notified even when nothing was hit.
        changed(null);
    }

    private static boolean contains(IEgressOccupiable r, Point3d p) {
        thunderheadeng.geometry.AABox b = r.getBounds();
        // The height test allows half a metre above and below the room bounds, and the plan test
        // uses the room loops. Null bounds count as outside.
        return b != null && p.z >= b.getMinZ() - 0.5 && p.z <= b.getMaxZ() + 0.5
                && AgentRectDropper.inside(merlin.data.egress.geom.RoomUtil.getLoops(r), p);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected IBehaviorAction create() {
        switch (d_type) {
        case WAYPOINT:
            // A copy, so the action does not share the point object held by this builder.
            return new GotoWaypoint(new Point3d(d_point));
        case ELEVATORS:
            return new GotoElevators((Set<Elevator>) (Set<?>) new LinkedHashSet<>(d_targets));
        case ROOMS:
            // Only a RefugeFilter is passed on; any other filter, including the default
            // accept-all, yields null.
            return new GotoRooms((Set<IEgressComp>) (Set<?>) new LinkedHashSet<>(d_targets), d_filter instanceof RefugeFilter ? (Predicate<IEgressOccupiable>) d_filter : null);
        default:
            // An empty target set gives GotoExits with no arguments, which matches isValid always
            // accepting EXITS.
            return d_targets.isEmpty() ? new GotoExits() : new GotoExits((Set<IEgressConnector>) (Set<?>) new LinkedHashSet<>(d_targets));
        }
    }

    @Override
    public void reset() {
        // Clears both the targets and the waypoint, whatever the type.
        d_targets.clear();
        d_point = null;
        changed(null);
    }

    @Override
    public boolean isValid() {
        switch (d_type) {
        case WAYPOINT:
            return d_point != null;
        case EXITS:
            return true;
        case ROOMS:
            // With a RefugeFilter, ROOMS is valid even with no rooms chosen.
            return !d_targets.isEmpty() || d_filter instanceof RefugeFilter;
        default:
            // ELEVATORS needs at least one target.
            return !d_targets.isEmpty();
        }
    }
}
