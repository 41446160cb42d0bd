package merlin.builders;

import java.util.Collection;
import merlin.actions.AddObject;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

/** Adds new egress components (rooms, doors, stairs, ...) to the model. Call inside beginWrite and Undo.begin/end. */
public class NewCompUtil {
    /** Adds the components to the active floor's working group (or the floors' root); updates the topology if asked. */
    public static void addEgressComps(MerlinData data, boolean updateTopology, Collection<? extends ICompElement> comps) {
        if (comps.isEmpty())
            return;
        Composite<?> parent = getNewCompParent(data);
        AddObject.add(data, parent, parent.size(), comps);
        if (updateTopology)
            data.updateTopology();
    }

    public static Composite<?> getNewCompParent(MerlinData data) {
        Floor f = data.activeFloor();
        if (f != null && f.getWorkingGeomGroup() != null)
            return f.getWorkingGeomGroup();
        return f != null ? f : data.floors;
    }
}
