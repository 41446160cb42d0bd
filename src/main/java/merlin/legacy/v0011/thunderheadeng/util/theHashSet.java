package merlin.legacy.v0011.thunderheadeng.util;

import java.util.HashSet;

/** Pre-0011 thunderheadeng.util.theHashSet: a HashSet; read back as a java.util.HashSet. */
public class theHashSet<T> extends HashSet<T> {
	private static final long serialVersionUID = 1L;

	protected Object readResolve() {
		return new HashSet<T>(this);
	}
}
