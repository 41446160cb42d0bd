/*
 * Reads a saved egress model from a serialized stream and brings data written by older file
 * formats up to the current data model. The constructor consumes a header holding the format
 * version and, from version 0011 on, a secondary version and a revision string; it then installs a
 * class filter, a legacy class-name dictionary and object resolution. While readObject runs,
 * resolveClass maps old class names and serial IDs to loadable classes and resolveObject swaps
 * legacy objects for current ones, recording converted doors for later steps. readModel then
 * applies, in ascending version order, each conversion step the file's version needs, collecting
 * user-facing warnings and a flag saying whether the loaded data changed.
 */
package merlin.io;

import inferno.data2.ai.AssistOccupantsOrder;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.JsonGroup;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.SimParams;
import merlin.data.ViewProps;
import merlin.data.camera.CameraList;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.value.PiecewiseFunction1d;
import merlin.io.MerlinIO.Version;
import merlin.legacy.v0009.AEgressComp;
import merlin.legacy.v0011.thunderheadeng.util.theHashSet;
import merlin.legacy.v0011.thunderheadeng.util.theLinkedHashSet;
import merlin.legacy.v0015.data.BabyNameGen;
import merlin.legacy.v0117.inferno.data2.ai.AssistedEvacuationData;
import merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole;
import merlin.legacy.v0121.data.egress.geom.EgressCorridor;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.TeciIO;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AParametric2D;
import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.SerPathIterator;
import thunderheadeng.geometry.SerShape;
import thunderheadeng.geometry.Spline2D;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.geometry.TrimmedCurve3D;
import thunderheadeng.geometry.nmt.AModelObj;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.legacy.v10.scene3d.geom.DefMaterial;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.Filters;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * One instance reads one stream: the header is consumed by the constructor, and state filled while
 * objects are read (the converted-door map and the pre-0017 exit map) is consumed by the
 * conversion steps that readModel runs afterwards.
 */
public class MerlinOIS extends ObjectInputStream {

    /** The classes a model or library file may hold: the program's and its libraries', and the JDK's plain values. */
    private static final ObjectInputFilter FILE_CLASSES = ObjectInputFilter.Config.createFilter(
            "merlin.**;thunderheadeng.**;inferno.**;javax.vecmath.*;javax.measure.**;org.jscience.**;org.json.simple.*;"
            + "java.lang.*;java.util.**;java.awt.**;java.math.*;java.io.File;!*");

    /**
     * Format version read first from the stream; every Version check in this class compares
     * against it.
     */
    private final int d_version;
    /**
     * Empty for files before 0011; otherwise the string object stored right after the secondary
     * version.
     */
    private String d_revision;
    /**
     * Built with the stream's secondary version, or 1 for files before 0011; consulted after the
     * legacy dictionary in resolveClass and used as the last step of resolveObject.
     */
    private final TeciIO d_teciio;
    /**
     * Old class names mapped to current or legacy classes, built for this file's version; it takes
     * precedence over TeciIO in resolveClass.
     */
    private final LegacyDictionary d_classLookup;
    /**
     * One pool shared by every legacy geometry object converted from this stream, handed to each
     * fromLegacy call in resolveObject.
     */
    private final HashPool<IPrimProps> d_propsPool;
    /**
     * Filled by the conversion steps; callers read it through getWarnings once readModel returns.
     */
    private final WarningReport<Warning> d_warnings;

    /**
     * Receives the progress object of the room-overlap check so a caller can show it; the check
     * stops early once that progress is no longer running.
     */
    private final java.util.function.Consumer<TaskProgress> d_showSkippableProgress;

    //maps agents to any door they were trying to exit in pre-v0017 system.
    private Map<EgressAgent, Set<EgressDoor>> d_pre17AgentExitMap;

    //only used in versions prior to v0009
    private Map<merlin.legacy.v0009.EgressDoor, EgressDoor> d_pre0009ConvertedDoors = new IdentityHashMap<>();

    /**
     * The header is read in a fixed order: super consumes the standard serialization header, then
     * the format version int, then, from 0011 on, the secondary version int and the revision
     * object.
     */
    public MerlinOIS(InputStream in, java.util.function.Consumer<TaskProgress> showProgress)
            throws IOException {
        super(in);
        // Must come before the first readObject (the revision read below), because
        // ObjectInputStream rejects a new filter once an object has been read.
        setObjectInputFilter(FILE_CLASSES);
        d_version = readInt();
        d_propsPool = new HashPool<>();
        d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(),
                Warning.getWarningInfoDescriptions(),0);
        // Files before 0011 carry neither a secondary version nor a revision, so TeciIO gets
        // version 1 and the revision stays empty.
        if(d_version < Version.VER_0011.num) {
            d_teciio = new TeciIO(1);
            d_revision = "";
        } else {
            int teciVer = readInt();
            d_teciio = new TeciIO(teciVer);
            // A String class always resolves, so this catch only asserts and falls back to an
            // empty revision.
            try { d_revision = (String)readObject(); }catch(ClassNotFoundException ecnf) { assert(false); d_revision = ""; }
        }
        // Without this, ObjectInputStream never calls resolveObject, and no legacy object would be
        // replaced.
        enableResolveObject(true);
        // Built after d_version is known because the dictionary is created for that version.
        d_classLookup = initLegDictionary(d_version);
        d_showSkippableProgress = showProgress;
    }

    /**
     * Any stream that is not a MerlinOIS reports Integer.MAX_VALUE, so the predicates below treat
     * it as newest: isPrior returns false and isSameOrLater returns true for every version. This
     * lets data classes call the predicates from their own readObject whatever stream reads them.
     */
    public static int getVersion(ObjectInputStream ois) {
        return ois instanceof MerlinOIS ? ((MerlinOIS)ois).getVersion() : Integer.MAX_VALUE;
    }
    
    public static boolean isPrior(ObjectInputStream ois, Version v) {
        return getVersion(ois) < v.num;
    }
    
    public static boolean isVersion(ObjectInputStream ois, Version v) {
        return getVersion(ois) == v.num;
    }
    
    public static boolean isLater(ObjectInputStream ois, Version v) {
        return getVersion(ois) > v.num;
    }
    
    public static boolean isSameOrLater(ObjectInputStream ois, Version v) {
        return getVersion(ois) >= v.num;
    }
    
    /**
     * Half-open range: true from least up to but not including leastNotInc, so a file at exactly
     * leastNotInc gives false.
     */
    public static boolean isBetween(ObjectInputStream ois, Version least, Version leastNotInc) {
        int vnum = getVersion(ois);
        return (least.num <= vnum) && (vnum < leastNotInc.num);
    }
    
    public WarningReport<Warning> getWarnings() {
        return d_warnings;
    }
       
    /**
     * Returns true unconditionally, so the unsupported-version exception in readModel is thrown
     * only if a subclass overrides this.
     */
    public boolean canOpenVersion() {
        return true;
    }
    
    /**
     * True when the file was written with a format later than Version.curr().
     */
    public boolean isNewer() {
        return d_version > Version.curr().num;
    }

    public int getVersion() {
        return d_version;
    }
    
    public String getRevision() {
        return d_revision;
    }

    /**
     * Reports whether the file predates 0009; the reset itself is left to the caller.
     */
    public boolean isTopologyResetNeeded() {
        return d_version < Version.VER_0009.num;
    }
    
    /**
     * Carries answers to questions conversion may need to ask; the default supplier answers yes.
     * readModel queries it at most once per load, and only when a pre-0104 profile reaches the
     * old-default branch of decidePre104Defaults.
     */
    public static class DecisionMaker {
        public BooleanSupplier pre104UseNewDefaults = () -> true;
    }
    
    /**
     * @return model, with any modifications that must be done in Java code.
     */
    public MerlinData readModel(DecisionMaker dm) throws IOException, ClassNotFoundException {
        System.out.println("Loading model (v "+d_version+") "+d_revision+"...");

        // The exception message is the localized format filled with this class's name.
        if(!canOpenVersion()) {
            String fmt = Intl.intl("[%s] Unsupported model version.");
            throw new IOException(String.format(fmt, getClass().getName()));
        }

        // correctPre0009LegacyRefs and createPre17Behaviors both write to this map, and both run
        // only for files before 0017, so it exists exactly when they need it.
        if(d_version < Version.VER_0017.num) {
            d_pre17AgentExitMap = new IdentityHashMap<>();
        }
        
        // During this call resolveClass and resolveObject run for every nested object, so legacy
        // classes are already replaced and pre-0009 doors already recorded before any step below
        // runs.
        MerlinData md = (MerlinData)readObject();

        //set when any conversion below changed the loaded data
        boolean modifiedData = false;
        
        // Name generators are set up before steps that name new objects, for example
        // fixOccProfileRefs, which reads md.profNameGen.
        md.initNameGenerators();
        
        // Files before 0027 get an empty material library and files from 0027 up to 0101 read a
        // legacy library object from this stream; only that second path marks the model modified.
        if (d_version < Version.VER_0027.num) {
            // Create new MaterialDB
            md.materials = new MaterialDB(null);
        } else if(d_version < Version.VER_0101.num) {
            // Reads directly from this stream, so it must follow the model's readObject above and
            // precede any other read.
            md.materials = merlin.legacy.v0100.data.material.MaterialDB.readObject(this);
            modifiedData = true;
        }
        
        if(d_version < Version.VER_0106.num) {
            md.json = new JsonGroup("");
        }
        
        if(d_version < Version.VER_0113.num) {
            md.regions = new MeasurementRegions(Intl.intl("Measurement Regions"));
        }

        // viewProps is a final field, so it is set by reflection; any failure becomes an
        // IOException carrying only the message.
        if(md.viewProps == null) {
            try {
                theUtil.assignFinalField(md, MerlinData.class, "viewProps", new ViewProps());
            } catch(Exception e) { throw new IOException(e.getLocalizedMessage()); }
        }
        
        // Steps run in ascending version order, each assuming the data shape the earlier steps
        // produced; only the steps whose result is OR-ed into modifiedData can mark the model
        // modified.
        if(d_version < Version.VER_0007.num) {
            modifiedData |= checkPre7DoorsAndStairs(md);
        }
        
        if(d_version < Version.VER_0009.num) {
            // Relies on d_pre0009ConvertedDoors, which resolveObject filled while the model was
            // read.
            correctPre0009LegacyRefs(md);
        }
        
        if(d_version < Version.VER_0014.num) {
            try {
                theUtil.assignFinalField(md, MerlinData.class, "floorSortOptions", new FloorSort());
            } catch(Exception e) { throw new IOException(e.getLocalizedMessage()); }
        }
        
        // Moves imported geometry and images out of the floor tree; see reorganizePre16Data.
        if(d_version < Version.VER_0016.num) {
            modifiedData |= reorganizePre16Data(md);
        }
        
        //add agent behaviors (introduced v0017)
        if(d_version < Version.VER_0017.num) {
            md.behaviors = new BehaviorRoot();
            createPre17Behaviors(md);
        }
        
        if(d_version < Version.VER_0020.num) {
            md.elevators = new ElevatorRoot();
        }
        
        // Each elevator gets a nominal load computed from its discharge room's area and the
        // model's elevator size factor; for files before 0020 md.elevators was just replaced by a
        // new root, so the loop finds only what that root holds.
        if(d_version < Version.VER_0023.num) {
            double factor = md.simParams.elevatorSizeFactor;
            Collection<Elevator> c = md.elevators.getDeepMembers(Elevator.class);
            for(Elevator e : c) {
                double maxLoad = Elevator.getNominalLoad(e.getDischargeRoom().getArea(), factor);
                e.setNominalLoad(new UnitDouble(maxLoad, SIUS.unit(9)));
            }
        }
        
        if(d_version < Version.VER_0025.num) {
            convertPre25Transparency(md);
        }
        
        if(d_version < Version.VER_0026.num) {
            convertPre26Profiles(md);
        }
        
        if(d_version < Version.VER_0029.num) {
            modifiedData |= convertPre29SimParams(md);
        }
        
        if(d_version < Version.VER_0032.num) {
            correctPre32Materials(md);
        }
        
        if(d_version < Version.VER_0033.num) {
            // Each room's model is replaced by the model cleanup returns; this step never marks
            // the model modified.
            for(EgressRoom r : md.floors.getDeepMembers(EgressRoom.class)) {
                Model m = r.getModel();
                Model cm = r.cleanup(m);
                r.setModel(cm);
            }
        }
        
        if(d_version < Version.VER_0100.num) {
            md.cameras = new CameraList(Intl.intl("Views"));
        }
        
        if(d_version < Version.VER_0102.num) {
            // Planes are recomputed first so that the orientation step for files before 0103 works
            // on corrected planes.
            modifiedData |= fixPre102FacePlanes(md);
        }
        
        if(d_version < Version.VER_0103.num) {
            modifiedData |= fixPre103FaceOrients(md);
        }        
        
        if(d_version < Version.VER_0104.num) {
            // dm is asked only if some profile still carries an old default.
            modifiedData |= decidePre104Defaults(md,dm);
        }        
        
        if(d_version < Version.VER_0110.num) {
            modifiedData |= generatePre110Elements(md);
        }
        
        if(d_version < Version.VER_0111.num) {
            modifiedData |= reorganizePre111UV(md);
        }
        
        if(d_version < Version.VER_0114.num) {
            modifiedData |= generatePre114Elements(md);
        }
        
        if(d_version < Version.VER_0116.num) {
            // Both run for files before 0116; the profile-parent repair needs the occupant-source
            // group created just before it.
            modifiedData |= generatePre116Elements(md);
            modifiedData |= fixOccProfileRefs(md);
        }
        
        if(d_version < Version.VER_0123.num) {
            modifiedData |= generatePre123Elements(md);
        }
        
        // Runs for every file version, not only old ones; it only adds warnings and always returns
        // false.
        modifiedData |= warnPre112OverlappingRooms(md); 
        
        if(d_version < Version.VER_0119.num) {
            // Uses md.assistedEvacTeams and md.occSources, which the pre-0114 and pre-0116 steps
            // above create for older files.
            modifiedData |= convertPre119AssistedEvac(md);
        }
        
        if(d_version < Version.VER_0126.num) {
            modifiedData |= fixPre126SelectionModel(md);
        }
        
        if(d_version < Version.VER_0127.num) {
            modifiedData |= fixPre127ElevatorDoors(md);
        }
        
        if(d_version < Version.VER_0128.num) {
            modifiedData |= fixPre128OccSources(md);
        }
        
        if (d_version < Version.VER_0129.num) {
            modifiedData |= fixPre129Selection(md);
        }

        // The visualization flag is cleared unless MerlinApp.isDev() reports a development run;
        // this does not mark the model modified.
        if (!MerlinApp.isDev())
            md.simParams.showVis = false;

        // Runs last for every file; it throws a RuntimeException if a stored unit matches neither
        // unit system.
        localizePersUnits(md);

        // Reflects only the steps that reported a change; for example, a newly created empty
        // camera list does not mark the model modified.
        md.modified = modifiedData;
        return md;
    }

    private void addWarning(String msg, String desc) {
        d_warnings.addWarning(new Warning(msg,desc));
    }

    
    /**
     * Doors with invalid geometry are repaired in place, while invalid stairs are removed from
     * their parent group. The names of both go into one warning joined by ", ": with door "D1" and
     * stair "S2" invalid the message lists "D1, S2". Returns true only if something was invalid.
     */
    private boolean checkPre7DoorsAndStairs(MerlinData md) {
        //make sure doors and stairs are placed properly
        List<String> invalid = new ArrayList<>();
        Collection<EgressDoor> doors = md.floors.getDeepMembers(EgressDoor.class);
        for(EgressDoor ed : doors) {
            if(!ed.getDoorGeom().isValid()) {
                ed.makeGeomValid();
                invalid.add(ed.getName());
            }
        }
        List<EgressStair> invalidStairs = new ArrayList<>();
        Collection<EgressStair> stairs = md.floors.getDeepMembers(EgressStair.class);
        for(EgressStair es : stairs) {
            if(!es.getStairGeom().isValid()) {
                invalidStairs.add(es);
                invalid.add(es.getName());
            }
        }
        // Removal happens after the scan; a stair whose parent is not found stays in the model but
        // is still named in the warning.
        for(EgressStair es : invalidStairs) {
            Composite pc = findParent(md.floors,es);
            if(pc != null) pc.remove(es); //this removes it from the model.
        }
        if(!invalid.isEmpty()) {
            String list = "";
            for(int i=0; i<invalid.size(); i++) {
                if(i > 0)
                    list += ", ";
                list += invalid.get(i);
            }
            String m1 = String.format(Intl.intl("Some objects had invalid geometry: %s"),list);
            String m2 = Intl.intl("These objects may have been deleted.  Please check.");
            d_warnings.addWarning(new Warning(m1,m2));
            return true;
        }
        return false;
    }
    
    /**
     * Depth-first search for the composite that directly contains child: root is checked first,
     * then each member composite in order; returns null when no group holds it.
     */
    private Composite<?> findParent(Composite<?> root, EgressStair child) {
        if(root.contains(child)) return root;
        else {
            Collection<Composite> cs = root.getMembers(Composite.class);
            for(Composite c : cs) {
                Composite r = findParent(c,child);
                if(r != null) return r;
            }
            return null;
        }
    }
    
    /**
     * Each agent's legacy exit object is read and cleared. A legacy door is replaced by the door
     * resolveObject converted it to and stored as a one-door exit set for createPre17Behaviors.
     * Any other exit object is dropped, so that agent later gets the empty exit set.
     */
    private void correctPre0009LegacyRefs(MerlinData md) {
        Collection<EgressAgent> agents = md.agents.getDeepMembers(EgressAgent.class);
        for(EgressAgent ea : agents) {            
            Object exitObj = ea.getAndClearPre9ExitObj();
            if(exitObj instanceof merlin.legacy.v0009.EgressDoor) {
                EgressDoor ed = d_pre0009ConvertedDoors.get(exitObj);
                assert(ed != null);
                d_pre17AgentExitMap.put(ea, Collections.singleton(ed));
            }
        }
    }
    
    /**
     * Moves imported geometry and raster images out of the floor tree into the scene-geometry
     * tree, recreating the group nesting they had, and then prunes groups the moves left empty.
     * Returns true, with a warning, if anything moved.
     */
    private boolean reorganizePre16Data(MerlinData md) {
        // Groups already empty before the moves and the top-level floors form the keep set, so
        // only groups emptied by the moves are deleted.
        Set<Composite<? extends ICompElement>> emptyGroups = findEmptyGroups(md.floors);
        emptyGroups.addAll(md.floors.getMembers(Floor.class));
        // The parent snapshot is taken before anything moves, so every lookup below sees the
        // original tree.
        MerlinHierarchy hier = constructHierarchy(md.floors);
        List<RasterImage> ris = new ArrayList<>(md.floors.getDeepMembers(RasterImage.class));
        if(!ris.isEmpty()) {
            ImageGroup ig = new ImageGroup();
            // A new image group is placed first in scene geometry and every raster image, however
            // deep, is moved into it with no nesting.
            md.sceneGeom.insert(Arrays.asList(ig),0);
            for(RasterImage r : ris) {
                Composite p = (Composite)hier.getParent(r);
                p.remove(r);
                ig.add(r);
            }
        }        
        
        Map<Composite<?>,Composite<?>> geomGrpToSceneGeomGrp = new IdentityHashMap<>();
        
        List<ImportedGeom> igs = new ArrayList<>(md.floors.getDeepMembers(ImportedGeom.class));
        
        // A path runs from md.floors through a floor and its groups to the geometry itself. For
        // floors/F1/A/B/ig, the group copies A/B are made under sceneGeom and ig moves into B's
        // copy; for floors/F1/ig the copied range is empty, so ig lands directly in sceneGeom.
        for(ImportedGeom ig : igs) {
            Object[] p = hier.getPath(ig);
            // Paths of length two or less, meaning geometry not inside a floor, are left where
            // they are.
            if(p.length <= 2) continue;
            assert(p[0] == md.floors);
            assert(p[1] instanceof Floor);
            @SuppressWarnings("unchecked")
            Composite<ICompElement> tp = (Composite<ICompElement>)copyGroups(Arrays.copyOfRange(p, 2, p.length-1),md.sceneGeom,geomGrpToSceneGeomGrp);
            ((Composite)p[p.length-2]).remove(ig);
            tp.add(ig);
        }
        
        // Runs after all moves so that groups emptied by them are caught.
        delEmptyGroups(md.floors,emptyGroups);
        
        if(!ris.isEmpty() || !igs.isEmpty()) {
            String title = Intl.intl("All imported data is now stored in the \"Imported Geometry\" group.");
            String desc = Intl.intl("Imported data and background images have been moved.");
            d_warnings.addWarning(new Warning(title,desc));
            return true;
        }
        return false;
    }
    
    /**
     * Walks the group path from root, creating one GeomComposite with the same name per source
     * group and reusing it on later calls via grpMap. Geometry from paths [G1,G2] and [G1,G3] thus
     * ends up under one copy of G1 holding copies of G2 and G3. Returns the deepest copy, or root
     * for an empty path.
     */
    private static Composite<?> copyGroups(Object[] p, Composite<?> root, Map<Composite<?>,Composite<?>> grpMap) {      
        for(Object o : p) {
            Composite<?> oc = (Composite<?>)o;
            Composite<?> nc = grpMap.get(oc);
            if(nc == null) {
                nc = new GeomComposite<>(oc.getName());
                grpMap.put(oc, nc);
                root.add(nc);
            }
            root = nc;
        }
        return root;
    }
    
    private static MerlinHierarchy constructHierarchy(Composite<?> c) {
        MerlinHierarchy ret = new MerlinHierarchy();
        constructHierarchy(c,ret);
        return ret;
    }
    
    /**
     * Records every member of c under c, then recurses into member composites, so the hierarchy
     * covers the whole tree.
     */
    private static void constructHierarchy(Composite<? extends ICompElement> c, MerlinHierarchy mh) {
        mh.addAllToHierarchy(c,c.getMembers());
        for(Composite<?> c2 : c.getMembers(Composite.class))
            constructHierarchy(c2,mh);
    }
    
    /**
     * Post-order: children are pruned before their parent is tested, so emptiness cascades. If G1
     * holds only an empty G2 and neither is in doNotDel, G2 is removed, then G1 is empty and is
     * removed too.
     */
    private static void delEmptyGroups(Composite<? extends ICompElement> c, Set<Composite<? extends ICompElement>> doNotDel) {
        Collection<Composite<? extends ICompElement>> schildren = c.getMembers(Composite.class);
        List<Composite<? extends ICompElement>> toDelete = new ArrayList<>();
        for(Composite<? extends ICompElement> c2 : schildren) {
            delEmptyGroups(c2,doNotDel);
            if(c2.isEmpty() && !doNotDel.contains(c2))
                toDelete.add(c2);
        }
        for(Composite<? extends ICompElement> c2 : toDelete)
            c.remove(c2);
    }
    
    /**
     * Identity-based set of every nested composite that is empty at call time; the root itself is
     * not included.
     */
    private static Set<Composite<? extends ICompElement>> findEmptyGroups(Composite<? extends ICompElement> c) {
        Set<Composite<? extends ICompElement>> rem = new LinkedIdentityHashSet<>();
        for(Composite<? extends ICompElement> c2 : c.getDeepMembers(Composite.class)) {
            if(c2.isEmpty())
                rem.add(c2);
        }
        return rem;
    }
    
    /**
     * Turns the per-agent exit sets of old files into shared behaviors: agents with the same exit
     * set and initial delay all get one Behavior holding a GotoExits action for those doors,
     * created and added to md.behaviors the first time that combination appears.
     */
    private void createPre17Behaviors(MerlinData md) {
        // Files from 0009 up to 0017 keep exits on the agents; for earlier files the map was
        // filled by correctPre0009LegacyRefs.
        if(d_version >= Version.VER_0009.num) {
            Collection<EgressAgent> agents = md.agents.getDeepMembers(EgressAgent.class);
            for(EgressAgent ea : agents) {
                Set<EgressDoor> doors = ea.getAndClearPre17Exits();
                d_pre17AgentExitMap.put(ea,doors);
            }
        }
        
        Map<BehaviorKey,Behavior> behaviors = new HashMap<>();
        
        // Existing behaviors are indexed by the exits of the last GotoExits action found in each
        // (empty when none) and by initial delay; putIfAbsent keeps the first behavior for a key.
        Collection<Behavior> existingBehaviors = md.behaviors.getDeepMembers(Behavior.class);
        for(Behavior b : existingBehaviors) {
            Collection<GotoExits> c = b.flatten(GotoExits.class);
            
            Set<EgressDoor> ec = Collections.emptySet();
            for(GotoExits e : c) {
                ec = e.get(GotoExits.PROP_EXITS);
            }
            
            behaviors.putIfAbsent(new BehaviorKey(ec,b.getInitialDelay()), b);
        }
        
        Collection<EgressAgent> agents = md.agents.getDeepMembers(EgressAgent.class);
        // For example, three agents all headed to door D1 with the same delay curve share one
        // behavior named "Goto D1"; an agent with exits D1 and D2 gets "Goto Exits".
        for(EgressAgent ea : agents) {
            Set<EgressDoor> doors = d_pre17AgentExitMap.get(ea);
            // Agents with no recorded exits use the empty set, which yields a behavior named "Goto
            // Any Exit".
            if(doors == null)
                doors = Collections.emptySet();
            // The delay still comes from the legacy profile property here; convertPre26Profiles
            // removes it later in readModel.
            ICurve delay = ea.getProfile().getProperty(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
            BehaviorKey bk = new BehaviorKey(doors,delay);
            Behavior b = behaviors.get(bk);
            if(b == null) {
                String name;
                if(doors.isEmpty())
                    name = Intl.intl("Goto Any Exit");
                else if(doors.size() == 1)
                    name = String.format(Intl.intl("Goto %s"), doors.iterator().next().getName());
                else
                    name = Intl.intl("Goto Exits");
                b = new Behavior(name, delay, new GotoExits(doors));
                behaviors.put(bk, b);
                md.behaviors.add(b);
            }
            ea.setBehavior(b);
        }
    }
    
    /**
     * Value key over an exit set and a delay curve, so grouping relies on the equals and hashCode
     * of Set and ICurve; the hash combines only the two fields' hashes and so agrees with equals.
     */
    private static class BehaviorKey {
        
        public final Set<EgressDoor> exits;
        public final ICurve delay;
        
        public BehaviorKey(Set<EgressDoor> exits, ICurve delay) {
            this.exits = exits;
            this.delay = delay;
        }
        
        @Override
        public int hashCode() {
            return 2244410+exits.hashCode()+delay.hashCode();
        }
        
        @Override
        public boolean equals(Object o) {
            if(o == this) return true;
            if(!(o instanceof BehaviorKey)) return false;
            BehaviorKey bk = (BehaviorKey)o;
            return exits.equals(bk.exits) && delay.equals(bk.delay);
        }        
    }

    /**
     * Splits each component's colour alpha into a separate opacity value: a colour with alpha 0.5
     * gives opacity 0.5 and the same RGB with full alpha, taken from ColorPool. Components with no
     * colour get opacity 1. Covers everything under floors and elevators.
     */
    private void convertPre25Transparency(MerlinData md) {
        @SuppressWarnings("unchecked")
        Composite<? extends IEgressComp>[] roots = new Composite[] { md.floors, md.elevators };
        float[] colorcomp = new float[4];
        for(Composite<? extends IEgressComp> root : roots) {
            Collection<? extends IEgressComp> floorsegcomps = root.getDeepMembers(IEgressComp.class);
            for(IEgressComp c : floorsegcomps) {
                Color clr = c.getColor();
                float opacity = 1;
                if(clr != null) {
                    // colorcomp is reused for every component; getComponents overwrites all four
                    // entries each time.
                    clr.getComponents(colorcomp);
                    opacity = colorcomp[3];
                    c.setColor(ColorPool.get(new Color(colorcomp[0],colorcomp[1],colorcomp[2])));
                }
                c.setOpacity(opacity);
            }
        }
    }

    /**
     * The properties that profile matching compares and that per-agent clones turn into constants.
     */
    private static final OccProfile.Prop<?>[] PRE26_CUSTOM_PROFILE_PROPS =
        new OccProfile.Prop<?>[] { OccProfile.PROP_COLOR, OccProfile.PROP_DIAMETER, OccProfile.PROP_MAXVEL,
                        OccProfile.PROP_OCCMODEL };
    /**
     * Removed from per-agent clones so that name and description come from the parent profile.
     */
    private static final IPropertySet.Prop<?>[] PRE26_NONCUSTOM_PROFILE_PROPS =
        new IPropertySet.Prop<?>[] { OccProfile.PROP_NAME, OccProfile.PROP_DESC };
    
    /**
     * Removes the initial delay from every library and agent profile, then gives each agent a
     * profile tied to the library. A profile already in the library is wrapped in a new OccProfile
     * built from it; any other profile is cloned, given the closest library profile as parent,
     * stripped of name and description, and has distributed values in the compared properties
     * replaced by constants.
     */
    private void convertPre26Profiles(MerlinData md) {
        // first, remove the initial delay from all occ profiles
        Collection<OccProfile> profs = md.profiles.getDeepMembers(OccProfile.class);
        for (OccProfile p : profs) {
            p.remove(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
        }
        // then redo all the occupants
        Collection<EgressAgent> agents = md.agents.getDeepMembers(EgressAgent.class);
        for (EgressAgent ea : agents) {
            ea.getProfile().remove(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
        }
        // now go through again on the agents
        Random r = new Random();
        for (EgressAgent ea : agents) {
            OccProfile profile = ea.getProfile();
            assert(profile.getProfParent() == null);
            if (md.profiles.containsDeep(profile)) {
                ea.setProfile(new OccProfile(profile));
            } else {
                // first, try to find the closest match in the model list
                OccProfile cloned = profile.clone();
                cloned.setProfParent(getBestPre26ProfileMatch(md, ea, cloned));
                // remove unneeded props
                for (IPropertySet.Prop<?> prop : PRE26_NONCUSTOM_PROFILE_PROPS)
                    cloned.remove(prop);
                // replace distvals with constants
                for (OccProfile.Prop<?> prop : PRE26_CUSTOM_PROFILE_PROPS) {
                    // A distributed value is sampled once with the agent's profile seed and stored
                    // as a constant of the same property type.
                    Object value = cloned.getProperty(prop);
                    if (value instanceof IDistributedVal)
                        cloned.setProperty(prop,
                                prop.newDistConstant(cloned.getDistVal((OccProfile.Prop)prop, r,
                                                                       ea.getProfileSeed())));
                }
                ea.setProfile(cloned);
            }
        } 
    }
    
    /**
     * Picks the library profile agreeing with target on the most compared properties. A library of
     * one is returned at once; an empty library gives null.
     */
    private static OccProfile getBestPre26ProfileMatch(MerlinData md, EgressAgent ea,
                                                       OccProfile target) {
        Collection<OccProfile> profs = md.profiles.getDeepMembers(OccProfile.class);
        if (profs.size() == 1)
            return profs.iterator().next();
        // m starts at -1 so the first profile wins even with zero matches; the strict comparison
        // keeps the earliest profile on ties.
        int m = -1;
        OccProfile best = null;
        for (OccProfile p : md.profiles.getDeepMembers(OccProfile.class)) {
            int pm = 0;
            for (OccProfile.Prop<?> prop : PRE26_CUSTOM_PROFILE_PROPS) {
                if (isMatch(ea, target, p, prop))
                    pm++;
            }
            if (pm > m) {
                m = pm;
                best = p;
            }
        }
        return best;
    }
    
    /**
     * Equal values match. Otherwise, when the library value is distributed, both sides are sampled
     * with the agent's profile seed and the samples are compared.
     */
    private static boolean isMatch(EgressAgent ea, OccProfile target, OccProfile test, OccProfile.Prop<?> prop) {
        Object t0 = target.getProperty(prop);
        Object t1 = test.getProperty(prop);
        if (t0.equals(t1))
            return true;
        else if (t1 instanceof IDistributedVal) {
            assert(t1 instanceof IDistributedVal);
            return target.getDistVal((OccProfile.Prop)prop, new Random(), ea.getProfileSeed()).equals(
                    test.getDistVal((OccProfile.Prop)prop, new Random(), ea.getProfileSeed()));
        }
        return false;
    }

    /**
     * Sets both flowrate fields to 1.32 in unit code 12, then adjusts modes. Steering mode turns
     * door queues off and forces inertia on, warning if it was off. Non-steering mode with
     * collisions switches to steering with inertia, also with a warning. Returns true only when a
     * warning was added; the flowrate assignments alone do not count.
     */
    private boolean convertPre29SimParams(MerlinData md) {
        SimParams sp = md.simParams;
        sp.specificFlowrateMax = SIUS.newud(1.32, 12);
        sp.specificFlowSteering = SIUS.newud(1.32, 12);
        
        if(sp.reactiveSteering) {
            //steering is always in non-queuing mode
            sp.useDoorQueues = false;
            //inertia cannot be removed
            if(!sp.inertia) {
                sp.inertia = true;
                String msg = Intl.intl("[Sim Params->Behavior] Steering mode no longer allows inertia to be turned off.");
                String desc = Intl.intl("Inertia is turned on.");
                addWarning(msg,desc);
                return true;
            }
            return false;
        } else {
            if(sp.handleCollisions) { //now collisions are always off and a steering mode is needed
                String msg = Intl.intl("[Sim Params->Behavior] Collisions are no longer supported in SFPE mode.");
                String desc = Intl.intl("Switched to Steering mode with imposed SFPE maximum door flowrates.");
                addWarning(msg,desc);
                sp.reactiveSteering = true;
                sp.inertia = true;
                return true;
            }
            return false;
        }
    }    
    
    /**
     * Maps each legacy material attribute object to the Material owning it, rewrites every
     * imported geometry's display properties to point at those Materials, then converts each
     * Material's attributes to the current form.
     */
    private void correctPre32Materials(MerlinData md) {
        Map<DefMaterial,Material> map = 
            new LinkedIdentityHashMap<>();
        
        Collection<Material> mats = md.materials.flatten(Material.class);
        for(Material m : mats) {
            if(m.getAttributes() instanceof DefMaterial) {
                map.put((DefMaterial)m.getAttributes(),m);
            }
        }
        
        Collection<ImportedGeom> igs = md.sceneGeom.getDeepMembers(ImportedGeom.class);
        for(ImportedGeom ig : igs) {
            // The count passed to PropsBuilder and the run loop below; primitive kind 7 is the
            // same count used for meshes in resolveObject.
            int ngroups = ig.getGeom().getNumPrims(7);
            PropsBuilder pb = new PropsBuilder();
            
            IPropsSrc ps = ig.getDisplayProps();
            // Walks the primitives in runs of identical properties; with props A on 0-3 and B on
            // 4-9 the loop makes two passes, adding A with 4 repeats and B with 6. It advances by
            // getUniformCount, so it relies on that count being at least 1.
            for(int i=0; i<ngroups; ) {
                IPrimProps pps = ps.get(i);
                if(pps.getMaterial() != null) {
                    IMaterial m = pps.getMaterial();
                    assert(m instanceof DefMaterial);
                    IMaterial nm = map.get((DefMaterial)m);
                    assert(nm != null);
                    pps = pps.setMaterial(nm);
                }
                int nreps = ps.getUniformCount(i, ngroups - i);
                pb.add(pps, nreps);
                i += nreps;
            }
            ig.setDisplayProps(pb.finalizeProps());
        }
        
        // Runs after every display property has been rewired, so each map key is still the legacy
        // attribute object being replaced.
        for(Material m : map.values()) {
            m.setAttributes(((DefMaterial)m.getAttributes()).toMatAttrs());
        }
    }   
    
    /**
     * True if this node or any descendant has a UV element source other than Elements.NO_UV;
     * checks local elements before recursing into children.
     */
    private static boolean hasUV(IGeomNode n) {
        Map uvs = (Map)n.getLocalElements().get(Elements.UV);
       
        if(((Collection<IElemSource>)uvs.values()).stream().anyMatch(e -> e != Elements.NO_UV))
            return true;

        for(IGeomNode n2 : n.getChildren()) {
            if(hasUV(n2))
                return true;
        }
    
        return false;
    }    
    
    /**
     * Recomputes every face plane of every room. A plane differing from the stored one beyond 1e-9
     * is kept and logged; otherwise the original plane object is put back. Rooms with any changed
     * plane then go through face reorientation, and only a room where that reports a correction is
     * reset and warned about. Returns true if any room was corrected.
     */
    private boolean fixPre102FacePlanes(MerlinData md) {
        Collection<EgressRoom> rooms = md.floors.flatten(EgressRoom.class);
        boolean anyCorrected = false;
        for(EgressRoom r : rooms) {
            Model m = r.getModel();
            
            boolean changed = false;
            
            for(Face f : m.getFaces()) {
                Plane3d origPlane = f.plane;
                f.calcPlane();
                if(!origPlane.epsilonEquals(f.plane,1e-9)) {
                    changed = true;
                    System.err.printf("Corrected face: room=%s, oldPlane=%s, newPlane=%s%n",
                                      r.getName(),origPlane,f.plane);
                } else {
                    // Restoring the original object keeps unchanged faces referencing the same
                    // plane instance as before.
                    f.plane = origPlane;
                }
            }
            
            if(changed) {
                // A room whose planes changed but needed no reorientation gets no warning and does
                // not count as corrected.
                boolean corrected = RoomUtil.ensureProperFaceOrient(m);
                if(corrected) {
                    r.setModel(m);
                    String fmt = Intl.intl("Room \"%s\" contained inconsistent geometry that "+
                                           "may have caused occupants to be omitted from the simulation.");
                    String msg = String.format(fmt,r.getName());
                    String desc = Intl.intl("Fixed the room's geometry.");
                    d_warnings.addWarning(new Warning(msg,desc));
                    anyCorrected = true;
                }
            }
        }
        return anyCorrected;
    }

    /**
     * Runs face reorientation on every room's model; each room it corrects is reset with its model
     * and warned about, and the method returns true if any was.
     */
    private boolean fixPre103FaceOrients(MerlinData md) {
        Collection<EgressRoom> rooms = md.floors.flatten(EgressRoom.class);
        boolean anyCorrected = false;
        for(EgressRoom r : rooms) {
            Model m = r.getModel();
            boolean corrected = RoomUtil.ensureProperFaceOrient(m);
            if(corrected) {
                r.setModel(m);
                String fmt = Intl.intl("Room \"%s\" contained inconsistent geometry that "+
                                       "may have prevented occupants from moving through one-way doors properly.");
                String msg = String.format(fmt,r.getName());
                String desc = Intl.intl("Fixed the room's geometry.");
                d_warnings.addWarning(new Warning(msg,desc));
                anyCorrected = true;
            }
        }
        return anyCorrected;
    }

    /**
     * Re-tags two simulation parameters with the unit object of whichever unit system expresses
     * their stored value with the same raw number. The English unit is tried first; if neither
     * conversion leaves the raw number unchanged, loading fails with a RuntimeException naming the
     * field.
     */
    private void localizePersUnits(MerlinData md) {
        var setter = new QuadConsumer<String, Integer, Supplier<UnitDouble>, Consumer<UnitDouble>>() {
            @Override
            public void accept(String field, Integer valType, Supplier<UnitDouble> getter,
                               Consumer<UnitDouble> setter) {
                UnitDouble vsi = getter.get();

                UnitDouble vnIU = vsi.convert(SIUS.unit(valType));
                UnitDouble vnEU = vsi.convert(EnglishUS.unit(valType));
                // Exact double comparison: only a conversion that leaves the number unchanged
                // selects a system, which means the stored value is already in that system's unit.
                if (vsi.getValueNoUnit() == vnEU.getValueNoUnit())
                    setter.accept(vnEU);
                else if (vsi.getValueNoUnit() == vnIU.getValueNoUnit())
                    setter.accept(vnIU);
                else
                    throw new RuntimeException(String.format("Unable to localize %s: %s",
                                                             field, vsi.getUnit().toString()));
            }
        };
        // Each call passes a field name for the error message, a unit type code, and a getter and
        // setter for the field.
        setter.accept("simParams.specificFlowSteering", 12, () -> md.simParams.specificFlowSteering, (v) -> md.simParams.specificFlowSteering = v);
        setter.accept("simParams.densityMax", 3, () -> md.simParams.densityMax, (v) -> md.simParams.densityMax = v);
    }
    
    /**
     * Handles three profile properties whose defaults changed in 0104. A property a profile
     * defines locally with a value other than the old default is left alone; otherwise the
     * decision maker chooses between removing it, so the new default applies, and setting the old
     * default explicitly. Returns true only if something was removed.
     */
    private boolean decidePre104Defaults(MerlinData md, DecisionMaker dm) {
        Map<IPropertySet.Prop<?>,Object> olddefaults = new LinkedIdentityHashMap<>();
        olddefaults.put(OccProfile.PROP_SPACING, new OccProfile.Spacing(OccProfile.SpacingType.COMFORT_DIST,
                            new ConstantCurve(new UnitDouble(1,NonSI.FOOT))));
        olddefaults.put(OccProfile.PROP_BOUNDARY_LAYER,new ConstantCurve(new UnitDouble(0,SI.METER)));
        olddefaults.put(OccProfile.PROP_FUNDAMENTAL,new PiecewiseFunction1d(
                            new PiecewiseFunction1d.Entry(SIUS.newud(0, 3), new UnitDouble(1,Unit.ONE)),
                            new PiecewiseFunction1d.Entry(SIUS.newud(1, 3), new UnitDouble(1, Unit.ONE))));
        
        Boolean useNewDefaults = null;
        boolean modified = false;
        
        Collection<OccProfile> occs = md.profiles.flatten(OccProfile.class);
        for(OccProfile oc : occs) {
            for(Map.Entry<IPropertySet.Prop<?>,Object> pe : olddefaults.entrySet()) {
                IPropertySet.Prop prop = pe.getKey();
                Object val = pe.getValue();
                // For example, a spacing defined locally at the old comfort distance of one foot
                // is treated the same as an undefined spacing.
                if(oc.isDefinedLocally(prop) && !Objects.equals(oc.getProperty(prop), val))
                    continue;
                // Asked lazily, once per load, and only if some profile reaches this point; the
                // answer then applies to every property of every profile.
                if(useNewDefaults == null) {
                    useNewDefaults = dm.pre104UseNewDefaults.getAsBoolean();
                }
                if(useNewDefaults) {
                    oc.remove(prop);
                    modified = true;
                } else {
                    oc.setProperty(prop,val);
                }                
            }
        }
        return modified;
    }    
    
    /**
     * Computes crease elements for every imported geometry from its facets and orientation
     * elements; geometry for which the result is Elements.ALL_CREASE is left unchanged. Returns
     * true if any node was replaced, or false at once when there is no imported geometry.
     */
    private boolean generatePre110Elements(MerlinData md) {
        Collection<ImportedGeom> geoms = md.sceneGeom.flatten(ImportedGeom.class);
        if(geoms.isEmpty())
            return false;
        
        System.out.println("Generating creases for imported geometry...");
        theTimer t = new theTimer();
        
        boolean edited = false;
        
        Map<IGeom,IElemSource> geomToCrease = new LinkedHashMap<>();
        for(ImportedGeom ig : geoms) {
            IGeomNode n = ig.getGeom();
            IElemSource crease;
            // Non-leaf nodes and nodes with empty local geometry are flattened first and computed
            // each time, without the cache.
            if(n.getLocalGeom() == EmptyGeom.INSTANCE || !n.isLeaf()) {
                IGeomNode fixed = n.flatten(2);
                crease = Elements.generateCreasesFromFacets(fixed.getLocalGeom(),ig.getDisplayProps(),
                                                            (IElemSource)fixed.getLocalElements().get(Elements.ORIENT));
            } else {
                // Leaf results are cached per geometry, so geometry shared by several imported
                // objects is processed once, using the display properties and orientation of the
                // first one seen.
                crease = geomToCrease.computeIfAbsent(n.getLocalGeom(), g -> Elements.generateCreasesFromFacets(g, ig.getDisplayProps(),(IElemSource)n.getLocalElements().get(Elements.ORIENT)));
            }
            if(crease != Elements.ALL_CREASE ) {
                // Every primitive's crease element is taken from the computed source by primitive
                // index.
                IGeomNode creased = n.applyElements(Elements.CREASE, (i,s) -> crease.getPrimSource(i));
                edited |= creased != n;
                ig.setGeom(creased);
            }
        }
        
        System.out.printf("Creases complete (%g s)%n",t.curr());
        
        return edited;
    }
    
    /**
     * Files before 0116 had no occupant sources; an empty group is created and the model is always
     * reported modified.
     */
    private boolean generatePre116Elements(MerlinData md) {
        md.occSources = new OccSourceObj.OccSourceComp();
        return true;
    }
    
    /**
     * Files before 0123 get empty occupant-group and group-type collections; always reports
     * modified.
     */
    private boolean generatePre123Elements(MerlinData md) {
        md.occGroups = new OccGroupObj.OccGroupComp();
        md.occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();
        return true;
    }

    /**
     * Files before 0114 get empty vehicle-shape and assisted-evacuation-team collections; always
     * reports modified.
     */
    private boolean generatePre114Elements(MerlinData md) {
        md.vehicleShapes = new VehicleShapeComp();
        md.assistedEvacTeams = new AssistedEvacTeamComp();
        return true;
    }
    
    /**
     * Loads the model into a temporary MerlinData, enables every disabled elevator door so the
     * topology update includes them, then disables them again. Returns true if any door was
     * disabled.
     */
    private boolean fixPre127ElevatorDoors(MerlinData md) {
        MerlinData empty = new MerlinData(false);
        empty.loadFrom(md);
        
        List<ElevatorDoor> dlist = new ArrayList<>(empty.elevators.flatten(ElevatorDoor.class, d -> !d.isEnabled()));
        if (!dlist.isEmpty()) {
            for (ElevatorDoor d : dlist) {
                d.setEnabled(true);
            }
            empty.updateTopology();
            for (ElevatorDoor d : dlist) {
                d.setEnabled(false);
            }
        }
        
        // Loading an empty model into the temporary one releases what it took from md.
        empty.loadFrom(new MerlinData(false));
        return !dlist.isEmpty();
    }
    
    /**
     * Folds the old group proportion into the group-type distribution using a no-group type. For a
     * proportion of 40% and weights {A:0.5, B:0.5}, the new weights are {A:0.2, B:0.2, no
     * group:0.6} and the proportion becomes 0%. Always returns true.
     */
    private boolean fixPre128OccSources(MerlinData md) {
        // The no-group type must exist before the distributions below refer to it.
        md.occGroupTypes.initNoGroupType();

        Collection<OccSourceObj> occSources = md.occSources.flatten(OccSourceObj.class);
        for (OccSourceObj occSource : occSources) {
            double gpp = 0.01 * occSource.get(OccSourceObj.PROP_GROUP_PROPORTION).get(NonSI.PERCENT);
            // A proportion that gt0 does not accept with tolerance 1e-6 gives every occupant the
            // no-group type.
            if (theUtil.gt0(gpp,1e-6)) {
                Map<OccGroupTypeObj, Double> groupTypeMap = occSource.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getWeights();
                Map<OccGroupTypeObj, Double> newTypeMap = new IdentityHashMap<>(groupTypeMap.size());
                groupTypeMap.forEach((gt, prob) -> newTypeMap.put(gt, prob * gpp));
                newTypeMap.put(md.occGroupTypes.NO_GROUP_TYPE, 1 - gpp);

                occSource.set(OccSourceObj.PROP_GROUP_PROPORTION, new UnitDouble(0, NonSI.PERCENT));
                occSource.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, UrnUtil.newUrn(newTypeMap));
            } else {
                occSource.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST,
                              UrnUtil.newUrn(Collections.singletonMap(md.occGroupTypes.NO_GROUP_TYPE, 1.0)));
            }
        }
        
        return true;
    }
    
    /**
     * Deselects every selected element that no composite child of the model contains at any depth,
     * and returns true if anything was deselected.
     */
    private boolean fixPre129Selection(MerlinData md) {
        IFilteredCollection<ICompElement> fcSelection = md.selection.flatten(ICompElement.class);
        Collection<IMerlinObj> allMembers = md.getChildren();
        Set<ICompElement> selectionsToClear = new HashSet<>();
        
        for (Iterator<ICompElement> isets = fcSelection.iterator(); isets.hasNext(); ) {
            ICompElement cSelection = isets.next();
            boolean bFoundMembership = false;
            for (IMerlinObj o : allMembers) {
                if (o instanceof Composite)
                    if(((Composite)o).containsDeep(cSelection)) {
                        bFoundMembership = true;
                        break;
                    }
            }
            if (!bFoundMembership)
                selectionsToClear.add(cSelection);    
        }
        md.selection.deselectAll(selectionsToClear);
        return !selectionsToClear.isEmpty();
    }
    
    /**
     * Replaces each imported geometry's node tree with one whose element sets went through
     * Elements.fixLegacy; returns false at once when there is no imported geometry.
     */
    private boolean reorganizePre111UV(MerlinData md) {
        boolean modified = true;
        
        Collection<ImportedGeom> geoms = md.sceneGeom.flatten(ImportedGeom.class);
        if(geoms.isEmpty()) return false;
        
        // Shared across all imported geometry and keyed by identity, so an element set used by
        // several nodes is converted once and the converted set is shared.
        Map<IPropertySet,IPropertySet> convertedSets = new IdentityHashMap<>();
        
        for(ImportedGeom ig : geoms) {
            IGeomNode n = ig.getGeom();            
            IGeomNode r = fixPre111NodeUV(n,convertedSets);
            modified |= r != n;
            ig.setGeom(r);
        }
        
        return modified;
    }
    
    /**
     * Converts the node's element set through the memo map, then rebuilds the node if the set
     * changed or the node has children, so any node with children is rebuilt. A node with neither
     * is returned unchanged.
     */
    private static IGeomNode fixPre111NodeUV(IGeomNode n, Map<IPropertySet,IPropertySet> converted) {
        IPropertySet els = n.getLocalElements();
        IPropertySet fixedEls = converted.computeIfAbsent(els, e -> Elements.fixLegacy(e));
        Collection<? extends IGeomNode> children = n.getChildren();
        if(els != fixedEls || !children.isEmpty()) {
            Collection<? extends IGeomNode> fixedChildren = children;
            List<IGeomNode> newList;
            if(!children.isEmpty()) {
                newList = null;
                int i=0;
                for(IGeomNode ch : children) {
                    IGeomNode rch = fixPre111NodeUV(ch,converted);
                    if(rch != ch) {
                        // The children are copied only when the first child comes back changed; if
                        // none change, the original collection is reused.
                        if(newList == null) {
                            newList = new ArrayList<>(n.getChildren());
                        }
                        newList.set(i,rch);
                    }
                    i++;
                }
                fixedChildren = newList == null ? children : newList;
            }
            n = GeomNodeUtil.newNode(n.getLocalTransform(), n.getLocalGeom(), fixedEls, fixedChildren);
        }            
        
        return n;
    }

    /**
     * Finds pairs of rooms that share faces and warns about each, giving the bounding box of the
     * shared faces. It works on a temporary copy of the model, reports progress through the
     * caller's consumer, and always returns false, so warnings alone never mark the model
     * modified.
     */
    private boolean warnPre112OverlappingRooms(MerlinData md) {
        MerlinData tempmd = new MerlinData(false);
        tempmd.loadFrom(md);
        
        TaskProgress progress = new TaskProgress();
        progress.setMessage(Intl.intl("Checking for errors..."));
        d_showSkippableProgress.accept(progress);
        
        Map<UnorderedPair<EgressRoom,EgressRoom>,AABox> faceBounds = new LinkedHashMap<>();
        new Runnable() {
            @Override
            public void run() {
                int iIter = 0;
                progress.setProgress(iIter);
                Collection<EgressRoom> rooms = tempmd.floors.getDeepMembers(EgressRoom.class);
                for (EgressRoom r : rooms) {
                    // For each room, the replace map pairs rooms with candidate rooms; only rooms
                    // allowing modification are tested as the first of a pair.
                    Map<EgressRoom, List<EgressRoom>> rm = SubtractAction.getReplaceMap(MerlinApp.getApp(), tempmd, 4, Arrays.asList(r));
                    for (Map.Entry<EgressRoom, List<EgressRoom>> me : rm.entrySet()) {
                        EgressRoom r1 = me.getKey();
                        if (!r1.getModificationsAllowed())
                            continue;
                        
                        for (EgressRoom r2 : me.getValue()) {
                            // When the caller cancels the progress, the scan stops and the pairs
                            // found so far are still reported.
                            if (!progress.isRunning()) return;
                            UnorderedPair<EgressRoom, EgressRoom> erpair = new UnorderedPair<>(r1,r2);
                            // Pairs are unordered, so rooms A and B are tested once even when B's
                            // turn offers A again.
                            if (faceBounds.containsKey(erpair))
                                continue;
                            List<Face> traversedFaces = r1.haveCommonFaces(r2.getModel(), false);
                            if (!traversedFaces.isEmpty()) {
                                // The box grows to cover every shared face of the pair.
                                AABox b = new AABox();
                                for(Face f : traversedFaces) {
                                    b.add(f.getBounds());
                                }
                                faceBounds.put(erpair, b);
                            }
                        }
                    }
                    iIter++;
                    // Percentage of rooms processed: after 3 of 12 rooms the progress is 25.
                    progress.setProgress((int) Math.round(100 * (double)iIter / rooms.size()));
                }
            }
        }.run();
        // Cancelling closes the progress display once the scan ends, whether it finished or
        // stopped early.
        progress.cancel();
        
        for (Map.Entry<UnorderedPair<EgressRoom,EgressRoom>, AABox> me : faceBounds.entrySet()) {
            // The room names and box corners are escaped for HTML before becoming the warning
            // text.
            d_warnings.addWarning(new Warning(guiUtil.escapeHTML(
                                                  String.format(Intl.intl("Overlap detected between rooms %s and %s {%s -> %s}"),
                                                                me.getKey().v1.getName(),
                                                                me.getKey().v2.getName(),
                                                                me.getValue().getMin().toString(),
                                                                me.getValue().getMax().toString())),
                                              Intl.intl("Manual fix recommended.")));
        }
        // Loading an empty model releases what the temporary copy took from md.
        tempmd.loadFrom(new MerlinData(false));
        return false;
  }

    /**
     * Convert agents from using a profile for assistance to using a behavior.
     * 
     * @return if anything was actually modified
     */
    private static boolean convertPre119AssistedEvac(MerlinData md) {
        // Set whenever a team, agent, source, profile or behavior changes.
        boolean modified = false;
        
        // STUFF WE'LL NEED
        LinkedIdentityHashSet<EgressAgent> needHelp = new LinkedIdentityHashSet<>();
        // putting in agents rather than profiles because we'll be setting the
        // agent behavior
        LinkedIdentityHashMap<EgressAgent, AssistedEvacTeam> assistTeams = new LinkedIdentityHashMap<>();

        Collection<EgressAgent> agents = md.agents.flatten(EgressAgent.class);
        for (EgressAgent a : agents) {
            // Whether the role was set on the agent's own profile rather than inherited; only then
            // does the agent's profile get a requires-assistance value.
            boolean bUniform = a.getProfile().isDefinedLocally(OccProfile.PROP_ASSISTED_EVAC_ROLE);
            AssistedEvacRole ar = a.getProfile().getProperty(OccProfile.PROP_ASSISTED_EVAC_ROLE);
            a.getProfile().remove(OccProfile.PROP_ASSISTED_EVAC_ROLE);
            // Agents with no role skip the requires-assistance step through continue; the others
            // are sorted into those needing help and those assisting with a team.
            switch (ar.type) {
                case NONE:
                    continue;
                case NEEDS_ASSISTANCE:
                    assert (ar.d_requiresAssistance);
                    needHelp.add(a);
                    break;
                case ASSISTING:
                    assistTeams.put(a, ar.d_assistWithTeam);
                    break;
            }
            if(bUniform)
                a.getProfile().setProperty(OccProfile.PROP_REQUIRES_ASSISTANCE, new Urn<>(ar.d_requiresAssistance));
        }

        // Populate the occs an assisted-evac team will look for and remove
        // props (teams won't be reused)
        LinkedIdentityHashMap<EgressAgent, Set<AssistedEvacTeam>> aeTeamsForAgent = new LinkedIdentityHashMap<>();
        // Gives each agent a fresh identity-based set the first time it is seen.
        Function<EgressAgent, Set<AssistedEvacTeam>> getSetFromEA = (o) -> {
            return new LinkedIdentityHashSet<>();
        };
        Set<AssistedEvacTeam> teamsAssisting = new IdentityHashSet<>();
        Collection<AssistedEvacTeam> aeteams = md.assistedEvacTeams.flatten(AssistedEvacTeam.class);
        for (AssistedEvacTeam aet : aeteams) {
            // These three properties are read and removed from each team; the team then looks for
            // either every agent needing help or its own list.
            boolean bAssistAll = aet.removeProperty(AssistedEvacTeam.PROP_ASSIST_ALL);
            AssistOccupantsOrder aoo = aet.removeProperty(AssistedEvacTeam.PROP_ASSIST_ORDER);
            List<EgressAgent> occs = aet.removeProperty(AssistedEvacTeam.PROP_OCCS_TO_ASSIST);
            for (EgressAgent o : bAssistAll ? needHelp : occs) {
                aeTeamsForAgent.computeIfAbsent(o, getSetFromEA).add(aet);
            }
            // Only the input-preference order keeps the team's own list, as the order in which it
            // assists.
            if (aoo == AssistOccupantsOrder.INPUT_PREFERENCE)
                aet.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, occs);
            if (bAssistAll)
                teamsAssisting.add(aet);
            modified = true;
        }

        // if all teams are looking for all agents, might as well not have that
        // specify a team
        for (Set<AssistedEvacTeam> teams : aeTeamsForAgent.values())
            if (teams.size() == aeteams.size())
                teams.clear();
        // As with the per-agent sets just above, a set naming every team is emptied, so it names
        // no particular team.
        if (teamsAssisting.size() == aeteams.size())
            teamsAssisting.clear();
        
        Set<Behavior> agentBehaviorsFixed = new IdentityHashSet<>();
        List<Behavior> toAdd = new ArrayList<>();

        // Builds a new behavior with the old name whose actions are the given action, then a Wait
        // for the old initial delay, then the old behavior's actions. For an old behavior with a
        // constant 30 s delay and [GotoExits], a wait for assistance gives [WaitForAssistance,
        // Wait 30 s, GotoExits]. Each new behavior is queued in toAdd for naming.
        BiFunction<Behavior, IBehaviorAction, Behavior> chainOnBehavior = (prevB, nextA) -> {
            var iniDel = prevB.getInitialDelay();
            Behavior nB = new Behavior(prevB.getName());
            // want behaviors chained to be able to handle a "wait" occurring
            // part way through (basically, not need another wait)
            nB.add(nextA);
            // A constant zero delay gets no Wait action.
            if (iniDel instanceof ConstantCurve && ((ConstantCurve) iniDel).getValue().getRawValue() == 0) {
                // no need for zero delay
            } else {
                nB.add(new Wait(iniDel));
            }
            nB.addAll(prevB.getMembers());
            toAdd.add(nB);
            return nB;
        };

        // Create a "wait" behavior and connect to original agent behavior
        Function<Pair<Set<AssistedEvacTeam>, Behavior>, Behavior> makeWaitFromPair = (p) -> {
            return chainOnBehavior.apply(p.v2, new WaitForAssistance(p.v1));
        };
        // Keyed by team set and prior behavior, so agents with the same teams and the same old
        // behavior share one new behavior.
        Map<Pair<Set<AssistedEvacTeam>, Behavior>, Behavior> waitBehaviorsCreated = new HashMap<>();
        for (var ent : aeTeamsForAgent.entrySet()) {
            EgressAgent o = ent.getKey();
            Behavior preAEBehavior = o.getBehavior();
            Behavior waitBehavior = waitBehaviorsCreated.computeIfAbsent(
                    new Pair<>(ent.getValue(), preAEBehavior), makeWaitFromPair);
            // Replaced behaviors are collected so they can be deleted later if nothing else refers
            // to them.
            agentBehaviorsFixed.add(preAEBehavior);
            o.setBehavior(waitBehavior);
            modified = true;
        }

        // Create an "assist occupants" behavior and connect to original agent behavior
        Function<Pair<AssistedEvacTeam, Behavior>, Behavior> makeAssistFromPair = (p) -> {
            return chainOnBehavior.apply(p.v2, new AssistOccupants(p.v1));
        };
        Map<Pair<AssistedEvacTeam, Behavior>, Behavior> assistBehaviorsCreated = new HashMap<>();
        // Same pattern for assisting agents, keyed by team and prior behavior.
        for (var ent : assistTeams.entrySet()) {
            EgressAgent o = ent.getKey();
            Behavior preAEBehavior = o.getBehavior();
            Behavior assistBehavior = assistBehaviorsCreated.computeIfAbsent(
                    new Pair<>(ent.getValue(), preAEBehavior), makeAssistFromPair);
            agentBehaviorsFixed.add(preAEBehavior);
            o.setBehavior(assistBehavior);
            modified = true;
        }

        BiFunction<Double, Double, Double> addUp = (a, b) -> a + b;
        Collection<OccSourceObj> osources = md.occSources.flatten(OccSourceObj.class);
        // Rebuilds each source's behavior distribution as the product of its profile and behavior
        // weights, swapping in wait or assist behaviors by profile role. Profiles {no role:0.7,
        // needs help:0.3} with behaviors {B1:1.0} give {B1:0.7, wait-then-B1:0.3}. The
        // distribution is replaced only if some profile had a role.
        for (OccSourceObj osrc : osources) {
            Map<Behavior, Double> oldb = osrc.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
            Map<OccProfile, Double> oldp = osrc.get(OccSourceObj.PROP_PROFILE_DIST).getWeights();
            Map<Behavior, Double> newb = new IdentityHashMap<>();

            boolean bChanged = false;
            for (var d : oldp.entrySet()) {
                OccProfile p = d.getKey();
                AssistedEvacRole pae = p.getProperty(OccProfile.PROP_ASSISTED_EVAC_ROLE);
                double pprob = d.getValue();
                switch (pae.type) {
                    case NONE:
                        for (var e : oldb.entrySet()) {
                            double bprob = pprob * e.getValue();
                            newb.merge(e.getKey(), bprob, addUp);
                        }
                        break;
                    case NEEDS_ASSISTANCE:
                        for (var e : oldb.entrySet()) {
                            double bprob = pprob * e.getValue();
                            Behavior nb = waitBehaviorsCreated.computeIfAbsent(
                                    new Pair<>(teamsAssisting, e.getKey()), makeWaitFromPair);
                            newb.merge(nb, bprob, addUp);
                        }
                        bChanged = true;
                        break;
                    case ASSISTING:
                        for (var e : oldb.entrySet()) {
                            double bprob = pprob * e.getValue();
                            Behavior nb = assistBehaviorsCreated.computeIfAbsent(
                                    new Pair<>(pae.d_assistWithTeam, e.getKey()), makeAssistFromPair);
                            newb.merge(nb, bprob, addUp);
                        }
                        bChanged = true;
                        break;
                }
            }

            if (bChanged) {
                IUrn<Behavior> urn = UrnUtil.newUrn(newb);
                osrc.set(OccSourceObj.PROP_BEHAVIOR_DIST, urn);
                modified = true;
            }
        }

        // Must run after the source step above, which still reads each profile's role.
        Collection<OccProfile> profs = md.profiles.flatten(OccProfile.class);
        for (OccProfile p : profs) {
            AssistedEvacRole pae = p.remove(OccProfile.PROP_ASSISTED_EVAC_ROLE);
            if(pae != null && pae.d_requiresAssistance)
                p.setProperty(OccProfile.PROP_REQUIRES_ASSISTANCE, new Urn<>(true));
            modified |= pae != null;
        }

        // the behaviors MIGHT be referenced by other things, attempt to delete
        // them.
        Collection<Object> otherreferenced = Dependencies.getObjReferences(md, Behavior.class,
                Filters.accept(agentBehaviorsFixed, IMerlinObj.class));
        // Behaviors still referenced elsewhere in the model are kept.
        agentBehaviorsFixed.removeAll(otherreferenced);

        // delete (now unused) old behaviors
        for (Behavior b : agentBehaviorsFixed) {
            // Each remaining replaced behavior is removed from its parent group within
            // md.behaviors.
            Composite<?> p = Composite.findParent(md.behaviors, b);
            assert (p != null);
            if (p != null) {
                p.remove(b);
                modified = true;
            }

        }

        // Seeded with every existing behavior name, so chained copies that kept their old names
        // get unique ones before being added.
        NameGenerator behaviorNameGen = new NameGenerator(Intl.intl("Behavior"), 2, false);
        behaviorNameGen.registerNames(
                theUtil.map(md.behaviors.flatten(Behavior.class), (b) -> (b.getName())));

        for (Behavior b : toAdd) {
            String str = behaviorNameGen.generateValidName(b.getName());
            b.setName(str);
            behaviorNameGen.registerName(str);
            md.behaviors.add(b);
        }

        return modified;
    }


    /**
     * Clears the selection and returns true if it held anything.
     */
    private static boolean fixPre126SelectionModel(MerlinData md) {
        int s = md.selection.getSelectionCount();
        md.selection.clear();
        return s > 0;
    }

    /**
     * Agents whose profile parent is not in the library are pointed to a library profile with an
     * equal hasher, or, when none exists, the orphan parent is added to the library under a unique
     * name. Returns true if any agent was repointed or any profile was added.
     */
    private static boolean fixOccProfileRefs(MerlinData md) {
        Map<Object, OccProfile> ohmap = null;
        Map<OccProfile, OccProfile> origToNew = new IdentityHashMap<>();
        Set<OccProfile> toAdd = new LinkedIdentityHashSet<>();
        boolean edited = false;

        Collection<EgressAgent> agents = md.agents.flatten(EgressAgent.class);
        for (EgressAgent ea : agents) {
            OccProfile pp = ea.getProfile().getProfParent();
            if (!md.profiles.containsDeep(pp)) {
                // The hasher index is built once, only when the first orphan is found.
                if (ohmap == null) {
                    ohmap = new HashMap<>();
                    Collection<OccProfile> profiles = md.profiles.flatten(OccProfile.class);
                    for (OccProfile op : profiles) {
                        ohmap.put(op.getHasher(), op);
                    }
                }

                OccProfile ppNew = origToNew.get(pp);
                // The cache also records failed lookups as null, so containsKey separates a parent
                // not yet looked up from one with no match. Two agents sharing orphan parent P
                // look it up once; P is added once, and both keep it as parent.
                if (ppNew == null && !origToNew.containsKey(pp)) {
                    ppNew = ohmap.get(pp.getHasher());
                    origToNew.put(pp, ppNew);
                    if (ppNew == null)
                        toAdd.add(pp);
                }

                if (ppNew != null) {
                    ea.getProfile().setProfParent(ppNew);
                    edited = true;
                }
            }
        }

        edited |= !toAdd.isEmpty();

        // Names are made unique against every library name and against each other, using the
        // profile name generator's base name and number width.
        if (!toAdd.isEmpty()) {
            // new profiles have to have their name changed to something legal.
            NameGenerator nameGen = new NameGenerator(md.profNameGen.getBaseName(),
                    md.profNameGen.getMinNumWidth(), false);
            Collection<OccProfile> profiles = md.profiles.flatten(OccProfile.class);
            for (OccProfile op : profiles) {
                nameGen.registerName(op.getName());
            }

            for (OccProfile op : toAdd) {
                String name = nameGen.generateValidName(op.getName());
                op.setName(name);
                nameGen.registerName(name);
            }

            // Adding the orphans makes their agents' existing parent references point into the
            // library.
            md.profiles.addAll(toAdd);
        }

        return edited;
    }
    
    /**
     * Builds the class-name map resolveClass uses first: each entry pairs a Version with an old
     * fully qualified class name and the class to load for it. The dictionary itself receives the
     * file's version.
     */
    private static LegacyDictionary initLegDictionary(final int currVer) {
        LegacyDictionary dic = new LegacyDictionary(currVer);
        TriConsumer<Version,String,Class<?>> tc =
                (ver,cn,c) -> dic.addLegClass(ver.num,cn,c);
        // Resolves the target class by name at run time, for a nested class given as a string; a
        // missing class asserts and then throws a RuntimeException.
        TriConsumer<Version, String, String> tc2 = (ver,cn,cn2) -> {
            try {
                Class<?> c2 = Class.forName(cn2);
                dic.addLegClass(ver.num,cn,c2);
            } catch(ClassNotFoundException cnfe) {
                assert(false);
                throw new RuntimeException(cnfe);
            }
        };

        dic.addLegClass(Version.VER_0001.num,"merlin.data.MerlinData",merlin.legacy.valpha.MerlinData.class);

        dic.addLegClass(Version.VER_0009.num,"merlin.data.OccLocation",merlin.legacy.v0009.OccLocation.class);
        dic.addLegClass(Version.VER_0009.num,"merlin.data.AEgressComp",merlin.legacy.v0009.AEgressComp.class);
        dic.addLegClass(Version.VER_0009.num,"merlin.data.EgressDoor",merlin.legacy.v0009.EgressDoor.class);
        dic.addLegClass(Version.VER_0009.num,"merlin.data.EgressRoom",merlin.legacy.v0009.EgressRoom.class);
        dic.addLegClass(Version.VER_0009.num,"merlin.data.EgressStair",merlin.legacy.v0009.EgressStair.class);

        dic.addLegClass(Version.VER_0010.num,"merlin.geom.AParametric2D",AParametric2D.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.IParametric2D",IParametric2D.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.IParametric3D",IParametric3D.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.LineSeg2D",LineSeg2D.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.LineSeg3D",LineSeg3D.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.data.geom.SerPathIterator",SerPathIterator.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.data.geom.SerPathIterator$PathSegment",SerPathIterator.PathSegment.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.data.geom.SerShape",SerShape.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.Spline2D",Spline2D.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.Spline2D$Cubic",Spline2D.Cubic.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.Spline2D$Quadratic",Spline2D.Quadratic.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.Spline3D",Spline3D.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.Spline3D$Cubic",Spline3D.Cubic.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.Spline3D$Quadratic",Spline3D.Quadratic.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.TrimmedCurve3D",TrimmedCurve3D.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.nmt.AModelObj",AModelObj.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.nmt.Edge",Edge.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.nmt.EdgeUse",EdgeUse.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.nmt.Face",Face.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.nmt.FaceLoop",FaceLoop.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.nmt.Model",Model.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.nmt.Model$Group",Model.Group.class);
        dic.addLegClass(Version.VER_0010.num,"merlin.geom.nmt.Vertex",Vertex.class);

        dic.addLegClass(Version.VER_0011.num,"thunderheadeng.util.theHashSet",theHashSet.class);
        dic.addLegClass(Version.VER_0011.num,"thunderheadeng.util.theLinkedHashSet",theLinkedHashSet.class);
        dic.addLegClass(Version.VER_0011.num,"thunderheadeng.util.LinkedIdentityHashSet",merlin.legacy.v0011.thunderheadeng.util.LinkedIdentityHashSet.class);

        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.AABox",merlin.legacy.v0013.data.geom.AABox.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.AGeom",merlin.legacy.v0013.data.geom.AGeom.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.AOutlinedShape",merlin.legacy.v0013.data.geom.AOutlinedShape.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.Circle",merlin.legacy.v0013.data.geom.Circle.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.CircularArc",merlin.legacy.v0013.data.geom.CircularArc.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.ConvexPoly",merlin.legacy.v0013.data.geom.ConvexPoly.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.Ellipse",merlin.legacy.v0013.data.geom.Ellipse.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.EllipticalArc",merlin.legacy.v0013.data.geom.EllipticalArc.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.FaceProp",merlin.legacy.v0013.data.geom.FaceProp.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.FilledShape",merlin.legacy.v0013.data.geom.FilledShape.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.GeneralShape",merlin.legacy.v0013.data.geom.GeneralShape.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.Geom3D",merlin.legacy.v0013.data.geom.Geom3D.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.GeomMeta",merlin.legacy.v0013.data.geom.GeomMeta.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.LineSeg2d",merlin.legacy.v0013.data.geom.LineSeg2d.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.Mesh",merlin.legacy.v0013.data.geom.Mesh.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.Mesh$FaceSet",merlin.legacy.v0013.data.geom.Mesh.FaceSet.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.PlanarGeom",merlin.legacy.v0013.data.geom.PlanarGeom.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.Point",merlin.legacy.v0013.data.geom.Point.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.PolyLine2d",merlin.legacy.v0013.data.geom.PolyLine2d.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.geom.PolyLine3d",merlin.legacy.v0013.data.geom.PolyLine3d.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.image.BGImage",merlin.legacy.v0013.data.image.BGImage.class);
        dic.addLegClass(Version.VER_0013.num,"merlin.data.image.RasterImage",merlin.legacy.v0013.data.image.RasterImage.class);

        dic.addLegClass(Version.VER_0015.num,"merlin.data.Floor",Floor.class);
        dic.addLegClass(Version.VER_0015.num,"merlin.data.FloorComposite",FloorComposite.class);
        dic.addLegClass(Version.VER_0015.num,"merlin.data.FloorSort",FloorSort.class);

        dic.addLegClass(Version.VER_0015.num,"merlin.data.ConstOccCount",ConstOccCount.class);
        dic.addLegClass(Version.VER_0015.num,"merlin.data.EgressAgent",EgressAgent.class);
        dic.addLegClass(Version.VER_0015.num,"merlin.data.EgressAgentComp",EgressAgentComp.class);
        dic.addLegClass(Version.VER_0015.num,"merlin.data.OccArea",OccArea.class);
        dic.addLegClass(Version.VER_0015.num,"merlin.data.OccAreaMgr",OccAreaMgr.class);        
        dic.addLegClass(Version.VER_0015.num,"merlin.data.OccLocation",merlin.data.egress.agents.OccLocation.class);
        dic.addLegClass(Version.VER_0015.num,"merlin.data.OccProfile",merlin.legacy.v0025.data.egress.agents.OccProfile.class);
        dic.addLegClass(Version.VER_0015.num,"merlin.data.OccProfile$Custom",merlin.legacy.v0025.data.egress.agents.OccProfile.Custom.class);
        dic.addLegClass(Version.VER_0015.num,"merlin.data.OccProfileComp",OccProfileComp.class);

        dic.addLegClass(Version.VER_0015.num,"merlin.data.AEgressComp",merlin.data.egress.geom.AEgressComp.class);
        dic.addLegClass(Version.VER_0015.num,"merlin.data.EgressDoor",EgressDoor.class);
        dic.addLegClass(Version.VER_0015.num,"merlin.data.EgressRoom",EgressRoom.class);
        dic.addLegClass(Version.VER_0015.num,"merlin.data.EgressStair",merlin.legacy.v0015.data.EgressStair.class);

        dic.addLegClass(Version.VER_0015.num,"merlin.data.BabyNameGen",BabyNameGen.class);

        dic.addLegClass(Version.VER_0024.num,"merlin.geom.IPropsSrc$Flattened",merlin.legacy.v0023.geom.IPropsSrc.Flattened.class);
        dic.addLegClass(Version.VER_0024.num,"merlin.geom.IPropsSrc$Uniform",merlin.legacy.v0023.geom.IPropsSrc.Uniform.class);
        dic.addLegClass(Version.VER_0024.num,"merlin.geom.IPropsSrc$Builder",merlin.legacy.v0023.geom.IPropsSrc.Builder.class);
        dic.addLegClass(Version.VER_0024.num,"merlin.geom.IPropsSrc$Builder$RangeEntry",merlin.legacy.v0023.geom.IPropsSrc.Builder.RangeEntry.class);

        dic.addLegClass(Version.VER_0024.num,"merlin.geom.IPrimProps",IPrimProps.class);
        dic.addLegClass(Version.VER_0024.num,"merlin.geom.IPrimProps$AProps",IPrimProps.AProps.class);
        dic.addLegClass(Version.VER_0024.num,"merlin.geom.IPrimProps$GenericProps",IPrimProps.GenericProps.class);
        dic.addLegClass(Version.VER_0024.num,"merlin.geom.IPrimProps$Face",IPrimProps.Face.class);
        dic.addLegClass(Version.VER_0024.num,"merlin.geom.IPrimProps$Edge",IPrimProps.Edge.class);
        dic.addLegClass(Version.VER_0024.num,"merlin.geom.IPrimProps$Vertex",IPrimProps.Vertex.class);

        dic.addLegClass(Version.VER_0026.num,"merlin.data.egress.agents.OccProfile",merlin.legacy.v0025.data.egress.agents.OccProfile.class);
        dic.addLegClass(Version.VER_0026.num,"merlin.data.egress.agents.OccProfile$Custom",merlin.legacy.v0025.data.egress.agents.OccProfile.Custom.class);
        
        dic.addLegClass(Version.VER_0030.num,"merlin.data.egress.geom.EgressScript$EventType",merlin.legacy.v0029.data.egress.geom.EgressScript.EventType.class);
        dic.addLegClass(Version.VER_0030.num,"merlin.data.egress.geom.EgressScript$TimeBasedEvent",merlin.legacy.v0029.data.egress.geom.EgressScript.TimeBasedEvent.class);
        dic.addLegClass(Version.VER_0030.num,"merlin.data.egress.geom.EgressState",merlin.legacy.v0029.data.egress.geom.EgressState.class);
        dic.addLegClass(Version.VER_0030.num,"merlin.data.egress.geom.EgressBlockage",merlin.legacy.v0029.data.egress.geom.EgressBlockage.class);
        dic.addLegClass(Version.VER_0030.num,"merlin.data.egress.geom.SpeedModifier",merlin.legacy.v0029.data.egress.geom.SpeedModifier.class);        
        
        dic.addLegClass(Version.VER_0031.num,"merlin.data.image.Texture",merlin.legacy.v0030.data.image.Texture.class);
        
        dic.addLegClass(Version.VER_0110.num,"merlin.data.material.PlanarCoordMapper",merlin.legacy.v0109.data.material.PlanarCoordMapper.class);
        
        
        // From here on entries go through tc, which makes the same addLegClass call.
        tc.accept(Version.VER_0115,"merlin.data.stat.ConstantCurve",ConstantCurve.class);
        tc.accept(Version.VER_0115,"merlin.data.stat.InfiniteUrn",InfiniteUrn.class);
        // This nested class is the one target given by name, through tc2.
        tc2.accept(Version.VER_0115,"merlin.data.stat.InfiniteUrn$Entry","thunderheadeng.util.stat.InfiniteUrn$Entry");
        tc.accept(Version.VER_0115,"merlin.data.stat.LogNormCurve",LogNormCurve.class);
        tc.accept(Version.VER_0115,"merlin.data.stat.StdNormCurve",StdNormCurve.class);
        tc.accept(Version.VER_0115,"merlin.data.stat.UniformCurve",UniformCurve.class);
        tc.accept(Version.VER_0115,"merlin.data.stat.Urn",Urn.class);
        
        tc.accept(Version.VER_0117,"merlin.data.egress.scripting.Behavior",merlin.legacy.v0116.data.egress.scripting.Behavior.class);
        
        tc.accept(Version.VER_0118,"inferno.data2.ai.AssistedEvacuationData$AssistedEvacuationRoleType",AssistedEvacuationData.AssistedEvacuationRoleType.class);
        
        tc.accept(Version.VER_0119,"merlin.data.egress.agents.OccProfile$AssistedEvacRole",merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole.class);
        
        tc.accept(Version.VER_0122,"merlin.data.egress.geom.EgressCorridor",EgressCorridor.class);
        tc.accept(Version.VER_0122,"merlin.data.egress.geom.EgressCorridor$DoorInfo",EgressCorridor.DoorInfo.class);
        tc.accept(Version.VER_0122,"merlin.data.egress.geom.EgressStair",merlin.legacy.v0121.data.egress.geom.EgressStair.class);
        tc.accept(Version.VER_0122,"merlin.data.egress.geom.EgressDoor",merlin.legacy.v0121.data.egress.geom.EgressDoor.class);
        tc.accept(Version.VER_0122,"merlin.data.egress.elevators.ElevatorDoor",merlin.legacy.v0121.data.egress.elevators.ElevatorDoor.class);
        
        return dic;
    }
    
    /**
     * Resolution order: serial IDs of two classes are first rewritten on the stream descriptor,
     * then the legacy dictionary is asked, then TeciIO, then the default lookup. The class filter
     * is checked against whatever class this returns.
     */
    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) 
            throws IOException, ClassNotFoundException {
        
        String className = desc.getName();
        
        // map the old serialVersionUID of ImageGroup to the current one
        if (className.equals("merlin.data.image.ImageGroup") && desc.getSerialVersionUID() == -4652532199843815353L) {
            // Rewriting the descriptor's serial ID before the local class is compared with it lets
            // old data load into the current class; a failed rewrite is only printed, and loading
            // continues.
            try {
                theUtil.assignFinalField(desc, ObjectStreamClass.class, "suid", 9212342643049677319L);
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
        
        // map the old serialVersionUID of AssistedEvacRole to the current one
        if (className.equals("merlin.data.egress.agents.OccProfile$AssistedEvacRole")
                && desc.getSerialVersionUID() == 1541259293717479369L) {
            try {
                theUtil.assignFinalField(desc, ObjectStreamClass.class, "suid", -2393726934323289716L);
            } catch(Throwable t) {
                t.printStackTrace();
            }        
        }

        //this first as merlin version correctly has precedence against teciio
        Class<?> c = d_classLookup.resolveClass(className);
        if(c != null)
            return c;

        // TeciIO is asked only for names the dictionary does not map; a null answer falls through
        // to the default lookup.
        Class<?> tc = d_teciio.resolveClass(desc);
        if(tc != null) return tc;

        return super.resolveClass(desc);
    }

    /**
     * Called for every object read, because the constructor enabled resolution. Legacy egress
     * components, legacy geometry, old meshes and old role types are replaced; anything else goes
     * to TeciIO.
     */
    @Override
    protected Object resolveObject(Object obj) throws IOException {

        //legacy egress components
        if(obj instanceof AEgressComp) {
            // Each legacy pre-0009 door is recorded with its replacement, so
            // correctPre0009LegacyRefs can later map agents' old exit objects to the new doors.
            IEgressComp newObj = ((AEgressComp)obj).fromLegacy();
            if(obj instanceof merlin.legacy.v0009.EgressDoor) {
                d_pre0009ConvertedDoors.put((merlin.legacy.v0009.EgressDoor)obj,(EgressDoor)newObj);
            }
            return newObj;
        //legacy geometry
        } else if(obj instanceof merlin.legacy.v0013.data.geom.IGeom) {
            // Every converted geometry shares this stream's props pool.
            return ((merlin.legacy.v0013.data.geom.IGeom)obj).fromLegacy(d_propsPool);
        // older meshes are repaired if the fix keeps the face count
        } else if(d_version < Version.VER_0019.num && obj instanceof thunderheadeng.geometry.objs.Mesh) {
        	thunderheadeng.geometry.objs.Mesh mesh = (thunderheadeng.geometry.objs.Mesh)obj;
        	thunderheadeng.geometry.objs.Mesh fixed = mesh.fix();
            // A repaired mesh is used only if its primitive count is unchanged; otherwise the
            // original mesh falls through to TeciIO resolution.
            if(mesh.getNumPrims(7) != fixed.getNumPrims(7)) {
                System.err.println("Could not apply Mesh fix.");
            } else {
                return fixed;
            }
        } else if(obj instanceof AssistedEvacuationData.AssistedEvacuationRoleType) {
            // Old role-type values are swapped for the value their convert method returns.
            return ((AssistedEvacuationData.AssistedEvacuationRoleType) obj).convert();
        }
        //this should be the catchall for any other old TeciIO data
        return d_teciio.resolveObject(obj);
    }
    
    /**
     * Four-argument consumer used by localizePersUnits to pass a field name, a unit type code and
     * the field's getter and setter in one call.
     */
    private interface QuadConsumer<T1, T2, T3, T4> {
        public void accept(T1 a1, T2 a2, T3 a3, T4 a4);
    }
}
