/*
 * For one model type, keeps a GeomDisplay in a scene for each visible object of that type. Picking
 * and view resets read each display's bounds. updateAll removes every display from the scene and
 * rebuilds from the model. update applies removals and additions, but rebuilds when visibility or
 * any object of the type changed.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import merlin.EntryPointFactory;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

/** Keeps a display (its object and bounds) in a scene for each model object of one type that passes the display filter. */
public class GeomDispMgr<T> implements IMerlinDispMgr {
    /** The display of one object: picking and view resets use its bounds. */
    public static class GeomDisplay implements BoundsCalculator.IBounded {
        public final Object obj;

        GeomDisplay(Object obj) {
            this.obj = obj;
        }

        @Override
        public AABox getBounds() {
            // Objects that are not IMerlinGeomSrc report an empty box.
            return obj instanceof IMerlinGeomSrc ? ((IMerlinGeomSrc) obj).getBounds() : new AABox();
        }
    }

    private final MerlinData d_data;
    private final Class<T> d_type;
    private final ModelScene d_scene;
    /**
     * Keyed by object identity. Each value is also present in the scene.
     */
    private final Map<Object, GeomDisplay> d_displays = new IdentityHashMap<>();

    public GeomDispMgr(MerlinData data, Class<T> type, ModelScene scene) {
        d_data = data;
        d_type = type;
        d_scene = scene;
    }

    @Override
    public Class<?> getType() {
        return d_type;
    }

    public ModelScene getScene() {
        return d_scene;
    }

    public List<GeomDisplay> getDisplays() {
        // Returns a copy, so callers cannot change the map. The order is not defined.
        return new ArrayList<>(d_displays.values());
    }

    @Override
    public void updateAll() {
        // Each display is taken out of the scene before the map is cleared. This matters because
        // several managers can share one scene, and each must remove only its own displays.
        for (GeomDisplay d : d_displays.values())
            d_scene.removeObjects(d);
        d_displays.clear();
        for (T o : d_data.allObjs(d_type))
            add(o);
    }

    private void add(Object o) {
        // Hidden objects are neither mapped nor added to the scene.
        if (!EntryPointFactory.get(o).isVisible(d_data, o))
            return;
        GeomDisplay d = new GeomDisplay(o);
        d_displays.put(o, d);
        d_scene.addObjects(d);
    }

    @Override
    public void update(Events events) {
        IEventRecord rec = events.getEvents(d_type);
        // Displays are never updated in place, so a changed object, or any visibility change,
        // triggers a full rebuild.
        if (events.getEvents(Object.class).containsChange(MerlinData.VISIBILITY) || !events.getEvents(d_type).getChangedObjs().isEmpty()) {
            updateAll();
            return;
        }
        // Removals are handled first, then additions. containsKey stops duplicates.
        for (Object o : rec.getRemovedObjs()) {
            GeomDisplay d = d_displays.remove(o);
            if (d != null) d_scene.removeObjects(d);
        }
        for (Object o : rec.getAddedObjs())
            if (!d_displays.containsKey(o)) add(o);
    }
}
