/* Stand-in for the maker's thunderheadeng.util.LinkedIdentityHashSet: a set comparing its elements by identity and
   keeping their insertion order. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

public class LinkedIdentityHashSet<T> extends AbstractSet<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LinkedIdentityHashMap<T, Boolean> d_map = new LinkedIdentityHashMap<>();

    public LinkedIdentityHashSet() {
    }

    /** An empty set (the expected size is only a hint). */
    public LinkedIdentityHashSet(int expectedSize) {
    }

    public LinkedIdentityHashSet(Collection<? extends T> c) {
        addAll(c);
    }

    @Override
    public boolean add(T t) {
        return d_map.put(t, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object o) {
        return d_map.containsKey(o);
    }

    @Override
    public boolean remove(Object o) {
        return d_map.remove(o) != null;
    }

    @Override
    public void clear() {
        d_map.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return d_map.keySet().iterator();
    }

    @Override
    public int size() {
        return d_map.size();
    }
}
