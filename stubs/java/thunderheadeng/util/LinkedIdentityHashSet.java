/* Stand-in for the maker's thunderheadeng.util.LinkedIdentityHashSet: a set comparing its elements by identity and
   keeping their insertion order. */
package thunderheadeng.util;

import java.util.Collection;

public class LinkedIdentityHashSet<T> extends IdentityHashSet<T> {
    private static final long serialVersionUID = 1L;

    public LinkedIdentityHashSet() {
        super(new LinkedIdentityHashMap<>());
    }

    /** An empty set (the expected size is only a hint). */
    public LinkedIdentityHashSet(int expectedSize) {
        this();
    }

    public LinkedIdentityHashSet(Collection<? extends T> c) {
        this();
        addAll(c);
    }
}
