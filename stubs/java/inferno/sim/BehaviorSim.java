/* Stand-in for the simulator engine (inferno.sim): a behaviour: a list of goals. */
package inferno.sim;

import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.IGoal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BehaviorSim implements Iterable<IGoal> {
	public final String name;
	public final List<IGoal> goals;

	public BehaviorSim(String name, List<IGoal> goals) {
		this.name = name;
		this.goals = goals;
	}

	@Override
	public Iterator<IGoal> iterator() { return goals.iterator(); }

	public int size() { return goals.size(); }

	/** adds every behaviour this one can switch to, recursively */
	public void getReferencedBehaviors(Set<BehaviorSim> set) {
		for (ChangeBehaviorGoal g : flat(this, ChangeBehaviorGoal.class))
			if (g.getBehaviorUrn() != null)
				for (BehaviorSim b : g.getBehaviorUrn().getWeights().keySet())
					if (set.add(b))
						b.getReferencedBehaviors(set);
	}

	/** the goals of this behaviour and of all it can switch to */
	public Collection<IGoal> deepFlatten() { return deepFlatten(IGoal.class); }

	public <T> Collection<T> deepFlatten(Class<T> c) {
		Set<BehaviorSim> all = new LinkedHashSet<>();
		all.add(this);
		getReferencedBehaviors(all);
		List<T> l = new ArrayList<>();
		for (BehaviorSim b : all)
			l.addAll(flat(b, c));
		return l;
	}

	private static <T> List<T> flat(BehaviorSim b, Class<T> c) {
		List<T> l = new ArrayList<>();
		for (IGoal g : b.goals)
			if (c.isInstance(g))
				l.add(c.cast(g));
		return l;
	}

	@Override
	public String toString() { return name; }
}
