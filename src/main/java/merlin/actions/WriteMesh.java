/*
 * Turns the model data and its already-built simulator knowledge base (KB) into the sectioned text
 * input file the simulator reads. The menu entry checks the model for errors, asks for a file
 * name, builds the Param and KB, and hands them to writeInputFile. That method writes the side
 * files first, then holds the data's read lock while it builds insertion-ordered index maps for
 * behaviors, profiles, shapes, functions, curves, materials, counters, teams, restrictions and
 * urns, and only then writes the sections. Each map numbers entries 0, 1, 2… by first visit, so a
 * number in one section points at the line with that index in another. Sections are a "[name]"
 * header, indexed data lines and a blank line, and several are skipped when they would be empty.
 */
package merlin.actions;

import inferno.data2.ANode;
import inferno.data2.ANode.Capacity;
import inferno.data2.ANode.Count;
import inferno.data2.ANode.Density;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Camera.PTZSpec;
import inferno.data2.Camera.Type;
import inferno.data2.Counter;
import inferno.data2.DoorDir;
import inferno.data2.EdgeData;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.IIdentifiable;
import inferno.data2.Material;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.StairData;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeCounterGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.ElevatorGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IWaitUntilSrc.CycledWaitUntilSrc;
import inferno.data2.ai.IWaitUntilSrc.ListedWaitUntilSrc;
import inferno.data2.ai.IWaitUntilSrc.SimpleWaitUntilSrc;
import inferno.data2.ai.JoinOccGroupGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitForCounterGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.data2.value.IFunction1d;
import inferno.geom.Inter;
import inferno.io.FileUtil;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.ElevatorControl;
import inferno.sim.EngineOp;
import inferno.sim.EngineOp.AddBlockage;
import inferno.sim.EngineOp.MultiOp;
import inferno.sim.EngineOp.RemoveBlockage;
import inferno.sim.EngineOp.SetDoorState;
import inferno.sim.EngineOp.SetSpeedModifier;
import inferno.sim.IDoorFlowrate;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim.CompRestrictions;
import inferno.sim.OccProfileSim.ConstProfileFunction;
import inferno.sim.OccProfileSim.FromLevelFundamental;
import inferno.sim.OccProfileSim.Spacing;
import inferno.sim.OccSource;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.VehicleBody.AnimType;
import inferno.util.BigDecimalOp;
import inferno.util.ComparePredicate;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/** Writes the mesh, its nodes, its edges, the occupants and their behaviors
 * to the simulator's .txt input file. */
public class WriteMesh extends AMerlinOp {
	public static final int VERSION_001 = 1;
	public static final int VERSION_002 = 2;
	public static final int VERSION_003 = 3;
	public static final int VERSION_004 = 4;
	public static final int VERSION_005 = 5;
	public static final int VERSION_006 = 6;
	public static final int VERSION_007 = 7;
	public static final int VERSION_008 = 8;
	/**
	 * CURR_VERSION is the only version constant that gets written: writeVersion prints it as the
	 * body of the [version] section.
	 */
	public static final int CURR_VERSION = VERSION_008;
	
	public static final UIHook UI_HOOK = new UIHook(new WriteMesh(), Intl.intl("Save Si&mulator Input...,-,Write simulator input"));
	
	/**
	 * Used by writeOccProp to convert profile UnitDouble values before comparing them with
	 * occupant fields, so occupant lengths, speeds and times are compared as metres, metres per
	 * second and seconds.
	 */
	public static final Unit LENGTH_UNIT = SI.METER; 
	public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
	public static final Unit TIME_UNIT = SI.SECOND;
	
	/**
	 * Sentinel returned by getProfileProp for a property that is undefined or still at its
	 * default. convertOccProfileToJson checks for it with == and skips the property.
	 */
	private static final Object DO_NOT_WRITE = "DO_NOT_WRITE";

	@Override
	public void run(MerlinApp gApp, MerlinData data) {
		// The wait cursor is ended in finally, so it is restored both when the check passes and
		// when it throws CancelledException.
		try {
			gApp.beginWaitCursor();
			RunInferno.quickCheckForErrors(gApp, data);
		} catch (CancelledException e) {
			return;
		} finally { 
			gApp.endWaitCursor();
		}
		
		// get a filename
		File file = guiUtil.getSaveFile(gApp, data, MerlinPrefs.OPEN_DIR_PREF, data.getNewFilename(".txt"), "txt", Intl.intl("Inferno Mesh Files"));
		// A null file ends the run before anything is built or written.
		if (file == null)
			return;
		
		// strip extension
		String fileRoot = InfernoUtil.rootFn(file.getName());
		
		// run
		Param param = InfernoUtil.mkInfernoParam(gApp, data, file.getParentFile(), fileRoot, false);
		List warnings = new ArrayList<>();
		boolean bAnnotate = gApp.getPrefs().getBoolean(MerlinPrefs.KEY_ANNOTATE);
		InfernoUtil.KBInfo info = InfernoUtil.mkInfernoKB(data, param, bAnnotate, warnings);
		writeInputFile(gApp, data, file, info, param);
	}

	/**
	 * Double.toString gives the shortest text that reads back as the same double. For example,
	 * 1e-7 becomes "1.0E-7", where "%.6f" would print "0.000000". Values below 1e-3 or at least
	 * 1e7 come out in E notation.
	 */
	private static String df(double d) {
		return Double.toString(d); // high precision even for small doubles
	}
	/**
	 * Float counterpart of df. For example, 0.3f becomes "0.3" rather than the widened double's
	 * "0.30000001192092896".
	 */
	private static String ff(float f) {
		return Float.toString(f); // high precision even for small floats
	}

	/** Reports write errors to the user instead of throwing them. */
	public static boolean writeInputFile(MerlinApp gApp, MerlinData data, File file, InfernoUtil.KBInfo info, Param param) {
		try {
			writeInputFile(data, file.getParentFile(), InfernoUtil.rootFn(file.getName()), info, param);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			gApp.error(Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), file.getAbsolutePath()));
			return false;
		}
	}
	
	/**
	 * All index maps are built before any section is written, because earlier sections such as
	 * [behaviors] already cite indexes into later ones such as [profiles], [curves] and [urns].
	 * The nodes and vertices are the exception: their maps come out of writeNodes and writeVerts,
	 * so those two must run before stairs, doors, edges, mesh, elevators, events, behaviors and
	 * restrictions. PrintWriter keeps write errors to itself (see checkError) rather than
	 * throwing. The IOException thrown here therefore comes from createMetaFiles or from opening
	 * the writer.
	 */
	public static void writeInputFile(MerlinData data, File rootDir, String rootName, InfernoUtil.KBInfo info, Param param) throws IOException {
		// write metadata files first, since the .txt file refers to them
		createMetaFiles(data, param);
		
		// write
		try (PrintWriter out = IOUtil.newPrintWriterUTF8(FileUtil.getInputFn(rootDir, rootName).getAbsolutePath())) {
			// The read lock is taken after the writer opens, and it is released in finally so a
			// failure during writing cannot leave the data locked. The writer itself is closed by
			// try-with-resources.
			data.beginRead();
			try {
				// Behaviors are collected first, because the profile, function, curve, counter and
				// urn maps all walk behavior goals.
				Map<BehaviorSim, Integer> behaviorMap = getBehaviors(info.kb);
				// Profiles depend on behaviorMap, because change-profile goals can add target
				// profiles that no occupant or source uses directly.
				Map<OccProfileSim, Integer> profileMap = getProfiles(info.kb, behaviorMap);
				Map<VehicleBody, Integer> shapeMap = getShapes(info.kb);
				Map<IFunction1d, Integer> functionMap = getFunctions(info.kb, profileMap.keySet(), behaviorMap.keySet());
				Map<ICurve, Integer> curveMap = getCurves(info.kb, profileMap.keySet(), behaviorMap.keySet());
				Map<Material, Integer> matMap = getMatMap(info.kb);	
				Map<Counter, Integer> counterMap = getCounters(info.kb, behaviorMap.keySet());
				Map<AssistedEvacTeam, Integer> aeTeamMap = getAETeams(info.kb);
				Map<OccProfileSim.CompRestrictions, Integer> restrictionsMap = getCompRestrictions(info.kb);
				// The urn map needs both the behavior and the profile index maps, because each urn
				// is stored with its values replaced by those indexes.
				Map<IUrn<?>, Integer> urnMap = getUrns(info.kb, behaviorMap, profileMap);

				writeVersion(out);
				writeParam(out, param);
				writeMaterials(out, info.kb, matMap);
				writeFloors(out, data);
				
				// Node indexes are positions in kb.getNodes(). Every later section that refers to
				// a node uses this map.
				Map<ANode, Integer> nMap = writeNodes(out, info);
				Map<Vertex, Integer> vMap = writeVerts(out, info.kb);
				writeStairs(out, info.kb, nMap);
				writeDoors(out, info.kb, nMap);
				writeEdges(out, info.kb, nMap, vMap);
				writeMesh(out, info.kb, nMap, vMap);
				writeCameras(out, info.kb);
				
				writeBlockages(out, info.kb, matMap);
				writeElevators(out, info.kb, nMap);
				writeEvents(out, info.kb, nMap);
				
				writeJson(out, data, info.kb);
				
				writeShapes(out, info.kb, shapeMap);
				writeAssistedEvacTeams(out, aeTeamMap);
				// Behaviors come before profiles, curves and urns in the file but only need their
				// indexes, which already exist in the maps built above.
				writeBehaviors(out, info.kb, behaviorMap, profileMap, nMap, curveMap, counterMap, shapeMap, aeTeamMap, functionMap, restrictionsMap, urnMap);
				writeTags(out, info.kb);				

				writeProfiles(out, info.kb, profileMap.keySet(), shapeMap, functionMap, curveMap, restrictionsMap);
				writeFunctions(out, functionMap.keySet());
				writeCurves(out, curveMap.keySet());
				writeUrns(out, urnMap.keySet());
				writeCompRestrictions(out, restrictionsMap, nMap);
				
				writeOccs(out, info.kb, profileMap, behaviorMap, functionMap, shapeMap, restrictionsMap);
				writeOccSources(out, info.kb, profileMap, behaviorMap, functionMap, nMap, urnMap);
				writeOccGroups(out, info.kb, profileMap, behaviorMap, curveMap);
				writeCounters(out, counterMap);
				
			} finally {
				data.endRead();
			}
		}
	}
	
	/** Puts any metadata files in place that might be referenced (e.g. .vis files) */
	public static void createMetaFiles(MerlinData data, Param param) throws IOException {
		// The views file is written with its IOException propagating, which aborts the whole
		// write. The geometry file is only logged on failure, so writing continues. writeParam
		// later names each of these two files only if it exists on disk.
		File f; 
		f = new File(param.imported_geom);  
		WriteViews.writeInputFile(data, new File(param.views).getAbsolutePath());
		try {
			WriteVis.writeVis(data, f, false);
		} catch (IOException ex) {
			System.err.println("[WriteMesh] Could not create geom file:");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Keys are index urns made by toIndexUrn. Source profile urns map through profile indexes,
	 * behavior urns through behavior indexes, and group urns through each group's own getID, not a
	 * map index. writeOccSources and writeBehaviors find their number by building the index urn
	 * again the same way, so the lookup depends on the urn's equals and hashCode matching between
	 * the two builds. For one source with no group and no urn goals, the profile urn gets 0 and
	 * the behavior urn gets 1 when the two differ.
	 */
	private static Map<IUrn<?>, Integer> getUrns(KB kb, Map<BehaviorSim, Integer> behaviorMap, Map<OccProfileSim, Integer> profileMap) {
		Map<IUrn<?>, Integer> map = new LinkedHashMap<>();
		for (OccSource source : kb.getOccSources()) {
			map.putIfAbsent(toIndexUrn(source.getProfileUrn(), profileMap::get), map.size());
			map.putIfAbsent(toIndexUrn(source.getBehaviorUrn(), behaviorMap::get), map.size());
			if (source.getGroupUrn() != null) {
				map.putIfAbsent(toIndexUrn(source.getGroupUrn(), e -> e.getID()), map.size());
			}
		}
		for (BehaviorSim behavior : behaviorMap.keySet()) {
			for (IGoal goal : behavior.goals) {
				if (goal instanceof ChangeBehaviorGoal) {
					ChangeBehaviorGoal cbg = (ChangeBehaviorGoal) goal;
					map.putIfAbsent(toIndexUrn(cbg.getBehaviorUrn(), behaviorMap::get), map.size());
				} else if (goal instanceof ChangeProfileGoal) {
					ChangeProfileGoal cpg = (ChangeProfileGoal) goal;
					map.putIfAbsent(toIndexUrn(cpg.getProfileUrn(), profileMap::get), map.size());
				}
			}
		}
		return map;
	}
	
	private static Map<Counter, Integer> getCounters(KB kb, Collection<BehaviorSim> behaviors) {
		// An identity map, so two different Counter objects get separate indexes even when their
		// values are equal. Counters are found only through change-counter and wait-for-counter
		// goals in the collected behaviors.
		LinkedIdentityHashMap<Counter, Integer> map = new LinkedIdentityHashMap<>();
		Consumer<Counter> visitCounter = counter -> map.putIfAbsent(counter, map.size());
		for (BehaviorSim behavior : behaviors) {
			for (IGoal goal : behavior) {
				if (goal instanceof ChangeCounterGoal) {
					visitCounter.accept(((ChangeCounterGoal) goal).counter);
				} else if (goal instanceof WaitForCounterGoal) {
					visitCounter.accept(((WaitForCounterGoal) goal).counter);
				}
			}
		}	
		return map;
	}
	
	private static Map<OccProfileSim, Integer> getProfiles(KB kb, Map<BehaviorSim, Integer> behaviorMap) {
		// Order of numbering: occupants' parent profiles, then every profile a source can produce,
		// then every target of a change-profile goal. writeProfiles writes keySet in this same
		// order, so the line index equals the value.
		Map<OccProfileSim, Integer> map = new LinkedHashMap<>();
		for (Occupant occ : kb.getOccs()) {
			map.putIfAbsent(occ.parentProfile, map.size());	
		}
		for (OccSource source : kb.getOccSources()) {
			for (OccProfileSim prof : source.getAllProfiles()) {
				map.putIfAbsent(prof, map.size());
			}
		}
		for (BehaviorSim behavior : behaviorMap.keySet()) {
			for (IGoal goal : behavior.goals) {
				if (goal instanceof ChangeProfileGoal) {
					ChangeProfileGoal cpg = (ChangeProfileGoal) goal;
					for (OccProfileSim prof : cpg.getAllTargetProfiles()) {
						map.putIfAbsent(prof, map.size());
					}	
				}	
			}	
		}
		return map;
	}
	
	/**
	 * The seed set is the occupants' behaviors plus all source behaviors. getReferencedBehaviors
	 * then adds further behaviors into target.
	 */
	private static Map<BehaviorSim, Integer> getBehaviors(KB kb) {		
		Map<BehaviorSim, Integer> map = new LinkedHashMap<>();
		Set<BehaviorSim> target = new LinkedHashSet<>();
		for (Occupant occ : kb.getOccs()) {
			target.add(occ.behavior);
		}
		for (OccSource source : kb.getOccSources()) {
			target.addAll(source.getBehaviors());
		}
		// The loop runs over a snapshot copy because getReferencedBehaviors adds to target.
		// Iterating a LinkedHashSet while adding to it would throw
		// ConcurrentModificationException.
		Set<BehaviorSim> initialTarget = new LinkedHashSet<>(target);
		initialTarget.forEach(e -> e.getReferencedBehaviors(target));
		// target holds no duplicates, so this just numbers its members 0..n-1 in insertion order.
		target.forEach(e -> map.putIfAbsent(e, map.size()));
		return map;
	}
	
	/**
	 * Only PolygonShape occupants and source profiles with a non-null vehicle-body property
	 * contribute a body. writeOccs writes -1 as the shape index for occupants without a polygon
	 * shape.
	 */
	private static Map<VehicleBody, Integer> getShapes(KB kb) {
		Map<VehicleBody, Integer> map = new LinkedHashMap<>();
		for (Occupant occ : kb.getOccs()) {
			if (occ.bodyShape instanceof PolygonShape) {
				map.putIfAbsent(((PolygonShape) occ.bodyShape).vehicleBody, map.size());
			}
		}
		for (OccSource source : kb.getOccSources()) {
			for (OccProfileSim prof : source.getProfiles()) {
				VehicleBody body = prof.getProperty(OccProfileSim.PROP_VEHICLE_BODY);
				if (body != null) {
					map.putIfAbsent(body, map.size());
				}
			}
		}
		return map;
	}
	
	/**
	 * Gathers every speed function that [functions] must hold: each occupant's fundamental and its
	 * stair and ramp up/down speeds and fundamentals, each source's flowrate, the same nine
	 * properties of each profile, and function-valued set-prop goals. putIfAbsent keeps the first
	 * index for a function reached from several places.
	 */
	private static Map<IFunction1d, Integer> getFunctions(KB kb, Collection<OccProfileSim> profiles, Collection<BehaviorSim> behaviors) {
		LinkedHashMap<IFunction1d, Integer> map = new LinkedHashMap<>();
		
		Consumer<IFunction1d> visit = (f) -> map.putIfAbsent(f, map.size());
		for (Occupant occ : kb.getOccs()) {
			visit.accept(occ.fundamental);
			visit.accept(occ.stairSpeed.upSpeed);
			visit.accept(occ.stairSpeed.upFundamental);
			visit.accept(occ.stairSpeed.downSpeed);
			visit.accept(occ.stairSpeed.downFundamental);
			visit.accept(occ.rampSpeed.upSpeed);
			visit.accept(occ.rampSpeed.upFundamental);
			visit.accept(occ.rampSpeed.downSpeed);
			visit.accept(occ.rampSpeed.downFundamental);
		}
		for (OccSource source : kb.getOccSources()) {
			visit.accept(source.getFlowrate());
		}
		for (OccProfileSim prof : profiles) {
			visit.accept(prof.getProperty(OccProfileSim.PROP_FUNDAMENTAL));
			visit.accept(prof.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP));
			// The profile's stair and ramp fundamental properties hold a function of the profile,
			// so apply(prof) resolves it to the actual IFunction1d before it is indexed.
			visit.accept(prof.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP).apply(prof));
			visit.accept(prof.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN));
			visit.accept(prof.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN).apply(prof));
			visit.accept(prof.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP));
			visit.accept(prof.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP).apply(prof));
			visit.accept(prof.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN));
			visit.accept(prof.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN).apply(prof));
		}
		for (BehaviorSim behavior : behaviors) {
			for (IGoal g : behavior) {
				if (g instanceof SetOccPropGoal) {
					SetOccPropGoal setSpeed = (SetOccPropGoal) g;
					if (setSpeed.value instanceof IFunction1d) {
						visit.accept((IFunction1d) setSpeed.value);
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * A profile property becomes a curve only when getProfileProp returns an ICurve, so undefined
	 * or default-valued properties add nothing. Wait goals add their delay curves, and set-prop
	 * goals add curve values. Group types add their member-count curves; the minimum is added only
	 * when smaller groups are allowed, which matches writeOccGroups looking the minimum up only in
	 * that case.
	 */
	private static Map<ICurve, Integer> getCurves(KB kb, Collection<OccProfileSim> profiles, Collection<BehaviorSim> behaviors) {
		Map<ICurve, Integer> curves = new LinkedHashMap<>();
		Map<String, Prop<?>> propMap = OccProfileSim.PROP_TYPES_MAP;
		for (OccProfileSim prof : profiles) {
			for (IPropertySet.Prop<?> prop : propMap.values()) {
				Object obj = getProfileProp(prof, prop);
				if (obj instanceof ICurve) {
					curves.putIfAbsent((ICurve) obj, curves.size());
				}
			}
		}
		for (BehaviorSim behavior : behaviors) {
			for (IGoal goal : behavior) {
				if (goal instanceof WaitGoal) {
					curves.putIfAbsent(((WaitGoal) goal).time, curves.size());
				} else if (goal instanceof WaitUntilGoal) {
					WaitUntilGoal wug = (WaitUntilGoal) goal;
					if (wug.waitSrc instanceof SimpleWaitUntilSrc) {
						curves.putIfAbsent(((SimpleWaitUntilSrc) wug.waitSrc).d_waitTime, curves.size());
					} else if (wug.waitSrc instanceof CycledWaitUntilSrc) {
						curves.putIfAbsent(((CycledWaitUntilSrc) wug.waitSrc).d_initialTime, curves.size());
						curves.putIfAbsent(((CycledWaitUntilSrc) wug.waitSrc).d_intervalTime, curves.size());
					} else if (wug.waitSrc instanceof ListedWaitUntilSrc) {
						for (ICurve c : ((ListedWaitUntilSrc) wug.waitSrc).d_goTimes) {
							curves.putIfAbsent(c, curves.size());
						}
					}
				} else if (goal instanceof SetOccPropGoal) {
					SetOccPropGoal sog = (SetOccPropGoal) goal;
					if (sog.value instanceof ICurve) {
						curves.putIfAbsent((ICurve) sog.value, curves.size());
					}
				}
			}
		}
		for (OccGroupType type : kb.getOccupantGroupTypes()) {
			if (type.allowSmallerGroups) {
				curves.putIfAbsent(type.minNumberOfMembers, curves.size());
			}
			curves.putIfAbsent(type.prefNumberOfMembers, curves.size());
			// A group type without a per-profile map contributes only its own member-count curves.
			if (type.profileMap == null) {
				continue;
			}
			for (OccProfileSim profile : type.profileMap.keySet()) {
				OccGroupType.GroupCreationData gcd = type.profileMap.get(profile);
				curves.putIfAbsent(gcd.prefNumberOfMembers, curves.size());
				if (gcd.allowSmallerGroups) {
					curves.putIfAbsent(gcd.minNumberOfMembers, curves.size());
				}
			}
		}
		return curves;
	}
	
	/**
	 * Returns the property value, or DO_NOT_WRITE when it is undefined or equal to the property's
	 * default under Objects.equals. This keeps defaults out of both the curve map and the profile
	 * JSON.
	 */
	private static Object getProfileProp(OccProfileSim prof, IPropertySet.Prop<?> prop) {
		if (!prof.isDefined(prop)) {
			return DO_NOT_WRITE;
		}
		Object obj = prof.getProperty((Prop) prop); 
		if (Objects.equals(obj, prop.defVal)) {
			return DO_NOT_WRITE;
		}
		return obj;
	}

	public static void writeVersion(PrintWriter out) {
		out.println("[version]");
		out.println(CURR_VERSION);
		out.println();
	}
	
	/**
	 * Writes the run parameters in blank-line-separated groups. Keys are padded to the group's
	 * width so values line up; with width 12, "max_time" is followed by four padding spaces and
	 * then one separator space. The imported-geometry and views entries appear only when
	 * createMetaFiles managed to put those files on disk. The four smv keys are written only when
	 * smvDataEnable is true.
	 */
	public static void writeParam(PrintWriter out, Param param) {
		out.println("[param]");
		{ respectedParam(out, param, 8,  "show_vis"); out.println(); }
		{ respectedParam(out, param, 12, "dt_init");  
			respectedParam(out, param, 12, "max_time");
		  respectedParam(out, param, 12, "dt_csv_data");
		  respectedParam(out, param, 12, "dt_vis");
		  respectedParam(out, param, 12, "dt_wall_meta");
		  respectedParam(out, param, 12, "dt_snapshot");
		  out.println(); }
		{ respectedParam(out, param, 17, "reactive_steering");
		  respectedParam(out, param, 17, "inertia");
			respectedParam(out, param, 17, "handle_collisions");
		  respectedParam(out, param, 17, "vel_from_density");  
			respectedParam(out, param, 17, "density_max");
		  out.println(); }
		{ respectedParam(out, param, 17,  "specific_flowrate_max");
			respectedParam(out, param, 27, "door_flow_from_density");  
			respectedParam(out, param, 27, "door_flow_density_min");
			respectedParam(out, param, 27, "door_flow_density_max");
			respectedParam(out, param, 27, "boundary_layer");
			respectedParam(out, param, 27, "low_speed_threshold");  
			respectedParam(out, param, 27, "min_flowrate_factor");
			respectedParam(out, param, 27, "occ_csv_file_as_one");
			respectedParam(out, param, 27, "out_occ_time_history", true);
			respectedParam(out, param, 27, "out_geom_time_history", true);
		  respectedParam(out, param, 27, "out_room_usage", true);
			respectedParam(out, param, 27, "out_door_usage", true);
		  respectedParam(out, param, 27, "out_summary", true);  
			respectedParam(out, param, 27, "out_performance", true);
			respectedParam(out, param, 27, "out_snapshot_base", true);
			respectedParam(out, param, 27, "out_results", true);
			File importedGeomFile = new File(param.imported_geom);
			File viewsFile = new File(param.views);
			if (importedGeomFile.exists()) {
				respectedParam(out, param, 27, "imported_geom", true);
			}
			if (viewsFile.exists()) {
				respectedParam(out, param, 27, "views", true);
			}
		  out.println(); }
		if (param.smvDataEnable) {
			respectedParam(out, param, 19, "smvDataEnable");
			respectedParam(out, param, 19, "smvDataFilePath");
			respectedParam(out, param, 19, "smvDataLastModified");
			respectedParam(out, param, 19, "smvHypoxiaLimit");
			out.println();
		}
	}
	
	private static void respectedParam(PrintWriter out, Param param, int width, String key) {
		respectedParam(out, param, width, key, false);
	}
	
	/**
	 * The key must exist in the Param. Booleans become "1"/"0", strings are double-quoted, and any
	 * other value uses toString. With isImportFile set, everything up to the last backslash is cut
	 * off, so "out\\run.csv" is written as "\"run.csv\"". Forward slashes are kept, and a value
	 * with no backslash is unchanged because lastIndexOf returns -1.
	 */
	private static void respectedParam(PrintWriter out, Param param, int width, String key, boolean isImportFile) {
		Object obj = param.get(key);
		assert obj != null;
		String objStr;
		if (obj instanceof Boolean) {
			objStr = ((Boolean) obj ? "1" : "0");
		} else if (obj instanceof String) {
			String val = obj.toString();
			if (isImportFile) {
				val = val.substring(val.lastIndexOf("\\") + 1);
			}
			objStr = "\"" + val + "\"";
		} else {
			objStr = obj.toString();
		}
		out.printf("%-" + width + "s %s%n", key, objStr);
	}
	
	/**
	 * Material indexes come from getMatMap, so blockage lines and material lines agree on
	 * numbering. Each line holds the image name and the world width and height.
	 */
	public static void writeMaterials(PrintWriter out, KB kb, Map<Material, Integer> materialMap) {
		if (materialMap.isEmpty())
			return;
		out.println("[materials]");
		for (Entry<Material, Integer> e : materialMap.entrySet()) {
			Material mat = e.getKey();
			out.printf("%d: %s %s %s%n", 
					e.getValue(), mat.imageName, df(mat.worldWidth), df(mat.worldHeight));
		}
		out.println();
	}
	
	/**
	 * Only blockage display materials are indexed. A null display or one already present (by
	 * equals) is skipped, so mCount equals the map size after each insert.
	 */
	private static Map<Material, Integer> getMatMap(KB kb) {
		int mCount = 0;
		Map<Material, Integer> mIndex = new LinkedHashMap<>();
		for (Blockage blockage : kb.getBlockages()) {
			Material display = blockage.getDisplay();
			if (display == null || mIndex.containsKey(display))
				continue;
			mIndex.put(display, mCount++);
		}
		return mIndex;
	}

	/**
	 * A floor's index is its position in the data's floor list. Each line holds the quoted name
	 * and the working elevation in metres.
	 */
	public static void writeFloors(PrintWriter out, MerlinData data) {
		out.println("[floors]");
		int index = 0;
		for (Floor floor : data.floors.getMembers(Floor.class)) {
			out.printf("%d: \"%s\" %s%n", index++, floor.getName(), 
					df(floor.getWorkingZ().getValue(InfernoUtil.LENGTH_UNIT))); // m
		}
		out.println();
	}

	/**
	 * First it builds an identity inverse of info.nodeMap, so each KB node can find the egress
	 * component it came from. The first loop both numbers the nodes and fills [nodedisp]:
	 * getNodeDisplay prints a line only for a colour it has not seen, so that section lists unique
	 * colours, not one per node. [nodes] then gives each node a line; a count capacity of 20 on
	 * node 3 gives `3: "Name" 0, 5, count 20`, where 0 is the display index and 5 the animation
	 * id.
	 */
	public static Map<ANode, Integer> writeNodes(PrintWriter out, InfernoUtil.KBInfo info) {
		// map nodes back to their components
		Map<ANode, IEgressComp> inverse = new IdentityHashMap<>();
		for (Entry<IEgressComp, ANode> e : info.nodeMap.entrySet())
			inverse.put(e.getValue(), e.getKey());
		
		Map<ANode, Integer> nodeMap = new IdentityHashMap<>();
		Map<IPrimProps, Integer> colMap = new HashMap<>();
		// Display indexes are kept per node here because [nodedisp] must be complete before
		// [nodes] starts.
		int[] disp = new int[info.kb.getNodes().size()];
		
		out.println("[nodedisp]");
		for (int i=0; i < info.kb.getNodes().size(); i++) {
			ANode node = info.kb.getNodes().get(i);
			nodeMap.put(node, i); 
			disp[i] = getNodeDisplay(node, inverse, colMap, out);
		}
		out.println();
		
		// write nodes
		out.println("[nodes]");
		for (int i=0; i < info.kb.getNodes().size(); i++) {
			ANode node = info.kb.getNodes().get(i);
			String capAttrib = "";
			Capacity cap = node.getCapacity();
			if (cap != null) {
				if (cap instanceof Count) {
					capAttrib += String.format(", %s %d", "count", cap.getMaxOccCount());
				} else if (cap instanceof Density) {
					capAttrib += String.format(", %s %s", "dens", df(((Density) cap).getDensity()));
				} else assert false;
			}
			out.printf("%d: \"%s\" %d, %d%s%n", 
					i, node.name, disp[i], node.getAnimationId(), capAttrib);
		}
		out.println();
		return nodeMap;
	}

	// registers the node's display color, writing it if new, and returns its index (-1 for none)
	private static int getNodeDisplay(ANode node, Map<ANode, IEgressComp> inverse, Map<IPrimProps, Integer> colMap, PrintWriter out) {
		IEgressComp comp = inverse.get(node);
		assert comp != null;
		if (comp == null || comp.getColor() == null)
			return -1;
		
		// replace opacity if it differs
		Color color = comp.getColor();
		int alpha = (int) (255 * comp.getOpacity());
		if (alpha != color.getAlpha())
			color = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
		
		IPrimProps.Face faceProps = new IPrimProps.Face(color, null, 0);
		Integer integ = colMap.get(faceProps);
		if (integ == null) {
			integ = colMap.size();
			colMap.put(faceProps, integ);
			out.print(integ);
			out.print(": ");
			float[] comps = new float[4]; // rgba
			color.getComponents(comps);
			for (float f : comps)
				out.print(f+" ");
			out.println();
		}
		return integ;
	}
	
	/**
	 * Vertex indexes are positions in the mesh's vertex list, kept in an identity map so mesh and
	 * edge lines can look each vertex up.
	 */
	public static Map<Vertex, Integer> writeVerts(PrintWriter out, KB kb) {
		out.println("[verts]");
		Map<Vertex, Integer> map = new IdentityHashMap<>();
		int i = 0;
		for (Vertex v : kb.getMesh().getVerts()) {
			out.printf("%d: %s %s %s%n", i, df(v.p.x), df(v.p.y), df(v.p.z));
			map.put(v, i++);
		}
		out.println();
		return map;
	}
	
	/**
	 * Each stair line is the stair's own index, the node index, and the rise and tread from the
	 * node's StairData.
	 */
	public static void writeStairs(PrintWriter out, KB kb, Map<ANode, Integer> nMap) {
		out.println("[stairs]");
		int i=0;
		for (ANode node : kb.getStairNodes()) {
			int val = nMap.get(node);
			StairData data = node.stairData;
			out.printf("%d: %d %s %s%n", i, val, df(data.rise), df(data.tread));
			i++;
		}
		out.println();
	}
	
	/**
	 * Each door line holds the door's own index, its node index, its effective width, the node
	 * indexes of the rooms on each side ("-" when absent), the flowrate and the one-way direction.
	 * The local variable named df does not hide the df(...) method, because Java keeps method and
	 * variable names in separate namespaces.
	 */
	public static void writeDoors(PrintWriter out, KB kb, Map<ANode, Integer> nMap) {
		out.println("[doors]");
		int i=0;
		for (ANode door : kb.getDoorNodes()) {
			DoorQueue dq = door.doorQueue;
			int val = nMap.get(door);
			double w = dq.getEffWidth();
			String r1 = "-";
			String r2 = "-";
			if (dq.getR1() != null) r1 = nMap.get(dq.getR1()).toString();
			if (dq.getR2() != null) r2 = nMap.get(dq.getR2()).toString();	
			IDoorFlowrate df = (dq.getFlowrate());
			DoorDir del;
			del = door.getOnewayDir();
			out.printf("%d: %d %s %s %s %s %s%n", i, val, df(w), r1, r2, format(df), format(del));
			i++;
		}
		out.println();
	}
	
	/**
	 * Only a fixed flowrate has a number to write. Any other kind is written as "-".
	 */
	private static String format(IDoorFlowrate df) {
		if (df instanceof IDoorFlowrate.Fixed) {
			IDoorFlowrate.Fixed f = (IDoorFlowrate.Fixed) df;
			return df(f.flowrate);
		}
		return "-";
	}
	
	/**
	 * Gives "dir+" for POSITIVE, "dir-" for any other direction, and "-" when the door is two-way
	 * (null).
	 */
	private static String format(DoorDir del) {
		if (del == null) return "-";
		return "dir" + (del == DoorDir.POSITIVE ? "+" : "-");
	}
	
	/**
	 * Each triangle line holds its node index, its terrain word and its three vertex indexes, for
	 * example "4: 2 open 10 11 12".
	 */
	public static void writeMesh(PrintWriter out, KB kb, Map<ANode, Integer> nMap, Map<Vertex, Integer> vMap) {
		out.println("[navmesh]");
		int i=0;
		for (Tri t : kb.getMesh().getTris()) {	
			int val = nMap.get(t.node);
			String typeStr = getTypeStr(t.terrain);
			out.printf("%d: %d %s %d %d %d%n", i, val, typeStr, vMap.get(t.v[0]), vMap.get(t.v[1]), vMap.get(t.v[2]));
			i++;	
		}
		out.println();
	}
	
	/**
	 * Each index is followed by a space, including the last one, so the line ends with a trailing
	 * space.
	 */
	private static void writeIndexes(PrintWriter out, int... is) {
		for (int i : is) {
			out.print(i);
			out.print(' ');
		}
	}
	
	private static void writeIndexes(PrintWriter out, Collection<Integer> is) {
		for (Integer i : is) {
			out.print(i);
			out.print(' ');
		}
	}
	
	/**
	 * Writes each object's own getId, not a position from one of the index maps.
	 */
	private static void writeObjIndexes(PrintWriter out, Collection<? extends IIdentifiable> objs) {
		for (IIdentifiable obj : objs) {
			out.print(obj.getId());
			out.print(' ');
		}
	}
	
	/**
	 * A blockage's index is its position in kb.getBlockages(); writeEvents numbers blockages the
	 * same way. A blockage with no display material is written with material -1, followed by its
	 * speed factor and its triangle ids.
	 */
	public static void writeBlockages(PrintWriter out, KB kb, Map<Material, Integer> matMap) {
		if (kb.getBlockages().isEmpty())
			return;
		out.println("[blockages]");
		int i = 0;
		for (Blockage b : kb.getBlockages()) {
			Integer m = matMap.get(b.getDisplay());
			if (m == null) m = -1;
			out.printf("%d: \"%s\" %d %s ", i, b.getName(), m, df(b.getVelFactor()));
			writeIndexes(out, b.getTriIds());
			out.println();
			i++;
		}
		out.println();
	}
	
	/**
	 * Each camera line holds the quoted name, "2D" for orthographic or "3D" otherwise, the field
	 * of view, and location, reference point and up vector in parentheses. Zoom, zoom location and
	 * a 1/0 security flag follow. Only security cameras get four more triples: the pan-tilt-zoom
	 * orientation, then minimum, maximum and maximum speed for pan, tilt and zoom.
	 */
	public static void writeCameras(PrintWriter out, KB kb) {
		if (kb.getCameras().isEmpty())
			return;
		out.println("[cameras]");
		int i = 0;
		for (Camera cam : kb.getCameras()) {
			Point3d p = (Point3d) cam.get(Camera.PROP_LOC);
			Point3d r = (Point3d) cam.get(Camera.PROP_REF);
			Vector3d u = (Vector3d) cam.get(Camera.PROP_UP);
			Point2d pz = (Point2d) cam.get(Camera.PROP_ZOOM_LOC);
			out.printf("%d: \"%s\" %s %s (%s %s %s) (%s %s %s) (%s %s %s) %s (%s %s) %d",
					i,
					cam.get(Camera.PROP_NAME),
					cam.get(Camera.PROP_TYPE) == Type.ORTHO ? "2D" : "3D",
					df((double) cam.get(Camera.PROP_FOV)),
					df(p.x),  df(p.y),  df(p.z),
					df(r.x),  df(r.y),  df(r.z),
					df(u.x),  df(u.y),  df(u.z),
					df((double) cam.get(Camera.PROP_ZOOM)),
					df(pz.x), df(pz.y),
					((boolean) cam.get(Camera.PROP_SECURITY)) ? 1 : 0);
			if ((boolean) cam.get(Camera.PROP_SECURITY)) {
				Vector3d or = (Vector3d) cam.get(Camera.PROP_PTZ_ORIENT);
				PTZSpec panInfo = (PTZSpec) cam.get(Camera.PROP_PAN_INFO);
				PTZSpec tiltInfo = (PTZSpec) cam.get(Camera.PROP_TILT_INFO);
				PTZSpec zoomInfo = (PTZSpec) cam.get(Camera.PROP_ZOOM_INFO);
				out.printf(" (%s %s %s) (%s %s %s) (%s %s %s) (%s %s %s)",
						df(or.x), df(or.y), df(or.z),
						df(panInfo.rangeMin), df(panInfo.rangeMax), df(panInfo.maxSpeed),
						df(tiltInfo.rangeMin), df(tiltInfo.rangeMax), df(tiltInfo.maxSpeed),
						df(zoomInfo.rangeMin), df(zoomInfo.rangeMax), df(zoomInfo.maxSpeed));
			}
			out.println();
			i++;
		}
		out.println();
	}
	
	/**
	 * Each JSON object and measurement region is written on one line, with its newlines turned
	 * into spaces, because sections are read line by line. The section is left out when both lists
	 * are empty.
	 */
	public static void writeJson(PrintWriter out, MerlinData data, KB kb) {
		Collection<JsonObj> jsonList = data.json.flatten(JsonObj.class);
		Collection<MeasurementRegionObj> regionList = data.regions.flatten(MeasurementRegionObj.class);
		if (jsonList.isEmpty() && regionList.isEmpty()) {
			return;
		}
		out.println("[json]");
		for (JsonObj json : jsonList) {
			out.println(json.getJson().replaceAll("\n", " "));
		}
		for (MeasurementRegionObj region : regionList) {
			out.println(region.getJson().replaceAll("\n", " "));
		}
		out.println();
	}
	
	/**
	 * Events come from a sorted map, so they are written in time order. Each EngineOp is
	 * flattened, and every leaf becomes its own line prefixed with the event time; a MultiOp at
	 * 10.0 holding two ops gives two lines starting "10.0 ". Blockage numbers are positions in
	 * kb.getBlockages(), the same as in [blockages].
	 */
	public static void writeEvents(PrintWriter out, KB kb, Map<ANode, Integer> nMap) {
		SortedMap<Double, EngineOp> events = kb.getEvents();
		if (events.isEmpty())
			return;
		out.println("[events]");
		
		// blockages help
		Map<Blockage, Integer> bMap = new IdentityHashMap<>();
		for (int i = 0; i < kb.getBlockages().size(); i++)
			bMap.put(kb.getBlockages().get(i), i);
		
		List<EngineOp> flattened = new ArrayList<>();
		for (Entry<Double, EngineOp> e : events.entrySet()) {
			flattened.clear();
			flatten(e.getValue(), flattened);
			for (EngineOp op : flattened) {
				out.print(df(e.getKey()));
				out.print(' ');
				if (op instanceof AddBlockage) {
					AddBlockage cast = (AddBlockage) op;
					out.printf("add_blockage %s", bMap.get(cast.b));
				} else if (op instanceof RemoveBlockage) {
					RemoveBlockage cast = (RemoveBlockage) op;
					out.printf("remove_blockage %s", bMap.get(cast.b));
				} else if (op instanceof SetDoorState) {
					SetDoorState cast = (SetDoorState) op;
					int door = nMap.get(cast.door);
					String doorState = "";
					// Open or close is decided by whether est is null: null means open_door,
					// anything else close_door. A direction change writes the one-way vector's x
					// and y before the door index.
					if (cast.openOrClose) doorState = cast.est == null ? "open_door" : "close_door";
					else if (cast.setDirection) {
						doorState = "change_door_dir " +cast.onewayVec.x +" " +cast.onewayVec.y;
					}
					out.printf("%s %d", doorState, door);
				} else if (op instanceof SetSpeedModifier) {
					SetSpeedModifier cast = (SetSpeedModifier) op;
					String type;
					// The speed modifier line gives its kind, its value, and then the ids of the
					// affected triangles.
					switch (cast.modifier.type) {
						case CONSTANT: type = "CONSTANT"; break;
						case FACTOR:   type = "FACTOR"; break;
						default: assert false; type = "";
					}
					out.printf("set_speed_mod %s %s ", type, df(cast.modifier.value));
					writeObjIndexes(out, cast.tris);
				}
				out.println();
			}
		}
		out.println();
	}
	/**
	 * Uses an explicit stack instead of recursion, so nested MultiOps of any depth are expanded.
	 * Sub-ops are pushed in order and popped last-first, so MultiOp[a, b, c] comes out as c, b, a.
	 */
	private static void flatten(EngineOp op, List<EngineOp> list) {
		Deque<EngineOp> stack = new ArrayDeque<>();
		stack.push(op);
		while (!stack.isEmpty()) {
			EngineOp o = stack.pop();
			if (o instanceof MultiOp) {
				for (EngineOp sub : ((MultiOp) o).ops)
					stack.push(sub);
			} else {
				list.add(o);
			}
		}
	}
	
	/**
	 * Writes up to five elevator sections, all numbering elevators by their position in the
	 * control's list. [elevators] holds one JSON object each, with discharge nodes only for
	 * double-deck cars. [elevator-discharge] holds the door timing and capacity.
	 * [elevator-level-data] has one line per level. [elevator-links] and [elevator-priority]
	 * appear only when some elevator has links or priority floors.
	 */
	public static void writeElevators(PrintWriter out, KB kb, Map<ANode, Integer> nMap) {
		ElevatorControl cont = kb.getElevatorControl();
		List<Elevator> elevators = cont.getElevators();
		if (elevators.isEmpty())
			return;
		out.println("[elevators]");
		
		for (int i=0; i<elevators.size(); i++) {
			Elevator elevator = elevators.get(i);
			JSONObject json = new JSONObject();
			json.put("id", i);
			json.put("name", elevator.getName());
			json.put("call_distance", elevator.getCallDistance());
			json.put("double_deck", elevator.isDoubleDeck());
			json.put("initial_floor", nMap.get(elevator.getInitNode()));
			if (elevator.isDoubleDeck()) {
				json.put("lower_deck_discharge", nMap.get(elevator.getDischargeNode()));
				json.put("upper_deck_discharge", nMap.get(elevator.getUpperDischargeNode()));
			}
			String jsonStr = json.toString();
			out.println(jsonStr);
		}
		out.println();
		
		out.println("[elevator-discharge]");
		for (int i=0; i<elevators.size(); i++) {
			Elevator elevator = elevators.get(i);
			int node = nMap.get(elevator.getDischargeNode());
			double openTime = elevator.getOpenTime();
			double closeDelay = elevator.getCloseDelay();
			double sizeFactor = elevator.getSizeFactor();
			double maxDensity = elevator.getMaxDensity();
			out.printf("%d: %d, %s, %s, %s, %s%n", i, node, df(openTime), df(closeDelay), df(sizeFactor), df(maxDensity));
		}
		out.println();
		
		out.println("[elevator-level-data]");
		for (int i=0; i<elevators.size(); i++) {
			Elevator elevator = elevators.get(i);
			List<ElevatorLevel> levels = elevator.getLevels();
			// Collections.sort orders the list returned by getLevels in place, from the lowest
			// pickup-node bounding box to the highest, so each elevator's level lines run bottom
			// to top.
			Collections.sort(levels, new Comparator<ElevatorLevel>() {
				@Override
				public int compare(ElevatorLevel o1, ElevatorLevel o2) {
					AABox b1 = o1.pickupNode.getGeometryBounds();
					AABox b2 = o2.pickupNode.getGeometryBounds();
					return Double.compare(b1.getMinZ(), b2.getMinZ());
				}
			});
			if (i != 0)
				out.println();
			for (ElevatorLevel l : levels) {
				// A disabled level is given an infinite first-available time, which df writes as
				// "Infinity".
				double desiredTime = l.isEnabled() ? l.tFirstAvailable : Double.POSITIVE_INFINITY;
				out.printf("%d, %d, %d, %s, %s, %s, %s, %s%n", 
						i, nMap.get(l.pickupNode), l.levelId, df(l.openTime), df(l.closeTime),
						df(l.getPickupTime()), df(l.getDischargeTime()), df(desiredTime));
			}
		}
		out.println();
		
		Collection<Set<Elevator>> linked = cont.getLinkedElevators();
		if (!linked.isEmpty()) {
			out.println("[elevator-links]");
			for (Set<Elevator> group : linked) {
				for (Iterator<Elevator> it = group.iterator(); it.hasNext(); ) {
					// Each linked group is written as a comma-separated list of elevator indexes.
					// indexOf uses equals on the shared elevator list.
					int index = elevators.indexOf(it.next());
					assert index >= 0;
					out.print(index);
					if (it.hasNext()) out.print(", ");
				}
				out.println();
			}
			out.println();
		}

		boolean printedPriorities = false;
		for (int i=0; i<elevators.size(); i++) {
			Elevator elevator = elevators.get(i);
			List<Integer> topPriorities = elevator.getTopPriorityFloors();
			if (!topPriorities.isEmpty()) {
				if (!printedPriorities) {
					out.println("[elevator-priority]");
					printedPriorities = true;
				}
				// Each priority line is the elevator index followed by its top-priority floor
				// values as stored, comma-separated.
				out.printf("%d,  ", i);
				for (int t=0; t<topPriorities.size(); t++) {
					if (t != 0)
						out.print(", ");
					out.print(topPriorities.get(t));
				}
				out.println();
			}	
		}
		if (printedPriorities)
			out.println();
	}
	
	/**
	 * Winged edges are directed, so they are merged by their sorted vertex pair. The first edge
	 * seen for a pair is stored. A later one replaces it if its type is odd (door 1, exit door 3),
	 * or if it is a boundary (4) over a plain edge (0). For pair (3, 7): plain first, then
	 * boundary replaces it, then door replaces that, while a later boundary cannot replace the
	 * door. Only types 1, 3 and 4 are written, and j counts only written lines.
	 */
	public static void writeEdges(PrintWriter out, KB kb, Map<ANode, Integer> nMap, Map<Vertex, Integer> vMap) {
		int j=0;
		out.println("[edges]");
		Map<UEdge, EdgeData> eMap = new LinkedHashMap<>(); // undirected edge map
		for (WingedEdge e : kb.getMesh().getEdges()) {
			EdgeData data = e.data;
			int v0 = vMap.get(e.base.n1);
			int v1 = vMap.get(e.base.n2);
			UEdge key = new UEdge(v0, v1);
			EdgeData initData = eMap.get(key);
			boolean write = (initData == null);
			if (initData != null) {
				// door edges win, and boundaries replace plain edges
				if ((data.type & 1) > 0 || (data.type == 4 && initData.type == 0))
					write = true;
			}
			if (write)
				eMap.put(key, data);
		}	
		for (Entry<UEdge, EdgeData> e : eMap.entrySet()) {
			UEdge uEdge = e.getKey();
			EdgeData data = e.getValue();
			switch (data.type) {
				case 1: {
					int val = nMap.get(data.node);
					out.printf("%d: door      %d %d %d%n", j++, val, uEdge.i1, uEdge.i2);
					break;
				} case 3: {
					int val = nMap.get(data.node);
					out.printf("%d: exit_door %d %d %d%n", j++, val, uEdge.i1, uEdge.i2);
					break;
				} case 4: {
					out.printf("%d: boundary  %d %d%n", j++, uEdge.i1, uEdge.i2);
					break;
				}
			}
		}
		out.println();
	}
	
	// a null collection is written as "any"
	private static String strNodeList(Collection<ANode> ns, Map<ANode, Integer> nMap) {	
		StringBuilder strB = new StringBuilder();
		
		if (ns != null) {
			for (ANode n : ns) {
				int i = nMap.get(n);
				strB.append(String.format("%d, ", i));
			}
			strB.replace(strB.length() - 2, strB.length(), "");
		} else strB.append("any");
		return strB.toString();
	}
	
	/**
	 * Group 1 matches a space, which needs only quoting. Group 2 matches ; ( ) " or \, which also
	 * need a backslash.
	 */
	private static final Pattern GOAL_ESCAPE = Pattern.compile("([ ])|([\\;\\(\\)\\\"\\\\])");
	/**
	 * A string with none of these characters, or an empty one, is returned unchanged. Otherwise
	 * the whole string is wrapped in double quotes, spaces are kept, and each other special
	 * character gets a backslash, so "a (b)" becomes "\"a \\(b\\)\"" in Java literal form.
	 */
	private static String escape(Pattern escapePattern, String str) {
		if (str.isEmpty())
			return str;
		Matcher m = GOAL_ESCAPE.matcher(str);
		if (!m.find())
			return str;
		else {
			StringBuffer sb = new StringBuffer();
			sb.append("\"");
			int last = 0;
			do {
				sb.append(str, last, m.start());
				String escSpace = m.group(1);
				if (escSpace != null) {
					sb.append(escSpace);
				} else {
					sb.append('\\');
					sb.append(str, m.start(), m.end());
				}
				last = m.end();
			} while (m.find());
			sb.append(str, last, str.length());
			sb.append("\"");
			return sb.toString();
		}
	}	
	
	@Test
	public void test_escape() {
		Assert.assertEquals("\"The \\(insert cow\\\\other animal here\\) said, \\\"Moooooooo!\\\". Here's a \\; for good measure.\"", 
				escape(GOAL_ESCAPE, "The (insert cow\\other animal here) said, \"Moooooooo!\". Here's a ; for good measure."));
		Assert.assertEquals("\"There are lots of spaces here\"", escape(GOAL_ESCAPE, "There are lots of spaces here"));
		Assert.assertEquals("no_escaping_necessary", escape(GOAL_ESCAPE, "no_escaping_necessary"));
	}
	
	/**
	 * Each behavior becomes one JSON line, {"name": …, "script": …}, whose script is one command
	 * per goal joined by "; ". Commands cite other sections by index: curves for waits, counters,
	 * team ids, urns for behavior and profile changes, nodes for rooms and exits. A goal type with
	 * no branch here is reported on stderr and left out of the script.
	 */
	public static void writeBehaviors(
			PrintWriter out, KB kb, Map<BehaviorSim, Integer> bMap, Map<OccProfileSim, Integer> oMap, Map<ANode, Integer> nMap, Map<ICurve, Integer> curveMap, 
			Map<Counter, Integer> counterMap, 
			Map<VehicleBody, Integer> shapeMap, Map<AssistedEvacTeam, Integer> aeTeamMap, Map<IFunction1d, Integer> functionMap, Map<OccProfileSim.CompRestrictions, Integer> restrictionsMap,
			Map<IUrn<?>, Integer> urnMap) {
		// Tag names are escaped and joined inside parentheses, so tags "a" and "b c" give (a, "b
		// c").
		BiConsumer<StringBuilder, Collection<Tag>> tagsToString = (strB, elms) -> {
			List<String> list = elms.stream().map(e -> escape(GOAL_ESCAPE, e.name)).collect(Collectors.toList()); 
			strB.append('(');
			strB.append(String.join(", ", list));
			strB.append(')');
		};
		out.println("[behaviors]");
		
		// x matches the behavior's map value, because both follow bMap's keySet order.
		int x = 0;
		for (BehaviorSim b : bMap.keySet()) {
			out.printf("%d: ", x);
			List<String> strList = new ArrayList<>(b.size());
			for (IGoal g : b) {
				if (g instanceof ExitGoal) {
					ExitGoal g2 = (ExitGoal) g;
					// A null node collection on an exit goal is written as "any".
					strList.add(String.format("goto exit %s", strNodeList(g2.nodes, nMap)));
				} else if (g instanceof PointGoal) {
					PointGoal g2 = (PointGoal) g;
					Point3d p = g2.ptSrc.getTriPoint().p;
					// The target is the point's coordinates followed by the radius within which
					// the goal counts as reached.
					strList.add(String.format("goto point (%s, %s, %s) %s", df(p.x), df(p.y), df(p.z), df(g2.radius)));
				} else if (g instanceof WaitGoal) {
					WaitGoal g2 = (WaitGoal) g;
					strList.add(String.format("wait curve %d", curveMap.get(g2.time)));
				} else if (g instanceof WaitUntilGoal) {
					WaitUntilGoal g2 = (WaitUntilGoal) g;
					if (g2.waitSrc instanceof SimpleWaitUntilSrc) {
						SimpleWaitUntilSrc w = (SimpleWaitUntilSrc) g2.waitSrc;
						// Each wait-until form writes its type followed by curve indexes: one for
						// the simple form, initial and interval for the cycled form, and a list
						// for the listed form.
						strList.add(String.format("wait_until %s %d", w.getType(), curveMap.get(w.d_waitTime)));
					} else if (g2.waitSrc instanceof CycledWaitUntilSrc) {
						CycledWaitUntilSrc w = (CycledWaitUntilSrc) g2.waitSrc;
						strList.add((String.format(
								"wait_until %s %d %d", 
								w.getType(), curveMap.get(w.d_initialTime), curveMap.get(w.d_intervalTime))));
					} else if (g2.waitSrc instanceof ListedWaitUntilSrc) {
						ListedWaitUntilSrc w = (ListedWaitUntilSrc) g2.waitSrc;
						StringBuilder b2 = new StringBuilder();
						for (ICurve c : w.d_goTimes)
							b2.append(String.format("%d ", curveMap.get(c)));
						// Drops the trailing space left after the last listed curve index.
						b2.replace(b2.length() - 1, b2.length(), "");
						strList.add(String.format("wait_until %s %s", w.getType(), b2.toString()));
					}
				} else if (g instanceof RoomGoal) {
					RoomGoal g2 = (RoomGoal) g;
					Collection<ANode> rooms = g2.getRooms();
					strList.add(String.format("goto room %s", strNodeList(rooms, nMap)));
				} else if (g instanceof WaitUntilInsideGoal) {
					WaitUntilInsideGoal g2 = (WaitUntilInsideGoal) g;
					Collection<ANode> goals = g2.getGoals();
					strList.add(String.format("wait_until_inside %s", strNodeList(goals, nMap)));
				} else if (g instanceof ElevatorGoal) {
					ElevatorGoal g2 = (ElevatorGoal) g;
					strList.add(writeElevatorGoal(g2, kb));
				} else if (g instanceof ChangeCounterGoal) {
					ChangeCounterGoal g2 = (ChangeCounterGoal) g;
					assert g2.operator instanceof BigDecimalOp;
					// The assertion only fires with assertions enabled. Without them, a
					// non-BigDecimalOp operator skips the branch and the goal is written as
					// nothing.
					if (g2.operator instanceof BigDecimalOp) {
						BigDecimalOp op = (BigDecimalOp) g2.operator;
						String type;
						switch (op.type) {
							case ADD:      type = "+"; break;
							case SUBTRACT: type = "-"; break;
							case DIVIDE:   type = "/"; break;
							case MULTIPLY: type = "*"; break;
							default: assert false; type = "+";
						}
						// The operand is the BigDecimal's toString, so an operand of 1.50 is
						// written "1.50" with its scale kept.
						strList.add(String.format("change_counter %d %s %s", counterMap.get(g2.counter), type, op.rval.toString()));	
					}
				} else if (g instanceof WaitForCounterGoal) {
					WaitForCounterGoal g2 = (WaitForCounterGoal) g;
					assert g2.condition instanceof ComparePredicate;
					if (g2.condition instanceof ComparePredicate) {
						ComparePredicate op = (ComparePredicate) g2.condition;
						String type;
						switch (op.type) {
							case EQUAL:   type = "=="; break;
							case GEQUAL:  type = ">="; break;
							case GREATER: type = ">";  break;
							case LEQUAL:  type = "<="; break;
							case LESS:    type = "<";  break;
							default: assert false; type = "==";
						}
						strList.add(String.format("wait_counter %d %s %s", counterMap.get(g2.counter), type, ((BigDecimal) op.rval).toString()));	
					}
				} else if (g instanceof JoinOccGroupGoal) {
					JoinOccGroupGoal g2 = (JoinOccGroupGoal) g;
					String str = "";
					// A specific group is written with join_group and a group type with
					// join_group_type. Both are written by the group's getID, which is also what
					// getUrns stores for group urns.
					if (g2.group instanceof OccGroup) {
						str = String.format("join_group %d", g2.group.getID());
					} else if (g2.group instanceof OccGroupType) {
						str = String.format("join_group_type %d", g2.group.getID());
					}
					strList.add(str);
				} else if (g instanceof SetOccPropGoal && ((SetOccPropGoal)g).prop == OccProfileSim.PROP_OCCUPANT_GROUP) {
					String str = null;
					if (((SetOccPropGoal)g).value == null) {
						str = "leave_group";
					}
					if (str != null) {
						strList.add(str);
					}
				} else if (g instanceof SetOccPropGoal) {
					SetOccPropGoal g2 = (SetOccPropGoal) g;
					Prop prop = g2.prop;
					// The value becomes its JSON form (an index, string, flag or array) and is
					// wrapped as {"val": …}, giving for example "set_prop key, {\"val\":3}".
					Object val = convertProfilePropToJson(prop, g2.value, shapeMap, functionMap, curveMap, restrictionsMap);
					assert (val != null);
					if (val != null) {
						JSONObject obj = new JSONObject();
						obj.put("val", val);
						String jsonStr = obj.toJSONString();
						strList.add(String.format("set_prop %s, %s", prop.key.toString(), jsonStr));
					}
				} else if (g instanceof WaitForAssistanceGoal) {
					WaitForAssistanceGoal g2 = (WaitForAssistanceGoal) g;
					// Team indexes follow the keyword, comma-separated. With no teams the command
					// is just "get_assistance".
					StringBuilder strB = new StringBuilder("get_assistance");
					Iterator<AssistedEvacTeam> iter = g2.teams.iterator();
					if (iter.hasNext())
						strB.append(' ');
					while (iter.hasNext()) {
						int id = aeTeamMap.get(iter.next());
						strB.append(id);
						if (iter.hasNext())
							strB.append(", ");
					}
					strList.add(strB.toString());
				} else if (g instanceof DetachGoal) {
					strList.add("detach_assistants");
				} else if (g instanceof AssistOccupantsGoal) {
					AssistOccupantsGoal g2 = (AssistOccupantsGoal) g;
					StringBuilder strB = new StringBuilder("assist ");
					int id = aeTeamMap.get(g2.team);
					strB.append(id);
					strList.add(strB.toString());
				} else if (g instanceof WaitUntilTaggedGoal && Predicates.alwaysTrue(((WaitUntilTaggedGoal) g).occFilter) &&
						Predicates.alwaysTrue(((WaitUntilTaggedGoal) g).occSourceFilter)) {
					// only written without occupant or occupant source filters, since the format cannot express them
					WaitUntilTaggedGoal g2 = (WaitUntilTaggedGoal) g;
					StringBuilder strB = new StringBuilder("wait_until_all_tagged ");
					// Tags are selected from all of the KB's tags by the goal's tag filter, not
					// from a stored list.
					tagsToString.accept(strB, theUtil.filter(kb.getTags(), g2.tagFilter));
					strList.add(strB.toString());
				} else if (g instanceof ChangeTagGoal) {
					ChangeTagGoal g2 = (ChangeTagGoal) g;
					String op;
					switch (g2.operator) {
						case TAG:   op = "tag";   break;
						case UNTAG: op = "untag"; break;
						default: assert false; op = "";
					}
					StringBuilder strB = new StringBuilder(op);
					strB.append(' ');
					tagsToString.accept(strB, g2.tags);
					strList.add(strB.toString());
				} else if (g instanceof FillRoomGoal) {
					strList.add("fill_room");
				} else if (g instanceof ChangeBehaviorGoal) {
					ChangeBehaviorGoal g2 = (ChangeBehaviorGoal) g;
					StringBuilder strB = new StringBuilder("change_behavior ");
					// The urn index is found by rebuilding the same index urn getUrns stored. A
					// behavior urn is written, not a single behavior index.
					int i = urnMap.get(toIndexUrn(g2.getBehaviorUrn(), bMap::get));
					strB.append(i);
					strList.add(strB.toString());
				} else if (g instanceof ChangeProfileGoal) {
					ChangeProfileGoal g2 = (ChangeProfileGoal) g;
					StringBuilder strB = new StringBuilder("change_profile ");
					int i = urnMap.get(toIndexUrn(g2.getProfileUrn(), oMap::get));
					strB.append(i);
					strList.add(strB.toString());
				} else {
					Class<?> type = g.getClass();
					System.err.println("Simulator Input File Invalid, Unknown goal type: "+type.getName());
				}
			}
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("name", b.name);
			jsonObj.put("script", String.join("; ", strList));
			out.println(jsonObj.toJSONString());
			x++;
		}
		out.println();
	}

	/**
	 * Predefined tags are skipped and x counts only written tags. As a result, the "predefined"
	 * field written is always false.
	 */
	public static void writeTags(PrintWriter out, KB kb) {
		out.println("[tags]");
		int x = 0;
		for (Tag t : kb.getTags()) {
			if (t.predefined) {
				continue;
			}
			out.printf("%d: ", x++);
			JSONObject obj = new JSONObject();
			obj.put("name", t.name);
			obj.put("desc", t.desc);
			obj.put("predefined", t.predefined);
			out.println(obj.toJSONString());
		}
		out.println();
	}
	
	/**
	 * Elevator numbers are positions in the control's elevator list, matching the ids in
	 * [elevators], for example "goto elevator 0, 2". A goal that accepts any elevator writes
	 * "any".
	 */
	private static String writeElevatorGoal(ElevatorGoal g, KB kb) {
		StringBuilder strB = new StringBuilder();
		strB.append("goto elevator ");		
		if (g.useAnyElevator()) {
			strB.append("any");
		} else {
			for (int i=0; i<g.getElevators().size(); i++) {
				Elevator elevator = g.getElevators().get(i);
				int index = kb.getElevatorControl().getElevators().indexOf(elevator);
				strB.append(index);
				if (i != g.getElevators().size() - 1) {
					strB.append(", ");
				}
			}
		}
		return strB.toString();
	}
	
	private static void writeProfiles(
			PrintWriter out, KB kb, Collection<OccProfileSim> profileSet, Map<VehicleBody, Integer> shapeMap, Map<IFunction1d, 
			Integer> functionMap, Map<ICurve, Integer> curveMap, Map<OccProfileSim.CompRestrictions, Integer> restrictionsMap) {
		// Each profile's line index p equals its profileMap value, since both follow the same key
		// order.
		if (profileSet.isEmpty()) {
			return;
		}
		out.println("[profiles]");
		int p = 0;
		for (OccProfileSim prof : profileSet) {
			out.printf("%d: %s %n", p++, convertOccProfileToJson(prof, shapeMap, functionMap, curveMap, restrictionsMap).toJSONString());
		}
		out.println();
	}

	
	/**
	 * A shape line reads "0: type=poly h n pts…, attachedAgentsPositions=k pts…, anim=normal",
	 * then optional fields. A null avatar omits model=; an empty one is written "<shape>". Avatar
	 * offset and origin are written only when they differ from the origin point.
	 */
	public static void writeShapes(PrintWriter out, KB kb, Map<VehicleBody, Integer> shapeMap) {
		if (shapeMap.isEmpty())
			return;
		out.println("[occshapes]");
		for (Entry<VehicleBody, Integer> e : shapeMap.entrySet()) {
			VehicleBody body = e.getKey();
			out.print(e.getValue());
			out.print(": ");
			out.print(formatBodyShape(body));
			out.print(", attachedAgentsPositions=");
			out.print(formatAttachedPositions(body));
			out.print(", anim=");
			out.print(format(body.animType));
			if (body.avatar != null) {
				out.print(", model=");
				if (!body.avatar.isEmpty()) {
					out.print(body.avatar);
				} else {
					out.print("<shape>");
				}
			}
			if (!body.occAvatarOffset.equals(GeomConstants.PNT3D_ORIGIN)) {
				out.print(", occavataroffset=");
				out.print(format(body.occAvatarOffset));
			}
			if (!body.origin.equals(GeomConstants.PNT3D_ORIGIN)) {
				out.print(", origin=");
				out.print(format(body.origin));
			}
			out.println();
		}
		out.println();
	}
	
	/**
	 * Walks every known profile property and writes only those that are defined, not at their
	 * default, and have a JSON form. A null from the converter drops the property.
	 */
	private static JSONObject convertOccProfileToJson(
			OccProfileSim prof, Map<VehicleBody, Integer> shapeMap, Map<IFunction1d, Integer> functionMap, Map<ICurve, Integer> curveMap, 
			Map<OccProfileSim.CompRestrictions, Integer> restrictionsMap) {
		JSONObject obj = new JSONObject();
		Map<String, Prop<?>> propMap = OccProfileSim.PROP_TYPES_MAP;
		for (Map.Entry<String, Prop<?>> e : propMap.entrySet()) {
			Prop prop = e.getValue();
			Object o = getProfileProp(prof, prop);
			if (o == DO_NOT_WRITE) continue;
			Object obj2 = convertProfilePropToJson(prop, o, shapeMap, functionMap, curveMap, restrictionsMap);
			if (obj2 != null) {
				obj.put(e.getKey(), obj2);
			}
		}
		return obj;
	}

	/**
	 * Index-valued types (functions, curves, vehicle bodies, restrictions) become their section
	 * index, and strings and booleans pass through. Urns become an array of single-entry objects
	 * {value: weight}, with repeated values removed by distinct(). The colour property uses the
	 * Point3f toString, such as "(1.0, 0.0, 0.0)". Restricted components are matched by key rather
	 * than by the Prop object. Any other type returns null, which callers treat as not writable.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Object convertProfilePropToJson(
			Prop<T> prop, T o, Map<VehicleBody, Integer> shapeMap, Map<IFunction1d, Integer> functionMap, Map<ICurve, Integer> curveMap, Map<CompRestrictions, Integer> restrictionsMap) {
		if (o instanceof String) {
			return o;
		}
			
		if (o instanceof IFunction1d) {
			return functionMap.get(o);
		} else if (o instanceof ICurve) {
			return curveMap.get(o);
		} else if (o instanceof IUrn) {
			IUrn<?> urn = (IUrn<?>) o;
			List<?> uniqueList = null; 
			if (urn instanceof Urn) {
				uniqueList = ((Urn<?>) urn).getValues();
			} else if (urn instanceof InfiniteUrn) {
				uniqueList = new ArrayList<>();
				((InfiniteUrn) urn).getUnique(uniqueList);
			} else {
				assert false;
				uniqueList = Collections.emptyList();
			}
			uniqueList = uniqueList.stream().distinct().collect(Collectors.toList());
			Map<?, Double> weights = urn.getWeights();
			JSONArray array = new JSONArray();
			for (int i = 0; i < uniqueList.size(); i++) {
				JSONObject const2 = new JSONObject();
				const2.put(uniqueList.get(i), weights.get(uniqueList.get(i)));
				array.add(const2);
			}
			return array;
		} else if (o instanceof Boolean) {
			return o;
		} else if (o instanceof FromLevelFundamental) {
			return "fromlevelfundamental";
		} else if (o instanceof ConstProfileFunction) {
			return functionMap.get(((ConstProfileFunction) o).function);
		} else if (o instanceof Spacing) {
			Spacing spacingObj = (Spacing) o;
			JSONObject spacingJson = new JSONObject();
			spacingJson.put("type", spacingObj.type.toString());
			spacingJson.put("val", curveToJson(spacingObj.val));
			return spacingJson;
		} else if (o instanceof VehicleBody) {
			return shapeMap.get(o);
		} else if (prop == OccProfileSim.PROP_COLOR) {
			return o.toString();
		} else if (prop.key.equals(OccProfile.PROP_RESTRICTED_COMPONENTS.key)) {
			return restrictionsMap.get(o);
		}
		return null;
	}
	
	/**
	 * Any unlisted animation type falls back to "normal" once assertions are off.
	 */
	private static String format(AnimType animType) {
		switch (animType) {
		case BED: return "bed";
		case WHEELCHAIR: return "wheelchair";
		case NORMAL: return "normal";
		default: assert false; return "normal";
		}
	}
	/**
	 * Three components separated by spaces without brackets, for example "0.0 1.5 0.0".
	 */
	private static String format(Tuple3d tuple) {
		return String.format("%s %s %s", 
				df(tuple.x),
				df(tuple.y),
				df(tuple.z));
	}
	
	/**
	 * Gives "type=poly <height> <count>" followed by each static inner point's x y z. A triangle
	 * of height 1.8 starts "type=poly 1.8 3".
	 */
	private static String formatBodyShape(VehicleBody body) {
		StringBuilder strB = new StringBuilder();
		strB.append("type=");
		Point3d[] staticInnerPoints = body.getStaticInnerPoints();
		strB.append(String.format("poly %s %d", 
				df(body.height), 
				staticInnerPoints.length));
		for (Point3d p : staticInnerPoints) {
			strB.append(' ');
			strB.append(format(p));
		}
		return strB.toString();
	}
	
	/**
	 * Writes the count first, so the reader knows how many x y z triples follow.
	 */
	private static String formatAttachedPositions(VehicleBody body) {
		List<Point3d> staticAttachedAgentsPositions = body.getStaticAttachedAgentsPositions();
		StringBuilder strB = new StringBuilder();
		strB.append(staticAttachedAgentsPositions.size());
		for (Point3d p : staticAttachedAgentsPositions) {
			strB.append(' ');
			strB.append(format(p));
		}
		return strB.toString();
	}
	
	/**
	 * Each function writes its own toJson. The line index is the iteration position, which matches
	 * functionMap's values.
	 */
	public static void writeFunctions(PrintWriter out, Collection<? extends IFunction1d> fundamentals) {
		if (fundamentals.isEmpty())
			return;
		out.println("[functions]");
		int i=0;
		for (IFunction1d f : fundamentals) {
			String jsonStr = f.toJson().toJSONString();
			out.println(i+": "+jsonStr);
			i++;
		}
		out.println();
	}
	
	public static void writeCurves(PrintWriter out, Collection<? extends ICurve> curves) {
		if (curves.isEmpty())
			return;
		out.println("[curves]");
		int i=0;
		for (ICurve c : curves) {
			JSONObject obj = curveToJson(c);
			out.println(i+": "+obj.toJSONString());
			i++;
		}
		out.println();
	}
	
	/**
	 * Each curve kind writes a type tag plus its parameters as strings. A constant curve's value
	 * is read with getValue(null). A curve type not listed here is written as an empty JSON
	 * object.
	 */
	private static JSONObject curveToJson(ICurve c) {		
		JSONObject obj = new JSONObject();
		
		if (c instanceof ConstantCurve) {
			obj.put("type", "cc");
			obj.put("val", c.getValue(null).toString());
 		} else if (c instanceof LogNormCurve) {
			LogNormCurve cur = (LogNormCurve) c;
			obj.put("type", "logNorm");
			obj.put("mean", cur.getAvg().toString());
			obj.put("stDev", cur.getStDev().toString());
			obj.put("min", cur.getMin().toString());
			obj.put("max", cur.getMax().toString());	
		} else if (c instanceof StdNormCurve) {
			StdNormCurve cur = (StdNormCurve) c;
			obj.put("type", "stdNorm");
			obj.put("mean", cur.getAvg().toString());
			obj.put("stDev", cur.getStdDev().toString());
			obj.put("min", cur.getMin().toString());
			obj.put("max", cur.getMax().toString());	
		} else if (c instanceof UniformCurve) {
			UniformCurve cur = (UniformCurve) c;
			obj.put("type", "unif");
			obj.put("min", cur.getMin().toString());
			obj.put("max", cur.getMax().toString());
		}	
		return obj;
	}
	
	/**
	 * Line indexes follow the urn map's key order, which matches the numbers behaviors and sources
	 * cite.
	 */
	public static void writeUrns(PrintWriter out, Collection<? extends IUrn> urns) {
		if (urns.isEmpty()) {
			return;
		}
		
		out.println("[urns]");
		int i = 0;
		for (IUrn<?> urn : urns) {
			JSONObject obj = urnToJson(urn);
			out.println(i+": "+obj.toJSONString());
			i++;
		}
		out.println();
	}
	
	/**
	 * Each occupant becomes a JSON object that always holds its profile index. Properties with no
	 * profile counterpart (name, id, behavior, location, reaction time, seeds, distance penalty)
	 * are always written. Everything else is written only when the occupant's value differs from
	 * what its parent profile gives (see writeOccProp), so a reader fills the rest in from the
	 * profile.
	 */
	public static void writeOccs(
			PrintWriter out, KB kb, Map<OccProfileSim, Integer> oMap, Map<BehaviorSim, Integer> bMap, 
			Map<IFunction1d, Integer> functionMap, Map<VehicleBody, Integer> fbMap, Map<OccProfileSim.CompRestrictions, Integer> restrictionsMap) {	
		out.println("[occupants]");
	
		int i=0;
		for (Occupant occ : kb.getOccs()) {
			int bi = bMap.get(occ.behavior);	
			VehicleBody body = occ.bodyShape instanceof PolygonShape ? 
										((PolygonShape) occ.bodyShape).getVehicleBody() : null;
			int bodyShapeIndex = occ.bodyShape instanceof PolygonShape ? 
								fbMap.get(body) : -1;	
			Point3d loc = occ.loc;
			
			out.printf("%d: ", i++);
			JSONObject obj = new JSONObject();
			obj.put("profile", oMap.get(occ.parentProfile));
			// A fresh Random per occupant is what writeOccProp and writeComfortDist pass to the
			// profile, together with the occupant's seeds, to recompute the profile's value for
			// comparison.
			Random rand = new Random();
			writeOccProp(obj, rand, null, occ, "name", occ.name, occ.name);
			writeOccProp(obj, rand, null, occ, "id", occ.id, occ.id);
			// The shown value is "<null>" for an occupant without an avatar, while the comparison
			// uses the real null.
			writeOccProp(obj, rand, OccProfileSim.PROP_OCCMODEL, occ, OccProfileSim.PROP_OCCMODEL.key, occ.avatar == null ? "<null>" : occ.avatar, occ.avatar);
			writeOccProp(obj, rand, null, occ, "behavior", bi, bi);
			writeOccProp(obj, rand, null, occ, "loc", format(loc), loc);
			writeOccProp(obj, rand, OccProfileSim.PROP_MAXVEL, occ, OccProfileSim.PROP_MAXVEL.key, ff(occ.maxVel), occ.maxVel, VEL_UNIT);
			writeOccProp(obj, rand, OccProfileSim.PROP_VEHICLE_BODY, occ, OccProfileSim.PROP_VEHICLE_BODY.key, bodyShapeIndex, body);
			// Diameter is written as twice the radius, so radius 0.25 gives "0.5".
			writeOccProp(obj, rand, OccProfileSim.PROP_DIAMETER, occ, OccProfileSim.PROP_DIAMETER.key, df(2 * occ.radius), 2 * occ.radius, LENGTH_UNIT);
			writeOccProp(obj, rand, OccProfileSim.PROP_HEIGHT, occ, OccProfileSim.PROP_HEIGHT.key, ff(occ.height), occ.height, LENGTH_UNIT);
			// The occupant stores an acceleration factor, and the time written is its inverse:
			// factor 2.0 gives 0.5 seconds.
			writeOccProp(obj, rand, OccProfileSim.PROP_ACCEL_TIME, occ, OccProfileSim.PROP_ACCEL_TIME.key, df(1.0 / occ.accelFactor), 1.0 / occ.accelFactor, TIME_UNIT);
			// Colour is checked in byte form by sameColor first, so writeOccProp only runs for
			// occupants whose colour already differs.
			if (!sameColor(occ)) {
				Color3f color = new Color3f();
				color.x = theUtil.toCCf(occ.visColor.x); // R
				color.y = theUtil.toCCf(occ.visColor.y); // G
				color.z = theUtil.toCCf(occ.visColor.z); // B
				writeOccProp(obj, rand, OccProfileSim.PROP_COLOR, occ, OccProfileSim.PROP_COLOR.key, color.toString(), color);
			}
			writeOccProp(obj, rand, null, occ, OccProfileSim.PROP_REAC_TIME.key, ff(occ.reacTime), occ.reacTime, TIME_UNIT);
			writeOccProp(obj, rand, OccProfileSim.PROP_PRIORITY_LEVEL, occ, OccProfileSim.PROP_PRIORITY_LEVEL.key, df(occ.priority), occ.priority);	
			writeOccProp(obj, rand, null, occ, "rseed", occ.rseed, occ.rseed);	
			writeOccProp(obj, rand, null, occ, "orientSeed", occ.orientSeed, occ.orientSeed);
			writeOccProp(obj, rand, OccProfileSim.PROP_MIN_SQUEEZE_FACTOR, occ, OccProfileSim.PROP_MIN_SQUEEZE_FACTOR.key, ff(occ.minSqueezeFactor), occ.minSqueezeFactor, Unit.ONE);
			writeOccProp(obj, rand, OccProfileSim.PROP_PERSIST_TIME, occ, OccProfileSim.PROP_PERSIST_TIME.key, ff(occ.persistTime), occ.persistTime, TIME_UNIT);
			writeOccProp(obj, rand, OccProfileSim.PROP_COLLISION_RESPONSE_TIME, occ, OccProfileSim.PROP_COLLISION_RESPONSE_TIME.key, ff(occ.collisionResponseTime), occ.collisionResponseTime, TIME_UNIT);
			writeComfortDist(obj, rand, occ);
			writeOccProp(obj, rand, OccProfileSim.PROP_SLOW_FACTOR, occ, OccProfileSim.PROP_SLOW_FACTOR.key, ff(occ.slowFactor), occ.slowFactor, Unit.ONE);
			writeOccProp(obj, rand, OccProfileSim.PROP_ASSIST, occ, OccProfileSim.PROP_ASSIST.key, occ.reqAssistedBy + "", occ.reqAssistedBy);
			writeOccProp(obj, rand, OccProfileSim.PROP_REQUIRES_ASSISTANCE, occ, OccProfileSim.PROP_REQUIRES_ASSISTANCE.key, occ.requiresAssistance + "", occ.requiresAssistance);

			writeOccProp(obj, rand, OccProfileSim.PROP_OBEY_ONEWAY_DOORS, occ, OccProfileSim.PROP_OBEY_ONEWAY_DOORS.key, occ.obeyOnewayDoors + "", occ.obeyOnewayDoors);
			writeOccProp(obj, rand, OccProfileSim.PROP_WALK_ON_ESCALATORS, occ, OccProfileSim.PROP_WALK_ON_ESCALATORS.key, occ.walkOnMovingTerrain + "", occ.walkOnMovingTerrain);
			writeOccProp(obj, rand, OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR, occ, OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR.key, df(occ.localQueueTimeFactor), occ.localQueueTimeFactor, Unit.ONE);
			writeOccProp(obj, rand, OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR, occ, OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR.key, df(occ.localTravelTimeFactor), occ.localTravelTimeFactor, Unit.ONE);
			writeOccProp(obj, rand, OccProfileSim.PROP_TAIL_TIME_FACTOR, occ, OccProfileSim.PROP_TAIL_TIME_FACTOR.key, df(occ.tailTimeFactor), occ.tailTimeFactor, Unit.ONE);
			writeOccProp(obj, rand, OccProfileSim.PROP_CURR_DOOR_PREF, occ, OccProfileSim.PROP_CURR_DOOR_PREF.key, df(occ.currDoorFactor), occ.currDoorFactor, Unit.ONE); // okay that it's a factor by different name
			writeOccProp(obj, rand, null, occ, OccProfileSim.PROP_CURRENT_ROOM_DIST_PENALTY.key, df(occ.distTravelledFactor), occ.distTravelledFactor, LENGTH_UNIT); 

			
			// we want to look for any profile overrides and write those out
			writeOccProp(obj, rand, OccProfileSim.PROP_BOUNDARY_LAYER, occ, OccProfileSim.PROP_BOUNDARY_LAYER.key, ff(occ.boundaryLayer), occ.boundaryLayer, LENGTH_UNIT);
			
			writeOccProp(obj, rand, OccProfileSim.PROP_PRINT_EXTRA_OUTPUT, occ, OccProfileSim.PROP_PRINT_EXTRA_OUTPUT.key, occ.outputTimeHistory, occ.outputTimeHistory, Unit.ONE);
			
			// write speed functions that differ from the parent profile's
			if (!occ.parentProfile.getProperty(OccProfileSim.PROP_FUNDAMENTAL).equals(occ.fundamental)) { writeOccProp(obj, rand, null, occ, OccProfileSim.PROP_FUNDAMENTAL.key, functionMap.get(occ.fundamental), null); }
			if (!occ.parentProfile.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP).equals(occ.stairSpeed.upSpeed)) { writeOccProp(obj, rand, null, occ, OccProfileSim.PROP_STAIR_SPEED_UP.key, functionMap.get(occ.stairSpeed.upSpeed), null); }
			if (!occ.parentProfile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP).apply(occ.parentProfile).equals(occ.stairSpeed.upFundamental)) {writeOccProp(obj, rand, null, occ, OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP.key, functionMap.get(occ.stairSpeed.upFundamental), null); }
			if (!occ.parentProfile.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN).equals(occ.stairSpeed.downSpeed)) { writeOccProp(obj, rand, null, occ, OccProfileSim.PROP_STAIR_SPEED_DOWN.key, functionMap.get(occ.stairSpeed.downSpeed), null); }
			if (!occ.parentProfile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN).apply(occ.parentProfile).equals(occ.stairSpeed.downFundamental)) {writeOccProp(obj, rand, null, occ, OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN.key, functionMap.get(occ.stairSpeed.downFundamental), null); }
			if (!occ.parentProfile.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP).equals(occ.rampSpeed.upSpeed)) { writeOccProp(obj, rand, null, occ, OccProfileSim.PROP_RAMP_SPEED_UP.key, functionMap.get(occ.rampSpeed.upSpeed), null); }
			if (!occ.parentProfile.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP).apply(occ.parentProfile).equals(occ.rampSpeed.upFundamental)) {writeOccProp(obj, rand, null, occ, OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP.key, functionMap.get(occ.rampSpeed.upFundamental), null); }
			if (!occ.parentProfile.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN).equals(occ.rampSpeed.downSpeed)) { writeOccProp(obj, rand, null, occ, OccProfileSim.PROP_RAMP_SPEED_DOWN.key, functionMap.get(occ.rampSpeed.downSpeed), null); }
			if (!occ.parentProfile.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN).apply(occ.parentProfile).equals(occ.rampSpeed.downFundamental)) {writeOccProp(obj, rand, null, occ, OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN.key, functionMap.get(occ.rampSpeed.downFundamental), null); }
		
			// The orientation is measured as an angle from the +x axis. A negative angle is
			// wrapped up by 2π, so -π/2 becomes 3π/2.
			double angle = Inter.angle(new Vector3d(1,0,0), occ.orient);
			if (angle < 0) angle += 2*Math.PI; // keep the angle in [0, 2pi)
			
			// The value written is the orientation vector as "x y z", but the value compared
			// against the profile is the angle in radians.
			writeOccProp(obj, rand, OccProfileSim.PROP_INIT_ORIENT, occ, OccProfileSim.PROP_INIT_ORIENT.key, format(occ.orient), angle, SI.RADIAN);
			
			writeOccProp(obj, rand, OccProfileSim.PROP_RESTRICTED_COMPONENTS, occ, OccProfileSim.PROP_RESTRICTED_COMPONENTS.key, restrictionsMap.get(occ.compRestrictions), occ.compRestrictions, null);
			writeOccProp(obj, rand, OccProfileSim.PROP_ELEVATOR_WAIT_TIME, occ, OccProfileSim.PROP_ELEVATOR_WAIT_TIME.key, df(occ.elevatorWaitTime.maxWaitTime), occ.elevatorWaitTime.maxWaitTime, SI.SECOND);
			
			out.println(obj.toJSONString());
		}
		out.println();	
	}

	/**
	 * The profile colour's float channels are turned into bytes with toCCb and compared with the
	 * occupant's byte colour, so float rounding below one byte step does not count as a
	 * difference.
	 */
	private static boolean sameColor(Occupant occ) {
		Point3f color = occ.parentProfile.getProperty(OccProfileSim.PROP_COLOR);
		return new Color3b(theUtil.toCCb(color.x),
				theUtil.toCCb(color.y),
				theUtil.toCCb(color.z)).equals(occ.visColor);
	} 
	
	private static void writeOccProp(JSONObject obj, Random rand, OccProfileSim.Prop<?> prop, Occupant occ, String name, Object val, Object occVal) {
		writeOccProp(obj, rand, prop, occ, name, val, occVal, null);
	}

	/**
	 * Recomputes the profile's comfort distance from the occupant's seed and radius. It writes
	 * comfortDist only when that differs from the occupant's value by exact float comparison.
	 */
	private static void writeComfortDist(JSONObject obj, Random rand, Occupant occ) {
		float profileVal = (float) occ.parentProfile.getComfortDistance(rand, occ.rseed, new UnitDouble(occ.radius, SI.METER)).get(SI.METER);
		
		if (profileVal == occ.comfortDist) {
			return;
		}
		obj.put("comfortDist", ff(occ.comfortDist));
	}
	
	/**
	 * With no Prop the value is always written. Otherwise the profile value is fetched
	 * (distributed ones through getDistVal with the occupant's seed for that property, spacing
	 * through getSpacingVal), and a UnitDouble is converted to the given unit or read without one.
	 * The pair is then compared. Both null skips; exactly one null writes. Two Doubles use a 1e-6
	 * tolerance, so 1.2 against 1.2000004 skips but 1.2 against 1.21 writes. Vehicle bodies use
	 * equals. Anything else, including a Float occupant value against a Double, compares by
	 * toString text.
	 */
	private static void writeOccProp(JSONObject obj, Random rand, OccProfileSim.Prop<?> prop, Occupant occ, String name, Object val, Object occVal, Unit<?> unit) {
		OccProfileSim prof = occ.parentProfile;
		
		boolean write = false;
		if (prop == null) { // no profile property to compare against, so always write
			write = true;
		} else {
			Object obj2;
			if (prop.isDistributed()) {
				obj2 = prof.getDistVal(prop, rand, occ.getSeed(prop));
			} else {
				obj2 = prof.getProperty((Prop) prop);
			}
			if (obj2 instanceof Spacing) {
				obj2 = prof.getSpacingVal(rand, occ.rseed);
			}
			if (obj2 instanceof UnitDouble) {
				if (unit != null) {
					obj2 = ((UnitDouble) obj2).getValue(unit);
				} else {
					obj2 = ((UnitDouble) obj2).getValueNoUnit();
				}
				
			}

			if (obj2 == null && occVal == null) {
				write = false;
			} else if (obj2 == null && occVal != null || obj2 != null && occVal == null) {
				write = true;
			} else if (obj2 == null) {
				write = true;
			} else if (obj2 instanceof Double && occVal instanceof Double) {
				write = !theUtil.eq(((Double) obj2).doubleValue(), ((Double) occVal).doubleValue(), 1e-6);
			} else if (obj2 instanceof VehicleBody && occVal instanceof VehicleBody) {
				write = !(((VehicleBody) obj2).equals((VehicleBody) occVal));
			} else {
				write = !obj2.toString().equals(occVal.toString());
			}
		}
		if (write) {
			obj.put(name, val);
		}
	}
	
	/**
	 * A missing name is written as "NA", and spaces become underscores, so "Team A" becomes
	 * "Team_A".
	 */
	private static String writeAETeamName(String name) {
		if(name==null) {
			return "NA";
		}
		return name.replace(" ", "_");
	}
	
	/**
	 * Teams are collected from the deep-flattened goals of every source behavior and then every
	 * occupant behavior. An identity map gives each distinct team object its own index.
	 */
	private static Map<AssistedEvacTeam, Integer> getAETeams(KB kb) {
		LinkedIdentityHashMap<AssistedEvacTeam, Integer> map = new LinkedIdentityHashMap<>();
		Consumer<AssistedEvacTeam> visitAETeam =	aeTeam -> map.putIfAbsent(aeTeam, map.size());
		
		Consumer<Collection<IGoal>> visitGoalList = goals -> { 
				for (IGoal g : goals) {
					if (g instanceof WaitForAssistanceGoal) {
						for (AssistedEvacTeam et : ((WaitForAssistanceGoal) g).teams) {
							visitAETeam.accept(et);
						}
					} else if (g instanceof AssistOccupantsGoal) {
						AssistedEvacTeam aeTeam = ((AssistOccupantsGoal) g).team;
						visitAETeam.accept(aeTeam);
					}
				}
		};
		
		for (OccSource source : kb.getOccSources()) {
			for (BehaviorSim behavior : source.getBehaviors()) {
				Collection<IGoal> flat = behavior.deepFlatten();
				visitGoalList.accept(flat);					
			}
		}		
		
		for (Occupant occ : kb.getOccs()) {
			BehaviorSim behavior = occ.behavior;
			visitGoalList.accept(behavior.deepFlatten());
		}
		return map;
	}
	
	/**
	 * Each line holds the team's client ids in order and its name, for example "0:
	 * goals=5|12,name=Team_A". A team with no clients gets goals=NA.
	 */
	public static void writeAssistedEvacTeams(PrintWriter out, Map<AssistedEvacTeam, Integer> aeMap) {
		if (aeMap.isEmpty()) {
			return;
		}
		out.println("[assisted-evac-teams]");
		for (Entry<AssistedEvacTeam, Integer> e : aeMap.entrySet()) {
			AssistedEvacTeam aeTeam = e.getKey();
			String occs = writeAEOccIDs(aeTeam);
			out.printf("%d: goals=%s,name=%s%n", e.getValue(), occs, writeAETeamName(aeTeam.teamName));
		}
		out.println();	
	}
	
	/**
	 * Each source line is JSON holding the name, the flowrate function index, urn indexes for
	 * profiles and behaviors, the bounds' min and max as strings, and the enforce-flowrate flag.
	 * The component node index appears only when the source has a component, and group templates
	 * only when it has a group urn.
	 */
	private static void writeOccSources(
			PrintWriter out, KB kb, Map<OccProfileSim, Integer> oMap, Map<BehaviorSim, Integer> bMap, 
			Map<IFunction1d, Integer> fMap, Map<ANode, Integer> nMap, Map<IUrn<?>, Integer> urnMap) {
		if (kb.getOccSources().isEmpty()) {
			return;
		}
		out.println("[occupant-sources]");
		
		int i = 0;
		for (OccSource source : kb.getOccSources()) {
			JSONObject obj = new JSONObject();
			obj.put("name", source.getName());
			obj.put("flowrate", fMap.get(source.getFlowrate()));
			obj.put("profiles", urnMap.get(toIndexUrn(source.getProfileUrn(), oMap::get)));
			obj.put("behaviors", urnMap.get(toIndexUrn(source.getBehaviorUrn(), bMap::get)));
			JSONObject bounds = new JSONObject();
			bounds.put("min", source.getBounds().getMin().toString());
			bounds.put("max", source.getBounds().getMax().toString());
			obj.put("bounds", bounds);
			obj.put("enforceFlowrate", source.isEnforceFlowrate());
			if (source.getComponent() != null) {
				obj.put("component", nMap.get(source.getComponent()));
			}
			
			if (source.getGroupUrn() != null) {
				obj.put("groupTemplates", urnMap.get(toIndexUrn(source.getGroupUrn(), e -> e.getID())));
			}
			
			out.printf("%d: %s %n", i++, obj.toJSONString());
		}
		out.println();
	}
	
	private static void writeOccGroups(
			PrintWriter out, KB kb, Map<OccProfileSim, Integer> oMap, Map<BehaviorSim, Integer> bMap, Map<ICurve, Integer> curveMap) {
		// One writer serves both specific groups and group types. It returns the next index so
		// each section numbers its lines from 0. Common fields come first. Group types add
		// member-count curve indexes, distance settings, a leader profile index and optional
		// per-profile entries. Specific groups add a template colour, their initial members'
		// occupant ids and the leader's id.
		BiFunction<IOccGroup, Integer, Integer> writeGroup = (group, i) -> {
			JSONObject obj = new JSONObject();
			obj.put("maxDistance", group.getMaxDistance());
			obj.put("slowdownTime", group.getSlowdownTime());
			obj.put("requiresLeader", group.requiresLeader());
			
			// Writes a colour as "r g b a" with channels in 0..1 and the trailing space cut off. A
			// null colour leaves the JSON value null.
			Function<Color, String> colorToString = col -> {
				if (col == null) {
					return null;
				}
				
				float[] comps = new float[4]; // rgba
				col.getComponents(comps);
				String s = "";
				for (float f : comps) {
					s += f + " ";
				}
				s = s.substring(0, s.length()- 1);
				return s;
			};
			
			obj.put("color", colorToString.apply(group.getColor()));
			
			if (group instanceof OccGroupType) {
				if (((OccGroupType) group).allowSmallerGroups) {
					obj.put("minNumberOfMembers", curveMap.get(((OccGroupType) group).minNumberOfMembers));
				}
				
				obj.put("prefNumberOfMembers", curveMap.get(((OccGroupType) group).prefNumberOfMembers));
				obj.put("allowSmallerGroups", ((OccGroupType) group).allowSmallerGroups);
				
				boolean useExactDistCalc = ((OccGroupType) group).useExactDistCalc;
				obj.put("exactDistanceCalculation", useExactDistCalc);
				// The height multiplier is written only when the exact distance calculation is
				// off.
				if (!useExactDistCalc) {
					obj.put("heightMultiplier", ((OccGroupType) group).heightMultiplier);
				}
				
				boolean specifyProfiles = ((OccGroupType) group).profileMap != null;
				obj.put("specifyProfiles", specifyProfiles);	
				
				OccProfileSim leader = ((OccGroupType) group).leaderProfile;
				if (leader != null) {
					assert (oMap.containsKey(leader));
					obj.put("leaderProfile", oMap.get(leader));
				}
				
				obj.put("restrictRoom", ((OccGroupType) group).restrictRoom);
				obj.put("ungrouped", ((OccGroupType) group).isNoGroupType);
				
				if (specifyProfiles) {
					JSONArray array = new JSONArray();
					for (OccProfileSim prof : ((OccGroupType) group).profileMap.keySet()) {
						// A profile not in the profile map is skipped, as is one whose preferred
						// member count is the constant 0. Such a profile never gets a profile
						// entry in the template.
						if (!oMap.containsKey(prof)) {
							continue;
						}
						
						int p = oMap.get(prof);
						
						ICurve curve = ((OccGroupType) group).profileMap.get(prof).prefNumberOfMembers;
						if (curve instanceof ConstantCurve && curve.getAvg().get(Unit.ONE) == 0.0) {
							continue;
						}
						// The curve index exists because getCurves indexed every per-profile
						// preferred count for the same list of group types.
						int c = curveMap.get(curve);
						
						boolean allowSmaller = ((OccGroupType) group).profileMap.get(prof).allowSmallerGroups;
						Integer curve2 = allowSmaller ? curveMap.get(((OccGroupType) group).profileMap.get(prof).minNumberOfMembers) : null;
						
						JSONObject obj2 = new JSONObject();
						obj2.put("profile", p);
						obj2.put("prefNumberOfMembers", c);
						obj2.put("allowSmallerGroups", allowSmaller);
						if (curve2 != null) {
							obj2.put("minNumberOfMembers", curve2);
						}
						array.add(obj2);
					}
					obj.put("profiles", array);
				}
			} else if (group instanceof OccGroup) {
				OccGroup specificGroup = (OccGroup) group;
				if (specificGroup.templateColor != null) {				
					obj.put("templateColor", colorToString.apply(specificGroup.templateColor));
				}
				if (specificGroup.getInitOccs() != null) {
					JSONArray array = new JSONArray();
					for (Occupant occ : specificGroup.getInitOccs()) {
						array.add(occ.id);
					}
					obj.put("members", array);
				}
				if (specificGroup.getInitLeader() != null) {
					obj.put("leader", specificGroup.getInitLeader().id);
				}
			}
			
			out.printf("%d: %s %n", i, obj.toJSONString());
			return i + 1;
		};
		
		Integer i = 0;
		if (!kb.getOccupantGroups().isEmpty()) {
			out.println("[groups]");
			for (OccGroup group : kb.getOccupantGroups()) {
				i = writeGroup.apply(group, i);
			}
			out.println();
		}
		
		i = 0;
		if (!kb.getOccupantGroupTypes().isEmpty()) {
			out.println("[group-templates]");
			for (OccGroupType group : kb.getOccupantGroupTypes()) {
				i = writeGroup.apply(group, i);
			}
			out.println();
		}
	}
	
	/**
	 * Each counter's initial value is written with its toString, under the index behaviors use in
	 * change_counter and wait_counter.
	 */
	private static void writeCounters(PrintWriter out, Map<Counter, Integer> counterMap) {
		if (counterMap.isEmpty())
			return;
		out.println("[counters]");
		for (Entry<Counter, Integer> e : counterMap.entrySet()) {
			int cInd = e.getValue();
			out.printf("%d: %s%n", cInd, e.getKey().value.toString());
		}
		out.println();
	}
	
	/**
	 * clientOrder maps an occupant id to its position. It is inverted into an array so ids come
	 * out in position order: {12→1, 5→0} gives "5|12". The positions must be exactly 0..n-1, one
	 * per id.
	 */
	private static String writeAEOccIDs(AssistedEvacTeam aeTeam) {
		StringBuilder strB = new StringBuilder();
		if (aeTeam.clientOrder.isEmpty()) {
			strB.append("NA");
			return strB.toString();
		}
		
		int[] ids = new int[aeTeam.clientOrder.size()];
		for (Map.Entry<Integer, Integer> e : aeTeam.clientOrder.entrySet()) {
			ids[e.getValue()] = e.getKey();
		}
		for (int i = 0; i < ids.length; i++) {
			strB.append(ids[i]);
			if (i != ids.length - 1) {
				strB.append("|");
			}
		}	
		return strB.toString();
	}
	
	/**
	 * An identity map indexes the restrictions of occupants, source profiles, and every profile
	 * reachable as a change-profile target from occupant or source behaviors. The visited set
	 * keeps a behavior shared by many occupants from being deep-flattened more than once.
	 */
	private static Map<OccProfileSim.CompRestrictions, Integer> getCompRestrictions(KB kb) {
		Map<CompRestrictions, Integer> map = new LinkedIdentityHashMap<>();
		IdentityHashSet<BehaviorSim> visited = new IdentityHashSet<>();
		Consumer<BehaviorSim> visit = b -> {
			if (!visited.add(b)) {
				return;		
			}
			for (ChangeProfileGoal g : b.deepFlatten(ChangeProfileGoal.class)) {
				for (OccProfileSim prof : g.getAllTargetProfiles()) {
					map.putIfAbsent(prof.getProperty(OccProfileSim.PROP_RESTRICTED_COMPONENTS), map.size());
				}
			}
		};
		for (Occupant occ : kb.getOccs()) {
			map.putIfAbsent(occ.compRestrictions, map.size());
			visit.accept(occ.behavior);
		}
		for (OccSource src : kb.getOccSources()) {
			for (OccProfileSim prof : src.getProfiles()) {
				map.putIfAbsent(prof.getProperty(OccProfileSim.PROP_RESTRICTED_COMPONENTS), map.size());
			}
			for (BehaviorSim b : src.getBehaviors()) {
				visit.accept(b);
			}
		}
		return map;
	}
	
	/**
	 * Each line is keyed by its map index and holds the restricted node indexes, "reject" or
	 * "accept", and the elevators-from-behavior flag.
	 */
	private static void writeCompRestrictions(PrintWriter out, Map<OccProfileSim.CompRestrictions, Integer> restrictionsMap, Map<ANode, Integer> nMap) {
		if (!restrictionsMap.isEmpty()) {
			out.println("[component-restrictions]");
			for (OccProfileSim.CompRestrictions compRestrictions : restrictionsMap.keySet()) {
				JSONObject obj = new JSONObject();
				JSONArray array = new JSONArray();
				for (ANode node : compRestrictions.nodes) {
					array.add(nMap.get(node));
				}
				obj.put("components", array);
				obj.put("action", compRestrictions.reject ? "reject" : "accept");
				obj.put("elevators-from-behavior", compRestrictions.elevatorsFromBehavior);
				out.printf("%d: %s %n", restrictionsMap.get(compRestrictions), obj.toJSONString());
			}
			out.println();
		}
	}
	
	/**
	 * Terrain is checked as open, then stair, then ramp, and the first match decides the word
	 * written.
	 */
	private static String getTypeStr(Tri.Terrain tType) {
		if (tType.isOpen())
			return "open";
		else if (tType.isStair())
			return "stair";
		else if (tType.isRamp())
			return "ramp";
		else assert false;
		return null;
	}

	// replaces each urn value with its index, keeping the weights
	public static <T> IUrn<Integer> toIndexUrn(IUrn<T> urn, Function<T, Integer> map) {
		Map<T, Double> weights = urn.getWeights();
		LinkedIdentityHashMap<Integer, Double> map2 = new LinkedIdentityHashMap<>();
		weights.forEach((t, d) -> {
			map2.put(map.apply(t), d);
		});
		return UrnUtil.newUrn(map2);
	}
	
	/**
	 * Gives {"urn":[{"0":0.7},{"1":0.3}]} for the urn above. Each entry is its own one-key object,
	 * and JSON object keys are written as strings.
	 */
	public static <T> JSONObject urnToJson(IUrn<T> urn) {
		Map<T, Double> weights = urn.getWeights();
		JSONArray const2 = new JSONArray();
		for (Map.Entry<T, Double> e : weights.entrySet()) {
			T key = e.getKey();
			Map<T, Double> map = new HashMap<>();
			map.put(key, e.getValue());
			JSONObject obj = new JSONObject(map);
			const2.add(obj);
		}		
		JSONObject obj2 = new JSONObject();
		obj2.put("urn", const2);
		return obj2;
	}
		
	/**
	 * Undirected edge key. Sorting the two vertex indexes makes (7, 3) and (3, 7) equal. The sum
	 * hash agrees with equals, since equal pairs have equal sums; different pairs such as (1, 4)
	 * and (2, 3) can share a bucket but still compare unequal.
	 */
	private static class UEdge {
		public final int i1;
		public final int i2;
		public UEdge(int v1, int v2) {
			i1 = Math.min(v1, v2);
			i2 = Math.max(v1, v2);
		}
		@Override
		public int hashCode() {
			return i1 + i2;
		}
		@Override
		public boolean equals(Object other) {
			if (other == this) return true;
			if (other == null) return false;
			if (other.getClass() != getClass())
				return false;
			UEdge uEdge = (UEdge) other;
			return uEdge.i1 == i1 && uEdge.i2 == i2;
		}
	}
}
