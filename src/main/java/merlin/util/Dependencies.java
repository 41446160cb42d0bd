/*
 * Finds which objects in a MerlinData model refer to which others, and reports each (source,
 * referenced object) pair to a consumer the caller supplies. The ReferencingType table holds one
 * row per kind of source: where its instances live in the model, how to read their references, and
 * which classes those references may have. A walk runs only the rows whose target classes pass the
 * caller's class predicate. It flattens the sources to that row's class and feeds every reference
 * through one callback, which applies the class predicate and the object predicate. The public
 * overloads differ only in how they build those two predicates and the consumer: from a Type bit
 * mask, from a class, or from a raw predicate.
 */
package merlin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.material.Material;

import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class Dependencies
{
	// =============================================================================================
	
	public static void getObjReferences(
		MerlinData d,
		Predicate<? super IMerlinObj> referencedTest, 
		BiConsumer<? super IMerlinObj, ? super IMerlinObj> references)
	{
		// Predicates.alwaysTrue() fills the class-predicate slot, so this call resolves to the
		// predicate overload and no reference is excluded by its class; only referencedTest
		// filters.
		getObjReferences(d, Predicates.alwaysTrue(), referencedTest, references);
	}
	//============================================================================================
	
	private static boolean test(int flags, int flag){
		// True only when every bit of flag is also set in flags; a flag of 0 always passes.
		return (flags & flag) == flag;
	}
	private static boolean testAny(int flags, int test){
		return (flags & test) != 0;
	}
	public static void getObjReferences(
		MerlinData data,
		int typesFlag,
		Predicate<? super IMerlinObj> referencedTest, 
		BiConsumer<? super IMerlinObj, ? super IMerlinObj> references)
	{
		// Example: typesFlag = TYPE_PROFILE.flag | TYPE_MATERIAL.flag = 4 | 16 = 20 yields a class
		// predicate over OccProfile and Material, paired with referencedTest unchanged. A mask of
		// 0 yields a predicate with no classes, which accepts nothing, so no row runs and nothing
		// is reported.
		Pair<Predicate<Class<? extends IMerlinObj>>, Predicate<? super IMerlinObj>> predicates = finalizePredicates(typesFlag, referencedTest);
		getObjReferences(data, predicates.v1, predicates.v2, references);
	}
	private static Pair<Predicate<Class<? extends IMerlinObj>>, Predicate<? super IMerlinObj>> finalizePredicates(int typesFlag, Predicate<? super IMerlinObj> referencedTest){
		List<Class<? extends IMerlinObj>> types = new ArrayList<>();
		// Each Type owns the bit 1 << ordinal, so scanning values() recovers exactly the classes
		// whose bits are set.
		for(Type t : Type.values()){
			if(test(typesFlag, t.flag))
				types.add(t.mtype);
		}
		// ClassTest matches in both directions, so a requested interface accepts the concrete
		// classes that implement it, as well as row target types related to it.
		return new Pair(new ClassTest<IMerlinObj>(theUtil.toArray(types, Class.class)), referencedTest);
	}
	//============================================================================================
	
	
	public static <T extends IMerlinObj> LinkedIdentityHashSet<T> getObjReferences(
		MerlinData data, 
		Class<T> referencedClassType, 
		Predicate<? super T> referencedTest)
	{
		// Only the referenced objects are kept; the referencing source passed to the consumer is
		// dropped.
		final LinkedIdentityHashSet<T> deps = new LinkedIdentityHashSet<>();
		// This class predicate accepts only referencedClassType and its subtypes, so a row whose
		// target type is a supertype of the requested class is not selected. The casts to T rely
		// on the class check passing before referencedTest or the consumer sees an object.
		getObjReferences(data, t -> referencedClassType.isAssignableFrom(t), o -> referencedTest.test((T)o), (src, dst) -> deps.add((T)dst));
		return deps;
	}
	
	public static <T> void getObjReferences(
		MerlinData data,
		Class<T> referencedClassType, 
		Predicate<? super T> referencedTest,
		BiConsumer<? super IMerlinObj, ? super T> references)
	{
		// Same adapters as the collecting overload, but pairs are forwarded to the caller's
		// consumer instead of being collected.
		getObjReferences(data, t -> referencedClassType.isAssignableFrom(t), o -> referencedTest.test((T)o), (src, dst) -> references.accept(src, (T)dst));
	}
	public static void getObjReferences(
		MerlinData data, 
		Predicate<Class<? extends IMerlinObj>> referencedClassType, 
		Predicate<? super IMerlinObj> referencedTest, 
		BiConsumer<? super IMerlinObj, ? super IMerlinObj> references)
	{
		// Each row whose target types could match supplies its own source collection from the
		// model and passes it to the collection overload. That overload scans every row again, and
		// for each row it keeps only the flattened sources of that row's srcType.
		for(ReferencingType rt : ReferencingType.values())
			if(testAny(referencedClassType, rt.targetTypes))
				getObjReferences(rt.getSources.apply(data), referencedClassType, referencedTest, references);
	}
	
	// ==================================================================================================
	// Generic implementation
	// ==================================================================================================
	
	private static boolean testAny(Predicate<Class<? extends IMerlinObj>> t, Class<? extends IMerlinObj>... clses){
		// Returns true as soon as any class passes; an empty array gives false.
		for(Class<? extends IMerlinObj> cls : clses)
			if(test(t, cls))
				return true;
		return false;
	}
	private static boolean test(Predicate<Class<? extends IMerlinObj>> t, Class<? extends IMerlinObj> cls){
		return t.test(cls);
	}
	
	public static <T extends IMerlinObj> void getObjReferences(
		Collection<? extends IMerlinObj> objs, 
		Class<T> referencedClassType, 
		Predicate<? super T> referencedTest, 
		BiConsumer<? super IMerlinObj, ? super T> references)
	{
		getObjReferences(objs, t -> referencedClassType.isAssignableFrom(t), o -> referencedTest.test((T)o), (src, dst) -> references.accept(src, (T)dst));
	}
	
	public static void getObjReferences(
		Collection<? extends IMerlinObj> objs, 
		Predicate<Class<? extends IMerlinObj>> referencedClassType, 
		Predicate<? super IMerlinObj> referencedTest, 
		BiConsumer<? super IMerlinObj, ? super IMerlinObj> references)
	{
		// One callback serves every source and row. Its return value tells the row's reading code
		// whether to go on; false means stop reading the current source's references.
		final IGetDepsCallback callback = new IGetDepsCallback() {
			@Override
			public boolean addRef(IMerlinObj commonOwner, IMerlinObj ref) {
				// A null owner or reference is skipped without being reported, and returning true
				// keeps the walk going.
				if(commonOwner == null || ref == null)
					return true;
				// The class test uses the runtime class of the referenced object, not the row's
				// declared target type. referencedTest runs only after that test passes, which the
				// casting adapters above rely on.
				if(referencedClassType.test((Class<IMerlinObj>)ref.getClass()) && referencedTest.test(ref)){
					// With no consumer, the first matching reference returns false, which ends the
					// reading of that source.
					if(references == null)
						return false;
					references.accept(commonOwner, ref);
				}
				return true;
			}
			@Override
			public <T extends IMerlinObj> boolean addRefs(
				IMerlinObj owner, Class<T> refType, Collection<? extends T> refs) 
			{
				// Rejects the whole collection on its declared element type before any element is
				// examined; otherwise each element still goes through addRef and is tested on its
				// own class.
				if(referencedClassType.test((Class<IMerlinObj>)refType))
					return addRefs(owner, refs);
				return true;
			}
		};
		for(ReferencingType rt : ReferencingType.values()){
			// Rows whose target types cannot match the class predicate are skipped, so their
			// sources are never flattened or read.
			if(rt.testTypes(referencedClassType)){
			// flatten filters by srcType, which lets getDeps hand each object to a row lambda
			// typed for that class.
			for(IMerlinObj sourceObj : MerlinUtil.flatten(objs, rt.srcType)){
				rt.getDeps.get(sourceObj, callback);
			}
		}}
	}
	
	/**
	 * One row per kind of referencing object: its class, how to pull all such objects from
	 * MerlinData, how to read their references into a callback, and the classes those references
	 * may have, which are used to skip rows that cannot match.
	 */
	private static enum ReferencingType
	{
		AGENTS(EgressAgent.class, 
			d -> d.agents.getMembers(),
			(agent, deps) -> {
				// Behavior and profile parent are reported for every agent; if either is null, the
				// callback drops it.
				deps.addRef(agent, agent.getBehavior());
				deps.addRef(agent, agent.getProfile().getProfParent());
				// The vehicle shape is reported only when the shape property is defined locally on
				// the agent's profile.
				if(agent.getProfile().isDefinedLocally(OccProfile.PROP_SHAPE))
					deps.addRef(agent, ((OccProfile.OccShape)agent.getProfile().getProperty(OccProfile.PROP_SHAPE)).vehicleShape);
			}, Behavior.class, OccProfile.class, VehicleShape.class),
		OCC_SOURCES(OccSourceObj.class, 
			d -> d.occSources.getMembers(),
			(occSource, deps) -> {
				// Profiles from the profile distribution and from every group template that
				// specifies its own profiles are merged into one set before any is reported.
				Set<OccProfile> profiles = occSource.get(OccSourceObj.PROP_PROFILE_DIST).getUnique(LinkedIdentityHashSet.class);
				for(OccGroupTypeObj occGroup : occSource.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getUnique(ArrayList.class)){
					if(occGroup.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES))
						profiles.addAll(occGroup.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA).keySet());
				}
				List<Behavior> behaviors = occSource.get(OccSourceObj.PROP_BEHAVIOR_DIST).getUnique(ArrayList.class);
				deps.addRefs(occSource, profiles);
				deps.addRefs(occSource, behaviors);
				deps.addRef(occSource, occSource.getComponent());
			}, Behavior.class, OccProfile.class, IEgressConnector.class, IEgressOccupiable.class),
		OCC_PROFILES(OccProfile.class,
			d -> d.profiles.getMembers(),
			(profile, deps) -> {
				// Unlike the AGENTS row, there is no isDefinedLocally check, so every profile
				// reports the vehicle shape held by its shape property.
				deps.addRef(profile, ((OccProfile.OccShape)profile.getProperty(OccProfile.PROP_SHAPE)).vehicleShape);
			}, VehicleShape.class),
		/**
		 * Each behavior row pulls its sources from the behavior collection flattened to that row's
		 * class, and reports the objects the behavior targets.
		 */
		GOTO_EXITS(GotoExits.class, 
			d -> d.behaviors.flatten(GotoExits.class), 
			(beh, deps) -> deps.addRefs(beh, beh.get(GotoExits.PROP_EXITS)), EgressDoor.class),
		GOTO_ELEVATORS(GotoElevators.class, 
			d -> d.behaviors.flatten(GotoElevators.class),
			(beh, deps) -> deps.addRefs(beh, beh.getElevators()), Elevator.class),
		GOTO_ROOMS(GotoRooms.class, 
			d -> d.behaviors.flatten(GotoRooms.class),
			(beh, deps) -> deps.addRefs(beh, beh.getRooms()), IEgressOccupiable.class),
		WAIT_FOR_ASSISTANCE(WaitForAssistance.class, 
			d -> d.behaviors.flatten(WaitForAssistance.class), 
			(beh, deps) -> deps.addRefs(beh, beh.get(WaitForAssistance.TEAMS)), AssistedEvacTeam.class),
		ASSIST_OCCUPANTS(AssistOccupants.class, 
			d -> d.behaviors.flatten(AssistOccupants.class), 
			(beh, deps) -> deps.addRef(beh, beh.get(AssistOccupants.TEAM)), AssistedEvacTeam.class),
		JOIN_OCCUPANT_GROUP(JoinOccGroup.class,
			d -> d.behaviors.flatten(JoinOccGroup.class),
			(beh, deps) -> deps.addRef(beh, beh.getGroup()), OccGroupObj.class),
		IMPORTED_GEOM(ImportedGeom.class, 
			d -> d.sceneGeom.getMembers(), 
			(geom, deps) -> {			
				// With zero primitives the loop body never runs and no material is reported.
				int numPrims = geom.getGeom().getNumPrims(7);
				IPropsSrc displayProps = geom.getDisplayProps();
				// one material reference per run of primitives sharing the same display props
				for(int p = 0; p < numPrims; ){
					// A false return ends the scan of this geometry's materials; a null material
					// is skipped by the callback and the scan continues.
					if(!deps.addRef(geom, (Material)displayProps.get(p).getMaterial()))
						break;
					// Example: 10 primitives whose props split into uniform runs of 4 and 6 give
					// reports at p = 0 and p = 4; then p reaches 10 and the loop ends.
					// getUniformCount must return at least 1 or p never advances.
					p += displayProps.getUniformCount(p, numPrims - p);
				}
			}, Material.class),
		AE_TEAMS(AssistedEvacTeam.class, 
			d -> d.assistedEvacTeams.getMembers(),
			(team, deps) -> {
				// Reports every agent listed in the team's assist order.
				deps.addRefs(team, team.getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER));
			}, EgressAgent.class),
		OCC_GROUP_TYPES(OccGroupTypeObj.class,
			d -> d.occGroupTypes.getMembers(),
			(grp, deps) -> {
				// Profiles are reported only when the group type specifies its own profiles, the
				// same rule the OCC_SOURCES row applies to group templates.
				if(grp.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES))
					for(OccProfile profile : grp.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA).keySet())
						deps.addRef(grp, profile);
			}, OccProfile.class),
		PROXIES(Proxy.class, 
			d -> d.proxies.getAllProxies(),
			(proxy, deps) -> deps.addRef(proxy, proxy.getObj()), ICompElement.class);
		
		private <SrcType extends IMerlinObj> ReferencingType(Class<SrcType> srcCls, Function<MerlinData, Collection<? extends ICompElement>> getSources, GetDeps<SrcType> deps, Class<? extends IMerlinObj>... targetTypes){
			srcType = srcCls;
			// The typed lambda is stored through a raw cast as GetDeps<IMerlinObj>. This works
			// only because callers pass objects already flattened to srcType; any other object
			// would fail with a ClassCastException inside the lambda.
			getDeps = (t, u) -> ((GetDeps) deps).get(t, u);
			this.getSources = getSources;
			this.targetTypes = targetTypes;
		}
		
		public final Class<? extends IMerlinObj> srcType;
		public final GetDeps<IMerlinObj> getDeps;
		public final Function<MerlinData, Collection<? extends ICompElement>> getSources;
		/**
		 * The classes a row's references may have; testTypes checks them against the class
		 * predicate before any source is read.
		 */
		public final Class<? extends IMerlinObj>[] targetTypes;
		
		public boolean testTypes(Predicate<Class<? extends IMerlinObj>> t){
			return testAny(t, targetTypes);
		}
	}

	/**
	 * Bit flags for the mask overload of getObjReferences; each constant stands for one referenced
	 * class.
	 */
	public static enum Type{
		TYPE_ELEVATOR(Elevator.class),
		TYPE_ROOM(IEgressOccupiable.class),
		TYPE_PROFILE(OccProfile.class),
		TYPE_BEHAVIOR(Behavior.class),
		TYPE_MATERIAL(Material.class),
		TYPE_VEHICLE_SHAPE(VehicleShape.class),
		TYPE_AE_TEAM(AssistedEvacTeam.class),
		TYPE_DOOR(IEgressConnector.class),
		TYPE_AGENTS(EgressAgent.class);

		public final int flag;
		public final Class<? extends IMerlinObj> mtype;
		
		Type(Class<? extends IMerlinObj> type){
			// Flags follow declaration order: TYPE_ELEVATOR is 1, TYPE_PROFILE 4, TYPE_AGENTS 256.
			// Reordering or inserting constants changes every later flag, and an int shift count
			// wraps after 31, so a 33rd constant would reuse the first constant's bit.
			flag = 1 << ordinal();
			mtype = type;
		}
	}
	
	private static interface GetDeps<SrcType extends IMerlinObj>{
		void get(SrcType o, IGetDepsCallback callback);
	}
	private static interface IGetDepsCallback
	{
		/**
		 * Returns false to ask the caller to stop reporting references for the current source.
		 */
		boolean addRef(IMerlinObj commonOwner, IMerlinObj ref);
		/**
		 * Stops at the first false and passes it back; an empty collection returns true.
		 */
		default boolean addRefs(IMerlinObj owner, Collection<? extends IMerlinObj> refs){
			for(IMerlinObj ref : refs)
				if(!addRef(owner, ref))
					return false;
			return true;
		}
		<T extends IMerlinObj>
		boolean addRefs(IMerlinObj owner, Class<T> refType, Collection<? extends T> refs);
	}
	
	/**
	 * Accepts a class related in either direction to any listed class, so both subtypes and
	 * supertypes of a listed type pass; with no listed types, nothing passes.
	 */
	private static class ClassTest<T> implements Predicate<Class<? extends T>>
	{
		private final Class<? extends T>[] types;
		public ClassTest(Class<? extends T>... tests){
			types = tests;
		}
		@Override
		public boolean test(Class<? extends T> a) {
			for(Class<? extends T> t : types){
				// Example: with Behavior listed, Behavior.class passes, and IMerlinObj.class also
				// passes because it is assignable from Behavior.
				if(t.isAssignableFrom(a) || a.isAssignableFrom(t))
					return true;
			}
			return false;
		}
		
	}
}
