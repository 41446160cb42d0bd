/*
 * Owns the model view's display managers and passes each event batch to them. A model load, reset
 * or import rebuilds every manager. Any other batch goes to each manager, which picks out the
 * events for its own type.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.List;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MeasurementRegionObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.IEgressObj;
import merlin.data.image.BGImage;
import merlin.mv.ModelView;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import merlin.actions.importgeom.Import;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

/** All display managers of the model view, one per kind of model object, each with its scene. */
public class GlobalDisplayMgr {
    private final List<IMerlinDispMgr> d_managers = new ArrayList<>();
    private final MerlinData d_data;
    private final ModelView d_view;

    public GlobalDisplayMgr(MerlinData data, ModelView view, AgentRenderer agents, ModelScene importedGeom,
            ModelScene bgimage, ModelScene behavior, ModelScene elevator, ModelScene main) {
        d_data = data;
        d_view = view;
        // Occupants go to the agent renderer. Imported geometry and background images each get
        // their own scene. The last three types share the main scene.
        d_managers.add(new AgentDispMgr(data, agents));
        d_managers.add(new GeomDispMgr<>(data, ImportedGeom.class, importedGeom));
        d_managers.add(new GeomDispMgr<>(data, BGImage.class, bgimage));
        d_managers.add(new GeomDispMgr<>(data, IEgressObj.class, main));
        d_managers.add(new GeomDispMgr<>(data, OccSourceObj.class, main));
        d_managers.add(new GeomDispMgr<>(data, MeasurementRegionObj.class, main));
    }

    public List<IMerlinDispMgr> getManagers() {
        return d_managers;
    }

    public void updateAll() {
        for (IMerlinDispMgr m : d_managers)
            m.updateAll();
    }

    public void update(Events events) {
        IEventRecord rec = events.getEvents(MerlinData.class);
        // After a load, reset or import, a full rebuild replaces the incremental updates for this
        // batch.
        if (rec.containsChange(MerlinData.MODEL_LOADED) || rec.containsChange(MerlinData.MODEL_RESET)
                || rec.containsChange(Import.MODEL_IMPORTED)) {
            updateAll();
            return;
        }
        for (IMerlinDispMgr m : d_managers)
            m.update(events);
    }
}
