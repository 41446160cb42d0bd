/*
 * Keeps a movement group: a composite of proxies, each wrapping one EgressAgent, plus group
 * settings (colour, leader, template colour, spacing and slowdown) held in a key-value map.
 * newGroup builds a group from agents, and loadTemplate then copies a group type's settings onto
 * it while keeping the members. The typed getProperty/setProperty pair reads and writes that map,
 * with the name going to the composite's own name. The untyped pair routes Prop keys there, keeps
 * the enabled flag in its own field and passes the rest to the superclass. OccGroupComp is the
 * folder type that holds the groups.
 */
package merlin.data;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.egress.agents.EgressAgent;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Sets;

/** A movement group: occupants (held through proxies) that move together. */
public class OccGroupObj extends GeomComposite<Proxy<EgressAgent>> implements IRestorable {
    static final long serialVersionUID = 1L;

    public static final IPropertySet.Prop<String> PROP_NAME = new IPropertySet.Prop<>("OccGroupObj.NAME", "");
    public static final IPropertySet.Prop<Color> PROP_COLOR = new IPropertySet.Prop<>("OccGroupObj.COLOR", Color.RED);
    /** The colour of the template the group was made from. */
    public static final IPropertySet.Prop<Color> PROP_TEMPLATE_COLOR = new IPropertySet.Prop<>("OccGroupObj.TEMPLATE_COLOR", null);
    public static final IPropertySet.Prop<EgressAgent> PROP_GROUP_LEADER = new IPropertySet.Prop<>("OccGroupObj.GROUP_LEADER", null);
    public static final IPropertySet.Prop<Boolean> PROP_REQUIRES_GROUP_LEADER = new IPropertySet.Prop<>("OccGroupObj.REQUIRES_GROUP_LEADER", false);
    /** How far members may get from each other before they wait. */
    public static final IPropertySet.Prop<UnitDouble> PROP_MAX_DISTANCE = new IPropertySet.Prop<>("OccGroupObj.MAX_DISTANCE", new UnitDouble(2.0, SI.METER));
    /** How long members slow down to let the group gather. */
    public static final IPropertySet.Prop<UnitDouble> PROP_SLOWDOWN_TIME = new IPropertySet.Prop<>("OccGroupObj.SLOWDOWN_TIME", new UnitDouble(5.0, SI.SECOND));

    /**
     * Only these keys are reported by getPropTypes, whatever the scope; PROP_TEMPLATE_COLOR is
     * absent, so loadTemplate sets it but it is not listed with the others.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(PROP_NAME, PROP_COLOR, PROP_GROUP_LEADER,
        PROP_REQUIRES_GROUP_LEADER, PROP_MAX_DISTANCE, PROP_SLOWDOWN_TIME, MerlinData.VISIBILITY, MerlinData.ENABLED);

    /**
     * Shared by all groups; only setRandomColor draws from it.
     */
    private static final Random s_random = new Random();

    /**
     * Values of every typed property except the name, keyed by Prop.key; a key with no entry reads
     * as the Prop's default.
     */
    private ListMap<Object, Object> d_data = new ListMap<>();
    /**
     * Kept outside d_data and reached through MerlinData.ENABLED in the untyped
     * getProperty/setProperty.
     */
    private boolean d_enabled = true;

    public OccGroupObj() {
        super(Intl.intl("Group"));
    }

    /** A new group of the agents. */
    public static OccGroupObj newGroup(String name, List<EgressAgent> members, Color color, EgressAgent leader) {
        OccGroupObj g = new OccGroupObj();
        g.setName(name);
        // A null colour leaves PROP_COLOR unset, so the group reads as the default red.
        if (color != null) g.setProperty(PROP_COLOR, color);
        g.setProperty(PROP_GROUP_LEADER, leader);
        // Each agent gets its own new Proxy, so the group holds wrappers rather than the agents
        // themselves.
        for (EgressAgent a : members) g.add(new Proxy<>(a));
        return g;
    }

    /** Takes the group properties of the template (the members stay). */
    public void loadTemplate(OccGroupTypeObj template, List<EgressAgent> members) {
        pauseUpdates();
        // The template's colour goes to PROP_TEMPLATE_COLOR; the group's own PROP_COLOR is left as
        // it is.
        setProperty(PROP_TEMPLATE_COLOR, template.getProperty(PROP_COLOR));
        setProperty(PROP_REQUIRES_GROUP_LEADER, template.getProperty(PROP_REQUIRES_GROUP_LEADER));
        setProperty(PROP_MAX_DISTANCE, template.getProperty(PROP_MAX_DISTANCE));
        setProperty(PROP_SLOWDOWN_TIME, template.getProperty(PROP_SLOWDOWN_TIME));
        // A leader is picked only when the template requires one, none is set yet and there is at
        // least one member; the first member in the list is chosen, e.g. members [A, B] with no
        // leader gives A.
        if (getProperty(PROP_REQUIRES_GROUP_LEADER) && getProperty(PROP_GROUP_LEADER) == null && !members.isEmpty())
            setProperty(PROP_GROUP_LEADER, members.get(0));
        resumeUpdates();
    }

    public void setRandomColor() {
        // Random hue with fixed saturation 0.8 and brightness 0.9, so every random colour is
        // strong and bright.
        setProperty(PROP_COLOR, Color.getHSBColor(s_random.nextFloat(), 0.8f, 0.9f));
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertySet.Prop<T> p) {
        // The name is not kept in d_data; it is the composite's own name, so both ways of reading
        // it agree.
        if (p == PROP_NAME) return (T)getName();
        return (T)d_data.getOrDefault(p.key, p.defVal);
    }

    public <T> void setProperty(IPropertySet.Prop<T> p, T v) {
        if (p == PROP_NAME) {
            setName((String)v);
            return;
        }
        // Stores under p.key, then fires a change event keyed by the Prop itself.
        d_data.put(p.key, v);
        changedEvt(p);
    }

    /** Removes the local value of the property and returns it (the default if there was none). */
    @SuppressWarnings("unchecked")
    public <T> T removeProperty(IPropertySet.Prop<T> p) {
        // Unlike setProperty this fires no change event; with no local entry it returns p.defVal
        // without touching the map.
        return d_data.containsKey(p.key) ? (T)d_data.remove(p.key) : p.defVal;
    }

    @Override
    public Set<Object> getPropTypes(int scope) { return PROP_TYPES; }

    @Override
    @SuppressWarnings("unchecked")
    public Object getProperty(Object key) {
        // Every Prop key goes to the typed getter, so a Prop with no stored value reads as its
        // default rather than reaching the superclass.
        if (key instanceof IPropertySet.Prop) return getProperty((IPropertySet.Prop<Object>)key);
        if (key == MerlinData.ENABLED) return d_enabled;
        return super.getProperty(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> void setProperty(Object key, V value) {
        if (key instanceof IPropertySet.Prop) setProperty((IPropertySet.Prop<Object>)key, (Object)value);
        else if (key == MerlinData.ENABLED) {
            d_enabled = (Boolean)value;
            // Enabling or disabling is announced as both an ENABLED and a VISIBILITY change.
            changedEvt(MerlinData.ENABLED, MerlinData.VISIBILITY);
        } else super.setProperty(key, value);
    }

    public boolean isEnabled() { return d_enabled; }

    @Override
    public OccGroupObj clone() {
        OccGroupObj c = (OccGroupObj)super.clone();
        // Gives the clone its own map instance, so setProperty on the clone writes into a
        // different map from this group's.
        c.d_data = new ListMap<>(d_data);
        return c;
    }

    @Override
    public void restoreFrom(Object obj) {
        // Snapshots of other types are ignored.
        if (!(obj instanceof OccGroupObj)) return;
        OccGroupObj src = (OccGroupObj)obj;
        pauseUpdates();
        super.restoreFrom(src);
        setName(src.getName()); // lets subclasses follow the name (template group names)
        // A fresh map built from the snapshot's, so later edits here leave the snapshot usable for
        // another restore.
        d_data = new ListMap<>(src.d_data);
        d_enabled = src.d_enabled;
        resumeUpdates();
    }

    /** Clears the leader of the groups whose leader is one of the proxies' occupants (with undo). */
    @SuppressWarnings("rawtypes")
    public static void removeAgentsFromGroupLeaderReferences(MerlinData data, Collection<Proxy> proxies) {
        // Walks the groups that flatten yields from data.occGroups.
        for (OccGroupObj g : data.occGroups.flatten(OccGroupObj.class)) {
            EgressAgent leader = g.getProperty(PROP_GROUP_LEADER);
            if (leader == null) continue;
            for (Proxy p : proxies) {
                // Matches by identity between the proxy's occupant and the leader. The undo entry
                // with the group's state is recorded before the leader is cleared, so undo can
                // bring the leader back, and break stops at the first match because the leader is
                // already null. Example: proxies for agents A and B and a group led by B give one
                // undo entry and a null leader.
                if (p.getObj() == leader) {
                    Undo.insertUndoEntry_restore(data, g);
                    g.setProperty(PROP_GROUP_LEADER, (EgressAgent)null);
                    break;
                }
            }
        }
    }

    /** The root of the movement groups. */
    public static class OccGroupComp extends Composite<OccGroupObj> {
        static final long serialVersionUID = 1L;

        public OccGroupComp() {
            this(Intl.intl("Movement Groups"));
        }

        public OccGroupComp(String name) {
            super(name);
        }

        @Override
        public Composite<?> newGroup(String name) { return new OccGroupComp(name); }

        @Override
        public String getNewGroupName() { return Intl.intl("Movement Group Folder"); }

        @Override
        public Object getProperty(Object key) {
            // PROP_NAME is answered with the folder's name, as OccGroupObj does for groups.
            if (key == PROP_NAME) return getName();
            return super.getProperty(key);
        }
    }
}
