package merlin.builders;

import java.util.Collection;
import java.util.Collections;
import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.geom.AEgressComp;
import merlin.unitsystem.SIUS;
import thunderheadeng.geometry.AABox;

/** Adds new egress components (rooms, doors, stairs, ...) to the model. Call inside beginWrite and Undo.begin/end. */
public class NewCompUtil {
    /**
     * Adds each component to the working group of the floor that holds it (see getFloor), else of the active floor
     * (or the floors' root); updates the topology if asked.
     */
    public static void addEgressComps(MerlinData data, boolean updateTopology, Collection<? extends ICompElement> comps) {
        if (comps.isEmpty())
            return;
        for (ICompElement c : comps) {
            Floor f = c instanceof AEgressComp ? getFloor(data, ((AEgressComp) c).getBounds()) : null;
            Composite<?> parent = f != null ? f.getWorkingGeomGroup() : getNewCompParent(data);
            AddObject.add(data, parent, parent.size(), Collections.singletonList(c));
        }
        if (updateTopology)
            Undo.updateTopology(data);
    }

    public static Composite<?> getNewCompParent(MerlinData data) {
        Floor f = data.activeFloor();
        if (f != null && f.getWorkingGeomGroup() != null)
            return f.getWorkingGeomGroup();
        return f != null ? f : data.floors;
    }

    /** Moves each floors' component of comps that another floor holds now (see getFloor) to that floor. */
    public static void sortEgressComps(MerlinData data, Collection<?> comps) {
        for (Object o : comps) {
            Object parent = data.hierarchy.getParent(o);
            if (!(o instanceof AEgressComp) || !(parent instanceof Composite) || !data.hierarchy.isDescendent(data.floors, o))
                continue;
            Floor f = getFloor(data, ((AEgressComp) o).getBounds());
            if (f == null || data.hierarchy.isDescendent(f, o))
                continue;
            Undo.insertUndoEntry_add(data, o);
            ((Composite<?>) parent).remove(o);
            AddObject.add(data, f.getWorkingGeomGroup(), f.getWorkingGeomGroup().size(), (ICompElement) o);
        }
    }

    /**
     * The floor that holds a component of these bounds if the floor options sort components, else null: the highest
     * floor at or below its bottom (else the lowest floor). If the options create floors, a floor is first added at
     * its top and at its bottom where they lie outside the floor height of the floor that holds them.
     */
    static Floor getFloor(MerlinData data, AABox b) {
        FloorSort opts = data.floorSortOptions;
        if (!opts.get(FloorSort.AUTO_SELECT_FLOOR))
            return null;
        double height = opts.get(FloorSort.MIN_AUTO_FLOOR_DIST).getValue(SIUS.unit(0));
        for (double z : new double[] { b.getMaxZ(), b.getMinZ() }) {
            if (opts.get(FloorSort.AUTO_CREATE_FLOOR) && Math.abs(z - z(floorAt(data, z))) >= height)
                AddObject.add(data, data.floors, data.floors.size(), new Floor(String.format(Intl.intl("Floor %.1f m"), z), SIUS.newud(z, 0)));
        }
        return floorAt(data, b.getMinZ());
    }

    /** The highest floor at or below z, else the lowest floor. */
    private static Floor floorAt(MerlinData data, double z) {
        Floor below = null, lowest = data.activeFloor();
        for (Floor f : data.floors.getMembers(Floor.class)) {
            if (z(f) <= z + 1e-6 && (below == null || z(f) > z(below)))
                below = f;
            if (z(f) < z(lowest))
                lowest = f;
        }
        return below != null ? below : lowest;
    }

    private static double z(Floor f) {
        return f.getWorkingZ().getValue(SIUS.unit(0));
    }
}
