/* Stand-in for the maker's thunderheadeng.geometry library (objs.elem, per-primitive elements such as UVs, creases, orientation): joins the sources of successive runs of primitives into one. */
package thunderheadeng.geometry.objs.elem;

import java.util.ArrayList;
import java.util.List;

public class ElementBuilder<T> {
	/** runs of primitives, each with its source; prim indices in a run start at 0 */
	static class Runs<T> implements IElemSource<T> {
		private static final long serialVersionUID = 1L;
		final List<IElemSource<T>> srcs = new ArrayList<>();
		final List<int[]> ranges = new ArrayList<>(); // start, count
		final IElemSource<T> def;

		Runs(IElemSource<T> def) {
			this.def = def;
		}

		private int find(int prim) {
			for (int i = 0; i < ranges.size(); i++)
				if (prim >= ranges.get(i)[0] && prim < ranges.get(i)[0] + ranges.get(i)[1])
					return i;
			return -1;
		}

		@Override
		public IElemSource<T> getPrimSource(int prim) {
			int i = find(prim);
			return i < 0 ? def.getPrimSource(prim) : srcs.get(i).getPrimSource(prim - ranges.get(i)[0]);
		}

		@Override
		public T get(int prim, int vertex) {
			int i = find(prim);
			return i < 0 ? def.get(prim, vertex) : srcs.get(i).get(prim - ranges.get(i)[0], vertex);
		}
	}

	private final Runs<T> d_runs;
	private int d_count;

	public ElementBuilder(IElemSource<T> def) {
		d_runs = new Runs<>(def);
	}

	public void add(IElemSource<T> src, int count) {
		d_runs.srcs.add(src);
		d_runs.ranges.add(new int[] { d_count, count });
		d_count += count;
	}

	/** the default if every run has it, the one source if there is one run, else the runs */
	public IElemSource<T> finish() {
		if (d_runs.srcs.stream().allMatch(s -> s.equals(d_runs.def)))
			return d_runs.def;
		return d_runs.srcs.size() == 1 ? d_runs.srcs.get(0) : d_runs;
	}
}
