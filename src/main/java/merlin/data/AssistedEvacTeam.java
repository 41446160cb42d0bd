/*
 * Stores an assisted-evacuation team: its name lives in the named base object, and all other
 * values in a key-to-value map where a missing key means the property's default. Values are read
 * and written either through typed Prop objects or through generic keys, which route to the same
 * typed methods. Clone and restore copy the map so undo snapshots and live teams do not share it.
 * A static helper strips given agents from every team's assist order in the active model.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import inferno.data2.ai.AssistOccupantsOrder;
import merlin.actions.Undo;
import merlin.data.egress.agents.EgressAgent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Sets;

/** A team of occupants that assist others to evacuate, and the order in which it assists them. */
public class AssistedEvacTeam extends NamedMerlinObj implements ICompElement, IRestorable {
    static final long serialVersionUID = 1L;

    /**
     * The name is never stored in the map; reads and writes of this Prop go to getName and
     * setName.
     */
    public static final IPropertySet.Prop<String> PROP_NAME = new IPropertySet.Prop<>("AssistedEvacTeam.NAME", "");
    /** The occupants the team assists, in order. */
    public static final IPropertySet.Prop<List<EgressAgent>> PROP_OCC_ASSIST_ORDER =
        new IPropertySet.Prop<>("AssistedEvacTeam.OCC_ASSIST_ORDER", new ArrayList<>());
    /** Before version 119: the team assists every occupant that needs assistance. */
    @Deprecated
    public static final IPropertySet.Prop<Boolean> PROP_ASSIST_ALL = new IPropertySet.Prop<>("AssistedEvacTeam.ASSIST_ALL", true);
    @Deprecated
    public static final IPropertySet.Prop<AssistOccupantsOrder> PROP_ASSIST_ORDER =
        new IPropertySet.Prop<>("AssistedEvacTeam.ASSIST_ORDER", AssistOccupantsOrder.INPUT_PREFERENCE);
    @Deprecated
    public static final IPropertySet.Prop<List<EgressAgent>> PROP_OCCS_TO_ASSIST =
        new IPropertySet.Prop<>("AssistedEvacTeam.OCCS_TO_ASSIST", new ArrayList<>());

    /**
     * Lists only the name and the current assist order; the deprecated props are absent, so
     * property views do not offer them.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(PROP_NAME, PROP_OCC_ASSIST_ORDER);

    /**
     * Local values keyed by Prop key; an absent key reads as that Prop's default.
     */
    private ListMap<Object, Object> d_data = new ListMap<>();

    public AssistedEvacTeam(String name) {
        super(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertySet.Prop<T> p) {
        if (p == PROP_NAME) return (T)getName();
        return (T)d_data.getOrDefault(p.key, p.defVal);
    }

    public <T> void setProperty(IPropertySet.Prop<T> p, T v) {
        if (p == PROP_NAME) setName((String)v);
        else {
            d_data.put(p.key, v);
            // Each change of a map value fires a change event carrying the Prop as its key.
            changedEvt(p);
        }
    }

    /** Removes the local value and returns it (the default if there was none). */
    @SuppressWarnings("unchecked")
    public <T> T removeProperty(IPropertySet.Prop<T> p) {
        // Removing fires no change event.
        return d_data.containsKey(p.key) ? (T)d_data.remove(p.key) : p.defVal;
    }

    @Override
    public Set<Object> getPropTypes(int scope) { return PROP_TYPES; }

    @Override
    @SuppressWarnings("unchecked")
    public Object getProperty(Object key) {
        if (key == NAME) return getName();
        // A key that is neither NAME nor a Prop gives NOT_SUPPORTED.
        if (key instanceof IPropertySet.Prop) return getProperty((IPropertySet.Prop<Object>)key);
        return NOT_SUPPORTED;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> void setProperty(Object key, V value) {
        // A key that is neither NAME nor a Prop is ignored.
        if (key == NAME) setName((String)value);
        else if (key instanceof IPropertySet.Prop) setProperty((IPropertySet.Prop<Object>)key, (Object)value);
    }

    @Override
    public AssistedEvacTeam clone() {
        try {
            AssistedEvacTeam c = (AssistedEvacTeam)super.clone();
            // The clone gets its own map, so later edits to either team's map do not reach the
            // other.
            c.d_data = new ListMap<>(d_data);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object getRestoreObj() { return clone(); }

    @Override
    public void restoreFrom(Object obj) {
        AssistedEvacTeam src = (AssistedEvacTeam)obj;
        // Copies the snapshot's map rather than taking it, so the same snapshot can be restored
        // again.
        d_data = new ListMap<>(src.d_data);
        super.setName(src.getName());
        changedEvt();
    }

    /** Takes the agents out of the assist order of every team of the active model (with undo if asked). */
    public static void removeAgentsFromAssistedEvacTeams(Collection<EgressAgent> agents, boolean undo) {
        MerlinData data = MerlinData.getActive();
        // With no active model nothing happens.
        if (data == null) return;
        for (AssistedEvacTeam t : data.assistedEvacTeams.flatten(AssistedEvacTeam.class)) {
            List<EgressAgent> order = t.getProperty(PROP_OCC_ASSIST_ORDER);
            // Works on a copy so the stored list is not edited in place; setProperty then swaps in
            // the new list.
            List<EgressAgent> kept = new ArrayList<>(order);
            kept.removeIf(agents::contains);
            // For order [A,B,C] and agents {B}, kept is [A,C]; sizes 3 and 2 differ, so the team
            // is updated, while teams holding none of the agents get no undo entry and no event.
            if (kept.size() == order.size()) continue;
            // The undo entry is made before the new order is set, so it captures the old one.
            if (undo) Undo.insertUndoEntry_restore(data, t);
            t.setProperty(PROP_OCC_ASSIST_ORDER, kept);
        }
    }
}
