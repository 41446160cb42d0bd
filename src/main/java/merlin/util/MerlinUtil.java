/*
 * Shared helpers for the Merlin model: converting and formatting unit values against the
 * application's current unit system, locating avatar folders, naming objects, lazily flattening
 * object trees, and testing whether egress objects are connected. Flattening is done by
 * DeepCollection, a live view whose iterators walk the trees depth first through a stack of child
 * iterators and yield only objects of the requested class that pass a filter. Connectivity checks
 * follow getConnections from a start object while skipping disabled egress components.
 * USE_ASTAR_SEARCH chooses between an A* search and a plain depth-first walk; the false setting
 * selects the depth-first walk.
 */
package merlin.util;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.geom.AEgressComp;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class MerlinUtil extends theUtil
{
	/**
	 * Fixed at false, so isConnected takes the depth-first walk.
	 */
	public static final boolean USE_ASTAR_SEARCH = false;
	
	/**
	 * Converts a point stored in Geometry.LENGTH_UNIT into the length unit of the app's current
	 * unit system; it needs the running app instance.
	 */
	public static UnitPoint3D getUPoint3D(Point3d p){
		Unit<?> unit = MerlinApp.getApp().getUnitSystem().getLength();
		return UnitPoint3D.convert(p, Geometry.LENGTH_UNIT, unit);
	}
	
	
	/**
	 * Every format overload ends here: the value is first converted to toUnit, then formatted with
	 * that unit.
	 */
	public static String format(double d, Unit fromUnit, Unit toUnit){
		UnitDouble ud = UnitDouble.convert(d, fromUnit, toUnit);
		return Global.format(ud, toUnit);
	}
	public static String format(double d, Unit fromUnit, IUnitSrc toUnits){
		return format(d, fromUnit, toUnits.getUnit());
	}
	/**
	 * toUnitsType is the key passed to the current unit system's getUnit to choose the target
	 * unit.
	 */
	public static String format(double d, Unit fromUnit, int toUnitsType){
		return format(d, fromUnit, MerlinApp.getApp().getUnitSystem().getUnit(toUnitsType));
	}
	/**
	 * Uses the raw value together with the unit the UnitDouble carries, so the caller needs no
	 * prior conversion.
	 */
	public static String format(UnitDouble obj, Unit toUnit){
		return format(obj.getValueNoUnit(), obj.getUnit(), toUnit);
	}
	public static String format(UnitDouble obj, IUnitSrc toUnits){
		return format(obj.getValueNoUnit(), obj.getUnit(), toUnits.getUnit());
	}
	public static String format(UnitDouble obj, int toUnitsType){
		return format(obj.getValueNoUnit(), obj.getUnit(), toUnitsType);
	}
	
	/**
	 * Only builds the path under the avatar directory; new File neither creates nor checks the
	 * folder.
	 */
	private static File getModelFolder(String moveTo)
	{
		File modelDir = ResourceAvatar.getAvatarDir();
		return new File(modelDir, moveTo);
	}
	
	public static File getOccAvatarDir(){
		return getModelFolder("md5");
	}
	
	public static File getPropAvatarDir()
	{
		return getModelFolder("props");
	}
	
	/**
	 * Delegates to the entry point that EntryPointFactory returns for obj, passing the app's
	 * current data.
	 */
	public static String getName(IMerlinObj obj){
		return EntryPointFactory.get(obj).tvEntryPoint.getName(MerlinApp.getApp().getData(), obj);
	}
	
	//========================================================================
	// Flatten
	//========================================================================
	public static <T> Collection<T> flatten(
		Collection<? extends IMerlinObj> objs, 
		Class<T> outType)
	{
		// Returns a view, not a copy: each iteration walks objs again, so later changes to the
		// trees show up when iterating.
		return new DeepCollection<>(objs, outType, Filters.acceptAll());
	}
	public static <T> Collection<T> flatten(
		Collection<? extends IMerlinObj> objs,
		Class<T> outType,
		Predicate<? super T> outFilter)
	{
		return new DeepCollection<>(objs, outType, outFilter);
	}
	public static Collection<ICompElement> flattenComposites(
		Collection<? extends IMerlinObj> objs)
	{
		// Composites are left out of the result, but their children are still walked, so the
		// non-composite elements inside them appear.
		return flatten(objs, ICompElement.class, CompositeFilter.INSTANCE); 
	}
	
	
	//========================================================================
	// Connectivity
	//========================================================================
	
	public static boolean test(int flags, int test){
		// True when every bit of test is set in flags. Example: flags 6 with test 2 gives true; a
		// test of 0 is always true.
		return (flags & test) == test;
	}
	
	public static boolean isConnected(IEgressObj node, IEgressObj... dests){
		return isConnected(node, Arrays.asList(dests));
	}
	public static boolean isConnected(IEgressObj node, Collection<? extends IEgressObj> dests){
		if(USE_ASTAR_SEARCH)
			return isConnectedAStar(node, dests);
		else
			return isConnectedBruteForce(node, dests);
	}
	
	// =================================================================================
	
	private static boolean isConnectedAStar(IEgressObj node, Collection<? extends IEgressObj> dests){
		// Tests each destination independently.
		for(IEgressObj dest : dests){
			if(isConnectedAStarImpl(node, Collections.singleton(dest)))
				return true;
		}
		return false;
	}
	
	// Uses A* for the search, which may have fewer needed explorations since 
	//  we don't need to visit every node.
	private static boolean isConnectedAStarImpl(IEgressObj node, Collection<? extends IEgressObj> tmpDests){
		// The goal test needs contains, so the destinations are turned into a set once rather than
		// scanned on each step.
		final Set<? extends IEgressObj> dests = toSet(tmpDests);
		// getPath receives the start node at the object's test point, a neighbor function, a
		// heuristic, an edge cost equal to the straight distance between the two nodes' points,
		// and a goal test on the egress object. Success is reported as an AStarSuccess result.
		return AStar.getPath(
			new AStarNode(node, node.astarGetTestPoint()),
			t -> theUtil.map(
				theUtil.filter(
					t.v1.getConnections(), 
					(IEgressObj u) -> { return !(u instanceof AEgressComp) || ((AEgressComp)u).isEnabled(); }), 
				(IEgressObj c) -> { 
					// Each neighbor is placed at the point it shares with the current object, so
					// costs measure travel between shared points.
					return new AStarNode(
						c, 
						c.astarGetSharedPt(t.v1)); 
				}),
			t -> { //heuristic
				// Takes the smallest squared distance to each destination's projected point, so
				// only one square root is needed, at the end. With no destinations, min stays
				// infinite and is returned as is.
				double min = Double.POSITIVE_INFINITY;
				for(IEgressObj dest : tmpDests){
					Point3d destPt = dest.astarProject(t.v1, t.v2);
					double delta = t.v2.distanceSquared(destPt);
					if(delta < min)
						min = delta;
				}
				return Double.isInfinite(min) ? min : Math.sqrt(min);
			},
			(lhs, rhs) -> lhs.v2.distance(rhs.v2),
			t -> dests.contains(t.v1)) instanceof AStar.AStarSuccess;
	}
	
	private static Set<? extends IEgressObj> toSet(Collection<? extends IEgressObj> objs){
		// A Set passed in is reused as is; the empty and single-element cases avoid building a new
		// set.
		if(objs instanceof Set)
			return (Set) objs;
		if(objs.isEmpty())
			return Collections.emptySet();
		if(objs.size() == 1)
			return Collections.singleton(objs.iterator().next());
		return new IdentityHashSet<IEgressObj>(objs);
	}
	
	private static boolean isConnectedBruteForce(IEgressObj node, Collection<? extends IEgressObj> dests){
		for(IEgressObj dest : dests){
			if(isConnectedBruteForce(node, dest))
				return true;
		}
		return false;
	}
	private static boolean isConnectedBruteForce(
		IEgressObj node, 
		IEgressObj target)
	{
		// The start counts as connected to itself, even when it is a disabled component.
		if(node == target)
			return true;
		
		// visited keeps cycles in the connection graph from looping forever; each object is pushed
		// only on its first discovery.
		Set<IEgressObj> visited = new IdentityHashSet<>();
		Deque<IEgressObj> stack = new ArrayDeque<>();
		stack.push(node);
		visited.add(node);
		while(!stack.isEmpty()){
			IEgressObj subnode = stack.pop();
			for(IEgressObj subsubnode : subnode.getConnections()){
				// Disabled components are neither reached nor walked through, so any path must go
				// around them; the start object is never checked this way.
				if(subsubnode instanceof AEgressComp && !((AEgressComp)subsubnode).isEnabled())
					continue;
				// The target is tested before the visited check, so it is found on the first edge
				// that leads to it, without being pushed.
				if(subsubnode == target)
					return true;
				if(!visited.add(subsubnode)) // skip if already visited
					continue;
				stack.push(subsubnode);
			}
		}
		return false;
	}
	// =================================================================================
	private static class AStarNode extends Pair<IEgressObj, Point3d>{
		public AStarNode(IEgressObj e, Point3d p){
			super(e, p);
		}
		
		@Override
		public int hashCode(){
			return 0x3298fa ^ v1.hashCode();
		}
		
		@Override
		public boolean equals(Object other){
			return other == this 
				|| (other instanceof AStarNode
					&& ((AStarNode)other).v1.equals(v1));
		}
	}
	
	// =================================================================================
	
	public static class CompositeFilter<T> implements Predicate<T>
	{
		/**
		 * A single shared instance, typed for Object so it can filter elements of any type.
		 */
		public static final CompositeFilter<Object> INSTANCE = new CompositeFilter<>();
		@Override
		public boolean test(T object) {
			if(object instanceof Composite)
				return false;
			return true;
		}
		
	}
	// =================================================================================

	private static class DeepIterator<T> implements Iterator<T>
	{
		private final Class<T> d_typeFilter;
		private final Predicate<? super T> d_filter;
		/**
		 * Holds one iterator per tree level being walked, with the deepest on top. The stack is
		 * non-empty exactly while d_nextObj holds an element not yet returned.
		 */
		private final Stack<Iterator<? extends IMerlinObj>> d_iteratorStack;
		private T d_nextObj;
		
		public DeepIterator(
			Collection<? extends IMerlinObj> objs, 
			Class<T> outType,
			Predicate<? super T> outFilter)
		{
			d_typeFilter = outType;
			d_filter = outFilter;
			
			d_iteratorStack = new Stack<>();
			d_iteratorStack.push(objs.iterator());
			// Fetches the first match up front so hasNext can answer from the stack alone.
			prefetchNext();
		}
		
		/**
		 * Advances in pre-order until the next accepted object is stored in d_nextObj. Example:
		 * roots [A with children B and C, D], all accepted, yield A, B, C, D. After A, its
		 * children's iterator is pushed and becomes iter; when that iterator runs out it is
		 * popped, and D follows.
		 */
		private void prefetchNext(){
			while(!d_iteratorStack.isEmpty()){
				Iterator<? extends IMerlinObj> iter = d_iteratorStack.peek();
				while(iter.hasNext()){
					boolean isNext = false;
					IMerlinObj obj = iter.next();
					
					// Type and filter only decide whether obj is returned; its children are walked
					// either way.
					if(d_typeFilter.isInstance(obj) && d_filter.test((T)obj)){
						d_nextObj = (T) obj;
						isNext = true;
					}
					
					//add children
					Collection<? extends IMerlinObj> children = obj.getChildren();
					if(!children.isEmpty()){
						// iter switches to the children, so the inner loop goes one level down
						// before moving on to the parent's siblings.
						iter = children.iterator();
						d_iteratorStack.push(iter);
					}
					
					// Returning here leaves the stack non-empty, which hasNext reports. Any
					// children were already pushed, so the next call resumes inside them.
					if(isNext)
						return; // break out a few layers ;)
				}
				// Reached only when the top iterator is exhausted; the loop then resumes at the
				// parent level.
				d_iteratorStack.pop();
			}
		}
		
		@Override
		public boolean hasNext() {
			return !d_iteratorStack.isEmpty();
		}
		@Override
		public T next() {
			// The pending element is taken before prefetchNext overwrites d_nextObj with the
			// following match.
			T obj = d_nextObj;
			prefetchNext();
			return obj;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	// =================================================================================

	public static class DeepCollection<T> extends AbstractCollection<T>
	{
		private final Class<T> d_typeFilter;
		private final Predicate<? super T> d_filter;
		private final Collection<? extends IMerlinObj> d_objs;
		/**
		 * -1 marks a size not yet counted. Once counted, the size is cached and never recounted,
		 * even if the underlying trees change later.
		 */
		private int d_size = -1;
		
		/**
		 * Wraps a single root in a one-element list so it is walked like any collection.
		 */
		public DeepCollection(IMerlinObj obj, Class<T> outType, Predicate<? super T> outFilter){
			this(Arrays.asList(obj), outType, outFilter);
		}
		public DeepCollection(Collection<? extends IMerlinObj> objs, Class<T> outType, Predicate<? super T> outFilter){
			d_typeFilter = outType;
			d_filter = outFilter;
			d_objs = objs;
		}
		
		@Override
		public Iterator<T> iterator() {
			// Each call starts a fresh walk from the roots.
			return new DeepIterator<>(d_objs, d_typeFilter, d_filter);
		}
		
		@Override
		public int size(){
			if(d_size == -1){
				d_size = 0;
				Iterator<T> iter = iterator();
				while(iter.hasNext()){
					++d_size;
					iter.next();
				}
			}
			return d_size;
		}
		
		@Override
		public boolean isEmpty(){
			// Builds an iterator, which prefetches up to the first match; when nothing matches,
			// that means walking every tree in full.
			return !iterator().hasNext();
		}
	}
	
	// =================================================================================
}
