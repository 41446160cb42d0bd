/*
 * Keeps one AgentDisplay in the agent renderer for each visible occupant. updateAll rebuilds
 * everything from the model. update applies added and removed occupants from an event batch, and
 * falls back to a full rebuild when visibility changes.
 */
package merlin.mv.displays;

import java.util.IdentityHashMap;
import java.util.Map;
import merlin.EntryPointFactory;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IFilteredCollection;

/** Keeps one AgentDisplay per occupant in the agent renderer. */
public class AgentDispMgr implements IMerlinDispMgr {
    private final MerlinData d_data;
    private final AgentRenderer d_renderer;
    /**
     * An identity map, so each agent object is matched by reference. The map and the renderer's
     * list must hold the same displays.
     */
    private final Map<EgressAgent, AgentDisplay> d_displays = new IdentityHashMap<>();
    /**
     * No setter is shown, so every display is made with this type.
     */
    private AgentDisplayType d_type = AgentDisplayType.CYLINDERS;

    public AgentDispMgr(MerlinData data, AgentRenderer renderer) {
        d_data = data;
        d_renderer = renderer;
    }

    @Override
    public Class<?> getType() {
        return EgressAgent.class;
    }

    @Override
    public void updateAll() {
        // The renderer and the map are cleared together so neither keeps displays the other has
        // dropped.
        d_renderer.clear();
        d_displays.clear();
        for (EgressAgent a : d_data.allObjs(EgressAgent.class))
            add(a);
    }

    private void add(EgressAgent a) {
        // Hidden agents get no display and no map entry.
        if (!EntryPointFactory.get(a).isVisible(d_data, a))
            return;
        AgentDisplay d = new AgentDisplay(d_type, a);
        d_displays.put(a, d);
        d_renderer.add(d);
    }

    @Override
    public void update(Events events) {
        // A visibility change can show or hide agents that were neither added nor removed, so
        // everything is rebuilt.
        if (events.getEvents(Object.class).containsChange(MerlinData.VISIBILITY)) {
            updateAll();
            return;
        }
        IEventRecord rec = events.getEvents(EgressAgent.class);
        // A removed agent that was hidden has no entry. remove returns null for it, and the
        // renderer is left untouched.
        for (Object o : rec.getRemovedObjs()) {
            AgentDisplay d = d_displays.remove(o);
            if (d != null) d_renderer.remove(d);
        }
        // The containsKey check stops an agent reported as added twice from being drawn twice.
        // Changed agents keep their existing display.
        for (Object o : rec.getAddedObjs())
            if (!d_displays.containsKey(o)) add((EgressAgent) o);
    }

    public AgentDisplay getDisplay(EgressAgent a) {
        return d_displays.get(a);
    }

    /** The box around the given occupants. */
    public AABox getBoundingBox(IFilteredCollection<EgressAgent> agents) {
        AABox box = new AABox();
        for (EgressAgent a : agents)
            box.add(AgentRenderer.bounds(a.getLocation()));
        return box;
    }
}
