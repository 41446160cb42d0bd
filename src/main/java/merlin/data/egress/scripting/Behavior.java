/*
 * Holds a group of behavior actions plus a distribution for the initial delay, and answers
 * questions about the graph that change-behavior actions form by pointing at other behaviors. The
 * add, addAll and type filter admit only IBehaviorAction members. getReferencedBehaviors collects
 * every behavior reachable through ChangeBehavior targets; deepFlatten gathers members of a type
 * across that set; pathsContain walks the same graph depth-first to decide whether all or some
 * paths reach a behavior holding a given type.
 */
package merlin.data.egress.scripting;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;

public class Behavior extends GeomComposite<IBehaviorAction>
{
	private static final long serialVersionUID = 1L;
	
	public static final Object PROP_INI_DELAY = "Behavior.INI_DELAY"; //$NON-NLS-1$
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(GeomComposite.PROP_TYPES, 
			PROP_INI_DELAY);
	/**
	 * Mixed into the caller's seed by XOR in getDelayVal before the delay curve is sampled.
	 */
	private static final long s_delaySeed = 0xfab88cc8dfa9L;

	
	/**
	 * The default initial delay is a constant zero seconds.
	 */
	public Behavior(String a_name)
	{ this(a_name, new ConstantCurve(new UnitDouble(0, SI.SECOND))); }
	
	public Behavior(String a_name, ICurve a_iniDelayDist) {
		super(a_name);
		d_initialDelay = a_iniDelayDist;
	}
	
	public Behavior(String a_name, IBehaviorAction a_action)
	{
		this(a_name);
		add(a_action);
	}
	
	public Behavior(String a_name, ICurve a_iniDelayDist, IBehaviorAction a_action)
	{
		this(a_name, a_iniDelayDist);
		add(a_action);
	}
	
	/**
	 * Action members are cloned so that edits to the copy leave the source's actions alone, while
	 * the delay curve is shared by reference. Any member that is not an action is dropped by the
	 * add override.
	 */
	@SuppressWarnings("unchecked")
	public Behavior(String a_name, Behavior a_cloneSource)
	{
		super(a_name);
		d_initialDelay = a_cloneSource.d_initialDelay;
		Collection<?> members = a_cloneSource.getMembers();
		for (Object memb : members) {
			if (memb instanceof IBehaviorAction)
				memb = ((IBehaviorAction) memb).clone();
			add((ICompElement) memb);
		}
	}
	
	private ICurve d_initialDelay;
	private static final Predicate<ICompElement> s_filter = new TypeFilter(
			IBehaviorAction.class);

	@Override
	public Predicate<ICompElement> getFilter()
	{ return s_filter; }
	
	/**
	 * Returns null, so a behavior offers no subgroups.
	 */
	@Override
	public Composite<?> newGroup(String a_name) { return null; }
	
	/**
	 * Overwrites the state of the caller's Random by reseeding it with a_seed XOR s_delaySeed
	 * before sampling. Repeated calls with the same a_seed therefore draw from the same random
	 * sequence.
	 */
	public UnitDouble getDelayVal(Random a_rand, long a_seed) {
		a_rand.setSeed(a_seed ^ s_delaySeed);
		return d_initialDelay.getValue(a_rand);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void restoreFrom(Object a_arg)
	{
		// An argument that is not a Behavior is ignored without any change.
		if (! (a_arg instanceof Behavior)) return;
		Behavior rhs = (Behavior) a_arg;
		
		// The member restore and the delay copy happen between pauseUpdates and resumeUpdates, so
		// they form one update.
		pauseUpdates();
		super.restoreFrom(a_arg);
		d_initialDelay = rhs.d_initialDelay;
		resumeUpdates();
	}
	
	@Override
	public void add(ICompElement newItem) {
		// Items that are not actions are dropped silently rather than rejected.
		if (! (newItem instanceof IBehaviorAction))
			return;
		super.add(newItem);
	}
	
	@Override
	public void addAll(Collection<? extends ICompElement> a_elements) {
		super.addAll(theUtil.filter(a_elements, IBehaviorAction.class));
	}
	
	public ICurve getInitialDelay() { return d_initialDelay; }
	public void setInitialDelay(ICurve a_itvl) { 
		// Fires a change event even when the new curve equals the old one.
		d_initialDelay = a_itvl; 
		changedEvt(); 
	}
	
	@Override
	public Object getProperty(Object a_key)
	{
		// Keys are compared by identity, so only the PROP_INI_DELAY constant itself matches.
		if (a_key == PROP_INI_DELAY)
			return getInitialDelay();
		return super.getProperty(a_key);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object a_key, T a_val)
	{
		if (a_key == PROP_INI_DELAY)
			setInitialDelay((ICurve) a_val);
		else
			super.setProperty(a_key, a_val);
	}
	
	@Override
	public Set<Object> getPropTypes(int a_mask) { return PROP_TYPES; }

	public boolean isTerminal() {
		// True when at least one flattened action reports itself terminal. ChangeBehavior always
		// reports false here.
		return ! flatten(IBehaviorAction.class, IBehaviorAction::isTerminal).isEmpty();
	}
	
	/**
	 * Recursive walk in which a_set serves as both the output and the visited set, so cycles end.
	 * The starting behavior is added only if some path leads back to it.
	 */
	public void getReferencedBehaviors(Set<Behavior> a_set) {
		for (ChangeBehavior chg : flatten(ChangeBehavior.class)) {
			for (Behavior beh : chg.getAllTargetBehaviors()) {
				if (a_set.contains(beh)) continue; // avoid recursing on already-visited
				a_set.add(beh);
				beh.getReferencedBehaviors(a_set);
			}
		}
	}
	
	public <T> Collection<T> deepFlatten(Class<T> a_filterType) {
		LinkedIdentityHashSet retVal = new LinkedIdentityHashSet();
		deepFlatten(a_filterType, retVal);
		return retVal;
	}
	
	public <T> void deepFlatten(Class<T> a_filterType, Collection<T> a_output) {
		// get all objects in this behavior plus all referenced behaviors
		Set<Behavior> allBehaviors = new IdentityHashSet<>();
		allBehaviors.add(this);
		getReferencedBehaviors(allBehaviors);
		
		// now flatten to all
		allBehaviors.forEach(b -> a_output.addAll(b.flatten(a_filterType)));
	}
	
	public <T> boolean allPathsContain(Class<T> a_type) {
		return pathsContain(a_type, this, true);
	}
	
	public <T> boolean somePathsContain(Class<T> a_type) {
		return pathsContain(a_type, this, false);
	}
	
	/**
	 * In all-mode, a behavior that holds a_type ends its path successfully. A behavior with no
	 * ChangeBehavior is a counterexample. A revisited behavior that lacks a_type and loops back to
	 * itself without a_type means an endless path, which returns false. Some-mode returns true at
	 * the first behavior holding a_type. Example: A targets B and C, B holds the type, and C has
	 * no change actions. C is popped first, so all-mode returns false there, while some-mode
	 * continues and returns true at B.
	 */
	private static <T> boolean pathsContain(Class<T> a_type, Behavior a_from, boolean a_all) {
		// depth-first walk over the referenced behaviors
		final Deque<Behavior> ALL_STACK = new ArrayDeque<>();
		final Set<Behavior> ALL_VISITED = new HashSet<>();
		ALL_STACK.add(a_from);
		while (! ALL_STACK.isEmpty()) {
			Behavior top = ALL_STACK.pop();
			if (ALL_VISITED.contains(top)) {
				if (a_all && top.flatten(a_type).isEmpty() && top.loopsWithout(a_type)) return false; // loop with no contents found
				continue;
			}
			ALL_VISITED.add(top);
			
			if (! top.flatten(a_type).isEmpty()) { // if it contains what need
				if (a_all) continue; // simply complete check of this path
				return true; // found one!
			}
			
			Collection<ChangeBehavior> refers = top.flatten(ChangeBehavior.class);
			if (refers.isEmpty()) { // terminal
				if (a_all) return false; // found counter-example
				continue; // nothing for "any" to do
			}
			
			// queue behaviors from all
			for (ChangeBehavior beh : refers)
				beh.getAllTargetBehaviors().forEach(b -> ALL_STACK.push(b));
		}
		
		// The stack is exhausted: all-mode found no counterexample, and some-mode never met the
		// type.
		if (a_all) return true;
		return false;
	}
	
	// true if change behaviors lead from this behavior back to it through behaviors without a_type
	private <T> boolean loopsWithout(Class<T> a_type) {
		// Runs a depth-first walk from this behavior, expanding only targets that lack a_type; the
		// visited set stops repeats. Example: for A→B→A, the result is true if B lacks a_type and
		// false if B holds it.
		final Deque<Behavior> stack = new ArrayDeque<>();
		final Set<Behavior> visited = new HashSet<>();
		stack.push(this);
		while (! stack.isEmpty())
			for (ChangeBehavior beh : stack.pop().flatten(ChangeBehavior.class))
				for (Behavior b : beh.getAllTargetBehaviors()) {
					if (b == this) return true;
					if (b.flatten(a_type).isEmpty() && visited.add(b)) stack.push(b);
				}
		return false;
	}
}
