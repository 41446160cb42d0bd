package merlin.data;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.camera.CameraList;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.material.MaterialDB;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import thunderheadeng.util.EventChannel;

/**
 * The model: one root composite per kind of object, the simulation parameters, the materials and the view
 * properties (all saved), plus the selection, hierarchy, display filter, name generators, locks and events
 * (rebuilt on load).
 */
public class MerlinData implements IMerlinObj {
    static final long serialVersionUID = 1L;

    // event and property keys
    public static final Object VISIBILITY = new ICompElement.Key("VISIBILITY");
    public static final Object ENABLED = new ICompElement.Key("ENABLED");
    public static final Object COLOR = new ICompElement.Key("COLOR");
    public static final Object OPACITY = new ICompElement.Key("OPACITY");
    public static final Object TOPOLOGY = new ICompElement.Key("TOPOLOGY");
    public static final Object SELECTION_CHANGED = new ICompElement.Key("SELECTION_CHANGED");
    public static final Object CHILD_ADDED = new ICompElement.Key("CHILD_ADDED");
    public static final Object CHILD_REMOVED = new ICompElement.Key("CHILD_REMOVED");
    public static final Object PREFS_CHANGED = new ICompElement.Key("PREFS_CHANGED");
    public static final Object MODEL_LOADED = new ICompElement.Key("MODEL_LOADED");
    public static final Object MODEL_RESET = new ICompElement.Key("MODEL_RESET");
    public static final Object MODIFIED_CHANGED = new ICompElement.Key("MODIFIED_CHANGED");

    // the saved model
    public CameraList cameras;
    public GeomComposite<ICompElement> sceneGeom;
    public OccProfileComp profiles;
    public VehicleShapeComp vehicleShapes;
    public AssistedEvacTeamComp assistedEvacTeams;
    public BehaviorRoot behaviors;
    public OccSourceObj.OccSourceComp occSources;
    public EgressAgentComp agents;
    public OccGroupObj.OccGroupComp occGroups;
    public OccGroupTypeObj.OccGroupTypeComp occGroupTypes;
    public ElevatorRoot elevators;
    public MeasurementRegions regions;
    public FloorComposite floors;
    public JsonGroup json;
    public MaterialDB materials;
    public SimParams simParams;
    public final ViewProps viewProps;
    public final FloorSort floorSortOptions;

    /** The file the model was last saved to or opened from, or null. */
    public transient String filename;
    /** True if the model changed since it was saved. */
    public transient boolean modified;

    // rebuilt on load
    public transient MerlinSelectionModel selection;
    public transient MerlinHierarchy hierarchy;
    public transient DisplayFilter displayFilter;
    public transient ProxyMgr proxies;
    public transient GeomLocation geomLocation;
    public transient INameGenerator occNameGen, occSourceNameGen, roomNameGen, doorNameGen, stairNameGen,
        rampNameGen, behaviorNameGen, groupNameGen, regionNameGen, elevatorNameGen;
    public transient NameGen profNameGen;

    private transient EventChannel d_events;
    private transient ReentrantReadWriteLock d_lock;
    private transient UnitSystem d_units;

    /** The model that receives the events objects report (the one whose events are observed). */
    private static MerlinData s_active;

    /**
     * @param defaults true for a new model ready for use (it gets a first floor and, if no model receives
     *                 events yet, becomes that model); false for a temporary (no floor)
     */
    public MerlinData(boolean defaults) {
        viewProps = new ViewProps();
        floorSortOptions = new FloorSort();
        initTransients();
        cameras = new CameraList(Intl.intl("Cameras"));
        sceneGeom = new GeomComposite<>(Intl.intl("Imported Geometry"));
        profiles = new OccProfileComp();
        vehicleShapes = new VehicleShapeComp();
        assistedEvacTeams = new AssistedEvacTeamComp();
        behaviors = new BehaviorRoot();
        occSources = new OccSourceObj.OccSourceComp();
        agents = new EgressAgentComp();
        occGroups = new OccGroupObj.OccGroupComp();
        occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();
        elevators = new ElevatorRoot();
        regions = new MeasurementRegions(Intl.intl("Measurement Regions"));
        floors = new FloorComposite();
        json = new JsonGroup(Intl.intl("JSON Objects"));
        materials = new MaterialDB(null);
        simParams = new SimParams();
        if (defaults) {
            floors.getActive();
            if (s_active == null) s_active = this;
        }
        initNameGenerators();
    }

    private void initTransients() {
        selection = new MerlinSelectionModel(this);
        hierarchy = new MerlinHierarchy(this);
        displayFilter = new DisplayFilter();
        proxies = new ProxyMgr(this);
        geomLocation = new GeomLocation(this);
        d_events = new EventChannel();
        d_lock = new ReentrantReadWriteLock();
        d_units = SIUS.getInstance();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        initTransients();
        initNameGenerators();
    }

    /** Sets up the name generators from the names in the model. */
    public void initNameGenerators() {
        occNameGen = new NameGen(this, Intl.intl("Occupant"), 2, merlin.data.egress.agents.EgressAgent.class);
        occSourceNameGen = new NameGen(this, Intl.intl("Occupant Source"), 2, OccSourceObj.class);
        roomNameGen = new NameGen(this, Intl.intl("Room"), 2, merlin.data.egress.geom.IEgressComp.class);
        doorNameGen = new NameGen(this, Intl.intl("Door"), 2, merlin.data.egress.geom.IEgressComp.class);
        stairNameGen = new NameGen(this, Intl.intl("Stair"), 2, merlin.data.egress.geom.IEgressComp.class);
        rampNameGen = new NameGen(this, Intl.intl("Ramp"), 2, merlin.data.egress.geom.IEgressComp.class);
        behaviorNameGen = new NameGen(this, Intl.intl("Behavior"), 2, merlin.data.egress.scripting.Behavior.class);
        groupNameGen = new NameGen(this, Intl.intl("Group"), 2, OccGroupObj.class);
        regionNameGen = new NameGen(this, Intl.intl("Measurement Region"), 2, MeasurementRegionObj.class);
        elevatorNameGen = new NameGen(this, Intl.intl("Elevator"), 2, INamed.class);
        profNameGen = new NameGen(this, Intl.intl("Profile"), 2, merlin.data.egress.agents.OccProfile.class);
    }

    /** Replaces this model's content by that of src (the objects are shared, not copied). */
    public void loadFrom(MerlinData src) {
        beginWrite();
        try {
            cameras = src.cameras;
            sceneGeom = src.sceneGeom;
            profiles.restoreFrom(src.profiles);
            vehicleShapes = src.vehicleShapes;
            assistedEvacTeams = src.assistedEvacTeams;
            behaviors.restoreFrom(src.behaviors);
            occSources = src.occSources;
            agents = src.agents;
            occGroups = src.occGroups;
            occGroupTypes.restoreFrom(src.occGroupTypes);
            elevators = src.elevators;
            regions = src.regions;
            floors = src.floors;
            json = src.json;
            materials = src.materials;
            simParams = src.simParams;
            setFinal("viewProps", src.viewProps);
            setFinal("floorSortOptions", src.floorSortOptions);
            filename = src.filename;
            modified = src.modified;
            selection.clear();
            Composite.s_modCount++;
            initNameGenerators();
            d_events.changed(this, MODEL_LOADED);
        } finally {
            endWrite();
        }
    }

    private void setFinal(String field, Object val) {
        try {
            java.lang.reflect.Field f = MerlinData.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(this, val);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The root composites, in the order the model tree shows them. */
    @Override
    public Collection<IMerlinObj> getChildren() {
        return Arrays.asList(cameras, sceneGeom, profiles, vehicleShapes, assistedEvacTeams, behaviors, occSources,
            agents, occGroups, occGroupTypes, elevators, regions, floors);
    }

    /** The root composites and the other top-level containers (JSON objects, materials). */
    List<IMerlinObj> allRoots() {
        List<IMerlinObj> ret = new ArrayList<>(getChildren());
        ret.add(json);
        ret.add(materials);
        return ret;
    }

    public Floor activeFloor() { return floors.getActive(); }

    /** The doors that lead out of the model. */
    public Set<merlin.data.egress.geom.IEgressConnector> getAllExits() {
        Set<merlin.data.egress.geom.IEgressConnector> ret = new LinkedHashSet<>();
        for (merlin.data.egress.geom.IEgressConnector c : floors.flatten(merlin.data.egress.geom.IEgressConnector.class))
            if (c.isExit()) ret.add(c);
        for (merlin.data.egress.geom.IEgressConnector c : elevators.flatten(merlin.data.egress.geom.IEgressConnector.class))
            if (c.isExit()) ret.add(c);
        return ret;
    }

    /** Recomputes the connections between doors and the rooms they join. */
    public void updateTopology() {
        for (ITopologyObj c : allObjs(ITopologyObj.class)) c.updateTopology(this);
        d_events.changed(this, TOPOLOGY);
    }

    /** The materials the model's objects use. */
    public Set<merlin.data.material.Material> getMaterialsInUse() {
        Set<merlin.data.material.Material> ret = new LinkedHashSet<>();
        for (IMaterialUser u : allObjs(IMaterialUser.class)) u.addMaterialsInUse(ret);
        return ret;
    }

    /** Every object of the class anywhere in the model. */
    public <C> Set<C> allObjs(Class<C> c) {
        Set<C> ret = new LinkedHashSet<>();
        for (IMerlinObj r : allRoots()) {
            if (c.isInstance(r)) ret.add(c.cast(r));
            if (r instanceof Composite) ret.addAll(((Composite<?>)r).flatten(c));
        }
        return ret;
    }

    /** The model's file name with its extension replaced by the suffix (suffix includes its dot or "_..."). */
    public String getNewFilename(String suffix) {
        String f = filename == null ? Intl.intl("untitled") + ".pth" : filename;
        int slash = f.lastIndexOf(File.separatorChar);
        int dot = f.lastIndexOf('.');
        if (dot > slash) f = f.substring(0, dot);
        return f + suffix;
    }

    // ---- unit system

    public void setInitialUnitSystem(UnitSystem us) { d_units = us; }

    public UnitSystem getUnitSystem() { return d_units; }

    public void setUnitSystem(UnitSystem us) {
        d_units = us;
        d_events.changed(this, PREFS_CHANGED);
    }

    // ---- locks

    public void beginRead() { d_lock.readLock().lock(); }

    public void endRead() { d_lock.readLock().unlock(); }

    /** Takes the write lock (a read lock the thread holds is given up meanwhile) and starts an event batch. */
    public void beginWrite() {
        int n = d_lock.getReadHoldCount();
        for (int i = 0; i < n; i++) d_lock.readLock().unlock();
        d_lock.writeLock().lock();
        for (int i = 0; i < n; i++) d_lock.readLock().lock();
        d_events.pauseUpdates();
    }

    public void endWrite() {
        d_lock.writeLock().unlock();
        d_events.resumeUpdates();
    }

    // ---- running on the Swing thread

    public void ui(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public <T> T ui(Supplier<T> s) {
        List<T> ret = new ArrayList<>(1);
        ui((Runnable)() -> ret.add(s.get()));
        return ret.get(0);
    }

    public void uiLater(Runnable r) { SwingUtilities.invokeLater(r); }

    // ---- events

    /** The model's event channel (the model observed becomes the one objects report to). */
    public EventChannel getEvents() {
        s_active = this;
        return d_events;
    }

    public void pauseUpdates() { d_events.pauseUpdates(); }

    public void resumeUpdates() { d_events.resumeUpdates(); }

    @Override
    public void changedEvt() { d_events.changed(this, EventChannel.EVT_GENERAL); }

    /** Reports a change of an object on this model's channel. */
    void fire(Object src, Object key) { d_events.changed(src, key); }

    /** The model that receives objects' events, or null. */
    public static MerlinData getActive() { return s_active; }

    static void fireChanged(Object src, Object... keys) {
        MerlinData d = s_active;
        if (d == null) return;
        if (keys.length == 0) d.d_events.changed(src, EventChannel.EVT_GENERAL);
        for (Object k : keys) d.d_events.changed(src, k);
    }

    static void fireAdded(Object o) { if (s_active != null) s_active.d_events.added(o); }

    static void fireRemoved(Object o) { if (s_active != null) s_active.d_events.removed(o); }

    /** The channels paused by pauseEvents on this thread, so each resume ends the pause it matches. */
    private static final ThreadLocal<java.util.ArrayDeque<java.util.Optional<EventChannel>>> s_paused =
        ThreadLocal.withInitial(java.util.ArrayDeque::new);

    static void pauseEvents() {
        EventChannel c = s_active == null ? null : s_active.d_events;
        if (c != null) c.pauseUpdates();
        s_paused.get().push(java.util.Optional.ofNullable(c));
    }

    static void resumeEvents() {
        java.util.ArrayDeque<java.util.Optional<EventChannel>> st = s_paused.get();
        if (!st.isEmpty()) st.pop().ifPresent(EventChannel::resumeUpdates);
    }
}
