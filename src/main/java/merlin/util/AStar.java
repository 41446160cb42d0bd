/*
 * Finds a least-cost path from a start node to any node that passes a goal test, expanding nodes
 * in order of cost so far plus heuristic estimate. A map of best known costs, a map of
 * predecessors and a closed set are kept across the loop. When a goal node is polled, the
 * predecessor chain from it gives the path. If the queue empties first, the result is a failure.
 */
package merlin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;

/** A* search over nodes given by a neighbour function (nodes are compared with equals/hashCode). */
public class AStar {

	/** The outcome of a search. */
	public interface Result<T> {
	}

	/** A goal was reached: the path from the start to it and its cost. */
	public static class AStarSuccess<T> implements Result<T> {
		public final List<T> path;
		public final double cost;

		AStarSuccess(List<T> path, double cost) {
			this.path = path;
			this.cost = cost;
		}
	}

	/** No goal can be reached. */
	public static class AStarFailure<T> implements Result<T> {
	}

	private static class Entry<T> {
		final T node;
		final double f;

		Entry(T node, double f) {
			this.node = node;
			this.f = f;
		}
	}

	public static <T> Result<T> getPath(T start, Function<? super T, ? extends Iterable<? extends T>> neighbours,
			ToDoubleFunction<? super T> heuristic, ToDoubleBiFunction<? super T, ? super T> cost, Predicate<? super T> goal) {
		Map<T, Double> g = new HashMap<T, Double>();
		Map<T, T> from = new HashMap<T, T>();
		Set<T> closed = new HashSet<T>();
		// Entries are never updated in place: a node reached more cheaply is queued again, and the
		// older, costlier copies are skipped later by the closed check.
		PriorityQueue<Entry<T>> open = new PriorityQueue<Entry<T>>((a, b) -> Double.compare(a.f, b.f));
		g.put(start, 0.0);
		open.add(new Entry<T>(start, heuristic.applyAsDouble(start)));
		while (!open.isEmpty()) {
			T n = open.poll().node;
			// add returns false for a node already expanded, which discards outdated queue
			// entries.
			if (!closed.add(n))
				continue;
			double gn = g.get(n);
			if (goal.test(n)) {
				List<T> path = new ArrayList<T>();
				// Only the start has no predecessor, so the walk stops there. With from(b)=a and
				// from(c)=b, goal c gives c,b,a, reversed to a,b,c.
				for (T p = n; p != null; p = from.get(p))
					path.add(p);
				Collections.reverse(path);
				return new AStarSuccess<T>(path, gn);
			}
			for (T m : neighbours.apply(n)) {
				if (closed.contains(m))
					continue;
				double gm = gn + cost.applyAsDouble(n, m);
				Double old = g.get(m);
				// Only strictly cheaper routes replace a known one; on a tie the first predecessor
				// is kept.
				if (old != null && old <= gm)
					continue;
				g.put(m, gm);
				from.put(m, n);
				double h = heuristic.applyAsDouble(m);
				// An infinite heuristic keeps a node out of the queue, though its cost and
				// predecessor are still recorded.
				if (!Double.isInfinite(h))
					open.add(new Entry<T>(m, gm + h));
			}
		}
		return new AStarFailure<T>();
	}
}
