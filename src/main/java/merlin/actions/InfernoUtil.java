/*
 * Translates the editor model (MerlinData) into the inferno simulation's input: mkInfernoParam
 * copies run settings into a Param, and mkInfernoKB builds a KB from that Param in a fixed
 * sequence. The sequence starts with buildMesh (enabled components, their geometry, one ANode per
 * component, a triangulated mesh, then elevators). It continues with component restrictions,
 * assisted-evacuation teams, behaviors turned into goal lists, the profiles those need, occupants,
 * groups, sources and JSON extras. Steps pass results on through identity maps from model objects
 * to simulation objects, so each step has to run after the steps whose maps it reads. Geometry and
 * placement problems go into a caller-supplied SimError list. InfernoGetter reuses buildMesh to
 * answer path-length queries and runs clustering work in parallel on the KB's thread pool.
 */
package merlin.actions;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.ElevatorLevel;
import inferno.data2.ITimeEstimate;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.ElevatorGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IWaitUntilSrc;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.data2.value.IFunction1d;
import inferno.geom.Inter;
import inferno.io.FileUtil;
import inferno.parse2.SimpleParser;
import inferno.sim.BehaviorSim;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccSource;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.path.PathGen;
import inferno.util.MTListProcessor;
import inferno.util.MTProcessor;

import java.awt.Color;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.SimParams;
import merlin.data.camera.Camera;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.material.Material;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.PiecewiseFunction1d;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.io.inferno.IInfernoComp;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.cad.out.TeciGeomWriter;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IHasher;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Static helpers with one piece of shared state: the two tag fields below, which mkInfernoKB
 * assigns and generateGoals reads during the same build.
 */
@SuppressWarnings("boxing")
public class InfernoUtil
{
    /**
     * Units used to turn the model's UnitDouble quantities into the plain doubles the simulation
     * objects take: lengths in metres, times in seconds, speeds in metres per second and densities
     * per square metre.
     */
    public static final Unit LENGTH_UNIT = SI.METER;
    public static final Unit TIME_UNIT = SI.SECOND;
    public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
    public static final Unit OCC_DENSITY_UNIT = Unit.ONE.divide(SI.METER.pow(2));

    /**
     * Assigned anew by every mkInfernoKB call before addBehaviors runs. generateGoals reads only
     * their names and fetches the instance held by that call's TagGenerator, so the goals and the
     * KB share one Tag object per name.
     */
    private static Tag TAG_LAST_GOAL_STARTED;
    private static Tag TAG_REFUGE_REACHED;

    /**
     * Reduces a path to its last segment without the two extensions.
     */
    public static String rootFn(String fn)
    {
        // substring starts at the separator, so the separator itself stays at the front of the
        // result. For example, "dir/run.txt" on a '/' system becomes "/run.txt" before the
        // replacements.
        int slash = fn.lastIndexOf(File.separatorChar);
        if(slash > -1)
        {
            fn = fn.substring(slash);
        }

        // replaceAll takes a regular expression, so each pattern removes every match anywhere in
        // the string, not only a trailing extension.
        fn = fn.replaceAll(".pth", "");
        fn = fn.replaceAll(".txt", "");

        return fn;
    }

    /**
     * Builds the run settings for one scenario file. Each SimParams quantity is converted to SI
     * seconds or metres, or to a SIUS unit, and stored in the matching Param field. Nothing is
     * validated here, and the KB reads the result later through kb.getParams().
     */
    public static Param mkInfernoParam(
        MerlinApp app,
        final MerlinData data,
        File scenFN,
        String root,
        boolean showVisibilityGraphPoints)
    {
        final SimParams simParams = data.simParams;

        // Param is created with the result root name and the absolute scenario path. mkMatMap
        // later reads out_results from it to decide where texture images are written.
        Param param = new Param(root, scenFN.getAbsolutePath());

        Unit lenUnit = SIUS.unit(3);

        // A max time of 0.0 is stored when the run-time limit flag is off. For example, a limit of
        // 600 s with the flag on gives 600.0, and the same limit with the flag off gives 0.0.
        param.max_time = simParams.runTimeMaxFlag ? simParams.runTimeMax.getValue(SI.SECOND) : 0.0;
        param.show_vis = simParams.showVis;

        // A single switch drives three settings. Reactive steering turns on inertia and turns off
        // density-based velocity, and the non-reactive mode does the reverse.
        param.reactive_steering = simParams.reactiveSteering;
        param.inertia = simParams.reactiveSteering;
        param.vel_from_density = !simParams.reactiveSteering;

        // Three cases for the door flow cap. Non-reactive runs use the fixed 1.32. Reactive runs
        // with door queues take the user's steering flow value. Reactive runs without queues get
        // positive infinity, which leaves door flow uncapped.
        if(!simParams.reactiveSteering)
            param.specific_flowrate_max = 1.32;
        else if(simParams.useDoorQueues)
            param.specific_flowrate_max = simParams.specificFlowSteering.getValue(SIUS.unit(12));
        else
            param.specific_flowrate_max = Double.POSITIVE_INFINITY;

        param.door_flow_from_density = simParams.doorFlowDensityFlag;

        param.density_max = simParams.densityMax.getValue(lenUnit);
        param.handle_collisions = simParams.handleCollisions;

        param.boundary_layer = simParams.doorBoundaryLayer.getValue(SI.METER);

        param.dt_csv_data = simParams.dtCSV.getValue(SI.SECOND);
        param.dt_init = simParams.dtSim.getValue(SI.SECOND);
        param.dt_vis = simParams.dtVis.getValue(SI.SECOND);
        param.dt_wall_meta = simParams.dtStatus.getValue(SI.SECOND);
        param.dt_snapshot = simParams.dtSnapshot.getValue(SI.SECOND);

        param.min_flowrate_factor = simParams.minFlowrateFactor;

        // Both paths are derived from the scenario file and root name through FileUtil, so they
        // sit next to the scenario's output.
        param.imported_geom = FileUtil.getVisFn(scenFN, root).getPath();
        param.views = FileUtil.getViewsFn(scenFN, root).getPath();

        param.max_trim_error = simParams.maxTrimError.getValue(SI.METER);

        // This second assignment is the one that stays in effect; the method argument replaces the
        // simParams.showVis value set near the top.
        param.show_vis = showVisibilityGraphPoints;

        param.low_speed_threshold = simParams.lowSpeedThreshold.getValue(SI.METER.divide(SI.SECOND));

        param.occ_csv_file_as_one = simParams.occCSVFileAsOne;

        // The smoke-data fields are cleared first, so a disabled run carries a null path and a
        // zero timestamp rather than values left in the Param.
        param.smvDataEnable = simParams.smvDataEnable;
        param.smvDataFilePath = null;
        param.smvDataLastModified = 0;
        if(simParams.smvDataEnable)
        {
            param.smvDataFilePath = simParams.smvDataFileName;
            // File.lastModified returns 0 when the file does not exist, so a missing data file
            // shows up as timestamp 0 instead of an exception.
            param.smvDataLastModified = new File(simParams.smvDataFileName).lastModified();
            param.smvHypoxiaLimit = simParams.hypoxiaLimit.get(Unit.ONE);
        }

        return param;
    }

    /**
     * Builds the whole simulation knowledge base. The call order below follows data dependencies:
     * each helper fills or returns a map that later helpers look up. The returned KBInfo carries
     * the KB and the component-to-node map so callers can relate simulation nodes back to model
     * components.
     */
    public static KBInfo mkInfernoKB(
        final MerlinData data,
        Param param,
        boolean fullPathNames,
        List<SimError> simErrors)
    {
        KB kb = new KB(param);

        // The TagGenerator starts with the KB's predefined tags. It collects every tag name
        // created while building nodes and goals, and hands the new ones to the KB in
        // tagGen.finish at the end.
        TagGenerator tagGen = new TagGenerator(kb);

        // These two tags are registered before any goal is generated. That way generateGoals' name
        // lookups return these instances and do not create new unpredefined tags.
        TAG_LAST_GOAL_STARTED = new Tag("last_goal_started", "Last goal started", false);
        TAG_REFUGE_REACHED = new Tag("+", "Refuge reached", false);
        tagGen.add(TAG_LAST_GOAL_STARTED);
        tagGen.add(TAG_REFUGE_REACHED);

        // Insertion-ordered identity maps keep model objects apart even when they compare equal.
        // They also keep a stable iteration order, which decides node order and animation IDs in
        // addNodes.
        Map<IEgressComp, ANode> nodeMap = new LinkedIdentityHashMap<>();
        Map<Elevator, inferno.data2.Elevator> elevatorMap = new HashMap<>();

        Set<IEgressComp> comps = new LinkedIdentityHashSet<>();

        // buildMesh fills nodeMap, elevatorMap and comps in place. Every later step reads at least
        // one of them.
        buildMesh(data, kb, fullPathNames, tagGen, simErrors, nodeMap, elevatorMap, comps);

        // Needs the nodes and the converted elevators, because elevator restrictions expand to
        // each level's pickup node.
        Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRes = addCompRestrictions(data, nodeMap, comps, elevatorMap);

        // Teams are created with no occupants so behaviors can refer to them. Their assist order
        // can only be filled in finishAETeams, once occupants exist.
        Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> assistTeamMap = addAssistedEvacTeams(data, kb);

        Map<OccGroupObj, OccGroup> occGroupMap = new LinkedIdentityHashMap<>();
        LinkedIdentityHashMap<OccGroupObj, OccGroupType> occGroupTypeMap = new LinkedIdentityHashMap<>();

        // generateGoals fills this map with placeholder ChangeProfileGoals. They cannot be
        // initialised yet because the profile sims are built later, from a profile set that itself
        // depends on the behaviors.
        Map<ChangeProfileGoal, ChangeProfile> changeProfileMap = new LinkedIdentityHashMap<>();
        Map<Behavior, BehaviorSim> behaviorSimMap = addBehaviors(data, kb, simErrors, tagGen, nodeMap, elevatorMap, assistTeamMap, changeProfileMap);

        // The profile set depends on behaviors because ChangeProfile actions can name profiles
        // that nothing else references.
        Set<OccProfile> profilesToAdd = getProfilesInUse(data, behaviorSimMap);

        // Vehicle bodies must exist before profiles, since convertProfile copies the matching body
        // into each profile sim.
        Map<VehicleShape, VehicleBody> vehicleBodies = addVehicleBodies(data, kb, profilesToAdd);

        // Profile sims need nodes (through restrictions), elevators and vehicle bodies, so this
        // step follows those steps.
        Map<OccProfile, OccProfileSim> occProfileSimMap = addProfiles(profilesToAdd, data, kb, vehicleBodies, nodeMap, compRes, elevatorMap, behaviorSimMap);

        Collection<EgressAgent> agents = data.agents.flatten(EgressAgent.class);
        // Occupants are placed on the finished mesh and need both profile sims and behavior sims.
        Map<EgressAgent, Occupant> occMap = addOccs(data, kb, nodeMap, agents, simErrors, vehicleBodies, elevatorMap, occProfileSimMap, behaviorSimMap, compRes);

        // Runs now that every profile sim exists; it initialises the ChangeProfileGoal
        // placeholders left by generateGoals.
        finishBehaviors(behaviorSimMap, occProfileSimMap, changeProfileMap);

        // Needs the occupant map, because assist orders are stored as occupant ids.
        finishAETeams(assistTeamMap, occMap);

        // Fills occGroupTypeMap as well, and addOccSources reads that map next, so the two calls
        // cannot swap.
        addOccGroups(data, kb, occGroupMap, occGroupTypeMap, occProfileSimMap, occMap);

        // Also hands the KB the list of group types that some enabled source references.
        addOccSources(data, kb, occProfileSimMap, behaviorSimMap, nodeMap, occGroupTypeMap);

        addJson(data, kb);

        // Runs after every step that can create tags, so all non-predefined tags reach the KB.
        tagGen.finish(kb);

        return new KBInfo(kb, nodeMap);
    }

    /**
     * Gathers the profiles the simulation needs: those referenced by any object except disabled
     * agents and disabled sources, plus every target profile of ChangeProfile actions in the
     * converted behaviors. The LinkedHashSet drops duplicates and keeps first-seen order, which
     * becomes the order of occProfileSimMap.
     */
    private static Set<OccProfile> getProfilesInUse(MerlinData data, Map<Behavior, BehaviorSim> behaviorSimMap)
    {
        Set<OccProfile> profilesToAdd = new LinkedHashSet<>();
        // References from any object other than an agent or a source are kept whatever their
        // state; only agents and sources are checked for being enabled.
        Dependencies.getObjReferences(data, OccProfile.class, Filters.acceptAll(), (ref, profile) ->
        {
            if((!(ref instanceof EgressAgent) || ((EgressAgent) ref).isEnabled()) && (!(ref instanceof OccSourceObj) || ((OccSourceObj) ref).isEnabled()))
            {
                profilesToAdd.add(profile);
            }
        });
        // Change targets are added separately because a profile reached only through a
        // ChangeProfile action may have no other reference.
        for(Behavior behavior : behaviorSimMap.keySet())
        {
            behavior.flatten(ChangeProfile.class).forEach(cp ->
            {
                profilesToAdd.addAll(cp.getAllTargetProfiles());
            });
        }
        return profilesToAdd;
    }

    /**
     * Second pass over the behaviors, needed because a ChangeProfileGoal can only receive its
     * profile urn after addProfiles has built the sims. Goals of any other type are left
     * untouched.
     */
    private static void finishBehaviors(
        Map<Behavior, BehaviorSim> behaviorSimMap,
        Map<OccProfile, OccProfileSim> occProfileSimMap,
        Map<ChangeProfileGoal, ChangeProfile> changeProfileMap)
    {
        for(Behavior behavior : behaviorSimMap.keySet())
        {
            for(IGoal goal : behaviorSimMap.get(behavior).goals)
            {
                if(goal instanceof ChangeProfileGoal)
                {
                    // The action's weighted profile distribution is rewritten with profile sims as
                    // keys. For example, {A: 0.7, B: 0.3} becomes {simA: 0.7, simB: 0.3}, and the
                    // goal draws from that urn.
                    Map<OccProfile, Double> weightMap = changeProfileMap.get(goal).get(ChangeProfile.PROP_PROFILE_DIST).getWeights();
                    Map<OccProfileSim, Double> simMap = new LinkedIdentityHashMap<>();
                    weightMap.forEach((profile, weight) -> simMap.put(occProfileSimMap.get(profile), weight));

                    ((ChangeProfileGoal)goal).init(UrnUtil.newUrn(simMap));
                }
            }
        }
    }

    /**
     * Mesh pipeline. It collects enabled components, gathers their geometry, makes one node per
     * component, and adds the nodes with door, stair, capacity and tag data. It then adds security
     * cameras and texture materials, triangulates the geometry into the KB mesh, converts
     * elevators and finally runs mesh.postBuild. The three map and set arguments are outputs
     * filled in place for the caller.
     */
    private static void buildMesh(
        MerlinData data, KB kb, boolean fullPathNames, TagGenerator tagGen,
        List<SimError> simErrors,
        Map<IEgressComp, ANode> nodeMap,
        Map<Elevator, inferno.data2.Elevator> elevatorMap,
        Set<IEgressComp> comps)
    {

        //find comps
        comps.addAll(collectEnabledComps(data));

        //collect geometry from comps
        List<InfernoGeom> geomList = collectInfernoGeom(comps);

        //make nodes
        nodeMap.putAll(mkNodeMap(data, geomList, fullPathNames));
        // Nodes are added to the KB before the mesh exists. Door queue and capacity data refer
        // only to other nodes, not to triangles.
        addNodes(data, kb, geomList, fullPathNames, nodeMap, tagGen);

        // addSecurityCameras records each security camera's index in this map.
        Map<Camera, Integer> camIndex = new HashMap<>();
        addSecurityCameras(data, kb, fullPathNames, camIndex);

        //materials
        Map<Material, inferno.data2.Material> matMap = mkMatMap(data, kb);

        //create mesh
        InfernoGeomBuilder[] builds = constructMeshes(data, geomList, simErrors);
        // constructMeshes returns an array of builders, and only the first one is turned into the
        // KB mesh.
        InfernoGeomBuilder build = builds[0];

        // createInfernoMesh also registers door, speed-modifier and blockage events, and appends
        // geometry errors to simErrors.
        Mesh mesh = createInfernoMesh(kb, geomList, nodeMap, matMap, build, simErrors);
        kb.setMesh(mesh);

        // Elevators are converted after the mesh is set on the KB, and mesh.postBuild runs only
        // after they are added.
        addElevators(data, kb, nodeMap, elevatorMap);

        mesh.postBuild();
    }

    /**
     * Converts each distinct restricted-component setting into the simulation form, once per
     * setting object (identity map with computeIfAbsent). Covered are all profiles in the model
     * plus any agent that overrides the setting locally. convertProfile later looks every setting
     * up in this map.
     */
    private static Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> addCompRestrictions(
        MerlinData data,
        Map<IEgressComp, ANode> nodeMap,
        Set<IEgressComp> comps,
        Map<Elevator, inferno.data2.Elevator> elevatorMap)
    {
        Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRes = new LinkedIdentityHashMap<>();
        // The conversion keeps only components that made it into the simulation, or enabled
        // elevators. It then stores whichever list is shorter, flagging whether it is a reject
        // list.
        Function<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> crMap = c ->
        {
            Set<ANode> crSet = new LinkedHashSet<>();
            // A component counts only if collectEnabledComps chose it, so rejected or accepted
            // components that are disabled drop out here.
            Predicate<IMerlinObj> crFilter = o -> comps.contains(o) || (o instanceof Elevator && ((Elevator) o).isEnabled());
            Set<IMerlinObj> rejectSet = theUtil.filter(c.getAllRejected(data), crFilter);
            Set<IMerlinObj> acceptSet = theUtil.filter(c.getAllAccepted(data), crFilter);
            // Ties go to reject mode. For example, 2 rejected and 10 accepted gives reject mode
            // with 2 entries, while 5 rejected and 3 accepted gives accept mode with 3 entries.
            boolean rejectMode = rejectSet.size() <= acceptSet.size();
            for(IMerlinObj o : rejectMode ? rejectSet : acceptSet)
            {
                // An elevator is not one node, so it stands in as the pickup node of every one of
                // its levels.
                if(o instanceof Elevator)
                {
                    final inferno.data2.Elevator e = elevatorMap.get(o);
                    for(ElevatorLevel level : e.getLevels())
                    {
                        crSet.add(level.pickupNode);
                    }
                }
                else
                {
                    crSet.add(nodeMap.get(o));
                }
            }
            // The last flag is true only when the elevator mode is FROM_BEHAVIOR.
            return new OccProfileSim.CompRestrictions(crSet, rejectMode, OccProfile.CompRestrictions.Mode.FROM_BEHAVIOR.equals(c.elevatorInfo.mode));
        };
        // Every profile in the model gets an entry, not only the profiles in use, so any profile
        // convertProfile meets finds its setting here.
        for(OccProfile profile : data.profiles.flatten(OccProfile.class))
        {
            OccProfile.CompRestrictions cr = profile.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
            compRes.computeIfAbsent(cr, crMap);
        }
        // Agents that override the restriction locally carry their own setting object, which needs
        // its own entry for the per-agent convertProfile call in addOccs.
        for(final EgressAgent agent : data.agents.flatten(EgressAgent.class))
        {
            if(agent.getProfile().isDefinedLocally(OccProfile.PROP_RESTRICTED_COMPONENTS))
            {
                OccProfile.CompRestrictions cr = agent.getProfileProp(OccProfile.PROP_RESTRICTED_COMPONENTS);
                compRes.computeIfAbsent(cr, crMap);
            }
        }
        return compRes;
    }

    /**
     * Converts every behavior that is in use into a BehaviorSim holding an unmodifiable goal list.
     * A behavior is in use when an enabled agent, an enabled source or any other object refers to
     * it, or when such a behavior refers to it. ChangeBehavior goals are linked in a second pass,
     * once every BehaviorSim exists.
     */
    private static Map<Behavior, BehaviorSim> addBehaviors(
        MerlinData data, KB kb,
        List<SimError> simErrors,
        TagGenerator tagGen,
        Map<IEgressComp, ANode> nodeMap,
        Map<Elevator, inferno.data2.Elevator> elevatorMap,
        Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> assistTeamMap,
        Map<ChangeProfileGoal, ChangeProfile> changeProfileMap)
    {

        //build behavior(s)
        GoalBuilder builder = new GoalBuilder();
        // Same enabled filter as getProfilesInUse: only references from disabled agents and
        // disabled sources are ignored.
        Set<Behavior> usedBehaviors = new LinkedHashSet<>();
        Dependencies.getObjReferences(data, Behavior.class, Predicates.alwaysTrue(), (ref, behavior) ->
        {
            if((!(ref instanceof EgressAgent) || ((EgressAgent) ref).isEnabled()) && (!(ref instanceof OccSourceObj) || ((OccSourceObj) ref).isEnabled()))
            {
                usedBehaviors.add(behavior);
            }
        });
        // The used behaviors are copied first; getReferencedBehaviors then adds the behaviors they
        // point to into that copy. Iterating the original set while growing the copy avoids
        // changing the set being walked.
        Set<Behavior> behaviors = new LinkedHashSet<>(usedBehaviors);
        usedBehaviors.forEach(b -> b.getReferencedBehaviors(behaviors));

        // Goals map back to their ChangeBehavior action here, so the second pass can read each
        // action's target distribution.
        Map<Behavior, BehaviorSim> behaviorSimMap = new LinkedIdentityHashMap<>();
        Map<ChangeBehaviorGoal, ChangeBehavior> changeBehaviorMap = new LinkedIdentityHashMap<>();
        behaviors.forEach(b ->
        {
            List<IGoal> goals = generateGoals(data, kb, simErrors, tagGen, b, builder, nodeMap, elevatorMap, assistTeamMap, behaviorSimMap, changeBehaviorMap, changeProfileMap);
            // A single GoalBuilder serves every behavior. Its cache is kept across newList calls,
            // so equal goals in different behaviors end up as one shared instance.
            behaviorSimMap.put(b, new BehaviorSim(b.getName(), Collections.unmodifiableList(goals)));
        });

        //init change behavior behaviors
        for(Behavior behavior : behaviorSimMap.keySet())
        {
            // A target behavior may be converted after the behavior that switches to it, so the
            // urn can only be built once the loop above has finished.
            for(IGoal goal : behaviorSimMap.get(behavior).goals)
            {
                if(goal instanceof ChangeBehaviorGoal)
                {
                    ChangeBehavior onNoExitNotifyBehavior = changeBehaviorMap.get(goal);
                    assert (onNoExitNotifyBehavior != null);
                    Map<Behavior, Double> weightMap = onNoExitNotifyBehavior.get(ChangeBehavior.PROP_BEHAVIOR_DIST).getWeights();
                    Map<BehaviorSim, Double> simMap = new LinkedIdentityHashMap<>();
                    weightMap.forEach((b, d) -> simMap.put(behaviorSimMap.get(b), d));
                    ((ChangeBehaviorGoal) goal).init(UrnUtil.newUrn(simMap));
                }
            }
        }
        return behaviorSimMap;
    }

    /**
     * Builds one OccProfileSim per profile in use, keyed by the model profile. A single override
     * profile is reused: its parent is set to each profile in turn and the combination is
     * converted, so the override values win and everything else comes from that profile.
     */
    private static Map<OccProfile, OccProfileSim> addProfiles(
        Set<OccProfile> profilesToAdd, MerlinData data, KB kb,
        Map<VehicleShape, VehicleBody> vehicleBodies,
        Map<IEgressComp, ANode> nodeMap,
        Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRes,
        Map<Elevator, inferno.data2.Elevator> elevatorMap,
        Map<Behavior, BehaviorSim> behaviorSimMap)
    {

        //add profiles
        Map<OccProfile, OccProfileSim> occProfileSimMap = new LinkedIdentityHashMap<>();
        // The override must be fully converted before its parent changes again. The forEach below
        // is sequential and convertProfile reads the values immediately, which keeps that order.
        final OccProfile aprof = getAdvancedOverrideProfile(data);
        theUtil.filter(profilesToAdd, OccProfile.class).forEach(profile ->
        {
            // Setting the parent makes the override inherit everything it does not define itself
            // from this profile.
            aprof.setProfParent(profile);
            OccProfileSim profSim = convertProfile(data, aprof, vehicleBodies, nodeMap, compRes, elevatorMap);
            occProfileSimMap.put(profile, profSim);
        });
        return occProfileSimMap;
    }

    /**
     * Returns a profile that redefines only what the density-based (non-reactive) mode forces.
     * With reactive steering it defines nothing, so every value comes from the parent profile.
     */
    private static OccProfile getAdvancedOverrideProfile(MerlinData data)
    {
        final OccProfile aprof = new OccProfile();
        // Unless the user chose profile-defined curves, density-based runs use the SFPE
        // fundamental curve built with the minimum velocity fraction.
        if(!data.simParams.reactiveSteering && !data.simParams.useProfileFundamental)
        {
            aprof.setProperty(OccProfile.PROP_FUNDAMENTAL, OccProfile.getSFPEFundamentalCurve(data.simParams.minSFPEVelFrac));
        }

        // Unless advanced speeds are enabled, the eight ramp and stair speed and curve properties
        // are pinned to their defaults, so per-profile values for them are ignored.
        if(!data.simParams.reactiveSteering && !data.simParams.useAdvancedProfileSpeeds)
        {
            setToDefault(aprof, OccProfile.PROP_RAMP_SPEED_DOWN);
            setToDefault(aprof, OccProfile.PROP_RAMP_SPEED_UP);
            setToDefault(aprof, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN);
            setToDefault(aprof, OccProfile.PROP_RAMP_FUNDAMENTAL_UP);
            setToDefault(aprof, OccProfile.PROP_STAIR_SPEED_DOWN);
            setToDefault(aprof, OccProfile.PROP_STAIR_SPEED_UP);
            setToDefault(aprof, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN);
            setToDefault(aprof, OccProfile.PROP_STAIR_FUNDAMENTAL_UP);
        }
        return aprof;
    }

    /**
     * Creates one simulation team per team referenced anywhere in the model. Ids are numbered from
     * 0 in reference order, and each team starts with no occupants. The teams are registered on
     * the KB now so goals can name them.
     */
    private static Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> addAssistedEvacTeams(MerlinData data, KB kb)
    {
        final Set<AssistedEvacTeam> refAssistTeams = Dependencies.getObjReferences(data, AssistedEvacTeam.class, Filters.acceptAll());
        Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> assistTeamMap = new LinkedIdentityHashMap<>();
        // The index becomes the team's id. For example, three teams get ids 0, 1 and 2 in the
        // order Dependencies returns them.
        int index = 0;
        for(AssistedEvacTeam assistTeam : refAssistTeams)
        {
            List<Occupant> occs = Collections.emptyList();
            String name = assistTeam.getName();
            assistTeamMap.put(assistTeam, new inferno.data2.ai.AssistedEvacTeam(name, occs, index++));
        }
        kb.setAssistedEvacTeams(assistTeamMap.values());
        return assistTeamMap;
    }

    /**
     * Stores each team's assist order as occupant ids, now that occupants exist.
     */
    private static void finishAETeams(Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> assistTeamMap, Map<EgressAgent, Occupant> occMap)
    {
        for(Map.Entry<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> e : assistTeamMap.entrySet())
        {
            final List<EgressAgent> assistList = e.getKey().getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER);
            ArrayList<Integer> list = new ArrayList<>();
            // Agents with no occupant are dropped: disabled agents and agents the adder could not
            // place. For example, order [A, B, C] with B disabled gives [id(A), id(C)].
            assistList.forEach(a ->
            {
                Occupant o = occMap.get(a);
                if(o != null)
                {
                    list.add(o.id);
                }
            });
            e.getValue().setAssistOrder(list);
        }
    }

    /**
     * Converts explicit occupant groups and group templates. Groups become OccGroups that go to
     * the KB here. Templates become OccGroupTypes that only go into occGroupTypeMap, for
     * addOccSources to pick from. Ids come from two separate counters in processing order: groups
     * first, then templates, then the built-in NO_GROUP_TYPE last.
     */
    private static void addOccGroups(MerlinData data, KB kb,
        Map<OccGroupObj, OccGroup> occGroupMap,
        Map<OccGroupObj, OccGroupType> occGroupTypeMap,
        Map<OccProfile, OccProfileSim> occProfileSimMap,
        Map<EgressAgent, Occupant> occMap)
    {

        //add occgroups
        int[] ctr = {0, 0};
        // ctr[0] numbers groups and ctr[1] numbers group types. An array is used because the
        // lambda cannot assign local ints.
        Consumer<OccGroupObj> refLambda = obj ->
        {
            double maxDistance = obj.getProperty(OccGroupObj.PROP_MAX_DISTANCE).get(LENGTH_UNIT);
            double slowdownTime = obj.getProperty(OccGroupObj.PROP_SLOWDOWN_TIME).get(SI.SECOND);
            boolean requiresGroupLeader = obj.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER);

            final Collection<Proxy> proxies = obj.flatten(Proxy.class);
            final List<Occupant> occs = new ArrayList<>();
            for(Proxy proxy : proxies)
            {
                //Filter occs by enabled
                Object stateObj = proxy.getProperty(MerlinData.ENABLED);
                // A proxy counts only if its ENABLED property is a Boolean true, its target is an
                // enabled agent and that agent was placed as an occupant. A missing or non-Boolean
                // flag counts as disabled.
                boolean enabled = stateObj instanceof Boolean && (Boolean) stateObj;
                if(enabled)
                {
                    ICompElement source = proxy.getObj();
                    if(source instanceof EgressAgent && ((EgressAgent) source).isEnabled())
                    {
                        Occupant occ = occMap.get(source);
                        if(occ != null)
                        {
                            occs.add(occ);
                        }
                    }
                }
            }

            // Templates keep their size rules. Member lists are ignored for them, because sources
            // create their members at run time.
            if(obj instanceof OccGroupTypeObj)
            {
                ICurve min = obj.getProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS);
                ICurve pref = obj.getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS);
                boolean allowSmallerGroups = obj.getProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS);
                boolean useFastDistanceCalc = obj.getProperty(OccGroupTypeObj.PROP_USE_EXACT_DIST_CALCULATION);
                double heightMult = obj.getProperty(OccGroupTypeObj.PROP_HEIGHT_MULTIPLIER).getValue(Unit.ONE);

                Map<OccProfileSim, OccGroupType.GroupCreationData> profMap = null;
                OccProfileSim leaderProf = null;
                // With per-profile data, each profile's preferred size, minimum size and
                // smaller-group flag is keyed by its profile sim, and an optional leader profile
                // is resolved the same way. Otherwise both stay null.
                if(obj.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES))
                {
                    Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> dataMap = obj.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
                    profMap = new LinkedHashMap<>();
                    for(OccProfile prof : dataMap.keySet())
                    {
                        OccGroupTypeObj.GroupCreationDataObj g = dataMap.get(prof);
                        profMap.put(occProfileSimMap.get(prof), new OccGroupType.GroupCreationData(
                            g.prefNumberOfMembers,
                            g.allowSmallerGroups,
                            g.minNumberOfMembers));
                    }
                    OccProfile lp = obj.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE);
                    if(lp != null)
                    {
                        leaderProf = occProfileSimMap.get(lp);
                    }
                }

                Color color = obj.getProperty(OccGroupObj.PROP_COLOR);
                // The last argument marks the built-in no-group template, which is compared by
                // identity.
                OccGroupType grp = new OccGroupType(
                    ctr[1]++,
                    maxDistance,
                    slowdownTime,
                    requiresGroupLeader,
                    min, pref, allowSmallerGroups, useFastDistanceCalc, heightMult,
                    obj.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES),
                    profMap,
                    leaderProf,
                    false, color,
                    obj == data.occGroupTypes.NO_GROUP_TYPE);

                occGroupTypeMap.put(obj, grp);
            }
            else
            {
                // Groups with no members left after filtering are skipped without an error, and
                // they use up no id.
                if(occs.isEmpty())
                {
                    //todo: complain or not when trying to create empty groups?
                    return;
                }
                Color color = obj.getProperty(OccGroupObj.PROP_COLOR);
                Color textureColor = obj.getProperty(OccGroupObj.PROP_TEMPLATE_COLOR);
                // Ids are consecutive over non-empty groups only. For example, groups [empty, G1,
                // G2] get ids 0 and 1.
                OccGroup grp = new OccGroup(ctr[0]++, maxDistance, slowdownTime, requiresGroupLeader, color, textureColor);
                for(Occupant occ : occs)
                {
                    grp.addOccOnInit(occ);
                }

                // The leader is looked up in the occupant map, so it has to be one of the placed
                // agents.
                if(requiresGroupLeader)
                {
                    EgressAgent ld = obj.getProperty(OccGroupObj.PROP_GROUP_LEADER);
                    grp.addLeaderOnInit(occMap.get(ld));
                }

                occGroupMap.put(obj, grp);
            }
        };
        // Plain groups go first so that group ids do not depend on how many templates exist.
        for(OccGroupObj obj : data.occGroups.flatten(OccGroupObj.class))
        {
            refLambda.accept(obj);
        }
        for(OccGroupObj obj : data.occGroupTypes.flatten(OccGroupTypeObj.class))
        {
            refLambda.accept(obj);
        }
        // The built-in no-group template is converted even though it is not in the template
        // folder, so sources can select it like any other template.
        refLambda.accept(data.occGroupTypes.NO_GROUP_TYPE);
        // Only groups are registered here. The group types reach the KB through addOccSources,
        // limited to those a source uses.
        kb.addOccupantGroups(occGroupMap.values());
    }

    /**
     * Converts each enabled occupant source. Its flow rate curve, its profile, behavior and
     * group-template distributions (rewritten with simulation keys) and its optional start
     * component all go into an OccSource on the KB. It also gathers the group types any enabled
     * source uses and hands them to the KB sorted by id.
     */
    private static void addOccSources(MerlinData data, KB kb,
                                      Map<OccProfile, OccProfileSim> occProfileSimMap,
                                      Map<Behavior, BehaviorSim> behaviorSimMap,
                                      Map<IEgressComp, ANode> nodeMap,
                                      Map<OccGroupObj, OccGroupType> occGroupTypeMap)
    {
        // Identity set, so a type used by several sources is listed once.
        Set<OccGroupType> usedGroupTypes = new LinkedIdentityHashSet<>();
        //add occ sources
        for(OccSourceObj csrc : data.occSources.flatten(OccSourceObj.class))
        {
            if(!csrc.isEnabled())
            {
                continue;
            }
            // The flow rate curve is converted with x in seconds and y in persons per second.
            IFunction1d flowrate = convert(csrc.get(OccSourceObj.PROP_FLOW_RATE), SI.SECOND, Unit.ONE.alternate("pers").divide(SI.SECOND));

            // The enforce flag is a variant that is sampled once, here, with a fresh Random. Each
            // conversion can therefore settle it differently when the variant is random.
            boolean enforceFlowrate = csrc.get(OccSourceObj.PROP_ENFORCE_FLOWRATE).getValue(new Random());

            Map<OccProfile, Double> profWeightMap = csrc.get(OccSourceObj.PROP_PROFILE_DIST).getWeights();
            Map<OccProfileSim, Double> profSimMap = new LinkedIdentityHashMap<>();
            for(OccProfile prof : profWeightMap.keySet())
            {
                profSimMap.put(occProfileSimMap.get(prof), profWeightMap.get(prof));
            }

            Map<Behavior, Double> behaviorWeightMap = csrc.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
            Map<BehaviorSim, Double> behaviorSimWeightMap = new LinkedIdentityHashMap<>();
            for(Behavior b : behaviorWeightMap.keySet())
            {
                behaviorSimWeightMap.put(behaviorSimMap.get(b), behaviorWeightMap.get(b));
            }

            Map<OccGroupType, Double> groupTypeWeightMap = null;
            // Templates map to the types addOccGroups built. A template missing from
            // occGroupTypeMap would enter the urn as a null key.
            Map<OccGroupTypeObj, Double> ref_groupWeightMap = csrc.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getWeights();
            Map<OccGroupType, Double> groupTypeSimMap = new LinkedIdentityHashMap<>();
            for(OccGroupTypeObj gr : ref_groupWeightMap.keySet())
            {
                groupTypeSimMap.put(occGroupTypeMap.get(gr), ref_groupWeightMap.get(gr));
                usedGroupTypes.add(occGroupTypeMap.get(gr));
            }

            // With no component set, the source gets a null node.
            IEgressComp ref_comp = csrc.get(OccSourceObj.PROP_COMPONENT);
            ANode sourceComp = null;
            if(ref_comp != null)
            {
                sourceComp = nodeMap.get(ref_comp);
            }

            OccSource source = new OccSource(csrc.getName(),
                csrc.getBounds(),
                flowrate,
                UrnUtil.newUrn(profSimMap),
                UrnUtil.newUrn(behaviorSimWeightMap),
                enforceFlowrate,
                sourceComp,
                groupTypeSimMap != null ? UrnUtil.newUrn(groupTypeSimMap) : null,
                kb);

            kb.addOccSource(source);
        }
        // Sorting by id makes the KB list follow creation order in addOccGroups regardless of
        // which source used a type first. Subtracting ids is fine at these small values.
        List<OccGroupType> l = new ArrayList<>(usedGroupTypes);
        Collections.sort(l, (gt1, gt2) -> gt1.getID() - gt2.getID());
        kb.setOccupantGroupTypes(l);
    }

    /**
     * attaches JSON objects and enabled measurement regions to the KB
     */
    private static void addJson(MerlinData data, KB kb)
    {
        // Each JSON object is parsed on its own, and any Throwable is only printed. A bad entry
        // therefore skips just that entry and does not stop the KB build.
        for(JsonObj json : data.json.flatten(JsonObj.class))
        {
            try
            {
                SimpleParser.parseJSON(kb, json.getJson());
            }
            catch(Throwable t)
            {
                System.err.println(guiUtil.formatError("Error adding JSON", t));
            }
        }
        // Disabled measurement regions are skipped before parsing. Parse failures in regions are
        // handled like the JSON objects above.
        for(MeasurementRegionObj obj : data.regions.flatten(MeasurementRegionObj.class))
        {
            if(!obj.isEnabled())
            {
                continue;
            }
            try
            {
                SimpleParser.parseJSON(kb, obj.getJson());
            }
            catch(Throwable t)
            {
                System.err.println(guiUtil.formatError("Error adding measurement region", t));
            }
        }
    }

    /**
     * Chooses the components that become simulation nodes. First come the rooms and enabled doors
     * of elevators that have at least one enabled door, then every floor component that passes the
     * tree-view enabled check. The set keeps identity and insertion order, which sets the order of
     * the geometry list and of the node map.
     */
    public static Set<IEgressComp> collectEnabledComps(MerlinData data)
    {

        //find comps
        Set<IEgressComp> comps = new LinkedIdentityHashSet<>();
        // Elevators are not filtered by their own enabled state here. Only the door check below
        // decides whether an elevator's parts are included.
        final Collection<Elevator> elevators = data.elevators.getDeepMembers(Elevator.class);
        Collection elevatorComps = new LinkedHashSet<>();
        for(Elevator elevator : elevators)
        {
            Collection<ElevatorDoor> doors = elevator.getDeepMembers(ElevatorDoor.class);
            Collection<ElevatorDoor> filDoors = theUtil.filter(doors, elevatorDoor -> elevatorDoor.isEnabled());
            // Once one door is enabled, all of the elevator's rooms are taken, but only its
            // enabled doors.
            if(!filDoors.isEmpty())
            {
                elevatorComps.addAll(elevator.getDeepMembers(ElevatorRoom.class));
                elevatorComps.addAll(filDoors);
            }
        }

        // The raw Collection holds rooms and doors together. Both kinds are IEgressComp, and they
        // enter the set before any floor component.
        comps.addAll(elevatorComps);

        // Floor components are searched at every depth, and each one is tested through
        // getEnabledMembers.
        collectAllComponents(data, data.floors.getDeepMembers(IEgressComp.class), comps);
        return comps;
    }

    /**
     * Asks each component to append its geometry to one shared list. A component may append
     * several pieces, which is why mkNodeMap skips repeated sources.
     */
    private static List<InfernoGeom> collectInfernoGeom(final Set<IEgressComp> comps)
    {
        final ArrayList<InfernoGeom> geomList;
        geomList = new ArrayList<>();
        for(IEgressComp c : comps)
        {
            c.getInfernoGeom(geomList);
        }
        return geomList;
    }

    /**
     * Public entry that applies the same enabled-component selection as the mesh build, for
     * callers that need only the geometry.
     */
    public static List<InfernoGeom> collectInfernoGeom(MerlinData data)
    {
        Set<IEgressComp> comps = collectEnabledComps(data);
        return collectInfernoGeom(comps);
    }

    /**
     * Adds to findings every candidate that passes the enabled check; findings is a set, so
     * repeats add nothing.
     */
    private static void collectAllComponents(final MerlinData data, final Collection<? extends IEgressComp> candidates,
        final Set<IEgressComp> findings)
    {

        for(IEgressComp child : getEnabledMembers(data, candidates, IEgressComp.class))
        {
            findings.add(child);
        }
    }

    /**
     * Picks direct members or the whole subtree of a composite, then filters them by type and
     * enabled state.
     */
    private static <T> Collection<T> getEnabledMembers(
        final MerlinData data,
        final Composite<? extends ICompElement> parent,
        final Class<T> targetClass,
        final boolean includeSubtree)
    {
        final Collection<?> candidates = includeSubtree ? parent.getDeepMembers(targetClass) : parent.getMembers(targetClass);
        return getEnabledMembers(data, candidates, targetClass);
    }

    /**
     * An object counts as enabled when the tree-view entry point that EntryPointFactory gives for
     * it reports it enabled in this data. The filter also keeps only instances of targetClass.
     */
    private static <T> Collection<T> getEnabledMembers(
        final MerlinData data,
        final Collection<?> candidates,
        final Class<T> targetClass)
    {
        return theUtil.filter(candidates, targetClass, (Object object) -> EntryPointFactory.get(object).tvEntryPoint.isEnabled(data, object));
    }

    /**
     * Width used to size the mesh clearance. Normally it is a diameter drawn from the agent's
     * profile distribution. When the profile has a vehicle shape, it is instead twice the radius
     * computeRadius finds from the pivot to the body points, and the diameter is ignored.
     */
    private static UnitDouble getOccWidth(final EgressAgent agent, Random rand)
    {
        UnitDouble diameter = agent.calcDistributedProfileVal(OccProfile.PROP_DIAMETER, rand);
        // The shape comes from the agent's profile object, and any non-null shape replaces the
        // sampled diameter.
        final VehicleShape vehicleShape = agent.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
        if(vehicleShape != null)
        {
            final Point3d pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);
            double diamCironly = 2.0*VehicleBody.computeRadius(pivot, vehicleShape.getBodyPoints());
            diameter = new UnitDouble(diamCironly, Geometry.LENGTH_UNIT);
        }
        return diameter;
    }

    /**
     * Converts enabled elevators (searched at any depth) into simulation elevators with one level
     * per room that maps to a floor, registers them with the KB's elevator control and records
     * them in elevatorMap. It then links the elevators of each top-level enabled group. Floors are
     * numbered by their position among the direct floor members.
     */
    private static void addElevators(
        MerlinData data, KB kb,
        Map<IEgressComp, ANode> nodeMap,
        Map<Elevator, inferno.data2.Elevator> elevatorMap)
    {

        //floor data
        IdentityHashMap<Floor, Integer> floorIndexMap = new IdentityHashMap<>();
        // The map's size before each put is the next index, so the first floor gets 0, the next 1,
        // and so on.
        data.floors.getMembers(Floor.class).forEach(f -> floorIndexMap.put(f, floorIndexMap.size()));

        //convert elevator(s)
        final Collection<Elevator> refElevators = getEnabledMembers(data, data.elevators, Elevator.class, true);
        for(Elevator elevator : refElevators)
        {
            ANode dischargeNode = nodeMap.get(elevator.getDischargeRoom());
            // The density limit is the nominal load, in the SIUS unit read here, divided by the
            // discharge room's area. For example, a load value of 8 over an area value of 4 gives
            // a limit of 2.
            UnitDouble elavatorDischargeArea = elevator.getDischargeRoom().getArea();

            double loadAngle = elevator.getNominalLoad().getValue(SIUS.unit(9));
            double sizeFactorFromLoad = Elevator.getSizeFactorFromLoad(elavatorDischargeArea, loadAngle);
            double elevatorDensityLimit = loadAngle / elavatorDischargeArea.getValue(SIUS.unit(4));

            ANode startNode = nodeMap.get(elevator.getInitRoom());
            boolean doubleDeck = elevator.isDoubleDeck();
            double sliceSize = elevator.getCallDistance().getValue(LENGTH_UNIT);
            inferno.data2.Elevator infernoElevator = new inferno.data2.Elevator(elevator.getName(), dischargeNode,
                elevator.getOpenDelay().getValue(SI.SECOND), elevator.getCloseDelay().getValue(SI.SECOND), sizeFactorFromLoad,
                elevatorDensityLimit, startNode, sliceSize, doubleDeck);
            kb.getElevatorControl().addElevator(infernoElevator);

            //levels
            for(ElevatorRoom room : elevator.getDeepMembers(ElevatorRoom.class))
            {
                // An exact floor match is tried first, then a looser one. The flag records which
                // one was found, and ElevatorLevel receives it.
                Floor floor = ElevatorUtil.getFloor(data, room, false);
                boolean floorExactMatch = floor != null;
                if(floor == null)
                {
                    floor = ElevatorUtil.getFloor(data, room, true);
                }
                // Rooms with no floor under either lookup get no level and are left out of the
                // elevator.
                if(floor == null)
                {
                    continue;
                }
                // The floor number is the position from floorIndexMap, so levels and priority
                // floors use the same numbering.
                int floorNum = floorIndexMap.get(floor);
                ANode node = nodeMap.get(room);
                final Elevator.LevelData levelData = elevator.getLevelData(room);
                ElevatorLevel level = new ElevatorLevel(floorNum, node,
                    levelData.openTime.getValue(SI.SECOND),
                    levelData.closeTime.getValue(SI.SECOND),
                    levelData.pickupTime.getValue(SI.SECOND),
                    levelData.dischargeTime.getValue(SI.SECOND),
                    levelData.delay.getValue(SI.SECOND),
                    floorExactMatch);

                infernoElevator.addLevel(level);
            }

            // Priority floors are passed as floor positions, and only when the list is non-empty.
            List<Floor> topPriorityFloors = elevator.getFloorPriority();
            if(!topPriorityFloors.isEmpty())
            {
                ArrayList<Integer> ids = new ArrayList<>(topPriorityFloors.size());
                for(Floor floor : topPriorityFloors)
                {
                    ids.add(floorIndexMap.get(floor));
                }
                infernoElevator.setTopPriorityFloors(ids);
            }

            // endInit follows the last level, so the elevator is complete before it enters the map
            // other steps read.
            infernoElevator.endInit();
            elevatorMap.put(elevator, infernoElevator);
        }

        //elevator group(s)
        final Collection<ElevatorGroup> refElevatorGrps = getEnabledMembers(data, data.elevators, ElevatorGroup.class, false);
        // Only groups directly under the elevators folder are read. The elevators inside each
        // group are searched at any depth and must be enabled.
        for(ElevatorGroup group : refElevatorGrps)
        {
            List<inferno.data2.Elevator> infernoGrp = new ArrayList<>();
            for(Elevator elevator : getEnabledMembers(data, group, Elevator.class, true))
            {
                infernoGrp.add(getNonNull(elevatorMap, elevator));
            }
            // A group with zero or one converted elevator is not linked.
            if(infernoGrp.size() > 1)
            {
                kb.getElevatorControl().linkElevators(infernoGrp);
            }
        }
    }

    /**
     * Lookup that asserts the key is present. With assertions disabled, a missing key returns
     * null.
     */
    private static <K, V> V getNonNull(
        Map<K, V> map,
        K key)
    {
        final V v = map.get(key);
        assert v != null;
        return v;
    }

    /**
     * Holds an agent and a random source so getShiftedLoc can draw distributed profile values for
     * that agent.
     */
    private static class PropGetter
    {
        public final EgressAgent agent;
        public final Random rnd;

        public PropGetter(EgressAgent agent, Random rnd)
        {
            this.agent = agent;
            this.rnd = rnd;
        }

        /**
         * Draws a value from the agent's profile distribution and reads it in the given unit. The
         * drawn value has to be a UnitDouble for the cast to work.
         */
        public double getCurved(OccProfile.Prop<ICurve> prop, Unit unit)
        {
            UnitDouble len = (UnitDouble) agent.calcDistributedProfileVal(prop, rnd);
            return len.getValue(unit);
        }
    }

    /**
     * Makes one node per distinct source component, named by its path below its floors, elevators
     * or root folder. Geometry whose source is not an IEgressComp gets no node, and
     * createInfernoMesh later reports it as a component that could not be represented.
     */
    private static Map<IEgressComp, ANode> mkNodeMap(MerlinData data, List<InfernoGeom> infernoGeomList, boolean allowFullPathNames)
    {
        Set<IInfernoComp> doneSet = new IdentityHashSet<>();
        Map<IEgressComp, ANode> nodeMap = new LinkedIdentityHashMap<>();
        for(InfernoGeom infGeom : infernoGeomList)
        {
            //don't re-do nodes
            if(!doneSet.add(infGeom.source))
            {
                // The identity set holds sources already seen, so a component with several
                // geometry pieces still gets one node.
                continue;
            }
            // The source is marked done before this type check, so a non-component source is
            // skipped on every later piece as well.
            IEgressComp comp = infGeom.source instanceof IEgressComp ? (IEgressComp) infGeom.source : null;
            if(comp == null)
            {
                continue;
            }
            // The top node limits the path used for the name; for example, a room on a floor is
            // named from the floors folder down rather than from the data root.
            Object topNode = getStopParent(data, comp);//floors, elevators or the data root
            ANode node = new ANode(getPathName(data, topNode, comp, allowFullPathNames));
            nodeMap.put(comp, node);
        }

        return nodeMap;
    }

    /**
     * Returns the floors folder for anything under it, else the elevators folder for anything
     * under that, else the data root. Floors are checked first.
     */
    private static Object getStopParent(final MerlinData data, final IEgressComp component)
    {
        Object topNode;
        if(data.hierarchy.isDescendent(data.floors, component))
        {
            topNode = data.floors;
        }
        else if(data.hierarchy.isDescendent(data.elevators, component))
        {
            topNode = data.elevators;
        }
        else
        {
            topNode = data;
        }
        return topNode;
    }

    /**
     * Returns the door's flow cap, or null when the connector has no flow rate or one that is not
     * of the Limited kind.
     */
    private static IDoorFlowrate getFlowrate(final MerlinData data, final IEgressConnector egressConnector)
    {
        IDoorFlowrate doorFlowrate = null;
        final IEgressFlowrate flowrate = egressConnector.getFlowrate();
        if(flowrate != null)
        {
            if(flowrate instanceof IEgressFlowrate.Limited)
            {
                double specificMaxFlowrate = ((IEgressFlowrate.Limited) flowrate).maxVal.getValue(SIUS.unit(13));
                // An infinite maximum becomes the shared UNLIMITED value instead of a Fixed cap of
                // infinity.
                if(Double.isInfinite(specificMaxFlowrate))
                {
                    doorFlowrate = IDoorFlowrate.UNLIMITED;
                }
                else
                {
                    doorFlowrate = new IDoorFlowrate.Fixed(specificMaxFlowrate);
                }
            }
        }
        return doorFlowrate;
    }

    /**
     * Adds every node to the KB in node-map order and attaches the component-specific data. Doors
     * get queue data, stairs get tread geometry, some elevator rooms and doors get animation ids,
     * and occupiable rooms get tags and capacity. Each node then computes its elevator
     * restrictions.
     */
    private static void addNodes(
        final MerlinData data,
        KB kb,
        List<InfernoGeom> infernoGeomList,
        boolean allowFullPathNames,
        Map<IEgressComp, ANode> nodeMap,
        TagGenerator tagGen)
    {
        //add nodes
        SimParams simParams = data.simParams;
        Param simParam = kb.getParams();
        // One counter serves elevator rooms and doors alike, so animation ids run 0, 1, 2, ...
        // across both in node-map order.
        int currAnimId = 0;
        for(Map.Entry<IEgressComp, ANode> e : nodeMap.entrySet())
        {
            IEgressComp comp = e.getKey();
            ANode node = e.getValue();

            // The node is added to the KB before its data is created. createDoorQueueData and
            // createStairData receive the KB as well.
            kb.addNode(node);

            // Tags are gathered in a set, so a name listed twice on a room gives the node one tag.
            Set<Tag> tags = new LinkedIdentityHashSet<>();

            //for doors, add queue data to node
            if(comp instanceof IEgressConnector)
            {
                // A connector's queue joins the nodes of its two connected occupiables, at
                // positions 0 and 1 of getConnectedComps.
                IEgressConnector connector = (IEgressConnector) comp;

                //find occupiables connected to door
                IEgressOccupiable[] occupiables = connector.getConnectedComps();
                double doorWidth = connector.getUDWidth().getValue(LENGTH_UNIT);
                double boundaryLayer = 0;
                // The boundary layer is taken off only when door queues are on. Otherwise the
                // whole door width is usable.
                if(simParams.useDoorQueues)
                {
                    boundaryLayer = simParams.doorBoundaryLayer.getValue(LENGTH_UNIT);
                }

                // The layer is removed from both sides and the result clamped at zero. For
                // example, a 0.9 m door with a 0.15 m layer leaves 0.6 m, and with a 0.5 m layer
                // it leaves 0.
                double usableDoorWidth = doorWidth - 2 * boundaryLayer;
                if(usableDoorWidth < 0.0)
                {
                    usableDoorWidth = 0.0;
                }

                IDoorFlowrate doorFlowrate = getFlowrate(data, connector);
                // A null flow rate from getFlowrate passes straight through to the queue data.
                node.createDoorQueueData(kb, simParam, nodeMap.get(occupiables[0]), nodeMap.get(occupiables[1]), doorFlowrate, usableDoorWidth);

            }

            //for stairs, add stair data to node
            if(comp instanceof EgressStair)
            {
                // Riser and run are passed in metres.
                EgressStair stair = (EgressStair) comp;
                final double riserHeight = stair.getTreadRise().getValue(LENGTH_UNIT);
                final double runLength = stair.getTreadRun().getValue(LENGTH_UNIT);
                node.createStairData(kb, riserHeight, runLength);
            }

            //if node is an elevator discharge room (or the top discharge room of a double deck elevator), assign animation id
            if(comp instanceof ElevatorRoom)
            {
                // The room's hierarchy parent is cast to Elevator, so elevator rooms are expected
                // to sit directly under their elevator.
                final Elevator elevator = (Elevator) data.hierarchy.getParent(comp);

                // An id goes to the discharge room, and in double-deck elevators also to the room
                // that follows it; other elevator rooms get none.
                if(elevator != null && elevator.getDischargeRoom() == comp)
                {
                    node.setAnimationId(currAnimId++);
                }
                else if(elevator != null && elevator.isDoubleDeck() && findDoubleDeckTopDischargeRoom(elevator) == comp)
                {
                    node.setAnimationId(currAnimId++);
                }
            }

            //if door can close or connects to an elevator room, assign animation id
            if(comp instanceof EgressDoor)
            {
                EgressDoor door = (EgressDoor) comp;

                // A door that is closed (NONE) at any time in its state schedule counts as able to
                // close.
                List<DiscreteVariant.Entry<EgressDoorDir>> stateVals = VariantUtil.getDiscreteValues(door.getState(), true);
                boolean canClose = false;
                for(DiscreteVariant.Entry<EgressDoorDir> entry : stateVals)
                {
                    if(entry.val == EgressDoorDir.NONE)
                    {
                        canClose = true;
                        break;
                    }
                }

                // Doors that open onto an elevator room also get an id, even if their own state
                // never closes.
                if(canClose || (door.getRoom1() instanceof ElevatorRoom || door.getRoom2() instanceof ElevatorRoom))
                {
                    node.setAnimationId(currAnimId++);
                }
            }

            //add txt tags
            if(comp instanceof IEgressOccupiable)
            {
                IEgressOccupiable occ = (IEgressOccupiable) comp;
                // Text tags go through the generator, so every node with the same tag name shares
                // one Tag instance.
                for(String t : occ.getTags())
                {
                    tags.add(tagGen.getTag(t));
                }

                // A capacity is either a fixed count or a density derived from an area per person.
                // Any other kind trips the assertion, and with assertions off it sets a null
                // capacity.
                if(occ.getCapacityEnabled())
                {
                    Object cap = null;
                    IOccCount c = occ.getCapacity();
                    if(c instanceof ConstOccCount)
                    {
                        cap = new ANode.Count(((ConstOccCount) c).count);
                    }
                    else if(c instanceof IOccArea)
                    {
                        // The density is the inverse of the area per person. For example, 0.5 per
                        // person gives 2 per unit area, computed against this node.
                        cap = new ANode.Density(1 / ((IOccArea) c).getArea().getValue(SIUS.unit(2)), node);
                    }
                    else
                    {
                        assert false;
                    }

                    node.setCapacity((ANode.Capacity) cap);
                }
            }

            //assign tags
            if(!tags.isEmpty())
            {
                // The tag list is set only when there are tags, so untagged nodes keep whatever
                // default ANode has.
                ArrayList<Tag> l = new ArrayList<>(tags);
                node.setTags(l);
            }

            //compute elevator restrictions
            node.calcElevatorRestrictions();
        }
    }

    /**
     * Relies on the elevator's room listing placing the double-deck top discharge room directly
     * after the discharge room.
     */
    private static IEgressComp findDoubleDeckTopDischargeRoom(final Elevator elevator)
    {
        //the room after the discharge room is the top discharge room in double deck elevators
        ArrayList<ElevatorRoom> rooms = new ArrayList<>(elevator.getDeepMembers(ElevatorRoom.class));

        // If the discharge room is not in the list, indexOf returns -1 and the first room is
        // returned.
        int dischargeIndex = rooms.indexOf(elevator.getDischargeRoom());
        // The assertion only guards reading past the end, and it only runs with assertions
        // enabled.
        assert dischargeIndex < rooms.size() - 1;
        return rooms.get(dischargeIndex + 1);
    }

    /**
     * Converts each distinct blockage texture into a simulation material. The diffuse image is
     * written beside the results file, and the texture's width and height are stored in metres.
     * Only blockages directly among the floor members are flattened here, and textures without a
     * diffuse image are skipped.
     */
    private static Map<Material, inferno.data2.Material> mkMatMap(MerlinData data, KB kb)
    {
        // The results path in Param decides the image directory, so mkInfernoParam's root and
        // scenario path also place the texture files.
        String baseScenFN = kb.getParams().out_results;
        File baseScenDir = new File(baseScenFN).getParentFile();

        Map<Material, inferno.data2.Material> matMap = new LinkedIdentityHashMap<>();
        for(EgressBlockage blkg : MerlinUtil.flatten(data.floors.getMembers(), EgressBlockage.class))
        {
            final Material blkgTexture = blkg.getTexture();
            // A texture already in the map is not written again. A texture skipped for lacking a
            // diffuse image is checked again for every blockage that uses it.
            if(blkgTexture != null && matMap.get(blkgTexture) == null)
            {
                final Texture tex = blkgTexture.getAttributes().getTexture(MatChannel.DIFFUSE);
                if(tex == null)
                {
                    continue;
                }
                final IImage texImage = tex.image;
                // writeImage returns the written file path, and that path is what the simulation
                // material refers to.
                String ofnpath = TeciGeomWriter.writeImage(baseScenDir, texImage.getFilename(), texImage);

                double wm = blkgTexture.getWidth().getValue(LENGTH_UNIT);
                double hm = blkgTexture.getHeight().getValue(LENGTH_UNIT);
                matMap.put(blkgTexture, new inferno.data2.Material(ofnpath, wm, hm));
            }
        }
        return matMap;
    }

    private static Mesh createInfernoMesh(
        KB kb, List<InfernoGeom> infernoGeomList, Map<IEgressComp, ANode> nodeMap,
        Map<Material, inferno.data2.Material> matMap,
        InfernoGeomBuilder build,
        List<SimError> simErrors)
    {
        // The builder starts from the triangulation's shared point array. Triangles and edges
        // below refer to points by index into it.
        MeshBuilder meshBuilder = new MeshBuilder(build.getPoints());

        // Reverse maps from mesh objects to the geometry they came from, used to blame model
        // objects for mesh errors after finish.
        Map<MeshBuilder.MTri, InfernoGeomBuilder.NavTriangle> triRevMap = new LinkedIdentityHashMap<>();
        Map<MeshBuilder.MEdge, InfernoGeomBuilder.MarkedEdge> edgeRevMap = new LinkedIdentityHashMap<>();
        // Triangles under each removable blockage, turned into blockage records and their events
        // once the mesh is finished.
        Map<EgressBlockage, List<MeshBuilder.MTri>> blkgTriMap = new LinkedIdentityHashMap<>();

        for(InfernoGeomBuilder.NavTriangle triangle : build.getTriangles())
        {
            // A triangle is added only if its best source is a component. Its node and terrain
            // both come from that source.
            InfernoGeom gm = triangle.getBestSource();
            if(gm != null && (gm.source instanceof IEgressComp))
            {
                MeshBuilder.MTri tri = meshBuilder.addTri(
                    getNode(nodeMap, (IEgressComp) gm.source),
                    mkTerrain((IEgressComp) gm.source),
                    triangle.i1, triangle.i2, triangle.i3);
                // addTri can return null, and such triangles are left out of the reverse map and
                // the blockage lists.
                if(tri != null)
                {
                    triRevMap.put(tri, triangle);
                    for(InfernoGeom igm : triangle.igeoms)
                    {
                        // One triangle can be listed under several blockages, one entry per
                        // REMOVABLE geometry covering it.
                        if(igm.type == InfernoType.REMOVABLE)
                        {
                            assert igm.source instanceof EgressBlockage;
                            EgressBlockage blkg = (EgressBlockage) igm.source;
                            List<MeshBuilder.MTri> tris = blkgTriMap.get(blkg);
                            if(tris == null)
                            {
                                tris = new ArrayList<>();
                                blkgTriMap.put(blkg, tris);
                            }
                            tris.add(tri);
                        }
                    }
                }
            }
        }

        // Edges marked as exit doors, internal doors or boundaries become mesh edges. Exit and
        // internal door edges are tied to the door's node.
        for(InfernoGeomBuilder.MarkedEdge edge : build.getMarkedEdges())
        {
            ANode n1 = getNode(nodeMap, edge.igeom.source);

            MeshBuilder.MEdge medge = null;
            // Marked edge types other than these three add nothing, and medge stays null.
            switch(edge.igeom.type)
            {
                case EXIT_DOOR:
                    medge = meshBuilder.addExitDoorEdge(n1, edge.i1, edge.i2);
                    break;
                case INTERNAL_DOOR:
                    medge = meshBuilder.addDoorEdge(n1, edge.i1, edge.i2);
                    break;
                case BOUNDARY:
                    medge = meshBuilder.addBoundaryEdge(edge.i1, edge.i2);
                    break;
            }
            if(medge != null)
            {
                edgeRevMap.put(medge, edge);
            }
        }

        // finish appends problems to this list instead of throwing, and they are sorted into
        // SimErrors below.
        List<MeshBuilder.Error> errors = new ArrayList<>();
        // The unit-system argument is passed through unchanged.
        Mesh mesh = meshBuilder.finish(errors, UnitSystem.getType(0, false));

        //component events
        for(Map.Entry<IEgressComp, ANode> e : nodeMap.entrySet())
        {
            // Door-state and speed-modifier events need the finished mesh, because speed modifiers
            // act on the node's triangles.
            addEvents(kb, e.getKey(), e.getValue());
        }

        //blockages
        for(Map.Entry<EgressBlockage, List<MeshBuilder.MTri>> e : blkgTriMap.entrySet())
        {
            // Blockages are registered in map order, which starts with the first triangle that
            // touched each blockage, so that order decides blockage ids.
            addBlkgEvents(kb, meshBuilder, matMap, e.getKey(), e.getValue());
        }

        //errors
        for(MeshBuilder.Error error : errors)
        {
            // LIGHT errors are only printed. Every other level becomes a SimError, but only if
            // some model object can be blamed.
            if(error.level == MeshBuilder.ErrorLevel.LIGHT)
            {
                System.err.println("Error: " + error.msg);
                System.err.println("Fix:   " + error.fix);
            }
            else
            {
                // Identity set, so a component blamed by several offending objects appears once in
                // the error.
                Set<IMerlinObj> blaming = new LinkedIdentityHashSet<>();

                //for each offending obj
                Deque<MeshBuilder.MObj> offendingObjQueue = new ArrayDeque<>(error.offendingObjs);
                // Worklist over offending mesh objects. Unmarked edges are replaced by their
                // adjacent triangles, which are pushed to the front so they are handled next.
                while(!offendingObjQueue.isEmpty())
                {
                    MeshBuilder.MObj obj = offendingObjQueue.removeFirst();

                    // A marked edge blames its own source. An unmarked edge has no source of its
                    // own, so the triangles touching it are checked instead.
                    if(obj instanceof MeshBuilder.MEdge)
                    {
                        MeshBuilder.MEdge edge = (MeshBuilder.MEdge) obj;

                        InfernoGeomBuilder.MarkedEdge me = edgeRevMap.get(edge);
                        if(me != null) //not every mesh edge maps to a marked edge
                        {
                            //blame the source of the edge
                            if(me.igeom.source instanceof IMerlinObj)
                            {
                                blaming.add((IMerlinObj) me.igeom.source);
                            }
                            continue;
                        }

                        //Try to adaptively find objects:
                        //Find tris
                        List<MeshBuilder.MTri> adjTris = meshBuilder.getAdjTris(edge);

                        //queue the adjacent tris so they are tested too
                        for(MeshBuilder.MTri tri : adjTris)
                        {
                            // Triangles are added to the front and never add anything back, so the
                            // loop ends once the original objects and their triangles are
                            // processed.
                            offendingObjQueue.addFirst(tri);
                        }
                    }
                    else if(obj instanceof MeshBuilder.MTri)
                    {
                        // Only triangles added earlier can be offending here, and each one maps
                        // back through triRevMap to its geometry's best source.
                        InfernoGeomBuilder.NavTriangle tri = triRevMap.get((MeshBuilder.MTri) obj);

                        InfernoGeom geom = tri.getBestSource();

                        //blame the single source
                        if(geom.source instanceof IMerlinObj)
                        {
                            blaming.add((IMerlinObj) geom.source);
                        }
                    }
                }

                // Errors that blame nothing are dropped silently.
                if(!blaming.isEmpty())
                {
                    SimError.Level level;
                    // CRITICAL stays critical and every other non-LIGHT level is reported as
                    // MODERATE.
                    switch(error.level)
                    {
                        case CRITICAL:
                            level = SimError.Level.CRITICAL;
                            break;
                        default:
                            level = SimError.Level.MODERATE;
                            break;
                    }
                    SimError simError = new SimError(level, error.msg, error.fix, blaming);
                    simErrors.add(simError);
                }
            }
        }

        // Reverse of nodeMap, used to name the component on the other side of a door when
        // reporting connection problems.
        Map<ANode, IEgressComp> infMap = new IdentityHashMap<>();
        for(Map.Entry<IEgressComp, ANode> e : nodeMap.entrySet())
        {
            infMap.put(e.getValue(), e.getKey());
        }

        //todo: make thorough entry check tool
        for(InfernoGeom p : infernoGeomList)
        {
            // Geometry from a model object that got no node is reported once per piece, so a
            // component with two pieces yields two errors.
            if((p.source instanceof IMerlinObj) && nodeMap.get(p.source) == null)
            {
                String name = p.source instanceof INamed ? ((INamed) p.source).getName() : p.source.getClass().getSimpleName();
                String err = String.format(Intl.intl("Component, \"%s\", could not be represented in the simulation."), name);
                String fix = Intl.intl("Check the geometry of the component.");
                SimError simError = new SimError(SimError.Level.MODERATE, err, fix, (IMerlinObj) p.source);
                simErrors.add(simError);
            }
        }

        //check for door connectivity
        for(InfernoGeom p : infernoGeomList)
        {
            // Checks each door's connections. The nodes the mesh found next to the door are
            // compared with the nodes at the ends of its door edges, and each node found in only
            // one of the two sets is reported.
            if(!(p.source instanceof IEgressComp))
            {
                continue;
            }
            IEgressComp comp = (IEgressComp) p.source;

            ANode node = nodeMap.get(p.source);
            // Non-door nodes and components with no node are not checked.
            if(node != null && node.isDoor())
            {
                // Identity sets, because ANode equality is not relied on here.
                Set<ANode> adj = new LinkedIdentityHashSet<>(node.getAdjacentNodes());
                // Null ends of door edges are skipped, so an exit edge with one open side adds
                // only its single node.
                Set<ANode> door = new LinkedIdentityHashSet<>();
                for(WingedEdge we : node.getDoorEdges())
                {
                    ANode n1 = we.getNode1();
                    ANode n2 = we.getNode2();
                    if(n2 != null)
                    {
                        door.add(n2);
                    }
                    if(n1 != null)
                    {
                        door.add(n1);
                    }
                }

                // Copies are taken before removal, so each difference is computed from the
                // original sets.
                Set<ANode> onlyInAdj = new LinkedIdentityHashSet<>(adj);
                Set<ANode> onlyInDoor = new LinkedIdentityHashSet<>(door);

                // After both removals, onlyInAdj holds neighbours with no door edge to them, and
                // onlyInDoor holds door-edge ends that are not neighbours. For example, adj {A, B}
                // and door {B, C} give {A} and {C}.
                onlyInAdj.removeAll(door);
                onlyInDoor.removeAll(adj);

                // A neighbour without a door edge is reported as a missing connection, naming both
                // components.
                for(ANode onlyAdj : onlyInAdj)
                {
                    IEgressComp source = infMap.get(onlyAdj);
                    assert (source != null);
                    if(source == null)
                    {
                        continue;
                    }
                    String err = String.format(Intl.intl("Component, \"%1$s\", did not connect to \"%2$s\"."), comp.getName(), source.getName());
                    String fix = Intl.intl("Check the geometry of the two components where they connect and adjust if necessary.");
                    SimError simError = new SimError(SimError.Level.MODERATE, err, fix, Arrays.asList(comp, source));
                    simErrors.add(simError);
                }

                // A door-edge end the mesh does not see as a neighbour is reported as an
                // unexpected connection.
                for(ANode onlyDoor : onlyInDoor)
                {
                    IEgressComp source = infMap.get(onlyDoor);
                    assert (source != null);
                    if(source == null)
                    {
                        continue;
                    }
                    String err = String.format(Intl.intl("Component, \"%1$s\", unexpectedly connected to \"%2$s\"."), comp.getName(), source.getName());
                    String fix = Intl.intl("Check the geometry of the two components where they connect and adjust if necessary.");
                    SimError simError = new SimError(SimError.Level.MODERATE, err, fix, Arrays.asList(comp, source));
                    simErrors.add(simError);
                }
            }
        }

        return mesh;
    }

    /**
     * Places every enabled agent as an occupant on the mesh and returns the agent-to-occupant map
     * later steps read. An agent that cannot be placed is reported as a MODERATE SimError and left
     * out of the map. Each placed occupant also gets its own profile conversion, so per-agent
     * overrides and the mode overrides both reach it.
     */
    private static Map<EgressAgent, Occupant> addOccs(
        MerlinData data, KB kb,
        Map<IEgressComp, ANode> nodeMap,
        Collection<EgressAgent> agents, List<SimError> simErrors,
        Map<VehicleShape, VehicleBody> vehicleBodies,
        Map<Elevator, inferno.data2.Elevator> elevatorMap,
        Map<OccProfile, OccProfileSim> occProfileSimMap,
        Map<Behavior, BehaviorSim> behaviorSimMap,
        Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRes)
    {
        Map<EgressAgent, Occupant> occMap = new LinkedIdentityHashMap<>();
        // The adder batches placements on the finished mesh, and adder.finish commits them to the
        // KB once every agent is processed.
        OccAdder adder = new OccAdder(kb.getMesh());
        // One Random serves all agents, so location shifts depend on agent order; profile values
        // are applied from each occupant's own seeds.
        Random rnd = new Random();

        theTimer timer = new theTimer();

        // A fresh override profile, reused for every agent with its parent switched each time, in
        // the same way as addProfiles.
        final OccProfile aprof = getAdvancedOverrideProfile(data);

        //generate occs
        for(EgressAgent agent : agents)
        {
            // Disabled agents are skipped here, which is why occMap has no entry for them.
            if(!agent.isEnabled())
            {
                continue;
            }
            // An agent whose behavior was not converted gets a null behavior.
            BehaviorSim behavior = behaviorSimMap.get(agent.getBehavior());
            // The agent's own profile is the parent, so local overrides on the agent apply on top
            // of its shared profile.
            aprof.setProfParent(agent.getProfile());
            // The start point is moved by the vehicle pivot under a sampled orientation, so the
            // vehicle body, not the pivot, sits where the user placed the agent.
            Point3d loc = getShiftedLoc(aprof, new PropGetter(agent, rnd), agent);
            // The shared profile sim comes from the parent of the agent's profile, that is the
            // profile it derives from, which addProfiles converted.
            OccProfileSim prof = occProfileSimMap.get(agent.getProfile().getProfParent());
            assert prof != null;
            // The adder returns null when it cannot place the agent at that location.
            Occupant occ = adder.add(agent.getName(), agent.getProfileSeed(), agent.getOrientSeed(), prof, behavior, loc, kb);
            if(occ != null)
            {
                // A per-agent profile sim that carries any local overrides. It is applied to the
                // occupant on top of the shared sim passed to the adder.
                OccProfileSim aprofSim = convertProfile(data, aprof, vehicleBodies, nodeMap, compRes, elevatorMap);
                // All properties are drawn with the occupant's profile seed, so the same seed
                // reproduces the same values.
                aprofSim.applyToOcc(occ, rnd, occ.rseed, Filters.acceptAll());
                // The initial orientation is applied again, drawn with the separate orientation
                // seed.
                aprofSim.applyToOcc(occ, rnd, occ.orientSeed, OccProfileSim.PROP_INIT_ORIENT);
                occ.name = agent.getName();
                occMap.put(agent, occ);
            }
            else
            {
                // The location goes into the message so the user can find where the agent was
                // placed.
                String sloc = format(agent.getLocation());
                String err = String.format(Intl.intl("Invalid occupant, \"%1$s\", being added to simulation at%nlocation %2$s."), agent.getName(), sloc);
                String fix = Intl.intl("The navigation mesh may not have triangulated correctly or\nthe occupant may need to be moved.");
                SimError simError = new SimError(SimError.Level.MODERATE, err, fix, agent);
                simErrors.add(simError);
            }
        }

        // Has to run after the loop, because it finishes the whole batch of placements.
        adder.finish(kb);

        // Conversion time is printed to standard output.
        System.out.printf("Convert occs: %g%n", timer.curr());
        return occMap;
    }

    /**
     * Builds one VehicleBody per polygon vehicle shape used by an enabled agent or an in-use
     * profile. The body's points, attach points and avatar offset are shifted so the pivot sits at
     * the origin. Shapes of other types get no body.
     */
    private static Map<VehicleShape, VehicleBody> addVehicleBodies(
        MerlinData data, KB kb,
        Set<OccProfile> profiles)
    {
        Map<VehicleShape, VehicleBody> vehicleBodies = new LinkedIdentityHashMap<>();
        // Only POLYGON shapes are collected.
        BiConsumer<OccProfile.OccShape, Set<VehicleShape>> shapeLambda = (OccProfile.OccShape occ, Set<VehicleShape> set) ->
        {
            if(occ.type.equals(VehicleShape.ShapeType.POLYGON))
            {
                final VehicleShape value = occ.vehicleShape;
                set.add(value);
            }
        };
        // Identity set, so a shape shared by many agents and profiles yields one body.
        Set<VehicleShape> vehicleShapes = new IdentityHashSet<>();
        // Agents are read through getProfileProp, so a locally overridden shape is included too.
        for(EgressAgent agent : data.agents.flatten(EgressAgent.class))
        {
            if(!agent.isEnabled())
            {
                continue;
            }
            OccProfile.OccShape shape = agent.getProfileProp(OccProfile.PROP_SHAPE);
            shapeLambda.accept(shape, vehicleShapes);
        }

        // In-use profiles are scanned as well, which covers shapes that only occupant sources or
        // profile changes bring in.
        for(OccProfile profile : profiles)
        {
            final OccProfile.OccShape shape = profile.getProperty(OccProfile.PROP_SHAPE);
            shapeLambda.accept(shape, vehicleShapes);
        }

        // Each body is rotated about its pivot, so every stored point is moved by the negated
        // pivot. For example, pivot (1, 0.5, 0) maps the point (1, 0.5, 0) to the origin and (2,
        // 0.5, 0) to (1, 0, 0).
        for(VehicleShape vehicleShape : vehicleShapes)
        {
            Point3d[] loop = vehicleShape.getProperty(VehicleShape.PROP_POINTS);
            // The outline is normalised by PolyUtil.getLoop before it is translated.
            loop = PolyUtil.getLoop(loop, 0, false);
            UnitDouble height = vehicleShape.getProperty(VehicleShape.PROP_HEIGHT);
            Point3d[] attachLocs = vehicleShape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS);

            Point3d pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);

            VehicleShape.AnimType animType = vehicleShape.getProperty(VehicleShape.PROP_ANIM_TYPE);
            VehicleBody.AnimType vbtype;
            // Animation types other than wheelchair and bed become NORMAL.
            switch(animType)
            {
                case WHEELCHAIR:
                    vbtype = VehicleBody.AnimType.WHEELCHAIR;
                    break;
                case BED:
                    vbtype = VehicleBody.AnimType.BED;
                    break;
                default:
                    vbtype = VehicleBody.AnimType.NORMAL;
            }

            // The avatar id is a resource path, an empty string for a shape avatar, or null.
            String avatarId = getAvatarId(vehicleShape.getProperty(VehicleShape.PROP_MODEL));
            Point3d avatarOffset = vehicleShape.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET).getPoint3dValue(Geometry.LENGTH_UNIT);
            // The pivot is stored negated as well, so the body knows where the origin sits on the
            // original shape.
            final Point3d pivotInv = new Point3d(-pivot.x, -pivot.y, -pivot.z);

            // A shape without attach positions gets an empty list. The avatar offset is moved by
            // the same shift as the outline.
            VehicleBody vehicleBody = new VehicleBody(pivotInv, translatePoints(loop, pivotInv), height.get(LENGTH_UNIT),
                attachLocs != null ? Arrays.asList(translatePoints(attachLocs, pivotInv)) : Collections.emptyList(),
                vbtype, Util3D.add(avatarOffset, pivotInv), avatarId);
            vehicleBodies.put(vehicleShape, vehicleBody);
        }

        return vehicleBodies;
    }

    /**
     * Returns a new array with every point moved by the offset. The input array is left unchanged.
     */
    private static Point3d[] translatePoints(final Point3d[] points, final Point3d pivotInv)
    {
        final Point3d[] translatedPoints = new Point3d[points.length];
        for(int i = 0; i < points.length; ++i)
        {
            translatedPoints[i] = Util3D.add(points[i], pivotInv);
        }
        return translatedPoints;
    }

    /**
     * Stores the default explicitly on the override profile, so the parent's own value for this
     * property is hidden.
     */
    private static <T> void setToDefault(OccProfile profile, final IPropertySet.Prop<T> prop)
    {
        profile.setProperty(prop, prop.defVal);
    }

    /**
     * A resource avatar maps to its path, a shape avatar to an empty string, and anything else,
     * null included, to null.
     */
    public static String getAvatarId(final IAvatar model)
    {
        String result = null;
        if(model instanceof ResourceAvatar)
        {
            final ResourceAvatar resourceModel = (ResourceAvatar) model;
            result = resourceModel.path;
        }
        else if(model instanceof ShapeAvatar)
        {
            result = "";
        }
        return result;
    }

    /**
     * Moves an agent's stored location by its vehicle pivot rotated by an initial orientation
     * drawn from its profile. Agents without a vehicle keep their location.
     */
    private static Point3d getShiftedLoc(
        final OccProfile aprof,
        final PropGetter propGetter,
        final EgressAgent agent)
    {
        VehicleShape vehicleShape = aprof.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
        // Compared with VehicleShape.NONE by identity.
        if(vehicleShape == VehicleShape.NONE)
        {
            return agent.getLocation();
        }

        final Point3d pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);

        // The orientation is drawn from the profile distribution with the shared Random, in
        // radians.
        double rads = propGetter.getCurved(OccProfile.PROP_INIT_ORIENT, SI.RADIAN);

        // The pivot is treated as an offset from the location and rotated in 2D about the origin.
        // For example, pivot (0.5, 0, 0) at π radians gives an offset of (-0.5, 0, 0).
        Vector3d v3d = new Vector3d(pivot);
        Inter.rotateTuple2D(v3d, rads, new Point3d(0.0, 0.0, 0.0));

        // The agent's point is copied before the add, so the agent's own location is not changed.
        final Point3d shiftedLoc = new Point3d(agent.getLocation());
        shiftedLoc.add(v3d);
        return shiftedLoc;
    }

    /**
     * Converts with raw unitless numbers, used for profile curves whose values already sit in the
     * simulation's units.
     */
    private static IFunction1d convert(merlin.data.value.IFunction1d function1d)
    {
        return convert(function1d, null, null);
    }

    /**
     * Converts a model curve into the simulation type. A piecewise curve becomes parallel x and y
     * arrays, and a constant keeps only its y value. A null unit reads the raw number, and any
     * other curve type trips the assertion and returns null.
     */
    public static IFunction1d convert(merlin.data.value.IFunction1d function1d, Unit xUnit, Unit yUnit)
    {
        // Each breakpoint is copied in order. For example, points (0 s, 1 pers/s) and (60 s, 2
        // pers/s), read in seconds and persons per second, give xs {0, 60} and ys {1, 2}.
        if(function1d instanceof PiecewiseFunction1d)
        {
            PiecewiseFunction1d simpFunc1d = (PiecewiseFunction1d) function1d;
            double[] xs = new double[simpFunc1d.entries.length];
            double[] ys = new double[simpFunc1d.entries.length];
            for(int v = 0; v < simpFunc1d.entries.length; ++v)
            {
                xs[v] = xUnit == null ? simpFunc1d.entries[v].x.getValueNoUnit() : simpFunc1d.entries[v].x.get(xUnit);
                ys[v] = yUnit == null ? simpFunc1d.entries[v].y.getValueNoUnit() : simpFunc1d.entries[v].y.get(yUnit);
            }
            return new inferno.data2.value.PiecewiseFunction1d(xs, ys, false);
        }
        else if(function1d instanceof ConstFunction1d)
        {
            // A constant has no x values, so only yUnit is applied.
            ConstFunction1d constFunc1d = (ConstFunction1d) function1d;
            double val = yUnit == null ? constFunc1d.val.getValueNoUnit() : constFunc1d.val.get(yUnit);
            return new inferno.data2.value.ConstFunction1d(val);
        }
        else
        {
            // With assertions off, an unknown curve type falls through to return null.
            assert false;
        }
        return null;
    }

    /**
     * Builds an OccProfileSim from the profile's effective values. Each profile property that has
     * a simulation counterpart is copied, with curves, spacing, avatar urns and restriction
     * settings rewritten into simulation types. The vehicle body and the reaction time are then
     * set separately.
     */
    private static OccProfileSim convertProfile(
        final MerlinData data,
        final OccProfile profile,
        final Map<VehicleShape, VehicleBody> vehicleBodies,
        final Map<IEgressComp, ANode> nodeMap,
        final Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRes,
        final Map<Elevator, inferno.data2.Elevator> elevatorMap)
    {
        OccProfileSim infPro = new OccProfileSim();
        // The vehicle-body property is filtered out of the copy loop, since the body is set from
        // the vehicleBodies map below.
        for(IPropertySet.Prop occPropOld : theUtil.filter(OccProfile.ALL_PROPS, Filters.reject(OccProfileSim.PROP_VEHICLE_BODY)))
        {
            Object obj = profile.getProperty(occPropOld);
            //translate between props
            IPropertySet.Prop occPropNew = OccProfileSim.PROP_TYPES_MAP.get(occPropOld.key);
            // Properties with no simulation counterpart are skipped.
            if(occPropNew == null)
            {
                continue;
            }

            // Types are matched in order: curves first, then the level-fundamental marker,
            // constant profile functions and spacing. Only after those are the avatar and
            // restriction properties matched by target property.
            if(obj instanceof merlin.data.value.IFunction1d)
            {
                obj = convert((merlin.data.value.IFunction1d) obj);
            }
            else if(obj instanceof OccProfile.FromLevelFundamental)
            {
                // The model's level-fundamental marker becomes the simulation's shared instance.
                obj = OccProfileSim.FromLevelFundamental.INSTANCE;
            }
            else if(obj instanceof OccProfile.ConstProfileFunction)
            {
                obj = new OccProfileSim.ConstProfileFunction(convert(((OccProfile.ConstProfileFunction) obj).function));
            }
            else if(obj instanceof OccProfile.Spacing)
            {
                // Each spacing kind maps one-to-one, and the value is copied unchanged.
                OccProfile.SpacingType t = ((OccProfile.Spacing) obj).type;
                OccProfileSim.SpacingType newType = null;
                switch(t)
                {
                    case AREA:
                        newType = OccProfileSim.SpacingType.AREA;
                        break;
                    case COMFORT_DIST:
                        newType = OccProfileSim.SpacingType.COMFORT_DIST;
                        break;
                    case DENSITY:
                        newType = OccProfileSim.SpacingType.DENSITY;
                        break;
                }
                obj = new OccProfileSim.Spacing(newType, ((OccProfile.Spacing) obj).val);
            }
            else if(occPropNew == OccProfileSim.PROP_OCCMODEL)
            {
                // Avatar weights are keyed by avatar id string. Two avatars with the same id merge
                // into one key, and the later weight wins.
                Map<IAvatar, Double> weightMap = ((IUrn<IAvatar>) obj).getWeights();
                Map<String, Double> strWeightMap = new LinkedHashMap<>();
                for(Map.Entry<IAvatar, Double> e : weightMap.entrySet())
                {
                    final String name = getAvatarId(e.getKey());
                    strWeightMap.put(name, e.getValue());
                }
                obj = UrnUtil.newUrn(strWeightMap);
            }
            else if(occPropNew == OccProfileSim.PROP_RESTRICTED_COMPONENTS)
            {
                // The restriction setting is swapped for the converted one that
                // addCompRestrictions built for this exact object. A setting not built there gives
                // null.
                obj = compRes.get(obj);
                assert obj != null;
            }
            infPro.setProperty(occPropNew, obj);
        }

        // Only shapes with a body in the map receive one; other shapes store null.
        final VehicleShape vehicleShape = profile.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
        if(vehicleShape != null)
        {
            infPro.setProperty(OccProfileSim.PROP_VEHICLE_BODY, vehicleBodies.get(vehicleShape));
        }

        // The reaction time always comes from the global steering update interval, stored as a
        // float in seconds, whatever the profile says.
        infPro.setProperty(OccProfileSim.PROP_REAC_TIME, (float) data.simParams.dtSteerUpdate.getValue(TIME_UNIT));

        return infPro;
    }

    /**
     * Names an object by its hierarchy path below topNode, or the data root when topNode is null.
     * Full names join every path element with "->", e.g. "Floor 1->Room A"; otherwise only the
     * last element's name is used.
     */
    public static String getPathName(MerlinData data, Object topNode, Object comp, boolean allowFullPathNames)
    {
        // A null top node means the path runs from the data root.
        if(topNode == null)
        {
            topNode = data;
        }

        // The path runs from below topNode down to the object, so getPath has to return at least
        // one element for the short form.
        Object[] path = data.hierarchy.getPath(comp, topNode, false);

        String name = "";
        // Every path element is cast to INamed, so an unnamed element fails the cast.
        if(allowFullPathNames)
            for(int i = 0; i < path.length; i++)
            {
                if(i != 0)
                {
                    name += "->";
                }
                assert path[i] instanceof INamed;
                INamed named = (INamed) path[i];
                name += named.getName();

            }
        else
        {
            // The short form reads the last element, which is the object itself.
            int i = path.length;
            assert path[i - 1] instanceof INamed;
            INamed named = (INamed) path[i - 1];
            name += named.getName();
        }

        return name;
    }

    /**
     * Formats a point as "(x, y, z)" using Global.format for each coordinate, for error messages.
     */
    private static String format(Point3d p)
    {
        return String.format("(%s, %s, %s)", Global.format(p.x), Global.format(p.y), Global.format(p.z));
    }

    /**
     * State carried through one behavior's goal generation. It records whether the latest movement
     * went to a room or elevator, in which case detaching adds a FillRoomGoal first, and which
     * teams are currently assisting.
     */
    private static class AssistInfo
    {
        /**
         * Set by room and elevator actions and cleared by waypoint and exit actions.
         */
        public boolean wentToRoom = false;
        /**
         * Empty means nobody is assisting, and that is the starting state for every behavior.
         */
        public Collection<inferno.data2.ai.AssistedEvacTeam> currAssistTeams = Collections.emptyList();

        public boolean isBeingAssisted()
        {
            return !currAssistTeams.isEmpty();
        }
    }

    /**
     * Turns one behavior's direct actions into an ordered goal list. The list starts with an
     * initial wait and then follows the actions in order, adding assistance detach goals where an
     * assisted occupant's state changes. ChangeBehavior and ChangeProfile actions yield
     * placeholder goals, recorded in the given maps so they can be initialised once their targets
     * exist.
     */
    private static List<IGoal> generateGoals(
        MerlinData data,
        KB kb,
        final List<SimError> simErrors,
        TagGenerator tagGen,
        Behavior behavior,
        GoalBuilder goalBuilder,
        Map<IEgressComp, ANode> nodeMap,
        Map<Elevator, inferno.data2.Elevator> elevatorMap,
        Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> assistTeamMap,
        Map<Behavior, BehaviorSim> behaviorSimMap,
        Map<ChangeBehaviorGoal, ChangeBehavior> changeBehaviorMap,
        Map<ChangeProfileGoal, ChangeProfile> changeProfileMap)
    {
        // Starts a fresh list but keeps the builder's goal cache, so equal goals in earlier
        // behaviors are reused.
        goalBuilder.newList();

        // All enabled elevators at any depth, used when an elevator action names none.
        final Collection<Elevator> refElevators = getEnabledMembers(data, data.elevators, Elevator.class, true);

        // Adds a wait unless the curve is a constant of zero seconds or less. Non-constant curves
        // always add one. For example, a constant 0 s adds nothing and a constant 5 s adds a
        // WaitGoal.
        Consumer<ICurve> curveConsumer = c ->
        {
            if(!(c instanceof ConstantCurve) || !(((ConstantCurve) c).getValue().get(SI.SECOND) <= 0.0))
            {
                goalBuilder.add(new WaitGoal(c));
            }
        };

        // A new AssistInfo for each behavior, so assistance state does not carry over between
        // behaviors.
        AssistInfo assistInfo = new AssistInfo();

        // When teams are assisting, detaches them, after a FillRoomGoal if the last movement went
        // to a room, and then clears the team set. Without assistance it adds nothing.
        Runnable detachIfAssisted = () ->
        {
            if(assistInfo.isBeingAssisted())
            {
                if(assistInfo.wentToRoom)
                {
                    goalBuilder.add(FillRoomGoal.INSTANCE);
                }
                goalBuilder.add(new DetachGoal(assistInfo.currAssistTeams));
                assistInfo.currAssistTeams = Collections.emptyList();
            }
        };

        //initial wait time
        curveConsumer.accept(behavior.getInitialDelay());

        //actions
        List<IBehaviorAction> flatActions;
        {
            // Only direct action members are read, in their listed order.
            flatActions = new ArrayList<>(behavior.getMembers(IBehaviorAction.class));
        }

        // The initial delay goal is already in place, so each action's goals follow it.
        for(int i = 0; i < flatActions.size(); ++i)
        {
            List<Tag> addList = new ArrayList<>();
            // Before the last action's goals a tag is set, unless that action is ChangeBehavior.
            // For example, with actions [GotoExits, Wait] the tag goal goes between the exit goal
            // and the wait.
            if(i == flatActions.size() - 1)
            {
                if(!(flatActions.get(i) instanceof ChangeBehavior))
                {
                    addList.add(tagGen.getTag(TAG_LAST_GOAL_STARTED.name));
                }
            }

            // The tag goal comes before the action's own goals, so the tag is set when the last
            // action starts.
            if(!addList.isEmpty())
            {
                goalBuilder.add(new ChangeTagGoal(ChangeTagGoal.Op.TAG, addList));
            }

            IBehaviorAction a = flatActions.get(i);
            // Waits use the same zero-skip rule as the initial delay.
            if(a instanceof Wait)
            {
                Wait w = (Wait) a;
                curveConsumer.accept(w.getWaitTime());
            }
            else if(a instanceof WaitUntil)
            {
                WaitUntil g = (WaitUntil) a;
                // The wait source is converted to the simulation form, keeping its timing fields.
                goalBuilder.add(new WaitUntilGoal(convertWaitSrc(g.getSource())));
            }
            else if(a instanceof GotoWaypoint)
            {
                // A waypoint is not a room, so a later detach adds no FillRoomGoal.
                assistInfo.wentToRoom = false;
                GotoWaypoint g = (GotoWaypoint) a;
                // Finds the mesh triangle under the waypoint. A null result is reported as a
                // CRITICAL error, and the goal is still added below.
                Tri t = kb.getMesh().getTri(g.getLocation());
                if(t == null)
                {
                    String sloc = format(g.getLocation());
                    String err = String.format(Intl.intl("Invalid waypoint, \"%1$s\", being added to simulation at%nlocation %2$s."), g.getName(), sloc);
                    String fix = Intl.intl("The navigation mesh may not have triangulated correctly or\nthe waypoint may need to be moved.");
                    SimError simError = new SimError(SimError.Level.CRITICAL, err, fix, g);
                    simErrors.add(simError);
                }
                TriPoint p = new TriPoint(t, g.getLocation());
                goalBuilder.add(new PointGoal(p, g.getArriveRadius().getValue(Geometry.LENGTH_UNIT)));
            }
            else if(a instanceof GotoElevators)
            {
                assistInfo.wentToRoom = true;
                GotoElevators g = (GotoElevators) a;
                //If no elevator selected, go to any elevator
                Collection<Elevator> elevs = g.getElevators().isEmpty() ? refElevators : g.getElevators();
                // Only elevators that were converted are targeted, whether chosen explicitly or by
                // default.
                List<inferno.data2.Elevator> elevalist = new ArrayList<>();
                for(Elevator elev : elevs)
                {
                    if(elevatorMap.containsKey(elev))
                    {
                        elevalist.add(elevatorMap.get(elev));
                    }
                }
                // The first argument tells the goal whether the user chose no elevators, that is
                // whether any elevator will do.
                goalBuilder.add(new ElevatorGoal(kb, g.getElevators().isEmpty(), Collections.unmodifiableList(elevalist)));
            }
            else if(a instanceof GotoRooms)
            {
                // Rooms count as a room destination for the FillRoomGoal rule.
                assistInfo.wentToRoom = true;
                GotoRooms g = (GotoRooms) a;
                Collection<IEgressOccupiable> roomsCollection = g.getRooms();
                // With no rooms chosen and any room allowed, every occupiable on the floors that
                // passes the action's filter is a target.
                if(roomsCollection.isEmpty() && g.getAnyAllowed())
                {
                    roomsCollection = data.floors.flatten(IEgressOccupiable.class, g.getFilter());
                }
                List<ANode> roomList = new ArrayList<>(roomsCollection.size());
                for(IEgressOccupiable room : roomsCollection)
                {
                    roomList.add(nodeMap.get(room));
                }

                // A room with no node adds null to the target list.
                goalBuilder.add(new RoomGoal(roomList));

                // Refuge targets add more steps after arrival. Assistants detach, the refuge is
                // reported and tagged, the occupant waits for the refuge or FINISHED tag, and is
                // then kept in the simulation once finished.
                if(g.getFilter() instanceof RefugeFilter)
                {
                    // Detaching happens after arriving in the refuge room, so the occupant is
                    // delivered before being released.
                    detachIfAssisted.run();
                    goalBuilder.add(ChangeTagGoal.tag(kb.getPredefTag(PredefTag.REPORT_REFUGE_REACHED)));
                    goalBuilder.add(ChangeTagGoal.tag(tagGen.getTag(TAG_REFUGE_REACHED.name)));
                    // The filter accepts either the local refuge tag or the predefined FINISHED
                    // tag.
                    goalBuilder.add(new WaitUntilTaggedGoal(Predicates.alwaysTrue(), Predicates.alwaysTrue(), Filters.accept(tagGen.getTag(TAG_REFUGE_REACHED.name), kb.getPredefTag(PredefTag.FINISHED))));
                    // Sets remove-when-finished to false through a one-value urn, so occupants who
                    // reached a refuge stay in the simulation.
                    goalBuilder.add(new SetOccPropGoal(OccProfileSim.PROP_REMOVE_WHEN_FINISHED, new Urn<>(false)));
                }
            }
            else if(a instanceof GotoExits)
            {
                // Exits are not rooms, so a later detach adds no FillRoomGoal.
                assistInfo.wentToRoom = false;
                GotoExits g = (GotoExits) a;
                Set<EgressDoor> exits = g.get(GotoExits.PROP_EXITS);
                List<ANode> exitNodes = null;
                // With no exits chosen the goal gets null rather than an empty list. Chosen exits
                // are deduplicated by node and kept in order.
                if(!exits.isEmpty())
                {
                    Collection<ANode> targetSet = new LinkedIdentityHashSet<>(exits.size());
                    for(EgressDoor e : exits)
                    {
                        targetSet.add(nodeMap.get(e));
                    }
                    exitNodes = new ArrayList<>(targetSet);
                }
                goalBuilder.add(new ExitGoal(exitNodes));
            }
            else if(a instanceof WaitForAssistance)
            {
                // Any earlier assistance is detached first, so an occupant is never waiting on two
                // sets of teams.
                detachIfAssisted.run();
                WaitForAssistance w = (WaitForAssistance) a;
                Set<AssistedEvacTeam> aets = w.get(WaitForAssistance.TEAMS);
                Set<inferno.data2.ai.AssistedEvacTeam> teams;
                // An empty team choice means any team in the model.
                if(aets.isEmpty())
                {
                    teams = new LinkedIdentityHashSet<>(assistTeamMap.values());
                }
                else
                {
                    teams = new LinkedIdentityHashSet<>(aets.size());
                    for(AssistedEvacTeam aet : aets)
                    {
                        inferno.data2.ai.AssistedEvacTeam team = assistTeamMap.get(aet);
                        assert team != null;
                        teams.add(team);
                    }
                }
                WaitForAssistanceGoal goal = new WaitForAssistanceGoal(teams);
                goalBuilder.add(goal);
                // Recorded so a later movement, detach or assist action knows which teams to
                // detach.
                assistInfo.currAssistTeams = teams;
            }
            else if(a instanceof DetachAssistants)
            {
                // Adds nothing when the occupant is not being assisted.
                detachIfAssisted.run();
            }
            else if(a instanceof AssistOccupants)
            {
                // An occupant that is being assisted is released before it becomes an assistant
                // itself.
                detachIfAssisted.run();
                AssistOccupants g = (AssistOccupants) a;
                AssistedEvacTeam aet = g.get(AssistOccupants.TEAM);
                inferno.data2.ai.AssistedEvacTeam team = assistTeamMap.get(aet);
                assert team != null;
                goalBuilder.add(new AssistOccupantsGoal(team));
            }
            else if(a instanceof ChangeBehavior)
            {
                // A placeholder: addBehaviors gives it its urn once every BehaviorSim exists.
                ChangeBehaviorGoal g = new ChangeBehaviorGoal();
                goalBuilder.add(g);
                changeBehaviorMap.put(g, (ChangeBehavior) a);
            }
            else if(a instanceof ChangeProfile)
            {
                // A placeholder: finishBehaviors gives it its urn once every profile sim exists.
                ChangeProfileGoal g = new ChangeProfileGoal();
                goalBuilder.add(g);
                changeProfileMap.put(g, (ChangeProfile) a);
            }
        }

        // Returns the builder's current list trimmed to size. The next newList starts a new list,
        // so this one is not changed afterwards.
        return goalBuilder.finishList();
    }

    /**
     * Copies each wait-until source kind into its simulation counterpart: a single time, an
     * initial time plus interval, or a list of times. Any other kind trips the assertion and
     * returns null.
     */
    private static IWaitUntilSrc convertWaitSrc(merlin.data.egress.scripting.IWaitUntilSrc src)
    {
        if(src instanceof merlin.data.egress.scripting.IWaitUntilSrc.SimpleWaitUntilSrc)
        {
            return new IWaitUntilSrc.SimpleWaitUntilSrc(((merlin.data.egress.scripting.IWaitUntilSrc.SimpleWaitUntilSrc) src).d_waitTime);
        }
        else if(src instanceof merlin.data.egress.scripting.IWaitUntilSrc.CycledWaitUntilSrc)
        {
            merlin.data.egress.scripting.IWaitUntilSrc.CycledWaitUntilSrc c2 = (merlin.data.egress.scripting.IWaitUntilSrc.CycledWaitUntilSrc) src;
            return new IWaitUntilSrc.CycledWaitUntilSrc(c2.d_initialTime, c2.d_intervalTime);
        }
        else if(src instanceof merlin.data.egress.scripting.IWaitUntilSrc.ListedWaitUntilSrc)
        {
            merlin.data.egress.scripting.IWaitUntilSrc.ListedWaitUntilSrc c2 = (merlin.data.egress.scripting.IWaitUntilSrc.ListedWaitUntilSrc) src;
            return new IWaitUntilSrc.ListedWaitUntilSrc(c2.d_goTimes);
        }
        else
        {
            assert false;
            return null;
        }
    }

    /**
     * Node lookup for mesh building that asserts the component has a node. With assertions off, it
     * returns null.
     */
    private static ANode getNode(final Map<IEgressComp, ANode> nodeMap, final IInfernoComp source)
    {
        ANode n1 = nodeMap.get(source);
        assert (n1 != null);
        return n1;
    }

    /**
     * Stairs become STAIR terrain, corridors RAMP, and every other component OPEN. Stairs are
     * tested first.
     */
    private static Tri.Terrain mkTerrain(IEgressComp comp)
    {
        if(comp instanceof EgressStair)
        {
            return Tri.Terrain.STAIR;
        }
        else if(comp instanceof EgressCorridor)
        {
            return Tri.Terrain.RAMP;
        }
        return Tri.Terrain.OPEN;
    }

    /**
     * Converts each camera marked as a security camera into a simulation camera. It copies the
     * view state, the frustum kind and size, and the pan, tilt and zoom limits. Indices are
     * consecutive over security cameras only, in deep-member order.
     */
    private static void addSecurityCameras(final MerlinData data, KB kb, boolean fullPathNames, Map<Camera, Integer> camIndexMap)
    {
        int index = 0;
        for(final Camera refCam : data.cameras.getDeepMembers(Camera.class))
        {
            // Non-security cameras are skipped and use no index.
            if(!refCam.get(Camera.PROP_SECURITY))
            {
                continue;
            }
            // The index is both the camera's id and the value stored in camIndexMap.
            inferno.data2.Camera infCam = new inferno.data2.Camera(index);
            // Names are relative to the cameras folder.
            String camName = getPathName(data, data.cameras, refCam, fullPathNames);
            infCam.set(inferno.data2.Camera.PROP_NAME, camName);
            CameraRecord cameraRec = refCam.getCameraState();
            Object frustum = null;
            inferno.data2.Camera.Type type;
            double fov;
            // Orthographic cameras store their world height in the FOV field. Any other frustum is
            // cast to the perspective kind and stores its field of view.
            if(cameraRec.frustum instanceof OrthoCamera.FrustumRecord)
            {
                type = inferno.data2.Camera.Type.ORTHO;
                fov = ((OrthoCamera.FrustumRecord)cameraRec.frustum).worldHeight;
            }
            else
            {
                type = inferno.data2.Camera.Type.PERSPECTIVE;
                fov = ((PerspectiveCamera.FrustumRecord)cameraRec.frustum).fov;
            }
            infCam.set(inferno.data2.Camera.PROP_TYPE, type);
            infCam.set(inferno.data2.Camera.PROP_LOC, cameraRec.loc);
            infCam.set(inferno.data2.Camera.PROP_REF, cameraRec.ref);
            infCam.set(inferno.data2.Camera.PROP_UP, cameraRec.up);
            infCam.set(inferno.data2.Camera.PROP_ZOOM, cameraRec.zoom);
            infCam.set(inferno.data2.Camera.PROP_ZOOM_LOC, cameraRec.zoomLoc);
            infCam.set(inferno.data2.Camera.PROP_FOV, fov);

            // The security flag is copied across, so simulation cameras record it as well.
            copyProps(refCam, infCam, Camera.PROP_SECURITY, inferno.data2.Camera.PROP_SECURITY);
            // Pan, tilt and zoom limits are rebuilt field by field, because the model and
            // simulation spec types differ.
            copyPTZProps(refCam, infCam, Camera.PROP_PAN_INFO, inferno.data2.Camera.PROP_PAN_INFO);
            copyPTZProps(refCam, infCam, Camera.PROP_TILT_INFO, inferno.data2.Camera.PROP_TILT_INFO);
            copyPTZProps(refCam, infCam, Camera.PROP_ZOOM_INFO, inferno.data2.Camera.PROP_ZOOM_INFO);
            copyProps(refCam, infCam, Camera.PROP_PTZ_ORIENT, inferno.data2.Camera.PROP_PTZ_ORIENT);

            kb.addCamera(infCam);
            // The index only advances for cameras that reach this point.
            camIndexMap.put(refCam, index);
            index++;
        }
    }

    /**
     * Copies one property value unchanged between property sets of the same value type.
     */
    private static <T> void copyProps(final IPropertySet source, final IPropertySet target,
        final IPropertySet.Prop<T> sourceProp, final IPropertySet.Prop<T> targetProp)
    {
        target.set(targetProp, source.get(sourceProp));
    }

    /**
     * Rebuilds a pan/tilt/zoom spec from its minimum, maximum and top speed in the simulation
     * type.
     */
    private static void copyPTZProps(final IPropertySet source, final IPropertySet target,
        final IPropertySet.Prop<Camera.PTZSpec> sourceProp, final IPropertySet.Prop<inferno.data2.Camera.PTZSpec> targetProp)
    {
        Camera.PTZSpec ptz1 = source.get(sourceProp);
        inferno.data2.Camera.PTZSpec ptz2 = new inferno.data2.Camera.PTZSpec(ptz1.rangeMin, ptz1.rangeMax, ptz1.maxSpeed);
        target.set(targetProp, ptz2);
    }

    /**
     * Registers one blockage with its mesh triangle indices, material and speed factor. It then
     * schedules add and remove events from the blockage's on/off schedule.
     */
    private static void addBlkgEvents(KB kb, MeshBuilder meshBuilder, Map<Material, inferno.data2.Material> matMap, EgressBlockage blkg, List<MeshBuilder.MTri> infTris)
    {
        //tris to ints
        final int[] tris = new int[infTris.size()];
        // Triangles are stored as indices into the finished mesh.
        for(int i = 0; i < tris.length; ++i)
        {
            tris[i] = meshBuilder.indexOf(infTris.get(i));
        }

        //add blockage
        int id = kb.getBlockages().size();
        // The id is the KB's blockage count before adding, so ids run 0, 1, 2, ... in call order.
        final Material blkgTexture = blkg.getTexture();
        // Blockages without a texture, or whose texture had no diffuse image, get a null material.
        inferno.data2.Material mat = blkgTexture != null ? matMap.get(blkgTexture) : null;
        Blockage blk = new Blockage(id, blkg.getName(), mat, blkg.getSpeedFactor(), tris);
        kb.addBlockage(blk);

        //add events
        IVariant<Boolean> state = blkg.getState();
        // A blockage that starts on is added at time 0.0.
        boolean initState = VariantUtil.getInitialValue(state);
        if(initState)
        {
            kb.addEvent(0.0, new EngineOp.AddBlockage(blk));
        }
        // Each scheduled value becomes an add or remove at its time. For example, on at 30 s and
        // off at 90 s gives an add at 30 and a remove at 90.
        for(DiscreteVariant.Entry<Boolean> e : VariantUtil.getDiscreteValues(state, false))
        {
            EngineOp op = e.val ? new EngineOp.AddBlockage(blk) : new EngineOp.RemoveBlockage(blk);
            kb.addEvent(e.t.getValue(SI.SECOND), op);
        }
    }

    /**
     * Routes a component to its event helpers. Occupiables get speed-modifier events and doors get
     * door-state events, and a component of both kinds gets both.
     */
    private static void addEvents(KB kb, IEgressComp egressComp, final ANode node)
    {

        //add events
        if(egressComp instanceof IEgressOccupiable)
        {
            addSpeedModifierEvents(kb, (IEgressOccupiable) egressComp, node);
        }
        if(egressComp instanceof EgressDoor)
        {
            addDoorStateEvents(kb, (EgressDoor) egressComp, node);
        }
    }

    /**
     * The door's state schedule is read from the connector STATE property.
     */
    private static void addDoorStateEvents(KB kb, EgressDoor door, ANode node)
    {
        IVariant<EgressDoorDir> variant = (IVariant<EgressDoorDir>) door.getProperty(IEgressConnector.STATE);

        // The lambda passes the door's own direction adjustment, which turns a compass setting
        // into that door's direction vector.
        addComponentStateEvents(kb, node, variant, dirx -> door.adjustForDoor(dirx));
    }

    /**
     * Turns a door state schedule into timed door operations. ALL opens only when theUtil.gt0
     * accepts the entry's time. NONE closes with no estimated reopening. Each compass value opens
     * the door with its adjusted direction.
     */
    private static void addComponentStateEvents(KB kb, ANode node, IVariant<EgressDoorDir> variant, Function<EgressDoorDir, Vector2d> doorDirectionAdjust)
    {
        // With the true flag the values include the starting entry, which is why ALL needs the
        // time check below.
        List<DiscreteVariant.Entry<EgressDoorDir>> values = VariantUtil.getDiscreteValues(variant, true);
        for(DiscreteVariant.Entry<EgressDoorDir> entry : values)
        {
            EngineOp.SetDoorState op = null;
            switch(entry.val)
            {
                case ALL:
                    // For example, (0 s, ALL), (60 s, NONE), (120 s, ALL) yields a close at 60 and
                    // an open at 120.
                    if(theUtil.gt0(entry.t.get(SI.SECOND), 0.0))
                    {
                        op = EngineOp.SetDoorState.openDoor(node);
                    }
                    break;
                // Closed doors are given a FOREVER time estimate.
                case NONE:
                    op = EngineOp.SetDoorState.closeDoor(node, ITimeEstimate.FOREVER);
                    break;
                // Every compass value opens the door and sets one flow direction.
                case EAST:
                case WEST:
                case NORTH:
                case SOUTH:
                    op = EngineOp.SetDoorState.openAndSetDirection(node, doorDirectionAdjust.apply(entry.val));
                    break;
            }
            if(op != null)
            {
                kb.addEvent(entry.t.getValue(SI.SECOND), op);
            }
        }
    }

    /**
     * Schedules speed-modifier changes for an occupiable's triangles. Nodes with no triangles, or
     * components without a SpeedModifier, add nothing. CONSTANT values are read in a SIUS unit and
     * FACTOR values are unitless.
     */
    private static void addSpeedModifierEvents(KB kb, IEgressOccupiable component, final ANode node)
    {
        // Every event carries this node's triangle list.
        List<Tri> entries = node.getMesh();
        if(entries.isEmpty())
        {
            return;
        }

        // The value is checked by type, so a missing or other kind of value returns early.
        Object obj = component.getProperty(IEgressOccupiable.SPEED_MODIFIER);
        if(!(obj instanceof SpeedModifier))
        {
            return;
        }

        SpeedModifier sp = (SpeedModifier) obj;
        inferno.data2.SpeedModifier.Type type = null;
        Unit unit = null;
        // The type decides the unit the scheduled values are read in.
        switch(sp.type)
        {
            case CONSTANT:
                type = inferno.data2.SpeedModifier.Type.CONSTANT;
                unit = SIUS.unit(5);
                break;
            case FACTOR:
                type = inferno.data2.SpeedModifier.Type.FACTOR;
                unit = Unit.ONE;
                break;
        }

        // The values include the first one, so the skip rule below can look at it.
        List<DiscreteVariant.Entry<UnitDouble>> propVals = VariantUtil.getDiscreteValues(sp.value, true);
        // Counts entries so only the first one can be skipped.
        int index = 0;
        for(DiscreteVariant.Entry<UnitDouble> e : propVals)
        {
            double time = e.t.getValue(SI.SECOND);
            double val = e.val.getValue(unit);
            inferno.data2.SpeedModifier comp = new inferno.data2.SpeedModifier(type, val);
            //an identity modifier as the first value needs no event
            if(index != 0 || !comp.equals(inferno.data2.SpeedModifier.IDENTITY))
            {
                // A later return to IDENTITY still adds an event, because only index 0 is skipped.
                EngineOp.SetSpeedModifier op = new EngineOp.SetSpeedModifier(entries, comp);
                kb.addEvent(time, op);
            }
            ++index;
        }
    }


    /**
     * Public entry that works out the mesh build settings from the model, then triangulates. Edge
     * length and angle limits apply only when the max-edge flag is set, and the clearance comes
     * from the widest enabled agent or occupant source.
     */
    public static InfernoGeomBuilder[] constructMeshes(final MerlinData data, final List<InfernoGeom> geoms, final List<SimError> simErrors)
    {

        //build mesh
        UnitDouble maxEdgeLen = new UnitDouble(Double.MAX_VALUE, SI.METER);
        // Without the flag, the edge length is Double.MAX_VALUE metres and the angle 0 degrees, so
        // neither limit has any effect.
        double minAngle = 0.0;
        if(data.simParams.maxEdgeLengthFlag)
        {
            maxEdgeLen = data.simParams.maxEdgeLength;
            minAngle = data.simParams.minAngle;
        }

        Random rand = new Random();
        // Starts at zero, so with no agents and no sources the clearance radius is 0.
        UnitDouble maxAgentWidth = new UnitDouble(0.0, SI.METER);
        Collection<EgressAgent> refAgents = getEnabledMembers(data, data.agents, EgressAgent.class, true);
        // Agent widths are drawn with a fresh Random, so a distributed diameter may give a
        // different maximum on each call.
        for(EgressAgent agent : refAgents)
        {
            UnitDouble agentWidth = getOccWidth(agent, rand);
            if(agentWidth.compareTo(maxAgentWidth) > 0)
            {
                maxAgentWidth = agentWidth;
            }
        }
        // Sources are not filtered by enabled state, so a disabled source still widens the
        // clearance.
        Collection<OccSourceObj> occSources = data.occSources.getDeepMembers(OccSourceObj.class);
        for(OccSourceObj obj : occSources)
        {
            UnitDouble width = obj.getMaxWidth();
            if(width.compareTo(maxAgentWidth) > 0)
            {
                maxAgentWidth = width;
            }
        }

        // Returns the triangulation builders; buildMesh uses the first.
        return constructMeshes(geoms, maxEdgeLen, minAngle, maxAgentWidth, simErrors);
    }

    /**
     * The clearance radius is half the widest width. For example, a widest width of 0.6 m gives
     * 0.3 m, and the angle is passed in degrees.
     */
    private static InfernoGeomBuilder[] constructMeshes(final List<InfernoGeom> geoms, UnitDouble maxEdgeLen, double minAngle, UnitDouble maxAgentWidth, final List<SimError> simErrors)
    {
        double occRad = maxAgentWidth.getValue(SI.METER) * 0.5;
        UnitDouble minAngleUD = new UnitDouble(minAngle, NonSI.DEGREE_ANGLE);
        return InfernoGeomBuilder.constructMeshes(geoms, simErrors, occRad, new InfernoGeomBuilder.Param(maxEdgeLen, minAngleUD));
    }

    /**
     * Collects goals into a list while reusing equal goal instances. The cache lives as long as
     * the builder, so duplicates are shared across every list it produces, not just within one.
     */
    private static class GoalBuilder
    {
        /**
         * Replaced by newList, so lists already returned are not changed by later adds.
         */
        private ArrayList<IGoal> goals = new ArrayList<>();
        /**
         * Equality here is the goals' own equals and hashCode. Goal types that keep identity
         * equality never share.
         */
        private final Map<IGoal, IGoal> goalCache = new HashMap<>();

        /**
         * putIfAbsent returns the earlier equal goal if there is one. That instance is appended
         * instead of the new goal.
         */
        public void add(IGoal goal)
        {
            IGoal prev = goalCache.putIfAbsent(goal, goal);
            if(prev == null)
            {
                prev = goal;
            }
            goals.add(prev);
        }

        /**
         * Resets only the list; the cache is kept.
         */
        public void newList()
        {
            goals = new ArrayList<>();
        }

        /**
         * Trims the array and returns the list itself, not a copy.
         */
        public List<IGoal> finishList()
        {
            goals.trimToSize();
            return goals;
        }
    }


    /**
     * Function of three arguments returning one result.
     */
    private interface TriFunc<T1, T2, T3, R>
    {
        public R apply(T1 t1, T2 t2, T3 t3);
    }

    /**
     * Function of four arguments returning one result.
     */
    private interface QuadFunc<T1, T2, T3, T4, R>
    {
        public R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    /**
     * Name-to-Tag registry for one KB build. It starts with the KB's predefined tags, creates
     * plain tags on demand, and finally hands the KB every tag that is not predefined.
     */
    private static class TagGenerator
    {
        /**
         * Insertion-ordered by name, so the tags reach the KB in creation order.
         */
        public final Map<String, Tag> tags = new LinkedHashMap<>();
        /**
         * New tags use the name as both name and label and are not predefined.
         */
        private final static Function<String, Tag> s_newTag = (k) -> new Tag(k, k, false);

        /**
         * Predefined tags are entered first, so a text tag with the same name resolves to the KB's
         * own instance.
         */
        public TagGenerator(final KB kb)
        {
            for(PredefTag t : PredefTag.values())
            {
                add(kb.getPredefTag(t));
            }
        }

        /**
         * Replaces any tag already stored under the same name.
         */
        public void add(final Tag tag)
        {
            this.tags.put(tag.name, tag);
        }

        /**
         * Repeated names always yield the same Tag instance.
         */
        public Tag getTag(final String name)
        {
            return this.tags.computeIfAbsent(name, s_newTag);
        }

        /**
         * Predefined tags already belong to the KB, so only the others are added.
         */
        public void finish(final KB kb)
        {
            Predicate<Tag> pred = t -> !t.predefined;
            kb.addTags(theUtil.filter(this.tags.values(), pred));
        }
    }

    /**
     * Hashing strategy under which an edge equals its reverse. For example, edges (3, 7) and (7,
     * 3) are equal and both hash to 10.
     */
    private static class BoundaryEdgeHasher implements IHasher<InfernoGeomBuilder.MarkedEdge>
    {
        /**
         * Objects that are not marked edges never equal an edge.
         */
        @Override
        public boolean equal(InfernoGeomBuilder.MarkedEdge e1, Object obj)
        {
            if(!(obj instanceof InfernoGeomBuilder.MarkedEdge))
            {
                return false;
            }
            InfernoGeomBuilder.MarkedEdge e2 = (InfernoGeomBuilder.MarkedEdge) obj;
            // Equal when the endpoint pairs match in either order.
            return (e1.i1 == e2.i1 && e1.i2 == e2.i2) || (e1.i1 == e2.i2 && e1.i2 == e2.i1);
        }

        /**
         * Objects that are not edges fall back to their own hashCode.
         */
        @Override
        public int hash(Object obj)
        {
            if(!(obj instanceof InfernoGeomBuilder.MarkedEdge))
            {
                return obj.hashCode();
            }

            InfernoGeomBuilder.MarkedEdge e = (InfernoGeomBuilder.MarkedEdge) obj;
            // The index sum is the same for both directions, as equality requires.
            return e.i1 + e.i2;
        }
    }

    /**
     * Result of mkInfernoKB: the KB and the component-to-node map used to build it.
     */
    public static class KBInfo
    {
        public final KB kb;
        public final Map<IEgressComp, ANode> nodeMap;

        public KBInfo(KB kb, Map<IEgressComp, ANode> nodeMap)
        {
            this.kb = kb;
            this.nodeMap = nodeMap;
        }
    }

    /**
     * Mesh-only KB for editor-side tools: path lengths between points and parallel work over
     * clustering data. initKBForAStar must run first, because every other method reads kb.
     */
    public static class InfernoGetter
    {
        /**
         * Null until initKBForAStar runs.
         */
        KB kb;

        public InfernoGetter()
        {

        }

        /**
         * Builds the mesh without occupants, behaviors or output files. It then trims the meshes
         * with the given triangle area limits.
         */
        public void initKBForAStar(final MerlinData data, final List<Double> triAreaLims)
        {
            // Empty root and scenario names, since no results are written for this KB.
            Param param = new Param("", "");
            this.kb = new KB(param);
            TagGenerator tagGen = new TagGenerator(this.kb);
            // Errors and the maps buildMesh fills are thrown away; only the mesh on the KB is
            // kept.
            buildMesh(data, this.kb, false, tagGen, new ArrayList<>(), new LinkedIdentityHashMap<>(), new HashMap<>(), new LinkedIdentityHashSet<>());

            // max_trim_error is the Param default here, not a scenario value.
            this.kb.trimMeshes(param.max_trim_error, triAreaLims);
        }

        /**
         * Returns the A* path length between two points. It is empty when either point is off the
         * mesh or when no path is found.
         */
        public Optional<Double> getAStarPathLength(final Point3d start, final Point3d goal, double triAreaLim, double max_time_step, final MerlinData data)
        {
            Tri mstart = this.kb.getMesh().getTri(start);
            Tri mgoal = this.kb.getMesh().getTri(goal);
            // Both points must fall on a mesh triangle.
            if(mstart != null && mgoal != null)
            {
                PathGen.PointGoal goal2 = new PathGen.PointGoal(new TriPoint(mgoal, goal));
                Pair<List<Tri>, List<TriPoint>> result = PathGen.getPath(this.kb.getMesh(), mstart, null, null, start, goal2, triAreaLim, max_time_step, Predicates.alwaysTrue());
                // The length is measured along the returned path points.
                return result == null ? Optional.empty() : Optional.of(PathGen.getPathLength(result.v1));
            }
            else
            {
                return Optional.empty();
            }
        }

        /**
         * Calls updateDistances on every data point in parallel, with dynamic scheduling on the
         * KB's thread pool.
         */
        public void updateClusteringDistancesParallel(final List<CreateGroupsAction.SizeConstrainedKMeans.DataPoint> dataPoints)
        {
            // Thread count comes from Engine.getNumProcThreads.
            MTListProcessor mtListProcessor = new MTListProcessor(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, this.kb.getThreadPool());
            mtListProcessor.setList(dataPoints);
            try
            {
                mtListProcessor.process(new MTProcessor.IProc<CreateGroupsAction.SizeConstrainedKMeans.DataPoint>()
                {
                    @Override
                    public void process(CreateGroupsAction.SizeConstrainedKMeans.DataPoint item, int index, int tid)
                    {
                        item.updateDistances();
                    }
                });
            }
            catch(ExecutionException e)
            {
                // Cancellation is ignored. Any other failure is printed, and the method returns
                // normally either way.
                if(!(e.getCause() instanceof CancellationException))
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs func on every cluster in parallel and adds each one it rejects to illegalClusters,
         * which the worker threads write into directly.
         */
        public void verifyClusters(final Collection<CreateGroupsAction.SizeConstrainedKMeans.Cluster> clusters, final Function<CreateGroupsAction.SizeConstrainedKMeans.Cluster, Boolean> func, Set<CreateGroupsAction.SizeConstrainedKMeans.Cluster> illegalClusters)
        {
            MTListProcessor mtListProcessor = new MTListProcessor(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, this.kb.getThreadPool());
            mtListProcessor.setList(new ArrayList<>(clusters));
            try
            {
                mtListProcessor.process(new MTProcessor.IProc<CreateGroupsAction.SizeConstrainedKMeans.Cluster>()
                {
                    @Override
                    public void process(CreateGroupsAction.SizeConstrainedKMeans.Cluster item, int index, int tid)
                    {
                        // The Boolean result is unboxed, so func has to return a non-null value.
                        final Boolean isValid = func.apply(item);
                        if(!isValid)
                        {
                            illegalClusters.add(item);
                        }
                    }
                });
            }
            catch(ExecutionException e)
            {
                if(!(e.getCause() instanceof CancellationException))
                {
                    e.printStackTrace();
                }
            }
        }

    }
}
