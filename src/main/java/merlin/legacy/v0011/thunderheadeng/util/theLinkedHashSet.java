package merlin.legacy.v0011.thunderheadeng.util;

import java.util.LinkedHashSet;

/** Pre-0011 thunderheadeng.util.theLinkedHashSet: a LinkedHashSet; read back as a java.util.LinkedHashSet. */
public class theLinkedHashSet<T> extends LinkedHashSet<T> {
	private static final long serialVersionUID = 1L;

	protected Object readResolve() {
		return new LinkedHashSet<T>(this);
	}
}
