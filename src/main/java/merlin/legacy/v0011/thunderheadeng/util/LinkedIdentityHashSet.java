package merlin.legacy.v0011.thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/** Pre-0011 LinkedIdentityHashSet: its elements in order (a list, or the keys of a map); read back as the current set. */
public class LinkedIdentityHashSet<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object d_list, d_map;

	@SuppressWarnings("unchecked")
	protected Object readResolve() {
		thunderheadeng.util.LinkedIdentityHashSet<T> s = new thunderheadeng.util.LinkedIdentityHashSet<T>();
		for (Object o : new Object[] { d_list, d_map }) {
			if (o instanceof Collection)
				s.addAll((Collection<T>) o);
			else if (o instanceof Map)
				s.addAll(((Map<T, ?>) o).keySet());
		}
		return s;
	}
}
